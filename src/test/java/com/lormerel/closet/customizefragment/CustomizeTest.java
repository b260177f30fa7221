/*
 * Robolectric tests that drive the category, subcategory, occasion and status customize screens
 * through their add menu, name dialogs and row buttons. They then check that CustomizeItem lists,
 * closet items, looks and random rules carry each rename or delete. The helper that finds a row
 * scrolls the drag list until a row with the given text is laid out. The drag helper feeds touch
 * events to the DragListView, and the alert helper reads the dialog's message text.
 */
package com.lormerel.closet.customizefragment;

import static com.lormerel.closet.MiscSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.CustomizeItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.RandomRuleItem;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class CustomizeTest extends AppTestCase {
    /**
     * Key under which CustomizeItem keeps the ordered category list.
     */
    private static final String CATEGORY = CustomizeItem.CustomizeItemKey.CATEGORY_KEY;

    /**
     * RecyclerView attaches views only for the rows in view, so each position is scrolled to and
     * laid out (idle) before the attached rows are searched by their text. The result is null when
     * no position holds a row with that text.
     */
    private static View row(Activity screen, String name) {
        RecyclerView list = ((DragListView) screen.findViewById(R.id.customize_occasion_list_view)).getRecyclerView();
        View found = null;
        for (int p = 0; found == null && p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            idle();
            // Qualified because this class's own two-argument row hides the statically imported
            // overload of the same name.
            found = com.lormerel.closet.MiscSupport.row(list, R.id.customize_single_list_text, name);
        }
        return found;
    }

    @Test
    public void categoriesAddRenameDeleteAndDragFromMore() {
        CustomizeActivity hub = start(CustomizeActivity.class, fromMoreRow(R.id.nav_customize));
        click(hub, R.id.customize_category_button);
        CustomizeCategoryActivity screen = next(hub, CustomizeCategoryActivity.class);
        // Taken before any add, so a newly added category is expected at index defaults, the end
        // of the list.
        int defaults = CustomizeItem.getListByKey(CATEGORY).size();

        menu(screen, R.id.add_new);
        // The surrounding spaces are trimmed, so "Hats" is what gets stored.
        answer(" Hats ");
        List<String> categories = CustomizeItem.getListByKey(CATEGORY);
        assertEquals(defaults + 1, categories.size());
        assertEquals("Hats", categories.get(defaults));
        menu(screen, R.id.add_new);
        answer("Hats"); // a name already there is refused
        // The refused duplicate leaves the count at defaults + 1.
        assertEquals(defaults + 1, CustomizeItem.getListByKey(CATEGORY).size());

        // Two closet items in Hats make the rename and delete confirmations report "2 items".
        item("a", "Hats", "", 0);
        item("b", "Hats", "", 0);
        // The edit button asks for the new name, then shows a confirmation with the affected item
        // count. Only the positive button applies the rename.
        row(screen, "Hats").findViewById(R.id.customize_single_list_edit).performClick();
        answer("Caps");
        assertTrue(alertMessage().contains("\n2 items"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Caps", CustomizeItem.getListByKey(CATEGORY).get(defaults));
        // The rename reaches closet items stored under the old name.
        assertEquals("Caps", ClosetItem.getItemById("a").category);

        row(screen, "Caps").findViewById(R.id.customize_single_list_delete).performClick();
        idle();
        assertTrue(alertMessage().contains("\n2 items"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(CustomizeItem.getListByKey(CATEGORY).contains("Caps"));
        // Deleting a category blanks the category of its items rather than removing them.
        assertEquals("", ClosetItem.getItemById("b").category);

        // drag the second row below the fourth: long press, move, release
        List<String> before = CustomizeItem.getListByKey(CATEGORY);
        // Moving position 1 to 3 turns [A,B,C,D] into [A,C,D,B]. B lands at 3 and C and D each
        // move up one place.
        drag(screen, 1, 3);
        List<String> after = CustomizeItem.getListByKey(CATEGORY);
        assertEquals(before.get(1), after.get(3));
        assertEquals(before.get(2), after.get(1));
        assertEquals(before.get(3), after.get(2));

        // tapping a row opens its subcategories
        String shown = Constants.getStringByKey(screen, after.get(0));
        row(screen, shown).findViewById(R.id.customize_single_list_text).performClick();
        CustomizeSubCategoryActivity sub = next(screen, CustomizeSubCategoryActivity.class);
        assertEquals(shown, sub.getTitle().toString());
    }

    @Test
    public void subcategoriesOccasionsAndStatusesCarryChangesToItemsLooksAndRules() {
        startStore();
        item("a", "category_tops", "Plain", 0);
        item("b", "category_bottoms", "Plain", 0);
        // r1 names a subcategory in both of its entries. r2 names only categories.
        rule("r1", "[{\"category\":\"category_tops\",\"subcategory\":\"Plain\"},{\"category\":\"category_bottoms\",\"subcategory\":\"Plain\"}]");
        rule("r2", "[{\"category\":\"category_tops\"},{\"category\":\"category_shoes\"}]");

        // The TITLE extra picks the category whose subcategories this screen edits.
        Activity sub = start(CustomizeSubCategoryActivity.class,
                new Intent(context(), CustomizeSubCategoryActivity.class).putExtra("TITLE", "category_tops"));
        menu(sub, R.id.add_new);
        answer("Plain");
        // Subcategories are stored under "subcategory#" plus the category key.
        assertTrue(CustomizeItem.getListByKey("subcategory#category_tops").contains("Plain"));
        menu(sub, R.id.add_new);
        answer("Plain"); // just added: refused
        assertEquals(sub.getString(R.string.alert_customize_subcategory_exist), ShadowToast.getTextOfLatestToast());
        row(sub, "Plain").findViewById(R.id.customize_single_list_edit).performClick();
        answer("Smart");
        // Only items under category_tops count, so b, with the same subcategory name under
        // bottoms, is neither counted nor renamed.
        assertTrue(alertMessage().contains("\n1 items")); // only the item under Tops counts
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Smart", ClosetItem.getItemById("a").subcategory);
        assertEquals("Plain", ClosetItem.getItemById("b").subcategory);
        // The rename is written into the rule's JSON text as well.
        assertTrue(RandomRuleItem.getItemByRuleName("r1").ruleItems.contains("\"category_tops\",\"subcategory\":\"Smart\""));
        row(sub, "Smart").findViewById(R.id.customize_single_list_delete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", ClosetItem.getItemById("a").subcategory);
        // The delete blanks a's subcategory and drops r1's Tops entry, leaving one of its two
        // entries.
        assertEquals(1, RandomRuleItem.getItemByRuleName("r1").getRuleItemList().size());

        // a category's rename moves its subcategories and rule entries; its delete drops them
        CustomizeItem.renameCategory("category_tops", "Shirts");
        assertTrue(CustomizeItem.getListByKey("subcategory#category_tops").isEmpty());
        assertFalse(CustomizeItem.getListByKey("subcategory#Shirts").isEmpty());
        assertEquals("Shirts", RandomRuleItem.getItemByRuleName("r2").getRuleItemList().get(0).category);
        // A null new name deletes the category.
        CustomizeItem.renameCategory("Shirts", null);
        CustomizeItem.renameCategory("category_shoes", null);
        // Once both of r2's categories are deleted, r2 has no entries left and the rule itself is
        // gone.
        assertEquals(null, RandomRuleItem.getItemByRuleName("r2"));

        CustomizeActivity hub = start(CustomizeActivity.class, new Intent(context(), CustomizeActivity.class));
        click(hub, R.id.customize_occasion_button);
        Activity occasions = next(hub, CustomizeOccasionActivity.class);
        menu(occasions, R.id.add_new);
        answer("Gym");
        // Occasions are a comma-separated list. Renaming Gym to Run gives "Run,Gymnastics" because
        // only whole entries match.
        look("l", "Gym,Gymnastics");
        row(occasions, "Gym").findViewById(R.id.customize_single_list_edit).performClick();
        answer("Run");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Run,Gymnastics", LookItem.getItemById("l").occasion);
        row(occasions, "Run").findViewById(R.id.customize_single_list_delete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Gymnastics", LookItem.getItemById("l").occasion);

        click(hub, R.id.customize_status_button);
        Activity statuses = next(hub, CustomizeStatusActivity.class);
        menu(statuses, R.id.add_new);
        answer("Gone");
        menu(statuses, R.id.add_new);
        answer("Sold");
        ClosetItem sold = item("c", "category_bottoms", "", 0);
        sold.status = "Sold";
        // Stored again under the same id so the saved row carries the status.
        ClosetItem.insertItem(sold);
        row(statuses, "Sold").findViewById(R.id.customize_single_list_edit).performClick();
        // Renaming to a status that already exists is refused with a toast, and Sold stays in
        // place.
        answer("Gone"); // just added: refused
        assertEquals(statuses.getString(R.string.alert_customize_status_exist), ShadowToast.getTextOfLatestToast());
        row(statuses, "Sold").findViewById(R.id.customize_single_list_edit).performClick();
        answer("Given");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Given", ClosetItem.getItemById("c").status);
        menu(statuses, R.id.add_new);
        // The all-statuses label is refused as a name.
        answer(statuses.getString(R.string.all_statuses)); // reserved
        List<String> names = CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.STATUS_KEY);
        assertFalse(names.contains(statuses.getString(R.string.all_statuses)));
        assertTrue(names.contains("Gone") && names.contains("Given") && !names.contains("Sold"));
    }

    /**
     * Stores a random rule with the given name and its entries as raw JSON, dated now.
     */
    private static void rule(String name, String json) {
        RandomRuleItem rule = new RandomRuleItem();
        rule.ruleName = name;
        rule.ruleItems = json;
        rule.addTime = new java.util.Date();
        RandomRuleItem.insertItem(rule);
    }

    /**
     * Message text of the alert currently shown.
     */
    private static String alertMessage() {
        return ((android.widget.TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Scrolling to the top makes child index equal adapter position. The down event sits a quarter
     * of the row's width in, at its vertical centre, and the long press on the text starts the
     * drag. Moves go in quarter-row steps, four per row, 20 ms apart, with the looper run after
     * each so the list follows. From 1 to 3 that is 8 moves and a release 2 row heights lower. The
     * 2-second idle after the release lets the drop finish before the order is read.
     */
    private static void drag(CustomizeCategoryActivity screen, int from, int to) {
        DragListView list = screen.findViewById(R.id.customize_occasion_list_view);
        RecyclerView recycler = list.getRecyclerView();
        recycler.scrollToPosition(0);
        idle();
        View fromRow = recycler.getChildAt(from);
        float x = fromRow.getWidth() / 4f;
        float y = fromRow.getTop() + fromRow.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        fromRow.findViewById(R.id.customize_single_list_text).performLongClick();
        float step = fromRow.getHeight() / 4f;
        for (int i = 1; i <= (to - from) * 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        float endY = y + (to - from) * fromRow.getHeight();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, endY, 0));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }
}
