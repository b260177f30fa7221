/*
 * Holds the criteria for browsing saved looks and turns them into an SQL SELECT over the look
 * table, newest first. Criteria start at their localized "all" values, and only non-default ones
 * add WHERE conditions, joined with AND. Unlike the clothing filter, it serializes to and from
 * JSON with Gson, so the closetIds list round-trips without a custom format.
 */
package com.lormerel.closet.database.expired;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lormerel.closet.R;

import java.util.ArrayList;
import java.util.List;

public class LookFilter {

    public static String delimiter = ";";

    public String occasion;
    public String season;
    public String closetId;
    public List<String> closetIds;
    public boolean unworn;
    public boolean isAllSeasons;
    public boolean isAllOccasions;

    public LookFilter(Context context) {
        this(context, false);
    }

    public LookFilter(Context context, Boolean enableOverridePreference) {
        occasion = context.getString(R.string.all_occasions);
        if (enableOverridePreference) season = getSeasonSetting(context);
        else season = context.getString(R.string.all_seasons);
        closetId = "";
        closetIds = new ArrayList<>();
        unworn = false;
        isAllSeasons = true;
        isAllOccasions = true;
    }

    public static String getSeasonSetting(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("pref_key_general_season", context.getString(R.string.all_seasons));
    }

    public void refineData(Context context) {
        season = getSeasonSetting(context);
    }

    /**
     * Gson parses the JSON into a temporary instance whose fields are copied over. A field missing
     * from the JSON arrives as null or false rather than the default the Context constructor would
     * set.
     */
    public LookFilter(String s) {
        LookFilter lookFilter = new Gson().fromJson(s, LookFilter.class);
        occasion = lookFilter.occasion;
        season = lookFilter.season;
        closetId = lookFilter.closetId;
        closetIds = lookFilter.closetIds;
        unworn = lookFilter.unworn;
        isAllSeasons = lookFilter.isAllSeasons;
        isAllOccasions = lookFilter.isAllOccasions;
    }

    @Override
    public String toString() {
        // Gson writes the public instance fields, giving the JSON that the String constructor
        // reads back.
        return new Gson().toJson(this);
    }

    public String getRefineQuery(Context context) {
        String refineQuery = "SELECT * FROM look";
        String allOccasions = context.getString(R.string.all_occasions);
        String allSeasons = context.getString(R.string.all_seasons);
        List<String> refines = new ArrayList<>();
        // Looks tagged for all occasions always pass, so "Work" gives (occasion = '<all-occasions
        // text>' OR occasion LIKE '%Work%'). The clause is also added when isAllOccasions is
        // false, even if occasion is the all-occasions string.
        if (!occasion.equals(allOccasions) || !isAllOccasions) {
            refines.add(String.format("(%s = '%s' OR %s LIKE '%s')", "occasion",
                    allOccasions.replaceAll("'", "''"), "occasion",
                    "%" + occasion.replaceAll("'", "''") + "%"));
        }
        if (!season.equals(allSeasons) || !isAllSeasons) {
            refines.add(String.format("(%s = '%s' OR %s LIKE '%s')", "season",
                    allSeasons.replaceAll("'", "''"), "season",
                    "%" + season.replaceAll("'", "''") + "%"));
        }
        // A non-empty closetId keeps only looks that contain that item, found through their
        // look_to_closet rows.
        if (!closetId.equals("")) {
            refines.add(String.format("%s IN (SELECT %s FROM %s WHERE %s = '%s')",
                    "lookId", "lookId", "look_to_closet",
                    "closetId", closetId.replaceAll("'", "''")));
        }
        // Keeps looks containing any listed item: ids [a, b'c] yield closetId IN ('a', 'b''c'),
        // with the join string supplying the inner quotes and commas. String.valueOf turns a null
        // id into the text null.
        if (closetIds.size() > 0) {
            // Escape quotes in each id before embedding them in the query
            List<String> escapedIds = new ArrayList<>();
            for (String id : closetIds) escapedIds.add(String.valueOf(id).replaceAll("'", "''"));
            refines.add(String.format("%s IN (SELECT %s FROM %s WHERE %s IN ('%s'))",
                    "lookId", "lookId", "look_to_closet",
                    "closetId", TextUtils.join("', '", escapedIds)));
        }
        // Unworn looks are those with no row in calendar_look.
        if (unworn) {
            refines.add(String.format("%s NOT IN (SELECT %s FROM %s)", "lookId",
                    "lookId", "calendar_look"));
        }
        if (refines.size() > 0) {
            refineQuery += " WHERE " + TextUtils.join(" AND ", refines);
        }
        refineQuery += String.format(" ORDER BY %s DESC", "addTime");
        return refineQuery;
    }
}
