package com.allebex.tempo_utility.devices;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allebex.tempo_utility.R;

/**
 * Temperature and humidity logger: the advertisement of BMTemp13, with the humidity and dew point
 * that BMTemp13 decodes but hides shown as well. Each logged reading holds three values.
 */
public class BMTempHumi22 extends BMTemp13 {

    private static final int[] HUMIDITY_VIEWS = {R.id.humidity_box, R.id.dewpoint_box,
            R.id.humidity_label, R.id.humidity_value, R.id.dewPoint_label, R.id.dewPoint_value};

    public BMTempHumi22(BluetoothDevice device, byte version) {
        super(device, version);
    }

    @Override
    public int getDeviceKeyNumber() {
        return 3;
    }

    @Override
    public void updateViewGroup(ViewGroup vg) {
        super.updateViewGroup(vg);
        for (int id : HUMIDITY_VIEWS) {
            vg.findViewById(id).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateViewGroupForDetails(ViewGroup vg) {
        super.updateViewGroupForDetails(vg);
        String units = getTempUnits();
        ((TextView) vg.findViewById(R.id.humValue)).setText(getCurrentHumidity() + "%");
        ((TextView) vg.findViewById(R.id.dewpValue)).setText(String.format("%.1f", getCurrentDewPoint(units)) + units);
    }
}
