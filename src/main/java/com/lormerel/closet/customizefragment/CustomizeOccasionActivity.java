/*
 * Manages the look occasions stored under OCCASION_KEY. The drag list shows them in stored order,
 * finishing a drag saves the new order, and the menu, rename and delete actions run through
 * dialogs. CustomizeDragItemAdapter calls back with the row's stored key. Each write to storage is
 * followed by refineData, which re-reads both mOccasionList, used for the duplicate check, and the
 * adapter rows. Warning texts count looks, filtered through LookItem, rather than closet items.
 */
package com.lormerel.closet.customizefragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.lormerel.closet.database.CustomizeItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.LookParams;
import com.woxthebox.draglistview.DragListView;

import java.util.List;

public class CustomizeOccasionActivity extends TrackingActivity implements CustomizeDragItemAdapter.CustomizeItemInterface {
    private CustomizeDragItemAdapter mAdapter;
    /**
     * Holds the keys only, which isValidOccasion consults; refineData keeps them current.
     */
    private List<String> mOccasionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_customize_occasion);
        setTitle(R.string.customize_look_occasion);
        mOccasionList = CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.OCCASION_KEY);
        // The ordered (id, key) pairs feed the adapter, while the plain key list above serves
        // validation.
        List<Pair<Integer, String>> mItemArray = CustomizeItem.getListWithOrderByKey(CustomizeItem.CustomizeItemKey.OCCASION_KEY);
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
                // Only the final from and to positions are sent to storage, so the order is saved
                // once per drag; the start and move callbacks are empty.
                CustomizeItem.reorderItem(CustomizeItem.CustomizeItemKey.OCCASION_KEY, fromPosition, toPosition);
            }
        });

        mAdapter = new CustomizeDragItemAdapter(this, mItemArray);
        // The listener is attached before the adapter goes into the list, so that row callbacks
        // reach this activity.
        mAdapter.setListener(this);
        mDragListView.setAdapter(mAdapter, false);

        Toast.makeText(this, getString(R.string.hint_title_customize), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs after every insert, rename and delete. Without it, the list would keep showing old rows
     * and isValidOccasion would test against stale names.
     */
    private void refineData() {
        mOccasionList = CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.OCCASION_KEY);
        List<Pair<Integer, String>> refinedArray = CustomizeItem.getListWithOrderByKey(CustomizeItem.CustomizeItemKey.OCCASION_KEY);
        mAdapter.setItemList(refinedArray);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDelete(final String value) {
        LookParams params = new LookParams();
        params.occasion.add(value);
        // Counts the looks filtered by this occasion; the number is placed in the warning text.
        int count = LookItem.filterItems(params).size();

        String deleteAlertFormat = getString(R.string.alert_customize_occasion_delete_format);
        // The third format argument is empty here; onRename passes the new name in that slot.
        String message = String.format(deleteAlertFormat, count, Constants.getStringByKey(this, value), "");

        new AlertDialog.Builder(this).setMessage(getString(R.string.alert_delete) + "\n\n" + message).setPositiveButton(getString(R.string.delete_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passing a null new name to renameOccasion is how removal is requested; the rows
                // are then reloaded.
                CustomizeItem.renameOccasion(value, null);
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
        textInputLayout.setHint(getString(R.string.customize_look_occasion_rename_hint));
        dialog.setView(dialogView);

        dialog.setPositiveButton(R.string.positive_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming makes " Work " and "Work" the same name for both the check and
                        // the stored value.
                        final String occasionString = inputText.getText().toString().trim();
                        if (isValidOccasion(occasionString)) {
                            LookParams params = new LookParams();
                            params.occasion.add(oldValue);
                            int count = LookItem.filterItems(params).size();

                            String deleteAlertFormat = getString(R.string.alert_customize_occasion_delete_format);
                            String message = String.format(deleteAlertFormat, count, Constants.getStringByKey(CustomizeOccasionActivity.this, oldValue), occasionString);

                            new AlertDialog.Builder(CustomizeOccasionActivity.this).setMessage(getString(R.string.customize_look_occasion_rename_hint) + "\n\n" + message)
                                    .setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // oldValue comes from the tapped row, and the new name
                                            // is the trimmed input captured when the first dialog
                                            // was confirmed.
                                            CustomizeItem.renameOccasion(oldValue, occasionString);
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
        textInputLayout.setHint(getString(R.string.customize_look_occasion_hint));
        dialog.setView(dialogView);

        dialog.setPositiveButton(R.string.positive_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String occasionString = inputText.getText().toString().trim();
                        if (isValidOccasion(occasionString)) {
                            // Appends the new key through insertItem, then reloads; invalid input
                            // only shows a toast from isValidOccasion.
                            CustomizeItem.insertItem(CustomizeItem.CustomizeItemKey.OCCASION_KEY, occasionString);
                            refineData();
                            dialog.dismiss();
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Rejects empty input, any name already in mOccasionList, and the localized all_occasions
     * string, so no user entry can equal that label. For example, typing exactly the all_occasions
     * text fails with the occasion-exists toast. Matching is exact and case sensitive.
     */
    private boolean isValidOccasion(String occasion) {
        if (occasion.length() == 0) {
            Toast.makeText(this, R.string.alert_customize_not_empty, Toast.LENGTH_SHORT).show();
            return false;

        } else if (mOccasionList.contains(occasion) || occasion.equals(getString(R.string.all_occasions))) {
            Toast.makeText(this, R.string.alert_customize_occasion_exist, Toast.LENGTH_SHORT).show();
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
        // Home finishes the activity and add_new opens the add dialog. Unknown items are still
        // reported as handled by returning true.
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
