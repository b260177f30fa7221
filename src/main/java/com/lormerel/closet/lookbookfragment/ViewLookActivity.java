/*
 * Shows looks in a grid, chosen either by filter parameters passed as a "LOOK_PARAMS" JSON string
 * or by a "LOOK_ID_LIST" of ids; when both are present, the parameters win. The column count comes
 * from Constants.getGridSize. A Realm change listener reloads the list and hands it to the adapter
 * through setItems, and the Realm is closed in onDestroy.
 */
package com.lormerel.closet.lookbookfragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.LookParams;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.List;

public class ViewLookActivity extends TrackingActivity {
    protected LookParams mLookParams;
    protected List<String> mLookIdList;

    protected List<LookItem> mLookItemList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    protected LookImageRecyclerViewAdapter mAdapter;

    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_view_closet);
        setTitle(R.string.title_view_looks);

        // The parameters arrive as a JSON string and are parsed by the LookParams constructor.
        String lookParamsJsonString = getIntent().getStringExtra("LOOK_PARAMS");
        if(lookParamsJsonString != null){
            mLookParams = new LookParams(lookParamsJsonString);
        }

        mLookIdList = getIntent().getStringArrayListExtra("LOOK_ID_LIST");

        mRecyclerView = (RecyclerView)findViewById(R.id.view_closet_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        int view_grid_size = Constants.getGridSize(this);
        mLayoutManager = new GridLayoutManager(this, view_grid_size);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Runs before the adapter is created, because the adapter is given the list object as it
        // stands at that moment.
        loadLookItemList();

        mAdapter = new LookImageRecyclerViewAdapter(this, mLookItemList);
        mRecyclerView.setAdapter(mAdapter);

        //Realm
        realm = Realm.getDefaultInstance();
        RealmChangeListener realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                loadLookItemList();
                // setItems is required, not just a refresh, because with filter parameters
                // loadLookItemList replaces mLookItemList with a new list that the adapter does
                // not hold.
                mAdapter.setItems(mLookItemList);
            }
        };
        realm.addChangeListener(realmChangeListener);
    }

    @Override
    protected void onDestroy(){
        realm.close();
        super.onDestroy();
    }

    /**
     * With filter parameters, the field is replaced by the list that filterItems returns. With an
     * id list, the existing list is cleared and refilled, skipping ids that no longer resolve.
     * With neither, the list is left as it was, which means empty at start.
     */
    public void loadLookItemList() {
        if(mLookParams != null) {
            mLookItemList = LookItem.filterItems(mLookParams);
        }else if(mLookIdList !=null){
            mLookItemList.clear();
            for(String lookId : mLookIdList){
                LookItem lookItem = LookItem.getItemById(lookId);
                if(lookItem != null) {
                    mLookItemList.add(lookItem);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        switch (id){
            case(android.R.id.home):
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
