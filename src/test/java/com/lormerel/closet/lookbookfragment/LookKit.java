package com.lormerel.closet.lookbookfragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/** Shared setup of the look book and calendar tests: stored items and looks, screens, dialogs. */
public final class LookKit {
    private LookKit() {
    }

    public static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens MainActivity as the launcher does and lays it out, which sets MainActivity.viewWidth
     * and viewHeight (D11); AsyncTasks then run in place, their results on the main looper.
     */
    public static MainActivity main() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps its roots from an earlier test's files folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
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
        return start(SimpleLookViewPagerActivity.class, new Intent(ctx(), SimpleLookViewPagerActivity.class)
                .putStringArrayListExtra("LOOK_ID_LIST", new ArrayList<>(Arrays.asList(lookIds)))
                .putExtra("POSITION", position));
    }

    /** The closet pager on one item, as the closet grid opens it. */
    public static SimpleClosetViewPagerActivity closetPager(String closetId) {
        return start(SimpleClosetViewPagerActivity.class, new Intent(ctx(), SimpleClosetViewPagerActivity.class)
                .putStringArrayListExtra("CLOSET_ID_LIST", new ArrayList<>(Arrays.asList(closetId))));
    }

    public static String writeImage(String path, int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Constants.saveBitmapToFile(ctx(), bitmap, path, Bitmap.CompressFormat.PNG);
        return path;
    }

    public static ClosetItem addItem(String brand, String season, int w, int h) {
        Constants.createImageFolder(ctx());
        ClosetItem item = new ClosetItem();
        item.closetId = UUID.randomUUID().toString();
        item.imagepath = Constants.getNewWEBPImagePath();
        writeImage(Constants.getImageAbsolutePath(ctx(), item.imagepath), w, h, Color.BLUE);
        item.category = "category_tops";
        item.subcategory = item.color = item.note = item.size = item.status = item.shopId = item.shopLink = "";
        item.brand = brand;
        item.season = season;
        item.addTime = new Date();
        ClosetItem.insertItem(item);
        return item;
    }

    public static LookItem addLook(int type, String occasion, String season, long addTime, String items, String... closetIds) {
        Constants.createImageFolder(ctx());
        LookItem look = new LookItem();
        look.lookId = UUID.randomUUID().toString();
        look.imagepath = Constants.getNewWEBPImagePath();
        writeImage(Constants.getImageAbsolutePath(ctx(), look.imagepath), 200, 200, Color.GREEN);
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

    /** The picture of the grid cell at the position (the grid laid out first), for clicks. */
    public static View cell(RecyclerView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_gallery_view);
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
        return new File(Constants.getImageAbsolutePath(ctx(), imagepath)).exists();
    }
}
