/*
 * Configures the app's single default Realm and seeds its first-run data. initRealm builds a
 * configuration limited to the listed model classes, with a schema version and migration, installs
 * it as the default, and then triggers a separate table helper. addCustomizeItem calls initRealm
 * first, then writes a default shop gender to both Realm and shared preferences, and inserts
 * occasion, status, category and per-category subcategory values from string-array resources.
 */
package com.lormerel.closet.database;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lormerel.closet.R;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

public class RealmHelper {

    /**
     * Passed to the migration as the target version; it has to be raised whenever a listed model's
     * schema changes.
     */
    private static int schemaVersion = 27;

    /**
     * Only these classes belong to the schema; a RealmObject missing from this list cannot be
     * stored in this Realm.
     */
    @RealmModule(
            classes = { CalendarItem.class, CalendarLook.class, ClosetItem.class,
              CustomizeItem.class, FastShopItem.class, FavoriteItem.class, LookItem.class,
              PackingItem.class, RandomRuleItem.class, SettingItem.class }
    )
    private static class RealmDefaultSchema {}

    public static void initRealm(Context context) {

        Realm.init(context);

        // Create RealmConfiguration with given name, apply migration, and set it as default config
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("default.realm")
                .schemaVersion(schemaVersion)
                .modules(new RealmDefaultSchema())
                .migration(new MyRealmMigration())
                .build();

        // Clearing first lets a repeated initRealm call, such as the one from addCustomizeItem,
        // replace the earlier default.
        Realm.removeDefaultConfiguration();
        Realm.setDefaultConfiguration(config);

        // Runs last, once the default configuration is in place.
        ClosetTableDbHelper.getInstance(context).triggerUpgradeManually();
    }

    public static void addCustomizeItem(Context context) {

        initRealm(context);

        // Write default setting and customize items
        SettingItem.setValueByKey(SettingItem.SettingItemKey.SHOPGENDER_KEY, "shop_gender_women");
        // The same default is also written to preferences, keeping the settings screen value in
        // line with the Realm setting.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_general_shop_gender", "shop_gender_women").apply();

        String[] occasionValues = context.getResources().getStringArray(R.array.Occasion);
        for (String occasionValue: occasionValues)
            CustomizeItem.insertItem(CustomizeItem.CustomizeItemKey.OCCASION_KEY, occasionValue);

        String[] statusValues = context.getResources().getStringArray(R.array.Status);
        for (String statusValue: statusValues)
            CustomizeItem.insertItem(CustomizeItem.CustomizeItemKey.STATUS_KEY, statusValue);

        String[] categoryValues = context.getResources().getStringArray(R.array.Category);
        // All categories are inserted before any subcategories are looked up in the next loop.
        for (String categoryValue: categoryValues) {
            CustomizeItem.insertItem(CustomizeItem.CustomizeItemKey.CATEGORY_KEY, categoryValue);
        }

        for (String categoryValue: categoryValues) {
            int resId = getSubcategoryArrayId(context, categoryValue);
            // A category without a matching array resource just gets no subcategories.
            if (resId != 0) {
                String[] arrayValue = context.getResources().getStringArray(resId);
                for (String subcategoryValue: arrayValue) {
                    // Subcategories are keyed per category, e.g. SUBCATEGORY_KEY +
                    // "#category_tops".
                    CustomizeItem.insertItem(CustomizeItem.CustomizeItemKey.SUBCATEGORY_KEY + "#" + categoryValue, subcategoryValue);
                }
            }
        }
    }

    /**
     * Returns the subcategory array resource of a category, or 0 when it has none.
     */
    static int getSubcategoryArrayId(Context context, String categoryValue) {
        // Subcategory array resource is named after the category, e.g. "category_tops" -> "Tops"
        String tmpStr = categoryValue.replace("category_", "");
        // Capitalizes only the first letter; a categoryValue of exactly "category_" leaves an
        // empty string, and substring then throws.
        tmpStr = tmpStr.substring(0, 1).toUpperCase() + tmpStr.substring(1);
        // getIdentifier returns 0 when no array of that name exists in this package.
        return context.getResources().getIdentifier(tmpStr, "array", context.getPackageName());
    }
}
