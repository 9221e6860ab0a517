// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks: a small SQLite-backed provider that answers the app's own queries and delete, plus insert
// so that the start or a test can put contacts on the phone. Register it with
// Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY).
package com.alvedex.light.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, PHONES = 2, PHONE_LOOKUP = 3, CONTACT_LOOKUP = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                + " photo_thumb_uri TEXT, lookup TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                + " data1 TEXT, data2 INTEGER, data3 TEXT)");
        db.execSQL("CREATE VIEW contact_view AS SELECT c.*, EXISTS (SELECT 1 FROM phones p"
                + " WHERE p.contact_id = c._id) AS has_phone_number FROM contacts c");
        // PhoneLookup matches a number whatever its spacing, as the phone's own provider does.
        db.execSQL("CREATE VIEW lookup_view AS SELECT c._id, c.display_name, c.lookup, p.data1"
                + " AS number, replace(p.data1, ' ', '') AS plain_number"
                + " FROM phones p JOIN contacts c ON c._id = p.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contact_view", projection, selection, selectionArgs, null, null,
                        sortOrder);
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null,
                        sortOrder);
            case PHONE_LOOKUP:
                return db.query("lookup_view", projection, "plain_number = ?",
                        new String[]{uri.getLastPathSegment().replace(" ", "")}, null, null,
                        sortOrder);
            default:
                return null;
        }
    }

    /**
     * Contacts take display_name (and photo_thumb_uri); their lookup key is their id. Phones take
     * contact_id, data1 (the number), data2 (its type) and data3 (its label).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != CONTACTS && match != PHONES) return null;
        long id = db.insert(match == CONTACTS ? "contacts" : "phones", null, values);
        if (match == CONTACTS && !values.containsKey("lookup")) {
            db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", new Object[]{"" + id, id});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACT_LOOKUP) return 0;
        String[] key = {uri.getLastPathSegment()};
        db.delete("phones", "contact_id IN (SELECT _id FROM contacts WHERE lookup = ?)", key);
        return db.delete("contacts", "lookup = ?", key);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
