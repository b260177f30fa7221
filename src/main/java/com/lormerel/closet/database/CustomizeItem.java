/*
 * Stores user-editable value lists (categories, the subcategories of each category, occasions,
 * statuses) as Realm rows grouped by customizeKey. Each row has an order that ranks it within its
 * key. Each public static helper that touches the database opens the default Realm instance and
 * closes it before returning, so callers get plain Java values rather than live results.
 * getListByKey and getListWithOrderByKey sort by order, insertItem appends at the end of a key's
 * order, and reorderItem rotates orders to move one row. The rename methods delete the old row
 * and, unless the new value is null, create a replacement with the same order and addTime. In the
 * same transaction they rewrite the ClosetItem, LookItem or RandomRuleItem data that used the old
 * value.
 */
package com.lormerel.closet.database;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomizeItem extends RealmObject {
    /**
     * Primary key built by the helpers as customizeKey + "#" + customizeValue, so key
     * "subcategory#Tops" with value "Tee" gives "subcategory#Tops#Tee", and a value can exist only
     * once per key.
     */
    @PrimaryKey
    @Required
    public String entryId;
    /**
     * Either one of the CustomizeItemKey strings or, for subcategories, SUBCATEGORY_KEY + "#" +
     * the owning category value, e.g. "subcategory#Tops".
     */
    @Required
    public String customizeKey;
    @Required
    public String customizeValue;
    @Required
    public Date addTime;
    // order 0..n表示customizeKey下关联项或子项,排在第几位
    public int order;

    /**
     * Base keys; subcategory rows join SUBCATEGORY_KEY to a category value with "#" rather than
     * using it alone.
     */
    public static class CustomizeItemKey {
        public static String CATEGORY_KEY = "category";
        public static String OCCASION_KEY = "occasion";
        public static String SUBCATEGORY_KEY = "subcategory";
        public static String STATUS_KEY = "status";
    }

    /**
     * Maps each category value to its subcategory values, with one extra query per category on
     * "subcategory#" + category; a category with no subcategories maps to an empty list. Neither
     * query sorts by order, and the HashMap keeps no category order.
     */
    static public HashMap<String, List<String>> getCategoryMap() {
        Realm realm = Realm.getDefaultInstance();
        HashMap<String, List<String>> map = new HashMap<>();

        for (CustomizeItem category : realm.where(CustomizeItem.class).
                equalTo("customizeKey", CustomizeItemKey.CATEGORY_KEY).findAll()) {

            String categoryValue = category.customizeValue;
            String subKey = CustomizeItemKey.SUBCATEGORY_KEY + "#" + categoryValue;
            RealmResults<CustomizeItem> subKeyList = realm.where(CustomizeItem.class).equalTo("customizeKey", subKey).findAll();
            List<String> items = new ArrayList<>();
            for (CustomizeItem subItem : subKeyList) {
                items.add(subItem.customizeValue);
            }
            map.put(categoryValue, items);
        }
        // The values are copied into Strings before closing, because objects from a closed Realm
        // instance can no longer be read.
        realm.close();
        return map;
    }

    /**
     * Returns the key's values in ascending order; an unknown key gives an empty list.
     */
    static public List<String> getListByKey(String customizeKey) {
        Realm realm = Realm.getDefaultInstance();
        List<String> items = new ArrayList<>();
        RealmResults<CustomizeItem> realmItems = realm.where(CustomizeItem.class).
                equalTo("customizeKey", customizeKey).sort("order").findAll();
        for (CustomizeItem item : realmItems) {
            items.add(item.customizeValue);
        }
        realm.close();
        return items;
    }

    /**
     * Exposes the stored order with each value, since orders can have gaps: deleting through a
     * rename method with a null new value removes a row without renumbering the rest, so 0,1,2,3
     * can become 0,2,3.
     */
    static public List<Pair<Integer, String>> getListWithOrderByKey(String customizeKey) {
        Realm realm = Realm.getDefaultInstance();
        List<Pair<Integer, String>> items = new ArrayList<>();
        RealmResults<CustomizeItem> realmItems = realm.where(CustomizeItem.class).
                equalTo("customizeKey", customizeKey).sort("order").findAll();
        for (CustomizeItem item : realmItems) {
            items.add(new Pair<>(item.order, item.customizeValue));
        }
        realm.close();
        return items;
    }

    /**
     * Positions are indexes into the key's rows sorted by order, not order values; the move
     * rotates the existing order values among the rows between the two positions, so the set of
     * orders in use stays the same.
     */
    static public void reorderItem(String customizeKey, int fromPosition, int toPosition) {
        // Equal positions return before any Realm instance or transaction is opened.
        if (fromPosition == toPosition) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        RealmResults<CustomizeItem> realmItems = realm.where(CustomizeItem.class).
                equalTo("customizeKey", customizeKey).sort("order").findAll();
        realm.beginTransaction();
        if (fromPosition < toPosition) {
            int logicToPosition = toPosition;
            // The target row's order is read before the loop overwrites it. toPosition must be a
            // valid index for this get. Example: orders 0,1,2,3 with fromPosition 0 and toPosition
            // 2 give targetOrder 2, pass orders 1 and 0 down to the rows at positions 2 and 1, and
            // give the moved row order 2.
            int targetOrder = realmItems.get(logicToPosition).order;
            // Walks downward so each item copies its predecessor's order before that order is
            // itself replaced; the moved item's original order is the last one copied.
            for (int index = logicToPosition; index > fromPosition; index--) {
                // Skips indexes past the end of the results; the get calls at 96 and 104 still
                // need in-range positions.
                if (index < realmItems.size()) {
                    realmItems.get(index).order = realmItems.get(index - 1).order;
                }
            }
            realmItems.get(fromPosition).order = targetOrder;
        } else {
            // Moving toward the front walks upward so each row takes its successor's order before
            // that one is replaced. Example: orders 0,1,2,3 with fromPosition 3 and toPosition 1
            // give positions 1 and 2 orders 2 and 3, and the moved row order 1.
            int logicToPosition = toPosition;
            int targetOrder = realmItems.get(logicToPosition).order;
            for (int index = logicToPosition; index < fromPosition; index++) {
                if (index < realmItems.size()) {
                    realmItems.get(index).order = realmItems.get(index + 1).order;
                }
            }
            realmItems.get(fromPosition).order = targetOrder;
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Appends a value to a key; when entryId key#value already exists nothing is written, so the
     * existing row keeps its order and addTime.
     */
    static public void insertItem(String key, String value){
        Realm realm = Realm.getDefaultInstance();
        RealmResults<CustomizeItem> items = realm.where(CustomizeItem.class)
                .equalTo("customizeKey", key).sort("order").findAll();
        // One past the highest order of the key, taken from the last row of the ascending sort:
        // orders 0,2,5 give 6, and an empty key gives 0.
        int order = items.size() == 0 ? 0 : items.last().order + 1;
        String entryId = key + "#" + value;
        CustomizeItem item = realm.where(CustomizeItem.class).equalTo("entryId", entryId).findFirst();
        if (item == null) {
            realm.beginTransaction();
            CustomizeItem itemAdded = realm.createObject(CustomizeItem.class, entryId);
            itemAdded.customizeKey = key;
            itemAdded.customizeValue = value;
            itemAdded.addTime = new Date();
            itemAdded.order = order;
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Creates the entry in the caller's open transaction. When entryId is already taken,
     * createObject throws; the transaction is then cancelled and the instance closed before the
     * exception goes on, so later writes are not blocked.
     */
    private static CustomizeItem createOrRelease(Realm realm, String entryId) {
        try {
            return realm.createObject(CustomizeItem.class, entryId);
        } catch (RuntimeException e) {
            realm.cancelTransaction();
            realm.close();
            throw e;
        }
    }

    /**
     * A null newCategory deletes the category instead of renaming it. All changes are made in one
     * transaction, so they commit together.
     */
    public static void renameCategory(String oldCategory, String newCategory) {
        Realm realm = Realm.getDefaultInstance();
        String entryId = CustomizeItemKey.CATEGORY_KEY + "#" + oldCategory;
        CustomizeItem customizeItem = realm.where(CustomizeItem.class).equalTo("entryId", entryId).findFirst();
        // An unknown old category changes nothing.
        if (null == customizeItem) {
            realm.close();
            return;
        }
        realm.beginTransaction();
        if (null != newCategory) {
            String newCategoryEntryId = CustomizeItemKey.CATEGORY_KEY + "#" + newCategory;
            // The new row is created before the old one is deleted; if the new name is already
            // taken, createOrRelease rolls the transaction back before any write is kept.
            CustomizeItem copyItem = createOrRelease(realm, newCategoryEntryId);
            copyItem.customizeKey = CustomizeItemKey.CATEGORY_KEY;
            copyItem.customizeValue = newCategory;
            // Copying addTime and order keeps the renamed category in the old one's place in
            // getListByKey results.
            copyItem.addTime = customizeItem.addTime;
            copyItem.order = customizeItem.order;
        }
        customizeItem.deleteFromRealm();
        //1.查找旧种类下的子类项
        String oldSubKey = CustomizeItemKey.SUBCATEGORY_KEY + "#" + oldCategory;
        // Subcategory rows embed the category name in their key, so renaming "Tops" to "Shirts"
        // has to recreate "subcategory#Tops" rows under "subcategory#Shirts".
        RealmResults<CustomizeItem> tempList = realm.where(CustomizeItem.class).equalTo("customizeKey", oldSubKey).findAll();
        //若新的种类不为空
        if (newCategory != null) {
            String newSubKey = CustomizeItemKey.SUBCATEGORY_KEY + "#" + newCategory;
            //2.向数据库copy
            for (CustomizeItem item : tempList) {
                String newKeyEntryId = newSubKey + "#" + item.customizeValue;
                // Each copy gets entryId newSubKey + "#" + value and keeps the old row's order, so
                // the subcategory list keeps its sequence.
                CustomizeItem customizeItem1 = realm.createObject(CustomizeItem.class, newKeyEntryId);
                customizeItem1.customizeKey = newSubKey;
                customizeItem1.customizeValue = item.customizeValue;
                customizeItem1.addTime = item.addTime;
                customizeItem1.order = item.order;
            }
        }
        //3.删除旧的种类项
        tempList.deleteAllFromRealm();
        //4.修改衣服
        RealmResults<ClosetItem> tempList2 = realm.where(ClosetItem.class).findAll();
        for (ClosetItem closetItem : tempList2) {
            if (closetItem.category.equals(oldCategory)) {
                if (newCategory != null) {
                    closetItem.category = newCategory;
                } else {
                    // When the category is deleted the subcategory is cleared too, because it
                    // belonged to the removed category.
                    closetItem.category = "";
                    closetItem.subcategory = "";
                }
            }
        }

        //5.RandomRuleItem修改
        RealmResults<RandomRuleItem> tempList3 = realm.where(RandomRuleItem.class).findAll();
        Type type = new TypeToken<List<RandomRuleItem.RuleItem>>() {
        }.getType();
        for (RandomRuleItem randomRuleItem : tempList3) {
            // A rule's items are stored as one JSON array string; it is decoded, changed in
            // memory, then encoded back.
            List<RandomRuleItem.RuleItem> ruleItemList = new Gson().fromJson(randomRuleItem.ruleItems, type);
            // The loop walks a copy of the list, so removing entries from ruleItemList does not
            // disturb the iteration.
            for (RandomRuleItem.RuleItem ruleItem : new ArrayList<>(ruleItemList)) {
                if (ruleItem.category.equals(oldCategory)) {
                    if (null != newCategory) {
                        ruleItem.category = newCategory;
                    } else {
                        ruleItemList.remove(ruleItem);
                    }
                }
            }

            // A rule whose items were all removed is deleted rather than kept with an empty array.
            if (ruleItemList.size() > 0) {
                randomRuleItem.ruleItems = new Gson().toJson(ruleItemList);
            } else {
                randomRuleItem.deleteFromRealm();
            }
        }

        realm.commitTransaction();
        realm.close();
    }

    /**
     * Renames or deletes (null newSubCategory) one subcategory of category. ClosetItems and rules
     * are matched on category and subcategory, so a same-named subcategory under another category
     * is left as it is.
     */
    public static void renameSubCategory(String category, String oldSubCategory, String newSubCategory) {
        Realm realm = Realm.getDefaultInstance();

        // Subcategory entryIds carry both levels, e.g. "subcategory#Tops#Tee".
        String entryId = CustomizeItemKey.SUBCATEGORY_KEY + "#" + category + "#" + oldSubCategory;
        CustomizeItem customizeItem = realm.where(CustomizeItem.class).equalTo("entryId", entryId).findFirst();
        if (null == customizeItem) {
            realm.close();
            return;
        }

        realm.beginTransaction();
        if (null != newSubCategory) {
            String newSubCategoryEntryId = CustomizeItemKey.SUBCATEGORY_KEY + "#" + category + "#" + newSubCategory;
            CustomizeItem copyItem = createOrRelease(realm, newSubCategoryEntryId);
            // The replacement stays under the same per-category key; only the value changes.
            copyItem.customizeKey = CustomizeItemKey.SUBCATEGORY_KEY + "#" + category;
            copyItem.customizeValue = newSubCategory;
            copyItem.addTime = customizeItem.addTime;
            copyItem.order = customizeItem.order;
        }
        customizeItem.deleteFromRealm();

        RealmResults<ClosetItem> tempList2 = realm.where(ClosetItem.class).findAll();
        for (ClosetItem closetItem : tempList2) {
            if (category.equals(closetItem.category) && null != closetItem.subcategory && closetItem.subcategory.equals(oldSubCategory)) {
                if (null != newSubCategory) {
                    closetItem.subcategory = newSubCategory;
                } else {
                    // Deleting a subcategory clears only the item's subcategory; its category is
                    // kept.
                    closetItem.subcategory = "";
                }
            }
        }
        //5.RandomRuleItem修改
        RealmResults<RandomRuleItem> tempList3 = realm.where(RandomRuleItem.class).findAll();
        Type type = new TypeToken<List<RandomRuleItem.RuleItem>>() {
        }.getType();
        for (RandomRuleItem randomRuleItem : tempList3) {
            List<RandomRuleItem.RuleItem> ruleItemList = new Gson().fromJson(randomRuleItem.ruleItems, type);
            for (RandomRuleItem.RuleItem ruleItem : new ArrayList<>(ruleItemList)) {
                if (category.equals(ruleItem.category) && null!= ruleItem.subcategory && ruleItem.subcategory.equals(oldSubCategory)) {
                    if (null != newSubCategory) {
                        ruleItem.subcategory = newSubCategory;
                    } else {
                        ruleItemList.remove(ruleItem);
                    }
                }
            }
            // As in renameCategory, a rule left with no items is deleted.
            if (ruleItemList.size() > 0) {
                randomRuleItem.ruleItems = new Gson().toJson(ruleItemList);
            } else {
                randomRuleItem.deleteFromRealm();
            }
        }
        realm.commitTransaction();
        realm.close();
    }


    /**
     * A null newOccasion deletes the occasion. LookItem.occasion holds several occasion values
     * joined by commas, so each value is matched on its own.
     */
    public static void renameOccasion(String oldOccasion, String newOccasion) {
        Realm realm = Realm.getDefaultInstance();

        String entryId = CustomizeItemKey.OCCASION_KEY + "#" + oldOccasion;
        CustomizeItem customizeItem = realm.where(CustomizeItem.class).equalTo("entryId", entryId).findFirst();
        if (null == customizeItem) {
            realm.close();
            return;
        }

        realm.beginTransaction();
        if (null != newOccasion) {
            String newOccasionEntryId = CustomizeItemKey.OCCASION_KEY + "#" + newOccasion;
            CustomizeItem copyItem = createOrRelease(realm, newOccasionEntryId);
            copyItem.customizeKey = CustomizeItemKey.OCCASION_KEY;
            copyItem.customizeValue = newOccasion;
            copyItem.addTime = customizeItem.addTime;
            copyItem.order = customizeItem.order;
        }
        customizeItem.deleteFromRealm();

        RealmResults<LookItem> lookItems = realm.where(LookItem.class).findAll();
        for (LookItem item : lookItems) {
            // contains is a substring test and only narrows the candidates ("Work" also matches
            // "Workout"); the exact comparison on the split parts decides, so "Workout" is left
            // unchanged.
            if(item.occasion.contains(oldOccasion)) {
                String[] components = TextUtils.split(item.occasion, ",");
                List<String> occasions = new ArrayList<>();
                for (String component : components) {
                    // The matching part is replaced or, on delete, dropped: renaming "Work" in
                    // "Work,Party" gives "Office,Party", and deleting it gives "Party".
                    if (component.equals(oldOccasion)) {
                        if (null != newOccasion) {
                            occasions.add(newOccasion);
                        }
                    } else {
                        occasions.add(component);
                    }
                }
                item.occasion = TextUtils.join(",", occasions);
            }

        }

        realm.commitTransaction();
        realm.close();
    }

    /**
     * ClosetItem.status holds one value, so a match is replaced whole, or set to "" when newStatus
     * is null.
     */
    public static void renameStatus(String oldStatus, String newStatus) {
        Realm realm = Realm.getDefaultInstance();

        String entryId = CustomizeItemKey.STATUS_KEY + "#" + oldStatus;
        CustomizeItem customizeItem = realm.where(CustomizeItem.class).equalTo("entryId", entryId).findFirst();
        if (null == customizeItem) {
            realm.close();
            return;
        }

        realm.beginTransaction();
        if (null != newStatus) {
            String newStatusEntryId = CustomizeItemKey.STATUS_KEY + "#" + newStatus;
            CustomizeItem copyItem = createOrRelease(realm, newStatusEntryId);
            copyItem.customizeKey = CustomizeItemKey.STATUS_KEY;
            copyItem.customizeValue = newStatus;
            copyItem.addTime = customizeItem.addTime;
            copyItem.order = customizeItem.order;
        }
        customizeItem.deleteFromRealm();

        RealmResults<ClosetItem> lookItems = realm.where(ClosetItem.class).findAll();
        for (ClosetItem item : lookItems) {
            if(item.status.equals(oldStatus)) {
                if (null != newStatus) {
                    item.status = newStatus;
                } else {
                    item.status = "";
                }
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Each of these setters assigns its field directly; entryId has none and is set only through
     * createObject.
     */
    public void realmSet$customizeKey(String customizeKey) {
        this.customizeKey = customizeKey;
    }

    public void realmSet$customizeValue(String customizeValue) {
        this.customizeValue = customizeValue;
    }

    public void realmSet$order(int order) {
        this.order = order;
    }

    public void realmSet$addTime(Date addTime) {
        this.addTime = addTime;
    }
}
