/*
 * Covers the look book tab of MainActivity: its grid, filtered by the season setting and ordered
 * newest first; the refine screen and its reset; select mode with select-all delete and batch
 * edit; and importing gallery photos as looks. Each flow starts a screen from the intent the
 * previous screen sent and hands results back with receiveResult. menu fires a toolbar item and
 * lets the looper run. tap and checked build rows fresh from a list's adapter, to click them or
 * read their check box.
 */
package com.lormerel.closet.lookbookfragment;

import static com.lormerel.closet.TestImages.cell;
import static com.lormerel.closet.TestImages.writeImage;
import static com.lormerel.closet.lookbookfragment.LookKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;


import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.TestImages;
import com.lormerel.closet.database.CalendarLook;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.LookParams;
import com.lormerel.closet.database.PackingItem;
import com.lormerel.closet.database.SettingItem;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** Jobs 1-3: the look book grid, its refine screen and its select mode. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestImages.DecodingMediaImages.class)
public class LookBookTest extends AppTestCase {

    @Test
    public void gridShowsSeasonLooksNewestFirstAndReloads() {
        MainActivity main = main();
        // With the season setting on summer, the grid is expected to hold only looks whose season
        // list contains summer.
        SettingItem.setValueByKey(SettingItem.SettingItemKey.SEASON_KEY, "season_summer");
        LookBookFragment fragment = lookBook(main);
        View view = fragment.getView();
        RecyclerView grid = view.findViewById(R.id.look_book_recycler_view);
        // Before any look exists, the hint is visible.
        assertEquals(View.VISIBLE, view.findViewById(R.id.hint_view).getVisibility());

        LookItem old = addLook("occasion_work", "season_summer", 1000);
        addLook("occasion_work", "season_winter", 3000);
        LookItem recent = addLook("occasion_party", "season_spring,season_summer", 2000);
        // Once the looper runs, the grid picks up looks inserted after it was shown, without the
        // tab being reopened.
        idle();
        assertEquals(View.GONE, view.findViewById(R.id.hint_view).getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());

        // Newest first, the grid reads recent (2000) then old (1000). Cell 1 is old, so the pager
        // gets the whole shown list with POSITION 1.
        cell(grid, 1).performClick();
        Intent pager = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleLookViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(Arrays.asList(recent.lookId, old.lookId), pager.getStringArrayListExtra("LOOK_ID_LIST"));
        assertEquals(1, pager.getIntExtra("POSITION", -1));
    }

    @Test
    public void refineKeepsResetDefaultsAndAppliesOccasionAndSeason() {
        MainActivity main = main();
        LookBookFragment fragment = lookBook(main);
        // Only this look has work among its occasions and winter as its season; each of the others
        // misses one of the two.
        LookItem match = addLook("occasion_work,occasion_party", "season_winter", 1000);
        addLook("occasion_party", "season_winter", 2000);
        addLook("occasion_work", "season_summer", 3000);
        menu(fragment, R.id.look_book_fragment_refine);
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        LookBookRefineActivity refine = start(LookBookRefineActivity.class, sent);
        ListView options = refine.findViewById(R.id.refine_options);
        View reset = refine.findViewById(R.id.refine_reset_button);

        // Two tap-and-reset rounds on different occasions. Afterwards row 0 is checked and the
        // second-to-last row is not, whichever option was tapped.
        tap(options, "occasion_party");
        reset.performClick();
        tap(options, "occasion_sport");
        reset.performClick();
        assertTrue(checked(options, 0));
        assertFalse(checked(options, options.getAdapter().getCount() - 2));

        tap(options, "occasion_work");
        ((ListView) refine.findViewById(R.id.refine_list)).performItemClick(null, 1, 1);
        tap(options, "season_winter");
        refine.findViewById(R.id.refine_apply_button).performClick();
        // The refine screen's result is handed back to main as the answer to the intent main sent.
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, shadowOf(refine).getResultIntent());

