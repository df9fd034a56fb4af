/*
 * Reads and writes the clips table through SQLiteOpenHelper, turning each row into a ClipContent
 * and back. Every list query selects all columns, orders by clipID descending so the highest ID
 * comes first, and maps the columns by position into a new ClipContent per row. Update and delete
 * pick rows by clipID. Read methods close the cursor and the database before returning, while
 * write methods leave the database open. ClipAdapter drives the list queries and the star updates.
 */
package ir.lorsarix.faran.DBHandlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.lorsarix.faran.ContentStructs.ClipContent;

import java.util.ArrayList;
import java.util.List;

public class DBHandlerC extends SQLiteOpenHelper {

    /**
     * Uses the same DB_NAME and DB_VERSION as DBHandlerCa, so both helpers open one database file
     * and either one may run onCreate; both delegate to the same DBManager.CreateTable.
     */
    public DBHandlerC(Context context) {

        super(context, DBManager.DB_NAME, null, DBManager.DB_VERSION);

    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        DBManager.CreateTable(sqLiteDatabase);

    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Called when DB_VERSION is raised above the stored version; nothing is migrated,
        // DeleteTable runs first and then CreateTable.
        DBManager.DeleteTable(sqLiteDatabase);
        DBManager.CreateTable(sqLiteDatabase);

    }

