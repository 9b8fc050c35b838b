/*
 * Opens a dictionary index from the app's assets through the stored Context and passes the stream
 * to readIndex. localTranslate returns tranResult, which stays null when opening the asset fails.
 */
package com.android.bcr.local;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LocalDict {
    final private static String FILENAME_DICT = "ec.idict";
    final private static String FILENAME_IDX = "";              //索引文件
    private Context mContext;

    public LocalDict(Context context) {
        mContext = context;
    }

    /**
     * An IOException from opening the asset is printed and swallowed, so callers only see a null
     * result.
     */
    public String localTranslate(String word) {
        String tranResult = null;
        InputStream idx = null;
        try {
            idx = mContext.getAssets().open(FILENAME_IDX);
            InputStreamReader inputStreamReaderIdx = new InputStreamReader(idx);
            BufferedReader bufreader = new BufferedReader(inputStreamReaderIdx);
            readIndex(idx);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return tranResult;
    }

    private void readIndex(InputStream inputStream) {
    }

    /**
     * Pairs a headword with its translation text.
     */
    static class resultSet {
        String word;
        String tranString;
    }
}
