package com.allebex.tempo_utility.devices;

import android.bluetooth.BluetoothDevice;

/**
 * The Tempo Disc T: listed with name, address and signal, like a logger of unknown version; it
 * keeps no log.
 */
public class BMTempoDiscT extends BMDefaultDevice {

    public BMTempoDiscT(BluetoothDevice device, byte version) {
        super(device, version);
    }
}
