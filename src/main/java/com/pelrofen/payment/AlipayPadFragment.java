/*
 * Shows the Alipay purchase pane in the two-pane layout. Each onResume starts a new
 * AlipayOrderTask with the host's language, and the buy button is wired to an
 * AlipayButtonClickListener. Both are handed this fragment, and its views and order fields are
 * left package-visible.
 */
package com.pelrofen.payment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelrofen.alipay.AliPay;

public class AlipayPadFragment extends Fragment {
	TextView nameView;
	TextView priceView;
	float price;
	private Button buyButton;
	String orderId;

	AliPay.OrderInfo orderInfo;

	PayMainActivity payActivity = null;

	@Override
	public void onAttach(Activity activity) {
		// payActivity is set only when the host is a PayMainActivity; onResume reads its language,
		// so this fragment expects that host.
		if (activity instanceof PayMainActivity) {
			payActivity = (PayMainActivity) activity;
		}

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		// A new task runs every time the fragment resumes, so the order is fetched again after
		// each return to the foreground.
		AlipayOrderTask alipayOrderTask = new AlipayOrderTask(this);
		alipayOrderTask.execute(payActivity.language);
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_alipay, null);
		nameView = (TextView) rootView.findViewById(R.id.name);
		priceView = (TextView) rootView.findViewById(R.id.price);
		buyButton = (Button) rootView.findViewById(R.id.alipay_buy);
		buyButton.setOnClickListener(new AlipayButtonClickListener(this));
		return rootView;
	}

	@Override
	public void onDetach() {
		// Cleared so the fragment holds no reference to the activity once detached.
		payActivity = null;
		super.onDetach();
	}

}
