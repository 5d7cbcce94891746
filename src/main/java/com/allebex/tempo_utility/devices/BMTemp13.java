/*
 * Decodes a temperature/humidity logger's two Bluetooth advertisement byte arrays into cached
 * readings, then renders them into Android views and a line chart. updateWithData is the only
 * place readings are parsed; temperatures are stored in Celsius, and each unit-taking getter
 * converts to Fahrenheit on request. The view methods read only those cached fields, so they show
 * whatever the last complete update stored. The inherited mode value is shared state: it drives
 * the Fahrenheit, flight and lock displays, and setupChart's units commands shift it by 100.
 * setupChart handles command strings, while updateChart appends each parsed burst line as the next
 * chart point.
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
import com.allebex.tempo_utility.sql.BMDatabase;
import com.allebex.tempo_utility.views.graphs.BMLineChart;
import com.github.mikephil.charting.charts.Chart;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Device model refreshed by updateWithData and read by the view and chart methods; it also writes
 * the inherited mode, logCount, loggingInterval and isDownloadReady fields.
 */
public class BMTemp13 extends BMDevice {

    /**
     * The getters match units strings as regular expressions; neither string contains a
     * metacharacter, so only the exact text ºF selects Fahrenheit.
     */
    public static final String UNITSF = "ºF";
    public static final String UNITSC = "ºC";
    /**
     * Accepts a whole burst line such as T23.4 or T-5.0: a T, an optional minus, digits, a dot and
     * exactly one decimal digit, with the value in the single group.
     */
    private static final Pattern burst_pattern = Pattern.compile("T(-?[0-9]+\\.[0-9])");
    /**
     * Returned by getDeviceKeyNumber and never changed in this class.
     */
    private int deviceKeyNumber = 1;
    /**
     * Holds a raw signed byte, so an on-air 0xC8 reads as -56; updateViewGroup shows the level
     * only when it lies within 0..100.
     */
    private int battery;
    private int loggingInterval;
    private int globalLogCount;
    /**
     * These readings stay in Celsius as decoded; the getters that take a units string convert on
     * demand.
     */
    private double currTemperature;
    private double currHumidity;
    private double currDewPoint;
    private int numBreach;
    private double highTemperature;
    private double highHumidity;
    private double lowTemperature;
    private double lowHumidity;
    private double high24Temperature;
    private double high24Humidity;
    private double high24DewPoint;
    private double low24Temperature;
    private double low24Humidity;
    private double low24DewPoint;
    private double avg24Temperature;
    private double avg24Humidity;
    private double avg24DewPoint;
    /**
     * A 32-bit big-endian value from sData[24..27], passed as decimal text to
     * Utility.convertNumberIntoDate.
     */
    private int referenceDateRawNumber;
    private int classIDNumber;


    public BMTemp13(BluetoothDevice device, byte id) {
        super(device, id);
    }

