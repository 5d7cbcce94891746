/*
 * Stores temperature, humidity, pressure and dewpoint readings from a BMPebble27 on top of the
 * base BMDatabase. The constructor appends a time column and four REAL columns to the inherited
 * table definition, and addToValues divides each accepted sensor value by ten before putting it in
 * a row. The download, display and export overrides give the base class this device's key list,
 * reference date, key number, version, logging interval and temperature units.
 */
package com.allebex.tempo_utility.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allebex.tempo_utility.MainActivity;
import com.allebex.tempo_utility.UartService;
import com.allebex.tempo_utility.devices.BMPebble27;
import com.allebex.tempo_utility.sql.downloading.BMDownloader;
import com.allebex.tempo_utility.sql.downloading.DownloadState;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BMPebbleDatabase27 extends BMDatabase {

    // THESE ARE THE KEYS THAT MATCH THE DATABASE COLUMNS
    private static final String KEY_TIME = "Time";
    private static final String KEY_TEMP = "Temperature";
    private static final String KEY_HUMI = "Humidity";
    private static final String KEY_PRESS = "Pressure";
    private static final String KEY_DEWP = "Dewpoint";
    private static final int deviceKeyNumber = 3;
    private BMPebble27 mBMPebble27;

    private static final String LAST_DOWNLOAD_DATE = "last_download_date";

    public BMPebbleDatabase27(Context context, BMPebble27 mBMPebble27, String databaseName) {
        super(context, mBMPebble27, databaseName);

        // Appended after the base constructor, giving the inherited definition the tail ",Time
        // TIMESTAMP,Temperature REAL,Humidity REAL,Pressure REAL,Dewpoint REAL".
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TIME + " TIMESTAMP";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TEMP + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_HUMI + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_PRESS + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_DEWP + " REAL";
        this.mBMPebble27 = mBMPebble27;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String key, double data) {

        // All four sensor columns use the same scale: a raw 235 is stored as 23.5. The time key
        // and unknown keys fall through, and the row is returned unchanged.
        if (key.equals(KEY_TEMP) || key.equals(KEY_PRESS) || key.equals(KEY_HUMI) || key.equals(KEY_DEWP)) {
            values.put(key, (data / 10));
        }
        return values;
    }

    @Override
    public DownloadState downloadData(MainActivity.DownloadTask task, UartService mService, BMDownloader mBMDownloader, int skippedReadings) throws UnsupportedEncodingException {
        // Passes the four sensor keys in the order temperature, humidity, pressure, dewpoint. The
        // key number comes from the device object, not from the deviceKeyNumber constant.
        return super.downloadData(task, mService, mBMDownloader, new String[]{KEY_TEMP, KEY_HUMI, KEY_PRESS, KEY_DEWP}, true, mBMPebble27.getReferenceDate(), mBMPebble27.getDeviceKeyNumber(), mBMPebble27.getVersion(), mBMPebble27.getLoggingInterval());
    }

    @Override
    public void displayAsInfo(ArrayAdapter<String> sensorsAdapter) {
        super.displayAsInfo(sensorsAdapter);
    }

    @Override
    public void displayAsTable(Context context, ListView listView) {
        // The device's temperature units serve as the table label, where the counting devices pass
        // a fixed word.
        super.displayAsTable(context, listView, mBMPebble27.getVersion(), mBMPebble27.getTempUnits());
    }

    @Override
    public File export(Context context, String deviceName) throws IOException {
        // Only temperature and dewpoint are listed in the first array, while the second array
        // lists all four sensor columns.
        return super.export(context, deviceName, mBMPebble27.getVersion(), mBMPebble27.getTempUnits(), new String[]{KEY_TEMP, KEY_DEWP}, new String[]{KEY_TEMP, KEY_HUMI, KEY_PRESS, KEY_DEWP});
    }

    /**
     * Holder for one decoded row with float sensor values. Its getDeviceKeyNumber returns the
     * class constant 3.
     */
    public static class Readings {
        String dateStamp;
        int indexValue;
        float temperatureValue;
        float humidityValue;
        float pressureValue;
        float dewpointValue;

        public int getIndexValue() { return indexValue; }
        public void setIndexValue(int indexValue) { this.indexValue = indexValue; }

        public float getTemperatureValue() { return temperatureValue; }
        public void setTemperatureValue(float temperatureValue) { this.temperatureValue = temperatureValue; }

        public float getHumidityValue() { return humidityValue; }
        public void setHumidityValue(float humidityValue) { this.humidityValue = humidityValue; }

        public float getPressureValue() { return pressureValue; }
        public void setPressureValue(float pressureValue) { this.pressureValue = pressureValue; }

        public float getDewpointValue() { return dewpointValue; }
        public void setDewpointValue(float dewpointValue) { this.dewpointValue = dewpointValue; }

        public String getDateStamp() { return dateStamp; }
        public void setDateStamp(String dateStamp) { this.dateStamp = dateStamp; }

        public int getDeviceKeyNumber() {return deviceKeyNumber;} // this method returns the number associated with this device
    }
}
