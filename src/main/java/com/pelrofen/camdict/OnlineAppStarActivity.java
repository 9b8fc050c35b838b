/*
 * Shows a web page in a WebView with JavaScript enabled. Its address carries the device language
 * and a flag for whether a given package is installed on the device.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.pelrofen.util.AppUtil;

import java.util.Locale;

public class OnlineAppStarActivity extends Activity {
    private static final String TAG = "OnlineAppStarActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_app_star_main);
        initView();
    }
    
    private void initView() {
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(initUrl());
    }
    
    /**
     * Every Chinese locale such as zh_CN or zh_TW collapses to "zh"; other locales pass their full
     * Locale string, e.g. en_US, as the lang parameter.
     */
    private String initUrl() {
        Locale locale = Locale.getDefault();
        String language = locale.toString();
        if (language.startsWith("zh")) {
            language = "zh";
        }
        
        // The market parameter is "1" when that package resolves on this device and "0" otherwise.
        String markeString = new StringBuilder("&market=")
                .append(isInstallApp(getApplicationContext(), 
                                    "com.android.vending")?"1":"0")
                .toString();
        return "http://static.example/r/appstar/android/index.html?lang="
                        + language 
                        + markeString;
    }
    
    /**
     * Returns false for a null context or an empty name; otherwise a NameNotFoundException from
     * the lookup means not installed and is only logged.
     */
    private static boolean isInstallApp(Context context, String packname) 
    {
        boolean isInstalled = false;
        if (context != null && !TextUtils.isEmpty(packname)) {
            try {
                context.getPackageManager().getPackageInfo(packname, 0);
                isInstalled = true;    
            } catch (PackageManager.NameNotFoundException e) {
                AppUtil.LOGE(TAG, packname + " is not installed");
            }
        }

        return isInstalled;
    }
}
