/*
 * Robolectric tests of app start and bottom-tab navigation. The first test runs with the shop and
 * social server replacements from StartApp; the try block closes them at its end. It follows
 * FirstLaunchActivity's started intent into MainActivity and walks the five tabs. The second test
 * selects a tab, recreates the activity and checks that the tab and the back behaviour survive.
 * Both open the store before building an activity, and call idle after each tab change or back
 * press so that queued fragment work runs on the main looper before anything is asserted.
 */
package com.lormerel.closet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormerel.closet.closetfragment.ClosetFragment;
import com.lormerel.closet.database.FavoriteItem;
import com.lormerel.closet.lookbookfragment.LookBookFragment;
import com.lormerel.closet.morefragment.MoreFragment;
import com.lormerel.closet.shopv2.FavoriteTabFragment;
import com.lormerel.closet.social.FeedHomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.function.BooleanSupplier;

public class AppStartTest extends AppTestCase {
    @Test
    public void launcherOpensMainAndItsFiveTabsKeepTheirScreens() throws Exception {
        try (AutoCloseable servers = StartApp.startServers()) {
            walkTheTabs();
        }
    }

    @Test
    public void aTurnKeepsTheTabAndBackStillLeadsToTheFeed() {
        startStore();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) controller.get().findViewById(R.id.bottom_tab_main)).getTabAt(1).select();
        idle();
        // recreate replaces the activity instance as a configuration change would, so the activity
        // must be fetched from the controller again afterwards.
        controller.recreate();
        idle();
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.bottom_tab_main);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(main.getCurrentFragment() instanceof ClosetFragment);
        main.onBackPressed();
        idle();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(main.getCurrentFragment() instanceof FeedHomeFragment);
        assertTrue(main.getCurrentFragment().isVisible());
        // The closet fragment is still in the manager under its simple class name, but hidden
        // rather than removed.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(ClosetFragment.class.getSimpleName()).isHidden());
        assertFalse(main.isFinishing());
    }

    private void walkTheTabs() {
        startStore();
        // Seeds 30 favourites, ids "1001" to "1030" with dates 1 to 30 ms after the epoch; the
        // grid wait below expects exactly 30.
        for (int i = 1; i <= 30; i++) FavoriteItem.insertItem(String.valueOf(1000 + i), new Date(i));
        FirstLaunchActivity first = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        TabLayout tabs = main.findViewById(R.id.bottom_tab_main);
        assertEquals(5, tabs.getTabCount());
        assertTrue(main.getCurrentFragment() instanceof FeedHomeFragment);

        Class<?>[] screens = {FeedHomeFragment.class, ClosetFragment.class, LookBookFragment.class,
                FavoriteTabFragment.class, MoreFragment.class};
        Fragment[] shown = new Fragment[screens.length];
        // Walks from the last tab down to index 0, so each select moves to a different tab,
        // including the feed that was showing at launch, and the walk ends on the feed.
        for (int i = screens.length - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            idle();
            shown[i] = main.getCurrentFragment();
            assertTrue(screens[i].isInstance(shown[i]));
            assertTrue(shown[i].isVisible());
        }
        // a tab shown again is the same fragment, its state kept; the others are hidden
        tabs.getTabAt(3).select();
        idle();
        assertSame(shown[3], main.getCurrentFragment());
        assertTrue(shown[0].isHidden());
        // reselecting the favourites tab scrolls its grid back to the top
        RecyclerView grid = shown[3].getView().findViewById(R.id.favorite_shop_item_recycler_view);
        // The grid's items may arrive after the servers answer, so this polls instead of idling
        // once.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 30);
        grid.scrollToPosition(29);
        idle();
        // A first visible position above 0 shows that the scroll took effect before the reselect.
        assertTrue(firstShown(grid) > 0);
        // Tab 3 is already selected, so this is a reselect, not a switch.
        tabs.getTabAt(3).select();
        idle();
        assertEquals(0, firstShown(grid));

        // back on another tab returns to the feed, back on the feed leaves the app
        main.onBackPressed();
        idle();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertSame(shown[0], main.getCurrentFragment());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // No idle is needed because finish() marks the activity as finishing at once.
        assertTrue(main.isFinishing());
    }

    private static int firstShown(RecyclerView grid) {
        // Measures and lays out at a fixed 1080 by 1500 so that rows are attached; the result is
        // the adapter position of the topmost attached row.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1500);
        return grid.getChildAdapterPosition(grid.getChildAt(0));
    }

    /** Runs the main looper until the servers' answers have arrived. */
    private static void waitFor(BooleanSupplier done) {
        // Deadline of 10 seconds of wall-clock time; the condition is checked before each idle, so
        // an already true condition returns at once.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            // Yields so that other threads, such as the servers', can run between polls.
            Thread.yield();
        }
    }
}
