package com.lormerel.closet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormerel.closet.data.GraphQL;
import com.lormerel.closet.social.SocialUtils;
import com.lormerel.closet.stubserver.ShopCatalogueServer;
import com.lormerel.closet.stubserver.SocialBackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app in its host as a phone's launcher would, with the two server
 * replacements running on this machine, follows FirstLaunchActivity to MainActivity, saves a screenshot of the
 * screen to target/start-screen.png and prints what the screen shows.
 *   mvn -B -q test -Dtest=StartApp -Dtests.quiet=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp extends AppTestCase {
    @Test
    public void start() throws Exception {
        try (AutoCloseable servers = startServers()) {
            show();
        }
    }

    /** Starts the shop catalogue and social backend replacements and points the app's hosts at them. */
    static AutoCloseable startServers() throws Exception {
        ShopCatalogueServer shop = new ShopCatalogueServer();
        SocialBackendServer social = new SocialBackendServer();
        GraphQL.host = shop.start() + "graphql?";
        SocialUtils.setHost(social.start());
        return () -> {
            shop.stop();
            social.stop();
        };
    }

    private void show() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context(), FirstLaunchActivity.class.getName());
        FirstLaunchActivity first = Robolectric.buildActivity(FirstLaunchActivity.class, launcher).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        MainActivity main = controller.get();
        View screen = main.getWindow().getDecorView();

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        screen.draw(new Canvas(shot));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder shown = new StringBuilder();
        TabLayout tabs = main.findViewById(R.id.bottom_tab_main);
        shown.append("Screen: ").append(main.getClass().getSimpleName()).append(", tab \"")
                .append(((TextView) tabs.getTabAt(tabs.getSelectedTabPosition()).getCustomView()
                        .findViewById(R.id.tab_text)).getText()).append("\" of ").append(tabs.getTabCount()).append('\n');
        collectTexts(screen, shown);
        shown.append("Screenshot: ").append(png.getAbsolutePath());
        System.out.println(shown);
    }

    /** The texts of the visible views, top to bottom as the hierarchy holds them. */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
