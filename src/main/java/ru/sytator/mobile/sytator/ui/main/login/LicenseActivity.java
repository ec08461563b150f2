/*
 * Shows the license agreement as a result screen. The version saved on accept is read from
 * MobileRetrofitService at the moment of the click.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Лицензионное соглашение: "Принять" запоминает версию, которую дал сервер, и отвечает RESULT_OK;
 * "Отказаться" и назад отвечают RESULT_CANCELED.
 */
public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        findViewById(R.id.license_accept).setOnClickListener(v -> {
            PreferencesController.getInstance().setLicense(MobileRetrofitService.getInstance().getLicenseVersion());
            setResult(RESULT_OK);
            finish();
        });
        // finish without setResult leaves the default result, RESULT_CANCELED.
        findViewById(R.id.license_decline).setOnClickListener(v -> finish());
    }
}
