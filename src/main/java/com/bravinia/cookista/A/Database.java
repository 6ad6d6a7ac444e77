/*
 * Keeps favorite recipes in a SQLite table of three text columns: ID, thumbURL and title. It
 * offers a lookup, an insert, a full read and a delete by ID, and each method opens the database
 * through getWritableDatabase. The table name is also the database name, and a version change
 * drops and recreates the table, discarding the saved rows.
 */
package com.bravinia.cookista.A;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "favorites";
    public static final String TAG = "Database";

    public Database(Context context) {
        super(context, TABLE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The table has no key or unique constraint, so addData accepts the same ID twice; isInDB
        // lets a caller check first.
        String createTable = "CREATE TABLE " + TABLE_NAME + " (ID TEXT, thumbURL TEXT, title TEXT)";
        db.execSQL(createTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String deleteTable = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(deleteTable);
        onCreate(db);

    }

    /**
     * Returns true when at least one row has this ID. A null ID returns false without running the
     * query.
     */
    public boolean isInDB(String ID) {

        SQLiteDatabase db = this.getWritableDatabase();
        if (ID == null) {
            return false;
        }
        String Query = "SELECT * FROM " + TABLE_NAME + " WHERE ID = ?";
        Cursor cursor = db.rawQuery(Query, new String[]{ID});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    public boolean addData(String recipeID, String thumbURL, String title) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", recipeID);
        // thumbURL must not be null because replaceAll runs on it.
        contentValues.put("thumbURL", thumbURL.replaceAll("'",""));
        contentValues.put("title", title);

        Log.d(TAG, "addData: Adding " + recipeID + "to " + TABLE_NAME);

        long result = db.insert(TABLE_NAME, null, contentValues);

        //if data was inserted incorrectly it will return -1
        if (result == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The caller must close the returned cursor. Columns come in creation order, which favorite()
     * reads as indices 0, 1 and 2.
     */
    public Cursor getData() {

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor data = db.rawQuery(query, null);
        return data;

    }

    /**
     * Removes every row with this ID, duplicates included; an unknown ID changes nothing.
     */
    public void deleteData(String ID) {

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "DELETE FROM " + TABLE_NAME + " WHERE ID = ?";
        db.execSQL(query, new Object[]{ID});
    }
}
