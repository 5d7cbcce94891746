/*
 * Drives MainActivity against StandInLogger devices under Robolectric. Each case advertises a
 * logger, taps its row in the device list, presses Download and waits for the background task. It
 * then checks the rows stored in that address's data table, the progress dialog, the toasts and
 * the details list. All helpers work on the one activity of the test instance, and the order
 * matters: advertise, then tap, then download; after each logger a case presses Back before the
 * next one is advertised and tapped.
 */
package com.allebex.tempo_utility;

import static com.allebex.tempo_utility.DetailsAndChartTest.send;
import static com.allebex.tempo_utility.DetailsAndChartTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.allebex.tempo_utility.devices.BMDeviceMap;
import com.allebex.tempo_utility.standin.StandInHost;
import com.allebex.tempo_utility.standin.StandInLogger;
import com.allebex.tempo_utility.views.dialogs.BMProgressIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Seconds since 1970, the unit StandInLogger.referenceDate takes; expected times multiply it
     * by 1000 for milliseconds.
     */
    private static final long JAN_1_2026 = 1767225600L;
    /**
     * JUnit builds a new test instance for each test method, so each case gets a freshly launched
     * activity and an empty device list.
     */
    private final MainActivity activity = StandInHost.launchMainActivity();

    /** Advertises the logger, opens its details and presses Download, waiting for the task to end. */
    private void download(StandInLogger logger) throws InterruptedException {
        logger.advertise(-60);
        // Taps the last row, counting on the logger just advertised to be listed last.
        tapRow(activity, ((ListView) activity.findViewById(R.id.device_list)).getAdapter().getCount() - 1);
        List<Thread> threads = new ArrayList<>();
        // Runs each AsyncTask on its own new thread and records it, so the task works off the main
        // looper while the test can join it; the executor is set anew on every call, with a fresh
        // list.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            threads.add(thread);
            thread.start();
        });
        activity.findViewById(R.id.download_button).performClick();
        // Waits at most 10 s for the first task started by the click; if the click starts none,
        // get(0) throws.
        threads.get(0).join(10000);
        // Runs what the task posted back to the main looper, such as dismissing the dialog and
        // showing toasts, before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each row of the address's data table in id order, as its columns after the first joined by
     * commas, e.g. a time then 24,40,1012,12.
     */
    private static List<String> storedRows(String address) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = BMDeviceMap.INSTANCE.getBMDatabase(address).getReadableDatabase().rawQuery("SELECT * FROM data ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    values.add(cursor.getString(i));
                }
                rows.add(String.join(",", values));
            }
        }
        return rows;
    }

    /**
     * The details list's items; each must be a String or the cast throws.
     */
    private List<String> shownList() {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.details_list)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            lines.add((String) adapter.getItem(i));
        }
        return lines;
    }

    /**
     * Formats in the JVM's default time zone, seconds included, for comparison with the stored
     * times.
     */
    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    @Test
    public void downloadStoresEachReadingDatedFromTheReferenceDate() throws Exception {
        // Each logged reading holds temperature, humidity and pressure in tenths. The fourth
        // stored value is expected to be T - (100 - H) / 5: for the first reading 24 - (100 - 40)
        // / 5 = 12, and for the second 25 - 58 / 5 = 13.4.
        StandInLogger pebble = new StandInLogger("50:00:00:00:00:1B", "Pebble", 0x1B,
                new int[]{240, 400, 10120}, new int[]{250, 420, 10110}, new int[]{-15, 900, 10100});
        pebble.referenceDate = JAN_1_2026;
        download(pebble);

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, dialog.getMax());
        assertFalse(dialog.isShowing());
        // The first reading is dated at the reference date and each next one 60000 ms later, the
        // StandInLogger's default 60 s interval.
        long start = JAN_1_2026 * 1000;
        assertEquals(List.of(time(start) + ",24,40,1012,12",
                time(start + 60000) + ",25,42,1011,13.4",
                time(start + 120000) + ",-1.5,90,1010,-3.5"), storedRows(pebble.address));
        List<String> info = shownList();
        assertEquals("Readings: 3", info.get(0));
        assertEquals("Logging interval: 60 s", info.get(1));
        // substring(0, 16) cuts off ":ss", so the details are expected to show the reference date
        // to the minute.
        assertEquals("Reference date: " + time(start).substring(0, 16), info.get(2));
    }

    @Test
    public void progressDialogShowsUnderAThemeWithoutATitleDivider() {
        // Passes only if showing the indicator under this Material theme throws nothing and leaves
        // the dialog showing.
        new BMProgressIndicator(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light), "Downloading Log", "Log").showProgressDialog();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void everyKindWithALogStoresItsOwnColumns() throws Exception {
        // Each entry holds the version byte, the one logged reading and the expected stored
        // columns after the time. Tenths become units, with no ".0" on whole values, so -40 gives
        // -4. The 0x20 and 0x2A values stay as logged.
        Object[][] kinds = {
                {0x0D, new int[]{231}, "23.1"},
                {0x71, new int[]{-40}, "-4"},
                {0x17, new int[]{221, 550, 131}, "22.1,55,13.1"},
                {0x20, new int[]{4, 9}, "4,9"},
                {0x2A, new int[]{6}, "6"}};
        for (Object[] kind : kinds) {
            // The address ends in the version byte, e.g. 51:00:00:00:00:0D, so each kind gets its
            // own stored table.
            StandInLogger logger = new StandInLogger(String.format("51:00:00:00:00:%02X", kind[0]), "Kind", (Integer) kind[0], (int[]) kind[1]);
            logger.referenceDate = JAN_1_2026;
            download(logger);
            assertEquals(List.of(time(JAN_1_2026 * 1000) + "," + kind[2]), storedRows(logger.address));
            // Back returns to the device list, where the next logger's row is tapped.
            activity.onBackPressed();
        }

        // 22 keeps no reference date: its last reading is dated at download time.
        StandInLogger humi22 = new StandInLogger("51:00:00:00:00:16", "Humi22", 0x16, new int[]{200, 500, 100}, new int[]{210, 510, 112});
        // Truncated to whole seconds, since the stored time has no milliseconds and could
        // otherwise parse below this bound.
        long before = System.currentTimeMillis() / 1000 * 1000;
        download(humi22);
        List<String> rows = storedRows(humi22.address);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // DateFormat.parse reads the leading time and ignores the columns after it.
        long last = format.parse(rows.get(1)).getTime();
        assertTrue(last >= before && last <= System.currentTimeMillis());
        // The earlier reading is dated one 60 s interval before the last.
        assertEquals(60000, last - format.parse(rows.get(0)).getTime());
        assertTrue(rows.get(1).endsWith(",21,51,11.2"));
    }

    @Test
    public void droppedLinkSilenceAndBadLinesFailTheDownloadAndKeepTheStoredLog() throws Exception {
        StandInLogger dropping = new StandInLogger("52:00:00:00:00:0D", "Drop", 0x0D, new int[]{231}, new int[]{232});
        // StandInLogger sends the first *logall line, then drops the link in place of the second
        // and never sends *end; the one line received is expected not to be stored.
        dropping.logLinesBeforeCut = 1;
        dropping.dropLinkAtCut = true;
        download(dropping);
        assertEquals("Download failed: the logger disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedRows(dropping.address).size());
        activity.onBackPressed();

        // Same cut without a dropped link: the logger just stops answering, and the download must
        // end on its own while the test waits.
        StandInLogger silent = new StandInLogger("52:00:00:00:00:0E", "Silent", 0x0D, new int[]{231}, new int[]{232});
        silent.logLinesBeforeCut = 1;
        download(silent);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();

        // Version 0x0D logs one value per reading, so the second line "1,2" does not fit; the good
        // first line is expected not to be stored either.
        StandInLogger garbled = new StandInLogger("52:00:00:00:00:0F", "Garbled", 0x0D, new int[]{231}, new int[]{1, 2});
        download(garbled);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedRows(garbled.address).size());
    }

    @Test
    public void tableExportStoredLogAndLoggingIntervalChanges() throws Exception {
        String address = "53:00:00:00:00:17";
        StandInLogger humi = new StandInLogger(address, "Humi", 0x17, new int[]{200, 500, 100}, new int[]{-10, 800, -50});
        humi.referenceDate = JAN_1_2026;
        // Adding 100 puts the logger in Fahrenheit. The table header ends in ºF while its values
        // stay as logged. The export converts them: 20 * 9 / 5 + 32 = 68.0, and -1 gives 30.2,
        // with humidity left as is.
        humi.mode = 100;
        download(humi);
        String first = time(JAN_1_2026 * 1000);
        String second = time(JAN_1_2026 * 1000 + 60000);

        activity.findViewById(R.id.table_button).performClick();
        assertEquals(List.of("Version 23 | Time, Temperature, Humidity, Dewpoint | ºF",
                first + ", 20, 50, 10", second + ", -1, 80, -5"), shownList());

        activity.findViewById(R.id.export_button).performClick();
        // Named after the logger and its version in decimal, 0x17 being 23.
        File csv = new File(activity.getFilesDir(), "Humi_23.csv");
        assertEquals("Exported to " + csv.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Time,Temperature (ºF),Humidity,Dewpoint (ºF)", first + ",68.0,50,50.0", second + ",30.2,80,23.0"),
                Files.readAllLines(csv.toPath()));

        // 60 s is already the interval, so the two stored rows are kept.
        send(activity, "*lint60");
        assertEquals(2, storedRows(address).size());

        // Seen again with a version that keeps no log, the stored log is still read: its stored
        // version and the data table's own columns.
        activity.onBackPressed();
        // Same address, version 0x63 and no log; row 0 is the one address this case has
        // advertised.
        new StandInLogger(address, "Humi", 0x63).advertise(-60);
        tapRow(activity, 0);
        activity.findViewById(R.id.table_button).performClick();
        assertEquals(List.of("Version 23 | Time, Temperature, Humidity, Dewpoint | ",
                first + ", 20, 50, 10", second + ", -1, 80, -5"), shownList());
        // Without a unit in the stored table's header, the export holds the stored values
        // unconverted.
        activity.findViewById(R.id.export_button).performClick();
        assertEquals(List.of("Time,Temperature,Humidity,Dewpoint", first + ",20,50,10", second + ",-1,80,-5"),
                Files.readAllLines(csv.toPath()));

        activity.onBackPressed();
        // Advertising the first logger again restores version 0x17 before the interval change.
        humi.advertise(-60);
        tapRow(activity, 0);
        // A real change of interval, from 60 to 120 s, is expected to leave no stored rows.
        send(activity, "*lint120");
        assertEquals(0, storedRows(address).size());
    }
}
