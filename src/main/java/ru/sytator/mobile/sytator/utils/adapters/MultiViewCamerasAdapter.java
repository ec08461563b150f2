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
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;

/**
 * Камеры для выбора в ячейку мультивида. Пока идет загрузка, список пуст.
 */
public class MultiViewCamerasAdapter extends RecyclerView.Adapter<MultiViewCamerasAdapter.CameraViewHolder> {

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
        return loading ? 0 : cameras.size();
    }

    @NonNull
    @Override
    public CameraViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CameraViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cameras_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CameraViewHolder holder, int position) {
        CameraInfo camera = cameras.get(position);
        holder.name.setText(camera.getName());
        holder.offline.setVisibility(camera.isCameraOffline() ? View.VISIBLE : View.GONE);
        Picasso.get().load(camera.getThumbURL()).placeholder(R.drawable.placeholder).into(holder.preview);
        holder.itemView.setOnClickListener(v -> listener.onClick(camera));
    }

    static class CameraViewHolder extends RecyclerView.ViewHolder {
        private final ImageView preview;
        private final TextView name;
        private final TextView offline;

        CameraViewHolder(View view) {
            super(view);
            preview = view.findViewById(R.id.camera_preview);
            name = view.findViewById(R.id.camera_name);
            offline = view.findViewById(R.id.camera_offline);
        }
    }
}
