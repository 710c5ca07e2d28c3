/*
 * Stand-in for the device's contacts provider (authority com.android.contacts: contacts, and phone
 * numbers under data/phones) and call-log provider (authority call_log: calls), which Robolectric
 * does not have. It keeps its rows in SQLite and answers the app's own queries with their
 * projections, selections, arguments and sort orders; inserts let a run or a test put in
 * contacts (display_name, photo_thumb_uri), their numbers (contact_id, data1) and calls
 * (name, number, date, duration, type).
 */
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DeviceProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                        + " photo_thumb_uri TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT,"
                        + " date INTEGER, duration INTEGER, type INTEGER)");
                db.execSQL("CREATE VIEW contacts AS SELECT _id, _id AS lookup, display_name, photo_thumb_uri,"
                        + " EXISTS (SELECT 1 FROM data WHERE contact_id = raw_contacts._id) AS has_phone_number"
                        + " FROM raw_contacts");
                db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, data1, display_name"
                        + " FROM data JOIN raw_contacts ON raw_contacts._id = contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** contacts, data/phones or calls: the view or table a URI reads. */
    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/contacts")) {
            return "contacts";
        } else if (path.startsWith("/data")) {
            return "phones";
        } else if (path.startsWith("/calls")) {
            return "calls";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.equals("contacts")) {
            table = "raw_contacts";
        } else if (table.equals("phones")) {
            table = "data";
        }
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
