/*
 * A preference that picks a time of day in a dialog and stores it as an "HH:mm" string, e.g. the
 * daily notification time under pref_key_notify_time. The static helpers read the hour and the
 * minute back out of such a string.
 */
package com.lormerel.closet.settingsfragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

public class TimePreference extends DialogPreference {
    /**
     * Holds the default time until onSetInitialValue replaces it with the stored or XML value.
     */
    private String mTime = SettingsActivity.defaultDailyAlarmTime;
    private TimePicker mPicker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Expects "HH:mm": "07:30" gives 7; text that is not a number throws NumberFormatException.
     */
    public static int getHour(String time) {
        return Integer.parseInt(time.split(":")[0]);
    }

    /**
     * "07:30" gives 30; a string with no ':' has no second part and throws.
     */
    public static int getMinute(String time) {
        return Integer.parseInt(time.split(":")[1]);
    }

    @Override
    protected View onCreateDialogView() {
        // A fresh picker for each opening of the dialog; onBindDialogView then sets it to mTime.
        mPicker = new TimePicker(getContext());
        return mPicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mPicker.setCurrentHour(getHour(mTime));
        mPicker.setCurrentMinute(getMinute(mTime));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Zero-padded so the value keeps the "HH:mm" form the helpers parse: hour 7, minute 5
            // gives "07:05".
            String time = String.format(Locale.US, "%02d:%02d", mPicker.getCurrentHour(), mPicker.getCurrentMinute());
            // A change listener can refuse the value; only an accepted time is stored.
            if (callChangeListener(time)) {
                setTime(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The XML default if one is given, otherwise the settings screen's default time.
        String fallback = defaultValue == null ? SettingsActivity.defaultDailyAlarmTime : (String) defaultValue;
        setTime(restorePersistedValue ? getPersistedString(fallback) : fallback);
    }

    /**
     * Keeps the field, the stored value and the shown summary in step.
     */
    private void setTime(String time) {
        mTime = time;
        persistString(time);
        setSummary(time);
    }
}
