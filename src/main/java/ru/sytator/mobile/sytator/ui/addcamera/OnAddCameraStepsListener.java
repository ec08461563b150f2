package ru.sytator.mobile.sytator.ui.addcamera;

import android.os.Bundle;

/**
 * Implemented by the add-camera screen. Each step reports itself when its view is created and
 * reports completion with the extras the next steps need.
 */
public interface OnAddCameraStepsListener {

    void setCurrentStep(AddCameraActivity.STEPS step);

    void onStepComplete(AddCameraActivity.STEPS step, Bundle extra);
}
