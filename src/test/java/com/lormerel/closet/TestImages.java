package com.lormerel.closet;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/** Image files and image grids, shared by the closet, look book and calendar tests. */
public final class TestImages {
    private TestImages() {
    }

    /** Robolectric's MediaStore gives a blank 100x100 bitmap; a device decodes the image behind the URI. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Writes a w x h PNG of one colour. */
    public static String writeImage(String path, int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Constants.saveBitmapToFile(RuntimeEnvironment.getApplication(), bitmap, path, Bitmap.CompressFormat.PNG);
        return path;
    }

    /** The picture of the grid cell at the position (the grid laid out first), for clicks. */
    public static View cell(RecyclerView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_gallery_view);
    }
}
