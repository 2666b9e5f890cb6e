/*
 * Shows scanned MinewBeacon rows in a RecyclerView and lets the user pick up to 20 of them. Each
 * pick is recorded in connectMap as the MAC address mapped to the list index the row had when
 * picked. setData replaces the rows and filters them by the RSSI threshold and the text filter
 * when either differs from its default, so setRssiValue and setCurTextfilter must come before the
 * setData call they should affect. setItem, selectAll and clearSelected change connectMap and
 * redraw; each bound row reads connectMap for its check icon and the beacon's config state for a
 * success or fail label. getConnectData turns connectMap back into beacons ordered by stored
 * index.
 */
package com.dorlarix.BeaconConf.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.melrelix.beaconset.MinewBeacon;
import com.veldelio.multibeacon.R;
import com.veldelio.multibeacon.listeners.MapCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BatchSetAdapter extends RecyclerView.Adapter<BatchSetAdapter.MyViewHolder> {
    private final Context context;
    /**
     * How many rows the last selectAll put into connectMap: the row count capped at 20.
     */
    private int selectedCount;

    /**
     * MinewBeacon's collection
     **/
    private List<MinewBeacon> beacons = new ArrayList<>();
    /**
     * Scratch map for filtered rows, keyed by MAC. A second beacon with the same MAC replaces the
     * first, and the rows come out in hash order rather than scan order.
     */
    private HashMap<String, MinewBeacon> filteredBeacons = new HashMap<>();
    /**
     * -100 together with an empty textFilter is the no-filter case in setData; otherwise rows need
     * an RSSI of at least this value.
     */
    private int rssiThreshold = -100;
    private String textFilter = "";
    /**
     * save the select items
     **/
    private HashMap<String, Integer> connectMap = new HashMap<>();

    private BatchSetAdapter.OnItemClickLitener itemClickListener;
    /**
     * Set true by selectAll and false by clearSelected; setItem leaves it unchanged, and it is
     * only passed on to the click listener.
     */
    private Boolean allSelected = false;

    public BatchSetAdapter(Context context) {
        this.context = context;
    }

    /**
     * Walks every key and keeps the last one whose value equals the given one, so with {"AA"=0,
     * "BB"=0} and value 0 the result is whichever of the two the map iterates last; null when
     * nothing matches.
     */
    public static String getKey(HashMap<String, Integer> map, Integer value) {
        String key = null;
        for (String candidate : map.keySet()) {
            if (map.get(candidate).equals(value)) {
                key = candidate;
            }
        }
        return key;
    }

    /**
     * Empties both lists without notifying the view. In the unfiltered case beacons is the very
     * list passed to setData, so the caller's list is emptied as well.
     */
    public void clear() {
        if (beacons != null) {
            beacons.clear();
            filteredBeacons.clear();
        }
    }

    /**
     * cancel all selected beacons
     */
    public void clearSelected(MapCallback callback) {
        // The callback receives the field itself, now empty, not a copy.
        connectMap.clear();
        allSelected = false;
        callback.onResult(connectMap);
        notifyDataSetChanged();
    }

    /**
     * get all selected beacons
     *
     * @return selected beacons
     */
    public List<MinewBeacon> getConnectData() {
        // Shadows the field of the same name; only this new list is returned.
        List<MinewBeacon> beacons = new ArrayList<>();
        Collection<Integer> positionValues = connectMap.values();
        List<Integer> positions = new ArrayList<>();
        Iterator iterator = positionValues.iterator();
        while (iterator.hasNext()) {
            positions.add((int) iterator.next());
        }
        // Sorting orders the output by stored index: {"AA"=3, "BB"=1} gives positions [1, 3] and
        // so BB before AA.
        Collections.sort(positions);
        HashMap<String, Integer> unmatched = new HashMap<>(connectMap);
        for (int j = 0; j < positions.size(); j++) {
            int position = positions.get(j);
            // Looks the MAC up again by position among those not yet returned, so two MACs stored
            // with the same position are both returned.
            String mac = BatchSetAdapter.getKey(unmatched, position);
            unmatched.remove(mac);
            // Each returned beacon is a new object carrying only the MAC and the selected flag,
            // not the scanned beacon's other data.
            MinewBeacon minewBeacon = new MinewBeacon();
            minewBeacon.setMacAddress(mac);
            minewBeacon.setSelect(true);
            beacons.add(minewBeacon);
        }
        return beacons;
    }

    public HashMap<String, Integer> getConnectMap() {
        return connectMap;
    }

    /**
     * get all beacons data includes set data
     *
     * @return beacon lists
     */
    public List<MinewBeacon> getData() {
        return beacons;
    }

    @Override
    public int getItemCount() {

        if (beacons != null)
            return beacons.size();
        else
            return 0;

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        MinewBeacon beacon = beacons.get(position);
        holder.setDataAndUi(beacon);
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured at bind time, so it matches the
                // row's current place after inserts or removals.
                int pos = holder.getLayoutPosition();
                // Toggling first means the listener already sees the updated connectMap;
                // setOnItemClickLitener must have been called before any row is clicked.
                setItem(pos);
                MinewBeacon minewBeacon = beacons.get(pos);
                itemClickListener.onItemClick(minewBeacon, pos, allSelected);
            }
        });

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = View.inflate(viewGroup.getContext(), R.layout.item_batchset, null);
        return new BatchSetAdapter.MyViewHolder(view);
    }

    /**
     * select all beacons
     */
    public void selectAll(MapCallback callback) {
        connectMap.clear();
        // Matches the 20-item limit in setItem: with 35 rows, indexes 0 to 19 are stored.
        selectedCount = beacons.size() < 20 ? beacons.size() : 20;
        for (int i = 0; i < selectedCount; i++) {
            MinewBeacon minewBeacon = beacons.get(i);
            connectMap.put(minewBeacon.getMacAddress(), i);
        }
        allSelected = true;
        callback.onResult(connectMap);
        notifyDataSetChanged();
    }

    public void setCurTextfilter(String text) {
        textFilter = text;
    }

    public void setData(List<MinewBeacon> beacons) {
        // Without any filter the given list is used as is, shared with the caller.
        if (rssiThreshold == -100 && TextUtils.isEmpty(textFilter)) {
            this.beacons = beacons;
        } else {
            filteredBeacons.clear();
            for (int i = 0; i < beacons.size(); i++) {
                MinewBeacon beacon = beacons.get(i);
                // A null entry ends the method early: beacons keeps its old rows and no redraw
                // happens, though filteredBeacons has already been emptied.
                if (beacon == null) {
                    return;
                }
                String beaconname = beacon.getName();

                if (TextUtils.isEmpty(textFilter)) {
                    if (beacon.getRssi() >= rssiThreshold) {
                        filteredBeacons.put(beacon.getMacAddress(), beacon);
                    }
                } else {
                    // The text match ignores case and tests the name, when present, or the MAC
                    // with its colons removed. Filter "a1b2" matches MAC "A1:B2:C3:D4:E5:F6",
                    // while "a1:b2" can only match by name.
                    if (beacon.getRssi() >= rssiThreshold && ((!TextUtils.isEmpty(beaconname) && beaconname.toLowerCase().contains(textFilter.toLowerCase())) || beacon.getMacAddress().toLowerCase().replaceAll(":", "").contains(textFilter.toLowerCase()))) {
                        filteredBeacons.put(beacon.getMacAddress(), beacon);
                    }
                }
            }

            Collection<MinewBeacon> filterSet = filteredBeacons.values();
            this.beacons = new ArrayList<>(filterSet);
        }
        notifyDataSetChanged();

    }

    /**
     * Toggles the row's MAC in connectMap, storing the index it has now. When 20 are already
     * selected a toast is shown and the method returns without adding or redrawing.
     */
    public void setItem(int position) {

        String mac = beacons.get(position).getMacAddress();
        if (connectMap.containsKey(mac)) {
            connectMap.remove(mac);
        } else {
            if (connectMap.size() == 20) {
                Toast.makeText(context, context.getString(R.string.max_config), Toast.LENGTH_SHORT).show();
                return;
            }
            connectMap.put(mac, position);

        }
        notifyDataSetChanged();

    }

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.itemClickListener = onItemClickLitener;
    }

    /**
     * Only stored; it takes effect at the next setData.
     */
    public void setRssiValue(int rssi) {
        rssiThreshold = rssi;
    }

    public interface OnItemClickLitener {
        void onItemClick(MinewBeacon minewBeacon, int pos, Boolean selectedAll);
    }

    /**
     * Inner, not static, so binding can read the adapter's connectMap and context.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final ImageView selectImage;
        private final TextView nameText;
        private final TextView macText;
        private final TextView majorText;
        private final TextView minorText;
        private final TextView uuidText;
        private final View rowView;
        private final TextView configStateText;


        public MyViewHolder(View itemView) {
            super(itemView);
            rowView = itemView.findViewById(R.id.rl_item);
            selectImage = itemView.findViewById(R.id.iv_select);
            configStateText = itemView.findViewById(R.id.tv_config_state);
            nameText = itemView.findViewById(R.id.tv_device_name);
            macText = itemView.findViewById(R.id.tv_mac);
            majorText = itemView.findViewById(R.id.tv_major_value);
            minorText = itemView.findViewById(R.id.tv_minor_value);
            uuidText = itemView.findViewById(R.id.tv_uuid);
        }

        @SuppressLint({"ResourceAsColor", "NewApi"})
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void setDataAndUi(MinewBeacon beacon) {

            nameText.setText(TextUtils.isEmpty(beacon.getName()) ? "Unknow Name" : beacon.getName());
            macText.setText(beacon.getMacAddress());
            majorText.setText(beacon.getMajor());
            minorText.setText(beacon.getMinor());
            uuidText.setText(beacon.getUuid());
            if (connectMap.containsKey(beacon.getMacAddress())) {
                selectImage.setBackgroundResource(R.mipmap.select);
            } else {
                selectImage.setBackgroundResource(R.mipmap.uncheck);
            }
            // Config state 0 hides the label, 1 shows the success text and colors, and 2 the fail
            // ones. Any other value makes the label visible while keeping whatever text and colors
            // the recycled view had.
            int state = beacon.getConfigState();
            if (state == 0) {
                configStateText.setVisibility(View.INVISIBLE);
            } else {
                configStateText.setVisibility(View.VISIBLE);
                if (state == 1) {
                    configStateText.setText(context.getString(R.string.success));
                    configStateText.setBackground(context.getDrawable(R.drawable.success));
                    configStateText.setTextColor(context.getColor(R.color.text_blue));
                } else if (state == 2) {
                    configStateText.setText(context.getString(R.string.fail));
                    configStateText.setTextColor(context.getColor(R.color.text_red));
                    configStateText.setBackground(context.getDrawable(R.drawable.fail));
                }
            }

        }

    }
}
