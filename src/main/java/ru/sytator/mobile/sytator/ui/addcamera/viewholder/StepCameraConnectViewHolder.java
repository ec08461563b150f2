/*
 * Runs the camera-connect step end to end. onCreateView reads the connection type and wires the
 * buttons, and onResume or the Next button calls startAddCameraProcess. That method runs addCamera
 * on an io thread, which chains joining the access point, the Wi-Fi check, setupCamera,
 * leaveCameraAccessPoint and the server registration. The outcome comes back on the main thread to
 * onCameraAdded or onAddCameraFailed. The addCameraDisposable field is the shared state that marks
 * a run in progress, and every ending path clears it.
 */
package ru.sytator.mobile.sytator.ui.addcamera.viewholder;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.company.NetSDK.INetSDK;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.AddDeviceResponse;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.OnAddCameraStepsListener;
import ru.sytator.mobile.sytator.ui.addcamera.RebootCameraInstructionActivity;
import ru.sytator.mobile.sytator.ui.addcamera.dahua.SetupPrefsModule;
import ru.sytator.mobile.sytator.utils.Utils;

/**
 * Add-camera step that connects the camera. Over Wi-Fi the phone joins the camera's access point
 * (by itself, or by hand in manual mode), logs in to the camera and gives it the router's network;
 * then the camera is registered on the server and its devcode reported. The work runs on a
 * background thread; a failure opens the reboot instructions, and coming back retries.
 */
public class StepCameraConnectViewHolder extends Fragment {

    /** Port of the vendor SDK on the camera. */
    private static final int CAMERA_SDK_PORT = 37777;
    /**
     * Upper bound in seconds for each wait on the Wi-Fi library's callbacks and for the network
     * polling loop, so leaving the access point can take up to twice this long.
     */
    private static final int WIFI_WAIT_SECONDS = 60;

    /**
     * Set only by newInstance, so it is null when the system recreates the fragment through the
     * public constructor.
     */
    private OnAddCameraStepsListener stepListener;
    /**
     * Set in onCreateView from the "connection_type" argument; the start, failure and background
     * paths all read it.
     */
    private ConnectionType connectionType;
    /**
     * Non-null while a run is in progress. startAddCameraProcess returns early when it is set, and
     * success, failure and stop each reset it to null so that a later start can run.
     */
    private Disposable addCameraDisposable;

    private ProgressBar progressBar;
    private TextView statusText;

    /**
     * As in the other steps the listener is kept in a field only; every use checks for null.
     */
    public static StepCameraConnectViewHolder newInstance(Bundle bundle, OnAddCameraStepsListener listener) {
        StepCameraConnectViewHolder viewHolder = new StepCameraConnectViewHolder(listener);
        viewHolder.setArguments(bundle);
        return viewHolder;
    }

    /**
     * This is the constructor the system uses to recreate the fragment; such an instance gets its
     * arguments back but has no listener.
     */
    public StepCameraConnectViewHolder() {}

    private StepCameraConnectViewHolder(OnAddCameraStepsListener stepListener) {
        this.stepListener = stepListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addcamera_connect, container, false);
        Bundle args = requireArguments();
        // A missing key reads as 0, and 0 as well as any unknown id resolves to ETHERNET through
        // getType.
        connectionType = ConnectionType.getType(args.getInt("connection_type"));
        boolean manual = connectionType == ConnectionType.WIFI_MANUAL;

        progressBar = view.findViewById(R.id.connect_progress);
        statusText = view.findViewById(R.id.connect_status_text);
        if (manual) {
            // In manual mode the user joins the camera's access point by hand, so the hint shows
            // its SSID and password.
            statusText.setText(getString(R.string.add_camera_connect_manual_hint, args.getString("model_ssid"), args.getString("model_pass")));
        }

        Button connectButton = view.findViewById(R.id.button_next);
        // Only manual mode shows the button; the other modes start on their own in onResume.
        connectButton.setVisibility(manual ? View.VISIBLE : View.GONE);
        connectButton.setOnClickListener(v -> startAddCameraProcess());

