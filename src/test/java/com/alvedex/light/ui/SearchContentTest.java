/*
 * Runs the whole search screen over a phone filled by Phone. Contacts, media and apps are indexed.
 * Queries then go through the index, the recent-file cache and the typed rows, and rows are
 * tapped, shared and deleted through the list's views. Every test starts with Anna and Anne.
 * start() launches, answers any permission request, waits for indexing and returns the suggestion
 * manager. type() refreshes rows, which the helpers below read.
 */
package com.alvedex.light.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alvedex.light.Models.SearchItem;
import com.alvedex.light.Models.SuggestionManager;
import com.alvedex.light.Phone;
import com.alvedex.light.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchContentTest {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri FILES = MediaStore.Files.getContentUri("external");

    /**
     * Kept so that a test can pause and stop the first activity before starting another.
     */
    private ActivityController<SearchActivity> controller;
    private SearchActivity activity;
    private List<SearchItem> rows;

    @Before
    public void setUp() {
        Phone.installContacts();
        Phone.addContact("Anna", "+1 555 0100");
        Phone.addContact("Anne", "+1 555 0101");
    }

    /**
     * The check lets start() run a second time in one test, when the permissions are already
     * granted.
     */
    private SuggestionManager start() throws Exception {
        controller = Phone.launch();
        activity = controller.get();
        if (shadowOf(activity).getLastRequestedPermission() != null) Phone.answerPermissions(activity, true);
        return Phone.awaitIndexing(activity).getSuggestionManager();
    }

    private void type(String text) throws Exception {
        rows = Phone.type(activity, text);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (SearchItem row : rows) names.add(row.getName());
        return names;
    }

    /**
     * Returns the index of the first row of that type, or fails listing all rows when none has it.
     */
    private int rowOfType(int type) {
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).getType() == type) return i;
        throw new AssertionError("no row of type " + type + " in " + rows);
    }

    /**
     * Only rows the list has laid out have a view holder, so the position must be one that is
     * shown.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.searchRecyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A long press opens the confirmation dialog. Its positive button confirms, and idling lets
     * the deletion's results reach the main thread.
     */
    private void deleteRow(int position) {
        row(position).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean hasType(List<SearchItem> items, int type) {
        for (SearchItem item : items) if (item.getType() == type) return true;
        return false;
    }

    @Test
    public void indexingTakesInEveryKindOfContentAndFillsTheRecentCache() throws Exception {
        Phone.addContact("Nobody");
        Phone.addMedia(IMAGES, "alps.jpg", "image/jpeg", "Pictures/", 10);
        Phone.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "bay.mp4", "video/mp4", "Movies/", 10);
        Phone.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "choir.mp3", "audio/mpeg", "Music/", 10);
        Phone.addMedia(FILES, "deed.pdf", "application/pdf", "Documents/", 10);
        Phone.addMedia(FILES, "essay.docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "Documents/", 10);
        Phone.installApp("Atlas", "org.example.atlas");
        SuggestionManager suggestions = start();

        // Numbers are indexed with spaces removed: +1 555 0100 becomes +15550100.
        assertEquals("+15550100", suggestions.getSuggestions("anna").get(0).getResource());
        // A contact without a number is not indexed.
        assertTrue(suggestions.getSuggestions("nobody").isEmpty());
        assertEquals("org.example.atlas", suggestions.getSuggestions("atlas").get(0).getResource());
        // The app under test is itself a launcher app on the host, so "light" finds an app row.
        assertTrue(hasType(suggestions.getSuggestions("light"), SearchItem.APP));
        assertTrue(hasType(suggestions.getSuggestions("alps"), SearchItem.IMAGE));
        assertTrue(hasType(suggestions.getSuggestions("bay"), SearchItem.VIDEO));
        assertTrue(hasType(suggestions.getSuggestions("choir"), SearchItem.AUDIO));
        assertTrue(hasType(suggestions.getSuggestions("deed"), SearchItem.PDF));
        // Word-processor files are indexed as DOC, apart from PDFs.
        assertTrue(hasType(suggestions.getSuggestions("essay"), SearchItem.DOC));
        // No name starts with the query, so only the recent cache can answer it.
        assertEquals("choir.mp3", suggestions.getSuggestions("choir.mp3x").get(0).getName());
    }

    @Test
    public void typingListsHeavierNamesFirstWithTheBestRecentFileInFront() throws Exception {
        Phone.addContact("Lisa", "+1 555 0102");
        Phone.addMedia(IMAGES, "lily.jpg", "image/jpeg", "Pictures/", 10);
        start();
        // lily.jpg heads the list as the best recent file.
        type("li");
        assertEquals("lily.jpg", rows.get(0).getName());
        // Row names come back lowercased, and the app "light" must outrank the contact "lisa".
        assertTrue(names().indexOf("light") < names().indexOf("lisa"));
    }

    @Test
    public void shortcutsListTheNewestMediaWhenNothingIsSuggested() throws Exception {
        // Modified times 0 to 16 make img16 the newest and img0 the oldest.
        for (int i = 0; i < 17; i++) Phone.addMedia(IMAGES, "img" + i + ".jpg", "image/jpeg", "Pictures/", i);
        start();
        type("/i");
        // A shortcut lists at most 16 files, newest first, so the oldest of the 17 is dropped.
        assertEquals(16, rows.size());
        assertEquals("img16.jpg", rows.get(0).getName());
        assertFalse(names().contains("img0.jpg"));
        assertEquals(SearchItem.IMAGE, rows.get(0).getType());
        type("/v");
        assertEquals(SearchItem.VIDEO, rows.get(15).getType());
        type("/a");
        assertEquals(SearchItem.AUDIO, rows.get(15).getType());

        // This file is added after indexing has finished, yet "zeb" shows it, and only it.
        Phone.addMedia(IMAGES, "zebra.jpg", "image/jpeg", "Pictures/", 99);
        type("zeb");
        assertEquals("[zebra.jpg]", names().toString());
    }

    @Test
    public void tappingARowCallsLaunchesOrOpensAndRaisesItsWeight() throws Exception {
        Phone.addMedia(IMAGES, "pic.jpg", "image/jpeg", "Pictures/", 10);
        Phone.installApp("Atlas", "org.example.atlas");
        start();
        type("ann");
        assertEquals("[anna, anne]", names().toString());
        // Tapping the second contact calls its number and raises its weight, so anne comes first
        // on the next query.
        row(1).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550101", call.getDataString());
        type("ann");
        assertEquals("[anne, anna]", names().toString());

        type("atlas");
        row(0).performClick();
        assertEquals("org.example.atlas", started().getComponent().getPackageName());
        // Once the package is gone, the launch intent is null, and a tap shows a toast instead.
        shadowOf(activity.getPackageManager()).deletePackage("org.example.atlas");
        row(0).performClick();
        assertEquals("App Not Found", ShadowToast.getTextOfLatestToast());

        type("pic.jpg");
        int image = rowOfType(SearchItem.IMAGE);
        row(image).performClick();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(rows.get(image).getResource(), view.getDataString());
        // A file opens with ACTION_VIEW on its content Uri, with the wildcard type of its kind.
        assertEquals("image/*", view.getType());
    }

    @Test
    public void theShareIconSendsTheItemAndRaisesItsWeight() throws Exception {
        Phone.addMedia(IMAGES, "pic.jpg", "image/jpeg", "Pictures/", 10);
        start();
        type("ann");
        row(1).findViewById(R.id.shareIconView).performClick();
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A contact is shared as its name, a newline and its number, and sharing raises its weight
        // just as tapping does.
        assertEquals("anne\n+15550101", share.getStringExtra(Intent.EXTRA_TEXT));
        type("ann");
        assertEquals("[anne, anna]", names().toString());

        type("pic.jpg");
        int image = rowOfType(SearchItem.IMAGE);
        row(image).findViewById(R.id.shareIconView).performClick();
        share = started();
        // A file is shared as a stream of its Uri.
        assertEquals(Uri.parse(rows.get(image).getResource()), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", share.getType());
    }

    @Test
    public void longPressYesDeletesContactsFilesAndAppsOrShowsTheFailure() throws Exception {
        Phone.addMedia(IMAGES, "pic.jpg", "image/jpeg", "Pictures/", 10);
        Phone.installApp("Atlas", "org.example.atlas");
        SuggestionManager suggestions = start();

        type("anna");
        // Yes removes the contact from the provider, the typed rows and the suggestions; Anne is
        // the one left.
        deleteRow(0);
        assertEquals("Contact Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.type(activity, "anna").isEmpty() && suggestions.getSuggestions("anna").isEmpty());
        try (Cursor left = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null)) {
            assertEquals(1, left.getCount());
        }

        type("pic.jpg");
        int image = rowOfType(SearchItem.IMAGE);
        SearchItem file = rows.get(image);
        deleteRow(image);
        assertEquals("File Deleted", ShadowToast.getTextOfLatestToast());
        type("pic.jpg");
        // The file must be gone from both the typed rows and the index.
        assertFalse(rows.contains(file));
        assertFalse(suggestions.getSuggestions("pic.jpg").contains(file));
        // The host lists the same row under every media collection; it is gone from all of them.
        deleteRow(rowOfType(SearchItem.VIDEO));
        // That video row is the file just deleted, so this second delete fails with its own toast.
        assertEquals("Could Not Deleted", ShadowToast.getTextOfLatestToast());

        type("atlas");
        deleteRow(0);
        // An app is removed through an uninstall request. A cancelled result shows a toast and
        // keeps the app, so the next delete finds it again at row 0.
        Intent uninstall = started();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
        assertEquals("App Cannot be removed", ShadowToast.getTextOfLatestToast());
        deleteRow(0);
        uninstall = started();
        shadowOf(activity.getPackageManager()).deletePackage("org.example.atlas");
        // With the package gone and an OK result, the app leaves the index too.
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null);
        assertEquals("App Removed", ShadowToast.getTextOfLatestToast());
        assertTrue(suggestions.getSuggestions("atlas").isEmpty());
    }

    @Test
    public void aNameOpenedBeforeAStopRanksHigherAfterTheNextStart() throws Exception {
        start();
        type("ann");
        row(1).performClick();
        // The raised weight from the tap is expected to survive pausing and stopping this
        // activity, and to count on the next start.
        controller.pause().stop();

        start();
        type("ann");
        assertEquals("[anne, anna]", names().toString());
    }

    @Test
    public void theRecentCacheKeepsTheNewestFiles() throws Exception {
        // Seventy images get times 10 to 79; img78, among the newest, must still come first for
        // its full name.
        for (int i = 10; i < 80; i++) Phone.addMedia(IMAGES, "img" + i + ".jpg", "image/jpeg", "Pictures/", i);
        start();
        type("img78.jpg");
        assertEquals("img78.jpg", rows.get(0).getName());
    }
}
