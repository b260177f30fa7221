/*
 * Hosts an editable photo view used to cut a garment out of its background by hand-drawn erasing,
 * lasso cropping, tap-to-erase flood fills, 90-degree rotation and an OpenCV grabCut auto-crop,
 * with pinch and drag zoom for precise work. loadImage must run first, once the view has its size,
 * because it sets up the paints, the first history entry and the baseline matrix that later steps
 * rely on. Every edit builds a new bitmap from curBitmap and passes it to addNewBitMap, which
 * keeps the records and rotations lists in step for undo and redo. Touch handling converts screen
 * strokes to bitmap pixels by inverting the current image matrix.
 */
package com.lormerel.closet.closetfragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.WorkerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.lormerel.closet.R;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CropImageView extends ImageView {

    /**
     * Upper bound in pixels for each side of the loaded image; the view's own size can lower it
     * further.
     */
    public static final int maxImageLoadSize = 1024;

    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * The first bitmap after downscaling, with no edits applied; autoCropImage re-rotates it so
     * grabCut can work on unerased pixels.
     */
    private Bitmap rawBitmap;
    private Bitmap curBitmap;

    private Path path;
    private Paint erasePaint;
    private Paint cropPaint;
    private MODE curMode;

    /**
     * Parallel history lists: entry i of records is an image state and entry i of rotations is the
     * total rotation in degrees it had, so a state can be matched back to rawBitmap.
     */
    private List<Bitmap> records = new ArrayList<>();
    private List<Integer> rotations = new ArrayList<>();
    /**
     * Grows by 90 on each rotateImage and never wraps; Matrix.postRotate accepts any multiple of
     * 90.
     */
    private int curRotation = 0;
    /**
     * Image matrix captured right after loading, whose X scale is the reference for the zoom
     * limits in checkZoomLimit.
     */
    private Matrix rawMatrix = new Matrix();

    /**
     * Position of the shown state in records; maxIndex is the newest state that redo can reach.
     */
    private int currentIndex = 0;
    private int maxIndex = 0;

    private int minEraserSize = 10;
    private int maxEraserSize = 110;
    private double eraserSizePercentage = 0.5;
    private int maxTapEraseStrength = 60;
    private double tapEraseStrengthPercentage = 0.5;

    /**
     * zoomMatrix is the matrix being built during a gesture; savedZoomMatrix holds its state at
     * gesture start so each move is applied to that start point rather than stacking up.
     */
    Matrix zoomMatrix = new Matrix();
    Matrix savedZoomMatrix = new Matrix();

    ZOOM_MODE zoomMode = ZOOM_MODE.NONE;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldDist = 1f;

    float MAX_ZOOM = 3;
    float MIN_ZOOM = 0.5f;

    public enum MODE {
        ERASE, CROP, TAP, ZOOM
    }

    public enum ZOOM_MODE {
        NONE, DRAG, ZOOM
    }

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reads the view size first, so the call has to come after layout; a view of width or height 0
     * leads to a division by zero ratio and, through the catch, a toast and the activity closing.
     */
    public void loadImage(String url) {
        viewWidth = getWidth();
        viewHeight = getHeight();

        initPaint();

        try {
            Uri fileUri = Uri.parse(url);
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), fileUri);
            // Example: a 3000x2000 photo in a 1080x1920 view gives a 1024x1024 target, ratios 2.93
            // and 1.95, so the larger ratio 2.93 is used and the result is 1024x682 with its
            // aspect ratio kept.
            int targetSizeX = Math.min(maxImageLoadSize, viewWidth);
            int targetSizeY = Math.min(maxImageLoadSize, viewHeight);

            if ((bitmap.getWidth() > targetSizeX) || (bitmap.getHeight() > targetSizeY)) {
                double widthRatio = (double) bitmap.getWidth() / (double) targetSizeX;
                double heightRatio = (double) bitmap.getHeight() / (double) targetSizeY;
                double ratio = Math.max(widthRatio, heightRatio);

                int scaleToX = (int) ((double) bitmap.getWidth() / ratio);
                int scaleToY = (int) ((double) bitmap.getHeight() / ratio);

                bitmap = Bitmap.createScaledBitmap(bitmap, scaleToX, scaleToY, false);
            }

            records.add(bitmap);
            rotations.add(curRotation);
            rawBitmap = bitmap;
            curBitmap = bitmap;
            setImageBitmap(bitmap);

            // A copy is stored so later calls to setImageMatrix during zooming do not change this
            // baseline.
            rawMatrix = new Matrix(getImageMatrix());
        } catch (Exception e) {
            // Any failure in decoding or scaling shows a message and closes the host activity, so
            // the view is never left with no bitmap.
            Toast.makeText(getContext(), getContext().getString(R.string.image_load_failed), Toast.LENGTH_SHORT).show();
            ((CropImageActivity) getContext()).finish();
        }
    }

    private int getErasePaintStrokeWidth() {
        // The percentage scales the sum of the min and max sizes, so 0.5 gives round(0.5 * 120) =
        // 60 pixels on screen.
        return (int) Math.round(eraserSizePercentage * (minEraserSize + maxEraserSize));
    }

    public void setEraserSizePercentage(double percentage) {
        eraserSizePercentage = percentage;
        // erasePaint is made in initPaint, so this needs loadImage to have run first.
        erasePaint.setStrokeWidth(getErasePaintStrokeWidth());
    }

    private int getTapEraseStrength() {
        // With the default 0.5 this is round(0.5 * 60) = 30, used as the per-channel colour
        // tolerance of the flood fill.
        return (int) Math.round(tapEraseStrengthPercentage * maxTapEraseStrength);
    }

    public void setTapEraseStrengthPercentage(double percentage) {
        tapEraseStrengthPercentage = percentage;
    }

    /**
     * Besides the paints this makes a new empty path; a stroke has to begin with ACTION_DOWN so
     * the path gets a moveTo.
     */
    private void initPaint() {
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        path = new Path();
        erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The on-screen stroke is only a preview; the real erase happens in eraseBitMap with a
        // CLEAR copy of this paint.
        erasePaint.setAlpha(0);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setColor(0xff000000);
        erasePaint.setStrokeWidth(getErasePaintStrokeWidth());

        cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cropPaint.setStyle(Paint.Style.STROKE);
        cropPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        cropPaint.setStrokeWidth(5);
        cropPaint.setColor(0xffff0000);
    }

    public void setErasePaintColor(int color) {
        erasePaint.setColor(color);
    }

    /**
     * Puts the new state just after the current one and makes it the newest, dropping any redo
     * states. Example: three states shown at index 0 after two undos; adding one inserts at index
     * 1, the list grows to four, and it is cut back to the first two.
     */
    public void addNewBitMap(Bitmap bitmap) {
        currentIndex += 1;
        maxIndex = currentIndex;
        curBitmap = bitmap;
        records.add(currentIndex, bitmap);
        rotations.add(currentIndex, curRotation);
        if (records.size() > (maxIndex + 1)) {
            records = new ArrayList<>(records.subList(0, maxIndex + 1));
            rotations = new ArrayList<>(rotations.subList(0, maxIndex + 1));
        }
        // The activity is told the new index range so it can tint the undo and redo buttons.
        setImageBitmap(bitmap);
        ((CropImageActivity) getContext()).changeRedoUndoButtonTint(currentIndex, maxIndex);
    }

    public Bitmap getCurrentBitmap() {
        return curBitmap;
    }

    /**
     * States stay in records, so redo can reach them again until a new edit cuts them off.
     */
    public void undo() {
        if (currentIndex > 0) {
            currentIndex -= 1;
            curBitmap = records.get(currentIndex);
            setImageBitmap(curBitmap);
            ((CropImageActivity) getContext()).changeRedoUndoButtonTint(currentIndex, maxIndex);
        }
    }

    public void redo() {
        if (currentIndex < maxIndex) {
            currentIndex += 1;
            curBitmap = records.get(currentIndex);
            setImageBitmap(curBitmap);
            ((CropImageActivity) getContext()).changeRedoUndoButtonTint(currentIndex, maxIndex);
        }
    }

    public MODE getMode() {
        return curMode;
    }

    public void setMode(MODE mode) {
        curMode = mode;
        // Matrix scaling lets setImageMatrix pan and zoom freely; other modes keep whatever scale
        // type is set until resetScaleType.
        if (curMode == MODE.ZOOM) {
            setScaleType(ScaleType.MATRIX);
        }
    }

    public void clearSetting() {
        curMode = null;
    }

    /**
     * The rotated copy becomes a new history entry, and curRotation is logged with it so
     * autoCropImage can rotate rawBitmap the same way.
     */
    public void rotateImage() {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        this.curRotation += 90;
        addNewBitMap(Bitmap.createBitmap(curBitmap, 0, 0, curBitmap.getWidth(), curBitmap.getHeight(), matrix, true));
    }

    /**
     * Reads one of the nine entries of a Matrix, picked by an index constant such as
     * Matrix.MSCALE_X.
     */
    private float getMatrixValue(Matrix matrix, int index) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[index];
    }

    /**
     * Works on a copy of curBitmap so the previous state in records is left as it is.
     */
    private void eraseBitMap() {
        Bitmap maskedBitmap = Bitmap.createBitmap(curBitmap.getWidth(), curBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(maskedBitmap);
        tempCanvas.drawBitmap(curBitmap, 0, 0, null);
        Matrix inverse = new Matrix();
        // The path was recorded in view coordinates; mapping it through the inverse image matrix
        // puts it in bitmap pixels.
        getImageMatrix().invert(inverse);
        path.transform(inverse);
        Paint maskedPaint = new Paint(erasePaint);
        maskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The stroke width is in screen pixels too, so it is scaled by the inverse X scale; a 60
        // pixel stroke on an image shown at 2x clears a 30 pixel band in the bitmap.
        maskedPaint.setStrokeWidth(maskedPaint.getStrokeWidth() * getMatrixValue(inverse, Matrix.MSCALE_X));

        tempCanvas.drawPath(path, maskedPaint);
        addNewBitMap(maskedBitmap);
    }

    private void cropBitMap() {
        // Closes the lasso back to where the touch began so the fill has a closed outline.
        path.lineTo(startPoint.x, startPoint.y);

        Bitmap maskBitmap = Bitmap.createBitmap(curBitmap.getWidth(), curBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas1 = new Canvas(maskBitmap);
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);

        path.transform(inverse);

        Paint maskedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskedPaint.setStyle(Paint.Style.FILL);
        maskedPaint.setColor(0xffff0000);

        // Draws a solid fill of the lasso in bitmap pixels; only its alpha matters to the next
        // step.
        tempCanvas1.drawPath(path, maskedPaint);

        Bitmap resultBitmap = Bitmap.createBitmap(curBitmap.getWidth(), curBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas2 = new Canvas(resultBitmap);
        tempCanvas2.drawBitmap(curBitmap, 0, 0, null);

        // DST_IN keeps the destination only where the source has alpha, so pixels outside the
        // lasso become transparent and those inside keep their colour.
        maskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        tempCanvas2.drawBitmap(maskBitmap, 0, 0, maskedPaint);

        addNewBitMap(resultBitmap);
    }

    /**
     * Erases the area of similar colour around a tapped screen point and records the result as a
     * new state.
     */
    private void tapEraseBitMap(int x, int y) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);

        float[] matrixPoints = new float[] {x, y};
        inverse.mapPoints(matrixPoints);

        int xInt = (int) matrixPoints[0];
        int yInt = (int) matrixPoints[1];

        // Taps that map outside the bitmap, such as on the letterboxed area around a fit-centred
        // image, are ignored.
        if (xInt < 0 || xInt >= curBitmap.getWidth()|| yInt < 0 || yInt >= curBitmap.getHeight()) {
            return;
        }

        // tapped at a transparent point
        if (Color.alpha(curBitmap.getPixel(xInt, yInt)) == 0) {
            return;
        }

        Mat originalImageMat = new Mat();
        Utils.bitmapToMat(curBitmap, originalImageMat, true);
        List<Mat> channels = new ArrayList<>(4);
        Core.split(originalImageMat,channels);

        Mat colorPlanes = new Mat();
        // Flood fill runs on the three colour channels alone so the alpha plane has no effect on
        // which pixels match.
        Core.merge(channels.subList(0, 3), colorPlanes);

        // OpenCV's floodFill needs a mask two pixels wider and taller than the image, with a
        // one-pixel border all round.
        Mat mask = new Mat(originalImageMat.height() + 2, originalImageMat.width() + 2, CvType.CV_8UC1, new Scalar(0));

        Point seedPoint = new Point(xInt, yInt);
        // With FLOODFILL_MASK_ONLY the image is left as is, so this fill colour is never written.
        Scalar fillValue = new Scalar(155, 255, 55);

        int threshold = getTapEraseStrength();
        Rect floodFillRect = new Rect();
        // 8-connected, fixed range, fill only the mask with 255
        Imgproc.floodFill(colorPlanes, mask, seedPoint, fillValue, floodFillRect,
                new Scalar(threshold, threshold, threshold), new Scalar(threshold, threshold, threshold),
                8 | Imgproc.FLOODFILL_FIXED_RANGE | Imgproc.FLOODFILL_MASK_ONLY | (255 << 8));

        // Crop the mask
        mask = mask.submat(1, mask.height() - 1, 1, mask.width() - 1);

        // Invert the mask
        Core.bitwise_not(mask, mask);

        // Create a Mat for the result bitmap
        Mat resultBitmap = new Mat(originalImageMat.size(), CvType.CV_8UC4, new Scalar(255, 255, 255, 0));
        // Only pixels whose mask is nonzero are copied; the flooded area, now 0, keeps the
        // transparent background of resultBitmap.
        originalImageMat.copyTo(resultBitmap, mask);

        // create new bitmap to display
        Bitmap bitmap = Bitmap.createBitmap(resultBitmap.cols(), resultBitmap.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resultBitmap, bitmap, true);

        addNewBitMap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws the stroke or lasso in progress over the image; ZOOM and TAP draw nothing extra.
        if (curMode == MODE.ERASE) {
            canvas.drawPath(path, erasePaint);
        } else if (curMode == MODE.CROP) {
            canvas.drawPath(path, cropPaint);
        }
    }

    /**
     * Distance between the first two pointers, used to measure pinch scale; only called while at
     * least two pointers are down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Centre of the first two pointers, used as the fixed point of pinch scaling.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (curMode == MODE.ERASE) {
            // Returning false for other actions tells the system the event was not handled, and
            // invalidate is skipped for it.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    // The edit is made from the finished path, then the path is cleared so the
                    // next stroke starts fresh and the preview disappears.
                    eraseBitMap();
                    path.reset();
                    break;
                default:
                    return false;
            }
            invalidate();
        } else if (curMode == MODE.CROP) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    // Saved so cropBitMap can close the outline back to this point.
                    startPoint = new PointF(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    cropBitMap();
                    path.reset();
                    break;
                default:
                    return false;
            }
            invalidate();
        } else if (curMode == MODE.TAP) {
            switch (event.getAction()) {
                // Only the first touch of a tap does anything; moves and lifts are not handled.
                case MotionEvent.ACTION_DOWN:
                    break;
                default:
                    return false;
            }
            // initDebug loads the OpenCV native libraries; if that fails the tap has no effect.
            if (OpenCVLoader.initDebug()) {
                tapEraseBitMap(x, y);
            }
            invalidate();
        } else if (curMode == MODE.ZOOM) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Starts from the matrix in use now, so a new gesture continues from the last
                    // pan or zoom.
                    zoomMatrix.set(getImageMatrix());
                    savedZoomMatrix.set(zoomMatrix);
                    startPoint.set(x, y);
                    zoomMode = ZOOM_MODE.DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Pinches with fingers closer than 10 pixels are ignored, as a tiny start
                    // distance would make newDist / oldDist jump.
                    if (oldDist > 10f) {
                        savedZoomMatrix.set(zoomMatrix);
                        midPoint(midPoint, event);
                        zoomMode = ZOOM_MODE.ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    zoomMode = ZOOM_MODE.NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (zoomMode == ZOOM_MODE.DRAG) {
                        // Each move resets to the matrix saved at gesture start and applies the
                        // total offset from startPoint, so steps do not stack up.
                        zoomMatrix.set(savedZoomMatrix);
                        float transX = x - startPoint.x;
                        float transY = y - startPoint.y;
                        checkDragLimit(zoomMatrix, transX, transY);
                    }
                    else if (zoomMode == ZOOM_MODE.ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            zoomMatrix.set(savedZoomMatrix);
                            float scale = (newDist / oldDist);
                            checkZoomLimit(zoomMatrix, scale, midPoint);
                        }
                    }
                    break;
            }
            // Applied on every event in this mode, including ones that leave zoomMatrix unchanged.
            setImageMatrix(zoomMatrix);
            invalidate();
        }
        return true;
    }

    /**
     * Moves the matrix by the given offset but first trims it so at least min(half the view, the
     * scaled image size) of the image stays inside the view on each axis.
     */
    public void checkDragLimit(Matrix matrix, float deltaX, float deltaY) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);

        float curTransX = matrixValues[Matrix.MTRANS_X];
        float curTransY = matrixValues[Matrix.MTRANS_Y];
        float curScaleX = matrixValues[Matrix.MSCALE_X];
        float curScaleY = matrixValues[Matrix.MSCALE_Y];

        float curScaledWidth = curScaleX * curBitmap.getWidth();
        float curScaledHeight = curScaleY * curBitmap.getHeight();

        float diff = 0.5f;
        // Example: view 1000 wide, image shown 800 wide, so the limit is 500; at translation 0 a
        // drag of -400 would leave 400 visible, so it is cut to -300, leaving the right edge at
        // 500.
        float minWidthLimit = Math.min(viewWidth * diff, curScaledWidth);
        float minHeightLimit = Math.min(viewHeight * diff, curScaledHeight);

        // Compute deltaX if the image goes off screen...
        if (((curTransX + deltaX) + curScaledWidth) < minWidthLimit) {
            deltaX = minWidthLimit - curTransX - curScaledWidth;
        }
        else if (curTransX + deltaX + minWidthLimit > viewWidth) {
            // Same example from the other side: a drag of +700 would push the left edge past 500,
            // so it is cut to +500.
            deltaX = viewWidth - minWidthLimit - curTransX;
        }

        // Compute deltaY if the image goes off screen...
        if (((curTransY + deltaY) + curScaledHeight) < minHeightLimit) {
            deltaY = minHeightLimit - curTransY - curScaledHeight;
        }
        else if (curTransY + deltaY + minHeightLimit > viewHeight) {
            deltaY = viewHeight - minHeightLimit - curTransY;
        }

        // Finally actually translate the matrix...
        matrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Scales about zoomPoint while keeping the total X scale between MIN_ZOOM and MAX_ZOOM times
     * the baseline scale in rawMatrix; X scale stands in for Y as scaling is always uniform.
     */
    public void checkZoomLimit(Matrix matrix, float scaleFactor, PointF zoomPoint) {
        float curScaleFactor = getMatrixValue(matrix, Matrix.MSCALE_X);
        float rawScaleFactor = getMatrixValue(rawMatrix, Matrix.MSCALE_X);

        float finalScaleFactor = scaleFactor * curScaleFactor;
        if (finalScaleFactor > (MAX_ZOOM * rawScaleFactor)) {
            // Example: baseline 1.0, current 2.5, requested 1.6 would give 4.0, so the factor
            // becomes 3.0 / 2.5 = 1.2.
            scaleFactor = (MAX_ZOOM * rawScaleFactor) / curScaleFactor;
        }
        else if (finalScaleFactor < (MIN_ZOOM * rawScaleFactor)) {
            scaleFactor = (MIN_ZOOM * rawScaleFactor) / curScaleFactor;
        }

        matrix.postScale(scaleFactor, scaleFactor, zoomPoint.x, zoomPoint.y);
    }

    public void resetScaleType() {
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Runs grabCut, which can take a long time, and returns the result without putting it in
     * history; the caller chooses whether to add it.
     */
    @WorkerThread
    public Bitmap autoCropImage() {

        Mat originalImageMat = new Mat();
        Utils.bitmapToMat(curBitmap, originalImageMat, true);

        Mat sourceImageMask = new Mat(originalImageMat.size(), CvType.CV_8UC1);

        // Object bounding rectangle
        Point rectTopLeftPoint = new Point(1, 1);
        // The object rectangle leaves a one-pixel border so grabCut has a margin it may treat as
        // background.
        Point rectBottomRightPoint = new Point(originalImageMat.cols() - 2, originalImageMat.rows() - 2);
        Rect objRect = new Rect(rectTopLeftPoint, rectBottomRightPoint);

        List<Mat> channels = new ArrayList<>(4);
        Core.split(originalImageMat,channels);
        Mat alpha = channels.get(3);

        // Check if the image has transparent pixels
        boolean hasAlpha = Core.minMaxLoc(alpha).minVal == 0;
        if (hasAlpha) {
            // if alpha channel exists, use it inside the object bounding rectangle as the initial mask
            Mat mask2 = new Mat(originalImageMat.size(), CvType.CV_8UC1, new Scalar(0));
            Mat mask2OpenCvRect = mask2.submat(objRect);
            mask2OpenCvRect.setTo(new Scalar(1));
            mask2OpenCvRect.copyTo(mask2.submat(objRect));

            Core.bitwise_and(alpha, mask2, alpha);
            // Alpha values above 0 become GC_PR_FGD (probably foreground) and the rest 0, which
            // grabCut reads as certain background.
            Imgproc.threshold(alpha, sourceImageMask, 0, Imgproc.GC_PR_FGD, Imgproc.THRESH_BINARY);

            double maxVal = Core.minMaxLoc(sourceImageMask).maxVal;
            boolean hasObject = maxVal != 0;
            if (hasObject) {
                // redo grabCut on the rotated raw image with the initial mask
                Bitmap rawBitmapCopy = Bitmap.createBitmap(rawBitmap);
                int rotation = rotations.get(currentIndex);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Utils.bitmapToMat(Bitmap.createBitmap(rawBitmapCopy, 0, 0, rawBitmapCopy.getWidth(), rawBitmapCopy.getHeight(), matrix, true), originalImageMat, true);

                Imgproc.cvtColor(originalImageMat, originalImageMat, Imgproc.COLOR_BGRA2BGR);
                Imgproc.grabCut(originalImageMat, sourceImageMask, new Rect(), new Mat(), new Mat(), 1, Imgproc.GC_INIT_WITH_MASK);
            }
            else {
                Imgproc.cvtColor(originalImageMat, originalImageMat, Imgproc.COLOR_BGRA2BGR);
            }
        }
        else {
            // remove alpha and run grabCut with the object bounding rectangle
            Imgproc.cvtColor(originalImageMat, originalImageMat, Imgproc.COLOR_BGRA2BGR);
            // For an unedited image grabCut is seeded from the inset rectangle alone, with
            // everything outside it taken as background.
            Imgproc.grabCut(originalImageMat, sourceImageMask, objRect, new Mat(), new Mat(), 1, Imgproc.GC_INIT_WITH_RECT);
        }

        // extract foreground from initial mask from grabCut
        Mat probableFgMask = new Mat(1, 1, CvType.CV_8U, new Scalar(Imgproc.GC_FGD));
        Core.bitwise_and(sourceImageMask, probableFgMask, sourceImageMask);

        // smoothing mask
        Imgproc.blur(sourceImageMask, sourceImageMask, new Size(3, 3));
        Imgproc.erode(sourceImageMask, sourceImageMask, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));

        // Create a Mat for the result bitmap
        Mat resultBitmap = new Mat(originalImageMat.size(), CvType.CV_8UC4, new Scalar(255, 255, 255, 0));

        // Copy the original image to the result Mat with the grabcut mask
        Imgproc.cvtColor(originalImageMat, originalImageMat, Imgproc.COLOR_BGR2BGRA);
        // Masked-out pixels keep the transparent background set when resultBitmap was made.
        originalImageMat.copyTo(resultBitmap, sourceImageMask);

        // create new bitmap to display
        Bitmap bitmap = Bitmap.createBitmap(resultBitmap.cols(), resultBitmap.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resultBitmap, bitmap, true);

        return bitmap;
    }

    /**
     * Crops the current image to the bounding box of its non-transparent pixels and returns it
     * without adding it to history.
     */
    public Bitmap moveToCenter() {
        // get mask
        Mat originalImageMat = new Mat();
        Utils.bitmapToMat(curBitmap, originalImageMat, true);
        List<Mat> channels = new ArrayList<>(4);
        Core.split(originalImageMat,channels);
        Mat mask = channels.get(3);

        // get bounding rectangle of mask
        MatOfPoint points = new MatOfPoint();
        // The alpha channel is the mask, so any pixel with alpha above 0 counts as part of the
        // object.
        Core.findNonZero(mask, points);
        Rect rect = Imgproc.boundingRect(points);

        // crop image based on mask
        Mat submat = new Mat(originalImageMat, rect);

        // return cropped image as bitmap
        if (submat.cols() > 0 && submat.rows() > 0) {
            Bitmap croppedBitmap = Bitmap.createBitmap(submat.cols(), submat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(submat, croppedBitmap, true);

            return croppedBitmap;
        }
        else {
            // When no size remains, a blank transparent bitmap the size of rawBitmap is returned
            // in place of a crop.
            return Bitmap.createBitmap(rawBitmap.getWidth(), rawBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
    }
}
