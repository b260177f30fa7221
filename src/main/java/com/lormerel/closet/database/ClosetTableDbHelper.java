/*
 * Manages a SQLite database of closet items, looks, calendar entries, shuffle rules, packing
 * lists, customize lists and shop shortcuts, and carries its contents into Realm. One shared
 * instance creates every table at once on a new install, while onUpgrade takes an older database
 * forward one version at a time through upgradeTo. The step to version 13 reads each table into
 * memory, translates stored labels through maps loaded from an asset file, moves image files and
 * writes Realm objects. The Context held by the instance supplies resources, assets, the files
 * directory and default preferences to every step.
 */
package com.lormerel.closet.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.database.expired.ClosetFilter;
import com.lormerel.closet.database.expired.LookClosetItem;
import com.lormerel.closet.shopv2.shopstyle.ShopStyleUtils;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClosetTableDbHelper extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance and then reused for the life of the process, so every caller
     * shares one helper and the Context it was first built with.
     */
    private static ClosetTableDbHelper sInstance;
    /**
     * Used for string arrays, the asset file, the files directory, image paths and default
     * preferences; it is whichever Context the first getInstance call passed.
     */
    private Context mContext;
    /**
     * Values of the fast_shop filter_group column. moveFastShopItem maps 0, 1, 2 and 4 to Realm
     * filter groups and skips 3 and any other value.
     */
    public static final int CATEGORY_TAB = 0;
    public static final int BRAND_TAB = 1;
    public static final int STORE_TAB = 2;
    public static final int FAST_TAB = 3;
    public static final int KEYWORD_TAB = 4;

    // Database Info
    public static final String DATABASE_NAME = "MyClosetDataBase";
    /**
     * Version 13 ends in the Realm move. Raising this number needs a matching case in upgradeTo,
     * because an unlisted version reaches the default branch and throws.
     */
    private static final int DATABASE_VERSION = 13;

    // Table and column names of the legacy SQLite schema
    private static final String CLOSET_TABLE = "closet";
    private static final String CLOSET_KEY_CLOSET_ID = "closetId";
    private static final String CLOSET_KEY_IMAGE_PATH = "imagePath";
    private static final String CLOSET_KEY_CATEGORY = "category";
    private static final String CLOSET_KEY_SUB_CATEGORY = "subcategory";
    private static final String CLOSET_KEY_COLOR = "color";
    private static final String CLOSET_KEY_BRAND = "brand";
    private static final String CLOSET_KEY_SEASON = "season";
    private static final String CLOSET_KEY_PRICE = "price";
    private static final String CLOSET_KEY_SHOP_LINK = "shopLink";
    private static final String CLOSET_KEY_STATUS = "status";
    private static final String CLOSET_KEY_ADD_TIME = "addTime";
    private static final String CLOSET_KEY_SIZE = "size";
    private static final String CLOSET_KEY_NOTE = "note";

    private static final String LOOK_TABLE = "look";
    private static final String LOOK_KEY_LOOK_ID = "lookId";
    private static final String LOOK_KEY_IMAGE_PATH = "imagePath";
    private static final String LOOK_KEY_OCCASION = "occasion";
    private static final String LOOK_KEY_SEASON = "season";
    private static final String LOOK_KEY_ADD_TIME = "addTime";
    private static final String LOOK_KEY_NOTE = "note";

    private static final String LOOK_TO_CLOSET_TABLE = "look_to_closet";
    private static final String LOOK_CLOSET_KEY_LOOK_ID = "lookId";
    private static final String LOOK_CLOSET_KEY_CLOSET_ID = "closetId";
    private static final String LOOK_CLOSET_KEY_INDEX = "imageIndex";
    private static final String LOOK_CLOSET_KEY_MATRIX = "matrix";

    private static final String SHUFFLE_RULE_TABLE = "shuffle_rule";
    private static final String SHUFFLE_RULE_KEY_ID = "_id";
    private static final String SHUFFLE_RULE_KEY_NAME = "ruleName";
    private static final String SHUFFLE_RULE_KEY_ITEMS = "ruleItems";

    private static final String PACKING_TABLE = "packing";
    private static final String PACKING_KEY_ID = "_id";
    private static final String PACKING_KEY_PACKING_ID = "packingId";
    private static final String PACKING_KEY_TITLE = "title";
    private static final String PACKING_KEY_FROM_DATE = "fromDate";
    private static final String PACKING_KEY_TO_DATE = "toDate";
    private static final String PACKING_KEY_CLOSET_IDS = "closetIds";
    private static final String PACKING_KEY_LOOK_IDS = "lookIds";

    private static final String CUSTOMIZE_TABLE = "customize";
    private static final String CUSTOMIZE_KEY_ID = "_id";
    private static final String CUSTOMIZE_KEY_KEY = "key";
    private static final String CUSTOMIZE_KEY_VALUE = "value";

    private static final String FAVORITE_SHOP_ITEM_TABLE = "favorite_shop_item";
    private static final String FAVORITE_SHOP_ITEM_KEY_ID = "_id";
    private static final String FAVORITE_SHOP_ITEM_KEY_PRODUCT_ID = "product_id";

    private static final String FAST_SHOP_TABLE = "fast_shop";
    private static final String FAST_SHOP_KEY_ID = "_id";
    private static final String FAST_SHOP_KEY_FILTER_GROUP = "filter_group";
    private static final String FAST_SHOP_KEY_FAST_NAME = "fastName";
    private static final String FAST_SHOP_KEY_FAST_VALUE = "fastValue";

    private static final String CALENDAR_LOOK_TABLE = "calendar_look";
    private static final String CALENDAR_LOOK_KEY_ID = "_id";
    private static final String CALENDAR_LOOK_KEY_DATE = "date";
    private static final String CALENDAR_LOOK_KEY_LOOK_ID = "lookId";

    private static final String CALENDAR_CLOSET_TABLE = "calendar_item";
    private static final String CALENDAR_CLOSET_KEY_ID = "_id";
    private static final String CALENDAR_CLOSET_KEY_CLOSET_ID = "closetId";

    // Keys of the legacy customize table
    private static final String OCCASION_KEY = "OCCASION_KEY";
    private static final String STATUS_KEY = "STATUS_KEY";
    private static final String CATEGORY_KEY = "CATEGORY_KEY";
    /**
     * A prefix, not a whole key: each category gets its own row keyed SUBCATEGORY_ followed by the
     * category text, and moveCustomizeItem strips this prefix to recover the category.
     */
    private static final String SUBCATEGORY_KEY = "SUBCATEGORY_";

    /**
     * addSettingItem writes these to both the Realm shop gender setting and the
     * pref_key_general_shop_gender preference, with women as the default.
     */
    private static final String SHOP_GENDER_WOMEN = "shop_gender_women";
    private static final String SHOP_GENDER_MEN = "shop_gender_men";

    /**
     * Synchronized so that two threads calling at the same moment cannot build two helpers; later
     * calls ignore their context argument.
     */
    public static synchronized ClosetTableDbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ClosetTableDbHelper(context);
        }
        return sInstance;
    }

    private ClosetTableDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    // Foreign key constraints must be enabled explicitly.
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    // Called when the database is created for the first time.
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new install gets every table in its latest column layout, size and note included, so
        // none of the upgradeTo steps run for it and onCreate makes no Realm move.
        String CREATE_CLOSET_TABLE = "CREATE TABLE closet ("
                + "_id INTEGER PRIMARY KEY,"
                + "closetId TEXT NOT NULL,"
                + "imagePath TEXT NOT NULL,"
                + "category TEXT NOT NULL,"
                + "subcategory TEXT,"
                + "color TEXT,"
                + "brand TEXT,"
                + "season TEXT,"
                + "price INT,"
                + "shopLink TEXT,"
                + "status TEXT,"
                + "addTime DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + "size TEXT,"
                + "note TEXT"
                + ")";
        // addTime defaults to CURRENT_TIMESTAMP, which SQLite writes as yyyy-MM-dd HH:mm:ss text,
        // the pattern that moveClosetItem and moveLookItem parse back.
        db.execSQL(CREATE_CLOSET_TABLE);

        String CREATE_LOOK_TABLE = "CREATE TABLE look ("
                + "_id INTEGER PRIMARY KEY,"
                + "lookId TEXT NOT NULL,"
                + "imagePath TEXT NOT NULL,"
                + "occasion TEXT NOT NULL,"
                + "season TEXT NOT NULL,"
                + "addTime DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + "note TEXT"
                + ")";
        db.execSQL(CREATE_LOOK_TABLE);

        String CREATE_LOOK_TO_CLOSET_TABLE = "CREATE TABLE look_to_closet ("
                + "_id INTEGER PRIMARY KEY,"
                + "lookId TEXT NOT NULL,"
                + "closetId TEXT NOT NULL,"
                + "imageIndex INT NOT NULL,"
                + "matrix TEXT NOT NULL"
                + ")";
        // Each row places one closet item in a look. imageIndex gives the stacking order, and
        // matrix holds the placement as text, which the version 12 step rewrites as a Transform.
        db.execSQL(CREATE_LOOK_TO_CLOSET_TABLE);

        String CREATE_CALENDAR_LOOK_TABLE = "CREATE TABLE calendar_look ("
                + "_id INTEGER PRIMARY KEY,"
                + "date DATE NOT NULL,"
                + "lookId TEXT NOT NULL"
                + ")";
        db.execSQL(CREATE_CALENDAR_LOOK_TABLE);

        String CREATE_SHUFFLE_RULE_TABLE = "CREATE TABLE shuffle_rule ("
                + "_id INTEGER PRIMARY KEY,"
                + "ruleName TEXT NOT NULL,"
                + "ruleItems TEXT NOT NULL"
                + ")";
        db.execSQL(CREATE_SHUFFLE_RULE_TABLE);

        String CREATE_PACKING_TABLE = "CREATE TABLE packing ("
                + "_id INTEGER PRIMARY KEY,"
                + "packingId TEXT NOT NULL,"
                + "title TEXT NOT NULL,"
                + "fromDate TEXT NOT NULL,"
                + "toDate TEXT NOT NULL,"
                + "closetIds TEXT NOT NULL,"
                + "lookIds TEXT NOT NULL"
                + ")";
        // closetIds and lookIds hold lists joined with PackingItem.delimiter. fromDate and toDate
        // are text that movePackingItem parses as yyyy/MM/dd.
        db.execSQL(CREATE_PACKING_TABLE);

        String CREATE_CUSTOMIZE_TABLE = "CREATE TABLE customize ("
                + "_id INTEGER PRIMARY KEY,"
                + "key TEXT NOT NULL,"
                + "value TEXT NOT NULL"
                + ")";
        // Each value is a list joined with semicolons under its key; see addCustomizeItem and
        // getCustomizeItem.
        db.execSQL(CREATE_CUSTOMIZE_TABLE);

        // Added since version 5
        String CREATE_FAST_TABLE = "CREATE TABLE fast_shop ("
                + "_id INTEGER PRIMARY KEY,"
                + "filter_group INT NOT NULL,"
                + "fastName TEXT NOT NULL,"
                + "fastValue TEXT NOT NULL"
                + ")";
        db.execSQL(CREATE_FAST_TABLE);

        // Added since version 6
        String CREATE_FAVORITE_TABLE = "CREATE TABLE favorite_shop_item ("
                + "_id INTEGER PRIMARY KEY,"
                + "product_id TEXT NOT NULL"
                + ")";
        db.execSQL(CREATE_FAVORITE_TABLE);

        //Added since version 9
        String CREATE_CALENDAR_ITEM_TABLE = "CREATE TABLE calendar_item ("
                + "_id INTEGER PRIMARY KEY,"
                + "date DATE NOT NULL,"
                + "closetId TEXT NOT NULL"
                + ")";
        db.execSQL(CREATE_CALENDAR_ITEM_TABLE);

        // Seeds customize with the default occasions, statuses, categories and subcategories from
        // resources; the table is empty at this point, so nothing stored gets merged in.
        updateCustomizeTable(db);
    }

    // Called when the database needs to be upgraded.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs every intermediate step in ascending order, so going from 9 to 13 applies 10, 11,
        // 12 and then 13; equal versions run nothing.
        if (oldVersion != newVersion) {
            for (int curVersion = oldVersion + 1; curVersion <= newVersion; curVersion++) {
                upgradeTo(db, curVersion);
            }
        }
    }

    // For version x, implement a case statement that handles upgrading TO that
    // version.
    private void upgradeTo(SQLiteDatabase db, int version) {
        // Each case changes only what its own version added, so every case relies on all earlier
        // cases having run first.
        switch (version) {
            case 1:
                break;
            case 2:
                String CREATE_SHUFFLE_RULE_TABLE = "CREATE TABLE shuffle_rule ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "ruleName TEXT NOT NULL,"
                        + "ruleItems TEXT NOT NULL"
                        + ")";
                db.execSQL(CREATE_SHUFFLE_RULE_TABLE);
                // Drops guess_look if present; IF EXISTS keeps this from failing when there is no
                // such table.
                db.execSQL("DROP TABLE IF EXISTS guess_look");
                break;
            case 3:
                String CREATE_PACKING_TABLE = "CREATE TABLE packing ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "packingId TEXT NOT NULL,"
                        + "title TEXT NOT NULL,"
                        + "fromDate TEXT NOT NULL,"
                        + "toDate TEXT NOT NULL,"
                        + "closetIds TEXT NOT NULL,"
                        + "lookIds TEXT NOT NULL"
                        + ")";
                db.execSQL(CREATE_PACKING_TABLE);
                break;
            case 4:
                String CREATE_CUSTOMIZE_TABLE = "CREATE TABLE customize ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "key TEXT NOT NULL,"
                        + "value TEXT NOT NULL"
                        + ")";
                db.execSQL(CREATE_CUSTOMIZE_TABLE);
                break;
            case 5:
                String CREATE_FAST_TABLE = "CREATE TABLE fast_shop ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "filter_group INT NOT NULL,"
                        + "fastName TEXT NOT NULL,"
                        + "fastValue TEXT NOT NULL"
                        + ")";
                db.execSQL(CREATE_FAST_TABLE);
                break;
            case 6:
                String CREATE_FAVORITE_TABLE = "CREATE TABLE favorite_shop_item ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "product_id TEXT NOT NULL"
                        + ")";
                db.execSQL(CREATE_FAVORITE_TABLE);
                break;
            case 7:
                // Runs before version 8 adds size and note, which is why replaceCategoryWord reads
                // and writes closet rows with the helpers that leave those columns out.
                replaceCategoryWord(db, "Outwear", "Outerwear");
                break;
            case 8:
                // Existing rows get an empty string rather than null for each new column.
                db.execSQL("ALTER TABLE closet ADD COLUMN size TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE closet ADD COLUMN note TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE look ADD COLUMN note TEXT DEFAULT ''");
                break;
            case 9:
                String CREATE_CALENDAR_ITEM_TABLE = "CREATE TABLE calendar_item ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "date DATE NOT NULL,"
                        + "closetId TEXT NOT NULL"
                        + ")";
                db.execSQL(CREATE_CALENDAR_ITEM_TABLE);
                break;
            case 10:
                // Merges resource defaults into customize. Errors in that method are only logged
                // and roll back its transaction, leaving the table as it was.
                updateCustomizeTable(db);
                break;
            case 11:
                // Repeats the version 10 seeding only when no category list is stored, which is
                // the result when that step failed and rolled back.
                if (getCustomizeItem(db, CATEGORY_KEY) == null) {
                    updateCustomizeTable(db);
                }
                break;
            case 12:
                // Must come before the Realm move, because moveLookItem parses the matrix column
                // as a Transform with Gson.
                updateLookClosetItemMatrix(db);
                break;
            case 13:
                moveToRealm(db);
                break;
            default:
                // Reached for any target above 13 or below 1, which stops the upgrade with an
                // exception.
                throw new IllegalStateException("Don't know how to upgrade to " + version);
        }
    }

    // Opening a writable database runs any pending onUpgrade.
    public void triggerUpgradeManually() {
        SQLiteDatabase db = null;
        try {
            // getWritableDatabase is what runs onCreate or onUpgrade, so opening and at once
            // closing the database applies any pending steps, the Realm move included. Any
            // exception raised along the way is swallowed here, so callers cannot tell whether the
            // upgrade ran.
            db = getWritableDatabase();
            if (db != null)
                db.close();
        } catch (Exception e) {
        } finally {
            // Closes the database if an exception after opening skipped the early close.
            if (db != null && db.isOpen())
                db.close();
        }
    }

    /**
     * Renames a category in closet rows, customize keys and shuffle rules inside one transaction.
     * Any exception is logged and ends the transaction without marking it successful, so none of
     * the three tables keeps its changes.
     */
    public void replaceCategoryWord(SQLiteDatabase db, String oldWord, String newWord) {
        Cursor cursor = null, cursor2 = null, cursor3 = null;
        db.beginTransaction();
        try {
            String CLOSET_TABLE = "closet";
            String query = String.format("SELECT * FROM %s", CLOSET_TABLE);
            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    // Uses the pre-version-8 reader and writer because this runs at the version 7
                    // step, when closet has no size or note column. The written values leave out
                    // addTime, so it stays unchanged.
                    com.lormerel.closet.database.expired.ClosetItem curItem = getClosetItemFromCursorBeforeVersion8(cursor);
                    // Only an exact category match changes. The row is rewritten by closetId, so
                    // every row sharing that id receives the same values.
                    if (curItem.category.equals(oldWord)) {
                        curItem.category = newWord;
                        db.update(CLOSET_TABLE, getContentValuesFromClosetItemBeforeVersion8(curItem),
                                CLOSET_KEY_CLOSET_ID + "= ?", new String[]{curItem.closetId});
                    }
                } while (cursor.moveToNext());
            }

            String query2 = String.format("SELECT * FROM %s", CUSTOMIZE_TABLE);
            cursor2 = db.rawQuery(query2, null);

            if (cursor2.moveToFirst()) {
                do {
                    String key = cursor2.getString(cursor2
                            .getColumnIndex(CUSTOMIZE_KEY_KEY));
                    // A customize row whose key equals the old word gets the new key, and its
                    // value is copied unchanged. The update matches on key, so every row with that
                    // key is rewritten.
                    if (key.equals(oldWord)) {
                        ContentValues values = new ContentValues();
                        String value = cursor2.getString(cursor2
                                .getColumnIndex(CUSTOMIZE_KEY_VALUE));
                        values.put(CUSTOMIZE_KEY_KEY, newWord);
                        values.put(CUSTOMIZE_KEY_VALUE, value);
                        db.update(CUSTOMIZE_TABLE, values, CUSTOMIZE_KEY_KEY + "= ?",
                                new String[]{key});
                    }
                } while (cursor2.moveToNext());
            }

            String SHUFFLE_RULE_TABLE = "shuffle_rule";
            String query3 = String.format("SELECT * FROM %s", SHUFFLE_RULE_TABLE);
            cursor3 = db.rawQuery(query3, null);

            if (cursor3.moveToFirst()) {
                do {
                    ShuffleRule rule = getShuffleRuleFromCursor(cursor3);
                    // Names are matched by substring and every occurrence is replaced, so a name
                    // Outwear + Jeans becomes Outerwear + Jeans. Filters inside the rule change
                    // only on an exact category match.
                    if (rule.name.contains(oldWord)) {
                        String oldName = rule.name;
                        rule.name = rule.name.replace(oldWord, newWord);
                        for (ClosetFilter filter : rule.shuffleItems) {
                            if (filter.category.equals(oldWord))
                                filter.category = newWord;
                        }
                        // The row is found by the old name, captured before the rename, so the
                        // WHERE clause still matches; every rule sharing that name receives this
                        // rule's values.
                        db.update(SHUFFLE_RULE_TABLE, getContentValuesFromShuffleRule(rule),
                                SHUFFLE_RULE_KEY_NAME + "= ?", new String[]{oldName});
                    }
                } while (cursor3.moveToNext());
            }

            if (!cursor3.isClosed()) {
                cursor3.close();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in replaceCategoryWord.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (cursor2 != null && !cursor2.isClosed()) {
                cursor2.close();
            }
            if (cursor3 != null && !cursor3.isClosed()) {
                cursor3.close();
            }
            db.endTransaction();
        }
    }

    public void addCustomizeItem(SQLiteDatabase db, String key, List<String> item) {
        // Joins the list with semicolons, so Work and Party become Work;Party, and an entry that
        // contains a semicolon comes back split in two. An existing key is updated in place;
        // otherwise a row is inserted, and insertOrThrow raises an exception on failure instead of
        // returning -1.
        String value = TextUtils.join(";", item);
        if (getCustomizeItem(db, key) != null) {
            ContentValues values = new ContentValues();
            values.put(CUSTOMIZE_KEY_VALUE, value);
            db.update(CUSTOMIZE_TABLE, values, CUSTOMIZE_KEY_KEY + "= ?", new String[]{key});
        } else {
            ContentValues values = new ContentValues();
            values.put(CUSTOMIZE_KEY_KEY, key);
            values.put(CUSTOMIZE_KEY_VALUE, value);
            db.insertOrThrow(CUSTOMIZE_TABLE, null, values);
        }
    }

    /**
     * Returns the first matching row's value split on semicolons, or null when no row has the key,
     * so callers can tell a missing key from an empty list. An empty stored value gives an empty
     * list.
     */
    public List<String> getCustomizeItem(SQLiteDatabase db, String key) {
        String customizeItem_SELECT_QUERY = String
                .format("SELECT * FROM %s WHERE %s = ?", CUSTOMIZE_TABLE, CUSTOMIZE_KEY_KEY);

        Cursor cursor = db.rawQuery(customizeItem_SELECT_QUERY, new String[]{String.valueOf(key)});

        try {
            if (cursor.moveToFirst()) {
                String value = cursor.getString(cursor
                        .getColumnIndex(CUSTOMIZE_KEY_VALUE));
                return new ArrayList<String>(Arrays.asList(TextUtils.split(value, ";")));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds each customize list from resource defaults plus what is already stored, inside one
     * transaction that rolls back if anything throws.
     */
    public void updateCustomizeTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // occasion
            List<String> all_occasions = new ArrayList<String>(Arrays.asList(mContext.getResources()
                    .getStringArray(R.array.Occasion)));
            // Occasions stored under the lowercase key occasion are appended after the resource
            // defaults, and the result is written under OCCASION_KEY. Duplicates are kept here;
            // only moveCustomizeItem removes them.
            List<String> db_occasions = getCustomizeItem(db, "occasion");
            if (db_occasions != null) {
                all_occasions.addAll(db_occasions);
            }
            addCustomizeItem(db, OCCASION_KEY, all_occasions);

            // Status
            List<String> all_status = new ArrayList<String>(Arrays.asList(mContext.getResources()
                    .getStringArray(R.array.Status)));
            // Status reads and writes the same key, so a second run appends the defaults again.
            List<String> db_status = getCustomizeItem(db, STATUS_KEY);
            if (db_status != null)
                all_status.addAll(db_status);
            addCustomizeItem(db, STATUS_KEY, all_status);

            // category
            String[] raw_All_Categories = mContext.getResources().getStringArray(
                    R.array.Category);

            // The category list is replaced by the resource list alone; nothing stored is merged
            // into it.
            addCustomizeItem(db, CATEGORY_KEY,
                    Arrays.asList(raw_All_Categories));

            // subcategory
            for (String category : raw_All_Categories) {
                ArrayList<String> curArray = new ArrayList<String>();
                // The array is named after the category key, as in RealmHelper; a category with
                // none starts with an empty list.
                int curId = RealmHelper.getSubcategoryArrayId(mContext, category);
                if (curId != 0)
                    curArray = new ArrayList<String>(Arrays.asList(mContext.getResources()
                            .getStringArray(curId)));
                // Stored subcategories are looked up under the bare category text and written
                // under the prefixed key, so a category Tops reads key Tops and writes
                // SUBCATEGORY_Tops.
                List<String> db_cur_sub = getCustomizeItem(db, category);
                if (db_cur_sub != null)
                    curArray.addAll(db_cur_sub);
                addCustomizeItem(db, SUBCATEGORY_KEY + category, curArray);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in updateCustomizeTable.");
        } finally {
            db.endTransaction();
        }
    }

    // Rewrites each stored matrix string as a serialized Transform.
    public void updateLookClosetItemMatrix(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            Cursor cursor;

            String query = String.format("SELECT * FROM %s", LOOK_TO_CLOSET_TABLE);
            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    // Copies the whole row, _id included, so the update below writes every column
                    // back unchanged except matrix.
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                    String matrixStr = contentValues.getAsString("matrix");
                    String _id = contentValues.getAsString("_id");

                    // The old text is parsed into a float array and loaded into a Matrix, which
                    // Transform turns into its own text form. Any parse error ends the loop and
                    // rolls back every row.
                    float[] matrix = com.lormerel.closet.database.expired.LookItem.convertStringToFloatArray(matrixStr);
                    Matrix m = new Matrix();
                    m.setValues(matrix);

                    contentValues.put("matrix",
                            new com.lormerel.closet.database.expired.LookItem.Transform(m, mContext).toString());
                    db.update(LOOK_TO_CLOSET_TABLE, contentValues, "_id= ?", new String[]{_id});

                } while (cursor.moveToNext());
            }

            cursor.close();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in updateLookClosetItemMatrix.");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Fills only the columns that existed before version 8 and leaves out addTime, size and note,
     * so it can write to a closet table that lacks the later columns.
     */
    private ContentValues getContentValuesFromClosetItemBeforeVersion8(com.lormerel.closet.database.expired.ClosetItem item) {
        ContentValues values = new ContentValues();
        values.put(CLOSET_KEY_CLOSET_ID, item.closetId);
        values.put(CLOSET_KEY_IMAGE_PATH, item.imagePath);
        values.put(CLOSET_KEY_CATEGORY, item.category);
        values.put(CLOSET_KEY_SUB_CATEGORY, item.subCategory);
        values.put(CLOSET_KEY_COLOR, item.color);
        values.put(CLOSET_KEY_BRAND, item.brand);
        values.put(CLOSET_KEY_SEASON, item.season);
        values.put(CLOSET_KEY_PRICE, item.price);
        values.put(CLOSET_KEY_SHOP_LINK, item.shopLink);
        values.put(CLOSET_KEY_STATUS, item.status);

        return values;
    }

    /**
     * Reads by getColumnIndex and sets size and note to empty strings without reading those
     * columns, so it works on a table from before version 8.
     */
    private com.lormerel.closet.database.expired.ClosetItem getClosetItemFromCursorBeforeVersion8(Cursor cursor) {
        com.lormerel.closet.database.expired.ClosetItem item = new com.lormerel.closet.database.expired.ClosetItem();

        item.closetId = cursor.getString(cursor.getColumnIndex(CLOSET_KEY_CLOSET_ID));
        item.imagePath = cursor.getString(cursor.getColumnIndex(CLOSET_KEY_IMAGE_PATH));
        item.category = cursor.getString(cursor.getColumnIndex(CLOSET_KEY_CATEGORY));
        item.subCategory = cursor
                .getString(cursor.getColumnIndex(CLOSET_KEY_SUB_CATEGORY));
        item.color = cursor.getString(cursor.getColumnIndex(CLOSET_KEY_COLOR));
        item.brand = cursor.getString(cursor.getColumnIndex(CLOSET_KEY_BRAND));
        item.season = cursor.getString(cursor.getColumnIndex(CLOSET_KEY_SEASON));
        item.price = cursor.getInt(cursor.getColumnIndex(CLOSET_KEY_PRICE));
        item.shopLink = cursor.getString(cursor.getColumnIndex(CLOSET_KEY_SHOP_LINK));
        item.status = cursor.getString(cursor.getColumnIndex(CLOSET_KEY_STATUS));
        item.addTime = cursor.getString(cursor.getColumnIndex(CLOSET_KEY_ADD_TIME));

        item.size = "";
        item.note = "";
        return item;
    }

    /**
     * Adds size and note to the earlier columns, for a table at version 8 or later.
     */
    private ContentValues getContentValuesFromClosetItem(com.lormerel.closet.database.expired.ClosetItem item) {
        ContentValues values = getContentValuesFromClosetItemBeforeVersion8(item);
        values.put(CLOSET_KEY_SIZE, item.size);
        values.put(CLOSET_KEY_NOTE, item.note);
        return values;
    }

    /**
     * getColumnIndexOrThrow makes a table without size or note raise an exception here instead of
     * reading a column that is not there.
     */
    private com.lormerel.closet.database.expired.ClosetItem getClosetItemFromCursor(Cursor cursor) {
        com.lormerel.closet.database.expired.ClosetItem item = getClosetItemFromCursorBeforeVersion8(cursor);

        item.size = cursor.getString(cursor.getColumnIndexOrThrow(CLOSET_KEY_SIZE));
        item.note = cursor.getString(cursor.getColumnIndexOrThrow(CLOSET_KEY_NOTE));

        return item;
    }

    private ContentValues getContentValuesFromLookItemBeforeVersion8(com.lormerel.closet.database.expired.LookItem item) {
        ContentValues values = new ContentValues();
        values.put(LOOK_KEY_LOOK_ID, item.lookId);
        values.put(LOOK_KEY_IMAGE_PATH, item.imagePath);
        values.put(LOOK_KEY_OCCASION, item.occasion);
        values.put(LOOK_KEY_SEASON, item.season);
        // Leaving out a null addTime lets an insert fall back to the column's CURRENT_TIMESTAMP
        // default.
        if (item.addTime != null)
            values.put(LOOK_KEY_ADD_TIME, item.addTime);

        return values;
    }

    private com.lormerel.closet.database.expired.LookItem getLookItemFromCursorBeforeVersion8(Cursor cursor) {
        com.lormerel.closet.database.expired.LookItem item = new com.lormerel.closet.database.expired.LookItem();

        item.lookId = cursor.getString(cursor.getColumnIndex(LOOK_KEY_LOOK_ID));
        item.imagePath = cursor.getString(cursor.getColumnIndex(LOOK_KEY_IMAGE_PATH));
        item.occasion = cursor.getString(cursor.getColumnIndex(LOOK_KEY_OCCASION));
        item.season = cursor.getString(cursor.getColumnIndex(LOOK_KEY_SEASON));
        item.addTime = cursor.getString(cursor.getColumnIndex(LOOK_KEY_ADD_TIME));

        return item;
    }

    private ContentValues getContentValuesFromLookItem(com.lormerel.closet.database.expired.LookItem item) {
        ContentValues values = getContentValuesFromLookItemBeforeVersion8(item);
        values.put(LOOK_KEY_NOTE, item.note);
        return values;
    }

    private com.lormerel.closet.database.expired.LookItem getLookItemFromCursor(Cursor cursor) {
        com.lormerel.closet.database.expired.LookItem item = getLookItemFromCursorBeforeVersion8(cursor);
        item.note = cursor.getString(cursor.getColumnIndexOrThrow(LOOK_KEY_NOTE));
        return item;
    }

    /**
     * index becomes imageIndex, the column moveLookItem sorts by when it rebuilds a look.
     */
    private ContentValues getContentValuesFromLookClosetItem(String lookId, int index,
                                                             LookClosetItem item) {
        ContentValues values = new ContentValues();
        values.put(LOOK_CLOSET_KEY_LOOK_ID, lookId);
        values.put(LOOK_CLOSET_KEY_CLOSET_ID, item.closetId);
        values.put(LOOK_CLOSET_KEY_INDEX, index);
        values.put(LOOK_CLOSET_KEY_MATRIX, item.matrixStr);

        return values;
    }

    private LookClosetItem getLookClosetItemFromCursor(Cursor cursor) {
        LookClosetItem item = new LookClosetItem();

        item.closetId = cursor.getString(cursor.getColumnIndex(LOOK_CLOSET_KEY_CLOSET_ID));
        item.matrixStr = cursor.getString(cursor.getColumnIndex(LOOK_CLOSET_KEY_MATRIX));

        return item;
    }

    /**
     * ruleItems is the rule's filters as text joined with a comma and a space, the same form that
     * getShuffleRuleFromCursor splits.
     */
    private ContentValues getContentValuesFromShuffleRule(ShuffleRule rule) {
        ContentValues values = new ContentValues();
        values.put(SHUFFLE_RULE_KEY_NAME, rule.name);
        values.put(SHUFFLE_RULE_KEY_ITEMS, rule.toString());

        return values;
    }

    private ShuffleRule getShuffleRuleFromCursor(Cursor cursor) {
        ShuffleRule rule = new ShuffleRule();

        rule.name = cursor.getString(cursor.getColumnIndex(SHUFFLE_RULE_KEY_NAME));
        rule.shuffleItems = rule.fromString(cursor.getString(cursor
                .getColumnIndex(SHUFFLE_RULE_KEY_ITEMS)));

        return rule;
    }

    private ContentValues getContentValuesFromPackingItem(com.lormerel.closet.database.expired.PackingItem item) {
        ContentValues values = new ContentValues();
        values.put(PACKING_KEY_PACKING_ID, item.packingId);
        values.put(PACKING_KEY_TITLE, item.title);
        values.put(PACKING_KEY_FROM_DATE, item.fromDate);
        values.put(PACKING_KEY_TO_DATE, item.toDate);
        // Each list is stored as one string joined with PackingItem.delimiter, and
        // getPackingItemFromCursor splits it with the same delimiter.
        values.put(PACKING_KEY_CLOSET_IDS,
                TextUtils.join(com.lormerel.closet.database.expired.PackingItem.delimiter, item.closetIdList));
        values.put(PACKING_KEY_LOOK_IDS, TextUtils.join(com.lormerel.closet.database.expired.PackingItem.delimiter, item.lookIdList));

        return values;
    }

    private com.lormerel.closet.database.expired.PackingItem getPackingItemFromCursor(Cursor cursor) {
        com.lormerel.closet.database.expired.PackingItem item = new com.lormerel.closet.database.expired.PackingItem();

        item.packingId = cursor.getString(cursor.getColumnIndex(PACKING_KEY_PACKING_ID));
        item.title = cursor.getString(cursor.getColumnIndex(PACKING_KEY_TITLE));
        item.fromDate = cursor.getString(cursor.getColumnIndex(PACKING_KEY_FROM_DATE));
        item.toDate = cursor.getString(cursor.getColumnIndex(PACKING_KEY_TO_DATE));
        // An empty stored string splits into an empty list, not a list holding one empty string.
        item.closetIdList = new ArrayList<String>(Arrays.asList(TextUtils.split(cursor.getString(cursor.getColumnIndex(PACKING_KEY_CLOSET_IDS)), com.lormerel.closet.database.expired.PackingItem.delimiter)));
        item.lookIdList = new ArrayList<String>(Arrays.asList(TextUtils.split(cursor.getString(cursor.getColumnIndex(PACKING_KEY_LOOK_IDS)), com.lormerel.closet.database.expired.PackingItem.delimiter)));

        return item;
    }

    public void moveToRealm(SQLiteDatabase db) {
        // Each map turns a stored label into the value the Realm data uses. They start empty, so a
        // failed read still leaves usable maps.
        HashMap<String, String> colorMap = new HashMap<>(), seasonMap = new HashMap<>(), occasionMap = new HashMap<>(), statusMap = new HashMap<>(), categoryMap = new HashMap<>(), subcategoryMap = new HashMap<>(), shopLocationMap = new HashMap<>();

        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();

        // Maps that could not be read stay empty, so values are kept untranslated.
        try {
            // The whole asset is read into one buffer and parsed once. The maps are assigned one
            // after another, so a missing key leaves the maps before it filled.
            InputStream inputStream = mContext.getAssets().open("ValueToResourceId.json");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String s = new String(buffer, "UTF-8");

            JSONObject jsonObject = new JSONObject(s);
            colorMap = new Gson().fromJson(jsonObject.getJSONObject("colorMap").toString(), type);
            seasonMap = new Gson().fromJson(jsonObject.getJSONObject("seasonMap").toString(), type);
            statusMap = new Gson().fromJson(jsonObject.getJSONObject("statusMap").toString(), type);
            categoryMap = new Gson().fromJson(jsonObject.getJSONObject("categoryMap").toString(), type);
            subcategoryMap = new Gson().fromJson(jsonObject.getJSONObject("subcategoryMap").toString(), type);
            occasionMap = new Gson().fromJson(jsonObject.getJSONObject("occasionMap").toString(), type);
            shopLocationMap = new Gson().fromJson(jsonObject.getJSONObject("shopLocationMap").toString(), type);
        } catch (Exception e) {
        }

        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // Clears all Realm data first so the keyed createObject calls below do not meet
            // objects left by an earlier run, since creating an object whose primary key already
            // exists throws.
            realm.deleteAll();
            realm.commitTransaction();

            // Makes sure files/images exists before any image is moved.
            File imageFolder = new File(mContext.getFilesDir() + File.separator + "images");
            if (!imageFolder.exists()) {
                imageFolder.mkdirs();
            }

            // Closet items go first because moveLookItem looks up each linked closet item in Realm
            // and reads its new image path. Each step opens and commits its own Realm transaction,
            // so an exception in a later step leaves the earlier steps committed.
            moveClosetItem(db, realm, categoryMap, subcategoryMap, seasonMap, colorMap, statusMap);
            moveLookItem(db, realm, seasonMap, occasionMap);
            moveFavoriteItem(db, realm);
            moveFastShopItem(db, realm);
            moveCalendarItem(db, realm);
            moveCalendarLook(db, realm);
            moveRandomRuleItem(db, realm, categoryMap, subcategoryMap);
            movePackingItem(db, realm);
            moveCustomizeItem(db, realm, categoryMap, subcategoryMap, occasionMap, statusMap);
            addSettingItem(db, realm, seasonMap, shopLocationMap);
        } finally {
            // A step that threw partway leaves its transaction open. It is cancelled here,
            // dropping that step's partial writes before the Realm is closed, and the exception
            // still propagates.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    public void moveClosetItem(SQLiteDatabase db, Realm realm, HashMap<String, String> categoryMap, HashMap<String, String> subcategoryMap,
                               HashMap<String, String> seasonMap, HashMap<String, String> colorMap, HashMap<String, String> statusMap) {
        String CLOSET_SELECT_QUERY = String.format("SELECT * FROM %s", CLOSET_TABLE);
        List<com.lormerel.closet.database.expired.ClosetItem> closetItems = new ArrayList<>();

        // All rows are read into memory before any Realm write. An error while reading is logged,
        // and the rows read up to that point are still migrated.
        Cursor cursor = db.rawQuery(CLOSET_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    closetItems.add(getClosetItemFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in getAllClosetEntries.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        realm.beginTransaction();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        for (com.lormerel.closet.database.expired.ClosetItem oldClosetItem : closetItems) {
            // closetId is the Realm primary key, so two rows with the same closetId make
            // createObject throw.
            ClosetItem newClosetItem = realm.createObject(ClosetItem.class, oldClosetItem.closetId);

            try {
                // A null or unparsable addTime falls back to the current time.
                newClosetItem.realmSet$addTime(formatter.parse(oldClosetItem.addTime));
            } catch (Exception e) {
                newClosetItem.realmSet$addTime(new Date());
            }

            // Move the image into the shared image folder; keep the old path if that fails.
            String originFileName = oldClosetItem.imagePath.substring(oldClosetItem.imagePath.lastIndexOf('/') + 1);
            // Takes the text after the last slash, or the whole path when there is none, and looks
            // for that name under files/closet_gallery rather than at the stored path; a path
            // ending in /abc gives origin closet_gallery/abc and target abc.png.
            String originFilePath = mContext.getFilesDir()
                    + File.separator + "closet_gallery" + File.separator + originFileName;
            String targetFileName = originFileName + ".png";

            File originFile = new File(originFilePath);
            File targetFile = new File(Constants.getImageAbsolutePath(mContext, targetFileName));
            Boolean ok = false;
            try {
                // Removes any file already at the target name before the rename. On success only
                // the target file name is stored, and on failure the absolute path under
                // closet_gallery is stored.
                targetFile.delete();
                ok = originFile.renameTo(targetFile);
            } catch (Exception e) {
                ok = false;
            }

            if (ok) {
                newClosetItem.realmSet$imagepath(targetFileName);
            } else {
                newClosetItem.realmSet$imagepath(originFilePath);
            }

            // Single-valued fields go through translateSingle and comma lists through
            // translateListStr, and null columns become empty strings. Brand, shop link, size and
            // note are copied as they are, and shopId starts empty.
            newClosetItem.realmSet$category(oldClosetItem.category == null ? "" : translateSingle(oldClosetItem.category, categoryMap));
            newClosetItem.realmSet$subcategory(oldClosetItem.subCategory == null ? "" : translateSingle(oldClosetItem.subCategory, subcategoryMap));
            newClosetItem.realmSet$color(oldClosetItem.color == null ? "" : translateListStr(oldClosetItem.color, colorMap));
            newClosetItem.realmSet$season(oldClosetItem.season == null ? "" : translateListStr(oldClosetItem.season, seasonMap));
            newClosetItem.realmSet$status(oldClosetItem.status == null ? "" : translateSingle(oldClosetItem.status, statusMap));
            newClosetItem.realmSet$brand(oldClosetItem.brand == null ? "" : oldClosetItem.brand);
            newClosetItem.realmSet$price(oldClosetItem.price);
            newClosetItem.realmSet$shopLink(oldClosetItem.shopLink == null ? "" : oldClosetItem.shopLink);
            newClosetItem.realmSet$shopId("");
            newClosetItem.realmSet$size(oldClosetItem.size == null ? "" : oldClosetItem.size);
            newClosetItem.realmSet$note(oldClosetItem.note == null ? "" : oldClosetItem.note);
        }

        realm.commitTransaction();
    }

    public void moveLookItem(SQLiteDatabase db, Realm realm, HashMap<String, String> seasonMap, HashMap<String, String> occasionMap) {
        String LOOK_SELECT_QUERY = String.format("SELECT * FROM %s", LOOK_TABLE);
        List<com.lormerel.closet.database.expired.LookItem> oldLookItemList = new ArrayList<>();

        Cursor cursor = db.rawQuery(LOOK_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    com.lormerel.closet.database.expired.LookItem oldLookItem = getLookItemFromCursor(cursor);
                    oldLookItemList.add(oldLookItem);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in getAllLookEntries.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Links are read in ascending imageIndex order and grouped by lookId, so each look's list
        // is in stacking order.
        Map<String, List<LookClosetItem>> lookIdToLookClosetItem = new HashMap<>();
        String LOOK_CLOSET_SELECT_QUERY = String.format("SELECT * FROM %s ORDER BY %s ASC",
                LOOK_TO_CLOSET_TABLE, LOOK_CLOSET_KEY_INDEX);

        cursor = db.rawQuery(LOOK_CLOSET_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    LookClosetItem lookClosetItem = getLookClosetItemFromCursor(cursor);
                    String lookId = cursor.getString(cursor
                            .getColumnIndex(LOOK_CLOSET_KEY_LOOK_ID));
                    if (!lookIdToLookClosetItem.containsKey(lookId)) {
                        lookIdToLookClosetItem.put(lookId, new ArrayList<LookClosetItem>());
                    }
                    lookIdToLookClosetItem.get(lookId).add(lookClosetItem);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in getLookToClosetEntriesByLookId.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        realm.beginTransaction();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        for (com.lormerel.closet.database.expired.LookItem oldLookItem : oldLookItemList) {
            // lookId is the Realm key. addTime and the image are handled the same way as for
            // closet items, except that the image is looked for under files/look_gallery.
            LookItem newLookItem = realm.createObject(LookItem.class, oldLookItem.lookId);

            try {
                newLookItem.realmSet$addTime(formatter.parse(oldLookItem.addTime));
            } catch (Exception e) {
                newLookItem.realmSet$addTime(new Date());
            }

            String originFileName = oldLookItem.imagePath.substring(oldLookItem.imagePath.lastIndexOf('/') + 1);
            String originFilePath = mContext.getFilesDir()
                    + File.separator + "look_gallery" + File.separator + originFileName;
            String targetFileName = originFileName + ".png";

            File originFile = new File(originFilePath);
            File targetFile = new File(Constants.getImageAbsolutePath(mContext, targetFileName));
            Boolean ok = false;
            try {
                targetFile.delete();
                ok = originFile.renameTo(targetFile);
            } catch (Exception e) {
                ok = false;
            }

            if (ok) {
                newLookItem.realmSet$imagepath(targetFileName);
            } else {
                newLookItem.realmSet$imagepath(originFilePath);
            }

            newLookItem.realmSet$occasion(oldLookItem.occasion == null ? "" : translateListStr(oldLookItem.occasion, occasionMap));
            newLookItem.realmSet$season(oldLookItem.season == null ? "" : translateListStr(oldLookItem.season, seasonMap));

            List<LookClosetItem> curListItem;
            if(lookIdToLookClosetItem.containsKey(oldLookItem.lookId)) {
                curListItem = lookIdToLookClosetItem.get(oldLookItem.lookId);
            } else {
                curListItem = new ArrayList<>();
            }
            // Collects each linked closet id once, in order of first appearance. The list is
            // filled before the missing-item check below, so ids with no Realm closet item are
            // still listed.
            List<String> itemIds = new ArrayList<>();
            for(LookClosetItem lookClosetItem: curListItem) {
                if(itemIds.indexOf(lookClosetItem.closetId) < 0) {
                    itemIds.add(lookClosetItem.closetId);
                }
            }

            // Convert each stored transform into positions relative to the look width.
            Map<String, CombineLookChildItem> combineLookItem = new HashMap<>();
            for(int i = 0; i< curListItem.size(); i++) {
                LookClosetItem lookClosetItem = curListItem.get(i);
                CombineLookChildItem newCombineLookItem = new CombineLookChildItem();
                ClosetItem closetItem = realm.where(ClosetItem.class)
                        .equalTo("closetId", lookClosetItem.closetId)
                        .findFirst();
                // A link whose closet item is not in Realm gets no placement, but i still
                // advances, so zIndex values can skip numbers.
                if(closetItem == null) {
                    continue;
                }

                // Adding the position keeps entries distinct when one closet item appears twice in
                // a look, as in abc#0 and abc#2.
                newCombineLookItem.closetItemID = lookClosetItem.closetId + "#" + i;
                newCombineLookItem.closetId = lookClosetItem.closetId;
                com.lormerel.closet.database.expired.LookItem.Transform transform = new Gson().fromJson(lookClosetItem.matrixStr,
                        com.lormerel.closet.database.expired.LookItem.Transform.class);
                if(transform != null) {
                    int pictureWidth, pictureHeight;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the image bounds are read into outWidth and outHeight; the pixels are
                    // not decoded.
                    options.inJustDecodeBounds = true;
                    String destPath = Constants.getImageAbsolutePath(mContext,
                            closetItem.realmGet$imagepath());
                    BitmapFactory.decodeFile(new File(destPath).getAbsolutePath(), options);
                    pictureHeight = options.outHeight;
                    pictureWidth = options.outWidth;

                    // Every value, top and height included, is divided by transform.width, so all
                    // four share one unit. The image size times scale gives the drawn size before
                    // that division.
                    newCombineLookItem.left = transform.x / transform.width;
                    newCombineLookItem.top = transform.y / transform.width;
                    newCombineLookItem.width = pictureWidth * transform.scale / transform.width;
                    newCombineLookItem.height = pictureHeight * transform.scale / transform.width;
                    newCombineLookItem.rotate = transform.rotate;
                } else {
                    // Without a parsable transform, the item sits at the top left at half size
                    // with no rotation.
                    newCombineLookItem.top = 0;
                    newCombineLookItem.left = 0;
                    newCombineLookItem.width = 0.5;
                    newCombineLookItem.height = 0.5;
                    newCombineLookItem.rotate = 0;
                }

                newCombineLookItem.zIndex = i;
                newCombineLookItem.scaleX = 1;

                combineLookItem.put(newCombineLookItem.closetItemID, newCombineLookItem);
            }

            // itemIDs is a JSON array of closet ids, and items is a Gson map from each
            // closetItemID to its placement.
            newLookItem.realmSet$itemIDs(new JSONArray(itemIds).toString());
            newLookItem.realmSet$items(new Gson().toJson(combineLookItem));
            newLookItem.realmSet$note(oldLookItem.note == null ? "" : oldLookItem.note);
            newLookItem.realmSet$type(0);
        }

        realm.commitTransaction();
    }

    public void moveFavoriteItem(SQLiteDatabase db, Realm realm) {
        String FAVORITE_SHOP_ITEM_SELECT_QUERY = String.format("SELECT * FROM %s ORDER BY %s ASC",
                FAVORITE_SHOP_ITEM_TABLE, FAVORITE_SHOP_ITEM_KEY_ID);
        List<String> productIds = new ArrayList<>();

        Cursor cursor = db.rawQuery(FAVORITE_SHOP_ITEM_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String productId = cursor.getString(cursor.getColumnIndex(FAVORITE_SHOP_ITEM_KEY_PRODUCT_ID));
                    productIds.add(productId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in getAllFavoriteShopItemEntries.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        realm.beginTransaction();

        // addTime is i seconds after the epoch, so the third row gets 2000 ms; this keeps the old
        // _id order rather than a real time. The product id is the key, so a repeated id throws.
        for(int i = 0; i< productIds.size(); i++) {
            FavoriteItem favoriteItem = realm.createObject(FavoriteItem.class, productIds.get(i));
            Timestamp timestamp = new Timestamp(i * 1000);
            favoriteItem.realmSet$addTime(new Date(timestamp.getTime()));
        }

        realm.commitTransaction();
    }

    /**
     * Translates each element with translateSingle, leaving unknown ones unchanged, and keeps
     * order and duplicates.
     */
    public List<String> translateList(List<String> list, HashMap<String, String> map) {
        List<String> result = new ArrayList<>();
        for(String elem: list) {
            result.add(translateSingle(elem, map));
        }
        return result;
    }

    /**
     * Splits on a comma and a space but joins with a bare comma, so with a map holding Red to r,
     * the text Red, Blue becomes r,Blue. An empty string gives an empty result.
     */
    public String translateListStr(String listStr, HashMap<String, String> map) {
        String[] listArr = TextUtils.split(listStr, ", ");
        List<String> result = new ArrayList<>();
        for(String elem: listArr) {
            if(map.containsKey(elem)) {
                result.add(map.get(elem));
            } else {
                result.add(elem);
            }
        }
        return TextUtils.join(",", result);
    }

    /**
     * Returns the mapped value when the key is present and otherwise the input unchanged, so an
     * empty map returns every value as it is.
     */
    public String translateSingle(String elem, HashMap<String, String> map) {
        if(map.containsKey(elem)) {
            return map.get(elem);
        }
        return elem;
    }

    public void moveFastShopItem(SQLiteDatabase db, Realm realm) {
        String FAST_SHOP_SELECT_QUERY = String.format("SELECT * FROM %s ORDER BY %s ASC",
                FAST_SHOP_TABLE, FAST_SHOP_KEY_ID);

        List<FastEntry> entries = new ArrayList<>();

        Cursor cursor = db.rawQuery(FAST_SHOP_SELECT_QUERY, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    int filterGroup = cursor.getInt(cursor
                            .getColumnIndex(FAST_SHOP_KEY_FILTER_GROUP));
                    String fastName = cursor.getString(cursor
                            .getColumnIndex(FAST_SHOP_KEY_FAST_NAME));
                    String fastValue = cursor.getString(cursor
                            .getColumnIndex(FAST_SHOP_KEY_FAST_VALUE));
                    entries.add(new FastEntry(filterGroup, fastName, fastValue));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in getAllFastShopEntries.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        realm.beginTransaction();

        for(int i = 0; i< entries.size(); i++) {
            FastEntry entry = entries.get(i);

            // Starts at -1 so that groups without a branch, FAST_TAB included, are skipped by the
            // check below; i still advances for them.
            int filterGroup = -1;
            ShopStyleUtils.ProductFilter productFilter = new ShopStyleUtils.ProductFilter();

            if (entry.filterGroup == CATEGORY_TAB) {
                filterGroup = FastShopItem.FilterGroupEnum.CATEGORY;
                // Category clears the filter's list first so that the stored value is its only
                // category. The other groups add to their list or set the keyword.
                productFilter.categories.clear();
                productFilter.categories.add(entry.value);
            } else if (entry.filterGroup == BRAND_TAB) {
                filterGroup = FastShopItem.FilterGroupEnum.BRAND;
                productFilter.brands.add(entry.value);
            } else if (entry.filterGroup == STORE_TAB) {
                filterGroup = FastShopItem.FilterGroupEnum.RETAILER;
                productFilter.retailers.add(entry.value);
            } else if (entry.filterGroup == KEYWORD_TAB) {
                filterGroup = FastShopItem.FilterGroupEnum.KEYWORD;
                productFilter.keyWord = entry.value;
            }

            if(filterGroup < 0) continue;

            String fastName = entry.name;
            String fastValue = productFilter.toString();

            // The key joins group, name and the serialized filter with #, so two identical entries
            // collide and the second createObject throws.
            FastShopItem fastShopItem = realm.createObject(FastShopItem.class,
                    filterGroup + "#" + fastName + "#" + fastValue);
            fastShopItem.realmSet$filterGroup(filterGroup);
            fastShopItem.realmSet$fastName(fastName);
            fastShopItem.realmSet$fastValue(fastValue);
            Timestamp timestamp = new Timestamp(i * 1000);
            fastShopItem.realmSet$addTime(new Date(timestamp.getTime()));
        }

        realm.commitTransaction();
    }

    /**
     * Holds one fast_shop row read from SQLite until the Realm transaction converts it.
     */
    public static class FastEntry {
        public int filterGroup;
        public String name;
        public String value;

        public FastEntry(int filterGroup, String name, String value) {
            this.filterGroup = filterGroup;
            this.name = name;
            this.value = value;
        }
    }

    public void moveCalendarLook(SQLiteDatabase db, Realm realm) {
        // DISTINCT on date and lookId drops repeated pairs, which would otherwise collide on the
        // date#lookId key below.
        String CALENDAR_LOOK_SELECT_QUERY = String.format(
                "SELECT DISTINCT %s, %s FROM %s ORDER BY %s ASC", CALENDAR_LOOK_KEY_DATE,
                CALENDAR_LOOK_KEY_LOOK_ID, CALENDAR_LOOK_TABLE, CALENDAR_LOOK_KEY_ID);
        List<Pair<Date, String>> dateLookIdPairList = new ArrayList<>();

        // Parses in the default time zone, so date holds the millis of that day's midnight there.
        // A bad date stops the read, and the pairs read so far are kept.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Cursor cursor = db.rawQuery(CALENDAR_LOOK_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Date curDate = formatter.parse(cursor.getString(cursor
                            .getColumnIndex(CALENDAR_LOOK_KEY_DATE)));
                    String curLookId = cursor.getString(cursor
                            .getColumnIndex(CALENDAR_LOOK_KEY_LOOK_ID));

                    dateLookIdPairList.add(new Pair<Date, String>(curDate, curLookId));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in getLookIdByDuration.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        realm.beginTransaction();

        for(int i = 0; i< dateLookIdPairList.size(); i++) {
            Pair<Date, String> pair = dateLookIdPairList.get(i);
            long date = pair.first.getTime();
            String lookId = pair.second;
            // The key is the date in millis, a #, and the look id.
            CalendarLook calendarLook = realm.createObject(CalendarLook.class,
                    date + "#" + lookId);
            calendarLook.realmSet$lookId(pair.second);
            calendarLook.realmSet$date(date);
            Timestamp timestamp = new Timestamp(i * 1000);
            calendarLook.realmSet$addTime(new Date(timestamp.getTime()));
        }

        realm.commitTransaction();
    }

    public void moveCalendarItem(SQLiteDatabase db, Realm realm) {
        // Follows the same pattern as moveCalendarLook for distinct date and closetId pairs from
        // calendar_item. The date column is read through CALENDAR_LOOK_KEY_DATE, whose value
        // matches this table's column name.
        String CALENDAR_ITEM_SELECT_QUERY = String.format(
                "SELECT DISTINCT %s, %s FROM %s ORDER BY %s ASC", CALENDAR_LOOK_KEY_DATE,
                CALENDAR_CLOSET_KEY_CLOSET_ID, CALENDAR_CLOSET_TABLE, CALENDAR_CLOSET_KEY_ID);
        List<Pair<Date, String>> dateClosetIdPairList = new ArrayList<>();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Cursor cursor = db.rawQuery(CALENDAR_ITEM_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Date curDate = formatter.parse(cursor.getString(cursor
                            .getColumnIndex(CALENDAR_LOOK_KEY_DATE)));
                    String curClosetId = cursor.getString(cursor
                            .getColumnIndex(CALENDAR_CLOSET_KEY_CLOSET_ID));

                    dateClosetIdPairList.add(new Pair<Date, String>(curDate, curClosetId));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in getClosetIdByDuration.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        realm.beginTransaction();

        for(int i = 0; i< dateClosetIdPairList.size(); i++) {
            Pair<Date, String> pair = dateClosetIdPairList.get(i);
            long date = pair.first.getTime();
            String closetId = pair.second;
            CalendarItem calendarItem = realm.createObject(CalendarItem.class,
                    date + "#" + closetId);
            calendarItem.realmSet$closetId(pair.second);
            calendarItem.realmSet$date(date);
            Timestamp timestamp = new Timestamp(i * 1000);
            calendarItem.realmSet$addTime(new Date(timestamp.getTime()));
        }

        realm.commitTransaction();
    }

    public void moveRandomRuleItem(SQLiteDatabase db, Realm realm, HashMap<String, String> categoryMap, HashMap<String, String> subcategoryMap) {
        String SHUFFLE_RULE_SELECT_QUERY = String.format("SELECT * FROM %s ORDER BY %s ASC",
                SHUFFLE_RULE_TABLE, SHUFFLE_RULE_KEY_ID);
        List<ShuffleRule> rules = new ArrayList<>();

        Cursor cursor = db.rawQuery(SHUFFLE_RULE_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ShuffleRule rule = getShuffleRuleFromCursor(cursor);
                    rules.add(rule);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in getAllShuffleRuleEntries.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        realm.beginTransaction();

        for(int i = 0; i< rules.size(); i++) {
            ShuffleRule rule = rules.get(i);

            // A random UUID keys each rule, so rules never collide; the rule name is not carried
            // over.
            RandomRuleItem randomRuleItem = realm.createObject(RandomRuleItem.class, UUID.randomUUID().toString());
            JSONArray ruleItems = new JSONArray();
            try {
                for (int j = 0; j < rule.shuffleItems.size(); j++) {
                    ClosetFilter closetFilter = rule.shuffleItems.get(j);

                    // "All categories" in any language becomes a null filter.
                    String category = null, subcategory = null;
                    if(!closetFilter.category.equals("All Categories")
                            && !closetFilter.category.equals("所有类别")
                            && !closetFilter.category.equals("所有類別")) {
                        category = translateSingle(closetFilter.category, categoryMap);
                    }
                    if(!closetFilter.subCategory.equals("All Categories")
                            && !closetFilter.subCategory.equals("所有类别")
                            && !closetFilter.subCategory.equals("所有類別")) {
                        subcategory = translateSingle(closetFilter.subCategory, subcategoryMap);
                    }

                    // Each filter becomes an object such as {"category":null,"subcategory":"x"}.
                    // If any filter throws, the rule keeps the items built up to that point.
                    JSONObject object = new JSONObject();
                    object.put("category", category == null ? JSONObject.NULL : category);
                    object.put("subcategory", subcategory == null ? JSONObject.NULL : subcategory);
                    ruleItems.put(object);
                }
            } catch (Exception e) {
            }

            randomRuleItem.realmSet$ruleItems(ruleItems.toString());
            Timestamp timestamp = new Timestamp(i * 1000);
            randomRuleItem.realmSet$addTime(new Date(timestamp.getTime()));
        }

        realm.commitTransaction();
    }

    public void movePackingItem(SQLiteDatabase db, Realm realm) {
        String PACKING_SELECT_QUERY = String.format("SELECT * FROM %s ORDER BY %s ASC",
                PACKING_TABLE, PACKING_KEY_ID);
        List<com.lormerel.closet.database.expired.PackingItem> packingList = new ArrayList<>();

        Cursor cursor = db.rawQuery(PACKING_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    com.lormerel.closet.database.expired.PackingItem packingItem = getPackingItemFromCursor(cursor);
                    packingList.add(packingItem);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in getAllPackingEntries.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        realm.beginTransaction();
        // Dates are parsed as yyyy/MM/dd; if either date fails, both are set to null.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

        for(int i = 0; i< packingList.size(); i++) {
            com.lormerel.closet.database.expired.PackingItem oldItem = packingList.get(i);
            PackingItem newItem = realm.createObject(PackingItem.class, oldItem.packingId);
            newItem.realmSet$title(oldItem.title);

            try {
                newItem.realmSet$fromDate(formatter.parse(oldItem.fromDate));
                newItem.realmSet$toDate(formatter.parse(oldItem.toDate));
            } catch (Exception e) {
                newItem.realmSet$fromDate(null);
                newItem.realmSet$toDate(null);
            }

            // Each list becomes JSON array text: two ids give ["a","b"] and an empty list gives
            // [].
            newItem.realmSet$closetIds(new JSONArray(oldItem.closetIdList).toString());
            newItem.realmSet$lookIds(new JSONArray(oldItem.lookIdList).toString());
            Timestamp timestamp = new Timestamp(i * 1000);
            newItem.realmSet$addTime(new Date(timestamp.getTime()));
        }

        realm.commitTransaction();
    }

    public void moveCustomizeItem(SQLiteDatabase db, Realm realm, HashMap<String, String> categoryMap, HashMap<String, String> subcategoryMap, HashMap<String, String> occasionMap, HashMap<String, String> statusMap) {
        Map<String, List<String>> curCustomizeList = new HashMap<>();
        String CUSTOMIZE_SELECT_QUERY = String.format("SELECT * FROM %s ORDER BY %s ASC",
                CUSTOMIZE_TABLE, CUSTOMIZE_KEY_ID);

        Cursor cursor = db.rawQuery(CUSTOMIZE_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(cursor.getColumnIndex(CUSTOMIZE_KEY_KEY));
                    String value = cursor
                            .getString(cursor.getColumnIndex(CUSTOMIZE_KEY_VALUE));

                    List<String> list = new ArrayList<>();
                    // Only the four key forms below are kept. Any other key, such as the lowercase
                    // occasion key or a bare category key, leaves list empty, and the row is
                    // skipped.
                    if (key.equals(OCCASION_KEY)) {
                        key = CustomizeItem.CustomizeItemKey.OCCASION_KEY;
                        list = new ArrayList<>(Arrays.asList(TextUtils.split(value, ";")));
                        list = translateList(list, occasionMap);
                    } else if (key.equals(STATUS_KEY)) {
                        key = CustomizeItem.CustomizeItemKey.STATUS_KEY;
                        list = new ArrayList<>(Arrays.asList(TextUtils.split(value, ";")));
                        list = translateList(list, statusMap);
                    } else if (key.equals(CATEGORY_KEY)) {
                        key = CustomizeItem.CustomizeItemKey.CATEGORY_KEY;
                        list = new ArrayList<>(Arrays.asList(TextUtils.split(value, ";")));
                        list = translateList(list, categoryMap);
                    } else if (key.startsWith(SUBCATEGORY_KEY)) {
                        // For SUBCATEGORY_Tops the category is Tops. It is translated through
                        // categoryMap, and the new key is SUBCATEGORY_KEY, a #, then the
                        // translated category.
                        String category = key.replace(SUBCATEGORY_KEY, "");
                        key = CustomizeItem.CustomizeItemKey.SUBCATEGORY_KEY + "#"
                                + translateSingle(category, categoryMap);
                        list = new ArrayList<>(Arrays.asList(TextUtils.split(value, ";")));
                        list = translateList(list, subcategoryMap);
                    }

                    if (list.size() == 0) {
                        continue;
                    }

                    if (!curCustomizeList.containsKey(key)) {
                        curCustomizeList.put(key, new ArrayList<String>());
                    }
                    // Rows that map to the same new key are merged in row order before duplicates
                    // are removed.
                    curCustomizeList.get(key).addAll(list);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in getCustomizeItem.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        realm.beginTransaction();

        for(String key: curCustomizeList.keySet()) {
            // LinkedHashSet drops repeats but keeps first-seen order, so A, B, A, C becomes A, B,
            // C with orders 0, 1 and 2.
            List<String> valueList = new ArrayList<>(new LinkedHashSet<>(curCustomizeList.get(key)));
            for(int i = 0; i< valueList.size(); i++) {
                String value = valueList.get(i);
                // The key is "key#value", so each value may appear only once within a key; order
                // keeps its first position among the distinct values of the merged list.
                CustomizeItem customizeItem = realm.createObject(CustomizeItem.class, key + "#" + value);
                customizeItem.realmSet$customizeKey(key);
                customizeItem.realmSet$customizeValue(valueList.get(i));
                customizeItem.realmSet$order(i);
                Timestamp timestamp = new Timestamp(i * 1000);
                customizeItem.realmSet$addTime(new Date(timestamp.getTime()));
            }
        }

        realm.commitTransaction();
    }

    /**
     * A shuffle rule is a name plus a list of filters, stored as the filters' text joined with a
     * comma and a space.
     */
    private static class ShuffleRule {
        public List<ClosetFilter> shuffleItems;
        public String name;
        public static String delimiter = " + ";

        public ShuffleRule() {
            this.shuffleItems = new ArrayList<>();
            this.name = "";
        }

        public String toString() {
            List<String> data = new ArrayList<>();

            for (int i = 0; i < shuffleItems.size(); i++) {
                data.add(shuffleItems.get(i).toString());
            }

            return TextUtils.join(", ", data);
        }

        public List<ClosetFilter> fromString(String input) {
            List<ClosetFilter> result = new ArrayList<>();

            // Splits on a comma and a space and builds one ClosetFilter per piece; an empty string
            // yields no filters.
            String[] items = TextUtils.split(input, ", ");
            for (int i = 0; i < items.length; i++) {
                result.add(new ClosetFilter(items[i]));
            }

            return result;
        }
    }

    public void addSettingItem(SQLiteDatabase db, Realm realm, HashMap<String, String> seasonMap, HashMap<String, String> shopLocationMap) {
        realm.beginTransaction();

        SettingItem season = realm.createObject(SettingItem.class, SettingItem.SettingItemKey.SEASON_KEY);
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The season setting is all_seasons when the preference is unset or holds any of the
            // listed all-seasons labels; any other value goes through seasonMap.
            String val = prefs.getString("pref_key_general_season", "all_seasons");
            if(val.equals("all_seasons") || val.equals("All Seasons") || val.equals("所有季节") || val.equals("所有季節")) {
                season.realmSet$settingValue("all_seasons");
            } else {
                season.realmSet$settingValue(translateSingle(val, seasonMap));
            }
        }

        SettingItem shopLocation = realm.createObject(SettingItem.class, SettingItem.SettingItemKey.SHOPLOCATION_KEY);
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The default is the US shop location string resource, which is translated through
            // shopLocationMap like a stored value.
            String val = prefs.getString("pref_key_general_shop_location",
                    mContext.getString(R.string.shop_location_host_us));
            shopLocation.realmSet$settingValue(translateSingle(val, shopLocationMap));
        }

        SettingItem shopGender = realm.createObject(SettingItem.class, SettingItem.SettingItemKey.SHOPGENDER_KEY);
        // Women is written first to both the Realm setting and the preference, and the image path
        // test below replaces it only when it succeeds.
        shopGender.realmSet$settingValue(SHOP_GENDER_WOMEN);
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putString("pref_key_general_shop_gender",
                    SHOP_GENDER_WOMEN).apply();
        }

        // The first closet item's image path decides the shop gender.
        String query = String.format("SELECT * FROM %s", CLOSET_TABLE);
        Cursor cursor = db.rawQuery(query, null);
        try{
            if (cursor.moveToFirst()) {
                com.lormerel.closet.database.expired.ClosetItem closetItem = getClosetItemFromCursor(cursor);
                // Removing women first keeps that word from matching men, so a path containing
                // women_top stays women while one containing /men/ switches to men. The row tested
                // is whichever the unordered query returns first, and with no closet rows the
                // setting stays women.
                if(closetItem.imagePath.replace("women", "").contains("men")) {
                    shopGender.realmSet$settingValue(SHOP_GENDER_MEN);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    prefs.edit().putString("pref_key_general_shop_gender",
                            SHOP_GENDER_MEN).apply();
                }
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Error in getAllClosetEntries.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // All three settings are committed together, even when reading the closet row failed.
        realm.commitTransaction();
    }
}
