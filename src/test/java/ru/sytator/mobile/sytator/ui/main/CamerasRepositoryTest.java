/*
 * Opens the main screen for a signed-in account and follows the cameras tab as its list changes on
 * the server. After the first load the list and the camera count saved in preferences agree with
 * the server. A camera deleted on the server stays in the list across a pause and resume until
 * CamerasRepository's time is reset. After the reset, the next resume loads the list again.
 */
package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInRule.call;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.utils.adapters.CamerasListAdapter;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;

/**
 * The account's cameras: the cameras tab lists them and keeps the list for a while, until its time
 * is reset.
 */
@RunWith(RobolectricTestRunner.class)
public class CamerasRepositoryTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMainScreen() {
        standIn.signIn();
        // setup takes the activity through create, start and resume, so the cameras tab begins
        // loading right away.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void closeMainScreen() {
        // the tab fragments are static: the next test's screen can have them only after this one
        controller.pause().stop().destroy();
    }

    @Test
    public void camerasTabKeepsTheListUntilItsTimeIsReset() {
        RecyclerView list = main.findViewById(R.id.cameras_rv);
        // The account starts with three cameras; waits until the tab's adapter shows them all.
        StandInRule.await(() -> list.getAdapter() instanceof CamerasListAdapter && list.getAdapter().getItemCount() == 3);
        assertEquals(3, PreferencesController.getInstance().getCamerasCount());
        assertTrue(PreferencesController.getInstance().isUserHasMoreOneCamera());

        // c1003 is deleted on the server only; the screen has not been told.
        call(done -> MobileRetrofitService.getInstance().deleteDevice("c1003", done::accept));
        controller.pause().resume();
        shadowOf(main.getMainLooper()).idle();
        // Still three: within its time the repository kept its list and the resume did not fetch
        // again.
        assertEquals(3, list.getAdapter().getItemCount());

        // as the camera settings do after a change
        CamerasRepository.getInstance().resetCashTime();
        controller.pause().resume();
        // After the reset, the resume fetches again and the deleted camera is gone from the list
        // and from the saved count.
        StandInRule.await(() -> list.getAdapter() instanceof CamerasListAdapter && list.getAdapter().getItemCount() == 2);
        assertEquals(2, PreferencesController.getInstance().getCamerasCount());
    }
}
