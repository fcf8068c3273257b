/*
 * Opens the app's SQLite database through SQLiteAssetHelper, which supplies the database file
 * packaged with the app. The adapters create one of these for every open() call. DATABASE_VERSION
 * is the schema version that decides when an upgrade runs.
 */
package com.app.nowandroidapplive.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.app.nowandroidapplive.utils.Constants;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseHelper extends SQLiteAssetHelper {

    private static String DB_NAME = "n0w.sqlite";
    private static int DATABASE_VERSION = 3;

    private Context Maincontext;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        // A database from an older version is replaced by the shipped copy before it is opened.
        setForcedUpgrade();
        Maincontext = context;
        Log.d(Constants.Log_TAG,"Initializing Database");
    }


    /**
     * On an upgrade, this deletes the database file by name and logs whether the deletion
     * succeeded; no tables are created here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.i(Constants.Log_TAG, "Database Version: OLD: " + oldVersion + " = NEW: " + newVersion);
        if (Maincontext.deleteDatabase(DB_NAME)) {
            Log.i(Constants.Log_TAG, "Database Deleted....");
        } else {
            Log.i(Constants.Log_TAG, "Database Not Deleted..");
        }
    }


}
