/*
 * Shows seven fixed weekday cells built in code. The selected index is the only state: setSelected
 * changes it and rebinds every cell. A tap only reports the cell's position to the listener and
 * does not change the selection, so the caller has to call setSelected to move the highlight.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.sytator.mobile.sytator.R;

/**
 * Seven weekday cells, Monday first; the selected one is highlighted.
 */
public class DayOfWeekAdapter extends RecyclerView.Adapter<DayOfWeekAdapter.ViewHolder> {

    public interface OnClick {
        void onClickListener(int position);
    }

    private final OnClick listener;
    /**
     * Starts at 0, Monday, until setSelected is called; a value outside 0..6 highlights no cell.
     */
    private int selected;

    public DayOfWeekAdapter(OnClick listener) {
        this.listener = listener;
    }

    /**
     * 0 = Monday ... 6 = Sunday.
     */
    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public int getCurrentDay() {
        return selected;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView day = new TextView(parent.getContext());
        day.setGravity(Gravity.CENTER);
        day.setPadding(0, 24, 0, 24);
        return new ViewHolder(day);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TextView day = (TextView) holder.itemView;
        // The label is looked up by position in scheduler_week_days, so that array needs at least
        // seven entries in Monday-first order.
        day.setText(day.getResources().getStringArray(R.array.scheduler_week_days)[position]);
        boolean isSelected = position == selected;
        day.setBackgroundColor(ContextCompat.getColor(day.getContext(), isSelected ? R.color.glaz_dark_blue : R.color.white));
        day.setTextColor(ContextCompat.getColor(day.getContext(), isSelected ? R.color.white : R.color.black));
        // The position is read when the tap happens rather than captured at bind time, so it stays
        // correct after the list rebinds.
        day.setOnClickListener(v -> listener.onClickListener(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return 7;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(TextView itemView) {
            super(itemView);
        }
    }
}
