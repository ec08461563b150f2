/*
 * Full-screen dialog with four switches that build an EventsFilter for event queries and persist
 * the choice as a string set in preferences. On view creation the saved set is read into four
 * booleans, then prepareFilter builds a filter from them and ticks the matching switches. Switch
 * listeners only update the booleans. Apply rebuilds and saves the filter, hands it to
 * EventsManager and notifies the listener. Reset clears the saved set and the manager's filter
 * before notifying the listener.
 */
package ru.sytator.mobile.sytator.utils.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashSet;
import java.util.Set;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.main.EventsManager;
import ru.sytator.mobile.sytator.utils.helpers.EventsFilter;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class EventsFilterDialog extends DialogFragment {

    private static final String TAG = "filter_dialog";

    private OnChangeListener listener;
    private final PreferencesController prefController = PreferencesController.getInstance();
    private EventsFilter filter;

    private boolean motionOn;
    private SwitchCompat motionSwitch;
    private boolean humanOn;
    private SwitchCompat humanSwitch;
    private boolean soundOn;
    private SwitchCompat soundSwitch;
    private boolean bookmarkedOn;
    private SwitchCompat bookmarkSwitch;

    public EventsFilterDialog() {}

    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the dialog at once; the listener can still be attached to the returned instance,
     * because it is read only in the button handlers.
     */
    public static EventsFilterDialog newInstance(final FragmentManager fragmentManager) {
        final EventsFilterDialog dialog = new EventsFilterDialog();
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.dialog_events_filters, container, false);
        viewInit(rootView);
        // Order matters: switches must exist before prepareFilter ticks them, and saved flags must
        // be loaded before it runs, or the dialog opens with everything off.
        getLastFilterProperties();
        prepareFilter();
        return rootView;
    }

    private void viewInit(final View rootView) {
        final ImageView backArrow = rootView.findViewById(R.id.toolbar_back_arrow);
        if (backArrow != null) {
            backArrow.setOnClickListener(v -> dismiss());
        }

        final TextView dialogTitle = rootView.findViewById(R.id.toolbar_title);
        if (dialogTitle != null) {
            dialogTitle.setSelected(true);
            dialogTitle.setText(R.string.filters);
        }

        motionSwitch = rootView.findViewById(R.id.motion_switch);
        // The listener only records the state; nothing is applied or saved until the Apply button
        // is pressed.
        motionSwitch.setOnCheckedChangeListener((view, checked) -> motionOn = checked);

        humanSwitch = rootView.findViewById(R.id.human_switch);
        humanSwitch.setOnCheckedChangeListener((view, checked) -> humanOn = checked);

        soundSwitch = rootView.findViewById(R.id.sound_switch);
        soundSwitch.setOnCheckedChangeListener((view, checked) -> soundOn = checked);

        bookmarkSwitch = rootView.findViewById(R.id.bookmark_switch);
        bookmarkSwitch.setOnCheckedChangeListener((view, checked) -> bookmarkedOn = checked);

        final Button applyButton = rootView.findViewById(R.id.apply_filter_btn);
        applyButton.setOnClickListener(v -> {
            // Rebuilt because the switches may have changed since the filter was first prepared in
            // onCreateView.
            prepareFilter();
            saveFilterProperties();
            EventsManager.getInstance().setFilter(filter);
            if (listener != null) {
                listener.onChange();
            }
            dismiss();
        });

        final Button resetButton = rootView.findViewById(R.id.reset_filter_btn);
        resetButton.setOnClickListener(v -> {
            // Passing null clears the stored selection, so the next dialog opens with all switches
            // off.
            prefController.setEventsFilterProperties(null);
            EventsManager.getInstance().removeFilter();
            if (listener != null) {
                listener.onChange();
            }
            dismiss();
        });
    }

    private void prepareFilter() {
        final EventsFilter.Builder builder = new EventsFilter.Builder();
        // Switches are only ever set to checked here, never unchecked; with every flag off, the
        // builder receives no type and no bookmark flag.
        if (motionOn) {
            // The filter uses the localized string resources, while the saved keys below are fixed
            // literals, so a stored choice stays valid after a language change.
            builder.includeType(getString(R.string.motion));
            motionSwitch.setChecked(true);
        }
        if (humanOn) {
            builder.includeType(getString(R.string.human));
            humanSwitch.setChecked(true);
        }
        if (soundOn) {
            builder.includeType(getString(R.string.sound));
            soundSwitch.setChecked(true);
        }
        if (bookmarkedOn) {
            builder.isBookmarked(true);
            bookmarkSwitch.setChecked(true);
        }
        filter = builder.build();
    }

    private void getLastFilterProperties() {
        final Set<String> set = prefController.getEventsFilterProperties();
        // A missing or empty saved set leaves all four flags at their default of false.
        if (set == null || set.isEmpty()) {
            return;
        }
        if (set.contains("motion")) {
            motionOn = true;
        }
        if (set.contains("human")) {
            humanOn = true;
        }
        if (set.contains("sound")) {
            soundOn = true;
        }
        if (set.contains("bookmarked")) {
            bookmarkedOn = true;
        }
    }

    private void saveFilterProperties() {
        // Only membership is read back by getLastFilterProperties, so the set's order does not
        // matter.
        final Set<String> values = new HashSet<>();
        if (motionOn) {
            values.add("motion");
        }
        if (humanOn) {
            values.add("human");
        }
        if (soundOn) {
            values.add("sound");
        }
        if (bookmarkedOn) {
            values.add("bookmarked");
        }
        prefController.setEventsFilterProperties(values);
    }

    /**
     * Fired after Apply or Reset, just before the dialog dismisses itself.
     */
    public interface OnChangeListener {
        void onChange();
    }
}
