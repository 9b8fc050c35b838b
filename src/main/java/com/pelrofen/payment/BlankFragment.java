/*
 * Fills the pad's right pane with an empty view, created in code without a layout, so the pane
 * shows nothing.
 */
package com.pelrofen.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The pad's empty right pane, while no payment method is chosen.
 */
public class BlankFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return new View(getActivity());
	}
}
