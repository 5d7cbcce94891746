/*
 * Models a motion-logging Bluetooth device whose advertised bytes are decoded into counters,
 * thresholds and settings, shown in a summary and a detail view, and plotted as X/Y/Z burst lines
 * on a line chart. updateWithData must run first, because every getter and both view methods only
 * read the fields it fills; before that, every field reads as zero. For charting, setupChart
 * prepares the three labelled series when the command is "*bur", and updateChart then appends one
 * point per series for each text line that fully matches the burst pattern.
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

public class BMMoveLogger32 extends BMDevice{
    /**
     * Fixed key number returned by getDeviceKeyNumber; nothing in this class changes it.
     */
    private int deviceKeyNumber = 2;
    private int battery;
    private int loggingInterval;
    private int globalLogCount;
    private int thresholdOneMovementCount;
    private int thresholdOneLastDetect;
    private int thresholdOneLastDetectRate;
    private int thresholdTwoMovementCount;
    private int thresholdTwoLastDetect;
    private int thresholdTwoLastDetectRate;
    private int buttonPressCount;
    private int totalThresholdOneEvents;
    private int totalThresholdTwoEvents;
    private int lastButtonDetected;
    private int deviceMode;
    /**
     * Four bytes of sData packed into an int, kept raw and only turned into text when
     * getReferenceDate is called.
     */
    private int referenceDateRawNumber;
    private int sensitivityThresholdOne;
    private int sensitivityThresholdTwo;
    private int forceLevel;
    private int movementTimeInterval;

    public BMMoveLogger32(BluetoothDevice device, byte id) {
        super(device, id);
    }

    /**
     * Matches a whole line such as "x12y-3z40", capturing 12, -3 and 40; spaces or extra text
     * anywhere make the line fail to match.
     */
    private static final Pattern burst_pattern =
            Pattern.compile("x(-?[0-9]+)y(-?[0-9]+)z(-?[0-9]+)");

    public int getBatteryLevel(){
        return battery;
    }
    public int getLoggingInterval(){
        return loggingInterval;
    }
    public int getGlobalLogCount(){
        return globalLogCount;
    }
    public int getThresholdOneMovementCount(){
        return thresholdOneMovementCount;
    }
    public int getThresholdOneLastDetect(){
        return thresholdOneLastDetect;
    }
    public int getThresholdOneLastDetectRate(){
        return thresholdOneLastDetectRate;
    }
    public int getThresholdTwoMovementCount(){
        return thresholdTwoMovementCount;
    }
    public int getThresholdTwoLastDetect(){
        return thresholdTwoLastDetect;
    }
    public int getThresholdTwoLastDetectRate(){
        return thresholdTwoLastDetectRate;
    }
    public int getSensitivityThresholdOne(){
        return sensitivityThresholdOne;
    }
    public int getSensitivityThresholdTwo(){
        return sensitivityThresholdTwo;
    }
    public int getForceLevel(){
        return forceLevel;
    }
    public int getMovementTimeInterval(){
        return movementTimeInterval;
    }
    /**
     * Builds the text on each call by passing the decimal form of the raw 32-bit number to
     * Utility, so the result depends on how that helper reads the number.
     */
    public String getReferenceDate(){
        Utility dateUtility = new Utility();
        return dateUtility.convertNumberIntoDate(String.valueOf(referenceDateRawNumber));
    }
    public int getButtonPressCount(){
        return buttonPressCount;
    }
    public int getTotalThresholdOneEvents(){
        return totalThresholdOneEvents;
    }
    public int getTotalThresholdTwoEvents(){
        return totalThresholdTwoEvents;
    }
    public int getLastButtonDetected(){
        return lastButtonDetected;
    }

    public int getDeviceMode(){
        return deviceMode;
    }
    /**
     * Maps the force code to a label: 1 gives "4G", 2 gives "8G", 3 gives "16G", and any other
     * value, 0 or out of range included, falls back to "2G".
     */
    public String getForceLevelForDisplay(int force){
        String readableForceLevel;
        switch (force){
            case 1:
                readableForceLevel = "4G";
                break;
            case 2:
                readableForceLevel = "8G";
                break;
            case 3:
                readableForceLevel = "16G";
                break;
            default:
                readableForceLevel = "2G";
        }
        return readableForceLevel;
    }
    @Override
    public int getDeviceKeyNumber() {
        return deviceKeyNumber;
    }

    /**
     * Turns the gap between two log counts into elapsed time, split into day, hour, minute and
     * second parts. For example, loggingPeriod 10, currentPeriod 100 and an interval of 60 give
     * 5400 seconds, which prints as "D:0 H:1 M:30 S:0".
     */
    public String convertIntervalToDate(int loggingPeriod, int currentPeriod, int loggingInterval){
        String timeAgo;
        // The multiplication is done in int, so the seconds value is limited to the int range.
        int seconds = (currentPeriod - loggingPeriod ) * loggingInterval;
        int day = (int)TimeUnit.SECONDS.toDays(seconds);
        // Each unit subtracts the whole count of the next larger unit, leaving only the remainder
        // for this part.
        long hours = TimeUnit.SECONDS.toHours(seconds) - (day * 24);
        long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
        long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) * 60);
        timeAgo = "D:"+day+" H:"+hours+" M:"+minute+" S:"+second;
        return timeAgo;
    }

    @Override
    public void updateWithData(int rssi, String name, byte[] mData, byte[] sData){
        super.updateWithData(rssi, name, mData, sData);
        // Reads a signed byte, so the value can range from -128 to 127; updateViewGroup only shows
        // it when it lies between 0 and 100.
        battery = mData[4];
        // The mData offsets used here run up to index 16, so mData needs at least 17 bytes or an
        // ArrayIndexOutOfBoundsException is thrown.
        loggingInterval = convertToUInt16(mData[5], mData[6]);
        globalLogCount = convertToUInt16(mData[7], mData[8]);
        // Copies the count into the inherited logCount so that code in the base class sees the
        // same value.
        logCount = globalLogCount;
        thresholdOneMovementCount = convertToUInt16(mData[9], mData[10]);
        thresholdTwoMovementCount = convertToUInt16(mData[11], mData[12]);
        thresholdOneLastDetect = convertToUInt16(mData[13], mData[14]);
        thresholdTwoLastDetect = convertToUInt16(mData[15], mData[16]);
        // Channel one's sensitivity is read from sData[4] and channel two's from sData[3], which
        // is the reverse of their order in the fields. The sData offsets used in this method run
        // up to index 23, so sData needs at least 24 bytes.
        sensitivityThresholdOne = convertToUInt8(sData[4]);
        sensitivityThresholdTwo = convertToUInt8(sData[3]);
        forceLevel = convertToUInt8(sData[5]);
        movementTimeInterval = convertToUInt16(sData[6], sData[7]);
        // Big-endian packing with sData[8] as the most significant byte: bytes 01 02 03 04 give
        // 0x01020304, which is 16909060. If the top bit of sData[8] is set, the int comes out
        // negative.
        referenceDateRawNumber = ((sData[8] & 0xFF) << (8 * 3)) |
                ((sData[9] & 0xFF) << (8 * 2)) |
                ((sData[10] & 0xFF) << (8 * 1)) |
                (sData[11] & 0xFF);
        Log.d("BMMovelogger", "referenceDateNumber" + referenceDateRawNumber);
        buttonPressCount = convertToUInt8(sData[12]);
        thresholdOneLastDetectRate = convertToUInt16(sData[13], sData[14]);
        thresholdTwoLastDetectRate = convertToUInt16(sData[15], sData[16]);
        totalThresholdOneEvents = convertToUInt16(sData[17], sData[18]);
        totalThresholdTwoEvents = convertToUInt16(sData[19], sData[20]);
        lastButtonDetected = convertToUInt16(sData[21], sData[22]);
        deviceMode = convertToUInt8(sData[23]);
    }
    @Override
    public void updateViewGroup(final ViewGroup vg){
        // The base class fills the shared views first; this method then shows and fills the views
        // specific to this device.
        super.updateViewGroup(vg);
        TextView tvbatt = (TextView) vg.findViewById(R.id.battery);
        TextView tvLoggingInterval = (TextView) vg.findViewById(R.id.logging_interval_v32);
        TextView tvGlobalLogCount = (TextView) vg.findViewById(R.id.global_log_count_v32);
        TextView thresholdOneLabelLineOne = (TextView) vg.findViewById(R.id.threshold_one_label_LineOne);
        TextView thresholdOneLabelLineTwo = (TextView) vg.findViewById(R.id.threshold_one_label_LineTwo);
        TextView movementThresholdOne = (TextView) vg.findViewById(R.id.threshold_one_value);
        TextView sensitivityThresholdOneView = (TextView) vg.findViewById(R.id.sensitivityThresholdOne);
        TextView thresholdTwoLabelLineOne = (TextView) vg.findViewById(R.id.threshold_two_label_LineOne);
        TextView thresholdTwoLabelLineTwo = (TextView) vg.findViewById(R.id.threshold_two_label_LineTwo);
        TextView movementThresholdTwo = (TextView) vg.findViewById(R.id.threshold_two_value);
        TextView sensitivityThresholdTwoView = (TextView) vg.findViewById(R.id.sensitivityThresholdTwo);
        TextView buttonPressCount = (TextView) vg.findViewById(R.id.buttonPressCount);
        TextView referenceDateView = (TextView) vg.findViewById(R.id.reference_date_for_v32);
        TextView deviceModeView = (TextView) vg.findViewById(R.id.deviceMode);

        //Layout visibility
        vg.findViewById(R.id.threshold_one_box).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.threshold_two_box).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.logging_interval_v32).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.global_log_count_v32).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.threshold_one_value).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.threshold_two_value).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.buttonPressCount).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.reference_date_for_v32).setVisibility(View.VISIBLE);

        final int battery = getBatteryLevel();
        // The battery view is only made visible and updated for values from 0 to 100; otherwise it
        // is left as it was.
        if(battery >= 0 && battery <= 100){
            tvbatt.setVisibility(View.VISIBLE);
            tvbatt.setText("Battery: "+ battery + "%");
        }
        buttonPressCount.setText("Button Press Count: " + getButtonPressCount());
        buttonPressCount.setVisibility(View.VISIBLE);
        tvLoggingInterval.setVisibility(View.VISIBLE);
        tvLoggingInterval.setText("Logging Interval: " + getLoggingInterval() + " s");
        tvGlobalLogCount.setVisibility(View.VISIBLE);
        tvGlobalLogCount.setText("Interval Count: " + getGlobalLogCount());
        thresholdOneLabelLineOne.setVisibility(View.VISIBLE);
        thresholdOneLabelLineOne.setText("CHANNEL");
        thresholdOneLabelLineTwo.setVisibility(View.VISIBLE);
        thresholdOneLabelLineTwo.setText("ONE");
        movementThresholdOne.setVisibility(View.VISIBLE);
        // Adding an empty string turns the count into text. It has to be text, because an int
        // passed to setText would be taken as a resource id.
        movementThresholdOne.setText(getThresholdOneMovementCount()+"");
        thresholdTwoLabelLineOne.setVisibility(View.VISIBLE);
        thresholdTwoLabelLineOne.setText("CHANNEL");
        thresholdTwoLabelLineTwo.setVisibility(View.VISIBLE);
        thresholdTwoLabelLineTwo.setText("TWO");
        movementThresholdTwo.setVisibility(View.VISIBLE);
        movementThresholdTwo.setText(getThresholdTwoMovementCount()+"");
    }

    @Override
    public void updateViewGroupForDetails(ViewGroup vg){
        TextView name = (TextView)vg.findViewById(R.id.deviceName);
        TextView address = (TextView)vg.findViewById(R.id.deviceAddress);
        TextView battery = (TextView)vg.findViewById(R.id.batteryLevel);
        TextView signal = (TextView)vg.findViewById(R.id.rssiStrength);
        TextView referenceDate = (TextView) vg.findViewById(R.id.referenceDate);
        TextView lastDownloadDate = (TextView) vg.findViewById(R.id.lastDownloadDate);
        TextView version = (TextView) vg.findViewById(R.id.versionNumber);
        TextView measurementTime = (TextView) vg.findViewById(R.id.measurement_time);
        TextView loggingInterval = (TextView) vg.findViewById(R.id.logging_interval_v32_main);
        TextView force = (TextView) vg.findViewById(R.id.force);
        TextView numberOfLogs = (TextView) vg.findViewById(R.id.number_of_logs);
        TextView ledIndicator = (TextView) vg.findViewById(R.id.deviceMode);
        TextView valueThresholdOne = (TextView) vg.findViewById(R.id.channel_one_movement_rate_value);
        TextView sensitivityThresholdOne = (TextView) vg.findViewById(R.id.channel_one_sensitivity_value);

        TextView valueThresholdTwo = (TextView) vg.findViewById(R.id.channel_two_movement_rate_value);
        TextView sensitivityThresholdTwo = (TextView) vg.findViewById(R.id.channel_two_sensitivity_value);
        TextView previousThresholdOneMovementRate = (TextView) vg.findViewById(R.id.thresholdOne_movementRate_value);
        TextView previousThresholdOneLoggingInterval = (TextView) vg.findViewById(R.id.thresholdOne_loggingInterval_value);
        TextView previousThresholdOneAgo = (TextView) vg.findViewById(R.id.thresholdOne_approx_ago_value);
        TextView previousThresholdTwoMovementRate = (TextView) vg.findViewById(R.id.thresholdTwo_movementRate_value);
        TextView previousThresholdTwoLoggingInterval = (TextView) vg.findViewById(R.id.thresholdTwo_loggingInterval_value);
        TextView previousThresholdTwoAgo = (TextView) vg.findViewById(R.id.thresholdTwo_approx_ago_value);
        TextView everThresholdOneEvents = (TextView) vg.findViewById(R.id.thresholdOne_loggedEventsNo_value);
        TextView everThresholdTwoEvents = (TextView) vg.findViewById(R.id.thresholdTwo_loggedEventsNo_value);
        //updating textviews for the user
        name.setText(getName());
        address.setText("Device ID: " + getAddress());
        battery.setText("Battery: " + getBatteryLevel() + "%");
        signal.setText("Signal: " + getRSSI() + "dB");
        version.setText("Version: " + getVersion());
        // Mode codes 1 and 101 both mean the LED is on; any other mode shows it as off.
        if(deviceMode == 1 || deviceMode == 101) {
            ledIndicator.setText("LED: On");
        }else{
            ledIndicator.setText("LED: Off");
        }
        referenceDate.setText("Reference Date : " + getReferenceDate());
        // The last download date is hidden for this device instead of being filled in.
        lastDownloadDate.setVisibility(View.GONE);
        measurementTime.setText("Measurement Interval: " + getMovementTimeInterval() + "s");
        loggingInterval.setText("Logging Interval: " + getLoggingInterval() + "s");
        force.setText("Force Level: " + getForceLevelForDisplay(getForceLevel()));
        numberOfLogs.setText("Number of Logs: " + getGlobalLogCount());
        valueThresholdOne.setText("" + getThresholdOneMovementCount());
        sensitivityThresholdOne.setText("" + getSensitivityThresholdOne());
        valueThresholdTwo.setText("" + getThresholdTwoMovementCount());
        sensitivityThresholdTwo.setText("" + getSensitivityThresholdTwo());
        previousThresholdOneMovementRate.setText(""+getThresholdOneLastDetectRate());
        previousThresholdOneLoggingInterval.setText("" + getThresholdOneLastDetect());
        // The last detection index for channel one is compared with the current global log count
        // and scaled by the logging interval, giving roughly how long ago the detection happened.
        previousThresholdOneAgo.setText("" + convertIntervalToDate(getThresholdOneLastDetect(), getGlobalLogCount(), getLoggingInterval()));
        previousThresholdTwoMovementRate.setText(""+getThresholdTwoLastDetectRate());
        previousThresholdTwoLoggingInterval.setText("" + getThresholdTwoLastDetect());
        // Same calculation as for channel one, using channel two's last detection index.
        previousThresholdTwoAgo.setText("" + convertIntervalToDate(getThresholdTwoLastDetect(), getGlobalLogCount(), getLoggingInterval()));
        everThresholdOneEvents.setText("" + getTotalThresholdOneEvents());
        everThresholdTwoEvents.setText("" + getTotalThresholdTwoEvents());

    }

    @Override
    public void setupChart(Chart chart, String command){
        // Only line charts opened with the "*bur" command are set up here; any other chart or
        // command leaves the chart unchanged.
        if(chart instanceof BMLineChart && command.equals("*bur")){
            BMLineChart lineChart = (BMLineChart) chart;
            lineChart.init("", 5);
            // X, Y and Z axes drawn in red, blue and black
            lineChart.setLabels(new String[]{"X", "Y", "Z"}, new int[]{Color.RED, Color.BLUE, Color.BLACK});
        }
    }

    @Override
    public void updateChart(Chart chart, String text){
        if(chart instanceof BMLineChart){
            BMLineChart lineChart = (BMLineChart) chart;
            Matcher matcher = burst_pattern.matcher(text);
            // matches() requires the whole text to fit the pattern, so status lines and partial
            // lines are ignored without error.
            if(matcher.matches()){
                // Parse the x, y and z readings of a burst line
                int[] value = new int[3];
                for(int i = 0; i < value.length; i++){
                    // Groups 1 to 3 hold the x, y and z digits. A value outside the int range
                    // makes parseInt throw NumberFormatException.
                    value[i] = Integer.parseInt(matcher.group(i + 1).trim());
                }
                // Each matched line adds one entry to each of the three series, so the entry count
                // divided by three gives the next sample index; with six entries already present,
                // the new point goes at index 2.
                int i = lineChart.getEntryCount() / 3;
                lineChart.addEntry("X", i, value[0]);
                lineChart.addEntry("Y", i, value[1]);
                lineChart.addEntry("Z", i, value[2]);
            }
        }
    }
}
