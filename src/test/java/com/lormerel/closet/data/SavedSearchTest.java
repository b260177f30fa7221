/*
 * Tests saved searches through the GlobalData calls the shop screens make. Signed in,
 * setSavedSearchList writes the whole list as one JSON string under the user's savedsearch node.
 * The subscription's listener then receives it parsed back. The one-shot read drops malformed
 * entries. Signed out, the set call answers false and starts SignInActivity, and the read falls
 * back to local FastShopItem rows. The three listener fields collect what each callback delivers,
 * for the assertions.
 */
package com.lormerel.closet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.database.FastShopItem;
import com.lormerel.closet.database.FastShopItem.FilterGroupEnum;
import com.lormerel.closet.morefragment.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Saved searches through GlobalData's calls as ShopItemsActivity and ShopOptionListFragment make them. */
public class SavedSearchTest extends AppTestCase {
    /**
     * Each Boolean passed to the set call's callback, in arrival order.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Replaced on every snapshot, so it holds the latest parsed list.
     */
    private final List<GlobalData.SavedSearchItem> remote = new ArrayList<>();
    /**
     * Appended to and never cleared: it collects every local row name delivered.
     */
    private final List<String> local = new ArrayList<>();

    private final ValueEventListener remoteListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Cleared first so a repeated delivery does not pile up duplicates.
            remote.clear();
            remote.addAll(GlobalData.getSavedSearchItemsFromSnapshot(snapshot));
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    private final GlobalData.LocalFetchFastShopItemListListener localListener = new GlobalData.LocalFetchFastShopItemListListener() {
        @Override
        public void onSuccess(ArrayList<FastShopItem> items) {
            for (FastShopItem item : items) {
                local.add(item.fastName);
            }
        }
    };

    private final GlobalData.FetchBooleanListener resultListener = new GlobalData.FetchBooleanListener() {
        @Override
        public void onSuccess(Boolean result) {
            results.add(result);
        }
    };

    /**
     * Fills search, a brand filter and an order, so the later params equality compares more than
     * the search text.
     */
    private static GlobalData.SavedSearchItem saved(String name, String search) {
        GlobalData.SavedSearchItem item = new GlobalData.SavedSearchItem();
        item.name = name;
        item.params = new ShopAPI.ShopParams();
        item.params.search = search;
        item.params.where.brand_in_ci = Arrays.asList("acme");
        item.params.orderBy = ShopAPI.OrderBy.AddedTimeDesc;
        return item;
    }

    @Test
    public void signedInWritesOneJsonStringAndReadsItBack() {
        startStore();
        // Plain activity used as the context of the set call, so an intent it starts can be read
        // from its shadow.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String uid = RemoteData.signIn("ann");
        // ShopOptionListFragment's subscription
        GlobalData.subscribeSavedSearchList(remoteListener, localListener);
        idle();
        // Nothing is stored yet, so the first delivery is an empty list.
        assertEquals(0, remote.size());

        ArrayList<GlobalData.SavedSearchItem> list = new ArrayList<>(Arrays.asList(saved("Red", "red dress"), saved("Blue", "blue")));
        GlobalData.setSavedSearchList(screen, list, resultListener);
        idle();
        assertEquals(Collections.<Object>singletonList(true), results);
        Object stored = RemoteData.read("u/" + uid + "/savedsearch");
        // A single string starting "[{", not a tree of child nodes.
        assertTrue("one JSON string: " + stored, stored instanceof String && ((String) stored).startsWith("[{"));
        // The subscription delivers the write back with both entries in the order they were saved.
        assertEquals(2, remote.size());
        assertEquals("Red", remote.get(0).name);
        assertTrue(remote.get(0).params.equals(list.get(0).params));

        // ShopItemsActivity's one-shot read; entries without a name or params are dropped
        RemoteData.write("u/" + uid + "/savedsearch", "[{\"name\":\"Kept\",\"params\":{\"search\":\"x\"}},{\"name\":\"NoParams\"},{\"params\":{}}]");
        remote.clear();
        GlobalData.getSavedSearchList(remoteListener, localListener);
        idle();
        // Of the three entries only Kept has both a name and params.
        assertEquals(1, remote.size());
        assertEquals("x", remote.get(0).params.search);
        // While signed in, the local listener is never called.
        assertEquals(0, local.size());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signedOutSetAsksForSignInAndReadsFallBackToLocalRows() {
        startStore();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FastShopItem.insertItem(FilterGroupEnum.KEYWORD, "linen", "linen");

        GlobalData.setSavedSearchList(screen, new ArrayList<>(Collections.singletonList(saved("Red", "red"))), resultListener);
        // The false arrives without idling the looper, and nothing gets written under u.
        assertEquals(Collections.<Object>singletonList(false), results);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertNull(RemoteData.read("u"));

        GlobalData.getSavedSearchList(remoteListener, localListener);
        idle();
        // Signed out, the read delivers the local keyword row's name and the remote listener stays
        // silent.
        assertEquals(Arrays.asList("linen"), local);
        assertEquals(0, remote.size());
    }
}
