/*
 * Plays spoken audio for a piece of text and keeps the speaker buttons and their animation in step
 * with playback. TestToSpeech picks the voice from preferences, turns the text into a cache file
 * name under the dictionary's audio folder, and plays that file at once if it exists; otherwise
 * DownloadSpeechTask fetches the audio in the background, saves it, then plays it. All state is
 * static and shared: one MediaPlayer, the views of the latest call, and flags that steer which
 * language table re-enables the other speaker button. stop() sets isExit, which the download loop,
 * both tasks' completion handlers and the buffering listener check before touching the player or
 * views. RestoreStates, the completion listener and the error paths return the views to their idle
 * state.
 */
package com.pelrofen.camdict;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.util.AppUtil;
import com.pelrofen.util.BingAPI;
import com.pelrofen.view.SpeakListView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class TextToSpeechInterface {
	private static final String TAG = "TextToSpeechInterface";
		private static final String AUDIO = "audio";
		/**
		 * Single player shared by TestToSpeech, both tasks and stop(); each TestToSpeech call
		 * replaces it, and the completion listener releases it without clearing this reference.
		 */
		static MediaPlayer mMediaPlayer = null;

		/**
		 * Views of the most recent TestToSpeech call; since these are static and reassigned per
		 * call, a task started earlier updates whichever views a newer call stored.
		 */
		static ImageButton mSpeechButton,mOtherButton;
		static ImageView mAnimViewBg,mAnimView;
		private ImageView mPlaying_anim;
		private ImageView mDownloading_anim;
		/**
		 * Frame animation shown while audio plays; RestoreStates and the play task's error path
		 * stop it.
		 */
		static AnimationDrawable mDrawable;
		/**
		 * Language code of the other speaker button, read in the !isFrom branches; only
		 * TestToSpeech assigns it, so those branches depend on a prior call having set it.
		 */
		static String mOtherLang;
		
		/**
		 * Returns the views to idle: stops the frame animation, hides both animation views and
		 * shows the speech button, then sets the other button's enabled state from the speech flag
		 * of its language. The button is disabled first and stays so when no table entry matches.
		 */
		public static void RestoreStates(){
			AppUtil.LOGE(TAG, "RestoreStates is on");
			if (mDrawable != null) {
				mDrawable.stop();
			}
			if (mAnimView!= null) {
				mAnimView.clearAnimation();
				mAnimView.setVisibility(View.GONE);
			}
			

			if (mAnimViewBg!= null) {
				mAnimViewBg.setVisibility(View.GONE);
			}
			if (mSpeechButton!=null) {
				mSpeechButton.setVisibility(View.VISIBLE);
			}

			// In capture mode with isFrom, LanguageSettingCapture.getSecond() is searched in
			// LanguageSetting.mLanguages; without isFrom, mOtherLang is searched in
			// LanguageSettingCapture.mLanguagesFrom. Outside capture mode both cases search
			// LanguageSetting.mLanguages, using LanguageSetting.getSecond() or mOtherLang.
			if(isInCaptureMode){
			if (isFrom) {
			
				if (mOtherButton!= null) {
					mOtherButton.setEnabled(false);
			
					for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {
			
						if (LanguageSettingCapture.getSecond().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
			
							// Codes match case-insensitively and the first hit wins; the break
							// keeps a later duplicate code from overriding it.
							mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);
			
							AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));
			
							break;
			
						}
					}
				}
			}else {

				if (mOtherButton!= null) {
					mOtherButton.setEnabled(false);

					for (int i = 0; i< LanguageSettingCapture.mLanguagesFrom.length;i++) {

						if (mOtherLang.equalsIgnoreCase(LanguageSettingCapture.mLanguagesFrom[i].code)) {

							mOtherButton.setEnabled(LanguageSettingCapture.mLanguagesFrom[i].speech);

							AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSettingCapture.mLanguagesFrom[i].speech));

							break;

						}

					}
	
				}

			}
			
			}else {

				if (isFrom) {

					if (mOtherButton!= null) {
						mOtherButton.setEnabled(false);

						for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {

							if (LanguageSetting.getSecond().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {

								mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);

								AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));

								break;

							}

						}
					}

				}else {

					if (mOtherButton!= null) {
						mOtherButton.setEnabled(false);

						for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {

							if (mOtherLang.equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {

								mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);

								AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));

								break;

							}

						}
					}

				}

			}
		
		}


		/**
		 * Set on each TestToSpeech call and read by every restore path to choose which code and
		 * table to look up.
		 */
		static boolean isFrom = true;
		static boolean isInCaptureMode = false;
		
		
