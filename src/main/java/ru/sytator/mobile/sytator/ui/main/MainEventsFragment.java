/*
 * Shows the alerts of all the user's cameras as a list, newest first, and fetches it again through
 * EventsManager on every resume. EventsManager also supplies the camera list that a click uses to
 * open the alert's recording. In multi-selection mode a click toggles the alert's uuid in a
 * selection set instead, and a long click enters that mode first. MainActivity's panel calls back
 * for select all, mark read and delete; delete sends the selected intervals to the server and
 * removes them locally only after a successful answer. The adapter reads alerts, selectedUuids and
 * multiAction directly, so every change to them is followed by notifyDataSetChanged.
 */
package ru.sytator.mobile.sytator.ui.main;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.events.EventsFilterDialog;
import ru.sytator.mobile.sytator.utils.events.MultiActionFragmentCallback;

/**
 * Вкладка "События": тревоги всех камер пользователя, новые сверху. Нажатие открывает запись
 * тревоги в CameraActivity, долгое нажатие включает мульти выделение (панель MainActivity:
 * выделить все, удалить, прочитано). Фильтр по типам - пункт меню.
 */
public class MainEventsFragment extends Fragment implements MultiActionFragmentCallback {

    /**
     * The adapter reads this one list instance, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<Alert> alerts = new ArrayList<>();
    /**
     * Selection is kept by uuid rather than by position, so it survives re-sorting and reloading;
     * uuids no longer in alerts are simply skipped by getSelectedAlerts.
     */
    private final Set<String> selectedUuids = new HashSet<>();
    /**
     * Filled by onGetCameras and searched by devcode in openAlert; until it arrives, or when no
     * camera matches, a click on an alert opens nothing.
     */
    private List<CameraInfo> cameras = new ArrayList<>();
    private boolean multiAction = false;

    /**
     * Created with the fragment, not the view, so the same adapter is attached again when the view
     * is recreated.
     */
    private final EventsAdapter adapter = new EventsAdapter();
    private ProgressBar progressBar;
    private TextView emptyText;

    public static MainEventsFragment newInstance() {
        return new MainEventsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_events, container, false);
        // Needed for onCreateOptionsMenu to be called and the filter item to appear.
        setHasOptionsMenu(true);

