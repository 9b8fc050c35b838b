/*
 * Single-pane host for PayOnMobileFragment, started by PayMainActivity with request code 1000. The
 * back key is always offered to the fragment, and the activity then finishes, returning 4 if the
 * fragment handled it or RESULT_CANCELED if not.
 */
package com.pelrofen.payment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

public class PayOnMobileActivity extends FragmentActivity {
	
	private PayOnMobileFragment payOnMobileFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOrientation(this);	
		setTheme(R.style.PaymentStyleNoTitle);
		// The fragment is added only on first creation. After re-creation the fragment manager
		// restores it, so it is looked up by container id instead of being added twice.
		if(savedInstanceState == null) {
			payOnMobileFragment = new PayOnMobileFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, payOnMobileFragment).commit();
		}else {
			payOnMobileFragment = (PayOnMobileFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);

		}
			
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			res = payOnMobileFragment.onKeyDown(keyCode, event);
			// result code 4 tells the caller to finish as well
			if(res){
				// Result 4 makes PayMainActivity run its finishRunnable as well.
				setResult(4);
			}else {
				setResult(RESULT_CANCELED);
			}

			 finish();
			 // Back is always consumed here, since the activity has already finished itself.
			 res = true;
		} else{
			res = super.onKeyDown(keyCode, event);

		}
		
		return res;
		
	}

}
