package ru.sytator.mobile.sytator.custom;

import android.app.AlertDialog;
import android.content.Context;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * Dexter listener that shows its message in a dialog when the permission is denied; the granted path is
 * left to the listener it is combined with.
 */
public class CustomDeniedPermissionListener implements PermissionListener {
    private final Context context;
    private final String message;

    private CustomDeniedPermissionListener(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Dexter waits for the token: the request goes on to the system prompt. */
    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        token.continuePermissionRequest();
    }

    public static class Builder {
        private final Context context;
        private String message;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder withContext(Context context) {
            return new Builder(context);
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public CustomDeniedPermissionListener build() {
            return new CustomDeniedPermissionListener(context, message);
        }
    }
}
