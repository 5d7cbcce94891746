package com.allebex.tempo_utility.devices;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allebex.tempo_utility.R;
import com.github.mikephil.charting.charts.Chart;

/**
 * A logger seen in the scan: its Bluetooth device, version byte, signal and name, plus the mode,
 * logging interval and log count that the subclasses decode from the advertised bytes.
 */
public abstract class BMDevice {

    /**
     * Boxes and lines of the list row that only some kinds show. updateViewGroup hides them all, so
     * a reused row shows only what the subclass turns on.
     */
    private static final int[] KIND_SPECIFIC_VIEWS = {
            R.id.battery, R.id.tables, R.id.extras,
            R.id.temperature_box_v13, R.id.humidity_box, R.id.dewpoint_box,
            R.id.temperature_box_v27, R.id.humidity_box_v27, R.id.pressure_box_v27, R.id.dewpoint_box_v27,
            R.id.threshold_one_box, R.id.threshold_two_box, R.id.button_push_box_v42, R.id.button_push_box_total_v42,
            R.id.loggingInterval, R.id.global_log_count, R.id.logging_interval_v32, R.id.global_log_count_v32,
            R.id.buttonPressCount, R.id.reference_date_for_v32, R.id.deviceMode, R.id.logging_interval, R.id.mode_42};

    private final BluetoothDevice device;
    private final byte version;
    private int rssi;
    private String name;
    protected byte mode;
    protected int loggingInterval;
    protected int logCount;
    protected boolean isDownloadReady;

    public BMDevice(BluetoothDevice device, byte version) {
        this.device = device;
        this.version = version;
    }

    /**
     * Keeps the signal and the advertised name; without one, the Bluetooth device's own name.
     */
    public void updateWithData(int rssi, String name, byte[] mData, byte[] sData) {
        this.rssi = rssi;
        this.name = name != null ? name : device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }

    public int getRSSI() {
        return rssi;
    }

    public byte getVersion() {
        return version;
    }

    public byte getMode() {
        return mode;
    }

    public int getLoggingInterval() {
        return loggingInterval;
    }

    public int getLogCount() {
        return logCount;
    }

    /**
     * The number of values in one logged reading.
     */
    public abstract int getDeviceKeyNumber();

    protected static int convertToUInt8(byte b) {
        return b & 0xFF;
    }

    protected static int convertToInt8(byte b) {
        return b;
    }

    protected static int convertToUInt16(byte high, byte low) {
        return (high & 0xFF) << 8 | (low & 0xFF);
    }

    protected static int convertToInt16(byte high, byte low) {
        return (short) convertToUInt16(high, low);
    }

    public void updateViewGroup(ViewGroup vg) {
        ((TextView) vg.findViewById(R.id.device_name)).setText(getName());
        ((TextView) vg.findViewById(R.id.device_address)).setText(getAddress());
        ((TextView) vg.findViewById(R.id.device_rssi)).setText("Signal: " + getRSSI() + "dB");
        for (int id : KIND_SPECIFIC_VIEWS) {
            vg.findViewById(id).setVisibility(View.GONE);
        }
    }

    public void updateViewGroupForDetails(ViewGroup vg) {
        ((TextView) vg.findViewById(R.id.deviceName)).setText(getName());
        ((TextView) vg.findViewById(R.id.deviceAddress)).setText("Device ID: " + getAddress());
        ((TextView) vg.findViewById(R.id.rssiStrength)).setText("Signal: " + getRSSI() + "dB");
        ((TextView) vg.findViewById(R.id.versionNumber)).setText("Version: " + getVersion());
    }

    public void setupChart(Chart chart, String command) {
    }

    public void updateChart(Chart chart, String text) {
    }
}
