/*
 * Keeps channel words in the tblChannelWords table of the database opened by DatabaseHelper, with
 * operations to add, list, search, delete and check for duplicates. Every public operation except
 * DeleteRow opens its own connection through open() and closes the helper in a finally block, so
 * no connection stays open between calls. DeleteRow reads the database field directly and
 * therefore runs only inside an open()/close() pair, which DeleteSelectedChannelWords provides.
 * Insert writes the current time as text; both list methods parse that text back, and
 * GetChannelWords reformats it for display. onCreate builds the table, and onUpgrade calls it only
 * when upgrading from version 2.
 */
package com.app.nowandroidapplive.dbhelper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.app.nowandroidapplive.model.ChannelWords;
import com.app.nowandroidapplive.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Suppresses the lint warning for the SimpleDateFormat objects below, which rely on the default
 * locale.
 */
@SuppressLint("SimpleDateFormat")
public class ChannelWordsDbAdapter {

    /**
     * These names are used by onCreate and by every query, so they must stay in step with the
     * table already on disk.
     */
    private static final String DB_TABLE = "tblChannelWords";

    private static final String ID = "ID";
    private static final String CHANNEL_WORD = "Channel";
    private static final String ADDED_ON = "AddedOn";

    /**
     * Null until open() runs; each open() swaps in a fresh writable connection.
     */
    private SQLiteDatabase database;
    private Context context;
    /**
     * A new helper is made on each open(), and close() closes only that latest one, so close()
     * needs an earlier open().
     */
    private DatabaseHelper dbHelper;

    //Constructor
    public ChannelWordsDbAdapter(Context context) {
        this.context = context;
    }

