/*
 * Keeps a user-maintained list of white words in the SQLite table tblWhiteWords, each with an
 * auto-numbered ID and the time it was added. As in the message adapter, each public method opens
 * a fresh writable database via DatabaseHelper and closes it before returning. Callers can add a
 * word, test for a case-insensitive duplicate first, list or search the words newest first, delete
 * chosen ones by ID, and fetch all words as one comma-joined string. Errors are logged and turned
 * into status strings, false or empty results.
 */
package com.app.nowandroidapplive.dbhelper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.app.nowandroidapplive.model.WhiteWords;
import com.app.nowandroidapplive.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class WhiteWordsDbAdapter {

    // Database table and column names
    private static final String DB_TABLE = "tblWhiteWords";
    private static final String ID = "ID";
    private static final String WHITE_WORD = "WhiteWord";
    private static final String ADDED_ON = "AddedOn";

    private Context context;
    private SQLiteDatabase database;

    private DatabaseHelper dbHelper;

    public WhiteWordsDbAdapter(Context context) {
        this.context = context;
    }

    public WhiteWordsDbAdapter open() throws SQLException {
        Log.d(Constants.Log_TAG, "Database open");
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Drops the table and recreates it, so all stored words are lost on upgrade.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
        onCreate(db);
    }

    /**
     * An SQLException, for example when the table already exists, is swallowed.
     */
    public static void onCreate(SQLiteDatabase database) {
        try {
            database.execSQL("CREATE TABLE " + DB_TABLE + " (" + ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + WHITE_WORD + " TEXT,"
                    + ADDED_ON + " TEXT" + " )");
        } catch (SQLException ex) {
        }
    }

    public void close() {
        // Unlike the message adapter there is no null check, so this relies on open() having
        // created dbHelper.
        dbHelper.close();
    }

    /**
     * Returns "Success" for a new row, "DBError" when insert reports -1, or "Error" on an
     * exception; the finally block closes the database after the result is chosen.
     */
    public String InsertWhiteWord(WhiteWords whiteWords) {

        try {
            open();
            int id = (int) database.insert(DB_TABLE, null,
                    CreateContentValues(whiteWords));
            return id > 0 ? "Success" : "DBError";
        } catch (Exception e) {
            Log.e("WhiteWordsDbAdapter: InsertNewWhiteWord(): ", "Error occurred when insert WhiteWord.");
            return "Error";
        } finally {
            close();
        }
    }

    private ContentValues CreateContentValues(WhiteWords whiteWords) {
        ContentValues values = new ContentValues();
        values.put(WHITE_WORD, whiteWords.getWhiteWord());

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        // The added time is the current local time, formatted as yyyy-MM-dd HH:mm:ss to match the
        // pattern GetWhiteWords parses.
        values.put(ADDED_ON, dateFormat.format(date));
        return values;
    }

    public ArrayList<WhiteWords> GetWhiteWords(String whereCondition)
            throws SQLException {
        Cursor mCursor = null;
        ArrayList<WhiteWords> lstWhiteWords = new ArrayList<WhiteWords>();

        try {
            open();

            // A non-empty term matches words containing it anywhere; an empty term lists every
            // word, with no row limit.
            if (!"".equals(whereCondition)) {
                mCursor = database.rawQuery("SELECT " + ID + "," + WHITE_WORD + "," + ADDED_ON
                        + " FROM " + DB_TABLE + " WHERE "
                        + WHITE_WORD + " Like ?  "
                        + "ORDER BY " + ID + " ASC", new String[]{"%" + whereCondition + "%"});
            } else {
                mCursor = database.rawQuery("SELECT " + ID + "," + WHITE_WORD + "," + ADDED_ON
                        + " FROM " + DB_TABLE + " " + "ORDER BY " + ID + " ASC ", null);
            }

            if (mCursor != null && mCursor.getCount() > 0) {

                // Reading from last to first returns the highest ID, the most recently added word,
                // first.
                mCursor.moveToLast();
                while (!mCursor.isBeforeFirst()) {
                    WhiteWords whiteWords = new WhiteWords();
                    whiteWords.setId(mCursor.getString(0));
                    whiteWords.setWhiteWord(mCursor.getString(1));

                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    // A stored time that does not parse ends the loop, and only the words
                    // collected so far are returned.
                    Date date = dateFormat.parse(mCursor.getString(2));
                    dateFormat.applyPattern("E MMM d yyyy HH:mm:ss");
                    whiteWords.setCreatedDate(dateFormat.format(date));

                    lstWhiteWords.add(whiteWords);
                    mCursor.moveToPrevious();
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception:" + ex.getMessage());
            Log.d(Constants.Log_TAG, ex.getMessage());
        } finally {
            close();
            if (mCursor != null && (!mCursor.isClosed()))
                mCursor.close();
        }
        return lstWhiteWords;
    }

    /**
     * The loop stops at the first failure; deletion is by the table's ID column, not by the word.
     */
    public void DeleteSelectedWhiteWords(ArrayList<WhiteWords> lstDeleteWhiteWords) {
        boolean result = false;
        try {
            open();
            for (WhiteWords whiteWords : lstDeleteWhiteWords) {
                result = DeleteRow(whiteWords.getId());
                Log.d(Constants.Log_TAG, "WhiteWord ID Deleted:" + whiteWords.getId());
                Log.d(Constants.Log_TAG, "Result: " + result);
            }
        } catch (Exception ex) {
            Log.d(Constants.Log_TAG, "error:" + ex.getMessage());
        } finally {
            close();
        }
    }

    /**
     * Needs the database already opened by the caller; true when a row with that ID was deleted.
     */
    public boolean DeleteRow(String rowID) {
        return database.delete(DB_TABLE, ID + "=?", new String[]{String.valueOf(rowID)}) > 0;
    }

    /**
     * notIn is inserted into the SQL as written, so it must already be a comma-separated list of
     * quoted words such as 'foo','bar', which excludes those two words.
     */
    public String GetAllWhitedWords(String notIn) {
        Cursor mCursor = null;
        String whitedWords = "";

        try {
            open();

            if (notIn.equals(Constants.EMPTY_STRING)) {
                // GROUP_CONCAT joins all words with commas into a single row; with no matching
                // words that value is NULL, so the method returns null rather than "".
                mCursor = database.rawQuery("SELECT GROUP_CONCAT(" + WHITE_WORD + ")"
                        + " FROM " + DB_TABLE + " " + "ORDER BY " + ID + " ASC ", null);
            } else {
                mCursor = database.rawQuery("SELECT GROUP_CONCAT(" + WHITE_WORD + ")"
                        + " FROM " + DB_TABLE + " where " + WHITE_WORD + " NOT IN (" + notIn + ") " + "ORDER BY " + ID + " ASC ", null);
            }

            if (mCursor != null && mCursor.getCount() > 0) {

                mCursor.moveToLast();
                while (!mCursor.isBeforeFirst()) {
                    whitedWords = mCursor.getString(0);
                    mCursor.moveToPrevious();
                }
            }
        } catch (Exception ex) {
            Log.d(Constants.Log_TAG, "error:" + ex.getMessage());
        } finally {
            // The cursor is closed before the database, the reverse of the order used in
            // GetWhiteWords.
            if (mCursor != null)
                mCursor.close();
            close();
        }
        return whitedWords;
    }

    /**
     * SQLite's NOCASE collation folds only ASCII letters, so "Apple" matches "apple" but accented
     * letters must match exactly; any error returns false, the same as no duplicate.
     */
    public boolean CheckDuplicateWhitedWord(WhiteWords whiteWords) {
        Cursor cur = null;
        try {
            open();
            // look for the same word, ignoring case
            final String query = WHITE_WORD + " = ? COLLATE NOCASE";
            cur = database.query(DB_TABLE, null, query,
                    new String[]{whiteWords.getWhiteWord()}, null, null, null, null);
            if (cur == null || cur.getCount() <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            Log.e("WhiteWordDbAdapter: InsertNewWhiteWord(): ", "Error occurred when insert whiteword.");
            return false;
        } finally {
            if (cur != null)
                cur.close();
            close();
        }
    }
}
