/*
 * Backs a list view of broadcasting interval choices, showing each item's text with a check mark
 * on the one row chosen through setPosition and no divider under the last row.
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
import com.dorlarix.BeaconConf.data.BroadCastingInterval;

import java.util.List;

public class BroadCastingIntervalAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<BroadCastingInterval> items;
    /**
     * -1 marks no row as chosen, since no position equals it.
     */
    private int selectedPosition = -1;

    public BroadCastingIntervalAdapter(Context context, List<BroadCastingInterval> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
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
        ViewGroup view;
        // A recycled row is reused as is, so every view state set below is set on both branches.
        if (convertView == null) {
            view = (ViewGroup) inflater.inflate(R.layout.broadcastinginterval_item, null);
        } else {
            view = (ViewGroup) convertView;
        }
        TextView intervalText = view.findViewById(R.id.uuidtextview);
        intervalText.setText(items.get(position).getText());
        ImageView selectImage = view.findViewById(R.id.uuidselectimage);
        View divView = view.findViewById(R.id.dvidline);
        if (selectedPosition == position) {
            selectImage.setVisibility(View.VISIBLE);
        } else {
            selectImage.setVisibility(View.INVISIBLE);
        }
        // Hides the divider only on the last row; with 4 items that is position 3.
        if (position == items.size() - 1) {
            divView.setVisibility(View.INVISIBLE);
        } else {
            divView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Any position is accepted; one outside the list simply leaves no row checked.
     */
    public void setPosition(int position) {

        selectedPosition = position;
        notifyDataSetChanged();
    }
}
