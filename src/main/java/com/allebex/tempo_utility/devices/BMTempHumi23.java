package com.allebex.tempo_utility.devices;

import android.bluetooth.BluetoothDevice;

/**
 * Temperature and humidity logger shown like BMTempHumi22; its scan response also carries the
 * reference date of its log.
 */
public class BMTempHumi23 extends BMTempHumi22 {

    public BMTempHumi23(BluetoothDevice device, byte version) {
        super(device, version);
    }
}
