package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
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

    @Before
    public void cameraWasAdded() {
        standIn.signIn();
        // as the add-camera wizard's last step does
        prefs.setAppFeedbackReadyToShow(true);
        prefs.setUserClickedShowLaterAppFeedback(true);
    }

    @After
    public void closeMainScreen() {
        // the tab fragments are static: the next screen can have them only after this one
        started.pause().stop().destroy();
    }

    @Test
    public void theNextStartAsksOnceAndTheFeedbackReachesTheServer() {
        AlertDialog dialog = startMainScreen();
        ((EditText) shadowOf(dialog).getView()).setText("Works well");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInRule.await(prefs::isAppFeedbackAlreadyShown);

        prefs.setLastTimeShowFeedBack(0);
        assertNull(startMainScreen());
    }

    @Test
    public void laterPostponesItForADay() {
        startMainScreen().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        prefs.setLastTimeShowFeedBack(System.currentTimeMillis() - 3600_000L);
        assertNull(startMainScreen());

        prefs.setLastTimeShowFeedBack(System.currentTimeMillis() - 25 * 3600_000L);
        AlertDialog dialog = startMainScreen();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(dialog.getContext().getString(R.string.error_empty_fields_text), ShadowToast.getTextOfLatestToast());
        assertFalse("an empty feedback is not sent", prefs.isAppFeedbackAlreadyShown());
    }

    /** A later start of the app: the screen before is gone. */
    private AlertDialog startMainScreen() {
        if (started != null) {
            closeMainScreen();
        }
        ShadowAlertDialog.reset();
        started = Robolectric.buildActivity(MainActivity.class).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
