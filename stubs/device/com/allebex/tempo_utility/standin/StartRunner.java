/*
 * The start under Robolectric: launches MainActivity, lets one stand-in logger of each kind
 * advertise, and prints the visible texts of every row of the device list.
 */
package com.allebex.tempo_utility.standin;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.allebex.tempo_utility.MainActivity;
import com.allebex.tempo_utility.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    @Test
    public void start() {
        MainActivity activity = StandInHost.launchMainActivity();
        StandInLogger[] loggers = {
                new StandInLogger("00:00:00:00:00:01", "Disc T", 0x01),
                new StandInLogger("00:00:00:00:00:0D", "Temp13", 0x0D, new int[]{231}, new int[]{228}),
                new StandInLogger("00:00:00:00:00:71", "Beacon", 0x71, new int[]{190}),
                new StandInLogger("00:00:00:00:00:16", "Humi22", 0x16, new int[]{220, 500, 120}),
                new StandInLogger("00:00:00:00:00:17", "Humi23", 0x17, new int[]{221, 510, 123}),
                new StandInLogger("00:00:00:00:00:1B", "Pebble", 0x1B, new int[]{240, 400, 10120}),
                new StandInLogger("00:00:00:00:00:20", "Move32", 0x20, new int[]{3, 1}),
                new StandInLogger("00:00:00:00:00:21", "Bait", 0x21),
                new StandInLogger("00:00:00:00:00:2A", "Button", 0x2A, new int[]{2}, new int[]{0}),
                new StandInLogger("00:00:00:00:00:99", "Unknown", 0x63)};
        for (StandInLogger logger : loggers) {
            logger.referenceDate = 1767225600L;
            logger.advertise(-60);
        }
        ListView list = (ListView) activity.findViewById(R.id.device_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("row " + i + ": " + String.join(" | ", StandInHost.visibleTexts(adapter.getView(i, null, list))));
        }
    }
}
