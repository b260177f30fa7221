/*
 * Stores one clothing item as a Realm object and offers static helpers that each open the default
 * Realm, do their work and close it again. Reads hand back detached copies, plain numbers or maps,
 * so callers never hold managed objects after the Realm is closed. filterItems narrows and sorts
 * items by a ClosetParams. The count helpers build maps for statistics, and most are pre-seeded
 * from resources or customize lists so that zero counts still appear. deleteItemById removes an
 * item and, in the same transaction, strips its id from looks, calendar entries and packing lists
 * that refer to it.
 */
package com.lormerel.closet.database;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.lormerel.closet.R;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_lormerel_closet_database_ClosetItemRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Managed instances are generated proxy subclasses whose data lives in the database rather than in
 * these fields, which is why the count helpers call realmGet$ on query results instead of reading
 * the public fields.
 */
public class ClosetItem extends RealmObject implements com_lormerel_closet_database_ClosetItemRealmProxyInterface {
    /**
     * Primary key: insertItem overwrites the row with the same closetId, and every lookup and
     * cascade in deleteItemById matches on this value.
     */
    @PrimaryKey
    @Required
    public String closetId;
    @Required
    public String imagepath;
    @Required
    public String category;
    @Required
    public String subcategory;
    @Required
    public String brand;
    /**
     * Holds one or more colors joined by commas, e.g. "Red,Blue"; filterItems matches it by
     * substring and getColorCount splits it on commas.
     */
    @Required
    public String color;
    @Required
    public String note;
    @Required
    public String size;
    @Required
    public String status;
    /**
     * Comma-joined like color, e.g. "Spring,Fall", and handled the same way by filterItems and
     * getSeasonCount.
     */
    @Required
    public String season;
    @Required
    public String shopId;
    public double price;
    /**
     * Drives the newest-first order that filterItems uses by default.
     */
    @Required
    public Date addTime;
    @Required
    public String shopLink;

    /**
     * Only generated proxy instances take this branch and attach their Realm context; a plain new
     * ClosetItem() stays unmanaged until insertItem copies it in.
     */
    public ClosetItem() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    //helper

    public static int getSize() {
        // Counts rows without loading them, then narrows the long to int for callers.
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(ClosetItem.class).count();
        realm.close();
        return (int)count;
    }// end getSize


    public static double getTotalValue() {
        Realm realm = Realm.getDefaultInstance();
        // The sum is read before close() because query results stop being valid once their Realm
        // is closed.
        double value = realm.where(ClosetItem.class).findAll().sum("price").doubleValue();
        realm.close();
        return value;
    }// end getTotalValue


