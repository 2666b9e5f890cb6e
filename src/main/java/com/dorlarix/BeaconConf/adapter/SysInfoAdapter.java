/*
 * Lists title and value pairs as rows, taking row i's text from index i of two parallel lists. The
 * row count follows titles, so values needs at least as many entries. Rows reuse recycled views,
 * and the divider under the last row is hidden.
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

public class SysInfoAdapter extends BaseAdapter {

    List<String> titles, values;
    LayoutInflater inflater;

    public SysInfoAdapter(Context context, List<String> titles, List<String> values) {
        inflater = LayoutInflater.from(context);

        this.titles = titles;
        this.values = values;

    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns only the title; the value is reached through the values list.
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup layout;

        // A recycled row gets new text instead of being inflated again.
        if (convertView != null) {
            layout = (ViewGroup) convertView;
        } else {
            layout = (ViewGroup) inflater.inflate(R.layout.sysinfo_item, null);
        }

        TextView titleText = (TextView) layout.findViewById(R.id.uuidtextview);
        TextView valueText = (TextView) layout.findViewById(R.id.uuidselectimage);
        titleText.setText(titles.get(position));
        valueText.setText(values.get(position));


        View dividLine = layout.findViewById(R.id.dvidline);
        // Hides the divider under the last row; INVISIBLE keeps its space.
        dividLine.setVisibility(position == titles.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        return layout;
    }


    public void setPosition(int position) {

        notifyDataSetChanged();
    }
}
