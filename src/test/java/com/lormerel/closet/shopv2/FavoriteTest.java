/*
 * Checks the shop favorites tab against the cloud list. Three product ids are written with
 * timestamps under the signed-in user's fav node, the main screen's fourth bottom tab is opened,
 * and the grid must show all three. Removing a heart from a product's detail screen must then
 * delete that product's node and make the grid reload to two rows, each bound to its own price or
 * sold-out label.
 */
package com.lormerel.closet.shopv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.data.RemoteData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class FavoriteTest extends ShopTestCase {

    /**
     * Waits until the holder at that position exists and has text bound, since the grid fills only
     * after its load returns.
     */
    private static List<String> row(RecyclerView grid, int position) {
        await(() -> grid.findViewHolderForAdapterPosition(position) != null
                && !texts(grid.findViewHolderForAdapterPosition(position).itemView).isEmpty());
        return texts(grid.findViewHolderForAdapterPosition(position).itemView);
    }

    @Test
    public void favoritesTabShowsTheCloudListAndReloadsWhenAHeartChanges() {
        withoutBrowser();
        String uid = FirebaseAuth.getInstance().signInWithNameOrEmail("ann@example.com").getUid();
        DatabaseReference favorites = FirebaseDatabase.getInstance().getReference("u/" + uid + "/fav");
        // The ts values set the order. The detail opened from row 0 unfavorites 1005, whose ts of
        // 2000 is the largest, so rows run newest first: 2000, 1500, 1000.
        favorites.child("1023/ts").setValue(1000L);
        favorites.child("1028/ts").setValue(1500L);
        favorites.child("1005/ts").setValue(2000L);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.bottom_tab_main)).getTabAt(3).select();
        await(() -> main.findViewById(R.id.favorite_shop_item_recycler_view) != null);
        RecyclerView grid = main.findViewById(R.id.favorite_shop_item_recycler_view);
        await(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Elmstead", "Linen Top", "Sold out"), row(grid, 0));
        assertEquals(Arrays.asList("Elmstead", "Silk Blouse", "$68"), row(grid, 1));

        // Row 0's click starts the detail screen, which is then built from that intent by hand.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        SingleShopItemActivity detail = Robolectric.buildActivity(SingleShopItemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> detail.findViewById(R.id.nameText) != null && ((android.widget.TextView) detail.findViewById(R.id.nameText)).length() > 0);
        clickMenu(detail, R.id.simple_shop_item_favorite);
        // The whole 1005 node is gone, not only its ts child.
        assertNull(RemoteData.read("u/" + uid + "/fav/1005"));
        // the rows are shown again in the same holders: each gets its own price or label
        await(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Elmstead", "Silk Blouse", "$68"), row(grid, 0));
        assertEquals(Arrays.asList("Elmstead", "Oxford Shirt", "Sold out"), row(grid, 1));
    }
}
