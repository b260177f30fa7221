/*
 * Stores saved looks in Realm and answers queries over them: filtering by occasion and season,
 * lookup by id or by the closet items a look uses, and counts of seasons, occasions and item
 * usage. A look keeps its closet item ids as a JSON string array in itemIDs and its seasons and
 * occasions as comma-separated strings. Its child items are JSON in items, and their shape depends
 * on type. Each static method opens the default Realm, copies out any model objects it returns
 * with copyFromRealm, and closes the instance. Deleting a look also removes its calendar entries
 * and removes its id from every packing item.
 */
package com.lormerel.closet.database;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lormerel.closet.R;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LookItem extends RealmObject {
    /**
     * Values of type: TAG_TYPE makes items a JSON list read by getTagChildItems, and COMBINE_TYPE
     * makes it a JSON map read by getCombineChildItems. A new object's type defaults to 0, which
     * is COMBINE_TYPE.
     */
    public static int TAG_TYPE = 1;
    public static int COMBINE_TYPE = 0;

    @PrimaryKey
    @Required
    public String lookId;
    /**
     * JSON array of closet ids, such as ["12","34"], parsed by getUsedClosetIdList.
     */
    @Required
    public String itemIDs;
    @Required
    public String items;
    @Required
    public String imagepath;
    /**
     * Comma-separated season names; occasion uses the same form.
     */
    @Required
    public String season;
    @Required
    public String occasion;
    @Required
    public String note;
    @Required
    public Date addTime;
    public int type;

    public LookItem() {
    }

    /**
     * Number of stored looks, narrowed from long to int.
     */
    public static int getSize() {
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(LookItem.class).count();
        realm.close();
        return (int)count;
    }

    /**
     * Each non-empty filter list narrows the previous results, so occasion and season combine with
     * AND while the values within one list combine with OR. An empty or null list applies no
     * filter. Results come newest first.
     */
    public static List<LookItem> filterItems(LookParams params) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<LookItem> items = realm.where(LookItem.class).findAll();

        if (params.occasion != null && params.occasion.size() > 0) {
            RealmQuery<LookItem> query = items.where().beginGroup();
            for (int i = 0; i < params.occasion.size(); ++i) {
                String occasion = params.occasion.get(i);
                // The four tests match one whole element of the comma-separated list. For "Work":
                // ",Work," matches "Party,Work,Gym", "Work," matches a leading element, ",Work"
                // matches a trailing one, and equality matches a single element.
                query = query.contains("occasion", "," + occasion + ",")
                        .or().beginsWith("occasion", occasion + ",")
                        .or().endsWith("occasion", "," + occasion)
                        .or().equalTo("occasion", occasion);
                // or() is placed only between values and never after the last, so the group ends
                // with a condition.
                if (i + 1 < params.occasion.size()) {
                    query = query.or();
                }
            }
            items = query.endGroup().findAll();
        }

        if (params.season != null && params.season.size() > 0) {
            RealmQuery<LookItem> query = items.where().beginGroup();
            for (int i = 0; i < params.season.size(); ++i) {
                String season = params.season.get(i);
                // Season uses a plain substring test on the stored string.
                query = query.contains("season", season);
                if (i + 1 < params.season.size()) {
                    query = query.or();
                }

            }
            items = query.endGroup().findAll();
        }

        items = items.sort("addTime", Sort.DESCENDING);
        List<LookItem> result = realm.copyFromRealm(items);
        realm.close();
        return result;
    }

    /**
     * Returns a detached copy, or null when no look has this id.
     */
    public static LookItem getItemById(String lookId) {
        Realm realm = Realm.getDefaultInstance();
        LookItem item = realm.where(LookItem.class).equalTo("lookId", lookId).findFirst();
        if (item != null) {
            item = realm.copyFromRealm(item);
        }
        realm.close();
        return item;
    }

    /**
     * Replaces any stored look with the same lookId; otherwise adds it.
     */
    public static void insertItem(LookItem item) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(item);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * The look, its calendar entries and its packing references change in one transaction. When no
     * look matches, nothing else is touched.
     */
    public static void deleteItemById(String lookId) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        LookItem look = realm.where(LookItem.class).equalTo("lookId", lookId).findFirst();
        if (look != null) {
            look.deleteFromRealm();

            // delete calendar look
            realm.where(CalendarLook.class).equalTo("lookId", lookId).findAll().deleteAllFromRealm();

            // delete on packing look
            RealmResults<PackingItem> packingItems = realm.where(PackingItem.class).findAll();
            for (PackingItem packingItem : packingItems) {
                // The list without this id is serialized again with Gson and stored back in
                // lookIds; List.remove drops only the first occurrence.
                if (packingItem.getLookIdList().contains(lookId)) {
                    List<String> lookIdList = packingItem.getLookIdList();
                    lookIdList.remove(lookId);
                    packingItem.lookIds = new Gson().toJson(lookIdList);
                }
            }

        }

        realm.commitTransaction();
        realm.close();
    }

    /**
     * Returns the looks that use any of the given closet ids. An empty list returns at once,
     * without opening Realm.
     */
    public static List<LookItem> getLookItemWithClosetIds(List<String> ids) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }

        Realm realm = Realm.getDefaultInstance();
        RealmResults<LookItem> items = realm.where(LookItem.class).findAll();
        RealmQuery<LookItem> subquery = items.where().beginGroup();
        for (int i = 0; i < ids.size(); ++i) {
            String closetId = ids.get(i);
            // itemIDs is a JSON array of strings, so the quoted id matches one whole element:
            // "12" does not match inside "123".
            subquery = subquery.contains("itemIDs", "\"" + closetId + "\"");
            if (i + 1 < ids.size()) {
                subquery.or();
            }
        }
        items = subquery.endGroup().findAll();
        List<LookItem> lookItems = realm.copyFromRealm(items);
        realm.close();
        return lookItems;
    }

    /**
     * Single-id form; the surrounding quotes make it match a whole element.
     */
    public static List<LookItem> getLookItemWithClosetId(String id) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<LookItem> items = realm.where(LookItem.class).contains("itemIDs", "\"" + id + "\"").findAll();
        List<LookItem> lookItems = realm.copyFromRealm(items);
        realm.close();
        return lookItems;
    }

    /**
     * One string per look: its closet ids sorted and comma-joined, so the order in itemIDs does
     * not matter. ["b","a"] gives "a,b", and two looks using the same items give equal strings.
     */
    public static List<String> getAllClosetIdsList() {
        Realm realm = Realm.getDefaultInstance();
        List<String> closetIdsList = new ArrayList<>();

        RealmResults<LookItem> look_list = realm.where(LookItem.class).findAll();
        for (LookItem item : look_list) {
            List<String> id_list = item.getUsedClosetIdList();
            Collections.sort(id_list);
            closetIdsList.add(TextUtils.join(",", id_list));
        }

        realm.close();
        return closetIdsList;
    }

    /**
     * Every season in the R.array.Season resource starts at 0, so unused seasons still appear, and
     * names not in it are added when they are met. A look with "Spring,Summer" adds 1 to each.
     */
    public static HashMap<String, Integer> getSeasonCount(Context context) {
        Realm realm = Realm.getDefaultInstance();
        String seasons[] = context.getResources().getStringArray(R.array.Season);
        HashMap<String, Integer> seasonCount = new HashMap<>();
        for (String season: seasons) {
            seasonCount.put(season, 0);
        }

        RealmResults<LookItem> items = realm.where(LookItem.class).findAll();
        for (LookItem item : items) {
            if (!item.season.isEmpty()) {
                String[] seasonSplit = TextUtils.split(item.season, ",");
                for (String season: seasonSplit) {
                    if (!seasonCount.containsKey(season)) {
                        seasonCount.put(season, 0);
                    }
                    seasonCount.put(season, seasonCount.get(season) + 1);
                }
            }
        }
        realm.close();
        return seasonCount;
    }

    /**
     * Counts the same way as getSeasonCount, seeded from the customizable occasion list.
     */
    public static HashMap<String, Integer> getOccasionCount() {
        Realm realm = Realm.getDefaultInstance();
        List<String> occasionList = CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.OCCASION_KEY);
        HashMap<String, Integer> occasionCount = new HashMap<>();
        for (String occasion: occasionList) {
            occasionCount.put(occasion, 0);
        }

        RealmResults<LookItem> items = realm.where(LookItem.class).findAll();
        for (LookItem item : items) {
            if (!item.occasion.isEmpty()) {
                String[] occasionSplit = TextUtils.split(item.occasion, ",");
                for (String occasion: occasionSplit) {
                    if (!occasionCount.containsKey(occasion)) {
                        occasionCount.put(occasion, 0);
                    }
                    occasionCount.put(occasion, occasionCount.get(occasion) + 1);
                }
            }
        }
        realm.close();
        return occasionCount;
    }

    /**
     * Maps each closet id to the number of looks that list it; an id repeated within one look
     * counts each time. Looks with null itemIDs are skipped.
     */
    public static HashMap<String, Integer> getItemUsageCount() {
        Realm realm = Realm.getDefaultInstance();
        HashMap<String, Integer> itemCount = new HashMap<>();

        RealmResults<LookItem> items = realm.where(LookItem.class).findAll();
        for (LookItem item : items) {
            if (item.itemIDs == null) {
                continue;
            }
            List<String> closetIdList = item.getUsedClosetIdList();
            for (String id : closetIdList) {
                if (!itemCount.containsKey(id)) {
                    itemCount.put(id, 0);
                }
                itemCount.put(id, itemCount.get(id) + 1);
            }
        }
        realm.close();
        return itemCount;
    }

    /**
     * Every closet item id that has no entry in the usage counts. The counts are gathered before
     * this method opens its own Realm instance.
     */
    public static List<String> getUnusedItemList() {
        HashMap<String, Integer> usedItemCount = getItemUsageCount();

        List<String> unusedItems = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        RealmResults<ClosetItem> closetItems = realm.where(ClosetItem.class).findAll();
        for (ClosetItem closetItem : closetItems) {
            unusedItems.add(closetItem.closetId);
        }

        for (String usedItemId : usedItemCount.keySet()) {
            if (unusedItems.contains(usedItemId)) {
                // remove(Object) drops only the first matching id.
                unusedItems.remove(usedItemId);
            }
        }

        realm.close();
        return unusedItems;
    }

    /**
     * A null itemIDs makes Gson return null.
     */
    public List<String> getUsedClosetIdList() {
        Type list = new TypeToken<List<String>>() {}.getType();
        return new Gson().fromJson(itemIDs, list);
    }

    /**
     * Reads items as a map only for COMBINE_TYPE; any other type gives an empty map.
     */
    public HashMap<String, CombineLookChildItem> getCombineChildItems() {
        if (type == COMBINE_TYPE) {
            Type hashMap = new TypeToken<HashMap<String, CombineLookChildItem>>() {
            }.getType();
            return new Gson().fromJson(items, hashMap);
        }
        return new HashMap<>();
    }

    /**
     * Reads items as a list only for TAG_TYPE; any other type gives an empty list.
     */
    public ArrayList<TagLookChildItem> getTagChildItems() {
        if (type == TAG_TYPE) {
            Type arrayList = new TypeToken<ArrayList<TagLookChildItem>>() {
            }.getType();
            return new GsonBuilder().serializeNulls().create().fromJson(items, arrayList);
        }
        return new ArrayList<>();
    }

    /**
     * Adds the price of each listed closet item, loading the items by id one at a time; a null
     * itemIDs gives 0.
     */
    public double getSumValue() {
        double sum = 0;
        if (itemIDs != null) {
            List<String> closetIdList = getUsedClosetIdList();
            for (String id : closetIdList) {
                ClosetItem item = ClosetItem.getItemById(id);
                sum += item.price;
            }
        }
        return sum;
    }

    public String realmGet$lookId() {
        return lookId;
    }

    public String realmGet$imagepath() {
        return imagepath;
    }

    public int realmGet$type() {
        return type;
    }

    public String realmGet$note() {
        return note;
    }

    public String realmGet$occasion() {
        return occasion;
    }

    public String realmGet$season() {
        return season;
    }

    public void realmSet$lookId(String lookId) {
        this.lookId = lookId;
    }

    public void realmSet$imagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    public void realmSet$itemIDs(String itemIDs) {
        this.itemIDs = itemIDs;
    }

    public void realmSet$items(String items) {
        this.items = items;
    }

    public void realmSet$occasion(String occasion) {
        this.occasion = occasion;
    }

    public void realmSet$season(String season) {
        this.season = season;
    }

    public void realmSet$note(String note) {
        this.note = note;
    }

    public void realmSet$addTime(Date addTime) {
        this.addTime = addTime;
    }

    public void realmSet$type(int type) {
        this.type = type;
    }
}
