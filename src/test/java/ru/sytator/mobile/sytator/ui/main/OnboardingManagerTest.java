package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;

/**
 * The app-feedback prompt after a camera was added: not in that session, once at a later start,
 * after "Later" not again within a day, and never after a sent feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingManagerTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final PreferencesController prefs = PreferencesController.getInstance();

    @Before
    public void cameraWasAdded() {
        standIn.signIn();
        // as the add-camera wizard's last step does
        prefs.setAppFeedbackReadyToShow(true);
        prefs.setUserClickedShowLaterAppFeedback(true);
        OnboardingManager.getInstance().setContext(Robolectric.setupActivity(AppCompatActivity.class));
    }

    @Test
    public void aLaterStartAsksOnceAndTheFeedbackReachesTheServer() {
        assertNull(prompt());

        AlertDialog dialog = nextStartPrompt();
        ((EditText) shadowOf(dialog).getView()).setText("Works well");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInRule.await(prefs::isAppFeedbackAlreadyShown);

        prefs.setLastTimeShowFeedBack(0);
        assertNull(nextStartPrompt());
    }

    @Test
    public void laterPostponesItForTheSessionAndADay() {
        nextStartPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        prefs.setLastTimeShowFeedBack(0);
        assertNull(prompt());
        prefs.setLastTimeShowFeedBack(System.currentTimeMillis() - 3600_000L);
        assertNull(nextStartPrompt());

        prefs.setLastTimeShowFeedBack(System.currentTimeMillis() - 25 * 3600_000L);
        AlertDialog dialog = nextStartPrompt();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(dialog.getContext().getString(R.string.error_empty_fields_text), ShadowToast.getTextOfLatestToast());
        assertFalse("an empty feedback is not sent", prefs.isAppFeedbackAlreadyShown());
    }

    private AlertDialog nextStartPrompt() {
        // as MainActivity.onCreate does
        prefs.setUserClickedShowLaterAppFeedback(false);
        return prompt();
    }

    private static AlertDialog prompt() {
        ShadowAlertDialog.reset();
        OnboardingManager.getInstance().checkReadyToShowAppFeedback();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
