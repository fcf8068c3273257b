/*
 * Stores, lists, searches and deletes block words in the tblBlockWords table of the database that
 * DatabaseHelper opens. Each public operation except DeleteRow calls open() itself, does its work
 * and closes the helper in a finally block, so callers never hold a connection between calls.
 * DeleteRow uses the database field directly and so must run between open() and close(), as
 * DeleteSelectedBlockWords arranges. Inserts stamp the current time as text, and reads parse that
 * text back and reformat it for display. The static onCreate builds the table on whatever database
 * it is given.
 */
package com.app.nowandroidapplive.dbhelper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.app.nowandroidapplive.model.BlockWords;
import com.app.nowandroidapplive.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The lint suppression covers the SimpleDateFormat objects below, which use the default locale.
 */
@SuppressLint("SimpleDateFormat")
public class BlockWordsDbAdapter {

    /**
     * Table and column names are shared by onCreate and every query, so changing one must match
     * the existing table.
     */
    private static final String DB_TABLE = "tblBlockWords";

    private static final String ID = "ID";
    private static final String BLOCK_WORD = "BlockWord";
    private static final String ADDED_ON = "AddedOn";

    /**
     * Null until open() runs; each open() replaces it with a new writable connection.
     */
    private SQLiteDatabase database;
    private Context context;
    /**
     * Replaced on every open(); close() closes only the latest helper, so close() needs an earlier
     * open().
     */
    private DatabaseHelper dbHelper;

    //Constructor
    public BlockWordsDbAdapter(Context context) {
        this.context = context;
    }

    // open the database
    public BlockWordsDbAdapter open() throws SQLException {
        Log.d(Constants.Log_TAG, "Database open");
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }



    //Create Table
    public static void onCreate(SQLiteDatabase database){
        // ID is AUTOINCREMENT, so deleted ids are not handed out again; AddedOn is plain text in
        // the yyyy-MM-dd HH:mm:ss form written by CreateContentValues.
        database.execSQL("CREATE TABLE " + DB_TABLE +
                " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                BLOCK_WORD + " TEXT," +
                ADDED_ON + " TEXT " +
                ")");
    }

    // Close the database
    public void close() {
        dbHelper.close();
    }

    //Insert Block word into the database
    public String InsertBlockWord(BlockWords blockWords) {
        try {
            open();

            if ((int) database.insert(DB_TABLE, null, CreateContentValues(blockWords)) > 0) {
                return "Success";
            } else {
                return "DBError";
            }
        } catch (Exception e) {
            Log.e("BlockWordsDbAdapter: InsertNewMessage(): ", "Error occurred when insert message.");
        } finally {
            close(); // close db
        }
        return "Error";
    }

    /**
     * ID is left out so SQLite assigns it; AddedOn is the current device time formatted as text.
     */
    private ContentValues CreateContentValues(BlockWords blockWords) {

        ContentValues values = new ContentValues();

        values.put(BLOCK_WORD, blockWords.getBlockWord());

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        values.put(ADDED_ON, dateFormat.format(date));
        return values;
    }

