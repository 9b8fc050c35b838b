/*
 * Gates error logging behind a constant flag; with LOGE false, LogE writes nothing.
 */
package com.pelrofen.isad;

import android.util.Log;

public class AdUtils {

	private final static boolean LOGE = false;
	
	public static void LogE(String tag, String log){
		if(LOGE)
			Log.e(tag, log);
	}
}