    /**
     * Each non-empty list in closetParams narrows the previous results, so different fields
     * combine with AND while values inside one list combine with OR; a null or empty list leaves
     * that field unfiltered. For example, category [Tops] with color [Red, Blue] keeps only tops
     * whose color contains Red or Blue.
     */
    public static List<ClosetItem> filterItems(ClosetParams closetParams) {
        Realm realm = Realm.getDefaultInstance();

        // Starts from all items; each filter below re-queries the current results with where().
        RealmResults<ClosetItem> results = realm.where(ClosetItem.class).findAll();

        if (closetParams.category != null && closetParams.category.size() > 0) {
            // in() takes an array and keeps items whose category equals any listed value exactly.
            results = results.where().in("category", closetParams.category.toArray(new String[closetParams.category.size()])).findAll();
        }

        if (closetParams.subcategory != null && closetParams.subcategory.size() > 0) {
            results = results.where().in("subcategory", closetParams.subcategory.toArray(new String[closetParams.subcategory.size()])).findAll();
        }

        if (closetParams.status != null && closetParams.status.size() > 0) {
            results = results.where().in("status", closetParams.status.toArray(new String[closetParams.status.size()])).findAll();
        }

        if (closetParams.brand != null && closetParams.brand.size() > 0) {
            results = results.where().in("brand", closetParams.brand.toArray(new String[closetParams.brand.size()])).findAll();
        }

        if (closetParams.color != null && closetParams.color.size() > 0) {
            // Colors are comma-joined, so each wanted color is matched with contains(), with or()
            // between terms and the whole set wrapped in a group so the OR stays inside this
            // filter. With [Red, Blue] the query becomes (color contains Red OR color contains
            // Blue), and an item stored as "Blue,White" passes.
            RealmQuery<ClosetItem> query = results.where().beginGroup();
            for (int i = 0; i < closetParams.color.size(); ++i) {
                query = query.contains("color", closetParams.color.get(i));
                // Leaving out or() after the last term keeps the group well formed before
                // endGroup().
                if (i + 1 < closetParams.color.size()) {
                    query = query.or();
                }
            }
            results = query.endGroup().findAll();
        }

        if (closetParams.season != null && closetParams.season.size() > 0) {
            // Same OR-of-contains group as for color, applied to the comma-joined season field.
            RealmQuery<ClosetItem> query = results.where().beginGroup();
            for (int i = 0; i < closetParams.season.size(); ++i) {
                query = query.contains("season", closetParams.season.get(i));
                if (i + 1 < closetParams.season.size()) {
                    query = query.or();
                }
            }
            results = query.endGroup().findAll();
        }

        //finally sort
        if(closetParams.sortBy.equals("sort_by_new")) {
            results = results.sort("addTime", Sort.DESCENDING);
        }
        else if (closetParams.sortBy.equals("sort_by_category")) {
            // A later sort becomes the primary key, so category goes last.
            results = results.sort("subcategory", Sort.ASCENDING).sort("category", Sort.ASCENDING);
        }
        else if (closetParams.sortBy.equals("sort_by_color")) {
            // Sorts on the raw comma-joined text, so items are ordered by the string that starts
            // with their first listed color.
            results = results.sort("color", Sort.ASCENDING);
        }
        else if (closetParams.sortBy.equals("sort_by_price_high_to_low")) {
            results = results.sort("price", Sort.DESCENDING);
        }
        else if (closetParams.sortBy.equals("sort_by_price_low_to_high")) {
            results = results.sort("price", Sort.ASCENDING);
        }
        else {
            // Any other sortBy value falls back to newest first, which is also the default that
            // ClosetParams sets.
            results = results.sort("addTime", Sort.DESCENDING);
        }

        // copyFromRealm detaches the matches so the returned list stays usable after close();
        // edits to it do not touch the database.
        List<ClosetItem> filteredItem = realm.copyFromRealm(results);
        realm.close();
        return filteredItem;
    }// end filterItems


    /**
     * Returns null when no item has this id, otherwise a detached copy taken before close().
     */
    public static ClosetItem getItemById(String closetId) {
        Realm realm = Realm.getDefaultInstance();
        ClosetItem item = realm.where(ClosetItem.class).equalTo("closetId", closetId).findFirst();
        if (item != null) {
            item = realm.copyFromRealm(item);
        }
        realm.close();
        return item;
    }// end getItemById


