/*
 * Lists looks as an image grid ranked by one statistic, selected through the integer TITLE extra:
 * each look's total value, the number of calendar days each look was worn, or looks never worn.
 * calculateData gathers the values for the chosen mode and sorts them where a ranking applies. It
 * then refills the parallel lists mLookItems and mTexts, which LookImageRecyclerViewAdapter shows
 * as image and caption. It runs once in onCreate and again whenever the default Realm changes, and
 * the Realm instance is closed in onDestroy.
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
import com.lormerel.closet.database.CalendarLook;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.LookParams;
import com.lormerel.closet.lookbookfragment.LookImageRecyclerViewAdapter;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StatLookSetActivity extends TrackingActivity {
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private LookImageRecyclerViewAdapter mAdapter;

    /**
     * Parallel lists shared with the adapter: mTexts at index i captions mLookItems at index i,
     * and in the unworn mode mTexts stays empty.
     */
    private List<LookItem> mLookItems;
    private List<String> mTexts;

    private int mCategory;
    private int mGridSize;

    private Realm realm;

    /**
     * Mode codes for the TITLE extra; a missing extra reads as 0, the look-value mode.
     */
    public static class StatCategory {
        public static int LookValue = 0;
        public static int LookWorn = 1;
        public static int LookUnWorn = 2;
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
        if (mCategory == StatCategory.LookValue) {
            setTitle(getString(R.string.title_stat_look_value));
        } else if (mCategory == StatCategory.LookWorn) {
            setTitle(getString(R.string.title_stat_calendar_look_worn));
        } else if (mCategory == StatCategory.LookUnWorn) {
            setTitle(getString(R.string.title_stat_calendar_look_unworn));
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.view_closet_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // use a gridview layout manager
        mGridSize = Constants.getGridSize(this);
        mLayoutManager = new GridLayoutManager(this, mGridSize);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mLookItems = new ArrayList<>();
        mTexts = new ArrayList<>();
        mAdapter = new LookImageRecyclerViewAdapter(this, mLookItems, mTexts);
        mRecyclerView.setAdapter(mAdapter);

        // Fills the grid once before the listener is registered, so it shows data immediately.
        calculateData();

        realm = Realm.getDefaultInstance();
        // Every change to the default Realm reruns the full calculation for the current mode.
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
     * Each branch clears the shared lists before refilling them, and setItems always runs at the
     * end, so the adapter sees the result.
     */
    public void calculateData() {
        List<Pair<LookItem, Double>> items = new ArrayList<>();
        List<Pair<LookItem, Integer>> intItems = new ArrayList<>();
        if (mCategory == StatCategory.LookValue) {
            // Looks come from LookItem.filterItems with a LookParams built from true, and each
            // look's value is what getSumValue returns for it.
            List<LookItem> lookItems = LookItem.filterItems(new LookParams(true));

            for (LookItem item : lookItems) {
                double sum = item.getSumValue();
                items.add(new Pair<>(item, sum));
            }

            // Highest value first, so a look worth 80.5 comes before one worth 40.0.
            Collections.sort(items, mDoubleComparator);

            mLookItems.clear();
            mTexts.clear();

            for (Pair<LookItem, Double> pair : items) {
                mLookItems.add(pair.first);
                // Captions are the value formatted as currency, with no surrounding unit string.
                String text = StatisticsActivity.convertDecimalNumberToCurrency(pair.second);
                mTexts.add(text);
            }
        } else if (mCategory == StatCategory.LookWorn) {
            // Calendar wear counts are keyed by look id, and each key is resolved back to its
            // LookItem.
            HashMap<String, Integer> countMap = CalendarLook.getLookUsageCount();
            for (String key : countMap.keySet()) {
                LookItem item = LookItem.getItemById(key);
                intItems.add(new Pair<>(item, (Integer) countMap.get(key)));
            }

            Collections.sort(intItems, mIntComparator);

            mLookItems.clear();
            mTexts.clear();
            for (Pair<LookItem, Integer> pair : intItems) {
                mLookItems.add(pair.first);
                String text = StatisticsActivity.convertIntegerToString(pair.second);
                // More than one day selects the plural string; one day selects the singular.
                text = String.format(getString((pair.second > 1) ? R.string.used_in_days : R.string.used_in_day), text);
                mTexts.add(text);
            }
        } else if (mCategory == StatCategory.LookUnWorn) {
            mLookItems.clear();
            mTexts.clear();

            // Unworn looks get no caption text, since mTexts stays empty here.
            List<String> unwornLookList = CalendarLook.getUnWornLooks();
            for (String key : unwornLookList) {
                LookItem item = LookItem.getItemById(key);
                mLookItems.add(item);
            }
        }

        mAdapter.setItems(mLookItems, mTexts);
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
     * Unboxes both values to double before comparing, so equality is by numeric value rather than
     * by Double.equals, and higher values sort first.
     */
    public Comparator<Pair<LookItem, Double>> mDoubleComparator = new Comparator<Pair<LookItem, Double>>() {
        @Override
        public int compare(Pair<LookItem, Double> s1, Pair<LookItem, Double> s2) {
            double first = s1.second;
            double second = s2.second;

            if (first == second) {
                return 0;
            } else {
                return (first > second) ? -1 : 1;
            }
        }
    };

    /**
     * Orders wear counts from highest to lowest; equal counts keep the map's iteration order
     * because Collections.sort is stable.
     */
    public Comparator<Pair<LookItem, Integer>> mIntComparator = new Comparator<Pair<LookItem, Integer>>() {
        @Override
        public int compare(Pair<LookItem, Integer> s1, Pair<LookItem, Integer> s2) {
            if (s1.second.equals(s2.second)) {
                return 0;
            } else {
                return (s1.second > s2.second) ? -1 : 1;
            }
        }
    };
}
