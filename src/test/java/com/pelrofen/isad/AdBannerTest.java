/*
 * Checks PelrofenAdView in the ad slot of the main and history screens. Ads come from a local
 * server; once fetched they are written to a file in the app's files directory, and that file is
 * read on a later start when the server is down. With neither server nor file, built-in ads from
 * the assets are shown. The static mAds is cleared before each test so every view has to load its
 * ads again, and the full-version flag is reset around each test. loaded polls because loading
 * finishes off the main thread and posts its children back; each child's tag is the Ad it shows.
 */
package com.pelrofen.isad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.camdict.CamDictApplication;
import com.pelrofen.camdict.HistroyActivity;
import com.pelrofen.camdict.MainMenuActivity;
import com.pelrofen.camdict.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** J9: the banner in the ad slot (adGoogleView) of the main and history screens. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

	@Before
	public void freshProcess() {
		// mAds is static and outlives a test in the same JVM; without clearing it, a view would
		// reuse ads held in memory and skip the load being tested.
		PelrofenAdView.mAds = null;
		CamDictApplication.mFullVersion = false;
	}

	@After
	public void trial() {
		CamDictApplication.mFullVersion = false;
	}

	private static PelrofenAdView loaded(View v) throws InterruptedException {
		PelrofenAdView ad = (PelrofenAdView) v;
		// Stops once children appear or after 100 rounds of 50 ms, about five seconds; an empty
		// view is still returned, and the child-count assertions catch it.
		for (int i = 0; i < 100 && ad.getChildCount() == 0; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return ad;
	}

	private static String text(View v) {
		return ((PelrofenAdView.Ad) v.getTag()).text;
	}

	@Test
	public void trialMainScreenFlipsStandInAdsAndClickOpensWebAddress() throws Exception {
		// The server serves the ad files from that directory; the finally block stops it even when
		// an assertion fails.
		StandInServer server = StandInServer.start(new File("stubs/server/files"));
		try {
			Activity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
			PelrofenAdView ad = loaded(main.findViewById(R.id.adGoogleView));
			// the flipper runs only in a shown window; Robolectric never tells the view that it shows
			ad.dispatchWindowVisibilityChanged(View.VISIBLE);
			assertEquals(View.VISIBLE, ad.getVisibility());
			assertEquals(3, ad.getChildCount());
			assertEquals("CamScanner: turn your phone into a document scanner", text(ad.getChildAt(0)));
			assertNotNull(((PelrofenAdView.Ad) ad.getChildAt(0).getTag()).bitmap);
			assertEquals(0, ad.getDisplayedChild());
			// Advancing the looper clock by the five-second refresh moves the flipper from child 0
			// to child 1.
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // refreshtime 5 of the ad XML
			assertEquals(1, ad.getDisplayedChild());

			// no store app here: the market address fails and the ad's web address opens
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
			IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
			web.addCategory(Intent.CATEGORY_DEFAULT);
			web.addDataScheme("http");
			shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
			shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
			ad.getCurrentView().performClick();
			assertEquals("http://shop.vendor.example", shadowOf(main).getNextStartedActivity().getDataString());
		} finally {
			server.stop();
		}
		// the ads are kept for the next start, which reads them when the server cannot be reached
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "isad_default.xml").exists());
		// Clearing mAds again while the server is stopped forces the next view to read the cached
		// file.
		PelrofenAdView.mAds = null;
		Activity again = Robolectric.buildActivity(SecondActivity.class).setup().get();
		// SecondActivity puts the ad view as the first child of the content root.
		PelrofenAdView cached = loaded(((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(3, cached.getChildCount());
		assertEquals("CamCard: read business cards & add them to your contacts", text(cached.getChildAt(1)));
	}

	@Test
	public void fullVersionHidesBanner() {
		// Set before the activity is built, so the view is hidden as the screen is created.
		CamDictApplication.mFullVersion = true;
		Activity history = Robolectric.buildActivity(HistroyActivity.class).setup().get();
		assertEquals(View.GONE, history.findViewById(R.id.adGoogleView).getVisibility());
	}

	@Test
	public void withoutServerOrCacheShowsBuiltInAds() throws Exception {
		// No server runs here, so the ads come from the built-in set.
		Activity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		PelrofenAdView ad = loaded(main.findViewById(R.id.adGoogleView));
		assertEquals(3, ad.getChildCount());
		PelrofenAdView.Ad camcard = (PelrofenAdView.Ad) ad.getChildAt(0).getTag();
		assertEquals("http://shop.vendor.example", camcard.webUrl);
		assertNotNull(camcard.bitmap); // assets/ad_camcard.png
	}
}
