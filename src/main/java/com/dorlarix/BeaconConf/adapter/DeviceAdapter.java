/*
 * Backs a list view of MinewBeacon rows, each showing UUID, a signal bar icon, a battery icon,
 * name, MAC, distance, major and minor read as hex, and whether the beacon is connectable. setData
 * replaces the rows and redraws them. The Filterable part works on separate BluetoothDeviceAndRssi
 * lists: NameFilter collects devices from allDevices whose name contains the constraint into
 * matchedDevices, and publishResults points displayedDevices at them. getCount and getView read
 * only beacons.
 */
package com.dorlarix.BeaconConf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrelix.beaconset.MinewBeacon;
import com.veldelio.multibeacon.R;
import com.dorlarix.BeaconConf.data.BluetoothDeviceAndRssi;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends BaseAdapter implements Filterable {
    LayoutInflater inflater;
    Context context;
    List<BluetoothDeviceAndRssi> displayedDevices;
    /**
     * Source list that NameFilter searches.
     */
    List<BluetoothDeviceAndRssi> allDevices = new ArrayList<>();
    private List<MinewBeacon> beacons;
    private List<BluetoothDeviceAndRssi> matchedDevices = new ArrayList<>();
    private NameFilter nameFilter;

    public DeviceAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Reads four bytes big-endian from offset and keeps the top two with their sign. Bytes 01 02
     * 03 04 give 0x01020304, which shifts right by 16 to 258, while FF 00 xx xx gives -256; offset
     * + 3 must be inside the array.
     */
    public static int byteArrayToInt(byte[] value, int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result += ((int) value[i + offset] & 0xff) << (8 * (3 - i));
        }
        return result >> 16;

    }

    @Override
    public int getCount() {
        if (beacons != null)
            return beacons.size();
        else
            return 0;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and then reused, so every filter call shares matchedDevices.
        if (nameFilter == null) {
            nameFilter = new NameFilter();
        }
        return nameFilter;
    }

    @Override
    public Object getItem(int position) {
        return beacons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewGroup viewGroup;
        if (view == null) {
            viewGroup = (ViewGroup) inflater.inflate(R.layout.device_item, null);
        } else {
            viewGroup = (ViewGroup) view;
        }
        MinewBeacon beacon = beacons.get(position);
        TextView mac = viewGroup.findViewById(R.id.address);
        TextView name = viewGroup.findViewById(R.id.name);
        TextView major = viewGroup.findViewById(R.id.major);
        TextView minor = viewGroup.findViewById(R.id.minor);
        TextView distance = viewGroup.findViewById(R.id.distance);
        TextView conn = viewGroup.findViewById(R.id.conn);
        ImageView image = viewGroup.findViewById(R.id.image_rssi);
        ImageView battery = viewGroup.findViewById(R.id.battery);
        TextView uuid = viewGroup.findViewById(R.id.uuid);
        TextView fTmp = viewGroup.findViewById(R.id.tmp);
        LinearLayout ll_temp = viewGroup.findViewById(R.id.ll_temp);
        TextView temp = viewGroup.findViewById(R.id.temp);
        TextView humi = viewGroup.findViewById(R.id.humi);
        uuid.setText("UUID:" + beacon.getUuid());
        fTmp.setText(context.getString(R.string.rssi));
        // The byte cast keeps the low 8 bits as a signed value; -95 passes only the -100 test and
        // gets icon_rssi3.
        byte rssi = (byte) beacon.getRssi();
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
        // Each test is strict: 80 gives ic_battery3, 50 gives ic_battery1, and exactly 10 gives
        // ic_battery0.
        battery.setImageResource(beacon.getBattery() > 90 ? R.drawable.ic_battery4 : beacon.getBattery() > 70 ? R.drawable.ic_battery3 : beacon.getBattery() > 50 ? R.drawable.ic_battery2 : beacon.getBattery() > 10 ? R.drawable.ic_battery1 : R.drawable.ic_battery0);
        name.setText(beacon.getName() == null ? "Unknow Name" : beacon.getName());
        // The temperature and humidity block is always hidden here.
        ll_temp.setVisibility(View.GONE);
        mac.setText(context.getString(R.string.mac) + beacon.getMacAddress());
        distance.setText(beacon.getDistance() + "m");
        // Major and minor are parsed as base 16, so "0010" shows as 16; text that is not hex makes
        // parseInt throw.
        major.setText("" + Integer.parseInt("" + beacon.getMajor(), 16));
        minor.setText("" + Integer.parseInt("" + beacon.getMinor(), 16));
        conn.setText(beacon.isConnectable() ? "YES" : "NO");
        return viewGroup;
    }

    public void setData(List<MinewBeacon> beacons) {
        this.beacons = beacons;
        notifyDataSetChanged();
    }

    class NameFilter extends Filter {

        //在这个方法中定义过滤规则
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            System.out.println(allDevices.size() + "---> name=");
            matchedDevices.clear();
            FilterResults result = new FilterResults();
            for (BluetoothDeviceAndRssi device : allDevices) {
                // The match is a case-sensitive substring test, so an empty constraint keeps every
                // device; Filter runs this method on a worker thread.
                if (device.getName().contains(constraint.toString())) {
                    matchedDevices.add(device);
                }
            }
            // Returns the shared matchedDevices list itself, which the next filtering run clears.
            result.values = matchedDevices;
            result.count = matchedDevices.size();
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            displayedDevices = (List<BluetoothDeviceAndRssi>) results.values;
            // A match count of zero invalidates the list instead of just refreshing it.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
