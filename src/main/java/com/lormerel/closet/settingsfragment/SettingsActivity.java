/*
 * Shows the settings screen and keeps some of its values mirrored between the default
 * SharedPreferences and SettingItem storage. On creation it copies the season, shop location and
 * shop gender values from SettingItem into SharedPreferences. The fragment writes any later change
 * of those keys back to SettingItem. Static helpers check whether notifications are enabled, show
 * a dialog that leads to the system app settings, and schedule a daily repeating alarm to
 * AlarmReceiver. The fragment listens for preference changes only between onResume and onPause,
 * turning notification switches back off when notifications are disabled and rescheduling the
 * alarm when the notify time changes.
 */
package com.lormerel.closet.settingsfragment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.view.MenuItem;

import com.lormerel.closet.AlarmReceiver;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.SettingItem;

import java.util.Calendar;

/**
 * 설정 Activity
 *
 */
public class SettingsActivity extends TrackingActivity {
    /**
     * The alarm PendingIntent is identified by this request code plus the AlarmReceiver intent, so
     * every scheduling call targets the same alarm and can cancel the earlier one.
     */
    public static int dailyAlarmRequestCode = 24;
    /**
     * Fallback "HH:mm" time, used whenever pref_key_notify_time has no stored value.
     */
    public static String defaultDailyAlarmTime = "08:00";

    /**
     * Activity 생성에 필요한 기초작업
     * 기본 setting 값 설정
     *
     * @param savedInstanceState 번들
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.settings));
        // The transaction commits asynchronously, so the fragment inflates its preferences after
        // the values copied below are already in memory.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);

        // A null result means SettingItem holds nothing for this key, and the preference is left
        // unchanged.
        String seasonSetting = SettingItem.getValueByKey(SettingItem.SettingItemKey.SEASON_KEY);
        if(seasonSetting != null) {
            // The fragment's listener is not registered yet, so these copies are not written back
            // to SettingItem through onSharedPreferenceChanged.
            sharedPreference.edit().putString("pref_key_general_season",seasonSetting).apply();
        }

        String shopLocationSetting = SettingItem.getValueByKey(SettingItem.SettingItemKey.SHOPLOCATION_KEY);
        if(shopLocationSetting != null) {
            sharedPreference.edit().putString("pref_key_general_shop_location",shopLocationSetting).apply();
        }

        String shopGenderSetting = SettingItem.getValueByKey(SettingItem.SettingItemKey.SHOPGENDER_KEY);
        if (shopGenderSetting != null) {
            sharedPreference.edit().putString("pref_key_general_shop_gender", shopGenderSetting).apply();
        }
    }

    /**
     * tool bar 결정 후 아이콘이 선택됬을 때 처리.
     *
     * @param item 메뉴 아이템
     * @return 일반이벤트 소모
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;

        }
        // Returns true for every item, including unknown ids, so no selection is passed on to the
        // superclass.
        return true;
    }


    /***** Notification Setting Utility Functions *****/


    public static boolean hasNotificationPermission(Context context) {
        // Reports whether the user has blocked this app's notifications, rather than checking a
        // runtime permission grant.
        boolean hasPermission = NotificationManagerCompat.from(context).areNotificationsEnabled();

        return hasPermission;
    }

    /**
     * Notification permission 획득을 위한 팝업
     * @param context The context
     */
    public static void alertNotificationPermission(final Context context) {
        // The neutral button is the only button, and it opens this package's system app details
        // screen, where notifications can be re-enabled.
        new AlertDialog.Builder( context )
                .setMessage( R.string.need_notification_permission )
                .setNeutralButton( R.string.button_need_notification_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int i ) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                }).show();
    }

    /**
     * 지정된 시간("HH:mm")에 매일 반복되는 알람 설정
     */
    public static void setDailyAlarm(Context context, String timeString) {
        int hour = TimePreference.getHour(timeString);
        int minute = TimePreference.getMinute(timeString);

        // Example: if it is now 09:30 and timeString is "08:00", today's 08:00:00 is already past,
        // so 24 hours are added and the first alarm is tomorrow at 08:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Milliseconds are not cleared, so the trigger keeps the current millisecond fraction.
        calendar.set(Calendar.SECOND, 0);

        if(calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.HOUR, 24);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Flags 0 returns the existing matching PendingIntent if one exists, so the cancel below
        // matches the alarm set earlier.
        PendingIntent dailyAlarmIntent = PendingIntent.getBroadcast(context, dailyAlarmRequestCode, intent, 0);

        // Removes any alarm already set with this PendingIntent, so changing the time replaces the
        // daily alarm instead of adding a second one.
        alarmManager.cancel(dailyAlarmIntent);
        // Inexact repeating lets the system shift delivery to batch alarms, and it repeats every
        // INTERVAL_DAY after the first trigger.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, dailyAlarmIntent);
    }

    public static void setDefaultDailyAlarm(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // If no time is stored, this reads "08:00" and schedules for that time.
        String timeString = sharedPreferences.getString("pref_key_notify_time", defaultDailyAlarmTime);

        SettingsActivity.setDailyAlarm(context, timeString);
    }


