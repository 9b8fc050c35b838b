/*
 * Receives an image file pushed over a file-transfer service and saves it in a folder on external
 * storage. It then runs text recognition on the image and passes the result on for translation.
 * onStartCommand prepares the folder and binds FTSampleProviderImpl. Once that service connects,
 * it registers a FileAction: onTransferRequested accepts the file, and onTransferComplete saves
 * the path in default shared preferences and starts doRecognizeJob. Recognition ends with a
 * message to a static RecognizeHandler, and classes share state through the static mFTService,
 * mCtxt and timing fields.
 */
package com.pelrofen.camdict;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.bcr.OCRDICT_RECOG_INFO;
import com.pelrofen.util.FTSampleProviderImpl;

import java.io.File;

public class FTProviderService extends Service {

	private static final String TAG = "FTSample/FTProviderService";

	public FTProviderService() {

	}

	/**
	 * Set true in onCreate and onStartCommand and false in onDestroy, so other classes can read it
	 * as a running flag.
	 */
	public static boolean isUp = false;

	/**
	 * Stays null until onServiceConnected runs and becomes null again after a disconnect;
	 * TranslateThread sends its reply through it.
	 */
	static FTSampleProviderImpl mFTService;
	static Context mCtxt;
	private String mDirPath;
	private String mFilePath;
	public final static String IMAGE_PATH_KEY = "image_path_key";
	
	/**
	 * Set by the recognition thread and read by RecognizeHandler, which subtracts it to log the
	 * recognition time.
	 */
	static long startRecognizeThreadTime = 0;
	static long endRecognizeThreadTime = 0;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		isUp = true;

		mCtxt = getApplicationContext();
		// create a directory for store the image received
		String state = Environment.getExternalStorageState();
		// Without mounted storage mDirPath is not set here, so on a first start it stays null.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(mCtxt, " No SDCARD Present", Toast.LENGTH_SHORT)
					.show();
		} else {
			mDirPath = Environment.getExternalStorageDirectory()
					+ File.separator + "CamDict_Gear_Image";
			File file = new File(mDirPath);
			// mkdirs returns true only when it creates the folder, so the toast shows only on the
			// first run.
			if (file.mkdirs()) {
				Toast.makeText(mCtxt, " Stored in " + mDirPath,
						Toast.LENGTH_LONG).show();
			}

		}

		// bind the FT service, register the connection listener
		mCtxt.bindService(new Intent(getApplicationContext(),
				FTSampleProviderImpl.class), mFTConnection, Context.BIND_AUTO_CREATE);
		// While still unbound, the request is handled 1000 ms later to give bindService time to
		// connect; the Handler posts to the looper of the thread calling onStartCommand.
		if (mFTService == null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (intent != null && intent.getAction() != null
							&& intent.getAction().equalsIgnoreCase("incomingFT")) {
						// The transfer id comes from the "tx" extra, or -1 when it is absent.
						getFileAction().onTransferRequested(
								intent.getIntExtra("tx", -1),
								intent.getStringExtra("fileName"));
					}
				}
			}, 1000);
		} else {
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equalsIgnoreCase("incomingFT")) {
				getFileAction().onTransferRequested(
						intent.getIntExtra("tx", -1),
						intent.getStringExtra("fileName"));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public ComponentName startService(Intent service) {
		return super.startService(service);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isUp = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isUp = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private ServiceConnection mFTConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "FT service connection lost");
			mFTService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "FT service connected");
			mFTService = ((FTSampleProviderImpl.LocalBinder) service).getService();
			Log.d(TAG, "mFTService:"+mFTService);
			// A new FileAction is registered on each connect, and each one keeps its own timing
			// fields.
			mFTService.registerFileAction(getFileAction());
		}
	};

	public int mTransId;
	private static final String DEST_PATH = "/storage/emulated/legacy/temp.jpg";

	/**
	 * Each call returns a new instance, while mFilePath and mTransId are written on the service
	 * and shared by all instances.
	 */
	private FTSampleProviderImpl.FileAction getFileAction() {
		return new FTSampleProviderImpl.FileAction() {
			
			long startReceiveTime = 0;
			long endReceiveTime = 0;

			@Override
			public void onTransferRequested(int id, String file) {
				startReceiveTime = System.currentTimeMillis();
				mFilePath = file;
				mTransId = id;

				// An empty or null name falls back to the fixed DEST_PATH.
				String destPath = DEST_PATH;
				if (!TextUtils.isEmpty(mFilePath)) {

					// Keeps only the last path segment. For example "/x/y/pic.jpg" and "pic.jpg"
					// become mDirPath + "/pic.jpg".
					destPath = mDirPath + "/";
					int index = mFilePath.lastIndexOf('/');
					// A name ending in '/' adds nothing, so destPath is left as the folder path
					// with a trailing slash.
					if (index < mFilePath.length() - 1)
						destPath += mFilePath.substring(index + 1);
				}

				File destFile = new File(destPath);
				if (destFile.exists())
					destFile.delete();

				// Clearing the directory leaves the newly received image as its only file. With no
				// storage mounted there is no directory to clear.
				File [] files = mDirPath == null ? null : new File(mDirPath).listFiles();
				if (files != null)
				for(File f : files){
					f.delete();
				}

				try {
					// If accepting throws, a toast is shown and the transfer is not retried.
					mFTService.receiveFile(mTransId, destPath, true);
					Log.i(TAG, "sending accepted");
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mCtxt, "IllegalArgumentException",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onTransferComplete(final String path) {
				endReceiveTime = System.currentTimeMillis();
				// startReceiveTime is read from this same FileAction instance.
				Log.i(TAG, "file transfer cost time:"+(endReceiveTime - startReceiveTime));
				Log.i(TAG, "path-->" + path);

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(mCtxt);
				// commit writes synchronously; the key keeps only the most recent received path.
				sp.edit().putString(IMAGE_PATH_KEY,
						path).commit();

				// Recognition runs on a new thread, so this callback returns at once.
				doRecognizeJob(FTProviderService.this.getApplication(), path);

			}

			@Override
			public void onError(String errMsg, int error) {
				Toast.makeText(mCtxt, "Transfer cancelled " + errMsg,
						Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onProgress(long progress) {

			}
		};

	}
	
	private static final int RECOGNIZE_MUTI_LINE_FINISH = 9;
	/**
	 * The static Handler is created during class initialisation and binds to the looper of the
	 * thread that first loads the class.
	 */
	private static Handler mHandler = new RecognizeHandler();

	public static void doRecognizeJob(final Application application, final String path){
		new Thread() {

			@Override
			public void run() {
				startRecognizeThreadTime = System.currentTimeMillis();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// decodeFile returns null when the file cannot be decoded as an image.
				Bitmap bmp = BitmapFactory.decodeFile(path, opts);
				if (bmp == null) {
					// A file that is no image gets the reply for nothing read.
					Message.obtain(mHandler, RECOGNIZE_MUTI_LINE_FINISH, new OCRDICT_RECOG_INFO()).sendToTarget();
					return;
				}

				Log.i(TAG, "width-->" + bmp.getWidth() + " height-->"
						+ bmp.getHeight());
				CamDictApplication app = (CamDictApplication) application;
				RecognizeThread regThread = app.getRegThread();
				// Recognition starts at the image centre, for example (640, 360) for a 1280x720
				// image. The passed message targets mHandler with what 9.
				regThread.recognize(path, bmp.getWidth() / 2,
						bmp.getHeight() / 2, 0,
						Message.obtain(mHandler, RECOGNIZE_MUTI_LINE_FINISH));
			}
		}.start();
	}

}