    //Block Words List, newest first
    public ArrayList<BlockWords> GetBlockWords(String whereCondition) throws SQLException {
        Cursor mCursor = null;
        ArrayList<BlockWords> lstBlockWords = new ArrayList<BlockWords>();
        try {
            open();

            if (whereCondition != "") {
                // The search text is bound as a parameter and wrapped in %, so "bad" also matches
                // "badge"; SQLite LIKE ignores case for ASCII letters.
                mCursor = database.rawQuery("SELECT " + ID + "," + BLOCK_WORD + "," + ADDED_ON + " FROM " + DB_TABLE + " WHERE " + BLOCK_WORD + " Like ? ORDER BY ID ASC", new String[]{"%" + whereCondition + "%"});
            } else {
                mCursor = database.rawQuery("SELECT " + ID + "," + BLOCK_WORD + "," + ADDED_ON + " FROM " + DB_TABLE + " ORDER BY ID ASC ", null);
            }

            if (mCursor != null) { //check if list exists
                if (mCursor.getCount() > 0) { //check if cursor contains tupple(s)
                    // Starting at the last row and stepping back until before the first gives the
                    // newest-first order.
                    mCursor.moveToLast();
                    while (mCursor.isBeforeFirst() == false) {
                        BlockWords blockWords = new BlockWords();
                        blockWords.setId(mCursor.getString(0));
                        blockWords.setBlockWord(mCursor.getString(1));

                        //Convert Database Date Into Readable Date Format
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date addedOnDate = dateFormat.parse(mCursor.getString(2));
                        // Display form shows weekday and month names, such as a short weekday,
                        // short month, day, year and time, in the default locale.
                        SimpleDateFormat newDateFormat = new SimpleDateFormat("E MMM d yyyy HH:mm:ss");
                        blockWords.setCreatedDate(newDateFormat.format(addedOnDate));

                        lstBlockWords.add(blockWords);
                        mCursor.moveToPrevious();
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("Exception:" + ex.getMessage());
            Log.d(Constants.Log_TAG, ex.getMessage());
        } finally {
            close(); // close db
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
        }

        return lstBlockWords;
    }


    /**
     * Opens once for the whole batch; an exception from any row skips the rows after it, and the
     * connection is still closed.
     */
    public void DeleteSelectedBlockWords(ArrayList<BlockWords> lstDeleteBlockWords) {
        try {
            open();
            for (BlockWords blockWords : lstDeleteBlockWords) {
                boolean result = DeleteRow(blockWords.getId());
                Log.d(Constants.Log_TAG, "Message ID Deleted:" + blockWords.getId());
                Log.d(Constants.Log_TAG, "Result: " + result);
            }
        } catch (Exception ex) {
            Log.d(Constants.Log_TAG, "error:" + ex.getMessage());
        } finally {
            close(); // close db
        }
    }

    // Delete a row in Table Funcion
    public boolean DeleteRow(String rowID) {
        // Matches on ID equal to rowID and returns true only when at least one row was removed.
        return database.delete(DB_TABLE, ID + "=" + rowID, null) > 0;
    }


    //Get ALL Blocked Words
    public String GetAllBlockedWords(String selectedItemList) {
        String result = "";
        try {
            open();
            Cursor cursor;
            if (selectedItemList.equals(Constants.EMPTY_STRING)) {
                cursor = database.rawQuery("SELECT GROUP_CONCAT("+ BLOCK_WORD +") FROM " + DB_TABLE  + " ORDER BY ID ASC ", null);
            }
            else
            {
                cursor = database.rawQuery("SELECT GROUP_CONCAT("+ BLOCK_WORD +") FROM " + DB_TABLE + " where " + BLOCK_WORD + " NOT IN (" + selectedItemList + ") ORDER BY ID ASC ", null);
            }
            if (cursor != null) { //check if list exists
                if (cursor.getCount() > 0) { //check if cursor contains tupple(s)
                    // An aggregate query without GROUP BY returns one row, so this loop reads a
                    // single value.
                    cursor.moveToLast();
                    while (!cursor.isBeforeFirst()) {
                        result = cursor.getString(0);
                        cursor.moveToPrevious();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Log.d(Constants.Log_TAG, "error:" + ex.getMessage());
        } finally {
            close(); // close db
        }
        return result;
    }

    /**
     * Compares with COLLATE NOCASE, so "Spam" and "spam" count as duplicates for ASCII letters.
     * Returns true when any row matches and false when none match or an exception is caught.
     */
    public boolean CheckDuplicateBlockedWord(BlockWords blockWord) {
        Cursor cur = null;
        try {
            open();
            final String whereClause = BLOCK_WORD + " = ? COLLATE NOCASE";
            final String[] whereArgs = {

                    blockWord.getBlockWord()
            };

            cur = database.query(DB_TABLE, null, whereClause, whereArgs, null, null, null, null);
            if (cur == null) {
                return false;
            } else if (cur.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            Log.e("MessageDbAdapter: InsertNewMessage(): ", "Error occurred when insert message.");
        } finally {
            if (cur != null)
                cur.close();
            close(); // close db
        }
        return false;
    }


}
