package ru.sytator.mobile.sytator.ui.main.profile.settings;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.BuildConfig;
import ru.sytator.mobile.sytator.R;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The profile's pages: the user's data from the server, and the app's version.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsPagesTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void userDataPageShowsTheServersProfileOrSaysItFailed() {
        AppCompatActivity signedOut = show(SettingsUserDataFragment.getInstance());
        StandInRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(signedOut.getString(R.string.error_get_user_data), ShadowToast.getTextOfLatestToast());

        standIn.signIn();
        AppCompatActivity activity = show(SettingsUserDataFragment.getInstance());
        TextView phone = activity.findViewById(R.id.user_data_phone);
        StandInRule.await(() -> phone.getText().length() > 0);
        assertEquals("+70000000000", phone.getText().toString());
        assertEquals(StandInServer.LOGIN, text(activity, R.id.user_data_login));
        assertEquals("1 Example Street", text(activity, R.id.user_data_address));
    }

    @Test
    public void appVersionPageShowsTheBuild() {
        AppCompatActivity activity = show(SettingsAppVersionFragment.getInstance());
        assertEquals("Версия " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")", text(activity, R.id.app_version_name));
        assertEquals("Сборка " + BuildConfig.GIT_HASH + " " + BuildConfig.BUILD_TIME, text(activity, R.id.app_version_build));
    }

    private static AppCompatActivity show(Fragment fragment) {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
