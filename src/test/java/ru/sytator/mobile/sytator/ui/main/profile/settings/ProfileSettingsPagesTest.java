/*
 * Signs in through StandInRule, opens MainActivity's profile tab before each test and destroys the
 * screen after it, then works the tab's rows: the balance and its web page, the user-data page
 * against the server's profile and against a rejected token, the version text taken from
 * BuildConfig, the help page, and add-camera answers that arrive after the screen has closed.
 * openedPage() turns the next started intent into a built WebActivity so that its toolbar title
 * and loaded URL can be checked, and text() reads any TextView by id.
 */
package ru.sytator.mobile.sytator.ui.main.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.BuildConfig;
import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The profile tab after signing in: the balance and its page, the user's data from the server,
 * the app's version and the help page.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsPagesTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openProfileTab() {
        controller = StandInRule.signInOnLauncher(null);
        main = controller.get();
        // The bottom bar's view at the profile index is clicked, and the looper is idled
        // afterwards so that the fragment transaction runs before the tests look up profile views.
        main.<AHBottomNavigation>findViewById(R.id.bottom_navigation_bar)
                .getViewAtPosition(MainActivity.BOTTOM_NAV_PROFILE_INDEX).performClick();
        shadowOf(main.getMainLooper()).idle();
    }

    @After
    public void closeMainScreen() {
        // the tab fragments are static: the next test's screen can have them only after this one
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void balanceWithItsCurrencyOpensTheBalancePageAndAMissingOneSaysSo() {
        TextView balance = main.findViewById(R.id.money_balance);
        // The balance is loaded asynchronously, so the text is checked only once the progress bar
        // is GONE; it shows the amount with two decimals, then a space and the currency string.
        StandInRule.await(() -> main.findViewById(R.id.balance_progress_bar).getVisibility() == View.GONE);
        assertEquals("150.50 " + main.getString(R.string.balance_currency), balance.getText().toString());

        balance.performClick();
        WebActivity page = openedPage();
        assertEquals(main.getString(R.string.balance_title), text(page, R.id.toolbar_title));
        assertEquals(ClientBuildConfig.API_MOBILE_HOST, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        // With the server's balance cleared, pause and resume make the tab request it again, and
        // the text turns into the empty-balance message.
        standIn.server.setAccount("balance", null);
        controller.pause().resume();
        StandInRule.await(() -> main.getString(R.string.get_money_balance_empty).equals(balance.getText().toString()));
    }

    @Test
    public void userDataPageShowsTheServersProfileOrSaysItFailed() {
        main.findViewById(R.id.user_profile_user_data).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.user_data_title), text(main, R.id.toolbar_title));
        TextView phone = main.findViewById(R.id.user_data_phone);
        // The profile request is answered after the page opens, so the phone field is awaited
        // before any field is compared; login and email both show the account's login.
        StandInRule.await(() -> phone.getText().length() > 0);
        assertEquals("+70000000000", phone.getText().toString());
        assertEquals(StandInServer.LOGIN, text(main, R.id.user_data_login));
        assertEquals(StandInServer.LOGIN, text(main, R.id.user_data_email));
        assertEquals("1 Example Street", text(main, R.id.user_data_address));

        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(main.getMainLooper()).idle();
        // After going back to the profile, an "expired" token makes the next profile request fail,
        // and the page shows error_get_user_data as a toast.
        MobileRetrofitService.getInstance().setAuthToken("expired");
        main.findViewById(R.id.user_profile_user_data).performClick();
        shadowOf(main.getMainLooper()).idle();
        StandInRule.await(() -> main.getString(R.string.error_get_user_data).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void appVersionPageShowsTheBuild() {
        main.findViewById(R.id.user_profile_application_data).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.app_version_title), text(main, R.id.toolbar_title));
        // The Russian labels are literal here, so a change in the resource's wording breaks these
        // checks.
        assertEquals("Версия " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")", text(main, R.id.app_version_name));
        assertEquals("Сборка " + BuildConfig.GIT_HASH + " " + BuildConfig.BUILD_TIME, text(main, R.id.app_version_build));
    }

    @Test
    public void helpOpensTheSupportPage() {
        main.findViewById(R.id.user_profile_help).performClick();
        WebActivity page = openedPage();
        assertEquals(main.getString(R.string.profile_title_help), text(page, R.id.toolbar_title));
        assertEquals(ClientBuildConfig.IPGLAZ_HOST + "podderzhka", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void addAnswersComingAfterTheMainScreenClosedAreLeft() {
        String rtsp = "rtsp://admin:pw@127.0.0.1:554/live";
        MobileRetrofitService service = MobileRetrofitService.getInstance();
        // Adding this RTSP address once first makes the later add of the same address a refused
        // duplicate.
        StandInRule.call(done -> service.addRtspCamera(rtsp, done::accept));
        // Granting CAMERA lets the QR button open the scanner without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera(R.id.add_camera_imou_btn);
        Intent[] scanner = new Intent[1];
        // The one-element array lets the await lambda store the intent it finds, because a lambda
        // can assign only to the contents of an effectively final variable.
        StandInRule.await(() -> (scanner[0] = shadowOf(main).getNextStartedActivity()) != null);
        addCamera(R.id.add_camera_rtsp_btn);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        int[] fields = {R.id.ip_cam_edit_text, R.id.port_cam_edit_text, R.id.login_cam_edit_text, R.id.pass_cam_edit_text, R.id.stream_format_cam_edit_text};
        String[] values = {"127.0.0.1", "554", "admin", "pw", "live"};
        for (int i = 0; i < fields.length; i++) ((EditText) form.findViewById(fields[i])).setText(values[i]);
        // the server answers the RTSP add (refused: added before) and the scanned serial's check
        // (already on the account) only once the main screen has closed
        synchronized (standIn.server) {
            // The add click, the scanner result and the screen's destruction all run while this
            // thread holds the server object's monitor.
            form.findViewById(R.id.add_btn).performClick();
            shadowOf(main).receiveResult(scanner[0], Activity.RESULT_OK,
                    new Intent().putExtra("com.blikoon.qrcodescanner.got_qr_scan_result", "{\"SN\":\"7J0AA0001\"}"));
            controller.pause().stop().destroy();
            controller = null;
        }
        // a later call's answer comes after theirs
        assertEquals(RestState.ERROR, StandInRule.call(done -> service.addRtspCamera(rtsp, done::accept)).state);
    }

    private void addCamera(int button) {
        main.findViewById(R.id.user_profile_add_new_cam).performClick();
        shadowOf(main.getMainLooper()).idle();
        // The add-new-camera row opens a dialog, and the chosen button inside it decides the kind
        // of camera to add.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
    }

    private WebActivity openedPage() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // The next started intent is asserted to target WebActivity and then built, so its toolbar
        // and WebView can be read.
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
