/*
 * Filters the full schedule down to the slots of the selected day. setSelected and updateItems
 * both rebuild dayItems from items, and binding and the item count read only dayItems, so every
 * adapter position refers to the filtered list.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The schedule's slots of the selected day, as "start – end" rows.
 */
public class SchedulerAdapter extends RecyclerView.Adapter<SchedulerAdapter.ViewHolder> {

    public interface OnClick {
        void onClickListener(int position, SchedulerItem item);
    }

    private final OnClick listener;
    private List<SchedulerItem> items;
    /**
     * The filtered list the RecyclerView shows; it is cleared and refilled on each selection or
     * update.
     */
    private final List<SchedulerItem> dayItems = new ArrayList<>();
    /**
     * Starts at 0, so until setSelected is called only items whose days contain 0 are shown.
     */
    private int selectedDay;

    public SchedulerAdapter(OnClick listener, List<SchedulerItem> items) {
        this.listener = listener;
        this.items = items;
    }

    /**
     * Shows the slots of the day, 1 = Monday ... 7 = Sunday.
     */
    public void setSelected(int day) {
        selectedDay = day;
        updateItems(items);
    }

    public void updateItems(List<SchedulerItem> items) {
        this.items = items;
        dayItems.clear();
        for (SchedulerItem item : items) {
            // An item listed on several days appears in the list of each of those days.
            if (item.getDays().contains(selectedDay)) dayItems.add(item);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SchedulerItem item = dayItems.get(position);
        // Start and end are minutes from midnight, split into hours and minutes; for example, 570
        // and 1080 give "09:30 – 18:00".
        holder.time.setText(String.format(Locale.getDefault(), "%02d:%02d – %02d:%02d",
                item.getStartTime() / 60, item.getStartTime() % 60, item.getEndTime() / 60, item.getEndTime() % 60));
        // The position is read at tap time within the filtered list, while the item is the one
        // captured when the row was bound.
        holder.itemView.setOnClickListener(v -> listener.onClickListener(holder.getBindingAdapterPosition(), item));
    }

    @Override
    public int getItemCount() {
        return dayItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(android.R.id.text1);
        }
    }
}
