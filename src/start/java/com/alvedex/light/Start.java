/*
 * Drives one run through the Phone helpers in a fixed order. The contacts provider is registered
 * before any contact is added. The phone is filled before launch so that indexing can find
 * everything. Permissions are answered only after launch has made its request. Indexing must
 * finish before typing, since the typed rows come from what was indexed.
 */
package com.alvedex.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.provider.MediaStore;

import com.alvedex.light.Models.SearchItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: puts a few contacts, files and an app on the phone, launches the app, allows its
 * permissions, waits for indexing, types the query (-Dquery=..., "a" by default) and prints the
 * rows shown, then starts the service that the app asked for and prints its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Phone.installContacts();
        Phone.addContact("Alice Smith", "+1 555 0100");
        Phone.addContact("Adam Jones", "+1 555 0101", "+1 555 0102");
        // This contact has no number, so it is not expected among the rows.
        Phone.addContact("Anonymous");
        // Modified times fall from 300 to 40 seconds, so the image is the newest file and the
        // spreadsheet the oldest.
        Phone.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "alps.jpg", "image/jpeg", "Pictures/", 300);
        Phone.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "aquarium.mp4", "video/mp4", "Movies/", 200);
        Phone.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "anthem.mp3", "audio/mpeg", "Music/", 100);
        Phone.addMedia(MediaStore.Files.getContentUri("external"), "agenda.pdf", "application/pdf", "Documents/", 50);
        Phone.addMedia(MediaStore.Files.getContentUri("external"), "accounts.xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Documents/", 40);
        Phone.installApp("Atlas", "org.example.atlas");

        Activity activity = Phone.launch().get();
        // Allowing grants every requested permission, which lets indexing read contacts and media.
        Phone.answerPermissions(activity, true);
        Phone.awaitIndexing(activity);
        String query = System.getProperty("query", "a");
        System.out.println("Rows for \"" + query + "\" (name, type, resource):");
        for (SearchItem row : Phone.type(activity, query)) {
            System.out.println("  " + row.getName() + " | " + row.getType() + " | " + row.getResource());
        }

        // This is the service intent the activity queued when it started; its component names the
        // class to build.
        Intent asked = shadowOf(activity).getNextStartedService();
        // Calling create and then startCommand, with flags 0 and start id 1, runs the service as
        // the system would, and the notification is read only after that.
        Service service = Robolectric.buildService(
                Class.forName(asked.getComponent().getClassName()).asSubclass(Service.class), asked)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
