package com.lormerel.closet.closetfragment;

import static com.lormerel.closet.TestImages.writeImage;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.TestImages;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;
import com.lormerel.closet.database.LookItem;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Date;
import java.util.List;

/** Shared setup of the closet tests: images on disk, stored items, the closet tab of MainActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestImages.DecodingMediaImages.class)
public abstract class ClosetTests extends AppTestCase {

    /** Background tasks (saving, auto-crop) run at once on the calling thread. */
    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static String cacheImage(String name, int w, int h) {
        return writeImage(new File(context().getCacheDir(), name).getPath(), w, h, Color.RED);
    }

    /** Stores an item with its image file, added `age` minutes ago. */
    static ClosetItem addItem(String id, String category, String color, String season, String status, int age) {
        ClosetItem item = new ClosetItem();
        item.closetId = id;
        item.imagepath = id + ".webp";
        writeImage(Constants.getImageAbsolutePath(context(), item.imagepath), 40, 40, Color.RED);
        item.category = category;
        item.subcategory = "";
        item.color = color;
        item.season = season;
        item.status = status;
        item.brand = "";
        item.size = "";
        item.note = "";
        item.shopId = "";
        item.shopLink = "";
        item.addTime = new Date(System.currentTimeMillis() - age * 60000L);
        ClosetItem.insertItem(item);
        return item;
    }

    /** Stores a look made of the given items. */
    static void addLook(String id, String closetIdsJson) {
        LookItem look = new LookItem();
        look.lookId = id;
        look.itemIDs = closetIdsJson;
        look.items = "{}";
        look.imagepath = look.season = look.occasion = look.note = "";
        look.addTime = new Date();
        LookItem.insertItem(look);
    }

    /** Opens the store and the image folder as MainActivity does, for screens started on their own. */
    static void startApp() {
        startStore();
        Constants.createImageFolder(context());
    }

    /** Lets ACTION_IMAGE_CAPTURE resolve, as with a camera app installed. */
    static void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Starts the app's main screen and taps the closet tab. */
    static MainActivity openCloset() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((TabLayout) main.findViewById(R.id.bottom_tab_main)).getTabAt(1).select();
        idle();
        return main;
    }

    static ClosetFragment closet(MainActivity main) {
        return (ClosetFragment) main.getCurrentFragment();
    }

    static RecyclerView grid(MainActivity main) {
        return closet(main).getView().findViewById(R.id.closet_recycler_view);
    }

    static void clickToolbar(MainActivity main, int id) {
        Toolbar toolbar = closet(main).getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Opens the cut-out editor with the caller's intent, once its image is loaded. */
    static CropImageActivity crop(Intent intent) {
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        idle();
        return crop;
    }

    /** Saves in the cut-out editor and opens the attribute form it starts. */
    static EditImageActivity cropThenForm(Intent cropIntent) {
        CropImageActivity crop = crop(cropIntent);
        shadowOf(crop).clickMenuItem(R.id.crop_finish);
        idle();
        Intent edit = shadowOf(crop).getNextStartedActivity();
        return Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<ClosetItem> allItems() {
        return ClosetItem.filterItems(new ClosetParams());
    }

    static String key(String key) {
        return Constants.getStringByKey(context(), key);
    }

    static android.app.AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps row pos of a dialog or screen list, through the row's own listener or the list's. */
    static void clickRow(ListView list, int pos) {
        View row = list.getAdapter().getView(pos, null, list);
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, pos, pos);
        }
        idle();
    }

    /** Picks entry i of the latest list dialog of material-dialogs. */
    static void choose(int i) {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.onItemSelected(d, new View(context()), i, d.getItems().get(i), false);
        idle();
    }

    static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }
}
