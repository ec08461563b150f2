package ru.sytator.mobile.sytator.ui.main.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Стартовый экран: вход (LoginPagerFragment) и индикатор ожидания поверх него.
 */
public class LoginActivity extends AppCompatActivity {

    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        progressView = findViewById(R.id.login_progress);

        // Фрагмент пересоздается системой сам, если активити восстанавливается
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_fragment_container, LoginPagerFragment.newInstance(getIntent().getExtras()))
                    .commit();
        }
    }

    public void startProgressFlicker() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void stopProgressFlicker() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Удаляет сохраненные данные входа, тревоги прошлого пользователя и кэш его камер.
     * Экран при этом не закрывается.
     */
    public static void removeUserData(Context context) {
        PreferencesController.getInstance().removeAllAuthData();
        Db.getAlertsDB().removeAll();
        CamerasRepository.getInstance().resetCashTime();
    }

    /**
     * Сбрасывает токены и открывает вход в новой задаче, закрывая прежнюю.
     */
    public static void logout(Context context) {
        MobileRetrofitService.getInstance().setAuthToken(null);
        MobileRetrofitService.getInstance().setRefreshToken(null);
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Забывает отправленный push токен, чтобы после входа он снова ушел на сервер.
     */
    public static void removePushNotificationToken(Context context) {
        PreferencesController.getInstance().savePushNotificationToken(null);
    }
}