    // open the database
    public ChannelWordsDbAdapter open() throws SQLException {
        Log.d(Constants.Log_TAG, "Database open");
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * This is not the helper's upgrade hook; it runs only when called directly. Only an old
     * version of 2 creates the table, so 2 to 3 creates it and 1 to 3 does nothing. If the table
     * already exists, CREATE TABLE throws.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 2) {
            onCreate(db);
        }
    }

    //Create Table
    public static void onCreate(SQLiteDatabase database){
        // The ID column is AUTOINCREMENT, so a deleted id is never given to a new row; AddedOn is
        // text in the yyyy-MM-dd HH:mm:ss form.
        database.execSQL("CREATE TABLE " + DB_TABLE +
                " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                CHANNEL_WORD + " TEXT," +
                ADDED_ON + " TEXT " +
                ")");
    }


    // Close the database
    public void close() {
        dbHelper.close();
    }

    //Insert Channel word into the database
    public String InsertChannelWord(ChannelWords channelWords) {
        try {
            open();

            if ((int) database.insert(DB_TABLE, null, CreateContentValues(channelWords)) > 0) {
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
     * ID is omitted so SQLite chooses it, and AddedOn records the device's current local time as
     * text.
     */
    private ContentValues CreateContentValues(ChannelWords channelWords) {

        ContentValues values = new ContentValues();

        values.put(CHANNEL_WORD, channelWords.getChannelWord());

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        values.put(ADDED_ON, dateFormat.format(date));
        return values;
    }

    //Channel Words List, newest first
    public ArrayList<ChannelWords> GetChannelWords(String whereCondition) throws SQLException {
        Cursor mCursor = null;
        ArrayList<ChannelWords> lstChannelWords = new ArrayList<ChannelWords>();

        try {
            open();

            if (whereCondition != "") {
                // Binding the text as a parameter inside % signs makes this a substring search;
                // "news" matches "technews", ignoring ASCII case.
                mCursor = database.rawQuery("SELECT " + ID + "," + CHANNEL_WORD + "," + ADDED_ON + " FROM " + DB_TABLE + " WHERE " + CHANNEL_WORD + " Like ? ORDER BY ID ASC", new String[]{"%" + whereCondition + "%"});
            } else {
                mCursor = database.rawQuery("SELECT " + ID + "," + CHANNEL_WORD + "," + ADDED_ON + " FROM " + DB_TABLE + " ORDER BY ID ASC ", null);
            }

            if (mCursor != null) { //check if list exists
                if (mCursor.getCount() > 0) { //check if cursor contains tupple(s)
                    // Moving to the last row and stepping backwards until before the first yields
                    // the newest entry first.
                    mCursor.moveToLast();
                    while (mCursor.isBeforeFirst() == false) {
                        ChannelWords channelWords = new ChannelWords();
                        channelWords.setId(mCursor.getString(0));
                        channelWords.setChannelWord(mCursor.getString(1));

                        //Convert Database Date Into Readable Date Format
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date addedOnDate = dateFormat.parse(mCursor.getString(2));
                        // The display pattern spells out the weekday and month names in the
                        // default locale, followed by day, year and time.
                        SimpleDateFormat newDateFormat = new SimpleDateFormat("E MMM d yyyy HH:mm:ss");
                        channelWords.setCreatedDate(newDateFormat.format(addedOnDate));

                        lstChannelWords.add(channelWords);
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

        return lstChannelWords;
    }


    /**
     * Runs the same query and reverse walk as GetChannelWords but returns only the channel names,
     * upper-cased with the default locale, e.g. "sports" becomes "SPORTS". The date is still
     * parsed, so a bad AddedOn value ends the list early here too.
     */
    public List<String> GetChannelList(String whereCondition) throws SQLException {
        Cursor mCursor = null;
        List<String> lstChannelWords = new ArrayList<String>();
        try {
            open();

            if (whereCondition != "") {
                mCursor = database.rawQuery("SELECT " + ID + "," + CHANNEL_WORD + "," + ADDED_ON + " FROM " + DB_TABLE + " WHERE " + CHANNEL_WORD + " Like ? ORDER BY ID ASC", new String[]{"%" + whereCondition + "%"});
            } else {
                mCursor = database.rawQuery("SELECT " + ID + "," + CHANNEL_WORD + "," + ADDED_ON + " FROM " + DB_TABLE + " ORDER BY ID ASC ", null);
            }

            if (mCursor != null) { //check if list exists
                if (mCursor.getCount() > 0) { //check if cursor contains tupple(s)
                    mCursor.moveToLast();
                    while (mCursor.isBeforeFirst() == false) {
                        ChannelWords channelWords = new ChannelWords();
                        channelWords.setId(mCursor.getString(0));
                        channelWords.setChannelWord(mCursor.getString(1));

                        //Convert Database Date Into Readable Date Format
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date addedOnDate = dateFormat.parse(mCursor.getString(2));
                        SimpleDateFormat newDateFormat = new SimpleDateFormat("E MMM d yyyy HH:mm:ss");
                        channelWords.setCreatedDate(newDateFormat.format(addedOnDate));

                        // Only the upper-cased name is added, so the ChannelWords object built
                        // above is not returned.
                        lstChannelWords.add(mCursor.getString(1).toUpperCase());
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

        return lstChannelWords;
    }


    /**
     * The connection is opened once for the whole list; an exception on any entry skips the
     * entries after it, and the connection is still closed.
     */
    public void DeleteSelectedChannelWords(ArrayList<ChannelWords> lstDeleteChannelWords) {
        try {
            open();
            for (ChannelWords channelWords : lstDeleteChannelWords) {
                boolean result = DeleteRow(channelWords.getId());
                Log.d(Constants.Log_TAG, "Channel ID Deleted:" + channelWords.getId());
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
        // Deletes the row whose ID equals rowID and returns true only when a row was actually
        // removed.
        return database.delete(DB_TABLE, ID + "=" + rowID, null) > 0;
    }


    //Get ALL Channel Words
    public String GetAllChanneledWords(String selectedItemList) {
        String result = "";
        try {
            open();
            Cursor cursor;
            if (selectedItemList.equals(Constants.EMPTY_STRING)) {
                cursor = database.rawQuery("SELECT GROUP_CONCAT("+ CHANNEL_WORD +") FROM " + DB_TABLE  + " ORDER BY ID ASC ", null);
            }
            else
            {
                cursor = database.rawQuery("SELECT GROUP_CONCAT("+ CHANNEL_WORD +") FROM " + DB_TABLE + " where " + CHANNEL_WORD + " NOT IN (" + selectedItemList + ") ORDER BY ID ASC ", null);
            }
            if (cursor != null) { //check if list exists
                if (cursor.getCount() > 0) { //check if cursor contains tupple(s)
                    // An aggregate with no GROUP BY returns exactly one row, so this loop reads
                    // one value.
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
     * COLLATE NOCASE makes the match ignore ASCII case, so "News" and "news" collide. Returns true
     * when any row matches, and false when none do or an exception is caught.
     */
    public boolean CheckDuplicateChanneledWord(ChannelWords channelWord) {
        Cursor cur = null;
        try {
            open();
            final String whereClause = CHANNEL_WORD + " = ? COLLATE NOCASE";
            final String[] whereArgs = {

                    channelWord.getChannelWord()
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
