package com.allebex.tempo_utility.devices;

import android.bluetooth.BluetoothDevice;

/**
 * A logger of a version that BMDeviceMap does not know: name, address and signal only, no log.
 */
public class BMDefaultDevice extends BMDevice {

    public BMDefaultDevice(BluetoothDevice device, byte version) {
        super(device, version);
    }

    @Override
    public int getDeviceKeyNumber() {
        return 0;
    }
}
