/*
 * Stateless helpers shared by the camera and photo screens. The exception is the key-feedback
 * pair: initVibrateAndSound fills the static vibrator, audio and silent-mode fields that
 * tryVibrate reads, so it has to run first. Picture paths and debug dumps both take their file
 * names from timeName. computeSampleSize first gets a raw factor from computeInitialSampleSize and
 * then rounds it.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers of the camera and photo screens.
 */
public class Util {
	private static final String TAG = "Util";
	/**
	 * Folder of the pictures taken by the camera screen; the setting for keeping them shows it.
	 */
	public static final String DIR_DICT_IMG = AppUtil.DIR_STORAGE + "/Pelrofen/CamDictionary/Images/";
	/**
	 * Sent to the handler given to showPopMessage when the message window closes.
	 */
	private static final int MSG_POP_MESSAGE_DISMISSED = 200;
	/**
	 * Vibration length in milliseconds.
	 */
	private static final long VIBRATE_MILLIS = 30;

	private static Vibrator mVibrator;
	private static AudioManager mAudioManager;
	/**
	 * Read once in initVibrateAndSound, so a later change of the setting takes effect only after
	 * another call.
	 */
	private static boolean mSilence;

	public static void LOGD(String tag, String msg) {
		AppUtil.LOGD(tag, msg);
	}

	public static void LOGI(String tag, String msg) {
		AppUtil.LOGI(tag, msg);
	}

	/**
	 * A path in DIR_DICT_IMG named after the current time, e.g.
	 * ".../Images/20131202_153012_042.jpg" for ext ".jpg". The folder is made if it is missing.
	 */
	public static String createNamebyTime(String ext) {
		File dir = new File(DIR_DICT_IMG);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return DIR_DICT_IMG + timeName() + ext;
	}

	private static String timeName() {
		// A new formatter on each call, because SimpleDateFormat is not safe to share between
		// threads. The milliseconds part keeps the names of calls in the same second apart.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
		return sdf.format(new Date());
	}

	/**
	 * Rounds an orientation in degrees to the nearest of 0, 90, 180 and 270; 44 gives 0, 45 gives
	 * 90 and 350 gives 0.
	 */
	public static int roundOrientation(int orientation) {
		// For example, 134 gives 179/90*90 = 90, and 315 gives 360, which becomes 0 after the
		// modulo.
		return ((orientation + 45) / 90 * 90) % 360;
	}

	/**
	 * A dialog that cannot be cancelled; its only button finishes the activity.
	 */
	public static void showFatalErrorAndFinish(final Activity activity, String title, String message) {
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The activity is finished whatever button event arrives, since this is the
				// dialog's only button.
				activity.finish();
			}
		};
		new AlertDialog.Builder(activity)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton(R.string.details_ok, buttonListener)
				.show();
	}

	public static boolean isGalaxyNexus() {
		// An exact, case-sensitive comparison of the model string.
		return "Galaxy Nexus".equals(Build.MODEL);
	}

	/**
	 * Shows title and msg in the popmessage window and returns the window. With gravity -1 it
	 * drops down below anchor; with Gravity.LEFT it opens at the top left corner of anchor; any
	 * other value centres it across the screen at the top of anchor. Closing it, by its close
	 * button or by dismiss(), sends what=200 to handler.
	 */
	public static PopupWindow showPopMessage(Context context, final Handler handler, String title, String msg,
			View anchor, int gravity) {
		// Inflated with no parent, so the popup itself gives the content its size.
		View content = LayoutInflater.from(context).inflate(R.layout.popmessage, null);
		((TextView) content.findViewById(R.id.title)).setText(title);
		((TextView) content.findViewById(R.id.message)).setText(msg);
		final PopupWindow pop = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		content.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing through dismiss also triggers the dismiss listener below, so both ways
				// of closing notify the handler.
				pop.dismiss();
			}
		});
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// handler must not be null, or closing the window throws.
				handler.sendEmptyMessage(MSG_POP_MESSAGE_DISMISSED);
			}
		});
		if (gravity == -1) {
			// -1 is not a Gravity value, so it serves as the request for a drop-down.
			pop.showAsDropDown(anchor);
		} else {
			int[] location = new int[2];
			anchor.getLocationInWindow(location);
			if (gravity == Gravity.LEFT) {
				// Window coordinates of the anchor are used as offsets, which puts the popup's top
				// left on the anchor's top left.
				pop.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, location[0], location[1]);
			} else {
				// The x offset is 0, so only the anchor's top is kept and the popup is centred
				// horizontally.
				pop.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, location[1]);
			}
		}
		return pop;
	}

	/**
	 * Keeps a buffer for later study, in the log folder, named after the current time with the
	 * suffix appended.
	 */
	public static void saveData(byte[] data, String suffix) {
		File dir = new File(AppUtil.LOG_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// suffix is appended as given, so it must carry its own extension, such as ".jpg".
		File file = new File(dir, timeName() + suffix);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		} catch (IOException e) {
			AppUtil.LOGE(TAG, "saveData " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * The inSampleSize for decoding an image of options.outWidth x options.outHeight so that its
	 * smaller side stays at least minSideLength and it holds at most maxNumOfPixels pixels (-1 for
	 * no limit); the pixel limit wins when both cannot be met. Results up to 8 are rounded up to
	 * a power of two, larger ones to a multiple of 8.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		// For example, a 3000x2000 image with minSideLength -1 and maxNumOfPixels 1000000 gives
		// ceil(sqrt(6)) = 3, which is rounded up to 4. A raw factor of 10 becomes (10+7)/8*8 = 16.
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength,
			int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// The smallest factor that brings w*h down to maxNumOfPixels, since the factor shrinks
		// each side, so the pixel count falls with its square.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// The largest factor that keeps both sides at least minSideLength; with no such limit, the
		// cap is 128.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
				Math.floor(h / minSideLength));
		// When the two bounds conflict, the pixel limit wins, even if a side then falls below
		// minSideLength.
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		if (maxNumOfPixels == -1 && minSideLength == -1) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	public static void copyToClipboard(Context context, CharSequence text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
		// The toast confirms the copy on every call, even for empty text.
		Toast.makeText(context, R.string.copy_toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Takes the vibrator and the audio service for tryVibrate, and reads the silent-mode setting.
	 */
	public static void initVibrateAndSound(Context context) {
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The preference key comes from a string resource; a missing value means sound is on.
		mSilence = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.key_silence), false);
	}

	/**
	 * A short vibration with a key click, the click left out in silent mode. Does nothing before
	 * initVibrateAndSound.
	 */
	public static void tryVibrate() {
		if (mVibrator != null) {
			// Vibrating needs the VIBRATE permission; without it the call throws
			// SecurityException.
			mVibrator.vibrate(VIBRATE_MILLIS);
		}
		// The click is skipped in silent mode, but the vibration above still happens.
		if (mAudioManager != null && !mSilence) {
			mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
		}
	}
}
