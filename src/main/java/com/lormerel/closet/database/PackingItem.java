/*
 * Stores a packing list in Realm, with its closet ids and look ids kept as JSON string arrays that
 * Gson decodes on demand. Each static helper opens the default Realm, runs one query or one
 * transaction, and closes it again. Reads return detached copies made by copyFromRealm, so callers
 * can still use them after the instance is closed. The realmGet$ and realmSet$ accessors read and
 * write the public fields directly.
 */
package com.lormerel.closet.database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PackingItem extends RealmObject {

    @PrimaryKey
    @Required
    public String packingId;

    @Required
    public String title;

    public Date fromDate;

    public Date toDate;

    @Required
    public String closetIds;

    @Required
    public String lookIds;

    @Required
    public Date addTime;

    /**
     * Decodes closetIds as a JSON array of strings, so "[\"a\",\"b\"]" gives a two-element list;
     * malformed JSON makes Gson throw instead of returning a list.
     */
    public ArrayList<String> getClosetIdList() {
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(closetIds, type);
    }

    public ArrayList<String> getLookIdList() {
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(lookIds, type);
    }

    public static List<PackingItem> getItems() {
        Realm realm = Realm.getDefaultInstance();
        // Newest first: the item with the latest addTime comes at index 0.
        RealmResults<PackingItem> packingItemList = realm.where(PackingItem.class).sort("addTime", Sort.DESCENDING).findAll();
        // Detaching is needed because managed results become unusable once realm.close() runs on
        // the next line.
        List<PackingItem> packingItems = realm.copyFromRealm(packingItemList);
        realm.close();
        return packingItems;
    }

    public static PackingItem getItemByPackingId(String packingIdStr) {
        Realm realm = Realm.getDefaultInstance();
        PackingItem packingItem = realm.where(PackingItem.class).equalTo("packingId", packingIdStr).findFirst();
        // findFirst gives null for an unknown id, and the copy is skipped in that case, so callers
        // get null back.
        if (packingItem != null)
            packingItem = realm.copyFromRealm(packingItem);
        realm.close();
        return packingItem;
    }

    public static void insertItem(PackingItem packingItem) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Upsert keyed on packingId: a row with the same id is overwritten, otherwise a new row is
        // added.
        realm.copyToRealmOrUpdate(packingItem);
        realm.commitTransaction();
        realm.close();
    }

    public static void deleteItemByPackingId(String packingIdStr) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The lookup runs inside the transaction because deleteFromRealm needs an open write; an
        // unknown id still commits an empty transaction.
        PackingItem packingItem = realm.where(PackingItem.class).equalTo("packingId", packingIdStr).findFirst();
        if (packingItem != null) {
            packingItem.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }

    public String realmGet$title() {
        return title;
    }

    public Date realmGet$fromDate() {
        return fromDate;
    }

    public Date realmGet$toDate() {
        return toDate;
    }

    public void realmSet$title(String title) {
        this.title = title;
    }

    public void realmSet$fromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void realmSet$toDate(Date toDate) {
        this.toDate = toDate;
    }

    public void realmSet$closetIds(String closetIds) {
        this.closetIds = closetIds;
    }

    public void realmSet$lookIds(String lookIds) {
        this.lookIds = lookIds;
    }

    public void realmSet$addTime(Date addTime) {
        this.addTime = addTime;
    }
}
