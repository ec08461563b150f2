/*
 * Shows the tariffs available to one camera and applies the one the user picks. Each resume
 * reloads tariffs and cameras from the backend and refreshes the camera's info by devcode. It then
 * finds the camera's current tariff, falling back to a locally built default, and builds a new
 * adapter. The adapter reports taps, extra-day choices and whether the apply button may be used
 * through OnClickTariffItemListener. Applying asks for confirmation with computed totals, sends
 * the change, and reports success with a toast or failure with an error dialog.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.TariffDetail;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.adapters.TariffAdapter;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class SettingsTariffsItemFragment extends Fragment {
    private ProgressBar progressBar;
    private Button applyBtn;
    private RecyclerView recyclerView;
    /**
     * Replaced on each successful load with a non-empty list. Adapter positions index into it,
     * which onClick relies on.
     */
    private List<TariffDetail> tariffs;
    /**
     * Read from the "camera_info" argument and later swapped for the backend entry with the same
     * devcode. getCameraTariffs dereferences it without a check, so the argument must be supplied.
     */
    private CameraInfo cameraInfo;
    /**
     * The tariff the camera has now. Its id is handed to the adapter, and it must be non-null
     * before initAdapter runs.
     */
    private TariffDetail currentTariff;
    /**
     * Starts equal to currentTariff and moves with taps. The dialog totals and changeTariff both
     * read it.
     */
    private TariffDetail selectedTariff;
    /**
     * Both values come from the adapter's onChangeDepth, the extra days' price on top of the
     * tariff's cost. The price starts at 0 when tariffs load.
     */
    private int selectedExtraDepthDays;
    private double selectedPriceForExtraDay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_tariffs, container, false);
        progressBar = view.findViewById(R.id.tariffs_progress_bar);
        recyclerView = view.findViewById(R.id.tariff_settings_rv);
        applyBtn = view.findViewById(R.id.apply_group_btn);
        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                } else {
                    showApplyDialog();
                }
            }
        });
        // The button stays disabled until the adapter calls activateSendButton(true).
        // changeTariff's callback disables it again.
        disableButton();
        if (getArguments() != null) cameraInfo = getArguments().getParcelable("camera_info");
        return view;
    }

    private void initAdapter() {
        if (recyclerView == null) return;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A fresh adapter is built on each load, so a selection from before a resume is dropped
        // from the list while selectedTariff keeps it.
        TariffAdapter tariffAdapter = new TariffAdapter(cameraInfo, tariffs, currentTariff.getTariffId());
        tariffAdapter.setListener(new OnClickTariffItemListener() {
            @Override
            public void onClick(int position) {
                // Positions past the end of the list are ignored, leaving the selection unchanged.
                if (tariffs != null && tariffs.size() > position) {
                    selectedTariff = tariffs.get(position);
                    tariffAdapter.setSelectedPosition(position);
                }
            }

            @Override
            public void onChangeDepth(int tariffDepth, double sumForDay) {
                selectedExtraDepthDays = tariffDepth;
                selectedPriceForExtraDay = sumForDay;
            }

            @Override
            public void activateSendButton(boolean isActivate) {
                if (isActivate) enableButton();
                else disableButton();
            }
        });
        recyclerView.setAdapter(tariffAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        getCameraTariffs();
    }

    private void getCameraTariffs() {
        showProgress();
        MobileRetrofitService.getInstance().getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
            @Override
            public void onSuccess(RestState state, DevAndGroupsResponse data) {
                hideProgress();
                // Only SUCCESS with a non-empty list rebuilds the adapter. SUCCESS with an empty
                // or null list changes nothing and shows no message.
                if (state == RestState.SUCCESS) {
                    if (data.tariffs != null && data.tariffs.size() > 0) {
                        tariffs = data.tariffs;
                        refreshCameraInfo(data);
                        currentTariff = null;
                        // The loop does not break, so when several tariffs share the camera's id
                        // the last one wins. The extra-day price is reset only when a match is
                        // found.
                        for (TariffDetail tariff : tariffs) {
                            if (cameraInfo.getTariffId().equals(tariff.tariffId)) {
                                currentTariff = tariff;
                                selectedTariff = tariff;
                                selectedPriceForExtraDay = 0;
                            }
                        }
                        // Reached when the camera's tariff id is absent from the list. Two
                        // separate default objects are built, one for the current tariff and one
                        // for the selected tariff.
                        if (currentTariff == null) {
                            currentTariff = getDefaultTariff();
                            selectedTariff = getDefaultTariff();
                        }

                        initAdapter();
                    }
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_get_tariffs, Toast.LENGTH_LONG).show();
                    Log.e("getCameraTariffs", "getTariffs state ERROR");
                }
            }

            @Override
            public void onError(String error) {
                hideProgress();
                Toast.makeText(SYTATORApplication.getAppContext(),
                        SYTATORApplication.getAppContext().getString(R.string.error_get_tariffs) + " " + error,
                        Toast.LENGTH_LONG).show();
                Log.e("getCameraTariffs", "getTariffs onError: " + error);
            }
        });
    }

    /**
     * The last camera with the same devcode replaces the stored info. With no match, or with
     * missing data, the old info stays.
     */
    private void refreshCameraInfo(DevAndGroupsResponse data) {
        if (data != null && data.cameras != null) {
            for (CameraInfo cameraInfo : data.cameras) {
                if (cameraInfo.getDevcode().equals(this.cameraInfo.getDevcode())) {
                    this.cameraInfo = cameraInfo;
                }
            }
        }
    }

    /**
     * Tariff id "2" gets the short text with only the camera and tariff names. Any other tariff
     * also shows total days and total price, so 7 base days plus 3 extra reads "10". The totals
     * are computed before the branch either way, so the integer parses run even for id "2".
     */
    private void showApplyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View dialogTitle = View.inflate(requireActivity(), R.layout.apply_tariff_alert_dialog, null);
        TextView mainTextView = dialogTitle.findViewById(R.id.main_text);
        String tariffName = selectedTariff.getTariffName();
        String totalDepth = getTotalSelectedDays();
        String totalPrice = getTotalPricePerDay();
        if (selectedTariff.getTariffId().equals("2")) {
            mainTextView.setText(getString(R.string.apply_tariff_on_camera_text_basic, cameraInfo.name, tariffName));
        } else {
            mainTextView.setText(getString(R.string.apply_tariff_on_camera_text, cameraInfo.name, tariffName,
                    totalDepth, totalPrice));
        }

        builder.setCustomTitle(dialogTitle);
        AlertDialog dialog = builder.create();

        TextView yesBtn = dialogTitle.findViewById(R.id.yes_btn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTariff();
                dialog.dismiss();
            }
        });
        TextView cancelBtn = dialogTitle.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The DVR limit must be integer text or parseInt throws. For example "7" with 3 extra days
     * gives "10".
     */
    private String getTotalSelectedDays() {
        if (selectedTariff == null) return "";
        return (Integer.parseInt(selectedTariff.getTariffDvrLimit()) + selectedExtraDepthDays) + "";
    }

    /**
     * Integer cost plus a double sum, so the text always has a fraction: "100" with 15.5 gives
     * "115.5", and with 0 gives "100.0". The cost must be integer text here.
     */
    private String getTotalPricePerDay() {
        if (selectedTariff == null) return "";
        return (Integer.parseInt(selectedTariff.getTariffCost()) + selectedPriceForExtraDay) + "";
    }

    /**
     * An absent selection or an empty id shows a toast and sends nothing. The button is disabled
     * while the request runs, and the callback disables it again whatever the outcome. The
     * callback's text argument is shown as the error message.
     */
    private void changeTariff() {
        if (selectedTariff == null || selectedTariff.getTariffId().isEmpty()) {
            Toast.makeText(SYTATORApplication.getAppContext(), "Не удалось установить новый тариф на камеру",
                    Toast.LENGTH_LONG).show();
            return;
        }
        applyBtn.setEnabled(false);
        MobileRetrofitService.getInstance().changeTariff(cameraInfo.getDevcode(),
                selectedTariff.getTariffId(), selectedExtraDepthDays, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
                    @Override
                    public void onCallback(RestState state, String error) {
                        disableButton();
                        if (state == RestState.SUCCESS) {
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.operation_was_success, Toast.LENGTH_LONG).show();
                            MetricaManager.getInstance().sendEvent("Cam.Settings.ChangeTariff.Success");
                        } else {
                            showErrorDialog(error);
                            MetricaManager.getInstance().sendEvent("Cam.Settings.ChangeTariff.Error");
                        }
                    }
                });
    }

    /**
     * The callback can arrive after the fragment has left its activity. The isAdded check stops
     * requireActivity from throwing in that case.
     */
    private void showErrorDialog(String error) {
        if (!isAdded()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View dialogTitle = View.inflate(requireActivity(), R.layout.end_with_error_alert_dialog, null);
        builder.setCustomTitle(dialogTitle);
        TextView mainTextView = dialogTitle.findViewById(R.id.mine_text);
        mainTextView.setText(error);
        AlertDialog dialog = builder.create();

        TextView okBtn = dialogTitle.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showProgress() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    /**
     * Filled style with background-coloured text marks the usable state. Like disableButton, it
     * does nothing before the button is bound.
     */
    private void enableButton() {
        if (applyBtn != null) {
            applyBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(),
                    R.drawable.button_gray_rounded));
            applyBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(),
                    R.color.background));
            applyBtn.setEnabled(true);
        }
    }

    private void disableButton() {
        if (applyBtn != null) {
            applyBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(),
                    R.drawable.button_gray_round_stroke));
            applyBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(),
                    R.color.light_gray));
            applyBtn.setEnabled(false);
        }
    }

    /**
     * Implemented once per adapter in initAdapter. onClick reports a list position, onChangeDepth
     * reports extra days and their added price, and activateSendButton gates the apply button.
     */
    public interface OnClickTariffItemListener {
        void onClick(int position);

        void onChangeDepth(int tariffDepth, double sumForDay);

        void activateSendButton(boolean isActivate);
    }

    /**
     * Built locally instead of fetched and used only when the camera's tariff is not in the loaded
     * list. A new object is returned on every call.
     */
    private TariffDetail getDefaultTariff() {
        return new TariffDetail("2", "1", "", "", "Online", "0", 0, "0",
                "Просмотр и онлайн трансляция видео с помощью нашего сервиса и мобильных приложений, " +
                        "без ограничения битрейта, без записи.");
    }
}
