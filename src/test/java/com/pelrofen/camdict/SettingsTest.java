/*
 * Drives SettingActivity as a user would. tap finds a preference's row in the list adapter and
 * clicks it, pick chooses an entry in the list dialog that a ListPreference opened, and each test
 * then reads the default SharedPreferences or the next started activity. The tests cover the order
 * of the rows, the source and voice choices, removal of kept speech clips, the help shown again on
 * the main and camera screens, and the unlock row that exists only while
 * CamDictApplication.mFullVersion is false.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.payment.QueryLicenseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** J18 (settings screen) and J7's re-guide. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Taps the row of the preference with this key, as a user taps the list. */
	static void tap(PreferenceActivity a, String key) {
		Preference p = a.findPreference(key);
		ListView lv = a.getListView();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) == p) {
				lv.performItemClick(null, i, ad.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		fail(key + " is not listed");
	}

	/** Picks an entry of the list dialog that a ListPreference opened. */
	private static void pick(int index) {
		// Clicks the item at index in the latest AlertDialog, then idles the looper so the
		// preference change takes effect before the caller checks it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsPreferencesAndSwitchesSource() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ArrayList<String> keys = new ArrayList<String>();
		ListAdapter ad = a.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			keys.add(((Preference) ad.getItem(i)).getKey());
		// null marks rows whose preference has no key. The whole order is checked, so adding or
		// moving a preference changes this list.
		assertEquals(Arrays.asList(null, "key_save_image", "dictFrom", "KEY_DEFAULT_DICT", "speak_key_chinese",
				"speak_key_En", "KEY_DELETE_SPEECH", "key_silence", "Show the help again", "key_update_setting",
				"key_setting_unlock", null, "KEY_FEEDBACK", "KEY_ABOUT"), keys);
		// The save-image summary names the folder Util.DIR_DICT_IMG.
		assertTrue(a.findPreference("key_save_image").getSummary().toString().contains(Util.DIR_DICT_IMG));

		// online is the default; local makes translation read the dictionary first, online again the translator
		assertTrue(CamDictApplication.isUsingNet(app));
		tap(a, "dictFrom");
		// Entry 1 of dictFrom stores "local" and changes the summary; entry 0 later sets
		// isUsingNet back to true.
		pick(1);
		assertEquals("local", sp.getString("dictFrom", null));
		assertEquals("Local dictionary", a.findPreference("dictFrom").getSummary());
		assertFalse(CamDictApplication.isUsingNet(app));
		tap(a, "dictFrom");
		pick(0);
		assertTrue(CamDictApplication.isUsingNet(app));

		// the checkboxes store what the photo and camera screens read
		tap(a, "key_save_image");
		// One tap on each checkbox leaves key_save_image false and key_silence true.
		assertFalse(sp.getBoolean(app.getString(R.string.key_save_image), true));
		tap(a, "key_silence");
		assertTrue(sp.getBoolean(app.getString(R.string.key_silence), false));

		tap(a, "KEY_DEFAULT_DICT");
		assertEquals(SetDefaultLocalDicActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void voicesAndSpeechCache() throws Exception {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		tap(a, "speak_key_chinese");
		pick(1);
		// Entry 1 of each voice list: zh-HK for Chinese, with its summary, and en-gb for English.
		assertEquals("zh-HK", sp.getString("speak_key_chinese", null));
		assertEquals("Chinese (Hong Kong)", a.findPreference("speak_key_chinese").getSummary());
		tap(a, "speak_key_En");
		pick(1);
		assertEquals("en-gb", sp.getString("speak_key_En", null));

		File clip = new File(DictUtil.DIR_DICT + "audio/hello_en.mp3");
		clip.getParentFile().mkdirs();
		// An empty file in the audio folder; confirming the delete dialog removes it but keeps the
		// folder itself.
		assertTrue(clip.createNewFile());
		tap(a, "KEY_DELETE_SPEECH");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(clip.exists());
		assertTrue(clip.getParentFile().isDirectory());
	}

	@Test
	public void reguideShowsHelpOnceMore() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		sp.edit().putBoolean("isMainHelpShown", true).putBoolean("isCaptureHelpShown", true).commit();
		ActivityController<MainMenuActivity> main = Robolectric.buildActivity(MainMenuActivity.class).setup();
		View help = main.get().findViewById(R.id.help_linearLayout);
		// Both help flags are stored as true, so the main screen starts with its help hidden.
		assertEquals(View.GONE, help.getVisibility());

		// The main screen is paused while the setting is tapped; resuming it shows the help again.
		main.pause();
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		tap(a, "Show the help again");
		assertNotNull(ShadowToast.getLatestToast());
		main.resume();
		assertEquals(View.VISIBLE, help.getVisibility());
		CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// A new camera screen shows its help too, so the reset cleared both flags.
		assertEquals(View.VISIBLE, camera.findViewById(R.id.help_linearLayout).getVisibility());
	}

	@Test
	public void unlockOnlyInTrialOpensLicenceQuery() {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		tap(a, "key_setting_unlock");
		assertEquals(QueryLicenseActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// mFullVersion is static, so it is restored in finally; otherwise a failing assertion
		// would leave later tests in full-version mode.
		CamDictApplication.mFullVersion = true;
		try {
			a = Robolectric.buildActivity(SettingActivity.class).setup().get();
			assertNull(a.findPreference("key_setting_unlock"));
		} finally {
			CamDictApplication.mFullVersion = false;
		}
	}
}
