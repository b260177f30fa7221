/*
 * Tests the two ways a post is made, against the backend that SocialTestCase provides. The first
 * test feeds the composer an intent like the one the tag screen sends, posts it, waits for the
 * upload to finish and reads back the stored post and the backend's counters. The second test
 * builds a collage from a closet item and a shop pick, with auto-crop and cut, then hands it to
 * the composer and checks that the composer's success closes the collage screen.
 */
package com.lormerel.closet.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.closetfragment.CropImageActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.TagLookChildItem;
import com.lormerel.closet.lookbookfragment.CollageLookView;
import com.lormerel.closet.lookbookfragment.LookBookImageView;

import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ComposeTest extends SocialTestCase {

    @Test
    public void composerUploadsTheImageAndPublishesThePost() throws Exception {
        // register returns the user's id, which names the user's post collection below.
        String ann = register("Ann");
        TagLookChildItem tag = new TagLookChildItem();
        tag.productId = "p9";
        tag.text = "Levi's";
        // Tag positions are fractions of the image's width and height.
        tag.left = 0.25;
        tag.top = 0.5;
        List<TagLookChildItem> tags = new ArrayList<>();
        tags.add(tag);
        Intent intent = new Intent(context(), PostComposerActivity.class) // as the tag screen sends it
                .putExtra("IMAGE_PATH", image("look.png", 80, 120))
                .putExtra("COMBINE_LOOK_CHILD_ITEMS", new Gson().toJson(tags))
                .putExtra("LOOK_TYPE", LookItem.TAG_TYPE);
        PostComposerActivity composer = Robolectric.buildActivity(PostComposerActivity.class, intent).setup().get();
        ((EditText) composer.findViewById(R.id.composer_text)).setText(" My #Summer look ");
        shadowOf(composer).clickMenuItem(R.id.post_composer_action_post);
        // Posting uploads the image in the background, so the test waits until the composer
        // finishes itself.
        waitUntil(composer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());

        Map<String, Object> post = db().collection("users/" + ann + "/post").get().getResult().getDocuments().get(0).getData();
        // The surrounding spaces of the typed text are trimmed before the post is stored.
        assertEquals("My #Summer look", post.get("text"));
        assertEquals((long) LookItem.TAG_TYPE, post.get("tp"));
        // Each tag is stored with its product id under the key "id", together with its left, top
        // and text values.
        assertEquals(list(map("id", "p9", "left", 0.25, "top", 0.5, "text", "Levi's")), post.get("tags"));
        Map<?, ?> image = (Map<?, ?>) post.get("image");
        // The image was made 80 by 120, so the stored size holds w 80 and h 120 as longs.
        assertEquals(map("h", 120L, "w", 80L), image.get("size"));
        // The stored URL is a file URI here, and the file it names must be non-empty.
        assertTrue(new File(URI.create((String) image.get("url"))).length() > 0);
        assertTrue(post.get("ts") instanceof Date);
        // the backend's part
        assertEquals(1L, data("users/" + ann).get("postCount"));
        // The hashtag "#Summer" is indexed in lower case as "summer".
        assertEquals(1, db().collection("hashtag/summer/posts").get().getResult().size());
    }

    @Test
    public void collageFromClosetItemAndShopProductWithAutoCropAndCut() throws Exception {
        register("Ann");
        startStore();
        OpenCVLoader.initDebug(); // as the app's start does
        // The collage view reads these sizes from MainActivity, so the test sets them before
        // creating the screen.
        MainActivity.setViewWidth(320);
        MainActivity.setViewHeight(400);
        ClosetItem shirt = new ClosetItem();
        shirt.closetId = "c1";
        shirt.imagepath = image("shirt.png", 40, 60);
        // Every text field is set to an empty string, so the stored row has no nulls.
        shirt.category = shirt.subcategory = shirt.brand = shirt.color = shirt.note = shirt.size = "";
        shirt.status = shirt.season = shirt.shopId = shirt.shopLink = "";
        shirt.addTime = new Date();
        ClosetItem.insertItem(shirt);

        CreateCollageLookActivity collage = Robolectric.buildActivity(CreateCollageLookActivity.class,
                new Intent(context(), CreateCollageLookActivity.class)).setup().get();
        ShadowActivity shadow = shadowOf(collage);
        CollageLookView view = collage.findViewById(R.id.collage_look_image_view);
        RecyclerView closet = collage.findViewById(R.id.select_closet_recycler_view);
        // The closet list fills asynchronously, so the test waits for its single row.
        waitUntil(() -> closet.getChildCount() == 1);
        closet.getChildAt(0).findViewById(R.id.image_gallery_view).performClick();
        // Tapping the row adds the item to the collage, which also shows the top tab layout.
        assertEquals(1, view.getItemCount());
        assertEquals(View.VISIBLE, collage.findViewById(R.id.collage_top_tab_layout).getVisibility());

        // auto-crop runs in the background and keeps the result in a file
        collage.findViewById(R.id.auto_button).performClick();
        LookBookImageView.ItemView item = ((LookBookImageView) view.findViewById(R.id.collage_image_view)).itemViews.get(0);
        // Auto-crop shows a progress dialog while it works, so its dismissal marks the end of the
        // crop.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The item must now point to a new, non-empty file instead of the original shirt image.
        assertNotEquals(shirt.imagepath, item.imagePath);
        assertTrue(new File(item.imagePath).length() > 0);

        // cut: the cut screen's result replaces the item's image
        collage.findViewById(R.id.cut_button).performClick();
        Intent cut = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cut.getComponent().getClassName());
        // The cut screen's IMAGE_PATH names a 30 by 30 image, and the item's bitmap is loaded from
        // it, so its width becomes 30.
        shadow.receiveResult(cut, Activity.RESULT_OK, new Intent().putExtra("IMAGE_PATH", image("cut.png", 30, 30)));
        assertEquals(30, item.image.getWidth());

        // a shop pick comes back as the shop screen returns it
        String product = "file://" + image("product.png", 50, 50);
        shadow.callOnActivityResult(CreateCollageLookActivity.Companion.getRESULT_SELECT_USING_ITEM(), Activity.RESULT_OK,
                new Intent().putExtra("PRODUCT_ID", "p7").putExtra("NAME", "Jeans").putExtra("IMAGE_PATH", product));
        waitUntil(() -> view.getItemCount() == 2);

        shadow.clickMenuItem(R.id.add_look_book_finish);
        Intent compose = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PostComposerActivity.class.getName(), compose.getComponent().getClassName());
        // Finishing starts the composer with the combine look type and a rendered, non-empty image
        // file.
        assertEquals(LookItem.COMBINE_TYPE, compose.getIntExtra("LOOK_TYPE", 0));
        assertTrue(new File(compose.getStringExtra("IMAGE_PATH")).length() > 0);
        List<TagLookChildItem> items = new Gson().fromJson(compose.getStringExtra("COMBINE_LOOK_CHILD_ITEMS"),
                new TypeToken<List<TagLookChildItem>>() {}.getType());
        // The child items keep the order in which they were added: the closet item carries its
        // closetId, and the shop pick carries its productId and its NAME as the text.
        assertEquals("c1", items.get(0).closetId);
        assertEquals("p7", items.get(1).productId);
        assertEquals("Jeans", items.get(1).text);

        // the composer's success closes the collage screen with it
        shadow.receiveResult(compose, Activity.RESULT_OK, null);
        // An OK result from the composer finishes the collage screen and passes OK on to its own
        // caller.
        assertTrue(collage.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }
}
