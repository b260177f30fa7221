/*
 * Short builders for the data tests, filling every field so stored rows carry no nulls. closet
 * only builds its item and leaves the insert to the caller, while look also inserts the look. The
 * id helpers join ids in list order, so a whole result order can be checked with one string
 * compare.
 */
package com.lormerel.closet.database;

import com.lormerel.closet.AppTestCase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Base of the data tests: short model builders. */
public abstract class DataTestCase extends AppTestCase {
    /**
     * time becomes addTime in milliseconds, so a larger value means a newer item.
     */
    static ClosetItem closet(String id, String cat, String sub, String color, String season,
                             String status, String brand, double price, long time) {
        ClosetItem c = new ClosetItem();
        c.closetId = id; c.category = cat; c.subcategory = sub; c.color = color; c.season = season;
        c.status = status; c.brand = brand; c.price = price; c.addTime = new Date(time);
        c.imagepath = id + ".png"; c.note = ""; c.size = ""; c.shopId = ""; c.shopLink = "";
        return c;
    }

    static LookItem look(String id, int type, String itemIDs, String items, String occasion, String season, long time) {
        LookItem l = new LookItem();
        l.lookId = id; l.type = type; l.itemIDs = itemIDs; l.items = items; l.occasion = occasion;
        l.season = season; l.addTime = new Date(time); l.imagepath = id + ".png"; l.note = "";
        LookItem.insertItem(l);
        return l;
    }

    static String closetIds(List<ClosetItem> items) {
        List<String> ids = new ArrayList<>();
        for (ClosetItem c : items) ids.add(c.closetId);
        return String.join(",", ids);
    }

    static String lookIds(List<LookItem> items) {
        List<String> ids = new ArrayList<>();
        for (LookItem l : items) ids.add(l.lookId);
        return String.join(",", ids);
    }
}
