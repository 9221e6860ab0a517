/*
 * Foreground service that keeps a low-importance notification showing; tapping it opens
 * SearchActivity in a fresh task. onCreate builds the channel and notification once, and each
 * onStartCommand promotes the service to the foreground with that same notification. START_STICKY
 * asks the system to recreate the service after it is killed, and binding is not supported.
 */
package com.alvedex.light.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.alvedex.light.R;

public class NotificationService extends Service {

    private static final int PENDING_INTENT_REQUEST_CODE = 146842;
    private Notification notification = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Intent searchIntent = new Intent(this, SearchActivity.class);
        // CLEAR_TASK together with NEW_TASK discards any existing task, so the search screen
        // always starts fresh.
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE,
                searchIntent, 0);
        // Channels exist only from Android O; the builder below must use the same
        // "search-notification" id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "search-notification", getString(R.string.search_channel), NotificationManager.IMPORTANCE_LOW));
        }
        notification = new NotificationCompat.Builder(this, "search-notification")
                .setContentTitle(getResources().getString(R.string.tapToSearch))
                .setContentText(getResources().getString(R.string.tapToSearch))
                .setSmallIcon(R.drawable.search)
                .setContentIntent(contentIntent)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated starts reuse id 1, so the one notification is updated rather than duplicated.
        startForeground(1, notification);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
