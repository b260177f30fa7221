/*
 * Shows a dialog that wraps a MyCaldroidFragment, where the user toggles any number of dates. The
 * chosen dates are then recorded against the one look or closet item passed in the arguments. The
 * Caldroid listener keeps mSelectedDates and the calendar's selected dates in step, and tints a
 * date's background while it is selected. The positive button writes one CalendarLook or
 * CalendarItem row per selected date and closes; cancel closes without writing.
 */
package com.lormerel.closet.calendarfragment;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.database.CalendarItem;
import com.lormerel.closet.database.CalendarLook;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MultiDatePickerDialogFragment extends DialogFragment {

    /**
     * Colour resource that the MULTIPLY filter blends onto a selected date's background.
     */
    private static final int SELECTED_COLOR = R.color.grey200;

    /**
     * Holds the toggled dates in the order they were picked; the positive button inserts them in
     * that order.
     */
    private List<Date> mSelectedDates = new ArrayList<>();

    private MyCaldroidFragment mCaldroidFragment;
    private String mLookId;
    private String mClosetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Check if arguments are passed
        if (getArguments() != null) {
            // Either id may be absent; if both are present, the look id takes precedence at the
            // positive button.
            mLookId = getArguments().getString("LOOK_ID");
            mClosetId = getArguments().getString("CLOSET_ID");
        }

        // The image loader is initialised here, before onCreateView builds the calendar fragment.
        MainActivity.Companion.initImageLoader(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the custom layout
        View view = getActivity().getLayoutInflater().inflate(R.layout.multi_date_picker_dialog, null);

        // Setup caldroid to use as dialog
        mCaldroidFragment = new MyCaldroidFragment();
        Bundle args = new Bundle();

        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based while the calendar's "month" argument is one-based, so
        // March (2) is passed as 3.
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        args.putInt("month", month);
        args.putInt("year", year);
        // Navigation arrows are off and a six-week grid is always shown; taps on disabled dates
        // still reach onSelectDate.
        args.putBoolean("showNavigationArrows", false);
        args.putBoolean("sixWeeksInCalendar", true);
        args.putBoolean("enableClickOnDisabledDates", true);
        args.putInt("themeResource", R.style.CaldroidLeftDate);
        mCaldroidFragment.setArguments(args);
        // Today's date is drawn in blue to mark it.
        mCaldroidFragment.setTextColorForDate(R.color.blue500, cal.getTime());

        CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(final Date date, View view) {
                // multiple selection for dates
                if (mSelectedDates.contains(date)) {
                    // A second tap on the same date removes it from both the list and the
                    // calendar's selection, so each tap toggles the date.
                    mSelectedDates.remove(date);
                    mCaldroidFragment.clearSelectedDate(date);
                } else {
                    mSelectedDates.add(date);
                    mCaldroidFragment.setSelectedDate(date);
                }

                // Update background accordingly
                DateTime datetime = CalendarHelper.convertDateToDateTime(date);
                Map<DateTime, Drawable> backgroundForDateTimeMap =
                        mCaldroidFragment.getBackgroundForDateTimeMap();

                // Only dates that already have a background drawable are tinted. That drawable is
                // tinted when selected and cleared when deselected, then set back on the date so
                // the change shows. Other dates are marked by the selection highlight alone.
                if (backgroundForDateTimeMap.containsKey(datetime)) {
                    Drawable drawable = backgroundForDateTimeMap.get(datetime);

                    if (mSelectedDates.contains(date)) {
                        drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), SELECTED_COLOR),
                                PorterDuff.Mode.MULTIPLY));
                    } else {
                        drawable.clearColorFilter();
                    }
                    mCaldroidFragment.setBackgroundDrawableForDate(drawable, date);
                }
                // Redraws the grid so selection and tint changes appear immediately.
                mCaldroidFragment.refreshView();
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // On a month change, the fragment's showMonthLooks is called.
                mCaldroidFragment.showMonthLooks();
            }
        };
        mCaldroidFragment.setCaldroidListener(listener);

        // Get FragmentManager
        FragmentManager manager = getChildFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        // The child fragment manager is used because the calendar lives inside this dialog's own
        // layout container.
        transaction.replace(R.id.date_picker_calendar_container, mCaldroidFragment).commit();
        Button cancelButton = (Button) view.findViewById(R.id.multi_date_picker_cancel_button);
        Button positiveButton = (Button) view.findViewById(R.id.multi_date_picker_positive_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The look id is checked first, so a dialog given both ids records only the look.
                // With neither id, nothing is written and the dialog just closes.
                if (mLookId != null && mSelectedDates != null) {
                    for (int i = 0; i < mSelectedDates.size(); i++) {
                        CalendarLook.insertItem(mSelectedDates.get(i), mLookId);
                    }
                } else if (mClosetId != null && mSelectedDates != null) {
                    for (int i = 0; i < mSelectedDates.size(); i++) {
                        CalendarItem.insertItem(mSelectedDates.get(i), mClosetId);
                    }
                }
                dismiss();
            }
        });

        return view;
    }
}
