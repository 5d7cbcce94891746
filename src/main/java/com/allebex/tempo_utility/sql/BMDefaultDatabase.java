/*
 * Opens a stored log with no device attached, so it can be shown as a table and exported but not
 * downloaded. The version comes from the info table, and the export columns come from the data
 * table itself.
 */
package com.allebex.tempo_utility.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.ListView;

import com.allebex.tempo_utility.MainActivity;
import com.allebex.tempo_utility.UartService;
import com.allebex.tempo_utility.sql.downloading.BMDownloader;
import com.allebex.tempo_utility.sql.downloading.DownloadState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stored log opened without its device: it can be shown and exported, with the version kept
 * in its info table and the data table's own columns, but not downloaded.
 */
public class BMDefaultDatabase extends BMDatabase {

    public BMDefaultDatabase(Context context, String name) {
        super(context, null, name);
    }

    @Override
    public ContentValues addToValues(ContentValues values, String key, double data) {
        // Ignores the reading and returns the values exactly as the caller passed them in.
        return values;
    }

    @Override
    public DownloadState downloadData(MainActivity.DownloadTask task, UartService mService, BMDownloader mBMDownloader, int skippedReadings) {
        return DownloadState.FAILURE_NOT_DEFINED;
    }

    @Override
    public void displayAsTable(Context context, ListView listView) {
        super.displayAsTable(context, listView, getStoredVersion(), "");
    }

    @Override
    public File export(Context context, String deviceName) throws IOException {
        List<String> keys = new ArrayList<>();
        // A limit of "0" returns no rows, so the cursor is read only for its column names. For
        // example, columns id, Time and Temperature leave only Temperature after the removals
        // below.
        try (Cursor cursor = getReadableDatabase().query(TABLE_DATA, null, null, null, null, null, null, "0")) {
            keys.addAll(Arrays.asList(cursor.getColumnNames()));
        }
        keys.remove("id");
        keys.removeIf(key -> key.equalsIgnoreCase("Time"));
        return super.export(context, deviceName, getStoredVersion(), "", new String[]{}, keys.toArray(new String[0]));
    }

    private int getStoredVersion() {
        try (Cursor cursor = getReadableDatabase().query(TABLE_INFO, new String[]{KEY_VERSION}, null, null, null, null, null)) {
            // An empty info table gives version 0 instead of failing on the cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
