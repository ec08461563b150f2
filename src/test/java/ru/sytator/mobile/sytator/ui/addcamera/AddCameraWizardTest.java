/*
 * Runs Robolectric UI tests of adding a camera, each starting on the signed-in main screen, with
 * @Before setting permissions and the phone's Wi-Fi and @After destroying that screen. Robolectric
 * records started activities instead of launching them. nextStarted takes their intents from that
 * record through the main screen's shadow, the test builds the screen itself, and receiveResult
 * feeds each result back. Wizard steps are fragments in add_camera_container, reached through find
 * and click, which run the main looper around each action, while StandInRule.await polls for work
 * that finishes later. openWizard must come before find, click, back, currentStep or
 * awaitFinishScreen, because they read the wizard field it sets.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.company.NetSDK.CFG_NETAPP_WLAN;
import com.company.NetSDK.CFG_NTP_INFO;
import com.company.NetSDK.INetSDK;
import com.karumi.dexter.DexterActivity;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepCameraConnectViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepSuccessScreenViewHolder;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;

/**
 * Adding a camera from the main screen: the QR code (decoded from an image by the scanner's
 * stand-in) or the serial number typed by hand, the server's check, and the wizard's steps through
 * the phone's Wi-Fi and the camera SDK's stand-in to the camera named on the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the scanner decodes real pixels
public class AddCameraWizardTest {
    private static final String SERIAL = "7J0BB0001"; // new, with an Ethernet port
    private static final String RESET_SERIAL = "7J0BB0002"; // new, server code 201, Wi-Fi only
    /**
     * qrJson puts this code into every QR text, and the manual connect hint is expected to show
     * it.
     */
    private static final String SECURITY_CODE = "L2x9Kq";

    @Rule
    public final StandInRule standIn = new StandInRule();
    /**
     * Set afresh for each test: main and mainController hold the signed-in launcher screen, and
     * wizard and wizardController hold the one built by the latest openWizard.
     */
    private WifiManager wifiManager;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private ActivityController<AddCameraActivity> wizardController;
    private AddCameraActivity wizard;

    @Before
    public void signInAndConnectThePhone() {
        Context app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so Dexter checks pass without a prompt unless a
        // test denies one again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The phone starts on Home at 2437 MHz, a 2.4 GHz channel; the Wi-Fi step test changes
        // this to exercise the network checks.
        connectPhoneTo("Home", 2437);
        // Puts a blank DhcpInfo on the WifiManager shadow for code that reads it.
        shadowOf(wifiManager).setDhcpInfo(new DhcpInfo());
        // INetSDK keeps its state in static collections that outlive a test, so they are emptied
        // before each one. VISIBLE_NETWORKS decides whether the camera can see the router: empty
        // means setup fails.
        INetSDK.VISIBLE_NETWORKS.clear();
        INetSDK.CONFIGS.clear();
        // The controller is kept so @After can take the main screen down.
        mainController = StandInRule.signInOnLauncher(null);
        main = mainController.get();
    }

    @After
    public void closeMainScreen() {
        // the tab fragments are static: the next test's screen can have them only after this one
        mainController.pause().stop().destroy();
    }

    @Test
    public void scannedNewCameraOpensTheWizardAndCode201AsksForAResetFirst() {
        // The camera permission is denied again, so choosing the vendor camera has to go through
        // Dexter's request activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        chooseVendorCamera(false);
        // Dexter asks from its own activity, which is built from the recorded intent to see
        // exactly what was requested.
        DexterActivity ask = Robolectric.buildActivity(DexterActivity.class, nextStarted(DexterActivity.class)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        shadowOf(ask).getNextStartedActivity(); // the system's prompt: the user allows
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Reporting the request as granted lets Dexter call back, and that opens the QR scanner.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        scan(nextStarted(CameraAddActivityQR.class), qrJson(SERIAL));
        Intent wizardIntent = nextStarted(AddCameraActivity.class);
        // The wizard gets the scanned JSON unchanged, plus the model and the Ethernet flag the
        // server reported for the serial.
        assertEquals(qrJson(SERIAL), wizardIntent.getStringExtra("data_start_add_new_camera"));
        assertEquals("IPC-C22EP", wizardIntent.getStringExtra("camera_model_name"));
        assertTrue(wizardIntent.getBooleanExtra("camera_has_ethernet", false));
        shadowOf(main).receiveResult(wizardIntent, Activity.RESULT_CANCELED, null); // the wizard closed

        Intent scanner = openScanner(false);
        scan(scanner, qrJson(RESET_SERIAL));
        // For RESET_SERIAL the server answers 201, so a reset dialog must appear and no screen may
        // start yet.
        AlertDialog reset = awaitDialog(R.id.reset_cam_ok_btn);
        assertNull(shadowOf(main).peekNextStartedActivity());
        // The wizard opens only once the reset is confirmed, this time for a Wi-Fi-only model.
        reset.findViewById(R.id.reset_cam_ok_btn).performClick();
        Intent resetWizard = nextStarted(AddCameraActivity.class);
        assertEquals("IPC-A22", resetWizard.getStringExtra("camera_model_name"));
        assertFalse(resetWizard.getBooleanExtra("camera_has_ethernet", true));
    }

    @Test
    public void scanOnTheProfileTabTellsWhyACameraCantBeAdded() {
        // On the profile tab the add button lives in the tab's layout; idling lets the tab
        // fragment attach before it is clicked.
        main.<AHBottomNavigation>findViewById(R.id.bottom_navigation_bar).setCurrentItem(MainActivity.BOTTOM_NAV_PROFILE_INDEX);
        idle();
        scan(openScanner(true), qrJson("7J0AA0001")); // already on the account
        assertEquals("This camera is already added to your account", dialogText(awaitDialog(R.id.already_added_title)));

        // An unknown serial gets a different server code, for which the default error text is
        // expected.
        scan(openScanner(true), qrJson("7J0ZZ9999")); // no such camera: another code
        assertEquals(main.getString(R.string.default_check_serial_cam_error), dialogText(awaitDialog(R.id.already_added_title)));

        // A QR code that is not camera JSON ends in a toast and starts no screen.
        scan(openScanner(true), "https://example.org/not-a-camera");
        assertEquals(main.getString(R.string.error_add_qr_cam_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void serialTypedByHandIsCheckedAndOpensTheWizard() {
        Intent scannerIntent = openScanner(false);
        CameraAddActivityQR scanner = Robolectric.buildActivity(CameraAddActivityQR.class, scannerIntent).setup().get();
        shadowOf(scanner).getNextStartedActivity(); // the stand-in asks for a picture when it has none
        // The serial button leaves the scanner for manual entry.
        scanner.findViewById(R.id.serial_button).performClick();
        ActivitySerialAdd serialAdd = Robolectric.buildActivity(ActivitySerialAdd.class, nextStarted(ActivitySerialAdd.class)).setup().get();
        EditText serial = serialAdd.findViewById(R.id.serial_field);
        serial.setText(SERIAL);
        serialAdd.findViewById(R.id.button_next).performClick();
        // Only the serial is filled and the security code field is empty, so the empty-fields
        // toast is expected.
        assertEquals(serialAdd.getString(R.string.error_empty_fields_text), ShadowToast.getTextOfLatestToast());

        // 7J0AA0002 is already on the account, so the same dialog as for a scanned known serial is
        // expected.
        serial.setText("7J0AA0002");
        serialAdd.<EditText>findViewById(R.id.sc_field).setText(SECURITY_CODE);
        serialAdd.findViewById(R.id.button_next).performClick();
        assertEquals("This camera is already added to your account", dialogText(awaitDialog(R.id.already_added_title)));

        // The security code is still in its field, so a new serial passes the check and the entry
        // screen finishes itself.
        serial.setText(SERIAL);
        serialAdd.findViewById(R.id.button_next).performClick();
        Intent wizardIntent = nextStarted(AddCameraActivity.class);
        assertTrue(serialAdd.isFinishing());
        assertEquals("IPC-C22EP", wizardIntent.getStringExtra("camera_model_name"));
        openWizard(wizardIntent);
        // The wizard's first step shows the serial through the add_camera_step_serial_number
        // format.
        assertEquals(main.getString(R.string.add_camera_step_serial_number, SERIAL), stepText(R.id.step_text));
    }

    @Test
    public void ethernetStepsRunInOrderWithBackAndClose() {
        openWizard(scanFromCamerasTab(qrJson(SERIAL)));
        assertEquals("IPC-C22EP", stepText(R.id.step_title));
        // The close button asks before leaving, and cancel keeps the wizard open.
        wizard.findViewById(R.id.toolbar_done).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel_btn).performClick();
        assertFalse(wizard.isFinishing());

        // Ethernet is chosen on the model step in place of the default Wi-Fi.
        click(R.id.step_choice_ethernet);
        click(R.id.button_next);
        assertEquals(main.getString(R.string.add_camera_step_power_title), stepText(R.id.step_title));
        // Ticking the reset box is what makes the green lamp step show its reset hint.
        click(R.id.step_reset_check);
        click(R.id.button_next);
        assertEquals(main.getString(R.string.add_camera_step_green_lamp_title), stepText(R.id.step_title));
        assertEquals(View.VISIBLE, find(R.id.step_reset_hint).getVisibility());
        back();
        assertEquals(main.getString(R.string.add_camera_step_power_title), stepText(R.id.step_title));
        // Two nexts from the power step: green lamp, then the Ethernet step.
        click(R.id.button_next);
        click(R.id.button_next);
        assertEquals(main.getString(R.string.add_camera_step_ethernet_title), stepText(R.id.step_title));
        click(R.id.button_next);
        assertEquals(main.getString(R.string.add_camera_step_same_router_title), stepText(R.id.step_title));
        click(R.id.button_next);
        // The last Ethernet step goes straight to adding the camera, and awaitFinishScreen waits
        // for the server and the success step.
        String devcode = awaitFinishScreen();
        // The success step's devcode must be the one the server now lists for SERIAL.
        assertEquals(addedCamera().getDevcode(), devcode);

        wizard.findViewById(R.id.toolbar_done).performClick();
        // On the success step the close dialog offers yes_exit_btn, and leaving through it reports
        // RESULT_CANCELED.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.yes_exit_btn).performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
    }

    @Test
    public void wifiStepChecksTheNetworkAndKeepsThePasswordEncrypted() {
        Intent wizardIntent = scanFromCamerasTab(qrJson(SERIAL));
        openWizard(wizardIntent);
        // The Wi-Fi step fills in the SSID the phone is connected to.
        walkToWifiStep();
        assertEquals("Home", stepText(R.id.wifi_name_ssId_text_view));
        click(R.id.button_next);
        // An empty password is refused with an attention dialog.
        assertEquals(main.getString(R.string.add_camera_step_wifi_screen_empty_password), attentionText());

        ScanResult office = ShadowScanResult.newInstance("Office", "00:00:00:00:00:02", "[WPA2]", -50, 2412);
        ScanResult home = ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2]", -40, 2437);
        // Home is listed twice, so WiFiHelper's de-duplication gives two items, Home and Office,
        // and index 1 picks Office.
        shadowOf(wifiManager).setScanResults(Arrays.asList(home, office, home));
        click(R.id.wifi_name_ssId_text_view);
        AlertDialog networks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, networks.getListView().getCount());
        shadowOf(networks).clickOnItem(1);
        this.<EditText>find(R.id.wifi_password_edit_text).setText("router-pass");
        click(R.id.button_next);
        // The chosen network is not the phone's, so the user is told to connect to Office.
        assertEquals(main.getString(R.string.add_camera_step_wifi_screen_connect_to_wifi, "Office"), attentionText());

        connectPhoneTo("Office", 5180);
        // 5180 MHz is a 5 GHz channel, so with the phone on Office there the band hint is
        // expected.
        click(R.id.button_next);
        assertEquals(main.getString(R.string.add_camera_step_wifi_screen_wifi_ghz_hint), attentionText());

        connectPhoneTo("Office", 2412);
        // 2412 MHz is a 2.4 GHz channel, so the network checks pass; save_pass asks for the
        // password to be kept.
        click(R.id.save_pass);
        click(R.id.button_next);
        assertTrue(currentStep() instanceof StepCameraConnectViewHolder);
        // With VISIBLE_NETWORKS empty, taking the reboot hint intent here also keeps it out of
        // later nextStarted calls.
        nextStarted(RebootCameraInstructionActivity.class); // the camera sees no router
        String stored = PreferencesController.getInstance().getLastWifiName("wifi_pass_Office");
        // The password is stored under wifi_pass_ plus the SSID, and the stored value must be
        // neither empty nor hold the plain password.
        assertFalse(stored.isEmpty() || stored.contains("router-pass"));
        // The first wizard is destroyed so that the next one is built fresh from the same intent.
        wizardController.pause().stop().destroy();

        openWizard(wizardIntent); // the same camera again: the password comes back
        walkToWifiStep();
        // The saved network and password are offered again for the same camera.
        assertEquals("Office", stepText(R.id.wifi_name_ssId_text_view));
        assertEquals("router-pass", stepText(R.id.wifi_password_edit_text));
    }

    @Test
    public void wifiCameraGetsTheRouterNetworkAndClockThroughItsAccessPoint() {
        // With Home visible the camera can reach the router, so setup succeeds.
        INetSDK.VISIBLE_NETWORKS.add("Home");
        CFG_NETAPP_WLAN before = new CFG_NETAPP_WLAN(); // the camera's own DNS is longer than Google's
        byte[] ownDns = "192.168.100.254".getBytes();
        // The seeded DNS is longer than the one the wizard writes, so the trimmed check at the end
        // also shows the old bytes were cleared and not just overlaid.
        System.arraycopy(ownDns, 0, before.stuWlanInfo[0].stuNetwork.szDnsServers[0], 0, ownDns.length);
        // INetSDK.CONFIGS holds each config as JSON under its name, and the wizard's write
        // replaces this entry.
        INetSDK.CONFIGS.put("WLan", new Gson().toJson(before));
        openWizard(scanFromCamerasTab(qrJson(SERIAL)));
        walkToConnectStep();

        String devcode = awaitFinishScreen();
        assertEquals(addedCamera().getDevcode(), devcode);
        // The fixed byte arrays are padded with zeros, and String.trim strips those characters
        // because they are below space.
        CFG_NETAPP_WLAN wlan = new Gson().fromJson(INetSDK.CONFIGS.get("WLan"), CFG_NETAPP_WLAN.class);
        assertEquals("Home", new String(wlan.stuWlanInfo[0].szSSID).trim());
        assertEquals("router-pass", new String(wlan.stuWlanInfo[0].szKeys[0]).trim());
        assertEquals("8.8.8.8", new String(wlan.stuWlanInfo[0].stuNetwork.szDnsServers[0]).trim());
        // The wizard must also switch NTP on and send the phone's default time zone ID.
        CFG_NTP_INFO ntp = new Gson().fromJson(INetSDK.CONFIGS.get("NTP"), CFG_NTP_INFO.class);
        assertTrue(ntp.bEnable);
        assertEquals(TimeZone.getDefault().getID(), new String(ntp.szTimeZoneDesc).trim());
    }

    @Test
    public void failedSetupOpensTheRebootHintAndTryAgainReturns() {
        openWizard(scanFromCamerasTab(qrJson(SERIAL)));
        walkToConnectStep(); // the camera sees no router

        Intent reboot = nextStarted(RebootCameraInstructionActivity.class);
        // The hint is opened for a Wi-Fi camera.
        assertEquals(RebootCameraInstructionActivity.CameraType.WIFI, reboot.getSerializableExtra(RebootCameraInstructionActivity.CAMERA_TYPE_KEY));
        // The wizard is paused, as it would be with the hint screen on top.
        wizardController.pause();
        RebootCameraInstructionActivity hint = Robolectric.buildActivity(RebootCameraInstructionActivity.class, reboot).setup().get();
        assertEquals(main.getString(R.string.hint_reboot_wifi_camera), ((TextView) hint.findViewById(R.id.reboot_camera_text_hint)).getText().toString());
        // Try again finishes the hint, and resuming the wizard retries the connection, which fails
        // again while the router is still not visible.
        hint.findViewById(R.id.button_try_again).performClick();
        assertTrue(hint.isFinishing());
        wizardController.resume(); // tried again, and failed again
        nextStarted(RebootCameraInstructionActivity.class);

        // Manual mode shows the camera's access point name, Camera- plus the serial, and the
        // security code from the QR text.
        click(R.id.connect_change_mode);
        assertEquals(main.getString(R.string.add_camera_connect_manual_hint, "Camera-" + SERIAL, SECURITY_CODE), stepText(R.id.connect_status_text));
        // Now the router is visible, so the manual attempt ends on the success step.
        INetSDK.VISIBLE_NETWORKS.add("Home");
        click(R.id.button_next);
        String devcode = awaitFinishScreen();
        assertEquals(addedCamera().getDevcode(), devcode);
    }

    @Test
    public void finishNamesTheCameraAndTheListShowsIt() {
        Intent wizardIntent = scanFromCamerasTab(qrJson(SERIAL));
        openWizard(wizardIntent);
        click(R.id.step_choice_ethernet);
        // After Ethernet is chosen, five nexts pass the model, power, green lamp, Ethernet and
        // same-router steps to the success step.
        for (int step = 0; step < 5; step++) {
            click(R.id.button_next);
        }
        awaitFinishScreen();
        // Next starts disabled on the success step. A name of only spaces is then sent, and the
        // error dialog is expected for it.
        assertFalse(find(R.id.button_next).isEnabled());
        this.<EditText>find(R.id.name_field).setText("   ");
        click(R.id.button_next);
        assertEquals(main.getString(R.string.error_send_name_new_camera_text), dialogText(awaitDialog(R.id.tv_error_message)));

        this.<EditText>find(R.id.name_field).setText("Porch");
        click(R.id.button_next);
        // The rename finishes later, so the test waits for the wizard to close itself before
        // checking the server.
        StandInRule.await(wizard::isFinishing);
        assertEquals("Porch", addedCamera().getName());
        // The wizard's result goes to the main screen, whose list is then expected to show Porch.
        shadowOf(main).receiveResult(wizardIntent, shadowOf(wizard).getResultCode(), null);
        RecyclerView list = main.findViewById(R.id.cameras_rv);
        StandInRule.await(() -> cameraNames(list).contains("Porch"));
    }

    @Test
    public void nameRefusedAfterTheWizardClosedShowsNothing() {
        openWizard(scanFromCamerasTab(qrJson(SERIAL)));
        click(R.id.step_choice_ethernet);
        for (int step = 0; step < 5; step++) {
            click(R.id.button_next);
        }
        awaitFinishScreen();
        this.<EditText>find(R.id.name_field).setText("   ");
        // performClick without idling, so the wizard is destroyed while the rename request is
        // still pending.
        find(R.id.button_next).performClick();
        wizardController.pause().stop().destroy(); // closed before the server refuses the name
        StandInRule.devAndGroups(); // asked after the name, so answered after it
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // A destroyed wizard must show no error dialog.
        assertTrue(shown == null || !shown.isShowing());
    }

    @Test
    public void wifiTroubleshootingOpensTheHelpPage() {
        openWizard(scanFromCamerasTab(qrJson(SERIAL)));
        walkToWifiStep();
        // The router hint opens the connection statements screen, and its help link opens the
        // in-app web page.
        click(R.id.wifi_router_hint);
        ConnectionStatementsActivity statements = Robolectric.buildActivity(ConnectionStatementsActivity.class,
                nextStarted(ConnectionStatementsActivity.class)).setup().get();
        statements.findViewById(R.id.iNeedHelpText).performClick();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, nextStarted(WebActivity.class)).setup().get();
        assertEquals(web.getString(R.string.profile_title_help), ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());
        // The page must load the help path on the client's configured host.
        assertEquals(ClientBuildConfig.IPGLAZ_HOST + "podderzhka", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        web.findViewById(R.id.toolbar_back_arrow).performClick();
        assertTrue(web.isFinishing());
    }

    /**
     * Builds the QR text the scanner expects: the serial under SN, the type IPC, and SECURITY_CODE
     * under SC; qrJson(SERIAL) starts {"SN":"7J0BB0001","DT":"IPC".
     */
    private static String qrJson(String serial) {
        return "{\"SN\":\"" + serial + "\",\"DT\":\"IPC\",\"SC\":\"" + SECURITY_CODE + "\",\"NC\":\"L\"}";
    }

    /**
     * Replaces the phone's current connection. A network id other than -1 is how Android marks an
     * active connection, and the frequency in MHz lets the wizard tell 2.4 GHz from 5 GHz.
     */
    private void connectPhoneTo(String ssid, int frequency) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setFrequency(frequency);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** "Add camera" on the cameras tab's menu or the profile tab, then the vendor's camera: the scanner starts. */
    private Intent openScanner(boolean onProfileTab) {
        chooseVendorCamera(onProfileTab);
        return nextStarted(CameraAddActivityQR.class);
    }

    private void chooseVendorCamera(boolean onProfileTab) {
        if (onProfileTab) {
            main.findViewById(R.id.user_profile_add_new_cam).performClick();
        } else {
            // The cameras tab's add action is a toolbar menu item, fired through its id as a tap
            // would be.
            main.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.add_new_camera_item, 0);
        }
        // Idling lets the choice dialog show before its vendor button is clicked.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_camera_imou_btn).performClick();
    }

    /** The scanner is shown a QR image of the text and its result goes back to the main screen. */
    private void scan(Intent scannerIntent, String text) {
        // The scanner gets the QR image URI as its intent data, and is expected to decode it
        // during setup and finish at once.
        CameraAddActivityQR scanner = Robolectric.buildActivity(CameraAddActivityQR.class,
                new Intent(scannerIntent).setData(qrImage(text))).setup().get();
        assertTrue(scanner.isFinishing());
        // receiveResult hands the scanner's code and intent to the main screen as
        // onActivityResult, matched by the original request intent.
        shadowOf(main).receiveResult(scannerIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private Intent scanFromCamerasTab(String text) {
        scan(openScanner(false), text);
        return nextStarted(AddCameraActivity.class);
    }

    private static Uri qrImage(String text) {
        try {
            // A 300 by 300 matrix; zxing scales the code and its quiet zone to fill it.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            int[] pixels = new int[300 * 300];
            for (int i = 0; i < pixels.length; i++) {
                // Row-major: index i is column i % 300 and row i / 300, so i = 301 is x 1, y 1.
                pixels[i] = matrix.get(i % 300, i / 300) ? Color.BLACK : Color.WHITE;
            }
            // The image goes to the app cache, and the scanner opens it through a file URI.
            File file = File.createTempFile("qr-code", ".png", RuntimeEnvironment.getApplication().getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            // Any encoding or IO failure fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    private void openWizard(Intent intent) {
        // setup takes the wizard through create, start and resume, so its first step fragment is
        // attached.
        wizardController = Robolectric.buildActivity(AddCameraActivity.class, intent).setup();
        wizard = wizardController.get();
    }

    /** Wi-Fi is the model step's default: model, power, green lamp. */
    private void walkToWifiStep() {
        for (int step = 0; step < 3; step++) {
            click(R.id.button_next);
        }
    }

    private void walkToConnectStep() {
        walkToWifiStep();
        this.<EditText>find(R.id.wifi_password_edit_text).setText("router-pass");
        // With the phone already on Home at 2.4 GHz, this next leaves the Wi-Fi step for the
        // connect step.
        click(R.id.button_next);
    }

    private String awaitFinishScreen() {
        // Waits until the success fragment is current; its devcode argument names the camera the
        // wizard added.
        StandInRule.await(() -> currentStep() instanceof StepSuccessScreenViewHolder);
        return currentStep().requireArguments().getString("devcode");
    }

    private Intent nextStarted(Class<? extends Activity> screen) {
        // The one-element array lets the lambda hand back the intent it found.
        Intent[] started = new Intent[1];
        // Each intent taken that is not for the wanted screen is dropped, so a call for the wrong
        // class uses up the intents before it.
        StandInRule.await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && started[0].getComponent() != null && screen.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }

    private static AlertDialog awaitDialog(int viewId) {
        // Waits for the newest dialog to be showing and to contain the given view, which is what
        // tells the dialogs apart.
        StandInRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(viewId) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogText(AlertDialog dialog) {
        // The text comes from whichever of the two layouts the dialog uses. The dialog is then
        // dismissed so the next await does not find it again.
        TextView text = dialog.findViewById(R.id.already_added_title);
        text = text != null ? text : dialog.findViewById(R.id.tv_error_message);
        dialog.dismiss();
        return text.getText().toString();
    }

    private static String attentionText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing first still leaves the content view searchable.
        dialog.dismiss();
        return ((TextView) dialog.findViewById(R.id.attention_mine_text)).getText().toString();
    }

    private CameraInfo addedCamera() {
        // Fetches the current server list and picks SERIAL's camera, failing if the wizard did not
        // add it.
        for (CameraInfo camera : StandInRule.devAndGroups().value.cameras) {
            if (SERIAL.equals(camera.getSerial())) return camera;
        }
        throw new AssertionError("The camera is not on the account");
    }

    private static List<String> cameraNames(RecyclerView list) {
        // The list is measured and laid out at 1080 by 100000 pixels, so the RecyclerView binds a
        // row for every camera rather than one screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row without camera_name is skipped.
            TextView name = list.getChildAt(i).findViewById(R.id.camera_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private Fragment currentStep() {
        // The wizard shows one step fragment at a time in add_camera_container.
        return wizard.getSupportFragmentManager().findFragmentById(R.id.add_camera_container);
    }

    private <T extends View> T find(int id) {
        // Idling first lets pending step changes commit, so the view comes from the current step.
        idle();
        // requireView throws if the step has no view yet.
        T view = currentStep().requireView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    private String stepText(int id) {
        return this.<TextView>find(id).getText().toString();
    }

    private void click(int id) {
        // The looper runs again after the click, so its effects, such as a step change or a
        // dialog, are in place.
        find(id).performClick();
        idle();
    }

    private void back() {
        // The back arrow sits in the wizard's toolbar, outside the step fragments, so it is found
        // on the activity.
        wizard.findViewById(R.id.toolbar_back_arrow).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task due now on the main looper; tasks posted for later keep waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
