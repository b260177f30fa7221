/*
 * Tests the closet grid: season filtering and order, opening an item's pager, reloading when items
 * are deleted, and select mode with select all, delete and batch edit. Items and looks are put in
 * the store before the closet opens, and the toolbar title is read to follow the selection count.
 * Deleting an item that a look uses asks first; after deletion its image file is gone and its id
 * is removed from the look.
 */
package com.lormerel.closet.closetfragment;

import static com.lormerel.closet.TestImages.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.SettingItem;
import com.lormerel.closet.lookbookfragment.ViewLookActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

public class ClosetGridTest extends ClosetTests {

    @Test
    public void gridShowsNewestFirstInTheSeasonSetAndReloads() {
        startApp();
        // With winter as the season only items whose season list includes season_winter are shown,
        // so "summer" is left out.
        SettingItem.setValueByKey(SettingItem.SettingItemKey.SEASON_KEY, "season_winter");
        addItem("old", "category_tops", "color_red", "season_winter", "status_available", 10);
        addItem("new", "category_tops", "color_red", "season_summer,season_winter", "status_available", 5);
        addItem("summer", "category_tops", "color_red", "season_summer", "status_available", 1);
        MainActivity main = openCloset();
        View hint = closet(main).getView().findViewById(R.id.hint_view);
        assertEquals(View.GONE, hint.getVisibility());

        cell(grid(main), 1).performClick();
        Intent pager = next(main);
        // The pager gets every shown id in grid order, [new, old], and position 1 for the clicked
        // cell.
        assertEquals(Arrays.asList("new", "old"), pager.getStringArrayListExtra("CLOSET_ID_LIST"));
        assertEquals(1, pager.getIntExtra("POSITION", -1));

        ClosetItem.deleteItemById("old");
        ClosetItem.deleteItemById("new");
        // The grid reloads by itself after the deletions once queued work runs; an empty grid
        // shows the hint.
        idle();
        assertEquals(0, grid(main).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    private static String title(MainActivity main) {
        return ((Toolbar) closet(main).getView().findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * Formats the "n of total" title from the title_selected string.
     */
    private static String selected(int n, int of) {
        return String.format(context().getString(R.string.title_selected), n, of);
    }

    @Test
    public void selectAllThenDeleteItemsUsedInLooks() {
        startApp();
        for (String id : new String[]{"a", "b", "c"}) addItem(id, "category_tops", "color_red", "season_summer", "status_available", 1);
        // Item "a" is used by look1, so deleting it asks first.
        addLook("look1", "[\"a\"]");
        MainActivity main = openCloset();

        clickToolbar(main, R.id.closet_fragment_select);
        assertEquals(selected(0, 3), title(main));
        clickToolbar(main, R.id.closet_fragment_select_all);
        assertEquals(selected(3, 3), title(main));
        cell(grid(main), 0).performClick();
        // Clicking a selected cell deselects it: 3 of 3 becomes 2 of 3, and select all then brings
        // it back to 3.
        assertEquals(selected(2, 3), title(main));
        clickToolbar(main, R.id.closet_fragment_select_all);

        clickToolbar(main, R.id.closet_fragment_select_delete);
        // Choice 0 opens the looks that use the items; choice 2 leaves all three items in place.
        choose(0);
        Intent looks = next(main);
        assertEquals(ViewLookActivity.class.getName(), looks.getComponent().getClassName());
        assertEquals(Arrays.asList("look1"), looks.getStringArrayListExtra("LOOK_ID_LIST"));
        choose(2);
        assertEquals(3, allItems().size());
        // Back leaves select mode.
        main.onBackPressed();
        assertFalse(closet(main).mSelectMode);

        clickToolbar(main, R.id.closet_fragment_select);
        clickToolbar(main, R.id.closet_fragment_select_all);
        clickToolbar(main, R.id.closet_fragment_select_delete);
        // Choice 1 deletes all three, removes a's image file, empties look1's item list and
        // restores the plain closet title.
        choose(1);
        assertEquals(0, allItems().size());
        assertFalse(new File(Constants.getImageAbsolutePath(context(), "a.webp")).exists());
        assertEquals("[]", LookItem.getItemById("look1").itemIDs);
        assertFalse(closet(main).mSelectMode);
        assertEquals(context().getString(R.string.closet), title(main));
    }

    @Test
    public void batchEditSetsOnlyTheChosenAttributes() {
        startApp();
        addItem("a", "category_tops", "color_red", "season_summer", "status_available", 2);
        addItem("b", "category_pants", "color_blue", "season_winter", "status_available", 1);
        MainActivity main = openCloset();
        // A long click starts select mode with that cell selected; a plain click then adds the
        // other.
        cell(grid(main), 0).performLongClick();
        cell(grid(main), 1).performClick();
        assertEquals(selected(2, 2), title(main));
        clickToolbar(main, R.id.closet_fragment_select_edit);
        Intent edit = next(main);
        // The edit screen gets the selected ids as [b, a].
        assertEquals(Arrays.asList("b", "a"), edit.getStringArrayListExtra("CLOSET_ID_LIST"));

        BatchEditClosetActivity batch = Robolectric.buildActivity(BatchEditClosetActivity.class, edit).setup().get();
        batch.findViewById(R.id.edit_status).performClick();
        idle();
        // Status item 1 is status_in_laundry.
        shadowOf(dialog()).clickOnItem(1);
        ((EditText) batch.findViewById(R.id.edit_price)).setText("7");
        shadowOf(batch).clickMenuItem(R.id.edit_finish);

        for (String id : new String[]{"a", "b"}) {
            assertEquals("status_in_laundry", ClosetItem.getItemById(id).status);
            assertEquals(7.0, ClosetItem.getItemById(id).price, 0);
        }
        // Attributes left unchosen stay as each item had them.
        assertEquals("category_tops", ClosetItem.getItemById("a").category);
        assertEquals("color_blue", ClosetItem.getItemById("b").color);
        // Passing the edit result back to the main screen ends select mode.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(batch).getResultIntent());
        assertFalse(closet(main).mSelectMode);

        // a lone "." is no price: the prices stay and the other choice is still saved on each item
        batch = Robolectric.buildActivity(BatchEditClosetActivity.class, edit).setup().get();
        batch.findViewById(R.id.edit_status).performClick();
        idle();
        // Status item 0 is status_available.
        shadowOf(dialog()).clickOnItem(0);
        ((EditText) batch.findViewById(R.id.edit_price)).setText(".");
        shadowOf(batch).clickMenuItem(R.id.edit_finish);
        idle();
        for (String id : new String[]{"a", "b"}) {
            assertEquals("status_available", ClosetItem.getItemById(id).status);
            assertEquals(7.0, ClosetItem.getItemById(id).price, 0);
        }
    }
}
