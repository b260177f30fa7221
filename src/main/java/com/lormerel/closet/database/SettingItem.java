/*
 * Stores app settings in Realm as string key-value rows, one row per key. The static helpers open
 * the default Realm for a single read or upsert and close it before returning.
 */
package com.lormerel.closet.database;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class SettingItem extends RealmObject {

    /**
     * Known setting keys; values are plain strings, and a missing key simply has no row.
     */
    public static class SettingItemKey {
        public static String NOTIFY_NEW_INSPIRATION_KEY = "notifyNewInspiration";
        public static String NOTIFY_CALENDAR_LOOK_KEY = "notifyCalendarLook";
        public static String SEASON_KEY = "season";
        public static String SHOPLOCATION_KEY = "shopLocation";
        public static String SHOPGENDER_KEY = "shopGender";
        public static String DONT_ASK_FOR_REVIEW_KEY = "dontAskForReview";
        public static String LOOK_NOTIFY_TIME = "lookNotifyTime";
        public static String GOT_HINT_CUSTOMIZE = "gotHintCustomize";
        public static String GOT_HINT_LOOK_TAG = "gotHintLookTag";
    }

    @PrimaryKey
    @Required
    public String settingKey;

    @Required
    public String settingValue;

    public static String getValueByKey(String keyStr) {
        Realm realm = Realm.getDefaultInstance();
        SettingItem settingItem = realm.where(SettingItem.class).equalTo("settingKey", keyStr).findFirst();
        // The value is copied out before close, because a managed object cannot be read after its
        // Realm is closed; an unknown key gives null.
        String returnValue = (settingItem == null) ? null : settingItem.settingValue;
        realm.close();
        return returnValue;
    }

    public static void setValueByKey(String keyStr, String valueStr) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // An unmanaged object is built and then upserted, so calling this again with the same key
        // replaces the earlier value.
        SettingItem settingItem = new SettingItem();
        settingItem.settingKey = keyStr;
        settingItem.settingValue = valueStr;
        realm.copyToRealmOrUpdate(settingItem);
        realm.commitTransaction();
        realm.close();
    }

    public void realmSet$settingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
