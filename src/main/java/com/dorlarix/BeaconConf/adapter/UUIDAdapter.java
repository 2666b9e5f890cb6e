/*
 * Shows selectable rows built from strings of the form text;type. The part before the first
 * semicolon goes on the top line and the part after it on the second. A check image marks the row
 * at position, which setPosition updates before redrawing.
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

import java.util.List;

public class UUIDAdapter extends BaseAdapter {


    /**
     * -1 means no row is checked until setPosition is called.
     */
    private int position = -1;
    List<String> items;
    LayoutInflater inflater;

    public UUIDAdapter(Context context, List<String> uuidList) {
        inflater = LayoutInflater.from(context);
        this.items = uuidList;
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
        ViewGroup layout;

        if (convertView != null) {
            layout = (ViewGroup) convertView;
        } else {
            layout = (ViewGroup) inflater.inflate(R.layout.uuid_item, null);
        }

        TextView uuidtextView = (TextView) layout.findViewById(R.id.uuidtextview);
        TextView typeText = (TextView) layout.findViewById(R.id.uuidtextviewtype);
        // Each item needs a ';' followed by non-empty text. split drops trailing empty strings, so
        // "abc;" gives one element and index 1 throws. With extra semicolons, as in a;b;c, only b
        // is shown as the type.
        uuidtextView.setText(items.get(position).split(";")[0]);
        typeText.setText(items.get(position).split(";")[1]);

        ImageView uuidselectimage = (ImageView) layout.findViewById(R.id.uuidselectimage);
        View dividLine = layout.findViewById(R.id.dvidline);
        if (this.position == position) {
            uuidselectimage.setVisibility(View.VISIBLE);
        } else {
            uuidselectimage.setVisibility(View.INVISIBLE);
        }
        // The last row hides its divider, and INVISIBLE keeps its space.
        dividLine.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        return layout;
    }


    public void setPosition(int position) {
        this.position = position;
        notifyDataSetChanged();
    }
}
