/*
 * Drives the app's one activity through two screens that share its content area: the scan list and
 * one device's details. Scan results arrive off the UI thread and are posted to it, where each
 * advertisement with at least four bytes of manufacturer data creates or refreshes a BMDevice in
 * BMDeviceMap and adds its address to the list. Tapping a row swaps in the details layout,
 * connects UartService and opens the device's database, and UartService then feeds lines back
 * through the Listener callbacks. While a DownloadTask runs, the downloader field routes those
 * lines to the download instead of the chart and details list.
 */
package com.allebex.tempo_utility;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.allebex.tempo_utility.ble.ScanRecordParser;
import com.allebex.tempo_utility.devices.BMDevice;
import com.allebex.tempo_utility.devices.BMDeviceMap;
import com.allebex.tempo_utility.sql.BMDatabase;
import com.allebex.tempo_utility.sql.downloading.BMDownloader;
import com.allebex.tempo_utility.sql.downloading.DownloadState;
import com.allebex.tempo_utility.views.dialogs.BMProgressIndicator;
import com.allebex.tempo_utility.views.graphs.BMLineChart;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists the loggers found by the BLE scan, and for the one tapped shows its
 * details, sends commands over UartService, charts bursts and downloads, tables and exports its
 * log.
 */
public class MainActivity extends Activity implements UartService.Listener {

    public static final String TAG = "MainActivity";
    private static final String FONT = "Montserrat-Regular.ttf";

