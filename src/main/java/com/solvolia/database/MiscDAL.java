package com.solvolia.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solvolia.core.PLog;
import com.solvolia.utils.Utilities;

public class MiscDAL {

    private static final String TAG = "MiscDAL";

    // Retrieve the next entry in the Message queue.
    public String GetNextMessageUrl() {
        // Takes the lowest Priority value first. The row is deleted before the caller uses the
        // URL, so each message is handed out only once. Returns null when the queue is empty or on
        // SQLException.
        String result = null;
        Cursor cur = null;

        try {
            SQLiteDatabase db = DAL.instance().open();
            PLog.v(TAG, "GetNextMessageUrl Select");
            cur = db.rawQuery("SELECT MessageID, Url FROM Message ORDER BY Priority LIMIT 1", null);

            if (cur.moveToFirst()) {
                result = cur.getString(1); // Url

                // This message is about to be processed, so remove it from the queue now.
                db.execSQL("DELETE FROM Message WHERE MessageID=" + cur.getInt(0));
            }
            cur.close();

        } catch (SQLException e) {
            PLog.e(TAG, "Error: " + e.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return result;
    }

    // Gets the named preference, or defaultValue if the item does not exist.
    public String GetProperty(String key, String defaultValue) {
        // Single quotes in the key are doubled for the SQL literal. Stored values hold '\b' in
        // place of each apostrophe (see SetProperty), and this turns them back. A value stored
        // with a real '\b' comes back as an apostrophe.
        String result = DAL.instance().getStringValue("SELECT [Value] FROM PropertyBag WHERE [Key] = '" + String.valueOf(key).replace("'", "''") + "'", null);

        if (result != null) {
            result = result.replace('\b', '\'');
        } else {
            result = defaultValue;
        }

        return result;
    }

    public String GetReleasedVersion() {
        // A NULL ReleasedVersion reads as '9.9.99'.
        return DAL.instance().getStringValue("SELECT COALESCE(ReleasedVersion, '9.9.99') FROM [User]", null);
    }

    // Get the list of known sd card mount locations. Delimited by semicolons.
    public String[] GetSDCardList() {
        // The semicolon-delimited list below is passed as the fallback value. The result is split
        // into one path per mount location.
        return DAL.instance().getStringValue("SELECT SDCardList FROM [User]",
                "/mnt/sdcard;" +
                        "/mnt/sdcard-ext;" +
                        "/mnt/external_sd;" +
                        "/mnt/sdcard/sd;" +
                        "/sd;" +
                        "/sd-ext;" +
                        "/sdcard;" +
                        "/mnt/sdcard/tflash;" +
                        "/sdcard/tflash/"
        ).split(";");
    }

    // Save the named preference value.
    public boolean SetProperty(String key, String value) {
        // Apostrophes become '\b' so the value can sit inside a quoted SQL literal, and
        // GetProperty reverses this. A null value throws NullPointerException.
        String escapedValue = value.replace('\'', '\b');
        boolean success = true;

        try {
            SQLiteDatabase db = DAL.instance().open();
            db.execSQL("INSERT OR REPLACE INTO PropertyBag (Key, Value) VALUES ('" + String.valueOf(key).replace("'", "''") + "', '" + escapedValue + "')");

        } catch (SQLException e) {
            PLog.e(TAG, "SetProperty: Error: " + e.toString());
            success = false;
        }

        return success;
    }

    // Write a new entry in the local log.
    public void WriteLogEntry(String tag, int priority, String msg) {
        DAL.instance().ExecSql(String.format("#INSERT INTO Log (Timestamp, Priority, Tag, Message) VALUES ('%s', %d, '%s', '%s')",
                Utilities.NowStr(), priority, tag, msg.replace("'", "''")));
    }
}
