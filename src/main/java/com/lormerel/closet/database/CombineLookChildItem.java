/*
 * Holds one item's placement in a combined look, with sizes and offsets as fractions of screen
 * width, and turns it into an android.graphics.Matrix for drawing.
 */
package com.lormerel.closet.database;

import android.content.Context;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

public class CombineLookChildItem {
    public String closetItemID;
    public String closetId;
    public double width;
    public double height;
    public int zIndex;
    public double rotate;
    public double left;
    public double top;
    public int scaleX;
    /**
     * Scales, rotates by -rotate degrees about the origin, then translates; e.g. width 0.5 on a
     * 1080-px screen with a 540-px image gives scale 1.0, and left 0.1, top 0.2 shift by 108 and
     * 216 px.
     */
    public Matrix toMatrix(Context context, int imageWidth, int imageHeight) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float widthScale = (float) width * displayMetrics.widthPixels;
        float scale = widthScale / imageWidth;
        float translateX = (float) left * displayMetrics.widthPixels;
        float translateY = (float) top * displayMetrics.widthPixels;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate((float) -rotate);
        matrix.postTranslate(translateX, translateY);
        if (scaleX == -1) {
            // Mirror horizontally around the transformed image centre
            float halfWidth = imageWidth / 2.0F;
            float halfHeight = imageHeight / 2.0F;
            float[] points = new float[] {halfWidth, halfHeight};
            // Maps the image centre through the finished matrix, so the flip keeps the item in
            // place.
            matrix.mapPoints(points);
            matrix.postScale(-1, 1, points[0], points[1]);
        }
        return matrix;
    }
}
