/*
 * Follows one packing list from the More tab's packing row through creation with a title and
 * dates, opening from the list, filling with closet items and looks, a title edit and deletion.
 * pickDate answers a date dialog, pick answers a selection screen with a list of ids, and packed
 * reads the stored JSON of the first PackingItem. packed relies on that first item being the one
 * under test.
 */
package com.lormerel.closet.packingfragment;

import static com.lormerel.closet.MiscSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.R;
import com.lormerel.closet.closetfragment.SelectClosetSetActivity;
import com.lormerel.closet.database.PackingItem;
import com.lormerel.closet.lookbookfragment.SelectLookSetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class PackingTest extends AppTestCase {

    private static void pickDate(Activity screen, int field, int year, int month, int day) {
        click(screen, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so month 6 is July, which the list later shows as
        // 2024/07/01.
        dialog.updateDate(year, month, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses the screen's pick button and answers the selection screen with the ids. */
    private static void pick(Activity screen, int button, Class<?> picker, String key, String... ids) {
        click(screen, button);
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(picker.getName(), request.intent.getComponent().getClassName());
        // The selection screen's answer is the ids under the given key. With no ids the list is
        // empty and clears that field.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(key, new ArrayList<>(Arrays.asList(ids))));
        idle();
    }

    private static String packed(String field) {
        PackingItem item = PackingItem.getItems().get(0);
        // Any field other than "closet" reads lookIds.
        return field.equals("closet") ? item.closetIds : item.lookIds;
    }

    @Test
    public void createOpenFillEditAndDeleteFromMore() {
        // fromMoreRow presses the packing row and returns the intent used to build
        // PackingActivity.
        Intent toList = fromMoreRow(R.id.nav_packing);
        ActivityController<PackingActivity> listController = Robolectric.buildActivity(PackingActivity.class, toList).setup();
        PackingActivity list = listController.get();
        item("c1", "category_tops", "", 0);
        item("c2", "category_tops", "", 0);
        item("c3", "category_shoes", "", 0);
        // Look l1 uses c2 and c3, which the look pick below is expected to add to the closet list.
        look("l1", "", "c2", "c3");

        click(list, R.id.add_packing);
        AddPackingActivity add = next(list, AddPackingActivity.class);
        ((EditText) add.findViewById(R.id.add_packing_title)).setText("Trip");
        pickDate(add, R.id.add_packing_from_date, 2024, 6, 1);
        pickDate(add, R.id.add_packing_to_date, 2024, 6, 9);
        click(add, R.id.add_packing_save);
        assertTrue(add.isFinishing());

        // The saved list shows up only after the list screen is paused and resumed, and idle()
        // then runs the refresh.
        listController.pause().resume();
        idle();
        ListView listView = list.findViewById(R.id.packing_list_view);
        assertEquals(1, listView.getCount());
        assertEquals("2024/07/01 - 2024/07/09",
                ((TextView) listView.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        SimplePackingActivity packing = next(list, SimplePackingActivity.class);
        assertEquals("Trip", packing.getTitle().toString());
        assertEquals("2024/07/01 - 2024/07/09", packing.getSupportActionBar().getSubtitle());

        // A closet pick is stored right away as a JSON array of ids.
        pick(packing, R.id.simple_packing_select_closet, SelectClosetSetActivity.class, "CLOSET_ID_LIST", "c1");
        assertEquals("[\"c1\"]", packed("closet"));
        // a look brings the items it uses, when the user agrees
        pick(packing, R.id.simple_packing_select_look, SelectLookSetActivity.class, "LOOK_ID_LIST", "l1");
        // The positive answer adds l1's items after the existing c1, giving c1, c2, c3 in that
        // order and three cells in the grid.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[\"l1\"]", packed("look"));
        assertEquals("[\"c1\",\"c2\",\"c3\"]", packed("closet"));
        RecyclerView closetGrid = packing.findViewById(R.id.simple_packing_closet_recycler_view);
        assertEquals(3, closetGrid.getAdapter().getItemCount());
        // A pick replaces the list instead of adding to it. Picking only c3, then no looks, leaves
        // c3 as the only closet item and an empty look list.
        pick(packing, R.id.simple_packing_select_closet, SelectClosetSetActivity.class, "CLOSET_ID_LIST", "c3");
        pick(packing, R.id.simple_packing_select_look, SelectLookSetActivity.class, "LOOK_ID_LIST");
        assertEquals("[\"c3\"]", packed("closet"));
        assertEquals("[]", packed("look"));
        assertEquals(1, closetGrid.getAdapter().getItemCount());

        // Edit opens AddPackingActivity filled with the current title. Saving updates the open
        // screen's title and keeps the packed items.
        menu(packing, R.id.simple_packing_action_edit);
        AddPackingActivity edit = next(packing, AddPackingActivity.class);
        EditText title = edit.findViewById(R.id.add_packing_title);
        assertEquals("Trip", title.getText().toString());
        title.setText("Beach");
        click(edit, R.id.add_packing_save);
        assertEquals("Beach", packing.getTitle().toString());
        assertEquals("[\"c3\"]", packed("closet"));

        menu(packing, R.id.simple_packing_action_delete);
        // Delete asks for confirmation, and the positive answer removes the list and closes its
        // screen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(packing.isFinishing());
        assertTrue(PackingItem.getItems().isEmpty());
    }
}
