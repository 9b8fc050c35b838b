/*
 * ContentProvider keeping translated words in one SQLite table, which is reachable only through
 * CONTENT_URI. The nested SQLiteOpenHelper creates the table on first use and rebuilds it empty on
 * any version change. query, insert, delete and update each check the URI against the single
 * UriMatcher entry and work on the whole table. Each change then notifies the content resolver,
 * and cursors from query watch the URI they were opened on, so they hear of changes. insert stamps
 * date_added itself when the caller leaves it out.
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
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Content provider over the query history (the words translated), the single table
 * "camdict_history" in database "history". Every change notifies the URI it was made on.
 */
public class DictQueryHistoryProvider extends ContentProvider {

    private static final String TAG = "DictQueryHistoryProvider";

    private static final String AUTHORITY = "com.pelrofen.camdict.DictQueryHistoryProvider";
    private static final String DATABASE_NAME = "history";
    private static final String DATABASE_TABLE = "camdict_history";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, so every stored row is
     * lost.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * word and translate are not null, so an insert lacking either makes db.insert return -1, and
     * insert then throws SQLException.
     */
    private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE
            + " (_id integer primary key autoincrement, " + "word text not null,"
            + " translate text not null,"
            + " date_added INTEGER not null,"
            + " translate_from text,"
            + " translate_to text);";

    public static final String KEY_WORD = "word";
    public static final String KEY_TRANSLATE = "translate";
    public static final String KEY_DATEADDED = "date_added";
    public static final String KEY_TRANSLATEFROM = "translate_from";
    public static final String KEY_TRANSLATETO = "translate_to";
    public static final String KEY_ROWID = "_id";

    private DatabaseHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Dropping first lets onUpgrade reuse this method to rebuild the table from scratch.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            onCreate(db);
        }
    }

    /**
     * The only URI that matches. A row URI such as ".../camdict_history/5", returned by insert,
     * does not match HISTORY, so query, update and delete reject it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + DATABASE_TABLE);

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static final UriMatcher sUriMatcher;
    /**
     * With a projection map set, the query builder maps each requested column through it and
     * rejects columns that are not listed; a null projection selects the mapped columns.
     */
    private static HashMap<String, String> sHistoryProjectionMap;

    /**
     * HISTORY addresses the whole table.
     */
    private static final int HISTORY = 1;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, DATABASE_TABLE, HISTORY);

        sHistoryProjectionMap = new HashMap<String, String>();
        sHistoryProjectionMap.put(KEY_ROWID, KEY_ROWID);
        sHistoryProjectionMap.put(KEY_WORD, KEY_WORD);
        sHistoryProjectionMap.put(KEY_TRANSLATE, KEY_TRANSLATE);
        sHistoryProjectionMap.put(KEY_DATEADDED, KEY_DATEADDED);
        sHistoryProjectionMap.put(KEY_TRANSLATETO, KEY_TRANSLATETO);
        sHistoryProjectionMap.put(KEY_TRANSLATEFROM, KEY_TRANSLATEFROM);
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database; getReadableDatabase and
        // getWritableDatabase open it, creating it on first use.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case HISTORY:
                qb.setTables(DATABASE_TABLE);
                qb.setProjectionMap(sHistoryProjectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Cursors registered on CONTENT_URI also hear the row URIs that insert notifies, because
        // those URIs are below it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        // An unmatched URI skips the switch and reaches the SQLException at the end, not an
        // IllegalArgumentException.
        switch (sUriMatcher.match(uri)) {
            case HISTORY:
                ContentValues values;
                if (initialValues != null) {
                    // Copies the caller's values, so adding date_added never changes the object
                    // that was passed in.
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }
                // Same date form as the word list: "yyyy/MM/dd  HH:mm:ss", unless the caller
                // gives date_added.
                if (values.containsKey(KEY_DATEADDED) == false) {
                    // A fixed locale keeps the digits ASCII on every device, for example
                    // "2013/12/02  15:30:12" with two spaces between date and time.
                    SimpleDateFormat sdf = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);
                    sdf.applyPattern("yyyy/MM/dd  HH:mm:ss");
                    values.put(KEY_DATEADDED, sdf.format(System.currentTimeMillis()));
                }

                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                long rowId = db.insert(DATABASE_TABLE, null, values);
                // db.insert returns -1 on failure; an autoincrement row id starts at 1, so any
                // success passes this test.
                if (rowId > 0) {
                    Uri historyUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(historyUri, null);
                    return historyUri;
                }
                break;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case HISTORY:
                // A null where clause deletes every row, which is how the whole history is
                // cleared.
                count = db.delete(DATABASE_TABLE, where, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case HISTORY:
                // Rows updated this way do not get a new date_added; only insert sets it.
                count = db.update(DATABASE_TABLE, values, where, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies even when the count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
