/*
 * Runs one translation at a time for a screen, from its input TextView to its output TextView.
 * translate reads the word on the UI thread, moves the buttons and progress view into the waiting
 * state, and starts a thread that calls TranslateInterface. The thread posts the answer back
 * through mMainHandler to onTranslated, which sets the text, the buttons, the speech button, the
 * history and the bar. mGeneration is the only link between the two threads: each translate or
 * cancel bumps it, and an answer whose number is out of date is thrown away.
 */
package com.pelrofen.camdict;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.localTranslate.DetailedTranslation;
import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.util.AppUtil;

import java.util.Vector;

/**
 * Translates the text of one input view into one output view off the UI thread, through
 * TranslateInterface. While it runs the output shows "translating" and the add, share and more
 * buttons are off; a result turns them on, sets the speech button for the source language and
 * tells the screen's handler NOTE_REFRESH. The bar is shown when it ends. A newer translate or
 * cancel() drops the answer of the one before.
 *
 * mode is the screen: 0 main, 1 camera, 2 camera's paused view, 3 photo.
 */
public class TranslateTask {
	private static final String TAG = "TranslateTask";

	/**
	 * The mode values tested here: the two camera modes choose the wording of the no-translation
	 * message, and the photo mode adds the trial mark.
	 */
	private static final int MODE_CAPTURE = 1;
	private static final int MODE_CAPTURE_PAUSED = 2;
	private static final int MODE_PHOTO = 3;
	private static final String TRIAL_PREFIX = "[Trial]";

	private TextView mIn;
	private TextView mOut;
	private View mAdd;
	private View mShare;
	private View mMore;
	private View mProgress;
	private Handler mHandler;
	private View mBar;
	private int mMode;
	private View mSpeech;

	/**
	 * Bound to the main looper, so onTranslated always runs on the UI thread, whatever thread
	 * posts to it.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private String mFrom = "";
	private String mRealFrom = "";
	private String mTo = "";
	private boolean mRunning = false;
	/**
	 * Counts translate and cancel calls; an answer is shown only if no call came after it.
	 */
	private int mGeneration = 0;

	public TranslateTask(TextView in, TextView out, View add, View share, View more,
			View progress, View bar, int mode, View speech) {
		// This form has no handler, so a result never sends NOTE_REFRESH.
		this(in, out, add, share, more, progress, null, bar, mode, speech);
	}

	public TranslateTask(TextView in, TextView out, View add, View share, View more,
			View progress, Handler handler, View bar, int mode, View speech) {
		mIn = in;
		mOut = out;
		mAdd = add;
		mShare = share;
		mMore = more;
		mProgress = progress;
		mHandler = handler;
		mBar = bar;
		mMode = mode;
		mSpeech = speech;
	}

	public void translate(Context context, String from, String to, int engine) {
		translate(context, from, to, engine, false);
	}

