/*
 * Keeps temperature, humidity and dewpoint logs from a BMTempHumi22 on top of the base BMDatabase.
 * The constructor appends a time column and three REAL columns, and addToValues stores each of the
 * three sensor values divided by ten. The other overrides forward to the base class with this
 * device's version, key number, logging interval and temperature units.
 */
package com.allebex.tempo_utility.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allebex.tempo_utility.MainActivity;
import com.allebex.tempo_utility.UartService;
import com.allebex.tempo_utility.devices.BMTempHumi22;
import com.allebex.tempo_utility.sql.downloading.BMDownloader;
import com.allebex.tempo_utility.sql.downloading.DownloadState;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BMTempHumiDatabase22 extends BMDatabase {

    // THESE ARE THE KEYS THAT MATCH THE DATABASE COLUMNS
    private static final String KEY_TEMP = "Temperature";
    private static final String KEY_HUMI = "Humidity";
    private static final String KEY_DEWP = "Dewpoint";
    private BMTempHumi22 mBMTempHumi22;

    public BMTempHumiDatabase22(Context context, BMTempHumi22 mBMTempHumi, String databaseName) {
        super(context, mBMTempHumi, databaseName);

        // The time column name is a literal here because the class defines no time key. After
        // these lines the definition ends with ",time TIMESTAMP,Temperature REAL,Humidity
        // REAL,Dewpoint REAL".
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + "time" + " TIMESTAMP";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TEMP + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_HUMI + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_DEWP + " REAL";
        this.mBMTempHumi22 = mBMTempHumi;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String key, double data) {

        // A raw humidity of 612 is stored as 61.2. Keys outside the three sensor columns are
        // ignored.
        if (key.equals(KEY_TEMP) || key.equals(KEY_DEWP) || key.equals(KEY_HUMI)) {
            values.put(key, (data / 10));
        }
        return values;
    }

    @Override
    public DownloadState downloadData(MainActivity.DownloadTask task, UartService mService, BMDownloader mBMDownloader, int skippedReadings) throws UnsupportedEncodingException {
        // The literal "none" is passed in the place where the other device databases pass the
        // device's reference date.
        return super.downloadData(task, mService, mBMDownloader, new String[]{KEY_TEMP, KEY_HUMI, KEY_DEWP}, true, "none", mBMTempHumi22.getDeviceKeyNumber(), mBMTempHumi22.getVersion(), mBMTempHumi22.getLoggingInterval());
    }

    @Override
    public void displayAsInfo(ArrayAdapter<String> sensorsAdapter) {
        super.displayAsInfo(sensorsAdapter);
    }

    @Override
    public void displayAsTable(Context context, ListView listView) {
        super.displayAsTable(context, listView, mBMTempHumi22.getVersion(), mBMTempHumi22.getTempUnits());
    }

    @Override
    public File export(Context context, String deviceName) throws IOException {
        // Temperature and dewpoint fill the first array, and all three sensor columns fill the
        // second.
        return super.export(context, deviceName, mBMTempHumi22.getVersion(), mBMTempHumi22.getTempUnits(), new String[]{KEY_TEMP, KEY_DEWP}, new String[]{KEY_TEMP, KEY_HUMI, KEY_DEWP});
    }
}
