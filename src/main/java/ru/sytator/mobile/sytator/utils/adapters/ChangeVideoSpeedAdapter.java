package ru.sytator.mobile.sytator.utils.adapters;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * Rows of R.array.playback_speeds_strings; row 0 is the normal speed. A tap checks the row and
 * reports its index, which also indexes R.array.playback_speeds.
 */
public class ChangeVideoSpeedAdapter extends SingleChoiceAdapter {

    public interface ChangeSpeedListener extends OnChoiceListener {
    }

    public ChangeVideoSpeedAdapter(ChangeSpeedListener listener) {
        super(SYTATORApplication.getAppContext().getResources().getStringArray(R.array.playback_speeds_strings), listener);
    }

    public void setDefaultSelectItem() {
        selectItem(0);
    }
}