/***** Inner Classes *****/

    /**
     * sharedPreference 변경 감지 Listener
     * onPause 에서 리스너 지워야 함.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The screen is inflated here and then inflated again inside
            // updateNotificationSettings.
            addPreferencesFromResource(R.xml.preferences);

            updateNotificationSettings();
        }

        @Override
        public void onResume() {
            super.onResume();

            // Rechecks on every resume, because the user may have changed notification access in
            // system settings, for example after following the dialog.
            updateNotificationSettings();
            // The listener is registered after updateNotificationSettings, so the switch resets it
            // writes are not delivered to onSharedPreferenceChanged.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onPause() {
            super.onPause();
            // Unregistering here pairs with onResume, so changes are handled only while the
            // fragment is in the foreground.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * 설정값 변화 벌생시 발생됨.
         * notification 관련 설정값 변화를 감지하고 알림 권한이 없으면 켤 수 없도록 설정.
         * 이 경우 메시지를 만들어 안드로이드 설정 창으로 이동하도록함.
         * */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("pref_key_general_season")) {
                String season = sharedPreferences.getString(key, "all_seasons");
                sharedPreferences.edit().putString("pref_key_general_season", season).apply();
                // Mirrors the value into SettingItem, which SettingsActivity.onCreate copies back
                // into SharedPreferences on the next launch.
                SettingItem.setValueByKey(SettingItem.SettingItemKey.SEASON_KEY, season);
            } else if (key.equals("pref_key_general_shop_location")) {
                String shopLocation = sharedPreferences.getString(key, "shop_location_us");
                sharedPreferences.edit().putString("pref_key_general_shop_location", shopLocation).apply();
                SettingItem.setValueByKey(SettingItem.SettingItemKey.SHOPLOCATION_KEY, shopLocation);
            } else if (key.equals("pref_key_general_shop_gender")) {
                String shopGender = sharedPreferences.getString(key, "shop_gender_women");
                sharedPreferences.edit().putString("pref_key_general_shop_gender", shopGender).apply();
                SettingItem.setValueByKey(SettingItem.SettingItemKey.SHOPGENDER_KEY, shopGender);
            } else if(key.equals("pref_key_calendar_notification") || key.equals("pref_key_suggested_notification")) {
                Boolean hasNotificationPermission = SettingsActivity.hasNotificationPermission(getActivity());
                // A missing value counts as off.
                Boolean determinedSetting = sharedPreferences.getBoolean(key, false);
                // Notification permission 이 없는데 설정을 켠 경우, 안내 후 설정을 다시 끈다
                if(!hasNotificationPermission && determinedSetting) {
                    SettingsActivity.alertNotificationPermission(getActivity());
                    // This write fires the listener again for the same key, but the value read
                    // then is false, so the branch stops after one round.
                    sharedPreferences.edit().putBoolean(key,false).apply();
                    // Clearing and re-inflating rebuilds the switches from stored values, so the
                    // one just turned back off is shown unchecked.
                    setPreferenceScreen(null);
                    addPreferencesFromResource(R.xml.preferences);
                }
            } else if(key.equals("pref_key_notify_time")) {
                String timeString = sharedPreferences.getString(key, defaultDailyAlarmTime);
                // setDailyAlarm cancels the previous alarm first, so each time change leaves one
                // daily alarm.
                SettingsActivity.setDailyAlarm(getActivity(), timeString);
            }
        }

        /*
         * Notification permission 이 없으면 켜져 있는 알림 설정을 끈다.
         * xml로 설정된 preference를 지우고 다시 재생성 요청한다.
         */
        public void updateNotificationSettings() {
            // Only when notifications are disabled are the two switches forced off; when enabled,
            // nothing is written.
            if(!SettingsActivity.hasNotificationPermission(getActivity())) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                Boolean calendarDetermindedSetting =sharedPreferences.getBoolean("pref_key_calendar_notification", false);
                Boolean suggestionDeterminedSetting =sharedPreferences.getBoolean("pref_key_suggested_notification", false);

                SharedPreferences.Editor editor = sharedPreferences.edit();

                if(calendarDetermindedSetting) {
                    editor.putBoolean("pref_key_calendar_notification", false);
                }

                if(suggestionDeterminedSetting) {
                    editor.putBoolean("pref_key_suggested_notification", false);
                }

                editor.apply();
            }

            // The screen is rebuilt in both cases, so it always shows the stored values, including
            // any resets just applied.
            setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
