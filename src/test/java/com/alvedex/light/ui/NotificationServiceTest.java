/*
 * Launches the search screen and builds the service from the very intent the screen asked to
 * start. It then checks the service's foreground notification: its channel, its title and the
 * screen a tap opens.
 */
package com.alvedex.light.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.alvedex.light.Phone;
import com.alvedex.light.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void theServiceTheScreenAsksForKeepsATapToSearchNotification() throws Exception {
        Phone.installContacts();
        SearchActivity activity = Phone.<SearchActivity>launch().get();
        Intent asked = shadowOf(activity).getNextStartedService();
        // Calling create and then startCommand runs the service as the system would; the
        // notification exists only after this.
        NotificationService service = Robolectric.buildService(NotificationService.class, asked)
                .create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The channel is looked up by the notification's channel id, so it must already exist in
        // the NotificationManager.
        assertEquals(activity.getString(R.string.search_channel),
                manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(activity.getString(R.string.tapToSearch),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The saved intent is the one wrapped in the pending intent, so this checks which screen a
        // tap opens.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SearchActivity.class.getName(), opened.getComponent().getClassName());
    }
}
