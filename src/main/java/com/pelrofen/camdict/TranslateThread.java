/*
 * Translates recognized text off the handler's thread and sends both texts back over the
 * file-transfer service as one tagged string. The source language comes from the "FROM"
 * preference, which defaults to empty, and the target from "TO", which defaults to "zh-CN".
 */
package com.pelrofen.camdict;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

class TranslateThread extends Thread {
	private static final String TAG = "FTSample/FTProviderService";

	final RecognizeHandler handler;
	private final String resultMuti;

	TranslateThread(RecognizeHandler handler, String result) {
		this.handler = handler;
		this.resultMuti = result;
	}

	@Override
	public void run() {

		try {

			// With null text nothing is translated, and string concatenation writes the literal
			// "null" inside both tags.
			if (resultMuti != null) {
				long translateTimeStart = System.currentTimeMillis();
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(FTProviderService.mCtxt);
				String from = sp.getString("FROM", "");
				String to = sp.getString("TO", "zh-CN");
				String result = TranslateInterface.translate(FTProviderService.mCtxt,
						1, resultMuti, from, to);
				long translateTimeEnd = System.currentTimeMillis();
				Log.i(TAG, "translate cost time:" + (translateTimeEnd - translateTimeStart));

				// For example, "cat" translated to "猫" gives
				// "<recognize_result>cat</recognize_result><translate_result>猫</translate_result>".
				final String toServer = "<recognize_result>" + resultMuti
						+ "</recognize_result>"
						+ "<translate_result>" + result
						+ "</translate_result>";
				// getBytes uses the platform default charset, which is UTF-8 on Android.
				FTProviderService.mFTService.sendMessage(toServer.getBytes());
			} else {
				final String toServer = "<recognize_result>" + null
						+ "</recognize_result>"
						+ "<translate_result>" + null
						+ "</translate_result>";
				FTProviderService.mFTService.sendMessage(toServer.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
