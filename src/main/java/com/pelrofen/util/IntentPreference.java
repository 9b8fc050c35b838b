/*
 * Before the intent is stored, its target component is rebuilt when that component's package is
 * the literal "pkg-auto". The new component uses this preference's context package and keeps the
 * original class name, so the same preference XML resolves to whichever package runs it.
 */
package com.pelrofen.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class IntentPreference extends Preference {

	public IntentPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IntentPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntentPreference(Context context) {
		super(context);
	}
	
	@Override
	public void setIntent(Intent intent) {
		if (intent != null) {
			ComponentName old = intent.getComponent();
			if (old != null) {
				String pkg = old.getPackageName();
				// "pkg-auto" is a placeholder for the running application's package
				if ("pkg-auto".equals(pkg)) {
					ComponentName component = new ComponentName(
							this.getContext().getPackageName(),
							old.getClassName());
					// The caller's Intent is changed in place. A null intent, or one without a
					// component, is passed to the superclass unchanged.
					intent.setComponent(component);
				}
			}
		}
		super.setIntent(intent);
	}

}
