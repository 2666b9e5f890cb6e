/*
 * Shows label and value rows in a RecyclerView from a list of TextDataModel, with an arrow on
 * every row whose type is not 0, 13, -1 or 8. Rows come either straight from setList or from
 * setData, which pairs the labels given earlier to setListname with values index by index. Taps
 * and long presses are handed to the listener with the row's current layout position.
 */
package com.dorlarix.BeaconConf.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldelio.multibeacon.R;
import com.veldelio.multibeacon.views.TextDataModel;

import java.util.ArrayList;
import java.util.List;

public class DetilListAdapter extends RecyclerView.Adapter<DetilListAdapter.MyViewHolder> {
    private List<TextDataModel> details = new ArrayList<>();
    private OnItemClickLitener itemClickListener;
    private List<String> listNames = new ArrayList<>();

    @Override
    public int getItemCount() {
        if (details != null)
            return details.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.setDataAndUi(position);
        // Type 1, as produced by setData, shows the arrow. Types 0, 13, -1 and 8 hide it with
        // GONE, so the row keeps no space for it.
        holder.setArrows(details.get(position).getType() == 0 || details.get(position).getType() == 13 || details.get(position).getType() == -1 || details.get(position).getType() == 8 ? false : true);
        // Listeners are attached only while binding, so a listener set after rows are bound
        // reaches them only when they are bound again.
        if (itemClickListener != null) {

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    itemClickListener.onItemClick(holder.itemView, pos);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    itemClickListener.onItemLongClick(holder.itemView, pos);
                    // Returning false leaves the long press unconsumed, so the view may also
                    // deliver a normal click on release.
                    return false;
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = View.inflate(viewGroup.getContext(), R.layout.detil_item, null);
        return new MyViewHolder(view);
    }

    /**
     * The given list is kept, not copied, and getItemCount returns 0 while it is null.
     */
    public void setList(List<TextDataModel> list) {
        this.details = list;
        notifyDataSetChanged();
    }


    /**
     * The row labels that setData pairs with its values, index for index.
     */
    public void setListname(List<String> names) {
        this.listNames = names;
    }

    /**
     * Lists the rows marked visible, each a label of setListname with its value (type 1: with an
     * arrow).
     */
    public void setData(List<String> values, List<Boolean> visible) {
        List<TextDataModel> rows = new ArrayList<>();
        // visible and the label list must be at least as long as values: values ["a", "b"] with
        // visible [true, false] gives one row, labelled listNames.get(0).
        for (int i = 0; i < values.size(); i++) {
            if (visible.get(i)) rows.add(new TextDataModel(listNames.get(i), values.get(i), 1));
        }
        setList(rows);
    }

    public void setOnItemClickLitener(OnItemClickLitener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final TextView valueText;
        private final ImageView arrowImage;


        public MyViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.item_name);
            valueText = itemView.findViewById(R.id.item_value);
            arrowImage = itemView.findViewById(R.id.imageView);
        }

        public void setArrows(boolean isShowArrows) {
            arrowImage.setVisibility(isShowArrows ? View.VISIBLE : View.GONE);
        }

        public void setDataAndUi(int position) {
            nameText.setText(details.get(position).getText());
            valueText.setText(details.get(position).getData());

        }

    }
}
