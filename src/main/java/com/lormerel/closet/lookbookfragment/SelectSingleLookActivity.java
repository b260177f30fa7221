/*
 * Shows a filtered grid of looks and returns the id of the one tapped. The filter comes from
 * "LOOK_PARAMS" in the launching intent. The refine menu item sends it through
 * LookBookRefineActivity and refilters on RESULT_OK. The shared LookImageRecyclerViewAdapter
 * recognises this exact class and calls onItemClicked instead of opening a pager.
 */
package com.lormerel.closet.lookbookfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.LookParams;

import java.util.List;

public class SelectSingleLookActivity extends TrackingActivity {
    /**
     * The request code matched in onActivityResult for the refine screen's reply.
     */
    public static final int RESULT_LOOK_REFINE_ACTIVITY = 0;

    private RecyclerView mRecyclerView;
    protected LookImageRecyclerViewAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    protected LookParams mLookParams;
    protected List<LookItem> mLookItemList;
    private int mGridSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_view_closet);
        setTitle(R.string.title_view_looks);

        mRecyclerView = (RecyclerView) findViewById(R.id.view_closet_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mGridSize = Constants.getGridSize(this);
        mLayoutManager = new GridLayoutManager(this, mGridSize);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The caller supplies the starting filter, which is passed on unchanged to the refine
        // screen.
        mLookParams = new LookParams(getIntent().getStringExtra("LOOK_PARAMS"));
        mLookItemList = LookItem.filterItems(mLookParams);

        // The adapter checks the host's exact class, so a subclass of this activity would get the
        // pager behaviour instead of onItemClicked.
        mAdapter = new LookImageRecyclerViewAdapter(this, mLookItemList);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_view_look_refine, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.view_look_refine:
                Intent intent = new Intent(this, LookBookRefineActivity.class);
                intent.putExtra("LOOK_PARAMS", mLookParams.toString());
                startActivityForResult(intent, RESULT_LOOK_REFINE_ACTIVITY);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other code, or a cancelled refine, leave the current filter and list
        // untouched.
        if (resultCode == RESULT_OK && requestCode == RESULT_LOOK_REFINE_ACTIVITY) {
            mLookParams = new LookParams(data.getStringExtra("LOOK_PARAMS"));
            mLookItemList = LookItem.filterItems(mLookParams);

            // Swapping items triggers a full rebind of the grid.
            mAdapter.setItems(mLookItemList);
        }
    }

    // Called by LookImageRecyclerViewAdapter
    public void onItemClicked(String lookId) {
        // Returns the tapped id under "LOOK_ID" with RESULT_OK and closes at once, so each launch
        // yields exactly one look.
        Intent intent = new Intent();
        intent.putExtra("LOOK_ID", lookId);
        setResult(RESULT_OK, intent);
        finish();
    }
}
