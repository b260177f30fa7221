/*
 * Exercises the product grid. It covers paging and reused rows, saving and unsaving the current
 * search, and the refine screen. Grids are opened from intents built by ShopV2Helper for a
 * category or a brand. Refine runs as a separate activity: the test clicks its apply button and
 * then hands that activity's result back to the grid, after which awaitCount waits for the
 * subtitle total and the row count to agree. The last test delivers a refine result before the
 * first page's answer has been handled, and checks that the grid shows only the new results.
 */
package com.lormerel.closet.shopv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.lormerel.closet.R;
import com.lormerel.closet.data.GlobalData;
import com.lormerel.closet.data.RemoteData;
import com.lormerel.closet.data.ShopAPI;
import com.lormerel.closet.morefragment.SignInActivity;
import com.lormerel.closet.shopv2.refine.ShopRefineActivity;

import io.apptik.widget.MultiSlider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class ShopGridTest extends ShopTestCase {

    /**
     * Returns only after the first page has rows and the total is in the subtitle, so callers can
     * assert on both at once.
     */
    private static ShopItemsActivity openGrid(Intent intent) {
        ShopItemsActivity grid = Robolectric.buildActivity(ShopItemsActivity.class, intent).setup().get();
        RecyclerView list = grid.findViewById(R.id.shop_items_recycler_view);
        await(() -> list.getAdapter().getItemCount() > 0 && grid.getSupportActionBar().getSubtitle() != null);
        return grid;
    }

    private static List<String> row(ShopItemsActivity grid, int position) {
        RecyclerView list = grid.findViewById(R.id.shop_items_recycler_view);
        // Scrolls first, because a RecyclerView has holders only for rows near the visible window.
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return texts(list.findViewHolderForAdapterPosition(position).itemView);
    }

    @Test
    public void categoryGridShowsTotalNewestFirstAndLoadsTheNextPage() {
        ShopItemsActivity grid = openGrid(started(host -> ShopV2Helper.Companion.onSelectFirstCategoryOption(host, "Clothing")));
        RecyclerView list = grid.findViewById(R.id.shop_items_recycler_view);
        assertEquals("52 products", grid.getSupportActionBar().getSubtitle().toString());
        assertEquals("Clothing", grid.getTitle().toString());
        // 52 products but 50 rows: the first page holds 50, and the last 2 load only when the list
        // scrolls toward its end.
        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Halden", "Crew Tee", "$27", "$38"), row(grid, 0));
        TextView price = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shop_image_price);
        // A nonzero strike-through bit means the shop_image_price view of this sale row is drawn
        // struck through.
        assertNotEquals(0, price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

        // rows reused while scrolling keep their price, or the sold-out label
        for (int step = 0; step < 30; step++) {
            // Thirty steps of 150 px move 4500 px in all, so holders are reused and rebound along
            // the way.
            list.scrollBy(0, 150);
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> shown = texts(list.getChildAt(i));
                // At least three texts per row: brand, name, and a price or the sold-out label.
                // The row's text list serves as the failure message.
                assertTrue(shown.toString(), shown.size() >= 3);
            }
        }
        list.scrollToPosition(40);
        // Scrolling to position 40 fetches the next page: 50 + 2 = 52 rows.
        await(() -> list.getAdapter().getItemCount() == 52);
    }

    private static AlertDialog saveWithName(ShopItemsActivity grid, String name) {
        clickMenu(grid, R.id.shop_items_save);
        // The save dialog is taken as the latest AlertDialog that Robolectric has recorded.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.dialog_single_edit_text);
        // A null name keeps the text the dialog fills in, which is the grid's title, as the
        // "Fjord" check below shows.
        if (name != null) {
            field.setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void saveSearchAsksToSignInThenSavesAndUnsaves() {
        ShopItemsActivity grid = openGrid(started(host -> ShopV2Helper.Companion.onSelectBrandOption(host, "Fjord")));
        AlertDialog dialog = saveWithName(grid, null);
        assertEquals("Fjord", ((EditText) dialog.findViewById(R.id.dialog_single_edit_text)).getText().toString());
        // Pressing save while signed out opens the sign-in screen.
        assertEquals(SignInActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        String uid = FirebaseAuth.getInstance().signInWithNameOrEmail("ann@example.com").getUid();
        saveWithName(grid, "My Fjord");
        List<GlobalData.SavedSearchItem> saved = GlobalData.getSavedSearchItemsFromSnapshot(RemoteData.snapshot("u/" + uid + "/savedsearch"));
        assertEquals(1, saved.size());
        assertEquals("My Fjord", saved.get(0).name);
        assertEquals(Arrays.asList("Fjord"), saved.get(0).params.where.brand_in_ci);
        assertEquals("Saved search \"My Fjord\"", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_black, iconOf(menuItem(grid, R.id.shop_items_save)));

        // A second press on a search that is already saved removes it, with no dialog to confirm.
        clickMenu(grid, R.id.shop_items_save);
        assertEquals(0, GlobalData.getSavedSearchItemsFromSnapshot(RemoteData.snapshot("u/" + uid + "/savedsearch")).size());
        assertEquals(R.drawable.ic_favorite_border_black, iconOf(menuItem(grid, R.id.shop_items_save)));
    }

    private static Fragment shownRefine(ShopRefineActivity refine, String group) {
        // Clicking the group's row swaps that group's fragment into the container, and that
        // fragment is returned.
        shadowOf((ListView) refine.findViewById(R.id.shop_items_refine_list)).clickFirstItemContainingText(group);
        idle();
        return refine.getSupportFragmentManager().findFragmentById(R.id.shop_items_refine_fragment_container);
    }

    private static ListView options(Fragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.shop_items_refine_list);
        // More than one child means the option rows beyond the first have been bound.
        await(() -> list.getAdapter() != null && list.getChildCount() > 1);
        return list;
    }

    private static ShopRefineActivity openRefine(ShopItemsActivity grid) {
        grid.findViewById(R.id.refine_button).performClick();
        // peek leaves the intent queued, so apply can take it later with getNextStartedActivity
        // and pass the result back.
        return Robolectric.buildActivity(ShopRefineActivity.class, shadowOf(grid).peekNextStartedActivity()).setup().get();
    }

    private static void apply(ShopItemsActivity grid, ShopRefineActivity refine, int count) {
        refine.findViewById(R.id.shop_items_refine_apply_button).performClick();
        // Hands the refine screen's own result code and intent to the grid, since the two
        // activities were built separately and no result flows between them on its own.
        shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivity(), shadowOf(refine).getResultCode(), shadowOf(refine).getResultIntent());
        awaitCount(grid, count);
    }

    /** Waits for the grid's total (the subtitle) and its loaded rows to be count. */
    private static void awaitCount(ShopItemsActivity grid, int count) {
        RecyclerView list = grid.findViewById(R.id.shop_items_recycler_view);
        // String.valueOf turns a missing subtitle into "null", so the wait keeps polling instead
        // of throwing.
        await(() -> (count + " products").equals(String.valueOf(grid.getSupportActionBar().getSubtitle()))
                && list.getAdapter().getItemCount() == count);
    }

    @Test
    public void refineSortsAndFiltersResetsAndApplies() {
        ShopItemsActivity grid = openGrid(started(host -> ShopV2Helper.Companion.onSelectFirstCategoryOption(host, "Clothing")));
        ShopRefineActivity refine = openRefine(grid);
        ListView groups = refine.findViewById(R.id.shop_items_refine_list);
        // The grid was opened by category, so there is no Category group. The brand-grid test
        // below gets Category and no Brand.
        assertEquals(Arrays.asList("Sort by", "Brand", "Retailer", "Color", "Size", "Price", "Sale"), texts(groups));

        clickRow(options(shownRefine(refine, "Color")), "Purple");
        CompoundButton sale = shownRefine(refine, "Sale").getView().findViewById(R.id.sale_switch);
        sale.performClick();
        // Reset clears every choice made so far: the sale switch here, and the purple color, which
        // is absent from the applied params below.
        clickMenu(refine, R.id.reset);
        assertFalse(sale.isChecked());

        sale.performClick();
        clickRow(options(shownRefine(refine, "Sort by")), "Price: low to high");
        ListView sizes = options(shownRefine(refine, "Size"));
        // Sizes follow the All sizes row in this order, with letters and numbers mixed.
        assertEquals(Arrays.asList("All sizes", "xs", "4", "s", "5", "m", "6"), texts(sizes).subList(0, 7));
        clickRow(sizes, "m");
        ((MultiSlider) shownRefine(refine, "Price").getView().findViewById(R.id.range_slider)).getThumb(1).setValue(100);
        // Sale, size m and the slider's second thumb, the top of the price range, moved to 100
        // together leave 6 products.
        apply(grid, refine, 6);
        ShopAPI.ShopParams applied = ShopAPI.ShopParams.fromString(shadowOf(refine).getResultIntent().getStringExtra("SHOP_PARAMS"));
        assertNull(applied.where.colors_in);
        assertEquals(Arrays.asList("Halden", "Crew Tee", "$27", "$38"), row(grid, 0));
        // Sorted low to high by sale price: row 0 is $27 and row 5 is $72.
        assertEquals(Arrays.asList("Daylight", "Cashmere Sweater", "$72", "$120"), row(grid, 5));
    }

    @Test
    public void refineByCategoryAndRetailerFromABrandGrid() {
        ShopItemsActivity grid = openGrid(started(host -> ShopV2Helper.Companion.onSelectBrandOption(host, "Corvid & Co")));
        ShopRefineActivity refine = openRefine(grid);
        assertEquals(Arrays.asList("Sort by", "Category", "Retailer", "Color", "Size", "Price", "Sale"),
                texts(refine.findViewById(R.id.shop_items_refine_list)));
        ListView categories = shownRefine(refine, "Category").getView().findViewById(R.id.shop_items_refine_expandable_list);
        // Four rows: the All Categories row and three groups, each with its product count as a
        // second text.
        await(() -> categories.getChildCount() == 4);
        assertEquals(Arrays.asList("All Categories", "Clothing", "6", "Shoes", "1", "Bags", "1"), texts(categories));
        clickRow(categories, "Clothing");
        // Clothing is expanded first, so its Tees child becomes a row.
        clickRow(categories, "Tees");
        clickRow(options(shownRefine(refine, "Retailer")), "Harbor & Main");
        // Tees from Harbor & Main within this brand leaves 2 products.
        apply(grid, refine, 2);
    }

    @Test
    public void refineAppliedWhileThePageLoadsShowsOnlyTheNewResults() {
        // the first page is asked for in onCreate; its answer waits on the (paused) main looper
        ShopItemsActivity grid = Robolectric.buildActivity(ShopItemsActivity.class,
                started(host -> ShopV2Helper.Companion.onSelectFirstCategoryOption(host, "Clothing"))).create().get();
        // The refine result is built by hand from the grid's own params plus a sale filter, so no
        // refine screen is needed.
        ShopAPI.ShopParams sale = ShopAPI.ShopParams.fromString(grid.getIntent().getStringExtra("SHOP_PARAMS"));
        sale.where.discount_gt = 0f;
        grid.findViewById(R.id.refine_button).performClick();
        shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SHOP_PARAMS", sale.toString()));
        // The grid ends with 13 rows and a total of 13, so none of the first request's answer, 50
        // of 52 rows, is mixed in.
        awaitCount(grid, 13);
    }
}
