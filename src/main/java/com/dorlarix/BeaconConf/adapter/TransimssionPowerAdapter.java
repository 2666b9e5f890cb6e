/*
 * Lists transmission power levels as selectable rows, each showing the power in dBm, a coverage
 * radius and a level label. hexData, set through setHex, picks one of two layouts. When it holds
 * text, every row shows a plain label. When it is null or empty, the first row adds a fixed -40
 * dBm nRF 52 line beside its nRF 51 power. A check image marks the row at position, set through
 * setPosition, and both setters redraw the list.
 */
package com.dorlarix.BeaconConf.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldelio.multibeacon.R;
import com.dorlarix.BeaconConf.data.TransimssionPower;

import java.util.List;

public class TransimssionPowerAdapter extends BaseAdapter {

    LayoutInflater inflater;

    /**
     * Index of the checked row. It starts at 0, so the first row is marked until setPosition
     * changes it; getView's parameter shadows it, hence this.position there.
     */
    private int position = 0;
    /**
     * Only whether it is empty is tested, and that picks the label layout.
     */
    String hexData;
    List<TransimssionPower> powers;
    Context context;

    public TransimssionPowerAdapter(Context context, List<TransimssionPower> powers) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.powers = powers;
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

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup layout;

        if (convertView != null) {
            layout = (ViewGroup) convertView;
        } else {
            layout = (ViewGroup) inflater.inflate(R.layout.transimssionpower_item, null);
        }

        TextView powerText = (TextView) layout.findViewById(R.id.mitextview);
        TextView radiusText = (TextView) layout.findViewById(R.id.uuidtextview);
        TextView levelText = (TextView) layout.findViewById(R.id.uuidtextviewtype);
        ImageView uuidselectimage = (ImageView) layout.findViewById(R.id.uuidselectimage);
        View dividLine = layout.findViewById(R.id.dvidline);

        View ll52nrf = layout.findViewById(R.id.ll_52nrf);
        TextView power52nrf = layout.findViewById(R.id.tv_power);
        TextView radius52nrf = layout.findViewById(R.id.tv_radius);

        if (!TextUtils.isEmpty(hexData)) {
            // Row 0 shows the zuidi and dang strings joined; other rows show their index followed
            // by dang, so row 3 shows 3 then dang.
            levelText.setText(position == 0 ? (context.getString(R.string.zuidi) + context.getString(R.string.dang)) : (position + context.getString(R.string.dang)));
            ll52nrf.setVisibility(View.GONE);
            // With no meters value, the radius text is cleared and the trailing comma is left off
            // the power text.
            if (TextUtils.isEmpty(powers.get(position).getMeters())) {
                powerText.setText(context.getString(R.string.power) + powers.get(position).getText() + " dBm  ");
                radiusText.setText("");
            } else {
                powerText.setText(context.getString(R.string.power) + powers.get(position).getText() + " dBm  ,  ");
                // Each # in the fugaistr text is replaced with the meters value.
                radiusText.setText(context.getString(R.string.fugaistr).replaceAll("#", powers.get(position).getMeters() + ""));
            }

        } else {
            // Row 0 shows the nRF 51 power from the data plus a fixed -40 dBm nRF 52 line, and
            // both use the same radius.
            if (position == 0) {
                ll52nrf.setVisibility(View.VISIBLE);
                levelText.setText(context.getString(R.string.zuidi) + context.getString(R.string.dang));
                String radius = context.getString(R.string.fugaistr).replaceAll("#", powers.get(position).getMeters() + "");

                radiusText.setText(radius);
                powerText.setText(context.getString(R.string.power) + powers.get(position).getText() + " dBm(nRF 51)  ,  ");
                power52nrf.setText(context.getString(R.string.power) + "-40 dBm(nRF 52)  ,  ");
                radius52nrf.setText(radius);
            } else {
                ll52nrf.setVisibility(View.GONE);
                // In this mode the label comes from parsing the item's value as a decimal integer,
                // so 05 shows 5; a non-numeric value throws NumberFormatException.
                levelText.setText(Integer.parseInt(powers.get(position).getValue()) + context.getString(R.string.dang));

                powerText.setText(context.getString(R.string.power) + powers.get(position).getText() + " dBm  ,  ");
                radiusText.setText(context.getString(R.string.fugaistr).replaceAll("#", powers.get(position).getMeters() + ""));
            }
        }

        if (this.position == position) {
            uuidselectimage.setVisibility(View.VISIBLE);
        } else {
            uuidselectimage.setVisibility(View.INVISIBLE);
        }
        // The last row hides its divider.
        dividLine.setVisibility(position == powers.size() - 1 ? View.INVISIBLE : View.VISIBLE);

        return layout;
    }

    /**
     * Switches the label layout between the two modes and redraws every row.
     */
    public void setHex(String hex) {
        this.hexData = hex;
        notifyDataSetChanged();
    }


    public void setPosition(int position) {
        this.position = position;
        notifyDataSetChanged();
    }
}
