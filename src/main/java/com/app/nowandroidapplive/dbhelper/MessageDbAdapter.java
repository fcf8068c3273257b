/*
 * Stores and reads back chat messages in the SQLite table tblMessage, keyed for de-duplication by
 * the message's MessageId. Every public operation opens its own writable database through a new
 * DatabaseHelper and closes it again before returning, so no connection stays open between calls.
 * Reads turn each row into a Message, reformatting the stored timestamp for display, and return
 * rows highest ID first. Deleting a message also removes its cached image from the device media
 * store, and the read flag is set per MessageId. Most failures are logged and swallowed, leaving
 * an empty list, a null or no change.
 */
package com.app.nowandroidapplive.dbhelper;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.util.Log;

import com.app.nowandroidapplive.R;
import com.app.nowandroidapplive.model.Message;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class MessageDbAdapter {

    // Database table and column names
    private static final String DB_TABLE = "tblMessage";
    private static final String ID = "ID";
    private static final String TAG_NAME = "TagName";
    private static final String DESCRIPTION = "Description";
    private static final String PHOTO_PATH = "PhotoPath";
    private static final String LATITUDE = "Latitude";
    private static final String LONGITUDE = "Longitude";
    private static final String ADDED_ON = "AddedOn";
    private static final String MESSAGE_ID = "MessageId";
    private static final String CHANNEL = "Channel";
    private static final String READ = "Read";
    private static final String USERNAME = "UserName";
    private static final String PROFILE_PHOTO = "ProfilePhoto";
    private static final String THUMBNAIL = "Thumbnail";
    private static final String LOC = "Loc";
    private static final String ANNONYMOUS = "annonymous";

    /**
     * Kept so each call can build a fresh DatabaseHelper and reach string resources and the
     * content resolver.
     */
    private Context context;
    /**
     * Set only by open(); DeleteRow uses it directly, so it is valid only while a public method
     * holds the database open.
     */
    private SQLiteDatabase database;

    private DatabaseHelper dbHelper;

    public MessageDbAdapter(Context context) {
        this.context = context;
    }

    public MessageDbAdapter open() throws SQLException {
        Log.d(Constants.Log_TAG, "Database open");
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public static void onCreate(SQLiteDatabase database) {
    }

    /**
     * Null check lets close() run in a finally block even when open() threw before the helper was
     * created.
     */
    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    @SuppressLint("SimpleDateFormat")
    public void InsertNewMessage(Message message) {
        // Inserts only when no row already carries the same MessageId, so receiving a message
        // twice stores it once.
        try {
            open();

            String query = "SELECT * FROM " + DB_TABLE + "  "
                    + "WHERE MessageId = ?";

            Cursor mCursor = database.rawQuery(query, new String[]{String.valueOf(message.getMsgId())});
            if (mCursor == null || mCursor.getCount() == 0) {
                // SQLiteDatabase.insert returns -1 on failure, which is only logged here.
                long id = database.insert(DB_TABLE, null, CreateContentValues(message));
                Log.d("", "Db id" + id);
            }
            mCursor.close();
        } catch (Exception e) {
            // Any failure, including in the lookup, is swallowed; the caller gets no signal that
            // the message was not stored.
            Log.e("MessageDbAdapter: InsertNewMessage(): ", "Error occurred when insert message.");
        } finally {
            close();
        }
    }

    /**
     * Maps a Message onto column values; the Read and ID columns are not set here.
     */
    private ContentValues CreateContentValues(Message message) {
        ContentValues values = new ContentValues();
        values.put(MESSAGE_ID, message.getMsgId());
        values.put(TAG_NAME, message.getTag());
        values.put(DESCRIPTION, message.getMessage());
        values.put(PHOTO_PATH, message.getImgURL());
        values.put(LATITUDE, message.getLatitude());
        values.put(LONGITUDE, message.getLongitude());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        // AddedOn takes the message's own created date, not the time of insertion.
        values.put(ADDED_ON, message.getCreatedDate());
        values.put(CHANNEL, message.getChannel());
        values.put(USERNAME, message.getUserName());
        values.put(PROFILE_PHOTO, message.getPhotoPath());
        values.put(THUMBNAIL, message.getThumbnail());
        values.put(LOC, message.getLoc());
        // The boolean is stored as 1 or 0 and read back by comparing with 1.
        values.put(ANNONYMOUS, message.isAnnonymous() ? 1 : 0);
        return values;
    }

    public ArrayList<Message> GetMessages(String whereCondition)
            throws SQLException {
        Cursor mCursor = null;
        ArrayList<Message> lstMessages = new ArrayList<Message>();

        try {
            open();

            // A non-empty term matches rows whose tag or description contains it anywhere, via
            // LIKE with % on both sides; an empty term returns the latest rows instead.
            if (!"".equals(whereCondition)) {
                mCursor = database.rawQuery("SELECT " + ID + "," + TAG_NAME
                        + "," + DESCRIPTION + "," + PHOTO_PATH + "," + LATITUDE + ","
                        + LONGITUDE + "," + ADDED_ON + "," + MESSAGE_ID + ","
                        + CHANNEL + "," + THUMBNAIL + "," + LOC + "," + READ + "," + USERNAME + "," + PROFILE_PHOTO + "," + ANNONYMOUS

                        + " FROM " + DB_TABLE + "  " + "WHERE ("
                        + TAG_NAME + " Like ? OR " + DESCRIPTION + " Like ?) "
                        + "ORDER BY " + ID + " ASC",
                        new String[]{"%" + whereCondition + "%", "%" + whereCondition + "%"});
            } else {
                mCursor = database.rawQuery("SELECT " + ID + "," + TAG_NAME
                        + "," + DESCRIPTION + "," + PHOTO_PATH + "," + LATITUDE + ","
                        + LONGITUDE + "," + ADDED_ON + "," + MESSAGE_ID + ","
                        + CHANNEL + "," + THUMBNAIL + "," + LOC + "," + READ + "," + USERNAME + "," + PROFILE_PHOTO + "," + ANNONYMOUS
                        + " FROM (SELECT * FROM " + DB_TABLE + " ORDER BY " + ID + " DESC LIMIT 2000) "
                        + "ORDER BY " + ID + " ASC", null);
            }

            if (mCursor != null && mCursor.getCount() > 0) {

                // Walking from the last row back to the first gives a list ordered from highest ID
                // to lowest, so the newest message comes first.
                mCursor.moveToLast();
                while (!mCursor.isBeforeFirst()) {
                    Message message = new Message();
                    // Positions 0 to 8 follow the column order of the SELECT above; changing that
                    // list requires changing these indexes too.
                    message.setId(mCursor.getString(0));
                    message.setTag(mCursor.getString(1));
                    message.setMessage(mCursor.getString(2));
                    message.setImgURL(mCursor.getString(3));
                    message.setLatitude(mCursor.getString(4));
                    message.setLongitude(mCursor.getString(5));

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // A 'T' between date and time is turned into a space so values of the form
                    // yyyy-MM-ddTHH:mm:ss parse with the same pattern; a parse failure ends the
                    // loop and only the messages built so far are returned.
                    Date date = dateFormat.parse(mCursor.getString(6).replace("T", " "));
                    // The same formatter is reused to produce the display form: day name, short
                    // month, day, four-digit year and time.
                    dateFormat.applyPattern("E MMM d yyyy HH:mm:ss");
                    message.setCreatedDate(dateFormat.format(date));
                    message.setMsgId(mCursor.getString(7).toString());
                    message.setChannel(mCursor.getString(8).toString());
                    message.setRead("" + mCursor.getInt(mCursor.getColumnIndex(READ)));
                    message.setUserName(mCursor.getString(mCursor.getColumnIndex(USERNAME)));
                    message.setPhotoPath(mCursor.getString(mCursor.getColumnIndex(PROFILE_PHOTO)));
                    message.setThumbnail(mCursor.getString(mCursor.getColumnIndex(THUMBNAIL)));
                    message.setLoc(mCursor.getString(mCursor.getColumnIndex(LOC)));
                    message.setAnnonymous(mCursor.getInt(mCursor.getColumnIndex(ANNONYMOUS)) == 1 ? true : false);

                    lstMessages.add(message);
                    mCursor.moveToPrevious();
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception:" + ex.getMessage());
            Log.d(Constants.Log_TAG, "Exception:" + ex.getMessage());
        } finally {
            close();
            // The database is closed first and the cursor afterwards; the isClosed check avoids
            // closing it twice.
            if (mCursor != null && (!mCursor.isClosed()))
                mCursor.close();
        }
        return lstMessages;
    }


    /**
     * One open() covers the whole batch; if any deletion throws, the remaining messages are not
     * deleted.
     */
    public void DeleteSelectedMessages(ArrayList<Message> lstDeleteMessage) {
        boolean result = false;
        try {
            open();
            for (Message msg : lstDeleteMessage) {
                result = DeleteRow(msg.getMsgId());
                Log.d(Constants.Log_TAG, "Message ID Deleted:" + msg.getMsgId());
                Log.d(Constants.Log_TAG, "Result: " + result);
            }
        } catch (Exception ex) {
            Log.d(Constants.Log_TAG, "error:" + ex.getMessage());
        } finally {
            close();
        }
    }

    /**
     * Needs the database already opened by the caller, as DeleteSelectedMessages does; rowID is a
     * MessageId, not the table's ID.
     */
    public boolean DeleteRow(String rowID) {

        String albumName = context.getString(R.string.album_name);

        // The image file is located by album name and message id, so it only matters when the
        // image was saved under that id.
        File img = Utils.getImageFileHandle(albumName, rowID);
        if (img.exists()) {
            // Remove the image's entry from the media store, matched by file path
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{img.getPath()});
        }

        // True when at least one row with this MessageId was removed.
        return database.delete(DB_TABLE, MESSAGE_ID + "=?", new String[]{String.valueOf(rowID)}) > 0;
    }

    public Message GetPushMessage() {
        Cursor mCursor = null;
        Message message = null;
        try {
            open();
            // Selects every column, so the indexes below follow the table's own column order
            // rather than a SELECT list.
            String query = "SELECT * FROM " + DB_TABLE + "  "
                    + "WHERE MessageId = " + Constants.PUSH_MSG_ID;

            mCursor = database.rawQuery(query, null);
            if (mCursor != null && mCursor.getCount() > 0) {

                mCursor.moveToLast();
                // Every matching row overwrites message; since the walk ends at the first row, the
                // returned message is the lowest-ID match, or null when none match.
                while (!mCursor.isBeforeFirst()) {
                    message = new Message();
                    message.setId(mCursor.getString(0));
                    message.setTag(mCursor.getString(1));
                    message.setMessage(mCursor.getString(2));
                    message.setImgURL(mCursor.getString(3));
                    message.setLatitude(mCursor.getString(4));
                    message.setLongitude(mCursor.getString(5));

                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    Date date = dateFormat.parse(mCursor.getString(6));
                    // Unlike GetMessages, this display pattern uses a two-digit year, and the
                    // stored value is parsed without replacing a 'T'.
                    dateFormat.applyPattern("E MMM d yy HH:mm:ss");
                    message.setCreatedDate(dateFormat.format(date));
                    message.setMsgId(mCursor.getString(7).toString());
                    message.setChannel(mCursor.getString(8).toString());
                    // Position 9 is read as the Read flag and turned into the string "0" or "1".
                    message.setRead("" + mCursor.getInt(9));
                    message.setUserName(mCursor.getString(mCursor.getColumnIndex(USERNAME)));
                    message.setPhotoPath(mCursor.getString(mCursor.getColumnIndex(PROFILE_PHOTO)));
                    message.setAnnonymous(mCursor.getInt(mCursor.getColumnIndex(ANNONYMOUS)) == 1 ? true : false);
                    message.setThumbnail(mCursor.getString(mCursor.getColumnIndex(THUMBNAIL)));
                    message.setLoc(mCursor.getString(mCursor.getColumnIndex(LOC)));
                    mCursor.moveToPrevious();
                }
            }
        } catch (Exception ex) {
            Log.d(Constants.Log_TAG,ex.getStackTrace().toString());
        } finally {
            close();
            if (mCursor != null && (!mCursor.isClosed()))
                mCursor.close();
        }
        return message;
    }

    /**
     * Marks every row with this MessageId as read by setting Read to 1.
     */
    public void UpdateMessageReadStatus(String msg_id) {
        open();
        ContentValues values = new ContentValues();
        values.put(READ, 1);
        long rows = database.update(DB_TABLE, values, "MessageId = ?", new String[]{String.valueOf(msg_id)});
        close();
    }
}
