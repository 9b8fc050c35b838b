/*
 * Application subclass holding the state shared by every screen of the process. onCreate stores
 * the instance, reads the online/local setting and re-verifies the stored licence, so mFullVersion
 * is settled before any screen calls isFullVersion. The two Verify objects check codes through
 * BCREngine.verifySN. The program one stores a good code and switches on the full version at once;
 * the dictionary one records bought ids. The setters let one screen park a RotateBitmap and its
 * RectF boxes for ConfirmRecogResultActivity to read later. getRegThread creates the single
 * RecognizeThread lazily.
 */
package com.pelrofen.camdict;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.android.bcr.BCREngine;
import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.log.UserBehaviorLogger;
import com.pelrofen.util.AppUtil;
import com.pelrofen.view.RotateBitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide state of the program: the licence (trial or full version), the dictionaries
 * bought in this run, the online/local choice, the recognition engine and its worker thread, and
 * the picture handed from the photo screen to the confirm screen.
 */
public class CamDictApplication extends Application {
	private static final String TAG = "CamDictApplication";
	/**
	 * The licence code that verified, kept so that check() can verify it again on later starts.
	 */
	private static final String KEY_LICENSE = "license";
	/**
	 * checkLocalDict takes a dictionary name from the text of a provider authority that follows
	 * this prefix.
	 */
	private static final String PROVIDER_PREFIX = "com.pelrofen.provider.";
	/**
	 * Compared without regard to case and reported as "default".
	 */
	private static final String DEFAULT_PROVIDER = "default_en_zhcn_provider";

	/**
	 * True only while the stored licence code verifies for this device.
	 */
	public static boolean mFullVersion = false;
	public static String targetUrl = "market://details?id=com.pelrofen.camdict";
	/**
	 * Filled in onCreate; it stays null until the application has been created.
	 */
	public static AudioManager mAudioManager;
	/**
	 * Ids of the dictionaries bought in this run, one after another.
	 */
	public static String mBuyDicts = "";
	/**
	 * Ids of the dictionaries being downloaded, one after another.
	 */
	public static String ALL_DOWNLOADING_DICT = "";

	public static int Count_Photo_Click_Recog = 0;
	public static int Count_Photo_Sentence_Recog = 0;
	public static int Count_Preview_Click_Recog = 0;
	public static int Count_Preview_Middle_Recog = 0;
	public static int Count_Preview_Sentence_Recog = 0;

	/**
	 * The user's choice of online translation; the network state is looked at on each
	 * isUsingNet.
	 */
	private static boolean mNetChosen = true;
	/**
	 * Set in onCreate; getAppDeviceId passes null to DictUtil if it is called earlier.
	 */
	private static CamDictApplication mApp;

	/**
	 * Created lazily by the synchronized getRegThread and never replaced afterwards.
	 */
	private RecognizeThread mRegThread;
	/**
	 * Held until the next setConfirmBitmap, so the bitmap outlives the confirm screen that reads
	 * it.
	 */
	private RotateBitmap mConfirmBitmap;
	private RectF[] mRectArray;

	/**
	 * Licence check of the program: a code that verifies for this device makes it the full
	 * version and is stored for check().
	 */
	public final com.pelrofen.payment.Util.Verify mVerify = new com.pelrofen.payment.Util.Verify() {
		public String getDeviceId() {
			return DictUtil.getDeviceId(CamDictApplication.this);
		}

		public boolean verifySN(String deviceID, String appID, String deviceSeria, Context c) {
			boolean ok = BCREngine.verifySN(deviceID, appID, deviceSeria, 0);
			AppUtil.LOGI(TAG, "verify licence " + ok);
			if (ok) {
				// commit writes the code synchronously, so a later check() finds it even if the
				// process dies soon after.
				PreferenceManager.getDefaultSharedPreferences(CamDictApplication.this).edit()
						.putString(KEY_LICENSE, deviceSeria).commit();
				// The full version takes effect in this run at once, without waiting for the next
				// onCreate.
				mFullVersion = true;
			}
			return ok;
		}
	};

