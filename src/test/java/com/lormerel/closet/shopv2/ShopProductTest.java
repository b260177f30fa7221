/*
 * Tests the shop's product detail screen against the catalogue server that ShopTestCase starts.
 * openFromGrid reaches the detail the way a user does: a shop search starts the grid, a tap on the
 * first row starts the detail, and the helper waits for the detail to fill in. The tests then
 * check the shown fields, the hand-off to the crop screen, the favorite heart, a product opened by
 * id alone, and where the product link opens. The link opens in a custom tab when a tabs service
 * can be bound, and in the in-app web view when withoutBrowser makes binding fail.
 */
package com.lormerel.closet.shopv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.lormerel.closet.R;
import com.lormerel.closet.WebViewActivity;
import com.lormerel.closet.closetfragment.CropImageActivity;
import com.lormerel.closet.data.RemoteData;
import com.lormerel.closet.data.ShopAPI;
import com.lormerel.closet.database.FavoriteItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class ShopProductTest extends ShopTestCase {

    /** The product detail opened the way the grid opens it: a search, then a tap on its row. */
    private static ActivityController<SingleShopItemActivity> openFromGrid() {
        // started runs the search from a throwaway ShopV2Activity and returns the intent it
        // starts, so the grid gets the same extras a real search gives.
        ShopItemsActivity grid = Robolectric.buildActivity(ShopItemsActivity.class,
                started(host -> ShopV2Helper.Companion.onShopSearch(host, "Halden trousers"))).setup().get();
        RecyclerView list = grid.findViewById(R.id.shop_items_recycler_view);
        // Rows are bound only after the server's answer arrives on another thread, so the main
        // looper is pumped until the first view holder exists; without the wait the next line
        // would dereference null.
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // getNextStartedActivity takes the intent that the row tap started, so the detail receives
        // the product exactly as the grid passes it.
        ActivityController<SingleShopItemActivity> detail = Robolectric.buildActivity(SingleShopItemActivity.class,
                shadowOf(grid).getNextStartedActivity()).setup();
        // The detail fills its views when its own load answers, so an empty description means the
        // data has not arrived yet.
        await(() -> ((TextView) detail.get().findViewById(R.id.descriptionText)).length() > 0);
        return detail;
    }

    private static String text(SingleShopItemActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheProductAddsItToTheClosetAndHeartsIt() {
        withoutBrowser();
        SingleShopItemActivity detail = openFromGrid().get();
        assertEquals("Halden", detail.getTitle().toString());
        assertEquals("Halden Wide Leg Trousers", text(detail, R.id.nameText));
        assertEquals("Maple Street", text(detail, R.id.storeText));
        assertEquals("$35", text(detail, R.id.salePriceText));
        assertEquals("$59", text(detail, R.id.priceText));
        // Because a sale price is shown, the regular price must carry the strike-through paint
        // flag; the AND is non-zero only when that bit is set.
        assertNotEquals(0, ((TextView) detail.findViewById(R.id.priceText)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // The description text is rebuilt from the product data, with the list entries shown as
        // bullet lines after a blank line.
        assertEquals("Wide Leg Trousers in plum.\n\n\u2022 Cotton\n\u2022 Imported\n", text(detail, R.id.descriptionText));
        assertEquals("Plum, Ivory", text(detail, R.id.colorsText));
        assertEquals("2, 6, 8, 12", text(detail, R.id.sizesText));
        // The product has two images, and each becomes one page of the pager.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.imageViewPager)).getAdapter().getCount());

        // Read storage is granted before the tap, so the assertions below cover the path where
        // permission is already held.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        detail.findViewById(R.id.addToClosetButton).performClick();
        // The image is saved before the crop screen starts, so the test waits on peek; peek leaves
        // the intent in place for the next line to take.
        await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent crop = shadowOf(detail).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The product travels as a string in PRODUCT_OBJECT, and its shop category has already
        // been mapped to the app's key category_pants.
        ShopAPI.ShopProduct product = ShopAPI.ShopProduct.fromString(crop.getStringExtra("PRODUCT_OBJECT"));
        assertEquals("1034", product.id);
        assertEquals("category_pants", product.category);
        // IMAGE_PATH holds a URI string; the file it names must be non-empty, which shows the
        // image was written before the crop screen was started.
        assertTrue(new File(Uri.parse(crop.getStringExtra("IMAGE_PATH")).getPath()).length() > 0);

        // The heart writes under the signed-in user's id, so the test signs in first and keeps the
        // uid to build the remote path.
        String uid = FirebaseAuth.getInstance().signInWithNameOrEmail("ann@example.com").getUid();
        clickMenu(detail, R.id.simple_shop_item_favorite);
        assertTrue(FavoriteItem.isItemExisted("1034"));
        // The remote favorite stores its time as a Long under fav/<product id>/ts.
        assertTrue(RemoteData.snapshot("u/" + uid + "/fav/1034/ts").getValue() instanceof Long);
        assertEquals("Added Halden Wide Leg Trousers to favorites", ShadowToast.getTextOfLatestToast());
        // Once the product is a favorite, the menu icon switches to the pink heart drawable.
        assertEquals(R.drawable.ic_favorite_pink, iconOf(menuItem(detail, R.id.simple_shop_item_favorite)));
        List<Intent> broadcasts = shadowOf((Application) context()).getBroadcastIntents();
        // The last broadcast sent by the application must carry the FAVORITE_UPDATE action.
        assertEquals("FAVORITE_UPDATE", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void productOpenedByIdShowsSoldOutAndItsHeartWaitsForIt() {
        withoutBrowser();
        // a product the shop does not give: the heart does nothing
        Intent missing = new Intent(context(), SingleShopItemActivity.class).putExtra("PRODUCT_ID", "9999");
        // The server has no product 9999, so the detail's load fails and shows a toast; the wait
        // below uses that toast as its signal that the load has ended.
        SingleShopItemActivity empty = Robolectric.buildActivity(SingleShopItemActivity.class, missing).setup().get();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A heart tap with no loaded product must not save anything under the requested id.
        shadowOf(empty).clickMenuItem(R.id.simple_shop_item_favorite);
        assertFalse(FavoriteItem.isItemExisted("9999"));

        // Only PRODUCT_ID is passed here, so the detail must fetch product 1014 itself, and the
        // wait is on the name field.
        Intent byId = new Intent(context(), SingleShopItemActivity.class).putExtra("PRODUCT_ID", "1014");
        SingleShopItemActivity detail = Robolectric.buildActivity(SingleShopItemActivity.class, byId).setup().get();
        await(() -> ((TextView) detail.findViewById(R.id.nameText)).length() > 0);
        // With no sale price to show, the sale field reads "Sold out" and the regular price is
        // removed from the layout.
        assertEquals("Sold out", text(detail, R.id.salePriceText));
        assertEquals(View.GONE, detail.findViewById(R.id.priceText).getVisibility());
    }

    /** A browser's custom tabs service that accepts every call. */
    static class TabsService extends ICustomTabsService.Stub {
        public boolean warmup(long flags) { return true; }
        public boolean newSession(ICustomTabsCallback callback) { return true; }
        public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> others) { return true; }
        /**
         * extraCommand returns null; every boolean method returns true, and postMessage returns 0.
         */
        public Bundle extraCommand(String name, Bundle args) { return null; }
        public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) { return true; }
        public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri origin) { return true; }
        public int postMessage(ICustomTabsCallback callback, String message, Bundle extras) { return 0; }
        public boolean validateRelationship(ICustomTabsCallback callback, int relation, Uri origin, Bundle extras) { return true; }
    }

    @Test
    public void linkOpensInACustomTabThatSharesIt() throws Exception {
        Application app = (Application) context();
        // Binding to this component now yields the stub service, so the detail finds a tabs
        // service and takes the custom-tab path.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.chrome", "Tabs"), new TabsService());
        SingleShopItemActivity detail = openFromGrid().get();
        detail.findViewById(R.id.clickLinkButton).performClick();
        Intent tab = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The link is the server base plus products/S_ followed by the product id, 1034 here.
        assertEquals(base + "products/S_1034", tab.getDataString());

        // The first menu entry of the custom tab is the share item; sending its pending intent
        // directly does what the browser would do when the user picks it.
        Bundle share = (Bundle) tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS).get(0);
        ((PendingIntent) share.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT)).send();
        // The main looper must run before the pending intent's target acts; the chooser is started
        // from the application, not from the detail, so the test reads it from the application's
        // shadow.
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the same product URL that the tab opened.
        assertEquals(base + "products/S_1034", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linkOpensInTheWebViewWithoutABrowser() {
        withoutBrowser();
        // The controller is kept instead of just the activity, so that the test can destroy the
        // detail at its end.
        ActivityController<SingleShopItemActivity> detail = openFromGrid();
        detail.get().findViewById(R.id.clickLinkButton).performClick();
        Intent web = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(base + "products/S_1034", web.getStringExtra("URL"));
        // Taking the detail through onDestroy makes its teardown run on the path where no tabs
        // service was ever bound.
        detail.destroy();
    }
}
