/*
 * Lets the user manage the ordered list of item statuses. The list is shown in a drag-sortable
 * view, and every drag, add, rename or delete is written straight to CustomizeItem under the
 * status key. For add, rename and delete, refineData then reloads the ordered list into the
 * adapter. The adapter reports row actions back through the CustomizeItemInterface callbacks, and
 * the options menu supplies the add action. Before deleting or renaming, the code counts the
 * closet items that carry the status so the confirmation can say how many are affected.
 */
package com.lormerel.closet.customizefragment;

import android.app.AlertDialog;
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
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;
import com.lormerel.closet.database.CustomizeItem;
import com.woxthebox.draglistview.DragListView;

import java.util.List;

public class CustomizeStatusActivity extends TrackingActivity implements CustomizeDragItemAdapter.CustomizeItemInterface {

    /**
     * Created once in onCreate and reused by refineData, so refineData may only run after onCreate
     * has assigned it.
     */
    private CustomizeDragItemAdapter mAdapter;
    /**
     * Plain status names used only by isValidStatus for duplicate checks; refineData reloads it.
     */
    private List<String> mStatusList;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_customize_occasion);
        setTitle(R.string.customize_item_status);
        mStatusList = CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.STATUS_KEY);
        // Ordered (integer, name) pairs that feed the adapter, while the plain name list above
        // serves only validation.
        List<Pair<Integer,String>> mItemArray = CustomizeItem.getListWithOrderByKey(CustomizeItem.CustomizeItemKey.STATUS_KEY);
        final DragListView mDragListView = (DragListView) findViewById(R.id.customize_occasion_list_view);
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
                // Change item order to real closet
                CustomizeItem.reorderItem(CustomizeItem.CustomizeItemKey.STATUS_KEY,fromPosition,toPosition);
            }
        });
        mAdapter = new CustomizeDragItemAdapter(this,mItemArray);
        mAdapter.setListener(this);
        mDragListView.setAdapter(mAdapter, false);
        Toast.makeText(this,getString(R.string.hint_title_customize),Toast.LENGTH_SHORT).show();
    }

    /**
     * Re-reads the ordered pairs from storage and replaces the adapter's list, so the view shows
     * whatever the last write produced.
     */
    private void refineData(){
        mStatusList = CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.STATUS_KEY);
        List<Pair<Integer,String>> mItemArray = CustomizeItem.getListWithOrderByKey(CustomizeItem.CustomizeItemKey.STATUS_KEY);
        mAdapter.setItemList(mItemArray);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(String s){
    }

    @Override
    public void onDelete(final String text){
        // A filter holding only this status makes filterItems return exactly the items currently
        // marked with it, and its size goes into the warning.
        ClosetParams mParams = new ClosetParams();
        mParams.status.add(text);
        int mItemsCount = ClosetItem.filterItems(mParams).size();
        // The format takes the item count, the localized display name and a new name; delete
        // passes an empty string as the third value, while onRename passes the new name, so 3
        // matching items give the values (3, display name, "").
        String mAlertText = String.format(getString(R.string.alert_customize_status_delete_format),mItemsCount, Constants.getStringByKey(this,text),"");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.alert_delete)+"\n\n"+mAlertText).setPositiveButton(getString(R.string.delete_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion is done as a rename to null, the same call onRename uses with a real
                // name; the list is then reloaded so the row disappears.
                CustomizeItem.renameStatus(text,null);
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
    public void onRename(final String oldText) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // No parent is given because the inflated view is handed to the dialog through setView.
        View dialogView = inflater.inflate(R.layout.dialog_single_edit_text, null);
        TextInputLayout mTextInputLayout = (TextInputLayout)dialogView.findViewById(R.id.dialog_single_edit_text_layout);
        final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_single_edit_text);
        mTextInputLayout.setHint(getString(R.string.customize_item_status_rename_hint));
        alert.setView(dialogView);
        alert.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Trimming means surrounding spaces neither count as content nor make a
                // near-duplicate, so "  Worn " is checked and stored as "Worn".
                final String mText = editText.getText().toString().trim();

                // On an invalid name only a toast is shown; a standard AlertDialog button closes
                // the dialog either way, so the user must reopen it to retry.
                if(isValidStatus(mText)){
                    ClosetParams mParams = new ClosetParams();
                    mParams.status.add(oldText);
                    int mItemsCount = ClosetItem.filterItems(mParams).size();
                    String mAlertText = String.format(getString(R.string.alert_customize_status_delete_format),mItemsCount, Constants.getStringByKey(CustomizeStatusActivity.this,oldText),mText);
                    // A second confirmation naming the affected item count; nothing is written
                    // until its positive button is pressed.
                    new AlertDialog.Builder(CustomizeStatusActivity.this).setMessage(getString(R.string.customize_item_status_rename_hint)+"\n\n"+mAlertText).setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CustomizeItem.renameStatus(oldText,mText);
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

        alert.show();
    }

    /**
     * Reached from the add_new menu entry rather than from the adapter callbacks.
     */
    public void onAddItem() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_single_edit_text, null);
        TextInputLayout mTextInputLayout = (TextInputLayout)dialogView.findViewById(R.id.dialog_single_edit_text_layout);
        final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_single_edit_text);
        mTextInputLayout.setHint(getString(R.string.customize_item_status_hint));
        alert.setView(dialogView);
        alert.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                final String text = editText.getText().toString().trim();
                if(isValidStatus(text)){
                    // Appends the trimmed name under the status key, then reloads so the new row
                    // shows.
                    CustomizeItem.insertItem(CustomizeItem.CustomizeItemKey.STATUS_KEY,text);
                    refineData();
                    dialog.dismiss();
                }
            }
        });

        alert.show();
    }

    /**
     * Returns true only for a non-empty name that is not in mStatusList and not the reserved
     * label, with a toast for each rejection; comparisons are exact, so "worn" passes even if
     * "Worn" exists, and "" gives the not-empty toast and false.
     */
    private boolean isValidStatus(String status){
        if(status.length() == 0){
            Toast.makeText(CustomizeStatusActivity.this,R.string.alert_customize_not_empty,Toast.LENGTH_SHORT).show();
        }else if(mStatusList.contains(status) || status.equals(getString(R.string.all_statuses))){ // "All statuses" is reserved and cannot be used as a status name.
            Toast.makeText(CustomizeStatusActivity.this,R.string.alert_customize_status_exist,Toast.LENGTH_SHORT).show();
        }else{
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customize_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen and add_new opens the add dialog; every id, including unknown
        // ones, is reported as handled by returning true.
        switch (id){
            case android.R.id.home:
                finish();
                break;
            case R.id.add_new:
                onAddItem();
        }
        return true;
    }
}
