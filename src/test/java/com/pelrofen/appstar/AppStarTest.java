package com.pelrofen.appstar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import standin.StandInServer;

/** J22: AppStarActivity, the app recommendations from xml/appinfo and the server's update. */
@RunWith(RobolectricTestRunner.class)
public class AppStarTest {

	@Before
	public void freshProcess() {
		// Static fields outlive a single activity, so they are reset to give each test the state
		// of a new process.
		ReflectionHelpers.setStaticField(AppStarActivity.class, "mIsLoad", false);
		ReflectionHelpers.setStaticField(AppStarActivity.class, "PictureIsComplete", true);
	}

	private static Activity start(Intent intent) throws InterruptedException {
		Activity a = Robolectric.buildActivity(AppStarActivity.class, intent).setup().get();
		LinearLayout icons = (LinearLayout) a.findViewById(R.id.icon_list);
		// Loading finishes off the main thread: this polls up to 100 times, 50 ms apart, running
		// posted main-thread work each time, until three icons appear.
		for (int i = 0; i < 100 && icons.getChildCount() < 3; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(3, icons.getChildCount());
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String click(Activity a, View v) {
		v.performClick();
		return shadowOf(a).getNextStartedActivity().getDataString();
	}

	@Test
	public void showsBuiltInAppsThenServerUpdateAndButtonsOpenAddresses() throws Exception {
		StandInServer server = StandInServer.start(new File("stubs/server/files"));
		try {
			Activity a = start(null);
			assertEquals("CamScanner", text(a, R.id.appname));
			assertEquals("Turns the phone into a pocket scanner.", text(a, R.id.comment));
			assertEquals(6, ((Gallery) a.findViewById(R.id.galary)).getAdapter().getCount());
			// Waits up to 10 s until the stored version, taken as 1 while absent, reaches 2, which
			// marks the update as saved.
			for (int i = 0; i < 200 && a.getSharedPreferences("appstar", Context.MODE_PRIVATE).getInt("version", 1) < 2; i++)
				Thread.sleep(50);
			// no store app here: the web address opens
			assertEquals("http://www.vendor.example/home/2010-09-15-06-01-38", click(a, a.findViewById(R.id.button_free)));
		} finally {
			server.stop();
		}
		// Started after the server is stopped, so what it shows can only come from the stored
		// update.
		Activity b = start(null);
		// the update is kept as the server sent it
		assertEquals("Version 2: faster edge detection & multi-page PDF export.", text(b, R.id.comment));
		((LinearLayout) b.findViewById(R.id.icon_list)).getChildAt(1).performClick();
		assertEquals("CamCard", text(b, R.id.appname));
		Gallery screens = (Gallery) b.findViewById(R.id.galary);
		assertEquals(2, screens.getAdapter().getCount());
		assertNotNull(screens.getAdapter().getView(0, null, screens));
		assertEquals("http://shop.vendor.example", click(b, b.findViewById(R.id.button_paid)));
	}

	@Test
	public void updateThatCannotBeSavedLeavesTheBuiltInAppsShown() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		new File(app.getFilesDir(), "AppInfo.xml").mkdirs(); // the list file cannot be written
		StandInServer server = StandInServer.start(new File("stubs/server/files"));
		try {
			// Runs the private static update directly by reflection, with the application context,
			// instead of through an activity.
			ReflectionHelpers.callStaticMethod(AppStarActivity.class, "DataFromInternetToLocal", ClassParameter.from(Context.class, app));
		} finally {
			server.stop();
		}
		assertEquals("Turns the phone into a pocket scanner.", text(start(null), R.id.comment));
	}

	@Test
	public void partnerVersionShowsLogoAndViewButton() throws Exception {
		// With this extra set to true the screen takes its partner form: no free button, the paid
		// button labelled View, and a logo with its own address.
		Activity a = start(new Intent().putExtra(AppStarActivity.INTENT_WITH_MOTO_INFO, true));
		assertEquals(View.GONE, a.findViewById(R.id.button_free).getVisibility());
		assertEquals("View", ((Button) a.findViewById(R.id.button_paid)).getText().toString());
		assertEquals("http://m.partner.example", click(a, a.findViewById(R.id.moto_logo)));
		assertEquals("http://shop.vendor.example", click(a, a.findViewById(R.id.button_paid)));
	}
}
