/*
 * Walks the contacts provider in display-name order and, for each contact that has a phone number,
 * queries that contact's phone rows and keeps the first non-blank number with its whitespace
 * removed. Each kept contact's name, number and thumbnail URI go to a ContactResultListener, which
 * can stop the walk early by returning false. The listener's onComplete runs after the contact
 * cursor is closed, whether the walk finished or was stopped. Everything runs synchronously on the
 * calling thread.
 */
package com.alvedex.light.Utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

public class ContactUtils {
    /**
     * Phone data rows, queried once per contact that reports a number.
     */
    private static final Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    private static final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    /**
     * Columns read by fetchContacts; HAS_PHONE_NUMBER lets getPhoneNumber skip the second query
     * for contacts without numbers.
     */
    private static final String[] PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.HAS_PHONE_NUMBER
    };
    /**
     * Columns of each phone data row; only NUMBER feeds the result.
     */
    private static final String[] NUMBER_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
    };

    /**
     * Streams contacts to the listener one at a time rather than building a list, so the listener
     * decides how many it keeps.
     */
    public static void fetchContacts(ContactResultListener listener, Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cur = createCursor(resolver);
        // On an empty cursor isAfterLast is already true, so the loop is skipped and onComplete
        // still runs.
        cur.moveToFirst();
        // Column indexes are looked up once and reused for every row.
        int idIdx = cur.getColumnIndex(ContactsContract.Contacts._ID);
        int displayNameIdx = cur.getColumnIndex(DISPLAY_NAME);
        int imageURIIdx = cur.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
        int hasNumberIdx = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

        while (!cur.isAfterLast()) {
            // Contacts with no usable number come back as null here and are skipped without
            // reaching the listener.
            String phoneNo = getPhoneNumber(cur.getLong(idIdx), cur, hasNumberIdx, resolver);
            if (phoneNo != null) {
                boolean ret = listener.addContact(mapDisplayName(cur, displayNameIdx),
                        phoneNo, cur.getString(imageURIIdx));
                // A false return ends the walk, but the cursor is still closed and onComplete
                // still called below.
                if (!ret) break;
            }
            cur.moveToNext();
        }
        cur.close();
        listener.onComplete();
    }

    /**
     * Returns the first phone row whose number is not blank, or null when the flag is zero, the
     * query yields no cursor or every number is blank. The flag column is read as text and parsed,
     * so "0" skips the query and "1" runs it.
     */
    private static String getPhoneNumber(long contactId, Cursor parent,
                                         int hasNumberIdx, ContentResolver resolver) {
        String phoneNo = null;
        //means the contact has a phone number
        if (Integer.parseInt(parent.getString(hasNumberIdx)) > 0) {
            // Query the contact's phone numbers and return the first non-empty one
            Cursor pCur = resolver.query(
                    PHONE_CONTENT_URI,
                    NUMBER_PROJECTION,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(contactId)}, null);
            // A null cursor leaves phoneNo null, so the contact is skipped.
            if (pCur != null) {
                pCur.moveToFirst();
                int phoneIdx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int typeIdx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int labelIdx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                while (!pCur.isAfterLast()) {
                    // The first non-null number ends the scan; the cursor is closed before the
                    // early return as well as after the loop.
                    if ((phoneNo = mapPhoneNumber(pCur, phoneIdx)) != null) {
                        pCur.close();
                        return phoneNo;
                    }
                    pCur.moveToNext();
                }
                pCur.close();
            }
        }
        return phoneNo;
    }

    /**
     * Removes all whitespace, so "+1 555 0100" becomes "+15550100". Null, empty or blank input
     * maps to null so the caller moves on to the next row.
     */
    private static String mapPhoneNumber(Cursor phoneCursor, int phoneIdx) {
        String phoneNo = phoneCursor.getString(phoneIdx);
        if (phoneNo != null && !phoneNo.trim().isEmpty())
            phoneNo = phoneNo.replaceAll("\\s+", "");
        else phoneNo = null;
        return phoneNo;
    }

    /**
     * Null or empty names become "No Name"; a name of only spaces is passed on unchanged.
     */
    private static String mapDisplayName(Cursor cursor, int displayNameIdx) {
        String displayName = cursor.getString(displayNameIdx);
        if (displayName == null || displayName.isEmpty())
            displayName = "No Name";
        return displayName;
    }

    /**
     * Sorts on DISPLAY_NAME with no direction given, which SQL treats as ascending.
     */
    private static Cursor createCursor(ContentResolver resolver) {
        return resolver.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION,
                null, null, DISPLAY_NAME);
    }

    /**
     * True only while READ_CONTACTS is granted; it requests nothing.
     */
    public static boolean isContactPermissionGranted(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * addContact returns true to keep receiving contacts and false to stop; extraInfo carries the
     * thumbnail URI string, which may be null. onComplete is called once at the end.
     */
    public interface ContactResultListener {
        boolean addContact(String displayName, String phoneNumber, String extraInfo);

        void onComplete();
    }
}
