/*
 * Lets the user compose a look as a collage of closet items and save it as an image. onCreate
 * seeds the CollageLookView from one of four intent extras: an edit look id, a single closet id, a
 * closet id list, or a look to clone. It also fills a grid of closet items that the refine screen
 * can filter, and wires the action-tab buttons to the collage's focused item. The finish menu item
 * runs SaveImageTask, which renders the collage to a temporary WEBP file in the background. A look
 * without mLookId then goes to EditLookActivity, whose OK result is forwarded and closes this
 * screen; an edited look has its image, child items and closet ids replaced in place.
 */
package com.lormerel.closet.lookbookfragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.closetfragment.ClosetImageRecyclerViewAdapter;
import com.lormerel.closet.closetfragment.ClosetRefineActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;
import com.lormerel.closet.database.LookItem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the collage's focus listener in onCreate, so onItemGetFocus and onItemLostFocus
 * swap the toolbar and the action tab.
 */
public class AddLookBookActivity extends TrackingActivity implements OnCollageLookFocusChangeListener {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they are request
     * codes despite the RESULT_ prefix.
     */
    public static final int RESULT_EDIT = 0;
    public static final int RESULT_CLOSET_REFINE_ACTIVITY = 1;
    /**
     * Set only from the LOOK_ID extra; onPostExecute uses it to choose between opening
     * EditLookActivity and overwriting mLookItem.
     */
    private String mLookId;
    /**
     * Written by SaveImageTask.doInBackground and read in onPostExecute, so the two steps share
     * the temp path through this field.
     */
    private String mImagePath;
    private LookItem mLookItem;
    private ClosetParams mClosetParams;
    private List<ClosetItem> mClosetItemList;
    private ClosetImageRecyclerViewAdapter mAdapter;
    private CollageLookView mCollageLookView;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private LinearLayout mActionTab;
    private LinearLayout mRemoveIcon;
    private LinearLayout mFlipIcon;
    private LinearLayout mCloneIcon;
    private LinearLayout mExitIcon;
    /**
     * Created by the SaveImageTask constructor; onDestroy dismisses it so a showing dialog does
     * not outlive the activity.
     */
    private ProgressDialog mProgressDialog;
    private int mGridSize;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_add_look_book);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.title_add_look_book);
        // Once the toolbar is the support action bar, the call below applies the up button to it.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setVisibility(View.VISIBLE);
        mActionTab = (LinearLayout) findViewById(R.id.collage_top_tab_layout);
        // Hidden at start; shown only while a collage item has focus.
        mActionTab.setVisibility(View.INVISIBLE);

        // CollageLookView
        mCollageLookView = (CollageLookView) findViewById(R.id.add_look_book_image_view);

        // get clone or edit look item id, or closet item id
        Intent intent = getIntent();
        mLookId = intent.getStringExtra("LOOK_ID");
        String closetId = intent.getStringExtra("CLOSET_ID");
        List<String> closetIdList = intent.getStringArrayListExtra("CLOSET_ID_LIST");
        String lookId = intent.getStringExtra("CLONE_LOOK_ID");

        // The view is initialized before any of the seeding calls below add items to it.
        mCollageLookView.initialize();
        mCollageLookView.setOnCollageLookFocusChangeListener(this);
        // Only the first non-null extra in this order is used, e.g. an intent with both LOOK_ID
        // and CLOSET_ID edits the look and ignores the closet id. Only this branch stores
        // mLookItem, so a cloned look is later saved as a new one.
        if (mLookId != null) {  // get edit item
            mLookItem = LookItem.getItemById(mLookId);
            mCollageLookView.initializeWithLookItem(mLookItem);
        } else if (closetId != null) { // get single closet item
            ClosetItem closetItem = ClosetItem.getItemById(closetId);
            mCollageLookView.addItem(closetItem);
        } else if (closetIdList != null) { // get closet item list
            List<ClosetItem> closetItemList = new ArrayList<>();
            // Each id is looked up on its own and the list keeps the extra's order.
            for (String id: closetIdList) {
                closetItemList.add(ClosetItem.getItemById(id));
            }
            mCollageLookView.addItemList(closetItemList);
        } else if (lookId != null) { // get look item to clone
            LookItem lookItem = LookItem.getItemById(lookId);
            mCollageLookView.initializeWithLookItem(lookItem);
        }

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.add_look_book_sliding_layout);
        // The same params object is serialized when the refine screen opens and is replaced from
        // that screen's result.
        mClosetParams = new ClosetParams(true);

        // Refine Button
        Button refineButton = (Button) findViewById(R.id.add_look_book_refine_button);
        if (refineButton != null) {
            refineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AddLookBookActivity.this, ClosetRefineActivity.class);
                    // The params travel as a string and come back under the same key in
                    // onActivityResult.
                    intent.putExtra("CLOSET_PARAMS", mClosetParams.toString());
                    startActivityForResult(intent, RESULT_CLOSET_REFINE_ACTIVITY);
                }
            });
        }

        mGridSize = Constants.getGridSize(this);
        // Recycler View
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.add_look_book_recycler_view);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(this, mGridSize));
            // The first grid shows items filtered by the default params.
            mClosetItemList = ClosetItem.filterItems(mClosetParams);
            mAdapter = new ClosetImageRecyclerViewAdapter(this, mClosetItemList);
            recyclerView.setAdapter(mAdapter);
        }

        // Action Icons
        mRemoveIcon = (LinearLayout) findViewById(R.id.remove_button);
        mFlipIcon = (LinearLayout) findViewById(R.id.flip_button);
        mCloneIcon = (LinearLayout) findViewById(R.id.clone_button);
        mExitIcon = (LinearLayout) findViewById(R.id.exit_button);

        // Each action icon acts on whichever collage item has focus, which is when the action tab
        // is visible.
        mRemoveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCollageLookView.removeCurrentItem();
            }
        });
        mFlipIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCollageLookView.flipCurrentItem();
            }
        });
        mCloneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCollageLookView.cloneCurrentItem();
            }
        });
        mExitIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCollageLookView.exitEditMode();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_look_book, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.add_look_book_finish:
                // do save button
                // check mCollageLookView has item
                if (mCollageLookView.getItemCount() == 0) {
                    Toast.makeText(this, getString(R.string.alert_one_item_least), Toast.LENGTH_SHORT).show();
                } else {
                    // save image to disk
                    new SaveImageTask(this).init().execute();
                }
                return true;

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the given closet item to the collage, and does nothing if the view has not been bound.
     */
    public void onImageClick(ClosetItem item) {
        if (mCollageLookView != null) {
            mCollageLookView.addItem(item);
        }
    }

    private void saveImageToFile(Context context, String filePath) {
        // get combined image
        Bitmap image = mCollageLookView.getFinalImage();
        Constants.saveBitmapToFile(context, image, filePath, Bitmap.CompressFormat.WEBP);
    }

    @Override
    public void onBackPressed() {
        // Back collapses an expanded panel first; only a press with the panel not expanded leaves
        // the screen.
        if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The constructor creates the activity's shared progress dialog. The LookItem parameters
     * passed to execute are never read.
     */
    public class SaveImageTask extends AsyncTask<LookItem, Void, Void> {
        private Context mContext;
        public SaveImageTask(AddLookBookActivity activity) {
            // The base context is used to resolve file paths and to build the next intent.
            mContext = activity.getBaseContext();
            mProgressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.title_wait_save));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(LookItem... params) {
            // temp image internal storage path
            mImagePath = Constants.getInternalTempImageLocation(mContext);
            // save image as webp
            saveImageToFile(mContext, mImagePath);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(mProgressDialog != null && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            Gson gson = new Gson();
            // New and cloned looks go on to EditLookActivity with the temp image path; its result
            // arrives in onActivityResult as RESULT_EDIT.
            if (mLookId == null) {
                // go to edit detail activity
                // pass data to edit look activity: image path
                Intent intent = new Intent(mContext, EditLookActivity.class);
                intent.putExtra("IMAGE_PATH", mImagePath);
                // The child item map and used closet ids go as JSON; the edit branch below stores
                // the same two serializations on the existing look.
                intent.putExtra("COMBINE_LOOK_CHILD_ITEMS", gson.toJson(mCollageLookView.getCombineChildItemMap()));
                intent.putExtra("CLOSET_ID_LIST", gson.toJson(mCollageLookView.getUsedClosetIds()));
                startActivityForResult(intent, RESULT_EDIT);
            } else {
                //replace with other image paths
                File tempImage = new File(mImagePath);
                //create the new file
                String output = Constants.getNewWEBPImagePath();
                // Moves the temp image to a fresh WEBP path. If the rename fails, the method
                // returns with the old image and record untouched and the screen still open.
                boolean success = tempImage.renameTo(new File(Constants.getImageAbsolutePath(mContext, output)));
                if (!success) {
                    //rename failed, keep the old image
                    return;
                }
                //delete old file
                String oldPath = Constants.getImageAbsolutePath(mContext, mLookItem.realmGet$imagepath());
                File old = new File(oldPath);
                old.delete();

                //update the new file
                mLookItem.realmSet$imagepath(output);
                //update the items
                mLookItem.realmSet$items(gson.toJson(mCollageLookView.getCombineChildItemMap()));
                //update the itemIDs
                mLookItem.realmSet$itemIDs(gson.toJson(mCollageLookView.getUsedClosetIds()));
                //save the look
                LookItem.insertItem(mLookItem);
                finish();
            }
        }

        public AsyncTask<LookItem, Void, Void> init() {
            return this;
        }
    }

    @Override
    public void onItemGetFocus() {
        // While an item is focused the toolbar, and with it the finish menu, is hidden.
        mToolbar.setVisibility(View.INVISIBLE);
        mActionTab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemLostFocus() {
        mToolbar.setVisibility(View.VISIBLE);
        mActionTab.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_EDIT:
                    // Forwards the edit screen's data to this screen's caller and closes, ending
                    // the whole add flow at once.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                case RESULT_CLOSET_REFINE_ACTIVITY:
                    // Rebuilds params from the refine screen's string, refilters the closet, and
                    // pushes the new list to the grid adapter.
                    mClosetParams = new ClosetParams((String) data.getStringExtra("CLOSET_PARAMS"));
                    mClosetItemList = ClosetItem.filterItems(mClosetParams);
                    mAdapter.setItems(mClosetItemList);
                    break;
                default:
                    break;
            }
        }
    }


}
