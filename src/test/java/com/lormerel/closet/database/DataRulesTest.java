/*
 * Tests the model rules the screens rely on, calling ClosetItem, LookItem, CustomizeItem and the
 * related models directly with DataTestCase's builders. Covered are closet filtering and sorting,
 * and a closet delete cascading into looks, calendar days and packing lists. Look filters match
 * whole comma-separated values. Customize reorders, renames and deletes are checked reaching
 * items, looks and random rules, and the statistics counts per list value. The store is opened
 * before each test, and the customize test relies on its default occasion and category lists.
 */
package com.lormerel.closet.database;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The rules the closet, look, customize and statistics screens rest on. */
public class DataRulesTest extends DataTestCase {

    @Before
    public void open() {
        startStore();
    }

    private static List<String> list(String... values) {
        return asList(values);
    }

    /**
     * The filtered closet ids, joined by commas in result order.
     */
    private static String filter(ClosetParams p) {
        return closetIds(ClosetItem.filterItems(p));
    }

    @Test
    public void closetItemsFilterSortAndDeleteWithCascade() {
        ClosetItem.insertItem(closet("c1", "category_tops", "sub_blouses", "color_red,color_blue", "season_summer", "status_available", "A", 30, 1));
        ClosetItem.insertItem(closet("c2", "category_tops", "sub_tanks", "color_blue", "season_winter,season_fall", "status_lent_out", "B", 10, 3));
        ClosetItem.insertItem(closet("c3", "category_pants", "sub_leggings", "color_black", "season_summer,season_winter", "status_available", "A", 50, 2));
        ClosetItem.insertItem(closet("c4", "category_tops", "", "color_green", "", "status_available", "", 20, 4));

        ClosetParams p = new ClosetParams();
        // With no sort set, newest addTime comes first: c4(4), c2(3), c3(2), c1(1).
        assertEquals("c4,c2,c3,c1", filter(p));
        p.sortBy = "sort_by_category";
        // Pants sort before tops. Within tops the expected order is c4, c1, c2, which matches
        // subcategory "", sub_blouses, sub_tanks.
        assertEquals("c3,c4,c1,c2", filter(p));
        p.sortBy = "sort_by_color";
        // Compared as whole color strings: color_black, color_blue, color_green, then
        // "color_red,color_blue" for c1.
        assertEquals("c3,c2,c4,c1", filter(p));
        p.sortBy = "sort_by_price_high_to_low";
        // Prices 50, 30, 20, 10.
        assertEquals("c3,c1,c4,c2", filter(p));
        p.sortBy = "sort_by_price_low_to_high";
        assertEquals("c2,c4,c1,c3", filter(p));

        p.category = list("category_tops");
        p.subcategory = list("sub_blouses", "sub_tanks");
        // Values inside one field are alternatives, fields combine with AND, and matches stay
        // newest first.
        assertEquals("c2,c1", filter(p));
        p = new ClosetParams();
        p.status = list("status_available");
        p.brand = list("A");
        assertEquals("c3,c1", filter(p));
        p = new ClosetParams();
        p.color = list("color_red", "color_black");
        // A match on any one value of the stored list is enough: c1 matches on red, c3 on black.
        assertEquals("c3,c1", filter(p));
        p.color = list("color_blue");
        p.season = list("season_summer", "season_fall");
        // Blue AND summer-or-fall: c1 by summer, c2 by fall. c3 has summer but only black.
        assertEquals("c2,c1", filter(p));

        // A combine look keys its children as closetId#index.
        look("combine", LookItem.COMBINE_TYPE, "[\"c1\",\"c2\"]",
                "{\"c1#0\":{\"closetId\":\"c1\"},\"c2#1\":{\"closetId\":\"c2\"}}", "", "", 1);
        // A tag look lists closet entries and free text entries.
        look("tag", LookItem.TAG_TYPE, "[\"c1\"]", "[{\"closetId\":\"c1\"},{\"text\":\"hat\"}]", "", "", 2);
        Date day = new Date(86400000L);
        CalendarItem.insertItem(day, "c1");
        CalendarItem.insertItem(day, "c2");
        PackingItem packing = new PackingItem();
        packing.packingId = "p"; packing.title = "Trip"; packing.addTime = day;
        packing.closetIds = "[\"c1\",\"c2\"]"; packing.lookIds = "[]";
        PackingItem.insertItem(packing);

        // The delete removes c1 from the combine look's ids and children and from the tag look's
        // closet entries. The text entry stays, and c1 also leaves the calendar day and the
        // packing list.
        ClosetItem.deleteItemById("c1");
        assertNull(ClosetItem.getItemById("c1"));
        LookItem combine = LookItem.getItemById("combine");
        assertEquals(list("c2"), combine.getUsedClosetIdList());
        assertEquals(Collections.singleton("c2#1"), combine.getCombineChildItems().keySet());
        LookItem tag = LookItem.getItemById("tag");
        assertTrue(tag.getUsedClosetIdList().isEmpty());
        assertEquals("hat", tag.getTagChildItems().get(0).text);
        assertEquals(1, tag.getTagChildItems().size());
        assertEquals(list("c2"), CalendarItem.getClosetIdsForDate(day));
        assertEquals(list("c2"), PackingItem.getItemByPackingId("p").getClosetIdList());
    }

