/*
 * Backs a list view of scanned BluetoothDeviceAndRssi entries, showing name, MAC, UUID, major and
 * minor read as hex, a signal bar icon, and either the temperature or an RSSI label. A check box
 * appears, checked, only for devices flagged connectable whose service data starts with "F0FF".
 * autoList separately holds row indexes as strings; setChecked fills it with every index or
 * empties it, and getAutoList hands out that same list.
 */
package com.dorlarix.BeaconConf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldelio.multibeacon.R;
import com.dorlarix.BeaconConf.data.BluetoothDeviceAndRssi;

import java.util.ArrayList;
import java.util.List;

public class ConnectTestDeviceAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    List<BluetoothDeviceAndRssi> devices;
    /**
     * Row indexes as decimal strings, such as "0" and "2", not MAC addresses.
     */
    List<String> autoList = new ArrayList<>();

    public ConnectTestDeviceAdapter(Context context, List<BluetoothDeviceAndRssi> devices) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    public List<String> getAutoList() {
        return autoList;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewGroup viewGroup;
        if (view == null) {
            viewGroup = (ViewGroup) inflater.inflate(R.layout.auto_device_item, null);
        } else {
            viewGroup = (ViewGroup) view;
        }
        BluetoothDeviceAndRssi device = devices.get(position);
        TextView mac = viewGroup.findViewById(R.id.address);
        TextView name = viewGroup.findViewById(R.id.name);
        TextView major = viewGroup.findViewById(R.id.major);
        TextView minor = viewGroup.findViewById(R.id.minor);
        TextView connectableText = viewGroup.findViewById(R.id.conn);
        TextView conn = viewGroup.findViewById(R.id.conn1);
        // Both connectable labels stay hidden even though the YES/NO text is still set below.
        connectableText.setVisibility(View.INVISIBLE);
        conn.setVisibility(View.INVISIBLE);
        ImageView image = viewGroup.findViewById(R.id.image_rssi);
        TextView uuid = viewGroup.findViewById(R.id.uuid);
        uuid.setText("UUID:" + device.getUUID());
        TextView textView = viewGroup.findViewById(R.id.tmp);
        CheckBox allchecked = viewGroup.findViewById(R.id.allchecked);
        if (device.isCONN() && device.getServiceData().startsWith("F0FF")) {
            allchecked.setChecked(true);
            allchecked.setVisibility(View.VISIBLE);
        } else {
            allchecked.setVisibility(View.INVISIBLE);
            allchecked.setChecked(false);
        }

        // Shows the temperature with a Celsius sign when the device reports it as visible,
        // otherwise the RSSI label string.
        textView.setText(device.isTempVisvityy() ? device.getTemp() + "℃" : context.getString(R.string.rssi));
        // The byte cast keeps the low 8 bits as a signed value, so readings from -128 to 127 pass
        // unchanged. A reading of -70 fails the -60 test and passes -75, giving icon_rssi5.
        byte rssi = (byte) device.getRssi();
        if (rssi > -60)
            image.setImageResource(R.drawable.icon_rssi6);
        else if (rssi > -75)
            image.setImageResource(R.drawable.icon_rssi5);
        else if (rssi > -90)
            image.setImageResource(R.drawable.icon_rssi4);
        else if (rssi > -100)
            image.setImageResource(R.drawable.icon_rssi3);
        else if (rssi > -110)
            image.setImageResource(R.drawable.icon_rssi2);
        else
            image.setImageResource(R.drawable.icon_rssi1);
        name.setText(device.getBluetoothdevice().getName() == null ? "Unknow Name" : device.getBluetoothdevice().getName());
        mac.setText(context.getString(R.string.mac) + device.getBluetoothdevice().getAddress());
        // The major value is turned into text and parsed as base 16, so "00A1" shows as 161; text
        // that is not hex makes parseInt throw NumberFormatException.
        major.setText("" + Integer.parseInt("" + device.getMajor(), 16));
        minor.setText("" + Integer.parseInt("" + device.getMinor(), 16));
        connectableText.setText(device.isCONN() ? "YES" : "NO");
        return viewGroup;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * With 3 devices, true yields ["0", "1", "2"]; the contains test keeps repeated calls from
     * adding duplicates, and false empties the list.
     */
    public void setChecked(boolean isChecked) {
        if (isChecked) {
            for (int i = 0; i < devices.size(); i++) {
                if (!autoList.contains("" + i))
                    autoList.add("" + i);
            }
        } else {
            autoList.clear();
        }
        notifyDataSetChanged();
    }
}
