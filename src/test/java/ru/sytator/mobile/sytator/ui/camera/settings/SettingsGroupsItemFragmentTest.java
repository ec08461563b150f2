package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.sytator.mobile.sytator.ui.camera.settings.CameraSettingsActivityTest.idle;
import static standin.StandInRule.await;
import static standin.StandInRule.devAndGroups;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.Group;
import ru.sytator.mobile.sytator.utils.adapters.GroupsViewPagerAdapter;
import standin.StandInRule;

/**
 * The camera's groups, from its settings menu: the server's tree browsed level by level, the camera
 * moved into a group and out, groups created under the selected one or at the top, a leaf deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsGroupsItemFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    /**
     * Controllers of the screens that openSettings opened, in opening order; reload pauses the one
     * at index 2 and closeScreens destroys them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private CameraSettingsActivity settings;
    /**
     * The groups pager, set by openGroups; each page shows one level of the tree, page 0 being the
     * top level.
     */
    private ViewPager pager;

    @After
    public void closeScreens() {
        // Destroys the newest screen first, so each screen goes while the screens it was opened
        // from still exist.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
    }

    @Test
    public void tappingDownTheTreeShowsThePathAndMovesTheCameraIntoTheLeafGroupAndOut() {
        openGroups("Gate");
        TextView path = settings.findViewById(R.id.settings_hierarchy_groups_text_view);
        View apply = settings.findViewById(R.id.apply_group_btn);
        View outOfGroup = settings.findViewById(R.id.delete_from_group);
        // Nothing is selected yet, so apply stays disabled until a group without children is
        // tapped.
        assertFalse(apply.isEnabled());
        tap(rows(0), "Home");
        // Tapping a group with children adds a page for its level and moves the pager there: two
        // pages, the second holding Home's one child.
        await(() -> pager.getAdapter().getCount() == 2 && rows(1).getChildCount() == 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Home", path.getText().toString());

        // Yard side has no children, so tapping it adds no page and selects it instead: the path
        // grows and apply is enabled.
        tap(rows(1), "Yard side");
        assertEquals("Home / Yard side", path.getText().toString());
        assertTrue(apply.isEnabled());
        apply.performClick();
        answer(R.id.yes_btn);
        // The server now files the camera at index 2 of its list under group "2", which is Yard
        // side.
        assertEquals("2", devAndGroups().value.cameras.get(2).getGroupId());
        await(() -> outOfGroup.getVisibility() == View.VISIBLE);
        // Once the camera is in a group, the path shows only that group's name.
        assertEquals("Yard side", path.getText().toString());

        outOfGroup.performClick();
        answer(R.id.yes_btn);
        // Taking the camera out leaves it with an empty group id on the server.
        assertEquals("", devAndGroups().value.cameras.get(2).getGroupId());
    }

    @Test
    public void groupsAreCreatedUnderTheSelectedOneOrAtTheTopAndALeafIsDeleted() {
        openGroups("Hall");
        View outOfGroup = settings.findViewById(R.id.delete_from_group);
        assertEquals(View.VISIBLE, outOfGroup.getVisibility());
        // The hint names Home, the group selected when this camera's groups opened, as the parent
        // a new group gets.
        AlertDialog create = createGroupDialog();
        assertEquals(settings.getString(R.string.create_group_with_root_hint, "Home"),
                ((TextView) create.findViewById(R.id.hint_text)).getText().toString());
        create.findViewById(R.id.create_btn).performClick();
        // An empty name is refused with a toast and the dialog stays open, so the name can be set
        // below.
        assertEquals(settings.getString(R.string.error_empty_group_name), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.group_name_edit_text)).setText("Porch");
        answer(R.id.create_btn);
        // Created under Home, whose id is "1".
        assertEquals("1", group("Porch").getParent());
        // the camera stays in its group
        assertEquals(View.VISIBLE, outOfGroup.getVisibility());

        create = createGroupDialog();
        ((EditText) create.findViewById(R.id.group_name_edit_text)).setText("Garage");
        // The to-root button creates the group at the top with parent "0", so the top page goes
        // from two rows to three.
        answer(R.id.to_root_btn);
        assertEquals("0", group("Garage").getParent());
        assertEquals(3, rows(0).getChildCount());

        tap(rows(0), "Home");
        await(() -> pager.getAdapter().getCount() == 2 && rows(1).getChildCount() == 2);
        TextView porch = row(rows(1), "Porch");
        long now = SystemClock.uptimeMillis();
        // An up event one pixel inside the row's right edge lands on the icon drawn there and
        // opens the deletion warning for Porch, which has no children.
        porch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, porch.getRight() - 1, 1, 0));
        assertEquals(settings.getString(R.string.group_will_be_deleted_warning, "Porch"),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.main_text)).getText().toString());
        answer(R.id.delete_btn);
        // group returns null once no group on the server has the name.
        assertEquals(null, group("Porch"));
    }

    @Test
    public void theCamerasLeafGroupTappedAgainOffersToTakeItOut() {
        openGroups("Yard");
        View outOfGroup = settings.findViewById(R.id.delete_from_group);
        assertEquals(View.VISIBLE, outOfGroup.getVisibility());
        tap(rows(0), "Home");
        await(() -> pager.getAdapter().getCount() == 2 && rows(1).getChildCount() == 1);
        // On Home's level none of the camera's groups is selected, so the out button is hidden;
        // tapping the camera's own group, Yard side, brings it back.
        assertEquals(View.GONE, outOfGroup.getVisibility());
        tap(rows(1), "Yard side");
        assertEquals(View.VISIBLE, outOfGroup.getVisibility());
    }

    @Test
    public void groupsReloadedWhileADeepLevelIsShownOpenFromTheTopAgain() {
        openGroups("Gate");
        // Porch is created as a child of group "2", Yard side, on the server only; the screen
        // learns of it only through reload.
        StandInRule.call(done -> MobileRetrofitService.getInstance().createGroup("Porch", "2", done::accept));
        reload();
        tap(rows(0), "Home");
        await(() -> pager.getAdapter().getCount() == 2 && rows(1).getChildCount() == 1);
        tap(rows(1), "Yard side");
        await(() -> pager.getAdapter().getCount() == 3 && rows(2).getChildCount() == 1);
        // This reload comes while the third page is shown; afterwards the pager is back to its top
        // level and the walk has to start again from Home.
        reload();
        tap(rows(0), "Home");
        await(() -> pager.getAdapter().getCount() == 2 && rows(1).getChildCount() == 1);
        assertEquals(1, pager.getCurrentItem());
        tap(rows(1), "Yard side");
        await(() -> pager.getAdapter().getCount() == 3 && rows(2).getChildCount() == 1);
        assertEquals("Porch", ((TextView) rows(2).getChildAt(0).findViewById(R.id.cameras_groups_one_item_title)).getText().toString());
    }

    @Test
    public void groupsLeftBeforeTheyLoadAreNotShown() {
        settings = CameraSettingsActivityTest.openSettings("Hall", screens);
        settings.findViewById(R.id.groups_item).performClick();
        // Runs the fragment transaction now, so the progress bar can be found while the load is
        // still running.
        settings.getSupportFragmentManager().executePendingTransactions();
        View progress = settings.findViewById(R.id.groups_progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Back is pressed before the load ends; the later result must not open the groups, so the
        // settings list with the groups item shows again.
        settings.onBackPressed();
        await(() -> progress.getVisibility() == View.GONE);
        assertTrue(settings.findViewById(R.id.groups_item).isShown());
    }

    /** The screen paused and resumed, as when the user comes back to it: the groups load again. */
    private void reload() {
        // A reload sets a new adapter, so comparing against this one tells the new load apart from
        // the old one.
        Object before = pager.getAdapter();
        // Pausing and resuming the screen at index 2 starts the groups load again.
        screens.get(2).pause().resume();
        await(() -> pager.getAdapter() != before && rows(0).getChildCount() > 1);
    }

    @Test
    public void aTapOnALeafsNameInAListSetInFromTheLeftDoesNotDeleteIt() {
        openGroups("Hall");
        RecyclerView rows = rows(0);
        // rows(0) laid the list out at x 0; moving its left edge to 200 makes the pager's
        // coordinates and the row's coordinates differ by 200 px.
        rows.layout(200, 0, 1200, 2000); // the list 200 px in from the screen's left
        TextView office = row(rows, "Office");
        int iconWidth = office.getCompoundDrawables()[2].getBounds().width();
        // For example, a 1000 px row with 16 px right padding and a 48 px icon gives x = 200 +
        // 1000 - 16 - 48 - 100 = 1036 in the pager. In the row that is 836, which is 100 px left
        // of the icon's edge at 936.
        float x = 200 + office.getWidth() - office.getPaddingRight() - iconWidth - 100; // on the name, left of the icon
        long now = SystemClock.uptimeMillis();
        // Cleared so that any dialog found afterwards can only have come from this tap.
        ShadowAlertDialog.reset();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, office.getTop() + 1, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, office.getTop() + 1, 0));
        idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(group("Office") != null);
    }

    private void openGroups(String cameraName) {
        settings = CameraSettingsActivityTest.openSettings(cameraName, screens);
        settings.findViewById(R.id.groups_item).performClick();
        idle();
        pager = settings.findViewById(R.id.edit_settings_groups_pager);
        // The top level has two groups before any are created, so more than one row means the load
        // has reached the screen.
        await(() -> pager.getAdapter() != null && rows(0).getChildCount() > 1);
    }

    private AlertDialog createGroupDialog() {
        // Runs pending work first so the toolbar's menu, with its create item, is in place.
        idle();
        settings.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.create_group, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the button of the latest dialog and waits for the server's answer and the reload. */
    private void answer(int button) {
        // Cleared so the await below cannot match a success toast left over from an earlier
        // action.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        await(() -> settings.getString(R.string.operation_was_success).equals(ShadowToast.getTextOfLatestToast()));
        // Moves the main looper's clock 600 ms ahead and runs what was posted within that time,
        // before the reload is awaited.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The progress bar going away marks the end of the groups' reload.
        await(() -> settings.findViewById(R.id.groups_progress_bar).getVisibility() == View.GONE);
    }

    private static Group group(String name) {
        // Reads the server's groups on each call, so it sees the state after the last answer;
        // returns the first match by name, or null.
        for (Group group : devAndGroups().value.groups) {
            if (group.getGroup_name().equals(name)) return group;
        }
        return null;
    }

    /** The rows of a page, laid out (no frames are drawn here); none while the page has no view. */
    private RecyclerView rows(int page) {
        // Runs pending main-thread work first so the adapter and the fragments' views are current.
        ShadowLooper.idleMainLooper();
        View view = ((GroupsViewPagerAdapter) pager.getAdapter()).getItem(page).getView();
        // A page whose fragment has no view yet yields an empty list, so awaits on its child count
        // keep waiting instead of failing.
        RecyclerView rows = view != null ? (RecyclerView) view : new RecyclerView(pager.getContext());
        // Laying the list out is what makes the RecyclerView create its rows as children.
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    private static TextView row(RecyclerView rows, String groupName) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.cameras_groups_one_item_title);
            if (title.getText().toString().equals(groupName)) return title;
        }
        // Fails the test and names the missing row.
        throw new AssertionError("No row " + groupName);
    }

    private static void tap(RecyclerView rows, String groupName) {
        row(rows, groupName).performClick();
    }
}
