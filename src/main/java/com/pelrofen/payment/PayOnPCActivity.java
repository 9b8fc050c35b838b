/*
 * Hosts PayOnPCWebFragment as the whole content view, after applying the no-title payment theme
 * and Util's orientation setting.
 */
package com.pelrofen.payment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class PayOnPCActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setTheme(R.style.PaymentStyleNoTitle);
		Util.setOrientation(this);
		
		// Add the fragment only on first creation; afterwards it is restored from saved state.
		if (savedInstanceState == null) {
			PayOnPCWebFragment fragment = new PayOnPCWebFragment();
			// android.R.id.content places the fragment in the window's root content area, so no
			// layout file is needed.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
