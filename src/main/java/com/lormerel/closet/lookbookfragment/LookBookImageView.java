/*
 * Composes a collage on a square view from ItemViews, each a bitmap drawn through its own Matrix.
 * List order is drawing order: the last item is on top and, while imageClicked is set, it is the
 * selected one. A touch-down hit-tests items from the top through their inverse matrices and moves
 * the hit item to the end. A drag then translates it, and a drag from the corner handle scales and
 * rotates it about its centre. The edit methods (remove, flip, clone, auto-crop, cut) act on that
 * last item. initialize creates the paints, path, handle rect and icon that onDraw and
 * onTouchEvent use, so it has to run before an item can be selected.
 */
package com.lormerel.closet.lookbookfragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.SquareImageView;
import com.lormerel.closet.closetfragment.CropImageActivity;
import com.lormerel.closet.social.CreateCollageLookActivity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class LookBookImageView extends SquareImageView{
    /**
     * Z-order list: index 0 is drawn first, and the last entry is drawn on top and is the edit
     * target.
     */
    public List<ItemView> itemViews = new ArrayList<>();
    public static class ItemView{
        public String imagePath;
        public Matrix matrix;
        public Bitmap image;
        public String closetId;
        public String productId;
        public String name;
        public boolean flipped = false;
        /**
         * This copy gets its own mutable bitmap and matrix, so a clone can be moved or cropped
         * without changing the source. The strings are shared.
         */
        public ItemView(ItemView another){
            this.closetId = another.closetId;
            this.productId = another.productId;
            this.name = another.name;
            this.image = another.image.copy(another.image.getConfig(), true);
            this.matrix = new Matrix(another.matrix);
            this.imagePath = another.imagePath;
            this.flipped = another.flipped;
        }
        /**
         * Closet items set closetId and product items set productId and name; the other fields
         * stay null.
         */
        public ItemView(String closetId, Bitmap image, Matrix matrix, String imagePath){
            this.closetId = closetId;
            this.image = image;
            this.matrix = matrix;
            this.imagePath = imagePath;
        }
        public ItemView(String productId, String name, Bitmap image, Matrix matrix, String imagePath){
            this.productId = productId;
            this.name = name;
            this.image = image;
            this.matrix = matrix;
            this.imagePath = imagePath;
        }
    }

    public static class ProductItem{
        public Matrix matrix;
        public String imagePath;
        public String productId;
        public String name;
    }
    /**
     * When true, the last item in itemViews is selected, and its frame and handle are drawn.
     */
    public Boolean imageClicked = false;
    /**
     * These hold the previous touch position, so each move applies only the delta since the last
     * event.
     */
    private int lastX, lastY;
    private Paint mPaint;
    private Path mPath;
    private Paint mFramePaint;
    /**
     * This is the handle's hit area, recomputed on every draw from the selected item's corner.
     */
    private Rect mResizeRect;
    private Drawable mResizeIcon;
    private Boolean resizing = false;
    /**
     * This is half the handle's side, so the handle is an 80 px square centred on the corner.
     */
    private static final int smallRectSize = 40;

    private OnCollageLookFocusChangeListener mFocusChangeListener;

    private ProgressDialog mProgressDialog;


    public LookBookImageView(Context context) {
        super(context);
    }

    public LookBookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LookBookImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize(){
        mPath = new Path();
        mPaint = new Paint();
        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFramePaint.setStyle(Paint.Style.STROKE);
        // The frame dashes are 10 px on and 20 px off.
        mFramePaint.setPathEffect( new DashPathEffect( new float[]{ 10,20 } , 0 ) );
        mFramePaint.setStrokeWidth( 5 );
        mFramePaint.setColor(Color.GRAY);
        mResizeRect = new Rect();
        mResizeIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_rotate_right_black);
    }

    public void setOnCollageLookFocusChangeListener(OnCollageLookFocusChangeListener listener){
        mFocusChangeListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // SRC mode replaces every pixel with white, clearing the previous frame.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC);
        if (itemViews.size() > 0){
            for (int i = 0; i < itemViews.size(); i++){
                ItemView item = itemViews.get(i);
                Bitmap image = item.image;
                if (image != null)
                    canvas.drawBitmap(image,item.matrix, mPaint);
            }
            if (imageClicked){
                int holdIndex = itemViews.size() - 1;
                ItemView holdItem = itemViews.get(holdIndex);
                Matrix matrix = holdItem.matrix;
                Bitmap bitmap = holdItem.image;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // The four bitmap corners are mapped into view coordinates. For example, a 200x100
                // bitmap translated by (50,50) gives (50,50), (250,50), (250,150) and (50,150),
                // which the path joins into a frame.
                float[] src = {0,0};
                float[] dst0 = new float[]{width, 0};
                float[] dst1 = new float[]{width, height};
                float[] dst2 = new float[]{0, height};
                matrix.mapPoints(src);
                matrix.mapPoints(dst0);
                matrix.mapPoints(dst1);
                matrix.mapPoints(dst2);
                mPath.reset();
                mPath.moveTo(src[0], src[1]);
                mPath.lineTo(dst0[0], dst0[1]);
                mPath.lineTo(dst1[0], dst1[1]);
                mPath.lineTo(dst2[0], dst2[1]);
                mPath.lineTo(src[0], src[1]);
                canvas.drawPath(mPath, mFramePaint);
                // After a horizontal flip the bitmap's (0,height) corner sits at the visual bottom
                // right, so the handle follows that corner. A corner at (250,150) gives the rect
                // (210,110,290,190).
                float left = (holdItem.flipped ? dst2[0]: dst1[0]) - smallRectSize;
                float right = (holdItem.flipped ? dst2[0]: dst1[0]) + smallRectSize;
                float top = (holdItem.flipped ? dst2[1]: dst1[1]) - smallRectSize;
                float bottom = (holdItem.flipped ? dst2[1]: dst1[1]) + smallRectSize;
                mResizeRect.set((int)left, (int)top, (int)right, (int)bottom);
                // DST_OVER draws white behind the icon, giving it a solid background over the
                // collage.
                mResizeIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.DST_OVER);
                mResizeIcon.setBounds(mResizeRect);
                mResizeIcon.draw(canvas);

            }
        }
    }
    public void removeCurrentItem(){
        if (imageClicked && itemViews.size() > 0){
            int holdIndex = itemViews.size() - 1;
            itemViews.remove(holdIndex);
            invalidate();
            imageClicked = false;
            if (mFocusChangeListener != null) mFocusChangeListener.onItemLostFocus();
            resizing = false;
        }
    }
    public void flipCurrentItem(){
        if (imageClicked && itemViews.size() > 0){
            int holdIndex = itemViews.size() - 1;
            ItemView item = itemViews.get(holdIndex);

            // Mirrors the item about its current centre in view coordinates. postScale applies
            // after the existing transform, so the centre stays put. hw and hh use integer
            // division, so a 101 px width gives 50.
            float scaleX = -1f;
            float scaleY = 1f;
            float hw = item.image.getWidth()/2;
            float hh = item.image.getHeight()/2;
            float[] pos = {hw,hh};
            item.matrix.mapPoints(pos);


            item.matrix.postScale(scaleX,scaleY,pos[0],pos[1]);
            // The flipped flag tells onDraw which mapped corner carries the handle.
            item.flipped = !item.flipped;
            invalidate();
        }
    }

    public void cloneCurrentItem(){
        if (imageClicked && itemViews.size() > 0){
            int holdIndex = itemViews.size() - 1;
            // The copy is offset by (50,50) and appended, so it is drawn on top and becomes the
            // selected item.
            ItemView item = new ItemView(itemViews.get(holdIndex));
            item.matrix.postTranslate(50,50);
            itemViews.add(item);
            invalidate();
        }
    }
    public void autoCropCurrentItem(){
        if (imageClicked && itemViews.size() > 0){
            int holdIndex = itemViews.size() - 1;
            ItemView item = itemViews.get(holdIndex);
            // Each task replaces the shared mProgressDialog with its own dialog.
            AutoCropTask task = new AutoCropTask(getContext());
            task.init().execute(item);
        }
    }

    public class AutoCropTask extends AsyncTask<ItemView, Void, Void> {
        private Context mContext;
        private ItemView mItem;
        private Bitmap mCropped;
        private String mImagePath;
        public AutoCropTask (Context context){
            mContext = context;

            mProgressDialog = new ProgressDialog(mContext);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog.setTitle(mContext.getString(R.string.title_wait_auto_crop));
            mProgressDialog.setMessage(mContext.getString(R.string.message_wait_auto_crop));
            mProgressDialog.show();

            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling only flags the task; doInBackground does not check it, so the
                    // crop still runs. onPostExecute is then skipped, so the item keeps its
                    // original image.
                    if (!isCancelled())
                        cancel(true);
                }
            });
        }

        @Override
        protected Void doInBackground(ItemView... params) {
            ItemView item = params[0];
            Bitmap bitmap = autoCropImage(item.image);
            // The bitmap is applied on the UI thread in onPostExecute, so onDraw never sees it change.
            mItem = item;
            mCropped = bitmap;
            // The cropped image is saved to a temporary file, and its path becomes the item's
            // imagePath, so a later cut starts from the cropped version.
            String imagePath = Constants.getInternalTempImageLocation(mContext);
            Constants.saveBitmapToFile(mContext, bitmap, imagePath, Bitmap.CompressFormat.WEBP);
            mImagePath = imagePath;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mItem != null) {
                mItem.image = mCropped;
                mItem.imagePath = mImagePath;
            }
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            invalidate();
        }

        public AsyncTask<ItemView, Void, Void> init() {
            return this;
        }
    }

    /**
     * Opens CropImageActivity for a result on the hosting activity, which is cast to Activity.
     * setCutResult applies a returned path to the top item.
     */
    public void cutCurrentItem(){
        if (imageClicked && itemViews.size() > 0){
            int holdIndex = itemViews.size() - 1;
            ItemView item = itemViews.get(holdIndex);

            Intent cropImageIntent = new Intent(getContext(), CropImageActivity.class);
            String imagePathStr = Constants.getImageUri(getContext(), item.imagePath);
            // Paths under the cache directory are turned into a URI directly; other paths go
            // through getImageUri.
            if (item.imagePath.startsWith(getContext().getCacheDir().toString())){
                imagePathStr = Constants.getImageUriForAbsolutePath(item.imagePath);
            }
            cropImageIntent.putExtra("IMAGE_PATH", imagePathStr);
            cropImageIntent.putExtra("FROM_COLLAGE", true);
            ((Activity)getContext()).startActivityForResult(cropImageIntent, CreateCollageLookActivity.Companion.getRESULT_CROP());
        }
    }

    public void setCutResult(String imagePath){
        if (imageClicked && itemViews.size() > 0){
            int holdIndex = itemViews.size() - 1;
            ItemView item = itemViews.get(holdIndex);
            item.imagePath = imagePath;
            // The new bitmap comes from the file, and the matrix is kept, so the cut image keeps
            // the item's position, scale and rotation.
            item.image = BitmapFactory.decodeFile(imagePath);
            invalidate();
        }
    }
    public void exitEditMode(){
        imageClicked = false;
        invalidate();
        if (mFocusChangeListener != null) mFocusChangeListener.onItemLostFocus();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is compared unmasked, so secondary-pointer events match no case and only
        // return true.
        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (action){
            case MotionEvent.ACTION_MOVE:
                if (!imageClicked || itemViews.size() <= 0)
                    break;
                // A drag that started on the handle scales and rotates the item about its mapped
                // bitmap centre.
                if (resizing){

                    int holdIndex = itemViews.size() - 1;
                    ItemView item = itemViews.get(holdIndex);
                    Matrix matrix = item.matrix;
                    Bitmap bitmap = item.image;

                    int bw = bitmap.getWidth()/2;
                    int bh = bitmap.getHeight()/2;
                    float[] pos = {bw,bh};
                    matrix.mapPoints(pos);
                    Point oldPoint = new Point(lastX, lastY);
                    Point newPoint = new Point(x, y);
                    Point matCenterPoint = new Point((int) pos[0], (int) pos[1]);
                    // The rotation is the angle swept by the finger around that centre between the
                    // last and current points.
                    float degree = getPointsDegree(oldPoint, matCenterPoint, newPoint);

                    // get distance
                    float fromCenter = getPointsDistance(matCenterPoint, newPoint);
                    float toCenter = getPointsDistance(matCenterPoint, oldPoint);


                    // The distance ratio from the centre sets the scale. For example, moving from
                    // 100 px to 120 px away gives 1.2. When toCenter is 0 the result is infinite
                    // or NaN, so scaling is skipped by the check below.
                    float scale = fromCenter / toCenter;
                    float scaleX = scale;
                    float scaleY = scale;
                    if (toCenter > 0 && scaleX > 0.01)
                        matrix.postScale(scaleX,scaleY,pos[0],pos[1]);
                    // Angles within 0.01 degrees of zero are skipped, so a purely radial drag only
                    // scales.
                    if (degree > 0.01 || degree < -0.01)
                        matrix.postRotate(degree,pos[0],pos[1]);

                }else{
                    // A plain drag moves the top item by the finger delta. For example, moving
                    // from (100,100) to (110,95) translates it by (10,-5).
                    itemViews.get(itemViews.size() - 1).matrix.postTranslate(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                // A touch on the handle of the selected item starts a resize and keeps the current
                // selection. The rect is the one set by the last draw.
                if (imageClicked && mResizeRect.contains(x, y)){
                    resizing = true;
                    lastX = x;
                    lastY = y;
                    break;
                }
                resizing = false;
                boolean hadImageClicked = imageClicked;
                // The selection is cleared first, so a touch on empty space deselects.
                imageClicked = false;

                int holdIndex = -1;
                // Items are tested from the top down, and the first hit wins. The touch is mapped
                // back into bitmap coordinates and checked against 0..width and 0..height, so
                // rotated or flipped items are hit exactly on their pixels' bounding rect. If
                // invert fails, matrixInvert stays the identity.
                for (int i = itemViews.size() - 1; i >= 0; i--){
                    ItemView item = itemViews.get(i);
                    float width = item.image.getWidth();
                    float height = item.image.getHeight();
                    Rect newRect = new Rect(0,0,(int)width,(int)height);

                    Matrix matrixInvert = new Matrix();
                    item.matrix.invert(matrixInvert);
                    float[] pos = { x, y };
                    matrixInvert.mapPoints(pos);

                    if(newRect.contains((int)pos[0],(int)pos[1])){
                        imageClicked = true;
                        holdIndex = i;
                        break;

                    }
                }
                // Moving the hit item to the end draws it on top and makes it the target of the
                // edit methods.
                if (holdIndex != -1){
                    ItemView item = itemViews.remove(holdIndex);
                    itemViews.add(item);
                }
                // The listener is called only when selection changes, not on every tap.
                if (hadImageClicked != imageClicked) {
                    if (mFocusChangeListener != null) {
                        if (imageClicked)
                            mFocusChangeListener.onItemGetFocus();
                        else
                            mFocusChangeListener.onItemLostFocus();
                    }
                }
                lastX = x;
                lastY = y;
                invalidate();
                // Returning true keeps the view receiving the move events of this gesture.
                return true;
        }
        return true;
    }
    private float getPointsDistance(Point p1, Point p2){
        return (float)Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }
    /**
     * Returns the signed angle in degrees from the old point to the new point around the centre.
     * With the centre at (0,0), old at (100,0) and new at (0,100), it returns 90. Moves of at most
     * 1 px on both axes give 0.
     */
    private float getPointsDegree(Point oldPoint, Point matCenterPoint, Point newPoint){

        float degree = 0;
        if (Math.abs(oldPoint.x - newPoint.x) > 1 || Math.abs(oldPoint.y - newPoint.y) > 1){
            degree = (float)Math.toDegrees(Math.atan2(newPoint.y - matCenterPoint.y , newPoint.x - matCenterPoint.x ) -
                    Math.atan2(oldPoint.y - matCenterPoint.y , oldPoint.x - matCenterPoint.x));
        }
        return degree;
    }
    private Bitmap autoCropImage(Bitmap bitmap){

        Mat rgbLoadedImage = new Mat();
        // The bitmap is converted to an RGBA Mat; the final true keeps premultiplied alpha.
        Utils.bitmapToMat(bitmap, rgbLoadedImage, true);
        Mat mask = new Mat(rgbLoadedImage.size(), CvType.CV_8UC1);
        // The GrabCut rectangle covers all but a one-pixel border. For a 100x80 image it runs from
        // (1,1) to (98,78), giving width 97 and height 77.
        org.opencv.core.Rect rect = new org.opencv.core.Rect(new org.opencv.core.Point(1,1), new org.opencv.core.Point(rgbLoadedImage.cols()-2, rgbLoadedImage.rows()-2));
        Mat bgModel = new Mat();
        Mat fgModel = new Mat();

        // grabCut needs an 8-bit three-channel image, so the alpha channel is dropped first.
        Imgproc.cvtColor(rgbLoadedImage, rgbLoadedImage, Imgproc.COLOR_RGBA2RGB);
        Imgproc.grabCut(rgbLoadedImage, mask, rect, bgModel, fgModel, 1, Imgproc.GC_INIT_WITH_RECT);

        // keep definite and probable foreground pixels
        Core.bitwise_and(mask, new Mat(1, 1, CvType.CV_8U, new Scalar(1)), mask);

        // cleaning mask a bit
        int erode_size = 3;
        int blur_size = 3;
        // Averaging a 0/1 mask over 3x3 and rounding keeps a pixel only when at least 5 of its 9
        // neighbours are set, which removes specks. The erode then trims the edge by one pixel.
        Imgproc.blur(mask, mask, new org.opencv.core.Size(blur_size,blur_size));
        int erosion_type = Imgproc.MORPH_RECT;
        Mat element = Imgproc.getStructuringElement(erosion_type, new org.opencv.core.Size( erode_size, erode_size ) );
        Imgproc.erode(mask, mask, element);

        // Pixels outside the mask keep this transparent white (alpha 0), so the cut-out item has a
        // clear background.
        Mat resultmat = new Mat(rgbLoadedImage.size(), CvType.CV_8UC4, new Scalar(255,255,255,0));
        // This adds an opaque alpha channel, so copied foreground pixels are fully visible.
        Imgproc.cvtColor(rgbLoadedImage, rgbLoadedImage, Imgproc.COLOR_BGR2BGRA);
        rgbLoadedImage.copyTo(resultmat, mask);

        Bitmap bmResult = Bitmap.createBitmap(resultmat.cols(), resultmat.rows(),
                Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resultmat, bmResult, true);
        return bmResult;
    }
}
