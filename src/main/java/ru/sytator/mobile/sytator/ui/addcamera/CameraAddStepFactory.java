/*
 * Maps an add-camera step to the fragment that shows it. Three steps have their own fragment
 * classes, and every other step goes to the shared instruction fragment, which is handed the step
 * so it can pick its content.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepCameraConnectViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepInfoScreenViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepSuccessScreenViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepWifiScreenViewHolder;

/**
 * Makes the fragment of each add-camera step. The steps that only show an instruction share one
 * fragment parameterised by the step.
 */
public class CameraAddStepFactory {

    public static Fragment createCameraAddStepView(AddCameraActivity.STEPS step, Bundle bundle,
                                                   OnAddCameraStepsListener listener, FrameLayout container) {
        switch (step) {
            case WIFI_SCREEN:
                return StepWifiScreenViewHolder.newInstance(bundle, listener);
            case CAMERA_CONNECT:
                return StepCameraConnectViewHolder.newInstance(bundle, listener);
            case FINISH_SCREEN:
                return StepSuccessScreenViewHolder.newInstance(bundle, listener);
            default:
                // Any step not named above lands here, so a new step value shows the instruction
                // fragment unless a case is added for it.
                return StepInfoScreenViewHolder.newInstance(step, bundle, listener);
        }
    }
}
