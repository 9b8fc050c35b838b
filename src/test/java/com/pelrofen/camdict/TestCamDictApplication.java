package com.pelrofen.camdict;

import com.pelrofen.util.AppUtil;

import java.io.File;

/**
 * Robolectric uses this in place of CamDictApplication (its Test* naming rule). It does the
 * installer's part: the native libraries live under target/native here.
 */
public class TestCamDictApplication extends CamDictApplication {
	@Override
	public void onCreate() {
		AppUtil.LIB_BCRENGINE = new File("target/native/libscr-bcr_camdict.so").getAbsolutePath();
		AppUtil.LIB_IS_PINYIN = new File("target/native/libISPinYin.so").getAbsolutePath();
		super.onCreate();
	}
}
