/*
 * Robolectric tests that drive the look book's tag flow: a photo arrives from the camera or the
 * gallery, TagItemActivity shows it, and each tap on it opens SelectUsingItemActivity, whose
 * chosen item comes back as a tag stored at fractional coordinates. Each tag needs the helpers in
 * a fixed order: tap starts the picker, pickerIntent takes and checks the started intent, and
 * answer hands the finished picker's result back. The third test re-tags an existing look and
 * checks that its id now holds the new tag set with the image path unchanged.
 */
package com.lormerel.closet.lookbookfragment;

import static com.lormerel.closet.TestImages.cell;
import static com.lormerel.closet.TestImages.writeImage;
import static com.lormerel.closet.lookbookfragment.LookKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.TestImages;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.LookParams;
import com.lormerel.closet.database.TagLookChildItem;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/** Jobs 6 and 7: a photo look tagged with closet items and shop products, and re-tagged. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestImages.DecodingMediaImages.class)
public class TagLookTest extends AppTestCase {

    @Test
    public void tagsCameraPhotoWithClosetItemAndShopProductThenStoresLook() throws Exception {
        MainActivity main = main();
        // The permission is granted before any click, so the flow runs with storage read access in
        // place.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric's package manager resolves nothing by default, so a fake activity is
        // registered for ACTION_IMAGE_CAPTURE so that a camera app can be found for the capture
        // intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // This is the only closet item, so closet cell 0 in the picker later is this shirt.
        ClosetItem shirt = addItem("Acme", "", 50, 50);
        LookBookFragment fragment = lookBook(main);
        fragment.getView().findViewById(R.id.add_from_camera).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        // The app names where the camera should write its photo. The test plays the camera by
        // writing a 400x200 grey PNG to that Uri.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data intent, so the photo can only be reached through the
        // EXTRA_OUTPUT Uri written above.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        Intent sent = shadowOf(main).getNextStartedActivity();
        // The tag screen gets the photo's location as the Uri string under IMAGE_PATH.
        assertEquals(output.toString(), sent.getStringExtra("IMAGE_PATH"));
        TagItemActivity tag = start(TagItemActivity.class, sent);

        // The expected tag positions are fractions of the shown photo. With the 400x200 photo at
        // width w and height w/2, a tap at (w/2, w/8) gives left 0.5 and top 0.25.
        int w = MainActivity.getViewWidth();
        tap(tag, w / 2, w / 8);
        SelectUsingItemActivity select = start(SelectUsingItemActivity.class, pickerIntent(tag));
        RecyclerView closet = select.findViewById(R.id.select_closet_recycler_view);
        cell(closet, 0).performClick();
        answer(tag, select);

        // The second tap at (w/4, 3w/8) is expected at left 0.25 and top (3w/8)/(w/2) = 0.75.
        tap(tag, w / 4, w * 3 / 8);
        SelectUsingItemActivity shop = start(SelectUsingItemActivity.class, pickerIntent(tag));
        // The picker's shop path: it starts the product screen with TagItemActivity's select
        // request code. The test answers with PRODUCT_ID and NAME as if a product had been chosen,
        // and the picker is then expected to finish with it.
        Intent product = new Intent(shop, com.lormerel.closet.shopv2.SingleShopItemActivity.class);
        shop.startActivityForResult(product, TagItemActivity.Companion.getRESULT_SELECT_USING_ITEM());
        shadowOf(shop).receiveResult(product, Activity.RESULT_OK,
                new Intent().putExtra("PRODUCT_ID", "p1").putExtra("NAME", "Sneaker"));
        answer(tag, shop);

        shadowOf(tag).clickMenuItem(R.id.tag_item_finish);
        // Finishing tagging leads to the details step, which must be told the look is TAG_TYPE.
        assertEquals(LookItem.TAG_TYPE, saveDetails(tag, "").getIntExtra("LOOK_TYPE", -1));
        assertTrue(tag.isFinishing());

        List<LookItem> looks = LookItem.filterItems(new LookParams());
        assertEquals(1, looks.size());
        LookItem look = looks.get(0);
        // stored() is expected to accept the look's image path, and itemIDs lists only the shirt,
        // because the product tag has no closet id.
        assertTrue(stored(look.imagepath));
        assertEquals(new Gson().toJson(Arrays.asList(shirt.closetId)), look.itemIDs);
        // Tags keep the order in which they were placed: the closet tag first, then the product
        // tag.
        List<TagLookChildItem> tags = look.getTagChildItems();
        assertEquals(shirt.closetId, tags.get(0).closetId);
        assertEquals(0.5, tags.get(0).left, 0.01);
        assertEquals(0.25, tags.get(0).top, 0.01);
        assertEquals("p1", tags.get(1).productId);
        assertEquals("Sneaker", tags.get(1).text);
        assertEquals(0.25, tags.get(1).left, 0.01);
        assertEquals(0.75, tags.get(1).top, 0.01);
    }

    @Test
    public void galleryPhotoOpensTheTagScreen() {
        MainActivity main = main();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        lookBook(main).getView().findViewById(R.id.add_from_gallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The gallery button sends an ACTION_PICK request. The test answers it with a 300x600
        // file.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.fromFile(new File(writeImage(main.getCacheDir() + "/p.png", 300, 600, Color.GRAY)));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        TagItemActivity tag = start(TagItemActivity.class, shadowOf(main).getNextStartedActivity());
        ImageView image = tag.findViewById(R.id.imageview);
        // The tag screen shows the picked file with its full 600-pixel height.
        assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void reTagsStoredLookInPlace() {
        main();
        ClosetItem old = addItem("Old", "", 50, 50);
        ClosetItem shirt = addItem("Acme", "", 50, 50);
        // The look starts with one tag for the old item at the centre (0.5, 0.5), given as JSON.
        // The old item's id is also passed to addLook.
        TagLookChildItem child = new TagLookChildItem();
        child.closetId = old.closetId;
        child.left = 0.5;
        child.top = 0.5;
        LookItem look = addLook(LookItem.TAG_TYPE, "", "", 1000, new Gson().toJson(Arrays.asList(child)), old.closetId);

        // The pager opens the stored look at position 0. Its create action is expected to start
        // TagItemActivity for that look.
        SimpleLookViewPagerActivity pager = pager(0, look.lookId);
        shadowOf(pager).clickMenuItem(R.id.simple_look_action_create);
        TagItemActivity tag = start(TagItemActivity.class, shadowOf(pager).getNextStartedActivity());
        ViewGroup tags = tag.findViewById(R.id.tagsGroup);
        // The stored tag is drawn as one child of tagsGroup. Inside it, the second child of its
        // first child group removes the tag when clicked, leaving no tag views.
        assertEquals(1, tags.getChildCount());
        ((ViewGroup) ((ViewGroup) tags.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(0, tags.getChildCount());

        int w = MainActivity.getViewWidth();
        // The new tag at (w/4, w/2) is expected at left 0.25 and top 0.5.
        tap(tag, w / 4, w / 2);
        SelectUsingItemActivity select = start(SelectUsingItemActivity.class, pickerIntent(tag));
        cell((RecyclerView) select.findViewById(R.id.select_closet_recycler_view), 0).performClick();
        answer(tag, select);
        shadowOf(tag).clickMenuItem(R.id.tag_item_finish);

        assertTrue(tag.isFinishing());
        // The result is read back by the same lookId, so the edit is expected to update that look
        // rather than add a new one.
        LookItem saved = LookItem.getItemById(look.lookId);
        assertEquals(look.imagepath, saved.imagepath);
        // The old item's id is gone from itemIDs, because the removed tag's item no longer counts.
        assertEquals(new Gson().toJson(Arrays.asList(shirt.closetId)), saved.itemIDs);
        // The tag JSON in items is parsed here directly, without getTagChildItems.
        List<TagLookChildItem> savedTags = new Gson().fromJson(saved.items, new TypeToken<List<TagLookChildItem>>() {}.getType());
        assertEquals(1, savedTags.size());
        assertEquals(shirt.closetId, savedTags.get(0).closetId);
        assertEquals(0.25, savedTags.get(0).left, 0.01);
        assertEquals(0.5, savedTags.get(0).top, 0.01);
    }

    /** A finger lifted on the photo at (x, y) in view pixels. */
    static void tap(TagItemActivity tag, float x, float y) {
        // Only ACTION_UP is sent, at time 0, straight to the image view. That is enough for the
        // tag screen to treat it as a tap.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
        tag.findViewById(R.id.imageview).dispatchTouchEvent(up);
        // The event is returned to MotionEvent's pool once it has been dispatched.
        up.recycle();
    }

    static Intent pickerIntent(TagItemActivity tag) {
        // This takes the next activity started for a result and fails unless it is the picker. If
        // the preceding tap opened nothing, the test fails here.
        Intent intent = shadowOf(tag).getNextStartedActivityForResult().intent;
        assertEquals(SelectUsingItemActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands the picker's result back to the tag screen. */
    static void answer(TagItemActivity tag, Activity picker) {
        // A result is read only from a picker that has already called finish.
        assertTrue(picker.isFinishing());
        // A new intent naming SelectUsingItemActivity stands in as the request. It matches the
        // picker intent the tag screen started, so the result reaches its handler. idle() then
        // runs the main-looper work this posts.
        Intent request = new Intent(tag, SelectUsingItemActivity.class);
        shadowOf(tag).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }
}
