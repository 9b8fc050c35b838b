/*
 * Handles the recognition-finished message on its looper. The message id is 9, the same value
 * FTProviderService uses. The handler logs the recognition time and starts a TranslateThread with
 * the recognized text, and it ignores other ids.
 */
package com.pelrofen.camdict;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.bcr.OCRDICT_RECOG_INFO;

class RecognizeHandler extends Handler {
	private static final String TAG = "FTSample/FTProviderService";
	private static final int RECOGNIZE_MUTI_LINE_FINISH = 9;

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {

		case RECOGNIZE_MUTI_LINE_FINISH:
			// The difference from startRecognizeThreadTime measures the time from thread start to
			// this message.
			FTProviderService.endRecognizeThreadTime = System.currentTimeMillis();
			Log.i(TAG, "RecognizeThread cost time:"+(FTProviderService.endRecognizeThreadTime - FTProviderService.startRecognizeThreadTime));
			OCRDICT_RECOG_INFO info = (OCRDICT_RECOG_INFO) msg.obj;
			String text = info.text;
			Log.i(TAG, "result_muti-->" + text);
			// translate
			new TranslateThread(this, text).start();
			break;
		default:
			break;
		}

	}

}
