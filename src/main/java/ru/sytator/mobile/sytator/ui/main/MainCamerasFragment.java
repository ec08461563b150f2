/*
 * Shows the user's cameras in a RecyclerView and handles the actions around that list: loading,
 * search, group filters, view type, time zones and adding cameras. onResume calls
 * refreshCamerasList, which checks the network and then calls loadCameras; a successful load fills
 * CamerasListAdapter and clears every filter. Search text and the selected group both go through
 * the adapter's single filter. Groups are fetched only when the groups menu item is opened. The QR
 * flow runs scan activity, server serial check, an optional reset dialog and then
 * AddCameraActivity, and every activity result ends in another list refresh.
 */
package ru.sytator.mobile.sytator.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.Group;
import ru.sytator.mobile.sytator.custom.CustomDeniedPermissionListener;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.custom.RefreshView;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.CameraAddActivityQR;
import ru.sytator.mobile.sytator.ui.addcamera.NewlyAddedCameraDetails;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.utils.AndroidUtils;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.adapters.CamerasListAdapter;
import ru.sytator.mobile.sytator.utils.adapters.OnCamerasClickListener;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * View fields are set in viewInit and initCamerasAdapter, and the menu fields in
 * onCreateOptionsMenu. Until the menu exists, searchView and searchCameraMenuItem are null, so
 * closeAllFilters skips collapsing the search.
 */
public class MainCamerasFragment extends Fragment {

    /**
     * Compared with the "code" field of an ERROR response from the serial check. A match shows the
     * server's own "message", and any other code shows the default serial-check error text.
     */
    private final static int CAMERA_ALREADY_ADDED = 400;

    private ImageView closeGroupsBtn;
    private RelativeLayout camerasGroupsContainer;
    private TextView groupsNameTitle;
    private ProgressBar groupsProgressBar;

    private RecyclerView camerasRecyclerView;
    private TextView filtersEmptyText;

    private RecyclerRefreshLayout refreshLayout;
    private SearchView searchView;
    private MenuItem searchCameraMenuItem;

    private CamerasListAdapter camerasListAdapter;
    private SkeletonScreen skeletonScreen;

    /**
     * Set only by a successful getDevAndGroups response with at least one group, and null before
     * that. While it is null, clicking the group title does nothing.
     */
    private List<Group> groups;
    /**
     * Position in groups of the group used as the current filter. Each fetch resets it to 0, and
     * the title click wraps it, so with three groups the clicks go 0, 1, 2, 0.
     */
    private int currentGroupIndex;

    /**
     * Shared preferences store for the view type, time zone IDs, camera count and the
     * more-than-one-camera flag that menu visibility reads.
     */
    private final PreferencesController prefController = PreferencesController.getInstance();

    /**
     * Guards loadCameras against overlapping requests. It is set before the repository call and
     * cleared in both callbacks, so a refresh started during a load is dropped, and its spinner
     * stops when the running load answers.
     */
    private boolean camerasLoading = false;

    public static MainCamerasFragment newInstance() {
        return new MainCamerasFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_cameras, container, false);

        viewInit(view);

        // Sent every time the view is created, including each return to this tab that rebuilds the
        // view.
        MetricaManager.getInstance().sendEvent("Tab.Cameras");

