package com.lormerel.closet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lormerel.closet.data.ShopAPI;
import com.lormerel.closet.shopv2.SingleShopItemActivity;
import com.lormerel.closet.social.FeedHomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** TrackingActivity's screen views (onResume, onAttachFragment) and event (a click that logs), in Firebase and in the application's tracker. */
public class TrackingActivityTest extends AppTestCase {

    @Test
    public void screenViewAndLinkClickReachBothAnalytics() {
        startStore();
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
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
        SingleShopItemActivity screen = Robolectric.buildActivity(SingleShopItemActivity.class, intent).setup().get();
        screen.findViewById(R.id.clickLinkButton).performClick();

        String name = SingleShopItemActivity.class.getCanonicalName();
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getLoggedEvents();
        FirebaseAnalytics.LoggedEvent view = events.get(events.size() - 2);
        FirebaseAnalytics.LoggedEvent click = events.get(events.size() - 1);
        assertEquals("screen_view_act", view.name);
        assertEquals(name, view.params.getString("screenName"));
        assertEquals("Shop__ClickLink", click.name);
        assertEquals("P7", click.params.getString("item_id"));

        // the tracker gets what the app builds: a screen view under the screen's name, the click's category, action and label
        List<Map<String, String>> hits = GoogleAnalytics.getSentHits();
        Map<String, String> viewHit = hits.get(hits.size() - 2);
        Map<String, String> clickHit = hits.get(hits.size() - 1);
        assertTrue(viewHit.entrySet().containsAll(new HitBuilders.ScreenViewBuilder().build().entrySet()));
        assertTrue(viewHit.containsValue(name));
        assertTrue(clickHit.entrySet().containsAll(new HitBuilders.EventBuilder()
                .setCategory("Shop").setAction("ClickLink").setLabel("P7").build().entrySet()));
        // the application's tracker (AnalyticsApplication), which carries the device id as dimension 1
        assertEquals("device-7", viewHit.get("&cd1"));
        assertEquals("device-7", clickHit.get("&cd1"));
        assertTrue(shadowOf(screen).getNextStartedActivity().getComponent().getClassName().endsWith("WebViewActivity"));
    }

    @Test
    public void fragmentScreenViewNamesTheFragment() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        List<String> screens = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getLoggedEvents()) {
            if (event.name.equals("screen_view_frag")) {
                screens.add(event.params.getString("screenName"));
            }
        }
        assertEquals(FeedHomeFragment.class.getCanonicalName(), screens.get(0));
    }
}
