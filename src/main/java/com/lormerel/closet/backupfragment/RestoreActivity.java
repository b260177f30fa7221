/*
 * Lets the user pick a zip backup in the system document picker as soon as the screen opens, then
 * unpacks it into the app's private storage on a background task. Each archive entry is routed by
 * its name. The SQLite database and the Realm file go to fixed paths. Entries under the closet,
 * look and generic image folders are written beneath the files directory after a containment
 * check. On success the database helper is triggered and the screen closes; on failure an alert is
 * shown, and dismissing it closes the screen.
 */
package com.lormerel.closet.backupfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.ClosetTableDbHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RestoreActivity extends TrackingActivity {
    private static final String TAG = RestoreActivity.class.getSimpleName();
    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    private static final int REQUEST_SELECT_RESTORE_FILE = 2;

    private GoogleApiClient mGoogleApiClient;
    private File mRealmDatabaseFile;
    /**
     * Destination paths are all set in onCreate before tryRestore runs; the inner task reads them,
     * so they must be assigned before any restore starts.
     */
    private File mDataBaseFile, mClosetImageDir, mLookImageDir, mImageDir, mLocalZipFile;
    private ProgressDialog mProgressDialog;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        // Every item is reported as handled, so home/up finishes the activity and any other item
        // is swallowed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_restore_from_google_drive);

        // Resolves to the databases directory that sits beside the files directory, so the
        // restored SQLite file lands with the app's databases rather than inside files.
        mDataBaseFile = new File(getFilesDir() + "/../databases/MyClosetDataBase");
        mClosetImageDir = new File(getFilesDir() + File.separator + "closet_gallery");
        mLookImageDir = new File(getFilesDir() + File.separator + "look_gallery");
        mRealmDatabaseFile = new File(getFilesDir() + File.separator + "default.realm");
        mImageDir = new File(getFilesDir() + File.separator + "images");
        mLocalZipFile = new File(getFilesDir() + File.separator + "backup.zip");

        // Keeps the display awake while this screen is visible, so a long restore isn't
        // interrupted by the screen sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The picker is launched directly from onCreate, so recreating the activity (for example
        // on rotation) opens it again.
        tryRestore();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_RESTORE_FILE:
                // A cancelled pick, or any result other than RESULT_OK, does nothing and leaves
                // the activity open with no further prompt.
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();

                    // Start retrieving file contents.
                    new RestoreTask(this).init().execute(uri);
                }
                break;
        }
    }

    private void tryRestore() {
        Intent intent;
        // API 19 added ACTION_OPEN_DOCUMENT from the storage access framework; older versions fall
        // back to ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= 19) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }

        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, which
        // restoreFromUri needs for openInputStream.
        intent.setType("application/zip").setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_SELECT_RESTORE_FILE);
    }

    /**
     * Runs the unpack off the main thread. onPreExecute shows a horizontal progress dialog,
     * doInBackground calls restoreFromUri, and onPostExecute reads the success flag it left and
     * then either finishes the activity or shows an alert.
     */
    public class RestoreTask extends AsyncTask<Uri, Void, Void> {
        private ProgressDialog mDialog;
        private Context mContext;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on
         * the UI thread. It starts false, so a task that never sets it reports failure.
         */
        private Boolean success;

        public RestoreTask(Context context) {
            mContext = context;
            mDialog = new ProgressDialog(context);
            success = false;
        }

        @Override
        protected void onPreExecute() {
            mDialog.setMessage(getString(R.string.info_downloading));
            mDialog.setIndeterminate(false);
            mDialog.setMax(100);
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Uri... uris) {
            // read the backup archive and write its files to the disk
            success = restoreFromUri(uris[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // Removes any backup.zip left in the files directory, whether the restore succeeded or
            // not.
            if (mLocalZipFile.exists()) mLocalZipFile.delete();

            if (success == false) {
                String message = getString(R.string.info_restore_failed);

                // The alert needs a live activity window, so it is skipped when the activity is
                // finishing, and any failure to show it is only logged.
                if (mContext != null && !((Activity) mContext).isFinishing()) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(mContext)
                            .setMessage(message)
                            .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Dismissing the failure alert also closes the restore screen.
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    try {
                        alert.show();
                    } catch (Exception e) {
                        Log.e("Exception", e.getMessage());
                    }
                }
            } else {
                Toast.makeText(mContext, R.string.info_restore_succeed, Toast.LENGTH_SHORT).show();
                // Called only after every entry was unpacked without an IOException, and before
                // the activity closes.
                ClosetTableDbHelper.getInstance(mContext).triggerUpgradeManually();
                finish();
            }
        }

        private boolean restoreFromUri(Uri uri) {
            // Dialog views may only be touched on the main thread, so this background method posts
            // the switch from the download bar to an indeterminate spinner to that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.setMessage(getString(R.string.info_restoring));
                    mDialog.setIndeterminate(true);
                    mDialog.setProgressNumberFormat(null);
                    mDialog.setProgressPercentFormat(null);
                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
            });
            // Any IOException aborts the whole restore with false, whether it comes from opening
            // the URI, reading an entry or writing a file. Files already written from earlier
            // entries stay in place.
            ZipInputStream zis = null;
            try {
                zis = new ZipInputStream(getContentResolver().openInputStream(uri));

                ZipEntry ze;
                // getNextEntry positions the stream at the start of the next entry, so unzipFile
                // reads only that entry's bytes.
                while ((ze = zis.getNextEntry()) != null) {
                    String filename = ze.getName();

                    // Branch order matters. The database and Realm entries must match their names
                    // exactly, while the folder branches use contains, so the first folder name
                    // found in the entry path wins. Entries matching no branch are skipped. For
                    // example, "closet_gallery/a.jpg" is written to files/closet_gallery/a.jpg.
                    if (filename.equals(mDataBaseFile.getName())) {
                        unzipFile(zis, mDataBaseFile);

                    } else if (filename.contains(mClosetImageDir.getName())) {
                        if (!mClosetImageDir.exists()) {
                            mClosetImageDir.mkdirs();
                        }
                        // The entry path is appended to the files directory. Only the top-level
                        // gallery folder is created above, so an entry in a deeper subfolder that
                        // doesn't exist makes FileOutputStream throw and fails the restore.
                        File target = new File(mClosetImageDir.getParentFile().getPath() + File.separator + filename);
                        if (isInside(mClosetImageDir.getParentFile(), target)) {
                            unzipFile(zis, target);
                        }

                    } else if (filename.contains(mLookImageDir.getName())) {
                        if (!mLookImageDir.exists()) {
                            mLookImageDir.mkdirs();
                        }
                        File target = new File(mLookImageDir.getParentFile().getPath() + File.separator + filename);
                        if (isInside(mLookImageDir.getParentFile(), target)) {
                            unzipFile(zis, target);
                        }
                    } else if (filename.equals(mRealmDatabaseFile.getName())) {
                        unzipFile(zis, mRealmDatabaseFile);
                    } else if (filename.contains(mImageDir.getName())) {
                        if (!mImageDir.exists()) {
                            mImageDir.mkdirs();
                        }
                        File target = new File(mImageDir.getParentFile().getPath() + File.separator + filename);
                        if (isInside(mImageDir.getParentFile(), target)) {
                            unzipFile(zis, target);
                        }
                    }
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Rejects archive entries whose path would escape the given directory
        private boolean isInside(File dir, File file) throws IOException {
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        }

        /**
         * Copies the current zip entry into newFile 1 KB at a time, overwriting any existing file.
         * read returns -1 at the end of this entry, not the end of the archive, so the caller's
         * loop can go on to the next entry.
         */
        private void unzipFile(ZipInputStream zis, File newFile) throws IOException {
            FileOutputStream fos = new FileOutputStream(newFile);
            try {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            } finally {
                fos.close();
            }
        }

        /**
         * Returns the task itself so construction and execute can be chained in one expression.
         */
        public AsyncTask<Uri, Void, Void> init() {
            return this;
        }
    }
}
