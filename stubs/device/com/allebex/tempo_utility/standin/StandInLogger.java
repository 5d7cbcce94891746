/*
 * Stand-in for a BLE data logger, driven through Robolectric's Bluetooth shadows. It advertises
 * its own state in the scan record layout of its version, accepts the app's GATT connection,
 * offers the UART service and answers the app's commands the way a logger does. It is no part of
 * the app.
 */
package com.allebex.tempo_utility.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class StandInLogger {

    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final String name;
    public final int version;
    public int battery = 80;
    public int loggingInterval = 60;
    /** 0 normal, 5 flight, 10 to 14 locked; plus 100 in Fahrenheit. */
    public int mode = 0;
    public int breaches = 1;
    public int classId = 0;
    /** Seconds since 1970 UTC; 0 for none. */
    public long referenceDate = 0;
    /** Live readings in tenths. */
    public int temperature = 235;
    public int humidity = 450;
    public int pressure = 10132;
    public int userInput = 100;
    public int channelOne = 5;
    public int channelTwo = 7;
    public int pushes = 3;
    public int totalPushes = 9;
    public int sensitivity = 4;
    public int force = 2;
    /** Accelerometer samples that the x/y/z kinds stream in a burst. */
    public int[][] motion = {{12, -3, 40}, {10, -2, 41}, {11, -4, 39}};
    /** Logged readings, oldest first, each with the raw values the version logs. */
    public final List<int[]> log = new ArrayList<>();
    /** When at least 0, *logall stops after this many lines, without *end. */
    public int logLinesBeforeCut = -1;
    /** At that cut the link drops; otherwise the logger just goes silent. */
    public boolean dropLinkAtCut;

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic tx;

    public StandInLogger(String address, String name, int version, int[]... log) {
        this.address = address;
        this.name = name;
        this.version = version;
        for (int[] reading : log) {
            this.log.add(reading);
        }
    }

    /**
     * Hands this logger's scan record to every LE scan callback of the default adapter.
     */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, scanRecord());
        }
    }

    /**
     * Flags, the manufacturer data, the name, then the scan response; both data parts begin with
     * the 0xFF 0x33 0x01 manufacturer ID.
     */
    public byte[] scanRecord() {
        byte[] m = new byte[17];
        byte[] s;
        m[3] = (byte) version;
        m[4] = (byte) battery;
        put16(m, 5, loggingInterval);
        put16(m, 7, log.size());
        switch (version) {
            case 0x0D: case 0x71: case 0x16: case 0x17: case 0x1B:
                put16(m, 9, temperature);
                put16(m, 11, humidity);
                put16(m, 13, version == 0x1B ? pressure : dewPoint(temperature, humidity));
                m[15] = (byte) mode;
                m[16] = (byte) breaches;
                s = new byte[28];
                if (version == 0x1B) {
                    put16(s, 3, high(2));
                    put16(s, 5, average(2));
                    put16(s, 7, low(2));
                    put16(s, 9, userInput);
                } else {
                    put16(s, 3, high(0));
                    put16(s, 5, high(1));
                    put16(s, 7, low(0));
                    put16(s, 9, low(1));
                }
                put16(s, 11, high(0));
                put16(s, 13, high(1));
                put16(s, 15, low(0));
                put16(s, 17, low(1));
                put16(s, 19, average(0));
                put16(s, 21, average(1));
                s[23] = (byte) classId;
                put32(s, 24, referenceDate);
                break;
            case 0x20: case 0x21:
                put16(m, 9, channelOne);
                put16(m, 11, channelTwo);
                s = new byte[24];
                s[3] = (byte) sensitivity;
                s[4] = (byte) sensitivity;
                s[5] = (byte) force;
                if (version == 0x20) {
                    put16(s, 6, loggingInterval);
                    put32(s, 8, referenceDate);
                    s[12] = (byte) pushes;
                    s[23] = (byte) mode;
                } else {
                    put32(s, 6, referenceDate);
                    s[10] = (byte) pushes;
                }
                break;
            case 0x2A:
                put16(m, 9, log.size());
                s = new byte[15];
                put32(s, 3, referenceDate);
                s[7] = (byte) pushes;
                put16(s, 12, totalPushes);
                s[14] = (byte) mode;
                break;
            default:
                s = new byte[3];
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        writeAd(record, m);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        writeAd(record, s);
        return record.toByteArray();
    }

    /**
     * Drops the GATT link, as a logger that goes out of range.
     */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                appCallback.onCharacteristicWrite(g, characteristic, status);
                if (RX.equals(characteristic.getUuid())) {
                    answer(new String(characteristic.getValue(), StandardCharsets.UTF_8));
                }
            }
        });
        BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(tx);
        shadowGatt.notifyConnection(address);
    }

    private void answer(String command) {
        if (command.equals("*bur")) {
            burst();
        } else if (command.matches("\\*units[cf]")) {
            if (command.endsWith("f") && mode < 100) {
                mode += 100;
            } else if (command.endsWith("c") && mode >= 100) {
                mode -= 100;
            }
            notify("OK");
        } else if (command.matches("\\*lint[0-9]+")) {
            loggingInterval = Integer.parseInt(command.substring(5));
            notify("OK");
        } else if (command.equals("*logall")) {
            for (int i = 0; i < log.size(); i++) {
                if (i == logLinesBeforeCut) {
                    if (dropLinkAtCut) {
                        dropLink();
                    }
                    return;
                }
                StringBuilder line = new StringBuilder();
                for (int value : log.get(i)) {
                    line.append(line.length() > 0 ? "," : "").append(value);
                }
                notify(line.toString());
            }
            notify("*end");
        }
    }

    private void burst() {
        switch (version) {
            case 0x20: case 0x21: case 0x2A:
                for (int[] sample : motion) {
                    notify("x" + sample[0] + "y" + sample[1] + "z" + sample[2]);
                }
                break;
            case 0x1B:
                for (int[] reading : log) {
                    notify(String.format(Locale.US, "T%.1fH%.1fD%.1f", reading[0] / 10.0, reading[1] / 10.0,
                            dewPoint(reading[0], reading[1]) / 10.0));
                }
                break;
            default:
                for (int[] reading : log) {
                    notify(String.format(Locale.US, "T%.1f", reading[0] / 10.0));
                }
        }
    }

    private void notify(String line) {
        byte[] value = line.getBytes(StandardCharsets.UTF_8);
        tx.setValue(value);
        // Each line goes straight to the app's callback, on the thread that runs answer. Android,
        // by contrast, delivers characteristic changes later, on a Bluetooth binder thread.
        appCallback.onCharacteristicChanged(gatt, tx, value);
    }

    /** T - (100 - H) / 5, in tenths. */
    private static int dewPoint(int temperature, int humidity) {
        return temperature - (1000 - humidity) / 5;
    }

    private int live(int column) {
        return column == 0 ? temperature : column == 1 ? humidity : pressure;
    }

    /** The live value and the logged ones of a column, as high, low and average. */
    private int high(int column) {
        return stat(column, 1);
    }

    private int low(int column) {
        return stat(column, -1);
    }

    private int average(int column) {
        return stat(column, 0);
    }

    private int stat(int column, int kind) {
        int value = live(column);
        int sum = value;
        int count = 1;
        for (int[] reading : log) {
            if (reading.length > column) {
                value = kind > 0 ? Math.max(value, reading[column]) : Math.min(value, reading[column]);
                sum += reading[column];
                count++;
            }
        }
        return kind == 0 ? sum / count : value;
    }

    private static void put16(byte[] data, int index, int value) {
        data[index] = (byte) (value >> 8);
        data[index + 1] = (byte) value;
    }

    private static void put32(byte[] data, int index, long value) {
        put16(data, index, (int) (value >> 16));
        put16(data, index + 2, (int) value);
    }

    private static void writeAd(ByteArrayOutputStream record, byte[] data) {
        data[0] = (byte) 0xFF;
        data[1] = 0x33;
        data[2] = 0x01;
        record.write(data.length);
        record.write(data, 0, data.length);
    }
}