    /**
     * Every field except id is written; id is read back later from column 0. star goes in as a
     * Boolean, and the reads count a clip as starred only when the stored value equals 1.
     */
    public void InsertClip(final ClipContent clipContent) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(DBManager.CLIP_ID_COLUMN_NAME, clipContent.clipID);
        contentValues.put(DBManager.CATEGORY_ID_COLUMN_NAME, clipContent.categoryID);
        contentValues.put(DBManager.STAR_COLUMN_NAME, clipContent.star);
        contentValues.put(DBManager.TITLE_COLUMN_NAME, clipContent.title);
        contentValues.put(DBManager.TEXT_COLUMN_NAME, clipContent.text);
        contentValues.put(DBManager.IMAGE_URL_COLUMN_NAME, clipContent.imageURL);
        contentValues.put(DBManager.CLIP_URL_COLUMN_NAME, clipContent.clipURL);
        contentValues.put(DBManager.SIZE_COLUMN_NAME, clipContent.size);
        contentValues.put(DBManager.DATE_COLUMN_NAME, clipContent.date);
        contentValues.put(DBManager.TIME_COLUMN_NAME, clipContent.time);

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.insert(DBManager.CLIPS_TABLE_NAME, null, contentValues);

    }

    /**
     * Newest clip first, ordered by clipID descending. The cursor and the database are closed
     * before returning.
     */
    public List<ClipContent> GetAllClips() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        List<ClipContent> clipContents = new ArrayList<>();

        String query = "SELECT * FROM " + DBManager.CLIPS_TABLE_NAME + " ORDER BY " + DBManager.CLIP_ID_COLUMN_NAME + " DESC";

        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            ClipContent clipContent = new ClipContent();
            // Columns are read by index, so the table must keep the order id, clipID, categoryID,
            // star, title, text, imageURL, clipURL, size, date, time; every read below repeats
            // this mapping.
            clipContent.id = cursor.getInt(0);
            clipContent.clipID = cursor.getInt(1);
            clipContent.categoryID = cursor.getInt(2);
            clipContent.star = cursor.getInt(3) ==1;
            clipContent.title = cursor.getString(4);
            clipContent.text = cursor.getString(5);
            clipContent.imageURL = cursor.getString(6);
            clipContent.clipURL = cursor.getString(7);
            clipContent.size = cursor.getString(8);
            clipContent.date = cursor.getString(9);
            clipContent.time = cursor.getString(10);

            clipContents.add(clipContent);

            cursor.moveToNext();
        }

        cursor.close();
        sqLiteDatabase.close();

        return clipContents;
    }

    /**
     * Same row mapping and clipID descending order as GetAllClips, limited to rows whose star
     * column is exactly 1, the value SetStarByClipID writes for true.
     */
    public List<ClipContent> GetStaredClips() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        List<ClipContent> clipContents = new ArrayList<>();

        String query = "SELECT * FROM " + DBManager.CLIPS_TABLE_NAME + " WHERE " + DBManager.STAR_COLUMN_NAME + "=1 ORDER BY " + DBManager.CLIP_ID_COLUMN_NAME + " DESC";

        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            ClipContent clipContent = new ClipContent();
            clipContent.id = cursor.getInt(0);
            clipContent.clipID = cursor.getInt(1);
            clipContent.categoryID = cursor.getInt(2);
            clipContent.star = cursor.getInt(3) ==1;
            clipContent.title = cursor.getString(4);
            clipContent.text = cursor.getString(5);
            clipContent.imageURL = cursor.getString(6);
            clipContent.clipURL = cursor.getString(7);
            clipContent.size = cursor.getString(8);
            clipContent.date = cursor.getString(9);
            clipContent.time = cursor.getString(10);

            clipContents.add(clipContent);

            cursor.moveToNext();
        }

        cursor.close();
        sqLiteDatabase.close();

        return clipContents;
    }

    /**
     * Matches str anywhere in the title: str "sea" is bound as "%sea%" and matches a title such as
     * "Deep sea". Through the ? binding a quote in str is matched as text, while % and _ in str
     * still act as LIKE wildcards; an empty str matches every row.
     */
    public List<ClipContent> GetClipsBySearch(String str) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        List<ClipContent> clipContents = new ArrayList<>();

        String query = "SELECT * FROM " + DBManager.CLIPS_TABLE_NAME + " WHERE " + DBManager.TITLE_COLUMN_NAME + " LIKE ? ORDER BY " + DBManager.CLIP_ID_COLUMN_NAME + " DESC";

        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{"%" + str + "%"});

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            ClipContent clipContent = new ClipContent();
            clipContent.id = cursor.getInt(0);
            clipContent.clipID = cursor.getInt(1);
            clipContent.categoryID = cursor.getInt(2);
            clipContent.star = cursor.getInt(3) ==1;
            clipContent.title = cursor.getString(4);
            clipContent.text = cursor.getString(5);
            clipContent.imageURL = cursor.getString(6);
            clipContent.clipURL = cursor.getString(7);
            clipContent.size = cursor.getString(8);
            clipContent.date = cursor.getString(9);
            clipContent.time = cursor.getString(10);

            clipContents.add(clipContent);

            cursor.moveToNext();
        }

        cursor.close();
        sqLiteDatabase.close();

        return clipContents;
    }

    public List<ClipContent> GetClipsByCategory(int categoryID) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        List<ClipContent> clipContents = new ArrayList<>();

        // The int is joined straight into the SQL text, so categoryID 3 gives a condition of the
        // form column=3; rows keep the clipID descending order.
        String query = "SELECT * FROM " + DBManager.CLIPS_TABLE_NAME + " WHERE " + DBManager.CATEGORY_ID_COLUMN_NAME + "=" + categoryID + " ORDER BY " + DBManager.CLIP_ID_COLUMN_NAME + " DESC";

        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            ClipContent clipContent = new ClipContent();
            clipContent.id = cursor.getInt(0);
            clipContent.clipID = cursor.getInt(1);
            clipContent.categoryID = cursor.getInt(2);
            clipContent.star = cursor.getInt(3) ==1;
            clipContent.title = cursor.getString(4);
            clipContent.text = cursor.getString(5);
            clipContent.imageURL = cursor.getString(6);
            clipContent.clipURL = cursor.getString(7);
            clipContent.size = cursor.getString(8);
            clipContent.date = cursor.getString(9);
            clipContent.time = cursor.getString(10);

            clipContents.add(clipContent);

            cursor.moveToNext();
        }

        cursor.close();
        sqLiteDatabase.close();

        return clipContents;
    }

    /**
     * Returns null when no row has this clipID; if several do, only the first row the cursor
     * yields is mapped.
     */
    public ClipContent GetClipByClipID(int clipID){

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ClipContent clipContent = null;

        String query = "SELECT * FROM " + DBManager.CLIPS_TABLE_NAME + " WHERE " + DBManager.CLIP_ID_COLUMN_NAME + "=" + clipID;

        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        if(cursor != null && cursor.moveToFirst()){

            clipContent = new ClipContent();

            clipContent.id = cursor.getInt(0);
            clipContent.clipID = cursor.getInt(1);
            clipContent.categoryID = cursor.getInt(2);
            clipContent.star = cursor.getInt(3) ==1;
            clipContent.title = cursor.getString(4);
            clipContent.text = cursor.getString(5);
            clipContent.imageURL = cursor.getString(6);
            clipContent.clipURL = cursor.getString(7);
            clipContent.size = cursor.getString(8);
            clipContent.date = cursor.getString(9);
            clipContent.time = cursor.getString(10);
        }

        // The cursor is closed whether or not a row was found.
        cursor.close();
        sqLiteDatabase.close();

        return clipContent;
    }

    /**
     * star is left out of the values, so updating a clip's details keeps the star already stored;
     * the row is found by clipID and clipID is written back unchanged.
     */
    public void UpdateClipByClipIDWithOutStar(final ClipContent clipContent) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(DBManager.CLIP_ID_COLUMN_NAME, clipContent.clipID);
        contentValues.put(DBManager.CATEGORY_ID_COLUMN_NAME, clipContent.categoryID);
        contentValues.put(DBManager.TITLE_COLUMN_NAME, clipContent.title);
        contentValues.put(DBManager.TEXT_COLUMN_NAME, clipContent.text);
        contentValues.put(DBManager.IMAGE_URL_COLUMN_NAME, clipContent.imageURL);
        contentValues.put(DBManager.CLIP_URL_COLUMN_NAME, clipContent.clipURL);
        contentValues.put(DBManager.SIZE_COLUMN_NAME, clipContent.size);
        contentValues.put(DBManager.DATE_COLUMN_NAME, clipContent.date);
        contentValues.put(DBManager.TIME_COLUMN_NAME, clipContent.time);

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.update(DBManager.CLIPS_TABLE_NAME, contentValues, DBManager.CLIP_ID_COLUMN_NAME + "=" + clipContent.clipID, null);

    }

    /**
     * Stores 1 or 0, the values GetStaredClips and every read's getInt(3)==1 test expect; a clipID
     * with no row updates nothing.
     */
    public void SetStarByClipID(int clipID, boolean star) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(DBManager.STAR_COLUMN_NAME, star?1:0);

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.update(DBManager.CLIPS_TABLE_NAME, contentValues, DBManager.CLIP_ID_COLUMN_NAME + "=" + clipID, null);

    }

    /**
     * Removes every row with this clipID; an unknown ID deletes nothing.
     */
    public void DeleteClipByClipID(int clipID) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(DBManager.CLIPS_TABLE_NAME, DBManager.CLIP_ID_COLUMN_NAME + "=" + clipID, null);

    }

}