        RecyclerView grid = fragment.getView().findViewById(R.id.look_book_recycler_view);
        assertEquals(1, grid.getAdapter().getItemCount());
        cell(grid, 0).performClick();
        assertEquals(Arrays.asList(match.lookId),
                shadowOf(main).getNextStartedActivity().getStringArrayListExtra("LOOK_ID_LIST"));
    }

    @Test
    public void selectAllDeletesLooksWithTheirCalendarAndPackingEntries() {
        MainActivity main = main();
        LookBookFragment fragment = lookBook(main);
        LookItem a = addLook("occasion_work", "season_summer", 1000);
        LookItem b = addLook("occasion_work", "season_summer", 2000);
        // 86400000 ms is one day after the epoch.
        CalendarLook.insertItem(new Date(86400000L), a.lookId);
        // Look a also sits in the packing list trip beside the id other, which must outlive the
        // delete.
        addPacking(a.lookId, "other");

        menu(fragment, R.id.look_book_fragment_select);
        menu(fragment, R.id.look_book_fragment_select_all);
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        // Select all marks both shown looks, giving 2 of 2.
        assertEquals(main.getString(R.string.title_selected, 2, 2), toolbar.getTitle());
        menu(fragment, R.id.look_book_fragment_select_delete);
        confirm();

        assertEquals(0, LookItem.getSize());
        assertFalse(stored(a.imagepath) || stored(b.imagepath));
        assertEquals(0, CalendarLook.getSize());
        // Deleting a look takes its id out of packing lists but leaves the other ids.
        assertEquals(Arrays.asList("other"), PackingItem.getItemByPackingId("trip").getLookIdList());
        // After the delete the toolbar is back on its normal menu, which includes refine.
        assertNotNull(toolbar.getMenu().findItem(R.id.look_book_fragment_refine));
    }

    @Test
    public void longPressSelectsAndBatchEditSetsOccasionKeepingSeason() {
        MainActivity main = main();
        LookBookFragment fragment = lookBook(main);
        LookItem a = addLook("occasion_work", "season_summer", 1000);
        LookItem b = addLook("occasion_party", "season_winter", 2000);
        LookItem other = addLook("occasion_party", "season_winter", 3000);
        RecyclerView grid = fragment.getView().findViewById(R.id.look_book_recycler_view);
        // Newest first, the cells are other, b, a. The long press on a starts select mode with a
        // picked, and the click adds b.
        cell(grid, 2).performLongClick();
        cell(grid, 1).performClick();

        menu(fragment, R.id.look_book_fragment_select_edit);
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The editor gets just the two picked ids, a first.
        assertEquals(Arrays.asList(a.lookId, b.lookId), sent.getStringArrayListExtra("LOOK_ID_LIST"));
        BatchEditLookActivity edit = start(BatchEditLookActivity.class, sent);
        pick(edit.findViewById(R.id.edit_look_occasion), "occasion_date");
        shadowOf(edit).clickMenuItem(R.id.edit_finish);
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        // The occasion is replaced rather than added to, while each season stays as it was and the
        // unpicked look is untouched.
        assertEquals("occasion_date", LookItem.getItemById(a.lookId).occasion);
        assertEquals("season_summer", LookItem.getItemById(a.lookId).season);
        assertEquals("occasion_date", LookItem.getItemById(b.lookId).occasion);
        assertEquals("occasion_party", LookItem.getItemById(other.lookId).occasion);
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        // Select mode has ended and the normal menu is back.
        assertNotNull(toolbar.getMenu().findItem(R.id.look_book_fragment_select));
    }

    @Test
    public void importsPickedPhotosAsLooksWithSharedSeasonScaledToTheView() {
        MainActivity main = main();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LookBookFragment fragment = lookBook(main);
        fragment.getView().findViewById(R.id.add_multi_from_gallery).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The gallery picker is asked for at most 9 photos.
        assertEquals(9, picker.getIntExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 0));
        String dir = main.getCacheDir() + "/";
        // One photo is 2000 pixels wide and one is 100 wide, so scaling shows up on the large one
        // only.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(
                writeImage(dir + "wide.png", 2000, 500, Color.RED), writeImage(dir + "small.png", 100, 80, Color.RED)));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, paths));

        // The imported photos open straight in the batch editor, where one season is set for all
        // of them.
        BatchEditLookActivity batch = start(BatchEditLookActivity.class, shadowOf(main).getNextStartedActivity());
        pick(batch.findViewById(R.id.edit_look_season), "season_fall");
        shadowOf(batch).clickMenuItem(R.id.edit_finish);
        idle();

        assertTrue(batch.isFinishing());
        List<LookItem> looks = LookItem.filterItems(new LookParams());
        assertEquals(2, looks.size());
        int widest = 0;
        for (LookItem look : looks) {
            assertEquals(LookItem.TAG_TYPE, look.type);
            assertEquals("season_fall", look.season);
            // Imported looks are tag looks with an empty tag list.
            assertEquals("[]", look.items);
            widest = Math.max(widest, BitmapFactory.decodeFile(Constants.getImageAbsolutePath(main, look.imagepath)).getWidth());
        }
        // The widest stored image is the smaller of 1024 and the view width. With a 720-pixel view
        // the 2000-pixel photo would be stored 720 wide, and the 100-pixel one stays below that.
        assertEquals(Math.min(1024, MainActivity.getViewWidth()), widest);
    }

    static void menu(LookBookFragment fragment, int id) {
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        // Runs the item as if it were chosen from the toolbar menu, with flags 0.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Taps the option row of a refine list (MultiChoiceArrayAdapter) as drawn now. */
    static void tap(ListView list, String option) {
        ListAdapter adapter = list.getAdapter();
        // Every row whose item equals the option is clicked. Each row is built anew by getView
        // with no view to reuse, so the row clicked is not one laid out in the list.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (option.equals(adapter.getItem(i))) {
                adapter.getView(i, null, list).performClick();
            }
        }
    }

    static boolean checked(ListView list, int position) {
        // A fresh row from the adapter shows the check state the adapter holds for that position.
        View row = list.getAdapter().getView(position, null, list);
        return ((CheckBox) row.findViewById(R.id.shop_items_refine_color_list_check_box)).isChecked();
    }
}
