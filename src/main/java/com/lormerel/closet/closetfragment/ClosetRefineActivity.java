/*
 * Shows a two-pane refine screen: the left list names five filter groups (category, color, season,
 * status, sort order) and the right list shows the options of whichever group was last tapped.
 * Starting selections come from a ClosetParams string in the "CLOSET_PARAMS" extra, and each
 * group's adapter keeps its own live selection from then on. Reset pushes default params into
 * every adapter. Apply reads the adapters back into the params, serializes them with toString
 * under the same extra and finishes with RESULT_OK. The left-pane click handler is the only place
 * the right pane's adapter is swapped, so it is fired once after layout to open the category
 * options.
 */
package com.lormerel.closet.closetfragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.ClosetParams;
import com.lormerel.closet.database.CustomizeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClosetRefineActivity extends TrackingActivity {

    /* Adapters for the options list
     * All except sortbyAdapter support multiple selection
     * sortbyAdapter supports single selection
     */
    private MultiChoiceArrayAdapter mCategoryAdapter;
    private MultiChoiceArrayAdapter mColorAdapter;
    private MultiChoiceArrayAdapter mSeasonAdapter;
    private MultiChoiceArrayAdapter mStatusAdapter;
    private SingleChoiceArrayAdapter mSortbyAdapter;

    private ClosetParams mClosetParams; // current user selections
    private ClosetParams mInitClosetParams; // default parameters for reset
    /**
     * Row index last tapped in the left list; 0 to 3 pick the multi-choice adapters and any other
     * value picks the sort adapter.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_simple_refine);
        setTitle(getString(R.string.shop_items_refine));
        final Button resetButton = (Button) findViewById(R.id.refine_reset_button);
        final Button applyButton = (Button) findViewById(R.id.refine_apply_button);

        final ListView refineList = (ListView) findViewById(R.id.refine_list);
        final ListView optionList = (ListView) findViewById(R.id.refine_options);

        // Read the user selections from Intent extras,
        // and create the default values for the reset button.
        mClosetParams = new ClosetParams(getIntent().getStringExtra("CLOSET_PARAMS"));
        // Source for the reset button; it is only read there.
        mInitClosetParams = new ClosetParams(true);

        // Create the list of categories to be shown for refinement
        String[] Categories = {getString(R.string.label_input_category),
                getString(R.string.label_input_color),
                getString(R.string.label_input_season),
                getString(R.string.label_input_status),
                getString(R.string.sort_by)};

        // Options to be shown for each category
        // in order to refine search results.
        List<String> connectedCategories = new ArrayList<>();
        // Each filter list starts with an "all" entry, so adapter row 1 holds the first item of
        // the underlying customized or resource list, and so on.
        connectedCategories.add(getString(R.string.all_categories));
        connectedCategories.addAll(CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.CATEGORY_KEY));

        List<String> allColors = new ArrayList<>();
        allColors.add(getString(R.string.all_colors));
        allColors.addAll(Arrays.asList(getResources().getStringArray(R.array.Color)));
        List<String> allSeasons = new ArrayList<>();
        allSeasons.add(getString(R.string.all_seasons));
        allSeasons.addAll(Arrays.asList(getResources().getStringArray(R.array.Season)));
        List<String> allStatuses = new ArrayList<>();
        allStatuses.add(getString(R.string.all_statuses));
        allStatuses.addAll(CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.STATUS_KEY));
        // Sort order gets no "all" entry because it uses a single-choice adapter, where exactly
        // one order applies.
        List sortbyList = Arrays.asList(getResources().getStringArray(R.array.SortBy));

        // The order of Categories must match the position checks in the click handler: row 0 is
        // category, 1 color, 2 season, 3 status and 4 sort.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Categories);
        refineList.setAdapter(adapter);

        // Create the adapters for each options list.
        mCategoryAdapter = new MultiChoiceArrayAdapter(this, connectedCategories, mClosetParams.category);
        mColorAdapter = new MultiChoiceArrayAdapter(this, allColors, mClosetParams.color, true);
        mSeasonAdapter = new MultiChoiceArrayAdapter(this, allSeasons, mClosetParams.season);
        mStatusAdapter = new MultiChoiceArrayAdapter(this, allStatuses, mClosetParams.status);
        mSortbyAdapter = new SingleChoiceArrayAdapter(this, sortbyList, mClosetParams.sortBy);


        refineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mPosition = position;
                if (mPosition == 0) optionList.setAdapter(mCategoryAdapter);
                else if (mPosition == 1) optionList.setAdapter(mColorAdapter);
                else if (mPosition == 2) optionList.setAdapter(mSeasonAdapter);
                else if (mPosition == 3) optionList.setAdapter(mStatusAdapter);
                else optionList.setAdapter(mSortbyAdapter);

                // The view is null when the post below runs before the list has a child at that
                // index; the adapter is still swapped, but no row is highlighted.
                if (view != null) {
                    int cancelledColor = ContextCompat.getColor(ClosetRefineActivity.this, R.color.grey100);
                    int pressedColor = ContextCompat.getColor(ClosetRefineActivity.this, R.color.white);
                    // Only currently attached rows are reached, so every visible row is reset to
                    // grey before the tapped one is turned white.
                    for (int i=0; i < parent.getChildCount(); i++) {
                        parent.getChildAt(i).setBackgroundColor(cancelledColor);
                    }
                    view.setBackgroundColor(pressedColor);
                }
            }
        });
        mPosition = 0;
        // Posting defers the click until after the ListView has laid out its rows, so
        // getChildAt(0) can return a real view to highlight instead of null.
        refineList.post(new Runnable() {
            @Override
            public void run() {
                refineList.performItemClick(
                        refineList.getChildAt(mPosition),
                        mPosition,
                        adapter.getItemId(mPosition)
                );
            }
        });

        // Set empty selections when reset is pressed.
        resetButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A copy of the defaults, as the adapters edit the lists they are given.
                    mClosetParams = new ClosetParams(mInitClosetParams.toString());
                    // Only the adapters' selections change here; the params object stays as it is
                    // until Apply reads the adapters back.
                    mCategoryAdapter.setSelected(mClosetParams.category);
                    mColorAdapter.setSelected(mClosetParams.color);
                    mSeasonAdapter.setSelected(mClosetParams.season);
                    mStatusAdapter.setSelected(mClosetParams.status);
                    mSortbyAdapter.setSelected(mClosetParams.sortBy);
                }
            }
        );

        // Return the selection when apply is pressed.
        applyButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapters hold the live choices, and the params are only updated here, so
                    // leaving through Up or Back discards all changes and sets no result.
                    mClosetParams.category = mCategoryAdapter.getSelected();
                    mClosetParams.color = mColorAdapter.getSelected();
                    mClosetParams.season = mSeasonAdapter.getSelected();
                    mClosetParams.status = mStatusAdapter.getSelected();
                    mClosetParams.sortBy = mSortbyAdapter.getSelected();

                    // Create the intent object and store the selections
                    Intent ReturnIntent = new Intent();
                    // Uses the same key that onCreate reads, so the caller can pass the returned
                    // string straight back in on the next launch.
                    ReturnIntent.putExtra("CLOSET_PARAMS", mClosetParams.toString());
                    setResult(Activity.RESULT_OK, ReturnIntent);
                    finish();
                }
            }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Finishing here without setResult gives the caller the default cancelled result, so its
        // previous params stay in effect.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        // Any other menu item is also reported as handled without being passed to the superclass.
        return true;
    }
}
