/*
 * Keeps one GATT connection to a logger and turns it into a line-based link for a single Listener.
 * connect closes any old link and opens a new one; once connected, service discovery runs, and on
 * success notifications on the TX characteristic are enabled by writing the CCCD descriptor. Each
 * TX notification is decoded as UTF-8 and passed on as a line, and connection changes are passed
 * on too, both on a Bluetooth thread rather than the UI thread. Commands go the other way through
 * writeRXCharacteristic, which needs discovery to have finished.
 */
package com.allebex.tempo_utility;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Bound service for the logger's UART-style GATT link: the app writes commands to RX, and the
 * logger answers with one TX notification per line.
 */
public class UartService extends Service {

    public static final String TAG = "UartService";
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Told of connection changes and of each line the logger sends.
     */
    public interface Listener {
        void onConnectionChanged(boolean connected);

        void onLineReceived(String line);
    }

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private BluetoothGatt bluetoothGatt;
    /**
     * A single listener: setting another replaces it, and null stops delivery.
     */
    private Listener listener;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            Log.d(TAG, "Connected: " + connected);
            if (connected) {
                // Until discovery finishes, getService returns null, both here and in
                // writeRXCharacteristic.
                gatt.discoverServices();
            }
            if (listener != null) {
                listener.onConnectionChanged(connected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.d(TAG, "UART service not found");
                return;
            }
            BluetoothGattCharacteristic tx = service.getCharacteristic(TX_CHAR_UUID);
            // Enabling notifications locally only lets them through; the descriptor write asks the
            // logger itself to send them.
            gatt.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid()) && listener != null) {
                // Each notification is taken as one whole line, so text split across notifications
                // arrives as separate lines.
                listener.onLineReceived(new String(characteristic.getValue(), StandardCharsets.UTF_8));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here releases the GATT link when the activity unbinds.
        close();
        return super.onUnbind(intent);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean connect(String address) {
        // Closing the previous link first means only one BluetoothGatt is held at a time.
        close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) {
            return false;
        }
        // autoConnect false makes this a direct connection attempt.
        bluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // Leaves the GATT object in place for close or the next connect.
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Writes the bytes to the RX characteristic; false when there is no link or no UART service.
     */
    public boolean writeRXCharacteristic(byte[] value) {
        // bluetoothGatt is null before connect and after close.
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(UART_SERVICE_UUID);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic rx = service.getCharacteristic(RX_CHAR_UUID);
        rx.setValue(value);
        // The result tells whether the write was started, not whether the logger received it.
        return bluetoothGatt.writeCharacteristic(rx);
    }
}
