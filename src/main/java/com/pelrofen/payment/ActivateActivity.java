/*
 * Unlocks the product for this device either online or by a code the user types, and finishes with
 * RESULT_OK once Util.verifySN accepts a code for the device ID. The online path queries a license
 * on a worker thread and reports each stage to mHandler, which shows or dismisses the spinner and
 * shows toasts on the main thread. The manual path and its failure dialog are managed dialogs
 * built in onCreateDialog, so the int constants serve both as handler message codes and as dialog
 * ids. mAcCode carries the last typed code into any email report.
 */
package com.pelrofen.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ActivateActivity extends Activity implements OnClickListener {

    /**
     * Dialog ids and message codes share one int space: NO_NET (6) is a handler message that shows
     * a toast and also the id of the manual-failure dialog, and VERIFY_MANUAL_FAILURE holds the
     * same value.
     */
    private static final int VERIFY_MANUAL = 1;
    private static final int VERIFY_ONLINE = 0;
    private static final int NO_NET = 6;

    private static final int VERIFY_SUCCESS = 2;
    private static final int VERIFY_FAILURE = 3;
    protected static final int TIME_OUT = 4;
    private static final int OTHER = 7;
    private static final int VERIFY_START = 5;

    private static final int VERIFY_MANUAL_FAILURE = 6;

    private Button mActOnLineBtn;
    private Button mActManualBtn;
    private Button mSendEmailBtn;
    LayoutInflater inflater;

    /**
     * Last code entered in the manual dialog; it stays null until the user presses activate there,
     * so the email button can pass null to Util.sendEmail.
     */
    private String mAcCode = null;
    String imei;
    /**
     * Created on the main thread along with the activity, so messages posted from the worker
     * thread in onClick are handled here on the UI thread, where dialogs and toasts may be used.
     */
    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            // 开始激活
            case VERIFY_START:
                showDialog(VERIFY_ONLINE);
                break;
            // 验证成功
            case VERIFY_SUCCESS:
                // The result is set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK);

                // Dismissing depends on the earlier VERIFY_START having shown the spinner; the
                // worker always posts VERIFY_START first and the queue keeps order, so the dialog
                // exists when any result arrives.
                dismissDialog(VERIFY_ONLINE);
                finish();
                break;

            case TIME_OUT:

                Toast.makeText(ActivateActivity.this, R.string.time_out,
                        Toast.LENGTH_LONG).show();

                dismissDialog(VERIFY_ONLINE);
                break;

            case VERIFY_FAILURE:

                Toast.makeText(ActivateActivity.this, R.string.error_ac_code,
                        Toast.LENGTH_LONG).show();
                dismissDialog(VERIFY_ONLINE);

                break;
            case NO_NET:
                Toast.makeText(ActivateActivity.this, R.string.no_net,
                        Toast.LENGTH_LONG).show();
                dismissDialog(VERIFY_ONLINE);

                break;
            case OTHER:
                dismissDialog(VERIFY_ONLINE);
                break;
            default:
                break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activate);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActOnLineBtn = (Button) findViewById(R.id.btn_onlin);
        mActManualBtn = (Button) findViewById(R.id.btn_manual);
        mSendEmailBtn = (Button) findViewById(R.id.btn_repoter_developer);
        mActOnLineBtn.setOnClickListener(this);
        mActManualBtn.setOnClickListener(this);
        mSendEmailBtn.setOnClickListener(this);
        // The device ID is read once here, and both the online query and manual verification are
        // keyed on it.
        imei = Util.getDeviceID();
    }

    /**
     * The managed-dialog mechanism calls this once per id and caches the result, so the manual
     * dialog and its EditText are reused, with any earlier text, each time it is shown again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dlg = null;

        Builder alertDialog = new AlertDialog.Builder(this);
        switch (id) {
        // online
        case VERIFY_ONLINE:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.activating));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The spinner cannot be cancelled by the user; only a handler result from the worker
            // thread dismisses it.
            progressDialog.setCancelable(false);
            dlg = progressDialog;
            break;
        // manual
        case VERIFY_MANUAL:
            alertDialog.setTitle(getString(R.string.input_ac_code));

            View layout = inflater.inflate(R.layout.ac_item, null);
            final EditText txt = (EditText) layout.findViewById(R.id.ac_input);
            TextView desc = (TextView) layout.findViewById(R.id.ac_desc);
            // Puts the formatted device ID into the ac_manu_desc string and renders the result as
            // HTML.
            desc.setText(Html.fromHtml(getString(R.string.ac_manu_desc,
                    Util.format(imei))));

            alertDialog.setView(layout);

            alertDialog.setPositiveButton(getString(R.string.activate),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            String license = txt.getText().toString();
                            // The code is saved before verification so a later email from the
                            // failure dialog or the report button carries what the user tried.
                            mAcCode = license;
                            // Unlike the online path, this verification runs synchronously on the
                            // main thread inside the button callback.
                            boolean isOk = Util.verifySN(imei,
                                    Util.mProductId, license,
                                    ActivateActivity.this);
                            if (isOk) {
                                setResult(RESULT_OK);
                                finish();
                            } else {

                                // On rejection this opens the NO_NET dialog, which offers to try
                                // again (reopening this dialog) or to email the rejected code.
                                showDialog(NO_NET);
                            }
                        }
                    });
            alertDialog.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dlg = alertDialog.create();
            break;

        case NO_NET:

            alertDialog.setTitle(R.string.verify_failure);
            alertDialog.setMessage(R.string.error_ac_code);
            alertDialog.setPositiveButton(R.string.try_again,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(VERIFY_MANUAL);
                        }

                    });

            alertDialog.setNegativeButton(R.string.contact_with_server,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            Util.sendEmail(mAcCode, ActivateActivity.this);
                        }

                    });

            dlg = alertDialog.create();
            break;
        default:
            // Ids not handled here fall back to the framework default.
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_onlin) {
            // The network query runs off the main thread; each outcome becomes exactly one handler
            // message.
            new Thread() {
                public void run() {
                    mHandler.sendEmptyMessage(VERIFY_START);

                    // The call returns either a license string or one of the Util sentinel strings
                    // checked below.
                    String license = Util.QueryProperty(imei, Util.mProductId,
                            10000, 5000);
                    Log.e("activate", "license queried");

                    // Because the constant is the receiver of equals, a null license matches none
                    // of these branches and goes to verifySN.
                    if (Util.EXCEPTION_TIMEOUT.equals(license)) {
                        mHandler.sendEmptyMessage(TIME_OUT);
                    } else if (Util.EXCEPTION_NONET.equals(license)) {
                        mHandler.sendEmptyMessage(NO_NET);
                    } else if (Util.EXCEPTION_OTHER.equals(license)) {
                        mHandler.sendEmptyMessage(VERIFY_FAILURE);
                    } else if (Util.NO_TRADE_RECORD.equals(license)) {
                        mHandler.sendEmptyMessage(VERIFY_FAILURE);
                    } else {
                        boolean isOk = Util.verifySN(imei, Util.mProductId,
                                license, ActivateActivity.this);
                        if (isOk) {
                            mHandler.sendEmptyMessage(VERIFY_SUCCESS);
                        } else {
                            mHandler.sendEmptyMessage(VERIFY_FAILURE);
                        }
                    }

                };
            }.start();

        } else if (v.getId() == R.id.btn_manual) {
            // The first call builds the dialog through onCreateDialog, and later calls reshow the
            // cached one.
            showDialog(VERIFY_MANUAL);
        } else if (v.getId() == R.id.btn_repoter_developer) {
            Util.sendEmail(mAcCode, ActivateActivity.this);
        }

    }
}
