/*
 * Builds the SQLite schema as string constants: each nested class names one table and its columns,
 * inheriting the _id column name from BaseColumns, and the SQL_ strings join those names with the
 * shared type fragments into CREATE TABLE, DROP TABLE IF EXISTS and ALTER TABLE ... ADD COLUMN
 * statements. Nothing is executed here; a caller runs the strings against a database and should
 * use the same column constants in its queries so names cannot drift from the schema. A table's
 * CREATE must run before any query on it, and each ALTER only succeeds on a closet or look table
 * that lacks the column it adds.
 */
package com.lormerel.closet.database;

import android.provider.BaseColumns;

/**
 * Defines the table contract for database.
 */
public final class ClosetTableContract {
    /**
     * Holds no state; every member is static, so no instance is needed to reach the names or
     * statements.
     */
    public ClosetTableContract() {}

    /**
     * Joins column definitions with no following space, which is why every type fragment below
     * starts with its own space; e.g. brand + TEXT_TYPE + COMMA_SEP gives "brand TEXT,".
     */
    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    /**
     * SQLite maps these declared types by its affinity rules: INT gives INTEGER affinity, DATE and
     * the DATETIME below give NUMERIC, and FLOAT gives REAL; values of other kinds can still be
     * stored in such columns.
     */
    private static final String INTEGER_TYPE = " INT";
    private static final String DATE_TYPE = " DATE";
    private static final String FLOAT_TYPE = " FLOAT";
    /**
     * Appended after a type, so the column rejects inserts that pass null or leave it out, since
     * no default is declared alongside it.
     */
    private static final String NOT_NULL = " NOT NULL";
    /**
     * Rows inserted without this column get SQLite's CURRENT_TIMESTAMP, a UTC text value of the
     * form YYYY-MM-DD HH:MM:SS.
     */
    private static final String TIMESTAMP = " DATETIME DEFAULT CURRENT_TIMESTAMP";

    /* Inner class that defines the closet table contents */
    public static abstract class ClosetEntry implements BaseColumns {
        /**
         * These names feed both the create statement below and any query that uses the constants;
         * changing one here alters the generated SQL but not a table that already exists on a
         * device.
         */
        public static final String TABLE_NAME = "closet";
        /**
         * Text identifier kept apart from the numeric _id row key; look_to_closet, calendar_item
         * and the closet id columns elsewhere use the same TEXT type.
         */
        public static final String COLUMN_NAME_CLOSET_ID = "closetId";
        public static final String COLUMN_NAME_IMAGE_PATH = "imagePath";
        public static final String COLUMN_NAME_CATEGORY = "category";
        public static final String COLUMN_NAME_SUBCATEGORY = "subcategory";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_BRAND = "brand";
        public static final String COLUMN_NAME_SEASON = "season";
        /**
         * Declared INT, so a numeric price is stored as an integer when it converts without loss;
         * the other descriptive closet columns are plain text.
         */
        public static final String COLUMN_NAME_PRICE = "price";
        public static final String COLUMN_NAME_SHOP_LINK = "shopLink";
        public static final String COLUMN_NAME_STATUS = "status";
        /**
         * Only closet column with a default, so inserts may leave it out and receive the insert
         * time.
         */
        public static final String COLUMN_NAME_ADD_TIME = "addTime";
        public static final String COLUMN_NAME_SIZE = "size";
        public static final String COLUMN_NAME_NOTE = "note";
    }

    /**
     * Yields "CREATE TABLE closet (_id INTEGER PRIMARY KEY,closetId TEXT NOT NULL,...,note TEXT
     * )"; _id aliases SQLite's rowid and is filled automatically when an insert omits it, and only
     * closetId, imagePath and category are required. The last column goes straight into " )" with
     * no COMMA_SEP, since a trailing comma would be a syntax error.
     */
    public static final String SQL_CREATE_CLOSET_ENTRY =
            "CREATE TABLE " + ClosetEntry.TABLE_NAME + " (" +
                    ClosetEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_CLOSET_ID + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_IMAGE_PATH + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_CATEGORY + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_SUBCATEGORY + TEXT_TYPE + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_COLOR + TEXT_TYPE + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_BRAND + TEXT_TYPE + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_SEASON + TEXT_TYPE + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_PRICE + INTEGER_TYPE + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_SHOP_LINK + TEXT_TYPE + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_STATUS + TEXT_TYPE + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_ADD_TIME + TIMESTAMP + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_SIZE + TEXT_TYPE + COMMA_SEP +
                    ClosetEntry.COLUMN_NAME_NOTE + TEXT_TYPE +
            " )";

    /**
     * IF EXISTS makes the drop a no-op when the table was never created, and since no table
     * declares a foreign key the DROP strings can run in any order.
     */
    public static final String SQL_DELETE_CLOSET_ENTRY =
            "DROP TABLE IF EXISTS " + ClosetEntry.TABLE_NAME;

