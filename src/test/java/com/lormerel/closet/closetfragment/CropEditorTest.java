/*
 * Drives the cut-out editor with tab clicks, menu items and synthetic touch events, then reads
 * pixels of the editor's current bitmap to check each tool. open() must run first, because it sets
 * editor and view and every other helper reads them. Strokes are given in image pixels and mapped
 * through the view's image matrix, so they land on the same pixels whatever scale or offset the
 * view chose. The saved result is checked by decoding the file named in the intent the editor
 * starts next, or in the result it returns.
 */
package com.lormerel.closet.closetfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.database.ClosetItem;

import org.junit.Test;

import java.io.File;

public class CropEditorTest extends ClosetTests {

    private CropImageActivity editor;
    private CropImageView view;

    private void open(String path, Intent extras) {
        // The store and image folder must exist before the editor opens, as MainActivity would
        // have set them up.
        startApp();
        editor = crop(new Intent(context(), CropImageActivity.class).putExtras(extras)
                .putExtra("IMAGE_PATH", "file://" + path));
        view = editor.findViewById(R.id.crop_image_view);
    }

    private Bitmap bitmap() {
        return view.getCurrentBitmap();
    }

    private void tab(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(editor).clickMenuItem(id);
        idle();
    }

    /** A one-finger stroke through the given image pixels (x, y pairs), in screen coordinates. */
    private void stroke(float... imagePoints) {
        // mapPoints rewrites the array in place, so the caller's image coordinates are copied
        // before they become screen coordinates.
        float[] p = imagePoints.clone();
        view.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < p.length; i += 2) {
            // The first pair is DOWN, the last pair UP and the rest MOVE; with three points, i=0
            // is DOWN, i=2 MOVE and i=4 UP. A single point gives only a DOWN, because the i == 0
            // test comes first; the tap test uses this.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == p.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event time t + i rises with each point, so the moves form one ordered gesture;
            // metaState is 0.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, p[i], p[i + 1], 0));
        }
        idle();
    }

    private int alpha(int x, int y) {
        // Reads the current bitmap on every call, so the value reflects the latest edit or undo.
        return Color.alpha(bitmap().getPixel(x, y));
    }

    @Test
    public void toolsEditTheImageWithUndoAndRedo() {
        open(cacheImage("shirt.png", 200, 100), new Intent());
        assertEquals(200, bitmap().getWidth());

        // Rotation swaps the sides of the 200 x 100 image, so the width becomes 100.
        tab(R.id.rotate_button);
        assertEquals(100, bitmap().getWidth());
        menu(R.id.crop_action_undo);
        assertEquals(200, bitmap().getWidth());
        menu(R.id.crop_action_redo);
        // Redo applies the rotation again, so the height is now 200; the undo that follows
        // restores 200 x 100, and the later pixel coordinates rely on that.
        assertEquals(200, bitmap().getHeight());
        menu(R.id.crop_action_undo);

        tab(R.id.zoom_button);
        float before = value(Matrix.MTRANS_X);
        // In zoom mode a one-finger drag 20 image pixels to the right must raise the matrix's x
        // translation.
        stroke(100, 50, 110, 50, 120, 50);
        assertTrue(value(Matrix.MTRANS_X) > before);
        float scale = value(Matrix.MSCALE_X);
        // The fingers spread from 40 to 100 px, a ratio of 100 / 40 = 2.5, which is the expected
        // scale factor.
        pinch(40, 100);
        assertEquals(2.5 * scale, value(Matrix.MSCALE_X), 0.01);
        tab(R.id.zoom_button);

        tab(R.id.crop_button);
        // Lasso around the rectangle (20,20)–(120,80): (10,10) lies outside and turns transparent,
        // while (70,50) lies inside and stays opaque.
        stroke(20, 20, 120, 20, 120, 80, 20, 80);
        assertEquals(0, alpha(10, 10));
        assertEquals(255, alpha(70, 50));

        tab(R.id.erase_button);
        // The erase stroke runs along y = 50 from x = 30 to 110. It clears (70,50) but leaves
        // (70,25), 25 px above the line.
        stroke(30, 50, 70, 50, 110, 50);
        assertEquals(0, alpha(70, 50));
        assertEquals(255, alpha(70, 25));

        tab(R.id.erase_button);
        SeekBar shade = editor.findViewById(R.id.crop_seek_bar);
        // The listener is called directly instead of dragging the bar; progress 0 followed by
        // stop-tracking must give a white view background.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(shade).getOnSeekBarChangeListener();
        listener.onProgressChanged(shade, 0, true);
        listener.onStopTrackingTouch(shade);
        assertEquals(Color.WHITE, ((ColorDrawable) view.getBackground()).getColor());

        menu(R.id.crop_finish);
        Intent form = next(editor);
        Bitmap saved = BitmapFactory.decodeFile(form.getStringExtra("IMAGE_PATH"));
        // trimmed to the lassoed part, with the erased stroke transparent
        assertEquals(100, saved.getWidth(), 3);
        assertEquals(60, saved.getHeight(), 3);
        assertEquals(0, Color.alpha(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)));
    }

    private float value(int index) {
        // Fills the nine entries of the 3 x 3 image matrix and returns the one at a Matrix index
        // such as MTRANS_X.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[index];
    }

    /** Two fingers at the view's centre, spread from gap to gap2 pixels apart. */
    private void pinch(float gap, float gap2) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone at the left position, as a real pinch would begin.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - gap / 2, cy, 0));
        // The pointer index 1 is shifted into the action, so this event reports the second finger
        // landing.
        view.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, gap));
        view.dispatchTouchEvent(two(t, MotionEvent.ACTION_MOVE, cx, cy, gap2));
        // Lifting pointer 1 ends the pinch at the wider gap, so the scale set by the move is kept.
        view.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, gap2));
        idle();
    }

    private static MotionEvent two(long t, int action, float cx, float cy, float gap) {
        // Builds a two-pointer event with pointer ids 0 and 1, placed gap / 2 left and right of
        // the centre on the same row; precision is 1 and metaState, buttonState and flags are 0.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = cx + (i == 0 ? -gap / 2 : gap / 2);
            coords[i].y = cy;
        }
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void tapEraseAndAutoCropClearTheBackground() {
        // A 120 x 120 white photo with a blue block at x 35–84, y 30–89; it is saved as PNG so its
        // colours are kept exactly.
        Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        for (int x = 35; x < 85; x++) for (int y = 30; y < 90; y++) photo.setPixel(x, y, Color.rgb(20, 40, 160));
        String path = new File(context().getCacheDir(), "photo.png").getPath();
        Constants.saveBitmapToFile(context(), photo, path, Bitmap.CompressFormat.PNG);
        open(path, new Intent());

        tab(R.id.tap_button);
        // A single tap at (5,5) clears the white area joined to it, including the far corner
        // (110,110), but not the blue block.
        stroke(5, 5);
        assertEquals(0, alpha(5, 5));
        assertEquals(0, alpha(110, 110));
        assertEquals(255, alpha(60, 60));
        menu(R.id.crop_action_undo);
        assertEquals(255, alpha(5, 5));

        tab(R.id.auto_crop_button);
        // Auto-crop needs no touch: after the undo it clears the same white background by itself.
        assertEquals(0, alpha(5, 5));
        assertEquals(255, alpha(60, 60));
    }

    @Test
    public void finishReplacesAnItemImageOrReturnsToTheCollage() {
        startApp();
        ClosetItem item = addItem("i1", "category_tops", "color_red", "season_summer", "status_available", 0);
        // Kept so the test can check that replacing the image removes the item's old file.
        File old = new File(Constants.getImageAbsolutePath(context(), item.imagepath));
        // as the item pager's crop action starts it
        editor = crop(new Intent(context(), CropImageActivity.class)
                .putExtra("IMAGE_PATH", Constants.getImageUri(context(), item.imagepath)).putExtra("CLOSET_ID", "i1"));
        menu(R.id.crop_finish);
        // Finishing saves under a new name and points the item at it. No tool was used, so the new
        // file keeps the 40 px width of the original.
        String newPath = ClosetItem.getItemById("i1").imagepath;
        assertNotEquals(item.imagepath, newPath);
        assertFalse(old.exists());
        assertEquals(40, BitmapFactory.decodeFile(Constants.getImageAbsolutePath(context(), newPath)).getWidth());
        assertTrue(editor.isFinishing());

        // as LookBookImageView.cutCurrentItem starts it
        editor = crop(new Intent(context(), CropImageActivity.class)
                .putExtra("IMAGE_PATH", Constants.getImageUri(context(), newPath)).putExtra("FROM_COLLAGE", true));
        menu(R.id.crop_finish);
        // With FROM_COLLAGE the editor returns RESULT_OK, and the result's IMAGE_PATH names a file
        // that exists.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(new File(shadowOf(editor).getResultIntent().getStringExtra("IMAGE_PATH")).exists());
    }
}
