/*
 * Shows a static help screen about possible Wi-Fi connection problems, with a back arrow and a
 * link that opens the support page in WebActivity. The page address is
 * ClientBuildConfig.IPGLAZ_HOST with a fixed path appended, sent together with a title under the
 * "TITLE_KEY" and "LINK_KEY" extras.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.web.WebActivity;

/**
 * Класс, отвечающий за статейку возможных проблем для wifi
 */
public class ConnectionStatementsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_statements);
        TextView title = findViewById(R.id.toolbar_title);
        title.setSelected(true);
        title.setText(R.string.activity_connection_statements_toolbar_title);
        ImageView backArrow = findViewById(R.id.toolbar_back_arrow);
        backArrow.setOnClickListener(v -> onBackPressed());

        TextView needHelpText = findViewById(R.id.iNeedHelpText);
        needHelpText.setOnClickListener(v -> {
            Intent helpIntent = new Intent(this, WebActivity.class);
            helpIntent.putExtra("TITLE_KEY", this.getString(R.string.profile_title_help));
            // The path is appended with no separator, so the host value has to end with a slash.
            helpIntent.putExtra("LINK_KEY", ClientBuildConfig.IPGLAZ_HOST + "podderzhka");
            startActivity(helpIntent);
        });
    }
}