    /* Inner class that defines the look table contents */
    public static abstract class LookEntry implements BaseColumns {
        public static final String TABLE_NAME = "look";
        /**
         * Text identifier for a look; look_to_closet, calendar_look and guess_look each declare a
         * lookId TEXT column of the same name.
         */
        public static final String COLUMN_NAME_LOOK_ID = "lookId";
        public static final String COLUMN_NAME_IMAGE_PATH = "imagePath";
        public static final String COLUMN_NAME_OCCASION = "occasion";
        public static final String COLUMN_NAME_SEASON = "season";
        public static final String COLUMN_NAME_ADD_TIME = "addTime";
        public static final String COLUMN_NAME_NOTE = "note";
    }
    /**
     * Unlike the closet table, occasion and season are both required here; addTime again defaults
     * to the insert time and note may be null.
     */
    public static final String SQL_CREATE_LOOK_ENTRY =
            "CREATE TABLE " + LookEntry.TABLE_NAME + " (" +
                    LookEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    LookEntry.COLUMN_NAME_LOOK_ID + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    LookEntry.COLUMN_NAME_IMAGE_PATH + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    LookEntry.COLUMN_NAME_OCCASION + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    LookEntry.COLUMN_NAME_SEASON + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    LookEntry.COLUMN_NAME_ADD_TIME + TIMESTAMP  + COMMA_SEP +
                    LookEntry.COLUMN_NAME_NOTE + TEXT_TYPE +
                    " )";

    public static final String SQL_DELETE_LOOK_ENTRY =
            "DROP TABLE IF EXISTS " + LookEntry.TABLE_NAME;

    /* Inner class that defines the look_to_closet table contents */
    public static abstract class LookToClosetEntry implements BaseColumns {
        /**
         * Each row pairs one lookId with one closetId; no foreign key or unique constraint is
         * declared, so the database accepts ids with no matching look or closet row and also
         * repeated pairs.
         */
        public static final String TABLE_NAME = "look_to_closet";
        public static final String COLUMN_NAME_LOOK_ID = "lookId";
        public static final String COLUMN_NAME_CLOSET_ID = "closetId";
        /**
         * imageIndex and matrix are both NOT NULL, so every link row must carry them; matrix is
         * stored as TEXT, not as numbers.
         */
        public static final String COLUMN_NAME_IMAGE_INDEX = "imageIndex";
        public static final String COLUMN_NAME_MATRIX = "matrix";
    }
    public static final String SQL_CREATE_LOOK_TO_CLOSET_ENTRY =
            "CREATE TABLE " + LookToClosetEntry.TABLE_NAME + " (" +
                    LookToClosetEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    LookToClosetEntry.COLUMN_NAME_LOOK_ID + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    LookToClosetEntry.COLUMN_NAME_CLOSET_ID + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    LookToClosetEntry.COLUMN_NAME_IMAGE_INDEX + INTEGER_TYPE + NOT_NULL  + COMMA_SEP +
                    LookToClosetEntry.COLUMN_NAME_MATRIX + TEXT_TYPE + NOT_NULL +
                    " )";

    public static final String SQL_DELETE_LOOK_TO_CLOSET_ENTRY =
            "DROP TABLE IF EXISTS " + LookToClosetEntry.TABLE_NAME;

    /* Inner class that defines the calendar_look table contents */
    public static abstract class CalendarLookEntry implements BaseColumns {
        public static final String TABLE_NAME = "calendar_look";
        /**
         * Declared DATE, which SQLite treats with NUMERIC affinity: purely numeric values are
         * stored as numbers while other text stays text, so writers and readers must agree on one
         * form for comparisons and lookups to match.
         */
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_LOOK_ID = "lookId";
    }
    /**
     * Yields "CREATE TABLE calendar_look (_id INTEGER PRIMARY KEY,date DATE NOT NULL,lookId TEXT
     * NOT NULL )"; no uniqueness is declared, so one date can appear in many rows.
     */
    public static final String SQL_CREATE_CALENDAR_LOOK_ENTRY =
            "CREATE TABLE " + CalendarLookEntry.TABLE_NAME + " (" +
                    CalendarLookEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    CalendarLookEntry.COLUMN_NAME_DATE + DATE_TYPE + NOT_NULL  + COMMA_SEP +
                    CalendarLookEntry.COLUMN_NAME_LOOK_ID + TEXT_TYPE + NOT_NULL  +
                    " )";

    public static final String SQL_DELETE_CALENDAR_LOOK_ENTRY =
            "DROP TABLE IF EXISTS " + CalendarLookEntry.TABLE_NAME;

