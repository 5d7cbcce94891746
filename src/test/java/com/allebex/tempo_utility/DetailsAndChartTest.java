/*
 * Drives the device details screen. Tapping a scanned logger connects over GATT, and sent commands
 * come back through the UART link into the received list and the burst chart. Back closes the
 * link. Other tests feed parsed lines straight to a device's chart and fill a details layout for
 * each kind, including Fahrenheit units.
 */
package com.allebex.tempo_utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.tempo_utility.devices.BMDevice;
import com.allebex.tempo_utility.devices.BMDeviceMap;
import com.allebex.tempo_utility.standin.StandInHost;
import com.allebex.tempo_utility.standin.StandInLogger;
import com.allebex.tempo_utility.views.graphs.BMLineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailsAndChartTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Types the command into the field and presses send, the same path a user takes, so replies
     * flow back through the activity.
     */
    static void send(MainActivity activity, String command) {
        ((EditText) activity.findViewById(R.id.command)).setText(command);
        activity.findViewById(R.id.send_button).performClick();
    }

    static void tapRow(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.device_list);
        // performItemClick needs a row view, so one is built from the adapter for that position
        // before the listener is called.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static float[] series(BMLineChart chart, String label, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            // Entries must sit at an x equal to their index, so a series of n points has x from 0
            // to n−1.
            assertEquals(i, chart.getEntry(label, i).getX(), 0);
            values[i] = chart.getEntry(label, i).getY();
        }
        return values;
    }

    @Test
    public void detailsCommandsAndBurstChartOverTheUartLink() {
        MainActivity activity = StandInHost.launchMainActivity();
        String address = "40:00:00:00:00:0D";
        // The three one-element arrays match the burst values asserted below, read as tenths: 231,
        // 240 and 228 become 23.1, 24.0 and 22.8.
        StandInLogger logger = new StandInLogger(address, "Cellar", 0x0D, new int[]{231}, new int[]{240}, new int[]{228});
        logger.advertise(-55);
        tapRow(activity, 0);

        assertEquals("Cellar", text(activity.getWindow().getDecorView(), R.id.deviceName));
        assertEquals("23.5ºC", text(activity.getWindow().getDecorView(), R.id.tempValue));
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).isConnected());
        // The last descriptor write switches notifications on, which shows the app subscribed to
        // the link before any command was sent.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        BMLineChart chart = (BMLineChart) activity.findViewById(R.id.chart);
        ListAdapter received = ((ListView) activity.findViewById(R.id.details_list)).getAdapter();
        send(activity, "*bur");
        // getEntryCount sums all series, so 3 means only the temperature series took points.
        assertEquals(3, chart.getEntryCount());
        assertArrayEquals(new float[]{23.1f, 24.0f, 22.8f}, series(chart, "Temperature (ºC)", 3), 0.001f);
        assertEquals("T22.8", received.getItem(received.getCount() - 1));

        send(activity, "*unitsf");
        assertEquals(3, chart.getEntryCount());
        // Switching units recomputes the stored points under a relabelled series rather than
        // adding new ones: 23.1 × 9/5 + 32 = 73.58, 24.0 gives 75.2, and 22.8 gives 73.04.
        assertArrayEquals(new float[]{73.58f, 75.2f, 73.04f}, series(chart, "Temperature (ºF)", 3), 0.001f);
        assertEquals("OK", received.getItem(received.getCount() - 1));
        // The logger's mode follows the command; 100 is the value the details test below sets to
        // get Fahrenheit.
        assertEquals(100, logger.mode);
        send(activity, "*unitsc");
        assertArrayEquals(new float[]{23.1f, 24.0f, 22.8f}, series(chart, "Temperature (ºC)", 3), 0.001f);

        send(activity, "*lint30");
        assertEquals(30, logger.loggingInterval);
        ArrayAdapter<String> info = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        BMDeviceMap.INSTANCE.getBMDatabase(address).displayAsInfo(info);
        // Row 1 of the info view shows the interval the logger now holds.
        assertEquals("Logging interval: 30 s", info.getItem(1));

        activity.onBackPressed();
        // Back replaces the details screen with the device list as the content's first child and
        // drops the GATT connection.
        assertSame(activity.findViewById(R.id.device_list), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void pebbleKeepsAllThreeSeriesThroughAUnitChange() throws Exception {
        BMDevice pebble = DeviceRulesTest.decode(new StandInLogger("40:00:00:00:00:1B", "Pebble", 0x1B));
        BMLineChart chart = new BMLineChart(RuntimeEnvironment.getApplication(), null);
        pebble.setupChart(chart, "*bur");
        pebble.updateChart(chart, "T20.0H50.0D10.0");
        pebble.updateChart(chart, "T25.0H40.0D13.0");
        pebble.updateChart(chart, "T2.0H4.0");
        assertArrayEquals(new float[]{50f, 40f}, series(chart, "Humidity", 2), 0);
        pebble.setupChart(chart, "*unitsf");
        // 20.0 and 25.0 become 68 and 77 after the unit change, while humidity keeps its values.
        assertArrayEquals(new float[]{68f, 77f}, series(chart, "Temperature (ºF)", 2), 0.001f);
        assertArrayEquals(new float[]{50f, 40f}, series(chart, "Humidity", 2), 0);
        // Dew point converts too: 10 × 1.8 + 32 = 50 and 13 × 1.8 + 32 = 55.4.
        assertArrayEquals(new float[]{50f, 55.4f}, series(chart, "Dew Point (ºF)", 2), 0.001f);
    }

    @Test
    public void motionKindsChartXYZAtOneX() throws Exception {
        // Three motion versions share one rule: a single line yields a point in each of X, Y and Z
        // at the same x.
        for (int version : new int[]{0x20, 0x21, 0x2A}) {
            BMDevice device = DeviceRulesTest.decode(new StandInLogger("40:00:00:00:00:20", "Move", version));
            BMLineChart chart = new BMLineChart(RuntimeEnvironment.getApplication(), null);
            device.setupChart(chart, "*bur");
            device.updateChart(chart, "x12y-3z40");
            device.updateChart(chart, "x1y2z3");
            assertArrayEquals(new float[]{12f, 1f}, series(chart, "X", 2), 0);
            assertArrayEquals(new float[]{-3f, 2f}, series(chart, "Y", 2), 0);
            assertArrayEquals(new float[]{40f, 3f}, series(chart, "Z", 2), 0);
        }
    }

    @Test
    public void eachKindFillsItsDetails() throws Exception {
        // Each row lists a version, the id of a view in the details layout and the text that view
        // should show. Version 27 appears twice to check two of its views.
        String[][] expected = {
                {"13", String.valueOf(R.id.tempValue), "23.5ºC"},
                {"22", String.valueOf(R.id.humValue), "45.0%"},
                {"23", String.valueOf(R.id.dewpValue), "12.5ºC"},
                {"27", String.valueOf(R.id.pressureValue_for_main_27), "1013.2 hPa"},
                {"27", String.valueOf(R.id.dewpValue_for_main_v27), "12.5ºC"},
                {"32", String.valueOf(R.id.force), "Force Level: 8G"},
                {"33", String.valueOf(R.id.batteryLevel), "Battery: 80%"},
                {"42", String.valueOf(R.id.ever_detected_value), "9"},
                {"1", String.valueOf(R.id.versionNumber), "Version: 1"},
                {"99", String.valueOf(R.id.deviceAddress), "Device ID: 40:00:00:00:00:01"}};
        for (String[] kind : expected) {
            // A fresh layout for each kind keeps one kind's text from leaking into the next check,
            // and the version string is the failure message.
            ViewGroup details = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.device_details, null);
            DeviceRulesTest.decode(new StandInLogger("40:00:00:00:00:01", "Logger", Integer.parseInt(kind[0]))).updateViewGroupForDetails(details);
            assertEquals(kind[0], kind[2], text(details, Integer.parseInt(kind[1])));
        }
        int[][] fahrenheit = {{13, R.id.tempValue}, {22, R.id.dewpValue}, {27, R.id.tempValue_for_main_v27}};
        for (int[] kind : fahrenheit) {
            ViewGroup details = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.device_details, null);
            StandInLogger logger = new StandInLogger("40:00:00:00:00:01", "Logger", kind[0]);
            // Mode 100 is expected to switch each of these three kinds to Fahrenheit.
            logger.mode = 100;
            DeviceRulesTest.decode(logger).updateViewGroupForDetails(details);
            assertEquals("Fahrenheit", text(details, R.id.unitsForTempDeviceInfo));
            assertTrue(text(details, kind[1]).endsWith("ºF"));
        }
    }
}
