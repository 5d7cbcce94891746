/*
 * Keeps one process-wide registry that maps an advertised version byte to a device class and to a
 * database class. createBMDevice builds a device for a Bluetooth device through reflection and
 * caches it by address. createWritableBMDatabase later uses that device's getVersion() to pick the
 * database class and caches the database by name. Unknown versions fall back to BMDefaultDevice
 * with version -1, which has no database class. Readable databases are built directly from an
 * existing database name and are not cached.
 */
package com.allebex.tempo_utility.devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.allebex.tempo_utility.Log;
import com.allebex.tempo_utility.sql.BMButtonDatabase42;
import com.allebex.tempo_utility.sql.BMDatabase;
import com.allebex.tempo_utility.sql.BMDefaultDatabase;
import com.allebex.tempo_utility.sql.BMMoveLoggerDatabase32;
import com.allebex.tempo_utility.sql.BMPebbleDatabase27;
import com.allebex.tempo_utility.sql.BMTempDatabase13;
import com.allebex.tempo_utility.sql.BMTempHumiDatabase22;
import com.allebex.tempo_utility.sql.BMTempHumiDatabase23;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Singleton
public enum BMDeviceMap {
    /**
     * Having a single enum constant makes this the only instance in the process.
     */
    INSTANCE;

    private final static byte TEMPO_DISC_T = 1;
    private final static byte BAIT_SAFE = 0x21;
    private final static byte TEMPO_TEMP = 0x0d;
    private final static byte TEMPO_TEMP_BEACON = 0x71;
    private final static byte TEMPO_TEMPHUMI22 = 0x16;
    private final static byte TEMPO_TEMPHUMI23 = 0x17;
    private final static byte PEBBLE27 = 0x1B;
    private final static byte MOVE_LOGGER = 0x20;
    private final static byte BM_BUTTON =0x2A;

    /**
     * Version byte to device class. The byte constants are autoboxed to Byte for lookup.
     */
    private final Map<Byte, Class<? extends BMDevice>> dvMap = new HashMap<>();
    /**
     * Device cache keyed by Bluetooth address.
     */
    private final Map<String, BMDevice> deviceMap = new HashMap<>();
    private final Map<Byte, Class<? extends BMDatabase>> dbMap = new HashMap<>();
    /**
     * Writable database cache keyed by database name.
     */
    private final Map<String, BMDatabase> databaseMap = new HashMap<>();

    private BMDeviceMap() {
        dvMap.clear();
        deviceMap.clear();
        dbMap.clear();
        databaseMap.clear();
        initializeIDs();
    }

    /**
     * Two version codes share BMTemp13 and BMTempDatabase13. TEMPO_DISC_T and BAIT_SAFE have a
     * device class but no database class, so createWritableBMDatabase returns null for them.
     */
    public final void initializeIDs() {
        dvMap.put(TEMPO_DISC_T, BMTempoDiscT.class);
        dvMap.put(TEMPO_TEMP, BMTemp13.class);
        dvMap.put(TEMPO_TEMP_BEACON, BMTemp13.class);
        dvMap.put(TEMPO_TEMPHUMI22, BMTempHumi22.class);
        dvMap.put(TEMPO_TEMPHUMI23, BMTempHumi23.class);
        dvMap.put(PEBBLE27, BMPebble27.class);
        dvMap.put(BAIT_SAFE, BMBaitsafe.class);
        dvMap.put(MOVE_LOGGER, BMMoveLogger32.class);
        dvMap.put(BM_BUTTON, BMButton42.class);

        dbMap.put(TEMPO_TEMP, BMTempDatabase13.class);
        dbMap.put(TEMPO_TEMP_BEACON, BMTempDatabase13.class);
        dbMap.put(TEMPO_TEMPHUMI22, BMTempHumiDatabase22.class);
        dbMap.put(TEMPO_TEMPHUMI23, BMTempHumiDatabase23.class);
        dbMap.put(PEBBLE27, BMPebbleDatabase27.class);
        dbMap.put(MOVE_LOGGER, BMMoveLoggerDatabase32.class);
        dbMap.put(BM_BUTTON, BMButtonDatabase42.class);
    }

    /**
     * Closes every cached database but leaves its entry in databaseMap, so getBMDatabase can still
     * return the closed instance.
     */
    public final void clear() {
        Set<String> keys = databaseMap.keySet();
        Iterator<String> iterate = keys.iterator();
        while(iterate.hasNext()) {
            BMDatabase database = databaseMap.get(iterate.next());
            database.close();
        }
    }

    public final BMDevice createBMDevice(final byte version, final BluetoothDevice dv) {
        BMDevice device = null;
        Class<? extends BMDevice> deviceClass = dvMap.get(version);
        if (deviceClass != null) {
            try {
                // The constructor must take a BluetoothDevice and a primitive byte. Any reflection
                // failure is printed and leaves device null.
                Constructor<? extends BMDevice> constructor = deviceClass.getDeclaredConstructor(BluetoothDevice.class, byte.class);
                device = constructor.newInstance(dv, version);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if (device == null) {
            device = new BMDefaultDevice(dv, (byte) -1);
        }
        // Replaces any earlier device cached under the same address.
        deviceMap.put(dv.getAddress(), device);
        return device;
    }

    public final BMDevice getBMDevice(final String address) {
        return deviceMap.get(address);
    }

    public final BMDatabase createWritableBMDatabase(final Context context, final BMDevice device, final String databaseName) {
        BMDatabase database = null;
        if (device == null) return database;

        Log.d("BMDeviceMap", "Device: " + device.getAddress() + " | Class: " + device.getClass().getSimpleName());
        // The fallback device has version -1, which has no entry, so no database is built for it.
        Class<? extends BMDatabase> databaseClass = dbMap.get(device.getVersion());
        if (databaseClass != null) {
            try {
                // The database constructor takes the concrete device class, not BMDevice
                Constructor<? extends BMDatabase> constructor = databaseClass.getDeclaredConstructor(Context.class, device.getClass(), databaseName.getClass());
                database = constructor.newInstance(context, device, databaseName);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        // Only a successful construction is cached, and it replaces any earlier database with the
        // same name, which is closed.
        if (database != null) {
            BMDatabase earlier = databaseMap.put(databaseName, database);
            if (earlier != null) earlier.close();
        }
        return database;
    }

    public final BMDatabase getBMDatabase(final String databaseName) {
        return databaseMap.get(databaseName);
    }

    public final BMDatabase createReadableBMDatabase(final Context context, final String databaseName) {
        BMDatabase database = null;
        // Returns null unless the app already has a database with this name. The new
        // BMDefaultDatabase is not put in databaseMap, so clear() does not close it.
        if (!Arrays.asList(context.getApplicationContext().databaseList()).contains(databaseName)) return database;
        database = new BMDefaultDatabase(context, databaseName);
        database.getVersion();

        return database;
    }
}
