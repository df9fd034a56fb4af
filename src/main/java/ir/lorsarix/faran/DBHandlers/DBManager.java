/*
 * Defines the SQLite schema for two tables, clips and categories, as static name constants, and
 * creates or drops both tables with raw SQL. CreateTable and DeleteTable build their statements
 * from the same constants, so renaming a constant changes the table or column name that both
 * statements use.
 */
package ir.lorsarix.faran.DBHandlers;

import android.database.sqlite.SQLiteDatabase;

public class DBManager {

    public static int DB_VERSION = 1;

    public static String CLIPS_TABLE_NAME = "Clips";
    public static String CATEGORIES_TABLE_NAME = "Categories";

    /**
     * ID is the integer primary key of both tables. ClipID and CategoryID are plain INTEGER
     * columns with no UNIQUE constraint, so the schema itself does not stop duplicate ids in them.
     */
    public static String ID_COLUMN_NAME = "ID";
    public static String CLIP_ID_COLUMN_NAME = "ClipID";
    public static String DB_NAME = "ClipDB";
    public static String TEXT_COLUMN_NAME = "Text";
    public static String TITLE_COLUMN_NAME = "Title";
    public static String IMAGE_URL_COLUMN_NAME = "ImageURL";
    public static String CLIP_URL_COLUMN_NAME = "ClipURL";
    public static String SIZE_COLUMN_NAME = "Size";
    public static String TIME_COLUMN_NAME = "Time";
    public static String DATE_COLUMN_NAME = "Date";
    public static String STAR_COLUMN_NAME = "Star";

    public static String CATEGORY_ID_COLUMN_NAME = "CategoryID";
    public static String CATEGORY_TITLE_COLUMN_NAME = "CategoryTitle";


    /**
     * Uses CREATE TABLE without IF NOT EXISTS, so execSQL throws if either table already exists.
     * To rebuild the schema, DeleteTable has to run first.
     */
    public static void CreateTable(SQLiteDatabase db) {

        // Clips stores CategoryID as a bare integer with no foreign key, so no rule ties a clip to
        // a row in Categories.
        String CreateClipsTableQuery = "CREATE TABLE "+CLIPS_TABLE_NAME+"("
                + ID_COLUMN_NAME + " INTEGER PRIMARY KEY,"
                + CLIP_ID_COLUMN_NAME + " INTEGER," + CATEGORY_ID_COLUMN_NAME + " INTEGER,"
                + STAR_COLUMN_NAME + " INTEGER,"
                + TITLE_COLUMN_NAME + " TEXT ,"
                + TEXT_COLUMN_NAME + " TEXT,"
                + IMAGE_URL_COLUMN_NAME + " TEXT,"
                + CLIP_URL_COLUMN_NAME + " TEXT,"
                + SIZE_COLUMN_NAME + " TEXT,"
                + DATE_COLUMN_NAME + " TEXT,"
                + TIME_COLUMN_NAME + " TEXT)";

        String CreateCategoriesTableQuery = "CREATE TABLE " + CATEGORIES_TABLE_NAME + "("
                + ID_COLUMN_NAME + " INTEGER PRIMARY KEY,"
                + CATEGORY_ID_COLUMN_NAME + " INTEGER," + CATEGORY_TITLE_COLUMN_NAME + " TEXT)";

        db.execSQL(CreateClipsTableQuery);
        db.execSQL(CreateCategoriesTableQuery);
    }

    /**
     * IF EXISTS makes each drop do nothing when its table is absent, so this can run on an empty
     * database.
     */
    public static void DeleteTable(SQLiteDatabase db) {

        String DeleteClipsTableQuery = "DROP TABLE IF EXISTS " + CLIPS_TABLE_NAME;
        String DeleteCategoriesQuery = "DROP TABLE IF EXISTS " + CATEGORIES_TABLE_NAME;

        db.execSQL(DeleteClipsTableQuery);
        db.execSQL(DeleteCategoriesQuery);
    }
}
