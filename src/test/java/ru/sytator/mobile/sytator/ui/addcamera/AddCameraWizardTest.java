package ru.sytator.mobile.sytator.ui.addcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.company.NetSDK.CFG_NETAPP_WLAN;
import com.company.NetSDK.INetSDK;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepSuccessScreenViewHolder;
import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class AddCameraWizardTest {
    private static final String SERIAL = "7J0BB0001";
    private static final String SECURITY_CODE = "L2x9Kq";

    @Rule
    public final StandInRule standIn = new StandInRule();
    private WifiManager wifiManager;
    private AddCameraActivity activity;

    @Before
    public void setUp() {
        standIn.signIn();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf(home).setNetworkId(1);
        shadowOf(home).setFrequency(2437);
        shadowOf(wifiManager).setConnectionInfo(home);
        shadowOf(wifiManager).setDhcpInfo(new DhcpInfo());
        INetSDK.VISIBLE_NETWORKS.clear();
        INetSDK.CONFIGS.clear();
        Intent intent = new Intent(app, AddCameraActivity.class)
                .putExtra("data_start_add_new_camera", "{\"SN\":\"" + SERIAL + "\",\"SC\":\"" + SECURITY_CODE + "\"}")
                .putExtra("camera_model_name", "IPC-C22EP")
                .putExtra("camera_has_ethernet", true);
        activity = Robolectric.buildActivity(AddCameraActivity.class, intent).setup().get();
    }

    @Test
    public void ethernetCameraIsRegisteredAfterTheInstructionSteps() {
        assertEquals("IPC-C22EP", this.<TextView>find(R.id.step_title).getText().toString());
        click(R.id.step_choice_ethernet);
        for (int step = 0; step < 5; step++) {
            click(R.id.button_next); // model, power, green lamp, cable, same router
        }
        String devcode = awaitFinishScreen();
        CameraInfo added = addedCamera();
        assertEquals(devcode, added.getDevcode());
    }

    @Test
    public void wifiCameraIsGivenTheRouterNetworkThroughItsAccessPoint() {
        INetSDK.VISIBLE_NETWORKS.add("Home");
        walkToConnectStep();

        awaitFinishScreen();
        assertEquals(addedCamera().getDevcode(), currentStep().requireArguments().getString("devcode"));
        CFG_NETAPP_WLAN wlan = new Gson().fromJson(INetSDK.CONFIGS.get("WLan"), CFG_NETAPP_WLAN.class);
        assertEquals("Home", new String(wlan.stuWlanInfo[0].szSSID).trim());
        assertEquals("router-pass", new String(wlan.stuWlanInfo[0].szKeys[0]).trim());
    }

    @Test
    public void failedSetupOpensTheRebootHintAndManualModeRetries() {
        walkToConnectStep(); // the camera sees no router

        Intent reboot = awaitStartedActivity();
        assertEquals(RebootCameraInstructionActivity.class.getName(), reboot.getComponent().getClassName());
        assertEquals(RebootCameraInstructionActivity.CameraType.WIFI, reboot.getSerializableExtra(RebootCameraInstructionActivity.CAMERA_TYPE_KEY));

        click(R.id.connect_change_mode);
        assertTrue(this.<TextView>find(R.id.connect_status_text).getText().toString().contains("Camera-" + SERIAL));
        INetSDK.VISIBLE_NETWORKS.add("Home");
        click(R.id.button_next);
        awaitFinishScreen();
    }

    @Test
    public void networkPickedFromTheScanFillsTheWifiStep() {
        ScanResult office = ShadowScanResult.newInstance("Office", "00:00:00:00:00:02", "[WPA2]", -50, 2412);
        ScanResult home = ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2]", -40, 2437);
        shadowOf(wifiManager).setScanResults(Arrays.asList(home, office, home));
        for (int step = 0; step < 3; step++) {
            click(R.id.button_next);
        }

        click(R.id.wifi_name_ssId_text_view);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("Office", this.<TextView>find(R.id.wifi_name_ssId_text_view).getText().toString());
    }

    /** Wi-Fi is the model step's default; the Wi-Fi step takes the network the phone is on. */
    private void walkToConnectStep() {
        for (int step = 0; step < 3; step++) {
            click(R.id.button_next);
        }
        this.<EditText>find(R.id.wifi_password_edit_text).setText("router-pass");
        click(R.id.button_next);
    }

    private String awaitFinishScreen() {
        StandInRule.await(() -> currentStep() instanceof StepSuccessScreenViewHolder);
        return currentStep().requireArguments().getString("devcode");
    }

    private Intent awaitStartedActivity() {
        Intent[] started = new Intent[1];
        StandInRule.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private CameraInfo addedCamera() {
        for (CameraInfo camera : StandInRule.devAndGroups().value.cameras) {
            if (SERIAL.equals(camera.getSerial())) return camera;
        }
        throw new AssertionError("The camera is not on the account");
    }

    private Fragment currentStep() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.add_camera_container);
    }

    private <T extends View> T find(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        T view = currentStep().requireView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    private void click(int id) {
        find(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
