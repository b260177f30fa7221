/*
 * Lets the user crop, erase, rotate and zoom one image in a CropImageView, then saves the result
 * as a WEBP file and hands it on. onCreate reads the image path and extras, queues the image load,
 * and wires the bottom tab buttons; each button first resets every tab with cleanBottomTabLayout
 * and then highlights itself with revertButtonColor, so only one tab looks active. A single seek
 * bar is shared by the erase, tap and background-colour settings, and each setting keeps its own
 * remembered percentage. The finish action runs SaveImageTask, which either returns the path to
 * the caller, opens EditImageActivity, or replaces the image file of an existing closet item. Both
 * tasks share the mProgressDialog field, and onDestroy dismisses it.
 */
package com.lormerel.closet.closetfragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.ClosetItem;

import java.io.File;

import org.opencv.android.OpenCVLoader;

/**
 * Activity where user is to crop image
 */
public class CropImageActivity extends TrackingActivity {
    /**
     * Request code for EditImageActivity; onActivityResult matches against it.
     */
    public static final int RESULT_EDIT = 0;
    private String mClosetId;
    private String mShopProductStr;
    /**
     * Set to -1 when the intent has no SELECTED_COLOR extra; it is only forwarded to
     * EditImageActivity, together with mShopProductStr.
     */
    private int mSelectedColorIndex;
    private MenuItem mUndoButton;
    private MenuItem mRedoButton;
    private ProgressDialog mProgressDialog;
    private CropImageView mImageView;
    private SeekBar mSeekBar;
    private TextView mSeekBarTextView;
    private ImageView mSeekBarLeftImage;
    private ImageView mSeekBarRightImage;
    private String mImagePath;
    private GradientDrawable white;
    private GradientDrawable black;
    private Drawable minus;
    private Drawable plus;
    /**
     * Seek bar percentages remembered per setting, so switching modes restores each one's last
     * value. The background value of 100 maps to a black background through the formula in
     * onStopTracking.
     */
    private int mTransparentBg = 100;
    private int mEraserPercentage = 50;
    private int mTapEraserPercentage = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_crop_image);
        setTitle(R.string.title_crop_image);
        mImageView = (CropImageView) findViewById(R.id.crop_image_view);

        // An ACTION_SEND intent with an image MIME type overrides this path with the shared stream
        // URI, passed to loadImage as its string form.
        mImagePath = getIntent().getStringExtra("IMAGE_PATH");
        String action = getIntent().getAction();
        String type = getIntent().getType();
        if (Intent.ACTION_SEND.equals(action) && type.startsWith("image/")) {
            // A shared image can start the app here, before MainActivity has set up the image
            // folder and the store that the new item goes to.
            Constants.createImageFolder(this);
            Constants.initRealmFirstLaunch(this);
            Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                mImagePath = imageUri.toString();
            }
        }
        mClosetId = getIntent().getStringExtra("CLOSET_ID");
        mShopProductStr = getIntent().getStringExtra("PRODUCT_OBJECT");
        mSelectedColorIndex = getIntent().getIntExtra("SELECTED_COLOR", -1);

        // Posted to the view's queue so loading runs after onCreate returns, not while the view is
        // still unlaid-out.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                mImageView.loadImage(mImagePath);
            }
        });

        mSeekBar = (SeekBar) findViewById(R.id.crop_seek_bar);
        mSeekBarTextView = (TextView) findViewById(R.id.crop_seek_bar_text);
        mSeekBarLeftImage = (ImageView) findViewById(R.id.seek_bar_left_image);
        mSeekBarRightImage = (ImageView) findViewById(R.id.seek_bar_right_image);
        white = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.solid_color_shape);
        white.setColor(ContextCompat.getColor(this, R.color.white));
        black = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.solid_color_shape);
        black.setColor(ContextCompat.getColor(this, R.color.black));
        minus = ContextCompat.getDrawable(this, R.drawable.ic_remove_black);
        plus =  ContextCompat.getDrawable(this, R.drawable.ic_add_black);
        setDefaultHint();
        // Tints the bar's track and thumb black.
        mSeekBar.getProgressDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        mSeekBar.getThumb().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the latest progress so the value is applied once, when the drag ends. Calls to
            // setProgress from code also update it but never reach onStopTracking, so they apply
            // nothing.
            int progressChanged = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The current view mode picks which setting the bar edits. Example: progress 30 in
                // ERASE gives setEraserSizePercentage(0.3).
                if (mImageView.getMode() == CropImageView.MODE.ERASE) {
                    mEraserPercentage = progressChanged;
                    mImageView.setEraserSizePercentage(mEraserPercentage * 1.0 / 100);
                } else if (mImageView.getMode() == CropImageView.MODE.TAP) {
                    mTapEraserPercentage = progressChanged;
                    mImageView.setTapEraseStrengthPercentage(mTapEraserPercentage * 1.0 / 100);
                } else {
                    // Any mode other than ERASE or TAP edits the background shade, which runs from
                    // white at 0 to black at 100. Example: 50 gives (50*255)/100 = 127, so
                    // rgb(127,127,127) is used both as the background and as the erase paint
                    // colour.
                    mTransparentBg = progressChanged;
                    int color = ((100 - mTransparentBg) * 255) / 100;
                    int targetColor = Color.rgb(color, color, color);
                    mImageView.setBackgroundColor(targetColor);
                    mImageView.setErasePaintColor(targetColor);

                }
            }
        });

        LinearLayout rotateButton = (LinearLayout) findViewById(R.id.rotate_button);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotation leaves no tab highlighted and clears the current setting and scale
                // before turning the image.
                cleanBottomTabLayout();
                setDefaultHint();
                mImageView.clearSetting();
                mImageView.resetScaleType();
                mImageView.rotateImage();
            }
        });

        LinearLayout zoomButton = (LinearLayout) findViewById(R.id.zoom_button);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanBottomTabLayout();
                setDefaultHint();
                // Acts as a toggle: the first press highlights the tab and enters ZOOM. A second
                // press only calls clearSetting, and the tab stays plain because
                // cleanBottomTabLayout has already run.
                if (mImageView.getMode() != CropImageView.MODE.ZOOM) {
                    revertButtonColor(R.id.zoom_button_image, R.id.zoom_button, R.id.zoom_button_text);
                    mImageView.setMode(CropImageView.MODE.ZOOM);
                } else {
                    mImageView.clearSetting();
                }
            }
        });

        LinearLayout cropButton = (LinearLayout) findViewById(R.id.crop_button);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanBottomTabLayout();
                setDefaultHint();
                if (mImageView.getMode() != CropImageView.MODE.CROP) {
                    revertButtonColor(R.id.crop_button_image, R.id.crop_button, R.id.crop_button_text);
                    mImageView.setMode(CropImageView.MODE.CROP);
                } else {
                    mImageView.clearSetting();
                }
            }
        });

        LinearLayout eraseButton = (LinearLayout) findViewById(R.id.erase_button);
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanBottomTabLayout();
                // Entering ERASE relabels the bar with minus/plus icons and restores the
                // remembered eraser size, both on the bar and in the view. Pressing again returns
                // the bar to the background hint.
                if (mImageView.getMode() != CropImageView.MODE.ERASE) {
                    mSeekBarTextView.setText(getString(R.string.crop_hint_eraser_size));
                    mSeekBarLeftImage.setImageDrawable(minus);
                    mSeekBarRightImage.setImageDrawable(plus);
                    mSeekBar.setProgress(mEraserPercentage);
                    mImageView.setEraserSizePercentage(mEraserPercentage / 100.0);
                    revertButtonColor(R.id.erase_button_image, R.id.erase_button, R.id.erase_button_text);
                    mImageView.setMode(CropImageView.MODE.ERASE);
                } else {
                    setDefaultHint();
                    mImageView.clearSetting();
                }
            }
        });

        LinearLayout tapButton = (LinearLayout) findViewById(R.id.tap_button);
        tapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanBottomTabLayout();
                // Same toggle as erase, but the bar drives tap-erase strength through
                // mTapEraserPercentage.
                if (mImageView.getMode() != CropImageView.MODE.TAP) {
                    mSeekBarTextView.setText(getString(R.string.crop_hint_tap_size));
                    mSeekBarLeftImage.setImageDrawable(minus);
                    mSeekBarRightImage.setImageDrawable(plus);
                    mSeekBar.setProgress(mTapEraserPercentage);
                    mImageView.setTapEraseStrengthPercentage(mTapEraserPercentage / 100.0);
                    revertButtonColor(R.id.tap_button_image, R.id.tap_button, R.id.tap_button_text);
                    mImageView.setMode(CropImageView.MODE.TAP);
                } else {
                    setDefaultHint();
                    mImageView.clearSetting();
                }
            }
        });

        final LinearLayout autoCropButton = (LinearLayout) findViewById(R.id.auto_crop_button);
        autoCropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanBottomTabLayout();
                setDefaultHint();
                mImageView.clearSetting();
                revertButtonColor(R.id.auto_crop_button_image, R.id.auto_crop_button, R.id.auto_crop_button_text);
                // The tab stays highlighted while the task runs. onPostExecute or the dialog's
                // cancel listener resets it.
                new AutoCropTask(CropImageActivity.this).init().execute();
            }
        });
    }

    /**
     * Puts the shared seek bar back in background-colour mode, with white and black as its end
     * icons and the stored background percentage as its position.
     */
    public void setDefaultHint() {
        mSeekBarTextView.setText(getString(R.string.crop_hint_background_color));
        mSeekBarLeftImage.setImageDrawable(white);
        mSeekBarRightImage.setImageDrawable(black);
        mSeekBar.setProgress(mTransparentBg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismiss the progress dialog if it's open so as to prevent window leak.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /**
     * Runs the view's autoCropImage off the UI thread and adds the returned bitmap to the view.
     * Constructing it replaces the activity's shared mProgressDialog.
     */
    public class AutoCropTask extends AsyncTask<Void, Void, Bitmap> {

        public AutoCropTask(CropImageActivity activity) {
            mProgressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            // If OpenCV cannot be initialised, the task is cancelled before doInBackground, and
            // the dialog is never shown.
            if (!OpenCVLoader.initDebug()) {
                cancel(true);
            } else {
                mProgressDialog.setTitle(getString(R.string.title_wait_auto_crop));
                mProgressDialog.setMessage(getString(R.string.message_wait_auto_crop));
                mProgressDialog.show();
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the task unless it is already cancelled,
                        // and resets the tab highlight.
                        if (!isCancelled()) {
                            cancel(true);
                        }
                        cleanBottomTabLayout();
                    }
                });
            }
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return mImageView.autoCropImage();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // The bitmap goes into the view through addNewBitMap; the undo/redo methods are also
            // called on that view.
            mImageView.addNewBitMap(bitmap);
            cleanBottomTabLayout();
            super.onPostExecute(bitmap);
        }

        /**
         * Returns the task itself, so construction and execute() can be chained.
         */
        public AsyncTask<Void, Void, Bitmap> init() {
            return this;
        }
    }

    /**
     * Writes the edited image to the internal temp location, then decides on the UI thread where
     * the file goes next. Like AutoCropTask, it takes over the shared mProgressDialog.
     */
    public class SaveImageTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;

        public SaveImageTask(CropImageActivity activity) {
            // Only the base context is kept, for building paths and writing the file in the
            // background.
            mContext = activity.getBaseContext();
            mProgressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.title_wait_save));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Overwrites mImagePath, so the later steps in onPostExecute use the temp file rather
            // than the path the activity was started with.
            mImagePath = Constants.getInternalTempImageLocation(mContext);

            saveImageToFile(mContext, mImagePath);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // With no closet id, the image is either returned to a caller that set FROM_COLLAGE,
            // as an IMAGE_PATH result, or passed to EditImageActivity for the next step.
            if (mClosetId == null) {
                boolean isCalledFromCollage = getIntent().getBooleanExtra("FROM_COLLAGE", false);
                if (isCalledFromCollage) {
                    Intent data = new Intent();
                    data.putExtra("IMAGE_PATH", mImagePath);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    startEditImageActivity(mImagePath);
                }
            } else {
                ClosetItem item = ClosetItem.getItemById(mClosetId);

                // For an existing item, the temp file is moved to a new WEBP name. If the rename
                // fails, the method returns without finishing, so the user stays on this screen
                // with the dialog closed.
                String imagePath = Constants.getNewWEBPImagePath();
                File existingImageFile = new File(mImagePath);
                boolean success = existingImageFile.renameTo(new File(Constants.getImageAbsolutePath(mContext, imagePath)));

                if (!success) return;

                // The item's previous file is deleted only after the new file is in place. Any
                // exception from the delete is swallowed, so the item is still updated.
                String existingImagePath = Constants.getImageAbsolutePath(mContext, item.imagepath);

                try {
                    (new File(existingImagePath)).delete();
                } catch (Exception ignore) {
                }

                // The item now points at the new relative path and is written back through
                // insertItem.
                item.imagepath = imagePath;
                ClosetItem.insertItem(item);

                finish();
            }
        }

        public AsyncTask<Void, Void, Void> init() {
            return this;
        }
    }


    /**
     * Greys a menu icon out when it has nothing to act on. Undo is black whenever undoCount is
     * above zero. Redo is black only when redoCount exceeds undoCount: (1,3) makes both black, and
     * (2,2) greys redo. This runs from onCreateOptionsMenu, so calling it before the menu exists
     * would use null buttons.
     */
    public void changeRedoUndoButtonTint(int undoCount, int redoCount) {
        int blackColor = ContextCompat.getColor(this, R.color.black);
        int greyColor = ContextCompat.getColor(this, R.color.grey300);
        if(undoCount > 0) {
            mUndoButton.getIcon().setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);
        } else {
            mUndoButton.getIcon().setColorFilter(greyColor, PorterDuff.Mode.SRC_IN);

        }
        if(undoCount < redoCount) {
            mRedoButton.getIcon().setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);
        } else {
            mRedoButton.getIcon().setColorFilter(greyColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Resets every tab to a white background with a black icon and black text. It expects each
     * child of the bottom tab layout to be a LinearLayout whose child 0 is an ImageView and child
     * 1 is a TextView.
     */
    public void cleanBottomTabLayout() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.crop_image_bottom_tab_layout);
        int blackColor = ContextCompat.getColor(this, R.color.black);
        int whiteColor = ContextCompat.getColor(this, R.color.white);
        if(linearLayout != null) {
            for (int index = 0; index < linearLayout.getChildCount(); index++) {
                LinearLayout tabButton = (LinearLayout) linearLayout.getChildAt(index);
                tabButton.setBackgroundColor(whiteColor);
                ((ImageView) tabButton.getChildAt(0)).setColorFilter(blackColor);
                ((TextView) tabButton.getChildAt(1)).setTextColor(blackColor);
            }
        }
    }

    /**
     * Marks one tab as active with a grey400 background and a white icon and text. If any of the
     * three views is missing, it does nothing.
     */
    public void revertButtonColor(int imageId, int layoutId, int textId) {
        LinearLayout tabButton = (LinearLayout) findViewById(layoutId);
        ImageView icon = (ImageView) findViewById(imageId);
        TextView text = (TextView) findViewById(textId);
        int whiteColor = ContextCompat.getColor(this, R.color.white);
        int greyColor = ContextCompat.getColor(this, R.color.grey400);
        if (tabButton != null && icon != null && text != null) {
            tabButton.setBackgroundColor(greyColor);
            icon.setColorFilter(whiteColor);
            text.setTextColor(whiteColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop_image, menu);
        mUndoButton = menu.findItem(R.id.crop_action_undo);
        mRedoButton = menu.findItem(R.id.crop_action_redo);
        // Both counts start at zero, so undo and redo begin greyed out.
        changeRedoUndoButtonTint(0, 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.crop_finish:
                // The finish action saves the image; what follows depends on the closet id and the
                // collage flag, as handled in SaveImageTask.onPostExecute.
                new SaveImageTask(this).init().execute();
                return true;
            case R.id.crop_action_undo:
                // Undo and redo are left to the view; button tints are refreshed only through
                // changeRedoUndoButtonTint.
                mImageView.undo();
                return true;
            case R.id.crop_action_redo:
                mImageView.redo();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Called on SaveImageTask's background thread. When OpenCV initialises, it saves the
     * re-centred bitmap from moveToCenter and falls back to the current bitmap on any exception.
     * Without OpenCV, it saves the current bitmap as is.
     */
    public void saveImageToFile(Context context, String imagePath) {
        if (OpenCVLoader.initDebug()) {
            try {
                Bitmap newBitmap = mImageView.moveToCenter();
                Constants.saveBitmapToFile(context, newBitmap, imagePath, Bitmap.CompressFormat.WEBP);
            } catch (Exception e) {
                Constants.saveBitmapToFile(context, mImageView.getCurrentBitmap(), imagePath, Bitmap.CompressFormat.WEBP);
            }
        } else {
            Constants.saveBitmapToFile(context, mImageView.getCurrentBitmap(), imagePath, Bitmap.CompressFormat.WEBP);
        }
    }

    private void startEditImageActivity(String imagePath) {
        Intent editImage = new Intent(this, EditImageActivity.class);
        editImage.putExtra("IMAGE_PATH", imagePath);

        // Product extras are forwarded only when a product string arrived with the original
        // intent.
        if (mShopProductStr != null) {
            editImage.putExtra("PRODUCT_OBJECT", mShopProductStr);
            editImage.putExtra("SELECTED_COLOR", mSelectedColorIndex);
        }

        startActivityForResult(editImage, RESULT_EDIT);
    }


    /**
     * Only a successful EditImageActivity result is handled: its data is passed back as this
     * activity's own result and the activity finishes. Any other request code or result code
     * leaves this screen open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_EDIT:
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }
}
