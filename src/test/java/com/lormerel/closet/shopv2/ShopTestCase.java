package com.lormerel.closet.shopv2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.data.GraphQL;
import com.lormerel.closet.data.ShopAPI;
import com.lormerel.closet.data.cache.FavoriteCache;
import com.lormerel.closet.stubserver.ShopCatalogueServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Shop tests: the catalogue server replacement behind GraphQL.host, and waiting for its answers. */
public abstract class ShopTestCase extends AppTestCase {
    private static ShopCatalogueServer server;
    protected static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ShopCatalogueServer();
        base = server.start();
        GraphQL.host = base + "graphql?";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openStore() {
        startStore();
        // These singletons keep the first test's context; each test has a new application.
        ReflectionHelpers.setStaticField(FavoriteCache.class, "sInstance", null);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** Runs the main looper (with its frames) until the condition holds: answers come on OkHttp's threads. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the shop");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The phone has no browser with a custom tabs service (binding one fails, as on such a device). */
    protected static void withoutBrowser() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    /** The intent that a caller's code starts from an activity of the shop. */
    protected static Intent started(Consumer<Activity> caller) {
        Activity host = Robolectric.buildActivity(ShopV2Activity.class).get();
        caller.accept(host);
        return shadowOf(host).getNextStartedActivity();
    }

    /** Taps the shown row (a child of the list) that holds a text view with this text. */
    protected static void clickRow(ViewGroup list, String text) {
        await(() -> row(list, text) != null);
        row(list, text).performClick();
        await(() -> true);
    }

    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The item of the window's action bar menu (the app bar that AppCompat puts in the decor). */
    protected static MenuItem menuItem(Activity activity, int id) {
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        await(() -> bar.getMenu().findItem(id) != null);
        return bar.getMenu().findItem(id);
    }

    /** Taps an item of the window's action bar menu. */
    protected static void clickMenu(Activity activity, int id) {
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        menuItem(activity, id);
        bar.getMenu().performIdentifierAction(id, 0);
        await(() -> true);
    }

    protected static int iconOf(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    protected static ShopAPI.ShopParams paramsOf(Intent intent) {
        return ShopAPI.ShopParams.fromString(intent.getStringExtra("SHOP_PARAMS"));
    }

    /** Texts of the TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