    /* Inner class that defines the calendar_item table contents */
    public static abstract class CalendarItemEntry implements BaseColumns {
        public static final String TABLE_NAME = "calendar_item";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_CLOSET_ID = "closetId";
    }
    /**
     * Same shape as calendar_look, with closetId TEXT in place of lookId.
     */
    public static final String SQL_CREATE_CALENDAR_ITEM_ENTRY =
            "CREATE TABLE " + CalendarItemEntry.TABLE_NAME + " (" +
                    CalendarItemEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    CalendarItemEntry.COLUMN_NAME_DATE + DATE_TYPE + NOT_NULL  + COMMA_SEP +
                    CalendarItemEntry.COLUMN_NAME_CLOSET_ID + TEXT_TYPE + NOT_NULL  +
                    " )";

    public static final String SQL_DELETE_CALENDAR_ITEM_ENTRY =
            "DROP TABLE IF EXISTS " + CalendarItemEntry.TABLE_NAME;

    /* Inner class that defines the guess look table contents */
    public static abstract class GuessLookEntry implements BaseColumns {
        public static final String TABLE_NAME = "guess_look";
        public static final String COLUMN_NAME_GUESS_ID = "guessId";
        public static final String COLUMN_NAME_CLOSET_IDs = "closetIds";
        public static final String COLUMN_NAME_JUDGE = "judge";
        public static final String COLUMN_NAME_LOOK_ID = "lookId";
    }
    /**
     * All four data columns are NOT NULL, so a guess_look row cannot be inserted without a judge
     * value, which is declared INT.
     */
    public static final String SQL_CREATE_GUESS_LOOK_ENTRY =
            "CREATE TABLE " + GuessLookEntry.TABLE_NAME + " (" +
                    GuessLookEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    GuessLookEntry.COLUMN_NAME_GUESS_ID + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    GuessLookEntry.COLUMN_NAME_CLOSET_IDs + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    GuessLookEntry.COLUMN_NAME_JUDGE + INTEGER_TYPE + NOT_NULL  + COMMA_SEP +
                    GuessLookEntry.COLUMN_NAME_LOOK_ID + TEXT_TYPE + NOT_NULL  +
                    " )";

    public static final String SQL_DELETE_GUESS_LOOK_ENTRY =
            "DROP TABLE IF EXISTS " + GuessLookEntry.TABLE_NAME;

    /* Inner class that defines the customize table */
    public static abstract class CustomizeEntry implements BaseColumns {
        public static final String TABLE_NAME = "customize";
        /**
         * Generic key/value table: both columns are TEXT NOT NULL and nothing makes key unique, so
         * the same key can be stored more than once and reads must handle several matches.
         */
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_VALUE = "value";

        /**
         * Unlike the COLUMN_NAME_ constants, these strings name no column in the create statement
         * below.
         */
        public static final String CATEGORY_KEY = "CATEGORY_KEY";
        public static final String SUBCATEGORY_PREFIX = "SUBCATEGORY_";
        public static final String OCCASION_KEY = "OCCASION_KEY";
        public static final String STATUS_KEY = "STATUS_KEY";

        public static final String OLD_OCCASION_KEY = "occasion";
    }

    public static final String SQL_CREATE_CUSTOMIZE_ENTRY =
            "CREATE TABLE " + CustomizeEntry.TABLE_NAME + " (" +
                    CustomizeEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    CustomizeEntry.COLUMN_NAME_KEY + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    CustomizeEntry.COLUMN_NAME_VALUE + TEXT_TYPE + NOT_NULL  +
                    " )";

    public static final String SQL_DELETE_CUSTOMIZE_ENTRY =
            "DROP TABLE IF EXISTS " + CustomizeEntry.TABLE_NAME;

    /* Inner class that defines the packing table */
    public static abstract class PackingEntry implements BaseColumns {
        public static final String TABLE_NAME = "packing";
        public static final String COLUMN_NAME_PACKING_ID = "packingId";
        public static final String COLUMN_NAME_TITLE = "title";
        /**
         * Both dates are TEXT here, unlike the DATE columns of the calendar tables, so the
         * database compares them as strings.
         */
        public static final String COLUMN_NAME_FROM_DATE = "fromDate";
        public static final String COLUMN_NAME_TO_DATE = "toDate";
        public static final String COLUMN_NAME_CLOSET_IDS = "closetIds";
        public static final String COLUMN_NAME_LOOK_IDS = "lookIds";
    }

    /**
     * Every column after _id is NOT NULL, so a packing row must supply all six values.
     */
    public static final String SQL_CREATE_PACKING_ENTRY =
            "CREATE TABLE " + PackingEntry.TABLE_NAME + " (" +
                    PackingEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    PackingEntry.COLUMN_NAME_PACKING_ID + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    PackingEntry.COLUMN_NAME_TITLE + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    PackingEntry.COLUMN_NAME_FROM_DATE + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    PackingEntry.COLUMN_NAME_TO_DATE + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    PackingEntry.COLUMN_NAME_CLOSET_IDS + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    PackingEntry.COLUMN_NAME_LOOK_IDS + TEXT_TYPE + NOT_NULL  +
                    " )";

