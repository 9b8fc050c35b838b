/*
 * Checks the URL that OnlineAppStarActivity's WebView loads for a given default locale and a given
 * installed store. loadedUrl swaps the JVM default locale, builds and sets up the activity, and
 * reads the last URL the shadow WebView was asked to load. It restores the old locale in finally,
 * so later tests never run under the one set here.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** J22: OnlineAppStarActivity loads the app recommendation page for the language and the store. */
@RunWith(RobolectricTestRunner.class)
public class OnlineAppStarTest {

	private static String loadedUrl(Locale locale) {
		Locale old = Locale.getDefault();
		try {
			// Set before setup(), because the URL is read straight after the activity is created.
			Locale.setDefault(locale);
			Activity a = Robolectric.buildActivity(OnlineAppStarActivity.class).setup().get();
			return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void loadsPageWithLanguage() {
		// With no store package installed, market is 0, and US English is sent in full as en_US.
		assertEquals("http://static.example/r/appstar/android/index.html?lang=en_US&market=0", loadedUrl(Locale.US));
	}

	@Test
	public void chineseVariantsAreZhAndInstalledStoreIsMarket1() {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		// Installing a package named com.android.vending in the shadow package manager turns
		// market to 1, and Locale.TAIWAN shows that a Chinese variant is reduced to zh.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		assertEquals("http://static.example/r/appstar/android/index.html?lang=zh&market=1", loadedUrl(Locale.TAIWAN));
	}
}
