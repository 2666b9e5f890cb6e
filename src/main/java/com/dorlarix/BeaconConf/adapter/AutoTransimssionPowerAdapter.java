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
	 * Index of the selected row; 0 at start, so the first power level is marked until setPosition
	 * is called.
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
	public View getView(int arg0, View arg1, ViewGroup parent) {
		ViewGroup vg=null;
		if (arg1!=null) {
			vg=(ViewGroup) arg1;
		}else{
			vg=(ViewGroup) inflater.inflate(R.layout.autotransimssionpower_item, null);
		}
		
		
		((TextView)vg.findViewById(R.id.mitextview)).setText(context.getString(R.string.fugai)+powers.get(arg0).getMeters()+context.getString(R.string.mi));
		((TextView)vg.findViewById(R.id.uuidtextview)).setText(context.getString(R.string.power)+powers.get(arg0).getText()+"dBm,");
		((TextView)vg.findViewById(R.id.uuidtextviewtype)).setText(arg0==0?context.getString(R.string.zuidi)+context.getString(R.string.dang):Integer.parseInt(powers.get(arg0).getValue()) +""+context.getString(R.string.dang));
		ImageView imageSelect=(ImageView) vg.findViewById(R.id.uuidselectimage);
		View dvidline=(View) vg.findViewById(R.id.dvidline);
		if (position==arg0) {
			imageSelect.setVisibility(View.VISIBLE);
		}else{
			imageSelect.setVisibility(View.INVISIBLE);
		}
		// The divider is hidden on the last row only.
		if (arg0==powers.size()-1) {
			dvidline.setVisibility(View.INVISIBLE);
		}else{
			dvidline.setVisibility(View.VISIBLE);
		}
		return vg;
	}

	public void setPosition(int i) {
		this.position=i;
		notifyDataSetChanged();
	}
}