    public static final String SQL_DELETE_PACKING_ENTRY =
            "DROP TABLE IF EXISTS " + PackingEntry.TABLE_NAME;

    /* Inner class that defines the shuffle rule table */
    public static abstract class ShuffleRuleEntry implements BaseColumns {
        public static final String TABLE_NAME = "shuffle_rule";
        public static final String COLUMN_NAME_RULE_NAME = "ruleName";
        public static final String COLUMN_NAME_RULE_ITEMS = "ruleItems";
    }

    public static final String SQL_CREATE_SHUFFLE_RULE_ENTRY =
            "CREATE TABLE " + ShuffleRuleEntry.TABLE_NAME + " (" +
                    ShuffleRuleEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    ShuffleRuleEntry.COLUMN_NAME_RULE_NAME + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    ShuffleRuleEntry.COLUMN_NAME_RULE_ITEMS + TEXT_TYPE + NOT_NULL  +
                    " )";

    public static final String SQL_DELETE_SHUFFLE_RULE_ENTRY =
            "DROP TABLE IF EXISTS " + ShuffleRuleEntry.TABLE_NAME;

    /* Inner class that defines the fast shop table */
    public static abstract class FastShopEntry implements BaseColumns {
        public static final String TABLE_NAME = "fast_shop";
        /**
         * This column name is written with an underscore, unlike the camelCase names elsewhere, so
         * queries should use the constant rather than retyping the name; it is declared INT.
         */
        public static final String COLUMN_NAME_FILTER_GROUP = "filter_group";
        public static final String COLUMN_NAME_FAST_NAME = "fastName";
        public static final String COLUMN_NAME_FAST_VALUE = "fastValue";
    }

    public static final String SQL_CREATE_FAST_SHOP_ENTRY =
            "CREATE TABLE " + FastShopEntry.TABLE_NAME + " (" +
                    FastShopEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    FastShopEntry.COLUMN_NAME_FILTER_GROUP + INTEGER_TYPE + NOT_NULL  + COMMA_SEP +
                    FastShopEntry.COLUMN_NAME_FAST_NAME + TEXT_TYPE + NOT_NULL  + COMMA_SEP +
                    FastShopEntry.COLUMN_NAME_FAST_VALUE + TEXT_TYPE + NOT_NULL  +
                    " )";

    public static final String SQL_DELETE_FAST_SHOP_ENTRY =
            "DROP TABLE IF EXISTS " + FastShopEntry.TABLE_NAME;

    /* Inner class that defines the favorite shop item table */
    public static abstract class FavoriteShopItemEntry implements BaseColumns {
        public static final String TABLE_NAME = "favorite_shop_item";
        /**
         * Single data column, TEXT NOT NULL and not unique, so the same product id can be stored
         * in several rows.
         */
        public static final String COLUMN_NAME_PRODUCT_ID = "product_id";
    }

    public static final String SQL_CREATE_FAVORITE_SHOP_ITEM_ENTRY =
            "CREATE TABLE " + FavoriteShopItemEntry.TABLE_NAME + " (" +
                    FavoriteShopItemEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    FavoriteShopItemEntry.COLUMN_NAME_PRODUCT_ID + TEXT_TYPE + NOT_NULL  +
                    " )";

    public static final String SQL_DELETE_FAVORITE_SHOP_ITEM_ENTRY =
            "DROP TABLE IF EXISTS " + FavoriteShopItemEntry.TABLE_NAME;




    /**
     * These ADD COLUMN strings only fit a table that lacks the column; against a closet table
     * built by SQL_CREATE_CLOSET_ENTRY, which already declares size and note, SQLite rejects them
     * with a duplicate column error. Rows already present take the declared default rather than
     * null.
     */
    public static final String SQL_CLOSET_ENTRY_ADD_SIZE =
            "ALTER TABLE " + ClosetEntry.TABLE_NAME + " ADD COLUMN " +
                    ClosetEntry.COLUMN_NAME_SIZE + TEXT_TYPE + " DEFAULT ''";

    public static final String SQL_CLOSET_ENTRY_ADD_NOTE =
            "ALTER TABLE " + ClosetEntry.TABLE_NAME + " ADD COLUMN " +
                    ClosetEntry.COLUMN_NAME_NOTE + TEXT_TYPE + " DEFAULT ''";

    /**
     * Same pattern for the look table; it must not run on a table already created with note.
     */
    public static final String SQL_LOOK_ENTRY_ADD_NOTE =
            "ALTER TABLE " + LookEntry.TABLE_NAME + " ADD COLUMN " +
                    LookEntry.COLUMN_NAME_NOTE + TEXT_TYPE + " DEFAULT ''";
}
