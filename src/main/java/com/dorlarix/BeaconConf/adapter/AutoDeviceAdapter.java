/*
 * Adapts a list of beacon scan results into checkable rows that show name, MAC, UUID, decimal
 * major and minor, connection flag, temperature or an RSSI label, and a signal-strength icon.
 * Selection lives in checkedKeys as row positions stored as strings. Tapping a row flips its
 * checkbox and adds or removes that key, while setChecked selects every current position or clears
 * them all. getAutoList hands out that same list object, so callers see later changes. Because
 * keys are positions, changing the order or size of devices makes a key refer to whatever device
 * now sits at that position.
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

public class AutoDeviceAdapter extends BaseAdapter {
	LayoutInflater inflater;
	Context context;
	List<BluetoothDeviceAndRssi> devices;
	public AutoDeviceAdapter(Context context, List<BluetoothDeviceAndRssi> devices)
	{
		this.context=context;
		inflater=LayoutInflater.from(context);
		this.devices=devices;
	}
	/**
	 * Checked rows as decimal position strings, e.g. row 3 is "3"; every add is guarded by
	 * contains, so each key appears at most once.
	 */
	List<String> checkedKeys=new ArrayList<>();

	/**
	 * Returns the adapter's own list object, not a copy, so edits by either side are shared.
	 */
	public List<String> getAutoList(){
		return checkedKeys;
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
    /**
     * Caches a row's child views; it is stored as the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder{
		TextView tvadd,tvname,tvmajor,tvminor,tvconn,uuid,tmp;
		ImageView image_rssi;
        CheckBox allchecked;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView!=null) {
            holder= (ViewHolder) convertView.getTag();
		}else{
            holder = new ViewHolder();
			convertView=inflater.inflate(R.layout.auto_device_item, null);
            holder.tvadd= (TextView) convertView.findViewById(R.id.address);
            holder.tvname= (TextView) convertView.findViewById(R.id.name);
            holder.tvmajor= (TextView) convertView.findViewById(R.id.major);
            holder.tvminor= (TextView) convertView.findViewById(R.id.minor);
            holder.tvconn= (TextView) convertView.findViewById(R.id.conn);
            holder.image_rssi= (ImageView) convertView.findViewById(R.id.image_rssi);
			holder.uuid=(TextView) convertView.findViewById(R.id.uuid);
			holder.tmp= (TextView) convertView.findViewById(R.id.tmp);
			holder.allchecked= (CheckBox) convertView.findViewById(R.id.allchecked);
            convertView.setTag(holder);
		}
		BluetoothDeviceAndRssi device=devices.get(position);
		holder.uuid.setText("UUID:"+device.getUUID());
		// The listener is set again on every bind so it captures this row's position; it reads the
		// old checkbox state, flips it, then mirrors the new state into checkedKeys.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                boolean isChecked = holder.allchecked.isChecked();
                holder.allchecked.setChecked(!isChecked);
				if (!isChecked){
                    if (!checkedKeys.contains(position+"")) {
                        checkedKeys.add(position+"");
                    }
				}else{
                    if (checkedKeys.contains(position+"")) {
                        checkedKeys.remove(position+"");
                    }
				}
			}
		});
		// A recycled row may still show another row's checkbox state, so the state is always
		// restored from checkedKeys here.
		if (checkedKeys.contains(position+"")) {
			holder.allchecked.setChecked(true);
		}else{
			holder.allchecked.setChecked(false);
		}
		if (device.isTempVisvityy()) {
			holder.tmp.setText(device.getTemp()+"℃");
		}else{
			holder.tmp.setText(context.getString(R.string.rssi));
		}
		
		// The RSSI is cast to byte, so only its low 8 bits count, read as signed. Thresholds run
		// from strongest to weakest: -55 gives icon_rssi6, -70 gives icon_rssi5, -95 gives
		// icon_rssi3, and -110 or lower falls through to icon_rssi1.
		if ((byte)device.getRssi()>-60) {
			holder.image_rssi.setImageResource(R.drawable.icon_rssi6);
		}else if ((byte)device.getRssi()>-75) {
			holder.image_rssi.setImageResource(R.drawable.icon_rssi5);
		}else if ((byte)device.getRssi()>-90) {
			holder.image_rssi.setImageResource(R.drawable.icon_rssi4);
		}else if ((byte)device.getRssi()>-100) {
			holder.image_rssi.setImageResource(R.drawable.icon_rssi3);
		}else if ((byte)device.getRssi()>-110) {
			holder.image_rssi.setImageResource(R.drawable.icon_rssi2);
		}else{
			holder.image_rssi.setImageResource(R.drawable.icon_rssi1);
		}
        // A device with no name gets fixed placeholder text instead of null.
        if (device.getBluetoothdevice().getName()==null) {
        	holder.tvname.setText("Unknow Name");
		}else{
			holder.tvname.setText(device.getBluetoothdevice().getName());
		}

        holder.tvadd.setText(context.getString(R.string.mac)+device.getBluetoothdevice().getAddress());
        // The major's string form is parsed as hexadecimal and shown in decimal, e.g. "1A" shows
        // 26; a string that is not hex makes Integer.parseInt throw NumberFormatException. The
        // minor below works the same way.
        holder.tvmajor.setText(Integer.parseInt(("" +device.getMajor()),16) +"");
        holder.tvminor.setText(Integer.parseInt(("" + device.getMinor()),16)+"");
        holder.tvconn.setText(device.isCONN()?"YES":"NO");
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * True adds the keys "0" to "n-1" for the current n devices and keeps keys already present;
	 * false empties the list. Either way the list is redrawn.
	 */
	public void setChecked(boolean checked) {
		if (checked) {
			for (int i = 0; i < devices.size(); i++) {
				if (!checkedKeys.contains(i+"")) {
					checkedKeys.add(i+"");
				}
			}
		}else{
			checkedKeys.clear();
		}
		notifyDataSetChanged();
	}
}
