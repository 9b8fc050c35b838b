/*
 * Translates a string with an online service or a local dictionary, trying one first and falling
 * back to the other depending on whether the app is set to use the network. Only the Bing id is
 * handled online; any other id yields null. The static mTranslationFrom records which source gave
 * the last non-empty result.
 */
package com.pelrofen.camdict;

import android.content.Context;
import android.text.TextUtils;

import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.util.AppUtil;
import com.pelrofen.util.BingAPI;

public class TranslateInterface {
    private static final String TAG = "TranslateInterface";
    public static final int GOOGLE = 0;
    public static final int BING = 1;

    public boolean mGetMore = false;
    /**
     * Static and shared by every call. It is set to DictUtil.FROM_LOCAL or DictUtil.FROM_NET
     * only when a non-empty result is found; otherwise it keeps the previous value.
     */
    public static String mTranslationFrom;

    public static String translateBing(String message, String from, String to) {
        String result = BingAPI.translate(message, from, to);
        if (result == null) {
            BingAPI.getErrorCode();
        }
        return result;
    }

    private static String onlineTranslate(int service, String message, String from, String to) {
        String result = null;
        if (service == BING) {
            // Exceptions from the online call are printed and turned into a null result, so
            // translate can fall back.
            try {
                result = translateBing(message, from, to);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static String localTranslate(Context context, String message, String from, String to) throws Exception {
        // The local call takes its arguments in the order from, to, message, which differs from
        // this method's own order.
        return com.pelrofen.localTranslate.TranslateInterface.translateSimpleWay(context, from, to, message);
    }

    public static String translate(Context context, int service, String message, String from, String to) throws Exception {

        AppUtil.LOGI(TAG, "translate " + message + " from " + from + " to " + to);
        // Starts as an empty string, but each branch below overwrites it.
        String result = new String();
        // Strip trailing spaces
        while (message.length() > 1 && message.charAt(message.length() - 1) == ' ') {
            // The length > 1 guard keeps one character, so three spaces become one space and an
            // empty message passes unchanged.
            message = message.substring(0, message.length() - 1);
        }
        // When network use is enabled the online service comes first; each local lookup is retried
        // in lower case, e.g. "Hello" and then "hello".
        if (CamDictApplication.isUsingNet(context)) {
            result = onlineTranslate(service, message, from, to);
            if (TextUtils.isEmpty(result)) {
                // An exception from the local dictionary is not caught here and ends the whole
                // call.
                result = localTranslate(context, message, from, to);
                if (TextUtils.isEmpty(result)) {
                    result = localTranslate(context, message.toLowerCase(), from, to);
                }
                // If both local tries are empty, the result stays empty and mTranslationFrom keeps
                // its earlier value.
                if (!TextUtils.isEmpty(result)) {
                    mTranslationFrom = DictUtil.FROM_LOCAL;
                }
            } else {
                mTranslationFrom = DictUtil.FROM_NET;
            }
        } else {
            // Without network use the local dictionary comes first, and the online service is
            // tried only if both case forms give nothing.
            result = localTranslate(context, message, from, to);
            if (TextUtils.isEmpty(result)) {
                result = localTranslate(context, message.toLowerCase(), from, to);
            }
            if (!TextUtils.isEmpty(result)) {
                mTranslationFrom = DictUtil.FROM_LOCAL;
            }
            if (TextUtils.isEmpty(result)) {
                result = onlineTranslate(service, message, from, to);
                if (!TextUtils.isEmpty(result)) {
                    mTranslationFrom = DictUtil.FROM_NET;
                }
            }
        }

        return result;
    }

}