    @Test
    public void looksFilterByWholeOccasionAndSeasonAndByClosetId() {
        look("l1", 0, "[\"12\"]", "{}", "occasion_work", "season_summer", 1);
        look("l2", 0, "[\"123\"]", "{}", "occasion_party,occasion_work", "season_winter", 2);
        look("l3", 0, "[\"7\",\"12\"]", "{}", "occasion_workday,occasion_date", "season_summer,season_fall", 3);
        look("l4", 0, "[]", "{}", "occasion_date,occasion_work,occasion_formal", "", 4);

        LookParams p = new LookParams();
        p.occasion = list("occasion_work");
        // Occasions match whole entries, so l3's occasion_workday is not a match. Results are
        // newest first.
        assertEquals("l4,l2,l1", lookIds(LookItem.filterItems(p)));
        p.season = list("season_summer");
        // Season ANDs with occasion, leaving only l1.
        assertEquals("l1", lookIds(LookItem.filterItems(p)));
        p = new LookParams();
        p.season = list("season_winter", "season_fall");
        // Either season matches: l3 by fall, l2 by winter.
        assertEquals("l3,l2", lookIds(LookItem.filterItems(p)));

        // Ids match whole, so l2's "123" is not a hit for "12". Here the order is oldest first.
        assertEquals("l1,l3", lookIds(LookItem.getLookItemWithClosetId("12")));
        // A look holding any of the ids is returned: l1 has only 12.
        assertEquals("l1,l3", lookIds(LookItem.getLookItemWithClosetIds(list("12", "7"))));
    }