/**
 * Ends playback and any download from outside. isExit makes the download loop stop and both tasks'
 * onPostExecute return early, so they do not redraw the views RestoreStates has just reset.
 * cancel(false) does not interrupt the worker; the download loop notices through isCancelled().
 */
public static void stop(){
	
	isExit = true;
	if (mDownloadSpeechTask != null) {
		mDownloadSpeechTask.cancel(false);
	}
	try {
		RestoreStates();
	} catch (Exception e1) {
		e1.printStackTrace();
	}
	
	if (mMediaPlayer!=null) {
		try {
			// The player is stopped and released only while it is playing; an
			// IllegalStateException from an already released player is caught below.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.release();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			}

}		
/**
 * Runs when a clip ends: frees the player's native resources and restores the idle views. The next
 * TestToSpeech call creates a new player.
 */
public static MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		AppUtil.LOGE(TAG, "mediaPlayer Stopped");
		mp.release();
		try {
			RestoreStates();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
}; 
		
		/**
		 * Cleared at the start of each TestToSpeech call and set only by stop().
		 */
		static boolean isExit = false;
		/**
		 * Entry point for one spoken text. lang picks the voice; otherLang and the two flags
		 * decide how the other button is re-enabled afterwards; the views are stored in the static
		 * fields for the callbacks. It touches views and starts an AsyncTask, so it is called on
		 * the UI thread.
		 */
		public static void TestToSpeech(final String text, final String lang, final String otherLang, final Context context, View speechButton, View otherSpeech, boolean isFromLanguage, View anim_view,View anim_view_bg,boolean InCaptureMode) {
			isExit  = false;
			isFrom = isFromLanguage;
			isInCaptureMode = InCaptureMode;
			mOtherLang = otherLang;
			// Null or empty text does nothing at all, not even disabling the other button. Text of
			// only spaces passes this check and trims to an empty string, giving a file name equal
			// to the language code.
			if (!TextUtils.isEmpty(text)) {
				mSpeechButton = (ImageButton) speechButton;
				mOtherButton = (ImageButton) otherSpeech;
				// Stays disabled until RestoreStates or an error path re-enables it from the
				// language's speech flag.
				mOtherButton.setEnabled(false);
				mAnimView = (ImageView) anim_view;
				mAnimViewBg = (ImageView) anim_view_bg;
				
				boolean error = false;
				String texttoSpeech = text.trim();
				AppUtil.LOGE(TAG, "texttoSpeech text:" + texttoSpeech);
				String langString = lang;
				// Chinese and English voices come from user preferences. The checks run in order
				// on the current value, so a code containing zh becomes the stored Chinese voice,
				// default zh-CHS, and the second check then tests that value; en-US becomes the
				// stored English voice, default en.
				if (langString.contains("zh")) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					langString = sp.getString(SpeakListView.SpeakKeyCh, "zh-CHS");
				}
				if (langString.contains("en")) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					langString = sp.getString(SpeakListView.SpeakKeyEn, "en");
				}
				AppUtil.LOGE(TAG, "lang " + langString);

				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				}
				// strip characters that are not allowed in file names
				texttoSpeech = texttoSpeech.replace("/", "");
				texttoSpeech = texttoSpeech.replace("\\", "");
				texttoSpeech = texttoSpeech.replace(":", "");
				texttoSpeech = texttoSpeech.replace("*", "");
				texttoSpeech = texttoSpeech.replace("?", "");
				texttoSpeech = texttoSpeech.replace("\"", "");
				texttoSpeech = texttoSpeech.replace("<", "");
				texttoSpeech = texttoSpeech.replace(">", "");
				texttoSpeech = texttoSpeech.replace("|", "");

				String filename = null;

				try {
					// Example: voice en and text Hello: world? give the name enHello world, stored
					// at DIR_DICT + audio/enHello world.
					filename = langString + texttoSpeech;
					// Texts over 200 bytes keep only their first 10 characters plus the current
					// time in milliseconds, so such a text gets a new name on every call, is never
					// found in the cache and is downloaded each time. Android's default charset is
					// UTF-8, so over 200 bytes means at least 50 characters and substring(0, 10)
					// stays in range.
					if (texttoSpeech.getBytes().length > 200) {
						filename = langString + texttoSpeech.substring(0, 10) + System.currentTimeMillis();
					}
					// This player is the one DownloadSpeechTask later resets and reuses; the
					// cached path replaces it with a fresh one. The one before is released.
					if (mMediaPlayer != null) {
						mMediaPlayer.release();
					}
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
					

					// The text is URL-encoded as UTF-8 while the language code is appended as it
					// is; this URL is what either task fetches.
					String targetURL = "http://api.microsofttranslator.com/v2/Http.svc/Speak?"
						+ "&text=" + URLEncoder.encode(texttoSpeech, "utf-8") + "&language=" + langString;

					AppUtil.LOGE(TAG, "media file name = " + filename);
					AppUtil.LOGE(TAG, "targetURL" + targetURL);

					boolean status = true;
					if (status) {

						File dir = new File(DictUtil.DIR_DICT);
						String soundFilename;

						// Paths are joined by plain concatenation, so DIR_DICT must end with a
						// separator; the audio subfolder is created by DownloadSpeechTask.
						soundFilename = DictUtil.DIR_DICT + AUDIO + "/" + filename;

						if (!dir.exists()) {
							// mkdir creates only the last level, so the parent of DIR_DICT must
							// already exist.
							dir.mkdir();
						}

						// play the cached file if present, otherwise download it first
						File f = new File(soundFilename);
						// Existence alone decides; the local file is prepared synchronously on
						// this thread.
						if (f.exists()) {
							mMediaPlayer.release();
							mMediaPlayer = new MediaPlayer();
							mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
							mMediaPlayer.setDataSource(soundFilename);
							mMediaPlayer.prepare();
							mMediaPlayer.start();
							// The speech button is hidden and the play animation shown in its
							// place; RestoreStates reverses both.
							mSpeechButton.setVisibility(View.INVISIBLE);
							mAnimView.setVisibility(View.VISIBLE);
							mAnimView.setImageResource(R.anim.speech_play);
							mAnimView.setBackgroundColor(Color.TRANSPARENT);
							if (mAnimViewBg != null) {
								mAnimViewBg.setVisibility(View.INVISIBLE);
							}
							
							// The cast requires speech_play to be a frame animation
							// (animation-list) drawable.
							mDrawable = (AnimationDrawable) mAnimView.getDrawable();
			
							mDrawable.start();
							AppUtil.LOGI(TAG,"again");
						} else {
							AppUtil.LOGI(TAG,"new audio file failed");
							// Download path: the loading image is animated with speech_download
							// until DownloadSpeechTask's onPostExecute clears it.
							mSpeechButton.setVisibility(View.INVISIBLE);
							mAnimView.setVisibility(View.VISIBLE);
						
							mAnimView.setVisibility(View.VISIBLE);
							
							if (mAnimViewBg != null) {
								mAnimViewBg.setVisibility(View.VISIBLE);
							}
							mAnimView.setImageResource(R.drawable.dict_handinput_sound_loading0);
							
							mAnimView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.speech_download));
							// Kept in a static field so stop() can cancel it.
							mDownloadSpeechTask = new DownloadSpeechTask(context, targetURL, soundFilename);
							mDownloadSpeechTask.execute();
						}

					} else {
						mSpeechButton.setVisibility(View.INVISIBLE);
						mAnimView.setVisibility(View.VISIBLE);
						
					
						if (mAnimViewBg != null) {
							mAnimViewBg.setVisibility(View.VISIBLE);
					}
						mAnimView.setImageResource(R.drawable.dict_handinput_sound_loading0);
						
						mAnimView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.speech_download));
						mPlaySpeechTask = new PlaySpeechTask(context, targetURL);
						mPlaySpeechTask.execute();

					}

				} catch (UnsupportedEncodingException e) {
					error = true;

					e.printStackTrace();
				} catch (ClientProtocolException e) {
					// Caught ahead of IOException, of which it is a subclass; Java requires that
					// order.
					error = true;

					e.printStackTrace();
				} catch (IOException e) {
					error = true;

					e.printStackTrace();
				}
				
				finally
				{
					
					// Only the caught exceptions above set error. The views are hidden, the other
					// button is re-enabled by the same lookup as RestoreStates, and the speech
					// button shown again; mDrawable is not stopped here.
					if (error) {
						Toast.makeText(context, R.string.a_main_speech_err_msg, Toast.LENGTH_SHORT).show();
							
		
						mAnimView.setVisibility(View.GONE);
							
						mAnimViewBg.setVisibility(View.GONE);
						if (isInCaptureMode) {
							if (isFrom) {
								if (mOtherButton!= null) {
									mOtherButton.setEnabled(false);
									for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {
										if (LanguageSettingCapture.getSecond().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
											mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);
											AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));
											break;
										}

									}

								}

							}else {
								if (mOtherButton!= null) {
									mOtherButton.setEnabled(false);

									for (int i = 0; i< LanguageSettingCapture.mLanguagesFrom.length;i++) {

										if (mOtherLang.equalsIgnoreCase(LanguageSettingCapture.mLanguagesFrom[i].code)) {

											mOtherButton.setEnabled(LanguageSettingCapture.mLanguagesFrom[i].speech);

											AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSettingCapture.mLanguagesFrom[i].speech));

											break;

										}

									}
									
								}

							}

						}else {

							if (isFrom) {

								if (mOtherButton!= null) {
									mOtherButton.setEnabled(false);
									for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {
										if (LanguageSetting.getSecond().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
											mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);
											AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));
											break;
										}

									}

								}

							}else {
								if (mOtherButton!= null) {
									mOtherButton.setEnabled(false);
									for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {
										if (mOtherLang.equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
											mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);

											AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));

											break;

										}

									}
									
								}

							}

						}

		
											mSpeechButton.setVisibility(View.VISIBLE);

							}
				}
				
				
}
		}
		
		/**
		 * Most recently started tasks; stop() cancels only mDownloadSpeechTask.
		 */
		static PlaySpeechTask mPlaySpeechTask ;
		static DownloadSpeechTask mDownloadSpeechTask;
		/**
		 * Streams the audio straight from the URL through the shared player without saving it.
		 * prepare() blocks until enough data arrives, which is why it runs in doInBackground
		 * rather than on the UI thread.
		 */
		static class PlaySpeechTask extends AsyncTask<String, Integer, String> {

			Context mContext;
			String mUrl;
			
			boolean isError = false;
			public PlaySpeechTask(Context c, String u) {
				mContext = c;
				mUrl = u;
			}

			@Override
			protected String doInBackground(String... params) {

				try {
					
					// reset() returns the shared player to its idle state so a new data source can
					// be set.
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(mContext, Uri.parse(mUrl));
					if (!TextUtils.isEmpty(Uri.parse(mUrl).toString())) {
						AppUtil.LOGE(TAG, "palySoundFIle=" + Uri.parse(mUrl).toString());
					}
					mMediaPlayer.setLooping(false);
					mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
							
						@Override
						public void onBufferingUpdate(MediaPlayer mp, int percent) {
							AppUtil.LOGE(TAG, "onBufferingUpdate");
							// Called while the stream buffers; once stop() has set isExit, the
							// player is stopped and released from here.
							if (isExit) {
								mMediaPlayer.stop();
								mMediaPlayer.release();
							}
						}
					});

						mMediaPlayer.prepare();
						
						mMediaPlayer.start(); // Player 开始播放
				} catch (Exception e) {
					// Failures are only recorded on the worker thread; onPostExecute shows the
					// toast and restores the views on the UI thread.
					isError = true;

					e.printStackTrace();
				} 
				
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// After stop() the views were already restored there, so nothing is drawn.
				if (isExit) return;
				if (isError) {
					Toast.makeText(mContext, R.string.a_main_speech_err_msg, Toast.LENGTH_SHORT).show();
					
					if (mDrawable != null) {
						mDrawable.stop();
					}
					
					mAnimView.clearAnimation();
					mAnimView.setVisibility(View.GONE);
					mAnimViewBg.setVisibility(View.GONE);
					if (isInCaptureMode) {
						if (isFrom) {
							if (mOtherButton!= null) {
								mOtherButton.setEnabled(false);
								for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {
									if (LanguageSettingCapture.getSecond().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
										mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);
										AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));
										break;
									}

								}

							}

						}else {
							if (mOtherButton!= null) {
								mOtherButton.setEnabled(false);

								for (int i = 0; i< LanguageSettingCapture.mLanguagesFrom.length;i++) {

									if (mOtherLang.equalsIgnoreCase(LanguageSettingCapture.mLanguagesFrom[i].code)) {

										mOtherButton.setEnabled(LanguageSettingCapture.mLanguagesFrom[i].speech);

										AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSettingCapture.mLanguagesFrom[i].speech));

										break;

									}

								}
								
							}

						}

					}else {

						if (isFrom) {

							if (mOtherButton!= null) {
								mOtherButton.setEnabled(false);
								for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {
									if (LanguageSetting.getSecond().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
										mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);
										AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));
										break;
									}

								}

							}

						}else {
							if (mOtherButton!= null) {
								mOtherButton.setEnabled(false);
								for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {
									if (mOtherLang.equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
										mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);

										AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));

										break;

									}

								}
								
							}

						}

					}

	
										mSpeechButton.setVisibility(View.VISIBLE);
					
					isError = false;
				} else {
					// Success: the loading animation gives way to the frame animation; the speech
					// button stays hidden until the completion listener calls RestoreStates.
					try {
						
						mAnimView.clearAnimation();
						mSpeechButton.setVisibility(View.INVISIBLE);
						mAnimView.setVisibility(View.VISIBLE);
						
						mAnimView.setImageResource(R.anim.speech_play);
						mDrawable = (AnimationDrawable) mAnimView.getDrawable();
		
						mDrawable.start();
						
					} catch (Exception e) {
						mAnimView.setVisibility(View.GONE);
						
						mAnimViewBg.setVisibility(View.GONE);
						// This fallback uses the LanguageSetting.getSecond() lookup whatever the
						// mode flags are.
						if (mOtherButton!= null) {
							mOtherButton.setEnabled(false);
							for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {
								if (LanguageSetting.getSecond().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
									mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);
									AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));
									break;
								}

							}

						}
						mSpeechButton.setVisibility(View.VISIBLE);
					}
					
					super.onPostExecute(result);

				}

			}
		}

		/**
		 * Downloads the audio to mFilename in the background, then plays that file through the
		 * shared player on the UI thread.
		 */
		private static class DownloadSpeechTask extends AsyncTask<String, Integer, String> {
			Context mContext;
			String mUrl;
			String mFilename;
			boolean isError = false;

			public DownloadSpeechTask(Context c, String u, String f) {
				mContext = c;
				mUrl = u;
				mFilename = f;
			}

			@Override
			protected String doInBackground(String... params) {
				
				BufferedInputStream in;
				try {
					in = new BufferedInputStream(BingAPI.getTTStream(mUrl));

					// Creates the audio subfolder the file lives in; mkdir makes one level, so
					// DIR_DICT must exist, as TestToSpeech ensures.
					File dir = new File(DictUtil.DIR_DICT + AUDIO);
					if (!dir.exists()) {
						boolean ret = dir.mkdir();
						AppUtil.LOGE(TAG, "dir.mkdir() is " + ret);
						dir.mkdir();
					}else{
						AppUtil.LOGE(TAG, "dir.mkdir() exist");
					}

					// Append mode; TestToSpeech starts this task only when the file is absent, so
					// writing begins on an empty file.
					FileOutputStream fos = new FileOutputStream(mFilename, true);
					BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);

					// Copies in 1024-byte chunks, the same size as the output buffer.
					byte[] data = new byte[1024];

					int count = 0;
					// Ends at end of stream, where read returns -1, or as soon as stop() sets
					// isExit or cancels the task. A file cut short this way is deleted, as
					// TestToSpeech plays any existing file without checking its length.
					while ((count = in.read(data, 0, 1024)) > 0 && !isExit && !isCancelled()) {
						bout.write(data, 0, count);
					}

					// bout.flush() must come before fos.close() so the last buffered chunk reaches
					// the file; the later bout.close() has nothing left to write.
					fos.flush();
					bout.flush();
					fos.close();
					bout.close();
					in.close();
					// count is -1 after a complete read; when the loop stopped for isExit or
					// cancellation it still holds the positive size of a chunk that was read but
					// never written.
					if (count > 0) {
						new File(mFilename).delete();
					}

				} catch (IOException e) {
					// A failed download removes its partial file so the next call downloads again
					// instead of playing it.
					isError = true;
					new File(mFilename).delete();
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// Returning inside the try skips everything after it, including
					// super.onPostExecute.
					if (isExit) return;
					// The toast is shown but playback is still attempted; the file was deleted, so
					// a failure in the steps below sends control to the catch, which restores the
					// views.
					if (isError) {
						Toast.makeText(mContext, R.string.a_main_speech_err_msg, Toast.LENGTH_SHORT).show();
					}
					mAnimView.clearAnimation();
					mAnimView.setBackgroundColor(Color.TRANSPARENT);
					
					
					if (mAnimViewBg != null) {
						mAnimViewBg.setVisibility(View.INVISIBLE);
					}
					

					mAnimView.setImageResource(R.anim.speech_play);
					
					mAnimView.setVisibility(View.VISIBLE);
				
					mDrawable = (AnimationDrawable) mAnimView.getDrawable();
	
					mDrawable.start();
					// Reuses the player TestToSpeech created for this call; reset() lets it take a
					// new data source, and prepare() runs synchronously here on the UI thread.
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(mFilename);

					mMediaPlayer.prepare();
					mMediaPlayer.start();
					
				} catch (Exception e) {
					// Any exception from the drawable cast or the player lands here and performs
					// the same restore as the other error paths, without stopping mDrawable.
					mAnimView.setVisibility(View.GONE);
					
					mAnimViewBg.setVisibility(View.GONE);
					if (isInCaptureMode) {
						if (isFrom) {
							if (mOtherButton!= null) {
								mOtherButton.setEnabled(false);
								for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {
									if (LanguageSettingCapture.getSecond().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
										mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);
										AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));
										break;
									}

								}

							}

						}else {
							if (mOtherButton!= null) {
								mOtherButton.setEnabled(false);

								for (int i = 0; i< LanguageSettingCapture.mLanguagesFrom.length;i++) {

									if (mOtherLang.equalsIgnoreCase(LanguageSettingCapture.mLanguagesFrom[i].code)) {

										mOtherButton.setEnabled(LanguageSettingCapture.mLanguagesFrom[i].speech);

										AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSettingCapture.mLanguagesFrom[i].speech));

										break;

									}

								}
								
							}

						}

					}else {

						if (isFrom) {

							if (mOtherButton!= null) {
								mOtherButton.setEnabled(false);
								for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {
									if (LanguageSetting.getSecond().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
										mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);
										AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));
										break;
									}

								}

							}

						}else {
							if (mOtherButton!= null) {
								mOtherButton.setEnabled(false);
								for (int i = 0; i< LanguageSetting.mLanguages.length;i++) {
									if (mOtherLang.equalsIgnoreCase(LanguageSetting.mLanguages[i].code)) {
										mOtherButton.setEnabled(LanguageSetting.mLanguages[i].speech);

										AppUtil.LOGE(TAG, "Language enable = "+ Boolean.toString(LanguageSetting.mLanguages[i].speech));

										break;

									}

								}
							}

						}

						

					}

		
					mSpeechButton.setVisibility(View.VISIBLE);

				
					
				}
				super.onPostExecute(result);
			}

		}

		/**
		 * Configured with a 10000 ms (10 s) limit both for connecting and for each socket read.
		 */
		private static HttpClient client = null;
		static {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);

			client = new DefaultHttpClient(params);
		}


}
