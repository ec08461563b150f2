package ru.sytator.mobile.sytator.ui.main.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.BuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The profile tab's pages: the user's data from the server, and the app's version.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsPagesTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private ActivityController<MainActivity> controller;

    @After
    public void closeMainScreen() {
        // the tab fragments are static: the next test's screen can have them only after this one
        controller.pause().stop().destroy();
    }

    @Test
    public void userDataPageShowsTheServersProfileOrSaysItFailed() {
        standIn.signIn();
        MainActivity main = openProfilePage(R.id.user_profile_user_data);
        assertEquals(main.getString(R.string.user_data_title), text(main, R.id.toolbar_title));
        TextView phone = main.findViewById(R.id.user_data_phone);
        StandInRule.await(() -> phone.getText().length() > 0);
        assertEquals("+70000000000", phone.getText().toString());
        assertEquals(StandInServer.LOGIN, text(main, R.id.user_data_login));
        assertEquals("1 Example Street", text(main, R.id.user_data_address));
        closeMainScreen();

        MobileRetrofitService.getInstance().setAuthToken("expired");
        MainActivity expired = openProfilePage(R.id.user_profile_user_data);
        StandInRule.await(() -> expired.getString(R.string.error_get_user_data).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void appVersionPageShowsTheBuild() {
        standIn.signIn();
        MainActivity main = openProfilePage(R.id.user_profile_application_data);
        assertEquals("Версия " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")", text(main, R.id.app_version_name));
        assertEquals("Сборка " + BuildConfig.GIT_HASH + " " + BuildConfig.BUILD_TIME, text(main, R.id.app_version_build));
    }

    private MainActivity openProfilePage(int item) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.<AHBottomNavigation>findViewById(R.id.bottom_navigation_bar).setCurrentItem(MainActivity.BOTTOM_NAV_PROFILE_INDEX);
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(item).performClick();
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
