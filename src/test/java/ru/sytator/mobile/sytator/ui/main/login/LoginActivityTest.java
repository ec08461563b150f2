package ru.sytator.mobile.sytator.ui.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The launcher signs in (a blocking progress while the server answers) and opens the main screen;
 * logging out from the profile wipes the sign-in data and comes back to it in a new task.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void launcherSignsInAndOpensTheMainScreen() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.sign_in_login_field)).setText(StandInServer.LOGIN);
        ((EditText) login.findViewById(R.id.sign_in_password_field)).setText(StandInServer.PASSWORD);
        login.findViewById(R.id.sign_in_btn).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_progress).getVisibility());

        StandInRule.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MobileRetrofitService.getInstance().isAuth());
    }

    @Test
    public void logoutFromTheProfileWipesTheSignInAndReturnsToIt() {
        standIn.signIn();
        PreferencesController.getInstance().saveAuthType("saved");
        PreferencesController.getInstance().saveSavedAuthData("{}");
        Db.getAlertsDB().beginTransaction().addAlert(new Alert("c1001", "Hall", 1_000_000L, 1_000_000L, 2_000_000L, false)).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.<AHBottomNavigation>findViewById(R.id.bottom_navigation_bar).setCurrentItem(MainActivity.BOTTOM_NAV_PROFILE_INDEX);
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.user_profile_logout).performClick();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(MobileRetrofitService.getInstance().isAuth());
        assertEquals("", PreferencesController.getInstance().getAuthType());
        assertEquals("", PreferencesController.getInstance().getSavedAuthData());
        assertTrue(Db.getAlertsDB().findAll().isEmpty());
        // the tab fragments are static: another test's screen can have them only after this one
        controller.pause().stop().destroy();
    }
}
