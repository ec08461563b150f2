/*
 * Requests the user's profile from the server each time the view is created and fills four text
 * fields with the answer. A progress bar shows while waiting, and a failure gives a toast.
 */
package ru.sytator.mobile.sytator.ui.main.profile.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.ProfileResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * Данные пользователя с сервера (profile): логин, e-mail, адрес, телефон.
 */
public class SettingsUserDataFragment extends Fragment {

    private TextView login;
    private TextView email;
    private TextView address;
    private TextView phone;
    private ProgressBar progressBar;

    public static SettingsUserDataFragment getInstance() {
        return new SettingsUserDataFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_user_data, container, false);
        login = view.findViewById(R.id.user_data_login);
        email = view.findViewById(R.id.user_data_email);
        address = view.findViewById(R.id.user_data_address);
        phone = view.findViewById(R.id.user_data_phone);
        progressBar = view.findViewById(R.id.user_data_progress_bar);

        // Started from onCreateView, so each recreation of the view asks the server again.
        getUserData();
        return view;
    }

    private void getUserData() {
        progressBar.setVisibility(View.VISIBLE);
        MobileRetrofitService.getInstance().getUserData(new MobileRetrofitService.OnMobileRestHandler.OnUserDataCallback() {
            @Override
            public void onUserDataCallback(RestState state, ProfileResponse profile) {
                // Ответ может прийти, когда экран уже закрыт
                if (getView() == null)
                    return;
                progressBar.setVisibility(View.GONE);
                // A successful state with a null profile is treated as a failure, so the fields
                // keep their layout text and a toast is shown.
                if (state == RestState.SUCCESS && profile != null) {
                    login.setText(profile.login);
                    email.setText(profile.email);
                    address.setText(profile.address);
                    phone.setText(profile.phone);
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_get_user_data, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
