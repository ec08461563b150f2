/*
 * Turns an incoming push's data map into a notification whose tap relaunches the app's start
 * activity in a fresh task. The devcode, the user id and the alert window are copied from the data
 * into the launch intent's extras. Numbers go through parseLong, so a missing or malformed value
 * is left out rather than failing the push. On Android O and later the channel is created before
 * notifying. Each push gets its own notification id and pending-intent request code.
 */
package ru.sytator.mobile.sytator.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;

/**
 * Пуш о тревоге камеры: уведомление, нажатие на которое открывает стартовый экран с данными пуша
 * (после входа LoginPagerFragment открывает плеер этой камеры на время тревоги).
 */
public class PushNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // NEW_TASK is needed to start an activity from a service, and CLEAR_TASK drops any running
        // screens so the start activity reads these extras afresh.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName())
                .putExtra("isFromPush", true)
                .putExtra("devcode", data.get("devcode"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A missing key gives null here, because Long.parseLong rejects null with
        // NumberFormatException. The id is stored as an int, so a value outside the int range is
        // narrowed.
        Long userId = parseLong(data.get("MobileRetrofitService.user_id"));
        if (userId != null) intent.putExtra("MobileRetrofitService.user_id", userId.intValue());
        // LoginPagerFragment берет время, только когда есть оба ключа
        Long startOf = parseLong(data.get("startOf")), duration = parseLong(data.get("duration"));
        if (startOf != null && duration != null) intent.putExtra("startOf", startOf).putExtra("duration", duration);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from O on. Creating one again with an id that already exists keeps
        // that channel, so doing it on every push is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ClientBuildConfig.CHANNEL_ID,
                    ClientBuildConfig.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(ClientBuildConfig.CHANNEL_DESC);
            manager.createNotificationChannel(channel);
        }
        // у каждого пуша свой id, чтобы уведомления не подменяли друг другу данные
        int id = (int) System.currentTimeMillis();
        // FLAG_IMMUTABLE is required for pending intents on newer Android versions. With a
        // distinct request code, FLAG_UPDATE_CURRENT touches only this push's own intent.
        PendingIntent open = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(this, ClientBuildConfig.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_events_bottom)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(data.get("message"))
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }

    private static Long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
