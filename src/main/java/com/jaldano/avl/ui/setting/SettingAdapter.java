/*
 * Turns a list of SettingItem into rows of three layouts and reports row taps by position.
 * getItemViewType maps an item's type to a view type, onCreateViewHolder inflates the matching
 * layout and makes the adapter the row's click listener, and onBindViewHolder fills the holder's
 * views and stores the position in the row's tag. onClick reads that tag and passes it to the
 * registered OnItemClickListener. The items list belongs to the caller, which changes it and then
 * notifies the adapter.
 */
package com.jaldano.avl.ui.setting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaldano.avl.R;
import com.jaldano.avl.common.data.SettingItem;

import java.util.List;

public class SettingAdapter extends RecyclerView.Adapter implements View.OnClickListener{

    private final LayoutInflater inflater;
    /**
     * Held by reference, not copied, so changes made by the owner show after a notify call.
     */
    private final List<SettingItem> items;
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public SettingAdapter(Context context, List<SettingItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Types 0 and 1 map to themselves and any other value falls to 2; for example type 7 gets
        // the single-line title layout.
        return items.get(position).getType() == 0 ? 0 : (items.get(position).getType() == 1 ? 1 : 2);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingItem item = items.get(position);

        // Each holder shows only the fields its layout has: the switch row also shows isChecked,
        // and the title row shows only the title.
        if (holder instanceof SwitchViewHolder) {
            ((SwitchViewHolder) holder).titleView.setText(item.getTitle());
            ((SwitchViewHolder) holder).summaryView.setText(item.getSummary());
            ((SwitchViewHolder) holder).switchView.setChecked(item.isChecked());
        } else if (holder instanceof SummaryViewHolder) {
            ((SummaryViewHolder) holder).titleView.setText(item.getTitle());
            ((SummaryViewHolder) holder).summaryView.setText(item.getSummary());
        } else if (holder instanceof TitleViewHolder) {
            ((TitleViewHolder) holder).titleView.setText(item.getTitle());
        }

        // Rewritten on every bind so a recycled row reports its current position when tapped.
        holder.itemView.setTag(position);
    }

    @Override
    public void onClick(View view) {
        // With no listener set, taps are ignored.
        if (listener != null) {
            listener.onItemClick((Integer) view.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns only 0, 1 or 2, so one of the branches below always assigns a
        // holder.
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.settings_item_switch, parent, false);
            view.setOnClickListener(this);
            holder = new SwitchViewHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.settings_item_arrow, parent, false);
            view.setOnClickListener(this);
            holder = new SummaryViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.settings_item_singleline, parent, false);
            view.setOnClickListener(this);
            holder = new TitleViewHolder(view);
        }
        return holder;
    }

    /**
     * Row with title, summary and a CheckBox that mirrors the item's checked flag.
     */
    private class SwitchViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView summaryView;
        private final CheckBox switchView;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            summaryView = (TextView) itemView.findViewById(R.id.item_summary);
            switchView = (CheckBox) itemView.findViewById(R.id.item_switch);
        }
    }

    /**
     * Row with title and summary, inflated from settings_item_arrow.
     */
    private class SummaryViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView summaryView;

        public SummaryViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            summaryView = (TextView) itemView.findViewById(R.id.item_summary);
        }
    }

    /**
     * Single-line row showing only the title.
     */
    private class TitleViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
        }
    }

    /**
     * Receives the adapter position of a tapped row, taken from the row's tag.
     */
    public interface OnItemClickListener {

        void onItemClick(int position);
    }

}