        return view;
    }

    /**
     * Finds and wires the views of the fragment layout. setHasOptionsMenu(true) is what makes the
     * host call onCreateOptionsMenu for this fragment, so the search and add items depend on it.
     */
    private void viewInit(View view) {
        setHasOptionsMenu(true);

        camerasGroupsContainer = view.findViewById(R.id.cameras_groups_container);

        groupsNameTitle = view.findViewById(R.id.groups_name_title);
        groupsNameTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first group fetch there is nothing to cycle through.
                if (groups == null) return;
                // Moves to the next group, or back to the first after the last one. With two
                // groups the index goes 0, 1, 0.
                if (currentGroupIndex < groups.size() - 1) {
                    currentGroupIndex++;
                } else {
                    currentGroupIndex = 0;
                }

                refreshCamerasGroupFilter();
            }
        });

        groupsProgressBar = view.findViewById(R.id.groups_progress_bar);

        closeGroupsBtn = view.findViewById(R.id.close_groups_container_btn);
        closeGroupsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllFilters();
            }
        });

        filtersEmptyText = view.findViewById(R.id.cameras_filters_empty_text);

        refreshLayout = view.findViewById(R.id.camera_refresh_layout);
        // A manual pull resets the repository cache time before refreshing. onResume refreshes
        // without this reset.
        refreshLayout.setOnRefreshListener(new RecyclerRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                CamerasRepository.getInstance().resetCashTime();
                refreshCamerasList();
            }
        });

        // The custom refresh indicator is 25dp square, converted to pixels for the current screen
        // density.
        LinearLayout.LayoutParams refreshViewLP = new  LinearLayout.LayoutParams(
                AndroidUtils.dpToPx(requireContext(), 25),
                AndroidUtils.dpToPx(requireContext(), 25));

        refreshLayout.setRefreshView(new RefreshView(getContext()), refreshViewLP);
        refreshLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.PINNED);

        // Must run after the refresh layout is set up, and it applies the saved list or grid type
        // last.
        initCamerasAdapter(view);
    }

    /**
     * Creates the adapter with click callbacks and puts a shimmering skeleton over the list. The
     * skeleton stays until a load answers, whether with cameras, an empty list or a failure.
     */
    private void initCamerasAdapter(View view) {
        camerasRecyclerView = view.findViewById(R.id.cameras_rv);
        // Placeholder manager only: setCamerasListViewType at the end of this method replaces it
        // with a GridLayoutManager of one or two spans.
        LinearLayoutManager llm = new LinearLayoutManager(requireActivity());
        camerasRecyclerView.setLayoutManager(llm);
        camerasListAdapter = new CamerasListAdapter(getActivity(), new OnCamerasClickListener() {
            @Override
            public void onClick(final CameraInfo cameraInfo) {
                // A null item from the adapter is ignored before any event is sent.
                if (cameraInfo == null) {
                    return;
                }
                MetricaManager.getInstance().sendEvent("Cameras.Click.NavigateToCamera");
                // Search and group filters are cleared before leaving, so the list is unfiltered
                // when the user comes back.
                closeAllFilters();
                navigateToCamera(cameraInfo);
            }

            @Override
            public void onLongClick(CameraInfo cameraInfo) {

            }

            // Opens the same add-camera dialog as the toolbar item, with its own analytics event.
            @Override
            public void onAddDeviceClick() {
                MetricaManager.getInstance().sendEvent("Cameras.Click.AddFirstCamera");
                showAddCamerasDialog();
            }

            // The empty-state text is shown only when the adapter reports that it has no cameras
            // to show.
            @Override
            public void onHasCameras(boolean hasCameras) {
                if (filtersEmptyText == null)
                    return;

                filtersEmptyText.setVisibility(hasCameras ? View.GONE : View.VISIBLE);
            }
        });
        camerasRecyclerView.setAdapter(camerasListAdapter);
        // Shows placeholder rows from cameras_camera_loading_item at once. loadCameras calls show
        // again and hides the skeleton in every callback branch.
        skeletonScreen = Skeleton.bind(camerasRecyclerView)
                .adapter(camerasListAdapter)
                .shimmer(true)
                .angle(20)
                .load(R.layout.cameras_camera_loading_item)
                .show();

        // Replaces the temporary linear manager with the saved grid or list layout.
        setCamerasListViewType();
    }

    /**
     * Opens the player screen for one camera. The receiver must read it under the "camera_info"
     * key.
     */
    public void navigateToCamera(CameraInfo cameraInfo) {
        Intent intent = new Intent(getContext(), CameraActivity.class);
        intent.putExtra("camera_info", cameraInfo);
        startActivity(intent);
    }

    /**
     * Search, view-type and groups items are visible only when preferences say the user has more
     * than one camera. Visibility is set once, when the menu is created.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cameras_menu, menu);

        MenuItem listMenuItem = menu.findItem(R.id.camera_list_menu);
        listMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                closeAllFilters();
                // Returning false leaves the item's normal handling to run after the filters are
                // cleared.
                return false;
            }
        });

        searchCameraMenuItem = menu.findItem(R.id.cameras_menu_search);

        // The menu must declare the androidx SearchView as this item's action view, or the cast
        // fails.
        searchView = (SearchView) searchCameraMenuItem.getActionView();
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setQueryHint(getString(R.string.enter_search_word));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is not handled separately because filtering already runs on every text
                // change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (camerasListAdapter != null) {
                    // Each keystroke filters the adapter. closeAllFilters later sends an empty
                    // string through the same filter to show everything again.
                    camerasListAdapter.getFilter().filter(query);
                }
                return false;
            }
        });

        searchCameraMenuItem.setVisible(prefController.isUserHasMoreOneCamera());

        final MenuItem changeViewItem = menu.findItem(R.id.cameras_menu_change_view);
        // The icon shows the type the tap switches to: a list icon while the grid is active, and a
        // grid icon while the list is active.
        changeViewItem.setIcon(prefController.isGridTypeCamerasList() ?
                R.drawable.ic_list_view_dark :
                R.drawable.ic_grid_view_dark);

        changeViewItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                changeCamerasListViewType();
                // Read again after the toggle because changeCamerasListViewType has already
                // flipped the stored flag.
                changeViewItem.setIcon(prefController.isGridTypeCamerasList() ?
                        R.drawable.ic_list_view_dark :
                        R.drawable.ic_grid_view_dark);
                return true;
            }
        });
        changeViewItem.setVisible(prefController.isUserHasMoreOneCamera());

        final MenuItem groupsItem = menu.findItem(R.id.cameras_menu_groups);
        groupsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Groups are fetched from the server again each time this item is used.
                showCamerasGroupsContainer();
                MetricaManager.getInstance().sendEvent("Cameras.InMenu.ClickGroups");
                return true;
            }
        });
        groupsItem.setVisible(prefController.isUserHasMoreOneCamera());

        final MenuItem timeZoneItem = menu.findItem(R.id.cameras_menu_timezone);
        timeZoneItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Opens the picker for one time zone applied to all cameras.
                showTimeZoneDialog();
                return true;
            }
        });

        final MenuItem addNewCameraMenuItem = menu.findItem(R.id.add_new_camera_item);
        addNewCameraMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Same entry point as the adapter's add-device callback, including the
                // demo-account check.
                showAddCamerasDialog();
                return true;
            }
        });
    }

    /**
     * Lists Java time zones with each display name only once, preselects the saved zone when
     * possible, and filters the list by the search box. Picking a zone other than the preselected
     * one opens a confirm dialog, and picking the same one only closes the picker.
     */
    private void showTimeZoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_time_zone_picker, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        // Many IDs share one display name, so they are reduced to one per name below.
        String[] zoneIdArray = java.util.TimeZone.getAvailableIDs();

        // timeZoneList and timeZoneNameArray are parallel: the same index always refers to the
        // same zone in both lists.
        List<java.util.TimeZone> timeZoneList = new ArrayList<>();
        List<String> timeZoneNameArray = new ArrayList<>();

        String defaultTimeZoneId = prefController.getTimeZoneIdForAllCameras();

        // -1 means the saved ID was not found among the kept IDs, so no list position counts as
        // the current one.
        int defaultTimeZoneIndex = -1;
        String selectedTimeZoneName = "";
        for (String timeZoneId : zoneIdArray) {
            java.util.TimeZone timeZone = java.util.TimeZone.getTimeZone(timeZoneId);
            // Only the first ID seen for each display name is kept, in getAvailableIDs order.
            // Later IDs with the same name are skipped, and their display names never repeat in
            // the list.
            if (!timeZoneNameArray.contains(timeZone.getDisplayName())) {
                timeZoneList.add(timeZone);
                timeZoneNameArray.add(timeZone.getDisplayName());

                String currentValue = timeZone.getDisplayName();
                // The saved zone is preselected only if its ID is the one kept for its display
                // name. When it is not, defaultTimeZoneIndex stays -1, so every zone can be
                // picked, and the search box starts empty.
                if (timeZone.getID().equals(defaultTimeZoneId)) {
                    if (!timeZoneList.isEmpty()) {
                        // The zone was just appended, so its position in both lists is the last
                        // index.
                        defaultTimeZoneIndex = timeZoneList.size() - 1;
                        selectedTimeZoneName = currentValue;
                    }
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireActivity(),
                R.layout.timezone_spinner_item_white,
                timeZoneNameArray);

        EditText searchEditText = view.findViewById(R.id.searchEditText);
        // The text is set before the watcher is attached, so the prefilled name does not filter
        // the list and all zones show at first.
        searchEditText.setText(selectedTimeZoneName);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // ArrayAdapter's filter keeps names that start with the typed text, or that have a
                // space-separated word starting with it, ignoring case.
                adapter.getFilter().filter(charSequence);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Runs on every touch event. Clearing the text fires the watcher with empty input,
                // which restores the full list. Returning false still lets the field take focus
                // and place the cursor.
                searchEditText.getText().clear();
                return false;
            }
        });

        ListView listView = view.findViewById(R.id.timeZoneListView);
        listView.setAdapter(adapter);
        // The anonymous listener can only capture an effectively final local, and
        // defaultTimeZoneIndex is reassigned in the loop.
        final int finalDefaultTimeZoneIndex = defaultTimeZoneIndex;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is a position in the filtered list, so the name is read from the adapter and
                // mapped back to the full list with indexOf. Display names are unique, so this
                // finds the right zone. For example, after filtering, i = 0 may map to an index
                // deep in the full list.
                String selectedValue = adapter.getItem(i);
                int selectedPosition = timeZoneNameArray.indexOf(selectedValue);
                String selectedTimeZoneId = timeZoneList.get(selectedPosition).getID();
                // Choosing the zone that is already preselected opens no confirmation.
                if (selectedPosition != finalDefaultTimeZoneIndex) {
                    showApplyTimezoneDialog(selectedTimeZoneId, selectedValue);
                }

                // The picker closes whether or not a confirmation follows.
                dialog.dismiss();
            }
        });

        TextView cancelBtn = view.findViewById(R.id.close_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }

    /**
     * Asks whether to apply the picked zone to all cameras. The checkbox also applies it to the
     * events list.
     */
    private void showApplyTimezoneDialog(String selectedTimeZoneId, String timezoneName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.yes_no_dialog_for_timezone, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        TextView messageText = view.findViewById(R.id.mine_text);
        // The message is the resource format with the zone name inserted, and the name is
        // highlighted.
        SpannableString message = createColoredMessage(getString(R.string.cameras_timezones_title_format), timezoneName);
        messageText.setText(message);

        CheckBox applyToAnotherCheckBox = view.findViewById(R.id.checkbox_apply_to_another);

        TextView applyTimezoneAsEventTimeZoneBtn = view.findViewById(R.id.text_apply_to_another);
        applyTimezoneAsEventTimeZoneBtn.setText(getString(R.string.apply_to_all_events));

        TextView closeBtn = view.findViewById(R.id.cancel_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView applyBtn = view.findViewById(R.id.apply_btn);
        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The global zone is saved first, then per camera, then for events if the box is
                // ticked. After that the caches are reset and the list reloads.
                prefController.saveTimeZoneIdForAllCameras(selectedTimeZoneId);
                // Covers only cameras currently held by the adapter. If it holds none, a toast is
                // shown, but the global zone is still saved.
                setTimezoneOnCameras(selectedTimeZoneId);
                if (applyToAnotherCheckBox.isChecked()) {
                    prefController.saveTimeZoneIdForEventsList(selectedTimeZoneId);
                    // The events cache is reset only when the zone also applies to events.
                    EventsManager.getInstance().resetCacheTime();
                }

                // The camera and active-days caches are reset whether or not the checkbox is
                // ticked.
                CamerasRepository.getInstance().resetCashTime();
                ActiveDaysManager.Companion.getInstance().resetCacheTime();

                refreshCamerasList();
                MetricaManager.getInstance().sendEvent("Cameras.InMenu.SaveTimeZone");

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Formats titleText with name, then colours the text before the name with the primary colour,
     * and the name plus one character on each side red. For a format like "Zone «%s» set" with
     * name "UTC", indexOf gives 6, so 0–4 is primary, and 5–10 ("«UTC»") is red. The format must
     * put at least one character before the name, since indexOf finds its first occurrence.
     */
    private SpannableString createColoredMessage(String titleText, String name) {
        String result = String.format(Locale.getDefault(), titleText, name);
        int startColorText = result.indexOf(name) - 1;
        int endColorText = startColorText + name.length() + 2;

        SpannableString sp = new SpannableString(result);
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, startColorText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), startColorText, endColorText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sp;
    }

    private void setTimezoneOnCameras(String timeZoneId) {
        // With no cameras loaded there is nothing to save per camera, so the user sees a failure
        // toast instead.
        if (camerasListAdapter == null || camerasListAdapter.getCameras().isEmpty()) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.failed_set_timezone_for_all_cams, Toast.LENGTH_SHORT).show();
            return;
        }

        for (CameraInfo camera : camerasListAdapter.getCameras()) {
            // Each camera's zone is stored under its devcode.
            prefController.saveTimeZoneIdForCamera(camera.getDevcode(), timeZoneId);
        }
    }

    /**
     * The new span count comes from the old state: grid (true) becomes 1 span, and list (false)
     * becomes 2 spans. The stored flag is then flipped. Switching to grid sends
     * "Cameras.InMenu.SetViewType.2".
     */
    private void changeCamerasListViewType() {
        boolean isGridType = prefController.isGridTypeCamerasList();
        int newSpanCount = isGridType ? 1 : 2;

        GridLayoutManager gridLM = new GridLayoutManager(getContext(), newSpanCount);
        if (camerasRecyclerView != null) {
            camerasRecyclerView.setLayoutManager(gridLM);
        }

        prefController.setGridTypeCamerasList(!isGridType);

        MetricaManager.getInstance().sendEvent("Cameras.InMenu.SetViewType." + newSpanCount);
    }

    /**
     * Both views use a GridLayoutManager, and the list view is simply one span. The stored flag
     * maps true to 2 spans and false to 1.
     */
    private void setCamerasListViewType() {
        int gridTypeCamerasListSpanCount = prefController.isGridTypeCamerasList() ? 2 : 1;

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), gridTypeCamerasListSpanCount);

        if (camerasRecyclerView != null) {
            camerasRecyclerView.setLayoutManager(gridLayoutManager);
        }
    }

    /**
     * Shows the group panel and changes the toolbar title. The cast requires the fragment to be
     * hosted by MainActivity.
     */
    private void showCamerasGroupsContainer() {
        if (camerasGroupsContainer == null) {
            return;
        }

        camerasGroupsContainer.setVisibility(View.VISIBLE);
        ((MainActivity)requireActivity()).setToolBarTitle(getString(R.string.select_group_title));
        getAllCamerasGroups();
    }

    /**
     * The progress bar shows until either callback answers. Both callbacks hide it before handling
     * the result.
     */
    private void getAllCamerasGroups() {
        showGetGroupsProgress();
        MobileRetrofitService.getInstance()
                .getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
                    @Override
                    public void onSuccess(RestState restState, DevAndGroupsResponse response) {
                        hideGetGroupsProgress();
                        if (restState == RestState.SUCCESS) {
                            // A null or empty group list closes the panel and tells the user there
                            // are no groups.
                            if (response.groups != null && response.groups.size() > 0) {
                                groups = response.groups;
                                // Each new fetch starts from the first group.
                                currentGroupIndex = 0;

                                refreshCamerasGroupFilter();
                            } else {
                                closeAllFilters();
                                Toast.makeText(SYTATORApplication.getAppContext(), R.string.user_dont_have_groups, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            closeAllFilters();
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_get_groups, Toast.LENGTH_LONG).show();
                            Log.e("getAllCamerasGroups", "getAllCamerasGroups state ERROR");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        hideGetGroupsProgress();
                        closeAllFilters();
                        Toast.makeText(SYTATORApplication.getAppContext(), SYTATORApplication.getAppContext().getString(R.string.error_show) + " " + error, Toast.LENGTH_LONG).show();
                        Log.e("getAllCamerasGroups", "getAllCamerasGroups onError: " + error);
                    }
                });
    }

    /**
     * Applies the group at currentGroupIndex through the same adapter filter used by search,
     * marked by the "groupsFilter" prefix. A group named "Office" sends "groupsFilterOffice", so
     * the adapter must tell this prefix apart from plain search text.
     */
    private void refreshCamerasGroupFilter() {
        if (groups == null || groups.size() < currentGroupIndex || camerasListAdapter == null) {
            return;
        }

        String groupName = groups.get(currentGroupIndex).getGroup_name();
        if (groupsNameTitle != null) {
            groupsNameTitle.setText(groupName);
        }

        camerasListAdapter.getFilter().filter("groupsFilter" + groupName);
    }

    private void showGetGroupsProgress() {
        if (groupsProgressBar != null) {
            groupsProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideGetGroupsProgress() {
        if (groupsProgressBar != null) {
            groupsProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the view to the full list: it collapses the search, sends an empty filter, hides the
     * group panel and restores the toolbar title.
     */
    private void closeAllFilters() {
        if (searchCameraMenuItem != null) {
            searchCameraMenuItem.collapseActionView();
        }

        if (camerasListAdapter != null) {
            camerasListAdapter.getFilter().filter("");
        }

        if (camerasGroupsContainer != null) {
            camerasGroupsContainer.setVisibility(View.GONE);
        }

        // It is also called from network callbacks, and requireActivity throws when the fragment
        // is not attached.
        if (isAdded()) {
            ((MainActivity) requireActivity()).setToolBarTitle(getString(R.string.nav_cameras_title));
        }
    }

    private void showAddCamerasDialog() {
        // Demo accounts cannot add cameras and get only a toast.
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.BaseDialogStyle);

        // requireView throws if the fragment has no view at this point.
        View dialogAddCamerasView = getLayoutInflater().inflate(R.layout.add_cameras_dialog_view, requireView().findViewById(R.id.add_cameras_dialog_view));
        builder.setView(dialogAddCamerasView);

        Button addCameraImoubtn = dialogAddCamerasView.findViewById(R.id.add_camera_imou_btn);
        Button addCameraRtspbtn = dialogAddCamerasView.findViewById(R.id.add_camera_rtsp_btn);

        AlertDialog dialog = builder.create();

        addCameraImoubtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button starts its flow, then closes the chooser and sends its own event.
                prepareAddImouCamera();
                dialog.dismiss();
                MetricaManager.getInstance().sendEvent("Cameras.Click.AddImouCamera");
            }
        });

        addCameraRtspbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRtspCameraDialog();
                dialog.dismiss();
                MetricaManager.getInstance().sendEvent("Cameras.Click.AddRtspCamera");
            }
        });

        dialog.show();
    }

    /**
     * Needs a network connection and then the CAMERA permission before the QR scanner opens. The
     * composite listener forwards each result to both listeners. The first acts only when
     * permission is granted, and deniedLM is built with the long camera-permission text.
     */
    private void prepareAddImouCamera() {
        if (!Utils.isNetworkConnected(requireActivity())) {
            showNoInternetError();
            return;
        }

        PermissionListener permissionListener =
                new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        addImouCamera();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                    }
                };

        CustomDeniedPermissionListener deniedLM = CustomDeniedPermissionListener
                .Builder
                .withContext(getContext())
                .withMessage(getString(R.string.enable_camera_text_long))
                .build();


        // Dexter receives the application context, not the fragment's.
        Dexter.withContext(SYTATORApplication.getAppContext())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new CompositePermissionListener(permissionListener, deniedLM))
                .check();
    }

    /**
     * Builds an RTSP camera dialog with five fields and a live URL preview. Adding requires every
     * field to be filled in.
     */
    private void addRtspCameraDialog() {
        if (!Utils.isNetworkConnected(requireActivity())) {
            showNoInternetError();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.BaseDialogStyle);

        View addRtspCameraView = getLayoutInflater().inflate(R.layout.add_rtsp_camera_dialog_view, requireView().findViewById(R.id.add_rtsp_camera_dialog_view));
        builder.setView(addRtspCameraView);

        EditText ipAddressCameraEditText = addRtspCameraView.findViewById(R.id.ip_cam_edit_text);
        EditText portCameraEditText = addRtspCameraView.findViewById(R.id.port_cam_edit_text);
        EditText loginCameraEditText = addRtspCameraView.findViewById(R.id.login_cam_edit_text);
        EditText passCameraEditText = addRtspCameraView.findViewById(R.id.pass_cam_edit_text);
        EditText streamFormatEditText = addRtspCameraView.findViewById(R.id.stream_format_cam_edit_text);

        TextView previewUrlTextView = addRtspCameraView.findViewById(R.id.preview_url);

        TextView addCameraBtn = addRtspCameraView.findViewById(R.id.add_btn);
        TextView cancelAddCameraBtn = addRtspCameraView.findViewById(R.id.cancel_btn);

        final AlertDialog dialog = builder.create();

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String ipAddress = ipAddressCameraEditText.getText().toString();
                String port = portCameraEditText.getText().toString();
                String loginCam = loginCameraEditText.getText().toString();
                String passCam = passCameraEditText.getText().toString();
                String streamFormat = streamFormatEditText.getText().toString();

                String rtspUrl = String.format(Locale.getDefault(),
                        "rtsp://%s:%s@%s:%s/%s",
                        loginCam, passCam, ipAddress, port, streamFormat);

                previewUrlTextView.setText(rtspUrl);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        ipAddressCameraEditText.addTextChangedListener(watcher);
        portCameraEditText.addTextChangedListener(watcher);
        loginCameraEditText.addTextChangedListener(watcher);
        passCameraEditText.addTextChangedListener(watcher);
        streamFormatEditText.addTextChangedListener(watcher);

        addCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ipAddress = ipAddressCameraEditText.getText().toString();
                String port = portCameraEditText.getText().toString();
                String loginCam = loginCameraEditText.getText().toString();
                String passCam = passCameraEditText.getText().toString();
                String streamFormat = streamFormatEditText.getText().toString();

                // If any field is empty, a toast is shown and the dialog stays open.
                if (ipAddress.isEmpty()
                        || port.isEmpty()
                        || loginCam.isEmpty()
                        || passCam.isEmpty()
                        || streamFormat.isEmpty()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_empty_fields_text, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same format as the preview, so the submitted URL matches what the user saw.
                String rtspUrl = String.format(Locale.getDefault(),
                        "rtsp://%s:%s@%s:%s/%s",
                        loginCam, passCam, ipAddress, port, streamFormat);

                // The server request and its wait dialog start before this input dialog closes.
                addRtspCamera(rtspUrl);
                dialog.dismiss();
            }
        });

        cancelAddCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The scanner's result comes back to onActivityResult under REQUEST_CODE_QR_SCAN.
     */
    private void addImouCamera() {
        Intent intent = new Intent(requireActivity(), CameraAddActivityQR.class);
        startActivityForResult(intent, CameraAddActivityQR.REQUEST_CODE_QR_SCAN);
    }

    /**
     * Shows a wait dialog while the server adds the camera. On success the same dialog switches to
     * success text with an OK button. On any other state it is replaced by an error dialog showing
     * the response text.
     */
    private void addRtspCamera(String rtspUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View view = View.inflate(requireActivity(), R.layout.await_alert_view, null);
        // The whole custom view is set as the title, so the dialog has no separate message area.
        builder.setCustomTitle(view);

        AlertDialog awaitDialog = builder.create();

        TextView headerTitle = view.findViewById(R.id.header_title);
        TextView mainText = view.findViewById(R.id.main_text);
        ProgressBar progressBar = view.findViewById(R.id.await_progressbar);
        TextView okBtn = view.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                awaitDialog.dismiss();
            }
        });

        awaitDialog.show();

        MobileRetrofitService.getInstance()
                .addRtspCamera(rtspUrl, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
                    @Override
                    public void onCallback(RestState restState, String response) {
                        if (restState == RestState.SUCCESS) {
                            headerTitle.setText(R.string.happened_text);
                            mainText.setText(R.string.some_success_text);
                            progressBar.setVisibility(View.GONE);
                            okBtn.setVisibility(View.VISIBLE);
                            MetricaManager.getInstance().sendEvent("Cameras.AddRtspCamera.Success");
                        } else {
                            awaitDialog.dismiss();
                            showErrorDialog(response);
                            MetricaManager.getInstance().sendEvent("Cameras.AddRtspCamera.Error");
                        }
                    }
                });
    }

    /**
     * A plain dialog whose only action is OK, which closes it.
     */
    private void showNoInternetError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View view = View.inflate(requireActivity(), R.layout.no_internet_connect_alert_dialog, null);
        builder.setCustomTitle(view);

        AlertDialog dialog = builder.create();

        TextView okBtn = view.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The server's response text is shown as the error message.
     */
    private void showErrorDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View view = View.inflate(requireActivity(), R.layout.some_error_alert_dialog, null);
        builder.setCustomTitle(view);

        TextView errorText = view.findViewById(R.id.error_text);
        errorText.setText(errorMessage);

        AlertDialog dialog = builder.create();

        TextView okBtn = view.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Does nothing before the refresh layout exists. Without a network connection it stops the
     * spinner and shows the no-internet dialog instead of loading.
     */
    private void refreshCamerasList() {
        if (refreshLayout == null) {
            return;
        }

        if (!Utils.isNetworkConnected(requireActivity())) {
            refreshLayout.setRefreshing(false);
            showNoInternetError();
            return;
        }

        refreshLayout.setRefreshing(true);
        loadCameras();
    }

    /**
     * Uses camerasListAdapter without a null check, so it must run after initCamerasAdapter.
     */
    private void loadCameras() {
        if (camerasLoading) {
            return;
        }

        camerasLoading = true;
        camerasListAdapter.setLoading(true);
        if (skeletonScreen != null) {
            skeletonScreen.show();
        }

        CamerasRepository.getInstance().getCameras(new CamerasRepository.OnGetCamerasListener() {
            @Override
            public void onGetCameras(List<CameraInfo> cameras) {
                camerasLoading = false;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                // An empty result clears the adapter but leaves the filters as they are.
                if (cameras.isEmpty()) {
                    showEmptyCameraList();

                    if (skeletonScreen != null) {
                        skeletonScreen.hide();
                    }
                    return;
                }

                camerasListAdapter.setCameras(cameras);
                camerasListAdapter.setLoading(false);
                // Active days are requested only for a non-empty camera list.
                ActiveDaysManager.Companion.getInstance().getDaysForAllCameras(cameras);

                if (skeletonScreen != null) {
                    skeletonScreen.hide();
                }

                // A successful load clears any search text and the group filter.
                closeAllFilters();
            }

            @Override
            public void onFailed() {
                camerasLoading = false;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                if (skeletonScreen != null) {
                    skeletonScreen.hide();
                }

                showEmptyCameraList();
            }
        });
    }

    /**
     * Gives the adapter an empty list and ends its loading state.
     */
    private void showEmptyCameraList() {
        final ArrayList<CameraInfo> emptyList = new ArrayList<>();
        camerasListAdapter.setCameras(emptyList);
        camerasListAdapter.setLoading(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, including returns from the camera, add and scanner screens.
        refreshCamerasList();

        int camCount = prefController.getCamerasCount();
        // The unread alert count is refreshed only when the stored camera count is between 1 and
        // 99.
        if (camCount > 0 && camCount < 100) {
            EventsManager.getInstance().refreshUnreadAlertsCount();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful QR scan is parsed. Every result, including cancelled ones and those
        // from AddCameraActivity, ends in a refresh below.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CameraAddActivityQR.REQUEST_CODE_QR_SCAN) {
                // The scan result is read under the QR scanner library's extra key.
                String result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_result");

                try {
                    // A null result, bad JSON or a missing object surfaces as an exception here,
                    // which is caught and reported with a toast.
                    String sn = new Gson().fromJson(result, NewlyAddedCameraDetails.class).getSerialNumber();
                    checkIfCameraAddToCloud(sn, result);
                } catch (Exception e) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_add_qr_cam_info, Toast.LENGTH_SHORT).show();
                    Log.e("MainCamerasFragment", "Error onActivityResult", e);
                }
            }
        }

        // If a load is already running when onResume also refreshes, the camerasLoading flag drops
        // the second one.
        refreshCamerasList();
    }

    /**
     * Asks the server about the scanned serial number. SUCCESS either continues straight to
     * AddCameraActivity or first asks the user to confirm a camera reset. ERROR shows a dialog
     * with a message. Other states do nothing.
     */
    private void checkIfCameraAddToCloud(String sn, String cameraQrScanData) {
        MobileRetrofitService.OnMobileRestHandler.OnStringCallback callback =
                new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
                    @Override
                    public void onCallback(RestState restState, String response) {
                        if (restState == RestState.SUCCESS) {
                            MetricaManager.getInstance().sendEvent("AddCam.ScanQR");
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String modelName = jsonObject.optString("model");
                                // optInt returns 0 for a missing field, so a missing field means
                                // no ethernet port.
                                boolean modelHasEthernetPort = jsonObject.optInt("modelHasEthernetPort") > 0;
                                // A body code of 201 shows the reset dialog. OK continues adding,
                                // and Cancel stops the flow.
                                if (jsonObject.optInt("code") == 201) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
                                    View view = View.inflate(requireActivity(), R.layout.reset_camera_dialog_view, null);
                                    builder.setCustomTitle(view);
                                    AlertDialog dialog = builder.create();

                                    TextView cancelBtn = view.findViewById(R.id.reset_cam_cancel_btn);
                                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });

                                    TextView okBtn = view.findViewById(R.id.reset_cam_ok_btn);
                                    okBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            startAddCameraProcess(cameraQrScanData, modelName, modelHasEthernetPort);
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                } else {
                                    startAddCameraProcess(cameraQrScanData, modelName, modelHasEthernetPort);
                                }
                            } catch (JSONException e) {
                                Log.e("MainCamerasFragment", "Error JSON onSuccess", e);
                            }
                        } else if (restState == RestState.ERROR) {
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                if (responseObj.getInt("code") == CAMERA_ALREADY_ADDED) {
                                    cameraAlreadyAddedDialog(responseObj.getString("message"));
                                } else {
                                    cameraAlreadyAddedDialog(getString(R.string.default_check_serial_cam_error));
                                }
                            } catch (JSONException e) {
                                Log.e("MainCamerasFragment", "Error JSON onError", e);
                            }
                        }
                    }
                };

        MobileRetrofitService.getInstance().checkCameraSerial(sn, callback);
    }

    /**
     * Passes the raw scan data, the model name and the ethernet flag. The result returns to
     * onActivityResult, which only refreshes for this request code.
     */
    private void startAddCameraProcess(String cameraQrScanData, String modelName, boolean modelHasEthernetPort) {
        Intent addCameraIntent = new Intent(getActivity(), AddCameraActivity.class);
        addCameraIntent.putExtra("data_start_add_new_camera", cameraQrScanData);
        addCameraIntent.putExtra("camera_model_name", modelName);
        addCameraIntent.putExtra("camera_has_ethernet", modelHasEthernetPort);
        startActivityForResult(addCameraIntent, AddCameraActivity.REQUEST_CODE_ADD_CAMERA);
    }

    /**
     * The message shown is either the server's text or the default serial-check error.
     */
    private void cameraAlreadyAddedDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View view = View.inflate(requireActivity(), R.layout.camera_already_added_dialog_view, null);
        builder.setCustomTitle(view);

        TextView errorTitle = view.findViewById(R.id.already_added_title);
        errorTitle.setText(message);

        AlertDialog dialog = builder.create();

        TextView okBtn = view.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onDestroyView() {
        // EventsManager is stopped before the base class tears the view down.
        EventsManager.getInstance().killAll();

        super.onDestroyView();
    }
 }
