/*
 * Tests the outfit calendar screen and the multi-date picker, both built on Caldroid month
 * fragments. day() makes local-midnight dates relative to today, dt() turns them into the DateTime
 * keys Caldroid's colour and background maps use, and painted() treats a date as shown once it has
 * a background. tapDay clicks a day in the grid page of the fragment's current month, and waitFor
 * pumps the main looper while image loading posts back the painted days. Native graphics mode lets
 * images really be decoded and drawn.
 */
package com.lormerel.closet.calendarfragment;

import static com.lormerel.closet.TestImages.cell;
import static com.lormerel.closet.lookbookfragment.LookKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.R;
import com.lormerel.closet.closetfragment.SelectSingleClosetActivity;
import com.lormerel.closet.closetfragment.SimpleClosetViewPagerActivity;
import com.lormerel.closet.database.CalendarItem;
import com.lormerel.closet.database.CalendarLook;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.lookbookfragment.SimpleLookViewPagerActivity;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import hirondelle.date4j.DateTime;

/** Jobs 14 and 15: the outfit calendar and putting one look or item on several dates. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest extends AppTestCase {

    @Test
    public void daysShowTheirLookOrItemAndThePanelAddsOpensAndDeletesEntries() {
        startStore();
        // A look on today and an item on tomorrow; both days must be painted before anything is
        // checked.
        Date today = day(0);
        Date next = day(1);
        ClosetItem shirt = addItem("Acme", "", 60, 40);
        LookItem look = addLook("", "", 1000);
        CalendarLook.insertItem(today, look.lookId);
        CalendarItem.insertItem(next, shirt.closetId);
        CalendarActivity calendar = start(CalendarActivity.class, new Intent(context(), CalendarActivity.class));
        MyCaldroidFragment month = caldroid(calendar, R.id.calendar_container);
        waitFor(() -> painted(month, today) && painted(month, next));
        // Today's entry in the text colour map is blue500.
        assertEquals(R.color.blue500, (int) month.getTextColorForDateTimeMap().get(dt(today)));
        RecyclerView panel = calendar.findViewById(R.id.calendar_recycler_view);
        // Before any tap the panel holds one entry.
        assertEquals(1, panel.getAdapter().getItemCount());

        tapDay(month, next);
        // Tapping a day sets the header to its "EEEE, MMMM dd" form and fills the panel with that
        // day's entries.
        assertEquals(new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault()).format(next),
                ((TextView) calendar.findViewById(R.id.calendar_text_view)).getText().toString());
        assertEquals(1, panel.getAdapter().getItemCount());
        calendar.findViewById(R.id.calendar_add_look).performClick();
        Intent pick = shadowOf(calendar).getNextStartedActivityForResult().intent;
        // The picker's result carries LOOK_ID, which is added to the selected day, so tomorrow now
        // has the look at panel position 0 and the shirt at 1.
        shadowOf(calendar).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("LOOK_ID", look.lookId));
        assertEquals(Arrays.asList(look.lookId), CalendarLook.getLookIdsForDate(next));
        assertEquals(2, panel.getAdapter().getItemCount());

        // Each cell opens the pager for its kind with only that entry's id.
        cell(panel, 0).performClick();
        Intent opened = shadowOf(calendar).getNextStartedActivity();
        assertEquals(SimpleLookViewPagerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Arrays.asList(look.lookId), opened.getStringArrayListExtra("LOOK_ID_LIST"));
        cell(panel, 1).performClick();
        opened = shadowOf(calendar).getNextStartedActivity();
        assertEquals(SimpleClosetViewPagerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Arrays.asList(shirt.closetId), opened.getStringArrayListExtra("CLOSET_ID_LIST"));

        cell(panel, 1).performLongClick();
        // A long click asks for confirmation; confirming removes the item from the date, leaving
        // the look alone in the panel.
        confirm();
        assertTrue(CalendarItem.getClosetIdsForDate(next).isEmpty());
        assertEquals(1, panel.getAdapter().getItemCount());

        tapDay(month, today);
        calendar.findViewById(R.id.calendar_add_item).performClick();
        pick = shadowOf(calendar).getNextStartedActivityForResult().intent;
        // Adding an item goes through SelectSingleClosetActivity, whose CLOSET_ID result is stored
        // on the selected day.
        assertEquals(SelectSingleClosetActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(calendar).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("CLOSET_ID", shirt.closetId));
        assertEquals(Arrays.asList(shirt.closetId), CalendarItem.getClosetIdsForDate(today));
        assertEquals(2, panel.getAdapter().getItemCount());
    }

    @Test
    public void putsOneLookOrItemOnSeveralDatesFromTheirPagers() {
        startStore();
        LookItem look = addLook("", "", 1000);
        // Today already has another look, so the new one is appended after it.
        CalendarLook.insertItem(day(0), addLook("", "", 2000).lookId);
        SimpleLookViewPagerActivity pager = pager(0, look.lookId);
        shadowOf(pager).clickMenuItem(R.id.simple_look_action_add_to_calendar);
        MultiDatePickerDialogFragment dialog = dialog(pager);
        MyCaldroidFragment dates = caldroid(dialog, R.id.date_picker_calendar_container);
        // Tapping a day toggles it: day 2 is tapped twice and ends unselected, leaving days 0 and
        // 3.
        tapDay(dates, day(0));
        tapDay(dates, day(2));
        tapDay(dates, day(3));
        tapDay(dates, day(2));
        dialog.getView().findViewById(R.id.multi_date_picker_positive_button).performClick();
        idle();

        // One existing row plus two new ones gives 3; day 0's list is [other look, new look].
        assertEquals(3, CalendarLook.getSize());
        assertEquals(look.lookId, CalendarLook.getLookIdsForDate(day(0)).get(1));
        assertEquals(Arrays.asList(look.lookId), CalendarLook.getLookIdsForDate(day(3)));

        ClosetItem shirt = addItem("Acme", "", 60, 40);
        SimpleClosetViewPagerActivity closet = closetPager(shirt.closetId);
        shadowOf(closet).clickMenuItem(R.id.simple_image_action_add_to_calendar);
        MultiDatePickerDialogFragment itemDialog = dialog(closet);
        MyCaldroidFragment itemDates = caldroid(itemDialog, R.id.date_picker_calendar_container);
        tapDay(itemDates, day(1));
        tapDay(itemDates, day(3));
        itemDialog.getView().findViewById(R.id.multi_date_picker_positive_button).performClick();

        assertEquals(Arrays.asList(shirt.closetId), CalendarItem.getClosetIdsForDate(day(1)));
        assertEquals(Arrays.asList(shirt.closetId), CalendarItem.getClosetIdsForDate(day(3)));
        // Putting the item on days 1 and 3 writes CalendarItem rows only; the look count stays 3.
        assertEquals(3, CalendarLook.getSize());
    }

    /** showMonthLooks paints from 8 days before the month's first day through the 14th of the next month. */
    @Test
    public void monthPaintsEntriesOnlyWithinItsWindow() {
        startStore();
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH);
        // GregorianCalendar is lenient, so day 1 - 8 = -7 rolls back: for March it is Feb 21 (Mar
        // 1 minus 8 days), and month + 1 = 12 rolls into January of the next year.
        Date start = new GregorianCalendar(year, month, 1 - 8).getTime();
        Date beforeStart = new GregorianCalendar(year, month, 1 - 9).getTime();
        Date end = new GregorianCalendar(year, month + 1, 14).getTime();
        Date afterEnd = new GregorianCalendar(year, month + 1, 15).getTime();
        LookItem look = addLook("", "", 1000);
        for (Date date : Arrays.asList(start, beforeStart, end, afterEnd)) {
            CalendarLook.insertItem(date, look.lookId);
        }
        CalendarActivity calendar = start(CalendarActivity.class, new Intent(context(), CalendarActivity.class));
        MyCaldroidFragment shown = caldroid(calendar, R.id.calendar_container);
        // Painting is asynchronous, so the outside days are checked only after both inside edges
        // have been painted.
        waitFor(() -> painted(shown, start) && painted(shown, end));
        assertFalse(painted(shown, beforeStart));
        assertFalse(painted(shown, afterEnd));
    }

    /**
     * Local midnight of today plus the offset; overflow rolls over, so Jan 31 + 1 gives day 32,
     * which is Feb 1.
     */
    static Date day(int fromToday) {
        Calendar now = Calendar.getInstance();
        return new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH) + fromToday).getTime();
    }

    static DateTime dt(Date date) {
        return CalendarHelper.convertDateToDateTime(date);
    }

    /**
     * A date counts as painted once it has a key in the background map, whatever the drawable.
     */
    static boolean painted(CaldroidFragment month, Date date) {
        return month.getBackgroundForDateTimeMap().containsKey(dt(date));
    }

    static MultiDatePickerDialogFragment dialog(FragmentActivity host) {
        // idle lets the transaction that shows the dialog commit before it is looked up by its
        // tag.
        idle();
        return (MultiDatePickerDialogFragment) host.getSupportFragmentManager().findFragmentByTag("datePicker");
    }

    /**
     * An activity host gives its support fragment manager, any other host is cast to a fragment
     * and gives its child manager.
     */
    static MyCaldroidFragment caldroid(Object host, int container) {
        android.support.v4.app.FragmentManager manager = host instanceof FragmentActivity
                ? ((FragmentActivity) host).getSupportFragmentManager()
                : ((android.support.v4.app.Fragment) host).getChildFragmentManager();
        return (MyCaldroidFragment) manager.findFragmentById(container);
    }

    /** Taps the day's cell in the grid of the shown month. */
    static void tapDay(MyCaldroidFragment month, Date date) {
        for (DateGridFragment page : month.getFragments()) {
            List<DateTime> days = page.getGridAdapter().getDatetimeList();
            // The first of the month sits in the first row, so cell 15 of a page's day list lies
            // inside the page's own month; that picks out the page showing the fragment's current
            // month, not its neighbours.
            if (days.get(15).getMonth() == month.getMonth() && days.contains(dt(date))) {
                GridView grid = page.getGridView();
                int position = days.indexOf(dt(date));
                // The cell view is built fresh for the click; idle then runs what the click
                // posted.
                grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
                idle();
                return;
            }
        }
        // The date isn't in the current month's page, so the test fails here rather than tapping
        // nothing.
        throw new AssertionError("not shown: " + date);
    }

    /** Runs the main looper as the image loader's threads post to it, until they have done what is asked. */
    static void waitFor(BooleanSupplier done) {
        // At most 400 rounds of a 25 ms poll, about 10 s, each followed by running what was
        // posted; the final assert fails if the condition never held.
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            main.poll(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
