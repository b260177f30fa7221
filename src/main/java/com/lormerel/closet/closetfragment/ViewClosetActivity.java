/*
 * Shows closet items in a grid with Constants.getGridSize columns. The items come from filter
 * parameters serialized in "CLOSET_PARAMS", or else from ids in "CLOSET_ID_LIST". The loaded list
 * goes to ClosetImageRecyclerViewAdapter. A Realm change listener reloads it and passes the new
 * list to the adapter through setItems.
 */
package com.lormerel.closet.closetfragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.List;

public class ViewClosetActivity extends TrackingActivity {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    public ClosetImageRecyclerViewAdapter mAdapter;
    public List<ClosetItem> mClosetItemList = new ArrayList<>();
    public List<String> mClosetIdList;
    public ClosetParams mClosetParams;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_view_closet);
        setTitle(R.string.title_view_closet);

        String closetParamString = getIntent().getStringExtra("CLOSET_PARAMS");
        if (closetParamString != null) {
            mClosetParams = new ClosetParams(closetParamString);
        }
        mClosetIdList = getIntent().getStringArrayListExtra("CLOSET_ID_LIST");

        mRecyclerView = (RecyclerView) findViewById(R.id.view_closet_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        int gridSize = Constants.getGridSize(this);
        // The column count comes from Constants.getGridSize for this context.
        mLayoutManager = new GridLayoutManager(this, gridSize);
        mRecyclerView.setLayoutManager(mLayoutManager);

        loadClosetItemList();

        mAdapter = new ClosetImageRecyclerViewAdapter(this, mClosetItemList);
        mRecyclerView.setAdapter(mAdapter);

        // This instance keeps the change listener registered and is closed in onDestroy.
        realm = Realm.getDefaultInstance();

        final RealmChangeListener listener = new RealmChangeListener() {
            @Override
            public void onChange(Object o) {
                loadClosetItemList();
                // loadClosetItemList assigns a new list object instead of refilling the old one,
                // so the adapter must be given the new reference.
                mAdapter.setItems(mClosetItemList);
            }
        };
        realm.addChangeListener(listener);
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    /**
     * Filter parameters take precedence over the id list. With neither present, the list keeps its
     * previous value, which starts empty. On the id path, ids with no stored item are skipped.
     */
    public void loadClosetItemList() {
        if (mClosetParams != null) {
            mClosetItemList = ClosetItem.filterItems(mClosetParams);
        } else if (mClosetIdList != null) {
            mClosetItemList = new ArrayList<>();
            for(String closetId : mClosetIdList) {
                ClosetItem closetItem = ClosetItem.getItemById(closetId);
                if (closetItem != null) {
                    mClosetItemList.add(closetItem);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
