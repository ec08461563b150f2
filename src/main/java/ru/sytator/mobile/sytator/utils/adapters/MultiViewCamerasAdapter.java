/*
 * Lists the cameras to pick from, binding each row with CamerasListAdapter.CameraViewHolder so
 * rows look like those of the camera list. setCameras replaces the list, and setLoading hides
 * every row until the flag is cleared. A tap reports the row's camera.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;

/**
 * Камеры для выбора в ячейку мультивида. Пока идет загрузка, список пуст.
 */
public class MultiViewCamerasAdapter extends RecyclerView.Adapter<CamerasListAdapter.CameraViewHolder> {

    public interface OnItemClickListener {
        void onClick(CameraInfo cameraInfo);
    }

    private final OnItemClickListener listener;
    private List<CameraInfo> cameras = new ArrayList<>();
    private boolean loading;

    public MultiViewCamerasAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setCameras(List<CameraInfo> cameras) {
        this.cameras = cameras;
        notifyDataSetChanged();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The list is kept while loading, so clearing the flag shows it again without another
        // setCameras.
        return loading ? 0 : cameras.size();
    }

    @NonNull
    @Override
    public CamerasListAdapter.CameraViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Always the list layout, never grid tiles or an add row.
        return new CamerasListAdapter.CameraViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cameras_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CamerasListAdapter.CameraViewHolder holder, int position) {
        CameraInfo camera = cameras.get(position);
        holder.bind(camera);
        // The camera is captured at bind time, so the tap reports the camera the row showed.
        holder.itemView.setOnClickListener(v -> listener.onClick(camera));
    }
}
