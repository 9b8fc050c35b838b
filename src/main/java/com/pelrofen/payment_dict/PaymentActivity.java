/*
 * Runs the web payment flow in a WebView started at the "url" intent extra and reports whether it
 * produced a valid activation code. WebChromeClient progress drives the progress bar through
 * mHandler. The page hands back a code by calling the JavaScript object registered as "payment";
 * the handler then verifies it with Util.verifySN, records the product ID via Util.addIDToList and
 * finishes with RESULT_OK. Back always finishes the activity, with a distinct result code only
 * when the last finished page lies under a PAYENDURL prefix.
 */
package com.pelrofen.payment_dict;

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

public class PaymentActivity extends Activity{
    private ProgressBar mProgressBar;
    private String imei;
    private WebView web;
    
    /**
     * URL of the last page that finished loading; null until the first onPageFinished, and read
     * only by onKeyDown.
     */
    private String mCurrentUrl;
    private String startUrl;
    private final int LOAD_START = 1;
    private final int LOADING = 2;
    private final int LOAD_END = 3;
    private final int EXIT= 4;
    
    /**
     * Written by returnToApp on the JavaScript bridge thread and read by the handler on the UI
     * thread.
     */
    private String mAcCode = null;
    
    /**
     * Pages that end the checkout, matched with startsWith so trailing query strings still count.
     */
    private final String [] PAYENDURL = {
            "http://api.payment-service.example/payment_mobile/checkout_success.php",
            "http://api.payment-service.example/payment_mobile/callback/gen_activation_code.php"
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payment_dict);
        Log.e("ddd", "onCreate");
        imei = Util.getDeviceID();
        
        mProgressBar = (ProgressBar)findViewById(R.id.bar_progress);
        startUrl = getIntent().getStringExtra("url");
        web = (WebView)findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mCurrentUrl = url;
            }
        
        });
        web.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress up to 15 shows the bar at 15, 16 to 99 sets that exact value, and 100
                // hides it; for example, 40 posts LOADING with arg1 set to 40.
                if(newProgress <=15){
                    mHandler.sendEmptyMessage(LOAD_START);
                }else if(newProgress<100){
                    mHandler.sendMessage(mHandler.obtainMessage(LOADING, newProgress, 0));
                }else{
                    mHandler.sendEmptyMessage(LOAD_END);
                }
                super.onProgressChanged(view, newProgress);
            }
            
            
        });
        // Visible to page scripts as the object "payment"; bridge calls arrive off the UI thread,
        // so returnToApp only stores the code and posts EXIT, leaving verification and finish to
        // the UI thread.
        web.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void returnToApp(String code){
                mAcCode = code;
                mHandler.sendEmptyMessage(EXIT);
            }
        },"payment");
        web.loadUrl(startUrl);
    }
    
    private Handler mHandler = new Handler(){

        @Override
        public void dispatchMessage(Message msg) {
            switch(msg.what){
            case LOAD_START:
                mProgressBar.setVisibility(View.VISIBLE);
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
                // A null code and a failed verification both end as RESULT_CANCELED; only a
                // verified code adds the product ID to the list.
                if (mAcCode != null && Util.verifySN(imei,
                        Util.mProductId, mAcCode,
                        PaymentActivity.this)) {
                    setResult(Activity.RESULT_OK);
                    Util.addIDToList(Util.mProductId);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
                break;
            }
        }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back never steps through WebView history: it returns EXIT's value, 4, as the result code
        // when the last finished page matches a PAYENDURL prefix, and RESULT_CANCELED otherwise.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(mCurrentUrl!=null){
                Log.e("onKeyDown", "url:"+mCurrentUrl);
                for(int i=0; i<PAYENDURL.length;i++){
                    String endUrl = PAYENDURL[i];
                    if(mCurrentUrl.startsWith(endUrl)){
                        Log.e("onKeyDown", "compare string success");
                        handled = true;
                        setResult(EXIT);
                        finish();
                        break;
                    }
                }
            }
            if(!handled){
                Log.e("onKeyDown", "compare string failure");
                setResult(Activity.RESULT_CANCELED);
                finish();
                handled = true;
            }
        }else{
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
}
