/*
 * Stores two-channel movement readings from a BMMoveLogger32 on top of the base BMDatabase. The
 * constructor adds a time column and two REAL channel columns to the inherited table definition.
 * addToValues lets only the two channel keys into a row. The download, table and export overrides
 * forward to the base class with this device's version, reference date, key number and logging
 * interval, plus the label "movements".
 */
package com.allebex.tempo_utility.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allebex.tempo_utility.MainActivity;
import com.allebex.tempo_utility.UartService;
import com.allebex.tempo_utility.devices.BMMoveLogger32;
import com.allebex.tempo_utility.sql.downloading.BMDownloader;
import com.allebex.tempo_utility.sql.downloading.DownloadState;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BMMoveLoggerDatabase32 extends BMDatabase {

    // THESE ARE THE KEYS THAT MATCH THE DATABASE COLUMNS
    private static final String KEY_TIME = "Time";
    private static final String KEY_CHANNEL_ONE = "Channel_One";
    private static final String KEY_CHANNEL_TWO = "Channel_Two";
    private static final int deviceKeyNumber = 2;
    private BMMoveLogger32 mBMMoveLogger32;

    private static final String LAST_DOWNLOAD_DATE = "last_download_date";

    public BMMoveLoggerDatabase32(Context context, BMMoveLogger32 mBMMoveLogger32, String databaseName) {
        super(context, mBMMoveLogger32, databaseName);

        // Appended after the base constructor has run, so the inherited definition ends with
        // ",Time TIMESTAMP,Channel_One REAL,Channel_Two REAL".
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TIME + " TIMESTAMP";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_CHANNEL_ONE + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_CHANNEL_TWO + " REAL";
        this.mBMMoveLogger32 = mBMMoveLogger32;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String key, double data) {

        // Both channel values are stored as passed, with no scaling. A key that matches neither
        // channel is ignored, and the same values object is returned.
        if (key.equals(KEY_CHANNEL_ONE) || key.equals(KEY_CHANNEL_TWO)) {
            values.put(key, data);
        }
        return values;
    }

    @Override
    public DownloadState downloadData(MainActivity.DownloadTask task, UartService mService, BMDownloader mBMDownloader, int skippedReadings) throws UnsupportedEncodingException {
        // Both channel keys go to the base download, channel one first, and addToValues accepts
        // each of them.
        return super.downloadData(task, mService, mBMDownloader, new String[]{KEY_CHANNEL_ONE, KEY_CHANNEL_TWO}, true, mBMMoveLogger32.getReferenceDate(), mBMMoveLogger32.getDeviceKeyNumber(), mBMMoveLogger32.getVersion(), mBMMoveLogger32.getLoggingInterval());
    }

    @Override
    public void displayAsInfo(ArrayAdapter<String> sensorsAdapter) {
        super.displayAsInfo(sensorsAdapter);
    }

    @Override
    public void displayAsTable(Context context, ListView listView) {
        super.displayAsTable(context, listView, mBMMoveLogger32.getVersion(), "movements");
    }

    @Override
    public File export(Context context, String deviceName) throws IOException {
        // Export gives the column names as lowercase literals rather than the key constants, and
        // it passes an empty first array.
        return super.export(context, deviceName, mBMMoveLogger32.getVersion(), "movements", new String[]{}, new String[]{"channel_one", "channel_two"});
    }

    /**
     * Row holder whose channel fields are int but whose getters return float, so a stored 7 is
     * read back as 7.0.
     */
    public static class Readings {
        String dateStamp;
        int indexValue;
        int channelOneValue;
        int channelTwoValue;

        public int getIndexValue() { return indexValue; }
        public void setIndexValue(int indexValue) { this.indexValue = indexValue; }

        public float getChannelOneValue() { return channelOneValue; }
        public void setChannelOneValue(int channelOne) { this.channelOneValue = channelOne; }

        public float getChannelTwoValue() { return channelTwoValue; }
        public void setChannelTwoValue(int channelTwo) { this.channelTwoValue = channelTwo; }

        public String getDateStamp() { return dateStamp; }
        public void setDateStamp(String dateStamp) { this.dateStamp = dateStamp; }
    }
}
