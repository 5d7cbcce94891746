/*
 * Models one Bluetooth sensor that reports temperature, humidity and pressure. updateWithData
 * decodes the two byte arrays it receives into current readings, 24-hour high, average and low
 * figures, a mode number and a raw reference date, and the getters convert these on demand. Mode
 * is shared state: 100 or more selects Fahrenheit, its last two digits drive the flight and lock
 * checks, and setupChart's units command rewrites it. The two view methods render whatever the
 * last updateWithData call stored. setupChart prepares or rescales a three-series line chart, and
 * updateChart appends one point per matching burst line.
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
 * The getters treat every stored temperature as Celsius and convert only when asked for UNITSF.
 */
public class BMPebble27 extends BMDevice {

    /**
     * getTempUnits returns one of these suffixes. The getters compare their units argument against
     * UNITSF with String.matches, which acts as an exact comparison because neither string holds a
     * regex metacharacter.
     */
    public static final String UNITSF = "\u00baF";
    public static final String UNITSC = "\u00baC";

    /**
     * Matches a whole burst line such as T23.5H45.0D10.2: three signed numbers, each with exactly
     * one decimal digit, captured in the order temperature, humidity, dew point. A value written
     * as 23 or 23.45 makes the whole line fail to match.
     */
    private static final Pattern burst_pattern = Pattern.compile(
            "T(-?[0-9]+\\.[0-9])" +
            "H(-?[0-9]+\\.[0-9])" +
            "D(-?[0-9]+\\.[0-9])");

    private int battery;
    private int loggingInterval;
    private int globalLogCount;
    private double currTemperature;
    private double currHumidity;
    private double currPressure;
    private double currDewPoint;
    private int numBreach;
    private double high24Temperature;
    private double high24Humidity;
    private double high24DewPoint;
    private double high24Pressure;
    private double low24Temperature;
    private double low24Humidity;
    private double low24DewPoint;
    private double low24Pressure;
    private double avg24Temperature;
    private double avg24Humidity;
    private double avg24DewPoint;
    private double avg24Pressure;
    private int referenceDateRawNumber;
    private double lowTemperature;
    private double highTemperature;
    private double lowHumidity;
    private double highHumidity;
    /**
     * Fixed at 3 and only ever returned by getDeviceKeyNumber.
     */
    private int deviceKeyNumber = 3;
    private int classIDNumber;
    /**
     * Raw 16-bit value from sData bytes 9 and 10, not divided by ten like the other readings. The
     * views show it as an altitude or as sea pressure depending on the class ID.
     */
    private double userInput;

    public BMPebble27(BluetoothDevice bluetoothDevice, byte id) {
        super(bluetoothDevice, id);
    }

