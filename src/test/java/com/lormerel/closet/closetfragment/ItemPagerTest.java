/*
 * Opens the item pager on a two-item list and checks the attributes shown, then each toolbar
 * action. Most actions start another screen, whose intent is read with next(pager); the calendar
 * action shows a date-picker fragment instead. Replacing the image goes through a chooser dialog,
 * then a gallery or camera result fed back with receiveResult, which leads to the cut-out editor
 * with the item's id. Deleting both items in turn moves the pager to the remaining item and then
 * finishes it.
 */
package com.lormerel.closet.closetfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.calendarfragment.MultiDatePickerDialogFragment;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.lookbookfragment.AddLookBookActivity;
import com.lormerel.closet.lookbookfragment.ViewLookActivity;
import com.lormerel.closet.shuffleactivity.ShuffleRuleListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ItemPagerTest extends ClosetTests {

    private SimpleClosetViewPagerActivity pager;

    private Intent menu(int id) {
        // Returns the next started intent, or null when the action starts no activity.
        shadowOf(pager).clickMenuItem(id);
        idle();
        return next(pager);
    }

    private static void assertStarts(Class<?> screen, String extra, Object value, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Extras are compared with equals, so a list extra can be checked against Arrays.asList.
        assertEquals(value, intent.getExtras().get(extra));
    }

    @Test
    public void pagerShowsTheItemAndEveryMenuActionActsOnIt() {
        startApp();
        // The item is lent out and has two colours, so the status and colour labels are tested; it
        // is inserted again after the brand and shop link are set.
        ClosetItem a = addItem("a", "category_tops", "color_red,color_blue", "season_summer", "status_lent_out", 1);
        a.brand = "Acme";
        a.shopLink = "http://127.0.0.1/item/a";
        ClosetItem.insertItem(a);
        addItem("b", "category_pants", "color_red", "season_summer", "status_available", 2);
        // look1 contains item a, so the view-look action lists it.
        addLook("look1", "[\"a\"]");
        // as a tap on the grid's first cell opens it
        pager = Robolectric.buildActivity(SimpleClosetViewPagerActivity.class, new Intent()
                .putStringArrayListExtra("CLOSET_ID_LIST", new ArrayList<>(Arrays.asList("a", "b")))
                .putExtra("POSITION", 0)).setup().get();
        idle();
        assertEquals("Acme", text(pager, R.id.simple_image_brand));
        assertEquals(key("status_lent_out"), text(pager, R.id.simple_image_status));
        assertEquals(key("color_red") + ", " + key("color_blue"), text(pager, R.id.simple_image_color));

        pager.findViewById(R.id.simple_image_shop_link).performClick();
        Intent browser = next(pager);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/item/a"), browser.getData());
        // Opening the shop link must also log an analytics event for the click.
        assertTrue(logged("FirebaseAnalytics", 0).startsWith("event Shop__ClickLink "));

        // No activity starts; the picker appears as a fragment tagged datePicker that carries the
        // item's id.
        assertNull(menu(R.id.simple_image_action_add_to_calendar));
        Fragment picker = pager.getSupportFragmentManager().findFragmentByTag("datePicker");
        assertTrue(picker instanceof MultiDatePickerDialogFragment);
        assertEquals("a", picker.getArguments().getString("CLOSET_ID"));
        Intent edit = menu(R.id.simple_image_action_edit);
        assertStarts(EditImageActivity.class, "CLOSET_ID", "a", edit);
        // The edit action passes an absolute path, while the crop action passes the image URI.
        assertEquals(Constants.getImageAbsolutePath(context(), "a.webp"), edit.getStringExtra("IMAGE_PATH"));
        Intent crop = menu(R.id.simple_image_action_crop);
        assertStarts(CropImageActivity.class, "IMAGE_PATH", Constants.getImageUri(context(), "a.webp"), crop);
        assertEquals("a", crop.getStringExtra("CLOSET_ID"));
        assertStarts(ViewLookActivity.class, "LOOK_ID_LIST", Arrays.asList("look1"), menu(R.id.simple_image_action_view_look));
        assertStarts(ShuffleRuleListActivity.class, "CLOSET_ID", "a", menu(R.id.simple_image_action_shuffle_look));
        assertStarts(AddLookBookActivity.class, "CLOSET_ID", "a", menu(R.id.simple_image_action_create_look));

        grantStorage();
        menu(R.id.simple_image_action_replace_image);
        // Entry 0 of the replace dialog starts a picker; the data URI of its result is passed on
        // unchanged as IMAGE_PATH, along with the item's id.
        shadowOf(dialog()).clickOnItem(0);
        Intent pick = next(pager);
        Uri picked = Uri.fromFile(new File(cacheImage("new.png", 30, 30)));
        shadowOf(pager).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertStarts(CropImageActivity.class, "IMAGE_PATH", picked.toString(), crop = next(pager));
        assertEquals("a", crop.getStringExtra("CLOSET_ID"));
        // Entry 1 needs a camera app to resolve. The result carries no data because the photo goes
        // to EXTRA_OUTPUT, and that URI becomes IMAGE_PATH.
        installCamera();
        menu(R.id.simple_image_action_replace_image);
        shadowOf(dialog()).clickOnItem(1);
        Intent capture = next(pager);
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(pager).receiveResult(capture, Activity.RESULT_OK, null);
        assertStarts(CropImageActivity.class, "IMAGE_PATH", photo.toString(), next(pager));

        menu(R.id.simple_image_action_delete);
        // With two items the delete action shows a list dialog, and entry 1 deletes a; the pager
        // then shows b.
        choose(1);
        assertNull(ClosetItem.getItemById("a"));
        assertEquals("b", ((SimpleClosetFragment) pagerFragment()).getArguments().getString("CLOSET_ID"));
        menu(R.id.simple_image_action_delete);
        // The last delete goes through the positive button of a confirm dialog, and removing the
        // last item finishes the pager.
        confirm();
        assertNull(ClosetItem.getItemById("b"));
        assertTrue(pager.isFinishing());
    }

    private Fragment pagerFragment() {
        // Returns the first SimpleClosetFragment among the pager's fragments, or null.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) if (f instanceof SimpleClosetFragment) return f;
        return null;
    }
}
