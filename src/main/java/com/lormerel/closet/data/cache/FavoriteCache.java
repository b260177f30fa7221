/*
 * Caches favorite shop products in a private SharedPreferences file, one string per product id,
 * next to a VERSION timestamp in the same file. isExpired counts a stamp older than one day, or no
 * stamp, as stale. When stale, setAll wipes the file before writing; otherwise it merges into it.
 * getAll reads every entry back through ShopProduct.fromString.
 */
package com.lormerel.closet.data.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lormerel.closet.data.ShopAPI;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteCache {

    private static FavoriteCache sInstance;

    private static String PREFERENCE_NAME = "PRODUCT_CACHE";

    private static String VERSION_KEY = "VERSION";

    private Context context;

    private static String TAG = FavoriteCache.class.getName();

    private FavoriteCache(Context context) {
        this.context = context;
    }

    /**
     * The first caller's Context is kept, and contexts passed on later calls are ignored.
     */
    public static synchronized FavoriteCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FavoriteCache(context);
        }
        return sInstance;
    }

    @Nullable
    private String get(String key) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public HashMap<String, ShopAPI.ShopProduct> getAll() {
        HashMap<String, ShopAPI.ShopProduct> favMap = new HashMap<>();

        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // VERSION shares this file, so it passes through this loop too; any entry that fromString
        // turns into null is left out.
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            ShopAPI.ShopProduct val = ShopAPI.ShopProduct.fromString(entry.getValue().toString());
            if (val != null) {
                favMap.put(entry.getKey(), val);
            }
        }
        Log.v(TAG, "getAll with" + favMap.size());
        return favMap;
    }

    private void set(String key, String value) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * A null date stores an empty string, which getVersion reads as no version, so isExpired then
     * returns true.
     */
    public void setVersion(@Nullable Date date) {
        set(VERSION_KEY, date == null? "" : date.toString());
    }

    private Date getVersion() {
        String version = get(VERSION_KEY);
        Date date = null;

        if (version == null || version.isEmpty()) {
            return null;
        }

        try {
            date = new Date(version);
        } catch(IllegalArgumentException e) {
            // unparsable version counts as no version
        }

        return date;
    }

    public Boolean isExpired() {
        Date version = getVersion();
        if (version != null) {
            Date now = new Date();
            // 86400000 ms is 24 hours: a stamp from 10:00 yesterday checked at 09:59 today gives
            // 86340000, so it is not expired; a future stamp gives a negative gap and also counts
            // as fresh.
            if (now.getTime() - version.getTime() <= 86400000) {
                return false;
            }
        }
        return true;
    }

    public void setAll(List<ShopAPI.ShopProduct> favList) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit();
        if (isExpired()) {
            // clear drops VERSION too, so the cache stays expired until setVersion runs; calling
            // setVersion before setAll skips this clear, and new products then overwrite old ones
            // by id.
            editor = editor.clear();
        }
        for (ShopAPI.ShopProduct fav : favList) {
            editor.putString(fav.id, fav.toString());
        }

        editor.apply();
        Log.v(TAG, "setAll with" + favList.size());
    }
}