    /**
     * Reads fixed byte offsets, so mData needs at least 17 bytes and sData at least 28. Shorter
     * arrays throw ArrayIndexOutOfBoundsException after the superclass has already taken its
     * update. Scaled readings divide the 16-bit value by 10, so a raw 235 becomes 23.5.
     */
    @Override
    public void updateWithData(int rssi, String name, byte[] mData, byte[] sData) {
        super.updateWithData(rssi, name, mData, sData);

        // Java bytes are signed, so a raw byte above 127 arrives here as a negative level.
        battery = mData[4];
        loggingInterval = convertToInt16(mData[5], mData[6]);
        // This class shadows the superclass field, so both copies are assigned together;
        // setupChart's interval command does the same.
        super.loggingInterval = loggingInterval;
        this.globalLogCount = convertToUInt16(mData[7], mData[8]);
        this.logCount = this.globalLogCount;
        this.currTemperature = convertToInt16(mData[9], mData[10]) / 10.0;
        this.currHumidity = convertToInt16(mData[11], mData[12]) / 10.0;
        this.currPressure = convertToInt16(mData[13], mData[14]) / 10.0;


        // Simple linear dew-point approximation from temperature and relative humidity: 23.5
        // degrees at 60.0% gives 23.5 - 40/5 = 15.5. The same formula is applied below to the
        // 24-hour high, low and average pairs.
        this.currDewPoint = currTemperature - ((100.0 - this.currHumidity) / 5);
        // Mode packs two things: 100 or more means Fahrenheit, and the value modulo 100 feeds
        // isInAeroplaneMode and getLockedUnlocked.
        mode = mData[15];


        numBreach = convertToInt8(mData[16]);
        high24Pressure = convertToInt16(sData[3], sData[4])/10.0;
        avg24Pressure = convertToInt16(sData[5], sData[6])/10.0;
        low24Pressure = convertToInt16(sData[7], sData[8])/10.0;
        userInput= convertToInt16(sData[9], sData[10]);
        high24Temperature = convertToInt16(sData[11], sData[12])/10.0;
        high24Humidity = convertToInt16(sData[13], sData[14])/10.0;
        high24DewPoint = high24Temperature - ((100.0 - high24Humidity)/5);
        low24Temperature = convertToInt16(sData[15], sData[16])/10.0;
        low24Humidity = convertToInt16(sData[17], sData[18])/10.0;
        low24DewPoint = low24Temperature - ((100.0 - low24Humidity)/5);
        avg24Temperature = convertToInt16(sData[19], sData[20])/10.0;
        avg24Humidity = convertToInt16(sData[21], sData[22])/10.0;
        avg24DewPoint = avg24Temperature - ((100.0 - avg24Humidity)/5);
        classIDNumber = convertToUInt8(sData[23]);
        //raw reference date number in bytes 24-27, big-endian
        referenceDateRawNumber = (sData[24] & 0xFF) << 24 | (sData[25] & 0xFF) << 16 | (sData[26] & 0xFF) << 8 | (sData[27] & 0xFF);
        Log.d("BMTempHumi", "referenceDateNumber" + referenceDateRawNumber);

    }

    public int getBatteryLevel() { return battery; }

    public int getLoggingInterval() {
        return loggingInterval;
    }

    public int getGlobalLogCount() { return globalLogCount; }

    /**
     * Asking for UNITSF applies F = C * 1.8 + 32, so 15.5 becomes 59.9; any other string returns
     * the Celsius value unchanged. A null units argument throws NullPointerException. The other
     * unit-taking getters follow the same rule.
     */
    public double getCurrentTemperature(String units) {
        if (units.matches(UNITSF))
            return currTemperature * 1.8 + 32.0;
        else
            return currTemperature;
    }

    public double getCurrentHumidity() {
        return currHumidity;
    }

    public double getCurrentPressure() {return currPressure;}

    public double getCurrentDewPoint(String units) {
        if (units.matches(UNITSF))
            return currDewPoint * 1.8 + 32.0;
        else
            return currDewPoint;
    }

    /**
     * Looks only at the last two digits, in either unit: 5 and 105 both count as flight mode.
     */
    public boolean isInAeroplaneMode() {
        return this.mode % 100 == 5;
    }

    /**
     * Checks only the hundreds offset, so 105 is Fahrenheit while 5 is Celsius.
     */
    public boolean isInFahrenheit() {
        return this.mode >= 100;
    }

    public String getTempUnits() {
        return isInFahrenheit() ? UNITSF : UNITSC;
    }

    public int getNumBreach () {
        return this.numBreach;
    }

    public double getHighest24Temperature(String units) {
        if (units.matches(UNITSF))
            return high24Temperature * 1.8 + 32.0;
        else
            return high24Temperature;
    }

    public double getHighest24Humidity() {
        return high24Humidity;
    }

    public double getHighest24Pressure() {return high24Pressure;}

    public double getHighest24DewPoint(String units) {
        if (units.matches(UNITSF))
            return high24DewPoint * 1.8 + 32.0;
        else
            return high24DewPoint;
    }

