/*
 * Shows six HTML-formatted instructions for paying from a computer, plus an activate button whose
 * listener drives verification. The third instruction includes the formatted device id.
 * startVerify runs verifyTask on a fresh thread, and handler holds a reference back to this
 * fragment. Progress, success and failure are shown as MyDialogFragment dialogs through showDialog
 * and dismissDialog.
 */
package com.pelrofen.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class PayOnPCNativeFragment extends Fragment {

    String logTag = "PayOnPCNativeFragment";
    Activity activity;
    String deviceId = null;
    private View rootView;
    private Button activateButton = null;
    public static final int MSG_OTHER = 12;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	Handler handler = new NativeHandler(this);
	Runnable verifyTask = new NativeVerifyTask(this);
	MyDialogFragment dialogFragment;
	private DialogFragment pendingDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_pc, null);
		
		deviceId = Util.getDeviceID();
		TextView textView1 = (TextView) rootView.findViewById(R.id.step1);
		textView1.setText(Html.fromHtml(getString(R.string.step_1)));

		TextView textView2 = (TextView) rootView.findViewById(R.id.step2);
		textView2.setText(Html.fromHtml(getString(R.string.step_2)));

		TextView textView3 = (TextView) rootView.findViewById(R.id.step3);
		// step3 is a format string that receives Util.format(deviceId), so the device id read
		// above appears in the text.
		textView3.setText(Html.fromHtml(getString(R.string.step3, Util.format(deviceId))));

		TextView textView4 = (TextView) rootView.findViewById(R.id.step4);
		textView4.setText(Html.fromHtml(getString(R.string.step4)));

		TextView textView5 = (TextView) rootView.findViewById(R.id.step5);
		textView5.setText(Html.fromHtml(getString(R.string.step5)));
		

		TextView textView6 = (TextView) rootView.findViewById(R.id.step6);
		textView6.setText(Html.fromHtml(getString(R.string.step6)));
		
		activateButton = (Button) rootView.findViewById(R.id.activate_btn);
		activateButton.setOnClickListener(new NativeActivateClickListener(this));
		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	void showDialog(int dialogId) {
		try {
			// Each call replaces dialogFragment, so only the latest dialog stays reachable for
			// dismissDialog.
			dialogFragment = MyDialogFragment.newInstance(dialogId);
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getFragmentManager(), logTag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id is ignored: this dismisses whichever dialog showDialog created last. Before any
	 * showDialog call dialogFragment is null, and the exception is caught and printed.
	 */
	void dismissDialog(int dialogId) {
		try {
			dialogFragment.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void startVerify() {
		// Every call starts a new thread on the same Runnable, so two calls run verifyTask at the
		// same time.
		new Thread(verifyTask, "Payment Vertify").start();
	}

	public static class MyDialogFragment extends DialogFragment {

		public static MyDialogFragment newInstance(int dialogId) {
			MyDialogFragment frag;
			frag = new MyDialogFragment();
			Bundle args = new Bundle();
			// The id is kept in the arguments bundle so it survives the dialog fragment being
			// re-created.
			args.putInt("DIALOG_ID", dialogId);
			frag.setArguments(args);
			return frag;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int dialogId = this.getArguments().getInt("DIALOG_ID");
			Dialog dialog = null;
			switch(dialogId) {
			// 1 is a success alert that cannot be cancelled, 5 an activating spinner, and 3 the
			// failure alert with retry and contact buttons. Any other id gets the default dialog.
			case 1:
				dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.verify_success)
					.setMessage(R.string.verify_success_msg)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new NativeSuccessClickListener(this))
					.create();
				break;
			case 5:
				ProgressDialog progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setMessage(getString(R.string.activating));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Because it cannot be cancelled, a back press does not remove it; dismissDialog
				// does.
				progressDialog.setCancelable(false);
				dialog = progressDialog;
				break;
			case 3:
				dialog = new AlertDialog.Builder(this.getActivity())
					.setTitle(R.string.verify_failure)
					.setMessage(R.string.verify_failure_message)
					.setPositiveButton(R.string.try_later, new NativeRetryClickListener(this))
					.setNegativeButton(R.string.contact_with_server, new NativeContactClickListener(this))
					.create();
				break;
			default:
				dialog = super.onCreateDialog(savedInstanceState);
				break;
			}
			return dialog;
		}
	}
}
