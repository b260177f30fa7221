/*
 * Decides on each app launch whether to show a one-time rating prompt, using counters kept in the
 * "RatingSettings" shared preferences. onAppLaunch increments the launch count and records the
 * first-launch time once. It calls showRateDialog only when the launch count, the days since first
 * launch and ClosetItem.getSize() all reach their minimums. showRateDialog sets the never-again
 * flag before building the dialog, so the prompt appears at most once whatever the user picks. Its
 * list then opens the store page, closes, or leads to a feedback e-mail chooser.
 */
package com.lormerel.closet;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lormerel.closet.database.ClosetItem;

public class Rating {
    public static final String RatingPreferenceFileName = "RatingSettings";

    public static final String KEY_LAUNCH_COUNT = "LaunchCount";
    public static final String KEY_DATE_FIRST_LAUNCH = "DateFirstLaunch";
    public static final String KEY_NOT_SHOW_AGAIN = "NotShowAgain";

    /**
     * Converted to milliseconds with int arithmetic in onAppLaunch: 5 days is 432,000,000 ms, and
     * that product stays within int range only up to 24 days.
     */
    private static final int DAYS_UNTIL_PROMPT = 5;//Min number of days
    private static final int LAUNCHES_UNTIL_PROMPT = 10;//Min number of launches
    private static final int ITEMS_UNTIL_PROMPT = 10; //Min number of items to wardrobe

    public static void onAppLaunch(Context context) {

        // Mode 0 is MODE_PRIVATE. Once showRateDialog has set the flag, later launches stop here
        // without counting anything.
        SharedPreferences prefs = context.getSharedPreferences(RatingPreferenceFileName, 0);
        if (prefs.getBoolean(KEY_NOT_SHOW_AGAIN, false)) {
            return;
        }

        // Increment launch counter
        long launch_count = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        // apply() writes in the background; the check below uses the local launch_count, so it
        // does not depend on the write finishing.
        prefs.edit().putLong(KEY_LAUNCH_COUNT, launch_count).apply();

        // Get date of first launch
        Long date_first_launch = prefs.getLong(KEY_DATE_FIRST_LAUNCH, 0);
        // 0 is the "not stored yet" default, so the first launch that gets here stores its own
        // time and every later launch reuses it.
        if (date_first_launch == 0) {
            date_first_launch = System.currentTimeMillis();
            prefs.edit().putLong(KEY_DATE_FIRST_LAUNCH, date_first_launch).apply();
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Example: first launch at time T; the prompt is allowed from T + 432,000,000 ms
            // onward, and only on a launch that is at least the 10th.
            if (System.currentTimeMillis() >= date_first_launch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                if (ClosetItem.getSize() >= ITEMS_UNTIL_PROMPT) {
                    // The context must be a MainActivity, because it is cast for logging right
                    // after the dialog is shown; any other context throws ClassCastException.
                    showRateDialog(context);
                    ((MainActivity) context).logEvent("Rating", "ShowRatingDialog");
                }
            }
        }

    }

    public static void showRateDialog(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RatingPreferenceFileName, 0);
        // Set before the dialog is shown, so choosing any option, dismissing or backing out all
        // count as having prompted.
        prefs.edit().putBoolean(KEY_NOT_SHOW_AGAIN, true).apply();
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.rate_dialog_title))
                .contentColor(Color.BLACK)
                .items(R.array.rate_dialog_options)
                .itemsColor(Color.BLACK)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // which is the position of the chosen entry in
                        // R.array.rate_dialog_options; positions 0 to 2 are handled and any other
                        // position just closes the dialog.
                        if (which == 0) {
                            // The market scheme uses this app's own package name as the details
                            // id.
                            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                context.startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                // No app on the device handles the market link; just close.
                                dialog.dismiss();
                            }
                        } else if (which == 1) {
                            dialog.dismiss();
                        } else if (which == 2) {
                            // Position 2 asks for confirmation in a second dialog before leaving
                            // the app for e-mail.
                            new MaterialDialog.Builder(context)
                                    .content(R.string.feedback_dialog_title)
                                    .contentColor(Color.BLACK)
                                    .positiveText(R.string.feedback_dialog_ok)
                                    .negativeText(R.string.feedback_dialog_cancel)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // ACTION_SENDTO with a mailto Uri limits the chooser
                                            // to e-mail apps; the address and subject both come
                                            // from string resources.
                                            Intent intent = new Intent(Intent.ACTION_SENDTO,
                                                    Uri.fromParts("mailto", context.getString(R.string.feedback_email_address), null));
                                            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_email_title));
                                            context.startActivity(Intent.createChooser(intent,
                                                    context.getString(R.string.send_email_chooser_title)));
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

}
