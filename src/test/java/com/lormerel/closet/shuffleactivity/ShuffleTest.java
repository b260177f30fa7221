/*
 * Tests outfit shuffling. The first test creates a rule from the look book through the category
 * picker, shuffles outfits from it, saves one as a look, opens rules from an item and deletes the
 * rule; the second checks doShuffle's limits directly. pickSlot drives the add-rule screen into
 * the picker and hands the picker's result back by hand, and list idles the looper before any
 * list's rows are read. Screens are built from the intents their callers started, so each step
 * gets the same extras the app passes.
 */
package com.lormerel.closet.shuffleactivity;

import static com.lormerel.closet.MiscSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.util.Pair;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.closetfragment.SimpleClosetViewPagerActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.RandomRuleItem;
import com.lormerel.closet.database.SettingItem;
import com.lormerel.closet.lookbookfragment.AddLookBookActivity;
import com.lormerel.closet.lookbookfragment.LookBookFragment;
import com.lormerel.closet.statisticsfragment.StatClosetCategoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShuffleTest extends AppTestCase {

    /** Taps the slot, picks "All in" the category in the category screen it opens, and hands the pick back. */
    private static void pickSlot(AddShuffleRuleActivity add, int slot, String category) {
        ListView slots = add.findViewById(R.id.add_shuffle_rule_list_view);
        slots.getChildAt(slot).findViewById(R.id.edit_shuffle_category).performClick();
        // The slot tap starts the picker for a result; Robolectric does not return that result by
        // itself, so it is passed back with receiveResult at the end.
        IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        StatClosetCategoryActivity picker = start(StatClosetCategoryActivity.class, request.intent);
        ExpandableListView groups = picker.findViewById(R.id.stat_category_list_view);
        for (int g = 0; g < groups.getExpandableListAdapter().getGroupCount(); g++) {
            // Each group is a Pair whose first element is a category key; expanding the matching
            // group lays out its children so the row can be found after idle.
            if (((Pair<?, ?>) groups.getExpandableListAdapter().getGroup(g)).first.equals(category)) {
                groups.expandGroup(g);
                groups.setSelectedGroup(g);
            }
        }
        idle();
        // The wanted child row is labelled with the "All in" string followed by the category's
        // display name.
        row(groups, R.id.expand_child_list_label, picker.getString(R.string.all_in) + Constants.getStringByKey(picker, category)).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(add).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private static ListView list(Activity screen, int id) {
        // Rows appear only after the adapter's posted layout runs, so the looper is idled before
        // the list is returned.
        idle();
        return screen.findViewById(id);
    }

    @Test
    public void addRuleFromLookBookShuffleAndMakeALook() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The closet holds two tops, one bottom and one shoe item, which sets the outfit counts
        // checked below.
        item("t1", "category_tops", "", 0);
        item("t2", "category_tops", "", 0);
        item("b1", "category_bottoms", "", 0);
        item("s1", "category_shoes", "", 0);
        ((TabLayout) main.findViewById(R.id.bottom_tab_main)).getTabAt(2).select();
        idle();
        main.getSupportFragmentManager().findFragmentByTag(LookBookFragment.class.getSimpleName())
                .getView().findViewById(R.id.shuffle_look_book).performClick();
        ShuffleRuleListActivity rules = next(main, ShuffleRuleListActivity.class);
        // With no rules saved yet, the rule list shows its hint.
        assertEquals(View.VISIBLE, rules.findViewById(R.id.hint_view).getVisibility());

        click(rules, R.id.add_shuffle_rule);
        IntentForResult toAdd = shadowOf(rules).getNextStartedActivityForResult();
        AddShuffleRuleActivity add = start(AddShuffleRuleActivity.class, toAdd.intent);
        pickSlot(add, 0, "category_tops");
        // A rule with a single category is refused with a toast, and the screen stays open.
        menu(add, R.id.add_shuffle_rule_finish); // one slot is not a rule
        assertEquals(add.getString(R.string.alert_shuffle_rule_add_two_categories), ShadowToast.getTextOfLatestToast());
        // The second category goes into slot 2 with slot 1 left empty, and the rule is still
        // accepted.
        pickSlot(add, 2, "category_bottoms");
        menu(add, R.id.add_shuffle_rule_finish);
        assertTrue(add.isFinishing());
        shadowOf(rules).receiveResult(toAdd.intent, shadowOf(add).getResultCode(), null);
        ListView ruleList = list(rules, R.id.shuffle_rule_list_view);
        assertEquals("Tops + Bottoms", ((TextView) ruleList.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, rules.findViewById(R.id.hint_view).getVisibility());

        ruleList.performItemClick(ruleList.getChildAt(0), 0, 0);
        IntentForResult toShuffle = shadowOf(rules).getNextStartedActivityForResult();
        ShuffleRuleActivity shuffle = start(ShuffleRuleActivity.class, toShuffle.intent);
        ListView ideas = list(shuffle, R.id.shuffle_outfits_list_view);
        // Two tops times one bottom give 2 outfits, and the subtitle states that count.
        assertEquals(2, ideas.getCount());
        assertEquals("2 outfits", shuffle.getSupportActionBar().getSubtitle());

        ideas.getChildAt(0).performClick();
        IntentForResult toLook = shadowOf(shuffle).getNextStartedActivityForResult();
        assertEquals(AddLookBookActivity.class.getName(), toLook.intent.getComponent().getClassName());
        ArrayList<String> outfit = toLook.intent.getStringArrayListExtra("CLOSET_ID_LIST");
        assertEquals(2, outfit.size());
        // Saving these two ids as a look and returning OK makes the list drop that outfit, leaving
        // 1.
        look("saved", "", outfit.toArray(new String[0])); // what the look editor stores
        shadowOf(shuffle).receiveResult(toLook.intent, Activity.RESULT_OK, null);
        assertEquals(1, list(shuffle, R.id.shuffle_outfits_list_view).getCount());

        // from an item's pager: only rules with the item's category open, and every idea holds it
        SimpleClosetViewPagerActivity pager = start(SimpleClosetViewPagerActivity.class,
                new Intent(context(), SimpleClosetViewPagerActivity.class)
                        .putStringArrayListExtra("CLOSET_ID_LIST", new ArrayList<>(Arrays.asList("s1"))));
        menu(pager, R.id.simple_image_action_shuffle_look);
        ShuffleRuleListActivity forShoes = next(pager, ShuffleRuleListActivity.class);
        ListView shoeRules = list(forShoes, R.id.shuffle_rule_list_view);
        shoeRules.performItemClick(shoeRules.getChildAt(0), 0, 0);
        // The only rule is Tops + Bottoms and s1 is a shoe item, so the rule refuses to open and
        // shows a toast.
        assertEquals(forShoes.getString(R.string.alert_shuffle_by_closet), ShadowToast.getTextOfLatestToast());
        ShuffleRuleListActivity forTop = start(ShuffleRuleListActivity.class,
                new Intent(context(), ShuffleRuleListActivity.class).putExtra("CLOSET_ID", outfit.contains("t1") ? "t2" : "t1"));
        ListView topRules = list(forTop, R.id.shuffle_rule_list_view);
        topRules.performItemClick(topRules.getChildAt(0), 0, 0);
        ShuffleRuleActivity around = start(ShuffleRuleActivity.class, shadowOf(forTop).getNextStartedActivityForResult().intent);
        assertEquals(1, list(around, R.id.shuffle_outfits_list_view).getCount());

        menu(shuffle, R.id.shuffle_rule_delete);
        // Deleting asks for confirmation; after the positive button, the screen closes and the
        // rule table is empty.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shuffle.isFinishing());
        assertTrue(RandomRuleItem.getItems().isEmpty());
    }

    @Test
    public void manyCombinationsGiveAtMostAHundredNewOutfitsOfTheSeason() {
        startStore();
        // With winter as the season, the summer top is left out; the remaining 15 tops times 15
        // bottoms give 225 pairs, and without t0 with b0, already saved as a look, 224 remain.
        SettingItem.setValueByKey(SettingItem.SettingItemKey.SEASON_KEY, "season_winter");
        for (int i = 0; i < 15; i++) {
            season(item("t" + i, "category_tops", "", 0), "season_winter");
            season(item("b" + i, "category_bottoms", "", 0), "season_fall,season_winter");
        }
        season(item("summer", "category_tops", "", 0), "season_summer");
        look("saved", "", "t0", "b0");
        RandomRuleItem.RuleItem tops = new RandomRuleItem.RuleItem();
        tops.category = "category_tops";
        RandomRuleItem.RuleItem bottoms = new RandomRuleItem.RuleItem();
        bottoms.category = "category_bottoms";

        List<List<ClosetItem>> outfits = ShuffleRuleActivity.doShuffle(context(), Arrays.asList(tops, bottoms), null);
        // The result is capped at 100 outfits and must still hold more than 50 of the 224
        // candidates.
        assertTrue(outfits.size() > 50 && outfits.size() <= 100);
        Set<String> seen = new HashSet<>();
        for (List<ClosetItem> outfit : outfits) {
            assertEquals(2, outfit.size());
            String key = outfit.get(0).closetId + "," + outfit.get(1).closetId;
            // Each outfit keeps the rule's order, top first, and the set check rejects duplicate
            // pairs.
            assertTrue(outfit.get(0).closetId.startsWith("t") && outfit.get(1).closetId.startsWith("b"));
            assertTrue(seen.add(key));
            assertFalse(key.equals("t0,b0"));
        }
    }

    /**
     * The season is set before the insert, so the stored row carries it.
     */
    private static void season(ClosetItem item, String season) {
        item.season = season;
        ClosetItem.insertItem(item);
    }
}
