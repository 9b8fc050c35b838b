/*
 * Looks up a word's meaning in an SQLite dictionary file on external storage, with one file per
 * language pair, using static state that all callers share. init stores the language pair and
 * context and opens the file whose name comes from the two language codes. setFromWord sets the
 * query word, startTranslate runs the lookup and decrypts the stored meaning, and getToWord reads
 * the result. The calls must come in that order, since each one reads fields left by the one
 * before.
 */
package com.android.bcr.local;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.pelrofen.util.AppUtil;

import java.io.File;

public class LocalTranslate {
    static private Context mContext;
    static private SQLiteDatabase mDB = null;
    static private String rootDirectory = "/sdcard";
    static private String mFromWord, mToWord = null;
    static private Boolean is_datebase_exist = false;
    static private String mFromLang, mToLang;
    static private String passwd;

    private final static String DATABASE_FILENAME = ".sqlite";

    public LocalTranslate(Context context) {
        mContext = context;
    }

    /**
     * A later call with another pair reopens the database for that pair, replacing mDB when its
     * file exists.
     */
    public static void init(Context context, String fromlang, String tolang) {
        mFromLang = fromlang;
        mToLang = tolang;
        mContext = context;
        openDatebase();
    }

    /**
     * With no database, or no matching row, mToWord becomes null. Otherwise only the first row's
     * ZMEANING is decrypted through AESCrypto, whose exceptions propagate to the caller.
     */
    public static void startTranslate() throws Exception {
        if (is_datebase_exist) {
            Cursor mCursor = mDB.rawQuery("SELECT ZMEANING from " + "ZISDICTIONARYENTITY where ZHEADWORD = ?",
                    new String[]{String.valueOf(mFromWord)});
            if (mCursor != null) {
                // moveToFirst places the cursor on row 0 before getString(0). The getCount check
                // handles an empty result.
                mCursor.moveToFirst();
                if (0 != mCursor.getCount()) {
                    mToWord = AESCrypto.decrypt("DICT_KEY_PLACEHOLDER", mCursor.getString(0));
                } else {
                    mToWord = null;
                }
                mCursor.close();
            }
        } else {
            mToWord = null;
        }
    }

    private static void openDatebase() {
        try {
            String DATABASE_PATH = Environment.getExternalStorageDirectory()
                    + "/CamDictionary/";
            // For example, fromlang "en" and tolang "zh" give "enzh.sqlite" inside the
            // CamDictionary directory on external storage.
            String DATABASE_NAME = mFromLang + mToLang + DATABASE_FILENAME;
            String fileName = DATABASE_PATH + DATABASE_NAME;
            AppUtil.LOGI("localtrans", "translate from " + mFromLang + "" + mToLang);
            // Only rootDirectory is created here. DATABASE_PATH is never created by this method.
            File mFileRootDirectory = new File(rootDirectory);
            if (!mFileRootDirectory.exists()) {
                mFileRootDirectory.mkdir();
            }
            File file = new File(fileName);
            // The existence check comes first so that openOrCreateDatabase never creates an empty
            // file for a missing dictionary.
            if (!file.exists()) {
                is_datebase_exist = false;
                AppUtil.LOGI("SQL", "file does not exist");
            } else {
                is_datebase_exist = true;
                mDB = SQLiteDatabase.openOrCreateDatabase(fileName, null);
            }
        } catch (Exception e) {
            // Any failure marks the database as absent, so startTranslate sets a null result
            // instead of querying.
            is_datebase_exist = false;
            e.printStackTrace();
        }

    }

    private static void closeDatebase() {
        mDB.close();
    }

    /**
     * An inner non-static class, so it needs an enclosing LocalTranslate instance to be
     * constructed.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name,
                       SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }
    }

    public static void setFromWord(String fromWord) {
        mFromWord = fromWord;
    }

    static public String getToWord() {
        return mToWord;
    }

}
