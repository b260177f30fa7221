/*
 * Runs backup and restore end to end: items and image files are put in the store, the backup
 * screen writes a zip to the file a faked document picker returns, the store is changed, and the
 * restore screen reads the zip back. A second test restores a zip laid out as an older backup, an
 * SQLite database and a closet_gallery folder, and checks that its rows and images land in the
 * store and under images/. The last test walks the backup tutorial's slides. answerPicker is the
 * shared step that answers the picker and runs the screen's task.
 */
package com.lormerel.closet.backupfragment;

import static com.lormerel.closet.MiscSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.R;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetTableDbHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class BackupTest extends AppTestCase {

    /**
     * Writes the bytes under the app's files directory, creating parent folders first; an existing
     * file is overwritten.
     */
    private static File file(String path, byte[] bytes) throws IOException {
        File file = new File(context().getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Answers the document picker that the screen opened with the file; its task runs at once. */
    private static void answerPicker(Activity screen, String action, File document) {
        // The picker must be the next activity started for a result, asking for a zip document
        // with the expected action.
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        assertEquals("application/zip", request.intent.getType());
        // AsyncTasks now run on the calling thread, so the task the result starts finishes within
        // receiveResult and idle; it has to be set before the result is delivered.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // RESULT_OK with the file's URI as data stands in for the user choosing that document.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        idle();
        // The screen finishes itself once its task is done.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backupThenRestoreFromTheMenu() throws Exception {
        BackupMenuActivity menu = start(BackupMenuActivity.class, fromMoreRow(R.id.nav_backup));
        // Item "kept" and its image file are the state the backup has to capture.
        item("kept", "category_tops", "", 10);
        file("images/kept.png", new byte[]{1, 2, 3});

        click(menu, R.id.button_backup);
        BackupActivity backup = next(menu, BackupActivity.class);
        // The zip lives in the cache directory, outside the files directory that backup and
        // restore work on.
        File zip = new File(context().getCacheDir(), "SmartClosetBackup.zip");
        answerPicker(backup, Intent.ACTION_CREATE_DOCUMENT, zip);
        assertEquals(backup.getString(R.string.info_backup_succeed), ShadowToast.getTextOfLatestToast());
        List<String> names = new ArrayList<>();
        try (ZipFile read = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(read.entries())) {
                names.add(entry.getName());
            }
        }
        // Entry order in the zip isn't fixed, so the names are sorted: the Realm file at the root
        // and each image under images/.
        Collections.sort(names);
        assertEquals("[default.realm, images/kept.png]", names.toString());

        // After the backup the state drifts three ways (item deleted, item added, image removed);
        // the restore must undo all of them.
        ClosetItem.deleteItemById("kept");
        item("later", "category_tops", "", 10);
        new File(context().getFilesDir(), "images/kept.png").delete();

        click(menu, R.id.button_restore);
        RestoreActivity restore = next(menu, RestoreActivity.class);
        answerPicker(restore, Intent.ACTION_OPEN_DOCUMENT, zip);
        assertEquals("category_tops", ClosetItem.getItemById("kept").category);
        // Restore replaces the store: the item added after the backup is gone, not merged.
        assertNull(ClosetItem.getItemById("later"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(context().getFilesDir(), "images/kept.png").toPath()));
    }

    @Test
    public void restoreOfAnOldBackupMovesItsDatabaseAndGalleryIntoTheStore() throws Exception {
        // The current store holds "current", which the old backup's restore must drop.
        startStore();
        item("current", "category_tops", "", 0);
        File oldDb = new File(context().getCacheDir(), "MyClosetDataBase");
        // The old-format database is built with ClosetTableDbHelper's schema and one row with a
        // display category "Tops", price 25 and an absolute gallery path.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(oldDb, null);
        ClosetTableDbHelper.getInstance(context()).onCreate(db);
        ContentValues row = new ContentValues();
        row.put("closetId", "old1");
        row.put("imagePath", "/sdcard/closet_gallery/old1.jpg");
        row.put("category", "Tops");
        row.put("price", 25);
        db.insert("closet", null, row);
        // Records schema version 12 in the file.
        db.setVersion(12);
        db.close();
        File zip = new File(context().getCacheDir(), "old.zip");
        // Old layout: the database file at the zip's root and its image under closet_gallery/.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("MyClosetDataBase"));
            try (FileInputStream in = new FileInputStream(oldDb)) {
                out.write(in.readAllBytes());
            }
            out.putNextEntry(new ZipEntry("closet_gallery/old1.jpg"));
            out.write(new byte[]{7, 7});
        }

        RestoreActivity restore = start(RestoreActivity.class, new Intent(context(), RestoreActivity.class));
        answerPicker(restore, Intent.ACTION_OPEN_DOCUMENT, zip);
        ClosetItem old = ClosetItem.getItemById("old1");
        // Migration turns "Tops" into the key category_tops and keeps price 25 as 25.0.
        assertEquals("category_tops", old.category);
        assertEquals(25.0, old.price, 0);
        assertNull(ClosetItem.getItemById("current"));
        // The image bytes are found under images/ at whatever name the migrated item's imagepath
        // now holds.
        assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(new File(context().getFilesDir(), "images/" + old.imagepath).toPath()));
    }

    @Test
    public void tutorialShowsThreeSlidesAndDoneCloses() {
        BackupMenuActivity menu = start(BackupMenuActivity.class, new Intent(context(), BackupMenuActivity.class));
        click(menu, R.id.button_backup_tutorial);
        BackupTutorialActivity tutorial = next(menu, BackupTutorialActivity.class);
        ViewPager pager = tutorial.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        // Three slides; next moves the pager from 0 to 1 and shows slide two's title, and done
        // after the last next finishes the tutorial.
        assertEquals(3, pager.getAdapter().getCount());
        click(tutorial, com.github.paolorotolo.appintro.R.id.next);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(tutorial.getString(R.string.backup_tutorial_two_title),
                ((TextView) tutorial.findViewById(R.id.backup_tutorial_title)).getText().toString());
        click(tutorial, com.github.paolorotolo.appintro.R.id.next);
        click(tutorial, com.github.paolorotolo.appintro.R.id.done);
        assertTrue(tutorial.isFinishing());
    }
}
