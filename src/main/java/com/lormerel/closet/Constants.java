/*
 * Helpers shared by every area: the app's image folder and file names, temp images, saving
 * bitmaps, turning stored keys into display text, grid sizes, the image loader's display options,
 * the shop's screen modes, the network check, sharing an image and the Realm start-up.
 */
package com.lormerel.closet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lormerel.closet.database.RealmHelper;
import com.lormerel.closet.database.SettingItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Constants {

    /**
     * Authority of the FileProvider named in the manifest (xml/file_paths: cache and files folders).
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.lormerel.closet.provider";

    /**
     * Folder under getFilesDir() that holds every closet and look image; backup and restore zip
     * and unzip this same folder.
     */
    private static final String IMAGE_FOLDER = "images";

    /**
     * What ShopItemsActivity shows the shop for, passed as the "MODE" extra: plain browsing,
     * picking an item for a look, or adding an item to a collage.
     */
    public enum SHOP_MODE {
        DEFAULT, SELECT, COLLAGE
    }

    /**
     * Display options for ImageLoader.displayImage: closet and look images are local files,
     * post and shop images are downloaded and also kept in the disk cache.
     */
    public static class UniversalImageLoaderOptions {
        public static final DisplayImageOptions CLOSET_OPTIONS = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        public static final DisplayImageOptions POST_OPTIONS = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        public static final DisplayImageOptions SHOP_OPTIONS = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    private static File getImageFolder(Context context) {
        return new File(context.getFilesDir() + File.separator + IMAGE_FOLDER);
    }

    /**
     * Makes the image folder if it is missing.
     */
    public static void createImageFolder(Context context) {
        File folder = getImageFolder(context);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * A new unique image name, bare (no folder) and ending in ".webp"; it is stored on the item
     * and resolved through getImageAbsolutePath.
     */
    public static String getNewWEBPImagePath() {
        return UUID.randomUUID().toString() + ".webp";
    }

    /**
     * The file of a stored image name in the image folder. A stored path that is already absolute
     * (an image the SQLite migration could not move keeps its full old path) is returned as is.
     */
    public static String getImageAbsolutePath(Context context, String imagepath) {
        if (imagepath != null && imagepath.startsWith(File.separator)) {
            return imagepath;
        }
        return getImageFolder(context) + File.separator + imagepath;
    }

    /**
     * A file:// URI of a stored image name, for ImageLoader and ContentResolver.
     */
    public static String getImageUri(Context context, String imagepath) {
        return getImageUriForAbsolutePath(getImageAbsolutePath(context, imagepath));
    }

    /**
     * A file:// URI of an absolute path; null stays null.
     */
    public static String getImageUriForAbsolutePath(String absolutePath) {
        if (absolutePath == null) {
            return null;
        }
        return "file://" + absolutePath;
    }

    /**
     * A new, unique path for a temp image in the app's cache folder (the file is not created).
     */
    public static String getInternalTempImageLocation(Context context) {
        return getInternalTempImageLocation(context, "");
    }

    /**
     * As getInternalTempImageLocation(Context), with the suffix (e.g. ".webp") at the end of the
     * name.
     */
    public static String getInternalTempImageLocation(Context context, String suffix) {
        return context.getCacheDir() + File.separator + "temp_" + UUID.randomUUID().toString()
                + (suffix == null ? "" : suffix);
    }

    /**
     * Writes the bitmap to the path in the given format, replacing any file there. A null bitmap
     * throws, and a file that cannot be written throws a RuntimeException, so that callers that
     * catch exceptions see the failure.
     */
    public static void saveBitmapToFile(Context context, Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(format, 100, out);
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException("Cannot save image to " + path, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Shares an image file (in the files or cache folder) through the FileProvider with a chooser.
     */
    public static void shareImage(Context context, String path) {
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.constants_share_image)));
    }

    /**
     * The string resource named by the key (e.g. "category_tops", "color_red"); text that names no
     * string resource (a user's own value, or text already localised) is returned as it is.
     */
    public static String getStringByKey(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return key;
        }
        Resources resources = context.getResources();
        try {
            int resId = resources.getIdentifier(key, "string", context.getPackageName());
            if (resId != 0) {
                return resources.getString(resId);
            }
        } catch (Resources.NotFoundException e) {
            // getIdentifier reads a number as a resource id; such text is not a key.
        }
        return key;
    }

    /**
     * getStringByKey for each key, in the same order.
     */
    public static List<String> getStringByKeyList(Context context, List<String> keys) {
        List<String> result = new ArrayList<>();
        for (String key : keys) {
            result.add(getStringByKey(context, key));
        }
        return result;
    }

    /**
     * Comma-joined keys (the stored form, e.g. "color_red,color_blue") as display text joined by
     * ", "; null or "" gives "".
     */
    public static String getStringByKeyListString(Context context, String keys) {
        if (TextUtils.isEmpty(keys)) {
            return "";
        }
        List<String> texts = new ArrayList<>();
        for (String key : TextUtils.split(keys, ",")) {
            if (!key.isEmpty()) {
                texts.add(getStringByKey(context, key));
            }
        }
        return TextUtils.join(", ", texts);
    }

    private static float getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    /**
     * Columns of the closet and look grids: 3 on a phone, more on wider screens.
     */
    public static int getGridSize(Context context) {
        return Math.max(3, (int) (getScreenWidthDp(context) / 140));
    }

    /**
     * Columns of the shop's product grid: 2 on a phone, more on wider screens.
     */
    public static int getGridSizeForShop(Context context) {
        return Math.max(2, (int) (getScreenWidthDp(context) / 180));
    }

    /**
     * How many items before the end of the shop list the next page is asked for: five rows.
     */
    public static int getVisibleThresholdForShop(Context context) {
        return getGridSizeForShop(context) * 5;
    }

    public static boolean isInternetAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tells the user that the connection failed (a dialog with an OK button).
     */
    public static void alertInternetUnavailable(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.constants_alert_internet_title)
                .setMessage(R.string.constants_alert_internet_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Sets up Realm (which also moves a legacy SQLite database into it) and, on the first launch,
     * seeds the default settings and customize items. The first launch is the one that finds no
     * shop gender setting: the seeding and the SQLite migration both write it and nothing
     * deletes it, so a migrated or restored store is not seeded again.
     */
    public static void initRealmFirstLaunch(Context context) {
        RealmHelper.initRealm(context);
        if (SettingItem.getValueByKey(SettingItem.SettingItemKey.SHOPGENDER_KEY) == null) {
            RealmHelper.addCustomizeItem(context);
        }
    }
}
