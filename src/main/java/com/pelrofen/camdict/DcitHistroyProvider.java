/*
 * Content provider keeping word translations, with source and target languages and a time added,
 * in one SQLite table exposed under CONTENT_URI. A UriMatcher splits requests into the whole table
 * and a single row addressed by a trailing numeric id. query, delete and update accept both forms,
 * while insert accepts only the whole-table form. The helper made in onCreate opens the database
 * on first use. Writes notify observers of the URI they touched, and query cursors register on
 * their URI so they pick up those changes.
 */
package com.pelrofen.camdict;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class DcitHistroyProvider extends ContentProvider {

    private static final String TAG = "CamdictDbAdapter";

    private static final String DATABASE_NAME = "data";
    private static final String DATABASE_TABLE = "camdict";
    /**
     * Raising this number makes onUpgrade drop the table with all its rows.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * The type column defaults to 0 and has no key constant or projection-map entry.
     */
    private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE
            + " (_id integer primary key autoincrement, " + "word text not null,"
            + " translate text not null,"
            + " more text , " + "date_added INTEGER not null,"
            + " translate_from text not null,"
            + " translate_to text not null,"
            + " type INTEGER NOT NULL DEFAULT 0);";

    public static final String KEY_WORD = "word";
    public static final String KEY_TRANSLATE = "translate";
    public static final String KEY_MORE = "more";
    public static final String KEY_DATEADDED = "date_added";
    public static final String KEY_TRANSLATEFROM = "translate_from";
    public static final String KEY_TRANSLATETO = "translate_to";
    public static final String KEY_ROWID = "_id";

    /**
     * Set in onCreate; every query and write method dereferences it.
     */
    private DatabaseHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Dropping first means the method works on a database that already has the table.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // Upgrades keep no data: the table is dropped and rebuilt by onCreate.
            db.execSQL("DROP TABLE IF EXISTS camdict");
            onCreate(db);
        }
    }

    /**
     * The authority here must equal the one registered with the matcher, or queries on this URI
     * fail to match.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.pelrofen.camdict.DcitHistroyProvider" + "/" + DATABASE_TABLE);

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    private static final UriMatcher sUriMatcher;
    private static HashMap<String, String> sCamdictsProjectionMap;

    private static final int CAMDICT = 1;
    private static final int CAMDICT_ID = 2;

    @Override 
    public ParcelFileDescriptor openFile(Uri uri, String mode)  throws FileNotFoundException {
        // Directory URIs are rejected before the row URI is passed to openFileHelper.
        final int code = sUriMatcher.match(uri); if
            (code != CAMDICT_ID) {throw new IllegalArgumentException("openFile not supported for directories");	 }
        return openFileHelper(uri, mode);
    }

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "camdict" matches the whole table, and "camdict/#" matches a row whose last segment is
        // numeric.
        sUriMatcher.addURI("com.pelrofen.camdict.DcitHistroyProvider", DATABASE_TABLE, CAMDICT);
        sUriMatcher.addURI("com.pelrofen.camdict.DcitHistroyProvider", DATABASE_TABLE + "/#",
                CAMDICT_ID);

        // Each exposed column maps to itself, which limits the names a projection may use.
        sCamdictsProjectionMap = new HashMap<String, String>();
        sCamdictsProjectionMap.put(KEY_ROWID, KEY_ROWID);
        sCamdictsProjectionMap.put(KEY_WORD, KEY_WORD);
        sCamdictsProjectionMap.put(KEY_TRANSLATE, KEY_TRANSLATE);
        sCamdictsProjectionMap.put(KEY_MORE, KEY_MORE);
        sCamdictsProjectionMap.put(KEY_DATEADDED, KEY_DATEADDED);
        sCamdictsProjectionMap.put(KEY_TRANSLATETO, KEY_TRANSLATETO);
        sCamdictsProjectionMap.put(KEY_TRANSLATEFROM, KEY_TRANSLATEFROM);
    }

    @Override
    public boolean onCreate() {
        // This only builds the helper; the database file is opened on the first read or write.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case CAMDICT:
                qb.setTables(DATABASE_TABLE);
                qb.setProjectionMap(sCamdictsProjectionMap);
                break;
            case CAMDICT_ID:
                qb.setTables(DATABASE_TABLE);
                qb.setProjectionMap(sCamdictsProjectionMap);
                // The id is the last path segment, already required to be numeric by the matcher.
                // It is ANDed with any selection the caller passes.
                qb.appendWhere(KEY_ROWID + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb
                .query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Registering the URI lets notifyChange calls from insert, update and delete reach this
        // cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;

    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        switch (sUriMatcher.match(uri)) {
            case CAMDICT:
                // The caller's values are copied, so adding date_added below leaves their object
                // unchanged.
                ContentValues values;
                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }
                long nowTime = System.currentTimeMillis();
                // The default date_added is the current time as text: year/month/day, two spaces,
                // then 24-hour hours:minutes:seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);
                sdf.applyPattern("yyyy/MM/dd  HH:mm:ss");
                String now = sdf.format(nowTime);

                if (values.containsKey(KEY_DATEADDED) == false) {
                    values.put(KEY_DATEADDED, now);
                }

                SQLiteDatabase db =
                        mOpenHelper.getWritableDatabase();
                // The column "more" is the one SQLite fills with NULL if values is empty.
                long rowId = db.insert(DATABASE_TABLE, KEY_MORE, values);
                if (rowId > 0) {
                    Uri camdictUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(camdictUri, null);
                    return camdictUri;
                }
                break;
        }

        // Reached when the insert fails and for any URI other than the whole table, single-row
        // URIs included.
        throw new SQLException("Failed to insert row into " + uri);

    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db =
                mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case CAMDICT:
                count = db.delete(DATABASE_TABLE, where, whereArgs);
                break;

            case CAMDICT_ID:
                // Segment 1 is the id: for .../camdict/12 the segments are "camdict" and "12",
                // giving a clause such as "_id=12 AND (word=?)".
                String camdictId = uri.getPathSegments().get(1);
                count = db.delete(DATABASE_TABLE, KEY_ROWID + "=" + camdictId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db =
                mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case CAMDICT:
                count = db.update(DATABASE_TABLE, values, where, whereArgs);
                break;

            case CAMDICT_ID:
                // The id comes from path segment 1 and is ANDed with any caller clause, as in
                // delete.
                String camdictId = uri.getPathSegments().get(1);
                count = db.update(DATABASE_TABLE, values, KEY_ROWID + "="
                        + camdictId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where +

                                ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when the update changed no row.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
