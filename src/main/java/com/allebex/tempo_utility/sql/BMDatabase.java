package com.allebex.tempo_utility.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allebex.tempo_utility.Log;
import com.allebex.tempo_utility.MainActivity;
import com.allebex.tempo_utility.UartService;
import com.allebex.tempo_utility.ble.Utility;
import com.allebex.tempo_utility.devices.BMDevice;
import com.allebex.tempo_utility.sql.downloading.BMDownloader;
import com.allebex.tempo_utility.sql.downloading.DownloadState;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A logger's downloaded log, in a database named by its address: a data table whose columns each
 * subclass appends to CREATE_TABLE_DATA, and a one-row info table about the last download.
 */
public abstract class BMDatabase extends SQLiteOpenHelper {

    private static final String TAG = "BMDatabase";
    private static final int DATABASE_VERSION = 1;
    /**
     * How long downloadData waits for the next line before it gives up.
     */
    static final long DOWNLOAD_TIMEOUT_MILLIS = 3000;
    protected static final String TABLE_DATA = "data";
    protected static final String TABLE_INFO = "info";
    protected static final String KEY_VERSION = "version";
    protected static final String KEY_LOGGING_INTERVAL = "logging_interval";
    protected static final String KEY_REFERENCE_DATE = "reference_date";
    protected static final String KEY_LAST_DOWNLOAD_DATE = "last_download_date";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected String CREATE_TABLE_DATA = "CREATE TABLE " + TABLE_DATA + " (id INTEGER PRIMARY KEY AUTOINCREMENT";

