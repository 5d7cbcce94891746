/*
 * Keeps single-channel temperature logs from a BMTemp13 on top of the base BMDatabase. The
 * constructor appends time and temperature columns to the inherited table definition, and
 * addToValues scales each temperature by one tenth before storing it. The download, table and
 * export overrides forward to the base class with the device's settings and its temperature units.
 */
package com.allebex.tempo_utility.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allebex.tempo_utility.MainActivity;
import com.allebex.tempo_utility.UartService;
import com.allebex.tempo_utility.devices.BMTemp13;
import com.allebex.tempo_utility.sql.downloading.BMDownloader;
import com.allebex.tempo_utility.sql.downloading.DownloadState;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BMTempDatabase13 extends BMDatabase {

    // THESE ARE THE KEYS THAT MATCH THE DATABASE COLUMNS

    private static final String KEY_TEMP = "Temperature";
    private static final String KEY_TIME = "Time";
    private BMTemp13 mBMTemp13;

    private static final String LAST_DOWNLOAD_DATE = "last_download_date";

    public BMTempDatabase13(Context context, BMTemp13 mBMTemp13, String databaseName) {
        super(context, mBMTemp13, databaseName);

        // Added after the base constructor, so the inherited definition ends with ",Time
        // TIMESTAMP,Temperature REAL".
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TIME + " TIMESTAMP";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TEMP + " REAL";
        this.mBMTemp13 = mBMTemp13;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String key, double data) {

        // Only the temperature key is stored, divided by ten, so a raw -45 becomes -4.5. Any other
        // key leaves values as it was.
        if (key.equals(KEY_TEMP)) {
            values.put(key, (data / 10));
        }
        return values;
    }

    @Override
    public DownloadState downloadData(MainActivity.DownloadTask task, UartService mService, BMDownloader mBMDownloader, int skippedReadings) throws UnsupportedEncodingException {
        // The single temperature key goes to the base download, together with the reference date,
        // key number, version and logging interval read from the device.
        return super.downloadData(task, mService, mBMDownloader, new String[]{KEY_TEMP}, true, mBMTemp13.getReferenceDate(), mBMTemp13.getDeviceKeyNumber(), mBMTemp13.getVersion(), mBMTemp13.getLoggingInterval());
    }

    @Override
    public void displayAsInfo(ArrayAdapter<String> sensorsAdapter) {
        super.displayAsInfo(sensorsAdapter);
    }

    @Override
    public void displayAsTable(Context context, ListView listView) {
        super.displayAsTable(context, listView, mBMTemp13.getVersion(), mBMTemp13.getTempUnits());
    }

    @Override
    public File export(Context context, String deviceName) throws IOException {
        // The temperature column appears in both arrays, and the device's temperature units are
        // passed with it.
        return super.export(context, deviceName, mBMTemp13.getVersion(), mBMTemp13.getTempUnits(), new String[]{KEY_TEMP}, new String[]{KEY_TEMP});
    }

    /**
     * Holder for one row: its index, its date stamp and a float temperature.
     */
    public static class Readings {
        String dateStamp;
        int indexValue;
        float temperatureValue;

        public int getIndexValue() { return indexValue; }
        public void setIndexValue(int indexValue) { this.indexValue = indexValue; }

        public float getTemperatureValue() { return temperatureValue; }
        public void setTemperatureValue(float temperatureValue) { this.temperatureValue = temperatureValue; }

        public String getDateStamp() { return dateStamp; }
        public void setDateStamp(String dateStamp) { this.dateStamp = dateStamp; }
    }
}
