/*
 * Applies one set of attribute choices to many closet items at once, either editing existing items
 * or creating new ones from image files. The intent decides the mode: a CLOSET_ID_LIST extra edits
 * those items, otherwise an IMAGE_PATH_LIST extra makes one new item per path. Each field opens a
 * dialog that calls back one of the on...DialogClick methods, which store the raw keys in the m
 * fields and show readable text in the field. The finish menu item then writes the stored values:
 * synchronously for edits, and through SaveBatchItemTask for new items.
 */
package com.lormerel.closet.closetfragment;

import android.app.DialogFragment;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.ClosetItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BatchEditClosetActivity extends TrackingActivity {
    /**
     * An empty string means nothing was chosen. Edit mode then leaves that attribute as it is,
     * while new items are given the empty string.
     */
    private String mCategory = "", mSubCategory = "", mColor = "", mBrand = "", mSeason = "", mStatus = "", mSize = "";
    private EditText editCategory, editColor, editBrand, editSeason, editPrice, editStatus, editSize;
    /**
     * mSeasonOptions is the full Season array offered to the multi-select dialog; mSelectedSeasons
     * is passed to it under SELECTED_LIST.
     */
    private ArrayList<String> mSeasonOptions, mSelectedSeasons;
    /**
     * Created by SaveBatchItemTask's constructor and then shown and dismissed by that task, so it
     * is set only in add mode.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Replaced in onCreate by the intent extra, which is null when the extra is absent; that null
     * is what selects the mode at save time.
     */
    private List<String> mClosetIdList = new ArrayList<>();
    private List<String> mImagePathList = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The single-item edit layout is reused, with the image preview and note field hidden
        // because they do not apply to a batch.
        setContentView(R.layout.activity_edit_image);
        setTitle(R.string.title_batch_edit_image);
        (findViewById(R.id.edit_image_view)).setVisibility(View.GONE);
        (findViewById(R.id.edit_item_note)).setVisibility(View.GONE);

        // If both extras are present, the id list wins when saving and the image paths are
        // ignored.
        mClosetIdList = getIntent().getStringArrayListExtra("CLOSET_ID_LIST");
        mImagePathList = getIntent().getStringArrayListExtra("IMAGE_PATH_LIST");
        editCategory = (EditText) findViewById(R.id.edit_category);
        editCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen category comes back through onCategoryDialogClick.
                DialogFragment dialog = new SelectCategoryDialogFragment();
                dialog.show(getFragmentManager(), "categoryDialog");
            }
        });

        editColor = (EditText) findViewById(R.id.edit_color);
        editColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = new SelectColorDialogFragment();
                Bundle args = new Bundle();
                // The dialog receives the current comma-joined color keys, stored under the color
                // label string as the argument key.
                args.putString(getString(R.string.label_input_color), mColor);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "colorDialog");
            }
        });
        editBrand = (EditText) findViewById(R.id.edit_brand);
        editBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = new InputDialogFragment();
                Bundle args = new Bundle();
                args.putString(getString(R.string.label_input_brand), mBrand);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "brandDialog");
            }
        });
        editSeason = (EditText) findViewById(R.id.edit_season);
        mSeasonOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.Season)));
        mSelectedSeasons = new ArrayList<>();
        editSeason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = new MultiDialogFragment();
                Bundle args = new Bundle();
                args.putStringArrayList("OPTION_LIST", mSeasonOptions);
                args.putStringArrayList("SELECTED_LIST", mSelectedSeasons);
                args.putInt("TITLE", MultiDialogFragment.Category.Season);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "seasonDialog");
            }
        });

        editPrice = ((EditText) findViewById(R.id.edit_price));
        // Starting empty matters because an empty price is read as "leave unchanged" in edit mode.
        editPrice.setText("");

        editStatus = (EditText) findViewById(R.id.edit_status);
        editStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the status dialog from EditImageActivity; its choice returns through
                // onStatusDialogClick.
                DialogFragment dialog = new EditImageActivity.StatusDialog();
                dialog.show(getFragmentManager(), "statusDialog");
            }
        });
        editSize = (EditText) findViewById(R.id.edit_size);
        editSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = new InputDialogFragment();
                Bundle args = new Bundle();
                args.putString(getString(R.string.label_input_size), mSize);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "sizeDialog");
            }
        });
    }

    /**
     * Stores the raw keys and shows their localized names, the category text followed by " - " and
     * the subcategory text. An empty subCategory shows the category alone, and in edit mode it
     * also leaves each item's existing subcategory in place.
     */
    public void onCategoryDialogClick(String category, String subCategory) {
        mCategory = category;
        mSubCategory = subCategory;
        String category_text = Constants.getStringByKey(this, mCategory);
        if(!mSubCategory.isEmpty())
            category_text += " - " + Constants.getStringByKey(this, mSubCategory);
        editCategory.setText(category_text);
    }

    /**
     * Keys are kept as one comma-separated string, the form saved on the item: keys a and b become
     * "a,b".
     */
    public void onColorDialogClick(List<String> colors) {
        mColor = TextUtils.join(",", colors);
        editColor.setText(Constants.getStringByKeyListString(this, mColor));
    }

    public void onBrandDialogClick(String brand) {
        mBrand = brand;
        editBrand.setText(brand);
    }

    public void onSizeDialogClick(String size) {
        mSize = size;
        editSize.setText(size);
    }

    /**
     * When the number chosen equals the length of the Season array, every season is picked and the
     * field shows the all-seasons label. mSeason still stores the full joined list.
     */
    public void onSeasonDialogClick(List<String> seasons) {
        mSeason = TextUtils.join(",", seasons);
        mSelectedSeasons = new ArrayList<>(seasons);
        String season_text;
        if(seasons.size() == getResources().getStringArray(R.array.Season).length) {
            season_text = getString(R.string.all_seasons);
        } else {
            season_text = Constants.getStringByKeyListString(this, mSeason);
        }
        editSeason.setText(season_text);
    }

    public void onStatusDialogClick(String status_string) {
        mStatus = status_string;
        editStatus.setText(Constants.getStringByKey(this, status_string));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_image, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home leaves without saving anything.
            case android.R.id.home:
                finish();
                return true;
            case R.id.edit_finish:
                // Edit mode runs on the main thread and finishes at once, while add mode hands off
                // to a task that finishes the activity itself. With neither list, nothing is saved
                // and the activity stays open.
                if (mClosetIdList != null) {
                    // edit
                    for(String closetId : mClosetIdList) {
                        ClosetItem closetItem = ClosetItem.getItemById(closetId);
                        // Only attributes with a non-empty choice are overwritten, so each item
                        // keeps its own values for the rest.
                        if (!mCategory.isEmpty()) {
                            closetItem.realmSet$category(mCategory);
                        }
                        if (!mSubCategory.isEmpty()) {
                            closetItem.realmSet$subcategory(mSubCategory);
                        }
                        if (!mColor.isEmpty()) {
                            closetItem.realmSet$color(mColor);
                        }
                        if (!mBrand.isEmpty()) {
                            closetItem.realmSet$brand(mBrand);
                        }
                        if (!mSeason.isEmpty()) {
                            closetItem.realmSet$season(mSeason);
                        }
                        if (!mStatus.isEmpty()) {
                            closetItem.realmSet$status(mStatus);
                        }
                        if (!mSize.isEmpty()) {
                            closetItem.realmSet$size(mSize);
                        }
                        // Price is read from the field at save time, not through a dialog
                        // callback. An empty field leaves the price unchanged; any other text goes
                        // through Double.parseDouble.
                        String price = editPrice.getText().toString();
                        if (!price.isEmpty()) {
                            try {
                                double dPrice = Double.parseDouble(price);
                                closetItem.realmSet$price(dPrice);
                            } catch (NumberFormatException e) {
                                Log.w("SaveCloset", "Invalid price: " + price, e);
                            }
                        }
                        // insertItem writes each changed item back in turn.
                        ClosetItem.insertItem(closetItem);
                    }
                    Intent returnIntent = new Intent();
                    // RESULT_OK tells the caller the items changed; the returned intent carries no
                    // data.
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else if (mImagePathList != null) {
                    new SaveBatchItemTask(this).init().execute();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the batch add off the main thread while the progress dialog is shown, then closes the
     * activity.
     */
    public class SaveBatchItemTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;

        public SaveBatchItemTask(BatchEditClosetActivity activity) {
            mContext = activity.getBaseContext();
            // The dialog goes into the activity's field, so onPreExecute and onPostExecute reach
            // the same instance.
            mProgressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.title_wait_save));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // save each image to disk as a new closet item
            for (String transparentPath : mImagePathList) {
                // Each path yields a new item with a random UUID as its id and a freshly generated
                // WEBP file name. All batch choices are copied as they are, empty ones included, and
                // so is a typed price; note, shop link and shop id start empty.
                ClosetItem closetItem = new ClosetItem();
                UUID uuid = UUID.randomUUID();
                closetItem.realmSet$closetId(uuid.toString());
                String imageName = Constants.getNewWEBPImagePath();
                closetItem.realmSet$imagepath(imageName);
                closetItem.realmSet$category(mCategory);
                closetItem.realmSet$subcategory(mSubCategory);
                closetItem.realmSet$color(mColor);
                closetItem.realmSet$brand(mBrand);
                closetItem.realmSet$season(mSeason);
                closetItem.realmSet$status(mStatus);
                closetItem.realmSet$size(mSize);
                closetItem.realmSet$note("");
                closetItem.realmSet$shopLink("");
                closetItem.realmSet$shopId("");
                closetItem.realmSet$addTime(new Date());
                // The typed price applies to every new item, as in edit mode.
                String price = editPrice.getText().toString();
                if (!price.isEmpty()) {
                    try {
                        closetItem.realmSet$price(Double.parseDouble(price));
                    } catch (NumberFormatException e) {
                        Log.w("SaveCloset", "Invalid price: " + price, e);
                    }
                }
                try {
                    Uri uri = Uri.fromFile(new File(transparentPath));
                    Bitmap transparentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                    // The image is scaled down, keeping its aspect ratio, to fit within the
                    // smaller of 1024 and the view size on each axis; images already inside both
                    // limits are kept as they are.
                    int maxWidth = Math.min(1024, MainActivity.getViewWidth());
                    int maxHeight = Math.min(1024, MainActivity.getViewHeight());

                    if (transparentBitmap.getWidth() > maxWidth || transparentBitmap.getHeight() > maxHeight) {
                        // The larger of the two overshoot factors decides the scale. A 2000x1000
                        // image against a 1024x1024 limit gives ratio max(1.953, 0.977) = 1.953,
                        // so it becomes 1024x512.
                        double ratio = Math.max(transparentBitmap.getWidth() / (double) maxWidth, transparentBitmap.getHeight() / (double) maxHeight);
                        int width = (int) (transparentBitmap.getWidth() / ratio);
                        int height = (int) (transparentBitmap.getHeight() / ratio);
                        transparentBitmap = Bitmap.createScaledBitmap(transparentBitmap, width, height, false);
                    }

                    // The file is written before the record is inserted, so an exception while
                    // loading or saving skips the insert for that path. The catch below logs it
                    // and the loop moves on to the next path.
                    Constants.saveBitmapToFile(mContext, transparentBitmap,
                            Constants.getImageAbsolutePath(mContext, closetItem.realmGet$imagepath()), Bitmap.CompressFormat.WEBP);
                    ClosetItem.insertItem(closetItem);
                    // One analytics event is logged per item saved.
                    logEventWithString("Add", "AddItem", "source", "BatchAdd");
                }catch (Exception e) {
                    Log.e("SaveCloset", "Failed");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // RESULT_OK is set even when some images failed, since failures are only logged.
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
        }

        /**
         * Returns the task itself with no setup, letting creation chain straight into execute().
         */
        public AsyncTask<Void,Void,Void> init() {
            return this;
        }
    }
}
