/*
 * Binds the public cameras shown under the map; setCameras replaces the whole list. setLoading
 * blanks every card but keeps the count at the list size, so the cards hold their places until
 * data arrives. Each tap hands the listener the card's camera, or null for a blank card, together
 * with the card's adapter position.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.PublicCamera;
import ru.sytator.mobile.sytator.ui.camera.settings.CamerasOnMapActivity;

/**
 * Cards of the cameras under the map: thumbnail, name and address. A blank camera (no devcode) or
 * any card while loading is a placeholder and reports a null camera when tapped.
 */
public class MapBottomCamerasAdapter extends RecyclerView.Adapter<MapBottomCamerasAdapter.ViewHolder> {
    private final CamerasOnMapActivity.OnClickCameraMapListener listener;
    private List<PublicCamera> cameras = new ArrayList<>();
    private boolean isLoading;

    public MapBottomCamerasAdapter(CamerasOnMapActivity.OnClickCameraMapListener listener) {
        this.listener = listener;
    }

    public void setCameras(List<PublicCamera> cameras) {
        this.cameras = cameras;
        notifyDataSetChanged();
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_map_bottom_camera_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // isLoading is checked first, so devcodes are not read while loading.
        PublicCamera camera = isLoading || cameras.get(position).getDevcode().isEmpty() ? null : cameras.get(position);
        // Blank cards clear any text left over from a recycled view.
        holder.name.setText(camera != null ? camera.getName() : "");
        holder.address.setText(camera != null ? camera.getAddress() : "");
        if (camera != null) {
            Picasso.get().load(camera.getThumbURL()).placeholder(R.drawable.placeholder).into(holder.thumb);
        } else {
            // Cancels a load started earlier for this recycled view, so a late thumbnail does not
            // land on a blank card.
            Picasso.get().cancelRequest(holder.thumb);
            holder.thumb.setImageResource(R.drawable.placeholder);
        }
        // The position is read at tap time and can be RecyclerView.NO_POSITION while the card is
        // being removed. The camera is the one captured at bind time.
        holder.itemView.setOnClickListener(v -> listener.onClick(camera, holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return cameras.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;
        final TextView address;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.map_camera_thumb);
            name = itemView.findViewById(R.id.map_camera_name);
            address = itemView.findViewById(R.id.map_camera_address);
        }
    }
}
