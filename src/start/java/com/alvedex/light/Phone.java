package com.alvedex.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alvedex.light.Models.ContentInitializer;
import com.alvedex.light.Models.SearchItem;
import com.alvedex.light.stubs.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part of a start under Robolectric: the phone's contacts and media, the user's answer
 * to the permission request, the launcher, and the wait for indexing.
 */
public class Phone {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the contacts stand-in, as the phone's own provider would be there. */
    public static void installContacts() {
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
    }

    public static void addContact(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri uri = app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, Long.parseLong(uri.getLastPathSegment()));
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
    }

    /** Puts a file into the phone's media store; modified is in seconds. */
    public static Uri addMedia(Uri collection, String name, String mimeType, String folder, long modified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        return app().getContentResolver().insert(collection, values);
    }

    /** Installs an app with a launcher activity, as the user would from a store. */
    public static void installApp(String label, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});
    }

    /** Builds the manifest's launcher activity and takes it to the resumed state. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Answers the activity's last permission request as a user who allows or denies them all. */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Types into the search box and returns the rows that the list then shows. */
    @SuppressWarnings("unchecked")
    public static List<SearchItem> type(Activity activity, String text) throws Exception {
        ((EditText) activity.findViewById(R.id.searchEditTxt)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.searchRecyclerView);
        List<SearchItem> rows = (List<SearchItem>) field(list.getAdapter().getClass(), "items").get(list.getAdapter());
        return new ArrayList<>(rows);
    }

    /** Waits until every loader thread of the activity's initializer has ended, and returns it. */
    public static ContentInitializer awaitIndexing(Activity activity) throws Exception {
        ContentInitializer initializer = (ContentInitializer) field(activity.getClass(), "initializer").get(activity);
        Field done = field(ContentInitializer.class, "threadCompleted");
        int threads = field(ContentInitializer.class, "THREAD_COUNT").getInt(initializer);
        for (int i = 0; i < 3000; i++) {
            synchronized (initializer) {
                if (done.getInt(initializer) >= threads) break;
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return initializer;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
