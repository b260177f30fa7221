/*
 * Paints each calendar day's cell with the image of the look or closet item recorded for that day.
 * showMonthLooks reads the recorded look and closet ids for a window around the shown month and
 * starts an asynchronous image load for each. It then clears the background of every day in the
 * window that has neither. MyImageLoaderListener finishes each load later on the fragment: it pads
 * closet images, sets the day's text color from selectedDate, sets the background and refreshes
 * the grid.
 */
package com.lormerel.closet.calendarfragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.database.CalendarItem;
import com.lormerel.closet.database.CalendarLook;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;
import com.roomorama.caldroid.CaldroidFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class MyCaldroidFragment extends CaldroidFragment {

    /**
     * Holds a color resource id rather than a color value; it is what setTextColorForDate receives
     * for the selected day.
     */
    private final static int SELECTED_COLOR = R.color.blue500;
    /**
     * Width and height in pixels of the square target size that showMonthLooks asks the image
     * loader for.
     */
    public static int calendarImageSize = 256;
    /**
     * Compared with Date.equals against each loaded day, so it marks a day only when its
     * millisecond value matches that day's key exactly.
     */
    public Date selectedDate;

    /**
     * One listener is created per requested image, carrying that image's day and kind into the
     * loader callback.
     */
    class MyImageLoaderListener extends SimpleImageLoadingListener {
        Date key;
        boolean isClosetImage;

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            // Loads finish on their own schedule, so the fragment may no longer be added when this
            // runs; nothing is drawn in that case.
            if (isAdded()) {
                Drawable drawable;
                if (isClosetImage) {
                    drawable = getDrawableFromClosetImage(loadedImage);
                } else {
                    drawable = new BitmapDrawable(getResources(), loadedImage);
                }

                // The text color is also reset here, so a day that is not selected goes back to
                // its default color when its image is drawn.
                if (key.equals(selectedDate)) {
                    setTextColorForDate(SELECTED_COLOR, key);
                } else {
                    clearTextColorForDate(key);
                }
                setBackgroundDrawableForDate(drawable, key);
                refreshView();
            }

        }

        public MyImageLoaderListener(Date key, boolean isClosetImage) {
            this.key = key;
            this.isClosetImage = isClosetImage;
        }
    }

    public void showMonthLooks() {
        // range covers the days before and after the month that the calendar also shows
        Calendar calendar = new GregorianCalendar(getYear(), getMonth() - 1, -7);
        // The lenient calendar rolls day -7 back past the month start. With getMonth() at 3, the
        // start is day -7 of month index 2, which is 8 days before the first of that month (21
        // February in a non-leap year), and the end is day 14 of month index 3 (14 April).
        Date startDate = calendar.getTime();
        Date endDate = new GregorianCalendar(getYear(), getMonth(), 14).getTime();

        ImageSize size = new ImageSize(calendarImageSize, calendarImageSize);
        // Both maps are keyed by day, and a day may appear in both.
        HashMap<Date, String> resultMap = CalendarLook.getLookIdsForDuration(startDate, endDate);
        HashMap<Date, String> closetResultMap = CalendarItem.getClosetIdsForDuration(startDate, endDate);

        for (Map.Entry<Date, String> entry : resultMap.entrySet()) {
            // get image path from look item
            LookItem lookItem = LookItem.getItemById(entry.getValue());
            String imagepath = lookItem.realmGet$imagepath();
            // An entry whose look has no image path is removed from the calendar table instead of
            // drawn; its value is set to null so that its day is treated below as having no look.
            if (imagepath != null) {
                // get image uri
                NonViewAware imageAware = new NonViewAware(size, ViewScaleType.CROP);
                String uri = Constants.getImageUri(getActivity(), imagepath);
                ImageLoader.getInstance().displayImage(uri, imageAware,
                        new MyImageLoaderListener(entry.getKey(), false));
            } else {
                //delete from database
                CalendarLook.deleteItem(entry.getKey(), lookItem.realmGet$lookId());
                entry.setValue(null);
            }
        }

        for (Map.Entry<Date, String> entry : closetResultMap.entrySet()) {
            // days with a look already show the look image
            if (resultMap.get(entry.getKey()) != null) {
                // Skipping here makes the look win over the closet item on a shared day, so no day
                // gets two loads.
                continue;
            }
            // get image path from closet item
            ClosetItem closetItem = ClosetItem.getItemById(entry.getValue());
            String imagepath = closetItem.realmGet$imagepath();
            if (imagepath != null) {
                // get image uri
                NonViewAware imageAware = new NonViewAware(size, ViewScaleType.CROP);
                String uri = Constants.getImageUri(getActivity(), imagepath);
                ImageLoader.getInstance().displayImage(uri, imageAware,
                        new MyImageLoaderListener(entry.getKey(), true));
            } else {
                //delete from database
                CalendarItem.deleteItem(entry.getKey(), closetItem.realmGet$closetId());
            }
        }
        // Steps one day at a time from startDate up to but not including endDate, reusing
        // calendar, which still holds the start date.
        while (startDate.before(endDate)) {
            // containsKey relies on Date.equals, so a stored key counts only if it has the same
            // millisecond value as these local-midnight dates. Days with neither kind of entry
            // lose any background set earlier.
            if (resultMap.get(startDate) == null && !closetResultMap.containsKey(startDate) && isAdded()) {
                clearBackgroundDrawableForDate(startDate);
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            startDate = calendar.getTime();
        }

    }

    // pads the image to a white square with a margin around it
    private Drawable getDrawableFromClosetImage(Bitmap loadedImage) {
        // For example, a 300x200 image gives max 300, dx = 0/2 + 100 = 100 and dy = 100/2 + 100 =
        // 150 on a 500x500 canvas. The image sits centred with at least 100 pixels of white on
        // every side.
        int max = Math.max(loadedImage.getWidth(), loadedImage.getHeight());

        int dx = Math.max(0, max - loadedImage.getWidth()) / 2 + 100;
        int dy = Math.max(0, max - loadedImage.getHeight()) / 2 + 100;

        Bitmap b = Bitmap.createBitmap(max + 200, max + 200, loadedImage.getConfig());
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        c.drawBitmap(loadedImage, dx, dy, null);

        Drawable drawable = new BitmapDrawable(getResources(), b);
        // DST_OVER draws the white filter color beneath the drawable's pixels, so any transparency
        // left in the result shows as white.
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.DST_OVER);

        return drawable;
    }

}
