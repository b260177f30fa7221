/*
 * Robolectric test of the statistics hub. It fills the closet with four priced items, three looks
 * and some calendar entries, then checks the hub's totals. It then opens each ranked screen from
 * the hub's rows and compares the captions shown, in order, with values traced from that data.
 * Expected amounts go through the activity's own currency formatter, so they match its format.
 */
package com.lormerel.closet.statisticsfragment;

import static com.lormerel.closet.MiscSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.R;
import com.lormerel.closet.closetfragment.ViewClosetActivity;
import com.lormerel.closet.database.CalendarItem;
import com.lormerel.closet.database.CalendarLook;
import com.lormerel.closet.database.ClosetParams;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StatisticsTest extends AppTestCase {

    /**
     * Reads the value cell of the hub row whose label equals label; the cast requires that cell to
     * be a TextView.
     */
    private static String value(Activity hub, String label) {
        return ((TextView) row(hub.findViewById(R.id.statistics_list), R.id.statistics_row_label, label)
                .findViewById(R.id.statistics_row_value)).getText().toString();
    }

    /** Clicks the hub's row and starts the screen it opens. */
    private static <T extends Activity> T open(Activity hub, int titleId, Class<T> cls) {
        row(hub.findViewById(R.id.statistics_list), R.id.statistics_row_label, hub.getString(titleId)).performClick();
        return next(hub, cls);
    }

    private static List<String> captions(Activity grid) {
        RecyclerView list = grid.findViewById(R.id.view_closet_recycler_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.image_gallery_view_text)).getText().toString());
        }
        // A list taller than the screen attaches fewer children than the adapter holds, so this
        // check makes a cut-off caption list fail instead of passing unnoticed.
        assertEquals(list.getAdapter().getItemCount(), texts.size());
        return texts;
    }

    private static String money(double value) {
        return StatisticsActivity.convertDecimalNumberToCurrency(value);
    }

    @Test
    public void hubTotalsAndTheRankedScreensItOpens() {
        Intent toHub = fromMoreRow(R.id.nav_statistics);
        item("a", "category_tops", "", 120);
        item("b", "category_tops", "subcategory_tops_polos", 30);
        item("c", "category_shoes", "", 0);
        item("d", "category_bottoms", "", 20);
        look("l1", "", "a", "b");
        look("l2", "", "a", "d");
        look("l3", "");
        // All four dates fall within the first seconds of the epoch, so the worn counts below come
        // from counting entries, not distinct days.
        CalendarItem.insertItem(new Date(1000), "b");
        CalendarItem.insertItem(new Date(3000), "a");
        CalendarLook.insertItem(new Date(2000), "l2");
        CalendarLook.insertItem(new Date(3000), "l2");
        StatisticsActivity hub = start(StatisticsActivity.class, toHub);
        // 4 items; value 120 + 30 + 0 + 20 = 170; 3 looks, the empty l3 included; 2 calendar
        // looks, both entries of l2, so entries are counted, not distinct looks.
        assertEquals("4", value(hub, hub.getString(R.string.misc_stat_closet_items)));
        assertEquals(money(170), value(hub, hub.getString(R.string.misc_stat_closet_value)));
        assertEquals("3", value(hub, hub.getString(R.string.misc_stat_look_items)));
        assertEquals("2", value(hub, hub.getString(R.string.misc_stat_calendar_looks)));

        // counts per category, most first; a tap shows the items of the row
        StatClosetCategoryActivity categories = open(hub, R.string.title_stat_closet_category, StatClosetCategoryActivity.class);
        ExpandableListView groups = categories.findViewById(R.id.stat_category_list_view);
        // Tops holds a and b, more than shoes or bottoms with one item each, so it ranks first.
        View tops = groups.getChildAt(0);
        assertEquals("Tops", ((TextView) tops.findViewById(R.id.expand_group_list_label)).getText().toString());
        assertEquals("2", ((TextView) tops.findViewById(R.id.expand_group_list_value)).getText().toString());
        groups.expandGroup(0);
        idle();
        View polos = row(groups, R.id.expand_child_list_label, "Polos");
        assertEquals("1", ((TextView) polos.findViewById(R.id.expand_child_list_value)).getText().toString());
        polos.performClick();
        // Tapping Polos opens the closet grid filtered by both category and subcategory, sent as a
        // string extra that ClosetParams parses back.
        Intent toItems = shadowOf(categories).getNextStartedActivity();
        assertEquals(ViewClosetActivity.class.getName(), toItems.getComponent().getClassName());
        ClosetParams params = new ClosetParams(toItems.getStringExtra("CLOSET_PARAMS"));
        assertEquals(Arrays.asList("category_tops"), params.category);
        assertEquals(Arrays.asList("subcategory_tops_polos"), params.subcategory);

        // items: in most looks, in no look, most worn (a worn look wears its items), price per wear
        assertEquals(Arrays.asList("Used in 2 looks", "Used in 1 look", "Used in 1 look"),
                captions(open(hub, R.string.title_stat_item_usage, StatItemSetActivity.class)));
        // Above: a is in l1 and l2, and b and d are in one look each. c is in no look, so it is
        // the single item on the unused screen.
        RecyclerView unused = open(hub, R.string.title_stat_item_unused, StatItemSetActivity.class)
                .findViewById(R.id.view_closet_recycler_view);
        assertEquals(1, unused.getAdapter().getItemCount());
        // Wears: a once directly plus twice through l2 = 3, d twice through l2 = 2, b once
        // directly = 1.
        assertEquals(Arrays.asList("Worn on 3 days", "Worn on 2 days", "Worn on 1 day"),
                captions(open(hub, R.string.title_stat_calendar_item_worn, StatItemSetActivity.class)));
        // Cheapest first: d 20 / 2 = 10, b 30 / 1 = 30, a 120 / 3 = 40; c is never worn and is
        // left out.
        assertEquals(Arrays.asList(money(10) + " per wear", money(30) + " per wear", money(40) + " per wear"),
                captions(open(hub, R.string.title_stat_calendar_best_item, StatItemSetActivity.class)));

        // looks: by value, most worn, never worn
        assertEquals(Arrays.asList(money(150), money(140), money(0)),
                captions(open(hub, R.string.title_stat_look_value, StatLookSetActivity.class)));
        // Above: l1 = 120 + 30 = 150, l2 = 120 + 20 = 140, the empty l3 = 0. Only l2 is worn, on
        // two entries.
        assertEquals(Arrays.asList("Worn on 2 days"),
                captions(open(hub, R.string.title_stat_calendar_look_worn, StatLookSetActivity.class)));
        // l1 and l3 have no calendar entries, so the unworn screen lists two looks.
        RecyclerView unworn = open(hub, R.string.title_stat_calendar_look_unworn, StatLookSetActivity.class)
                .findViewById(R.id.view_closet_recycler_view);
        assertEquals(2, unworn.getAdapter().getItemCount());
    }
}
