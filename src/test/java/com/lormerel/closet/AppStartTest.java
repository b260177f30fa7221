package com.lormerel.closet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.lormerel.closet.closetfragment.ClosetFragment;
import com.lormerel.closet.lookbookfragment.LookBookFragment;
import com.lormerel.closet.morefragment.MoreFragment;
import com.lormerel.closet.shopv2.FavoriteTabFragment;
import com.lormerel.closet.social.FeedHomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestCase {
    @Test
    public void launcherOpensMainAndItsFiveTabsKeepTheirScreens() {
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

        // back on another tab returns to the feed, back on the feed leaves the app
        main.onBackPressed();
        idle();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertSame(shown[0], main.getCurrentFragment());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
