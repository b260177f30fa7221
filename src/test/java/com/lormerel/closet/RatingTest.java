/*
 * Tests the launch prompt of Rating. They seed the launch count and first-launch time in Rating's
 * preference file and store closet items, then start MainActivity or call Rating.onAppLaunch
 * directly. Afterwards they check whether a dialog is showing and what the preferences hold. The
 * cases show that 9 earlier launches, a first launch 6 days ago and 10 items bring the dialog.
 * With 8 launches, 4 days or 9 items, no dialog shows.
 */
package com.lormerel.closet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lormerel.closet.database.ClosetItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

public class RatingTest extends AppTestCase {
    /**
     * 86,400,000 ms, used to back-date the first launch.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static SharedPreferences prefs() {
        return context().getSharedPreferences(Rating.RatingPreferenceFileName, 0);
    }

    private static void closetItems(int count) {
        for (int i = 0; i < count; i++) {
            ClosetItem item = new ClosetItem();
            item.closetId = "c" + i;
            item.imagepath = item.category = item.subcategory = item.brand = item.color = item.note = "";
            item.size = item.status = item.season = item.shopId = item.shopLink = "";
            item.addTime = new Date();
            ClosetItem.insertItem(item);
        }
    }

    /** Launches so far, the first of them daysAgo. */
    private static void launched(long count, long daysAgo) {
        // commit writes synchronously, so the values are in place before the launch code reads
        // them; each call overwrites both keys.
        prefs().edit().putLong(Rating.KEY_LAUNCH_COUNT, count)
                .putLong(Rating.KEY_DATE_FIRST_LAUNCH, System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    private static MaterialDialog shownDialog() {
        idle();
        // Idles first so that a posted show has run; gives null when no dialog exists or the
        // latest one is no longer showing.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? (MaterialDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void rateDialogAfterEnoughLaunchesDaysAndItems() {
        startStore();
        closetItems(10);
        launched(9, 6);
        Robolectric.buildActivity(MainActivity.class).setup();
        MaterialDialog dialog = shownDialog();
        assertEquals(3, dialog.getItems().size());
        // After the prompt, the not-show-again flag is set, which the last case of rateRules
        // relies on.
        assertTrue(prefs().getBoolean(Rating.KEY_NOT_SHOW_AGAIN, false));
    }

    @Test
    public void rateRules() {
        startStore();
        closetItems(9);
        // too few launches, too soon, too few items: no prompt, but the launch is counted
        long[][] cases = {{8, 6}, {9, 4}, {9, 6}};
        for (long[] c : cases) {
            launched(c[0], c[1]);
            Rating.onAppLaunch(context());
            assertNull(shownDialog());
            // The launch is counted even without a prompt: 8 becomes 9.
            assertEquals(c[0] + 1, prefs().getLong(Rating.KEY_LAUNCH_COUNT, 0));
        }
        // once prompted, launches are no longer counted
        closetItems(10);
        // Sets the flag as a shown prompt does.
        prefs().edit().putBoolean(Rating.KEY_NOT_SHOW_AGAIN, true).commit();
        launched(20, 30);
        Rating.onAppLaunch(context());
        assertNull(shownDialog());
        // The count stays at 20, so this launch was not counted.
        assertEquals(20, prefs().getLong(Rating.KEY_LAUNCH_COUNT, 0));
    }
}
