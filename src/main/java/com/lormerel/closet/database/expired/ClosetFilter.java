/*
 * Holds the criteria for browsing stored clothing items and turns them into an SQL SELECT over the
 * closet table. Every criterion starts at its localized "all" string resource, which
 * getRefineQuery treats as no restriction, so only changed fields add WHERE conditions. toString
 * and the String constructor round-trip the eleven fields as one semicolon-joined string in a
 * fixed order. The season can come from the general season preference at construction or later
 * through refineData.
 */
package com.lormerel.closet.database.expired;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lormerel.closet.R;

import java.util.ArrayList;
import java.util.List;

public class ClosetFilter {

    /**
     * Shared separator for toString and the String constructor; TextUtils.split treats it as a
     * regular expression.
     */
    public static String delimiter = ";";

    public String sortBy;
    public String category;
    public String subCategory;
    public String color;
    public String brand;
    public int priceLowerBound;
    public int priceUpperBound;
    public String season;
    public String status;
    /**
     * When true, getRefineQuery keeps only items whose closetId appears in no look_to_closet row.
     */
    public boolean unused;
    public boolean isAllSeasons;

    public ClosetFilter(Context context) {
        this(context, false);
    }

    /**
     * With enableOverridePreference true, season comes from the stored preference instead of the
     * all-seasons string; every other field still starts at its "all" value or default.
     */
    public ClosetFilter(Context context, Boolean enableOverridePreference) {
        sortBy = context.getString(R.string.sort_by_new);
        category = context.getString(R.string.all_categories);
        subCategory = context.getString(R.string.all_categories);
        color = context.getString(R.string.all_colors);
        brand = context.getString(R.string.all_brands);
        priceLowerBound = -1;
        priceUpperBound = -1;
        if (enableOverridePreference) season = getSeasonSetting(context);
        else season = context.getString(R.string.all_seasons);
        status = context.getString(R.string.all_statuses);
        unused = false;
        isAllSeasons = true;
    }

    /**
     * Reads pref_key_general_season from the default SharedPreferences, falling back to the
     * all-seasons string when the key was never written.
     */
    public static String getSeasonSetting(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("pref_key_general_season", context.getString(R.string.all_seasons));
    }

    public void refineData(Context context) {
        season = getSeasonSetting(context);
    }

    /**
     * Fills fields by position in the order toString writes them. With fewer than eleven parts,
     * every field keeps its Java default (null, 0, false), and a non-numeric price part throws
     * NumberFormatException. TextUtils.split keeps empty parts, so an empty color survives the
     * round trip.
     */
    public ClosetFilter(String s) {
        String[] filterData = TextUtils.split(s, delimiter);
        if (filterData.length >= 11) {
            int i = 0;
            sortBy = filterData[i++];
            category = filterData[i++];
            subCategory = filterData[i++];
            color = filterData[i++];
            brand = filterData[i++];
            priceLowerBound = Integer.parseInt(filterData[i++]);
            priceUpperBound = Integer.parseInt(filterData[i++]);
            season = filterData[i++];
            status = filterData[i++];
            unused = Boolean.parseBoolean(filterData[i++]);
            isAllSeasons = Boolean.parseBoolean(filterData[i]);
        }
    }

    @Override
    public String toString() {
        String[] filterData = {sortBy, category, subCategory, color, brand,
                Integer.toString(priceLowerBound), Integer.toString(priceUpperBound),
                season, status, Boolean.toString(unused), Boolean.toString(isAllSeasons)};
        return TextUtils.join(delimiter, filterData);
    }

    /**
     * Collects one condition per non-default criterion, joins them with AND and appends an ORDER
     * BY chosen from sortBy. Single quotes in values are doubled before they go inside SQL string
     * literals.
     */
    public String getRefineQuery(Context context) {
        String refineQuery = "SELECT * FROM closet";
        String allCategories = context.getString(R.string.all_categories);
        String allColors = context.getString(R.string.all_colors);
        String allBrands = context.getString(R.string.all_brands);
        String allSeasons = context.getString(R.string.all_seasons);
        String allStatuses = context.getString(R.string.all_statuses);
        List<String> refines = new ArrayList<>();
        if (!category.equals(allCategories)) {
            refines.add(String.format("%s = '%s'", "category",
                    category.replaceAll("'", "''")));
        }
        if (!subCategory.equals(allCategories)) {
            refines.add(String.format("%s = '%s'", "subcategory",
                    subCategory.replaceAll("'", "''")));
        }
        if (!color.equals(allColors)) {
            // A non-empty color matches as a substring, so "Red" gives color LIKE '%Red%'; an
            // empty color matches only items whose color is empty.
            if (!color.equals("")) {
                refines.add(String.format("%s LIKE '%s'", "color",
                        "%" + color.replaceAll("'", "''") + "%"));
            } else {
                refines.add(String.format("%s = '%s'", "color", ""));
            }
        }
        if (!brand.equals(allBrands)) {
            refines.add(String.format("%s = '%s'", "brand",
                    brand.replaceAll("'", "''")));
        }
        // Items tagged for all seasons always pass, so "Summer" gives (season = '<all-seasons
        // text>' OR season LIKE '%Summer%'). The clause is also added when isAllSeasons is false,
        // even if season is the all-seasons string.
        if (!season.equals(allSeasons) || !isAllSeasons) {
            refines.add(String.format("(%s = '%s' OR %s LIKE '%s')", "season",
                    allSeasons.replaceAll("'", "''"), "season",
                    "%" + season.replaceAll("'", "''") + "%"));
        }
        if (!status.equals(allStatuses)) {
            refines.add(String.format("%s = '%s'", "status",
                    status.replaceAll("'", "''")));
        }
        if (unused) {
            refines.add(String.format("%s NOT IN (SELECT %s FROM %s)", "closetId",
                    "closetId", "look_to_closet"));
        }
        // With no conditions the WHERE keyword is left out entirely.
        if (refines.size() > 0) {
            refineQuery += " WHERE " + TextUtils.join(" AND ", refines);
        }
        if (sortBy.equals(context.getString(R.string.sort_by_category))) {
            refineQuery += String.format(" ORDER BY %s, %s, %s DESC", "category",
                    "subcategory", "addTime");
        } else if (sortBy.equals(context.getString(R.string.sort_by_color))) {
            refineQuery += String.format(" ORDER BY %s, %s DESC", "color",
                    "addTime");
        } else if (sortBy.equals(context.getString(R.string.sort_by_price_high_to_low))) {
            refineQuery += String.format(" ORDER BY %s DESC, %s DESC", "price",
                    "addTime");
        } else if (sortBy.equals(context.getString(R.string.sort_by_price_low_to_high))) {
            refineQuery += String.format(" ORDER BY %s, %s DESC", "price",
                    "addTime");
        } else {
            refineQuery += String.format(" ORDER BY %s DESC", "addTime");
        }
        return refineQuery;
    }
}
