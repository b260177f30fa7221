/*
 * Covers what happens around a stored look: editing its details from the pager, the pager's tags
 * and menu actions, the screen listing the looks that use a closet item, and the two look pickers
 * started by the calendar and by a packing list. Looks come from LookKit, and each screen is built
 * from the intent its caller sent. refine answers a picker's refine screen with one occasion
 * added. page finds the pager's fragment for a look id, and menu clicks a pager menu item and
 * checks which screen it started.
 */
package com.lormerel.closet.lookbookfragment;

import static com.lormerel.closet.TestImages.cell;
import static com.lormerel.closet.lookbookfragment.LookKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.calendarfragment.CalendarActivity;
import com.lormerel.closet.calendarfragment.MultiDatePickerDialogFragment;
import com.lormerel.closet.closetfragment.SimpleClosetViewPagerActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.CombineLookChildItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.LookParams;
import com.lormerel.closet.database.TagLookChildItem;
import com.lormerel.closet.packingfragment.SimplePackingActivity;
import com.lormerel.closet.shopv2.SingleShopItemActivity;
import com.lormerel.closet.social.PostComposerActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/** Jobs 9-13: a look's details, the look pager with its menu, and the look grids and pickers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LookPagerTest extends AppTestCase {

    @Test
    public void editsOccasionSeasonAndNoteOfStoredLook() {
        MainActivity main = main();
        LookItem look = addLook("occasion_work", "season_summer", 1000);
        SimpleLookViewPagerActivity pager = pager(0, look.lookId);
        // Edit on the pager's only page opens the details screen for that look.
        shadowOf(pager).clickMenuItem(R.id.simple_look_action_edit);
        EditLookActivity edit = start(EditLookActivity.class, shadowOf(pager).getNextStartedActivity());
        // The stored season is shown as its display string.
        assertEquals(main.getString(R.string.season_summer), ((TextView) edit.findViewById(R.id.edit_look_season)).getText().toString());
        // The dialog starts from the stored choices. Tapping party adds it beside work; tapping
        // summer unticks it while fall is ticked.
        pick(edit.findViewById(R.id.edit_look_occasion), "occasion_party");
        pick(edit.findViewById(R.id.edit_look_season), "season_summer", "season_fall");
        ((EditText) edit.findViewById(R.id.edit_look_note)).setText("Beach");
        shadowOf(edit).clickMenuItem(R.id.edit_finish);

        // The result names the edited look.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(look.lookId, shadowOf(edit).getResultIntent().getStringExtra("LOOK_ID"));
        LookItem saved = LookItem.getItemById(look.lookId);
        assertEquals("occasion_work,occasion_party", saved.occasion);
        assertEquals("season_fall", saved.season);
        assertEquals("Beach", saved.note);
        // The same look is updated in place: its image path is kept and the count stays at 1.
        assertEquals(look.imagepath, saved.imagepath);
        assertEquals(1, LookItem.getSize());
    }

    @Test
    public void pagerShowsTagsThatOpenTheirItemAndMenuActionsSendTheirExtras() {
        MainActivity main = main();
        ClosetItem shirt = addItem("Acme", "", 100, 100);
        CombineLookChildItem child = new CombineLookChildItem();
        child.closetId = shirt.closetId;
        // The child gets just a closet id and half size, keyed by that id with #0.
        child.width = child.height = 0.5;
        HashMap<String, CombineLookChildItem> map = new HashMap<>();
        map.put(shirt.closetId + "#0", child);
        LookItem collage = addLook(LookItem.COMBINE_TYPE, "", "", 2000, new Gson().toJson(map), shirt.closetId);
        TagLookChildItem product = new TagLookChildItem();
        product.productId = "p1";
        product.text = "Sneaker";
        // The product tag sits at the middle of the photo.
        product.left = product.top = 0.5;
        LookItem photo = addLook(LookItem.TAG_TYPE, "", "", 1000, new Gson().toJson(Arrays.asList(product)));
        // Position 1 opens the pager on the photo, which is the second id.
        SimpleLookViewPagerActivity pager = pager(1, collage.lookId, photo.lookId);

        ViewGroup page = (ViewGroup) page(pager, photo.lookId).getView().findViewById(R.id.simple_look_image_view);
        ViewGroup tags = page.findViewById(R.id.tagsGroup);
        // Tags on the photo stay hidden until the page is tapped.
        assertEquals(View.GONE, tags.getVisibility());
        page.performClick();
        assertEquals(View.VISIBLE, tags.getVisibility());
        ((ViewGroup) tags.getChildAt(0)).getChildAt(0).performClick();
        Intent opened = shadowOf(pager).getNextStartedActivity();
        assertEquals(SingleShopItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("p1", opened.getStringExtra("PRODUCT_ID"));
        ViewGroup collageTags = page(pager, collage.lookId).getView().findViewById(R.id.tagsGroup);
        ((ViewGroup) collageTags.getChildAt(0)).getChildAt(0).performClick();
        opened = shadowOf(pager).getNextStartedActivity();
        assertEquals(SimpleClosetViewPagerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Arrays.asList(shirt.closetId), opened.getStringArrayListExtra("CLOSET_ID_LIST"));

        // Post acts on the page on screen, which is the photo.
        assertEquals(photo.lookId, menu(pager, R.id.simple_look_action_post, PostComposerActivity.class).getStringExtra("LOOK_ID"));
        shadowOf(pager).clickMenuItem(R.id.simple_look_action_share);
        // Share starts a chooser around an ACTION_SEND whose stream URI has a type the content
        // resolver can report.
        Intent share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(main.getContentResolver().getType(stream));
        shadowOf(pager).clickMenuItem(R.id.simple_look_action_add_to_calendar);
        idle();
        // Add to calendar shows the date picker under the tag datePicker, with the look id in its
        // arguments.
        MultiDatePickerDialogFragment dates = (MultiDatePickerDialogFragment) pager.getSupportFragmentManager().findFragmentByTag("datePicker");
        assertEquals(photo.lookId, dates.getArguments().getString("LOOK_ID"));
        dates.dismiss();
        idle();

        shadowOf(pager).clickMenuItem(R.id.simple_look_action_delete);
        confirm();
        // Deleting the photo removes its row and its image but keeps the pager open on the
        // collage.
        assertNull(LookItem.getItemById(photo.lookId));
        assertFalse(stored(photo.imagepath));
        assertFalse(pager.isFinishing());
        Intent clone = menu(pager, R.id.simple_look_action_clone, AddLookBookActivity.class);
        // Clone sends the collage's id as CLONE_LOOK_ID, and the editor built from that intent
        // holds the one child.
        assertEquals(collage.lookId, clone.getStringExtra("CLONE_LOOK_ID"));
        AddLookBookActivity add = start(AddLookBookActivity.class, clone);
        assertEquals(1, ((LookBookImageView) add.findViewById(R.id.collage_image_view)).itemViews.size());
        // Deleting the last remaining look closes the pager.
        shadowOf(pager).clickMenuItem(R.id.simple_look_action_delete);
        confirm();
        assertTrue(pager.isFinishing());
    }

    @Test
    public void viewsTheLooksThatUseAnItem() {
        main();
        ClosetItem shirt = addItem("Acme", "", 50, 50);
        ClosetItem other = addItem("Boot", "", 50, 50);
        // a uses only the shirt, the second look only the other item, and b uses both.
        LookItem a = addLook(LookItem.TAG_TYPE, "", "", 1000, "[]", shirt.closetId);
        addLook(LookItem.TAG_TYPE, "", "", 2000, "[]", other.closetId);
        LookItem b = addLook(LookItem.TAG_TYPE, "", "", 3000, "[]", other.closetId, shirt.closetId);
        SimpleClosetViewPagerActivity closet = closetPager(shirt.closetId);
        shadowOf(closet).clickMenuItem(R.id.simple_image_action_view_look);
        ViewLookActivity view = start(ViewLookActivity.class, shadowOf(closet).getNextStartedActivity());
        RecyclerView grid = view.findViewById(R.id.view_closet_recycler_view);
        // Only a and b list the shirt, so the grid has two cells.
        assertEquals(2, grid.getAdapter().getItemCount());

        // The list follows a delete made straight in the database, without the screen being
        // reopened.
        LookItem.deleteItemById(a.lookId);
        assertEquals(1, grid.getAdapter().getItemCount());
        cell(grid, 0).performClick();
        Intent opened = shadowOf(view).getNextStartedActivity();
        assertEquals(SimpleLookViewPagerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Arrays.asList(b.lookId), opened.getStringArrayListExtra("LOOK_ID_LIST"));
    }

    @Test
    public void picksOneRefinedLookForTheCalendar() {
        startStore();
        LookItem work = addLook("occasion_work", "season_summer", 1000);
        addLook("occasion_party", "season_summer", 2000);
        // The calendar's add button opens the single-look picker for a result.
        CalendarActivity calendar = start(CalendarActivity.class, new Intent(context(), CalendarActivity.class));
        calendar.findViewById(R.id.calendar_add_look).performClick();
        SelectSingleLookActivity select = start(SelectSingleLookActivity.class,
                shadowOf(calendar).getNextStartedActivityForResult().intent);
        RecyclerView grid = select.findViewById(R.id.view_closet_recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());

        // With work added to the occasion filter, only the work look remains.
        refine(select, R.id.view_look_refine, "occasion_work");
        assertEquals(1, grid.getAdapter().getItemCount());
        cell(grid, 0).performClick();
        // One click picks the look, returns its id as LOOK_ID and closes the picker.
        assertTrue(select.isFinishing());
        assertEquals(work.lookId, shadowOf(select).getResultIntent().getStringExtra("LOOK_ID"));
    }

    @Test
    public void picksASetOfLooksForPackingKeepingPicksAcrossRefine() {
        startStore();
        LookItem a = addLook("occasion_work", "", 1000);
        LookItem b = addLook("occasion_party", "", 2000);
        LookItem c = addLook("occasion_work", "", 3000);
        // The packing list trip already holds a, so the picker opens with 1 of 3 selected.
        addPacking(a.lookId);
        SimplePackingActivity trip = start(SimplePackingActivity.class,
                new Intent(context(), SimplePackingActivity.class).putExtra("PACKING_ID", "trip"));
        trip.findViewById(R.id.simple_packing_select_look).performClick();
        SelectLookSetActivity select = start(SelectLookSetActivity.class, shadowOf(trip).getNextStartedActivityForResult().intent);
        assertEquals(select.getString(R.string.title_selected, 1, 3), select.getTitle().toString());
        RecyclerView grid = select.findViewById(R.id.select_closet_recycler_view);
        // Newest first, the cells are c, b, a: these clicks pick b and unpick a.
        cell(grid, 1).performClick();
        cell(grid, 2).performClick();

        refine(select, R.id.select_look_refine, "occasion_work");
        // The filter hides b but keeps it picked, giving 1 picked of the 2 shown, c and a.
        assertEquals(select.getString(R.string.title_selected, 1, 2), select.getTitle().toString());
        // Cell 0 is now c.
        cell(grid, 0).performClick();
        shadowOf(select).clickMenuItem(R.id.select_look_finish);

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The result holds b, though the filter hides it, and c; the two are compared as sets,
        // ignoring order.
        assertEquals(new HashSet<>(Arrays.asList(b.lookId, c.lookId)),
                new HashSet<>(shadowOf(select).getResultIntent().getStringArrayListExtra("LOOK_ID_LIST")));
    }

    /** Taps the picker's refine item and answers the refine screen with one occasion added. */
    static void refine(Activity picker, int menuId, String occasion) {
        shadowOf(picker).clickMenuItem(menuId);
        // The refine screen gets the current filter as a string under LOOK_PARAMS, and the answer
        // sends it back with the occasion added.
        Intent refine = shadowOf(picker).getNextStartedActivityForResult().intent;
        LookParams params = new LookParams(refine.getStringExtra("LOOK_PARAMS"));
        params.occasion.add(occasion);
        shadowOf(picker).receiveResult(refine, Activity.RESULT_OK, new Intent().putExtra("LOOK_PARAMS", params.toString()));
    }

    static Fragment page(SimpleLookViewPagerActivity pager, String lookId) {
        for (Fragment fragment : pager.getSupportFragmentManager().getFragments()) {
            // Pages are matched by the LOOK_ID argument of each SimpleLookFragment the pager's
            // fragment manager holds; a look with no such fragment fails the test.
            if (fragment instanceof SimpleLookFragment && lookId.equals(fragment.getArguments().getString("LOOK_ID"))) {
                return fragment;
            }
        }
        throw new AssertionError("no page for " + lookId);
    }

    static Intent menu(SimpleLookViewPagerActivity pager, int id, Class<?> cls) {
        shadowOf(pager).clickMenuItem(id);
        // Takes the intent the click started and checks its target screen before handing it back.
        Intent intent = shadowOf(pager).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