    public double getLowest24Temperature(String units) {

        if (units.matches(UNITSF))
            return low24Temperature * 1.8 + 32.0;
        else
            return low24Temperature;
    }

    public double getLowest24Humidity() {
        return low24Humidity;
    }
    public double getLowest24Pressure() {return low24Pressure;}
    public double getLowest24DewPoint(String units) {
        if (units.matches(UNITSF))
            return low24DewPoint * 1.8 + 32.0;
        else
            return low24DewPoint;
    }
    public double getUserInput () {return userInput;}
    public double getAverage24Temperature(String units) {
        if (units.matches(UNITSF))
            return avg24Temperature * 1.8 + 32.0;
        else
            return avg24Temperature;
    }

    public double getAverage24Humidity() {
        return avg24Humidity;
    }

    public double getAverage24Pressure() {return avg24Pressure;}

    public double getAverage24DewPoint(String units) {
        if (units.matches(UNITSF))
            return avg24DewPoint * 1.8 + 32.0;
        else
            return avg24DewPoint;
    }

    /**
     * Hands the reference number to Utility.convertNumberIntoDate as its decimal string, creating
     * a fresh Utility on each call.
     */
    public String getReferenceDate() {
        Utility dateUtility = new Utility();
        return dateUtility.convertNumberIntoDate(String.valueOf(this.referenceDateRawNumber));
    }

    /**
     * Locked covers modes 11 to 14 and 111 to 114, since both bounds are exclusive as written;
     * every other mode, including 10 and 115, reports unlocked. The two result strings differ in
     * case.
     */
    public String getLockedUnlocked() {
        if((getMode() > 9 && getMode() < 15) || ((getMode() > 109 && getMode() < 115)))
            return "DEVICE LOCKED";
        else
            return "Device Unlocked";
    }

    public int getClassID(){
        return classIDNumber;
    }

    @Override
    public int getDeviceKeyNumber () {
        return deviceKeyNumber;
    }