    @Test
    public void customizeReorderAndRenameOrDeleteCascades() {
        // The expected result shows the default list starts occasion_work, casual, party. Moving
        // index 0 to 2 shifts casual and party up one.
        CustomizeItem.reorderItem("occasion", 0, 2);
        assertEquals(list("occasion_casual", "occasion_party", "occasion_work", "occasion_date", "occasion_formal",
                "occasion_sport", "occasion_travel"), CustomizeItem.getListByKey("occasion"));
        // occasion_date moves from 3 to the front and the three before it move down one.
        CustomizeItem.reorderItem("occasion", 3, 0);
        assertEquals(list("occasion_date", "occasion_casual", "occasion_party", "occasion_work", "occasion_formal",
                "occasion_sport", "occasion_travel"), CustomizeItem.getListByKey("occasion"));

        // The same name Other in two categories, to show that a subcategory change stays in its
        // own category.
        CustomizeItem.insertItem("subcategory#category_tops", "Other");
        CustomizeItem.insertItem("subcategory#category_pants", "Other");
        ClosetItem.insertItem(closet("x1", "category_tops", "subcategory_tops_tanks", "", "", "status_lent_out", "", 0, 1));
        ClosetItem.insertItem(closet("x2", "category_pants", "Other", "", "", "status_available", "", 0, 2));
        ClosetItem.insertItem(closet("x3", "category_tops", "Other", "", "", "status_available", "", 0, 3));
        RandomRuleItem rule = new RandomRuleItem();
        rule.ruleName = "r"; rule.addTime = new Date();
        rule.ruleItems = "[{\"category\":\"category_tops\",\"subcategory\":\"Other\"},{\"category\":\"category_pants\",\"subcategory\":\"Other\"}]";
        RandomRuleItem.insertItem(rule);

        // A subcategory is renamed or deleted within its own category only.
        CustomizeItem.renameSubCategory("category_tops", "Other", "Misc");
        CustomizeItem.renameSubCategory("category_pants", "Other", null);
        assertEquals("Misc", ClosetItem.getItemById("x3").subcategory);
        // Deleting Other under pants blanks x2 only, while x3's Other under tops was renamed to
        // Misc.
        assertEquals("", ClosetItem.getItemById("x2").subcategory);
        List<String> tops = CustomizeItem.getListByKey("subcategory#category_tops");
        // The renamed entry keeps its place at the end of the tops list.
        assertEquals("Misc", tops.get(tops.size() - 1));
        // The pants entry is dropped and the tops entry renamed inside the rule's JSON.
        assertEquals("[{\"category\":\"category_tops\",\"subcategory\":\"Misc\"}]", RandomRuleItem.getItemByRuleName("r").ruleItems);

        // The renamed category keeps index 0. Its subcategory list moves to the new key, and items
        // and rule entries follow the rename.
        CustomizeItem.renameCategory("category_tops", "category_tees");
        assertEquals("category_tees", CustomizeItem.getListByKey("category").get(0));
        assertEquals(tops, CustomizeItem.getListByKey("subcategory#category_tees"));
        assertTrue(CustomizeItem.getListByKey("subcategory#category_tops").isEmpty());
        assertEquals("category_tees/Misc", ClosetItem.getItemById("x3").category + "/" + ClosetItem.getItemById("x3").subcategory);
        assertEquals("category_tees", RandomRuleItem.getItemByRuleName("r").getRuleItemList().get(0).category);
        // Deleting the category blanks both category and subcategory of its items. Rule r had only
        // the tees entry left, so it is removed.
        CustomizeItem.renameCategory("category_tees", null);
        assertEquals("/", ClosetItem.getItemById("x1").category + "/" + ClosetItem.getItemById("x1").subcategory);
        assertTrue(RandomRuleItem.getItems().isEmpty());

        CustomizeItem.renameStatus("status_lent_out", "status_borrowed");
        CustomizeItem.renameStatus("status_available", null);
        // x1 is renamed to borrowed, while x2 and x3 lose the deleted available status.
        assertEquals("status_borrowed//", ClosetItem.getItemById("x1").status + "/" + ClosetItem.getItemById("x2").status
                + "/" + ClosetItem.getItemById("x3").status);
        assertTrue(CustomizeItem.getListByKey("status").contains("status_borrowed"));

        look("l1", 0, "[]", "{}", "occasion_party,occasion_work", "", 1);
        look("l2", 0, "[]", "{}", "occasion_workday", "", 2);
        CustomizeItem.renameOccasion("occasion_work", "occasion_office");
        CustomizeItem.renameOccasion("occasion_party", null);
        assertEquals("occasion_office", LookItem.getItemById("l1").occasion);
        // The whole-entry match leaves occasion_workday untouched.
        assertEquals("occasion_workday", LookItem.getItemById("l2").occasion);
        // After the earlier reorder the list was date, casual, party, work. With party deleted,
        // the renamed work sits at index 2.
        assertEquals("occasion_office", CustomizeItem.getListByKey("occasion").get(2));
    }

    @Test
    public void statisticsCountsEachValueOfAListField() {
        // Colors and seasons are comma lists counted per value. Blue appears in c1 and c2, so its
        // count is 2.
        ClosetItem.insertItem(closet("c1", "category_tops", "", "color_red,color_blue", "season_summer", "status_available", "A", 30.5, 1));
        ClosetItem.insertItem(closet("c2", "category_tops", "", "color_blue", "season_summer,season_fall", "status_lent_out", "A", 10, 2));
        ClosetItem.insertItem(closet("c3", "category_pants", "", "", "", "status_available", "", 4, 3));
        look("l1", 0, "[]", "{}", "occasion_work,occasion_party", "season_summer", 1);
        look("l2", 0, "[]", "{}", "occasion_work", "", 2);

        HashMap<String, Integer> colors = ClosetItem.getColorCount(context());
        // A value no item has is counted as 0, not left out: null would print "null".
        assertEquals("1/2/0", colors.get("color_red") + "/" + colors.get("color_blue") + "/" + colors.get("color_black"));
        HashMap<String, Integer> seasons = ClosetItem.getSeasonCount(context());
        assertEquals("2/1/0", seasons.get("season_summer") + "/" + seasons.get("season_fall") + "/" + seasons.get("season_winter"));
        HashMap<String, Integer> statuses = ClosetItem.getStatusCount();
        assertEquals("2/1/0", statuses.get("status_available") + "/" + statuses.get("status_lent_out") + "/" + statuses.get("status_in_storage"));
        HashMap<String, Integer> lookSeasons = LookItem.getSeasonCount(context());
        assertEquals("1/0", lookSeasons.get("season_summer") + "/" + lookSeasons.get("season_winter"));
        HashMap<String, Integer> occasions = LookItem.getOccasionCount();
        // Each look counts once for every occasion it lists, so work gets 2 and party 1.
        assertEquals("2/1/0", occasions.get("occasion_work") + "/" + occasions.get("occasion_party") + "/" + occasions.get("occasion_date"));
    }
}
