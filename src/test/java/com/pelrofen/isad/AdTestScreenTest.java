/*
 * Builds the ad test screen TestAd and checks both ways it starts SecondActivity: a click on the
 * message view, and the Go options item. It then builds SecondActivity from the captured intent
 * and checks that its content root holds a PelrofenAdView.
 */
package com.pelrofen.isad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.pelrofen.camdict.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** J23: the ad test screen TestAd and the SecondActivity it opens. */
@RunWith(RobolectricTestRunner.class)
public class AdTestScreenTest {

	@Test
	public void clickAndMenuOpenSecondActivityWithBanner() {
		Activity a = Robolectric.buildActivity(TestAd.class).setup().get();
		a.findViewById(R.id.message).performClick();
		// This call consumes the click's intent, so the next call returns only the one started by
		// the menu item.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());

		// setup() does not fill an options menu, so a RoboMenu is filled through
		// onCreateOptionsMenu and its item clicked by title.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		menu.findMenuItem("Go").click();
		assertEquals(SecondActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		Activity second = Robolectric.buildActivity(SecondActivity.class, next).setup().get();
		assertTrue(((ViewGroup) second.findViewById(android.R.id.content)).getChildAt(0) instanceof PelrofenAdView);
	}
}