    /**
     * Decodes both arrays after the base class has processed rssi, name and the raw data; byte
     * offsets are fixed, so the length check below guards every index used.
     */
    @Override
    public void updateWithData (int rssi, String name, byte[] mData, byte[] sData) {
        super.updateWithData(rssi, name, mData, sData);
        // Missing or short arrays return early and leave every field from the previous update
        // untouched, so the views keep showing the old values.
        if (mData == null || mData.length < 17 || sData == null || sData.length < 28) {
            return;
        }
        battery = mData[4];
        loggingInterval = convertToUInt16(mData[5], mData[6]);
        // Mirrored into the base-class fields, as logCount is two lines down, so code working on
        // the base type sees the same interval and count.
        super.loggingInterval = loggingInterval;
        globalLogCount = convertToUInt16(mData[7], mData[8]);
        logCount = globalLogCount;
        // Values arrive in tenths, so a decoded 235 becomes 23.5 and -50 becomes -5.0; humidity
        // uses the same scale in percent.
        currTemperature = convertToInt16(mData[9], mData[10]) / 10.0;
        currHumidity = convertToInt16(mData[11], mData[12]) / 10.0;
        currDewPoint = convertToInt16(mData[13], mData[14]) / 10.0;
        // Mode encodes several flags by value: 100 and above means Fahrenheit, a remainder of 5
        // means flight mode, and 10–14 or 110–14 means locked, as the getters below test.
        mode = mData[15];
        numBreach = convertToInt8(mData[16]);
        highTemperature = convertToInt16(sData[3], sData[4]) / 10.0;
        highHumidity = convertToInt16(sData[5], sData[6]) / 10.0;
        lowTemperature = convertToInt16(sData[7], sData[8]) / 10.0;
        lowHumidity = convertToInt16(sData[9], sData[10]) / 10.0;
        // 24h dew points are approximated from temperature and relative humidity
        high24Temperature = convertToInt16(sData[11], sData[12]) / 10.0;
        high24Humidity =    convertToInt16(sData[13], sData[14]) / 10.0;
        // Worked example: 25.0 degrees at 60.0 percent gives 25.0 - 40.0/5 = 17.0, and 100 percent
        // humidity gives the temperature itself.
        high24DewPoint =    high24Temperature - (100.0 - high24Humidity) / 5.0;
        low24Temperature =  convertToInt16(sData[15], sData[16]) / 10.0;
        low24Humidity =     convertToInt16(sData[17], sData[18]) / 10.0;
        low24DewPoint =     low24Temperature - (100.0 - low24Humidity) / 5.0;
        avg24Temperature =  convertToInt16(sData[19], sData[20]) / 10.0;
        avg24Humidity =     convertToInt16(sData[21], sData[22]) / 10.0;
        avg24DewPoint =     avg24Temperature - (100.0 - avg24Humidity) / 5.0;
        classIDNumber = convertToUInt8(sData[23]);
        // Each byte is masked to 0–255 before shifting so sign extension cannot smear high bits;
        // bytes 00 01 02 03 give 66051, and a first byte of 0x80 or more yields a negative int.
        referenceDateRawNumber = ((sData[24] & 0xff) << 24 | (sData[25] & 0xff) << 16 | (sData[26] & 0xff) << 8 | (sData[27] & 0xff));
        Log.d("BMTempHumi", "referenceDateNumber" + referenceDateRawNumber);
    }

    public int getBatteryLevel() {
        return battery;
    }

    public int getLoggingInterval() {
        return loggingInterval;
    }

    public int getGlobalLogCount() {
        return globalLogCount;
    }

    /**
     * Any units string other than exactly ºF returns Celsius; Fahrenheit is C×1.8+32, so 20.0
     * gives 68.0. The other converting getters follow the same rule.
     */
    public double getCurrentTemperature(String units) {
        return units.matches(UNITSF) ? currTemperature * 1.8 + 32 : currTemperature;
    }

    public double getCurrentHumidity() {
        return currHumidity;
    }

    public double getCurrentDewPoint(String units) {
        return units.matches(UNITSF) ? currDewPoint * 1.8 + 32 : currDewPoint;
    }

    /**
     * The remainder by 100 strips the Fahrenheit offset, so modes 5 and 105 both report flight; a
     * negative mode gives a negative remainder and never matches.
     */
    public boolean isInAeroplaneMode() {
        return (mode % 100) == 5;
    }

    /**
     * setupChart switches between the two ranges by adding or subtracting 100 from mode.
     */
    public boolean isInFahrenheit() {
        return mode >= 100;
    }

    public String getTempUnits() {
        return isInFahrenheit() ? UNITSF : UNITSC;
    }

    public int getNumBreach() {
        return numBreach;
    }

    public double getHighestTemperature(String units) {
        return units.matches(UNITSF) ? highTemperature * 1.8 + 32 : highTemperature;
    }

    public double getHighestHumidity() {
        return highHumidity;
    }

    public double getLowestTemperature(String units) {
        return units.matches(UNITSF) ? lowTemperature * 1.8 + 32 : lowTemperature;
    }

