/*
 * Shows scanned beacons as RecyclerView rows and filters them by name or MAC address. The rows
 * come from beacons, which setData or the filter's publishResults replaces wholesale. getFilter
 * first copies the manager's current scan list into scannedBeacons, and NameFilter matches against
 * that list rather than the rows on screen, so a filter can bring back beacons the current list
 * lacks. MyViewHolder binds one beacon: it picks RSSI and battery icons by threshold, and it
 * decodes temperature and humidity from service data when the header matches. Click and long-click
 * go to an optional listener, which must be set before rows are bound.
 */
package com.dorlarix.BeaconConf.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrelix.beaconset.MinewBeacon;
import com.melrelix.beaconset.MinewBeaconManager;
import com.veldelio.multibeacon.R;
import com.dorlarix.BeaconConf.tools.LogUtils;
import com.dorlarix.BeaconConf.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.MyViewHolder> implements Filterable {

    private final Context context;
    /**
     * Rows currently shown. setData or filter results replace this list, and it is null if setData
     * is given null; getItemCount treats null as empty.
     */
    private List<MinewBeacon> beacons = new ArrayList<>();
    /**
     * Source list for filtering. Each call to getFilter refreshes it from the beacon manager, and
     * it is package-visible so NameFilter can read it.
     */
    List<MinewBeacon> scannedBeacons = new ArrayList<>();

    private NameFilter nameFilter;
    private List<MinewBeacon> filteredBeacons = new ArrayList<>();

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the live list reference, so after a filter run it holds only the matching beacons.
     */
    public List<MinewBeacon> getData() {
        return beacons;
    }
    @Override
    public Filter getFilter() {
        // Re-read on every call so a filter run sees the latest scan results, even though the
        // filter object is reused.
        scannedBeacons = MinewBeaconManager.getInstance(context).getScannedBeacons();

        // Created lazily on the first call and reused for every later call.
        if (nameFilter == null) {
            nameFilter = new NameFilter();

        }
        return nameFilter;
    }

    @Override
    public int getItemCount() {
        // 返回数据的长度
        if (beacons != null) {
            return beacons.size();

        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.setDataAndUi(beacons.get(position));


        // Listeners are attached only if a listener exists at bind time; rows bound before
        // setOnItemClickLitener get none until they are rebound.
        if (itemClickListener != null) {

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured from the bind
                    // argument, so it stays correct when items move without a rebind.
                    int layoutPosition = holder.getLayoutPosition();
                    itemClickListener.onItemClick(holder.itemView, layoutPosition);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int layoutPosition = holder.getLayoutPosition();
                    itemClickListener.onItemLongClick(holder.itemView, layoutPosition);
                    // Returning false leaves the long press unconsumed, so a normal click can
                    // still follow it.
                    return false;
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.device_item, null);
        return new MyViewHolder(view);
    }
    public void setData(List<MinewBeacon> beacons) {
        // Keeps the caller's list by reference and redraws every row, with no diffing.
        this.beacons = beacons;
        notifyDataSetChanged();
    }

    /**
     * Callbacks for row taps; position is the holder's layout position at the moment of the tap.
     */
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    // 获得传递过来的点击接口
    private OnItemClickLitener itemClickListener;

    public void setOnItemClickLitener(OnItemClickLitener listener) {
        this.itemClickListener = listener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView addressView;
        private final TextView nameView;
        private final TextView majorView;
        private final TextView minorView;
        private final TextView distanceView;
        private final TextView connView;
        private final ImageView rssiImageView;
        private final ImageView batteryImageView;
        private final TextView uuidView;
        private final LinearLayout tempLayout;
        private final TextView tempView;
        private final TextView humiView;
        private final TextView batteryVoltageView;

        public MyViewHolder(View itemView) {
            super(itemView);
            addressView = itemView.findViewById(R.id.address);
            nameView = itemView.findViewById(R.id.name);
            majorView = itemView.findViewById(R.id.major);
            minorView = itemView.findViewById(R.id.minor);
            distanceView = itemView.findViewById(R.id.distance);
            connView = itemView.findViewById(R.id.conn);
            rssiImageView = itemView.findViewById(R.id.image_rssi);
            batteryImageView = itemView.findViewById(R.id.battery);
            uuidView = itemView.findViewById(R.id.uuid);

            TextView tagView = itemView.findViewById(R.id.tmp);
            tempLayout = itemView.findViewById(R.id.ll_temp);
            tempView = itemView.findViewById(R.id.temp);
            humiView = itemView.findViewById(R.id.humi);
            batteryVoltageView = itemView.findViewById(R.id.battery_voltage);
        }

        @SuppressLint("SetTextI18n")
        public void setDataAndUi(MinewBeacon minewBeacon) {

            uuidView.setText("UUID:" + minewBeacon.getUuid());

            tempView.setText(context.getString(R.string.rssi));
            // The byte cast keeps only the low 8 bits, so the comparisons run on a value in
            // -128..127. Example: -70 fails > -60 but passes > -75, which gives icon_rssi5.
            byte rssi = (byte) minewBeacon.getRssi();
            if (rssi > -60) {
                rssiImageView.setImageResource(R.drawable.icon_rssi6);
            } else if (rssi > -75) {
                rssiImageView.setImageResource(R.drawable.icon_rssi5);
            } else if (rssi > -90) {
                rssiImageView.setImageResource(R.drawable.icon_rssi4);
            } else if (rssi > -100) {
                rssiImageView.setImageResource(R.drawable.icon_rssi3);
            } else if (rssi > -110) {
                rssiImageView.setImageResource(R.drawable.icon_rssi2);
            } else {
                rssiImageView.setImageResource(R.drawable.icon_rssi1);
            }

            // The thresholds are strict: a battery of exactly 90 shows ic_battery3, and 10 or less
            // shows ic_battery0.
            if (minewBeacon.getBattery() > 90) {
                batteryImageView.setBackgroundResource(R.drawable.ic_battery4);
            } else if (minewBeacon.getBattery() > 70) {
                batteryImageView.setBackgroundResource(R.drawable.ic_battery3);
            } else if (minewBeacon.getBattery() > 50) {
                batteryImageView.setBackgroundResource(R.drawable.ic_battery2);
            } else if (minewBeacon.getBattery() > 10) {
                batteryImageView.setBackgroundResource(R.drawable.ic_battery1);
            } else {
                batteryImageView.setBackgroundResource(R.drawable.ic_battery0);
            }

            // A voltage of zero or below means none was reported, and GONE collapses the row so it
            // takes no space.
            if (minewBeacon.getBatteryVoltage() > 0) {
                batteryVoltageView.setText(minewBeacon.getBatteryVoltage() + "mv");
                batteryVoltageView.setVisibility(View.VISIBLE);
            } else {
                batteryVoltageView.setText("");
                batteryVoltageView.setVisibility(View.GONE);
            }

            // Only null gets the placeholder; an empty name shows as blank.
            if (minewBeacon.getName() == null) {
                nameView.setText("Unknow Name");
            } else {
                nameView.setText(minewBeacon.getName());
            }

            // Sensor frame version 1: service data starts with E1FF, then A1, then 01 in the next
            // two hex digits. Major, minor and UUID show N/A because this frame carries none of
            // them.
            if (minewBeacon.getServiceData() != null && minewBeacon.getServiceData().startsWith("E1FF") && minewBeacon.getServiceData().substring(4, 6).equals("A1") && Integer.parseInt(minewBeacon.getServiceData().substring(6, 8), 16) == 1) {
                tempLayout.setVisibility(View.VISIBLE);

                byte[] bytes = Tools.hexStringToByte(minewBeacon.getServiceData());
                // Fraction byte over 256, e.g. hex "80" gives 0.5; with whole byte 5 equal to -5,
                // temperature is -4.5: the fraction is added for negative values too.
                float tempFraction = Integer.parseInt(minewBeacon.getServiceData().substring(12, 14), 16) / (float) 256;
                // Index 5 of the decoded bytes is read as a signed Java byte, so the whole degrees
                // fall in -128..127.
                float temperature = bytes[5] + tempFraction;

                // Parsed from two hex digits, humidityWhole is 0..255, so the subtraction branch
                // for humidityWhole < 0 never runs.
                int humidityWhole = Integer.parseInt(minewBeacon.getServiceData().substring(14, 16), 16);
                float humidityFraction = Integer.parseInt(minewBeacon.getServiceData().substring(16, 18), 16) / (float) 256;
                float humidity;
                if (humidityWhole < 0) {
                    humidity = humidityWhole - humidityFraction;
                } else {
                    humidity = humidityWhole + humidityFraction;
                }
                // Formats with the default locale, so 25.25 may appear as 25,25 on some devices.
                String stringTem = String.format("%.2f", temperature);
                String stringHum = String.format("%.2f", humidity);
                tempView.setText("temp:" + stringTem + "℃");
                humiView.setText("humi:" + stringHum + "%");
                majorView.setText("N/A");
                minorView.setText("N/A");
                uuidView.setText("UUID:N/A");

            } else if (minewBeacon.getServiceData() != null && minewBeacon.getServiceData().startsWith("E1FF") && minewBeacon.getServiceData().substring(4, 6).equals("A1") && Integer.parseInt(minewBeacon.getServiceData().substring(6, 8), 16) == 0) {
                tempLayout.setVisibility(View.VISIBLE);
                String serviceData = minewBeacon.getServiceData();
                if (serviceData.length() == 34) {

                    byte[] temperatureBytes = Tools.hexStringToByte(serviceData.substring(26, 30));
                    // The two bytes go first in a four-byte array padded with zeros before
                    // Tools.byteArrayToInt. The result is in tenths, so 253 shows as 25.30.
                    int temperatureTenths = Tools.byteArrayToInt(new byte[]{temperatureBytes[0], temperatureBytes[1], 0, 0}, 0);

                    byte[] humidityBytes = Tools.hexStringToByte(serviceData.substring(30, 34));
                    int humidityTenths = Tools.byteArrayToInt(new byte[]{humidityBytes[0], humidityBytes[1], 0, 0}, 0);

                    String stringTem = String.format("%.2f", temperatureTenths / (float) 10);
                    String stringHum = String.format("%.2f", humidityTenths / (float) 10);
                    tempView.setText("temp:" + stringTem + "℃");
                    humiView.setText("humi:" + stringHum + "%");
                    // Major is read from hex characters 18..21 and minor from 22..25, each as an
                    // unsigned 16-bit value; for example 0064 shows 100.
                    majorView.setText(Integer.parseInt(serviceData.substring(18, 22), 16) + "");
                    minorView.setText(Integer.parseInt(serviceData.substring(22, 26), 16) + "");
                }
            } else {
                // Plain beacons hide the sensor area and show the advertised major and minor.
                tempLayout.setVisibility(View.GONE);
                majorView.setText(minewBeacon.getMajor() + "");
                minorView.setText(minewBeacon.getMinor() + "");
            }

            addressView.setText(context.getString(R.string.mac) + minewBeacon.getMacAddress());
            distanceView.setText(minewBeacon.getDistance() + "m");

            // With null or empty service data the row reads NO, whatever isConnectable returns.
            connView.setText(TextUtils.isEmpty(minewBeacon.getServiceData()) ? "NO" : (minewBeacon.isConnectable() ? "YES" : "NO"));
        }
    }


    /**
     * Keeps a beacon when its lowercase name, or its lowercase MAC with colons removed, contains
     * the query.
     */
    class NameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A new result list each run; publishResults hands it to beacons, so a later filter
            // run leaves the list currently on screen alone.
            filteredBeacons = new ArrayList<>();
            FilterResults results = new FilterResults();
            // Colons are stripped from the query as they are from the MAC, so both ac:23 and ac23
            // match a MAC starting AC:23.
            String query = constraint.toString().toLowerCase().replace(":", "");


            // Runs on Filter's worker thread and reads scannedBeacons as the last getFilter call
            // left it.
            int count = scannedBeacons.size();

            for (int i = 0; i < count; i++) {
                MinewBeacon beacon = scannedBeacons.get(i);
                // Beacons without a MAC are skipped, even when the name would match.
                if (beacon.getMacAddress() == null) {
                    continue;
                }

                String name;
                if (!TextUtils.isEmpty(beacon.getName()))
                    name = beacon.getName().toLowerCase();
                else name = "";
                String mac = (beacon.getMacAddress().toLowerCase()).replace(":", "");

                // An empty query matches every beacon that has a name or a MAC, because
                // contains("") is true.
                if ((!TextUtils.isEmpty(name) && name.contains(query)) || (!TextUtils.isEmpty(mac) && mac.contains(query))
                ) {
                    filteredBeacons.add(beacon);
                }
            }
            results.values = filteredBeacons;
            LogUtils.e(filteredBeacons.size() + "size");

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResult) {
            // Runs on the main thread; the filtered list becomes the displayed list by reference.
            beacons = (List<MinewBeacon>) filterResult.values;
            notifyDataSetChanged();
        }
    }

}
