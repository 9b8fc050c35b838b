/*
 * Activates a paid feature for this device, either online or by typing a code, and can compose a
 * report email to the developer. The online button starts a worker thread that queries a license
 * for the device ID through Util.QueryProperty and checks it with Util.verifySN. The thread posts
 * message codes to mHandler, which shows or removes the spinner dialog and finishes with RESULT_OK
 * on success. Code entry and its failure dialog are managed dialogs built in onCreateDialog; entry
 * verifies on the UI thread, and the failure dialog either reopens entry or composes the email.
 */
package com.pelrofen.payment_dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ActivateActivity extends Activity implements View.OnClickListener{
    private Button mActOnLineBtn;
    private Button mSendEmailBtn;
    /**
     * Device ID from Util.getDeviceID, set in onCreate; it keys both the query and the
     * verification, and appears in the manual hint and the email body.
     */
    String imei;
    LayoutInflater inflater;
    /**
     * Last code typed into the manual dialog; stays null until something is entered there.
     */
    private String mAcCode = null;
    
    /**
     * Values 0 and 1 are dialog IDs; 2 to 7 are handler message codes posted by the online worker,
     * and 6 also serves as the manual-failure dialog ID.
     */
    private static final int VERIFY_ONLINE = 0;
    private static final int VERIFY_MANUAL = 1;
    private static final int VERIFY_SUCCESS = 2;
    private static final int VERIFY_FAILURE = 3;
    protected static final int TIME_OUT = 4;
    private static final int VERIFY_START = 5;
    private static final int VERIFY_MANUAL_FAILURE = 6;
    private static final int NO_NET = 6;
    private static final int OTHER = 7;

    /**
     * Built on the UI thread with the activity, so the worker only posts codes and every dialog,
     * toast and finish happens here; each outcome calls removeDialog so the spinner is rebuilt
     * fresh on the next attempt.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void dispatchMessage(Message msg) {
            switch(msg.what){
            case VERIFY_START :
                showDialog(VERIFY_ONLINE);
                break;
            case VERIFY_SUCCESS:
                setResult(RESULT_OK);
                removeDialog(VERIFY_ONLINE);
                finish();
                break;
            case VERIFY_FAILURE:
                Toast.makeText(ActivateActivity.this, R.string.error_ac_code, Toast.LENGTH_LONG).show();
                removeDialog(VERIFY_ONLINE);
                break;
            case OTHER:
                removeDialog(VERIFY_ONLINE);
                break;
            case TIME_OUT:
                Toast.makeText(ActivateActivity.this, R.string.time_out, Toast.LENGTH_LONG).show();
                removeDialog(VERIFY_ONLINE);
                break;
            case NO_NET:
                Toast.makeText(ActivateActivity.this, R.string.no_net, Toast.LENGTH_LONG).show();
                removeDialog(VERIFY_ONLINE);
                break;
            }
        }
        
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activate_dict);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        
        mActOnLineBtn = (Button)findViewById(R.id.btn_onlin);
        mSendEmailBtn = (Button)findViewById(R.id.btn_repoter_developer);
        mActOnLineBtn.setOnClickListener(this);
        mSendEmailBtn.setOnClickListener(this);
        
        imei = Util.getDeviceID();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        switch (id) {
        case VERIFY_ONLINE:
            ProgressDialog onlineDialog = new ProgressDialog(this);
            dialog = onlineDialog;
            onlineDialog.setMessage(getString(R.string.activating_dict));
            onlineDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so while the worker runs only a handler message can close the
            // spinner.
            onlineDialog.setCancelable(false);
            break;
        case VERIFY_MANUAL:
            builder.setTitle(getString(R.string.input_ac_code));
            View codeView = inflater.inflate(R.layout.ac_item_dict, null);
            final EditText txt = (EditText)codeView.findViewById(R.id.ac_input);
            TextView desc = (TextView)codeView.findViewById(R.id.ac_desc);
            // Inserts the device ID, formatted by UnlockAppActivity.format, into the ac_manu_desc
            // string and renders the result as HTML.
            desc.setText(Html.fromHtml(getString(R.string.ac_manu_desc, UnlockAppActivity.format(imei))));
            builder.setView(codeView);
            builder.setPositiveButton(
                    getString(R.string.activate_dict),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int whichButton) {
                            String license = txt.getText().toString();
                            mAcCode = license;
                            // Verification runs synchronously inside the click; success closes
                            // with RESULT_OK, anything else opens dialog 6, the failure dialog.
                            if (Util.verifySN(imei,
                                    Util.mProductId, license,
                                    ActivateActivity.this)) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                showDialog(NO_NET);
                            }
                        }
                    });

            // AlertDialog dismisses itself after any button, so this empty listener just closes
            // the dialog.
            builder.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int whichButton) {

                        }
                    });
            dialog = builder.create();
            break;
        // NO_NET shares its value with VERIFY_MANUAL_FAILURE: this is the manual verification failure dialog
        case NO_NET:
            builder.setTitle(R.string.verify_failure);
            builder.setMessage(R.string.error_ac_code);
            // Try again reopens the code-entry dialog, which is reused as first built rather than
            // created anew.
            builder.setPositiveButton(R.string.try_again,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(VERIFY_MANUAL);
                        }
                    });
            builder.setNegativeButton(R.string.contact_with_server,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendEmail(mAcCode);
                        }
                    });
            dialog = builder.create();
            break;
        // Unknown IDs go to the base class, which returns null.
        default: dialog = super.onCreateDialog(id);

        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_onlin){
            // The license query blocks, so it runs on its own thread and reports only through
            // mHandler.
            new Thread(){

                @Override
                public void run() {
                    mHandler.sendEmptyMessage(VERIFY_START);
                    String license= Util.QueryProperty(imei, Util.mProductId, 10000, 5000);
                    // The returned string is checked against Util's sentinel values before being
                    // treated as a license: timeout and no-network get their own messages, while
                    // other errors and a missing trade record both count as a failed verification.
                    if(Util.EXCEPTION_TIMEOUT.equals(license)){
                        mHandler.sendEmptyMessage(TIME_OUT);
                    }else if(Util.EXCEPTION_NONET.equals(license)){
                        mHandler.sendEmptyMessage(NO_NET);
                    }else if(Util.EXCEPTION_OTHER.equals(license)){
                        mHandler.sendEmptyMessage(VERIFY_FAILURE);
                    }else if(Util.NO_TRADE_RECORD.equals(license)){
                        mHandler.sendEmptyMessage(VERIFY_FAILURE);
                    }else if (Util.verifySN(imei,
                            Util.mProductId, license,
                            ActivateActivity.this)) {
                        mHandler.sendEmptyMessage(VERIFY_SUCCESS);
                    }else{
                        mHandler.sendEmptyMessage(VERIFY_FAILURE);
                    }
                }
                
            }.start();
        }else{
            if(v.getId() == R.id.btn_repoter_developer){
                sendEmail(mAcCode);
            }
        }
    }
    
    /**
     * Opens a mail app through an ACTION_SENDTO mailto intent addressed to the feedback_mail
     * resource; the subject names the app, and the body carries the device ID followed by headings
     * for the user to fill in.
     */
    private void sendEmail(String ac_code ){
        String email = getString(R.string.feedback_mail);
        String subject = getString(R.string.report_activate_fail)+"("+
        getString(R.string.a_global_app_name) +"-Android)";
        String emailBody = "\n\n"+ getString(R.string.device_id)+": " + imei +"\n\n"
        +getString(R.string.email_code_dict)+"\n\n"+getString(R.string.special_note)+":";
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:" + email));
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
        startActivity(sendIntent);
    }
}
