package com.lormerel.closet.lookbookfragment;

import static com.lormerel.closet.AppTestCase.context;
import static com.lormerel.closet.AppTestCase.idle;
import static com.lormerel.closet.TestImages.writeImage;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.closetfragment.SimpleClosetViewPagerActivity;
import com.lormerel.closet.data.GraphQL;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.PackingItem;
import com.lormerel.closet.social.SocialUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/** Shared setup of the look book and calendar tests: stored items and looks, screens, dialogs. */
public final class LookKit {
    private LookKit() {
    }

    /**
     * Opens MainActivity as the launcher does and lays it out, which sets MainActivity.viewWidth
     * and viewHeight (D11); AsyncTasks then run in place, their results on the main looper.
     */
    public static MainActivity main() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the feed's and shop's servers are not started here: their hosts point at a closed port
        SocialUtils.setHost("http://127.0.0.1:1/");
        GraphQL.host = "http://127.0.0.1:1/graphql?";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** MainActivity on its look book tab. */
    public static LookBookFragment lookBook(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.bottom_tab_main);
        tabs.getTabAt(2).select();
        idle();
        return (LookBookFragment) main.getCurrentFragment();
    }

    /** Builds and shows the screen for the intent its caller sent. */
    public static <T extends Activity> T start(Class<T> cls, Intent sent) {
        T activity = Robolectric.buildActivity(cls, sent).setup().get();
        idle();
        return activity;
    }

    /** The look pager as the look grids open it (LOOK_ID_LIST, POSITION). */
    public static SimpleLookViewPagerActivity pager(int position, String... lookIds) {
        return start(SimpleLookViewPagerActivity.class, new Intent(context(), SimpleLookViewPagerActivity.class)
                .putStringArrayListExtra("LOOK_ID_LIST", new ArrayList<>(Arrays.asList(lookIds)))
                .putExtra("POSITION", position));
    }

    /** The closet pager on one item, as the closet grid opens it. */
    public static SimpleClosetViewPagerActivity closetPager(String closetId) {
        return start(SimpleClosetViewPagerActivity.class, new Intent(context(), SimpleClosetViewPagerActivity.class)
                .putStringArrayListExtra("CLOSET_ID_LIST", new ArrayList<>(Arrays.asList(closetId))));
    }

    public static ClosetItem addItem(String brand, String season, int w, int h) {
        Constants.createImageFolder(context());
        ClosetItem item = new ClosetItem();
        item.closetId = UUID.randomUUID().toString();
        item.imagepath = Constants.getNewWEBPImagePath();
        writeImage(Constants.getImageAbsolutePath(context(), item.imagepath), w, h, Color.BLUE);
        item.category = "category_tops";
        item.subcategory = item.color = item.note = item.size = item.status = item.shopId = item.shopLink = "";
        item.brand = brand;
        item.season = season;
        item.addTime = new Date();
        ClosetItem.insertItem(item);
        return item;
    }

    public static LookItem addLook(int type, String occasion, String season, long addTime, String items, String... closetIds) {
        Constants.createImageFolder(context());
        LookItem look = new LookItem();
        look.lookId = UUID.randomUUID().toString();
        look.imagepath = Constants.getNewWEBPImagePath();
        writeImage(Constants.getImageAbsolutePath(context(), look.imagepath), 200, 200, Color.GREEN);
        look.type = type;
        look.occasion = occasion;
        look.season = season;
        look.note = "";
        look.addTime = new Date(addTime);
        look.items = items;
        look.itemIDs = new Gson().toJson(Arrays.asList(closetIds));
        LookItem.insertItem(look);
        return look;
    }

    /** A stored tag look with no tags. */
    public static LookItem addLook(String occasion, String season, long addTime) {
        return addLook(LookItem.TAG_TYPE, occasion, season, addTime, "[]");
    }

    /** A stored packing list "trip" holding the looks. */
    public static void addPacking(String... lookIds) {
        PackingItem packing = new PackingItem();
        packing.packingId = "trip";
        packing.title = "Trip";
        packing.fromDate = packing.toDate = packing.addTime = new Date();
        packing.closetIds = "[]";
        packing.lookIds = new Gson().toJson(Arrays.asList(lookIds));
        PackingItem.insertItem(packing);
    }

    /** Saves the details screen (EditLookActivity) that the look editor started, with the note, and hands back its result. */
    public static Intent saveDetails(Activity editor, String note) {
        Intent details = shadowOf(editor).getNextStartedActivityForResult().intent;
        EditLookActivity edit = start(EditLookActivity.class, details);
        ((EditText) edit.findViewById(R.id.edit_look_note)).setText(note);
        shadowOf(edit).clickMenuItem(R.id.edit_finish);
        shadowOf(editor).receiveResult(details, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        return details;
    }

    /** Opens the field's multi-choice dialog (MultiDialogFragment), taps the options, then OK. */
    public static void pick(View field, String... options) {
        field.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.color_list);
        ListAdapter adapter = list.getAdapter();
        for (String option : options) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (option.equals(adapter.getItem(i))) {
                    adapter.getView(i, null, list).performClick();
                }
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The positive button of the latest platform alert dialog. */
    public static void confirm() {
        (ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static boolean stored(String imagepath) {
        return new File(Constants.getImageAbsolutePath(context(), imagepath)).exists();
    }
}
