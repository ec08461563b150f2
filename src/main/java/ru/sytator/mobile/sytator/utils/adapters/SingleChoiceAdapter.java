/*
 * Holds fixed labels and the checked index; selectItem moves the check and redraws every row. A
 * tap first checks its own row and then tells the listener, so the check has already moved when
 * the listener runs. ChangeTimeRulerScaleAdapter and ChangeVideoSpeedAdapter build on it with
 * their own labels.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows of labels, one of them checked (row 0 at first). A tap checks the row and reports its index.
 */
public class SingleChoiceAdapter extends RecyclerView.Adapter<SingleChoiceAdapter.ViewHolder> {

    private final String[] labels;
    private final OnChoiceListener listener;
    private int selectedIndex = 0;

    public interface OnChoiceListener {
        void onClick(int index);
    }

    /**
     * Package-private, so only code in this package creates one directly.
     */
    SingleChoiceAdapter(String[] labels, OnChoiceListener listener) {
        this.labels = labels;
        this.listener = listener;
    }

    public void selectItem(int index) {
        // There is no range check: an index outside the labels leaves no row checked.
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.text.setText(labels[position]);
        holder.text.setChecked(position == selectedIndex);
        holder.itemView.setOnClickListener(v -> {
            // Read at tap time rather than bind time, so the row's current position is used.
            int index = holder.getBindingAdapterPosition();
            selectItem(index);
            listener.onClick(index);
        });
    }

    @Override
    public int getItemCount() {
        return labels.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView text;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // In simple_list_item_single_choice, text1 is a CheckedTextView, which draws the check
            // mark.
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
