/*
 * Exercises the collage editor in three ways: building a collage from closet items and saving it
 * with details, reopening a stored collage and saving it in place, and reading tag centres from
 * turned and flipped items. drag and touch feed synthetic touches to a view. centre maps the
 * middle of an item's bitmap through its matrix into canvas pixels. Stored items keep their place
 * as fractions of the screen width, which the asserts turn back into pixels, or the reverse, to
 * compare with what was dragged.
 */
package com.lormerel.closet.lookbookfragment;

import static com.lormerel.closet.TestImages.cell;
import static com.lormerel.closet.lookbookfragment.LookKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;
import com.lormerel.closet.database.CombineLookChildItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.LookParams;
import com.lormerel.closet.database.TagLookChildItem;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Jobs 4 and 5: a collage look built from closet items, and re-edited in place. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageLookTest extends AppTestCase {

    @Test
    public void buildsCollageFromClosetItemsThenDetailsThenStoredLook() {
        MainActivity main = main();
        // The shirt is 100 by 200 pixels and summer-only and the boot is winter-only, so a summer
        // filter leaves just the shirt.
        ClosetItem shirt = addItem("Acme", "season_summer", 100, 200);
        addItem("Boot", "season_winter", 100, 100);
        lookBook(main).getView().findViewById(R.id.add_collage_look).performClick();
        AddLookBookActivity add = start(AddLookBookActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView grid = add.findViewById(R.id.add_look_book_recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());

        add.findViewById(R.id.add_look_book_refine_button).performClick();
        Intent refine = shadowOf(add).getNextStartedActivityForResult().intent;
        // The refine screen is answered directly: its params come back under the same extra with
        // summer added.
        ClosetParams params = new ClosetParams(refine.getStringExtra("CLOSET_PARAMS"));
        params.season.add("season_summer");
        shadowOf(add).receiveResult(refine, Activity.RESULT_OK, new Intent().putExtra("CLOSET_PARAMS", params.toString()));
        assertEquals(1, grid.getAdapter().getItemCount());
        cell(grid, 0).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.collage_top_tab_layout).getVisibility());

        LookBookImageView canvas = add.findViewById(R.id.collage_image_view);
        float w = add.getResources().getDisplayMetrics().widthPixels;
        // The new item is expected at the canvas centre, so dragging from there by (10, 20) moves
        // it; the final asserts look for that offset.
        drag(canvas, w / 2, w / 2, w / 2 + 10, w / 2 + 20);
        add.findViewById(R.id.clone_button).performClick();
        // Clone adds a second item view and remove then drops one, leaving the dragged shirt.
        assertEquals(2, canvas.itemViews.size());
        add.findViewById(R.id.remove_button).performClick();
        assertEquals(1, canvas.itemViews.size());
        // A touch and release at the moved centre, with no movement, picks that item before the
        // flip.
        drag(canvas, w / 2 + 10, w / 2 + 20, w / 2 + 10, w / 2 + 20);
        add.findViewById(R.id.flip_button).performClick();
        // the handle sits at the item's bottom-right corner; turning it a quarter about the
        // centre and moving it out by half rotates the item 90° and scales it by 1.5
        float[] c = centre(canvas.itemViews.get(0));
        // A point in the bitmap's own pixels, (0, 200) of the 100 by 200 shirt, which is then
        // mapped through the current matrix into the canvas.
        float[] corner = {0, 200};
        canvas.itemViews.get(0).matrix.mapPoints(corner);
        canvas.draw(new Canvas(Bitmap.createBitmap((int) w, (int) w, Bitmap.Config.ARGB_8888)));
        // The target is the handle's offset from the centre, turned a quarter and stretched 1.5
        // times. An offset of (50, 100) becomes (-150, 75), whose length 167.7 is 1.5 times 111.8.
        drag(canvas, corner[0], corner[1], c[0] - 1.5f * (corner[1] - c[1]), c[1] + 1.5f * (corner[0] - c[0]));

        shadowOf(add).clickMenuItem(R.id.add_look_book_finish);
        idle();
        // Finishing sends the editor to the details screen. The look asserted below is the one
        // stored after that screen answers with the note Friday.
        Intent details = saveDetails(add, "Friday");
        assertEquals(EditLookActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(add.isFinishing());

        List<LookItem> looks = LookItem.filterItems(new LookParams());
        assertEquals(1, looks.size());
        LookItem look = looks.get(0);
        assertEquals(LookItem.COMBINE_TYPE, look.type);
        assertEquals("Friday", look.note);
        // Only the shirt's id is listed, because the clone was removed before saving.
        assertEquals(new Gson().toJson(Arrays.asList(shirt.closetId)), look.itemIDs);
        assertTrue(stored(look.imagepath));
        // The image handed to the details screen under IMAGE_PATH no longer exists once the look
        // is saved.
        assertFalse(new File(details.getStringExtra("IMAGE_PATH")).exists());
        CombineLookChildItem child = look.getCombineChildItems().values().iterator().next();
        assertEquals(-1, child.scaleX);
        assertEquals(90, Math.abs(child.rotate), 1);
        // 0.375 is 1.5 times 0.25: the handle drag's scale applied to the width the shirt started
        // with.
        assertEquals(0.375, child.width, 0.01);
        // Rebuilding the matrix from the stored child for a 100 by 200 bitmap must put the centre
        // back where the drag left it, within 1.5 pixels.
        float[] saved = centre(child.toMatrix(add, 100, 200), 100, 200);
        assertEquals(w / 2 + 10, saved[0], 1.5);
        assertEquals(w / 2 + 20, saved[1], 1.5);
    }

    @Test
    public void reEditsStoredCollageInPlaceKeepingFlipAndTurn() {
        main();
        ClosetItem shirt = addItem("Acme", "", 100, 200);
        // A child turned 120 degrees and flipped (scaleX -1), keyed by the closet id with #0
        // appended.
        CombineLookChildItem child = new CombineLookChildItem();
        child.closetId = shirt.closetId;
        child.closetItemID = shirt.closetId + "#0";
        child.left = 0.3;
        child.top = 0.2;
        child.width = 0.25;
        child.height = 0.5;
        child.rotate = 120;
        child.scaleX = -1;
        HashMap<String, CombineLookChildItem> map = new HashMap<>();
        map.put(child.closetItemID, child);
        LookItem look = addLook(LookItem.COMBINE_TYPE, "", "", 1000, new Gson().toJson(map), shirt.closetId);

        SimpleLookViewPagerActivity view = pager(0, look.lookId);
        shadowOf(view).clickMenuItem(R.id.simple_look_action_create);
        AddLookBookActivity add = start(AddLookBookActivity.class, shadowOf(view).getNextStartedActivity());
        LookBookImageView canvas = add.findViewById(R.id.collage_image_view);
        Matrix loaded = canvas.itemViews.get(0).matrix;
        // Loading the stored look rebuilds exactly the matrix that toMatrix gives for the shirt's
        // 100 by 200 bitmap.
        assertEquals(child.toMatrix(add, 100, 200), loaded);
        float[] c = centre(canvas.itemViews.get(0));
        drag(canvas, c[0], c[1], c[0] + 15, c[1]);

        shadowOf(add).clickMenuItem(R.id.add_look_book_finish);
        idle();
        // Re-editing saves without opening the details screen, then closes the editor.
        assertNull(shadowOf(add).getNextStartedActivity());
        assertTrue(add.isFinishing());
        LookItem saved = LookItem.getItemById(look.lookId);
        assertNotEquals(look.imagepath, saved.imagepath);
        assertFalse(stored(look.imagepath));
        assertTrue(stored(saved.imagepath));
        CombineLookChildItem again = saved.getCombineChildItems().values().iterator().next();
        assertEquals(-1, again.scaleX);
        assertEquals(120, again.rotate, 0);
        assertEquals(0.25, again.width, 1e-4);
        // Only left moves, by the 15-pixel drag divided by the screen width: on a 1080-pixel
        // screen that is 0.3 + 0.0139.
        assertEquals(0.3 + 15 / (double) add.getResources().getDisplayMetrics().widthPixels, again.left, 1e-4);
        assertEquals(0.2, again.top, 1e-4);
    }

    /** A turned, flipped item keeps its centre in the social collage's tags and in the pager's tags. */
    @Test
    public void tagCentresFollowTurnedAndFlippedItems() {
        startStore();
        ClosetItem shirt = addItem("Acme", "", 100, 200);
        AddLookBookActivity add = start(AddLookBookActivity.class,
                new Intent(context(), AddLookBookActivity.class).putExtra("CLOSET_ID", shirt.closetId));
        CollageLookView collage = add.findViewById(R.id.add_look_book_image_view);
        LookBookImageView.ItemView item = ((LookBookImageView) add.findViewById(R.id.collage_image_view)).itemViews.get(0);
        // The matrix is moved and turned directly, with no touches. The turn is about the item's
        // centre, so c still marks that centre.
        item.matrix.postTranslate(-30, 10);
        float[] c = centre(item);
        item.matrix.postRotate(120, c[0], c[1]);
        add.findViewById(R.id.flip_button).performClick();
        float w = add.getResources().getDisplayMetrics().widthPixels;

        TagLookChildItem tag = collage.getCollageLookItemList().get(0);
        // Both tag coordinates are the centre divided by the screen width, top included.
        assertEquals(c[0] / w, tag.left, 1e-3);
        assertEquals(c[1] / w, tag.top, 1e-3);
        LookItem look = new LookItem();
        look.type = LookItem.COMBINE_TYPE;
        // An unstored look whose items are the collage's child map as JSON, read back the way the
        // pager reads tags.
        look.items = new Gson().toJson(collage.getCombineChildItemMap());
        TagModel model = SimpleLookFragment.extractTagModelFromLookItem(add, look).get(0);
        assertEquals(c[0] / w, model.getX(), 1e-3);
        assertEquals(c[1] / w, model.getY(), 1e-3);
        assertEquals("Acme", model.getName());
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0 and meta state is 0; recycling after dispatch
        // returns the event to the pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static float[] centre(LookBookImageView.ItemView item) {
        return centre(item.matrix, item.image.getWidth(), item.image.getHeight());
    }

    static float[] centre(Matrix matrix, int w, int h) {
        // The bitmap's middle in its own pixels, (50, 100) for a 100 by 200 shirt, before mapping.
        float[] c = {w / 2f, h / 2f};
        matrix.mapPoints(c);
        return c;
    }
}
