/*
 * Stocks three priced items, then drives the closet grid's refine screen and three item-picking
 * screens, checking which item ids each grid holds. Grid order is read by clicking the first cell
 * and taking CLOSET_ID_LIST from the pager intent that click starts. refine() hands the refine
 * screen's result to MainActivity by hand, because the two activities are built separately.
 */
package com.lormerel.closet.closetfragment;

import static com.lormerel.closet.TestImages.cell;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

public class RefineAndPickTest extends ClosetTests {

    private static void stock() {
        startApp();
        // Ages 3, 2 and 1 minutes make p1 the newest, then t2, then t1; the prices are 10, 30 and
        // 20.
        price(addItem("t1", "category_tops", "color_red", "season_summer", "status_available", 3), 10);
        price(addItem("t2", "category_tops", "color_blue", "season_winter", "status_available", 2), 30);
        price(addItem("p1", "category_pants", "color_red", "season_summer", "status_available", 1), 20);
    }

    private static void price(ClosetItem item, double price) {
        item.price = price;
        // Inserted again so the stored item has the price.
        ClosetItem.insertItem(item);
    }

    /** Opens the refine screen from the closet menu, lets pick() choose, applies and hands the result back. */
    private static void refine(MainActivity main, boolean reset, int... rows) {
        clickToolbar(main, R.id.closet_fragment_refine);
        Intent intent = next(main);
        ClosetRefineActivity refine = Robolectric.buildActivity(ClosetRefineActivity.class, intent).setup().get();
        idle();
        ListView groups = refine.findViewById(R.id.refine_list);
        ListView options = refine.findViewById(R.id.refine_options);
        // rows holds (group, option) pairs: the group list is clicked with a null view, then the
        // option row in the second list.
        for (int i = 0; i < rows.length; i += 2) {
            groups.performItemClick(null, rows[i], rows[i]);
            clickRow(options, rows[i + 1]);
            if (reset) refine.findViewById(R.id.refine_reset_button).performClick();
        }
        refine.findViewById(R.id.refine_apply_button).performClick();
        // The refine screen's result intent is delivered to MainActivity as the answer to the
        // intent it started.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(refine).getResultIntent());
        idle();
    }

    private static ArrayList<String> shown(RecyclerView grid, Activity screen) {
        cell(grid, 0).performClick();
        return next(screen).getStringArrayListExtra("CLOSET_ID_LIST");
    }

    @Test
    public void refineFiltersAndSortsTheGridAndResetClearsIt() {
        stock();
        MainActivity main = openCloset();
        // category: tops; sort: price high to low
        refine(main, false, 0, 1, 4, 3);
        // Tops sorted by price, high to low: t2 (30), then t1 (10).
        assertEquals(Arrays.asList("t2", "t1"), shown(grid(main), main));
        // colour: red and season: summer, within tops
        refine(main, false, 1, 1, 2, 2);
        // Only t1 is a red summer top; p1 also matches colour and season but fails the tops filter
        // kept from before.
        assertEquals(Arrays.asList("t1"), shown(grid(main), main));
        // reset after each pick, twice
        refine(main, true, 0, 2, 1, 5);
        // Reset clears every filter, so all three items show in default order, newest first (ages
        // 1, 2 and 3).
        assertEquals(Arrays.asList("p1", "t2", "t1"), shown(grid(main), main));
    }

    @Test
    public void pickOneItemForTheCalendar() {
        stock();
        // as CalendarActivity's add-item view starts it
        SelectSingleClosetActivity pick = Robolectric.buildActivity(SelectSingleClosetActivity.class,
                new Intent().putExtra("CLOSET_PARAMS", new ClosetParams(true).toString())).setup().get();
        // Cell 1 holds t2, the second item in newest-first order.
        cell(pick.findViewById(R.id.view_closet_recycler_view), 1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("t2", shadowOf(pick).getResultIntent().getStringExtra("CLOSET_ID"));
    }

    @Test
    public void pickASetOfItemsForPacking() {
        stock();
        // as SimplePackingActivity's select button starts it
        SelectClosetSetActivity pick = Robolectric.buildActivity(SelectClosetSetActivity.class, new Intent()
                .putExtra("PACKING_ID", "trip").putStringArrayListExtra("CLOSET_ID_LIST", new ArrayList<>(Arrays.asList("t1"))))
                .setup().get();
        RecyclerView grid = pick.findViewById(R.id.select_closet_recycler_view);
        // The title counts the one preset id, t1, out of three items.
        assertEquals(String.format(context().getString(R.string.title_selected), 1, 3), pick.getTitle());
        cell(grid, 1).performClick();
        // Cell 1 (t2) is selected and cell 2 (t1, preset) is deselected, so only t2 is returned.
        cell(grid, 2).performClick();
        shadowOf(pick).clickMenuItem(R.id.select_closet_finish);
        assertEquals(Arrays.asList("t2"), shadowOf(pick).getResultIntent().getStringArrayListExtra("CLOSET_ID_LIST"));
    }

    @Test
    public void viewTheItemsOfAStatisticsRow() {
        stock();
        // as StatClosetCategoryActivity.startViewClosetActivity opens it for the tops row
        ClosetParams params = new ClosetParams();
        params.category.add("category_tops");
        ViewClosetActivity view = Robolectric.buildActivity(ViewClosetActivity.class,
                new Intent().putExtra("CLOSET_PARAMS", params.toString())).setup().get();
        RecyclerView grid = view.findViewById(R.id.view_closet_recycler_view);
        // Only tops are shown, newest first: t2, then t1.
        assertEquals(Arrays.asList("t2", "t1"), shown(grid, view));
        ClosetItem.deleteItemById("t2");
        idle();
        // After the delete and idle the grid holds one cell, so the screen follows changes to the
        // store.
        assertEquals(1, grid.getAdapter().getItemCount());
    }
}
