/*
 * The statistics hub opened from the More tab. It lists the closet, look and calendar totals that
 * the model helpers compute (item count and value, counts per colour, season, status and
 * occasion, calendar entries) and rows that open the detailed screens: the category statistics,
 * the ranked item sets (TITLE 0-3) and the ranked look sets (TITLE 0-2). The list is rebuilt on
 * every resume so it follows changes made elsewhere.
 */
package com.lormerel.closet.statisticsfragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.CalendarItem;
import com.lormerel.closet.database.CalendarLook;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsActivity extends TrackingActivity {
    /**
     * The container that onResume fills with headers and rows; it is found in onCreate, which runs
     * before the first onResume.
     */
    private LinearLayout mList;

    /**
     * Formats with the default locale's grouping, so in a US locale 1234 shows as "1,234".
     */
    public static String convertIntegerToString(int value) {
        return NumberFormat.getIntegerInstance().format(value);
    }

    /**
     * Takes the currency from the device's default locale alone, so a total value of 12.5 shows as
     * "$12.50" in a US locale.
     */
    public static String convertDecimalNumberToCurrency(double value) {
        return NumberFormat.getCurrencyInstance().format(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_statistics);
        setTitle(getString(R.string.misc_stat_title));
        mList = findViewById(R.id.statistics_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume appends the whole list again, so the old views must be removed first;
        // otherwise every return to this screen would duplicate every row. Rows appear in the
        // order of the calls below.
        mList.removeAllViews();

        addHeader(R.string.misc_stat_section_closet);
        addRow(getString(R.string.misc_stat_closet_items), convertIntegerToString(ClosetItem.getSize()), null);
        addRow(getString(R.string.misc_stat_closet_value), convertDecimalNumberToCurrency(ClosetItem.getTotalValue()), null);
        // A row with a target shows the open text instead of a value, so its value is passed as
        // null.
        addRow(getString(R.string.title_stat_closet_category), null, new Intent(this, StatClosetCategoryActivity.class));
        addItemSetRow(R.string.title_stat_item_usage, StatItemSetActivity.StatCategory.ItemUsed);
        addItemSetRow(R.string.title_stat_item_unused, StatItemSetActivity.StatCategory.ItemUnUsed);
        // Each header is added even when its count map is empty; an empty map simply adds no rows
        // under it.
        addHeader(R.string.misc_stat_by_color);
        addCountRows(ClosetItem.getColorCount(this));
        addHeader(R.string.misc_stat_by_season);
        addCountRows(ClosetItem.getSeasonCount(this));
        addHeader(R.string.misc_stat_by_status);
        addCountRows(ClosetItem.getStatusCount());

        addHeader(R.string.misc_stat_section_look);
        addRow(getString(R.string.misc_stat_look_items), convertIntegerToString(LookItem.getSize()), null);
        addLookSetRow(R.string.title_stat_look_value, StatLookSetActivity.StatCategory.LookValue);
        addHeader(R.string.misc_stat_by_season);
        addCountRows(LookItem.getSeasonCount(this));
        addHeader(R.string.misc_stat_by_occasion);
        addCountRows(LookItem.getOccasionCount());

        addHeader(R.string.misc_stat_section_calendar);
        addRow(getString(R.string.misc_stat_calendar_items), convertIntegerToString(CalendarItem.getSize()), null);
        addRow(getString(R.string.misc_stat_calendar_looks), convertIntegerToString(CalendarLook.getSize()), null);
        addItemSetRow(R.string.title_stat_calendar_item_worn, StatItemSetActivity.StatCategory.ItemWorn);
        addItemSetRow(R.string.title_stat_calendar_best_item, StatItemSetActivity.StatCategory.ItemBestPW);
        addLookSetRow(R.string.title_stat_calendar_look_worn, StatLookSetActivity.StatCategory.LookWorn);
        addLookSetRow(R.string.title_stat_calendar_look_unworn, StatLookSetActivity.StatCategory.LookUnWorn);
    }

    private void addHeader(int titleId) {
        // Inflating against mList without attaching gives the view the container's layout params;
        // addView then attaches it.
        TextView header = (TextView) LayoutInflater.from(this).inflate(R.layout.list_statistics_header, mList, false);
        header.setText(titleId);
        mList.addView(header);
    }

    /**
     * A row with a value shows it on the right; a row with a target shows an arrow there and
     * opens the target when tapped.
     */
    private void addRow(String label, String value, final Intent target) {
        View row = LayoutInflater.from(this).inflate(R.layout.list_statistics_row, mList, false);
        ((TextView) row.findViewById(R.id.statistics_row_label)).setText(label);
        ((TextView) row.findViewById(R.id.statistics_row_value)).setText(target == null ? value : getString(R.string.misc_stat_open));
        // A row without a target gets no listener, so tapping it does nothing.
        if (target != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(target);
                }
            });
        }
        mList.addView(row);
    }

    private void addItemSetRow(int titleId, int category) {
        // The category goes along as the int extra "TITLE"; because a target is set, the row shows
        // the open text rather than a value.
        addRow(getString(titleId), null, new Intent(this, StatItemSetActivity.class).putExtra("TITLE", category));
    }

    private void addLookSetRow(int titleId, int category) {
        addRow(getString(titleId), null, new Intent(this, StatLookSetActivity.class).putExtra("TITLE", category));
    }

    /**
     * One row per stored key, largest count first, labelled with the key's display string.
     */
    private void addCountRows(HashMap<String, Integer> counts) {
        // The entries are copied into a list so they can be sorted, since the HashMap itself keeps
        // no order.
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2) {
                // Swapping the operands sorts by count, largest first: {color_red=3, color_blue=5}
                // puts the blue row above the red one. Collections.sort is stable, so equal counts
                // keep the map's iteration order, which HashMap leaves unspecified.
                return e2.getValue().compareTo(e1.getValue());
            }
        });
        for (Map.Entry<String, Integer> entry : entries) {
            // A stored key such as "color_red" becomes its string resource text, while a user's
            // own value is shown unchanged.
            addRow(Constants.getStringByKey(this, entry.getKey()), convertIntegerToString(entry.getValue()), null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu item reaches the superclass; only home also
        // closes the screen.
        return true;
    }
}
