/*
 * Backs a list view of label and value pairs taken from two parallel lists by index, one row per
 * label.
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

public class DetilAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<String> names;
    List<String> values;

    public DetilAdapter(Context context, List<String> names, List<String> values) {
        this.inflater = LayoutInflater.from(context);
        this.names = names;
        this.values = values;
    }

    @Override
    public int getCount() {
        // The label list sets the row count; values may be shorter.
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup view;
        if (convertView == null) {
            view = (ViewGroup) inflater.inflate(R.layout.detil_item, null);
        } else {
            view = (ViewGroup) convertView;
        }
        TextView textView = view.findViewById(R.id.item_name);
        textView.setText(names.get(position));
        TextView value = view.findViewById(R.id.item_value);
        // With 3 names and 2 values, the third row shows an empty value instead of throwing.
        value.setText(position < values.size() ? values.get(position) : "");
        return view;
    }

}
