/*
 * Checks that screen views and a logged click reach both Firebase Analytics and the application's
 * tracker, by reading what each wrote to the Robolectric log through logged(tag, index). In these
 * assertions index 0 is the later entry: the click's event sits at 0 and the screen view logged
 * when the screen resumed sits at 1. The second test builds the main screen and picks out fragment
 * screen views among the Firebase entries.
 */
package com.lormerel.closet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.lormerel.closet.data.ShopAPI;
import com.lormerel.closet.shopv2.SingleShopItemActivity;
import com.lormerel.closet.social.FeedHomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** TrackingActivity's screen views (onResume, onAttachFragment) and event (a click that logs), in Firebase and in the application's tracker. */
public class TrackingActivityTest extends AppTestCase {

    @Test
    public void screenViewAndLinkClickReachBothAnalytics() {
        startStore();
        // A fixed ANDROID_ID gives the tracker's dimension 1 a known value, which the hits below
        // carry as &cd1=device-7.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // No custom tabs service can be bound, and the last assertion expects the link to open in
        // WebViewActivity.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        // Every field the product screen reads is set; the sale price, colours and sizes are empty
        // strings and the image list is empty.
        ShopAPI.ShopProduct p = new ShopAPI.ShopProduct();
        p.id = "P7";
        p.name = "Scarf";
        p.brand = "Acme";
        p.status = "A";
        p.priceLabel = "$9";
        p.salePriceLabel = "";
        p.description = "Wool.";
        p.rawColors = "";
        p.rawSizes = "";
        p.images = new ArrayList<>();
        p.clickUrl = "http://127.0.0.1:9/p7";
        Intent intent = new Intent(context(), SingleShopItemActivity.class).putExtra("PRODUCT_OBJECT", p.toString());
        // setup() takes the activity through create, start and resume, so the screen view is
        // already logged before the click.
        SingleShopItemActivity screen = Robolectric.buildActivity(SingleShopItemActivity.class, intent).setup().get();
        screen.findViewById(R.id.clickLinkButton).performClick();

        String name = SingleShopItemActivity.class.getCanonicalName();
        assertEquals("event screen_view_act Bundle[{screenName=" + name + "}]", logged("FirebaseAnalytics", 1));
        assertEquals("event Shop__ClickLink Bundle[{item_id=P7}]", logged("FirebaseAnalytics", 0));

        // the tracker gets what the app builds: a screen view under the screen's name, the click's category, action and label
        // the application's tracker (AnalyticsApplication), which carries the device id as dimension 1
        assertEquals("hit {&cd=" + name + ", &cd1=device-7, &t=screenview}", logged("GoogleAnalytics", 1));
        // The click hit keeps the screen name and device dimension of the screen view and adds
        // category Shop, action ClickLink and label P7, the product id.
        assertEquals("hit {&cd=" + name + ", &cd1=device-7, &ea=ClickLink, &ec=Shop, &el=P7, &t=event}", logged("GoogleAnalytics", 0));
        assertTrue(shadowOf(screen).getNextStartedActivity().getComponent().getClassName().endsWith("WebViewActivity"));
    }

    @Test
    public void fragmentScreenViewNamesTheFragment() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Pending main-looper work runs first, so fragments have attached and logged their screen
        // views.
        idle();
        List<String> screens = new ArrayList<>();
        // Only fragment screen views are kept; activity views and other events under the same tag
        // are skipped.
        for (ShadowLog.LogItem event : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (event.msg.startsWith("event screen_view_frag ")) {
                screens.add(event.msg);
            }
        }
        // The first fragment logged after the main screen opens is the feed.
        assertEquals("event screen_view_frag Bundle[{screenName=" + FeedHomeFragment.class.getCanonicalName() + "}]", screens.get(0));
    }
}