    public BMDatabase(Context context, BMDevice device, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_DATA + ")");
        db.execSQL("CREATE TABLE " + TABLE_INFO + " (" + KEY_VERSION + " INTEGER, " + KEY_LOGGING_INTERVAL
                + " INTEGER, " + KEY_REFERENCE_DATE + " TEXT, " + KEY_LAST_DOWNLOAD_DATE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INFO);
        onCreate(db);
    }

    /**
     * Puts one value of a reading into values, scaled for its column; keys of other columns are
     * left out.
     */
    public abstract ContentValues addToValues(ContentValues values, String key, double data);

    public abstract DownloadState downloadData(MainActivity.DownloadTask task, UartService mService, BMDownloader mBMDownloader, int skippedReadings) throws UnsupportedEncodingException;

    public abstract void displayAsTable(Context context, ListView listView);

    public abstract File export(Context context, String deviceName) throws IOException;

    /**
     * Asks the logger for its whole log with "*logall" and reads one line per reading, its first
     * deviceKeyNumber keys as comma-separated raw integers, until "*end". A Dewpoint key past them
     * is computed from Temperature and Humidity. The readings then replace the stored ones, reading
     * i dated at the reference date plus i intervals or, without a reference date, the last one at
     * download time.
     */
    public DownloadState downloadData(MainActivity.DownloadTask task, UartService service, BMDownloader downloader, String[] keys, boolean timeStamped, String referenceDate, int deviceKeyNumber, byte version, int loggingInterval) throws UnsupportedEncodingException {
        if (!service.writeRXCharacteristic("*logall".getBytes("UTF-8"))) {
            return DownloadState.FAILURE_DISCONNECT;
        }
        List<String> keyList = Arrays.asList(keys);
        int dewpoint = keyList.indexOf("Dewpoint");
        int temperature = keyList.indexOf("Temperature");
        int humidity = keyList.indexOf("Humidity");
        List<double[]> readings = new ArrayList<>();
        while (true) {
            String line;
            try {
                line = downloader.take(DOWNLOAD_TIMEOUT_MILLIS);
            } catch (InterruptedException e) {
                return DownloadState.FAILURE_NOT_DEFINED;
            }
            if (downloader.isDisconnected()) {
                return DownloadState.FAILURE_DISCONNECT;
            }
            if (line == null || task.isCancelled()) {
                return DownloadState.FAILURE_NOT_DEFINED;
            }
            if (line.equals("*end")) {
                break;
            }
            String[] fields = line.split(",");
            if (fields.length != deviceKeyNumber) {
                Log.d(TAG, "Bad line: " + line);
                return DownloadState.FAILURE_NOT_DEFINED;
            }
            double[] reading = new double[keys.length];
            try {
                for (int k = 0; k < deviceKeyNumber; k++) {
                    reading[k] = Integer.parseInt(fields[k].trim());
                }
            } catch (NumberFormatException e) {
                Log.d(TAG, "Bad line: " + line);
                return DownloadState.FAILURE_NOT_DEFINED;
            }
            if (dewpoint >= deviceKeyNumber) {
                // In tenths: T - (1000 - H) / 5 is the dew point T - (100 - H) / 5 of the values.
                reading[dewpoint] = reading[temperature] - (1000 - reading[humidity]) / 5;
            }
            readings.add(reading);
            task.setProgress(readings.size());
        }

        long now = System.currentTimeMillis();
        long intervalMillis = loggingInterval * 1000L;
        SimpleDateFormat dateFormat = new SimpleDateFormat(Utility.DATE_FORMAT, Locale.US);
        long firstTime;
        try {
            firstTime = dateFormat.parse(referenceDate).getTime();
        } catch (ParseException e) {
            // "none": the last reading was taken now.
            firstTime = now - (readings.size() - 1) * intervalMillis;
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_DATA, null, null);
            for (int i = 0; i < readings.size(); i++) {
                ContentValues values = new ContentValues();
                if (timeStamped) {
                    values.put("Time", timeFormat.format(new Date(firstTime + i * intervalMillis)));
                }
                for (int k = 0; k < keys.length; k++) {
                    addToValues(values, keys[k], readings.get(i)[k]);
                }
                db.insert(TABLE_DATA, null, values);
                task.setProgressReferenceDate(i + 1);
            }
            ContentValues info = new ContentValues();
            info.put(KEY_VERSION, version);
            info.put(KEY_LOGGING_INTERVAL, loggingInterval);
            info.put(KEY_REFERENCE_DATE, referenceDate);
            info.put(KEY_LAST_DOWNLOAD_DATE, dateFormat.format(new Date(now)));
            db.delete(TABLE_INFO, null, null);
            db.insert(TABLE_INFO, null, info);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return DownloadState.SUCCESS;
    }

    /**
     * Shows the number of stored readings and what the info table holds of the last download.
     */
    public void displayAsInfo(ArrayAdapter<String> sensorsAdapter) {
        sensorsAdapter.clear();
        SQLiteDatabase db = getReadableDatabase();
        sensorsAdapter.add("Readings: " + DatabaseUtils.queryNumEntries(db, TABLE_DATA));
        try (Cursor cursor = db.query(TABLE_INFO, null, null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                sensorsAdapter.add("Logging interval: " + cursor.getInt(cursor.getColumnIndexOrThrow(KEY_LOGGING_INTERVAL)) + " s");
                sensorsAdapter.add("Reference date: " + cursor.getString(cursor.getColumnIndexOrThrow(KEY_REFERENCE_DATE)));
                sensorsAdapter.add("Last download: " + cursor.getString(cursor.getColumnIndexOrThrow(KEY_LAST_DOWNLOAD_DATE)));
            }
        }
    }

    /**
     * A header line with the version, the columns and the units, then one line per reading.
     */
    public void displayAsTable(Context context, ListView listView, int version, String units) {
        List<String> lines = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_DATA, null, null, null, null, null, "id")) {
            List<String> columns = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
            columns.remove("id");
            lines.add("Version " + version + " | " + String.join(", ", columns) + " | " + units);
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (String column : columns) {
                    row.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
                }
                lines.add(String.join(", ", row));
            }
        }
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, lines));
    }

    /**
     * Writes the readings to a CSV file in the app's files directory: Time, then each key, the
     * keys in unitKeys converted to and labelled with the units.
     */
    public File export(Context context, String deviceName, int version, String units, String[] unitKeys, String[] keys) throws IOException {
        File file = new File(context.getFilesDir(), deviceName + "_" + version + ".csv");
        List<String> unitKeyList = Arrays.asList(unitKeys);
        try (FileWriter writer = new FileWriter(file);
             Cursor cursor = getReadableDatabase().query(TABLE_DATA, null, null, null, null, null, "id")) {
            StringBuilder header = new StringBuilder("Time");
            for (String key : keys) {
                header.append(',').append(key).append(unitKeyList.contains(key) ? " (" + units + ")" : "");
            }
            writer.write(header + "\n");
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(cursor.getString(cursor.getColumnIndexOrThrow("Time")));
                for (String key : keys) {
                    String value = cursor.getString(cursor.getColumnIndexOrThrow(key));
                    row.append(',').append(unitKeyList.contains(key) ? Utility.convertValueTo(value, units) : value);
                }
                writer.write(row + "\n");
            }
        }
        return file;
    }

    /**
     * Deletes the stored readings.
     */
    public void clear() {
        getWritableDatabase().delete(TABLE_DATA, null, null);
    }

    public void setLoggingInterval(int loggingInterval) {
        ContentValues values = new ContentValues();
        values.put(KEY_LOGGING_INTERVAL, loggingInterval);
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(TABLE_INFO, values, null, null) == 0) {
            db.insert(TABLE_INFO, null, values);
        }
    }

    /**
     * Opens the database and returns its schema version.
     */
    public int getVersion() {
        return getReadableDatabase().getVersion();
    }
}