    /**
     * Fills the list-row layout. Each view is looked up by id, so the layout must contain every id
     * used here, or findViewById returns null and the following call throws.
     */
    @Override
    public void updateViewGroup(ViewGroup vg) {
        super.updateViewGroup(vg);

        final TextView tvbatt = vg.findViewById(R.id.battery);
        final TextView tvlogcount = vg.findViewById(R.id.global_log_count);
        final TextView tvlogi = vg.findViewById(R.id.loggingInterval);
        final TextView tvAtt = vg.findViewById(R.id.altitude);
        final TextView tvAttMode = vg.findViewById(R.id.pressure_mode_v27);

        final TextView tvtemplabel = vg.findViewById(R.id.temperature_label_v27);
        final TextView tvtempvalue = vg.findViewById(R.id.temperature_value_v27);
        final TextView tvhumilabel = vg.findViewById(R.id.humidity_label_v27);
        final TextView tvhumivalue = vg.findViewById(R.id.humidity_value_v27);
        final TextView tvpresslabel = vg.findViewById(R.id.pressure_label_v27);
        final TextView tvpressvalue = vg.findViewById(R.id.pressure_value_v27);
        final TextView tvdewplabel = vg.findViewById(R.id.dewPoint_label_v27);
        final TextView tvdewpvalue = vg.findViewById(R.id.dewPoint_value_v27);

        final TextView tvmode = vg.findViewById(R.id.mode);
        final TextView tvunits = vg.findViewById(R.id.units);
        final TextView tvnumb = vg.findViewById(R.id.numBreach);

        vg.findViewById(R.id.temperature_box_v27).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.humidity_box_v27).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.pressure_box_v27).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.dewpoint_box_v27).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.tables).setVisibility(View.VISIBLE);
        vg.findViewById(R.id.extras).setVisibility(View.VISIBLE);
        // Reset to white on every call, so the grey background stays only while the class ID is
        // 255.
        vg.setBackgroundColor(Color.WHITE);

        if(getClassID() == 255) {
            vg.setBackgroundColor(Color.LTGRAY);
        }

        int battery = getBatteryLevel();

        // Outside 0 to 100, including the negative values a signed byte can give, the battery view
        // is neither shown nor updated and keeps its earlier visibility and text.
        if (battery >= 0 && battery <= 100) {
            tvbatt.setVisibility(View.VISIBLE);
            tvbatt.setText("Battery: " + battery + "%");
        }

        int logInterval = getLoggingInterval();
        tvlogi.setText("Log Interval: " + logInterval + " seconds");
        tvlogi.setVisibility(View.VISIBLE);

        tvlogcount.setText("Log Count: " + getGlobalLogCount());
        tvlogcount.setVisibility(View.VISIBLE);

        String modeText = "Mode: " + (isInAeroplaneMode() ? "Flight" : "Normal");
        tvmode.setVisibility(View.VISIBLE);
        tvmode.setText(modeText);

        String unitsText = "Units: " + (isInFahrenheit() ? "Fahrenheit" : "Celsius") + " (" + getTempUnits() + ")";
        tvunits.setVisibility(View.VISIBLE);
        tvunits.setText(unitsText);

        // Values are fetched in Celsius here and handed, with the display unit, to
        // Utility.convertValueTo before the unit suffix is appended.
        String units = UNITSC;

        tvnumb.setVisibility(View.VISIBLE);
        tvnumb.setText("Breaches: " + getNumBreach());

        tvAtt.setVisibility(View.VISIBLE);

        // A non-zero class ID shows userInput as sea-level pressure. Zero shows it as an altitude:
        // in feet when mode is 100 or above (value * 3.28, so 100 becomes 328.0), and in meters
        // otherwise.
        if(getClassID() > 0) {
            tvAttMode.setText("Measuring Altitude");
            tvAtt.setText("Sea pressure: " + getUserInput() + " hPa");
        }
        else {
            if(getMode() >= 100) {
                tvAtt.setText("Altitude: " + (getUserInput()*3.28) + " feet");
            } else {
                tvAtt.setText("Altitude: " + getUserInput() + " meters");
            }

            tvAttMode.setText("Measuring Pressure");
        }

        tvtemplabel.setVisibility(View.VISIBLE);
        tvtemplabel.setText("TEMP");
        tvtempvalue.setVisibility(View.VISIBLE);
        tvtempvalue.setText(Utility.convertValueTo(String.valueOf(getCurrentTemperature(units)),getTempUnits()) + getTempUnits());

        tvhumilabel.setVisibility(View.VISIBLE);
        tvhumilabel.setText("HUMIDITY");
        tvhumivalue.setVisibility(View.VISIBLE);
        tvhumivalue.setText(getCurrentHumidity() + "%");

        tvpresslabel.setVisibility(View.VISIBLE);
        // Same class ID split as above, but only zero shows the live pressure reading; any other
        // ID shows the userInput altitude instead.
        if(getClassID() == 0) {
            tvpresslabel.setText("PRESSURE");

            tvpressvalue.setVisibility(View.VISIBLE);
            tvpressvalue.setText(getCurrentPressure() + " hPa");
        }
        else {
            tvpresslabel.setText("ALTITUDE");

            tvpressvalue.setVisibility(View.VISIBLE);

            if(getMode() >= 100) {
                tvpressvalue.setText("" + (getUserInput()*3.28));
            } else {
                tvpressvalue.setText(getUserInput() + " m");
            }

        }
        tvdewplabel.setVisibility(View.VISIBLE);
        tvdewplabel.setText("DEWPNT");
        tvdewpvalue.setVisibility(View.VISIBLE);
        tvdewpvalue.setText(Utility.convertValueTo(String.valueOf(getCurrentDewPoint(units)),getTempUnits()) + getTempUnits());
    }

    /**
     * Fills the detail screen. The temperature unit comes from the same mode >= 100 test that
     * isInFahrenheit uses and is passed to every temperature getter, so all temperature and
     * dew-point figures convert together.
     */
    @Override
    public void updateViewGroupForDetails(ViewGroup vg) {
        String unitsForPressure = " hPa";
        String unitsForHumidity = "%";
        String unitsForTemperature;
        if (this.getMode() >= 100){

            unitsForTemperature  = "\u00baF";
        }
        else {
            unitsForTemperature = "\u00baC";
        }
        final TextView name = vg.findViewById(R.id.deviceName);
        final TextView address = vg.findViewById(R.id.deviceAddress);
        final TextView battery = vg.findViewById(R.id.batteryLevel);
        final TextView signal = vg.findViewById(R.id.rssiStrength);
        final TextView referenceDate = vg.findViewById(R.id.referenceDate);
        final TextView lastDownloadDate = vg.findViewById(R.id.lastDownloadDate);
        final TextView version = vg.findViewById(R.id.versionNumber);
        final TextView locked = vg.findViewById(R.id.locked_unlock_label);
        final TextView userInput = vg.findViewById(R.id.altitude);
        final TextView breachNumber = vg.findViewById(R.id.breachCount);
        final TextView unitsForTemp = vg.findViewById(R.id.unitsForTempDeviceInfo);
        final TextView temperatureValue = vg.findViewById(R.id.tempValue_for_main_v27);
        final TextView humidityValue = vg.findViewById(R.id.humValue_main_v27);
        final TextView pressureValue = vg.findViewById(R.id.pressureValue_for_main_27);
        final TextView dewpointValue = vg.findViewById(R.id.dewpValue_for_main_v27);
        final TextView high24Temp = vg.findViewById(R.id.high24TempValue);
        final TextView avg24Temp = vg.findViewById(R.id.avg24TempValue);
        final TextView low24Temp = vg.findViewById(R.id.low24TempValue);
        final TextView high24Humi = vg.findViewById(R.id.high24HumValue);
        final TextView avg24Humi = vg.findViewById(R.id.avg24HumValue);
        final TextView low24Humi = vg.findViewById(R.id.low24HumValue);
        final TextView high24Press = vg.findViewById(R.id.high24PressValue);
        final TextView avg24Press = vg.findViewById(R.id.avg24PressValue);
        final TextView low24Press = vg.findViewById(R.id.low24PressValue);
        final TextView high24Dewp = vg.findViewById(R.id.high24DewpValue);
        final TextView avg24Dewp = vg.findViewById(R.id.avg24DewpValue);
        final TextView low24Dewp = vg.findViewById(R.id.low24DewpValue);

        //device name
        name.setText(getName());

        //device address
        address.setText("Device ID: " + getAddress());

        //device battery
        battery.setText("Battery: " + getBatteryLevel() + "%");

        //device signal
        signal.setText("Signal: " + getRSSI() + "dB");

        //device version number
        version.setText("Version: " + getVersion());
        // The text is set but the view is hidden; INVISIBLE still reserves its space in the
        // layout, unlike the GONE used for the download date below.
        version.setVisibility(View.INVISIBLE);

        //device locked, unlocked
        locked.setText(getLockedUnlocked());

        breachNumber.setText("Breaches: " + getNumBreach());

        // Always labelled in meters here, whatever the mode or class ID.
        userInput.setText(getUserInput() + " Meters");
        userInput.setVisibility(View.VISIBLE);

        if (getMode() >= 100){
            unitsForTemp.setText("Fahrenheit");
        }
        else {
            unitsForTemp.setText("Celsius");
        }
        // %.1f rounds to one decimal using the default locale, so the separator may be a comma on
        // some devices. Humidity and pressure go through Double.toString and are not rounded.
        String temperatureForDisplay = String.format("%.1f", getCurrentTemperature(unitsForTemperature));
        String dewpointForDisplay = String.format("%.1f", getCurrentDewPoint(unitsForTemperature));
        temperatureValue.setText(temperatureForDisplay + unitsForTemperature);
        dewpointValue.setText(dewpointForDisplay + unitsForTemperature);
        humidityValue.setText((Double.toString(getCurrentHumidity())) + unitsForHumidity);
        pressureValue.setText(getCurrentPressure() + " hPa");
        String high24TempForDisplay = String.format("%.1f", getHighest24Temperature(unitsForTemperature));
        String avg24TempForDisplay = String.format("%.1f", getAverage24Temperature(unitsForTemperature));
        String low24TempForDisplay = String.format("%.1f", getLowest24Temperature(unitsForTemperature));
        high24Temp.setText(high24TempForDisplay + unitsForTemperature);
        avg24Temp.setText(avg24TempForDisplay + unitsForTemperature);
        low24Temp.setText(low24TempForDisplay + unitsForTemperature);
        high24Humi.setText((Double.toString(getHighest24Humidity())) + unitsForHumidity);
        avg24Humi.setText((Double.toString(getAverage24Humidity())) + unitsForHumidity);
        low24Humi.setText((Double.toString(getLowest24Humidity())) + unitsForHumidity);
        high24Press.setText((Double.toString(getHighest24Pressure())) + unitsForPressure);
        avg24Press.setText((Double.toString(getAverage24Pressure())) + unitsForPressure);
        low24Press.setText((Double.toString(getLowest24Pressure())) + unitsForPressure);
        String high24DewpForDisplay = String.format("%.1f", getHighest24DewPoint(unitsForTemperature));
        String avg24DewpForDisplay = String.format("%.1f", getAverage24DewPoint(unitsForTemperature));
        String low24DewpForDisplay = String.format("%.1f", getLowest24DewPoint(unitsForTemperature));
        high24Dewp.setText(high24DewpForDisplay + unitsForTemperature);
        avg24Dewp.setText(avg24DewpForDisplay + unitsForTemperature);
        low24Dewp.setText(low24DewpForDisplay + unitsForTemperature);

        //device reference date
        referenceDate.setText("Reference Date : " + getReferenceDate());

        //last download date
        lastDownloadDate.setVisibility(View.GONE);
    }

    /**
     * Acts only on a BMLineChart and only on the three command forms below; any other chart type
     * or command string does nothing.
     */
    @Override
    public void setupChart(Chart chart, String command) {
        if (chart instanceof BMLineChart) {

            BMLineChart lineChart = (BMLineChart) chart;

            // Each burst command flips isDownloadReady rather than setting it, so two bursts in a
            // row restore its earlier value. The three series are named with the current
            // temperature unit, and updateChart addresses them by the same names.
            if (command.equals("*bur")) {
                isDownloadReady = !isDownloadReady;
                lineChart.init("", 5);

                lineChart.setLabels(new String[]{"Temperature (" + getTempUnits() + ")", "Humidity", "Dew Point (" + getTempUnits() + ")"},
                        new int[]{Color.RED, Color.BLUE, Color.GREEN});

            } else if (Pattern.matches("\\*units[c|f]", command)) {
                // Captured before mode changes because the existing series carry the old unit in
                // their names and must be read back under those names.
                String oldUnits = getTempUnits();

                boolean change = true;
                // The character class also accepts '|', which reaches the default branch and
                // leaves change false, as does the unit already in use. Adding or removing 100
                // only when the unit actually differs keeps the last two digits of mode untouched.
                switch (command.charAt(command.length() - 1)) {
                    case 'f':
                        if (!isInFahrenheit())
                            mode += 100;
                        break;
                    case 'c':
                        if (isInFahrenheit())
                            mode -= 100;
                        break;
                    default:
                        change = false;
                }
                change = change && !oldUnits.equals(getTempUnits());

                if (change) {
                    // Assumes the three series hold equal counts, so 30 entries means 10 points
                    // per series; integer division drops any remainder.
                    int length = lineChart.getEntryCount() / 3;
                    float[] temperatures = new float[length];
                    float[] humidities = new float[length];
                    float[] dewPoints = new float[length];
                    Log.d("BMTempHumi", "Length: " + length);
                    for (int i = 0; i < length; i++) {
                        temperatures[i] = lineChart.getEntry("Temperature (" + oldUnits +")", i).getY();
                        humidities[i] = lineChart.getEntry("Humidity", i).getY();
                        dewPoints[i] = lineChart.getEntry("Dew Point (" + oldUnits +")", i).getY();
                    }
                    // Series are relabelled with the new unit before their values are re-added;
                    // humidity is copied back unchanged.
                    lineChart.setLabels(new String[]{"Temperature (" + getTempUnits() + ")", "Humidity", "Dew Point (" + getTempUnits() + ")"},
                            new int[]{Color.RED, Color.BLUE, Color.GREEN});

                    // Converts toward whichever unit is now active: toward Fahrenheit, 20 becomes
                    // 1.8*20+32 = 68; toward Celsius, 68 becomes (68-32)/1.8 = 20.
                    for (int i = 0; i < length; i++) {
                        temperatures[i] = (isInFahrenheit()) ? 1.8f * temperatures[i] + 32
                                : (temperatures[i] - 32f) / 1.8f;
                        dewPoints[i] = (isInFahrenheit()) ? 1.8f * dewPoints[i] + 32
                                : (dewPoints[i] - 32f) / 1.8f;
                    }
                    // Points return at their original indices 0 to length-1, so their x positions
                    // are preserved.
                    for (int i = 0; i < length; i++) {
                        lineChart.addEntry("Temperature (" + getTempUnits() + ")", i, temperatures[i]);
                        lineChart.addEntry("Humidity", i, humidities[i]);
                        lineChart.addEntry("Dew Point (" + getTempUnits() + ")", i, dewPoints[i]);
                    }
                }
            } else if (Pattern.matches("\\*lint([0-9]+)", command)) {
                Pattern pattern = Pattern.compile("\\*lint([0-9]+)");
                Matcher matcher = pattern.matcher(command);
                // group(1) can be read only after a successful match call; the enclosing
                // Pattern.matches test ensures this one succeeds.
                matcher.matches();

                // A command such as *lint60 yields 60. The digit run is unbounded, so a number
                // beyond int range makes Integer.valueOf throw NumberFormatException.
                int newLoggingInterval = Integer.valueOf(matcher.group(1).trim());
                BMDatabase db = BMDeviceMap.INSTANCE.getBMDatabase(getAddress());

                // Stored rows are cleared only when the interval actually changes, so rows
                // recorded under the old interval are not kept. The new value is then saved to
                // both fields and to the database in either case.
                if (loggingInterval != newLoggingInterval) {
                    db.clear();
                }
                loggingInterval = newLoggingInterval;
                super.loggingInterval = loggingInterval;

                db.setLoggingInterval(loggingInterval);
            }

        }
    }
    /**
     * Parses one burst line and appends its three values as the next point of each series; a line
     * that does not fully match burst_pattern is ignored.
     */
    @Override
    public void updateChart(Chart chart, String data) {

        if (chart instanceof BMLineChart) {
            BMLineChart lineChart = (BMLineChart) chart;

            Matcher matcher = burst_pattern.matcher(data);
            boolean found = matcher.matches();

            if (found) {

                float[] values = new float[3];

                for (int i = 0; i < values.length; i++)
                    values[i] = Float.parseFloat(matcher.group(i + 1).trim());

                // The next index is the current per-series count, so with 12 entries the new point
                // lands at x = 4. Values are added as received, without unit conversion, under the
                // series names for the current unit.
                int pos = lineChart.getEntryCount()/3;
                lineChart.addEntry("Temperature (" + getTempUnits() + ")", pos, values[0]);
                lineChart.addEntry("Humidity", pos, values[1]);
                lineChart.addEntry("Dew Point (" + getTempUnits() + ")", pos, values[2]);
            }
        }
    }

}
