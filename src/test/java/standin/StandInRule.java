package standin;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.karumi.dexter.Dexter;
import com.squareup.picasso.PicassoProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.ui.main.EventsManager;
import ru.sytator.mobile.sytator.ui.main.login.LicenseActivity;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Points the app at the stand-in server (started once per test JVM, since the app's Retrofit
 * singletons keep the first address) and, before each test, resets the server, the app's session,
 * its preferences, its stored alerts and its events filter, and creates Picasso's provider. Only
 * here can the account be paid.
 */
public class StandInRule extends ExternalResource {
    public final StandInServer server = StandInServer.get();

    @Override
    protected void before() {
        // A phone creates the manifest's content providers at start; Robolectric only on first use
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        server.reset();
        ClientBuildConfig.API_MOBILE_END_POINT = server.url("api/");
        ClientBuildConfig.API_DEVICE_END_POINT = server.url("");
        ClientBuildConfig.API_MOBILE_HOST = server.url("sytator_service/");
        ClientBuildConfig.IPGLAZ_HOST = server.url("");
        ClientBuildConfig.FIRMWARE_UPDATE_HOST = server.url("vendordemo/");
        MobileRetrofitService.getInstance().setAuthToken(null);
        MobileRetrofitService.getInstance().setRefreshToken(null);
        PreferencesController.getInstance().getEditor().clear().commit();
        Db.getAlertsDB().removeAll();
        EventsManager.getInstance().killAll();
        EventsManager.getInstance().removeFilter();
        // Dexter keeps one permission request per process: a test's unanswered one must not stay
        try {
            Field dexter = Dexter.class.getDeclaredField("instance");
            dexter.setAccessible(true);
            dexter.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public void setPaid(boolean paid) {
        synchronized (server) {
            server.paid = paid;
        }
    }

    public void addAlert(String devcode, long detectMs, long endMs, int who) {
        server.addAlert(devcode, detectMs, endMs, who);
    }

    /** Sets a camera's value, or one of its permissions by "permissions.<name>", on the server. */
    public void setCameraValue(String devcode, String key, Object value) {
        server.setCameraValue(devcode, key, value);
    }

    public void addRecordedHour(String devcode, long hourStartMs) {
        server.addRecordedHour(devcode, hourStartMs);
    }

    /** A permission of the user on the camera, e.g. "live_watch", "0". */
    public void setPermission(String devcode, String permission, String value) {
        server.setPermission(devcode, permission, value);
    }

    /** The camera's own password changes; the cloud keeps the old one in the camera's address. */
    public void setCameraPassword(String serial, String password) {
        server.setCameraPassword(serial, password);
    }

    /** Signs in through MobileRetrofitService and keeps the tokens, as the sign-in screen does. */
    public LoginResponse signIn() {
        MobileRetrofitService service = MobileRetrofitService.getInstance();
        Reply<LoginResponse> reply = call(done -> service.getAuthToken(StandInServer.LOGIN, StandInServer.PASSWORD, done::accept));
        service.setAuthToken(reply.value.accessToken);
        service.setRefreshToken(reply.value.refreshToken);
        return reply.value;
    }

    /**
     * Starts the manifest's launcher, signs in there as a user does (accepting the licence) and
     * creates the screen it opens (the main screen, or the player for a push) from the intent it started.
     */
    public static <T extends Activity> ActivityController<T> signInOnLauncher(Intent launcher) {
        Context app = RuntimeEnvironment.getApplication();
        if (launcher == null) launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        ((EditText) login.findViewById(R.id.sign_in_login_field)).setText(StandInServer.LOGIN);
        ((EditText) login.findViewById(R.id.sign_in_password_field)).setText(StandInServer.PASSWORD);
        login.findViewById(R.id.sign_in_btn).performClick();
        Intent next = nextScreen(login);
        try {
            @SuppressWarnings("unchecked")
            Class<T> screen = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(screen, next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the app's messaging service an alert's push as Firebase does and fires the notification it posts. */
    public static Intent push(String devcode, long startOf, long duration) {
        Application app = RuntimeEnvironment.getApplication();
        // the service the manifest declares for Firebase's event
        String service = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName()), 0).serviceInfo.name;
        try {
            ((FirebaseMessagingService) Robolectric.setupService(Class.forName(service).asSubclass(Service.class)))
                    .onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").addData("devcode", devcode)
                    .addData("startOf", String.valueOf(startOf)).addData("duration", String.valueOf(duration)).addData("message", "Motion").build());
            List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            posted.get(posted.size() - 1).contentIntent.send();
        } catch (ClassNotFoundException | PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** The next screen the sign-in screen opens; a licence not yet accepted is first accepted there as a user does. */
    public static Intent nextScreen(LoginActivity login) {
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        if (!next.getComponent().getClassName().equals(LicenseActivity.class.getName())) return next;
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, next).setup().get();
        license.findViewById(R.id.license_accept).performClick();
        shadowOf(login).receiveResult(next, shadowOf(license).getResultCode(), shadowOf(license).getResultIntent());
        return nextScreen(login);
    }

    /** The list as MobileRetrofitService hands it on; a network failure fails the test. */
    public static Reply<DevAndGroupsResponse> devAndGroups() {
        return call(done -> MobileRetrofitService.getInstance().getDevAndGroups(
                new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
                    @Override
                    public void onSuccess(RestState state, DevAndGroupsResponse response) {
                        done.accept(state, response);
                    }

                    @Override
                    public void onError(String error) {
                        throw new AssertionError(error);
                    }
                }));
    }

    /** Starts a call and waits for the state and value it hands to its callback. */
    public static <T> Reply<T> call(Consumer<BiConsumer<RestState, T>> call) {
        AtomicReference<Reply<T>> reply = new AtomicReference<>();
        call.accept((state, value) -> reply.set(new Reply<>(state, value)));
        await(() -> reply.get() != null);
        return reply.get();
    }

    /** Runs the main looper, where Retrofit and Rx deliver from their threads, until done. */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("No answer in 10 s");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Midnight, in ms, of the day that many days from today in that zone. */
    public static long startOfDay(ZoneId zone, int days) {
        return LocalDate.now(zone).plusDays(days).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    public static final class Reply<T> {
        public final RestState state;
        public final T value;

        Reply(RestState state, T value) {
            this.state = state;
            this.value = value;
        }
    }
}
