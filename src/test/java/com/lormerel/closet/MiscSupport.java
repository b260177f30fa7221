/*
 * Static steps shared by the tests of the More tab and the screens it opens. Navigation helpers
 * build activities through Robolectric, act on them and idle the main looper, so that posted work
 * has run before the caller asserts. The intent a screen started is taken from its shadow and used
 * to build the next screen. Dialog helpers act on whichever alert dialog Robolectric saw last. The
 * data helpers insert ClosetItem and LookItem rows whose free-text fields are blank.
 */
package com.lormerel.closet;

import static com.lormerel.closet.AppTestCase.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.morefragment.MoreFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Shared steps of the tests of the More tab and the screens it opens (social and misc areas). */
public final class MiscSupport {
    /**
     * Holds only static helpers; never instantiated.
     */
    private MiscSupport() {
    }

    /** Opens the app's main screen and switches to the More tab. */
    public static MainActivity openMoreTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((TabLayout) main.findViewById(R.id.bottom_tab_main)).getTabAt(4).select();
        idle();
        return main;
    }

    public static View moreView(MainActivity main) {
        // Relies on the fragment having been added under its simple class name as tag.
        return main.getSupportFragmentManager().findFragmentByTag(MoreFragment.class.getSimpleName()).getView();
    }

    /** Opens the More tab and clicks its row; gives the intent it started. */
    public static Intent fromMoreRow(int rowId) {
        MainActivity main = openMoreTab();
        moreView(main).findViewById(rowId).performClick();
        // getNextStartedActivity takes the oldest queued intent off the shadow's queue and gives
        // null if none was started.
        return shadowOf(main).getNextStartedActivity();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Fails fast if the intent targets another screen; the intent must be non-null with an
        // explicit component.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen that the activity started last, with the intent it built. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Consumes the intent, so a second call sees the next one started, or null.
        return start(cls, shadowOf(from).getNextStartedActivity());
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void menu(Activity activity, int id) {
        // Goes through the activity's options-menu handling, as a tap on the item would.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    public static AlertDialog alert() {
        // The latest alert dialog shown; null before any has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    public static void answer(String text) {
        ((EditText) alert().findViewById(R.id.dialog_single_edit_text)).setText(text);
        // The positive button is pressed after the text is set, so the dialog's listener reads the
        // typed value.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    public static void press(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    /** The child of the list whose view with the id shows the text. */
    public static View row(ViewGroup list, int textId, String text) {
        // Scans only the rows currently attached, so a row scrolled out of a recycling list is not
        // found; gives null when no label matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            // contentEquals compares characters, so styled or spanned text still matches the plain
            // string.
            if (label != null && text.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        // The decor view spans the whole window, so any view of the screen can be found.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Every view of the type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first and root first, so the list follows the order of the layout tree.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    public static ClosetItem item(String id, String category, String subcategory, double price) {
        ClosetItem item = new ClosetItem();
        item.closetId = id;
        item.imagepath = id + ".png";
        item.category = category;
        item.subcategory = subcategory;
        // The chained assignment sets all eight string fields to the empty string.
        item.brand = item.color = item.note = item.size = item.status = item.season = item.shopId = item.shopLink = "";
        item.price = price;
        item.addTime = new Date();
        ClosetItem.insertItem(item);
        return item;
    }

    public static LookItem look(String id, String occasion, String... closetIds) {
        LookItem look = new LookItem();
        look.lookId = id;
        // Stores the closet ids as a JSON array: look("l1", "work", "a", "b") stores ["a","b"].
        look.itemIDs = new com.google.gson.Gson().toJson(Arrays.asList(closetIds));
        look.items = "[]";
        look.imagepath = id + ".png";
        look.season = "";
        look.occasion = occasion;
        look.note = "";
        look.addTime = new Date();
        look.type = LookItem.TAG_TYPE;
        LookItem.insertItem(look);
        return look;
    }
}
