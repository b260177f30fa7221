/*
 * Drives the help screen, opened as from the More list, through its three link buttons and its
 * rate dialog, checking each intent it starts. opened and chooseRateOption each wrap one click.
 * Every check reads the shadow activity's queue of started intents, so an intent left by one step
 * must be taken or cleared before the next step checks the queue.
 */
package com.lormerel.closet.helpfragment;

import static com.lormerel.closet.MiscSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.R;
import com.lormerel.closet.Rating;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HelpTest extends AppTestCase {

    private static String opened(HelpActivity help, int button) {
        click(help, button);
        // getNextStartedActivity takes the intent off the queue, so each call sees what this click
        // started; if nothing was started it returns null and the next line fails.
        Intent view = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    private static void chooseRateOption(HelpActivity help, int index) {
        click(help, R.id.button_feedback);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(help.getString(R.string.rate_dialog_title), dialog.getTitleView().getText().toString());
        // The index counts the laid-out rows of the dialog's list. In the test below, 0 rates the
        // app in the store, 1 postpones, and 2 leads on to feedback.
        dialog.getRecyclerView().getChildAt(index).performClick();
        idle();
    }

    @Test
    public void linksAndTheRateDialogFromMore() {
        HelpActivity help = start(HelpActivity.class, fromMoreRow(R.id.nav_help));
        assertEquals(help.getString(R.string.demo_video_link), opened(help, R.id.button_demo_video));
        assertEquals(help.getString(R.string.privacy_policy_link), opened(help, R.id.button_privacy_policy));
        assertEquals(help.getString(R.string.user_guide_link), opened(help, R.id.button_user_guide));

        chooseRateOption(help, 0);
        assertEquals("market://details?id=" + help.getPackageName(), shadowOf(help).getNextStartedActivity().getDataString());
        assertTrue(help.getSharedPreferences(Rating.RatingPreferenceFileName, 0).getBoolean(Rating.KEY_NOT_SHOW_AGAIN, false));

        // Empties the queue so that the null check after the later option reflects that option
        // alone.
        shadowOf(help).clearNextStartedActivities();
        chooseRateOption(help, 1); // later
        assertNull(shadowOf(help).getNextStartedActivity());
        chooseRateOption(help, 2);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The mail intent arrives wrapped in a chooser, under EXTRA_INTENT.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(help.getString(R.string.feedback_email_address), mail.getData().getSchemeSpecificPart());
        assertFalse(mail.getStringExtra(Intent.EXTRA_SUBJECT).isEmpty());
    }
}
