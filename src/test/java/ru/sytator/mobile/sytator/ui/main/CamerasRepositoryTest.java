package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInRule.call;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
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
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.utils.adapters.CamerasListAdapter;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;

/**
 * The account's cameras: the cameras tab lists them and keeps the list for a while, until its time
 * is reset; the multi-view sheet offers the same cameras.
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
        StandInRule.await(() -> list.getAdapter() instanceof CamerasListAdapter && list.getAdapter().getItemCount() == 3);
        assertEquals(3, PreferencesController.getInstance().getCamerasCount());
        assertTrue(PreferencesController.getInstance().isUserHasMoreOneCamera());

        call(done -> MobileRetrofitService.getInstance().deleteDevice("c1003", done::accept));
        controller.pause().resume();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());

        // as the camera settings do after a change
        CamerasRepository.getInstance().resetCashTime();
        controller.pause().resume();
        StandInRule.await(() -> list.getAdapter() instanceof CamerasListAdapter && list.getAdapter().getItemCount() == 2);
        assertEquals(2, PreferencesController.getInstance().getCamerasCount());
    }

    @Test
    public void multiViewSheetOffersTheCameras() {
        List<String> chosen = new ArrayList<>();
        new MultiViewCamerasListSheet(main, new MultiViewCamerasListSheet.OnClickSheetListener() {
            public void onClose() {
            }
            public void onChooseCamera(CameraInfo info) {
                chosen.add(info.getName());
            }
        }).show(main.getSupportFragmentManager(), "TAG");
        shadowOf(main.getMainLooper()).idle();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("TAG").requireView().findViewById(R.id.multi_view_cameras_rv);
        StandInRule.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        list.getChildAt(1).performClick();
        assertEquals("[Yard]", chosen.toString());
    }
}
