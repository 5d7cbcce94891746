/*
 * Decodes the advertisement payloads of a button logger into fields, then writes those fields into
 * a list-row view and a detail view, and plots burst samples of x/y/z values on a line chart.
 * updateWithData fills every field. The view, detail and getter methods only read those fields, so
 * they show the values of the most recent update. updateWithData also copies the logging interval
 * and log count into the superclass, so base-class code sees the same values.
 */
package com.allebex.tempo_utility.devices;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allebex.tempo_utility.Log;
import com.allebex.tempo_utility.R;
import com.allebex.tempo_utility.ble.Utility;
import com.allebex.tempo_utility.views.graphs.BMLineChart;
import com.github.mikephil.charting.charts.Chart;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BMButton42 extends BMDevice {
    // BM Button V42
    private static final Pattern burst_pattern = Pattern.compile(
            "x(-?[0-9]+)"
                    + "y(-?[0-9]+)"
                    + "z(-?[0-9]+)");

    /**
     * Fixed at 1 and returned by getDeviceKeyNumber. Nothing in this class changes it.
     */
    private int deviceKeyNumber = 1;
    /**
     * Raw signed byte from mData[4], so payload bytes above 0x7F arrive here as negative numbers,
     * which updateViewGroup's 0–100 check then hides.
     */
    private int battery;
    private int loggingInterval;
    private int globalLogCount;
    private int logPointer;
    private byte mode;
    /**
     * Big-endian 32-bit value from sData[3..6]. If the top byte is above 0x7F the int is negative.
     */
    private int referenceDateRawNumber;
    private int buttonPressCount;
    private int lastButtonDetected;
    private int lastButtonDetectedCount;
    private int totalButtonEventsDetected;

    public BMButton42(final BluetoothDevice device, final byte version) {
        super(device, version);
    }

    public int getBatteryLevel() {
        return battery;
    }
    public int getLoggingInterval() { return loggingInterval; }
    public int getGlobalLogCount() { return globalLogCount; }
    public int getLogPointer() { return logPointer; }
    /**
     * Turns the raw number into decimal text and lets Utility convert that text into a date
     * string. A new Utility is built on every call.
     */
    public String getReferenceDate() {
        Utility dateUtility = new Utility();
        String referenceDate = dateUtility.convertNumberIntoDate(String.valueOf(referenceDateRawNumber));
        return referenceDate;
    }

    @Override
    public int getDeviceKeyNumber() {
        return deviceKeyNumber;
    }

    @Override
    public byte getMode() { return mode; }

    public int getButtonPressCount() {
        return buttonPressCount;
    }
    public int getLastButtonDetected() { return lastButtonDetected; }
    public int getLastButtonDetectedCount() { return lastButtonDetectedCount; }
    public int getTotalButtonEventsDetected() { return totalButtonEventsDetected; }

    /**
     * Elapsed time is (end - start) * interval seconds, split into day, hour, minute and second
     * parts. For example, start 10, end 100 and interval 60 give 5400 s, which becomes "D:0 H:1
     * M:30 S:0". If end is below start, every part comes out negative.
     */
    public String convertIntervalToDate(int startPointIntervalCount, int endPointIntervalCount, int intervalSeconds) {
        //initialize count from start to endpoint and multiply by logging interval
        int seconds = (endPointIntervalCount - startPointIntervalCount) * intervalSeconds;
        int days = (int) TimeUnit.SECONDS.toDays(seconds);
        // Removing whole days leaves hours 0–23. The minute and second lines do the same with
        // whole hours and whole minutes.
        long hours = TimeUnit.SECONDS.toHours(seconds) - (days *24);
        long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
        long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) *60);
        String timeAgo = "D:"+days+" H:"+hours+" M:"+minute+" S:"+second;
        return timeAgo;
    }

    @Override
    public void updateWithData(final int rssi, final String name, final byte[] mData, final byte[] sData) {
        // The superclass update runs first, and then this class decodes its own fields.
        super.updateWithData(rssi, name, mData, sData);
        // mData
        battery = mData[4];
        loggingInterval = convertToUInt16(mData[5], mData[6]);
        // Mirrors the interval into the inherited field so superclass code uses the same value.
        super.loggingInterval = loggingInterval;
        globalLogCount = convertToUInt16(mData[7], mData[8]);
        logCount = globalLogCount;
        logPointer = convertToUInt16(mData[9], mData[10]);
        // Masking each byte with 0xff stops sign extension before the shift. For example, bytes 01
        // 02 03 04 give 0x01020304, which is 16909060.
        referenceDateRawNumber = ((sData[3]&0xff)<<24)|((sData[4]&0xff)<<16)|((sData[5]&0xff)<<8)|(sData[6] & 0xff);
        Log.d("BMButton", "referenceDateNumber" + referenceDateRawNumber);

        // sData
        buttonPressCount = convertToUInt8(sData[7]);

        lastButtonDetected = convertToUInt16(sData[8], sData[9]);
        lastButtonDetectedCount = convertToUInt16(sData[10], sData[11]);
        totalButtonEventsDetected = convertToUInt16(sData[12], sData[13]);

        // Kept as a signed byte, so updateViewGroup's mode > 0 check is false for raw values
        // 0x80–0xFF as well as for 0.
        mode = sData[14];
    }

    @Override
    public void updateViewGroup(final ViewGroup vg) {
        super.updateViewGroup(vg);

        TextView tvbatt = (TextView) vg.findViewById(R.id.battery);
        TextView tvLoggingInterval = (TextView) vg.findViewById(R.id.logging_interval);

        TextView tvButtonPressCountLabel = (TextView) vg.findViewById(R.id.push_button_label_v42);
        TextView tvButtonPressCountSubLabel = (TextView) vg.findViewById(R.id.push_button_sub_label_v42);
        TextView tvButtonPushCount = (TextView) vg.findViewById(R.id.push_button_value_v42);

        TextView tvButtonPressCountTotalLabel = (TextView) vg.findViewById(R.id.push_button_label_total_v42);
        TextView tvButtonPressCountTotalSubLabel = (TextView) vg.findViewById(R.id.push_button_sub_label_total_v42);
        TextView tvButtonPushTotalCount = (TextView) vg.findViewById(R.id.push_button_value_total_v42);

        TextView tvMode = (TextView) vg.findViewById(R.id.mode_42);

        TextView tvLogCount = (TextView) vg.findViewById(R.id.global_log_count);

        // Set to white on every call, so a view group that was grey for an earlier update turns
        // white again once mode is no longer positive.
        vg.setBackgroundColor(Color.WHITE);

        if (getMode() > 0) {
            vg.setBackgroundColor(Color.LTGRAY);
        }

        vg.findViewById(R.id.button_push_box_v42).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.button_push_box_total_v42).setVisibility(View.VISIBLE);

        int battery = getBatteryLevel();
        // A battery value outside 0–100 leaves tvbatt's text and visibility as they were.
        if (battery >= 0 && battery <= 100) {
            tvbatt.setVisibility(View.VISIBLE);
            tvbatt.setText("Battery: " + battery + "%");
        }

        tvMode.setText(getMode() + "");
        tvMode.setVisibility(View.VISIBLE);

        //Button Pressed Log Count
        tvButtonPressCountLabel.setText("BUTTON");
        tvButtonPressCountLabel.setVisibility(View.VISIBLE);
        tvButtonPressCountSubLabel.setText("Current");
        tvButtonPressCountSubLabel.setVisibility(View.VISIBLE);
        // The current count comes from sData[7] and the total from sData[12..13].
        tvButtonPushCount.setText(buttonPressCount + "");
        tvButtonPushCount.setVisibility(View.VISIBLE);

        //Button Pressed Log Total Count
        tvButtonPressCountTotalLabel.setText("BUTTON");
        tvButtonPressCountTotalLabel.setVisibility(View.VISIBLE);
        tvButtonPressCountTotalSubLabel.setText("Total");
        tvButtonPressCountTotalSubLabel.setVisibility(View.VISIBLE);
        tvButtonPushTotalCount.setText(totalButtonEventsDetected + "");
        tvButtonPushTotalCount.setVisibility(View.VISIBLE);


        tvLoggingInterval.setText("Logging interval: " + getLoggingInterval() + " seconds");
        tvLoggingInterval.setVisibility(View.VISIBLE);

        tvLogCount.setText("Log count: " + getGlobalLogCount());
        tvLogCount.setVisibility(View.VISIBLE);

    }

    @Override
    public void updateViewGroupForDetails(final ViewGroup vg) {
        // Unlike updateViewGroup, this does not call the superclass. It fills only the views found
        // here.
        TextView name = (TextView) vg.findViewById(R.id.deviceName);
        TextView address = (TextView) vg.findViewById(R.id.deviceAddress);
        TextView battery = (TextView) vg.findViewById(R.id.batteryLevel);
        TextView signal = (TextView) vg.findViewById(R.id.rssiStrength);
        TextView referenceDate = (TextView) vg.findViewById(R.id.referenceDate);
        TextView lastDownloadDate = (TextView) vg.findViewById(R.id.lastDownloadDate);
        TextView version = (TextView) vg.findViewById(R.id.versionNumber);

        TextView currentLogCount = (TextView) vg.findViewById(R.id.loggingCount_42_main);
        TextView logIntervalSeconds = (TextView) vg.findViewById(R.id.loggingIntervalSeconds_42_main);
        TextView numberOfLogs =(TextView) vg.findViewById(R.id.number_of_logs);
        TextView currentPushes =(TextView) vg.findViewById(R.id.pushes_for_interval_value);
        TextView lastButtonInterval =(TextView) vg.findViewById(R.id.lastButtonDetectedLoggingInterval);
        TextView numberOfLastPushes =(TextView) vg.findViewById(R.id.lastButtonDetectedCountNumber);
        TextView everPushes =(TextView) vg.findViewById(R.id.ever_detected_value);
        TextView loggedEvents =(TextView) vg.findViewById(R.id.thresholdOne_loggedEventsNo_value);

        name.setText(getName());
        address.setText("Device ID: " + getAddress());
        // Shown without the 0–100 range check used in the list row.
        battery.setText("Battery: " + getBatteryLevel() + "%");
        signal.setText("Signal: " + getRSSI() + "dB");
        version.setText("Version: " + getVersion());
        referenceDate.setText("Reference Date : " + getReferenceDate());
        referenceDate.setVisibility(View.VISIBLE);

        lastDownloadDate.setVisibility(View.GONE);

        logIntervalSeconds.setText("Logging Interval: " + getLoggingInterval() + "s");
        currentLogCount.setText("Number of Logs: " + getGlobalLogCount());

        logIntervalSeconds.setVisibility(View.VISIBLE);

        currentPushes.setText("" + getButtonPressCount());
        currentPushes.setVisibility(View.VISIBLE);

        // The last detected button, its count and the all-time total come from sData[8..13].
        lastButtonInterval.setText("" + getLastButtonDetected());
        numberOfLastPushes.setText("" + getLastButtonDetectedCount());
        everPushes.setText("" + getTotalButtonEventsDetected());


    }

    @Override
    public void setupChart(final Chart chart, final String command) {
        // Configures only a BMLineChart, and only for the "*bur" command. Other charts or commands
        // are left untouched.
        if (chart instanceof BMLineChart && command.equals("*bur")) {
            BMLineChart lineChart = (BMLineChart) chart;
            lineChart.init("", 5);
            lineChart.setLabels(new String[]{"X", "Y", "Z"}, new int[]{Color.RED, Color.BLUE, Color.BLACK});
        }
    }

    @Override
    public void updateChart(final Chart chart, final String text) {
        if (chart instanceof BMLineChart) {
            BMLineChart lineChart = (BMLineChart) chart;
            Matcher matcher = burst_pattern.matcher(text);
            // Lines that do not match are ignored, so no entry is added.
            if (matcher.matches()) {
                int[] value = new int[3];
                for(int i = 0; i < value.length; ++i) {
                    // A digit run too long for an int throws NumberFormatException.
                    value[i] = Integer.parseInt(matcher.group(i+1).trim());
                }
                // Each sample adds one entry to each of three series, so dividing the entry count
                // by 3 gives the next x index. For example, after two samples there are 6 entries,
                // so the next sample goes at x = 2.
                int i = lineChart.getEntryCount() / 3;
                lineChart.addEntry("X", i, value[0]);
                lineChart.addEntry("Y", i, value[1]);
                lineChart.addEntry("Z", i, value[2]);
            }
        }
    }

}
