/*
 * Models one device type: updateWithData decodes the manufacturer and scan response arrays into
 * int fields, and the rendering methods read those fields through getters into a list row, a
 * detail view and a three-axis line chart. Decoding must run before rendering, since until then
 * every field holds 0. The chart path is separate: setupChart prepares a chart for the "*bur"
 * command and updateChart adds one x/y/z sample per text line that matches the burst pattern.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BMBaitsafe extends BMDevice {

  /**
   * Returned by getDeviceKeyNumber; fixed at 2 for every instance.
   */
  private int deviceKeyNumber = 2;
  public BMBaitsafe(BluetoothDevice d, byte version) {
    super(d, version);
  }
  // Device specific values
  private int battery; // 0-100
  private int loggingInterval; // seconds
  private int globalLogCount;
  private int thresholdOneLastDetect;
  private int thresholdOneLastDetectRate;
  private int thresholdTwoLastDetect;
  private int thresholdTwoLastDetectRate;
  private int thresholdOneMovementCount;      // movement count
  private int thresholdTwoMovementCount;
  private int sensitivityThresholdOne;
  private int sensitivityThresholdTwo;
  private int forceLevel;
  private int movementTimeInterval;
  private int referenceDateRawNumber;
  private int buttonPressCount;
  
  public int getBatteryLevel() {
    return battery;
  }
  public int getLoggingInterval() { return loggingInterval; }
  public int getGlobalLogCount() { return globalLogCount; }
  public int getThresholdOneMovementCount() { return thresholdOneMovementCount; }
  public int getThresholdOneLastDetect() { return thresholdOneLastDetect; }
  public int getThresholdOneLastDetectRate() { return thresholdOneLastDetectRate; }
  public int getThresholdTwoMovementCount() { return thresholdTwoMovementCount; }
  public int getThresholdTwoLastDetect() { return thresholdTwoLastDetect; }
  public int getThresholdTwoLastDetectRate() { return thresholdTwoLastDetectRate; }
  public int getSensitivityThresholdOne() { return sensitivityThresholdOne; }
  public int getSensitivityThresholdTwo() { return sensitivityThresholdTwo; }
  public int getForceLevel() { return forceLevel; }
  public int getMovementTimeInterval(){ return movementTimeInterval ;}
  @Override
  public int getDeviceKeyNumber()
  {
  	return deviceKeyNumber;
  }
  /**
   * Converts on every call: the raw 32-bit number is passed as a decimal string to
   * Utility.convertNumberIntoDate, so the result is whatever that helper returns for it, including
   * for 0 before any data arrives.
   */
  public String getReferenceDate()
  {
  	Utility dateUtility=new Utility();
  	return dateUtility.convertNumberIntoDate(String.valueOf(referenceDateRawNumber));
  	
  }
  public int getButtonPressCount() { return buttonPressCount; }
  
  /**
   * Calls the base first so RSSI and name update even when the arrays are too short. Battery sits
   * at mData[4] and 16-bit pairs follow from mData[5]; sensitivities, force level, a big-endian
   * reference date and the button count come from sData[3..10].
   */
  @Override
  public void updateWithData(int rssi, String name, byte[] mData, byte[] sData) {
    super.updateWithData(rssi, name, mData, sData);
    // The highest indices read are mData[16] and sData[10]. Missing arrays, or ones shorter than
    // 17 and 12 bytes, leave every field at its previous value, while the base class still gets
    // the new RSSI and name.
    if (mData == null || sData == null || mData.length < 17 || sData.length < 12) {
      return;
    }
    // Assigned as a signed byte, so raw values 128..255 become negative; updateViewGroup only
    // shows the battery when it is 0..100.
    battery = mData[4];
    loggingInterval = convertToUInt16(mData[5], mData[6]);
    // Copied into the base class's field of the same name, which this class's private field hides,
    // so base-class code sees the new interval too.
    super.loggingInterval = loggingInterval;
    globalLogCount = convertToUInt16(mData[7], mData[8]);
    thresholdOneMovementCount = convertToUInt16(mData[9], mData[10]);
    thresholdTwoMovementCount = convertToUInt16(mData[11], mData[12]);
    thresholdOneLastDetect = convertToInt16(mData[13], mData[14]);
    thresholdTwoLastDetect = convertToUInt16(mData[15], mData[16]);
    sensitivityThresholdOne = convertToUInt8(sData[3]);
    sensitivityThresholdTwo = convertToUInt8(sData[4]);
    forceLevel = convertToUInt8(sData[5]);
    // Big-endian: sData[6..9] = 00 00 01 2C gives 300. When the top bit of sData[6] is set the
    // result is a negative int.
    referenceDateRawNumber = (sData[6] & 0xFF) << 24
			| (sData[7] & 0xFF) << 16
			| (sData[8] & 0xFF) << 8
			| (sData[9] & 0xFF);
	
	Log.d("BMBaitSafe", "referenceDateNumber" + referenceDateRawNumber);
    buttonPressCount=convertToUInt8(sData[10]);
	
	// Reads the same two bytes that form the upper half of the reference date, so both values
	// change together.
	movementTimeInterval = convertToUInt16(sData[6], sData[7]);
  }

  /**
   * Base rendering runs first, then this makes the device-specific views visible and fills them;
   * the two threshold boxes show the movement counts under fixed "CHANNEL ONE" and "CHANNEL TWO"
   * labels.
   */
  @Override
  public void updateViewGroup(ViewGroup vg) {
    super.updateViewGroup(vg);
    TextView tvbatt        = (TextView)vg.findViewById(R.id.battery);
    TextView tvLoggingInterval = (TextView)vg.findViewById(R.id.logging_interval_v32);
    TextView tvGlobalLogCount = (TextView)vg.findViewById(R.id.global_log_count_v32);
    TextView thresholdOneLabelLineOne = (TextView)vg.findViewById(R.id.threshold_one_label_LineOne);
    TextView thresholdOneLabelLineTwo = (TextView)vg.findViewById(R.id.threshold_one_label_LineTwo);
    TextView movementThresholdOne = (TextView)vg.findViewById(R.id.threshold_one_value);
    TextView sensitivityThresholdOneView = (TextView)vg.findViewById(R.id.sensitivityThresholdOne);
    TextView thresholdTwoLabelLineOne = (TextView)vg.findViewById(R.id.threshold_two_label_LineOne);
    TextView thresholdTwoLabelLineTwo = (TextView)vg.findViewById(R.id.threshold_two_label_LineTwo);
    TextView movementThresholdTwo = (TextView)vg.findViewById(R.id.threshold_two_value);
    TextView sensitivityThresholdTwoView = (TextView)vg.findViewById(R.id.sensitivityThresholdTwo);
    TextView buttonPressCount = (TextView)vg.findViewById(R.id.buttonPressCount);
    TextView referenceDateView=(TextView)vg.findViewById(R.id.reference_date_for_v32);
    
    vg.findViewById(R.id.threshold_one_box).setVisibility(View.VISIBLE);
    vg.findViewById(R.id.threshold_two_box).setVisibility(View.VISIBLE);
    vg.findViewById(R.id.logging_interval_v32).setVisibility(View.VISIBLE);
    vg.findViewById(R.id.global_log_count_v32).setVisibility(View.VISIBLE);
    vg.findViewById(R.id.threshold_one_value).setVisibility(View.VISIBLE);
    vg.findViewById(R.id.threshold_two_value).setVisibility(View.VISIBLE);
    vg.findViewById(R.id.buttonPressCount).setVisibility(View.VISIBLE);
    vg.findViewById(R.id.reference_date_for_v32).setVisibility(View.VISIBLE);
    vg.setBackgroundColor(Color.WHITE);
    //
    // Background value 
    //
    int battery = getBatteryLevel();
    // Out-of-range battery values leave the battery view as the base call or an earlier update
    // left it.
    if (battery >= 0 && battery <= 100) {
      tvbatt.setVisibility(View.VISIBLE);
      tvbatt.setText("Battery: " + battery + "%");
    }
    //
    // first row 
    //
    tvLoggingInterval.setVisibility(View.VISIBLE);
    tvLoggingInterval.setText("Logging Interval: "+ getLoggingInterval() + " s");

    tvGlobalLogCount.setVisibility(View.VISIBLE);
    tvGlobalLogCount.setText("Interval Count: "+ getGlobalLogCount());
    //
    // second row 
    //
    thresholdOneLabelLineOne.setVisibility(View.VISIBLE);
    thresholdOneLabelLineOne.setText("CHANNEL"); 
    thresholdOneLabelLineTwo.setVisibility(View.VISIBLE);
    thresholdOneLabelLineTwo.setText("ONE"); 
    movementThresholdOne.setVisibility(View.VISIBLE);
    int touch_count=getThresholdOneMovementCount();
    
    movementThresholdOne.setText(""+touch_count);

    //
    // third row 
    //
    thresholdTwoLabelLineOne.setVisibility(View.VISIBLE);
    thresholdTwoLabelLineOne.setText("CHANNEL");
    thresholdTwoLabelLineTwo.setVisibility(View.VISIBLE);
    thresholdTwoLabelLineTwo.setText("TWO");
    movementThresholdTwo.setVisibility(View.VISIBLE);
    movementThresholdTwo.setText(""+getThresholdTwoMovementCount());

    buttonPressCount.setVisibility(View.VISIBLE);
    buttonPressCount.setText("Button Press Count: "+getButtonPressCount());
  }

  /**
   * Does not call the base method; fills only name, address, battery, signal, version and
   * reference date, and hides the last download date. The battery here is shown without the 0..100
   * check used in the list row.
   */
  @Override
  public void updateViewGroupForDetails(ViewGroup vg) {
    TextView name            = (TextView)vg.findViewById(R.id.deviceName);
    TextView address         = (TextView)vg.findViewById(R.id.deviceAddress);
    TextView battery         = (TextView)vg.findViewById(R.id.batteryLevel);
    TextView signal          = (TextView)vg.findViewById(R.id.rssiStrength);
    TextView referenceDate   = (TextView)vg.findViewById(R.id.referenceDate);
    TextView lastDownloadDate   = (TextView)vg.findViewById(R.id.lastDownloadDate);
    TextView version = (TextView)vg.findViewById(R.id.versionNumber);
    TextView unitsView = (TextView)vg.findViewById(R.id.unitsForTempDeviceInfo);
    TextView tempView = (TextView)vg.findViewById(R.id.tempValue);
    TextView humView = (TextView) vg.findViewById(R.id.humValue);

    TextView dewpView = (TextView) vg.findViewById(R.id.dewpValue);
    
    TextView high24TempView = (TextView) vg.findViewById(R.id.high24TempValue);
    TextView avg24TempView = (TextView) vg.findViewById(R.id.avg24TempValue);
    TextView low24TempView = (TextView) vg.findViewById(R.id.low24TempValue);
    
    TextView high24HumView = (TextView) vg.findViewById(R.id.high24HumValue);
    TextView avg24HumView = (TextView) vg.findViewById(R.id.avg24HumValue);
    TextView low24HumView = (TextView) vg.findViewById(R.id.low24HumValue);
    
    TextView high24DewpView = (TextView) vg.findViewById(R.id.high24DewpValue);
    TextView avg24DewpView = (TextView) vg.findViewById(R.id.avg24DewpValue);
    TextView low24DewpView = (TextView) vg.findViewById(R.id.low24DewpValue);
    
    TextView highestTempView = (TextView) vg.findViewById(R.id.highestTempValue);
    TextView lowestTempView = (TextView) vg.findViewById(R.id.lowestTempValue);
    
    TextView highestHumView = (TextView) vg.findViewById(R.id.highestHumValue);
    TextView lowestHumView = (TextView) vg.findViewById(R.id.lowestHumValue);
    
    name.setText(getName());
    address.setText("Device ID: " + getAddress());
    battery.setText("Battery: "+getBatteryLevel()+"%");
    signal.setText("Signal: "+getRSSI()+"dB");
    version.setText("Version: " + getVersion());
    referenceDate.setText("Reference Date : " + getReferenceDate());
    lastDownloadDate.setVisibility(View.GONE);
  }
  
  /**
   * Only a BMLineChart with the exact command "*bur" is set up, with series X, Y and Z drawn in
   * red, blue and black; command must not be null, because equals is called on it.
   */
  @Override
  public void setupChart(Chart chart, String command) {
    if (chart instanceof BMLineChart && command.equals("*bur")) {
      BMLineChart lineChart = (BMLineChart)chart;
      lineChart.init("", 5);
      lineChart.setLabels(new String[] {"X", "Y", "Z"} , new int[] { Color.RED, Color.BLUE, Color.BLACK });
    }
  }

  /**
   * Requires the whole text to look like "x12y-3z7": each axis a decimal integer with an optional
   * minus sign, and nothing before or after.
   */
  private static final Pattern burst_pattern = Pattern.compile("x(-?[0-9]+)y(-?[0-9]+)z(-?[0-9]+)");

  /**
   * Non-matching text and other chart types are ignored. A match such as "x12y-3z7" adds 12, -3
   * and 7 to the X, Y and Z series.
   */
  @Override
  public void updateChart(Chart chart, String text) {
    if (chart instanceof BMLineChart) {
      BMLineChart lineChart = (BMLineChart)chart;
      Matcher m = burst_pattern.matcher(text);
      if (m.matches())
      {
        int[] value = new int[3];
        for (int i = 0; i < value.length; i++) {
        	value[i] = Integer.parseInt(m.group(i + 1).trim());
        }
        // The x position is the chart's entry count divided by three, so all three axes of one
        // sample share it; with 9 entries the next sample lands at 3. Integer.parseInt throws for
        // digit runs beyond int range, which the pattern does not limit.
        int range = lineChart.getEntryCount() / 3;
        lineChart.addEntry("X", range, value[0]);
        lineChart.addEntry("Y", range, value[1]);
        lineChart.addEntry("Z", range, value[2]);
      }
    }
  }
}