        TextView changeMode = view.findViewById(R.id.connect_change_mode);
        // Ethernet has no mode switch. The Wi-Fi screens offer the other Wi-Fi mode, and the label
        // names the mode the user would switch to.
        changeMode.setVisibility(connectionType == ConnectionType.ETHERNET ? View.GONE : View.VISIBLE);
        changeMode.setText(manual ? R.string.add_camera_connect_auto_mode : R.string.add_camera_connect_manual_mode);
        changeMode.setOnClickListener(v -> {
            // The running process is cancelled first so that it cannot report completion after the
            // step has been asked to change modes.
            stopAddCameraProcess();
            Bundle extra = new Bundle();
            extra.putBoolean("change_connection", true);
            // Asks for the opposite mode; for example, from auto mode (manual false) the extra
            // carries change_manual true.
            extra.putBoolean("change_manual", !manual);
            if (stepListener != null) {
                stepListener.onStepComplete(AddCameraActivity.STEPS.CAMERA_CONNECT, extra);
            }
        });

        if (stepListener != null) {
            stepListener.setCurrentStep(AddCameraActivity.STEPS.CAMERA_CONNECT);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the first time and again on return from the reboot instructions; in manual mode
        // the user starts it once the phone is on the camera's access point.
        if (connectionType != ConnectionType.WIFI_MANUAL) {
            // Because startAddCameraProcess returns at once while a run is active, a resume during
            // a run does not start a second one.
            startAddCameraProcess();
        }
    }

    @Override
    public void onDestroy() {
        stopAddCameraProcess();
        super.onDestroy();
    }

    private void startAddCameraProcess() {
        if (addCameraDisposable != null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(R.string.add_camera_connect_in_progress);
        // The context and arguments are read here on the main thread, before the work moves to the
        // io scheduler.
        Context context = requireContext().getApplicationContext();
        Bundle args = requireArguments();
        // fromCallable runs addCamera on an io thread. Its devcode or its exception is delivered
        // on the main thread, to onCameraAdded or onAddCameraFailed respectively.
        addCameraDisposable = Observable.fromCallable(() -> addCamera(context, args))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCameraAdded, this::onAddCameraFailed);
    }

    /**
     * Cancels a running process; it ends without reporting.
     */
    public void stopAddCameraProcess() {
        if (addCameraDisposable != null) {
            // After dispose, neither result callback runs, so the listener is not told and the
            // progress UI stays as it was.
            addCameraDisposable.dispose();
            addCameraDisposable = null;
        }
    }

    private void onCameraAdded(String devcode) {
        // Cleared so that a later start is allowed again.
        addCameraDisposable = null;
        Bundle extra = new Bundle();
        extra.putString("devcode", devcode);
        if (stepListener != null) {
            stepListener.onStepComplete(AddCameraActivity.STEPS.CAMERA_CONNECT, extra);
        }
    }

    private void onAddCameraFailed(Throwable throwable) {
        Log.e("StepCameraConnect", "Camera not added", throwable);
        addCameraDisposable = null;
        progressBar.setVisibility(View.GONE);
        statusText.setText(R.string.add_camera_connect_failed);
        Intent intent = new Intent(requireActivity(), RebootCameraInstructionActivity.class);
        // The ETHERNET connection type gives the ETHERNET instructions; both Wi-Fi modes give the
        // WIFI ones.
        intent.putExtra(RebootCameraInstructionActivity.CAMERA_TYPE_KEY, connectionType == ConnectionType.ETHERNET
                ? RebootCameraInstructionActivity.CameraType.ETHERNET : RebootCameraInstructionActivity.CameraType.WIFI);
        startActivity(intent);
    }

    /**
     * Runs on a background thread; returns the devcode or throws.
     */
    private String addCamera(Context context, Bundle args) throws Exception {
        // Ethernet cameras skip every Wi-Fi step and go straight to server registration.
        if (connectionType != ConnectionType.ETHERNET) {
            String cameraSsid = args.getString("model_ssid");
            if (connectionType == ConnectionType.WIFI_AUTO) {
                // Only auto mode joins the access point itself; manual mode relies on the user
                // having joined it already.
                joinCameraAccessPoint(context, cameraSsid, args.getString("model_pass"));
            }
            // This check runs in both Wi-Fi modes, so a failed or timed-out join, or a manual user
            // on another network, ends the run here with an exception.
            if (!WifiUtils.withContext(context).isWifiConnected(cameraSsid)) {
                throw new IllegalStateException("Phone is not on " + cameraSsid);
            }
            // Setup has to finish before leaving, because the camera is reached only through its
            // own access point. Leaving then returns the phone to a network for the server call
            // below.
            setupCamera(context, args);
            leaveCameraAccessPoint(context);
        }
        // blockingFirst waits on this background thread for the server reply; an error from the
        // call is rethrown and reaches onAddCameraFailed.
        AddDeviceResponse response = MobileRetrofitService.getInstance()
                .addImouCam(args.getString("serial_number"), args.getString("def_login"), args.getString("def_pass"))
                .blockingFirst();
        // The server names the new camera's devcode in "success" and a refusal in "danger".
        if (response.success == null || response.success.isEmpty()) {
            throw new IllegalStateException("Server refused the camera: " + response.danger);
        }
        return response.success;
    }

