package ru.sytator.mobile.sytator.utils.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * Rows of R.array.playback_speeds_strings; row 0 is the normal speed. A tap checks the row and
 * reports its index, which also indexes R.array.playback_speeds.
 */
public class ChangeVideoSpeedAdapter extends RecyclerView.Adapter<ChangeVideoSpeedAdapter.ViewHolder> {

    private final String[] speeds = SYTATORApplication.getAppContext().getResources().getStringArray(R.array.playback_speeds_strings);
    private final ChangeSpeedListener listener;
    private int selectedIndex = 0;

    public interface ChangeSpeedListener {
        void onClick(int index);
    }

    public ChangeVideoSpeedAdapter(ChangeSpeedListener listener) {
        this.listener = listener;
    }

    public void setDefaultSelectItem() {
        selectItem(0);
    }

    private void selectItem(int index) {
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
        holder.text.setText(speeds[position]);
        holder.text.setChecked(position == selectedIndex);
        holder.itemView.setOnClickListener(v -> {
            int index = holder.getBindingAdapterPosition();
            selectItem(index);
            listener.onClick(index);
        });
    }

    @Override
    public int getItemCount() {
        return speeds.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView text;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
