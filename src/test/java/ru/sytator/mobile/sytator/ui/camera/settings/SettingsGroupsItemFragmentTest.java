package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.StandInRule.await;
import static standin.StandInRule.devAndGroups;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.utils.adapters.GroupsViewPagerAdapter;
import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class SettingsGroupsItemFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void tappingDownTheTreeShowsThePathAndMovesTheCameraIntoTheLeafGroup() {
        standIn.signIn();
        CameraInfo gate = devAndGroups().value.cameras.get(2);
        Bundle args = new Bundle();
        args.putParcelable("camera_info", gate);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, SettingsGroupsItemFragment.class, args).commitNow();
        ViewPager pager = activity.findViewById(R.id.edit_settings_groups_pager);
        await(() -> pager.getAdapter() != null && rows(pager, 0).getChildCount() == 2);

        TextView path = activity.findViewById(R.id.settings_hierarchy_groups_text_view);
        View apply = activity.findViewById(R.id.apply_group_btn);
        assertFalse(apply.isEnabled());
        tap(rows(pager, 0), "Home");
        await(() -> pager.getAdapter().getCount() == 2 && rows(pager, 1).getChildCount() == 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Home", path.getText().toString());

        tap(rows(pager, 1), "Yard side");
        assertEquals("Home / Yard side", path.getText().toString());
        assertTrue(apply.isEnabled());

        apply.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        await(() -> activity.getString(R.string.operation_was_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", devAndGroups().value.cameras.get(2).getGroupId());
    }

    /** The rows of a page, laid out (no frames are drawn here); none while the page has no view. */
    private static RecyclerView rows(ViewPager pager, int page) {
        ShadowLooper.idleMainLooper();
        View view = ((GroupsViewPagerAdapter) pager.getAdapter()).getItem(page).getView();
        RecyclerView rows = view != null ? (RecyclerView) view : new RecyclerView(pager.getContext());
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    private static void tap(RecyclerView rows, String groupName) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.cameras_groups_one_item_title);
            if (title.getText().toString().equals(groupName)) {
                title.performClick();
                return;
            }
        }
        throw new AssertionError("No row " + groupName);
    }
}
