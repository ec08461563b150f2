/*
 * Converts dp to pixels by screen density, rounding: at density 1.5, 3 dp gives 4.5, rounded to 5
 * px.
 */
package ru.sytator.mobile.sytator.utils;

import android.content.Context;

public final class AndroidUtils {

    private AndroidUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