    public double getLowestHumidity() {
        return lowHumidity;
    }

    public double getHighest24Temperature(String units) {
        return units.matches(UNITSF) ? high24Temperature * 1.8 + 32 : high24Temperature;
    }
    public double getHighest24Humidity() {
        return high24Humidity;
    }

    public double getHighest24DewPoint(String units) {
        return units.matches(UNITSF) ? high24DewPoint * 1.8 + 32 : high24DewPoint;
    }

    public double getLowest24Temperature(String units) {
        return units.matches(UNITSF) ? low24Temperature * 1.8 + 32 : low24Temperature;
    }
    public double getLowest24Humidity() {
        return low24Humidity;
    }

    public double getLowest24DewPoint(String units) {
        return units.matches(UNITSF) ? low24DewPoint * 1.8 + 32 : low24DewPoint;
    }

    public double getAverage24Temperature(String units) {
        return units.matches(UNITSF) ? avg24Temperature * 1.8 + 32 : avg24Temperature;
    }
    public double getAverage24Humidity() {
        return avg24Humidity;
    }
    public double getAverage24DewPoint(String units) {
        return units.matches(UNITSF) ? avg24DewPoint * 1.8 + 32 : avg24DewPoint;
    }

    /**
     * A fresh Utility is created on each call, and the raw number is handed over as its decimal
     * string.
     */
    public String getReferenceDate(){
        Utility dateUtility = new Utility();
        return dateUtility.convertNumberIntoDate(String.valueOf(referenceDateRawNumber));
    }

    public String getLockedUnlocked(){
        // Modes 10 to 14, and the same range with the Fahrenheit offset (110 to 114), report
        // locked; every other mode reports unlocked.
        return (getMode() > 9 && getMode() < 15) || (getMode() > 109 && getMode() < 115)? "DEVICE LOCKED" : "Device Unlocked";
    }

    public String classID(){
        return "Class ID : " + classIDNumber;
    }

    @Override
    public int getDeviceKeyNumber() {
        return deviceKeyNumber;
    }

