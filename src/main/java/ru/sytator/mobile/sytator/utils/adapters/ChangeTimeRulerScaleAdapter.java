package ru.sytator.mobile.sytator.utils.adapters;

import android.content.Context;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * Rows of R.array.scale_resolutions (seconds between two ruler labels), shown in minutes. A tap
 * checks the row and reports its index.
 */
public class ChangeTimeRulerScaleAdapter extends SingleChoiceAdapter {

    public interface ScaleResolutionListener extends OnChoiceListener {
    }

    public ChangeTimeRulerScaleAdapter(ScaleResolutionListener listener) {
        super(minutes(SYTATORApplication.getAppContext()), listener);
    }

    private static String[] minutes(Context context) {
        int[] scales = context.getResources().getIntArray(R.array.scale_resolutions);
        String[] labels = new String[scales.length];
        for (int i = 0; i < scales.length; i++) {
            labels[i] = context.getString(R.string.time_ruler_scale_minutes, scales[i] / 60);
        }
        return labels;
    }
}
