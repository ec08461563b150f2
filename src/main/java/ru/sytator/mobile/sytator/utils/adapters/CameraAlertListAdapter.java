/*
 * Shows each alert as a start-end time range, formatted in the zone given to setTimezone (the
 * device's default zone until then). One row can be highlighted, and row taps and button taps are
 * forwarded to OnClickEventListener. Rows and list indexes run in opposite directions, so
 * removeItem and onBindViewHolder convert between them, while selectedRow always holds a row
 * number.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;

/**
 * The alerts of one day, newest on top: row r shows alerts[size - 1 - r] of the list given to
 * setAlerts, which is the time ruler's list (ascending) and is kept, not copied, so a removed alert
 * leaves the ruler as well.
 */
public class CameraAlertListAdapter extends RecyclerView.Adapter<CameraAlertListAdapter.ViewHolder> {

    private final OnClickEventListener listener;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private List<Alert> alerts = new ArrayList<>();
    /**
     * Row of the highlighted alert, or -1 for none; setAlerts resets it.
     */
    private int selectedRow = -1;

    public CameraAlertListAdapter(OnClickEventListener listener) {
        this.listener = listener;
    }

    public void setTimezone(TimeZone timeZone) {
        timeFormat.setTimeZone(timeZone);
        // Rebinds every row so that times already on screen switch to the new zone.
        notifyDataSetChanged();
    }

    public void setAlerts(List<Alert> alerts) {
        this.alerts = alerts;
        selectedRow = -1;
        notifyDataSetChanged();
    }

    /**
     * Takes a row, not an index into the alert list.
     */
    public void selectedItem(int row) {
        selectedRow = row;
        notifyDataSetChanged();
    }

    public void removeItem(Alert alert) {
        int index = alerts.indexOf(alert);
        if (index < 0) {
            return;
        }
        // Computed before the removal, while the size still counts the alert. With 5 alerts, index
        // 1 is row 3; a selected row 4 then becomes 3, and a selected row 3 is cleared.
        int row = alerts.size() - 1 - index;
        alerts.remove(index);
        // Rows below the removed one move up by one.
        if (selectedRow == row) {
            selectedRow = -1;
        } else if (selectedRow > row) {
            selectedRow--;
        }
        notifyItemRemoved(row);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_camera_alert, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Row 0 binds the last alert of the list, which is the newest.
        Alert alert = alerts.get(alerts.size() - 1 - position);
        holder.time.setText(String.format("%s - %s", timeFormat.format(alert.getStartTime()), timeFormat.format(alert.getEndTime())));
        holder.itemView.setBackgroundColor(position == selectedRow
                ? ContextCompat.getColor(holder.itemView.getContext(), R.color.blueColorAccentTransparent) : Color.TRANSPARENT);
        // The index is looked up at tap time, so it stays correct after any removals since
        // binding. The download and delete buttons pass the alert object itself.
        holder.itemView.setOnClickListener(v -> listener.onClick(alerts.indexOf(alert)));
        holder.download.setOnClickListener(v -> listener.onDownloadClick(alert));
        holder.delete.setOnClickListener(v -> listener.onDeleteClick(alert));
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView download;
        final TextView delete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.alert_item_time);
            download = itemView.findViewById(R.id.alert_item_download);
            delete = itemView.findViewById(R.id.alert_item_delete);
        }
    }
}
