/*
 * Keeps two lists: cameras, the full list from setCameras, and shownCameras, what the filter left,
 * which the rows bind. setCameras makes both the same list. The Filter searches cameras and swaps
 * in a new shownCameras when it publishes. Every change goes through update, which redraws and,
 * unless loading, tells the listener whether any row is left. The RecyclerView captured on attach
 * decides between list rows and grid tiles.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;

/**
 * Список камер вкладки "Камеры". Строки списка или плитки сетки выбираются по менеджеру
 * раскладки RecyclerView (сетка больше чем в одну колонку - плитки). Пока камер нет, показывается
 * одна строка "Добавить камеру". Фильтр: текст ищется в названии, "groupsFilter" + имя группы
 * оставляет камеры этой группы, "" снимает фильтр.
 */
public class CamerasListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final String GROUPS_FILTER = "groupsFilter";
    private static final int TYPE_ADD_DEVICE = 0;
    private static final int TYPE_LIST = 1;
    private static final int TYPE_GRID = 2;

    private final Context context;
    private final OnCamerasClickListener listener;
    /**
     * Все камеры и те, что остались после фильтра.
     */
    private List<CameraInfo> cameras = new ArrayList<>();
    private List<CameraInfo> shownCameras = new ArrayList<>();
    /**
     * While true, the add row is hidden and onHasCameras is not called, so an empty list during
     * loading is not reported as empty.
     */
    private boolean loading;
    private RecyclerView recyclerView;

    public CamerasListAdapter(Context context, OnCamerasClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public List<CameraInfo> getCameras() {
        return cameras;
    }

    public void setCameras(List<CameraInfo> cameras) {
        this.cameras = cameras;
        this.shownCameras = cameras;
        update();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        update();
    }

    private void update() {
        notifyDataSetChanged();
        // Because the add row counts, an account with no cameras reports true; only a filter that
        // matches nothing reports false.
        if (!loading)
            listener.onHasCameras(getItemCount() > 0);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        // With no cameras and not loading, the single add row is shown. With no cameras while
        // loading, there are zero rows, since shownCameras is then empty as well.
        return cameras.isEmpty() && !loading ? 1 : shownCameras.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (cameras.isEmpty())
            return TYPE_ADD_DEVICE;
        // Before attachment there is no RecyclerView, so rows fall back to the list layout. The
        // type is asked again only when rows rebind, so a span-count change shows after the
        // adapter is notified.
        RecyclerView.LayoutManager layoutManager = recyclerView != null ? recyclerView.getLayoutManager() : null;
        boolean isGrid = layoutManager instanceof GridLayoutManager && ((GridLayoutManager) layoutManager).getSpanCount() > 1;
        return isGrid ? TYPE_GRID : TYPE_LIST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_ADD_DEVICE) {
            View view = inflater.inflate(R.layout.cameras_add_device_item, parent, false);
            view.setOnClickListener(v -> listener.onAddDeviceClick());
            // RecyclerView.ViewHolder is abstract, so the add row uses an empty anonymous
            // subclass. Its click is set here because the row carries no data to bind.
            return new RecyclerView.ViewHolder(view) {};
        }
        return new CameraViewHolder(inflater.inflate(viewType == TYPE_GRID
                ? R.layout.cameras_grid_item : R.layout.cameras_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Skips the add row, which has nothing to bind.
        if (holder instanceof CameraViewHolder) {
            CameraInfo camera = shownCameras.get(position);
            ((CameraViewHolder) holder).bind(camera);
            holder.itemView.setOnClickListener(v -> listener.onClick(camera));
            holder.itemView.setOnLongClickListener(v -> {
                listener.onLongClick(camera);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            });
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on a worker thread of Filter and reads only cameras, never shownCameras, so
                // each query starts from the full list.
                String query = constraint == null ? "" : constraint.toString();
                List<CameraInfo> result = new ArrayList<>();
                for (CameraInfo camera : cameras) {
                    String name = camera.getName() == null ? "" : camera.getName();
                    // Example: "groupsFilterYard" keeps cameras whose group name equals "Yard"
                    // exactly, case included. Any other text keeps cameras whose names contain it
                    // in any case, and "" keeps every camera. In text mode, a camera without a
                    // name matches only the empty query.
                    if (query.startsWith(GROUPS_FILTER)
                            ? query.substring(GROUPS_FILTER.length()).equals(camera.getGroupName())
                            : name.toLowerCase().contains(query.toLowerCase())) {
                        result.add(camera);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; the cast holds because performFiltering stores a
                // List<CameraInfo> in values.
                shownCameras = (List<CameraInfo>) results.values;
                update();
            }
        };
    }

    /** A camera's row or tile: its name, offline mark and thumbnail (also the multi-view sheet's row). */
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

        void bind(CameraInfo camera) {
            name.setText(camera.getName());
            offline.setVisibility(camera.isCameraOffline() ? View.VISIBLE : View.GONE);
            // Picasso cancels an earlier request for the same view, so a recycled row does not
            // receive the previous camera's thumbnail.
            Picasso.get().load(camera.getThumbURL()).placeholder(R.drawable.placeholder).into(preview);
        }
    }
}
