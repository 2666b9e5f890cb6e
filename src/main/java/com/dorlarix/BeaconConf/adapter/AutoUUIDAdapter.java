/*
 * Lists strings of the form "value;type", showing the part before the first ';' as the main text
 * and the part after it, followed by ':', as a label. For example "abc;Type" shows "abc" and
 * "Type:". An item with no ';' makes split(";")[1] throw ArrayIndexOutOfBoundsException. hideType
 * hides the label on every row, and the divider is hidden under the last row.
 */
package com.dorlarix.BeaconConf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldelio.multibeacon.R;

import java.util.List;

public class AutoUUIDAdapter extends BaseAdapter {
	LayoutInflater inflater;
	List<String> items;
	/**
	 * Set only in the constructor, so all rows agree; the label is made GONE here but never set
	 * visible again.
	 */
	boolean hideType=false;
	public AutoUUIDAdapter(Context context, List<String> items, boolean hideType)
	{
		inflater=LayoutInflater.from(context);
		this.items=items;
		this.hideType=hideType;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup vg=null;
		if (convertView!=null) {
			vg=(ViewGroup) convertView;
		}else{
			vg=(ViewGroup) inflater.inflate(R.layout.autouuid_item, null);
		}

		((TextView)vg.findViewById(R.id.uuidtextview)).setText(items.get(position).split(";")[0]);
		TextView type=(TextView) vg.findViewById(R.id.uuidtextviewtype);
		if (hideType) {
			type.setVisibility(View.GONE);
		}
		// The label text is set even when the label is hidden.
		type.setText(items.get(position).split(";")[1]+":");
		View dvidline=vg.findViewById(R.id.dvidline);
		// Recycled rows need both branches so an old last row regains its divider.
		if (position==items.size()-1) {
			dvidline.setVisibility(View.INVISIBLE);
		}else{
			dvidline.setVisibility(View.VISIBLE);
		}
		return vg;
	}

	/**
	 * The position is not stored; this only redraws the list.
	 */
	public void setPosition(int position) {
		notifyDataSetChanged();
	}
}
