/*
 * Holds the filter lists and sort key that ClosetItem.filterItems reads, where an empty list means
 * no filter on that field. It round-trips through JSON with Gson via toString and the String
 * constructor.
 */
package com.lormerel.closet.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ClosetParams {
    public List<String> category;
    public List<String> subcategory;
    public List<String> color;
    public List<String> season;
    public List<String> status;
    public List<String> brand;
    public String sortBy;

    public ClosetParams() {
        this(false);
    }

    /**
     * When applySeasonKey is true, the season list starts with the season saved in settings,
     * unless that setting is missing or "all_seasons". The no-argument constructor skips this and
     * starts fully unfiltered, sorted newest first.
     */
    public ClosetParams(Boolean applySeasonKey) {
        category = new ArrayList<>();
        subcategory = new ArrayList<>();
        color = new ArrayList<>();
        season = new ArrayList<>();

        if (applySeasonKey) {
            String currentSelectedSeason = SettingItem.getValueByKey(SettingItem.SettingItemKey.SEASON_KEY);
            if (currentSelectedSeason != null && !currentSelectedSeason.equals("all_seasons")) {
                season.clear();
                season.add(currentSelectedSeason);
            }
        }

        status = new ArrayList<>();
        brand = new ArrayList<>();
        sortBy = "sort_by_new";
    }// end ClosetParams

    /**
     * Replaces any chosen seasons with the saved season setting; with no setting or "all_seasons"
     * the current list is left as it is.
     */
    public void refineData() {
        String currentSelectedSeason = SettingItem.getValueByKey(SettingItem.SettingItemKey.SEASON_KEY);
        if (currentSelectedSeason != null && !currentSelectedSeason.equals("all_seasons")) {
            season.clear();
            season.add(currentSelectedSeason);
        }
    }// end refineData


    @Override
    public String toString() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json;
    }// end toString


    /**
     * Rebuilds params from the JSON that toString produces, parsing into a temporary instance and
     * copying its fields because a constructor can't assign this.
     */
    public ClosetParams(String jsonString) {
        Gson gson = new Gson();
        ClosetParams anotherParam = gson.fromJson(jsonString, ClosetParams.class);
        category = anotherParam.category;
        subcategory = anotherParam.subcategory;
        color = anotherParam.color;
        season = anotherParam.season;
        status = anotherParam.status;
        brand = anotherParam.brand;
        sortBy = anotherParam.sortBy;
    }// end ClosetParams
}