    /**
     * Fills a list-row layout from the cached fields; only the temperature box is shown, while the
     * humidity and dew-point boxes and the altitude view are hidden.
     */
    @Override
    public void updateViewGroup(ViewGroup vg) {
        super.updateViewGroup(vg);
        TextView tvbatt  = (TextView) vg.findViewById(R.id.battery);
        TextView tvlogi = (TextView) vg.findViewById(R.id.loggingInterval);
        TextView tvlogCount = (TextView) vg.findViewById(R.id.global_log_count);
        TextView tvtemplabel = (TextView) vg.findViewById(R.id.temperature_label_v13);
        TextView tvtempUnit = (TextView) vg.findViewById(R.id.temperature_units_v13);
        TextView tvtempvalue = (TextView) vg.findViewById(R.id.temperature_value_v13);
        TextView tvhumilabel = (TextView) vg.findViewById(R.id.humidity_label);
        TextView tvhumivalue = (TextView) vg.findViewById(R.id.humidity_value);
        TextView tvdewplabel = (TextView) vg.findViewById(R.id.dewPoint_label);
        TextView tvdewpvalue = (TextView) vg.findViewById(R.id.dewPoint_value);
        TextView tvmode = (TextView) vg.findViewById(R.id.mode);
        TextView tvunits = (TextView) vg.findViewById(R.id.units);
        TextView tvnumb = (TextView) vg.findViewById(R.id.numBreach);
        vg.findViewById(R.id.temperature_box_v13).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.humidity_box).setVisibility(View.GONE);
        vg.findViewById(R.id.dewpoint_box).setVisibility(View.GONE);
        vg.findViewById(R.id.tables).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.extras).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.altitude).setVisibility(View.GONE);
        // White is set first so a recycled row that was greyed for class 255 returns to white.
        vg.setBackgroundColor(Color.WHITE);
        // class ID 255 gets a grey background
        if (classIDNumber == 255) vg.setBackgroundColor(Color.LTGRAY);

        int battery = getBatteryLevel();
        // An out-of-range level leaves this view's text and visibility as the layout or an earlier
        // bind left them.
        if (battery >= 0 && battery <= 100) {
            tvbatt.setVisibility(View.VISIBLE);
            tvbatt.setText("Battery: " + battery + "%");
        }

        int logInterval = getLoggingInterval();
        tvlogi.setText("Log Interval: " + logInterval + " seconds");
        tvlogi.setVisibility(View.VISIBLE);

        tvlogCount.setText("Log count: " + getGlobalLogCount());
        tvlogCount.setVisibility(View.VISIBLE);

        String modeText = "Mode: " + (isInAeroplaneMode() ? "Flight" : "Normal");
        tvmode.setVisibility(View.VISIBLE);
        tvmode.setText(modeText);

        String unitsText = "Units: " + (isInFahrenheit() ? "Fahrenheit" : "Celsius") + " (" + getTempUnits() + ")";
        tvunits.setVisibility(View.VISIBLE);
        tvunits.setText(unitsText);

        // The current reading is fetched in Celsius and passed with the display unit to
        // Utility.convertValueTo, whose result is followed by the unit symbol.
        String units = UNITSC;

        tvnumb.setVisibility(View.VISIBLE);
        tvnumb.setText("Breaches: " + getNumBreach());

        tvtemplabel.setVisibility(View.VISIBLE);
        tvtemplabel.setText("TEMP");
        // INVISIBLE keeps the unit label's space in the layout while hiding it; the symbol is
        // appended to the value text instead.
        tvtempUnit.setVisibility(View.INVISIBLE);
        tvtempUnit.setText(isInFahrenheit() ? "º F" :"º C");
        tvtempvalue.setVisibility(View.VISIBLE);
        tvtempvalue.setText(Utility.convertValueTo(String.valueOf(getCurrentTemperature(units)), getTempUnits()) + getTempUnits());

        // The humidity and dew-point texts are still filled even though their views are hidden.
        tvhumilabel.setVisibility(View.GONE);
        tvhumilabel.setText("HUMIDITY");
        tvhumivalue.setVisibility(View.GONE);
        tvhumivalue.setText("" + (getCurrentHumidity() ) + "%");
        tvdewplabel.setVisibility(View.GONE);
        tvdewplabel.setText("DEWPNT");
        tvdewpvalue.setVisibility(View.GONE);
        tvdewpvalue.setText(Utility.convertValueTo(String.valueOf(getCurrentDewPoint(units)), getTempUnits()) + getTempUnits());

    }

    /**
     * Fills the details screen; unlike the row view, it converts with this class's getters and
     * formats every temperature to one decimal place.
     */
    @Override
    public void updateViewGroupForDetails (ViewGroup vg){

        String unitsForTemperature;
        // Modes of 100 and above select Fahrenheit, as in isInFahrenheit.
        if (getMode() >= 100){
            unitsForTemperature = UNITSF;
        } else {
            unitsForTemperature = UNITSC;
        }

        TextView name = (TextView)vg.findViewById(R.id.deviceName);
        TextView address = (TextView)vg.findViewById(R.id.deviceAddress);
        TextView battery = (TextView)vg.findViewById(R.id.batteryLevel);
        TextView signal = (TextView)vg.findViewById(R.id.rssiStrength);
        TextView referenceDate = (TextView) vg.findViewById(R.id.referenceDate);
        TextView lastDownloadDate = (TextView) vg.findViewById(R.id.lastDownloadDate);
        TextView version = (TextView) vg.findViewById(R.id.versionNumber);
        TextView locked = (TextView) vg.findViewById(R.id.locked_unlock_label);
        TextView breachNumber = (TextView) vg.findViewById(R.id.breachCount);
        TextView unitsForTemp = (TextView) vg.findViewById(R.id.unitsForTempDeviceInfo);
        TextView temperatureValue = (TextView) vg.findViewById(R.id.tempValue);
        TextView humidityView = (TextView) vg.findViewById(R.id.humValue);
        TextView dewPointView = (TextView) vg.findViewById(R.id.dewpValue);
        TextView high24Temp = (TextView) vg.findViewById(R.id.high24TempValue);
        TextView avg24Temp = (TextView) vg.findViewById(R.id.avg24TempValue);
        TextView low24Temp = (TextView) vg.findViewById(R.id.low24TempValue);
        TextView high24HumidityView = (TextView)  vg.findViewById(R.id.high24HumValue);
        TextView avg24HumidityView = (TextView)  vg.findViewById(R.id.avg24HumValue);
        TextView low24HumidityView = (TextView) vg.findViewById(R.id.low24HumValue);
        TextView high24DewPointView = (TextView) vg.findViewById(R.id.high24DewpValue);
        TextView avg24DewPointView = (TextView) vg.findViewById(R.id.avg24DewpValue);
        TextView low24DewPointView = (TextView) vg.findViewById(R.id.low24DewpValue);

        TextView highestTemp = (TextView) vg.findViewById(R.id.highestTempValue);
        TextView lowestTemp = (TextView) vg.findViewById(R.id.lowestTempValue);
        TextView highestHumidityView = (TextView)  vg.findViewById(R.id.highestHumValue);
        TextView lowestHumidityView = (TextView)  vg.findViewById(R.id.lowestHumValue);

        name.setText(getName());
        address.setText("Device ID: " + getAddress());
        battery.setText("Battery: " + getBatteryLevel() + "%");
        signal.setText("Signal: " + getRSSI() + "dB");
        version.setText("Version: " + getVersion());
        locked.setText(getLockedUnlocked());
        breachNumber.setText("Breaches: " + getNumBreach());

        if (getMode() >= 100){
            unitsForTemp.setText("Fahrenheit");
        } else {
            unitsForTemp.setText("Celsius");
        }

        String temperatureForDisplay;

        // String.format without a Locale uses the default one, so the decimal separator may be a
        // comma; 23.45 °C in Fahrenheit mode gives 74.21, shown as 74.2.
        temperatureForDisplay = String.format("%.1f", getCurrentTemperature(unitsForTemperature));

        temperatureValue.setText(temperatureForDisplay + unitsForTemperature);

        temperatureForDisplay = String.format("%.1f", getHighest24Temperature(unitsForTemperature));
        String avg24TempForDisplay = String.format("%.1f", getAverage24Temperature(unitsForTemperature));
        String low24TempForDisplay = String.format("%.1f", getLowest24Temperature(unitsForTemperature));
        high24Temp.setText(temperatureForDisplay + unitsForTemperature);
        avg24Temp.setText(avg24TempForDisplay + unitsForTemperature);
        low24Temp.setText(low24TempForDisplay + unitsForTemperature);



        String highestTempForDisplay = String.format("%.1f", getHighestTemperature(unitsForTemperature));
        String lowestTempForDisplay = String.format("%.1f", getLowestTemperature(unitsForTemperature));
        highestTemp.setText(highestTempForDisplay + unitsForTemperature);
        lowestTemp.setText(lowestTempForDisplay + unitsForTemperature);

        // The label text is followed by whatever convertNumberIntoDate returns for the raw number.
        referenceDate.setText("Reference Date : " + getReferenceDate());

        lastDownloadDate.setVisibility(View.GONE);
    }

    /**
     * Acts only on a BMLineChart and handles three command forms: *bur, *unitsc or *unitsf, and
     * *lint followed by digits; any other command does nothing.
     */
    @Override
    public void setupChart (Chart chart, String command){
        if (chart instanceof BMLineChart) {


            BMLineChart lineChart = (BMLineChart) chart;
            if (command.equals("*bur")) {

                // Each *bur flips the inherited download flag, so two in a row restore it; the
                // chart is reset with a single red series whose label carries the current unit.
                isDownloadReady = !isDownloadReady;

                lineChart.init("", 5);
                lineChart.setLabels(new String[]{
                                "Temperature (" + getTempUnits() + ")",
                        },
                        new int[]{
                                Color.RED,
                        });
            } else if (Pattern.matches("\\*units[c|f]", command)) {
                // Mode shifts by 100 only when needed, so *unitsc while already in Celsius leaves
                // it unchanged; any final character other than c or f falls to default and stops
                // the conversion.
                boolean change = true;
                String oldUnits = getTempUnits();
                switch (command.charAt(command.length() - 1)) {
                    case 'c':
                        if (isInFahrenheit()) mode -= 100;
                        break;
                    case 'f':
                        if (!isInFahrenheit()) mode += 100;
                        break;
                    default:
                        change = false;
                        break;
                }
                // Nothing is converted when the unit asked for is already in use.
                change = change && !oldUnits.equals(getTempUnits());

                // Entries are looked up by series label, which contains the unit, so values are
                // read under the old label before it is replaced, then converted and re-added at
                // the same x indexes; 20.0 under ºC becomes 68.0 under ºF, and 68.0 converts back
                // to 20.0.
                if (change) {
                    int length = lineChart.getEntryCount();
                    float temperature[] = new float[length];
                    Log.d("BMTemp13", "Length: " + length);

                    for (int i = 0; i < length; i++) {
                        temperature[i] = lineChart.getEntry("Temperature (" + oldUnits + ")", i).getY();
                    }
                    lineChart.setLabels(new String[]{
                                    "Temperature (" + getTempUnits() + ")",
                            },
                            new int[]{
                                    Color.RED,
                            });
                    for (int i = 0; i < length; i++) {
                        // The direction of conversion follows the mode that was just set.
                        temperature[i] = isInFahrenheit() ? temperature[i] * 1.8f + 32 : (temperature[i] - 32) / 1.8f;
                    }

                    for (int i = 0; i < length; i++) {
                        lineChart.addEntry("Temperature (" + getTempUnits() + ")", i, temperature[i]);
                    }
                }
            } else if (Pattern.matches("\\*lint([0-9]+)", command)) {
                Matcher matcher = Pattern.compile("\\*lint([0-9]+)").matcher(command);
                matcher.matches();
                // For example, *lint60 yields 60; a digit run beyond the int range makes
                // Integer.valueOf throw NumberFormatException.
                int newLoggingInterval = Integer.valueOf(matcher.group(1).trim());
                BMDatabase database = BMDeviceMap.INSTANCE.getBMDatabase(getAddress());
                // The device's database is emptied only when the interval differs from the current
                // one; the new interval is then written to both fields and to the database either
                // way.
                if (loggingInterval != newLoggingInterval) {
                    database.clear();
                }
                loggingInterval = newLoggingInterval;
                super.loggingInterval = loggingInterval;
                database.setLoggingInterval(loggingInterval);
            }
        }
    }


    /**
     * Appends one point for each text that matches burst_pattern as a whole; any other text is
     * ignored.
     */
    @Override
    public void updateChart (Chart chart, String text){
        if (chart instanceof BMLineChart) {
            BMLineChart lineChart = (BMLineChart) chart;
            Matcher matcher = burst_pattern.matcher(text);
            if (matcher.matches()) {
                // burst_pattern has one group, so the array holds one value; for example, T-3.5
                // gives -3.5.
                float value[] = new float[matcher.groupCount()];
                for (int i = 0; i < value.length; i++) {
                    value[i] = Float.parseFloat(matcher.group(i+1).trim());
                }
                // The x index equals the current entry count, so points land at 0, 1, 2 and so on
                // in arrival order; the value is plotted as received, under the series label for
                // the current unit.
                int entry = lineChart.getEntryCount();
                lineChart.addEntry("Temperature (" + getTempUnits() + ")", entry, value[0]);
            }
        }
    }
}
