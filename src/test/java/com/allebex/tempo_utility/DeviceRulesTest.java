/*
 * Checks how one scan record becomes a device and its row. decode parses the logger's record, gets
 * the class for its version from BMDeviceMap and updates it, and rowOf draws the result into one
 * shared row layout. The tests cover mode flags, battery and class display, pressure versus
 * altitude, row reuse across kinds, move-logger helpers and Utility conversions.
 */
package com.allebex.tempo_utility;

import static com.allebex.tempo_utility.standin.StandInHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.allebex.tempo_utility.ble.ScanRecordParser;
import com.allebex.tempo_utility.ble.Utility;
import com.allebex.tempo_utility.devices.BMDevice;
import com.allebex.tempo_utility.devices.BMDeviceMap;
import com.allebex.tempo_utility.devices.BMMoveLogger32;
import com.allebex.tempo_utility.devices.BMTemp13;
import com.allebex.tempo_utility.standin.StandInLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    /**
     * Inflated once per test instance, so every rowOf call in a test draws into the same views, as
     * a recycled list row would.
     */
    private final ViewGroup row = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.device_row, null);

    /** The device that BMDeviceMap makes for the logger, updated from its scan record. */
    static BMDevice decode(StandInLogger logger) throws Exception {
        ScanRecordParser parser = new ScanRecordParser(logger.scanRecord());
        BMDevice device = BMDeviceMap.INSTANCE.createBMDevice((byte) logger.version,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(logger.address));
        // The signal of -50 is fixed, so only the record decides what the device shows.
        device.updateWithData(-50, parser.getScannedName(), parser.getManufacturerData(), parser.getScanResponseData());
        return device;
    }

    private List<String> rowOf(StandInLogger logger) throws Exception {
        decode(logger).updateViewGroup(row);
        return visibleTexts(row);
    }

    private static StandInLogger logger(int version) {
        return new StandInLogger("30:00:00:00:00:01", "Logger", version);
    }

    @Test
    public void modeFlagsGiveUnitsFlightAndLock() throws Exception {
        StandInLogger logger = logger(0x0D);
        logger.mode = 105;
        BMTemp13 device = (BMTemp13) decode(logger);
        // Mode 105 is expected to give Fahrenheit, flight mode and unlocked together.
        assertTrue(device.isInFahrenheit());
        assertTrue(device.isInAeroplaneMode());
        assertEquals("Device Unlocked", device.getLockedUnlocked());
        // The default 23.5ºC reading converts as 23.5 × 1.8 + 32 = 74.3ºF.
        assertTrue(rowOf(logger).containsAll(List.of("Mode: Flight", "Units: Fahrenheit (ºF)", "74.3ºF")));

        // Modes 112 and 12 are expected to lock the device, and 15 to leave it unlocked in normal
        // mode with Celsius.
        logger.mode = 112;
        device = (BMTemp13) decode(logger);
        assertEquals("DEVICE LOCKED", device.getLockedUnlocked());
        assertFalse(device.isInAeroplaneMode());
        logger.mode = 12;
        assertEquals("DEVICE LOCKED", ((BMTemp13) decode(logger)).getLockedUnlocked());
        logger.mode = 15;
        assertEquals("Device Unlocked", ((BMTemp13) decode(logger)).getLockedUnlocked());
        assertTrue(rowOf(logger).containsAll(List.of("Mode: Normal", "Units: Celsius (ºC)", "23.5ºC")));
    }

    @Test
    public void batteryShowsOnlyFromZeroToHundredAndClass255IsGrey() throws Exception {
        StandInLogger logger = logger(0x0D);
        // 100 is shown; 200 is outside the shown range and drops the battery text.
        logger.battery = 100;
        assertTrue(rowOf(logger).contains("Battery: 100%"));
        assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());
        logger.battery = 200;
        logger.classId = 255;
        assertTrue(rowOf(logger).stream().noneMatch(text -> text.startsWith("Battery")));
        // Class 255 greys the row background, where class 0 left it white.
        assertEquals(Color.LTGRAY, ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void pebbleShowsAltitudeForAClassAndPressureWithout() throws Exception {
        StandInLogger pebble = logger(0x1B);
        assertTrue(rowOf(pebble).containsAll(List.of("Measuring Pressure", "Altitude: 100.0 meters", "PRESSURE", "1013.2 hPa")));
        pebble.mode = 100;
        // Mode 100 turns 100.0 meters into 328.0 feet (100 × 3.2808 ≈ 328.0).
        assertTrue(rowOf(pebble).contains("Altitude: 328.0 feet"));
        // Class 1 switches the pebble from measuring pressure to measuring altitude.
        pebble.classId = 1;
        assertTrue(rowOf(pebble).containsAll(List.of("Measuring Altitude", "Sea pressure: 100.0 hPa", "ALTITUDE", "328.0")));
        pebble.mode = 0;
        assertTrue(rowOf(pebble).contains("100.0 m"));
    }

    @Test
    public void aReusedRowShowsOnlyTheNewKindsBoxes() throws Exception {
        assertTrue(rowOf(logger(0x1B)).contains("PRESSURE"));
        assertTrue(rowOf(logger(0x16)).contains("HUMIDITY"));
        // After pressure and humidity kinds have drawn into the row, a temperature kind must hide
        // both boxes, and a motion kind must hide the temperature box.
        List<String> texts = rowOf(logger(0x0D));
        assertTrue(texts.contains("TEMP"));
        assertFalse(texts.contains("PRESSURE"));
        assertFalse(texts.contains("HUMIDITY"));
        assertFalse(rowOf(logger(0x20)).contains("TEMP"));
    }

    @Test
    public void moveLoggerIntervalsAndForceLevels() throws Exception {
        BMMoveLogger32 move = (BMMoveLogger32) decode(logger(0x20));
        // Both expectations fit the span (second minus first argument) times the third, in
        // seconds: (100 − 90) × 60 = 600 s = 10 min, and 90061 s = 86400 + 3600 + 60 + 1.
        assertEquals("D:0 H:0 M:10 S:0", move.convertIntervalToDate(90, 100, 60));
        assertEquals("D:1 H:1 M:1 S:1", move.convertIntervalToDate(0, 90061, 1));
        assertEquals("2G", move.getForceLevelForDisplay(0));
        assertEquals("4G", move.getForceLevelForDisplay(1));
        assertEquals("8G", move.getForceLevelForDisplay(2));
        assertEquals("16G", move.getForceLevelForDisplay(3));
        // Levels 0 to 3 double from 2G to 16G, and level 9 falls back to 2G.
        assertEquals("2G", move.getForceLevelForDisplay(9));
    }

    @Test
    public void utilityConvertsDatesAndUnits() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The default zone is fixed so the formatted time is the same on every machine, then
            // restored in finally so later tests keep their own zone.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            Utility utility = new Utility();
            assertEquals("2026-01-01 02:00", utility.convertNumberIntoDate("1767225600"));
            // A zero or non-numeric timestamp gives none instead of throwing.
            assertEquals("none", utility.convertNumberIntoDate("0"));
            assertEquals("none", utility.convertNumberIntoDate("soon"));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("68.0", Utility.convertValueTo("20.0", "ºF"));
        // -40 is where both scales meet; converting -5.2 to ºC leaves it unchanged.
        assertEquals("-40.0", Utility.convertValueTo("-40", "ºF"));
        assertEquals("-5.2", Utility.convertValueTo("-5.2", "ºC"));
    }
}
