/*
 * Shows closet item counts per category as an expandable list, where each category group holds a
 * synthetic "all in" row followed by its subcategories. StatExpandableListAdapter pulls both count
 * maps from ClosetItem.getCategoryCount and flattens them into lists sorted by count, from highest
 * to lowest. It rebuilds those lists whenever the default Realm reports a change. Tapping a row
 * builds a ClosetParams filter for the category, adding the subcategory for every row after the
 * first. That filter is either handed back to the caller as a result, when the activity was
 * started with FROM_SHUFFLE, or used to open ViewClosetActivity.
 */
package com.lormerel.closet.statisticsfragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.closetfragment.ViewClosetActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StatClosetCategoryActivity extends TrackingActivity {
    private StatExpandableListAdapter mAdapter;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_stat_category);

        setTitle(getString(R.string.title_stat_closet_category));

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.stat_category_list_view);

        // The adapter loads its data in its own constructor, so the list is already filled before
        // the Realm listener below is registered.
        mAdapter = new StatExpandableListAdapter(this);
        listView.setAdapter(mAdapter);

        realm = Realm.getDefaultInstance();
        // The listener fires on any change to the default Realm, not only closet changes, and each
        // time the adapter recomputes all counts and redraws the list.
        RealmChangeListener realmListener = new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                mAdapter.refineData();
            }
        };
        realm.addChangeListener(realmListener);
    }

    @Override
    protected void onDestroy() {
        // Closing here balances the getDefaultInstance call made in onCreate.
        realm.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds nothing beyond the superclass menu; returning true lets that menu be shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action-bar up arrow is handled, by finishing the activity, yet every selection
        // is reported as consumed.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Group positions index categoryPairs; child 0 of each group is an "all in" row built on the
     * fly, and child n for n of 1 or more maps to entry n-1 of that category's subcategory list.
     */
    public class StatExpandableListAdapter extends BaseExpandableListAdapter {
        private Context context;
        /**
         * Category key with its total item count, kept sorted by count descending.
         */
        private List<Pair<String, Integer>> categoryPairs = new ArrayList<>();
        /**
         * For each category key, its subcategory keys and counts in the same descending order.
         */
        private HashMap<String, List<Pair<String, Integer>>> subCategoryPairs = new HashMap<>();

        public StatExpandableListAdapter(Context context) {
            this.context = context;

            refineData();
        }

        /**
         * Clears and rebuilds both lists on every call, so repeated refreshes never accumulate
         * rows, then tells the list view to redraw.
         */
        public void refineData() {
            Pair<HashMap<String, Integer>, HashMap<String, HashMap<String, Integer>>> pair = ClosetItem.getCategoryCount();

            HashMap<String, Integer> categoryCount = pair.first;
            HashMap<String, HashMap<String, Integer>> subCategoryCount = pair.second;

            categoryPairs.clear();
            subCategoryPairs.clear();

            for (String category : categoryCount.keySet()) {
                categoryPairs.add(new Pair<>(category, categoryCount.get(category)));
            }

            // Sorts by count descending; counts tops 5, shoes 2, bags 5 give tops and bags first,
            // then shoes. Equal counts compare as 0, and because Collections.sort is stable, ties
            // keep the HashMap's undefined iteration order.
            Collections.sort(categoryPairs, new Comparator<Pair<String, Integer>>() {
                @Override
                public int compare(Pair<String, Integer> s1, Pair<String, Integer> s2) {
                    if (s1.second.equals(s2.second)) {
                        return 0;
                    } else {
                        return (s1.second > s2.second) ? -1 : 1;
                    }
                }
            });

            for (String category : categoryCount.keySet()) {
                // Only categories present in the subcategory map get a list, sorted the same way
                // as the groups.
                if (subCategoryCount.containsKey(category)) {
                    List<Pair<String, Integer>> subPairList = new ArrayList<>();
                    for (String subcategory : subCategoryCount.get(category).keySet()) {
                        subPairList.add(new Pair<>(subcategory, subCategoryCount.get(category).get(subcategory)));
                    }
                    Collections.sort(subPairList, new Comparator<Pair<String, Integer>>() {
                        @Override
                        public int compare(Pair<String, Integer> s1, Pair<String, Integer> s2) {
                            if (s1.second.equals(s2.second)) {
                                return 0;
                            } else {
                                return (s1.second > s2.second) ? -1 : 1;
                            }
                        }
                    });
                    subCategoryPairs.put(category, subPairList);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public Pair<String, Integer> getChild(final int groupPosition, final int childPosition) {
            // Row 0 reuses the group's own total count, labelled with the all_in string followed
            // by the localized category name.
            if (childPosition == 0) {
                Pair<String, Integer> listItem = categoryPairs.get(groupPosition);
                String key = getString(R.string.all_in) + Constants.getStringByKey(context, listItem.first);

                return new Pair<>(key, listItem.second);
            } else {
                // Later rows are shifted by one to skip the synthetic row, so child 1 returns the
                // largest subcategory.
                return subCategoryPairs.get(getGroup(groupPosition).first).get(childPosition-1);
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Because hasStableIds is false, child ids only need to tell children apart within one
            // group.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final Pair<String, Integer> listItem = getChild(groupPosition, childPosition);
            final String key = Constants.getStringByKey(context, listItem.first);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled view keeps its layout, but its label, value visibility and click listener
            // are all overwritten below, so nothing from the previous row survives.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.expandable_list_child, null);
            }

            TextView labelView = (TextView) convertView.findViewById(R.id.expand_child_list_label);
            TextView valueView = (TextView) convertView.findViewById(R.id.expand_child_list_value);

            labelView.setText(key);
            // The synthetic row hides its value because the group header already shows the same
            // total.
            if (childPosition > 0) {
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(StatisticsActivity.convertIntegerToString(listItem.second));
            } else {
                valueView.setVisibility(View.GONE);
            }

            // The listener captures this row's positions and pair, which is why a fresh one is
            // attached on every bind.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClosetParams params = new ClosetParams();
                    Pair<String, Integer> category = getGroup(groupPosition);
                    params.category.add(category.first);
                    // Every filter carries the group's category; subcategory rows narrow it
                    // further to their own subcategory.
                    if (childPosition > 0) {
                        Pair<String, Integer> subcategory = listItem;
                        params.subcategory.add(subcategory.first);
                    }

                    // When opened for a shuffle pick, the filter goes back to the caller as a
                    // string, together with the caller's POSITION extra (0 if absent), and the
                    // activity closes instead of opening the closet view.
                    if (getIntent().getBooleanExtra("FROM_SHUFFLE", false)) {
                        Intent returnIntent = new Intent();
                        ClosetParams filteredParams = params;
                        returnIntent.putExtra("CLOSET_PARAMS", filteredParams.toString());
                        returnIntent.putExtra("POSITION", getIntent().getIntExtra("POSITION", 0));
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } else {
                        startViewClosetActivity(params);
                    }
                }
            });

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The extra child accounts for the synthetic "all in" row, so a category with 3
            // subcategories reports 4 children.
            return subCategoryPairs.get(getGroup(groupPosition).first).size() + 1;
        }

        @Override
        public Pair<String, Integer> getGroup(int groupPosition) {
            return categoryPairs.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return categoryPairs.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Pair<String, Integer> listItem = getGroup(groupPosition);
            String key = Constants.getStringByKey(context, listItem.first);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.expandable_list_group, null);
            }

            TextView labelView = (TextView) convertView.findViewById(R.id.expand_group_list_label);
            TextView valueView = (TextView) convertView.findViewById(R.id.expand_group_list_value);

            labelView.setText(key);
            // The header shows the category total, formatted by
            // StatisticsActivity.convertIntegerToString.
            valueView.setText(StatisticsActivity.convertIntegerToString(listItem.second));

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Passes the filter in its string form under CLOSET_PARAMS, the same key the shuffle
         * result uses.
         */
        public void startViewClosetActivity(ClosetParams params) {
            Intent intent = new Intent(context, ViewClosetActivity.class);
            intent.putExtra("CLOSET_PARAMS", params.toString());
            context.startActivity(intent);
        }
    }
}