    /**
     * Addresses in the order first seen, each once; list row positions index into it.
     */
    private final List<String> addresses = new ArrayList<>();
    private ListView deviceList;
    private DeviceAdapter deviceAdapter;
    private UartService uartService;
    private BMDevice device;
    private BMDatabase database;
    private ViewGroup details;
    private BMLineChart chart;
    private ListView detailsList;
    private ArrayAdapter<String> detailsAdapter;
    /**
     * Set and cleared on the UI thread but read in the GATT callbacks, which Android runs on
     * another thread, so it is volatile; non-null means a download owns every incoming line.
     */
    private volatile BMDownloader downloader;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because UartService.onBind returns its LocalBinder; lines can reach
            // this activity from the moment the listener is set.
            uartService = ((UartService.LocalBinder) service).getService();
            uartService.setListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uartService = null;
        }
    };

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
            // LeScanCallback runs off the UI thread, and onScanResult changes the list and its
            // adapter, so the work is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onScanResult(bluetoothDevice, rssi, scanRecord);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.main);
        deviceList = (ListView) findViewById(R.id.device_list);
        deviceAdapter = new DeviceAdapter();
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDetails(addresses.get(position));
            }
        });
        // Binding is asynchronous: uartService stays null until onServiceConnected runs.
        bindService(new Intent(this, UartService.class), serviceConnection, BIND_AUTO_CREATE);
        startScan();
    }

    private String[] scanPermissions() {
        // From API 31 scanning and connecting need the runtime Bluetooth permissions; earlier
        // versions need fine location to get scan results.
        return Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void startScan() {
        // Runtime permissions exist only from API 23; below that the scan starts directly.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = scanPermissions();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // The whole set is requested as soon as one is missing;
                    // onRequestPermissionsResult calls startScan again.
                    requestPermissions(permissions, 1);
                    return;
                }
            }
        }
        BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denial ends here with no scan and no retry; an empty grantResults falls through to
        // startScan, which checks the permissions again.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startScan();
    }

    private void onScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        ScanRecordParser parser;
        try {
            parser = new ScanRecordParser(scanRecord);
        } catch (IOException e) {
            // Scan records the parser cannot read are dropped.
            return;
        }
        byte[] manufacturerData = parser.getManufacturerData();
        // Other BLE devices carry no manufacturer ID of ours, so they have no version byte.
        if (manufacturerData.length < 4) {
            return;
        }
        byte version = manufacturerData[3];
        String address = bluetoothDevice.getAddress();
        BMDevice found = BMDeviceMap.INSTANCE.getBMDevice(address);
        // A BMDevice is made when the address is new or its advertised version changed, so the
        // object's kind follows the version; otherwise the existing one is updated in place.
        if (found == null || found.getVersion() != version) {
            found = BMDeviceMap.INSTANCE.createBMDevice(version, bluetoothDevice);
        }
        found.updateWithData(rssi, parser.getScannedName(), manufacturerData, parser.getScanResponseData());
        // contains keeps each address once, so repeated advertisements refresh a row instead of
        // adding one.
        if (!addresses.contains(address)) {
            addresses.add(address);
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the whole content view with a freshly inflated details layout; deviceList is kept
     * so onBackPressed can put the list back.
     */
    private void openDetails(String address) {
        device = BMDeviceMap.INSTANCE.getBMDevice(address);
        details = (ViewGroup) getLayoutInflater().inflate(R.layout.device_details, null);
        setContentView(details);
        device.updateViewGroupForDetails(details);
        chart = (BMLineChart) details.findViewById(R.id.chart);
        detailsList = (ListView) details.findViewById(R.id.details_list);
        detailsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        detailsList.setAdapter(detailsAdapter);
        // UartService.connect first closes any earlier GATT link, so switching devices holds one
        // link at a time.
        uartService.connect(address);
        // When no writable database is made for this device, the download button does nothing and
        // the table and export buttons fall back to storedLog.
        database = BMDeviceMap.INSTANCE.createWritableBMDatabase(this, device, address);
        if (database != null) {
            database.displayAsInfo(detailsAdapter);
        }
        details.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String command = ((EditText) details.findViewById(R.id.command)).getText().toString();
                // The chart is set up before the write, since the logger may answer at once.
                device.setupChart(chart, command);
                uartService.writeRXCharacteristic(command.getBytes(StandardCharsets.UTF_8));
            }
        });
        details.findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (database != null) {
                    // A new task per click, since an AsyncTask instance can run only once.
                    new DownloadTask().execute();
                }
            }
        });
        details.findViewById(R.id.table_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BMDatabase log = storedLog();
                if (log != null) {
                    log.displayAsTable(MainActivity.this, detailsList);
                }
            }
        });
        details.findViewById(R.id.export_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BMDatabase log = storedLog();
                if (log == null) {
                    return;
                }
                try {
                    // export returns the written file, whose path is shown to the user.
                    toast("Exported to " + log.export(MainActivity.this, device.getName()).getAbsolutePath());
                } catch (IOException e) {
                    toast("Export failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * This device's database or, when none was opened in this run, its stored log.
     */
    private BMDatabase storedLog() {
        // When BMDeviceMap returns null here too, the table and export buttons do nothing.
        return database != null ? database : BMDeviceMap.INSTANCE.createReadableBMDatabase(this, device.getAddress());
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // On the list screen back works as usual; on the details screen it returns to the list
        // instead of finishing.
        if (details == null) {
            super.onBackPressed();
            return;
        }
        // Only disconnects; the GATT object is closed by the next connect or by unbinding.
        uartService.disconnect();
        details = null;
        // Clearing database stops the download button and keeps storedLog from reusing this
        // device's database for the next one opened.
        database = null;
        setContentView(deviceList);
        // Rows are redrawn with the latest scan data gathered while the details were shown.
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Read once into a local, because the UI thread may set the field to null between the
        // check and the call.
        BMDownloader current = downloader;
        if (!connected && current != null) {
            // Telling the downloader of the lost link lets downloadData return FAILURE_DISCONNECT
            // instead of waiting for its timeout.
            current.disconnect();
        }
    }

    @Override
    public void onLineReceived(final String line) {
        BMDownloader current = downloader;
        if (current != null) {
            // During a download every line goes to the downloader and none reaches the chart or
            // details list.
            current.add(line);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A line can arrive after back was pressed; details is then null and the line is
                // dropped.
                if (details != null) {
                    device.updateChart(chart, line);
                    // The table button may have replaced the list's adapter; live lines need
                    // detailsAdapter shown again.
                    if (detailsList.getAdapter() != detailsAdapter) {
                        detailsList.setAdapter(detailsAdapter);
                    }
                    detailsAdapter.add(line);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        BMDeviceMap.INSTANCE.clear();
        // Unbinding triggers UartService.onUnbind, which closes the GATT link.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Each row's item is looked up in BMDeviceMap by address when drawn, so rows always show the
     * device's latest scan data.
     */
    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int position) {
            return BMDeviceMap.INSTANCE.getBMDevice(addresses.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; BMDevice.updateViewGroup first hides every kind-specific
            // view, so a row drawn for another kind shows nothing stale.
            ViewGroup row = (ViewGroup) (convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.device_row, parent, false));
            ((BMDevice) getItem(position)).updateViewGroup(row);
            return row;
        }
    }

    /**
     * Downloads the open device's log into its database behind a progress dialog: the first half
     * of the bar counts the readings received, the second half the rows dated and stored.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, DownloadState> {

        /**
         * Tags sent as the first publishProgress value to tell onProgressUpdate which half of the
         * bar a count belongs to.
         */
        private static final int RECEIVED = 0;
        private static final int DATED = 1;
        /**
         * Captured when the task is created, so the download keeps writing to this device's
         * database even after back clears the field.
         */
        private final BMDatabase taskDatabase = database;
        private BMProgressIndicator progressIndicator;

        @Override
        protected void onPreExecute() {
            progressIndicator = new BMProgressIndicator(MainActivity.this, "Downloading Log", "Downloading the log of " + device.getName());
            progressIndicator.setNegativeButton();
            progressIndicator.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) interrupts the worker thread; downloadData then returns on the
                    // interrupt or on isCancelled.
                    cancel(true);
                }
            });
            // Two steps per reading: with a log count of 50 the bar has 100 steps, 50 filled as
            // readings arrive and 50 as they are dated and stored.
            progressIndicator.setMax(2 * device.getLogCount());
            progressIndicator.showProgressDialog();
            progressIndicator.preventCancelOnClickOutside();
            progressIndicator.applyFont(MainActivity.this, FONT);
            // Set last, on the UI thread before doInBackground starts, so lines reach the
            // downloader only from here on.
            downloader = new BMDownloader();
        }

        @Override
        protected DownloadState doInBackground(Void... params) {
            try {
                // Runs on a worker thread and blocks on downloader lines; an IOException, such as
                // an unsupported encoding, becomes FAILURE_NOT_DEFINED.
                return taskDatabase.downloadData(this, uartService, downloader, 0);
            } catch (IOException e) {
                return DownloadState.FAILURE_NOT_DEFINED;
            }
        }

        /**
         * Called by downloadData with the number of readings received so far.
         */
        public void setProgress(int received) {
            // publishProgress hands the pair to onProgressUpdate on the UI thread.
            publishProgress(RECEIVED, received);
        }

        /**
         * Called by downloadData with the number of readings dated and stored so far.
         */
        public void setProgressReferenceDate(int dated) {
            publishProgress(DATED, dated);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values[0] == RECEIVED) {
                progressIndicator.setProgress(values[1]);
            } else {
                progressIndicator.setProgressReferenceDate(values[1]);
            }
        }

        @Override
        protected void onPostExecute(DownloadState state) {
            // Cleared first so later lines go back to the chart and details list.
            downloader = null;
            progressIndicator.dismiss();
            if (state == DownloadState.SUCCESS) {
                // Refreshes the info lines and puts detailsAdapter back, since the table view may
                // have replaced it.
                taskDatabase.displayAsInfo(detailsAdapter);
                detailsList.setAdapter(detailsAdapter);
            } else if (state == DownloadState.FAILURE_DISCONNECT) {
                toast("Download failed: the logger disconnected");
            } else {
                toast("Download failed");
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the field is cleared here too, or later
            // lines would keep going to the finished download.
            downloader = null;
            progressIndicator.dismiss();
        }
    }
}
