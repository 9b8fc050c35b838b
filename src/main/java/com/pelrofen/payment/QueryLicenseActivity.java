/*
 * At launch this runs Util.doQueryAndCheckLicense on a worker thread to see whether the app is
 * already licensed, and reports each stage to mHandler on the main thread. On success it shows a
 * message and a button that closes the screen. On failure it opens UnlockAppActivity and finishes.
 * mHandler is a field, so it is initialized during construction, before onCreate starts the thread
 * that posts to it.
 */
package com.pelrofen.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class QueryLicenseActivity extends Activity {
    private ProgressBar mProgressBar;
    private TextView mQueryHint;
    private Button mSuccessBtn;

    /**
     * VERIFY_SUCCESS and QUERY_SUCCESS share the value 1, but the first is a dialog id for
     * onCreateDialog and the second is a handler message code.
     */
    private final int VERIFY_SUCCESS = 1;
    private final int QUERY_START = 0;
    private final int QUERY_SUCCESS = 1;
    private final int QUERY_FAILURE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("QueryLicenseActivity", "onCreate()");
        // FEATURE_LEFT_ICON must be requested before setContentView, and its drawable is set only
        // after the content is in place.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.query_license);
        getWindow()
                .setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                        android.R.drawable.ic_dialog_alert);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mQueryHint = (TextView) findViewById(R.id.query_text);
        mSuccessBtn = (Button) findViewById(R.id.btn_success);
        mSuccessBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The query runs off the main thread, and views are changed only through handler messages.
        new Thread() {

            @Override
            public void run() {

                mHandler.sendEmptyMessage(QUERY_START);

                // This blocks the worker until the license query and check complete.
                boolean isActivated = Util
                        .doQueryAndCheckLicense(QueryLicenseActivity.this);
                if (isActivated) {
                    mHandler.sendEmptyMessage(QUERY_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(QUERY_FAILURE);
                }

            }
        }.start();
    }

    /**
     * Builds the success dialog for id VERIFY_SUCCESS, and its OK button closes the activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        case VERIFY_SUCCESS:
            dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.verify_success)
                    .setMessage(R.string.verify_success_msg)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    finish();
                                }
                            }).create();
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    /**
     * Because this handler is built on the main thread, dispatchMessage runs on the UI thread even
     * though the messages come from the worker.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case QUERY_START:
                mProgressBar.setVisibility(View.VISIBLE);
                // The close button stays hidden until a success result arrives.
                mSuccessBtn.setVisibility(View.GONE);
                mQueryHint.setText(R.string.check_license);

                break;

            case QUERY_SUCCESS:
                mProgressBar.setVisibility(View.GONE);
                mQueryHint.setText(R.string.verify_success_msg);
                mSuccessBtn.setVisibility(View.VISIBLE);

                break;
            case QUERY_FAILURE:
                // On failure this screen hands over to UnlockAppActivity and finishes, so back
                // does not return here.
                Intent i = new Intent(QueryLicenseActivity.this,
                        UnlockAppActivity.class);
                startActivity(i);
                finish();
                break;

            default:
                break;
            }

        }

    };
}
