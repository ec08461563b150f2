/*
 * Runs the multi-step add-camera wizard. It unpacks the serial, security code and model data sent
 * by the serial screen, then shows one step fragment at a time in a single container, built by
 * CameraAddStepFactory. Steps report back through OnAddCameraStepsListener. setCurrentStep records
 * which step is showing, and onStepComplete stores what the step returned, picks the next step and
 * pushes the finished one onto a back stack. Before each step is shown, prepareDataForStep fills
 * its arguments from state kept here, such as Wi-Fi credentials, connection type and device code.
 * Back walks the stack, while the close button, and back on the connect step, confirm before
 * cancelling.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

import java.util.ArrayList;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.NewlyAddedCamera;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepCameraConnectViewHolder;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Главный класс для добавления камеры
 */
public class AddCameraActivity extends AppCompatActivity implements OnAddCameraStepsListener {
    /**
     * Request code for starting this activity for a result. The wizard ends with RESULT_OK after
     * the finish step, or RESULT_CANCELED when cancelled.
     */
    public final static int REQUEST_CODE_ADD_CAMERA = 102;

    /**
     * Bundle key for the connection type id put into the green lamp step's arguments.
     */
    public static String CONNECTION_TYPE = "connectionType";
    /**
     * Bundle key read from the power step's result and written into the green lamp step's
     * arguments.
     */
    public static String OPEN_RESET = "openReset";

    private FrameLayout mContainer;
    /**
     * Changed only by setCurrentStep, which the step fragments call; onBackPressed compares it
     * with CAMERA_CONNECT. It starts at 0, which is MODEL_INFO.
     */
    private int mCurrentStepIndex = 0;
    /**
     * Completed steps in the order they were finished. addToBackStack keeps each step at most
     * once.
     */
    private final ArrayList<STEPS> mBackStack = new ArrayList<>();
    /**
     * Last fragment returned by the factory; closeCancel checks it to stop a running connect step.
     */
    private Fragment currentFragment;
    /**
     * Set from the power step's result and cleared as soon as the green lamp arguments are built,
     * so the reset flag is passed only once.
     */
    private boolean openCameraReset;
    private ImageView backArrow;

    /**
     * Set on the model info step. A missing "isWifi" key there counts as Wi-Fi.
     */
    private boolean isWifiConnectSelected = false;
    private boolean isManualModeEnabled = false;
    private String mWifiSsid;
    private String mWifiPass;

    /**
     * Starts as Ethernet. It is recomputed each time the CAMERA_CONNECT arguments are built, and
     * the green lamp step sees whatever value it held last.
     */
    private int mConnectionType = StepCameraConnectViewHolder.ConnectionType.ETHERNET.getId();

    /**
     * Device code returned by the connect step and handed to the finish screen.
     */
    private String mDevcode;

