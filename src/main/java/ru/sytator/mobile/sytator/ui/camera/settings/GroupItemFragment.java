/*
 * Shows one level of the group tree in a RecyclerView built in code. newInstance stores the roots
 * and the parent both in fields and in serialisable arguments. onCreateView reloads them from the
 * arguments when the fields are empty after recreation. Taps on a row or on its delete control are
 * forwarded to the OnHierarchyChangeLevel listener set from outside.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.sytator.mobile.sytator.api.pojo.Group;
import ru.sytator.mobile.sytator.utils.adapters.GroupHierarchyAdapter;
import ru.sytator.mobile.sytator.utils.helpers.Tree;

/**
 * One page of the group tree: the groups of one level, those under parentGroup (the top level when
 * it is null).
 */
public class GroupItemFragment extends Fragment {

    public interface OnClickGroupItemListener {
        void onClickItem(int position);

        void onClickDeleteItem(Group group);
    }

    /**
     * Set directly by newInstance; null after the system recreates the fragment, until
     * onCreateView restores it from the arguments.
     */
    private ArrayList<Tree> roots;
    private Group parentGroup;
    /**
     * Not kept in the arguments, so it is null after recreation until setHierarchyListener is
     * called again; both click handlers check for null.
     */
    private OnHierarchyChangeLevel hierarchyListener;

    public static GroupItemFragment newInstance(ArrayList<Tree> roots, Group parentGroup) {
        GroupItemFragment fragment = new GroupItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("roots", roots);
        args.putSerializable("parent_group", parentGroup);
        fragment.setArguments(args);
        fragment.roots = roots;
        fragment.parentGroup = parentGroup;
        return fragment;
    }

    public void setHierarchyListener(OnHierarchyChangeLevel hierarchyListener) {
        this.hierarchyListener = hierarchyListener;
    }

    /**
     * The id of the group whose subgroups this page shows; 0 for the top level.
     */
    public int getCategoryId() {
        // The group id is text, so parseInt turns "12" into 12 and throws NumberFormatException on
        // text that is not a number.
        return parentGroup != null ? Integer.parseInt(parentGroup.getGroup_id()) : 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields are empty only on an instance the system recreated; in that case both are
        // read back from the arguments together.
        if (roots == null) {
            roots = (ArrayList<Tree>) requireArguments().getSerializable("roots");
            parentGroup = (Group) requireArguments().getSerializable("parent_group");
        }
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(new GroupHierarchyAdapter(requireContext(), roots, new OnClickGroupItemListener() {
            @Override
            public void onClickItem(int position) {
                if (hierarchyListener != null) {
                    // The tapped row's group id is parsed from text and passed on as the new
                    // level; for example, id "7" gives changeHierarchyLevel(7).
                    hierarchyListener.changeHierarchyLevel(Integer.parseInt(roots.get(position).getGroupData().getGroup_id()));
                }
            }

            @Override
            public void onClickDeleteItem(Group group) {
                if (hierarchyListener != null) hierarchyListener.onDeleteGroup(group);
            }
        }));
        return list;
    }
}
