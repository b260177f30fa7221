/*
 * Holds the occasion and season lists used by LookItem.filterItems and converts them to and from
 * JSON with Gson.
 */
package com.lormerel.closet.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class LookParams {
    public List<String> occasion;
    public List<String> season;

    public LookParams() {
        this(false);
    }

    public LookParams(Boolean refineSeason) {
        occasion = new ArrayList<>();
        season = new ArrayList<>();

        // Passing true replaces the season list with the stored season setting.
        if (refineSeason) {
            refineData();
        }
    }

    public void refineData() {
        String value = SettingItem.getValueByKey(SettingItem.SettingItemKey.SEASON_KEY);
        // A missing setting or "all_seasons" leaves the season list as it is.
        if (value != null && !value.equals("all_seasons")) {
            season.clear();
            season.add(value);
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Copies both lists from an instance that Gson builds from JSON, such as the text toString
     * writes.
     */
    public LookParams(String params) {
        LookParams newParams = new Gson().fromJson(params, LookParams.class);
        occasion = newParams.occasion;
        season = newParams.season;
    }
}
