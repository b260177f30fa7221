/*
 * Lets the user manage the categories stored under CATEGORY_KEY in CustomizeItem. Rows are shown
 * in a drag list, and finishing a drag saves the new order. The toolbar, rename and delete actions
 * open dialogs. The adapter reports row actions through CustomizeItemInterface with the row's
 * stored key. Every write to storage is followed by refineData, which reloads both mCategoryList
 * and the adapter rows, so the duplicate check and the visible list stay in step with storage.
 * Tapping a row opens the sub-category screen for that key.
 */
package com.lormerel.closet.customizefragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;
import com.lormerel.closet.database.CustomizeItem;
import com.woxthebox.draglistview.DragListView;

import java.util.List;

public class CustomizeCategoryActivity extends TrackingActivity implements CustomizeDragItemAdapter.CustomizeItemInterface {
    private CustomizeDragItemAdapter mAdapter;
    /**
     * Holds the plain category keys, used only by isValidCategory for the duplicate check. It must
     * be reloaded together with the adapter rows, which refineData does.
     */
    private List<String> mCategoryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_customize_occasion);
        setTitle(R.string.customize_item_category);
        mCategoryList = CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.CATEGORY_KEY);
        // Reads the same stored list a second time, as (id, key) pairs in stored order, for the
        // adapter; the key list above serves validation.
        List<Pair<Integer, String>> mItemArray = CustomizeItem.getListWithOrderByKey(CustomizeItem.CustomizeItemKey.CATEGORY_KEY);
        DragListView mDragListView = findViewById(R.id.customize_occasion_list_view);

        mDragListView.setLayoutManager(new LinearLayoutManager(this));
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Only the end of a drag is saved, so storage is written once per drag; the start
                // and move callbacks do nothing. The from and to positions go straight to storage.
                CustomizeItem.reorderItem(CustomizeItem.CustomizeItemKey.CATEGORY_KEY, fromPosition, toPosition);
            }
        });

        mAdapter = new CustomizeDragItemAdapter(this, mItemArray);
        // The listener is set before the adapter is attached, so that row taps reach this
        // activity.
        mAdapter.setListener(this);
        mDragListView.setAdapter(mAdapter, false);

        // A short hint toast appears each time onCreate runs.
        Toast.makeText(this, getString(R.string.hint_title_customize), Toast.LENGTH_SHORT).show();
    }

    /**
     * Re-reads both forms of the stored list and redraws every row. It runs after each insert,
     * rename or delete so that later validation sees the current names.
     */
    private void refineData() {
        mCategoryList = CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.CATEGORY_KEY);
        List<Pair<Integer, String>> refinedArray = CustomizeItem.getListWithOrderByKey(CustomizeItem.CustomizeItemKey.CATEGORY_KEY);
        mAdapter.setItemList(refinedArray);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDelete(final String value) {
        ClosetParams params = new ClosetParams();
        params.category.add(value);
        // Counts the closet items filtered by this one category; the number goes into the warning
        // text.
        int count = ClosetItem.filterItems(params).size();

        String deleteAlertFormat = getString(R.string.alert_customize_category_delete_format);
        // The format receives the count, the display name of the key, and an empty string in the
        // slot that onRename fills with the new name, so one resource string serves both dialogs.
        String message = String.format(deleteAlertFormat, count, Constants.getStringByKey(this, value), "");

        new AlertDialog.Builder(this).setMessage(getString(R.string.alert_delete) + "\n\n" + message).setPositiveButton(getString(R.string.delete_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion goes through renameCategory with a null new name. The list is reloaded
                // only after that call returns.
                CustomizeItem.renameCategory(value, null);
                refineData();
                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.delete_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    public void onRename(final String oldValue) {
        View dialogView;
        final EditText inputText;
        TextInputLayout textInputLayout;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_single_edit_text, null);
        textInputLayout = dialogView.findViewById(R.id.dialog_single_edit_text_layout);
        inputText = dialogView.findViewById(R.id.dialog_single_edit_text);
        textInputLayout.setHint(getString(R.string.customize_item_category_rename_hint));
        dialog.setView(dialogView);

        dialog.setPositiveButton(R.string.positive_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming makes " Tops " and "Tops" the same name for both the check and
                        // the stored value.
                        final String occasionString = inputText.getText().toString().trim();
                        if (isValidCategory(occasionString)) {
                            ClosetParams params = new ClosetParams();
                            params.category.add(oldValue);
                            int count = ClosetItem.filterItems(params).size();

                            String deleteAlertFormat = getString(R.string.alert_customize_category_delete_format);
                            // The new name fills the third format slot, which onDelete leaves
                            // empty.
                            String message = String.format(deleteAlertFormat, count, Constants.getStringByKey(CustomizeCategoryActivity.this, oldValue), occasionString);

                            new AlertDialog.Builder(CustomizeCategoryActivity.this).setMessage(getString(R.string.customize_item_category_rename_hint) + "\n\n" + message)
                                    .setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The captured oldValue and the trimmed new name are
                                            // written only on this second confirmation; cancelling
                                            // leaves storage untouched.
                                            CustomizeItem.renameCategory(oldValue, occasionString);
                                            refineData();
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(getString(R.string.delete_negative_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();

                        }
                    }
                });
        dialog.show();
    }

    @Override
    public void onItemClick(String value) {
        // The tapped row's key travels as the "TITLE" extra to CustomizeSubCategoryActivity.
        Intent intent = new Intent(this, CustomizeSubCategoryActivity.class);
        intent.putExtra("TITLE", value);
        startActivity(intent);
    }


    public void onAddItem() {
        View dialogView;
        final EditText inputText;
        TextInputLayout textInputLayout;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_single_edit_text, null);
        textInputLayout = dialogView.findViewById(R.id.dialog_single_edit_text_layout);
        inputText = dialogView.findViewById(R.id.dialog_single_edit_text);
        textInputLayout.setHint(getString(R.string.customize_item_category_hint));
        dialog.setView(dialogView);

        dialog.setPositiveButton(R.string.positive_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String occasionString = inputText.getText().toString().trim();
                        if (isValidCategory(occasionString)) {
                            // A valid name is appended through insertItem and the list is
                            // reloaded; invalid input only shows the toast from isValidCategory.
                            CustomizeItem.insertItem(CustomizeItem.CustomizeItemKey.CATEGORY_KEY, occasionString);
                            refineData();
                            dialog.dismiss();
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Rejects an empty string and any name already in mCategoryList, each with its own toast. The
     * check uses List.contains, so it is exact and case sensitive: "Tops" blocks "Tops" but not
     * "tops".
     */
    private boolean isValidCategory(String occasion) {
        if (occasion.length() == 0) {
            Toast.makeText(this, R.string.alert_customize_not_empty, Toast.LENGTH_SHORT).show();
            return false;

        } else if (mCategoryList.contains(occasion)) {
            Toast.makeText(this, R.string.alert_customize_category_exist, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customize_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen and add_new opens the add dialog. Every item, handled or
        // not, is reported as consumed by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.add_new:
                onAddItem();
                return true;
        }
        return true;
    }

}
