/*
 * Runs two Robolectric tests on the app's start, with StandInRule in force. The first test checks
 * the Application object Robolectric made from the manifest and what its start sets up. The second
 * builds whichever activity the launcher intent names and inspects its drawn window. printTexts
 * walks the view tree depth first and skips hidden branches.
 */
package ru.sytator.mobile.sytator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import standin.StandInRule;

/**
 * The app's start, as the README runs it: the application from the manifest, then the launcher
 * activity of the manifest, pointed at the stand-in server. What the screen shows is saved to
 * target/start-screen.png and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ApplicationStartTest {
    /** The start points the app at the stand-in server. */
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void applicationFromTheManifestStarts() {
        // Robolectric creates this object from the manifest, so the instanceof check fails if the
        // manifest names another class.
        Object app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SYTATORApplication);
        // getAppContext must hand back that very instance.
        assertSame(app, SYTATORApplication.getAppContext());
        // A global RxJava error handler must be installed during start;
        // RxJavaPlugins.getErrorHandler returns null when none was set.
        assertNotNull(RxJavaPlugins.getErrorHandler());
    }

    @Test
    public void launcherShowsTheSignInScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The activity is resolved from the manifest's launcher entry rather than named here, so
        // the test follows whatever the manifest marks.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, postCreate, resume and visible, so the window is attached and
        // laid out before drawing.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Runs work posted to the main thread during start-up before the screen is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity instanceof LoginActivity);
        assertTrue(activity.findViewById(R.id.sign_in_btn).isShown());

        View screen = activity.getWindow().getDecorView();
        // The decor view has its size after setup; a zero width or height would make createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a whole hidden branch
        // is skipped.
        if (!view.isShown()) return;
        // Buttons and edit fields are TextViews too, so their non-empty texts are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
