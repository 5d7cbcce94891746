package com.allebex.tempo_utility.devices;

import android.bluetooth.BluetoothDevice;

/**
 * The Tempo Disc T: listed with name, address and signal; it keeps no log.
 */
public class BMTempoDiscT extends BMDevice {

    public BMTempoDiscT(BluetoothDevice device, byte version) {
        super(device, version);
    }

    @Override
    public int getDeviceKeyNumber() {
        return 0;
    }
}