    private void joinCameraAccessPoint(Context context, String ssid, String password) throws InterruptedException {
        // The latch turns the library's callback into a blocking wait. Success and failure both
        // count it down, so the wait ends either way.
        CountDownLatch done = new CountDownLatch(1);
        WifiUtils.withContext(context)
                .connectWith(ssid, password)
                .onConnectionResult(new ConnectionSuccessListener() {
                    @Override
                    public void success() {
                        done.countDown();
                    }

                    @Override
                    public void failed(@NonNull ConnectionErrorCode errorCode) {
                        done.countDown();
                    }
                })
                .start();
        // The await result is ignored, whether it ended by countdown or by timeout; the real
        // outcome is judged by the isWifiConnected check in addCamera.
        done.await(WIFI_WAIT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Logs in to the camera, which is the phone's gateway on its access point, checks that it sees
     * the router, sets its clock and then the router's network, after which it leaves the access
     * point.
     */
    private void setupCamera(Context context, Bundle args) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // While the phone is on the camera's access point, the DHCP gateway is the camera. Its
        // integer address is formatted as dotted IPv4 text for the SDK login.
        String cameraAddress = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
        long loginId = INetSDK.Login(cameraAddress, CAMERA_SDK_PORT, args.getString("def_login"), args.getString("def_pass"));
        // A login id of 0 is taken as failure; in that case no logout is needed, because the try
        // block is never entered.
        if (loginId == 0) {
            throw new IllegalStateException("Camera login failed");
        }
        try {
            SetupPrefsModule setupPrefsModule = new SetupPrefsModule();
            String ssid = args.getString("wifi_name_ssId");
            String password = args.getString("wifi_pass");
            // The || chain short-circuits, so each call runs only if the one before succeeded. The
            // router's network is therefore written only after the camera sees it and its clock
            // has been set.
            if (!setupPrefsModule.isWifiVisibleToCamera(loginId, ssid, password)
                    || !setupPrefsModule.setNtpConfig(loginId)
                    || !setupPrefsModule.setupWifiSsidAndPassword(loginId, ssid, password)) {
                throw new IllegalStateException("Camera setup failed");
            }
        } finally {
            // Runs whether the setup succeeded or threw, so the SDK session is always closed once
            // the login has succeeded.
            INetSDK.Logout(loginId);
        }
    }

    /**
     * Leaves the camera's access point and waits until the phone is back on a network.
     */
    private void leaveCameraAccessPoint(Context context) throws InterruptedException {
        // Same latch pattern as the join: success and failure both release the wait, bounded by
        // WIFI_WAIT_SECONDS.
        CountDownLatch done = new CountDownLatch(1);
        WifiUtils.withContext(context).disconnect(new DisconnectionSuccessListener() {
            @Override
            public void success() {
                done.countDown();
            }

            @Override
            public void failed(@NonNull DisconnectionErrorCode errorCode) {
                done.countDown();
            }
        });
        done.await(WIFI_WAIT_SECONDS, TimeUnit.SECONDS);
        // Polls once a second, up to WIFI_WAIT_SECONDS times, until Utils reports a connection. On
        // timeout the loop just ends and the server call runs anyway.
        for (int i = 0; i < WIFI_WAIT_SECONDS && !Utils.isNetworkConnected(context); i++) {
            Thread.sleep(1000);
        }
    }

    /**
     * The ids match the int stored under "connection_type" in the step's arguments.
     */
    public enum ConnectionType {
        ETHERNET(0),
        WIFI_AUTO(1),
        WIFI_MANUAL(2);

        private final int id;

        ConnectionType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Linear search over the three values; an unknown id falls back to ETHERNET, for example
         * getType(5) returns ETHERNET.
         */
        static ConnectionType getType(int id) {
            for (ConnectionType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return ETHERNET;
        }
    }
}
