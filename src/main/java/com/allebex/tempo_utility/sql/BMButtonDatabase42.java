/*
 * Stores logged button presses from a BMButton42 device on top of the base BMDatabase. The
 * constructor adds a time column and one button column to the inherited table definition, and
 * addToValues decides which downloaded values go into a row. The download, table and export
 * overrides pass the base class this device's settings and the label "pushes". The device object
 * is kept so that each of those calls reads its current values.
 */
package com.allebex.tempo_utility.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allebex.tempo_utility.MainActivity;
import com.allebex.tempo_utility.UartService;
import com.allebex.tempo_utility.devices.BMButton42;
import com.allebex.tempo_utility.sql.downloading.BMDownloader;
import com.allebex.tempo_utility.sql.downloading.DownloadState;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BMButtonDatabase42 extends BMDatabase {

    // THESE ARE THE KEYS THAT MATCH THE DATABASE COLUMNS
    private static final String KEY_TIME = "time";
    private static final String KEY_BUTTON = "button";
    private BMButton42 mBMButton42;

    private static final String LAST_DOWNLOAD_DATE = "last_download_date";

    public BMButtonDatabase42(Context context, BMButton42 mBMButton42, String databaseName) {
        super(context, mBMButton42, databaseName);

        // These lines run after the base constructor and append column definitions to the
        // inherited CREATE_TABLE_DATA string, so it ends in ",time TIMESTAMP,button REAL".
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TIME + " TIMESTAMP";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_BUTTON + " REAL";
        this.mBMButton42 = mBMButton42;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String key, double data) {

        // Only the button key is stored, with no scaling. The time key and any other key leave
        // values unchanged, and the same object is returned.
        if (key.equals(KEY_BUTTON)) {
            values.put(key, data);
        }
        return values;
    }

    @Override
    public DownloadState downloadData(MainActivity.DownloadTask task, UartService mService, BMDownloader mBMDownloader, int skippedReadings) throws UnsupportedEncodingException {
        // The key array names the one column that addToValues accepts. The reference date, key
        // number, version and logging interval are read from the device when the call is made.
        return super.downloadData(task, mService, mBMDownloader, new String[]{KEY_BUTTON}, true, mBMButton42.getReferenceDate(), mBMButton42.getDeviceKeyNumber(), mBMButton42.getVersion(), mBMButton42.getLoggingInterval());
    }

    @Override
    public void displayAsInfo(ArrayAdapter<String> sensorsAdapter) {
        super.displayAsInfo(sensorsAdapter);
    }

    @Override
    public void displayAsTable(Context context, ListView listView) {
        super.displayAsTable(context, listView, mBMButton42.getVersion(), "pushes");
    }

    @Override
    public File export(Context context, String deviceName) throws IOException {
        // The first array is empty here, while the temperature databases list temperature columns
        // in it. The second array lists the button column.
        return super.export(context, deviceName, mBMButton42.getVersion(), "pushes", new String[]{}, new String[]{KEY_BUTTON});
    }

    /**
     * Plain holder for one row: its index, its date stamp and a float button count.
     */
    public static class Readings {
        String dateStamp;
        int indexValue;
        float buttonCount;

        public int getIndexValue() { return indexValue; }
        public void setIndexValue(int indexValue) { this.indexValue = indexValue; }

        public float getButtonCountValue() { return buttonCount; }
        public void setButtonCountValue(float buttonCount) { this.buttonCount = buttonCount; }

        public String getDateStamp() { return dateStamp; }
        public void setDateStamp(String dateStamp) { this.dateStamp = dateStamp; }
    }
}
