/*
 * Covers each way an item enters the closet: one gallery pick, a camera photo, a multi-image
 * batch, a shop product and an image shared from another app. Each path goes through the crop
 * screen and the edit form of cropThenForm, then edit_finish stores a ClosetItem whose image file
 * is decoded and measured. The single-image paths keep the picture's size; in the batch the large
 * picture is scaled down.
 */
package com.lormerel.closet.closetfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.data.ShopAPI;
import com.lormerel.closet.database.ClosetItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddItemTest extends ClosetTests {

    /**
     * Resolves the item's stored relative imagepath to its file on disk.
     */
    private static File imageFile(ClosetItem item) {
        return new File(Constants.getImageAbsolutePath(context(), item.imagepath));
    }

    @Test
    public void galleryPickGoesThroughCutOutAndFormToStoredItem() {
        MainActivity main = openCloset();
        grantStorage();
        closet(main).getView().findViewById(R.id.add_from_gallery).performClick();
        Intent pick = next(main);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.fromFile(new File(cacheImage("pick.png", 200, 100)));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent cropIntent = next(main);
        // The picked URI reaches the crop screen as a string under IMAGE_PATH.
        assertEquals(picked.toString(), cropIntent.getStringExtra("IMAGE_PATH"));

        EditImageActivity form = cropThenForm(cropIntent);
        shadowOf(form).clickMenuItem(R.id.edit_finish);

        List<ClosetItem> items = allItems();
        assertEquals(1, items.size());
        ClosetItem item = items.get(0);
        // A new item defaults to status_available and four comma-separated seasons.
        assertEquals("status_available", item.status);
        assertEquals(4, item.season.split(",").length);
        Bitmap saved = BitmapFactory.decodeFile(imageFile(item).getPath());
        // The 200x100 picture is stored at its own size.
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
        assertTrue(logged("FirebaseAnalytics", 0).startsWith("event Add__AddItem "));
        // The grid reloads only after queued work has run.
        idle();
        assertEquals(1, grid(main).getAdapter().getItemCount());
    }

    @Test
    public void cameraPhotoComesThroughTheFileProvider() throws Exception {
        installCamera();
        MainActivity main = openCloset();
        grantStorage();
        closet(main).getView().findViewById(R.id.add_from_camera).performClick();
        Intent capture = next(main);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is a FileProvider URI under the app's own authority.
        assertEquals("com.lormerel.closet.provider", output.getAuthority());
        // the camera app writes its photo through the granted URI
        try (OutputStream out = context().getContentResolver().openOutputStream(output)) {
            BitmapFactory.decodeFile(cacheImage("photo.png", 120, 90)).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result has no data; the photo is read back from the output URI the capture intent
        // carried.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        Intent cropIntent = next(main);
        assertEquals(output.toString(), cropIntent.getStringExtra("IMAGE_PATH"));

        EditImageActivity form = cropThenForm(cropIntent);
        shadowOf(form).clickMenuItem(R.id.edit_finish);
        ClosetItem item = allItems().get(0);
        assertEquals(120, BitmapFactory.decodeFile(imageFile(item).getPath()).getWidth());
    }

    @Test
    public void batchAddStoresEachPickedImageWithSharedAttributes() {
        MainActivity main = openCloset();
        grantStorage();
        closet(main).getView().findViewById(R.id.add_multi_from_gallery).performClick();
        Intent selector = next(main);
        // The multi-select picker is limited to 9 images.
        assertEquals(9, selector.getIntExtra("max_select_count", 0));
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(cacheImage("a.png", 2000, 1000), cacheImage("b.png", 50, 40)));
        shadowOf(main).receiveResult(selector, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        BatchEditClosetActivity batch = Robolectric.buildActivity(BatchEditClosetActivity.class, next(main)).setup().get();

        // Status, brand and price chosen once are applied to every picked image.
        batch.onStatusDialogClick("status_in_storage");
        batch.onBrandDialogClick("Acme");
        ((android.widget.EditText) batch.findViewById(R.id.edit_price)).setText("12.5");
        shadowOf(batch).clickMenuItem(R.id.edit_finish);
        idle();

        List<ClosetItem> items = allItems();
        assertEquals(2, items.size());
        int[] widths = new int[2];
        for (int i = 0; i < 2; i++) {
            assertEquals("status_in_storage", items.get(i).status);
            assertEquals("Acme", items.get(i).brand);
            assertEquals(12.5, items.get(i).price, 0);
            widths[i] = BitmapFactory.decodeFile(imageFile(items.get(i)).getPath()).getWidth();
        }
        // Item order isn't asserted, so the widths are sorted before they are compared.
        Arrays.sort(widths);
        // the large image is scaled to the width of the main screen's fragment area
        assertEquals(50, widths[0]);
        assertEquals(Math.min(1024, MainActivity.getViewWidth()), widths[1]);
        assertTrue(batch.isFinishing());
    }

    @Test
    public void shopProductPrefillsTheForm() {
        ShopAPI.ShopProduct product = new ShopAPI.ShopProduct();
        product.id = "p1";
        product.brand = "Acme";
        product.category = "category_tops";
        product.subcategory = "subcategory_tops_blouses";
        product.colors = Arrays.asList("color_red", "color_blue");
        // Both prices are set; the form shows the sale price of 19.5, not 30.
        product.price = 30f;
        product.salePrice = 19.5f;
        product.clickUrl = "http://127.0.0.1/p1";
        startApp();
        // as SingleShopItemActivity starts the editor with the downloaded image
        Intent intent = new Intent(context(), CropImageActivity.class)
                .putExtra("PRODUCT_OBJECT", new Gson().toJson(product))
                .putExtra("IMAGE_PATH", "file://" + cacheImage("shop.png", 60, 80));
        EditImageActivity form = cropThenForm(intent);
        // The category field shows the category and subcategory labels joined by " - ".
        assertEquals(key("category_tops") + " - " + key("subcategory_tops_blouses"), text(form, R.id.edit_category));
        assertEquals("19.5", text(form, R.id.edit_price));
        assertEquals("Acme", text(form, R.id.edit_brand));
        shadowOf(form).clickMenuItem(R.id.edit_finish);

        ClosetItem item = allItems().get(0);
        // Colours are stored comma-joined; the click URL becomes shopLink and the product id
        // shopId.
        assertEquals("color_red,color_blue", item.color);
        assertEquals("subcategory_tops_blouses", item.subcategory);
        assertEquals(19.5, item.price, 0);
        assertEquals("http://127.0.0.1/p1", item.shopLink);
        assertEquals("p1", item.shopId);
        assertTrue(logged("FirebaseAnalytics", 0).startsWith("event Add__AddItemFromShop "));
    }

    @Test
    public void imageSharedIntoTheAppOpensTheCutOutEditor() {
        // the share starts the app's process here: no main screen has opened the store
        io.realm.Realm.removeDefaultConfiguration();
        Uri shared = Uri.fromFile(new File(cacheImage("shared.png", 70, 30)));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared);
        List<ResolveInfo> handlers = context().getPackageManager().queryIntentActivities(send, 0);
        // The share intent resolves first to CropImageActivity, which is then started directly by
        // class name.
        assertEquals(CropImageActivity.class.getName(), handlers.get(0).activityInfo.name);

        EditImageActivity form = cropThenForm(send.setClassName(context(), handlers.get(0).activityInfo.name));
        shadowOf(form).clickMenuItem(R.id.edit_finish);
        ClosetItem item = allItems().get(0);
        // The shared 70x30 picture keeps its height of 30.
        assertEquals(30, BitmapFactory.decodeFile(imageFile(item).getPath()).getHeight());
    }
}
