package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.utils.db.Db;
import standin.StandInRule;

/**
 * The events tab: the week's alerts of all cameras newest first; a tap opens the alert's record in
 * the player; long press selects, and the main screen's bar marks read or deletes the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class MainEventsFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView list;
    private long newest;

    @Before
    public void openEventsTab() {
        standIn.signIn();
        newest = System.currentTimeMillis() - 120_000;
        standIn.addAlert("c1002", newest, newest + 30_000, 5);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.<AHBottomNavigation>findViewById(R.id.bottom_navigation_bar).setCurrentItem(MainActivity.BOTTOM_NAV_EVENTS_INDEX);
        shadowOf(main.getMainLooper()).idle();
        list = main.findViewById(R.id.events_rv);
        StandInRule.await(() -> list.getAdapter().getItemCount() > 0
                && main.findViewById(R.id.events_progress_bar).getVisibility() == View.GONE);
        layout();
    }

    @After
    public void closeMainScreen() {
        // the tab fragments are static: the next test's screen can have them only after this one
        controller.pause().stop().destroy();
    }

    @Test
    public void newestAlertFirstOpensItsRecordInThePlayer() {
        assertEquals(Db.getAlertsDB().findAll().size(), list.getAdapter().getItemCount());
        Alert newest = Db.getAlertsDB().findAlert("c1002", this.newest - 5000);
        assertEquals("Yard", text(0, R.id.event_camera_name));
        assertEquals(main.getString(R.string.event_type_human), text(0, R.id.event_type));

        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(newest.getDevcode(), intent.<CameraInfo>getParcelableExtra("camera_info").getDevcode());
        assertEquals(newest.getStartTime(), intent.getLongExtra("startOf", 0));
        assertEquals(newest.getEndTime() - newest.getStartTime(), intent.getLongExtra("duration", 0));
        assertEquals("events", intent.getStringExtra("source"));
        assertTrue(Db.getAlertsDB().findAlert(newest.getDevcode(), newest.getStartTime()).isRead());
    }

    @Test
    public void selectionIsMarkedReadOrDeleted() {
        View bar = main.findViewById(R.id.events_multi_action_container);
        list.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        main.findViewById(R.id.events_action_select_all).performClick();
        main.findViewById(R.id.events_action_read).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(Db.getAlertsDB().findAllUnreadAlertsInWeekRange().isEmpty());

        int count = list.getAdapter().getItemCount();
        list.getChildAt(0).performLongClick();
        main.findViewById(R.id.events_action_delete).performClick();
        StandInRule.await(() -> bar.getVisibility() == View.GONE);
        layout();
        assertEquals(count - 1, list.getAdapter().getItemCount());
        assertEquals(count - 1, Db.getAlertsDB().findAll().size());
        assertNull(Db.getAlertsDB().findAlert("c1002", newest - 5000));
    }

    @Test
    public void filterLeavesTheChosenTypes() {
        int all = list.getAdapter().getItemCount();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.events_menu_filter, 0);
        shadowOf(main.getMainLooper()).idle();
        View filter = main.getSupportFragmentManager().findFragmentByTag("filter_dialog").requireView();
        filter.findViewById(R.id.human_switch).performClick();
        filter.findViewById(R.id.apply_filter_btn).performClick();
        StandInRule.await(() -> main.findViewById(R.id.events_progress_bar).getVisibility() == View.GONE);
        layout();
        List<String> types = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            types.add(text(i, R.id.event_type));
        }
        assertTrue(types.size() > 0 && types.size() < all);
        assertEquals(types.size(), Collections.frequency(types, main.getString(R.string.event_type_human)));
    }

    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
