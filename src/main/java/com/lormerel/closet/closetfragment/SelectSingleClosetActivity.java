/*
 * Shows closet items matching a filter in a grid so that one can be picked; the filter arrives as
 * the "CLOSET_PARAMS" string extra. ClosetImageRecyclerViewAdapter renders the grid, and
 * onItemClicked sends back the picked id as "CLOSET_ID" with RESULT_OK. The refine menu entry
 * round-trips the filter through ClosetRefineActivity and reloads the items on success. The list,
 * adapter and filter fields are protected, so subclasses can reach them.
 */
package com.lormerel.closet.closetfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;

import java.util.List;

public class SelectSingleClosetActivity extends TrackingActivity {
    /**
     * Request code for the refine screen, checked in onActivityResult.
     */
    public final static int RESULT_CLOSET_REFINE_ACTIVITY = 0;

    protected List<ClosetItem> mClosetItemList;
    protected ClosetImageRecyclerViewAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private int mGridSize;
    protected ClosetParams mClosetParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_view_closet);
        // The title is fixed and does not show item counts.
        setTitle(R.string.title_view_closet);

        mRecyclerView = (RecyclerView) findViewById(R.id.view_closet_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mGridSize = Constants.getGridSize(SelectSingleClosetActivity.this);
        mLayoutManager = new GridLayoutManager(SelectSingleClosetActivity.this, mGridSize);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The filter is rebuilt from its string form, and ClosetItem.filterItems then loads the
        // matching items.
        mClosetParams = new ClosetParams(getIntent().getStringExtra("CLOSET_PARAMS"));
        mClosetItemList = ClosetItem.filterItems(mClosetParams);
        mAdapter = new ClosetImageRecyclerViewAdapter(SelectSingleClosetActivity.this, mClosetItemList);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_view_look_refine, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            // The current filter is passed along so the refine screen starts from it.
            case R.id.view_look_refine:
                Intent refineIntent = new Intent(SelectSingleClosetActivity.this, ClosetRefineActivity.class);
                refineIntent.putExtra("CLOSET_PARAMS", mClosetParams.toString());
                startActivityForResult(refineIntent, RESULT_CLOSET_REFINE_ACTIVITY);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel, the current filter and items stay as they are.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_CLOSET_REFINE_ACTIVITY:
                    // The new filter replaces the old one, so the next refine starts from it.
                    mClosetParams = new ClosetParams(data.getStringExtra("CLOSET_PARAMS"));
                    mClosetItemList = ClosetItem.filterItems(mClosetParams);
                    mAdapter.setItems(mClosetItemList);
                    break;
            }
        }
    }

    /**
     * Returns the clicked closet id to the calling activity and closes this one.
     */
    public void onItemClicked(String closetId) {
        Intent data = new Intent();
        // The caller reads "CLOSET_ID". setResult must come before finish for the result to be
        // delivered.
        data.putExtra("CLOSET_ID", closetId);
        setResult(RESULT_OK, data);
        finish();
    }

}
