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
 * Rows of R.array.scale_resolutions (seconds between two ruler labels), shown in minutes. A tap
 * checks the row and reports its index.
 */
public class ChangeTimeRulerScaleAdapter extends RecyclerView.Adapter<ChangeTimeRulerScaleAdapter.ViewHolder> {

    private final int[] scales = SYTATORApplication.getAppContext().getResources().getIntArray(R.array.scale_resolutions);
    private final ScaleResolutionListener listener;
    private int selectedIndex = 0;

    public interface ScaleResolutionListener {
        void onClick(int index);
    }

    public ChangeTimeRulerScaleAdapter(ScaleResolutionListener listener) {
        this.listener = listener;
    }

    public void selectItem(int index) {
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
        holder.text.setText(holder.itemView.getContext().getString(R.string.time_ruler_scale_minutes, scales[position] / 60));
        holder.text.setChecked(position == selectedIndex);
        holder.itemView.setOnClickListener(v -> {
            int index = holder.getBindingAdapterPosition();
            selectItem(index);
            listener.onClick(index);
        });
    }

    @Override
    public int getItemCount() {
        return scales.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView text;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
