/*
 * Stores in Realm which closet item was logged on which date, and answers date, range and usage
 * queries over those logs. Each primary key joins the date's milliseconds and the closet id with
 * '#', so a given item is logged at most once per exact timestamp. Every static method opens the
 * default Realm, copies what it needs into plain numbers, maps or lists, and closes the Realm
 * before returning. getItemUsageCount also folds in worn looks from CalendarLook and LookItem.
 */
package com.lormerel.closet.database;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_lormerel_closet_database_CalendarItemRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CalendarItem extends RealmObject implements com_lormerel_closet_database_CalendarItemRealmProxyInterface {
    @PrimaryKey
    @Required
    public String entryid;

    /**
     * Milliseconds from Date.getTime of the logged day; queries compare this exact value, not a
     * calendar day.
     */
    public long date;

    /**
     * Time the entry was created; queries sort on it so earlier logs come first.
     */
    @Required
    public Date addTime;

    @Required
    public String closetId;

    public CalendarItem() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static int getSize() {
        Realm realm = Realm.getDefaultInstance();
        int total = (int) realm.where(CalendarItem.class).count();
        realm.close();
        return total;
    }

    public static void deleteItem(Date date, String closetId) {
        Realm realm = Realm.getDefaultInstance();
        // All writes must be wrapped in a transaction to facilitate safe multi threading
        realm.beginTransaction();
        // Builds the key exactly as insertItem does; a Date differing by even one millisecond
        // finds nothing and the delete does nothing.
        String entryid = date.getTime() + "#" + closetId;
        CalendarItem item = realm.where(CalendarItem.class).equalTo("entryid", entryid).findFirst();
        if (item != null) {
            item.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }

    public static void insertItem(Date date, String closetId) {
        Realm realm = Realm.getDefaultInstance();
        String entryid = date.getTime() + "#" + closetId;
        // The existence check runs before the transaction, and an existing key leaves its stored
        // addTime unchanged.
        CalendarItem existingItem = realm.where(CalendarItem.class).equalTo("entryid", entryid).findFirst();
        if (existingItem == null) {
            realm.beginTransaction();
            // createObject sets entryid from the primary key value, and the other fields are
            // filled inside the same transaction.
            CalendarItem item = realm.createObject(CalendarItem.class, entryid);
            item.realmSet$closetId(closetId);
            item.realmSet$date(date.getTime());
            item.realmSet$addTime(new Date());
            realm.commitTransaction();
        }
        realm.close();
    }

    // <date: closetId>
    public static HashMap<Date, String> getClosetIdsForDuration(Date startDate, Date endDate) {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<CalendarItem> items;
        if (startDate == null && endDate == null) {
            items = realm.where(CalendarItem.class).sort("addTime", Sort.ASCENDING).findAll();
        } else if (startDate == null) {
            items = realm.where(CalendarItem.class).lessThanOrEqualTo("date", endDate.getTime()).sort("addTime", Sort.ASCENDING).findAll();
        } else if (endDate == null) {
            items = realm.where(CalendarItem.class).greaterThanOrEqualTo("date", startDate.getTime()).sort("addTime", Sort.ASCENDING).findAll();
        } else {
            items = realm.where(CalendarItem.class).greaterThanOrEqualTo("date", startDate.getTime()).and()
                    .lessThanOrEqualTo("date", endDate.getTime()).sort("addTime", Sort.ASCENDING).findAll();
        }

        // Only keep the first entry per date
        HashMap<Date, String> resultSet = new HashMap<>();
        for (CalendarItem item: items) {
            Date date = new Date(item.realmGet$date());
            String id = item.realmGet$closetId();
            if (!resultSet.containsKey(date)) {
                resultSet.put(date, id);
            }
        }
        realm.close();
        return resultSet;
    }

    // For retrieving data in given date
    // <closetId>
    public static List<String> getClosetIdsForDate(Date date) {
        Realm realm = Realm.getDefaultInstance();
        // Matches only entries whose stored value equals date.getTime(), so the Date must carry
        // the same time of day used at insert.
        RealmResults<CalendarItem> items = realm.where(CalendarItem.class).equalTo("date", date.getTime()).sort("addTime", Sort.ASCENDING).findAll();
        List<String> resultSet = new ArrayList<>();
        for (CalendarItem item: items) {
            String id = item.realmGet$closetId();
            resultSet.add(id);
        }
        realm.close();
        return resultSet;
    }

    // <closetId, usage>
    public static HashMap<String, Integer> getItemUsageCount() {
        HashMap<String, Integer> map = new HashMap<>();
        Realm realm = Realm.getDefaultInstance();
        for(CalendarItem item: realm.where(CalendarItem.class).findAll()) {
            String id = item.realmGet$closetId();
            if (!map.containsKey(id)) {
                map.put(id, 0);
            }
            // Each calendar entry adds one, so an item logged on three dates counts 3.
            map.put(id, map.get(id) + 1);
        }
        realm.close();

        // Looks worn on the calendar add their wear count to every closet id in the look: item X
        // logged twice directly and part of a look worn three times ends at 5. An id listed twice
        // in a look's list is counted twice.
        HashMap<String, Integer> lookUsage = CalendarLook.getLookUsageCount();
        for (String lid : lookUsage.keySet()) {
            LookItem look = LookItem.getItemById(lid);
            List<String> items = look.getUsedClosetIdList();
            for (String cid : items) {
                if (!map.containsKey(cid)) {
                    map.put(cid, 0);
                }
                map.put(cid, map.get(cid) + lookUsage.get(lid));
            }
        }
        return map;
    }

    @Override
    public Date realmGet$addTime() {
        return addTime;
    }

    @Override
    public String realmGet$closetId() {
        return closetId;
    }

    @Override
    public long realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$entryid() {
        return entryid;
    }

    @Override
    public void realmSet$addTime(Date addTime) {
        this.addTime = addTime;
    }

    @Override
    public void realmSet$closetId(String closetId) {
        this.closetId = closetId;
    }

    @Override
    public void realmSet$date(long date) {
        this.date = date;
    }

    @Override
    public void realmSet$entryid(String entryid) {
        this.entryid = entryid;
    }

}
