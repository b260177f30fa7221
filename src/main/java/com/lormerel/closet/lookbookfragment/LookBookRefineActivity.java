/*
 * Lets the user narrow a look list by occasion and season, and returns the choice as a serialized
 * LookParams string. The left list shows two categories, and tapping one swaps the right list
 * between two multi-choice adapters seeded from the incoming params. Reset pushes the defaults
 * from LookParams(true) into both adapters. Apply copies both adapters' selections into the
 * params, returns them under "LOOK_PARAMS" with RESULT_OK, and closes. Callers must launch it with
 * a "LOOK_PARAMS" extra and read the same key from the result.
 */
package com.lormerel.closet.lookbookfragment;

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
import com.lormerel.closet.closetfragment.MultiChoiceArrayAdapter;
import com.lormerel.closet.database.CustomizeItem;
import com.lormerel.closet.database.LookParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LookBookRefineActivity extends TrackingActivity {
    private LookParams mLookPrams;
    /**
     * Defaults built once in onCreate; only the reset button reads them.
     */
    private LookParams mInitLookParams;
    private MultiChoiceArrayAdapter mOccasionAdapter, mSeasonAdapter;
    /**
     * Index of the category whose options are shown: 0 is occasion and 1 is season. It is also
     * read by the posted first-row click.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_simple_refine);
        setTitle(getString(R.string.shop_items_refine));

        final Button resetButton = (Button) findViewById(R.id.refine_reset_button);
        final Button applyButton = (Button) findViewById(R.id.refine_apply_button);
        final ListView refineList = (ListView) findViewById(R.id.refine_list);
        final ListView optionList = (ListView) findViewById(R.id.refine_options);

        // Its occasion and season fields give each adapter its initial selection, so the screen
        // opens showing the caller's current filter.
        mLookPrams = new LookParams(getIntent().getStringExtra("LOOK_PARAMS"));
        mInitLookParams = new LookParams(true);
        String[] categories = {getString(R.string.label_occasion), getString(R.string.label_season)};

        List<String> occasions = new ArrayList<String>();
        // Each option list starts with an "all" label, placed ahead of the user-defined occasions
        // or the season names.
        occasions.add(getString(R.string.all_occasions));
        occasions.addAll(CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.OCCASION_KEY));

        List<String> seasons = new ArrayList<String>();
        seasons.add(getString(R.string.all_seasons));
        seasons.addAll(Arrays.asList(getResources().getStringArray(R.array.Season)));

        // The order of categories must match the 0/1 test in the click listener; swapping them
        // would attach the wrong option list.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories);
        refineList.setAdapter(adapter);
        mOccasionAdapter = new MultiChoiceArrayAdapter(this, occasions, mLookPrams.occasion);
        mSeasonAdapter = new MultiChoiceArrayAdapter(this, seasons, mLookPrams.season);

        refineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPosition = position;
                if (mPosition == 0) {
                    optionList.setAdapter(mOccasionAdapter);
                } else if (mPosition == 1) {
                    optionList.setAdapter(mSeasonAdapter);
                }
                // The view is null when the posted click runs before the row exists. The adapter
                // is still swapped, but no highlight is drawn.
                if (view != null) {
                    int unselectedColor = ContextCompat.getColor(LookBookRefineActivity.this, R.color.grey100);
                    int selectedColor = ContextCompat.getColor(LookBookRefineActivity.this, R.color.white);
                    // Only currently visible children are reset to the unselected colour; the
                    // clicked row is then whitened.
                    for (int j = 0; j < parent.getChildCount(); j++) {
                        parent.getChildAt(j).setBackgroundColor(unselectedColor);
                    }
                    view.setBackgroundColor(selectedColor);
                }
            }
        });

        mPosition = 0;
        // Select first item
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

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the adapters change here. Nothing reaches the caller until apply is
                // pressed.
                // A copy, because the adapters change the lists they are given in place.
                mLookPrams = new LookParams(mInitLookParams.toString());
                mOccasionAdapter.setSelected(mLookPrams.occasion);
                mSeasonAdapter.setSelected(mLookPrams.season);
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selections are read at apply time, so the result reflects every toggle made in
                // either list, including those after a reset.
                mLookPrams.occasion = mOccasionAdapter.getSelected();
                mLookPrams.season = mSeasonAdapter.getSelected();

                Intent resultIntent = new Intent();
                resultIntent.putExtra("LOOK_PARAMS", mLookPrams.toString());

                // The caller gets RESULT_OK and the new "LOOK_PARAMS" string, then finishes.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without setResult, so the caller sees a cancelled result and keeps its old
        // params.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        // Every item is reported as handled; the superclass is never consulted.
        return true;
    }
}