    /**
     * Stays null when the activity starts without extras; each use below checks it for null first.
     */
    private NewlyAddedCameraDetails newlyAddedCameraDetails;
    private NewlyAddedCamera newlyAddedCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera);

        // Without extras, both camera objects stay null and the steps get bundles without camera
        // data.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            String newlyAddedCameraDetailsJson = extra.getString("data_start_add_new_camera");
            String modelName = extra.getString("camera_model_name");
            boolean modelHasEthernetPort = extra.getBoolean("camera_has_ethernet");

            Gson gson = new Gson();
            // The JSON carries only "SN" and "SC", so DT and NC stay null after parsing.
            newlyAddedCameraDetails = gson.fromJson(newlyAddedCameraDetailsJson, NewlyAddedCameraDetails.class);
            newlyAddedCamera = new NewlyAddedCamera(modelName, modelHasEthernetPort);
        }

        viewInit();
        // The index is 0 on every creation, so the wizard always opens on MODEL_INFO.
        goToStep(mCurrentStepIndex);
    }

    private void viewInit() {
        TextView title = findViewById(R.id.toolbar_title);
        title.setSelected(true);
        title.setText(R.string.add_camera_title);

        backArrow = findViewById(R.id.toolbar_back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ImageView closeBtn = findViewById(R.id.toolbar_done);
        closeBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_white_24));
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener((view) -> {
            showCancelAddCameraDialog();
        });

        mContainer = findViewById(R.id.add_camera_container);
    }

    /**
     * Confirms cancelling the wizard. When a serial is known and the phone is on that camera's
     * network (serial "ABC123" gives "Camera-ABC123"), it disconnects first. It closes whether or
     * not the disconnect succeeds, and closes at once otherwise.
     */
    private void showCancelAddCameraDialog() {
        AlertDialog.Builder cancelAddCameraBuilder = new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        View cancelAddCameraView = View.inflate(this, R.layout.before_close_add_camera_alert_dialog, null);
        cancelAddCameraBuilder.setCustomTitle(cancelAddCameraView);

        AlertDialog cancelAddCameraDialog = cancelAddCameraBuilder.create();
        TextView cancelBtn = cancelAddCameraView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAddCameraDialog.dismiss();
            }
        });

        TextView yesExitBtn = cancelAddCameraView.findViewById(R.id.yes_exit_btn);
        yesExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (newlyAddedCameraDetails != null && !newlyAddedCameraDetails.getSerialNumber().isEmpty()) {
                    boolean isWifiConnected = WifiUtils.withContext(SYTATORApplication.getAppContext()).isWifiConnected(newlyAddedCameraDetails.getSSID());
                    if (isWifiConnected) {
                        WifiUtils.withContext(SYTATORApplication.getAppContext())
                                .disconnect(new DisconnectionSuccessListener() {
                                    @Override
                                    public void success() {
                                        closeCancel();
                                    }

                                    @Override
                                    public void failed(DisconnectionErrorCode errorCode) {
                                        // A failed disconnect still closes the screen, so the user
                                        // is not stuck in the wizard.
                                        closeCancel();
                                    }
                                });
                    } else {
                        closeCancel();
                    }
                } else {
                    closeCancel();
                }

                // The dialog is dismissed right away, while closeCancel may run later from the
                // disconnect callback.
                cancelAddCameraDialog.dismiss();
            }
        });

        cancelAddCameraDialog.show();
    }

    /**
     * Lets a showing connect step stop its add process before the activity cancels and finishes.
     */
    private void closeCancel() {
        if (currentFragment instanceof StepCameraConnectViewHolder) {
            StepCameraConnectViewHolder stepConnectHolder = (StepCameraConnectViewHolder) currentFragment;
            stepConnectHolder.stopAddCameraProcess();
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * On the connect step, back behaves like the close button. Elsewhere it reopens the last
     * completed step, or cancels when the stack is empty. For example, on the Wi-Fi path the stack
     * is [MODEL_INFO, POWER_SCREEN, GREEN_LAMP_SCREEN] on WIFI_SCREEN, and back reopens
     * GREEN_LAMP_SCREEN, leaving two entries.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentStepIndex == STEPS.CAMERA_CONNECT.id) {
            showCancelAddCameraDialog();
        } else {
            if (mBackStack.isEmpty()) {
                closeCancel();
            } else {
                STEPS prevStep = popStep();
                if (prevStep != null) {
                    goToStep(prevStep.getId());
                }
            }
        }

    }

    /**
     * An unknown index maps to MODEL_INFO through getStep. commitAllowingStateLoss lets a step
     * change go through even after the activity state is saved, at the cost that the change may
     * not be restored. When the factory returns null, currentFragment becomes null but the
     * container keeps the old fragment.
     */
    private void goToStep(int stepIndex) {
        STEPS step = STEPS.getStep(stepIndex);
        Bundle bundle = new Bundle();
        prepareDataForStep(step, bundle);
        currentFragment = CameraAddStepFactory.createCameraAddStepView(step, bundle, this, mContainer);
        if (currentFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm
                    .beginTransaction()
                    .replace(R.id.add_camera_container, currentFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Fills only the arguments the given step reads; steps not listed get an empty bundle.
     */
    private void prepareDataForStep(STEPS step, Bundle bundle) {

        switch (step) {
            case MODEL_INFO:
                if (newlyAddedCamera != null && newlyAddedCameraDetails != null) {
                    bundle.putString("model_name", newlyAddedCamera.getCameraModelName());
                    bundle.putString("serial_name", newlyAddedCameraDetails.getSerialNumber());
                    bundle.putBoolean("has_ethernet", newlyAddedCamera.isCameraHasEthernetPort());
                    bundle.putInt("camera_image", newlyAddedCamera.getImage());
                }
                break;
            case GREEN_LAMP_SCREEN:
                if (newlyAddedCamera != null) {
                    bundle.putBoolean("hasEthernet", newlyAddedCamera.isCameraHasEthernetPort());
                    if (openCameraReset) {
                        bundle.putBoolean(OPEN_RESET, true);
                        openCameraReset = false;
                    }
                    // Ethernet until a CAMERA_CONNECT step has been prepared, since only that case
                    // and the change-connection branch rewrite the type.
                    bundle.putInt(CONNECTION_TYPE, mConnectionType);
                }
                break;
            case CAMERA_CONNECT:

                // Derived from the two flags: Wi-Fi with manual mode gives WIFI_MANUAL, Wi-Fi
                // alone gives WIFI_AUTO, and anything else gives ETHERNET.
                if (isWifiConnectSelected) {
                    if (isManualModeEnabled) {
                        mConnectionType = StepCameraConnectViewHolder.ConnectionType.WIFI_MANUAL.getId();
                    } else {
                        mConnectionType = StepCameraConnectViewHolder.ConnectionType.WIFI_AUTO.getId();
                    }
                } else {
                    mConnectionType = StepCameraConnectViewHolder.ConnectionType.ETHERNET.getId();
                }

                // Only WIFI_SCREEN sets the credentials, so on the Ethernet path these are null.
                bundle.putString("wifi_name_ssId", mWifiSsid);
                bundle.putString("wifi_pass", mWifiPass);
                bundle.putBoolean("is_wifi", isWifiConnectSelected);
                bundle.putInt("connection_type", mConnectionType);
                if (newlyAddedCamera != null && newlyAddedCameraDetails != null) {
                    bundle.putString("model_ssid", newlyAddedCameraDetails.getSSID());
                    // The security code serves both as the camera network password and as the
                    // default camera password.
                    bundle.putString("model_pass", newlyAddedCameraDetails.getSc());
                    bundle.putString("def_login", newlyAddedCamera.getDefaultLogin());
                    bundle.putString("def_pass", newlyAddedCameraDetails.getSc());
                    bundle.putString("def_email", newlyAddedCamera.getDefaultEmail());
                    bundle.putString("serial_number", newlyAddedCameraDetails.getSerialNumber());
                    bundle.putBoolean("has_ethernet", newlyAddedCamera.isCameraHasEthernetPort());
                }
                break;
            case FINISH_SCREEN:
                if (newlyAddedCamera != null && mDevcode != null) {
                    bundle.putInt("camera_image", newlyAddedCamera.getImage());
                    bundle.putString("devcode", mDevcode);
                }
                break;
            default:
                break;
        }


    }

    /**
     * Only step fragments move the current index; goToStep itself does not change it.
     */
    @Override
    public void setCurrentStep(STEPS step) {
        mCurrentStepIndex = step.getId();
    }

    /**
     * Routes each finished step to the next one. The Wi-Fi path runs MODEL_INFO, POWER_SCREEN,
     * GREEN_LAMP_SCREEN, WIFI_SCREEN, CAMERA_CONNECT, FINISH_SCREEN. The Ethernet path replaces
     * WIFI_SCREEN with ETHERNET_CONNECT followed by SAME_ROUTER.
     */
    @Override
    public void onStepComplete(STEPS step, Bundle extra) {
        switch (step) {
            case MODEL_INFO:
                if (extra != null) {
                    // A missing key means Wi-Fi; a null bundle keeps the earlier choice.
                    isWifiConnectSelected = extra.getBoolean("isWifi", true);
                }
                goToStep(STEPS.POWER_SCREEN.getId());
                addToBackStack(STEPS.MODEL_INFO);
                break;
            case POWER_SCREEN:
                MetricaManager.getInstance().sendEvent("AddCam.PowerCheck.Complete");
                if (extra != null) {
                    openCameraReset = extra.getBoolean(OPEN_RESET, false);
                }
                goToStep(STEPS.GREEN_LAMP_SCREEN.getId());
                addToBackStack(STEPS.POWER_SCREEN);
                break;
            case GREEN_LAMP_SCREEN:
                MetricaManager.getInstance().sendEvent("AddCam.GreenLampCheck.Complete");
                if (isWifiConnectSelected) {
                    goToStep(STEPS.WIFI_SCREEN.getId());
                } else {
                    goToStep(STEPS.ETHERNET_CONNECT.getId());
                }
                addToBackStack(STEPS.GREEN_LAMP_SCREEN);
                break;
            case ETHERNET_CONNECT:
                goToStep(STEPS.SAME_ROUTER.getId());
                addToBackStack(STEPS.ETHERNET_CONNECT);
                break;
            case SAME_ROUTER:
                goToStep(STEPS.CAMERA_CONNECT.getId());
                addToBackStack(STEPS.SAME_ROUTER);
                break;
            case WIFI_SCREEN:
                MetricaManager.getInstance().sendEvent("AddCam.Wi-Fi.Router.Auth.Complete");
                // Each credential is replaced only when the step returned one, so earlier values
                // survive a null.
                if (extra.getString("wifi_name_ssId") != null) {
                    mWifiSsid = extra.getString("wifi_name_ssId");
                }
                if (extra.getString("wifi_pass") != null) {
                    mWifiPass = extra.getString("wifi_pass");
                }
                isManualModeEnabled = extra.getBoolean("manual_mode", false);
                if (isManualModeEnabled) {
                    MetricaManager.getInstance().sendEvent("AddCam.Wi-Fi.Router.Auth.Manual.Checked");
                }

                goToStep(STEPS.CAMERA_CONNECT.getId());
                addToBackStack(STEPS.WIFI_SCREEN);
                // The arrow is hidden once the connect step starts, and nothing in this class
                // shows it again; back there goes through the cancel dialog.
                backArrow.setVisibility(View.INVISIBLE);
                break;
            case CAMERA_CONNECT:
                // The connect step asks to restart itself in the other Wi-Fi mode. Pushing
                // WIFI_SCREEN again does nothing when it is already on the stack.
                if (extra != null && extra.getBoolean("change_connection")) {
                    boolean changeManualMode = extra.getBoolean("change_manual", false);
                    isManualModeEnabled = changeManualMode;

                    if (changeManualMode) {
                        mConnectionType = StepCameraConnectViewHolder.ConnectionType.WIFI_MANUAL.getId();
                    } else {
                        mConnectionType = StepCameraConnectViewHolder.ConnectionType.WIFI_AUTO.getId();
                    }

                    goToStep(STEPS.CAMERA_CONNECT.getId());
                    addToBackStack(STEPS.WIFI_SCREEN);
                } else {
                    // The devcode is kept only when present. CAMERA_CONNECT is never pushed, so
                    // nothing returns to it by back.
                    if (extra != null) {
                        if (extra.getString("devcode") != null) {
                            mDevcode = extra.getString("devcode");
                        }
                    }
                    goToStep(STEPS.FINISH_SCREEN.getId());
                }
                break;
            case FINISH_SCREEN:
                // Calls resetCashTime on the cameras repository and sets both app-feedback
                // preference flags before returning RESULT_OK.
                CamerasRepository.getInstance().resetCashTime();
                PreferencesController.getInstance().setAppFeedbackReadyToShow(true);
                PreferencesController.getInstance().setUserClickedShowLaterAppFeedback(true);
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    private void addToBackStack(STEPS step) {
        if (!mBackStack.contains(step)) {
            mBackStack.add(step);
        }
    }

    /**
     * ArrayList.remove(Object) drops the first match; because entries are unique, that match is
     * the last element.
     */
    private STEPS popStep() {
        if (mBackStack.isEmpty()) {
            return null;
        }

        int size = mBackStack.size();
        STEPS lastStep = mBackStack.get(size - 1);
        mBackStack.remove(lastStep);
        return lastStep;
    }

    /**
     * Step ids equal the declaration order. getStep scans the values and falls back to MODEL_INFO,
     * so getStep(9) returns MODEL_INFO.
     */
    public enum STEPS {
        MODEL_INFO(0), // Название камеры, ее модель
        POWER_SCREEN(1),
        GREEN_LAMP_SCREEN(2),
        ETHERNET_CONNECT(3),
        SAME_ROUTER(4),
        WIFI_SCREEN(5),
        CAMERA_CONNECT(6),
        FINISH_SCREEN(7);

        private int id;

        STEPS(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static STEPS getStep(int index) {
            for (STEPS step : STEPS.values()) {
                if (step.getId() == index) {
                    return step;
                }
            }
            return MODEL_INFO;
        }
    }
}
