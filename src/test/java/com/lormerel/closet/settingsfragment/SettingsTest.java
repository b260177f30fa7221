/*
 * Drives the settings screen, opened from the More tab, and checks where each change lands: list
 * choices go to SettingItem and ClosetParams, switches go to the default SharedPreferences, and
 * the picked notify time goes to a preference and to a single daily AlarmManager alarm. The
 * helpers find a preference row by its title string, click it through the ListView's item-click
 * path, and pick an entry from the dialog that opens. Each helper calls idle() after acting,
 * before the next assertion reads state.
 */
package com.lormerel.closet.settingsfragment;

import static com.lormerel.closet.MiscSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lormerel.closet.AlarmReceiver;
import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.R;
import com.lormerel.closet.database.ClosetParams;
import com.lormerel.closet.database.SettingItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SettingsTest extends AppTestCase {

    /** The preference row with the title, scrolled into view. */
    private static View rowOf(SettingsActivity settings, int titleId) {
        // Rows are matched by title text rather than by position, so the order of preferences on
        // the screen can change without touching the test.
        ListView list = settings.findViewById(android.R.id.list);
        for (int p = 0; p < list.getCount(); p++) {
            if (settings.getString(titleId).contentEquals(((Preference) list.getItemAtPosition(p)).getTitle())) {
                list.setSelection(p);
                idle();
                // A ListView keeps children only for visible rows, so the child index is the
                // adapter position minus the first visible one: position 9 with 6 first visible is
                // child 3. The setSelection above scrolls the row into that window first.
                return list.getChildAt(p - list.getFirstVisiblePosition());
            }
        }
        // Reached when no preference has that title.
        return null;
    }

    /** Taps the row, as the user does on the settings list. */
    private static void tap(SettingsActivity settings, int titleId) {
        ListView list = settings.findViewById(android.R.id.list);
        View row = rowOf(settings, titleId);
        // Passing the row's own position makes the list fire its item-click path, which is how a
        // preference list handles a tap. The id argument is not checked.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }

    private static void choose(SettingsActivity settings, int titleId, int index) {
        tap(settings, titleId);
        // clickOnItem takes a zero-based index into the dialog's list, so 4 is the fifth entry and
        // 1 is the second.
        shadowOf(alert()).clickOnItem(index);
        idle();
    }

    @Test
    public void seasonGenderSwitchesAndTimeFromMore() {
        android.content.Intent toSettings = fromMoreRow(R.id.nav_settings);
        // Stored before the activity starts, so the assertion below shows that the screen copies
        // the SettingItem value into the preference it displays.
        SettingItem.setValueByKey(SettingItem.SettingItemKey.SEASON_KEY, "season_fall"); // e.g. restored
        SettingsActivity settings = start(SettingsActivity.class, toSettings);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("season_fall", prefs.getString("pref_key_general_season", null));

        // Index 4 must map to "season_winter". ClosetParams(true) then reads the new season back
        // as a one-entry list.
        choose(settings, R.string.misc_pref_season, 4);
        assertEquals("season_winter", SettingItem.getValueByKey(SettingItem.SettingItemKey.SEASON_KEY));
        assertEquals(Arrays.asList("season_winter"), new ClosetParams(true).season);
        choose(settings, R.string.misc_pref_shop_gender, 1);
        assertEquals("shop_gender_men", SettingItem.getValueByKey(SettingItem.SettingItemKey.SHOPGENDER_KEY));

        tap(settings, R.string.misc_pref_calendar_notification);
        assertTrue(prefs.getBoolean("pref_key_calendar_notification", false));
        // with the app's notifications blocked a switch turns back off and the user is told why
        shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        tap(settings, R.string.misc_pref_suggested_notification);
        // Expected false even though a tap turned the calendar switch on, because notifications
        // were blocked just above.
        assertFalse(prefs.getBoolean("pref_key_suggested_notification", true));
        assertEquals(settings.getString(R.string.need_notification_permission),
                ((TextView) alert().findViewById(android.R.id.message)).getText().toString());

        // the time picked replaces the daily alarm that the app's start set for 08:00
        tap(settings, R.string.misc_pref_notify_time);
        // The picker is found by type under the dialog window's decor view, taking the first
        // match.
        TimePicker picker = views(alert().getWindow().getDecorView(), TimePicker.class).get(0);
        picker.setHour(21);
        picker.setMinute(5);
        press(AlertDialog.BUTTON_POSITIVE);
        // Hour and minute are stored as two digits each, so minute 5 becomes "05".
        assertEquals("21:05", prefs.getString("pref_key_notify_time", null));
        assertEquals("21:05", ((TextView) rowOf(settings, R.string.misc_pref_notify_time).findViewById(android.R.id.summary)).getText().toString());
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // One alarm, not two, shows that the 08:00 alarm was replaced rather than joined by a new
        // one.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        // The trigger must lie ahead. If 21:05 has already passed today, the trigger falls on a
        // later day, which the hour and minute checks still accept.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
    }
}
