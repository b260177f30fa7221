/*
 * Mirrors CalendarItem for whole looks: Realm entries record which look was worn on which date,
 * keyed by the date's milliseconds joined to the look id with '#'. Insert and delete rebuild that
 * key, so a given look is logged at most once per exact timestamp. Range and date queries return
 * plain maps and lists ordered by entry time. getLookUsageCount counts entries per look, and
 * getUnWornLooks compares those counts against every stored LookItem. Each static method opens and
 * closes the default Realm itself.
 */
package com.lormerel.closet.database;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_lormerel_closet_database_CalendarLookRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CalendarLook extends RealmObject implements com_lormerel_closet_database_CalendarLookRealmProxyInterface {
    @PrimaryKey
    @Required
    public String entryid;

    /**
     * Exact milliseconds from Date.getTime; date queries compare this value directly.
     */
    public long date;

    @Required
    public Date addTime;

    @Required
    public String lookId;

    public CalendarLook() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static int getSize() {
        Realm realm = Realm.getDefaultInstance();
        int total = (int) realm.where(CalendarLook.class).count();
        realm.close();
        return total;
    }

    public static void deleteItem(Date date, String lookId) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Uses the same key form as insertItem; an unmatched key leaves the transaction empty and
        // deletes nothing.
        String entryid = date.getTime() + "#" + lookId;
        CalendarLook ci = realm.where(CalendarLook.class).equalTo("entryid", entryid).findFirst();
        if (ci != null) {
            ci.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }

    public static void insertItem(Date date, String lookId) {
        Realm realm = Realm.getDefaultInstance();
        String entryid = date.getTime() + "#" + lookId;
        // The lookup runs before any transaction, so logging the same look at the same timestamp
        // twice keeps the first entry and its addTime.
        CalendarLook existingItem = realm.where(CalendarLook.class).equalTo("entryid", entryid).findFirst();
        if (existingItem == null) {
            realm.beginTransaction();
            CalendarLook item = realm.createObject(CalendarLook.class, entryid);
            item.realmSet$lookId(lookId);
            item.realmSet$date(date.getTime());
            item.realmSet$addTime(new Date());
            realm.commitTransaction();
        }
        realm.close();
    }

    // <date: lookId>
    public static HashMap<Date, String> getLookIdsForDuration(Date startDate, Date endDate) {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<CalendarLook> items;
        if (startDate == null && endDate == null) {
            items = realm.where(CalendarLook.class).sort("addTime", Sort.ASCENDING).findAll();
        } else if (startDate == null) {
            items = realm.where(CalendarLook.class).lessThanOrEqualTo("date", endDate.getTime()).sort("addTime", Sort.ASCENDING).findAll();
        } else if (endDate == null) {
            items = realm.where(CalendarLook.class).greaterThanOrEqualTo("date", startDate.getTime()).sort("addTime", Sort.ASCENDING).findAll();
        } else {
            items = realm.where(CalendarLook.class).greaterThanOrEqualTo("date", startDate.getTime()).and()
                    .lessThanOrEqualTo("date", endDate.getTime()).sort("addTime", Sort.ASCENDING).findAll();
        }

        // Only keep the first entry per date
        HashMap<Date, String> resultSet = new HashMap<>();
        for (CalendarLook item: items) {
            Date date = new Date(item.realmGet$date());
            String id = item.realmGet$lookId();
            if (!resultSet.containsKey(date)) {
                resultSet.put(date, id);
            }
        }
        realm.close();
        return resultSet;
    }

    // For retrieving data in given date
    // <lookId>
    public static List<String> getLookIdsForDate(Date date) {
        Realm realm = Realm.getDefaultInstance();
        // Only exact millisecond matches are returned, earliest-added first, so two looks logged
        // on that Date come back in insert order.
        RealmResults<CalendarLook> items = realm.where(CalendarLook.class).equalTo("date", date.getTime()).sort("addTime", Sort.ASCENDING).findAll();
        List<String> resultSet = new ArrayList<>();
        for (CalendarLook item: items) {
            String id = item.realmGet$lookId();
            resultSet.add(id);
        }
        realm.close();
        return resultSet;
    }

    // <lookId, usage>
    public static HashMap<String, Integer> getLookUsageCount() {
        HashMap<String, Integer> map = new HashMap<>();
        Realm realm = Realm.getDefaultInstance();
        for(CalendarLook item: realm.where(CalendarLook.class).findAll()) {
            String id = item.realmGet$lookId();
            if (!map.containsKey(id)) {
                map.put(id, 0);
            }
            // Each calendar entry adds one, so a look logged on two dates maps to 2; looks never
            // logged are absent rather than 0.
            map.put(id, map.get(id) + 1);
        }
        realm.close();
        return map;
    }

    /**
     * Returns the ids of stored looks that have no calendar entry at all: with looks A, B and C
     * and only B logged, the result is [A, C].
     */
    public static List<String> getUnWornLooks() {
        HashMap<String, Integer> lookUsage = CalendarLook.getLookUsageCount();
        List<String> lookList = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        // The usage map was built on a Realm that is already closed, so this opens a fresh one for
        // the LookItem query.
        for(LookItem item : realm.where(LookItem.class).findAll()) {
            lookList.add(item.realmGet$lookId());
        }

        for (String it : lookUsage.keySet()) {
            if (lookList.contains(it)) {
                // remove takes the String as an object, not an index, and drops its first equal
                // element.
                lookList.remove(it);
            }
        }
        realm.close();
        return lookList;
    }

    @Override
    public Date realmGet$addTime() {
        return addTime;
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
    public String realmGet$lookId() {
        return lookId;
    }

    @Override
    public void realmSet$addTime(Date addTime) {
        this.addTime = addTime;
    }

    @Override
    public void realmSet$date(long date) {
        this.date = date;
    }

    @Override
    public void realmSet$entryid(String entryid) {
        this.entryid = entryid;
    }

    @Override
    public void realmSet$lookId(String lookId) {
        this.lookId = lookId;
    }

}