	/**
	 * @param addToHistory whether a result is also recorded in the query history
	 */
	public void translate(final Context context, final String from, final String to,
			final int engine, final boolean addToHistory) {
		// Bumped before the thread starts, so the answer of any thread that is still running
		// becomes stale.
		final int generation = ++mGeneration;
		// The word is read now, on the UI thread; later edits to the input do not change what this
		// call translates.
		final String word = mIn.getText().toString();
		mFrom = from;
		mTo = to;
		// Reset to the chosen source until the answer arrives; it stays this if the source cannot
		// be detected.
		mRealFrom = from;
		mRunning = true;

		setButtonsEnabled(false);
		mOut.setText(R.string.translating);
		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				String realFrom = from;
				try {
					// An exception here is only logged and leaves result null, which onTranslated
					// shows as no translation.
					result = TranslateInterface.translate(context, engine, word, from, to);
					// With no source language chosen, a local answer tells it: the source of the
					// first dictionary that has the word.
					if (TextUtils.isEmpty(from) && !TextUtils.isEmpty(result)
							&& DictUtil.FROM_LOCAL.equals(TranslateInterface.mTranslationFrom)) {
						Vector<DetailedTranslation> details = com.pelrofen.localTranslate.TranslateInterface
								.translateDetailed(context, from, to, word);
						if (details != null) {
							// Takes the source language of the first detailed entry.
							realFrom = details.get(0).fromLang;
						}
					}
				} catch (Exception e) {
					AppUtil.LOGE(TAG, "translate failed", e);
				}
				final String answer = result;
				final String answerFrom = realFrom;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// For example, translate takes generation 1 and a second translate takes
						// 2; when the first thread posts, 1 differs from 2 and its answer is
						// dropped. cancel works the same way.
						if (generation != mGeneration) {
							return;
						}
						onTranslated(context, word, answer, answerFrom, addToHistory);
					}
				});
			}
		}).start();
	}

	private void onTranslated(Context context, String word, String result, String realFrom,
			boolean addToHistory) {
		mRunning = false;
		mRealFrom = realFrom;
		if (mProgress != null) {
			mProgress.setVisibility(View.GONE);
		}
		// Null and empty results are both shown as no translation, and the add, share and more
		// buttons stay disabled.
		if (TextUtils.isEmpty(result)) {
			if (mMode == MODE_CAPTURE || mMode == MODE_CAPTURE_PAUSED) {
				mOut.setText(R.string.a_capture_msg_no_translation);
			} else {
				mOut.setText(R.string.a_global_hint_no_translation);
			}
		} else {
			// The photo screen marks a trial's answers; its add buttons take the mark off.
			if (mMode == MODE_PHOTO && !CamDictApplication.isFullVersion()) {
				mOut.setText(TRIAL_PREFIX + result);
			} else {
				mOut.setText(result);
			}
			setButtonsEnabled(true);
			if (mSpeech != null && !TextUtils.isEmpty(mRealFrom)) {
				// Disabled first, then enabled only if mRealFrom matches a code in LanguageSetting
				// that supports speech; with no match it stays off.
				mSpeech.setEnabled(false);
				for (int i = 0; i < LanguageSetting.mLanguages.length; i++) {
					if (mRealFrom.equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
						mSpeech.setEnabled(LanguageSetting.mLanguages[i].speech);
						break;
					}
				}
			}
			if (addToHistory) {
				ContentValues values = new ContentValues();
				values.put(DictQueryHistoryProvider.KEY_WORD, word);
				values.put(DictQueryHistoryProvider.KEY_TRANSLATE, result);
				// Stores the detected source, not the chosen one, so history rows name a language
				// even when none was chosen.
				values.put(DictQueryHistoryProvider.KEY_TRANSLATEFROM, mRealFrom);
				values.put(DictQueryHistoryProvider.KEY_TRANSLATETO, mTo);
				context.getContentResolver().insert(DictQueryHistoryProvider.CONTENT_URI, values);
			}
			if (mHandler != null) {
				// Sent only for a non-empty result, and only when a handler was given.
				mHandler.sendEmptyMessage(CaptureActivity.NOTE_REFRESH);
			}
		}
		// The bar is shown after every answer, empty or not, but never after cancel.
		mBar.setVisibility(View.VISIBLE);
	}

	private void setButtonsEnabled(boolean enabled) {
		// These three views must not be null, since they are used without checks.
		mAdd.setEnabled(enabled);
		mShare.setEnabled(enabled);
		mMore.setEnabled(enabled);
	}

	public String getFrom() {
		return mFrom;
	}

	/**
	 * The source language of the last answer: the chosen one, or the detected one when none was
	 * chosen (empty if it could not be told).
	 */
	public String getRealFrom() {
		return mRealFrom;
	}

	public String getTo() {
		return mTo;
	}

	public boolean isRunning() {
		return mRunning;
	}

	/**
	 * Drops the answer of the running translation.
	 */
	public void cancel() {
		// The thread keeps running; only its answer is discarded. The output text and the buttons
		// are left as they were.
		mGeneration++;
		mRunning = false;
		if (mProgress != null) {
			mProgress.setVisibility(View.GONE);
		}
	}
}
