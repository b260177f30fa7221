/*
 * Static helpers over a private SharedPreferences file of string values, used for JSON string
 * lists such as the recent-search history, which addSearchRecord keeps newest first, free of
 * duplicates and at most MAX_SEARCH_RECORD long.
 */
package com.lormerel.closet.data.cache;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SimpleCache {
    public static String BRAND_LIST_KEY = "BRAND_LIST",
            STORE_LIST_KEY = "STORE_LIST",
            RECENT_SEARCH_KEY = "RECENT_SEARCH";

    private static String PREFERENCE_NAME = "SIMPLE_CACHE";

    public static int MAX_SEARCH_RECORD = 50;

    @Nullable
    public static String get(Context context, String key) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    @Nullable
    public static ArrayList<String> getStringList(Context context, String key) {
        String strList = get(context, key);
        if (strList == null) {
            return null;
        }
        try {
            return new Gson().fromJson(strList, ArrayList.class);
        } catch(Exception e) {
            // Text that Gson cannot parse is deleted, so later reads start from an empty list
            // instead of failing again.
            context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
            return null;
        }
    }

    public static void set(Context context, String key, String val) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(key, val).apply();
    }

    public static void addSearchRecord(Context context, String record) {
        ArrayList<String> records = SimpleCache.getStringList(context, RECENT_SEARCH_KEY);
        if (records == null) {
            records = new ArrayList<>();
        }
        // A repeated search is ignored and keeps its old position rather than moving to the front.
        if (records.indexOf(record) >= 0) {
            return;
        }
        if (records.size() >= MAX_SEARCH_RECORD) {
            // drop the oldest records to make room for the new one
            records = new ArrayList<>(records.subList(0, MAX_SEARCH_RECORD - 1));
        }
        // With 50 stored, the list was cut to its first 49, and inserting the new record at index
        // 0 brings it back to 50.
        records.add(0, record);
        SimpleCache.set(context, RECENT_SEARCH_KEY, new Gson().toJson(records));
    }
}