        progressBar = view.findViewById(R.id.events_progress_bar);
        emptyText = view.findViewById(R.id.events_empty_text);
        RecyclerView eventsRecyclerView = view.findViewById(R.id.events_rv);
        eventsRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        eventsRecyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume keeps the list current after returning from CameraActivity or
        // another screen.
        loadEvents();
    }

    private void loadEvents() {
        // Hidden again by onGetEvents or by onStopProcess, whichever the manager calls.
        progressBar.setVisibility(View.VISIBLE);
        EventsManager.getInstance().getAlertsForAllCameras(new EventsManager.OnGetEventsListener() {
            @Override
            public void onGetEvents(List<Alert> newAlerts) {
                // The answer can arrive after the view is destroyed, when progressBar and
                // emptyText belong to a dead layout.
                if (getView() == null)
                    return;
                progressBar.setVisibility(View.GONE);
                alerts.clear();
                alerts.addAll(newAlerts);
                // The comparator compares b to a, so start times 100, 300, 200 become 300, 200,
                // 100.
                Collections.sort(alerts, (a, b) -> Long.compare(b.getStartTime(), a.getStartTime()));
                showAlerts();
            }

            @Override
            public void onGetCameras(List<CameraInfo> newCameras) {
                // Only stored, touching no view, so it needs no getView check.
                cameras = newCameras;
            }

            @Override
            public void onStopProcess() {
                if (getView() != null)
                    progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void showAlerts() {
        emptyText.setVisibility(alerts.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.events_menu, menu);
        MenuItem filterItem = menu.findItem(R.id.events_menu_filter);
        filterItem.setOnMenuItemClickListener(menuItem -> {
            // When the dialog's listener fires, the events are fetched again with whatever the
            // dialog changed.
            EventsFilterDialog.newInstance(getParentFragmentManager()).setListener(this::loadEvents);
            return true;
        });
    }

    public boolean isInMultiAction() {
        return multiAction;
    }

    /**
     * Включает или выключает мульти выделение; выделение при этом сбрасывается.
     */
    public void switchMultiAction() {
        // The selection is cleared in both directions, so entering the mode starts with nothing
        // selected and leaving it keeps nothing.
        multiAction = !multiAction;
        selectedUuids.clear();
        if (multiAction)
            ((MainActivity) requireActivity()).showMultiActionView();
        else
            ((MainActivity) requireActivity()).hideMultiActionView();
        // Rebinding shows or hides the checkbox in every row.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectAllAction() {
        // Adding to a set ignores uuids that are already selected.
        for (Alert alert : alerts) {
            selectedUuids.add(alert.getUuid());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onReadAction() {
        Db.getAlertsDB()
                .beginTransaction()
                .updateReadAlertsStatus(getSelectedAlerts(), true)
                .commit();
        // Leaving the mode also clears the selection and redraws the rows.
        switchMultiAction();
    }

    @Override
    public void onDeleteAction() {
        // Demo users get a toast and nothing is sent or removed.
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            return;
        }
        List<Alert> selectedAlerts = getSelectedAlerts();
        // With nothing selected no request is made and the mode stays on.
        if (selectedAlerts.isEmpty())
            return;

        // {"attention_list": {devcode: [[detect, end], ...]}}, значения в наносекундах
        JsonObject attentionList = new JsonObject();
        List<String> uuids = new ArrayList<>();
        // Alerts of one camera share one key: two alerts of camera A and one of camera B give
        // {"A": [[d1, e1], [d2, e2]], "B": [[d3, e3]]}.
        for (Alert alert : selectedAlerts) {
            if (!attentionList.has(alert.getDevcode()))
                attentionList.add(alert.getDevcode(), new JsonArray());
            JsonArray ids = new JsonArray();
            ids.add(alert.getDetectTimeNano());
            ids.add(alert.getEndTimeNano());
            attentionList.getAsJsonArray(alert.getDevcode()).add(ids);
            uuids.add(alert.getUuid());
        }
        JsonObject body = new JsonObject();
        body.add("attention_list", attentionList);

        // Local data is touched only on success; on failure the database and the list keep every
        // alert.
        MobileRetrofitService.getInstance().deleteEventFromCamera(body.toString(), (state, response) -> {
            if (state == RestState.SUCCESS) {
                Db.getAlertsDB().beginTransaction().removeAlertsByUUID(uuids).commit();
                // selectedAlerts holds the same objects as alerts, so they are matched and removed
                // from the shown list.
                alerts.removeAll(selectedAlerts);
                showAlerts();
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.alert_delete, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.alert_not_delete, Toast.LENGTH_SHORT).show();
            }
            // The mode is left after either answer; isAdded is checked because switchMultiAction
            // calls requireActivity, and multiAction is checked so a toggle never turns the mode
            // back on.
            if (multiAction && isAdded())
                switchMultiAction();
        });
    }

    /**
     * Returns alerts in list order, newest first, not in the order they were selected.
     */
    private List<Alert> getSelectedAlerts() {
        List<Alert> selected = new ArrayList<>();
        for (Alert alert : alerts) {
            if (selectedUuids.contains(alert.getUuid()))
                selected.add(alert);
        }
        return selected;
    }

    /**
     * Открывает запись тревоги; тревога становится прочитанной.
     */
    private void openAlert(Alert alert) {
        // The first camera whose devcode matches is used; with no match the alert stays unread and
        // nothing opens.
        for (CameraInfo camera : cameras) {
            if (camera.getDevcode().equals(alert.getDevcode())) {
                // Marked read before the camera screen starts, so the row is drawn normally on
                // return.
                Db.getAlertsDB().beginTransaction().updateReadAlertStatus(alert, true).commit();
                adapter.notifyDataSetChanged();

                Intent intent = new Intent(requireActivity(), CameraActivity.class);
                intent.putExtra("camera_info", camera);
                intent.putExtra("startOf", alert.getStartTime());
                // For start 1000 and end 61000 the duration passed is 60000, in the same units as
                // the alert's times.
                intent.putExtra("duration", alert.getEndTime() - alert.getStartTime());
                intent.putExtra("source", "events");
                startActivity(intent);
                return;
            }
        }
    }

    private void onAlertClick(Alert alert) {
        if (multiAction) {
            // Set.remove returns false when the uuid was absent, and only then is it added, so
            // each click flips the selection.
            if (!selectedUuids.remove(alert.getUuid()))
                selectedUuids.add(alert.getUuid());
            adapter.notifyDataSetChanged();
        } else {
            openAlert(alert);
        }
    }

    private void onAlertLongClick(Alert alert) {
        // The shared click path then selects the pressed alert; when already in the mode a long
        // click just toggles like a click.
        if (!multiAction)
            switchMultiAction();
        onAlertClick(alert);
    }

    /**
     * Any other value, including null, is shown as a system event.
     */
    private static int getTypeTitle(String who) {
        if ("human".equals(who))
            return R.string.event_type_human;
        if ("sound".equals(who))
            return R.string.event_type_sound;
        if ("motion".equals(who))
            return R.string.event_type_motion;
        return R.string.event_type_system;
    }

    private class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder> {

        @Override
        public int getItemCount() {
            return alerts.size();
        }

        @NonNull
        @Override
        public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.events_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
            Alert alert = alerts.get(position);
            // Built on every bind in the default locale and set to the time zone from Utils, so a
            // row reads as day, month name and 24-hour time.
            SimpleDateFormat timeFormat = new SimpleDateFormat("dd MMMM HH:mm:ss", Locale.getDefault());
            timeFormat.setTimeZone(Utils.getTimezoneForAllEvents());

            holder.cameraName.setText(alert.getCameraName());
            holder.cameraName.setTypeface(null, alert.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            // INVISIBLE keeps the marker's space, so read and unread rows line up.
            holder.unread.setVisibility(alert.isRead() ? View.INVISIBLE : View.VISIBLE);
            holder.type.setText(getTypeTitle(alert.getWho()));
            holder.time.setText(timeFormat.format(alert.getStartTime()));
            // The checked state is set on every bind because holders are reused between rows.
            holder.selected.setVisibility(multiAction ? View.VISIBLE : View.GONE);
            holder.selected.setChecked(selectedUuids.contains(alert.getUuid()));
            Picasso.get().load(alert.getThumbUrl()).placeholder(R.drawable.placeholder).into(holder.thumb);

            // Listeners are set again on each bind so a reused row reports its current alert, not
            // the one it showed before.
            holder.itemView.setOnClickListener(v -> onAlertClick(alert));
            holder.itemView.setOnLongClickListener(v -> {
                onAlertLongClick(alert);
                return true;
            });
        }

        class EventViewHolder extends RecyclerView.ViewHolder {
            private final CheckBox selected;
            private final ImageView thumb;
            private final TextView cameraName;
            private final TextView type;
            private final TextView time;
            private final View unread;

            EventViewHolder(View view) {
                super(view);
                selected = view.findViewById(R.id.event_selected);
                thumb = view.findViewById(R.id.event_thumb);
                cameraName = view.findViewById(R.id.event_camera_name);
                type = view.findViewById(R.id.event_type);
                time = view.findViewById(R.id.event_time);
                unread = view.findViewById(R.id.event_unread);
            }
        }
    }
}
