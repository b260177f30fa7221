package com.lormerel.closet.lookbookfragment;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Lets MediaStore.Images.Media.getBitmap run the framework's own code (decode the resolver's
 * stream); Robolectric's shadow otherwise answers a blank 100x100 bitmap under native graphics.
 */
@Implements(MediaStore.Images.Media.class)
public class RealMediaImages {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
        return Shadow.directlyOn(MediaStore.Images.Media.class, "getBitmap",
                ClassParameter.from(ContentResolver.class, resolver), ClassParameter.from(Uri.class, uri));
    }
}
