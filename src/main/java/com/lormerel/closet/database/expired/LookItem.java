/*
 * Holds one saved look with its linked clothing items, plus helpers that store numeric layout data
 * as text. The float-array helpers join values with semicolons and parse them back. Transform
 * captures an item's placement from an Android Matrix together with the screen width at that
 * moment, stores it as JSON, and rebuilds a Matrix scaled to the current screen width.
 */
package com.lormerel.closet.database.expired;

import android.content.Context;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import java.util.List;

public class LookItem {
    public String lookId;
    public String occasion;
    public String season;
    public String imagePath;
    public String note;
    public String addTime;
    public List<LookClosetItem> closetItems;

    public static final String delimiter = ";";

    public static String convertFloatArrayToString(float[] floatArray) {
        String[] stringArray = new String[floatArray.length];
        for (int i = 0; i < floatArray.length; i++) stringArray[i] = Float.toString(floatArray[i]);
        return TextUtils.join(delimiter, stringArray);
    }

    /**
     * Reverses convertFloatArrayToString, so "1.0;0.5" gives {1.0, 0.5}. An empty string splits
     * into one empty part, which Float.parseFloat rejects with NumberFormatException.
     */
    public static float[] convertStringToFloatArray(String string) {
        String[] stringArray = string.split(delimiter);
        float[] floatArray = new float[stringArray.length];
        for (int i = 0; i < stringArray.length; i++) floatArray[i] = Float.parseFloat(stringArray[i]);
        return floatArray;
    }

    public static class Transform {
        public float x;
        public float y;
        public float scale;
        public float rotate;
        public int width;

        private static final Gson gson = new Gson();

        /**
         * When Gson yields null, as for null or empty input, the transform falls back to identity
         * placement with width 0.
         */
        public Transform(String s) {
            // Parse format string into actual data
            Transform transform = gson.fromJson(s, Transform.class);
            if (transform != null) {
                x = transform.x;
                y = transform.y;
                scale = transform.scale;
                rotate = transform.rotate;
                width = transform.width;
            } else {
                x = 0;
                y = 0;
                scale = 1;
                rotate = 0;
                width = 0;
            }
        }

        /**
         * Takes translation straight from the matrix values; scale is the length of the first
         * column. rotate is atan2(MSKEW_X, MSCALE_X) in degrees, rounded to a whole degree, so it is
         * the negative of the matrix's turn.
         */
        public Transform(Matrix matrix, Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float[] matrixData = new float[9];
            matrix.getValues(matrixData);
            x = matrixData[Matrix.MTRANS_X];
            y = matrixData[Matrix.MTRANS_Y];
            scale = (float) Math.hypot(matrixData[Matrix.MSCALE_X], matrixData[Matrix.MSKEW_Y]);
            rotate = (float) Math.round(Math.atan2(matrixData[Matrix.MSKEW_X], matrixData[Matrix.MSCALE_X]) * (180 / Math.PI));
            width = metrics.widthPixels;
        }

        /**
         * Scales the stored values by current width over stored width: stored 1080 on a 720-pixel
         * screen gives factor 0.667, so x 300 becomes 200. The matrix scales, then rotates about
         * the origin by -rotate, then translates, so the offset is not turned by the rotation.
         */
        public Matrix toMatrix(Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float adjustedScale = width == 0 ? scale : scale * metrics.widthPixels / width;
            float adjustedX = width == 0 ? x : x * metrics.widthPixels / width;
            float adjustedY = width == 0 ? y : y * metrics.widthPixels / width;
            Matrix matrix = new Matrix();
            matrix.postScale(adjustedScale, adjustedScale);
            matrix.postRotate(-rotate);
            matrix.postTranslate(adjustedX, adjustedY);
            return matrix;
        }

        @Override
        public String toString() {
            // Gson skips static fields by default, so the shared gson instance is not written.
            return gson.toJson(this);
        }
    }
}
