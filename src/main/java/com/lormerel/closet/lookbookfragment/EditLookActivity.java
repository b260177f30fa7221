/*
 * Shows a look's image and lets the user set its occasions, seasons and note, then saves it as a
 * LookItem. With a LOOK_ID extra it loads and updates that stored look. Without one it builds a
 * new look from the other extras and moves the image file into permanent storage before inserting
 * it. onOccasionDialogClick and onSeasonDialogClick keep the comma-joined strings that get saved
 * and set the field text, and onCreate calls both once so these strings are filled before any
 * save.
 */
package com.lormerel.closet.lookbookfragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lormerel.closet.Constants;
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

public class EditLookActivity extends TrackingActivity {
    /**
     * The option lists are what the dialogs offer. The selected lists are what the dialogs open
     * with, and they start as copies of all options.
     */
    private ArrayList<String> mOccasionOptions;
    private ArrayList<String> mSeasonOptions;
    private ArrayList<String> mSelectedOccasions;
    private ArrayList<String> mSelectedSeasons;

    private String mLookId;
    private String mImagePath;
    private String mChildItemIDs;
    private String mCombineLookChildItemsStr;
    private int mLookType;

    /**
     * These are the comma-joined selections written to the look on save, for example "a,b". They
     * stay empty until the dialog callbacks run.
     */
    private String mOccasion = "";
    private String mSeason = "";
    private EditText editOccasion;
    private EditText editSeason;
    private EditText editNote;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_edit_look);
        setTitle(R.string.title_edit_image);

        ImageView imageView = (ImageView) findViewById(R.id.edit_look_image_view);
        mImagePath = getIntent().getStringExtra("IMAGE_PATH");
        mCombineLookChildItemsStr = getIntent().getStringExtra("COMBINE_LOOK_CHILD_ITEMS");
        mChildItemIDs = getIntent().getStringExtra("CLOSET_ID_LIST");
        mLookId = getIntent().getStringExtra("LOOK_ID");
        // Without a LOOK_TYPE extra, a new look is saved as COMBINE_TYPE.
        mLookType = getIntent().getIntExtra("LOOK_TYPE", LookItem.COMBINE_TYPE);

        // decodeFile returns null for a missing or unreadable file, which leaves the view without
        // an image.
        if (imageView != null && mImagePath != null){
            Bitmap lookBitmap = BitmapFactory.decodeFile(mImagePath);
            imageView.setImageBitmap(lookBitmap);
        }

        // putStringArrayList needs an ArrayList, hence the cast on the customize list.
        mOccasionOptions = (ArrayList<String>) CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.OCCASION_KEY);
        mSeasonOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.Season)));

        mSelectedOccasions = new ArrayList<>(mOccasionOptions);
        mSelectedSeasons = new ArrayList<>(mSeasonOptions);

        editOccasion = (EditText) findViewById(R.id.edit_look_occasion);
        editOccasion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiDialogFragment dialog = new MultiDialogFragment();
                Bundle args = new Bundle();
                args.putStringArrayList("OPTION_LIST", mOccasionOptions);
                args.putStringArrayList("SELECTED_LIST", mSelectedOccasions);
                args.putInt("TITLE", MultiDialogFragment.Category.Occasion);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "occasionDialog");
            }
        });

        editSeason = (EditText) findViewById(R.id.edit_look_season);
        editSeason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiDialogFragment dialog = new MultiDialogFragment();
                Bundle args = new Bundle();
                args.putStringArrayList("OPTION_LIST", mSeasonOptions);
                args.putStringArrayList("SELECTED_LIST", mSelectedSeasons);
                args.putInt("TITLE", MultiDialogFragment.Category.Season);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "seasonDialog");
            }
        });

        editNote = (EditText) findViewById(R.id.edit_look_note);
        // An existing look replaces the all-selected default with its stored values split on
        // commas. An empty stored value gives an empty selection.
        if (mLookId != null) {
            LookItem item = LookItem.getItemById(mLookId);
            mSelectedOccasions = new ArrayList<>(Arrays.asList(TextUtils.split(item.occasion, ",")));
            mSelectedSeasons = new ArrayList<>(Arrays.asList(TextUtils.split(item.season, ",")));
            editNote.setText(item.note);
        }
        // Running the callbacks once fills mOccasion and mSeason with the starting selection.
        // Otherwise an unchanged save would store empty strings.
        onOccasionDialogClick(mSelectedOccasions);
        onSeasonDialogClick(mSelectedSeasons);
    }

    /**
     * Joins the selection, for example [a, b] into "a,b". The all label is shown when the count
     * equals the number of options; only sizes are compared, not contents.
     */
    public void onOccasionDialogClick(List<String> selected) {
        mOccasion = TextUtils.join(",", selected);
        if (selected.size() == mOccasionOptions.size()) {
            editOccasion.setText(getString(R.string.all_occasions));
        } else {
            editOccasion.setText(Constants.getStringByKeyListString(this, mOccasion));
        }
    }

    public void onSeasonDialogClick(List<String> selected) {
        mSeason = TextUtils.join(",", selected);
        if (selected.size() == mSeasonOptions.size()) {
            editSeason.setText(getString(R.string.all_seasons));
        } else {
            editSeason.setText(Constants.getStringByKeyListString(this, mSeason));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home){
            finish();
            return true;
        }
        // On save, an existing look is updated in place, while a new one gets a fresh UUID and
        // image path.
        if (id == R.id.edit_finish) {
            if (mLookId != null) {
                LookItem look = LookItem.getItemById(mLookId);
                look.occasion = mOccasion;
                look.season = mSeason;
                look.note = editNote.getText().toString();
                // Writes the loaded look back with the edited fields. Its other fields, such as
                // the image path, keep their stored values.
                LookItem.insertItem(look);
            } else {
                LookItem look = new LookItem();
                look.lookId = UUID.randomUUID().toString();
                // The new path is where the temporary image at mImagePath is moved below.
                look.imagepath = Constants.getNewWEBPImagePath();
                look.itemIDs = mChildItemIDs;
                look.items = mCombineLookChildItemsStr;
                look.occasion = mOccasion;
                look.season = mSeason;
                look.note = editNote.getText().toString();
                look.addTime = new Date();
                look.type = mLookType;

                // Move the temporary image into the permanent image location
                File tempFile = new File(mImagePath);
                String newFileLocation = Constants.getImageAbsolutePath(this, look.imagepath);
                // The look is inserted only if the move succeeds. On failure nothing is stored,
                // and the activity returns RESULT_CANCELED.
                if (tempFile.renameTo(new File(newFileLocation))) {
                    LookItem.insertItem(look);
                    logEventWithString("Add", "AddLook", "content_type", Integer.toString(look.type));
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                }
            }

            // The result carries the LOOK_ID the activity was started with, which is null when a
            // new look was created.
            Intent data = new Intent();
            data.putExtra("LOOK_ID", mLookId);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
