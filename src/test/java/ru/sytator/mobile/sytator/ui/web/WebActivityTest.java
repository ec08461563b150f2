package ru.sytator.mobile.sytator.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.addcamera.ConnectionStatementsActivity;
import standin.StandInRule;

/**
 * The help link of the Wi-Fi troubleshooting page opens the help page with its title.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void helpLinkOpensThePageUnderItsTitle() {
        ConnectionStatementsActivity statements = Robolectric.setupActivity(ConnectionStatementsActivity.class);
        statements.findViewById(R.id.iNeedHelpText).performClick();
        Intent intent = shadowOf(statements).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(web.getString(R.string.profile_title_help), ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(ClientBuildConfig.IPGLAZ_HOST + "podderzhka", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        web.findViewById(R.id.toolbar_back_arrow).performClick();
        assertTrue(web.isFinishing());
    }
}
