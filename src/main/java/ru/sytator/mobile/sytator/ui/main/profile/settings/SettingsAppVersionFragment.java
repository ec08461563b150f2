/*
 * Shows the app version and build data, read once from BuildConfig when the view is created.
 */
package ru.sytator.mobile.sytator.ui.main.profile.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.BuildConfig;
import ru.sytator.mobile.sytator.R;

/**
 * Версия приложения и данные сборки.
 */
public class SettingsAppVersionFragment extends Fragment {

    public static SettingsAppVersionFragment getInstance() {
        return new SettingsAppVersionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_app_version, container, false);

        TextView version = view.findViewById(R.id.app_version_name);
        // Fills the format with the version name and version code.
        version.setText(getString(R.string.app_version_format, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        TextView build = view.findViewById(R.id.app_version_build);
        // Fills the format with the git hash and build time fields of BuildConfig.
        build.setText(getString(R.string.app_build_format, BuildConfig.GIT_HASH, BuildConfig.BUILD_TIME));
        return view;
    }
}