	/**
	 * Licence check of a dictionary; a dictionary bought is added to mBuyDicts.
	 */
	public final com.pelrofen.payment_dict.Util.Verify mVerifyDict = new com.pelrofen.payment_dict.Util.Verify() {
		public boolean verifySN(String IMEI, String PRODUCT_ID, String SN, Context c) {
			// Unlike mVerify, a good code is neither stored nor turns on the full version;
			// addIDToList records the purchase.
			return BCREngine.verifySN(IMEI, PRODUCT_ID, SN, 0);
		}

		public String getDeviceId() {
			return DictUtil.getDeviceId(CamDictApplication.this);
		}

		public void addIDToList(String ProDuctID) {
			// The id is appended to the end of mBuyDicts as given; the string lives only as long
			// as the process.
			mBuyDicts += ProDuctID;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that the static helpers called below and later have an instance.
		mApp = this;
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		UserBehaviorLogger.init(this);
		updateNetState(this);
		// Runs on every start, so a stored code that no longer verifies for this device turns the
		// program back into the trial.
		check();
	}

	public static boolean isFullVersion() {
		return mFullVersion;
	}

	/**
	 * Verifies the stored licence code again; without one the program is the trial.
	 */
	public void check() {
		// A missing key gives null, which TextUtils.isEmpty treats like an empty code, so the
		// program is the trial.
		String license = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_LICENSE, null);
		if (TextUtils.isEmpty(license)) {
			mFullVersion = false;
		} else {
			mFullVersion = BCREngine.verifySN(DictUtil.getDeviceId(this), getString(R.string.key_app_id),
					license, 0);
		}
		AppUtil.LOGI(TAG, "full version " + mFullVersion);
	}

	/**
	 * The ad slot shows in the trial and is hidden in the full version.
	 */
	public void adCheckGoogle(View adView) {
		// adView must not be null, and it is hidden with GONE so that it takes no layout space in
		// the full version.
		adView.setVisibility(mFullVersion ? View.GONE : View.VISIBLE);
	}

	/**
	 * Creates the recognition engine from its data in res/raw; nothing happens when it exists.
	 */
	public void initBCREngine() {
		// The context is set before init, which is the order the engine gets it in.
		BCREngine.mContext = this;
		// openRawResourceFd only works for a raw resource stored uncompressed in the package.
		AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.tempdata);
		BCREngine.BCREngineInit(fd);
		try {
			// The descriptor is closed as soon as init returns; a failure to close is only logged.
			fd.close();
		} catch (IOException e) {
			AppUtil.LOGE(TAG, e);
		}
	}

	/**
	 * The one recognition thread of the process, started on first use.
	 */
	public synchronized RecognizeThread getRegThread() {
		// synchronized, so two threads calling at once still share one RecognizeThread.
		if (mRegThread == null) {
			mRegThread = new RecognizeThread(this);
		}
		return mRegThread;
	}

	/**
	 * Reads the online/local choice (pref "dictFrom": the first of pref_entryValues_choose_network
	 * is online, the default).
	 */
	public static void updateNetState(Context context) {
		String[] entryValues = context.getResources().getStringArray(R.array.pref_entryValues_choose_network);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference defaults to entryValues[0], which is online; a stored value equal
		// to any other entry, such as entryValues[1], turns mNetChosen off.
		mNetChosen = entryValues[0].equalsIgnoreCase(sp.getString("dictFrom", entryValues[0]));
		AppUtil.LOGI(TAG, "online chosen " + mNetChosen);
	}

	/**
	 * True when online translation is chosen and a network is connected.
	 */
	public static boolean isUsingNet(Context context) {
		// When local translation is chosen, the connectivity service is not queried at all.
		if (!mNetChosen) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Names of the installed dictionary providers (authority com.pelrofen.provider.<name>); the
	 * provider default_en_zhcn_provider is named "default".
	 */
	public static String[] checkLocalDict(Context context) {
		ArrayList<String> dicts = new ArrayList<String>();
		// A null process name with uid 0 asks for the content providers of every package, not just
		// this one.
		List<ProviderInfo> providers = context.getPackageManager().queryContentProviders(null, 0, 0);
		if (providers != null) {
			for (ProviderInfo provider : providers) {
				if (provider.authority != null && provider.authority.startsWith(PROVIDER_PREFIX)) {
					// For example, the authority "com.pelrofen.provider.fr_en" gives the name
					// "fr_en".
					String name = provider.authority.substring(PROVIDER_PREFIX.length());
					if (name.equalsIgnoreCase(DEFAULT_PROVIDER)) {
						name = "default";
					}
					dicts.add(name);
				}
			}
		}
		// With no matching provider, the result is an empty array, never null.
		return dicts.toArray(new String[dicts.size()]);
	}

	public static String getAppDeviceId() {
		return DictUtil.getDeviceId(mApp);
	}

	public void setConfirmBitmap(RotateBitmap bitmap) {
		mConfirmBitmap = bitmap;
	}

	public RotateBitmap getConfirmBitmap() {
		return mConfirmBitmap;
	}

	public void setRectArray(RectF[] rects) {
		mRectArray = rects;
	}

	public RectF[] getRectArray() {
		return mRectArray;
	}
}
