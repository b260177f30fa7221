package com.lormerel.closet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.database.FavoriteItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The sync rules of FavoriteItem and GlobalData's wishlist. */
public class FavoritesSyncTest extends AppTestCase {

    private static Map<String, Object> fav(long ts) {
        return Collections.<String, Object>singletonMap("ts", ts);
    }

    @Test
    public void appStartSyncAddsRemoteOnlyAndRemovesLocalOnly() {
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

        // the app's start (MainActivity) begins the sync
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(Arrays.asList("remoteOnly", "both"), FavoriteItem.getProductIds());
        assertEquals(5000, FavoriteItem.getItems().get(0).addTime.getTime());

        // later changes from another device come down through the same listener
        RemoteData.write(favPath + "/later/ts", 9000L);
        RemoteData.write(favPath + "/both", null);
        idle();
        assertEquals(Arrays.asList("later", "remoteOnly"), FavoriteItem.getProductIds());

        // the last favorite removed elsewhere empties the local list too
        RemoteData.write(favPath, null);
        idle();
        assertEquals(Collections.emptyList(), FavoriteItem.getProductIds());
    }
}
