/*
 * Lets the user move a camera into one group of a server-side group tree, take it out of its
 * group, and create or delete groups. onResume fetches the groups, GroupsHelper turns them into
 * root trees, and a ViewPager is rebuilt whose first page lists those roots. Each
 * GroupItemFragment page reports taps back through OnHierarchyChangeLevel; a tapped category with
 * children pushes a page for them, and paging back drops the page that was left. lastCategoryId is
 * the shared selection: taps, page changes and the camera's current group write it, while the
 * apply, remove and create dialogs read it. A server change is followed by a fresh fetch of the
 * groups: on success for create and delete, and after a 500 ms delay for moves.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.Group;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.adapters.GroupsViewPagerAdapter;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.helpers.GroupsHelper;
import ru.sytator.mobile.sytator.utils.helpers.Tree;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Acts as the hierarchy listener of every page it creates, so taps, selections and group-delete
 * requests on any page land here.
 */
public class SettingsGroupsItemFragment
        extends Fragment
        implements OnHierarchyChangeLevel {

    /**
     * Recreated by each successful fetch; holds one page per level the user has opened, with the
     * root page at index 0.
     */
    private GroupsViewPagerAdapter adapter;
    private ViewPager pager;
    /**
     * Last non-empty group list from the server; an empty or failed response leaves the previous
     * list in place.
     */
    private List<Group> groups;
    private ArrayList<Tree> roots;
    /**
     * Built from the same list as groups, so names it returns match what the pages show.
     */
    private GroupsHelper helper;
    private TextView hierarchyGroupsTextField;
    private TextView hierarchyGroupsTitle;
    private TextView backBtn;
    private Button applyBtn;
    private ImageView deleteCameraFromGroupBtn;
    private ProgressBar progressBar;
    /**
     * Comes from the "camera_info" argument; its group id and name are changed locally by
     * refreshData after a move or removal.
     */
    private CameraInfo cameraInfo;
    /**
     * Shared selection read by the apply, remove and create dialogs; it holds whatever was written
     * last by a tap, a page change or the camera's current group.
     */
    private int lastCategoryId;
    /**
     * Index of the page selected last; onPageSelected compares it with the new index to tell a
     * step back from a step forward.
     */
    private int current;
    /**
     * Set by showCreateNewGroupDialog before the dialog is built; true means the selection has no
     * hierarchy name, so the dialog hides the parent hint and the to-root button.
     */
    private boolean isRoot = true;

    private static final int DELETE_FROM_GROUP = -1;
    private final PreferencesController prefController = PreferencesController.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without arguments cameraInfo stays null, which also leaves hierarchyGroupsTitle unbound
        // below.
        if (getArguments() != null) {
            cameraInfo = getArguments().getParcelable("camera_info");
        }

        View view = inflater.inflate(R.layout.fragment_settings_groups, container, false);

        viewInit(view);

        setHasOptionsMenu(true);
        return view;
    }

    private void viewInit(View view) {
        progressBar = view.findViewById(R.id.groups_progress_bar);
        applyBtn = view.findViewById(R.id.apply_group_btn);
        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Demo accounts get a toast instead of the confirmation dialog; the same gate
                // guards every action that changes the server.
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(),
                            getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                    return;
                }
                showApplyDialog();
            }
        });

        // The apply button starts disabled; changeHierarchyGroupsTextField enables it only once a
        // category with a positive id is chosen.
        disableButton();

        if (cameraInfo != null){
            hierarchyGroupsTitle = view.findViewById(R.id.hierarchy_groups_title);
            String title = getString(R.string.hierarchy_groups_container_title, cameraInfo.name);
            hierarchyGroupsTitle.setText(title);
        }

        hierarchyGroupsTextField = view.findViewById(R.id.settings_hierarchy_groups_text_view);
        backBtn = view.findViewById(R.id.settings_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back one page; onPageSelected then removes the page that was left.
                if (pager != null) {
                    goBack();
                }
            }
        });

        pager = view.findViewById(R.id.edit_settings_groups_pager);

        deleteCameraFromGroupBtn = view.findViewById(R.id.delete_from_group);
        deleteCameraFromGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(),
                            getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                    return;
                }
               showDeleteFromGroupDialog();
            }
        });
    }

    private void initGroupAdapters() {
        // Root page: all root trees and null group data, since no parent category exists at this
        // level.
        GroupItemFragment fragment = GroupItemFragment.newInstance(roots, null);

        fragment.setHierarchyListener(this);

        // A new adapter on every reload discards every page opened before, so a reload always
        // returns to the top level.
        adapter = new GroupsViewPagerAdapter(getFragmentManager());
        adapter.addFragment(fragment);
        pager.setAdapter(adapter);
        // A reload starts again at the top page with this one listener
        current = 0;
        // Without clearing, every reload would add another listener and each page change would be
        // handled once per past fetch.
        pager.clearOnPageChangeListeners();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            boolean isBackward = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                isBackward = position < 0;
            }

            @Override
            public void onPageSelected(int position) {
                // Moving back drops the page just left, so the adapter only holds the path to the
                // current level. Example: pages 0,1,2 with current 2; selecting 1 removes item 2.
                if (current > position) {
                    adapter.removeItem(position + 1);
                }
                backBtn.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                current = position;
                // The selection follows the page on screen: lastCategoryId becomes the category id
                // that page reports, and the label and buttons are updated from it.
                int selectedCategoryId = ((GroupItemFragment) adapter.getItem(current)).getCategoryId();
                SettingsGroupsItemFragment.this.lastCategoryId = selectedCategoryId;
                changeHierarchyGroupsTextField(selectedCategoryId);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void changeHierarchyLevel(int categoryId) {
        Tree currentCategory = null;

        // Searches each root tree in turn and stops at the first that holds the id.
        for (Tree item : roots) {
            currentCategory = item.getNodeByID(categoryId);
            if (currentCategory != null) {
                break;
            }
        }

        // Runs even when no tree holds the id, so lastCategoryId always tracks the last tap; set
        // first, as the delete button's visibility below is computed from it.
        setCurrentCategoryId(categoryId);

        if (currentCategory != null) {
            // Leaf categories add no page but still become the selection and update the label.
            addHierarchy(currentCategory);
            changeHierarchyGroupsTextField(categoryId);
        }
    }

    private void addHierarchy(Tree category) {
        if (!category.getSubs().isEmpty()) {
            // The children are copied into a new list before being handed to the page, together
            // with the parent's group data.
            GroupItemFragment fragment = GroupItemFragment.newInstance(
                    new ArrayList<Tree>(category.getSubs()), category.getGroupData());

            fragment.setHierarchyListener(this);

            adapter.addFragment(fragment);
            adapter.notifyDataSetChanged();
            // getCount is one past the last index; ViewPager clamps it, so this scrolls to the
            // page just added.
            pager.setCurrentItem(adapter.getCount());
        }
    }

    private void goBack() {
        int pos = pager.getCurrentItem();
        if (pos != 0) {
            // Animated scroll; the page change listener handles removal and the new selection.
            pager.setCurrentItem(pos - 1, true);
        }
    }

    @Override
    public void changeHierarchyGroupsTextField(int categoryId) {
        int selectedTextColor = ContextCompat.getColor(SYTATORApplication
                .getAppContext(), R.color.glaz_dark_blue);
        int greyTextColor = ContextCompat.getColor(SYTATORApplication
                .getAppContext(), R.color.medium_gray);

        // Positive ids are real categories and enable apply; zero or negative ones show the grey
        // placeholder and fall back to the camera's current group, which can rewrite
        // lastCategoryId before the delete button's visibility is decided.
        if (categoryId > 0){
            enableButton();
            hierarchyGroupsTitle.setText(getString(R.string.hierarchy_groups_container_title, cameraInfo.name));
            hierarchyGroupsTextField.setText(helper.getSelectedHierarchyName(categoryId));
            hierarchyGroupsTextField.setTextColor(selectedTextColor);
        } else {
            disableButton();
            hierarchyGroupsTextField.setText(getString(R.string.hierarchy_cameras_groups_text));
            hierarchyGroupsTextField.setTextColor(greyTextColor);

            setCurrentGroupDataOnUi();
        }
        showBtnDeleteCameraFromGroupIfNeed();
    }

    @Override
    public void setCurrentCategoryId(int categoryId) {
        this.lastCategoryId = categoryId;
    }

    @Override
    public void onDeleteGroup(Group group) {
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(SYTATORApplication.getAppContext(),
                    getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
            return;
        }

        showDeleteGroupDialog(group);
    }

    private void showDeleteGroupDialog(Group group){
        // The whole layout, buttons included, is set as the custom title, so the dialog's own
        // buttons are not used and each view dismisses the dialog itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View dialogView = View.inflate(requireActivity(), R.layout.delete_group_alert_dialog, null);
        TextView mainText = dialogView.findViewById(R.id.main_text);

        mainText.setText(getString(R.string.group_will_be_deleted_warning, group.getGroup_name()));

        builder.setCustomTitle(dialogView);

        AlertDialog dialog = builder.create();

        TextView deleteGroupBtn = dialogView.findViewById(R.id.delete_btn);
        deleteGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the group passed in from the page, not lastCategoryId.
                deleteGroup(group.getGroup_id());
                dialog.dismiss();
            }
        });

        TextView cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void deleteGroup(String groupId){
        showProgress();

        // Apply stays disabled because the successful reload rebuilds the pager at the top level,
        // where nothing is selected.
        disableButton();
        MobileRetrofitService.getInstance().deleteGroup(groupId,
                new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
                    @Override
                    public void onCallback(@NonNull RestState state, String message) {
                        hideProgress();
                        if (state == RestState.SUCCESS) {
                            // Reloading rebuilds the tree, so the deleted group's page and entries
                            // disappear.
                            getCameraGroups();
                            Toast.makeText(SYTATORApplication.
                                    getAppContext(), R.string.operation_was_success, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                            Log.e("deleteGroup", "deleteGroup state ERROR");
                        }
                    }
                });
    }

    private void showApplyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View dialogView = View.inflate(requireActivity(), R.layout.move_to_group_alert_dialog, null);
        TextView mainText = dialogView.findViewById(R.id.main_text);

        // The name is taken once, when the dialog opens, and reused for the local camera info
        // after the move.
        String selectedGroup = helper.getSelectedHierarchyName(lastCategoryId);
        mainText.setText(getString(R.string.apply_move_camera_to_group_text, cameraInfo.name, selectedGroup));

        builder.setCustomTitle(dialogView);

        final AlertDialog dialog = builder.create();

        TextView yesBtn = dialogView.findViewById(R.id.yes_btn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The move request and the delayed local refresh are both started here;
                // refreshData does not wait for moveToGroup's callback.
                moveToGroup(lastCategoryId);
                refreshData(String.valueOf(lastCategoryId), selectedGroup);
                dialog.dismiss();
            }
        });

        TextView cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void moveToGroup(int categoryId) {
        // Disabled at once so a second tap cannot send another request; the callback then applies
        // the full disabled styling.
        applyBtn.setEnabled(false);
        MobileRetrofitService.getInstance().editGroups(cameraInfo.getDevcode(), categoryId,
                new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
                    @Override
                    public void onCallback(@NonNull RestState state, String message) {
                        disableButton();
                        if (state == RestState.SUCCESS) {
                            // The success toast and metric event appear only when a group list has
                            // been loaded.
                            if (groups != null) {
                                Log.e("moveToGroup", "id: " + categoryId + ", name: " + new GroupsHelper(groups).getGroupNameById(categoryId));
                                Toast.makeText(SYTATORApplication.getAppContext(), R.string.operation_was_success, Toast.LENGTH_LONG).show();
                                MetricaManager.getInstance().sendEvent("Cam.Settings.MoveToGroups.Success");
                            }
                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(), SYTATORApplication.getAppContext().getString(R.string.error_text) + " " + message, Toast.LENGTH_LONG).show();
                            MetricaManager.getInstance().sendEvent("Cam.Settings.MoveToGroups.Error");
                        }
                    }
                });
    }

    private void showDeleteFromGroupDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        // Reuses the move dialog layout with the removal text.
        View dialogView = View.inflate(requireActivity(), R.layout.move_to_group_alert_dialog, null);
        TextView mainText = dialogView.findViewById(R.id.main_text);

        String selectedGroup = helper.getSelectedHierarchyName(lastCategoryId);
        mainText.setText(getString(R.string.delete_camera_from_group_text, cameraInfo.name, selectedGroup));

        builder.setCustomTitle(dialogView);

        final AlertDialog dialog = builder.create();

        TextView yesBtn = dialogView.findViewById(R.id.yes_btn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DELETE_FROM_GROUP (-1) is sent as the category id; refreshData clears the local
                // group id and name, and resetUiData shows the ungrouped state straight away.
                moveToGroup(DELETE_FROM_GROUP);
                refreshData("", "");
                resetUiData();
                dialog.dismiss();
            }
        });

        TextView cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void refreshData(String groupId, String groupName) {
        // Created on the click handler's thread, so the runnable runs there 500 ms later and
        // updates cameraInfo before the new fetch reads it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraInfo.setGroupId(groupId);
                cameraInfo.setGroupName(groupName);
                getCameraGroups();
            }
        }, 500);
    }

    private void resetUiData(){
        int greyTextColor = ContextCompat.getColor(SYTATORApplication
                .getAppContext(), R.color.medium_gray);
        disableButton();
        hierarchyGroupsTitle.setText(getString(R.string.hierarchy_groups_container_title_current, cameraInfo.name));
        hierarchyGroupsTextField.setText(getString(R.string.hierarchy_cameras_groups_text));
        hierarchyGroupsTextField.setTextColor(greyTextColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The groups are fetched again each time the fragment resumes, which also resets the pager
        // to its top page.
        getCameraGroups();
    }

    private void getCameraGroups(){
        showProgress();
        MobileRetrofitService.getInstance().getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
            @Override
            public void onSuccess(@NonNull RestState state, DevAndGroupsResponse response) {
                hideProgress();
                // The progress bar is hidden before this check, but nothing else touches the UI
                // once the fragment is detached.
                if (!isAdded()) return;
                if (state == RestState.SUCCESS) {
                    if ((response.groups != null) && (!response.groups.isEmpty())) {
                        groups = response.groups;
                        // Order matters: roots must exist before initGroupAdapters reads them, and
                        // setCurrentGroupDataOnUi sets lastCategoryId before
                        // showBtnDeleteCameraFromGroupIfNeed compares it.
                        helper = new GroupsHelper(response.groups);
                        roots = helper.getRoots();
                        //initial groups
                        initGroupAdapters();
                        setCurrentGroupDataOnUi();
                        showBtnDeleteCameraFromGroupIfNeed();
                        isRoot = true;
                    }
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_get_groups, Toast.LENGTH_LONG).show();
                    Log.e("getCameraGroups", "getGroups state ERROR");
                }
            }

            @Override
            public void onError(String text) {
                hideProgress();
                Toast.makeText(SYTATORApplication.getAppContext(), SYTATORApplication.getAppContext().getString(R.string.error_get_groups) + " " + text, Toast.LENGTH_LONG).show();
                Log.e("getCameraGroups", "getGroups onError: " + text);
            }
        });
    }

    private void setCurrentGroupDataOnUi(){
        if ((groups != null) && (cameraInfo != null)) {
            if ((hierarchyGroupsTitle != null) && (hierarchyGroupsTextField != null)){
                int selectedTextColor = ContextCompat.getColor(SYTATORApplication
                        .getAppContext(), R.color.glaz_dark_blue);

                // Ids are compared as strings; on a match lastCategoryId becomes the camera's
                // group, so apply and create act on that group until the user picks another. If
                // nothing matches, the label and selection are left as they were.
                for (Group item : groups){
                    if (item.getGroup_id().equals(cameraInfo.getGroupId())){
                        hierarchyGroupsTitle.setText(getString(R.string.hierarchy_groups_container_title_current, cameraInfo.name));
                        hierarchyGroupsTextField.setText(item.getGroup_name());
                        hierarchyGroupsTextField.setTextColor(selectedTextColor);
                        lastCategoryId = Integer.parseInt(item.getGroup_id());
                    }
                }
            }
        }
    }

    private void showBtnDeleteCameraFromGroupIfNeed(){
        if ((groups != null) && (cameraInfo != null)) {
            if (deleteCameraFromGroupBtn != null) {
                deleteCameraFromGroupBtn.setVisibility(View.GONE);
                // Shown only while the selection is the camera's own group. Example: the camera is
                // in "12" and lastCategoryId is 12, so it is visible; browsing to 15 hides it.
                if (String.valueOf(lastCategoryId).equals(cameraInfo.getGroupId())) {
                    deleteCameraFromGroupBtn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //CREATE NEW GROUP
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.camera_groups_menu, menu);

        menu.findItem(R.id.create_group).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(),
                            getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                    // Both branches return false, so the click is not reported as consumed.
                    return false;
                }
                showCreateNewGroupDialog();
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void showCreateNewGroupDialog() {
        String selectedGroupName = "";
        // A selection with an empty hierarchy name, or no helper yet, counts as the top level.
        if (helper != null) {
            selectedGroupName = helper.getSelectedHierarchyName(lastCategoryId);
            if (selectedGroupName.isEmpty()){
                isRoot = true;
            } else {
                isRoot = false;
            }
        } else {
            isRoot = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.create_group_alert_dialog,
                requireView().findViewById(R.id.create_group_alert_dialog));
        builder.setView(dialogView);

        final EditText groupNameEditText = dialogView.findViewById(R.id.group_name_edit_text);
        final TextView hintText = dialogView.findViewById(R.id.hint_text);
        hintText.setVisibility( isRoot ? View.GONE : View.VISIBLE);
        // The hint names the selected group as the parent; it is hidden at the top level.
        hintText.setText(getString(R.string.create_group_with_root_hint, selectedGroupName));

        final AlertDialog dialog = builder.create();

        TextView createBtn = dialogView.findViewById(R.id.create_btn);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupNameEditText.getText().toString().isEmpty()) {
                    Toast.makeText(SYTATORApplication.getAppContext(),
                            getString(R.string.error_empty_group_name), Toast.LENGTH_SHORT).show();
                } else {
                    // The parent is the current selection, sent as a decimal string.
                    createNewGroup(groupNameEditText.getText().toString(), String.valueOf(lastCategoryId));
                    dialog.dismiss();
                }
            }
        });

        TextView toRootBtn = dialogView.findViewById(R.id.to_root_btn);
        toRootBtn.setVisibility(isRoot ? View.GONE : View.VISIBLE);
        toRootBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupNameEditText.getText().toString().isEmpty()) {
                    Toast.makeText(SYTATORApplication.getAppContext(),
                            getString(R.string.error_empty_group_name), Toast.LENGTH_SHORT).show();
                } else {
                    // An empty parent id is what this button sends to create the group at the top
                    // level.
                    createNewGroup(groupNameEditText.getText().toString(), "");
                    dialog.dismiss();
                }
            }
        });

        TextView cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // With the to-root button hidden, cancel and create share the row half and half; with
        // three buttons each of these two takes 0.3 of the weight.
        if (isRoot){
            setWeight(cancelBtn, 0.5f);
            setWeight(createBtn, 0.5f);
        } else {
            setWeight(cancelBtn, 0.3f);
            setWeight(createBtn, 0.3f);
            createBtn.setText(getString(R.string.yes_create_here));
        }

        dialog.show();
    }

    private void setWeight(View view, float weight){
        // Width 0 with a weight lets the LinearLayout split the row by weight; the new params
        // replace the view's old layout params entirely.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        view.setLayoutParams(params);
    }

    private void createNewGroup(String name, String parentId){
        showProgress();
        disableButton();
        MobileRetrofitService.getInstance().createGroup(name, parentId,
                new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
                    @Override
                    public void onCallback(@NonNull RestState state, String message) {
                        hideProgress();
                        if (state == RestState.SUCCESS) {
                            // A successful create reloads the tree so the new group appears and
                            // the pager returns to its root.
                            getCameraGroups();
                            Toast.makeText(SYTATORApplication.
                                    getAppContext(), R.string.operation_was_success, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                            Log.e("createNewGroup", "createNewGroup state ERROR");
                        }
                    }
                });
    }

    private void showProgress(){
        // progressBar is null until viewInit runs, so calls made before the view exists are
        // ignored.
        if (progressBar != null){
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress(){
        if (progressBar != null){
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The enabled and disabled states differ in background and text color as well as in the
     * enabled flag; these two methods are the only places that set both.
     */
    private void enableButton(){
        if (applyBtn != null) {
            applyBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.
                    getAppContext(), R.drawable.button_gray_rounded));
            applyBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.
                    getAppContext(), R.color.background));
            applyBtn.setEnabled(true);
        }
    }

    private void disableButton(){
        if (applyBtn != null) {
            applyBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.
                    getAppContext(), R.drawable.button_gray_round_stroke));
            applyBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.
                    getAppContext(), R.color.light_gray));
            applyBtn.setEnabled(false);
        }
    }
}
