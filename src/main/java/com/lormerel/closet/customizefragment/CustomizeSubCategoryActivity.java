/*
 * Lets the user manage the ordered subcategories of one root category, passed in as the "TITLE"
 * intent extra. Every list operation uses a storage key built from the subcategory key and that
 * root, so each root keeps its own list. Rows can be dragged, added, renamed or deleted, and each
 * change is written at once to CustomizeItem. After add, rename and delete, refineData reloads the
 * ordered list into the adapter. Delete and rename first count the closet items in this root and
 * subcategory so the confirmation can state the impact.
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

public class CustomizeSubCategoryActivity extends TrackingActivity implements CustomizeDragItemAdapter.CustomizeItemInterface {

    private CustomizeDragItemAdapter mAdapter;
    /**
     * Names for this root only; isValidSubcategory checks duplicates against it, and refineData
     * reloads it.
     */
    private List<String> mSubCategoryList;
    /**
     * Built as the subcategory key plus "#" plus the root, so a root "Tops" gives the subcategory
     * key value followed by "#Tops"; with no extra, Java string concatenation appends "null".
     */
    private String mKey;
    /**
     * Raw root key; it is localized only for the title, while storage and filters use it as is.
     */
    private String mRootCategory;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_customize_occasion);
        mRootCategory = getIntent().getStringExtra("TITLE");
        mKey = CustomizeItem.CustomizeItemKey.SUBCATEGORY_KEY+"#"+mRootCategory;
        setTitle(Constants.getStringByKey(this,mRootCategory));
        mSubCategoryList = CustomizeItem.getListByKey(mKey);
        // Get item from closet
        List<Pair<Integer,String>> mItemArray = CustomizeItem.getListWithOrderByKey(mKey);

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
                CustomizeItem.reorderItem(mKey,fromPosition,toPosition);
            }
        });
        mAdapter = new CustomizeDragItemAdapter(this,mItemArray);
        mAdapter.setListener(this);
        mDragListView.setAdapter(mAdapter, false);
    }

    /**
     * Reloads from the per-root key and replaces the adapter's list.
     */
    private void refineData(){
        mSubCategoryList = CustomizeItem.getListByKey(mKey);
        List<Pair<Integer,String>> mItemArray = CustomizeItem.getListWithOrderByKey(mKey);
        mAdapter.setItemList(mItemArray);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(String s){
    }

    @Override
    public void onDelete(final String text){
        ClosetParams mParams = new ClosetParams();
        // Filtering on both root and subcategory keeps items with the same subcategory name under
        // another root out of the count.
        mParams.category.add(mRootCategory);
        mParams.subcategory.add(text);
        int mItemsCount = ClosetItem.filterItems(mParams).size();
        // Values are the count, the localized display name and an empty third value for delete;
        // onRename passes the new name there instead.
        String mAlertText = String.format(getString(R.string.alert_customize_subcategory_delete_format),mItemsCount, Constants.getStringByKey(this,text),"");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.alert_delete)+"\n\n"+mAlertText).setPositiveButton(getString(R.string.delete_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion is a rename to null scoped to this root, the same call used for
                // renaming.
                CustomizeItem.renameSubCategory(mRootCategory,text,null);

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
        View dialogView = inflater.inflate(R.layout.dialog_single_edit_text, null);
        TextInputLayout mTextInputLayout = (TextInputLayout)dialogView.findViewById(R.id.dialog_single_edit_text_layout);
        final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_single_edit_text);
        mTextInputLayout.setHint(getString(R.string.customize_item_subcategory_rename_hint));
        alert.setView(dialogView);
        alert.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Trimmed so "  Shirts " is checked and stored as "Shirts".
                final String mText = editText.getText().toString().trim();

                // On an invalid name only a toast is shown, and the input dialog still closes on
                // its button.
                if(isValidSubcategory(mText)){
                    // Calculating Items count for warning alert
                    ClosetParams mParams = new ClosetParams();
                    mParams.category.add(mRootCategory);
                    mParams.subcategory.add(oldText);
                    int mItemsCount = ClosetItem.filterItems(mParams).size();
                    String mAlertText = String.format(getString(R.string.alert_customize_subcategory_delete_format),mItemsCount, Constants.getStringByKey(CustomizeSubCategoryActivity.this,oldText),mText);
                    // A second confirmation; the rename is written only from its positive button.
                    new AlertDialog.Builder(CustomizeSubCategoryActivity.this).setMessage(getString(R.string.customize_item_subcategory_rename_hint)+"\n\n"+mAlertText).setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Writes the rename within this root, then reloads the ordered list.
                            CustomizeItem.renameSubCategory(mRootCategory,oldText,mText);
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
        mTextInputLayout.setHint(getString(R.string.customize_item_subcategory_hint));
        alert.setView(dialogView);
        alert.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                final String text = editText.getText().toString().trim();
                if(isValidSubcategory(text)){
                    // Inserts under the per-root key, so the name joins only this root's list.
                    CustomizeItem.insertItem(mKey,text);
                    refineData();
                    dialog.dismiss();
                }
            }
        });

        alert.show();
    }

    /**
     * Returns true only for a non-empty name not in this root's list; unlike statuses, no reserved
     * label is rejected, and comparisons are exact, so case variants pass.
     */
    private boolean isValidSubcategory(String subcategory){
        if(subcategory.length() == 0){
            Toast.makeText(CustomizeSubCategoryActivity.this,R.string.alert_customize_not_empty,Toast.LENGTH_SHORT).show();
        }else if(mSubCategoryList.contains(subcategory)){
            Toast.makeText(CustomizeSubCategoryActivity.this,R.string.alert_customize_subcategory_exist,Toast.LENGTH_SHORT).show();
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

        // Home closes the screen and add_new opens the add dialog; every id is reported as handled
        // by returning true.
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
