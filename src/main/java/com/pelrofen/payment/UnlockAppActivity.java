/*
 * Shows an unlock screen that offers several ways to get a license and checks this device's
 * license on a worker thread. onCreate wires the buttons and fills in the step texts, with the
 * device id placed in step three. onClick sends the user to the market, to an in-page verify
 * panel, to PaymentActivity for a web purchase, or to mRunnable. mRunnable queries and verifies
 * the license off the UI thread and posts result codes to mHandler, which replaces the progress
 * spinner with a success dialog or opens ActivateActivity. onActivityResult handles results from
 * both child activities, and onCreateDialog builds the dialogs behind the ids.
 */
package com.pelrofen.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class UnlockAppActivity extends Activity implements View.OnClickListener {

    private static String TAG = "UnlockActivity";

    /**
     * VERIFY_START, VERIFY_SUCCESS and VERIFY_FAILURE serve both as mHandler message codes and as
     * dialog ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int VERIFY_ERROR = 0;
    private static final int VERIFY_SUCCESS = 1;
    private static final int VERIFY_FAILURE = 3;
    private static final int VERIFY_START = 5;

    /**
     * Request codes passed to startActivityForResult, which tell onActivityResult which child
     * activity returned.
     */
    public static final int REQUEST_PAYMENT = 1;
    public static final int REQUEST_ACTIVATE = 2;

    public static final int PAYPAL_BUTTON_ID = 10001;
    /**
     * TRAN_END is also compared with the payment activity's result code in onActivityResult, where
     * it brings up the failure dialog.
     */
    public static final int TRAN_NULL = 0;
    public static final int TRAN_START = 1;
    public static final int TRAN_PROCESS = 2;
    public static final int TRAN_END = 3;

    /**
     * Message codes that mRunnable posts for network outcomes; DEVICEID_INVALID and NO_MARKET
     * below are dialog ids, so every value in the mHandler and onCreateDialog switches must differ
     * from the others.
     */
    public static final int TIME_OUT = 10;
    public static final int NO_NET = 11;
    public static final int OTHER = 12;
    public static final int DO_NOTHING = 13;
    private static final int DEVICEID_INVALID = 6;
    private static final int NO_MARKET = 2;

    /**
     * Written by the worker thread inside mRunnable each time a check runs.
     */
    private String license;
    /**
     * Static device id, set in onCreate and read by mRunnable and by the purchase URL built in
     * onClick.
     */
    private static String imei;
    private Button mBangoButton;
    private Button mVerifyButton;
    private Button mPaidButton;
    private Button mMarketButton;

    public static final String EXTRA_URL = "url";
    private String mobileUrl;

    public static final String EXTRA_LICENSE = "license";

    /**
     * Panel shown in place of the purchase buttons after the verify button is pressed; onKeyDown
     * hides it again.
     */
    private LinearLayout mVerifyLayout;

    /**
     * Created while the activity is constructed on the main thread, so messages posted from the
     * worker thread are processed on the UI thread, where dialogs and activity launches are
     * allowed.
     */
    private Handler mHandler = new Handler() {
        // Overriding dispatchMessage instead of handleMessage means any callback attached to a
        // message is bypassed and only msg.what decides the action.
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case VERIFY_START:
                    showDialog(VERIFY_START);
                    break;
                case VERIFY_SUCCESS:
                    try {
                        // dismissDialog throws IllegalArgumentException when no dialog with that
                        // id was shown through showDialog, and the catch absorbs it.
                        dismissDialog(VERIFY_START);
                        showDialog(VERIFY_SUCCESS);                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case VERIFY_FAILURE:
                    try {
                        dismissDialog(VERIFY_START);
                        // A failed check does not show the failure dialog here; it opens
                        // ActivateActivity, whose RESULT_OK returns through onActivityResult as
                        // success.
                        Intent in = new Intent(UnlockAppActivity.this,
                                ActivateActivity.class);
                        startActivityForResult(in, REQUEST_ACTIVATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case TIME_OUT:
                    try {
                        dismissDialog(VERIFY_START);
                        // A timeout or missing network shows a toast and then takes the same
                        // activation route as a failure.
                        Toast.makeText(UnlockAppActivity.this,
                                R.string.time_out, Toast.LENGTH_LONG).show();
                        Intent in = new Intent(UnlockAppActivity.this,
                                ActivateActivity.class);
                        startActivityForResult(in, REQUEST_ACTIVATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case NO_NET:
                    try {
                        dismissDialog(VERIFY_START);
                        Toast.makeText(UnlockAppActivity.this, R.string.no_net,
                                Toast.LENGTH_LONG).show();
                        Intent in = new Intent(UnlockAppActivity.this,
                                ActivateActivity.class);
                        startActivityForResult(in, REQUEST_ACTIVATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case OTHER:
                // These codes only close the spinner and leave the screen unchanged.
                case DO_NOTHING:
                    try {
                        dismissDialog(VERIFY_START);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
    };

    // Queries the license for this device and reports the outcome to mHandler
    private Runnable mRunnable = new Runnable() {
        public void run() {
            // Posted before the blocking query, so the spinner appears first; the message queue
            // keeps order, so the later dismiss runs after the show.
            mHandler.sendEmptyMessage(VERIFY_START);
            // The result is either a license or one of Util's sentinel strings, so the empty and
            // sentinel cases are checked first and only a real license reaches verifySN.
            license = Util.QueryProperty(imei, Util.mProductId, 10000, 5000);
            if (TextUtils.isEmpty(license)) {
                mHandler.sendEmptyMessage(UnlockAppActivity.VERIFY_FAILURE);
            } else if (Util.EXCEPTION_TIMEOUT.equals(license)) {
                mHandler.sendEmptyMessage(UnlockAppActivity.TIME_OUT);
            } else if (Util.EXCEPTION_NONET.equals(license)) {
                mHandler.sendEmptyMessage(UnlockAppActivity.NO_NET);
            } else if (Util.EXCEPTION_OTHER.equals(license)) {
                mHandler.sendEmptyMessage(UnlockAppActivity.VERIFY_FAILURE);
            } else if (Util.NO_TRADE_RECORD.equals(license)) {
                mHandler.sendEmptyMessage(UnlockAppActivity.VERIFY_FAILURE);
            } else if (Util.verifySN(imei, Util.mProductId, license, UnlockAppActivity.this)) {
                mHandler.sendEmptyMessage(UnlockAppActivity.VERIFY_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(UnlockAppActivity.VERIFY_FAILURE);
            }
        }
    };
    /**
     * Mapped site language, computed once in onCreate and used when the purchase URL is built.
     */
    private static String language;
    private boolean isMarketAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.unlock);

        mVerifyButton = (Button) findViewById(R.id.buy_license_pc_btn);
        mBangoButton = (Button) findViewById(R.id.buy_license_phone_btn);
        mPaidButton = (Button) findViewById(R.id.button_paied);
        mMarketButton = (Button) findViewById(R.id.buy_license_market_btn);
        mVerifyLayout = (LinearLayout) findViewById(R.id.LinearLayout02);

        mVerifyButton.setOnClickListener(this);
        mBangoButton.setOnClickListener(this);
        mPaidButton.setOnClickListener(this);
        mMarketButton.setOnClickListener(this);

        findViewById(R.id.activate_btn).setOnClickListener(this);

        // The id must be set before step three formats it and before any click reads it.
        imei = Util.getDeviceID();
        TextView tv1 = (TextView) findViewById(R.id.step1);
        tv1.setText(Html.fromHtml(getString(R.string.step_1)));
        TextView tv2 = (TextView) findViewById(R.id.step2);
        tv2.setText(Html.fromHtml(getString(R.string.step_2)));
        TextView tv3 = (TextView) findViewById(R.id.step3);
        // Util.format's output is inserted into the step3 string, and Html.fromHtml renders any
        // markup in each step text.
        tv3.setText(Html.fromHtml(getString(R.string.step3,
                Util.format(imei))));
        TextView tv4 = (TextView) findViewById(R.id.step4);
        tv4.setText(Html.fromHtml(getString(R.string.step4)));
        TextView tv5 = (TextView) findViewById(R.id.step5);
        tv5.setText(Html.fromHtml(getString(R.string.step5)));
        TextView tv6 = (TextView) findViewById(R.id.step6);
        tv6.setText(Html.fromHtml(getString(R.string.step6)));
        
        language = getLanguage(this);

        // The result is cached so that onClick and onKeyDown show or hide the market button the
        // same way onCreate does.
        isMarketAvailable = Util.isAndroidMarketAvailable(this);
        if (isMarketAvailable) {
            Log.d(TAG, "market availabel");
            mMarketButton.setVisibility(View.VISIBLE);
        } else {
            mMarketButton.setVisibility(View.GONE);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For activation only RESULT_OK matters; any other result leaves the screen as it is.
        if (requestCode == REQUEST_ACTIVATE) {
            switch (resultCode) {
                case RESULT_OK:
                    showDialog(VERIFY_SUCCESS);
                    break;
                default:
                    break;
            }
        } else if (requestCode == REQUEST_PAYMENT) {
            switch (resultCode) {
                case RESULT_OK:
                    showDialog(VERIFY_SUCCESS);
                    break;
                case TRAN_END:
                    Log.e(TAG, "return to unlockAppActivity");
                    showDialog(VERIFY_FAILURE);
                    break;
                // Result code 4 starts the same background license check that the paid button
                // starts.
                case 4:
                    Log.e(TAG, "result check");
                    new Thread(mRunnable).start();
                    break;
                default:
                    break;
            }
        }
    }

    public void onClick(View v) {

        if (v.getId() == R.id.buy_license_market_btn) {
            if (isMarketAvailable) {
                Log.d(TAG, "market availabel");
                Uri uri = Uri.parse(Util.mTargetUrl);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // setPackage limits the VIEW intent to the market app, so the target URL does not
                // open in some other handler such as a browser.
                it.setPackage("com.android.vending");
                startActivity(it);
            }
        } else if (v.getId() == R.id.buy_license_pc_btn) {
            // With a valid device id this hides all four purchase buttons and shows the verify
            // panel; the back key in onKeyDown undoes this.
            if (!Util.isDeviceIdValid(imei)) {
                showDialog(DEVICEID_INVALID);
            } else {
                mMarketButton.setVisibility(View.GONE);
                mVerifyButton.setVisibility(View.GONE);
                mBangoButton.setVisibility(View.GONE);
                mPaidButton.setVisibility(View.GONE);
                mVerifyLayout.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.activate_btn) {
            // Each press starts a new thread, and the non-cancelable spinner posted first blocks
            // further taps once it is up.
            new Thread(mRunnable).start();
        } else if (v.getId() == R.id.button_paied) {
            new Thread(mRunnable).start();
        } else if (v.getId() == R.id.buy_license_phone_btn) {
            if (!Util.isDeviceIdValid(imei)) {
                showDialog(DEVICEID_INVALID);
            } else {
                Log.e("payment", "language" + language);
                // The product id, device id and mapped language, for example "de-de", are joined
                // into the URL passed as EXTRA_URL; the payment result returns under
                // REQUEST_PAYMENT.
                mobileUrl = "https://api.payment.example/purchase/purchase_product?product_id=" + Util.mProductId +
                "&user_id=" + imei + "&language=" + language + "&redir=1";
                Intent i = new Intent(this,
                        PaymentActivity.class);
                i.putExtra(EXTRA_URL, mobileUrl);
                startActivityForResult(i, REQUEST_PAYMENT);
            }
        }
    }

    /**
     * Under Activity's managed-dialog scheme this runs once per id, and later showDialog calls
     * reuse the dialog it returns.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case VERIFY_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.verify_error)
                        .setMessage(R.string.verify_error_msg)
                        .setPositiveButton(R.string.ok, null).create();
                break;
            case VERIFY_SUCCESS:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.verify_success)
                        .setMessage(
                                R.string.verify_success_msg)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // Confirming success closes the unlock screen.
                                        finish();
                                    }
                                }).create();
                break;
            case NO_MARKET:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.method1_error_title)
                        .setMessage(R.string.method1_error_msg)
                        .setPositiveButton(R.string.ok, null).create();
                break;
            case VERIFY_FAILURE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.verify_failure)
                        .setMessage(
                                R.string.verify_failure_message)
                        .setPositiveButton(R.string.try_later,
                                new DialogInterface.OnClickListener() {

                                    // The listener is empty, so this button only closes the
                                    // dialog.
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                    }
                                })
                        .setNegativeButton(R.string.contact_with_server,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // The other button opens contact through Util.sendEmail.
                                        Util.sendEmail("", UnlockAppActivity.this);
                                    }
                                }).create();
                break;
            case VERIFY_START:

                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.activating));
                ((ProgressDialog)dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable, so the back key cannot close the spinner; only a handler message
                // dismisses it.
                dialog.setCancelable(false);
                break;
            case DEVICEID_INVALID:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.title_warning)
                        .setMessage(getString(R.string.msg_deviceid_invalid))
                        .setNegativeButton(R.string.ok, null).create();
                break;

            default:
                // Ids not handled here fall through to Activity's default.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // A first back press while the verify panel is showing restores the button list and
        // returns true, so the activity is not finished; the market button comes back only if the
        // market is available, as in onCreate.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0
                && mVerifyLayout.getVisibility() == View.VISIBLE) {
            mVerifyLayout.setVisibility(View.GONE);
            mVerifyButton.setVisibility(View.VISIBLE);
            mBangoButton.setVisibility(View.VISIBLE);
            mPaidButton.setVisibility(View.VISIBLE);
            if (isMarketAvailable) {
                mMarketButton.setVisibility(View.VISIBLE);
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Maps the device locale to a site language tag: "zh" with country "cn" gives "zh-cn" and any
     * other Chinese locale, such as zh_HK, gives "zh-tw". Six other languages map without regard
     * to country (de_AT gives "de-de"), and everything else, such as es_ES, gives "en-us".
     */
    static String getLanguage(Context c) {
        String language = c.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        String country = c.getResources().getConfiguration().locale.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                return "zh-cn";
            }
            return "zh-tw";
        } else if ("de".equals(language)) {
            return "de-de";
        } else if ("fr".equals(language)) {
            return "fr-fr";
        } else if ("ja".equals(language)) {
            return "ja-jp";
        } else if ("ko".equals(language)) {
            return "ko-kr";
        } else if ("ru".equals(language)) {
            return "ru-ru";
        } else {
            return "en-us";
        }
    }

}