    public static void insertItem(ClosetItem item) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(item);
        realm.commitTransaction();
        realm.close();
    }// end insertItem


    /**
     * Deletes the item and clears references to it within one transaction, so other Realm readers
     * never see a look, calendar entry or packing list pointing at a missing item. An unknown id
     * commits an empty transaction and changes nothing.
     */
    public static void deleteItemById(String closetId) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        ClosetItem item = realm.where(ClosetItem.class)
                               .equalTo("closetId", closetId)
                               .findFirst();
        if (item != null) {
            // The row goes first; the cascade below needs only the closetId string, not the
            // deleted object.
            item.deleteFromRealm();
            //delete this closetItem from look
            RealmResults<LookItem> itemsLook = realm.where(LookItem.class).findAll();
            for (LookItem lookItem : itemsLook) {
                List<String> idList = lookItem.getUsedClosetIdList();
                if (idList.contains(closetId)) {
                    // List.remove(Object) drops the first matching entry; the edited list is then
                    // serialized back to JSON and stored on the look.
                    idList.remove(closetId);
                    Gson gson = new Gson();
                    String json = gson.toJson(idList);
                    lookItem.realmSet$itemIDs(json);
                    //update items
                    if (lookItem.realmGet$type() == LookItem.COMBINE_TYPE) {
                        HashMap<String, CombineLookChildItem> childItems = lookItem.getCombineChildItems();
                        // Keys are copied into a separate set first, because removing from
                        // childItems while iterating its own keySet would throw
                        // ConcurrentModificationException.
                        HashSet<String> keys = new HashSet<String>(childItems.keySet());
                        for (String key : keys) {
                            if (childItems.get(key).closetId.equals(closetId)) {
                                childItems.remove(key);
                            }
                        }
                        json = gson.toJson(childItems);
                        lookItem.realmSet$items(json);
                    }
                    else if (lookItem.realmGet$type() == LookItem.TAG_TYPE) {
                        ArrayList<TagLookChildItem> childItems = lookItem.getTagChildItems();
                        // Instead of removing in place, a new list of survivors is built; children
                        // with no closetId are kept as well.
                        ArrayList<TagLookChildItem> updatedChildItems = new ArrayList<>();
                        for (TagLookChildItem childItem : childItems) {
                            if (childItem.closetId == null || !childItem.closetId.equals(closetId)) {
                                updatedChildItems.add(childItem);
                            }
                        }
                        json = gson.toJson(updatedChildItems);
                        lookItem.realmSet$items(json);
                    }
                }
            }
            //delete this closetItem from calendar
            RealmResults<CalendarItem> itemsCalendar = realm.where(CalendarItem.class).
                                                             equalTo("closetId", closetId).findAll();
            // Calendar entries hold closetId as a plain field, so one query finds them all and
            // they are deleted outright rather than edited.
            itemsCalendar.deleteAllFromRealm();
            //delete this closetItem from packing
            RealmResults<PackingItem> itemsPacking = realm.where(PackingItem.class).findAll();
            // Packing lists, like looks, keep ids in a JSON list: only the id is removed, and the
            // packing item is kept even if its list becomes empty.
            for (PackingItem packingItem : itemsPacking) {
                List<String> idList = packingItem.getClosetIdList();
                if (idList.contains(closetId)) {
                    idList.remove(closetId);
                    Gson gson = new Gson();
                    String json = gson.toJson(idList);
                    packingItem.realmSet$closetIds(json);
                }
            }
        }
        // Commits the look, calendar and packing edits together with the item deletion.
        realm.commitTransaction();
        realm.close();
    }// end deleteItemById


    /**
     * Returns a pair: first maps each category to its item count, second maps each category to its
     * per-subcategory counts. Example: with a category map {Tops: [Shirt, Tee]} and two items,
     * Tops/Shirt and Tops with an empty subcategory, first is {Tops: 2} and second is {Tops:
     * {Shirt: 1, Tee: 0}}.
     */
    public static Pair<HashMap<String, Integer>, HashMap<String, HashMap<String, Integer>>> getCategoryCount() {
        Realm realm = Realm.getDefaultInstance();

        HashMap<String, List<String>> categoryMap = CustomizeItem.getCategoryMap();
        HashMap<String, Integer> categoryResult = new HashMap<>();
        HashMap<String, HashMap<String, Integer>> subcategoryResult = new HashMap<>();

        //initialize values
        for (String category : categoryMap.keySet()) {
            // Seeds every configured category and subcategory with 0 so empty ones still appear in
            // the result.
            HashMap<String, Integer> subcategoryMap = new HashMap<>();
            if (categoryMap.containsKey(category)) {
                for (String subcategory : categoryMap.get(category)) {
                    subcategoryMap.put(subcategory, 0);
                }
            }
            //add to categoryResult
            categoryResult.put(category, 0);
            subcategoryResult.put(category, subcategoryMap);
        }

        //add value
        RealmResults<ClosetItem> results = realm.where(ClosetItem.class).findAll();

        for (ClosetItem item : results) {
            // Items with an empty category are skipped; a category missing from the configured map
            // gets its own entries the first time it is seen.
            if (item.realmGet$category() != null && !item.realmGet$category().isEmpty()) {
                if (!categoryResult.containsKey(item.realmGet$category())) {
                    categoryResult.put(item.realmGet$category(), 0);
                }
                if (!subcategoryResult.containsKey(item.realmGet$category())) {
                    subcategoryResult.put(item.realmGet$category(), new HashMap<String, Integer>());
                }
                categoryResult.put(item.realmGet$category(), categoryResult.get(item.realmGet$category()) + 1);
                // An item counts toward its category even when its subcategory is empty; it just
                // adds nothing to the inner map.
                if (item.realmGet$subcategory() != null && !item.realmGet$subcategory().isEmpty()) {
                    HashMap<String, Integer> map = subcategoryResult.get(item.realmGet$category());
                    if (!map.containsKey(item.realmGet$subcategory())) {
                        map.put(item.realmGet$subcategory(), 0);
                    }
                    map.put(item.realmGet$subcategory(), map.get(item.realmGet$subcategory()) + 1);
                    subcategoryResult.put(item.realmGet$category(), map);
                }
            }
        }

        realm.close();
        return new Pair<>(categoryResult, subcategoryResult);
    }// end getCategoryCount


    /**
     * Counts items per color, seeded with 0 for each choice in the Color string array. A
     * multi-color item counts once per listed color, so "Red,Blue" adds 1 to both, and the totals
     * can exceed the number of items.
     */
    public static HashMap<String, Integer> getColorCount(Context context) {
        Realm realm = Realm.getDefaultInstance();
        String[] colorChoices = context.getResources().getStringArray(R.array.Color);
        HashMap<String, Integer> colorResult = new HashMap<>();

        // initialize
        for (String color : colorChoices) {
            colorResult.put(color, 0);
        }
        //add value
        RealmResults<ClosetItem> results = realm.where(ClosetItem.class).findAll();
        for (ClosetItem item : results) {
            if (item.realmGet$color() != null && !item.realmGet$color().isEmpty()) {
                String[] colors = TextUtils.split(item.realmGet$color(), ",");
                for(String color : colors) {
                    // Colors absent from the resource array still get their own entry.
                    if (!colorResult.containsKey(color)) {
                        colorResult.put(color, 0);
                    }
                    colorResult.put(color, colorResult.get(color) + 1);
                }
            }
        }

        realm.close();
        return colorResult;
    }// end getColorCount


    /**
     * Unlike the color and season counts there is no seeding, so the only keys are brands that
     * appear on some item; empty brands are ignored.
     */
    public static HashMap<String, Integer> getBrandCount() {
        Realm realm = Realm.getDefaultInstance();
        HashMap<String, Integer> brandResult = new HashMap<>();
        //add value
        RealmResults<ClosetItem> results = realm.where(ClosetItem.class).findAll();
        for (ClosetItem item : results) {
            if (item.realmGet$brand() != null && !item.realmGet$brand().isEmpty()) {
                if (!brandResult.containsKey(item.realmGet$brand())) {
                    brandResult.put(item.realmGet$brand(), 0);
                }
                brandResult.put(item.realmGet$brand(), brandResult.get(item.realmGet$brand()) + 1);
            }
        }

        realm.close();
        return brandResult;
    }// end getBrandCount


    /**
     * Uses the same split-and-count scheme as getColorCount, seeded from the Season string array;
     * an item tagged "Spring,Fall" adds 1 to each.
     */
    public static HashMap<String, Integer> getSeasonCount(Context context) {
        Realm realm = Realm.getDefaultInstance();
        String[] seasonChoices = context.getResources().getStringArray(R.array.Season);
        HashMap<String, Integer> seasonResult = new HashMap<>();

        // initialize
        for (String season : seasonChoices) {
            seasonResult.put(season, 0);
        }
        //add value
        RealmResults<ClosetItem> results = realm.where(ClosetItem.class).findAll();
        for (ClosetItem item : results) {
            if (item.realmGet$season() != null && !item.realmGet$season().isEmpty()) {
                String[] seasons = TextUtils.split(item.realmGet$season(), ",");
                for(String season : seasons) {
                    if (!seasonResult.containsKey(season)) {
                        seasonResult.put(season, 0);
                    }
                    seasonResult.put(season, seasonResult.get(season) + 1);
                }
            }
        }

        realm.close();
        return seasonResult;
    }// end getSeasonCount


    /**
     * Seeded from the status list that CustomizeItem returns, so each of those statuses appears
     * even with zero items; stored statuses outside that list are added as they are found.
     */
    public static HashMap<String, Integer> getStatusCount() {
        Realm realm = Realm.getDefaultInstance();
        HashMap<String, Integer> result = new HashMap<>();

        // initialize
        for (String status : CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.STATUS_KEY)) {
            result.put(status, 0);
        }
        //add value
        RealmResults<ClosetItem> results = realm.where(ClosetItem.class).findAll();
        for (ClosetItem item : results) {
            if (item.realmGet$status() != null && !item.realmGet$status().isEmpty()) {
                if (!result.containsKey(item.realmGet$status())) {
                    result.put(item.realmGet$status(), 0);
                }
                result.put(item.realmGet$status(), result.get(item.realmGet$status()) + 1);
            }
        }

        realm.close();
        return result;
    }// end getStatusCount


    /**
     * Counts only sizes that occur, compared as exact strings, so "M" and "m" become separate
     * keys.
     */
    public static HashMap<String, Integer> getSizeCount() {
        Realm realm = Realm.getDefaultInstance();
        HashMap<String, Integer> sizeResult = new HashMap<>();
        //add value
        RealmResults<ClosetItem> results = realm.where(ClosetItem.class).findAll();
        for (ClosetItem item : results) {
            if (item.realmGet$size() != null && !item.realmGet$size().isEmpty()) {
                if (!sizeResult.containsKey(item.realmGet$size())) {
                    sizeResult.put(item.realmGet$size(), 0);
                }
                sizeResult.put(item.realmGet$size(), sizeResult.get(item.realmGet$size()) + 1);
            }
        }

        realm.close();
        return sizeResult;
    }// end getSizeCount

    /**
     * On an unmanaged copy these accessors just read or write the field; a managed proxy overrides
     * them to reach the database, so extra logic added here would not run for stored objects.
     */
    @Override
    public Date realmGet$addTime() {
        return addTime;
    }

    @Override
    public String realmGet$brand() {
        return brand;
    }

    @Override
    public String realmGet$category() {
        return category;
    }

    @Override
    public String realmGet$closetId() {
        return closetId;
    }

    @Override
    public String realmGet$color() {
        return color;
    }

    @Override
    public String realmGet$imagepath() {
        return imagepath;
    }

    @Override
    public String realmGet$note() {
        return note;
    }

    @Override
    public double realmGet$price() {
        return price;
    }

    @Override
    public String realmGet$season() {
        return season;
    }

    @Override
    public String realmGet$shopId() {
        return shopId;
    }

    @Override
    public String realmGet$shopLink() {
        return shopLink;
    }

    @Override
    public String realmGet$size() {
        return size;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public String realmGet$subcategory() {
        return subcategory;
    }

    /**
     * On a managed object a setter must run inside a write transaction; on a detached copy it only
     * changes the copy until insertItem writes it back.
     */
    @Override
    public void realmSet$addTime(Date addTime) {
        this.addTime = addTime;
    }

    @Override
    public void realmSet$brand(String brand) {
        this.brand = brand;
    }

    @Override
    public void realmSet$category(String category) {
        this.category = category;
    }

    @Override
    public void realmSet$closetId(String closetId) {
        this.closetId = closetId;
    }

    @Override
    public void realmSet$color(String color) {
        this.color = color;
    }

    @Override
    public void realmSet$imagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    @Override
    public void realmSet$note(String note) {
        this.note = note;
    }

    @Override
    public void realmSet$price(double price) {
        this.price = price;
    }

    @Override
    public void realmSet$season(String season) {
        this.season = season;
    }

    @Override
    public void realmSet$shopId(String shopId) {
        this.shopId = shopId;
    }

    @Override
    public void realmSet$shopLink(String shopLink) {
        this.shopLink = shopLink;
    }

    @Override
    public void realmSet$size(String size) {
        this.size = size;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public void realmSet$subcategory(String subcategory) {
        this.subcategory = subcategory;
    }

}// end ClosetItem class
