package com.lormerel.closet.shopv2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lormerel.closet.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShopGridTest extends ShopTestCase {

    @Test
    public void categoryGridShowsTotalAndLoadsTheNextPage() {
        Intent intent = started(host -> ShopV2Helper.Companion.onSelectFirstCategoryOption(host, "Clothing"));
        ShopItemsActivity grid = Robolectric.buildActivity(ShopItemsActivity.class, intent).setup().get();
        RecyclerView list = grid.findViewById(R.id.shop_items_recycler_view);
        await(() -> list.getAdapter().getItemCount() == 50 && grid.getSupportActionBar().getSubtitle() != null);
        assertEquals("52 products", grid.getSupportActionBar().getSubtitle().toString());
        assertEquals("Clothing", grid.getTitle().toString());

        list.scrollToPosition(40);
        await(() -> list.getAdapter().getItemCount() == 52);
    }
}
