/*
 * Lists transmission power levels, one row each, showing coverage in meters, the power in dBm and
 * a level label. Row 0 is labeled as the lowest level, and every other row shows its value parsed
 * as an integer. One selected row, chosen through setPosition, shows a check image, and the
 * divider is hidden under the last row. Views are recycled without a holder, so the children are
 * looked up again on every bind.
 */
package com.dorlarix.BeaconConf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldelio.multibeacon.R;
import com.dorlarix.BeaconConf.data.TransimssionPower;

import java.util.List;

public class AutoTransimssionPowerAdapter extends BaseAdapter {
	/**
	 * Index of the selected row; 0 marks the first row until setPosition changes it.
	 */
	private int position=0;
	LayoutInflater inflater;
	Context context;
	List<TransimssionPower> powers;
	public AutoTransimssionPowerAdapter(Context context, List<TransimssionPower> powers)
	{
		this.context=context;
		inflater=LayoutInflater.from(context);
		this.powers=powers;
	}

	@Override
	public int getCount() {
		return powers.size();
	}

	@Override
	public Object getItem(int position) {
		return powers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int rowPosition, View convertView, ViewGroup parent) {
		ViewGroup vg=null;
		if (convertView!=null) {
			vg=(ViewGroup) convertView;
		}else{
			// A value on any row past the first that is not a decimal integer makes
			// Integer.parseInt throw while the row is built.
			vg=(ViewGroup) inflater.inflate(R.layout.autotransimssionpower_item, null);
		}
		
		
		((TextView)vg.findViewById(R.id.mitextview)).setText(context.getString(R.string.fugai)+powers.get(rowPosition).getMeters()+context.getString(R.string.mi));
		((TextView)vg.findViewById(R.id.uuidtextview)).setText(context.getString(R.string.power)+powers.get(rowPosition).getText()+"dBm,");
		((TextView)vg.findViewById(R.id.uuidtextviewtype)).setText(rowPosition==0?context.getString(R.string.zuidi)+context.getString(R.string.dang):Integer.parseInt(powers.get(rowPosition).getValue()) +""+context.getString(R.string.dang));
		ImageView imageSelect=(ImageView) vg.findViewById(R.id.uuidselectimage);
		View dvidline=vg.findViewById(R.id.dvidline);
		// Both branches set visibility because a recycled row may carry the marker from a
		// different row.
		if (position==rowPosition) {
			imageSelect.setVisibility(View.VISIBLE);
		}else{
			imageSelect.setVisibility(View.INVISIBLE);
		}
		// Only the last row hides its divider, e.g. with 5 powers, row 4.
		if (rowPosition==powers.size()-1) {
			dvidline.setVisibility(View.INVISIBLE);
		}else{
			dvidline.setVisibility(View.VISIBLE);
		}
		return vg;
	}

	/**
	 * Stores the selected row and redraws, so the marker moves to it.
	 */
	public void setPosition(int position) {
		this.position=position;
		notifyDataSetChanged();
	}
}
