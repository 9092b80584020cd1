/*
 * Keeps report records in a single SQLite table. A row with a null tag is waiting; a row with a
 * tag has been handed out for one upload. The record methods are synchronized on the instance, so
 * an insert cannot slip in between tagging rows and reading them back. applyConfig writes the
 * server's settings rather than records.
 */
package com.qihoo.sdk.report.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.SettingsUtils;
import com.qihoo.sdk.report.config.ReportConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The report records in SQLite. A record waits while its tag is null; getPendingData hands the
 * waiting ones out under a new upload tag, which removeRecords deletes and clearRecords makes wait
 * again.
 */
public class ReportStorage extends SQLiteOpenHelper {
    private static final String TABLE = "records";

    ReportStorage(Context context) {
        // The database file is qh_report.db at schema version 1; onUpgrade does nothing, so a
        // higher version would leave the existing table unchanged.
        super(context, "qh_report.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // level holds a DataUploadLevel name such as L5, content holds the event JSON as text, and
        // tag is null for every new row.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL,"
                + " define TEXT, level TEXT NOT NULL, content TEXT NOT NULL, tag TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addRecord(Context context, JSONObject jsonObject, long startup, QHStatAgent.DataUploadLevel level) {
        // startup is not used; every row added here gets type "record" and no define.
        insertRecord(context, "record", jsonObject, level);
    }

    public void insertRecord(Context context, String type, JSONObject jsonObject, QHStatAgent.DataUploadLevel level) {
        insertDefinedRecord(context, type, null, jsonObject, level);
    }

    public synchronized void insertDefinedRecord(Context context, String type, String define, JSONObject jsonObject,
                                                 QHStatAgent.DataUploadLevel level) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("define", define);
        values.put("level", level.name());
        // content must be a JSON object, because getPendingData parses it back with new
        // JSONObject.
        values.put("content", jsonObject.toString());
        getWritableDatabase().insert(TABLE, null, values);
    }

    public synchronized boolean hasPendingData(Context context) {
        // Only untagged rows count, so records handed to an upload that has not finished are not
        // pending.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "tag IS NULL") > 0;
    }

    /** Each waiting record as {type, define, level, content, tag}, all under one new tag. */
    public synchronized List<JSONObject> getPendingData(Context context) {
        // A random UUID gives each call its own tag, so separate batches do not mix.
        String tag = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        SQLiteDatabase db = getWritableDatabase();
        // Rows are tagged first and then selected by that tag, so the result is exactly the rows
        // this update caught.
        db.update(TABLE, values, "tag IS NULL", null);
        List<JSONObject> records = new ArrayList<>();
        // Rows are ordered by _id, so records come out in insert order.
        try (Cursor cursor = db.query(TABLE, new String[]{"type", "define", "level", "content"}, "tag = ?",
                new String[]{tag}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                JSONObject record = new JSONObject();
                record.put("type", cursor.getString(0));
                // putOpt leaves out the define key when the column is null.
                record.putOpt("define", cursor.getString(1));
                record.put("level", cursor.getString(2));
                record.put("content", new JSONObject(cursor.getString(3)));
                record.put("tag", tag);
                records.add(record);
            }
        } catch (JSONException e) {
            // A row whose content does not parse becomes an unchecked exception, and the tag
            // update above has already been applied.
            throw new IllegalStateException(e);
        }
        return records;
    }

    public synchronized void removeRecords(Context context, String tag) {
        // Only rows with this tag are deleted; a batch tagged later by another call is left alone.
        getWritableDatabase().delete(TABLE, "tag = ?", new String[]{tag});
    }

    public synchronized void clearRecords(Context context, String tag) {
        ContentValues values = new ContentValues();
        // Setting the tag back to null returns the batch to the waiting rows, and the next
        // getPendingData picks it up under a new tag.
        values.putNull("tag");
        getWritableDatabase().update(TABLE, values, "tag = ?", new String[]{tag});
    }

    public void applyConfig(Context context, ReportConfig reportConfig) {
        // Each setting is committed as its own putLong, one write per entry.
        for (Map.Entry<String, Long> setting : reportConfig.values.entrySet()) {
            SettingsUtils.putLong(context, setting.getKey(), setting.getValue());
        }
    }
}
