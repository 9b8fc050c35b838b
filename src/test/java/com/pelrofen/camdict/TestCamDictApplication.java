/*
 * Prepares the test JVM for the application: each class load copies the two native libraries from
 * target/native into temp files, and onCreate points AppUtil at them before the inherited onCreate
 * runs. If the JVM has no default crash handler, onCreate also installs one that prints each crash
 * to standard error.
 */
package com.pelrofen.camdict;

import com.pelrofen.util.AppUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Robolectric uses this in place of CamDictApplication (its Test* naming rule). It does the
 * installer's part: the native libraries built under target/native. Each Robolectric sandbox has
 * its own class loader and the JVM loads a library into one class loader only, so each sandbox
 * (each class load of this class) gets its own copy.
 */
public class TestCamDictApplication extends CamDictApplication {
	private static final String BCR = copy("libscr-bcr_camdict.so");
	private static final String PINYIN = copy("libISPinYin.so");

	private static String copy(String name) {
		try {
			// createTempFile already makes an empty file, which is why the copy needs
			// REPLACE_EXISTING; without it Files.copy would throw FileAlreadyExistsException. The
			// library name is used as the suffix, so the path still ends in .so.
			File out = File.createTempFile("camdict", name);
			out.deleteOnExit();
			Files.copy(new File("target/native", name).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return out.getAbsolutePath();
		} catch (IOException e) {
			// Thrown from a static initialiser, so an I/O failure makes loading this class fail.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onCreate() {
		// The paths are set before super.onCreate, so they are in place for all of the
		// application's own start.
		AppUtil.LIB_BCRENGINE = BCR;
		AppUtil.LIB_IS_PINYIN = PINYIN;
		// Android's runtime installs the process's crash handler before the application starts
		// (CustomExceptionHandler hands each crash on to it); the JVM has none.
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					System.err.print("Exception in thread \"" + t.getName() + "\" ");
					e.printStackTrace();
				}
			});
		}
		super.onCreate();
	}
}
