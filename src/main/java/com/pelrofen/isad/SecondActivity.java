/*
 * Shows a screen whose whole content is one PelrofenAdView, built in code with this activity as
 * its context.
 */
package com.pelrofen.isad;

import android.app.Activity;
import android.os.Bundle;

/**
 * The second screen of the ad test: a banner of its own, which shows the ads already loaded.
 */
public class SecondActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new PelrofenAdView(this));
	}
}
