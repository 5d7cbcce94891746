/*
 * Launches the main screen and advertises six loggers of different kinds. It checks that each list
 * row shows its decoded readings, that later advertisements update rows in place, and that the
 * menu opens About.
 */
package com.allebex.tempo_utility;

import static com.allebex.tempo_utility.standin.StandInHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.allebex.tempo_utility.devices.BMDeviceMap;
import com.allebex.tempo_utility.devices.BMTemp13;
import com.allebex.tempo_utility.standin.StandInHost;
import com.allebex.tempo_utility.standin.StandInLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    private static List<String> row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Asks the adapter for a new view rather than the one on screen, so the text reflects the
        // current device state.
        return visibleTexts(adapter.getView(position, null, list));
    }

    @Test
    public void scannedLoggersEachShowTheirDecodedReadings() {
        MainActivity activity = StandInHost.launchMainActivity();
        ListView list = (ListView) activity.findViewById(R.id.device_list);
        StandInLogger temp = new StandInLogger("10:00:00:00:00:0D", "Cellar", 0x0D, new int[]{231});
        // Raw readings are in tenths: -52 shows as -5.2ºC, 612 as 61.2% and 9985 as 998.5 hPa.
        temp.temperature = -52;
        temp.battery = 64;
        StandInLogger humi = new StandInLogger("10:00:00:00:00:17", "Fridge", 0x17);
        humi.humidity = 612;
        StandInLogger pebble = new StandInLogger("10:00:00:00:00:1B", "Pebble", 0x1B);
        pebble.pressure = 9985;
        StandInLogger move = new StandInLogger("10:00:00:00:00:20", "Door", 0x20);
        move.channelTwo = 42;
        StandInLogger button = new StandInLogger("10:00:00:00:00:2A", "Bell", 0x2A);
        button.totalPushes = 77;
        StandInLogger unknown = new StandInLogger("10:00:00:00:00:99", "Other", 0x63);
        for (StandInLogger logger : new StandInLogger[]{temp, humi, pebble, move, button, unknown}) {
            logger.advertise(-70);
        }

        // There is one row per logger, in the order they first advertised.
        assertEquals(6, list.getAdapter().getCount());
        List<String> tempRow = row(list, 0);
        assertTrue(tempRow.containsAll(List.of("Cellar", "10:00:00:00:00:0D", "Signal: -70dB", "Battery: 64%", "-5.2ºC", "Log count: 1")));
        // A temperature-only kind must not show the humidity box.
        assertFalse(tempRow.contains("HUMIDITY"));
        assertTrue(row(list, 1).containsAll(List.of("Fridge", "HUMIDITY", "61.2%", "DEWPNT")));
        assertTrue(row(list, 2).containsAll(List.of("PRESSURE", "998.5 hPa")));
        assertTrue(row(list, 3).containsAll(List.of("Door", "CHANNEL", "42")));
        assertTrue(row(list, 4).containsAll(List.of("Bell", "Total", "77")));
        // An unknown version, 0x63, shows only name, address and signal, with nothing decoded.
        assertEquals(List.of("Other", "10:00:00:00:00:99", "Signal: -70dB"), row(list, 5));

        // A new advertisement updates the same row; a new version makes a new device of its kind.
        temp.temperature = 300;
        temp.advertise(-40);
        // Re-advertising an address keeps the row count at six and rewrites row 0, with 300 now
        // shown as 30.0ºC.
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(row(list, 0).containsAll(List.of("30.0ºC", "Signal: -40dB")));
        StandInLogger changed = new StandInLogger("10:00:00:00:00:99", "Other", 0x0D);
        changed.advertise(-70);
        // The same address advertising a different version is rebuilt as that version's class,
        // here BMTemp13, and stays in row 5.
        assertTrue(BMDeviceMap.INSTANCE.getBMDevice("10:00:00:00:00:99") instanceof BMTemp13);
        assertTrue(row(list, 5).contains("TEMP"));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The About menu item should start AboutActivity.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
