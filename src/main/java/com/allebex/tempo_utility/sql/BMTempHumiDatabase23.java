/*
 * Keeps temperature, humidity and dewpoint logs from a BMTempHumi23 on top of the base BMDatabase.
 * The constructor adds a time column and three REAL sensor columns to the inherited table
 * definition, and addToValues divides each accepted sensor value by ten. The download, table
 * display and export overrides pass the base class this device's key list, reference date, key
 * number, version, logging interval and temperature units. The device object is stored so that
 * each of those calls reads its current values.
 */
package com.allebex.tempo_utility.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allebex.tempo_utility.MainActivity;
import com.allebex.tempo_utility.UartService;
import com.allebex.tempo_utility.devices.BMTempHumi23;
import com.allebex.tempo_utility.sql.downloading.BMDownloader;
import com.allebex.tempo_utility.sql.downloading.DownloadState;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BMTempHumiDatabase23 extends BMDatabase {

    // THESE ARE THE KEYS THAT MATCH THE DATABASE COLUMNS
    private static final String KEY_TIME = "Time";
    private static final String KEY_TEMP = "Temperature";
    private static final String KEY_HUMI = "Humidity";
    private static final String KEY_DEWP = "Dewpoint";
    private static final int deviceKeyNumber = 3;
    private BMTempHumi23 mBMTempHumi23;

    private static final String LAST_DOWNLOAD_DATE = "last_download_date";

    public BMTempHumiDatabase23(Context context, BMTempHumi23 mBMTempHumi, String databaseName) {
        super(context, mBMTempHumi, databaseName);

        // These lines run after the base constructor and leave the inherited definition ending in
        // ",Time TIMESTAMP,Temperature REAL,Humidity REAL,Dewpoint REAL".
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TIME + " TIMESTAMP";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TEMP + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_HUMI + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_DEWP + " REAL";
        this.mBMTempHumi23 = mBMTempHumi;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String key, double data) {

        // The three sensor columns share one scale of a tenth, so a raw dewpoint of 98 is stored
        // as 9.8. The time key and any other key are skipped.
        if (key.equals(KEY_TEMP) || key.equals(KEY_DEWP) || key.equals(KEY_HUMI)) {
            values.put(key, (data / 10));
        }
        return values;
    }

    @Override
    public DownloadState downloadData(MainActivity.DownloadTask task, UartService mService, BMDownloader mBMDownloader, int skippedReadings) throws UnsupportedEncodingException {
        // Unlike BMTempHumiDatabase22, this passes the device's own reference date to the
        // download.
        return super.downloadData(task, mService, mBMDownloader, new String[]{KEY_TEMP, KEY_HUMI, KEY_DEWP}, true, mBMTempHumi23.getReferenceDate(), mBMTempHumi23.getDeviceKeyNumber(), mBMTempHumi23.getVersion(), mBMTempHumi23.getLoggingInterval());
    }

    @Override
    public void displayAsInfo(ArrayAdapter<String> sensorsAdapter) {
        super.displayAsInfo(sensorsAdapter);
    }

    @Override
    public void displayAsTable(Context context, ListView listView) {
        super.displayAsTable(context, listView, mBMTempHumi23.getVersion(), mBMTempHumi23.getTempUnits());
    }

    @Override
    public File export(Context context, String deviceName) throws IOException {
        // Temperature and dewpoint go in the first array, and all three sensor columns go in the
        // second, the same keys used for download.
        return super.export(context, deviceName, mBMTempHumi23.getVersion(), mBMTempHumi23.getTempUnits(), new String[]{KEY_TEMP, KEY_DEWP}, new String[]{KEY_TEMP, KEY_HUMI, KEY_DEWP});
    }

    /**
     * Row holder with float sensor values. Its getDeviceKeyNumber returns the class constant 3,
     * while downloadData reads the device object's key number instead.
     */
    public static class Readings {
        String dateStamp;
        int indexValue;
        float temperatureValue;
        float humidityValue;
        float dewpointValue;

        public int getIndexValue() { return indexValue; }
        public void setIndexValue(int indexValue) { this.indexValue = indexValue; }

        public float getTemperatureValue() { return temperatureValue; }
        public void setTemperatureValue(float temperatureValue) { this.temperatureValue = temperatureValue; }

        public float getHumidityValue() { return humidityValue; }
        public void setHumidityValue(float humidityValue) { this.humidityValue = humidityValue; }

        public float getDewpointValue() { return dewpointValue; }
        public void setDewpointValue(float dewpointValue) { this.dewpointValue = dewpointValue; }

        public String getDateStamp() { return dateStamp; }
        public void setDateStamp(String dateStamp) { this.dateStamp = dateStamp; }

        public int getDeviceKeyNumber() {return deviceKeyNumber;} // this method returns the number associated with this device
    }
}
