/*
 * Final step of the add-camera flow: shows the camera's picture, asks for a name and sends it to
 * the server for the device code received in the arguments. The Next button stays disabled until
 * the name field is non-empty; a successful rename reports FINISH_SCREEN as complete to the step
 * listener, and any other result shows an error dialog. The listener is set only through
 * newInstance, so an instance recreated by the framework through the public no-arg constructor has
 * none, which is why every listener use is null-checked.
 */
package ru.sytator.mobile.sytator.ui.addcamera.viewholder;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.OnAddCameraStepsListener;

public class StepSuccessScreenViewHolder extends Fragment {

    /**
     * Held in a plain field, not in the arguments, so it lasts only as long as this same instance.
     */
    private OnAddCameraStepsListener stepListener;
    private int cameraImage;
    private String devcode;
    private Button nextBtn;

    public static StepSuccessScreenViewHolder newInstance(Bundle bundle, OnAddCameraStepsListener listener){
        StepSuccessScreenViewHolder viewHolder = new StepSuccessScreenViewHolder(listener);
        viewHolder.setArguments(bundle);
        return viewHolder;
    }

    public StepSuccessScreenViewHolder(){}

    private StepSuccessScreenViewHolder(OnAddCameraStepsListener stepListener){
        this.stepListener = stepListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflaterFromFragment, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(SYTATORApplication.getAppContext()).inflate(R.layout.fragment_addcamera_addok,container,false);
        // Retaining the instance across configuration changes keeps stepListener, which a
        // recreated fragment would lose.
        this.setRetainInstance(true);

        Bundle bundle = getArguments();
        if(bundle != null){
            parseData(bundle);
        }

        viewInit(view);

        if(stepListener != null){
            // Tells the host which step is now on screen as soon as the view exists.
            stepListener.setCurrentStep(AddCameraActivity.STEPS.FINISH_SCREEN);
        }

        return view;
    }

    private void parseData(Bundle bundle){
        // Falls back to a default picture when the key is absent.
        cameraImage = bundle.getInt("camera_image", R.drawable.group5982);
        // devcode is only overwritten when present; otherwise it keeps its earlier value, null on
        // a fresh instance.
        if(bundle.getString("devcode") != null )
            devcode = bundle.getString("devcode");
    }

    private void viewInit(View view){
        ImageView cameraImg = view.findViewById(R.id.camera_image);
        cameraImg.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), cameraImage));

        EditText cameraName = view.findViewById(R.id.name_field);
        cameraName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String textName = cameraName.getText().toString();
                // Any non-empty text enables the button, including spaces only.
                changeBtnState(!textName.isEmpty());
            }
        });

        nextBtn = view.findViewById(R.id.button_next);
        nextBtn.setOnClickListener(v -> {
            String textName = cameraName.getText().toString();
            if( !textName.isEmpty() ) changeCameraName(textName);
        });

        // Starts disabled until the watcher sees text.
        changeBtnState(false);
    }

    private void changeCameraName(String name) {
        MobileRetrofitService.getInstance().editDeviceName(devcode, name, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState state, String data) {
                // Only SUCCESS advances the flow; every other state keeps the user here and shows
                // the error dialog so the name can be sent again.
                if(state == RestState.SUCCESS){
                    if(stepListener != null){
                        stepListener.onStepComplete(AddCameraActivity.STEPS.FINISH_SCREEN, null);
                    }
                }else{
                    showError();
                }
            }
        });
    }

    private void showError(){
        // The reply may arrive after the user has left and the fragment is detached.
        if (!isAdded()) return;
        // requireActivity cannot throw after the isAdded check, and the dialog needs the activity
        // rather than the application context to get a window.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        final View dalogLayout = View.inflate(requireActivity(), R.layout.error_dialog_view, null);
        builder.setCustomTitle(dalogLayout);
        TextView errorMessage = dalogLayout.findViewById(R.id.tv_error_message);
        errorMessage.setText(R.string.error_send_name_new_camera_text);
        AlertDialog alertDialog = builder.create();

        TextView okBtn = dalogLayout.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing only closes the dialog; the entered name stays for another try.
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void changeBtnState(boolean isReady){
        // The watcher is registered before nextBtn is looked up, so this guard covers calls made
        // while it is still null.
        if( nextBtn == null) return;
        if(isReady){
            nextBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_dark_grey_round_stroke));
            nextBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.background));
        }else{
            nextBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
            nextBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
        }
        // Disabling also blocks clicks; the background and text colour only mirror that state.
        nextBtn.setEnabled(isReady);
    }
}
