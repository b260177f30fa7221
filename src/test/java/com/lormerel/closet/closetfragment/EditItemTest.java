/*
 * Opens the attribute form for a stored item and edits each field through the dialog it opens,
 * then checks the values stored when the form is finished. openForm stores two pants items, so the
 * brand and size dialogs can offer values from the other item. Each item is inserted, changed and
 * inserted again, and the form showing Zed relies on the second insert replacing the first. tap()
 * clicks a form field and returns a list from the latest alert dialog, and ok() presses that
 * dialog's positive button.
 */
package com.lormerel.closet.closetfragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.database.ClosetItem;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EditItemTest extends ClosetTests {

    private EditImageActivity form;

    /** The form as the item pager's edit action opens it. */
    private void openForm() {
        startApp();
        // The item has two seasons, so the season tests can show one being removed or another
        // added.
        ClosetItem item = addItem("x", "category_pants", "color_red", "season_summer,season_winter", "status_available", 1);
        item.brand = "Zed";
        ClosetItem.insertItem(item);
        ClosetItem other = addItem("y", "category_pants", "color_red", "season_summer", "status_available", 2);
        other.brand = "Acme";
        other.size = "L";
        ClosetItem.insertItem(other);
        // Opened with an absolute image path and CLOSET_ID, so finishing updates item x rather
        // than creating one.
        form = Robolectric.buildActivity(EditImageActivity.class, new Intent(context(), EditImageActivity.class)
                .putExtra("IMAGE_PATH", Constants.getImageAbsolutePath(context(), item.imagepath))
                .putExtra("CLOSET_ID", "x")).setup().get();
    }

    private ListView tap(int field, int list) {
        form.findViewById(field).performClick();
        idle();
        return dialog().findViewById(list);
    }

    private void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void everyAttributeIsEditedThroughItsDialog() {
        openForm();
        assertEquals("Zed", text(form, R.id.edit_brand));

        ListView categories = tap(R.id.edit_category, R.id.category_list);
        // The first click picks a category; the same list then offers its subcategories, and row 2
        // gives the one asserted.
        clickRow(categories, 0);
        clickRow(categories, 2);
        assertEquals(key("category_tops") + " - " + key("subcategory_tops_casual_shirts"), text(form, R.id.edit_category));

        // Row 4 adds a colour to the stored red, giving "color_red,color_blue".
        clickRow(tap(R.id.edit_color, R.id.color_list), 4);
        ok();
        ListView brands = tap(R.id.edit_brand, R.id.dialog_single_edit_text_list_view);
        assertEquals(2, brands.getAdapter().getCount());
        // The two suggestions, Zed and Acme, may come in either order, so the row is chosen by its
        // content.
        clickRow(brands, brands.getAdapter().getItem(0).equals("Acme") ? 0 : 1);
        ok();
        ListView sizes = tap(R.id.edit_size, R.id.dialog_single_edit_text_list_view);
        assertEquals("L", sizes.getAdapter().getItem(0));
        ((EditText) dialog().findViewById(R.id.dialog_single_edit_text)).setText("XL");
        ok();
        // Row 1 toggles one of the two stored seasons off, leaving only winter.
        clickRow(tap(R.id.edit_season, R.id.color_list), 1);
        ok();
        // The returned list is not used; the status is picked through the dialog's shadow, and
        // entry 3 stores status_in_storage.
        tap(R.id.edit_status, 0);
        shadowOf(dialog()).clickOnItem(3);
        ((EditText) form.findViewById(R.id.edit_price)).setText("42.5");
        ((EditText) form.findViewById(R.id.edit_item_note)).setText("wool");
        shadowOf(form).clickMenuItem(R.id.edit_finish);

        ClosetItem item = ClosetItem.getItemById("x");
        assertEquals("category_tops", item.category);
        assertEquals("subcategory_tops_casual_shirts", item.subcategory);
        assertEquals("color_red,color_blue", item.color);
        assertEquals("Acme", item.brand);
        assertEquals("XL", item.size);
        assertEquals("season_winter", item.season);
        assertEquals("status_in_storage", item.status);
        assertEquals(42.5, item.price, 0);
        assertEquals("wool", item.note);
        // The image path is unchanged because the form got no new image.
        assertEquals("x.webp", item.imagepath);
    }

    @Test
    public void seasonPicksCancelledInTheDialogAreNotKept() {
        openForm();
        // Row 0 is toggled and the dialog cancelled; the reopened dialog starts from the stored
        // seasons, so only row 2's addition remains.
        clickRow(tap(R.id.edit_season, R.id.color_list), 0);
        dialog().cancel();
        idle();
        ListView seasons = tap(R.id.edit_season, R.id.color_list);
        clickRow(seasons, 2);
        ok();
        assertEquals(key("season_summer") + ", " + key("season_winter") + ", " + key("season_fall"), text(form, R.id.edit_season));
    }
}
