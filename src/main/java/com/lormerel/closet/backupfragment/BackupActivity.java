/*
 * Backs up the app's private data as a zip into a document the user picks. onCreate sets the paths
 * of the Realm database file and the images folder, keeps the screen on, and opens the system
 * document picker. onActivityResult passes the chosen Uri to BackupTask. The task zips the
 * database and each image into that document on a background thread while a horizontal progress
 * dialog counts files. It then shows a failure dialog or a success toast, and finishes the
 * activity either way.
 */
package com.lormerel.closet.backupfragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupActivity extends TrackingActivity {
	
	/**
	 * Request code matched in onActivityResult to recognise the picker's reply.
	 */
	private static final int REQUEST_SELECT_BACKUP_FOLDER = 1;
	
	private static final String FILE_NAME_PREFIX = "SmartClosetBackup";
	private static final String TAG = BackupActivity.class.getSimpleName();

    private File mDataBaseFile;
    private GoogleApiClient mGoogleApiClient;
    private File mImageDir;
    private File mLocalZipFile;
    private ProgressDialog mProgressDialog;


    //Options Menu Related
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    //Options Menu Related
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_backup_to_google_drive);

		// All three paths sit under getFilesDir(). BackupTask reads these fields, so they must be
		// set before tryBackUp starts the picker.
		mDataBaseFile = new File(getFilesDir()+File.separator+"default.realm");
        mImageDir = new File(getFilesDir()+File.separator+"images");
        mLocalZipFile = new File(getFilesDir()+File.separator+"backup.zip");

        // Use this to prevent the screen from going dark
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (savedInstanceState == null) {
			tryBackUp();
		}
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Only RESULT_OK starts the task; if the picker is cancelled, nothing runs and the
	    // activity stays open.
	    switch (requestCode) {
	        case REQUEST_SELECT_BACKUP_FOLDER:
	            if (resultCode == RESULT_OK) {
					// init() only returns the task itself, typed as AsyncTask; the Uri is the
					// document the picker created.
					AsyncTask<Uri, Void, Void> showProgressTask = new BackupTask(this).init();
					showProgressTask.execute(intent.getData());
	            }
	    }
	}

    private void tryBackUp(){
		// ACTION_CREATE_DOCUMENT is part of the Storage Access Framework, which starts at API 19;
		// older devices get only a toast.
		if (Build.VERSION.SDK_INT < 19) {
			Toast.makeText(this, "Not supported on old device", Toast.LENGTH_SHORT).show();
		}else {
			// The picker suggests "SmartClosetBackup.zip" as the name, with MIME type
			// application/zip; the user may rename it or choose another folder.
			startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
					.setType("application/zip")
					.addCategory(Intent.CATEGORY_OPENABLE)
					.putExtra(Intent.EXTRA_TITLE, "SmartClosetBackup.zip"), REQUEST_SELECT_BACKUP_FOLDER);
		}

    }

	/**
	 * An inner, non-static class, so it can reach the activity's file fields, getString,
	 * runOnUiThread and finish.
	 */
	public class BackupTask extends AsyncTask<Uri, Void, Void> {

		private ProgressDialog mDialog;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the value written
         * in the background visible to onPostExecute.
         */
        private Boolean success;
		private Context mContext;

		public BackupTask(Context context) {
	        mContext = context;
			// Created here, but configured and shown later from backupToUri on the UI thread.
			mDialog = new ProgressDialog(mContext);
            success = false;
	    }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Uri... uris) {
			// Only the first Uri is used.
			success = backupToUri(uris[0]);
			return null;
		}

	    @Override
	    protected void onPostExecute(Void result) {
	        if (mDialog != null && mDialog.isShowing()) {
	            mDialog.dismiss();
	        }
            // On failure, the dialog's button finishes the activity; on success, a toast is shown
            // and the activity finishes at once.
            if(!success){
                new AlertDialog.Builder(mContext)
                        .setMessage(getString(R.string.info_backup_failed))
                        .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                BackupActivity.this.finish();
                            }
                        })
                        .create()
                        .show();
            }else{
                Toast.makeText(mContext,R.string.info_backup_succeed,Toast.LENGTH_SHORT).show();
                BackupActivity.this.finish();
            }
	    }

        private boolean backupToUri(Uri uri){
            List<File> filesToZip = new ArrayList<>();
            filesToZip.add(mDataBaseFile);
            filesToZip.add(mImageDir);
            // The progress bar's max is one per entry directly inside the images folder, plus one
            // for the database; for example, 12 images give 13.
            int totalFileCount = (mImageDir.listFiles() == null ? 0 : mImageDir.listFiles().length)+1;
            // Dialog calls must run on the main thread, and this method runs inside
            // doInBackground.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.setMessage(getString(R.string.info_compressing));
                    mDialog.setIndeterminate(false);
                    mDialog.setMax(totalFileCount);
                    mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mDialog.show();
                }
            });
            OutputStream outputStream;
            try {
                // Opens the picked document through the content resolver; if it cannot be opened,
                // the backup is reported as failed.
                outputStream = getContentResolver().openOutputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            // Counting starts at 0 and rises once per zipped file.
            if(!zipFiles(filesToZip,outputStream,0))
                return false;
            return true;
        }

        public boolean zipFiles(List<File> filesToZip, OutputStream outputStream,int initialCount) {

            // Stays false if any read, write or close throws, so a partly written zip is still
            // reported as a failure.
            boolean success = false;
            int progressCount = initialCount;
            try {
                // Wraps the caller's stream; zos.close() below writes the end of the zip and also
                // closes that stream.
                ZipOutputStream zos = new ZipOutputStream(outputStream);
                for (File file: filesToZip) {

                    if (file.isDirectory()) {
                        progressCount = zipSubFolder(zos, file, progressCount);
                    } else {
                        byte[] buffer = new byte[1024];
                        FileInputStream fis = new FileInputStream(file);
                        // Plain files go in at the zip root under their bare name, so the database
                        // becomes "default.realm".
                        zos.putNextEntry(new ZipEntry(file.getName()));
                        int length;

                        // Copies 1024 bytes at a time until read signals the end of the file.
                        while ( (length = fis.read(buffer)) > 0)
                            zos.write(buffer, 0, length);

                        zos.closeEntry();
                        fis.close();
                        progressCount++;
                        mDialog.setProgress(progressCount);
                    }
                }
                zos.close();
                success = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return success;
        }

        /**
         * Adds each file in folder under "folderName/fileName" and returns the progress count
         * after the last one.
         */
        private int zipSubFolder(ZipOutputStream zos, File folder,int progressCount) throws IOException {
            // get a list of files from current directory

            for (File file : folder.listFiles()) {
                if (file.isDirectory()) {
                    progressCount = zipSubFolder(zos, file, progressCount);
                    continue;
                }

                byte[] buffer = new byte[1024];
                FileInputStream fis = new FileInputStream(file);
                // Example: images/a.jpg inside the files directory becomes the entry
                // "images/a.jpg", which keeps images apart from the database entry at the root.
                String filePath = folder.getName() + File.separator + file.getName();
                zos.putNextEntry(new ZipEntry(filePath));
                int length;

                while ((length = fis.read(buffer)) > 0){
                    zos.write(buffer, 0, length);
                }

                zos.closeEntry();
                fis.close();
                progressCount++;
                mDialog.setProgress(progressCount);
            }
            return progressCount;
        }

		public AsyncTask<Uri, Void, Void> init() {
	        // Returns this, so the task can be created and assigned to an AsyncTask-typed variable
	        // in one expression.
	        return this;
	    }
	}


}
