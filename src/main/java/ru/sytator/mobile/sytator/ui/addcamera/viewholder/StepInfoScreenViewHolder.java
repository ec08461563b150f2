package ru.sytator.mobile.sytator.ui.addcamera.viewholder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.OnAddCameraStepsListener;

/**
 * Add-camera steps that show an instruction and a Next button: MODEL_INFO (with the Wi-Fi or
 * Ethernet choice for cameras that have a port), POWER_SCREEN (with the "camera needs a reset"
 * box), GREEN_LAMP_SCREEN (with the reset hint), ETHERNET_CONNECT and SAME_ROUTER.
 */
public class StepInfoScreenViewHolder extends Fragment {

    private static final String STEP_KEY = "step";

    private OnAddCameraStepsListener stepListener;

    /**
     * Like the other steps, the listener is kept in a field only, so a fragment recreated by the
     * system has none and every use checks for null.
     */
    public static StepInfoScreenViewHolder newInstance(AddCameraActivity.STEPS step, Bundle bundle, OnAddCameraStepsListener listener) {
        StepInfoScreenViewHolder viewHolder = new StepInfoScreenViewHolder(listener);
        bundle.putInt(STEP_KEY, step.getId());
        viewHolder.setArguments(bundle);
        return viewHolder;
    }

    public StepInfoScreenViewHolder() {}

    private StepInfoScreenViewHolder(OnAddCameraStepsListener stepListener) {
        this.stepListener = stepListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addcamera_step, container, false);
        Bundle args = requireArguments();
        AddCameraActivity.STEPS step = AddCameraActivity.STEPS.getStep(args.getInt(STEP_KEY));

        ImageView image = view.findViewById(R.id.step_image);
        TextView title = view.findViewById(R.id.step_title);
        TextView text = view.findViewById(R.id.step_text);
        RadioGroup connectionChoice = view.findViewById(R.id.step_connection_choice);
        CheckBox resetCheck = view.findViewById(R.id.step_reset_check);
        TextView resetLink = view.findViewById(R.id.step_reset_link);
        TextView resetHint = view.findViewById(R.id.step_reset_hint);

        switch (step) {
            case MODEL_INFO:
                image.setImageResource(args.getInt("camera_image", R.drawable.group5982));
                image.setVisibility(View.VISIBLE);
                title.setText(args.getString("model_name", ""));
                text.setText(getString(R.string.add_camera_step_serial_number, args.getString("serial_name", "")));
                // Without an Ethernet port the camera can only join Wi-Fi, the choice's default.
                connectionChoice.setVisibility(args.getBoolean("has_ethernet") ? View.VISIBLE : View.GONE);
                break;
            case POWER_SCREEN:
                title.setText(R.string.add_camera_step_power_title);
                text.setText(R.string.add_camera_step_power_text);
                resetCheck.setVisibility(View.VISIBLE);
                break;
            case GREEN_LAMP_SCREEN:
                image.setImageResource(args.getBoolean("hasEthernet") ? R.drawable.group5982 : R.drawable.group5978);
                image.setVisibility(View.VISIBLE);
                title.setText(R.string.add_camera_step_green_lamp_title);
                text.setText(R.string.add_camera_step_green_lamp_text);
                // The hint opens at once when the reset was asked for on the power step.
                resetHint.setVisibility(args.getBoolean(AddCameraActivity.OPEN_RESET) ? View.VISIBLE : View.GONE);
                resetLink.setVisibility(View.VISIBLE);
                resetLink.setOnClickListener(v -> resetHint.setVisibility(View.VISIBLE));
                break;
            case ETHERNET_CONNECT:
                title.setText(R.string.add_camera_step_ethernet_title);
                text.setText(R.string.add_camera_step_ethernet_text);
                break;
            default:
                title.setText(R.string.add_camera_step_same_router_title);
                text.setText(R.string.add_camera_step_same_router_text);
                break;
        }

        view.findViewById(R.id.button_next).setOnClickListener(v -> {
            // Each step reads only its own key: MODEL_INFO "isWifi", POWER_SCREEN OPEN_RESET.
            Bundle extra = new Bundle();
            extra.putBoolean("isWifi", connectionChoice.getCheckedRadioButtonId() != R.id.step_choice_ethernet);
            extra.putBoolean(AddCameraActivity.OPEN_RESET, resetCheck.isChecked());
            if (stepListener != null) {
                stepListener.onStepComplete(step, extra);
            }
        });

        if (stepListener != null) {
            stepListener.setCurrentStep(step);
        }
        return view;
    }
}
