/*
 * Decides when to show the feedback dialog over the screen given to setContext, using flags kept
 * by PreferencesController. checkReadyToShowAppFeedback returns early unless every condition
 * holds, then records the show time and opens the dialog. The dialog's buttons send the typed text
 * to the server, open the store page, or postpone the request.
 */
package ru.sytator.mobile.sytator.ui.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Просьба об отзыве о приложении. Она готова после удачного действия пользователя
 * (app_feedback_ready_to_show), не показывается в той же сессии, где это действие было или где
 * нажали "Позже" (app_feedback_show_later_clicked), не чаще раза в сутки
 * (app_feedback_last_show_time) и больше не показывается после отзыва (app_feedback_already_shown).
 */
public class OnboardingManager {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the int product fits below 2^31.
     */
    private static final long SHOW_INTERVAL = 24 * 60 * 60 * 1000;

    private static OnboardingManager onboardingManager;

    private final PreferencesController prefController = PreferencesController.getInstance();
    /**
     * Экран, над которым показывается диалог. Слабая ссылка, чтобы не удерживать активити.
     */
    private WeakReference<Context> context = new WeakReference<>(null);

    /**
     * Created on the first call and reused afterwards.
     */
    public static OnboardingManager getInstance() {
        if (onboardingManager == null) {
            onboardingManager = new OnboardingManager();
        }
        return onboardingManager;
    }

    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }

    public void checkReadyToShowAppFeedback() {
        Context ctx = context.get();
        // Any single condition stops the dialog: for example, shown 10 hours ago gives 36,000,000
        // ms, less than 86,400,000, so it returns.
        if (ctx == null
                || !prefController.isAppFeedbackReadyToShow()
                || prefController.isAppFeedbackAlreadyShown()
                || prefController.getUserClickedShowLaterAppFeedback()
                || System.currentTimeMillis() - prefController.getLastTimeShowFeedBack() < SHOW_INTERVAL) {
            return;
        }
        // Recorded before the dialog opens, so the one-day interval counts from the show even when
        // the dialog is dismissed with no button.
        prefController.setLastTimeShowFeedBack(System.currentTimeMillis());

        EditText feedbackField = new EditText(ctx);
        feedbackField.setHint(R.string.app_feedback_hint);
        new AlertDialog.Builder(ctx, R.style.BaseDialogStyle)
                .setTitle(R.string.app_feedback_title)
                .setView(feedbackField)
                .setPositiveButton(R.string.app_feedback_send, (dialog, which) -> sendAppFeedback(feedbackField.getText().toString()))
                .setNeutralButton(R.string.app_feedback_rate, (dialog, which) -> {
                    // Set before the store opens, so a rating stops all further requests.
                    prefController.setAppFeedbackAlreadyShown(true);
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ClientBuildConfig.IPGLAZ_GOOGLE_PLAY_LINK)));
                })
                .setNegativeButton(R.string.app_feedback_later, (dialog, which) -> prefController.setUserClickedShowLaterAppFeedback(true))
                .show();
    }

    private void sendAppFeedback(String feedback) {
        // Whitespace-only text gets a toast and no request; the dialog has already closed, and the
        // already-shown flag stays unset.
        if (feedback.trim().isEmpty()) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_empty_fields_text, Toast.LENGTH_SHORT).show();
            return;
        }
        MobileRetrofitService.getInstance().sendAppFeedback(feedback, (state, response) -> {
            if (state == RestState.SUCCESS) {
                // Set only on success; after a failed send the dialog can appear again once the
                // interval passes.
                prefController.setAppFeedbackAlreadyShown(true);
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.app_feedback_thanks, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.app_feedback_not_sent, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
