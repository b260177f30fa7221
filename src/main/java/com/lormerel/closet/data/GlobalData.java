/*
 * Keeps the user's wish list and saved searches in the Firebase Realtime Database under the path
 * "u/<uid>/", and falls back to locally stored items when no user is signed in. The subscribe
 * methods attach a listener for live updates and record which reference it was attached to, so the
 * matching unsubscribe can detach it later. The get methods read once instead. Saved searches are
 * written as one Gson JSON string and parsed back by getSavedSearchItemsFromSnapshot, while
 * wish-list snapshots are turned into product ids ordered newest first.
 */
package com.lormerel.closet.data;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lormerel.closet.database.FastShopItem;
import com.lormerel.closet.database.FavoriteItem;
import com.lormerel.closet.morefragment.SignInActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalData {


    // MARK: wishlist sync related
    private static final Map<ValueEventListener, DatabaseReference> wishListRefs = new HashMap<>();
    /**
     * Maps each live saved-search listener to the "savedsearch" reference it was attached to, so
     * unsubscribing does not need to rebuild the path.
     */
    private static final Map<ValueEventListener, DatabaseReference> savedSearchRefs = new HashMap<>();

    /**
     * Builds the current user's root reference, or returns null when nobody is signed in; every
     * read and write here uses that null to choose the local or remote path.
     */
    private static DatabaseReference getFirebaseUserData() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            String userid = "u/" + user.getUid() + "/";
            return FirebaseDatabase.getInstance().getReference(userid);
        }

        return null;
    }

    /**
     * When signed in, the listener gets remote updates and the callback is never called. When
     * signed out, only the callback runs, once, with the local favorite ids.
     */
    public static void subscribeWishList(ValueEventListener listener, final LocalFetchStringListListener callback) {
        DatabaseReference db = getFirebaseUserData();
        if (db != null) {
            db.child("fav").addValueEventListener(listener);
            // Recorded after attaching so that unSubscribeWishList can detach this exact listener.
            wishListRefs.put(listener, db.child("fav"));
            return;
        }

        callback.onSuccess(FavoriteItem.getProductIds());

    }

    /**
     * The listener is removed from the reference it was attached to, even if the user signed out
     * after subscribing.
     */
    public static void unSubscribeWishList(ValueEventListener listener) {
        DatabaseReference db = wishListRefs.remove(listener);
        if (db != null && listener != null) {
            db.removeEventListener(listener);
        }
    }

    /**
     * Single read of "fav": the listener fires once when signed in; otherwise the callback gets
     * the local ids right away.
     */
    public static void getWishList(ValueEventListener listener, final LocalFetchStringListListener callback) {
        DatabaseReference db = getFirebaseUserData();
        if (db != null) {
            db.child("fav").addListenerForSingleValueEvent(listener);
            return;
        }

        callback.onSuccess(FavoriteItem.getProductIds());
    }

    public interface LocalFetchStringListListener {
        void onSuccess(ArrayList<String> items);
    }

    public interface LocalFetchFastShopItemListListener {
        void onSuccess(ArrayList<FastShopItem> items);
    }

    /**
     * Expects the "fav" node as a map keyed by product id, and returns the keys ordered by each
     * entry's "ts" value, largest first. If the value is not such a map, or another exception is
     * thrown, an empty list is returned.
     */
    public static List<String> getProductIdsFromSnapshot(DataSnapshot data) {
        try {
            Map<String, Object> objects = (Map<String, Object>) data.getValue();
            ArrayList<Map.Entry<String, Object>> entries = new ArrayList<>(objects.entrySet());
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
                    // An entry whose value is not a map, or which has no "ts" key, sorts as if its
                    // timestamp were 0, so it ends up after entries that carry one.
                    long v1 = (o1.getValue() instanceof Map) && ((Map)o1.getValue()).containsKey("ts") ? (long)((Map)o1.getValue()).get("ts") : 0;
                    long v2 = (o2.getValue() instanceof Map) && ((Map)o2.getValue()).containsKey("ts") ? (long)((Map)o2.getValue()).get("ts") : 0;

                    // Reversed order gives newest first: entries with ts 5 and 9 come out as 9
                    // then 5, and equal values keep their relative order because the sort is
                    // stable.
                    return v1 < v2 ? 1 : v1 > v2 ? -1 : 0;
                }
            });

            List<String> keys = new ArrayList<>();
            for (Map.Entry<String, Object> entry: entries) {
                keys.add(entry.getKey());
            }

            return keys;
        } catch (Exception e) {
            return new ArrayList<>(); // return empty on error
        }
    }

    //MARK: saved search related

    public static void subscribeSavedSearchList(ValueEventListener listener, final LocalFetchFastShopItemListListener callback) {
        DatabaseReference db = getFirebaseUserData();
        if (db != null) {
            db.child("savedsearch").addValueEventListener(listener);
            // Stored like the wish-list references so that unSubscribeSavedSearchList can detach
            // this listener from this same node.
            savedSearchRefs.put(listener, db.child("savedsearch"));
            return;
        }

        // Copies the local items into a fresh list before handing it to the callback.
        callback.onSuccess(new ArrayList<>(FastShopItem.getItems()));

    }

    public static void unSubscribeSavedSearchList(ValueEventListener listener) {
        DatabaseReference db = savedSearchRefs.remove(listener);
        if (db != null && listener != null) {
            db.removeEventListener(listener);
        }
    }

    public static void getSavedSearchList(ValueEventListener listener, final LocalFetchFastShopItemListListener callback) {
        DatabaseReference db = getFirebaseUserData();
        if (db != null) {
            db.child("savedsearch").addListenerForSingleValueEvent(listener);
            return;
        }

        callback.onSuccess(new ArrayList<>(FastShopItem.getItems()));
    }


    /**
     * Writes the whole list, replacing what was stored before. The optional listener gets true
     * once the write has been issued, not once it has completed, and false when no user is signed
     * in.
     */
    public static  void setSavedSearchList(Context context, final ArrayList<SavedSearchItem> items,
                                           @Nullable final FetchBooleanListener listener ) {

        signInCheckAsync(context, new FetchBooleanListener() {
            @Override
            public void onSuccess(Boolean result) {
                DatabaseReference db = getFirebaseUserData();
                if (db != null) {
                    // The list is stored as a single JSON string rather than as child nodes, which
                    // is why getSavedSearchItemsFromSnapshot parses the value's string form.
                    db.child("savedsearch").setValue(new Gson().toJson(items));
                    if (listener != null) {
                        listener.onSuccess(true);
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(false);
                    }
                }
            }
        });

    }

    /**
     * Calls the listener synchronously in both branches. When signed out, it starts SignInActivity
     * first and then reports false.
     */
    private static void signInCheckAsync(Context context, FetchBooleanListener listener) {
        // open the sign-in screen when no user is signed in
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            listener.onSuccess(true);
        } else {
            context.startActivity(new Intent(context, SignInActivity.class));
            listener.onSuccess(false);
        }
    }

    public interface FetchBooleanListener {
        void onSuccess(Boolean result);
    }

    /**
     * Turns the string stored by setSavedSearchList back into items. Any exception, such as a null
     * value, returns an empty list.
     */
    public static List<SavedSearchItem> getSavedSearchItemsFromSnapshot(DataSnapshot data) {
        try {
            Type type = new TypeToken<ArrayList<SavedSearchItem>>(){}.getType();
            List<SavedSearchItem> objects = new Gson().fromJson(data.getValue().toString(), type);
            List<SavedSearchItem> ins = new ArrayList<>();
            for (SavedSearchItem ssi: objects) {
                // Skips entries without a name or params, so a partly filled item never reaches
                // the caller.
                if (ssi.name != null && ssi.params != null) {
                    ins.add(ssi);
                }
            }
            return ins;
        } catch (Exception e) {
            return new ArrayList<>(); // return empty on error
        }
    }

    /**
     * Gson fills these fields by name from the stored JSON.
     */
    public static class SavedSearchItem {
        public String name;
        public ShopAPI.ShopParams params;
    }
}
