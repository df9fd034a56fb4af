/*
 * Stores and reads categories through SQLiteOpenHelper, in the same database file and with the
 * same create and upgrade steps as DBHandlerC. Rows map by column position to CategoryContent as
 * id, categoryID, title. The list read returns categories by ascending categoryID, the single read
 * returns null when the ID is absent, and update and delete select rows by categoryID. Read
 * methods close the cursor and the database before returning.
 */
package ir.lorsarix.faran.DBHandlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.lorsarix.faran.ContentStructs.CategoryContent;

import java.util.ArrayList;
import java.util.List;

public class DBHandlerCa extends SQLiteOpenHelper {

    public DBHandlerCa(Context context) {

        super(context, DBManager.DB_NAME, null, DBManager.DB_VERSION);

    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        DBManager.CreateTable(sqLiteDatabase);

    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        DBManager.DeleteTable(sqLiteDatabase);
        DBManager.CreateTable(sqLiteDatabase);

    }

    public void InsertCategory(final CategoryContent categoryContent) {

        ContentValues contentValues = new ContentValues();
        // id is not written; reads take it from column 0.
        contentValues.put(DBManager.CATEGORY_ID_COLUMN_NAME, categoryContent.categoryID);
        contentValues.put(DBManager.CATEGORY_TITLE_COLUMN_NAME, categoryContent.categoryTitle);

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        sqLiteDatabase.insert(DBManager.CATEGORIES_TABLE_NAME, null, contentValues);

    }

    public List<CategoryContent> GetAllCategories() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        List<CategoryContent> categoryContents = new ArrayList<>();

        // Ascending categoryID, so a category with ID 2 is listed before one with ID 5; an empty
        // table gives an empty list because the loop never starts.
        String query = "SELECT * FROM " + DBManager.CATEGORIES_TABLE_NAME + " ORDER BY " + DBManager.CATEGORY_ID_COLUMN_NAME;

        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            CategoryContent categoryContent = new CategoryContent();
            // Index reads assume the column order id, categoryID, title.
            categoryContent.id = cursor.getInt(0);
            categoryContent.categoryID  = cursor.getInt(1);
            categoryContent.categoryTitle = cursor.getString(2);

            categoryContents.add(categoryContent);

            cursor.moveToNext();
        }

        cursor.close();
        sqLiteDatabase.close();

        return categoryContents;
    }

    /**
     * Returns null when no category has this ID; if several match, only the first is mapped.
     */
    public CategoryContent GetCategoryByCategoryID(int categoryID){

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        CategoryContent categoryContent = null;

        String query = "SELECT * FROM " + DBManager.CATEGORIES_TABLE_NAME + " WHERE " + DBManager.CATEGORY_ID_COLUMN_NAME + "=" + categoryID;

        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        if(cursor != null && cursor.moveToFirst()){

            categoryContent = new CategoryContent();

            categoryContent.id = cursor.getInt(0);
            categoryContent.categoryID  = cursor.getInt(1);
            categoryContent.categoryTitle = cursor.getString(2);

        }

        cursor.close();
        sqLiteDatabase.close();

        return categoryContent;
    }

    /**
     * The row is found by the object's own categoryID, so this changes the title while categoryID
     * is written back with the same value.
     */
    public void UpdateCategoryByCategoryID(CategoryContent categoryContent) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(DBManager.CATEGORY_ID_COLUMN_NAME, categoryContent.categoryID);
        contentValues.put(DBManager.CATEGORY_TITLE_COLUMN_NAME, categoryContent.categoryTitle);

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.update(DBManager.CATEGORIES_TABLE_NAME, contentValues, DBManager.CATEGORY_ID_COLUMN_NAME + "=" + categoryContent.categoryID, null);

    }

    /**
     * Removes every row with this categoryID; clips that refer to it are not touched here.
     */
    public void DeleteCategoryByCategoryID(int categoryID) {

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        sqLiteDatabase.delete(DBManager.CATEGORIES_TABLE_NAME, DBManager.CATEGORY_ID_COLUMN_NAME + "=" + categoryID, null);

    }

}
