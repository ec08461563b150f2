package ru.sytator.mobile.sytator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {
    /** The start points the app at the stand-in server. */
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void applicationFromTheManifestStarts() {
        Object app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SYTATORApplication);
        assertSame(app, SYTATORApplication.getAppContext());
        assertNotNull(RxJavaPlugins.getErrorHandler());
    }
}
