/*
 * Shows a flat list of group tree nodes, one row per node, each titled with its group name.
 * Tapping a title reports the row position to the fragment's listener and stores it in row_index.
 * A full rebind then paints that row light gray and every other row white. Nodes without children
 * get a right-hand delete icon whose touch reports the group for deletion; nodes with children get
 * an arrow and no touch handling.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.camera.settings.GroupItemFragment;
import ru.sytator.mobile.sytator.utils.helpers.Tree;

public class GroupHierarchyAdapter extends RecyclerView.Adapter<GroupHierarchyAdapter.ViewHolder> {
    private final ArrayList<Tree> roots;
    private final GroupItemFragment.OnClickGroupItemListener groupItemListener;
    private final Context context;
    /**
     * Position of the highlighted row; the start value -1 matches no position, so every row starts
     * white.
     */
    private int row_index = -1;

    public GroupHierarchyAdapter(Context context, ArrayList<Tree> roots, GroupItemFragment.OnClickGroupItemListener groupItem) {
        this.roots = roots;
        this.groupItemListener = groupItem;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.camera_groups_rv_one_item, parent, false);
        return new ViewHolder(view, groupItemListener);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the node's hashCode rather than from its position in the list.
        return roots.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.bind(context,  roots.get(position), position);

        // The listener captures the position at bind time; notifyDataSetChanged rebinds every row,
        // so each captured position is refreshed after any tap.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupItemListener.onClickItem(position);
                row_index = position;
                notifyDataSetChanged();

            }
        });

        // Both branches set a color because holders are recycled: a view that last showed the
        // highlighted row would otherwise keep its light gray.
        int light_gray = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray);
        int white = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white);

        if(row_index == position){
            holder.title.setBackgroundColor(light_gray);
        }
        else {
            holder.title.setBackgroundColor(white);
        }
    }

    @Override
    public int getItemCount() {
        return roots.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        GroupItemFragment.OnClickGroupItemListener listener;

        public ViewHolder(final View itemView, GroupItemFragment.OnClickGroupItemListener listener) {
            super(itemView);
            title = itemView.findViewById(R.id.cameras_groups_one_item_title);
            this.listener = listener;
        }

        public void bind(Context context, Tree parent, int position) {
            title.setText(parent.getGroupData().getGroup_name());

            if(parent.getSubs().isEmpty()) {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_delete_grey_24dp), null);

                title.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                        // right-hand icon.
                        final int DRAWABLE_RIGHT = 2;

                        // a tap released over the right-hand delete icon deletes the group
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            // With a 300 px wide title and a 48 px icon, an up event at x ≥ 252
                            // counts as a delete. Returning true consumes it, so the title's click
                            // listener does not also fire. Returning false lets ordinary taps
                            // reach that listener.
                            if(event.getX() >= (title.getWidth() - title.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                                listener.onClickDeleteItem(parent.getGroupData());

                                return true;
                            }
                        }
                        return false;
                    }
                });
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_baseline_keyboard_arrow_right_24), null);
                // Clearing matters for recycled holders: one that last showed a leaf would
                // otherwise still delete that leaf's group when its parent row is touched.
                title.setOnTouchListener(null);
            }
        }
    }
}
