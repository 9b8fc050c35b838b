/*
 * Lets the user activate the app online, by typing a code by hand, or by mailing the developer.
 * The online button starts an ActivateThread that is handed this fragment, the manual button opens
 * dialog 1, and the report button passes activationCode to Util.sendEmail. The nested
 * MyDialogFragment builds every dialog from the DIALOG_ID argument, and this fragment is set as
 * its target so its button listeners can reach back here. The static deviceId is filled in
 * onCreateView and read by the manual-input dialog.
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
import android.widget.EditText;
import android.widget.TextView;

import com.pelrofen.util.AppUtil;

public class ActivateFragment extends Fragment implements View.OnClickListener {
	private Button onlineButton;
	private Button manualButton;
	private Button developerEmailButton;
	/**
	 * Static so the nested MyDialogFragment can read it without an instance; it stays null until
	 * onCreateView has run at least once.
	 */
	static String deviceId;
	private View rootView;
	LayoutInflater layoutInflater;
	Activity activity;

	/**
	 * Holds the most recently shown dialog; dismissDialog acts on this reference alone.
	 */
	MyDialogFragment dialogFragment;

	/**
	 * Starts as null and is passed unchanged to Util.sendEmail by the report button.
	 */
	String activationCode = null;

	protected static final int TIME_OUT = 4;

	/**
	 * Built when the fragment object is constructed, before onAttach, and given this fragment.
	 */
	Handler handler = new ActivateHandler(this);

	@Override
	public void onAttach(Activity activity) {
		// Kept so onClick can hand the host activity to Util.sendEmail.
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		deviceId = Util.getDeviceID();
		// Inflated with a null parent; the fragment manager attaches the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_activate, null);
		onlineButton = (Button) rootView.findViewById(R.id.btn_onlin);
		manualButton = (Button) rootView.findViewById(R.id.btn_manual);
		developerEmailButton = (Button) rootView
				.findViewById(R.id.btn_repoter_developer);
		onlineButton.setOnClickListener(this);
		manualButton.setOnClickListener(this);
		developerEmailButton.setOnClickListener(this);
		layoutInflater = inflater;
		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_onlin) {
			// Each tap starts a separate ActivateThread.
			new ActivateThread(this).start();
		} else if (v.getId() == R.id.btn_manual) {
			// dialog 1: manual activation code input
			showDialog(1);
		} else if (v.getId() == R.id.btn_repoter_developer) {
			Util.sendEmail(activationCode, activity);
		}

	}

	/**
	 * The id picks the dialog built in MyDialogFragment.onCreateDialog, and the target fragment
	 * lets that dialog reach this fragment. Any exception from show, such as one raised after
	 * state has been saved, is printed and ignored.
	 */
	void showDialog(int id) {
		try {
			dialogFragment = MyDialogFragment.newInstance(id);
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getFragmentManager(), "ActivateFragment");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void dismissDialog(int id) {
		try {
			dialogFragment.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class MyDialogFragment extends DialogFragment {

		/**
		 * Stores the id in the arguments bundle, so it survives when the system re-creates the
		 * dialog fragment.
		 */
		public static MyDialogFragment newInstance(int id) {
			MyDialogFragment frag = new MyDialogFragment();
			Bundle args = new Bundle();
			args.putInt("DIALOG_ID", id);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			final EditText acCode;
			final ProgressDialog pDialog;
			final ActivateFragment fragment = (ActivateFragment) getTargetFragment();
			// 0 is a spinner, 1 the manual code input, 2 the success notice and 6 the failure
			// notice with retry and contact buttons. Any other id falls through to the default
			// DialogFragment dialog.
			switch (getArguments().getInt("DIALOG_ID")) {
			case 2:
				builder.setTitle(R.string.verify_success)
						.setMessage(R.string.verify_success_msg)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new VerifySuccessClickListener(this));
				return builder.create();
			case 6:
				builder.setTitle(R.string.verify_failure);
				builder.setMessage(R.string.error_ac_code);

				builder.setPositiveButton(R.string.try_again,
						new RetryClickListener(this, fragment));
				builder.setNegativeButton(R.string.contact_with_server,
						new ContactServerClickListener(this, fragment));

				return builder.create();
			case 1:
				builder.setTitle(getString(R.string.input_ac_code));
				LayoutInflater li = getActivity().getLayoutInflater();
				View view = li.inflate(R.layout.input_imei, null);
				acCode = (EditText) view.findViewById(R.id.ac_input);
				final TextView acDes = (TextView) view
						.findViewById(R.id.ac_desc);
				// Puts the device id into the description string, which is then rendered as HTML.
				String text = getString(R.string.ac_manu_desc, deviceId);
				acDes.setText(Html.fromHtml(text));
				builder.setView(view);
				AppUtil.showSoftKeyboard(getActivity(), acCode);
				builder.setPositiveButton(getString(R.string.activate),
						new ActivateClickListener(this, acCode, fragment));

				// A null listener means Cancel only closes the dialog.
				builder.setNegativeButton(getString(R.string.cancel), null);

				return builder.create();

			case 0:
				pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage(getString(R.string.activating));
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// The spinner cannot be cancelled by the user, so it stays up until the code
				// dismisses it.
				pDialog.setCancelable(false);
				return pDialog;
			}

			return super.onCreateDialog(savedInstanceState);
		}

	}

}
