/*
 * Saves shopping filter shortcuts as Realm rows whose primary key joins the filter group, name and
 * value, so each combination is stored once. getItems and getItemsByKeyWord return copies made
 * with copyFromRealm, oldest first, which remain readable after the instance is closed. Every
 * method opens the default Realm instance and closes it itself. insertItem checks for an existing
 * row with isItemExisted before writing.
 */
package com.lormerel.closet.database;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.List;

public class FastShopItem extends RealmObject {
    /**
     * For example, filterGroup 2, fastName "A" and fastValue "B" give "2#A#B".
     */
    @PrimaryKey
    @Required
    public String entryid; //filterGroup#fastName#fastValue

    public int filterGroup;

    /**
     * Int codes stored in filterGroup, which also leads the entryid string.
     */
    public static class FilterGroupEnum {
        public static int CATEGORY = 0;
        public static int BRAND = 1;
        public static int RETAILER = 2;
        public static int KEYWORD = 3;
    }


    @Required
    public String fastName;
    @Required
    public String fastValue;
    @Required
    public Date addTime;

    static public List<FastShopItem> getItems() {
        Realm realm = Realm.getDefaultInstance();
        List<FastShopItem> items = realm.copyFromRealm(
                realm.where(FastShopItem.class)
                        .sort("addTime", Sort.ASCENDING).findAll());
        realm.close();
        return items;
    }

    /**
     * Realm's contains is a case-sensitive substring match on fastName.
     */
    public static List<FastShopItem> getItemsByKeyWord(String keyword) {
        Realm realm = Realm.getDefaultInstance();
        List<FastShopItem> fastShopItems = realm.copyFromRealm(realm.where(FastShopItem.class)
                .contains("fastName", keyword)
                .sort("addTime", Sort.ASCENDING).findAll());
        realm.close();
        return fastShopItems;
    }

    /**
     * Only the null test is used after closing; no field of the found object is read.
     */
    public static boolean isItemExisted(String entryid) {
        Realm realm = Realm.getDefaultInstance();
        FastShopItem item = realm.where(FastShopItem.class).equalTo("entryid", entryid).findFirst();
        realm.close();
        return item != null;
    }

    public static void deleteItem(String entryid) {
        Realm realm = Realm.getDefaultInstance();
        // The transaction opens even when no row matches, so an unknown id commits an empty
        // transaction.
        realm.beginTransaction();
        FastShopItem itemInDB = realm.where(FastShopItem.class).equalTo("entryid", entryid).findFirst();
        if (itemInDB != null) {
            itemInDB.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }

    public static void insertItem(int filterGroup, String fastName, String fastValue) {
        // The int group is written in decimal at the front of the key, matching the format
        // isItemExisted and deleteItem look up.
        String entryid = filterGroup + "#" +fastName + "#" + fastValue;
        if (isItemExisted(entryid)) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        FastShopItem newItem = realm.createObject(FastShopItem.class, entryid);
        newItem.filterGroup = filterGroup;
        newItem.fastName = fastName;
        newItem.fastValue = fastValue;
        newItem.addTime = new Date();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Each of these setters assigns its field directly; entryid has none and is set only through
     * createObject.
     */
    public void realmSet$filterGroup(int filterGroup) {
        this.filterGroup = filterGroup;
    }

    public void realmSet$fastName(String fastName) {
        this.fastName = fastName;
    }

    public void realmSet$fastValue(String fastValue) {
        this.fastValue = fastValue;
    }

    public void realmSet$addTime(Date addTime) {
        this.addTime = addTime;
    }
}
