/*
 * Checks the shop as a product picker inside the tag and collage screens. Each screen's third tab
 * holds a shop fragment. Picking a category there starts the item grid for a result, with request
 * code 1 for the tag screen and 2 for the collage screen. A tap on the grid's first product sets
 * the grid's result, which the test hands back to the screen. The tag screen then returns the
 * product's id and brand, while the collage screen adds an item built from the product's image.
 */
package com.lormerel.closet.shopv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.lookbookfragment.SelectUsingItemActivity;
import com.lormerel.closet.social.CreateCollageLookActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The shop inside the tag and collage screens: their third tab, a category, a tap on a product. */
public class ShopPickerTest extends ShopTestCase {

    /** Opens the category through the shop tab of the picker and returns the grid's request. */
    private static ShadowActivity.IntentForResult pickCategory(Activity picker, Fragment shopTab, String group, String row) {
        ((TabLayout) picker.findViewById(R.id.toolbar_tabs)).getTabAt(2).select();
        // The tab's fragment has no category list until after the tab is selected, so the test
        // waits for that list inside it.
        await(() -> shopTab.getView() != null && shopTab.getView().findViewById(R.id.stat_category_list_view) != null);
        ExpandableListView categories = shopTab.getView().findViewById(R.id.stat_category_list_view);
        shadowOf(categories).clickFirstItemContainingText(group);
        clickRow(categories, row);
        // The grid is started for a result, and the request code tells which screen asked.
        return shadowOf(picker).getNextStartedActivityForResult();
    }

    /** The grid started for that request, and the result of a tap on its first product. */
    private static ShopItemsActivity tapFirstProduct(Intent intent) {
        ShopItemsActivity grid = Robolectric.buildActivity(ShopItemsActivity.class, intent).setup().get();
        RecyclerView list = grid.findViewById(R.id.shop_items_recycler_view);
        // Waits for the first row to be bound before tapping it.
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        // In this mode the tap sets the grid's result, which callers read from the grid's shadow.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return grid;
    }

    @Test
    public void tagScreenPicksAProductFromTheShop() {
        SelectUsingItemActivity select = Robolectric.buildActivity(SelectUsingItemActivity.class).setup().get();
        ShadowActivity.IntentForResult request = pickCategory(select, select.getMShopEntryFragment(), "Shoes", "Boots");
        // Request code 1 identifies the tag screen.
        assertEquals(1, request.requestCode);
        assertEquals(Constants.SHOP_MODE.SELECT, request.intent.getSerializableExtra("MODE"));

        ShopItemsActivity grid = tapFirstProduct(request.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        // The result is handed back by hand. The tag screen then sets its own result with the
        // product's id and brand.
        shadowOf(select).receiveResult(request.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        Intent picked = shadowOf(select).getResultIntent();
        assertEquals("1053", picked.getStringExtra("PRODUCT_ID"));
        assertEquals("Corvid & Co", picked.getStringExtra("NAME"));
    }

    @Test
    public void collageScreenAddsTheShopProductsImage() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The collage screen is built only once MainActivity's static view width is nonzero.
        await(() -> MainActivity.getViewWidth() > 0);
        CreateCollageLookActivity collage = Robolectric.buildActivity(CreateCollageLookActivity.class).setup().get();
        ShadowActivity.IntentForResult request = pickCategory(collage, collage.mShopEntryFragment, "Shoes", "Boots");
        assertEquals(2, request.requestCode);

        ShopItemsActivity grid = tapFirstProduct(request.intent);
        // The image path is built from base, the product id 1053 and image 0.
        assertEquals(base + "images/S_1053/0.png", shadowOf(grid).getResultIntent().getStringExtra("IMAGE_PATH"));
        shadowOf(collage).receiveResult(request.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        // The collage adds its item after a delay, so the test waits for it. The item carries the
        // product id and has the brand as its text.
        await(() -> collage.mCollageLookView.getCollageLookItemList().size() == 1);
        assertEquals("1053", collage.mCollageLookView.getCollageLookItemList().get(0).productId);
        assertEquals("Corvid & Co", collage.mCollageLookView.getCollageLookItemList().get(0).text);
    }
}
