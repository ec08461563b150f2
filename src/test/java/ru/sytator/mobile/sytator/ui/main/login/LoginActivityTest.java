/*
 * Drives LoginActivity under Robolectric, starting it with the package's launch intent, then
 * checks which screen it opens next, which toast it shows, and what PreferencesController and the
 * MobileRetrofitService singleton hold afterwards. start() builds the activity, signIn() ticks at
 * most one option and submits the form, and nextStart() clears the service's in-memory tokens
 * while keeping preferences, so a test can sign in once and then check the following launch.
 * Server answers come asynchronously, so tests wait through StandInRule.await or
 * StandInRule.nextScreen instead of one looper idle.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The sign-in jobs from the launcher against the stand-in server: password (and its errors), saved
 * data, PIN, fingerprint row, token refresh, the licence gate, password recovery, the push token,
 * a push that opens a camera, and logout from the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * JUnit applies this rule around every test; the tests then reach its helpers through static
     * StandInRule calls.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Assertions read the stored auth type, saved session JSON, encrypted PIN and fingerprint
     * data, and licence version through this singleton.
     */
    private final PreferencesController prefs = PreferencesController.getInstance();

    @Test
    public void launcherSignsInAndOpensTheMainScreen() {
        // The progress view is checked right after the click, before any answer is awaited, so it
        // must already be visible while the request is in flight.
        LoginActivity login = signIn(0, StandInServer.PASSWORD);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_progress).getVisibility());

        // After nextScreen returns, isAuth shows that the service also kept the session in memory.
        assertEquals(MainActivity.class.getName(), StandInRule.nextScreen(login).getComponent().getClassName());
        assertTrue(MobileRetrofitService.getInstance().isAuth());
    }

    @Test
    public void wrongPasswordEmptyFieldAndNoNetworkShowTheirMessages() {
        LoginActivity login = signIn(0, "wrong");
        StandInRule.await(() -> login.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        // The login and password fields must both be emptied after the refused password, not only
        // the password.
        assertToast(login, R.string.invalid_password);
        assertEquals("", ((EditText) login.findViewById(R.id.sign_in_login_field)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.sign_in_password_field)).getText().toString());

        // A typed login with an empty password is rejected before any request, so the toast is
        // checked without waiting.
        type(login, StandInServer.LOGIN, "");
        login.findViewById(R.id.sign_in_btn).performClick();
        assertToast(login, R.string.error_empty_fields_text);

        // With no active network reported, the click must stop before any request, leaving no
        // started screen and an unauthenticated service.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(login, StandInServer.LOGIN, StandInServer.PASSWORD);
        login.findViewById(R.id.sign_in_btn).performClick();
        assertToast(login, R.string.no_internet_connect_text);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(MobileRetrofitService.getInstance().isAuth());
    }

    @Test
    public void savedLoginDataSignsInByItselfOnTheNextStart() {
        // nextScreen waits for the first sign-in to finish, so the saved session is in preferences
        // before the next start reads it.
        StandInRule.nextScreen(signIn(R.id.save_login_data_check_box, StandInServer.PASSWORD));

        LoginActivity next = nextStart();
        // The intent is read right after setup, without waiting, so the saved-data path is
        // expected to start MainActivity during setup itself.
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MobileRetrofitService.getInstance().isAuth());
    }

    @Test
    public void pinSetAfterSignInUnlocksTheNextStart() {
        setUpPin("1234");

        LoginActivity next = nextStart();
        // A stored PIN makes the next start show the PIN entry rather than the form.
        assertEquals(View.VISIBLE, next.findViewById(R.id.pin_container).getVisibility());
        enterPin(next, "1234");
        assertEquals(MainActivity.class.getName(), StandInRule.nextScreen(next).getComponent().getClassName());
    }

    @Test
    public void wrongPinOrLengthShowsItsMessageAndCancelReturnsToTheForm() {
        setUpPin("1234");
        LoginActivity next = nextStart();

        // "4321" has the right length but the wrong digits, while "12" is too short, so each gets
        // its own message.
        enterPin(next, "4321");
        assertToast(next, R.string.error_wrong_pin);
        enterPin(next, "12");
        assertToast(next, R.string.error_pin_length);
        // Cancel shows the form again and clears the stored encrypted PIN to "", so a later start
        // no longer asks for it.
        next.findViewById(R.id.pin_cancel).performClick();
        assertEquals(View.VISIBLE, next.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.pin_container).getVisibility());
        assertEquals("", prefs.getEncryptedPinAuthData());
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void fingerprintRowHidesWithoutHardwareAndItsSignInReachesTheKeyStore() {
        setFingerprintHardware(false);
        // With no biometric hardware reported, even a plain start hides the fingerprint row.
        assertEquals(View.GONE, start().findViewById(R.id.fingerprint_container).getVisibility());

        // Robolectric's phone reports a sensor, but the JVM has no AndroidKeyStore for Goldfinger
        setFingerprintHardware(true);
        // Signing in with the fingerprint option ends in fingerprint_broken, with no fingerprint
        // data saved and no screen opened.
        LoginActivity login = signIn(R.id.sign_in_fingerprint_check_box, StandInServer.PASSWORD);
        StandInRule.await(() -> login.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        assertToast(login, R.string.fingerprint_broken);
        assertEquals("", prefs.getEncryptedFingerAuthData());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void expiringSavedSessionIsRefreshedBeforeTheMainScreen() {
        StandInRule.nextScreen(signIn(R.id.save_login_data_check_box, StandInServer.PASSWORD));
        // The session is read back from preferences, given a near expiry and saved again; the Gson
        // round trip keeps every other field.
        LoginResponse stored = new Gson().fromJson(prefs.getSavedAuthData(), LoginResponse.class);
        // expire is in seconds, so +600 puts it ten minutes ahead: at 1,000,000,000,000 ms now it
        // becomes 1,000,000,000 + 600 = 1,000,000,600.
        stored.expire = System.currentTimeMillis() / 1000 + 600;
        prefs.saveSavedAuthData(new Gson().toJson(stored));

        assertEquals(MainActivity.class.getName(), StandInRule.nextScreen(nextStart()).getComponent().getClassName());
        LoginResponse refreshed = new Gson().fromJson(prefs.getSavedAuthData(), LoginResponse.class);
        // A new access token and a later expiry show that the refresh happened, and a successful
        // devAndGroups call shows that the new token is accepted.
        assertNotEquals(stored.accessToken, refreshed.accessToken);
        assertTrue(refreshed.expire > stored.expire);
        assertEquals(RestState.SUCCESS, StandInRule.devAndGroups().state);
    }

    @Test
    public void refusedRefreshShowsItsMessageOnTheForm() {
        // Only the access and refresh tokens are set, under auth type "saved", so the next start
        // goes straight to a refresh with refresh token "unknown".
        LoginResponse stale = new LoginResponse();
        stale.accessToken = "old";
        stale.refreshToken = "unknown";
        prefs.saveAuthType("saved");
        prefs.saveSavedAuthData(new Gson().toJson(stale));
        // Hardware is reported absent so that the fingerprint row is expected GONE on the form
        // that follows.
        setFingerprintHardware(false);

        LoginActivity login = start();
        StandInRule.await(() -> login.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        assertToast(login, R.string.error_log_authorisation_error);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.fingerprint_container).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void licenceNotAcceptedIsShownAfterSignInAndAcceptingKeepsItsVersion() {
        LoginActivity login = signIn(0, StandInServer.PASSWORD);
        // peek leaves the licence intent queued, so nextScreen below can still take the
        // MainActivity intent that follows it.
        StandInRule.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult licence = shadowOf(login).peekNextStartedActivityForResult();
        assertEquals(LicenseActivity.class.getName(), licence.intent.getComponent().getClassName());
        // LicenseActivity is started for a result with request code 5434, which the result
        // delivery has to match.
        assertEquals(5434, licence.requestCode);

        assertEquals(MainActivity.class.getName(), StandInRule.nextScreen(login).getComponent().getClassName());
        // After acceptance, preferences hold the server's licence version.
        assertEquals(StandInServer.LICENSE_VERSION, prefs.getLicense());
    }

    @Test
    public void decliningTheLicenceWipesTheUserDataAndLogsOut() {
        LoginActivity login = signIn(R.id.save_login_data_check_box, StandInServer.PASSWORD);
        StandInRule.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        // get consumes the licence intent; the same intent is passed back to receiveResult below.
        Intent licence = shadowOf(login).getNextStartedActivity();
        // the session is held but not yet past the licence: another start shows it again
        assertEquals(LicenseActivity.class.getName(), shadowOf(start()).getNextStartedActivity().getComponent().getClassName());

        // Building LicenseActivity from that intent and clicking decline sets its result, and
        // receiveResult hands that code and intent back to login as if the screen had closed.
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class, licence).setup().get();
        screen.findViewById(R.id.license_decline).performClick();
        shadowOf(login).receiveResult(licence, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertLoggedOut();
        // Declining resets the stored licence to the default version as well as logging out.
        assertEquals(PreferencesController.DEFAULT_LICENSE_VERSION, prefs.getLicense());
    }

    @Test
    public void forgotPasswordOpensTheRecoveryPage() {
        LoginActivity login = start();
        login.findViewById(R.id.sign_in_forgot).performClick();

        // The recovery page is a WebActivity whose title comes through the TITLE_KEY extra.
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(login.getString(R.string.lost_pass_title), page.getStringExtra("TITLE_KEY"));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        // The WebView is expected to load the mobile API host with the "#recoverform" fragment.
        assertEquals(ClientBuildConfig.API_MOBILE_HOST + "#recoverform",
                shadowOf(web.<WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void pushTokenRequestFailingHereStillOpensTheMainScreen() {
        // signInOnLauncher(null) returns the controller of the MainActivity that sign-in opened.
        ActivityController<MainActivity> main = StandInRule.signInOnLauncher(null);
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        StandInRule.await(token::isComplete);

        // The Firebase token task completes unsuccessfully here, so no push token is stored, yet
        // the main screen does not finish.
        assertFalse(token.isSuccessful());
        assertNull(prefs.getPushNotificationToken());
        assertFalse(main.get().isFinishing());
        main.pause().stop().destroy();
    }

    @Test
    public void pushNotificationOpensThatCamerasPlayerAtItsTime() {
        // startOf is one hour back in milliseconds and the clip lasts 40,000 ms; both must arrive
        // unchanged in the player's intent.
        long startOf = System.currentTimeMillis() - 3_600_000L;
        Intent push = StandInRule.push("c1002", startOf, 40_000L);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // push() is expected to have posted a notification on the app's channel, with that channel
        // registered under its configured name.
        assertEquals(ClientBuildConfig.CHANNEL_ID, shadowOf(manager).getAllNotifications().get(0).getChannelId());
        assertEquals(ClientBuildConfig.CHANNEL_NAME, manager.getNotificationChannel(ClientBuildConfig.CHANNEL_ID).getName());
        assertEquals(LoginActivity.class.getName(), push.getComponent().getClassName());
        // The push intent is handed to the launcher sign-in, which here opens CameraActivity
        // instead of MainActivity.
        ActivityController<CameraActivity> player = StandInRule.signInOnLauncher(push);

        Intent opened = player.get().getIntent();
        assertEquals("c1002", opened.<CameraInfo>getParcelableExtra("camera_info").getDevcode());
        assertTrue(opened.getBooleanExtra("isFromPush", false));
        assertEquals(startOf, opened.getLongExtra("startOf", 0));
        assertEquals(40_000L, opened.getLongExtra("duration", 0));
        player.pause().stop().destroy();
    }

    @Test
    public void pushWhoseCameraListFailsOpensTheMainScreen() {
        // a saved session far from expiry that the server no longer takes (signed out elsewhere)
        LoginResponse revoked = new LoginResponse();
        revoked.accessToken = "revoked";
        // The expiry is 86,400 s, one day ahead, so no refresh is tried, and the licence version
        // matches in both the session and preferences, so the licence screen is skipped.
        revoked.expire = System.currentTimeMillis() / 1000 + 86_400;
        revoked.licenseVersion = StandInServer.LICENSE_VERSION;
        prefs.setLicense(StandInServer.LICENSE_VERSION);
        prefs.saveAuthType("saved");
        prefs.saveSavedAuthData(new Gson().toJson(revoked));

        Intent push = StandInRule.push("c1002", System.currentTimeMillis() - 3_600_000L, 40_000L);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, push).setup().get();
        // When the camera list cannot be loaded, the push still leads to MainActivity rather than
        // the player.
        assertEquals(MainActivity.class.getName(), StandInRule.nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void logoutFromTheProfileWipesTheSignInAndReturnsToIt() {
        Intent next = StandInRule.nextScreen(signIn(R.id.save_login_data_check_box, StandInServer.PASSWORD));
        // An alert is committed before logout so that the emptiness check below proves logout
        // clears the alerts database.
        Db.getAlertsDB().beginTransaction().addAlert(new Alert("c1001", "Hall", 1_000_000L, 1_000_000L, 2_000_000L, false)).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        // The profile tab is selected and the looper idled so that its fragment, and with it the
        // logout row, exists before the click.
        main.<AHBottomNavigation>findViewById(R.id.bottom_navigation_bar).setCurrentItem(MainActivity.BOTTOM_NAV_PROFILE_INDEX);
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.user_profile_logout).performClick();

        assertLoggedOut();
        assertTrue(Db.getAlertsDB().findAll().isEmpty());
        // the tab fragments are static: another test's screen can have them only after this one
        controller.pause().stop().destroy();
    }

    private void assertLoggedOut() {
        // Logout starts LoginActivity from the application context, so the intent is read from the
        // application shadow, not the activity's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Masking keeps only these two flags, so the intent may carry others; both must be set for
        // the back stack to be replaced.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(MobileRetrofitService.getInstance().isAuth());
        assertEquals("", prefs.getAuthType());
        assertEquals("", prefs.getSavedAuthData());
    }

    /** Signs in with a PIN chosen in the dialog that follows, accepting the licence. */
    private static void setUpPin(String pin) {
        // The PIN dialog shows only after the server answers, so await polls until the latest
        // dialog is a MaterialDialog.
        LoginActivity login = signIn(R.id.sign_in_pin_code_check_box, StandInServer.PASSWORD);
        StandInRule.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(pin);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), StandInRule.nextScreen(login).getComponent().getClassName());
    }

    private static void enterPin(LoginActivity login, String pin) {
        ((EditText) login.findViewById(R.id.pin_field)).setText(pin);
        login.findViewById(R.id.sign_in_btn).performClick();
    }

    /** The launcher with one option ticked (0: none) and the form sent. */
    private static LoginActivity signIn(int option, String password) {
        LoginActivity login = start();
        // Any non-zero id is clicked once, which ticks that checkbox from its default state.
        if (option != 0) login.findViewById(option).performClick();
        type(login, StandInServer.LOGIN, password);
        login.findViewById(R.id.sign_in_btn).performClick();
        return login;
    }

    private static void type(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.sign_in_login_field)).setText(user);
        ((EditText) login.findViewById(R.id.sign_in_password_field)).setText(password);
    }

    private static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent gives LoginActivity the same intent as a start from
        // the home screen.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
    }

    /** A new process: the session the service held in memory is gone, the preferences stay. */
    private static LoginActivity nextStart() {
        // Only the three in-memory values are cleared; preferences stay, so the following start
        // finds the saved session or PIN.
        MobileRetrofitService service = MobileRetrofitService.getInstance();
        service.setAuthToken(null);
        service.setRefreshToken(null);
        service.setLicenseVersion(null);
        return start();
    }

    private static void setFingerprintHardware(boolean present) {
        // Shadow.extract gives the Robolectric shadow of the BiometricManager, and its
        // canAuthenticate value is what the activity's hardware check reads.
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(present);
    }

    private static void assertToast(LoginActivity login, int text) {
        // Only the latest toast is compared, so each call checks the message shown most recently.
        assertEquals(login.getString(text), ShadowToast.getTextOfLatestToast());
    }
}
