/*
 * Keeps a device-local Realm list of favorite product ids, each with the time it was added, and
 * mirrors it to the signed-in user's Firebase node under "u/<uid>/fav/<productId>/ts". Local reads
 * go through getItems, which returns detached copies with the newest first. Insert and delete
 * change Realm inside a transaction and, when a user is signed in, write the same change remotely.
 * mergeFavoriteShopItemEntries uploads every local entry and then calls
 * syncFavoriteShopItemEntries, whose listener reconciles Realm to the remote set each time that
 * set changes.
 */
package com.lormerel.closet.database;

import android.content.Context;
import android.util.Pair;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Realm model for one favorite; productId is the primary key, so each product appears at most
 * once.
 */
public class FavoriteItem extends RealmObject {
    @PrimaryKey
    @Required
    public String productId;
    @Required
    public Date addTime;

    public FavoriteItem() {
    }

    /**
     * Copies the results out of Realm so the list stays usable after the instance is closed; the
     * most recently added favorite comes first.
     */
    public static List<FavoriteItem> getItems() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<FavoriteItem> items = realm.where(FavoriteItem.class).sort("addTime", Sort.DESCENDING).findAll();
        List<FavoriteItem> result = realm.copyFromRealm(items);
        realm.close();
        return result;
    }

    /**
     * Product ids in the same newest-first order as getItems.
     */
    public static ArrayList<String> getProductIds() {
        List<FavoriteItem> items = getItems();
        ArrayList<String> result = new ArrayList<>();
        for (FavoriteItem item : items) {
            result.add(item.productId);
        }
        return result;
    }

    /**
     * The remote entry is removed only when a local row was found, so an id absent from Realm
     * leaves Firebase untouched; both changes happen before the commit.
     */
    public static void deleteItemByProductId(String productId) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        FavoriteItem favoriteItem = realm.where(FavoriteItem.class).equalTo("productId", productId).findFirst();
        if (favoriteItem != null) {
            favoriteItem.deleteFromRealm();
            DatabaseReference itemRef = getFirebaseUserData();
            if (itemRef != null) {
                itemRef.child("fav").child(productId).removeValue();
            }
        }

        realm.commitTransaction();
        realm.close();
    }

    public static void insertItem(String productId, Date addTime) {
        // Checked in a separate Realm instance before the transaction opens, so createObject is
        // never asked to add a primary key that already exists.
        if (isItemExisted(productId)) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        FavoriteItem favoriteItem = realm.createObject(FavoriteItem.class, productId);
        // A null addTime means the current time.
        if (addTime == null) {
            addTime = new Date();
        }
        favoriteItem.addTime = addTime;

        DatabaseReference itemRef = getFirebaseUserData();
        if (itemRef != null) {
            // The remote ts is the server's write time (ServerValue.TIMESTAMP), not addTime, so
            // the two can differ when an explicit addTime is passed.
            itemRef.child("fav").child(productId).child("ts").setValue(ServerValue.TIMESTAMP);
        }

        realm.commitTransaction();
        realm.close();
    }

    public static boolean isItemExisted(String productId) {
        Realm realm = Realm.getDefaultInstance();
        FavoriteItem favoriteShopItem = realm.where(FavoriteItem.class).equalTo("productId", productId).findFirst();
        realm.close();
        return favoriteShopItem != null;
    }

    /**
     * Returns the user's root node "u/<uid>/", or null when no one is signed in; every caller in
     * this class skips its remote work on null.
     */
    public static DatabaseReference getFirebaseUserData() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return null;
        }
        String url = "u/" + user.getUid() + "/";
        return FirebaseDatabase.getInstance().getReference(url);
    }

    /**
     * Uploads each local favorite's addTime in milliseconds, overwriting the remote ts for the
     * same ids, and then starts syncing; remote entries that are not present locally are kept, and
     * the sync later inserts them.
     */
    public static void mergeFavoriteShopItemEntries(final Context context) {
        DatabaseReference itemRef = getFirebaseUserData();
        if (itemRef != null) {
            List<FavoriteItem> items = getItems();
            for (FavoriteItem item : items) {
                itemRef.child("fav").child(item.productId).child("ts").setValue(item.addTime.getTime());
            }
        }
        syncFavoriteShopItemEntries(context);
    }

    /**
     * Registers a persistent listener on the "fav" node. It fires with the current value and again
     * on each remote change, and each call adds another listener. When no one is signed in,
     * nothing happens.
     */
    public static void syncFavoriteShopItemEntries(final Context context) {
        DatabaseReference itemRef = getFirebaseUserData();
        if (itemRef != null) {
            itemRef.child("fav").addValueEventListener(new ValueEventListener() {
                @SuppressWarnings({"rawtypes", "unchecked"})
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        // With no remote favorites the value is null. It is then treated as an
                        // empty map, so every local favorite is deleted.
                        Map<String, Object> favMap = (Map) dataSnapshot.getValue();
                        if (favMap == null) {
                            favMap = Collections.emptyMap();
                        }
                        ArrayList<Map.Entry<String, Object>> favList = new ArrayList(favMap.entrySet());

                        // Orders the entries by ts ascending, counting a non-map value as 0, so
                        // new rows are created oldest first.
                        Collections.sort(favList, new Comparator<Map.Entry<String, Object>>() {
                            @Override
                            public int compare(Map.Entry<String, Object> lhs, Map.Entry<String, Object> rhs) {
                                long lhsTs = 0;
                                if (lhs.getValue() instanceof Map) {
                                    Map slhs = (Map) lhs.getValue();
                                    lhsTs = (long) slhs.get("ts");
                                }
                                long rhsTs = 0;
                                if (rhs.getValue() instanceof Map) {
                                    Map srhs = (Map) rhs.getValue();
                                    rhsTs = (long) srhs.get("ts");
                                }
                                if (lhsTs < rhsTs) {
                                    return -1;
                                }
                                if (lhsTs > rhsTs) {
                                    return 1;
                                }
                                return 0;
                            }
                        });

                        // Example: remote {a: ts 200, b: ts 100} and local [a, c] give
                        // itemsToInsert [(b, Date(100))] and itemsToDelete [c].
                        List<String> productIds = getProductIds();
                        List<Pair<String, Date>> itemsToInsert = new ArrayList<>();
                        List<String> itemsToDelete = new ArrayList<>();
                        for (Map.Entry<String, Object> item : favList) {
                            if (!productIds.contains(item.getKey())) {
                                Map entry = (Map)item.getValue();
                                long ts = (long)entry.get("ts");
                                Date addTime = new Date(ts);
                                itemsToInsert.add(new Pair<String, Date>(item.getKey(), addTime));
                            }
                        }
                        // Local ids that are missing remotely are deleted, so the remote set wins.
                        for (String id : productIds) {
                            if (!favMap.containsKey(id)) {
                                itemsToDelete.add(id);
                            }
                        }

                        // Inserts and deletes share one transaction, so they commit together.
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        for (Pair<String, Date> item : itemsToInsert) {
                            FavoriteItem favoriteItem = realm.createObject(FavoriteItem.class, item.first);
                            favoriteItem.addTime = item.second;
                        }
                        for (String itemId : itemsToDelete) {
                            FavoriteItem favoriteItem = realm.where(FavoriteItem.class).equalTo("productId", itemId).findFirst();
                            if (favoriteItem != null) {
                                favoriteItem.deleteFromRealm();
                            }
                        }
                        realm.commitTransaction();
                        realm.close();
                    } catch (Exception e) {
                        System.out.print(e.toString());
                    }
                }

                // Cancellation is ignored.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    public void realmSet$addTime(Date addTime) {
        this.addTime = addTime;
    }
}
