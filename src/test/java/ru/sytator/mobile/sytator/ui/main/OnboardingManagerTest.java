package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;

/**
 * The app-feedback prompt after a camera was added: at the next start of the main screen, not
 * again within a day after "Later", and never after a sent feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingManagerTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final PreferencesController prefs = PreferencesController.getInstance();
    private ActivityController<MainActivity> started;

    @After
    public void closeMainScreen() {
        // the tab fragments are static: the next screen can have them only after this one
        started.pause().stop().destroy();
    }

    @Test
    public void afterACameraIsAddedTheNextStartAsksAndTheFeedbackReachesTheServer() {
        assertNull("nothing was added yet", startApp());
        addEthernetCamera();

        AlertDialog dialog = startApp();
        ((EditText) shadowOf(dialog).getView()).setText("Works well");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInRule.await(() -> "Works well".equals(standIn.server.account("feedback"))
                && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dialog.getContext().getString(R.string.app_feedback_thanks), ShadowToast.getTextOfLatestToast());

        prefs.setLastTimeShowFeedBack(0);
        assertNull(startApp());
    }

    @Test
    public void laterPostponesItForADayAndAnEmptyFeedbackIsNotSent() {
        // as the add-camera wizard's last step does
        prefs.setAppFeedbackReadyToShow(true);
        prefs.setUserClickedShowLaterAppFeedback(true);
        startApp().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        prefs.setLastTimeShowFeedBack(System.currentTimeMillis() - 3600_000L);
        assertNull(startApp());

        prefs.setLastTimeShowFeedBack(System.currentTimeMillis() - 25 * 3600_000L);
        AlertDialog dialog = startApp();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(dialog.getContext().getString(R.string.error_empty_fields_text), ShadowToast.getTextOfLatestToast());
        assertFalse("an empty feedback is not sent", prefs.isAppFeedbackAlreadyShown());
    }

    /** Walks the add-camera wizard for an Ethernet camera, started as the scanned QR code starts it. */
    private void addEthernetCamera() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCameraActivity.class)
                .putExtra("data_start_add_new_camera", "{\"SN\":\"7J0BB0001\",\"SC\":\"L2x9Kq\"}")
                .putExtra("camera_model_name", "IPC-C22EP")
                .putExtra("camera_has_ethernet", true);
        AddCameraActivity wizard = Robolectric.buildActivity(AddCameraActivity.class, intent).setup().get();
        click(wizard, R.id.step_choice_ethernet);
        for (int step = 0; step < 5; step++) {
            click(wizard, R.id.button_next); // model, power, green lamp, cable, same router
        }
        StandInRule.await(() -> wizard.findViewById(R.id.name_field) != null);
        ((EditText) wizard.findViewById(R.id.name_field)).setText("Porch");
        click(wizard, R.id.button_next);
        StandInRule.await(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    private static void click(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A later start of the app, signed in on the launcher: the screen before is gone. */
    private AlertDialog startApp() {
        if (started != null) {
            closeMainScreen();
        }
        ShadowAlertDialog.reset();
        started = StandInRule.signInOnLauncher(null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

}
