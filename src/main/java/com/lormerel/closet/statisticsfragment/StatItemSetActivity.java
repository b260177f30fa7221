/*
 * Lists closet items as an image grid ranked by one statistic, chosen by the integer TITLE extra:
 * look usage count, items in no look, calendar wear count, or price per calendar wear.
 * calculateData fetches the values for the chosen mode and resolves each item id to its
 * ClosetItem. It then sorts the items and refills two parallel lists, mClosetItems and mTexts,
 * whose entries at the same index are an item and its caption. It runs once in onCreate and again
 * on every change to the default Realm, pushing the lists into ClosetImageRecyclerViewAdapter each
 * time.
 */
package com.lormerel.closet.statisticsfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.closetfragment.ClosetImageRecyclerViewAdapter;
import com.lormerel.closet.database.CalendarItem;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StatItemSetActivity extends TrackingActivity {
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ClosetImageRecyclerViewAdapter mAdapter;

    /**
     * Parallel lists shared with the adapter: mTexts at index i captions mClosetItems at index i,
     * except in the unused mode, where mTexts stays empty.
     */
    private List<ClosetItem> mClosetItems;
    private List<String> mTexts;

    private int mCategory;
    private int mGridSize;

    private Realm realm;

    /**
     * Mode codes read from the TITLE extra; an intent without that extra gets 0, the usage-count
     * mode.
     */
    public static class StatCategory {
        public static int ItemUsed = 0;
        public static int ItemUnUsed = 1;
        public static int ItemWorn = 2;
        public static int ItemBestPW = 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_view_closet);

        Intent intent = getIntent();
        mCategory = intent.getIntExtra("TITLE", 0);
        if (mCategory == StatCategory.ItemUsed) {
            setTitle(getString(R.string.title_stat_item_usage));
        } else if (mCategory == StatCategory.ItemUnUsed) {
            setTitle(getString(R.string.title_stat_item_unused));
        } else if (mCategory == StatCategory.ItemWorn) {
            setTitle(getString(R.string.title_stat_calendar_item_worn));
        } else if (mCategory == StatCategory.ItemBestPW) {
            setTitle(getString(R.string.title_stat_calendar_best_item));
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.view_closet_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // use a gridview layout manager
        mGridSize = Constants.getGridSize(this);
        // The column count comes from Constants.getGridSize and is read once, when the activity is
        // created.
        mLayoutManager = new GridLayoutManager(this, mGridSize);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mClosetItems = new ArrayList<>();
        mTexts = new ArrayList<>();
        // The adapter receives the same list objects that calculateData later clears and refills.
        mAdapter = new ClosetImageRecyclerViewAdapter(this, mClosetItems, mTexts);
        mRecyclerView.setAdapter(mAdapter);

        // The first fill happens before the Realm listener exists, so the grid is populated
        // without waiting for a change.
        calculateData();

        realm = Realm.getDefaultInstance();
        RealmChangeListener realmListener = new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                calculateData();
            }
        };

        realm.addChangeListener(realmListener);
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    /**
     * Each branch clears the shared lists before refilling them, so rows never pile up across
     * repeated calls; setItems always runs at the end.
     */
    public void calculateData() {
        List<Pair<ClosetItem, Float>> items = new ArrayList<>();
        List<Pair<ClosetItem, Integer>> intItems = new ArrayList<>();
        if (mCategory == StatCategory.ItemUsed) {
            HashMap<String, Integer> countMap = LookItem.getItemUsageCount();

            for (String key : countMap.keySet()) {
                ClosetItem item = ClosetItem.getItemById(key);
                intItems.add(new Pair<>(item, (Integer) countMap.get(key)));
            }

            // Most-used items come first; equal counts keep the map's undefined iteration order
            // because the sort is stable.
            Collections.sort(intItems, mIntComparator);

            mClosetItems.clear();
            mTexts.clear();

            for (Pair<ClosetItem, Integer> pair : intItems) {
                mClosetItems.add(pair.first);
                String text = StatisticsActivity.convertIntegerToString(pair.second);
                // A count above 1 picks the used_in_looks format and a count of 1 picks
                // used_in_look, and the formatted number is inserted into it.
                text = String.format(getString((pair.second > 1) ? R.string.used_in_looks : R.string.used_in_look), text);
                mTexts.add(text);
            }
        } else if (mCategory == StatCategory.ItemUnUsed) {
            mClosetItems.clear();
            mTexts.clear();

            // Unused items carry no caption, since mTexts is left empty in this branch.
            List<String> unusedItemList = LookItem.getUnusedItemList();
            for (String key : unusedItemList) {
                ClosetItem item = ClosetItem.getItemById(key);
                mClosetItems.add(item);
            }
        } else if (mCategory == StatCategory.ItemWorn) {
            // Ranked like the look-usage mode, but the counts come from calendar entries and the
            // captions use the day strings.
            HashMap<String, Integer> countMap = CalendarItem.getItemUsageCount();
            for (String key : countMap.keySet()) {
                ClosetItem item = ClosetItem.getItemById(key);
                intItems.add(new Pair<>(item, (Integer) countMap.get(key)));
            }

            Collections.sort(intItems, mIntComparator);

            mClosetItems.clear();
            mTexts.clear();
            for (Pair<ClosetItem, Integer> pair : intItems) {
                mClosetItems.add(pair.first);
                String text = StatisticsActivity.convertIntegerToString(pair.second);
                text = String.format(getString((pair.second > 1) ? R.string.used_in_days : R.string.used_in_day), text);
                mTexts.add(text);
            }
        } else if (mCategory == StatCategory.ItemBestPW) {
            HashMap<String, Integer> countMap = CalendarItem.getItemUsageCount();
            for (String key : countMap.keySet()) {
                ClosetItem item = ClosetItem.getItemById(key);
                // Price is divided by the wear count in float arithmetic, so an item priced 120
                // and worn 4 times gets 30.0, and an item priced 0 gets 0.0.
                items.add(new Pair<>(item, (float) item.price / (float) countMap.get(key)));
            }

            // The lowest price per wear comes first, and mFloatComparator pushes zero values to
            // the end.
            Collections.sort(items, mFloatComparator);

            mClosetItems.clear();
            mTexts.clear();
            for (Pair<ClosetItem, Float> pair : items) {
                mClosetItems.add(pair.first);
                String text = StatisticsActivity.convertDecimalNumberToCurrency(pair.second);
                text = String.format(getString(R.string.unit_best_item), text);
                mTexts.add(text);
            }
        }

        // Handing the refreshed lists to the adapter is what redraws the grid after each
        // recalculation.
        mAdapter.setItems(mClosetItems, mTexts);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Orders values from lowest to highest, except that 0.0 sorts after every non-zero value, even
     * a negative one; for example, 5.0, 0.0, 2.5 sort to 2.5, 5.0, 0.0.
     */
    public Comparator<Pair<ClosetItem, Float>> mFloatComparator = new Comparator<Pair<ClosetItem, Float>>() {
        @Override
        public int compare(Pair<ClosetItem, Float> s1, Pair<ClosetItem, Float> s2) {
            if (s1.second.equals(s2.second)) {
                return 0;
            } else if (s1.second == 0.0f) {
                return 1;
            } else if (s2.second == 0.0f) {
                return -1;
            } else {
                return (s1.second < s2.second) ? -1 : 1;
            }
        }
    };

    /**
     * Orders counts from highest to lowest, and equal counts compare as 0.
     */
    public Comparator<Pair<ClosetItem, Integer>> mIntComparator = new Comparator<Pair<ClosetItem, Integer>>() {
        @Override
        public int compare(Pair<ClosetItem, Integer> s1, Pair<ClosetItem, Integer> s2) {
            if (s1.second.equals(s2.second)) {
                return 0;
            } else {
                return (s1.second > s2.second) ? -1 : 1;
            }
        }
    };
}
