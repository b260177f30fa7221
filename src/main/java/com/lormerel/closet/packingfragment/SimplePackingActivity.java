/*
 * Shows one packing list from the Realm database as two image grids, one of closet items and one
 * of looks, found by the id passed in the launching intent. onCreate loads the record, resolves
 * each stored id to an item and sizes each RecyclerView after layout so that every grid row shows.
 * The pick buttons open selection screens for a result, and onActivityResult writes the chosen ids
 * back as JSON and saves the record. When looks are chosen, it also offers to add the closet items
 * those looks use. A Realm change listener then refreshes both grids and the title, so every save
 * flows back into the display.
 */
package com.lormerel.closet.packingfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.closetfragment.ClosetImageRecyclerViewAdapter;
import com.lormerel.closet.closetfragment.SelectClosetSetActivity;
import com.lormerel.closet.closetfragment.SimpleClosetViewPagerActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.PackingItem;
import com.lormerel.closet.lookbookfragment.LookImageRecyclerViewAdapter;
import com.lormerel.closet.lookbookfragment.SelectLookSetActivity;
import com.lormerel.closet.lookbookfragment.SimpleLookViewPagerActivity;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimplePackingActivity extends TrackingActivity {

    /**
     * Column count shared by both grids, read once in onCreate; it is also the divisor that turns
     * container width into a square cell size.
     */
    private int mGridSize;

    /**
     * Taken from the "PACKING_ID" extra; used to re-fetch the record after each database change
     * and handed on to the selection and edit screens.
     */
    private String mPackingId;
    /**
     * Replaced by a fresh lookup on every refresh; onActivityResult changes its id fields and then
     * saves it through PackingItem.insertItem.
     */
    private PackingItem mPackingItem;

    /**
     * Filled in the order of the stored ids, so a grid position matches the index in the id list
     * that the click handlers pass on.
     */
    private List<ClosetItem> mClosetItemList;
    private List<LookItem> mLookItemList;

    private LinearLayout mClosetLinerLayout;
    private LinearLayout mLookLinerLayout;

    private RecyclerView mClosetRecyclerView;
    private ClosetImageRecyclerViewAdapter mClosetAdapter;
    private RecyclerView mLookRecyclerView;
    private LookImageRecyclerViewAdapter mLookAdapter;

    private Realm realm;

    /**
     * Request codes that let onActivityResult tell which selection screen returned.
     */
    private static final int RESULT_SELECT_CLOSET_SET = 1;
    private static final int RESULT_SELECT_LOOK_SET = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_simple_packing);

        mGridSize = Constants.getGridSize(this);

        Intent intent = getIntent();
        mPackingId = intent.getStringExtra("PACKING_ID");

        // Must run before the grids are built, because it loads mPackingItem, which the lines
        // below read.
        updateData();

        mClosetRecyclerView = (RecyclerView)findViewById(R.id.simple_packing_closet_recycler_view);
        mClosetRecyclerView.setHasFixedSize(true);
        mClosetRecyclerView.setLayoutManager(new GridLayoutManager(this, mGridSize));
        mClosetItemList = new ArrayList<>();
        ArrayList<String> closetIdList = mPackingItem.getClosetIdList();
        for (String id : closetIdList) {
            mClosetItemList.add(ClosetItem.getItemById(id));
        }
        mClosetAdapter = new ClosetImageRecyclerViewAdapter(this, mClosetItemList);
        mClosetRecyclerView.setAdapter(mClosetAdapter);

        ImageView selectClosetButton = (ImageView)findViewById(R.id.simple_packing_select_closet);
        selectClosetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SimplePackingActivity.this, SelectClosetSetActivity.class);
                intent.putExtra("PACKING_ID", mPackingId);
                // The current ids go out so the selection screen can start from them; the new
                // choice comes back under the same key.
                intent.putStringArrayListExtra("CLOSET_ID_LIST", mPackingItem.getClosetIdList());
                startActivityForResult(intent, RESULT_SELECT_CLOSET_SET);
            }
        });

        mLookRecyclerView = (RecyclerView)findViewById(R.id.simple_packing_look_recycler_view);
        mLookRecyclerView.setHasFixedSize(true);
        mLookRecyclerView.setLayoutManager(new GridLayoutManager(this, mGridSize));
        mLookItemList = new ArrayList<>();
        ArrayList<String> lookIdList = mPackingItem.getLookIdList();
        for (String id : lookIdList) {
            mLookItemList.add(LookItem.getItemById(id));
        }
        mLookAdapter = new LookImageRecyclerViewAdapter(this, mLookItemList);
        mLookRecyclerView.setAdapter(mLookAdapter);

        ImageView selectLookButton = (ImageView)findViewById(R.id.simple_packing_select_look);
        selectLookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SimplePackingActivity.this, SelectLookSetActivity.class);
                intent.putExtra("PACKING_ID", mPackingId);
                intent.putStringArrayListExtra("LOOK_ID_LIST", mPackingItem.getLookIdList());
                startActivityForResult(intent, RESULT_SELECT_LOOK_SET);
            }
        });

        mClosetLinerLayout = (LinearLayout)findViewById(R.id.simple_packing_closet_liner_layout);
        // Posted so it runs after the layout pass; before measuring, getWidth returns 0 and the
        // computed height would be 0.
        mClosetLinerLayout.post(new Runnable() {
            @Override
            public void run() {
                calculateClosetRecyclerViewLayout();
            }
        });

        mLookLinerLayout = (LinearLayout)findViewById(R.id.simple_packing_look_liner_layout);
        mLookLinerLayout.post(new Runnable() {
            @Override
            public void run() {
                calculateLookRecyclerViewLayout();
            }
        });

        // Observer to database change
        realm = Realm.getDefaultInstance();
        // Registered on the whole Realm, so it fires on any commit, not only on changes to this
        // record. updateClosetItems re-fetches mPackingItem first, and the look refresh and title
        // update read that fresh value.
        RealmChangeListener realmListener = new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                updateClosetItems();
                updateLookItems();
                updateData();
            }
        };
        realm.addChangeListener(realmListener);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the getDefaultInstance call in onCreate.
        realm.close();
        super.onDestroy();
    }

    // Calculate RecyclerView height from the number of grid rows
    private void calculateClosetRecyclerViewLayout() {

        // Width 1080 and a grid size of 3 give 360 per cell; 7 items give ceil(7/3) = 3 rows and a
        // height of 1080. An empty list gives 0 rows and height 0.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int size = mPackingItem.getClosetIdList().size();
        param.width = mClosetLinerLayout.getWidth();
        int gridWidth = param.width / mGridSize;
        // The double division lets ceil count a partly filled row; integer division would drop it,
        // so 7 items would give 2 rows.
        int rows = (int) Math.ceil((double) (size * 1.0) / (double) mGridSize);
        param.height = rows * gridWidth;
        mClosetRecyclerView.setLayoutParams(param);
    }

    /**
     * Same sizing as the closet grid, using the look list's count and its own container width.
     */
    private void calculateLookRecyclerViewLayout() {

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int size = mPackingItem.getLookIdList().size();
        param.width = mLookLinerLayout.getWidth();
        int gridWidth = param.width / mGridSize;
        int rows = (int) Math.ceil((double) (size * 1.0) / (double) mGridSize);
        param.height = rows * gridWidth;
        mLookRecyclerView.setLayoutParams(param);
    }

    /**
     * If the record can't be found, the grid and layout are left as they were. The same list
     * object given to the adapter is cleared and refilled before setItems.
     */
    private void updateClosetItems() {

        mPackingItem = PackingItem.getItemByPackingId(mPackingId);
        if (mPackingItem != null) {
            mClosetItemList.clear();
            ArrayList<String> closetIdList = mPackingItem.getClosetIdList();
            for (String id : closetIdList) {
                mClosetItemList.add(ClosetItem.getItemById(id));
            }
            mClosetAdapter.setItems(mClosetItemList);
            calculateClosetRecyclerViewLayout();
        }
    }

    /**
     * Relies on updateClosetItems having just re-fetched mPackingItem; the null check tests that
     * value before fetching again.
     */
    private void updateLookItems() {

        if (mPackingItem != null) {
            mPackingItem = PackingItem.getItemByPackingId(mPackingId);
            mLookItemList.clear();
            ArrayList<String> lookIdList = mPackingItem.getLookIdList();
            for (String id : lookIdList) {
                mLookItemList.add(LookItem.getItemById(id));
            }
            mLookAdapter.setItems(mLookItemList);
            calculateLookRecyclerViewLayout();
        }
    }

    /**
     * Sets the title, and sets the subtitle only when at least one date exists. A missing date
     * becomes an empty string, so a lone start date shows as "yyyy/MM/dd - ". Locale.US fixes the
     * digit format whatever the device locale is.
     */
    private void updateData() {

        if (mPackingId != null) {
            mPackingItem = PackingItem.getItemByPackingId(mPackingId);
            if (mPackingItem != null) {
                setTitle(mPackingItem.realmGet$title());
                if (mPackingItem.realmGet$fromDate() != null || mPackingItem.realmGet$toDate() != null) {
                    if (getSupportActionBar() != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                        String from = mPackingItem.realmGet$fromDate() == null ? "" : dateFormat.format(mPackingItem.realmGet$fromDate());
                        String to = mPackingItem.realmGet$toDate() == null ? "" : dateFormat.format(mPackingItem.realmGet$toDate());
                        getSupportActionBar().setSubtitle(from + " - " + to);
                    }
                }
            }
        }
    }

    /**
     * Sends the whole id list and the tapped index, so the viewer can page through every packed
     * item starting at that one.
     */
    public void onClosetClicked(int position) {

        Intent intent = new Intent(this, SimpleClosetViewPagerActivity.class);
        intent.putStringArrayListExtra("CLOSET_ID_LIST", mPackingItem.getClosetIdList());
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    /**
     * Look counterpart of onClosetClicked, with the same list and position contract.
     */
    public void onLookClicked(int position) {

        Intent intent = new Intent(this, SimpleLookViewPagerActivity.class);
        intent.putStringArrayListExtra("LOOK_ID_LIST", mPackingItem.getLookIdList());
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_simple_packing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Deleting waits for the dialog. Only the positive button deletes the record, reports
            // RESULT_OK to the caller and closes; the handler returns at once because the dialog
            // does not block.
            case R.id.simple_packing_action_delete:
                Dialog alertDialog = new AlertDialog.Builder(SimplePackingActivity.this)
                        .setMessage(getString(R.string.alert_delete))
                        .setPositiveButton(getString(R.string.delete_positive_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                PackingItem.deleteItemByPackingId(mPackingId);

                                setResult(RESULT_OK);
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.delete_negative_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                alertDialog.show();
                return true;
            // Edits come back through the Realm change listener, not through a result, so the
            // activity is started without a request code.
            case R.id.simple_packing_action_edit:
                Intent intent = new Intent(SimplePackingActivity.this, AddPackingActivity.class);
                intent.putExtra("PACKING_ID", mPackingId);
                startActivity(intent);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled selection leaves the record untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_SELECT_CLOSET_SET:
                    ArrayList<String> selectedClosetIdList = data.getStringArrayListExtra("CLOSET_ID_LIST");
                    if (selectedClosetIdList != null) {
                        // Ids are stored as a JSON string on the record; saving it commits to
                        // Realm, which triggers the listener and redraws the grid.
                        mPackingItem.realmSet$closetIds(new Gson().toJson(selectedClosetIdList));
                        PackingItem.insertItem(mPackingItem);
                    }
                    break;
                case RESULT_SELECT_LOOK_SET:
                    ArrayList<String> selectedLookIdList = data.getStringArrayListExtra("LOOK_ID_LIST");
                    if (selectedLookIdList != null) {
                        // Set first, so getLookIdList below returns the new selection and not the
                        // old one.
                        mPackingItem.realmSet$lookIds(new Gson().toJson(selectedLookIdList));

                        // Collect closet items used by the selected looks that are not packed yet
                        final List<String> addedClosetIdList = new ArrayList<>();
                        // Final so the dialog callback can append to it later. With packed closet
                        // ids [a, b] and looks that use [b, c] and [c, d], addedClosetIdList
                        // becomes [c, d] and the count is 2.
                        final List<String> closetIdList = mPackingItem.getClosetIdList();
                        ArrayList<String> lookIdList = mPackingItem.getLookIdList();
                        for (String id : lookIdList) {
                            LookItem lookItem = LookItem.getItemById(id);
                            List<String> usedClosetIdList = lookItem.getUsedClosetIdList();
                            for (String closetId : usedClosetIdList) {
                                // Both checks keep each id once, even when several looks share a
                                // closet item.
                                if (!closetIdList.contains(closetId) && !addedClosetIdList.contains(closetId)) {
                                    addedClosetIdList.add(closetId);
                                }
                            }
                        }
                        // When there are extra items, saving waits for the user's answer, so each
                        // dialog button does its own insertItem.
                        int closetCount = addedClosetIdList.size();
                        if (closetCount > 0) {
                            // The count is formatted into the resource message.
                            String message = String.format(getString(R.string.alert_packing_add_items), closetCount);
                            Dialog alertDialog = new AlertDialog.Builder(SimplePackingActivity.this)
                                    .setMessage(message)
                                    .setPositiveButton(getString(R.string.packing_add_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Appends the missing ids after the existing ones, so
                                            // items already packed keep their grid positions.
                                            closetIdList.addAll(addedClosetIdList);
                                            mPackingItem.realmSet$closetIds(new Gson().toJson(closetIdList));
                                            PackingItem.insertItem(mPackingItem);
                                        }
                                    }).setNegativeButton(getString(R.string.packing_ignore_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Ignoring still saves the new look selection, just
                                            // without the extra closet ids.
                                            PackingItem.insertItem(mPackingItem);
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            PackingItem.insertItem(mPackingItem);
                                        }
                                    }).create();
                            alertDialog.show();
                        } else {
                            // No closet items are missing, so the look selection is saved at once.
                            PackingItem.insertItem(mPackingItem);
                        }
                    }
                    break;
            }
        }
    }
}
