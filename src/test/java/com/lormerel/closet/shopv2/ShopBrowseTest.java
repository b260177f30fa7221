/*
 * Walks the shop's browse paths and checks the intent each one starts for the item grid: its
 * title, its mode, its SHOP_GROUP and the filter inside its params. The home test opens the shop
 * from the closet tab and uses the category, brand and retailer sections. The search test submits
 * a query, then types a shorter one and reads the grouped suggestions. The saved-search test
 * writes a saved search to the user's cloud node and follows it into a grid, which must show the
 * saved name and a filled heart.
 */
package com.lormerel.closet.shopv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.lormerel.closet.data.GlobalData;
import com.lormerel.closet.data.ShopAPI;
import com.lormerel.closet.data.cache.SimpleCache;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class ShopBrowseTest extends ShopTestCase {

    @Test
    public void shopHomeOpensCategoryBrandAndRetailerGrids() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.bottom_tab_main)).getTabAt(1).select();
        idle();
        main.findViewById(R.id.add_from_shop).performClick();
        ShopV2Activity shop = Robolectric.buildActivity(ShopV2Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Fragment tags join the fragment's class name and the section title with "#", so each
        // section has its own tag to wait on.
        await(() -> shop.getSupportFragmentManager().findFragmentByTag("ShopCategoryListFragment#Category") != null);

        ExpandableListView categories = shop.findViewById(R.id.stat_category_list_view);
        // The first click expands the Shoes group, so its Boots child becomes a row that clickRow
        // can find.
        shadowOf(categories).clickFirstItemContainingText("Shoes");
        clickRow(categories, "Boots");
        Intent boots = shadowOf(shop).getNextStartedActivity();
        assertEquals("Boots", boots.getStringExtra("TITLE"));
        // A second-level category is passed as a one-entry secondCategory_in filter.
        assertEquals(Arrays.asList("Boots"), paramsOf(boots).where.secondCategory_in);
        assertEquals(Constants.SHOP_MODE.DEFAULT, boots.getSerializableExtra("MODE"));

        ListView sections = shop.findViewById(R.id.left_list);
        shadowOf(sections).clickFirstItemContainingText("Brand");
        await(() -> shop.getSupportFragmentManager().findFragmentByTag("ShopOptionListFragment#Brand") != null);
        ListView brands = shop.getSupportFragmentManager().findFragmentByTag("ShopOptionListFragment#Brand").getView().findViewById(R.id.shop_list_view);
        await(() -> brands.getAdapter() != null);
        // the catalogue spells one brand two ways: it is listed once
        assertEquals(8, brands.getAdapter().getCount());
        shadowOf(brands).clickFirstItemContainingText("Fjord");
        Intent fjord = shadowOf(shop).getNextStartedActivity();
        assertEquals(Arrays.asList("Fjord"), paramsOf(fjord).where.brand_in_ci);
        // SHOP_GROUP is 1 for a brand grid, 2 for a retailer picked from the suggestions, and -1
        // for a saved search.
        assertEquals(1, fjord.getIntExtra("SHOP_GROUP", -1));

        shadowOf(sections).clickFirstItemContainingText("Retailer");
        await(() -> shop.getSupportFragmentManager().findFragmentByTag("ShopOptionListFragment#Retailer") != null);
        ListView stores = shop.getSupportFragmentManager().findFragmentByTag("ShopOptionListFragment#Retailer").getView().findViewById(R.id.shop_list_view);
        await(() -> stores.getAdapter() != null);
        assertEquals("Harbor & Main", stores.getAdapter().getItem(0));
        shadowOf(stores).clickFirstItemContainingText("Oakline");
        Intent oakline = shadowOf(shop).getNextStartedActivity();
        assertEquals(Arrays.asList("Oakline"), paramsOf(oakline).where.store_in);
    }

    @Test
    public void searchSuggestsRecentSearchesBrandsAndStores() {
        ShopV2Activity shop = Robolectric.buildActivity(ShopV2Activity.class).setup().get();
        // The test waits for both cached lists before typing, because brand and retailer matches
        // are expected among the suggestions.
        await(() -> SimpleCache.get(shop, SimpleCache.BRAND_LIST_KEY) != null && SimpleCache.get(shop, SimpleCache.STORE_LIST_KEY) != null);
        SearchView search = shop.findViewById(R.id.searchBox);
        // Submitting "Linen " with a trailing space sends "Linen" as the search. It also becomes
        // the recent search that the suggestions below list.
        search.setQuery("Linen ", true);
        assertEquals("Linen", paramsOf(shadowOf(shop).getNextStartedActivity()).search);

        search.findViewById(android.support.v7.appcompat.R.id.search_src_text).requestFocus();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.search_suggestion_view).getVisibility());
        search.setQuery("li", false);
        ListView suggestions = shop.findViewById(R.id.search_suggestion_list);
        // Seven rows: three headers and four matches. "li" is found inside Daylight, Greyline and
        // Oakline and, ignoring case, at the start of Linen.
        await(() -> suggestions.getChildCount() == 7);
        assertEquals(Arrays.asList("Recent searches", "Linen", "Brand", "Daylight", "Greyline", "Retailer", "Oakline"), texts(suggestions));

        clickRow(suggestions, "Brand");
        // A header row starts nothing.
        assertNull(shadowOf(shop).getNextStartedActivity());
        clickRow(suggestions, "Oakline");
        Intent oakline = shadowOf(shop).getNextStartedActivity();
        assertEquals(Arrays.asList("Oakline"), paramsOf(oakline).where.store_in);
        assertEquals(2, oakline.getIntExtra("SHOP_GROUP", -1));
    }

    @Test
    public void savedSearchOpensItsGridMarkedAsSaved() {
        String uid = FirebaseAuth.getInstance().signInWithNameOrEmail("ann@example.com").getUid();
        GlobalData.SavedSearchItem saved = new GlobalData.SavedSearchItem();
        saved.name = "Purple sale";
        saved.params = new ShopAPI.ShopParams();
        saved.params.where.colors_in = Arrays.asList("purple");
        saved.params.where.discount_gt = 0f;
        saved.params.orderBy = ShopAPI.OrderBy.AddedTimeDesc;
        // The saved list is stored as a single Gson JSON string of the whole list, not as separate
        // child nodes.
        FirebaseDatabase.getInstance().getReference("u/" + uid + "/savedsearch").setValue(new Gson().toJson(Arrays.asList(saved)));

        ShopV2Activity shop = Robolectric.buildActivity(ShopV2Activity.class).setup().get();
        shadowOf((ListView) shop.findViewById(R.id.left_list)).clickFirstItemContainingText("Saved searches");
        await(() -> shop.getSupportFragmentManager().findFragmentByTag("ShopOptionListFragment#Saved searches") != null);
        ListView list = shop.getSupportFragmentManager().findFragmentByTag("ShopOptionListFragment#Saved searches").getView().findViewById(R.id.shop_list_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).clickFirstItemContainingText("Purple sale");
        Intent intent = shadowOf(shop).getNextStartedActivity();
        assertEquals(-1, intent.getIntExtra("SHOP_GROUP", 0));

        ShopItemsActivity grid = Robolectric.buildActivity(ShopItemsActivity.class, intent).setup().get();
        await(() -> grid.getSupportActionBar().getSubtitle() != null);
        // The subtitle shows the total for the saved params, 5 here, and the title is the saved
        // name.
        assertEquals("5 products", grid.getSupportActionBar().getSubtitle().toString());
        assertEquals("Purple sale", grid.getTitle().toString());
        // The filled heart marks the open search as one that is already saved.
        await(() -> iconOf(menuItem(grid, R.id.shop_items_save)) == R.drawable.ic_favorite_black);
    }
}
