/*
 * Sets occasion and season on many looks at once, either on existing looks by id or on new looks
 * imported from image files. onCreate reuses the single-look edit layout with its image and note
 * hidden, and reads LOOK_ID_LIST and IMAGE_PATH_LIST. Each field opens a MultiDialogFragment, and
 * the choices come back through onOccasionDialogClick and onSeasonDialogClick as comma-joined
 * strings. On finish, listed looks are updated on the UI thread, while image paths go to
 * SaveBatchItemTask, which downscales, writes WEBP files and inserts looks in the background. Both
 * paths set RESULT_OK and close.
 */
package com.lormerel.closet.lookbookfragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.closetfragment.MultiDialogFragment;
import com.lormerel.closet.database.CustomizeItem;
import com.lormerel.closet.database.LookItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BatchEditLookActivity extends TrackingActivity {
    private EditText editOccasion;
    private EditText editSeason;
    /**
     * Comma-joined selection; an empty string means the field was not chosen, so existing looks
     * keep their value.
     */
    private String mOccasion = "";
    private String mSeason = "";
    /**
     * Passed to the dialogs as OPTION_LIST; their sizes decide when the "all" label is shown.
     */
    private ArrayList<String> mOccasionOptions;
    private ArrayList<String> mSeasonOptions;
    private ArrayList<String> mSelectedOccasions;
    private ArrayList<String> mSelectedSeasons;
    private List<String> mLookIdList = new ArrayList<>();
    private List<String> mImagePathList = new ArrayList<>();
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_edit_look);
        setTitle(R.string.title_batch_edit_image);

        ImageView imageContainer = (ImageView) findViewById(R.id.edit_look_image_view);
        imageContainer.setVisibility(View.GONE);
        EditText noteView = (EditText) findViewById(R.id.edit_look_note);
        noteView.setVisibility(View.GONE);

        //get look id list
        mLookIdList = getIntent().getStringArrayListExtra("LOOK_ID_LIST");
        mImagePathList = getIntent().getStringArrayListExtra("IMAGE_PATH_LIST");

        // Occasion options come from the customizable list, seasons from a fixed string array
        // resource.
        mOccasionOptions = (ArrayList<String>) CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.OCCASION_KEY);
        mSeasonOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.Season)));
        mSelectedOccasions = new ArrayList<>();
        mSelectedSeasons = new ArrayList<>();

        // Occasion
        editOccasion = (EditText) findViewById(R.id.edit_look_occasion);
        editOccasion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiDialogFragment occasionDialog = new MultiDialogFragment();
                Bundle args = new Bundle();
                args.putStringArrayList("OPTION_LIST", mOccasionOptions);
                args.putStringArrayList("SELECTED_LIST", mSelectedOccasions);
                args.putInt("TITLE", MultiDialogFragment.Category.Occasion);
                occasionDialog.setArguments(args);
                occasionDialog.show(getFragmentManager(), "occasionDialog");
            }
        });

        // Season
        editSeason = (EditText) findViewById(R.id.edit_look_season);
        editSeason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiDialogFragment seasonDialog = new MultiDialogFragment();
                Bundle args = new Bundle();
                args.putStringArrayList("OPTION_LIST", mSeasonOptions);
                args.putStringArrayList("SELECTED_LIST", mSelectedSeasons);
                args.putInt("TITLE", MultiDialogFragment.Category.Season);
                seasonDialog.setArguments(args);
                seasonDialog.show(getFragmentManager(), "seasonDialog");
            }
        });
    }

    /**
     * Joins the picked keys, e.g. ["a","b"] becomes "a,b". An empty pick leaves mOccasion empty,
     * so existing looks keep their occasion.
     */
    public void onOccasionDialogClick(List<String> selectedItems) {
        mOccasion = TextUtils.join(",", selectedItems);
        // Compares counts only; picking every option shows the all-occasions text instead of the
        // joined labels.
        if (selectedItems.size() == mOccasionOptions.size()) {
            editOccasion.setText(getString(R.string.all_occasions));
        } else {
            editOccasion.setText(Constants.getStringByKeyListString(this, mOccasion));
        }
    }

    public void onSeasonDialogClick(List<String> selectedItems) {
        mSeason = TextUtils.join(",", selectedItems);
        // Same count check as occasions, using the season array size.
        if (selectedItems.size() == mSeasonOptions.size()) {
            editSeason.setText(getString(R.string.all_seasons));
        } else {
            editSeason.setText(Constants.getStringByKeyListString(this, mSeason));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.edit_finish:
                // The id list wins over the path list; with both null, the menu tap does nothing
                // and the screen stays open.
                if (mLookIdList != null) {
                    for (String lookId: mLookIdList) {
                        LookItem lookItem = LookItem.getItemById(lookId);
                        // Only chosen fields overwrite, so a batch can change one field and keep
                        // the other.
                        if (!mOccasion.isEmpty()) {
                            lookItem.realmSet$occasion(mOccasion);
                        }

                        if (!mSeason.isEmpty()) {
                            lookItem.realmSet$season(mSeason);
                        }

                        // Each look is persisted right away, one at a time, on the UI thread.
                        LookItem.insertItem(lookItem);
                    }

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (mImagePathList != null) {
                    // save items
                    new BatchEditLookActivity.SaveBatchItemTask(this).init().execute();
                }
                return true;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class SaveBatchItemTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        public SaveBatchItemTask(BatchEditLookActivity activity) {
            mContext = activity.getBaseContext();
            // Creates the activity's shared progress dialog, which onPreExecute shows and
            // onPostExecute dismisses.
            mProgressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.title_wait_save));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // import pictures now
            for (String path: mImagePathList) {
                // Each image has its own try, so an exception is logged and the loop moves on;
                // insertItem comes last, so an exception before it adds no record for that image.
                try {
                    LookItem item = new LookItem();
                    item.realmSet$lookId(UUID.randomUUID().toString());
                    // A new relative image path; getImageAbsolutePath below turns it into the file
                    // location.
                    item.realmSet$imagepath(Constants.getNewWEBPImagePath());
                    Gson gson = new Gson();
                    List<String> temp = new ArrayList<>();
                    // Imported looks have no closet items, so both fields hold an empty JSON
                    // array.
                    item.realmSet$itemIDs(gson.toJson(temp));
                    item.realmSet$items(gson.toJson(temp));

                    // Unlike the existing-look branch, empty selections are stored as they are.
                    item.realmSet$occasion(mOccasion);
                    item.realmSet$season(mSeason);
                    item.realmSet$note("");
                    item.realmSet$addTime(new Date());
                    item.realmSet$type(LookItem.TAG_TYPE);

                    // save image
                    // get bitmap
                    Uri imageUri = Uri.fromFile(new File(path));
                    Bitmap bitmap;
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    // check max image resolution
                    int maxW = Math.min(1024, MainActivity.getViewWidth());
                    int maxH = Math.min(1024, MainActivity.getViewHeight());
                    if (bitmap.getWidth() > maxW || bitmap.getHeight() > maxH) {
                        double sW = (double) bitmap.getWidth() / maxW;
                        double sH = (double) bitmap.getHeight() / maxH;
                        // The larger ratio keeps the aspect ratio inside the box, e.g. 3000x2000
                        // in 1024x1024 gives sW 2.93, sH 1.95, s 2.93, so 1024x682.
                        double s = Math.max(sW, sH);

                        int scaleW = (int)(bitmap.getWidth() / s);
                        int scaleH = (int)(bitmap.getHeight() / s);
                        // Passing false turns off bilinear filtering for the scaled copy.
                        bitmap = Bitmap.createScaledBitmap(bitmap, scaleW, scaleH, false);
                    }
                    // save to file
                    String out = Constants.getImageAbsolutePath(mContext, item.realmGet$imagepath());
                    Constants.saveBitmapToFile(mContext, bitmap, out, Bitmap.CompressFormat.WEBP);

                    // update
                    LookItem.insertItem(item);
                    // Logs one analytics event per imported look, tagged with its type.
                    logEventWithString("Add", "AddLook", "content_type", Integer.toString(item.realmGet$type()));
                } catch (Exception e) {
                    Log.e("SaveLook", "Failed");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if(mProgressDialog != null && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            Intent intent = new Intent();
            // Returns RESULT_OK even when some images failed to import.
            setResult(RESULT_OK, intent);
            finish();
        }

        public AsyncTask<Void, Void, Void> init() {
            return this;
        }
    }
}
