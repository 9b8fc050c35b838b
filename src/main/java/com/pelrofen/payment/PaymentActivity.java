/*
 * Shows the checkout page passed in the "url" extra in a WebView with JavaScript enabled, and
 * mirrors its load progress in a progress bar through mHandler. The page ends the flow by calling
 * payment.returnToApp with an activation code. The handler then checks that code with
 * Util.verifySN and finishes with RESULT_OK, or with result code 3 if the code is rejected. The
 * back key instead finishes with result 4 if the last finished page starts with one of the
 * PAYENDURL prefixes, and with 0 otherwise.
 */
package com.pelrofen.payment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class PaymentActivity extends Activity {
    private ProgressBar mProgressBar;
    private WebView web;

    /**
     * Handler message codes; the value of EXIT (4) is also returned as the activity result when
     * back is pressed on a payment-end page.
     */
    private final int LOAD_START = 1;
    private final int LOADING = 2;
    private final int LOAD_END = 3;
    private final int EXIT = 4;

    private String startUrl;
    private String imei;
    /**
     * Set from JavaScript in returnToApp just before EXIT is posted, then read by the handler.
     */
    private String mAcCode = null;

    // 最后加载完成的页面url，按返回键时用来判断支付是否已结束
    private String mCurrentUrl;

    // 定义退回到app的url
    private final String[] PAYENDURL = {
            "http://api.vendor.example/payment_mobile/checkout_success.php",
            "http://api.vendor.example/payment_mobile/callback/gen_activation_code.php" };

    /**
     * JavaScript interface calls arrive on a WebView background thread, so UI updates,
     * verification and finish are routed through this handler created on the main thread.
     */
    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case LOAD_START:
                mProgressBar.setVisibility(View.VISIBLE);
                // The value 15 matches the threshold used in onProgressChanged.
                mProgressBar.setProgress(15);
                break;
            case LOADING:
                mProgressBar.setProgress(msg.arg1);
                break;
            case LOAD_END:
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
                break;
            case EXIT:
                Log.e("ddd", "EXIT");

                boolean isOk = Util.verifySN(imei, Util.mProductId, mAcCode,
                        PaymentActivity.this);// 退出时，验证一次激活码
                // Any rejection returns result 3 rather than RESULT_CANCELED, so callers can tell
                // a bad code from a back-out.
                if (isOk)
                    setResult(RESULT_OK);
                else
                    setResult(3);
                finish();
                break;

            default:
                break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payment);
        Log.e("ddd", "onCreate");
        imei = Util.getDeviceID();

        mProgressBar = (ProgressBar) findViewById(R.id.bar_progress);
        startUrl = getIntent().getStringExtra("url");
        web = (WebView) findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every link loads in this same WebView, so navigation stays in the activity and
                // onPageFinished tracks each page.
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // Only finished pages are recorded, so a back press during a load is compared
                // against the previous page.
                mCurrentUrl = url;
            };

        });
        web.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // For example, progress 10 posts LOAD_START (bar at 15), 60 posts LOADING with
                // arg1 60, and 100 posts LOAD_END, which hides the bar.
                if (progress <= 15) {
                    mHandler.sendEmptyMessage(LOAD_START);
                } else if (progress < 100) {
                    mHandler.sendMessage(mHandler.obtainMessage(LOADING,
                            progress, 0));
                } else {
                    mHandler.sendEmptyMessage(LOAD_END);
                }

                super.onProgressChanged(view, progress);
            }

        });

        // Page scripts reach this object as "payment", and on newer API levels only methods marked
        // @JavascriptInterface can be called.
        web.addJavascriptInterface(new MyJavaScriptInterface(), "payment");
        web.loadUrl(startUrl);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, result stays true so the event is consumed; other keys defer to super.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Until a page finishes loading mCurrentUrl is null, so a back press always finishes
            // with result 0.
            if (mCurrentUrl != null) {
                Log.e("onKeyDown", "url:" + mCurrentUrl);

                for (int i = 0; i < PAYENDURL.length; i++) {

                    // A prefix match means an end URL with a query string appended still counts.
                    if (mCurrentUrl.startsWith(PAYENDURL[i])) {
                        Log.e("onKeyDown", "compare string success");
                        setResult(EXIT);
                        finish();

                        return result;
                    }
                }
            }

            Log.e("onKeyDown", "compare string failure");
            setResult(0);
            finish();

        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void returnToApp(String code) {
            mAcCode = code;
            mHandler.sendEmptyMessage(EXIT);
        }

    }

}
