package com.lormerel.closet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.R;
import com.lormerel.closet.database.FavoriteItem;
import com.lormerel.closet.shopv2.SingleShopItemActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Favourites: the heart while signed in, and the sync rules of FavoriteItem and GlobalData's wishlist. */
public class FavoritesSyncTest extends AppTestCase {

    static String product(String id) {
        ShopAPI.ShopProduct p = new ShopAPI.ShopProduct();
        p.id = id;
        p.name = "Linen shirt";
        p.brand = "Acme";
        p.store = "Shop";
        p.priceLabel = "$20";
        p.salePriceLabel = "";
        p.status = "A";
        p.description = "Soft linen.";
        p.rawColors = "";
        p.rawSizes = "";
        p.images = new ArrayList<>();
        p.clickUrl = "http://127.0.0.1:9/item/" + id;
        return p.toString();
    }

    @Test
    public void heartWhileSignedInReachesUserFavNode() {
        startStore();
        String uid = RemoteData.signIn("ann@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        // as ShopItemRecyclerViewAdapter opens a product
        Intent intent = new Intent(context(), SingleShopItemActivity.class).putExtra("PRODUCT_OBJECT", product("P42"));
        SingleShopItemActivity screen = Robolectric.buildActivity(SingleShopItemActivity.class, intent).setup().get();
        long before = System.currentTimeMillis();

        shadowOf(screen).clickMenuItem(R.id.simple_shop_item_favorite);
        idle();

        assertTrue(FavoriteItem.isItemExisted("P42"));
        Object ts = RemoteData.read("u/" + uid + "/fav/P42/ts");
        assertTrue("server timestamp as Long: " + ts, ts instanceof Long && (Long) ts >= before);

        shadowOf(screen).clickMenuItem(R.id.simple_shop_item_favorite);
        idle();
        assertEquals(false, FavoriteItem.isItemExisted("P42"));
        assertNull(RemoteData.read("u/" + uid + "/fav"));
    }

    private static Map<String, Object> fav(long ts) {
        return Collections.<String, Object>singletonMap("ts", ts);
    }

    @Test
    public void syncAddsRemoteOnlyAndRemovesLocalOnly() {
        startStore();
        // made while signed out: only local
        FavoriteItem.insertItem("localOnly", new Date(1000));
        FavoriteItem.insertItem("both", new Date(2000));
        assertNull(RemoteData.read("u"));
        // signed out, the wishlist read gives the local ids (newest first)
        final List<String> local = new ArrayList<>();
        GlobalData.getWishList(null, new GlobalData.LocalFetchStringListListener() {
            @Override
            public void onSuccess(ArrayList<String> items) {
                local.addAll(items);
            }
        });
        assertEquals(Arrays.asList("both", "localOnly"), local);

        String uid = RemoteData.signIn("ann");
        String favPath = "u/" + uid + "/fav";
        Map<String, Object> remote = new HashMap<>();
        remote.put("both", fav(2000));
        remote.put("remoteOnly", fav(5000));
        RemoteData.write(favPath, remote);

        // as MainActivity starts it
        FavoriteItem.syncFavoriteShopItemEntries(context());
        idle();
        assertEquals(Arrays.asList("remoteOnly", "both"), FavoriteItem.getProductIds());
        assertEquals(5000, FavoriteItem.getItems().get(0).addTime.getTime());

        // later changes from another device come down through the same listener
        RemoteData.write(favPath + "/later/ts", 9000L);
        RemoteData.write(favPath + "/both", null);
        idle();
        assertEquals(Arrays.asList("later", "remoteOnly"), FavoriteItem.getProductIds());

        // the wishlist read (FavoriteFragment) lists the remote ids newest first
        final List<String> ids = new ArrayList<>();
        GlobalData.getWishList(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ids.addAll(GlobalData.getProductIdsFromSnapshot(snapshot));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        }, null);
        idle();
        assertEquals(Arrays.asList("later", "remoteOnly"), ids);
    }
}
