/*
 * Opens the page from the "LINK_KEY" extra in a WebView, with scripts enabled and links kept
 * inside the screen. The toolbar title comes from "TITLE_KEY", and back steps through the page
 * history before leaving the screen.
 */
package ru.sytator.mobile.sytator.ui.web;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.sytator.mobile.sytator.R;

/**
 * Веб страница внутри приложения: заголовок из "TITLE_KEY", адрес из "LINK_KEY".
 */
public class WebActivity extends AppCompatActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        TextView title = findViewById(R.id.toolbar_title);
        // A TextView marquee runs only while selected, so a long title can scroll if the layout
        // sets one.
        title.setSelected(true);
        title.setText(getIntent().getStringExtra("TITLE_KEY"));
        ImageView backArrow = findViewById(R.id.toolbar_back_arrow);
        backArrow.setOnClickListener(v -> finish());

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Переходы по ссылкам остаются внутри экрана
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("LINK_KEY"));
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the pages visited inside the WebView and closes the screen only
        // when there is no history.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
