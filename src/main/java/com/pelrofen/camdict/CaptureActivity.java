/*
 * Runs the camera screen that reads words from the live preview, recognizes them, translates them
 * and shows the results in a popup, a three-row note bar and a frozen-frame view. Each preview
 * frame reaches PreviewCallback, which moves the State machine according to mAutoRecog: frames are
 * either saved into the engine or compared for sharpness during autofocus, then given to
 * mRegThread with a RECOG_FINISH or RECOG_S_FINISH message of mHandler, whose handler reads the
 * result from msg.obj. MainHandler runs on the main thread: it fills the text views, starts
 * mTranslateTask or mAniTranslateTask and shifts the note bar. The pause toggle freezes the latest
 * frame (pausePic) into mAniView, where slip and tap gestures ask for recognition of a region or a
 * point. onPause closes the camera and onResume starts the preview again, with first-time or later
 * setup once a surface holder has been reported.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.bcr.BCREngine;
import com.android.bcr.OCRDICT_RECOG_INFO;
import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.log.UserBehaviorLogger;
import com.pelrofen.util.AppUtil;
import com.pelrofen.util.BingAPI;
import com.pelrofen.util.ColorConvert;
import com.pelrofen.view.AnimationView;
import com.pelrofen.view.ShutterButton;
import com.pelrofen.view.TouchListener;
import com.pelrofen.view.VerticalSeekBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CaptureActivity extends Activity implements View.OnClickListener,
		ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, TouchListener {
	private static String TAG = "CaptureActivity";
	/**
	 * Preference key under which onPause stores mAutoRecog; initSensor reads it back with
	 * HAND_RECOG as the default.
	 */
	private static final String KEY_AUTO_REG = "key to auto or hand or capture";
	/**
	 * Bundle key that carries mFirstTimeShowTips across recreation, so a recreated activity does
	 * not schedule the first tip again.
	 */
	private static final String KEY_IS_FIRST_SHOW_TIPS = "key_is_first_show_tips";
	/**
	 * Preference flags for the one-time mode tips; SHOW_TIPS sets each one to false when it shows
	 * that mode's tip.
	 */
	private static final String TIP_KEY_AUTO = "camdict.key.tip.auto";
	private static final String TIP_KEY_HAND = "camdict.key.tip.hand";
	private static final String TIP_KEY_SNAP = "camdict.key.tip.snap";
	/**
	 * Seek bar stops for the three modes: Seek_Min for auto, Seek_Middle for hand, Seek_Max for
	 * snap. The bar's range is 0..100, and onProgressChanged clamps progress into 6..94.
	 */
	private final int Seek_Max = 94;
	private final int Seek_Middle = 50;
	private final int Seek_Min = 6;
	/**
	 * Display density; onCreate overwrites the 1.5 default with the real value from the display
	 * metrics.
	 */
	public static float DENISTY = 1.5f;
	private ButtonDIY mChooseFromLang;
	private ButtonDIY mChooseToLang;
	private RelativeLayout mMidLayout;
	private SurfaceView mSurfaceView;
	private VerticalSeekBar mSeekBar;
	private EditText mTextInput;
	private TextView mTextOutput;
	private ImageButton mAddBtn;
	private ImageButton mShareBtn;
	private ImageButton mMoreBtn;
	private ImageButton mHistoryBtn;
	private RelativeLayout mNoteBarLayout;
	private ImageButton mNotehide;
	private ImageButton mNoteappear;

	private ImageButton mNoteMore1;
	private ImageButton mNoteMore2;
	private ImageButton mNoteMore3;
	/**
	 * Whether the note bar is up; set by the note animations, cleared by dismissRegView, and read
	 * in onResume to show the bar again.
	 */
	private boolean mNoteVisible = false;
	/**
	 * Becomes true on the first NOTE_REFRESH, which slides the note bar up once without a tap.
	 */
	private boolean firstNote = false;
	private TextView noteFromFirst;
	private TextView noteFromSecond;
	private TextView noteFromThird;
	private TextView noteToFirst;
	private TextView noteToSecond;
	private TextView noteToThird;
	private Animation upwardFrame;
	private Animation downwardFrame;
	/**
	 * True once startPreview found a torch flash mode; the pause toggle hides and restores
	 * mTorchButton only when it is set.
	 */
	private boolean isTorchVisible = false;
	private ImageButton mSwapLang;
	private ImageButton mBackToMain;
	public ToggleChangeListener mToggleChangeListener;
	private Animation mSnapUpwardFrame;
	private Animation mSnapDownwardFrame;
	public LinearLayout mCapture_transbox;
	private LinearLayout mShutterLayout;

	private ImageButton mAutoImageBtn;
	private ImageButton mHandImageBtn;
	private ImageButton mSnapImageBtn;
	CheckedTextView mAutoBtn;
	CheckedTextView mHandBtn;

	private ToggleButton mPauseBtn;
	/**
	 * True while auto-mode frames must be ignored: set by the pause toggle and held while the
	 * shutter is pressed, with mOldPP keeping the value from before the press.
	 */
	private boolean mPausePressed = false;

	/**
	 * When true, the next preview frame is treated as the first: it sizes the frame buffers, shows
	 * the mode controls and registers the sensor. onPause and the onCreate start thread set it
	 * again, so the first frame after a reopen repeats this.
	 */
	private boolean mPreviewCallbackCheck = true;

	private LinearLayout mPauseLayout;

	private ToggleButton mTorchButton;
	private ToggleButton mTipButton;
	ShutterButton mShutterButton;
	// popwindow
	PopupWindow mPopResultWindow;
	PopupWindow mPopListWindow;
	private LinearLayout mPopLinearLayout;
	private RelativeLayout mPopSpeechRelativeLayout;
	private RelativeLayout mPopSpeechOutRelativeLayout;
	private TextView mTextInputView;
	private TextView mTextOutputView;

	private ImageView mLineImageView;
	private ImageView mPopSpeechAnimFrom;
	private ImageView mPopSpeechAnimTo;
	private ImageView mPopSpeechAnimBgFrom;
	private ImageView mPopSpeechAnimBgTo;
	private ImageButton mPopSpeechIn;
	private ImageButton mPopSpeechOut;

	// transition
	private ImageView mSnapViewUp;
	private ImageView mSnapViewDown;
	// touch
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.pelrofen.camdict.DcitHistroyProvider/camdict");
	public static final Uri CONTENT_URI_HISTORY = Uri
			.parse("content://com.pelrofen.camdict.DictQueryHistoryProvider/camdict_history");
	private static final String DATABASE_TABLE = "camdict";
	private static final String DATABASE_TABLE_HISTORY = "camdict_history";

	private static final String AUTHORITY = "com.pelrofen.camdict.DcitHistroyProvider";
	private static final String AUTHORITY_HISTORY = "com.pelrofen.camdict.DictQueryHistoryProvider";

	/**
	 * Fixed view ids for the two speech buttons built in code, so the popup's RelativeLayout rules
	 * can place the text views RIGHT_OF them.
	 */
	private static final int SPEECH_IN_ID = 1001;
	private static final int SPEECH_OUT_ID = 1002;

	boolean mOnTorch = false;

	/**
	 * Set to auto in setCameraParameters; doFocus and doSnap skip the autofocus path only when it
	 * equals FOCUS_MODE_INFINITY.
	 */
	private String mFocusMode;
	private static String FOCUS_MODE_INFINITY = "infinity";
	SensorEventListener mAcceleratelistener;
	/**
	 * Created in initializeFocusTone and released in onPause; null after a failed creation, so
	 * every use checks it first.
	 */
	private ToneGenerator mFocusToneGenerator;

	/**
	 * Mirrors window focus; SHOW_TIPS shows a tip only while the window has focus.
	 */
	private boolean isRunning;

	/**
	 * Preview frame size chosen in setCameraParameters; recognition, the sharpness comparison and
	 * the frozen bitmap all read frames with these dimensions.
	 */
	int mPreviewWidth;
	int mPreviewHeight;

	/**
	 * True while the frozen frame is shown in mAniView; preview restarts, note updates and
	 * translations take the frozen-view path while it is set. It is static, so it outlives this
	 * instance.
	 */
	public static boolean mInAniview = false;
	private AnimationView mAniView;

	private SensorManager mSensorManager;
	/**
	 * Null whenever the camera is released; ensureCameraDevice opens it again on demand.
	 */
	Camera mCameraDevice;
	/**
	 * Set in surfaceChanged and cleared in surfaceDestroyed; onResume runs first-time or
	 * second-time setup only while it is non-null.
	 */
	private SurfaceHolder mSurfaceHolder;

	/**
	 * mTranslateTask fills the live popup and text views; mAniTranslateTask fills the bars of the
	 * frozen view.
	 */
	TranslateTask mTranslateTask;
	TranslateTask mAniTranslateTask;

	/**
	 * mPreviewing is true from a successful startPreview until stopPreview, closeCamera or onSnap;
	 * mPausing is true while paused or frozen, and most camera and popup paths return early while
	 * it is set.
	 */
	private boolean mPreviewing;
	private boolean mPausing;
	
	/**
	 * Set by the onCreate start thread when startPreview throws; onResume then does not try the
	 * preview again.
	 */
	protected boolean mStartPreviewFail = false;
	/**
	 * Becomes true on the first frame that carries data; touch handling, sensor registration and
	 * showRegView act only after that.
	 */
	boolean mSupportPreview;
	
	private ImageView mCrossBarHand;
	private ImageView mCrossBarAuto;
	/**
	 * mostClear holds the sharpest luma plane seen while focusing (width * height bytes); pausePic
	 * holds a full copy of the latest frame for the frozen view and for slip and tap recognition.
	 */
	private byte[] mostClear;
	private byte[] pausePic;
	/**
	 * Current mode, one of AUTO_RECOG, HAND_RECOG or SNAP_RECOG; static, so every instance shares
	 * it.
	 */
	public static int mAutoRecog;
	public static final int AUTO_RECOG = 1;
	public static final int HAND_RECOG = 2;
	public static final int SNAP_RECOG = 3;
	public static final int NOTE_REFRESH = 8;
	private LinearLayout mSwitchBar;
	/**
	 * Read from the silence preference in initSensor and onResume; when set, a new result plays no
	 * tone.
	 */
	boolean mSilenceMode;
	/**
	 * Last recognized or typed word; add and share refuse to act while it is empty.
	 */
	String mTextTyped;
	/**
	 * Message codes handled by the switch in MainHandler.
	 */
	private static final int SNAP_UP = 9;
	private static final int SNAP_DOWN = 10;
	private static final int CLEAR_SCREEN_DELAY = 4;
	private static final int FIRST_TIME_INIT = 2;

	private static final int RESTART_PREVIEW = 3;
	private static final int TRIM_ENHANCE_IMG = 100;
	private static final int NO_MARKET = 100;
	private static final int FOCUS_BEEP_VOLUME = 100;
	/**
	 * mStatus values: IDLE lets autoFocus proceed, while SNAPSHOT_IN_PROGRESS blocks a second
	 * onSnap until startPreview resets mStatus to IDLE.
	 */
	private static final int IDLE = 1;
	/**
	 * Keep-screen-on window after each interaction: 2 * 60 * 1000 = 120000 ms, two minutes.
	 */
	private static final int SCREEN_DELAY = 2 * 60 * 1000;
	private static final int RECOG_FINISH = 6;
	private static final int RECOG_S_FINISH = 7;
	/**
	 * mFocusState values: FOCUSING while autofocus runs, FOCUSING_SNAP_ON_FINISH when a snap waits
	 * for it, then FOCUS_SUCCESS or FOCUS_FAIL; clearFocusState goes back to FOCUS_NOT_STARTED.
	 */
	private static final int FOCUSING = 1;
	private static final int SNAPSHOT_IN_PROGRESS = 2;
	private static final int FOCUS_NOT_STARTED = 0;
	private static final int FOCUSING_SNAP_ON_FINISH = 2;
	private static final int FOCUS_SUCCESS = 3;
	private static final int FOCUS_FAIL = 4;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIAG_ACTIVATE = 101;
	private static final int DIAG_SHOW_ACTIVATE_SUCESS = 102;
	private static final int DIAG_FILE_NOT_FOUND = 104;
	private static final int DIAG_ACTIVATE_SOUND = 105;
	private static final int DIAG_NO_DICT_Available = 106;
	private static final int SHOW_TIPS = 1213;
	private static final int SHOW_TIPS_TOGGLE = 1214;

	/**
	 * Parameters read in setCameraParameters and reused by onSnap, which adds rotation and flash
	 * before taking the picture.
	 */
	private Camera.Parameters mParameters;
	/**
	 * Rounded device orientation from the orientation listener, after 90 is added; onSnap writes
	 * it into the picture rotation.
	 */
	private int mLastOrientation = 0;

	/**
	 * Path of the last image written by storeImage; deleteOldFile removes it when request 100 does
	 * not return OK.
	 */
	private String mPhotoPath;
	/**
	 * Storage state from checkStorage: 100 with at least 5 MB free, 0 when less, -1 when storage
	 * is missing, -2 while it is being checked. onSnap needs at least 1, and canTakePicture needs
	 * it positive unless mState is FOCUSING.
	 */
	private int mPicturesRemaining = 100;
	/**
	 * Guards unregisterReceiver in onPause, so it runs only after installIntentFilter registered
	 * mReceiver.
	 */
	private boolean mDidRegister = false;

	/**
	 * Bitmap of the frozen frame shown in mAniView; recycled when the pause toggle is cleared.
	 */
	private Bitmap image_fake;
	/**
	 * mPausePressed as it was before the shutter press, restored on release or after the JPEG is
	 * handled.
	 */
	boolean mOldPP;

	boolean mFirstTimeShowTips = true;
	/**
	 * Last accelerometer reading, replaced on each sensor event.
	 */
	float lastX = Float.MAX_VALUE, lastY, lastZ;

	RecognizeThread mRegThread;

	private boolean mFirstTimeInitialized;

	/**
	 * Created with the activity on the main thread, so every message handled here runs on the UI
	 * thread even when sent from the camera, recognition or timer threads.
	 */
	private final Handler mHandler = new MainHandler();
	private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
	private final PreviewCallback mPreviewFrame = new PreviewCallback();
	private Camera.PictureCallback mJpegPictureCallback = new JpegPictureCallback();

	private OrientationEventListener mOrientationListener;

	/**
	 * Language codes for the three note rows in pairs: [0] and [1] for row one, [2] and [3] for
	 * row two, [4] and [5] for row three; they shift together with the row texts.
	 */
	private String[] mNoteLanguage = new String[6];
	/**
	 * Set when RECOG_FINISH receives a new word and cleared once its translation starts or the
	 * same word repeats.
	 */
	public boolean mNeedTrans = false;
	/**
	 * Set when hand mode is entered and cleared by a touch; outside auto mode, RECOG_FINISH
	 * handles a result only while it is false.
	 */
	private boolean mDamnit = false;
	/**
	 * Marks a focus run that should only focus: when it completes, onAutoFocus returns mState to
	 * IDLE and shows the controls instead of moving to FOCUS_EDN.
	 */
	private boolean mJustFocus = false;
	/**
	 * Count of empty recognitions in a row; from the second one on, RECOG_FINISH starts a new
	 * autofocus instead of checking again.
	 */
	int mNulls = 0;
	/**
	 * Last recognized text; a repeat of it neither refreshes the popup nor starts a translation.
	 */
	public String mOldString = "";
	/**
	 * Stages of the preview pipeline: CHECKING moves to SAVING, which stores MAX_FRAMES frames and
	 * recognizes them; FOCUSING keeps the sharpest frame until autofocus ends in FOCUS_EDN, which
	 * recognizes that frame; RECOGNIZING lasts until RECOG_FINISH sets IDLE.
	 */
	enum State {
		IDLE,
		CHECKING,
		SAVING,
		FOCUSING,
		FOCUS_EDN,
		RECOGNIZING
	}
	/**
	 * Offsets of the result popup from the window centre, computed once when the popup is built.
	 */
	int offsetx, offsety;
	
	
	public State mState = State.IDLE;
	/**
	 * SAVING stores this many frames into the engine before recognizing them together;
	 * SAVED_FRAMES counts them.
	 */
	int MAX_FRAMES = 3;
	int SAVED_FRAMES = 0;
	private int mStatus = IDLE;

	private int mFocusState = FOCUS_NOT_STARTED;

	/**
	 * Asks mRegThread to recognize the rectangle from (sx, sy) to (ex, ey) of a frame; the answer
	 * is handled under RECOG_S_FINISH.
	 */
	private void regImage(byte[] data, int w, int h, int sx, int sy, int ex,
			int ey) {
		Message msg = mHandler.obtainMessage(RECOG_S_FINISH);
		mRegThread.recognize(data, w, h, sx, sy, ex, ey, msg);
	}

	/**
	 * Point variant used by taps on the frozen view; answered through the same RECOG_S_FINISH case
	 * as a region.
	 */
	private void regPointImage(byte[] data, int w, int h, int x, int y) {
		Message msg = mHandler.obtainMessage(RECOG_S_FINISH);
		mRegThread.recognize(data, w, h, x, y, msg);
	}

	/**
	 * Starts the crossbar animation for the current mode, then has a whole w-by-h frame
	 * recognized; the RECOG_FINISH case later sets mState back to IDLE.
	 */
	private void previewRecognizeCard(byte[] data, int w, int h) {
		if (mAutoRecog == AUTO_RECOG) {
			mCrossBarAuto.setVisibility(View.VISIBLE);
			mCrossBarHand.setVisibility(View.INVISIBLE);
			mCrossBarAuto.setImageResource(R.anim.auto_reg_start);
			AnimationDrawable k = (AnimationDrawable) mCrossBarAuto.getDrawable();
			k.start();
		} else if (mAutoRecog == HAND_RECOG) {
			mCrossBarAuto.setVisibility(View.INVISIBLE);
			mCrossBarHand.setVisibility(View.VISIBLE);
			mCrossBarHand.setImageResource(R.anim.hand_reg_start);
			AnimationDrawable d = (AnimationDrawable) mCrossBarHand
					.getDrawable();
			d.start();
		} else {
			mCrossBarAuto.setVisibility(View.INVISIBLE);
			mCrossBarHand.setVisibility(View.INVISIBLE);
		}
		Message msg = mHandler.obtainMessage(RECOG_FINISH);

		mRegThread.recognize(data, w, h, msg);
	}

	/**
	 * Same crossbar setup as previewRecognizeCard, but mRegThread works on the frames already
	 * saved into the engine during SAVING, so no buffer is passed.
	 */
	private void previewRecognizeSavedFrames() {
		if (mAutoRecog == AUTO_RECOG) {
			mCrossBarAuto.setVisibility(View.VISIBLE);
			mCrossBarHand.setVisibility(View.INVISIBLE);
			mCrossBarAuto.setImageResource(R.anim.auto_reg_start);
			AnimationDrawable k = (AnimationDrawable) mCrossBarAuto
					.getDrawable();
			k.start();
		} else if (mAutoRecog == HAND_RECOG) {
			mCrossBarAuto.setVisibility(View.INVISIBLE);
			mCrossBarHand.setVisibility(View.VISIBLE);
			mCrossBarHand.setImageResource(R.anim.hand_reg_start);
			AnimationDrawable d = (AnimationDrawable) mCrossBarHand
					.getDrawable();
			d.start();
		} else {
			mCrossBarAuto.setVisibility(View.INVISIBLE);
			mCrossBarHand.setVisibility(View.INVISIBLE);
		}
		Message msg = mHandler.obtainMessage(RECOG_FINISH);
		mRegThread.recognize(msg);
	}

	/**
	 * Writes the JPEG to a time-named file and opens TranslateActivity with its file URI and the
	 * capture flag; a picture that arrives while mPausing is set is dropped.
	 */
	private final class JpegPictureCallback implements
			Camera.PictureCallback {
		@Override
		public void onPictureTaken(final byte[] jpegData, final Camera camera) {
			AppUtil.LOGI(TAG, "onPictureTaken   `" + mPausing);
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_BTN_SNAP);
			if (mPausing) {
				return;
			}
			String filename = Util.createNamebyTime(".jpg");
			File file = new File(filename);
			try {
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(jpegData);
				} finally {
					fos.close();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			filename = "file://" + filename;
			Intent intent=new Intent();
			intent.putExtra("capture", true);
			intent.setData(Uri.parse(filename));
			intent.setClass(CaptureActivity.this, TranslateActivity.class);
			startActivity(intent);
			// Restores the mode controls hidden while the shutter was held.
			if(mSupportPreview){
				showRegView();
			}
			// mPausePressed goes back to its value from before the shutter press.
			mPausePressed = mOldPP;

		}
	}

	/**
	 * Installs the per-frame callback, or removes it when pCallback is null.
	 */
	private void setPreviewCallback(PreviewCallback pCallback) {
		// A failing call releases and drops mCameraDevice, so the next ensureCameraDevice opens
		// the camera again.
		if ( mCameraDevice != null){
			try {
				mCameraDevice.setPreviewCallback(pCallback);
			} catch (Exception e){
				e.printStackTrace();
				mCameraDevice.release();
				mCameraDevice = null;			
			}
		}
	}

	
	/**
	 * Restores the tip flag, loads the layout, makes sure the engine exists, then builds the UI
	 * before any preview starts, since startPreview and setCameraParameters use views created in
	 * initUI such as mTorchButton and mAniView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtil.LOGI(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			mFirstTimeShowTips = savedInstanceState.getBoolean(KEY_IS_FIRST_SHOW_TIPS, true);
		}
		setContentView(R.layout.capture);
		// Creates the recognition engine through the application when no instance exists yet;
		// PreviewCallback repeats this check before comparing frames.
		if(BCREngine.getInstance() == null){
			((CamDictApplication)getApplication()).initBCREngine();
		}
		// Replaces the 1.5 default with the real display density.
		DENISTY = getResources().getDisplayMetrics().density;
		AppUtil.LOGE(TAG, Float.toString(DENISTY));
		// enableThread(true) here is paired with enableThread(false) in onDestroy.
		BingAPI.enableThread(true);
		BingAPI.initBingToken();

		// initSensor reads the saved mode and silence preference and creates the accelerometer
		// listener; the listener is registered only after the first frame arrives.
		initSensor();

		initUI();
		// The recognition thread comes from the application object rather than being created here.
		mRegThread = ((CamDictApplication) getApplication()).getRegThread();
		Thread startThread = new Thread(new Runnable(){
			@Override
			public void run()
			{
				try{
					// Resetting both flags makes the first frame after this start run the
					// first-frame setup, and lets onResume see whether the start failed.
					mPreviewCallbackCheck = true;
					mStartPreviewFail = false;
					startPreview();					
				}catch(CameraHardwareException e){
					mStartPreviewFail = true;
				}
			}});

		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
		SurfaceHolder holder = mSurfaceView.getHolder();
		// Registering this activity as holder callback lets surfaceChanged store the holder and
		// run first-time setup later.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// started once mSurfaceView is set: startPreview reads it
		startThread.start();
		// join blocks the main thread until the camera open and preview start finish, so
		// mStartPreviewFail is final when read here; an interrupt skips the check.
		try {
			startThread.join();
			if(mStartPreviewFail){
				showCameraErrorAndFinish();
			}
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * One-time setup after a surface exists: orientation tracking, a storage check, the focus tone
	 * and the media receiver. initializeSecondTime repeats the parts that onPause undoes.
	 */
	private void initializeFirstTime() {
		if (mFirstTimeInitialized)
			return;

		mOrientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				// 90 is added to a known angle before rounding; ORIENTATION_UNKNOWN goes to
				// roundOrientation unchanged.
				if (orientation != ORIENTATION_UNKNOWN) {
					orientation += 90;
				}
				orientation = Util.roundOrientation(orientation);
				if (orientation != mLastOrientation) {
					mLastOrientation = orientation;

				}
			}
		};
		mOrientationListener.enable();

		checkStorage(null);
		mFocusMode = "";
		initializeFocusTone();
		installIntentFilter();

		mFirstTimeInitialized = true;
	}

	/**
	 * Registers mReceiver for mount, unmount, scanner and checking events on file URIs, so
	 * mPicturesRemaining follows the storage state; mDidRegister lets onPause unregister it once.
	 */
	private void installIntentFilter() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_CHECKING);
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);
		mDidRegister = true;
	}

	/**
	 * Maps the external storage state to mPicturesRemaining; a null argument reads the current
	 * state. Example: 1000 free blocks of 4096 bytes give 4096000 bytes, below 5 * 1024 * 1024 =
	 * 5242880, so the count becomes 0 and canTakePicture shows the not-enough-space toast.
	 */
	private void checkStorage(String storageState) {
		if (storageState == null) {
			storageState = Environment.getExternalStorageState();
		}
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			File dir = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(dir.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Both factors are long, so the product of block size and block count does not
			// overflow on large volumes.
			if (blockSize * availableBlocks < 5 * 1024 * 1024) {
				mPicturesRemaining = 0;
			} else {
				mPicturesRemaining = 100;
			}
		} else if (storageState.equals(Environment.MEDIA_UNMOUNTED)
				|| storageState.equals(Environment.MEDIA_REMOVED)
				|| storageState.equals(Environment.MEDIA_SHARED)
				|| storageState.equals(Environment.MEDIA_BAD_REMOVAL)) {
			// Unmounted, removed, shared and badly removed storage all count as no storage (-1),
			// as does any state not listed here.
			mPicturesRemaining = -1;
		} else if (storageState.equals(Environment.MEDIA_CHECKING)) {
			mPicturesRemaining = -2;
		} else {
			mPicturesRemaining = -1;
		}
	}

	/**
	 * Rereads the storage state rather than using the intent action, so each registered event
	 * leads to the same check.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkStorage(Environment.getExternalStorageState());
		}
	};

	/**
	 * Shows the camera error title and message through Util.showFatalErrorAndFinish.
	 */
	private void showCameraErrorAndFinish() {
		Resources ress = getResources();
		Util.showFatalErrorAndFinish(this, ress
				.getString(R.string.camera_error_title), ress
				.getString(R.string.cannot_connect_camera));
	}

	/**
	 * Opens the camera if needed, stops a running preview, binds the surface, applies parameters,
	 * shows the torch button when a torch mode exists, starts the preview and installs the frame
	 * callback. It returns without acting while pausing or finishing, and without starting when
	 * setPreviewDisplay fails; a failing start closes the camera and throws
	 * CameraHardwareException.
	 */
	private void startPreview() throws CameraHardwareException {
		if (mPausing || isFinishing()) {
			return;
		}
		ensureCameraDevice();
		if (mPreviewing) {
			stopPreview();
		}
		if (setPreviewDisplay(mSurfaceHolder)) {
			setCameraParameters();

			List<String> fm = mCameraDevice.getParameters()
					.getSupportedFlashModes();

			// The torch button is shown with empty on and off labels for the first supported flash
			// mode that contains the torch value.
			if (fm != null) {
				for (int i = 0; i < fm.size(); ++i) {
					if (fm.get(i).contains(Camera.Parameters.FLASH_MODE_TORCH)) {
						mTorchButton.setTextOn(null);
						mTorchButton.setTextOff(null);
						mTorchButton.setVisibility(View.VISIBLE);
						mTorchButton.setChecked(false);
						isTorchVisible = true;
						break;
					}
				}
			} else {
				isTorchVisible = false;
				mTorchButton.setVisibility(View.INVISIBLE);
			}
			try {
				AppUtil.LOGI(TAG, "startPreview");
				mCameraDevice.startPreview();
			} catch (Throwable ex) {
				closeCamera();
				throw new CameraHardwareException(ex);
			}
			// Resets mStatus to IDLE, which ends SNAPSHOT_IN_PROGRESS after a picture so autoFocus
			// and onSnap work again.
			mStatus = IDLE;
			// The frame callback goes in after the preview starts, with mPreviewing set right
			// after.
			setPreviewCallback(mPreviewFrame);
			mPreviewing = true;
		}
	}

	/**
	 * Chooses preview and picture sizes matching the screen's long-to-short ratio, requests auto
	 * focus when the camera lists it, and applies everything in one setParameters call whose
	 * failure is only logged.
	 */
	private void setCameraParameters() {
		mParameters = mCameraDevice.getParameters();
		Display diaplay = getWindowManager().getDefaultDisplay();

		// The ratio is made at least 1, so portrait and landscape give the same target; a 480x800
		// display gives 480/800 = 0.6, inverted to 1/0.6 ≈ 1.667.
		double ratio = (double) diaplay.getWidth() / (double) diaplay.getHeight();
		
		if (ratio < 1.0) {
			ratio = 1.0 / ratio;
		}

		AppUtil.LOGD(TAG, "Set Screen ratio: " + ratio + " diaplay.getWidth() = "
				+ diaplay.getWidth() + " diaplay.getHeight()= "
				+ diaplay.getHeight());
		
		List<Camera.Size> sizes = mParameters.getSupportedPreviewSizes();
		Camera.Size optimalSize = getOptimalPSize(sizes, ratio, false);
		if (optimalSize != null) {
			AppUtil.LOGE(TAG, "optimalPreivewSize " + optimalSize.width + ","
					+ optimalSize.height);
			mParameters.setPreviewSize(optimalSize.width, optimalSize.height);
			mPreviewWidth = optimalSize.width;
			mPreviewHeight = optimalSize.height;
		} else {
			Camera.Size s = mParameters.getPreviewSize();
			mPreviewWidth = s.width;
			mPreviewHeight = s.height;
		}
		AppUtil.LOGE(TAG, "setCameraParameters mPreviewWidth =" + mPreviewWidth
				+ ",mPreviewHeight = " + mPreviewHeight);
		
		// mAniView takes the preview size only when the surface already has exactly that size;
		// otherwise its layout stays as inflated.
		if(mSurfaceView.getWidth()==mPreviewWidth&&mSurfaceView.getHeight()==mPreviewHeight)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mAniView
			.getLayoutParams();
			lp.height = mPreviewHeight;
			lp.width = mPreviewWidth;
			mAniView.setLayoutParams(lp);
		}

		List<Camera.Size> supported = mParameters.getSupportedPictureSizes();
		Camera.Size optimalPictureSize = getOptimalPSize(supported, ratio, true);
		if (optimalPictureSize != null) {
			AppUtil.LOGD(TAG, "setCameraParameters optimalPictureSize "
					+ optimalPictureSize.width + "," + optimalPictureSize.height);
			mParameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
		}

		// Reads the raw focus-mode-values string; FOCUS_MODE_AUTO is requested only when that
		// string contains it.
		String focus_values = mParameters
				.get("focus-mode-values");
		if (focus_values != null
				&& focus_values.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		
		// mFocusMode becomes auto whether or not the camera listed it, so doFocus takes the
		// autofocus path afterwards.
		mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
		
		mParameters.set("video_input", "main");
		
		try {
			mCameraDevice.setParameters(mParameters);
		} catch (Exception e) {
			AppUtil.LOGE(TAG, "setParameters error: ", e);
		}
		// Display orientation is set only when isAmazonDevice() is true and the API level is above
		// 7.
		if(isAmazonDevice() && Build.VERSION.SDK_INT > 7) {
			setCameraDisplayOrientation();
		}
	}
	

	/**
	 * Picks a size whose width-to-height ratio is within 0.05 of targetRatio: for pictures the
	 * widest, for previews the non-square size whose width is nearest the longer display side.
	 * Example: target 1.667 on an 800-pixel display accepts 800x480 (1.667) and rejects 640x480
	 * (1.333), and 800x480 wins with difference 0. Returns null for a null list, and for pictures
	 * when no size matches.
	 */
	private Camera.Size getOptimalPSize(List<Camera.Size> sizes, double targetRatio,
			boolean picture) {
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		final double ASPECT_TOLERANCE = 0.05;
		Display diaplay = getWindowManager().getDefaultDisplay();
		int targetHeight = Math.max(diaplay.getHeight(), diaplay.getWidth());

		// A zero or negative size from the activity's display falls back to the window service
		// display's width.
		if (targetHeight <= 0) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			targetHeight = display.getWidth();
		}

		int max = 0;
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			// When Util.isGalaxyNexus() is true the ratio test is skipped and every size
			// qualifies.
			if (!Util.isGalaxyNexus() &&  Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;

			// Pictures keep the largest width seen; max starts at 0, so any matching size replaces
			// it first.
			if (picture) {
				if (size.width > max) {
					max = size.width;
					optimalSize = size;
				}
			} else {
				if (size.width != size.height) {
					// take the non-square size whose width is closest to the screen
					if (Math.abs(size.width - targetHeight) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.width - targetHeight);
					}
				}
			}
		}
		// Cannot find preview size that matches aspect ratio
		if ((picture == false) && (optimalSize == null)) {
			AppUtil.LOGI(TAG, "No preview size match the aspect ratio");
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (size.width != size.height) {
					if (Math.abs(size.width - targetHeight) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.width - targetHeight);
					}
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Opens the camera only when none is held; an open failure is logged and rethrown as
	 * CameraHardwareException. While first-frame setup is pending, the frame callback is installed
	 * right away.
	 */
	private void ensureCameraDevice() throws CameraHardwareException {
		if (mCameraDevice == null) {
			try {
				mCameraDevice = Camera.open();
			} catch (RuntimeException e) {
				AppUtil.LOGE(TAG, "fail to connect Camera", e);
				throw new CameraHardwareException(e);
			}
			if(mPreviewCallbackCheck){
				setPreviewCallback(mPreviewFrame);
			}
		}
	}

	/**
	 * Converts the display rotation constant to degrees; an unexpected value counts as 0.
	 */
	private int getScreenDisplayOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		switch (display.getRotation()) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}

		return 0;
	}

	/**
	 * Angle for setDisplayOrientation from the sensor mounting angle and the screen rotation. A
	 * back camera at 90 with the screen at 0 gives (90 - 0 + 360) % 360 = 90; a front camera at
	 * 270 with the screen at 0 gives 270, mirrored to (360 - 270) % 360 = 90.
	 */
	private int getCameraDisplayOrientation(int screenDisplayOrientation) {
		int result = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(getCameraDefaultId(), info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + screenDisplayOrientation) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - screenDisplayOrientation + 360) % 360;
		}
		AppUtil.LOGD(TAG, "getCameraDisplayOrientation, result=" + result);
		return result;
	}

	/**
	 * Id of the first back-facing camera, or 0 when none faces back or no camera exists.
	 */
	private int getCameraDefaultId() {
		int id = 0;
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				id = i;
				AppUtil.LOGD(TAG, "find getCameraDefaultId id =" + id);
				break;
			}
		}
		return id;
	}

	/**
	 * Stops and releases the camera; nulling mCameraDevice makes the next ensureCameraDevice
	 * reopen it, and clearing mPreviewing lets onResume start the preview again.
	 */
	private void closeCamera() {
		if (mCameraDevice != null) {
			mCameraDevice.stopPreview();
			mCameraDevice.release();
			mCameraDevice = null;
			mPreviewing = false;
		}
	}

	/**
	 * startPreview with its hardware error turned into the fatal-error dialog; used by the
	 * handler, mode changes and the language dialogs.
	 */
	private void restartPreview() {
		try {
			startPreview();
		} catch (CameraHardwareException e) {
			showCameraErrorAndFinish();
			e.printStackTrace();
		}
	}

	/**
	 * Binds the preview to holder, falling back to the view's own holder when none has been
	 * reported yet. Any failure closes the camera and finishes the activity, and false tells
	 * startPreview to skip the rest.
	 */
	private boolean setPreviewDisplay(SurfaceHolder holder) {
		try {
			if (holder == null) {
				AppUtil.LOGE(TAG, "holder == null");
				holder = mSurfaceView.getHolder();
				holder.addCallback(this);
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			if (mCameraDevice == null) {
				ensureCameraDevice();
			}
			mCameraDevice.setPreviewDisplay(holder);
			return true;
		} catch (Throwable ex) {
			closeCamera();
			System.out.println("setPreviewDisplay failed close camera");
			finish();
		}
		return false;
	}

	/**
	 * Removes the frame callback before stopping, so no frame is handled for a stopped preview;
	 * mPreviewing and the focus state are cleared even when no camera is held.
	 */
	private void stopPreview() {
		if (mCameraDevice != null && mPreviewing) {
			AppUtil.LOGI(TAG, "stopPreview");
			setPreviewCallback(null);
			mCameraDevice.stopPreview();
		}

		mPreviewing = false;
		clearFocusState();
	}

	/**
	 * Builds the tone player on the system stream at volume 100; a failure is logged and leaves
	 * the field null.
	 */
	private void initializeFocusTone() {
		try {
			mFocusToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM,
					FOCUS_BEEP_VOLUME);
		} catch (Throwable ex) {
			AppUtil.LOGW(TAG, "Exception caught while creating tone generator: ",
					ex);
			mFocusToneGenerator = null;
		}
	}

	private void clearFocusState() {
		mFocusState = FOCUS_NOT_STARTED;
	}

	/**
	 * Keeps the screen on and schedules CLEAR_SCREEN_DELAY to drop the flag after SCREEN_DELAY;
	 * removing the pending message first restarts the two minutes on each call.
	 */
	private void keepScreenOnAwhile() {
		mHandler.removeMessages(CLEAR_SCREEN_DELAY);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, SCREEN_DELAY);
	}

	/**
	 * Drops the keep-screen-on flag and the pending clear message, so nothing fires after onPause.
	 */
	private void resetScreenOn() {
		mHandler.removeMessages(CLEAR_SCREEN_DELAY);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Every touch or key restarts the keep-screen-on window.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		keepScreenOnAwhile();
	}

	/**
	 * Applies results and UI steps sent from other threads or delayed sends; each case runs on the
	 * main thread.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIRST_TIME_INIT: {
				initializeFirstTime();
				break;
			}
			case RESTART_PREVIEW: {
				restartPreview();
				break;
			}
			case CLEAR_SCREEN_DELAY: {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			}
			// Result of a whole-frame recognition, msg.obj being the text or null. The crossbar
			// animation restarts, then, in auto mode or while mDamnit is false, a new word is
			// shown and translated, an unchanged word is checked again, or empty results lead to a
			// new focus.
			case RECOG_FINISH: {
				// Returning to IDLE lets PreviewCallback start a new cycle; beginCatchWord below
				// may move it straight to CHECKING.
				mState = State.IDLE;
				isBeginCatchWord = false;
				AppUtil.LOGE(TAG, "RECOG_FINISH");
				if (!mPausing) {
					if (mAutoRecog == AUTO_RECOG) {
						mCrossBarAuto.setVisibility(View.VISIBLE);
						mCrossBarHand.setVisibility(View.INVISIBLE);
						AnimationDrawable k = (AnimationDrawable) mCrossBarAuto
								.getDrawable();
						k.start();
					} else if (mAutoRecog == HAND_RECOG) {
						mCrossBarAuto.setVisibility(View.INVISIBLE);
						mCrossBarHand.setVisibility(View.VISIBLE);
						mCrossBarHand.setImageResource(R.anim.hand_reg);
						AnimationDrawable d = (AnimationDrawable) mCrossBarHand
								.getDrawable();
						d.start();
					} else {
						mCrossBarAuto.setVisibility(View.INVISIBLE);
						mCrossBarHand.setVisibility(View.INVISIBLE);
					}
				} else {
					mCrossBarAuto.setVisibility(View.INVISIBLE);
					mCrossBarHand.setVisibility(View.INVISIBLE);
				}				
				if (mAutoRecog == AUTO_RECOG || !mDamnit) {
					String ret = (String) msg.obj;
					if (!TextUtils.isEmpty(ret)) {
						// A non-empty result resets the empty-result counter.
						mNulls = 0;
						// A different word replaces the input, shows the popup, plays the tone and
						// arms a translation.
						if (!mOldString.equals(ret)) {
							mCapture_transbox.setVisibility(View.INVISIBLE);
							mTextInput.setHint(R.string.hint_inputbox);
							mTextTyped = ret;
							mTextInput.setText(ret);
							showPopResult(ret);
							AppUtil.LOGE(TAG, "showPopResult(currentResult);");							
							// The input background shows the pressed state for 200 ms as a flash,
							// then gets its earlier drawable state back.
							final int[] oldState = mTextInput.getDrawableState();
							mTextInput.getBackground().setState(new int[]{android.R.attr.state_pressed});
							mHandler.postDelayed(new Runnable(){

								@Override
								public void run() {
									mTextInput.getBackground().setState(oldState);
								}}, 200);
							if (!mSilenceMode) {
								ToneGenerator tg = mFocusToneGenerator;
								if (tg != null) {
									tg.startTone(32);
								}
							}
							mOldString = ret;
							mNeedTrans = true;
							// Hand mode waits for the next touch instead of checking again.
							if (mAutoRecog != HAND_RECOG) {
								beginCatchWord();
							}
							AppUtil.LOGE(TAG, "beginCatchWord();");
							mTextOutput.setText(null);
						} else {
							// The same word again: auto mode keeps checking, other modes stay idle
							// until the user acts.
							mNeedTrans = false;
							if (mAutoRecog == AUTO_RECOG)
								beginCatchWord();
							else {
								mState = State.IDLE;
							}
						}
						// A translation starts only when none is running, the word is new and the
						// frozen view is not shown; cancel runs before translate.
						if (!mTranslateTask.isRunning() && mNeedTrans && !mInAniview) {
							mTranslateTask.cancel();
							mTranslateTask.translate(CaptureActivity.this, 
									LanguageSettingCapture.getFirst(),
									LanguageSettingCapture.getSecond(),
									LanguageSettingCapture.getEngine());							
							mNeedTrans = false;
						}
					} else {
						// Empty result: the first one leads to another check; from the second in a
						// row on (mNulls above 1) an autofocus starts with mJustFocus false, so
						// focusing ends in FOCUS_EDN and the sharpest frame is recognized.
						mOldString = "";
						mNulls++;
						if (mNulls > 1) {
							mJustFocus = false;
							mState = State.FOCUSING;
							AppUtil.LOGE(TAG, "doFocus(true);");
							doFocus(true);
						} else {
							beginCatchWord();
						}
					}
				}
				AppUtil.LOGE(TAG, "end of recog_finish");
				break;
			}
			// Result of a region or point recognition on the frozen frame: the popup closes, the
			// box and text go to mAniView, and mAniTranslateTask restarts for the new text.
			case RECOG_S_FINISH: {
				dismissPopResult();
				OCRDICT_RECOG_INFO ret = (OCRDICT_RECOG_INFO) msg.obj;
				
				// A null result or text marks the attempt as failed and clears the translation
				// bar.
				if(ret == null||ret.text ==null){
					AppUtil.LOGI(TAG, "Error in recog");	
					mAniView.identificationBar.setText("Can not recognize.");
					mAniView.translationBar.setText(null);
					mAniView.setRegSucess(false, null);
					break;
				}
				// The engine's left, top, width and height become a RectF; left 10, top 20, width
				// 100, height 30 give (10, 20, 110, 50).
				mAniView.setRegSucess(true, new RectF(ret.left, ret.top, ret.left+ret.width, ret.top+ret.height));
				mAniView.identificationBar.setText(ret.text);
				mAniView.setTranslateTask(mAniTranslateTask);
				if(mAniTranslateTask.isRunning()){
					mAniTranslateTask.cancel();
				}
				mAniTranslateTask.translate(CaptureActivity.this, 
						LanguageSettingCapture.getFirst(),
						LanguageSettingCapture.getSecond(),
						LanguageSettingCapture.getEngine());
				break;
			}
			// Pushes the newest word and translation into the three-row note bar: row two moves to
			// row three, row one to row two, and the new pair fills row one, with mNoteLanguage
			// shifted the same way. The first refresh also slides the bar up.
			case NOTE_REFRESH: {
				AppUtil.LOGD(TAG, "NOTE_REFRESH!");
				if(!firstNote){
					AppUtil.LOGE(TAG, "firstTime");
					firstNote=true;
					mNoteBarLayout.startAnimation(upwardFrame);
				}
				// In the frozen view the pair comes from mAniView's bars and is skipped when
				// either bar is empty.
				if (mInAniview) {
					String recognized = mAniView.identificationBar.getText().toString();
					if (recognized == null || recognized.length() == 0) {
						break;
					}
					String translated = mAniView.translationBar.getText().toString();
					if (translated == null || translated.length() == 0) {
						break;
					}
					noteFromThird.setText(noteFromSecond.getText());
					noteToThird.setText(noteToSecond.getText());
					noteFromSecond.setText(noteFromFirst.getText());
					noteToSecond.setText(noteToFirst.getText());
					noteFromFirst.setText(mAniView.identificationBar.getText());
					noteToFirst.setText(mAniView.translationBar.getText());
					mNoteLanguage[5] = mNoteLanguage[3];
					mNoteLanguage[4] = mNoteLanguage[2];
					mNoteLanguage[3] = mNoteLanguage[1];
					mNoteLanguage[2] = mNoteLanguage[0];

					mNoteLanguage[0] = mTranslateTask.getRealFrom();
					mNoteLanguage[1] = mTranslateTask.getTo();
					break;
				}
				// With no fixed source language, the speech button follows the language the
				// translation reports, starting disabled and enabled only by a matching entry.
				if (TextUtils.isEmpty(LanguageSettingCapture.getFirst())) {
					if (!TextUtils.isEmpty(mTranslateTask.getRealFrom())) {
						if (mPopSpeechIn != null) {
							mPopSpeechIn.setEnabled(false);
							for (int i = 0; i < LanguageSetting.mLanguages.length; i++) {
								if (mTranslateTask.getRealFrom().contains(
										LanguageSettingCapture.mLanguages[i].code)
										&& !TextUtils.isEmpty(LanguageSetting.mLanguages[i].code)) {
									mPopSpeechIn
											.setEnabled(LanguageSetting.mLanguages[i].speech);
									break;
								}
							}
						}
					}
				}
				noteFromThird.setText(noteFromSecond.getText());
				noteToThird.setText(noteToSecond.getText());
				noteFromSecond.setText(noteFromFirst.getText());
				noteToSecond.setText(noteToFirst.getText());
				noteFromFirst.setText(mTextInput.getText());
				noteToFirst.setText(mTextOutput.getText());
				mNoteLanguage[5] = mNoteLanguage[3];
				mNoteLanguage[4] = mNoteLanguage[2];
				mNoteLanguage[3] = mNoteLanguage[1];
				mNoteLanguage[2] = mNoteLanguage[0];

				mNoteLanguage[0] = mTranslateTask.getRealFrom();

				mNoteLanguage[1] = mTranslateTask.getTo();
				break;
			}
			// Shutter effect: mSnapViewDown slides up from half a display height below, and
			// mSnapViewUp slides down from half a height above.
			case SNAP_UP: {
				mSnapViewDown.setVisibility(View.VISIBLE);
				mSnapViewDown.startAnimation(mSnapUpwardFrame);
				break;
			}
			case SNAP_DOWN: {
				mSnapViewUp.setVisibility(View.VISIBLE);
				mSnapViewUp.startAnimation(mSnapDownwardFrame);
				break;
			}
			// Shows the current mode's tip once per mode, only while the window has focus and
			// after the help overlay was dismissed; each tip's preference flag is cleared when
			// shown, so later SHOW_TIPS messages show nothing for that mode.
			case SHOW_TIPS:{				
				if(isRunning){
					boolean show = PreferenceManager.getDefaultSharedPreferences(CaptureActivity.this).getBoolean("isCaptureHelpShown", false);
					if(show){
						if (mTipWindow != null&&mTipWindow.isShowing()) {
							mTipWindow.dismiss();
						}	
						mTipButton.setChecked(false);
						mJustFocus = true;
						boolean show_hand = PreferenceManager.getDefaultSharedPreferences(CaptureActivity.this).getBoolean(TIP_KEY_HAND, true);
						boolean show_auto = PreferenceManager.getDefaultSharedPreferences(CaptureActivity.this).getBoolean(TIP_KEY_AUTO, true);
						boolean show_snap = PreferenceManager.getDefaultSharedPreferences(CaptureActivity.this).getBoolean(TIP_KEY_SNAP, true);						
						String tip = null;
						if(mAutoRecog==AUTO_RECOG&&show_auto){
							tip = getString(R.string.capture_tips2);
							PreferenceManager.getDefaultSharedPreferences(CaptureActivity.this).edit().putBoolean(TIP_KEY_AUTO, false).commit();
						}
						else if(mAutoRecog==HAND_RECOG&&show_hand){
							tip = getString(R.string.capture_tips);
							PreferenceManager.getDefaultSharedPreferences(CaptureActivity.this).edit().putBoolean(TIP_KEY_HAND, false).commit();
						}
						else if(mAutoRecog==SNAP_RECOG&&show_snap){
							tip = getString(R.string.capture_tips3);
							PreferenceManager.getDefaultSharedPreferences(CaptureActivity.this).edit().putBoolean(TIP_KEY_SNAP, false).commit();
						}
						if(!TextUtils.isEmpty(tip)){
							mTipWindow = Util.showPopMessage(CaptureActivity.this,mHandler, getString(R.string.tips_title), tip, mMidLayout, 1);
							((ToggleButton) findViewById(R.id.btn_camera_tip)).setChecked(true);
						}
					}
				}					
				break;
			}
			// Tip requested from the tip toggle: shows the current mode's tip whether or not it
			// was shown before, unless a tip is already open.
			case SHOW_TIPS_TOGGLE:{		
				if(mTipWindow != null && mTipWindow.isShowing())
					break;

				// Checking the toggle after the tip is open does not loop, since the toggle's
				// listener sends SHOW_TIPS_TOGGLE only while no tip is showing.
				mTipButton.setChecked(false);
				String tip = null;
				if(mAutoRecog==AUTO_RECOG){
					tip = getString(R.string.capture_tips2);
				}
				else if(mAutoRecog==HAND_RECOG){
					tip = getString(R.string.capture_tips);
				}
				else {
					tip = getString(R.string.capture_tips3);
				}
				if(!TextUtils.isEmpty(tip)){
					try{
						mTipWindow = Util.showPopMessage(CaptureActivity.this,mHandler, getString(R.string.tips_title), tip, mMidLayout, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					((ToggleButton) findViewById(R.id.btn_camera_tip)).setChecked(true);
				}
				break;
			}
			case 200: {

				((ToggleButton) findViewById(R.id.btn_camera_tip))
						.setChecked(false);
				break;
			}
			}
		}
	}

	/**
	 * allow the activity to respond to the touch event
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches count only after the first frame. In hand mode a press clears the last word and
		// result and arms checking; in auto and snap modes it starts autofocus unless one is
		// running.
		if(mSupportPreview){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (mAutoRecog == HAND_RECOG) {
					// Clearing mDamnit lets RECOG_FINISH act on the next hand-mode result, and
					// clearing mOldString makes even the same word count as new.
					mDamnit = false;
					dismissPopResult();
					mOldString = "";
					beginCatchWord();
					mTextOutput.setText(null);
				}
				else if(mAutoRecog == AUTO_RECOG){
					if (mFocusState != FOCUSING) {
						mState = State.FOCUSING;
						doFocus(true);
					}
				} else if(mAutoRecog == SNAP_RECOG){
					if (mFocusState != FOCUSING) {
						mState = State.FOCUSING;
						doFocus(true);
					}
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				break;
			}
			case MotionEvent.ACTION_UP: {
				break;
			}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Undoes the resume-time setup: keep-screen-on, camera, orientation listener, media receiver
	 * and tone player; pending restart and setup messages are dropped, and the language setting
	 * and current mode are saved.
	 */
	@Override
	protected void onPause() {
		AppUtil.LOGE(TAG,"onPause");
		super.onPause();
		mPausing = true;

		resetScreenOn();

		// In the frozen view the pause toggle already stopped the preview; closeCamera below runs
		// either way.
		if (!mInAniview) {
			stopPreview();
		}
		closeCamera();
		// Reset so the first frame after the camera reopens redoes first-frame setup.
		mPreviewCallbackCheck = true;
		mFirstTimeInitialized = true;

		if (mFirstTimeInitialized) {
			if (mOrientationListener != null) {
				mOrientationListener.disable();
			}
		}
		if (mDidRegister) {
			unregisterReceiver(mReceiver);
			mDidRegister = false;
		}

		if (mFocusToneGenerator != null) {
			mFocusToneGenerator.release();
			mFocusToneGenerator = null;
		}

		mHandler.removeMessages(RESTART_PREVIEW);
		mHandler.removeMessages(FIRST_TIME_INIT);
		LanguageSettingCapture.saveState(this);
		AppUtil.LOGE(TAG, "language setting capture onPause");
		// Saved so initSensor reads this mode on the next creation.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(KEY_AUTO_REG, mAutoRecog).commit();
		mHandler.removeMessages(SHOW_TIPS);
		if(mTipWindow != null && mTipWindow.isShowing()){
			mTipWindow.dismiss();
		}
		mPausePressed = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-registers the accelerometer listener that onStop removed, only once preview frames
		// were seen.
		if(mSupportPreview){
			Sensor sensor = mSensorManager
			.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(mSupportPreview){
				mSensorManager.registerListener(mAcceleratelistener, sensor,
					SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtil.LOGE(TAG,"onStop");
		if(mSupportPreview && mSensorManager != null)
			mSensorManager.unregisterListener(mAcceleratelistener);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// SHOW_TIPS is scheduled one second after the first focus change only if focus was gained;
		// mFirstTimeShowTips is cleared either way and saved in onSaveInstanceState.
		isRunning = hasFocus;
		if(mFirstTimeShowTips ){
			if(hasFocus)
				mHandler.sendEmptyMessageDelayed(SHOW_TIPS, 1000);
			mFirstTimeShowTips = false;
		}
	}

	/**
	 * Shows or hides the help overlay, hides the snap images, rebinds the language buttons, starts
	 * the preview unless it runs, failed at creation or the frozen view is up, and reruns setup
	 * once a surface exists.
	 */
	@Override
	protected void onResume() {
		AppUtil.LOGE(TAG,"onResume");
		super.onResume();
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		boolean isHelpShown = sp.getBoolean("isCaptureHelpShown", false);
		if (!isHelpShown) {
			showHelp();
		} else {
			dissmissHelp();
		}

		mPausing = false;

		if (!mInAniview) {
			if (mSnapViewDown.getVisibility() == View.VISIBLE) {
				mSnapViewDown.setVisibility(View.INVISIBLE);
			}
			if (mSnapViewUp.getVisibility() == View.VISIBLE) {
				mSnapViewUp.setVisibility(View.INVISIBLE);
			}
			if (mNoteVisible) {
				mNoteBarLayout.setVisibility(View.VISIBLE);
			}
		}
		try {
			LanguageSettingCapture.init(CaptureActivity.this, mChooseFromLang,
					mSwapLang, mChooseToLang, mLangChangeListener);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			showDialog(DIAG_FILE_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			showDialog(DIAG_FILE_NOT_FOUND);
		}
		// No preview starts behind the frozen view; turning the pause toggle off restarts it.
		if (!mPreviewing && !mStartPreviewFail && !mInAniview) {
			try {
				AppUtil.LOGE(TAG, "startPreView");
				startPreview();
			} catch (CameraHardwareException e) {
				showCameraErrorAndFinish();
				return;
			}
		}

		// Setup waits for a surface; without one, surfaceChanged performs it later.
		if (mSurfaceHolder != null) {
			if (!mFirstTimeInitialized) {
				mHandler.sendEmptyMessage(FIRST_TIME_INIT);
			} else {
				initializeSecondTime();
			}
		}
		keepScreenOnAwhile();

		// Auto mode resumes checking at once; the other modes wait for a touch or the shutter.
		if(!mInAniview){
			if(AUTO_RECOG == mAutoRecog){
				mState = State.CHECKING;
			} else{
				mState = State.IDLE;
			}
		}
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		mSilenceMode = pref.getBoolean(getString(R.string.key_silence), false);
		if (mInAniview) {
			mAniView.SetresumeStatus(true);
		}
	}

	/**
	 * Back first releases the pause toggle, which also leaves the frozen view; only an unpaused
	 * back reaches the default handling. The camera key snaps, the focus key focuses without
	 * recognizing, and the volume keys adjust the music stream.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			if (mPauseBtn.isChecked()) {
				mPauseBtn.setChecked(false);
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_CENTER: {
			// Only the first event of a held key acts, so holding the key does not refocus again
			// and again.
			if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
				doFocus(true);
				if (mShutterButton.isInTouchMode()) {
					mShutterButton.requestFocusFromTouch();
				} else {
					mShutterButton.requestFocus();
				}
				mShutterButton.setPressed(true);
			}
			break;
		}
		case KeyEvent.KEYCODE_VOLUME_UP :
        {
            CamDictApplication.mAudioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI);
            
            break;
        }
		case KeyEvent.KEYCODE_VOLUME_DOWN :
        {
            CamDictApplication.mAudioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
            break;
        }
		case KeyEvent.KEYCODE_CAMERA: {
			if (!mInAniview && mFirstTimeInitialized
					&& event.getRepeatCount() == 0) {
				// mCapture tells the shutter release and the focus-key release not to show the
				// mode controls while a picture is pending.
				mCapture = true;
				doSnap();
			}
			break;
		}
		case KeyEvent.KEYCODE_FOCUS: {
			if (!mInAniview && mFirstTimeInitialized) {
				if (event.getRepeatCount() == 0) {
					mCapture = false;
					dismissRegView();
					mJustFocus = true;
					doFocus(true);
				}
			}
			break;
		}
		default: {
			handled = super.onKeyDown(keyCode, event);
		}
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
        {
            break;
        }
		case KeyEvent.KEYCODE_FOCUS: {
			if (mFirstTimeInitialized) {
				if (!mCapture) {
					showRegView();
				}

				doFocus(false);
			}
			break;
		}
		default: {
			handled = super.onKeyUp(keyCode, event);
		}
		}
		return handled;
	}

	/**
	 * Repeats the parts of first-time setup that onPause undid: orientation listener, tone player,
	 * media receiver and a fresh storage check.
	 */
	private void initializeSecondTime() {
		if (mOrientationListener != null) {
			mOrientationListener.enable();
		}
		initializeFocusTone();
		installIntentFilter();
		checkStorage(null);
	}

	/**
	 * Removes the image at mPhotoPath if it exists; errors are only logged.
	 */
	private void deleteOldFile() {
		if (null != mPhotoPath) {
			try {
				File f = new File(mPhotoPath);
				if (f.exists()) {
					f.delete();
				}
			} catch (Exception e) {
				AppUtil.LOGW(TAG, "deleteOldFile error:", e);
			}
		}
	}

	Bitmap mHelpBitmap = null;

	/**
	 * Loads the help image once in RGB_565 and shows the overlay; if decoding runs out of memory
	 * the overlay shows without an image. A tap on it reaches onClick, which records help as
	 * shown.
	 */
	private void showHelp() {

		if (mHelpBitmap == null) {
			try {
				mHelpBitmap = AppUtil.readBitmapByDecodeStream(getResources(),
						R.drawable.help_capture, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		ImageView imageViewHelp = (ImageView) findViewById(R.id.ivHelp);
		imageViewHelp.setImageBitmap(mHelpBitmap);
		findViewById(R.id.help_linearLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.help_linearLayout).setOnClickListener(this);
	}

	/**
	 * Hides the overlay and frees its bitmap, detaching it from the ImageView as well.
	 */
	private void dissmissHelp() {

		findViewById(R.id.help_linearLayout).setVisibility(View.GONE);
		AppUtil.recycleBitmap(mHelpBitmap);
		mHelpBitmap = null;
		ImageView imageViewHelp = (ImageView) findViewById(R.id.ivHelp);
		imageViewHelp.setImageBitmap(null);
	}

	/**
	 * Click handler for help, pause, note bar, mode buttons, result actions and note rows.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help_linearLayout: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_BTN_HELP);
			// Marking help as shown lets SHOW_TIPS, sent 500 ms later, display the first mode tip.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("isCaptureHelpShown", true).commit();
			dissmissHelp();
			mHandler.sendEmptyMessageDelayed(SHOW_TIPS, 500);
			break;
		}
		case R.id.pause_layout: {
			// The pause area does nothing while its toggle is hidden; otherwise it flips the
			// toggle, which runs ToggleChangeListener.
			if (View.INVISIBLE == mPauseBtn.getVisibility()) {
				break;
			}

			if (mPauseBtn.isChecked()) {
				mPauseBtn.setChecked(false);
			} else {
				mPauseBtn.setChecked(true);
			}
			break;
		}

		case R.id.notehide: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_NOTEBAR_DOWN);
			mNoteBarLayout.startAnimation(downwardFrame);
			break;
		}
		case R.id.noteappear: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_NOTEBAR_UP);
			mNoteBarLayout.startAnimation(upwardFrame);
			break;
		}
		case R.id.main_trans_btn: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_BTN_BACK_MAIN);
			// Leaving while paused clears the frozen view and mInAniview first; mInAniview is
			// static and onResume reads it.
			if (mPauseBtn.isChecked()) {
				mAniView.clearall();
				mAniView.setVisibility(View.INVISIBLE);
				mInAniview = false;
				mState = State.CHECKING;

			}
			finish();
			break;
		}
		// Switch to auto mode: shows the pause control, moves the seek bar to its auto stop,
		// clears any pause and starts checking.
		case R.id.ImageAutoMode: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_MODE_AUTO_CLICK);
			mCrossBarAuto.setVisibility(View.VISIBLE);
			mCrossBarHand.setVisibility(View.INVISIBLE);
			mShutterLayout.setVisibility(View.GONE);
			mPauseLayout.setVisibility(View.VISIBLE);
			mSeekBar.setProgress(Seek_Min);
			mAutoRecog = AUTO_RECOG;

			mPauseBtn.setVisibility(View.VISIBLE);
			mPauseBtn.setChecked(false);
			mPausePressed = false;

			beginCatchWord();
			mHandler.sendEmptyMessageDelayed(SHOW_TIPS, 100);
			break;
		}
		// Switch to hand mode: unpauses, hides the pause control, cancels a running autofocus,
		// marks the next focus as focus-only and restarts the preview.
		case R.id.ImageHandMode: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_MODE_HAND_CLICK);
			mCrossBarAuto.setVisibility(View.INVISIBLE);
			mCrossBarHand.setVisibility(View.VISIBLE);

			if (mPauseBtn.isChecked()) mPauseBtn.setChecked(false);

			mShutterLayout.setVisibility(View.GONE);
			mPauseLayout.setVisibility(View.INVISIBLE);
			mSeekBar.setProgress(Seek_Middle);
			mJustFocus = true;
			mDamnit = true;
			mCameraDevice.cancelAutoFocus();
			mAutoRecog = HAND_RECOG;

			mPauseBtn.setVisibility(View.INVISIBLE);

			mShutterButton.setVisibility(View.VISIBLE);
			if(!mPreviewing){
				AppUtil.LOGE(TAG, "restartPreview!");
			}
			restartPreview();
			mHandler.sendEmptyMessageDelayed(SHOW_TIPS, 100);
			break;
		}
		// Switch to snap mode: hides both crossbars and the popup and shows the shutter.
		case R.id.ImageCaptureMode: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_MODE_SNAP_CLICK);
			mCrossBarAuto.setVisibility(View.INVISIBLE);
			mCrossBarHand.setVisibility(View.INVISIBLE);
			mSeekBar.setProgress(Seek_Max);
			dismissPopResult();

			mAutoRecog = SNAP_RECOG;
			mPauseLayout.setVisibility(View.GONE);
			mShutterLayout.setVisibility(View.VISIBLE);

			mCapture_transbox.setVisibility(View.INVISIBLE);
			mHandler.sendEmptyMessageDelayed(SHOW_TIPS, 100);
			break;
		}
		// Saves the word and translation to the word-book provider unless the same pair is already
		// there; the query matches both columns, so a word with a different translation is added
		// as a new row.
		case R.id.capture_add: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_EXTEND_ADD);
			String result = mTextOutput.getText().toString();

			if (mTextTyped != null && mTextTyped.length() != 0) {

				if (result != null && result.length() != 0) {
					String[] PROJECTION = { "_id", "word",
							"translate" };
					String where = "word" + "=?" + " and "
							+ "translate" + " =?";
					String[] whereArgs = { mTextTyped, result };
					Cursor mCamdictCursor = getContentResolver().query(
							CONTENT_URI, PROJECTION, where, whereArgs, null);
					// A null cursor also counts as no match, so the pair is inserted.
					if (mCamdictCursor == null || mCamdictCursor.getCount() == 0) {
						ContentValues values = new ContentValues();
						values.put("word", mTextTyped);
						values.put("translate", result);
						values.put("translate_from", mTranslateTask.getFrom());
						values.put("translate_to",
								LanguageSettingCapture.getSecond());
						getContentResolver().insert(CONTENT_URI, values);
						Toast.makeText(this, R.string.add_success,
								Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(this, R.string.add_fail,
								Toast.LENGTH_SHORT).show();
					}
					if (mCamdictCursor != null)
						mCamdictCursor.close();

				} else {
					showToast(R.string.notranslateresult);
				}
			} else
				showToast(R.string.noword);
			break;

		}
		// Shares "word:translation" as plain text through the system chooser; an empty word or
		// translation only shows a toast.
		case R.id.capture_share: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_EXTEND_SHARE);
			String result = mTextOutput.getText().toString();

			if (mTextTyped != null && mTextTyped.length() != 0) {

				if (result != null && result.length() != 0) {

					Intent i = new Intent(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_TEXT,
							mTextTyped + ":" + mTextOutput.getText().toString());
					i.setType("text/plain");
					startActivity(Intent.createChooser(i,
							getString(R.string.share_by)));
				} else
					showToast(R.string.notranslateresult);
			} else
				showToast(R.string.noword);
			break;
		}
		// Opens the dictionary view only when an installed dictionary covers the detected source
		// language and the target; otherwise offers the no-dictionary dialog.
		case R.id.capture_more: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_EXTEND_DETAIL);
			if (DictUtil.isSomeDictInstalledByLang(this, mTranslateTask
					.getRealFrom(), LanguageSettingCapture.getSecond())) {
				String word = mTextInput.getText().toString();
				String translation = mTextOutput.getText().toString();
				if (word != null && word.length() != 0) {
					if (translation != null && translation.length() != 0) {
						Intent i = new Intent(this, DictViewActivity.class);
						i.putExtra("word", mTextInput.getText()
								.toString());
						i.putExtra("translate", mTextOutput.getText()
								.toString());
						i.putExtra("translate_from", mTranslateTask
								.getRealFrom());
						i.putExtra("translate_to", mTranslateTask.getTo());
						startActivity(i);
					} else
						showToast(R.string.notranslateresult);
				} else
					showToast(R.string.noword);
			} else {
				showDialog(DIAG_NO_DICT_Available);
			}
			break;
		}
		case R.id.capture_history: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_PHOTO_MENU_HISTORY);
			// Started with request 0; onActivityResult acts only on request 100.
			Intent i = new Intent(this, HistroyActivity.class);
			i.putExtra("is_shengci_shown", true);
			startActivityForResult(i, 0);

			break;
		}
		// Each note row opens the dictionary view with its own stored pair; row one uses
		// mNoteLanguage[0] and [1], row two [2] and [3], row three [4] and [5].
		case R.id.note_total_1: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_NOTEBAR_NOTE_1);
			String word = noteFromFirst.getText().toString();
			String translation = noteToFirst.getText().toString();
			if (word != null && word.length() != 0) {
				if (translation != null && translation.length() != 0) {
					if (DictUtil.isSomeDictInstalledByLang(this,
							mNoteLanguage[0], mNoteLanguage[1])) {
						Intent i = new Intent(this, DictViewActivity.class);
						i.putExtra("word", noteFromFirst.getText()
								.toString());
						i.putExtra("translate", noteToFirst.getText()
								.toString());
						i
								.putExtra("translate_from",
										mNoteLanguage[0]);
						i.putExtra("translate_to",
								mNoteLanguage[1]);
						startActivity(i);
					} else {
						Toast
								.makeText(this, R.string.no_trans_message,
										Toast.LENGTH_SHORT).show();
					}
				} else
					showToast(R.string.notranslateresult);
			} else
				showToast(R.string.noword);
			break;
		}
		// Row two, with languages mNoteLanguage[2] and [3].
		case R.id.note_total_2: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_NOTEBAR_NOTE_2);
			String word = noteFromSecond.getText().toString();
			String translation = noteToSecond.getText().toString();
			if (word != null && word.length() != 0) {
				if (translation != null && translation.length() != 0) {
					if (DictUtil.isSomeDictInstalledByLang(this,
							mNoteLanguage[2], mNoteLanguage[3])) {
						Intent i = new Intent(this, DictViewActivity.class);
						i.putExtra("word", noteFromSecond.getText()
								.toString());
						i.putExtra("translate", noteToSecond.getText()
								.toString());
						i
								.putExtra("translate_from",
										mNoteLanguage[2]);
						i.putExtra("translate_to",
								mNoteLanguage[3]);
						startActivity(i);
					} else {
						Toast
								.makeText(this, R.string.no_trans_message,
										Toast.LENGTH_SHORT).show();
					}

				} else
					showToast(R.string.notranslateresult);
			} else
				showToast(R.string.noword);
			break;
		}
		// Row three, with languages mNoteLanguage[4] and [5].
		case R.id.note_total_3: {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_NOTEBAR_NOTE_3);
			String word = noteFromThird.getText().toString();
			String translation = noteToThird.getText().toString();
			if (word != null && word.length() != 0) {
				if (translation != null && translation.length() != 0) {
					if (DictUtil.isSomeDictInstalledByLang(this,
							mNoteLanguage[4], mNoteLanguage[5])) {
						Intent i = new Intent(this, DictViewActivity.class);
						i.putExtra("word", noteFromThird.getText()
								.toString());
						i.putExtra("translate", noteToThird.getText()
								.toString());
						i
								.putExtra("translate_from",
										mNoteLanguage[4]);
						i.putExtra("translate_to",
								mNoteLanguage[5]);
						startActivity(i);
					} else {
						Toast
								.makeText(this, R.string.no_trans_message,
										Toast.LENGTH_SHORT).show();
					}

				} else
					showToast(R.string.notranslateresult);
			} else
				showToast(R.string.noword);
			break;
		}
		}
	}

	/**
	 * Callbacks from the capture language bar: the preview stops while its dialog is open unless
	 * auto mode is paused, and a language change retranslates the current text and updates which
	 * speech buttons may play.
	 */
	private LanguageSettingCapture.OnLanguageChanged mLangChangeListener = new LanguageSettingCapture.OnLanguageChanged() {
		@Override
		public void onLanguageDialogClose() {
			// In paused auto mode the preview is already stopped, so nothing restarts.
			if (mAutoRecog == AUTO_RECOG && mPauseBtn.isChecked()) {
			} else {
				restartPreview();
			}
		}
		@Override
		public void onLanguageChanged(String from, String to, int engine) {
			beginTranslate();
			int i;
			if (mPopSpeechIn != null) {
				mPopSpeechIn.setEnabled(false);
				for (i = 0; i < LanguageSettingCapture.mLanguagesFrom.length; i++) {
					if (LanguageSettingCapture.getFirst()
							.equalsIgnoreCase(
									LanguageSettingCapture.mLanguagesFrom[i].code)) {
						mPopSpeechIn
								.setEnabled(LanguageSettingCapture.mLanguagesFrom[i].speech);
						AppUtil.LOGE(
								TAG,
								"Language enable = "
										+ Boolean
												.toString(LanguageSettingCapture.mLanguagesFrom[i].speech));
						break;
					}
				}
			}
			if (mPopSpeechOut != null) {
				mPopSpeechOut.setEnabled(false);
				for (i = 0; i < LanguageSetting.mLanguages.length; i++) {
					if (LanguageSettingCapture.getSecond().equalsIgnoreCase(
							LanguageSetting.mLanguages[i].code)) {
						mPopSpeechOut.setEnabled(LanguageSetting.mLanguages[i].speech);
						AppUtil.LOGE(
								TAG,
								"Language enable = "
										+ Boolean
												.toString(LanguageSetting.mLanguages[i].speech));
						break;
					}
				}
			}
		}
		@Override
		public void onLanguageDialogShow() {
			if (mAutoRecog == AUTO_RECOG && mPauseBtn.isChecked()) {
			} else {
				stopPreview();
			}
		}
	};

	/**
	 * Callbacks from LanguageSetting: the pause toggle is cleared while its dialog is open and its
	 * earlier state restored on close; outside auto mode the preview stops and restarts around the
	 * dialog.
	 */
	private LanguageSetting.OnLanguageChanged mLangChangeListener2 = new LanguageSetting.OnLanguageChanged() {
		boolean mOldCheckState;

		@Override
		public void onLanguageDialogClose() {
			if (mAutoRecog == AUTO_RECOG && !mOldCheckState) {
				AppUtil.LOGE(TAG, "onLanguageDialogClose");

			}
			mPauseBtn.setChecked(mOldCheckState);

			if(mAutoRecog != AUTO_RECOG){
				restartPreview();
			}
		}
		@Override
		public void onLanguageChanged(String from, String to, int engine) {
			beginTranslate();
		}
		@Override
		public void onLanguageDialogShow() {
			// The toggle state is kept before unchecking, for onLanguageDialogClose to restore.
			mOldCheckState = mPauseBtn.isChecked();
			if (mAutoRecog == AUTO_RECOG && !mOldCheckState) {
				AppUtil.LOGE(TAG, "setchecked 1");
			}
			mPauseBtn.setChecked(false);
			if(mAutoRecog != AUTO_RECOG){
				stopPreview();
			}
				
		}
	};

	/**
	 * Stops speech, refreshes the speech-in button for the source language, and translates the
	 * input text with the frozen-view or live task; an empty input triggers no translation.
	 */
	private void beginTranslate() {
		TextToSpeechInterface.stop();
		if (null != mPopSpeechIn) {
			mPopSpeechIn.setEnabled(false);
			for (int nIndex = 0; nIndex < LanguageSettingCapture.mLanguagesFrom.length; nIndex++) {
				if (LanguageSettingCapture.getFirst()
						.equalsIgnoreCase(
								LanguageSettingCapture.mLanguagesFrom[nIndex].code)) {
					mPopSpeechIn
							.setEnabled(LanguageSettingCapture.mLanguagesFrom[nIndex].speech);
					AppUtil.LOGE(
							TAG,
							"Language enable = "
									+ Boolean
											.toString(LanguageSettingCapture.mLanguagesFrom[nIndex].speech));
					break;
				}
			}
		}
		// The current input becomes mTextTyped, which add and share read.
		mTextTyped = mTextInput.getText().toString();
		if (mTextTyped.length() > 0) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);
			if(mInAniview){
				mAniTranslateTask.translate(CaptureActivity.this, 
						LanguageSettingCapture.getFirst(),
						LanguageSettingCapture.getSecond(),
						LanguageSettingCapture.getEngine());
			}
			else
				mTranslateTask.translate(CaptureActivity.this, 
						LanguageSettingCapture.getFirst(),
						LanguageSettingCapture.getSecond(),
						LanguageSettingCapture.getEngine());
		}
	}

	/**
	 * Speaks the input text in the detected source language, handing over the input row's buttons
	 * and animation views; exceptions are only printed.
	 */
	View.OnClickListener mPopSpeechInListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				TextToSpeechInterface.TestToSpeech(mTextInput.getText()
						.toString(), mTranslateTask.getRealFrom(), LanguageSettingCapture
						.getSecond(), CaptureActivity.this, mPopSpeechIn,
						mPopSpeechOut, true, mPopSpeechAnimFrom,
						mPopSpeechAnimBgFrom, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Speaks the translation in the target language with the output row's buttons and animation
	 * views.
	 */
	View.OnClickListener mPopSpeechOutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextToSpeechInterface.TestToSpeech(mTextOutput.getText()
					.toString(), LanguageSettingCapture.getSecond(),
					mTranslateTask.getRealFrom(), CaptureActivity.this, mPopSpeechOut, mPopSpeechIn,
					false, mPopSpeechAnimTo, mPopSpeechAnimBgTo, true);
		}
	};

	/**
	 * Sets the flash to torch or off and restarts the preview; when the camera rejects the
	 * parameters, the torch button is hidden and isTorchVisible cleared, so the pause toggle will
	 * not show it again.
	 */
	public CompoundButton.OnCheckedChangeListener mTorchChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_TORCH);
				Camera.Parameters parameters = mCameraDevice.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				try {
					mCameraDevice.setParameters(parameters);
				} catch (Exception e) {
					e.printStackTrace();
					mTorchButton.setVisibility(View.INVISIBLE);
					isTorchVisible = false;
					return;
				}
				mCameraDevice.startPreview();
				buttonView.setText(null);
			} else {
				Camera.Parameters parameters = mCameraDevice.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				try {
					mCameraDevice.setParameters(parameters);
				} catch (Exception e) {
					e.printStackTrace();
					mTorchButton.setVisibility(View.INVISIBLE);
					isTorchVisible = false;
					return;
				}
				mCameraDevice.startPreview();
				buttonView.setText(null);
			}
		}
	};

	/**
	 * Request 100: an OK result is passed on and the activity finishes; any other result deletes
	 * the stored photo.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(resultCode, data);
				finish();
			} else {
				deleteOldFile();
			}
		}
	}

	/**
	 * Stores the holder and, while active, binds it on creation and runs first-time or second-time
	 * setup. Without a surface or a camera it returns early, and in the no-camera case the holder
	 * is not stored.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		AppUtil.LOGI(TAG, "surfaceChanged>>> " + w + "," + h);
		if (holder.getSurface() == null) {
			AppUtil.LOGD(TAG, "holder.getSurface() == null");
			return;
		}

		if (mCameraDevice == null)
			return;

		mSurfaceHolder = holder;
		if (mPausing || isFinishing())
			return;

		// isCreating is true only for the change right after creation, so the display is bound
		// once per surface.
		if (holder.isCreating()) {
			setPreviewDisplay(holder);
		}

		if (!mFirstTimeInitialized) {
			mHandler.sendEmptyMessage(FIRST_TIME_INIT);
		} else {
			initializeSecondTime();
		}

		AppUtil.LOGI(TAG, "surfaceChanged<<<");
	}

	/**
	 * All binding and setup happen in surfaceChanged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		return;
	}

	/**
	 * The preview stops before the surface goes, and the holder is dropped so onResume waits for a
	 * new one.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
		mSurfaceHolder = null;
	}

	/**
	 * Button that draws its label rotated by -90 degrees around its centre with a white bold
	 * paint. onDraw moves the text into buttonText and clears the view text, so the base class
	 * draws only the background.
	 */
	private static class ButtonDIY extends Button {
		public ButtonDIY(Context context) {
			super(context);
		}

		private static final String TAG_BUTTON_DIY = "button_diy";

		/**
		 * Last non-empty label; kept because onDraw clears the view text, so later draws find it
		 * empty.
		 */
		private String buttonText = "Camdict";
		private String tempText;
		private Paint mButtonPaint;

		public ButtonDIY(Context context, AttributeSet attrs) {
			super(context, attrs);
			mButtonPaint = new Paint();
			mButtonPaint.setAntiAlias(true);
			mButtonPaint.setColor(Color.WHITE);
			mButtonPaint.setTextSize(getResources().getDimension(R.dimen.capture_button_paint_text_size));
			mButtonPaint.setFakeBoldText(true);
			setGravity(Gravity.CENTER_HORIZONTAL);
			setEllipsize(TextUtils.TruncateAt.END);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			tempText = getText().toString();
			if (tempText.length() > 0) {
					AppUtil.LOGI(TAG, "buttonText = " + Integer.toString(getHeight()));
					buttonText = tempText.toString();
			}

			Rect mRect = new Rect();
			mButtonPaint.getTextBounds(buttonText, 0, buttonText.length() - 1,mRect);
			// Clearing the text before super.onDraw stops the base class from drawing the label
			// unrotated.
			setText(null);
			super.onDraw(canvas);
			canvas.save();
			canvas.rotate(-90, getWidth() / 2, getHeight() / 2);
			float disenty = getResources().getDisplayMetrics().density;
			// Positions are in the rotated canvas: x centres the measured text width across
			// getWidth less 4 dp. y with width 60 and height 200 is (200 - 60) / 2 + 60 / 2 + 60 /
			// 8 = 70 + 30 + 7 = 107, using integer division.
			float x = (getWidth() - mRect.width())/ 2.0f - 4*disenty;
			float y = (getHeight() - getWidth()) / 2 + getWidth() / 2 + getWidth() / 8;
			canvas.drawText(buttonText, x, y, mButtonPaint);
			canvas.restore();
		}
	}

	/**
	 * Flags that word catching began and moves an idle pipeline to CHECKING unless the capture
	 * language dialog is showing; other states finish their cycle first.
	 */
	private void beginCatchWord() {
			isBeginCatchWord = true;
			if(!LanguageSettingCapture.isShowing()&&mState == State.IDLE){
				mState = State.CHECKING;
			}
	}

	/**
	 * A shutter press saves and sets mPausePressed, hides the result UI and starts focusing; a
	 * release with no snap requested or no storage restores the pause flag and controls. Either
	 * way mCapture is cleared and the focus is focus-only.
	 */
	@Override
	public void onShutterButtonFocus(ShutterButton b, boolean pressed) {
		if (mPausing) {
			return;
		}
		switch (b.getId()) {
		case R.id.shutter_button:
			if (pressed) {
				mOldPP = mPausePressed;
				mPausePressed = true;
				dismissRegView();
			} else {
				if (!mCapture || mPicturesRemaining <= 0) {
					mPausePressed = mOldPP;
					if (!mPausePressed) {
						mState = State.CHECKING;
					}
					showRegView();
				}
			}
			mCapture = false;

			mJustFocus = true;
			doFocus(pressed);
			break;
		}
	}

	/**
	 * Shows the control for the current mode: pause for auto, none for hand, shutter for snap;
	 * does nothing before the first frame.
	 */
	void showRegView() {
		if(mSupportPreview){
			if (AUTO_RECOG == mAutoRecog) {
				mPauseLayout.setVisibility(View.VISIBLE);
				mShutterLayout.setVisibility(View.GONE);
			} else if (HAND_RECOG == mAutoRecog) {
				mPauseLayout.setVisibility(View.INVISIBLE);
				mShutterLayout.setVisibility(View.GONE);
			} else {
				mPauseLayout.setVisibility(View.GONE);
				mShutterLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Hides the pause button, note bar, translation box and both popups, leaving only the note-bar
	 * show button.
	 */
	void dismissRegView() {
		mPauseBtn.setVisibility(View.INVISIBLE);
		mNoteBarLayout.setVisibility(View.INVISIBLE);
		mNoteappear.setVisibility(View.VISIBLE);
		mNoteVisible = false;

		mCapture_transbox.setVisibility(View.INVISIBLE);
		dismissPopList();
		dismissPopResult();
	}

	@Override
	public void onShutterButtonClick(ShutterButton b) {
		if (mPausing) {
			return;
		}
		switch (b.getId()) {
		case R.id.shutter_button:
			mCapture = true;
			doSnap();
			break;
		}
	}

	/**
	 * pressed starts autofocus and false cancels it; with infinity focus there is nothing to wait
	 * for, so mState goes straight to FOCUS_EDN. Camera errors are logged and dropped.
	 */
	private void doFocus(boolean pressed) {
		AppUtil.LOGI(TAG, "doFocus " + pressed);
		try {
			if (!FOCUS_MODE_INFINITY.equals(mFocusMode)) {
				if (pressed) {
					autoFocus();
				} else {
					cancelAutoFocus();
				}
			} else {
				mState = State.FOCUS_EDN;
			}
		} catch (RuntimeException e) {
			AppUtil.LOGE(TAG, e);
		} catch (Exception e) {
			AppUtil.LOGE(TAG, e);
		}
	}

	/**
	 * Takes the picture at once when focus has finished or infinity is used; while focusing it
	 * marks FOCUSING_SNAP_ON_FINISH so onAutoFocus snaps when focus ends. With focus not started,
	 * nothing happens.
	 */
	private void doSnap() {
		AppUtil.LOGI(TAG, "doSnap: mFocusState=" + mFocusState);

		if (!FOCUS_MODE_INFINITY.equals(mFocusMode)
				&& !(mFocusState == FOCUS_SUCCESS || mFocusState == FOCUS_FAIL)) {
			if (mFocusState == FOCUSING) {
				mFocusState = FOCUSING_SNAP_ON_FINISH;
			}
		} else {
			onSnap();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		AppUtil.LOGD(TAG, "ddebug onRestoreInstanceState");
		// A restored activity puts the seek bar at the hand-mode stop.
		mSeekBar.setProgress(Seek_Middle);
	}

	boolean mCapture = false;

	/**
	 * Takes one picture: skips while paused, during another snapshot or without storage, sets
	 * rotation and flash, stops frame delivery, plays the shutter slides and calls takePicture.
	 * Afterwards mPreviewing is false because the camera stops its preview for a capture.
	 */
	public void onSnap() {
		AppUtil.LOGW(TAG, "onSnap " + mPausing + "," + mStatus + "," + mPicturesRemaining);
		if (mPausing || mStatus == SNAPSHOT_IN_PROGRESS || mPicturesRemaining < 1) {
			return;
		}

		mStatus = SNAPSHOT_IN_PROGRESS;

		AppUtil.LOGI(TAG, "mLastOrientation = " + mLastOrientation);
		// mLastOrientation becomes the picture rotation.
		mParameters.setRotation(mLastOrientation);

		// set flash on
		if (mTorchButton.isChecked()) {
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		}
		try {
			mCameraDevice.setParameters(mParameters);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Frame delivery stops during the capture; startPreview installs the callback again.
		setPreviewCallback(null);
		AppUtil.LOGW(TAG, "onSnap begin takePicture");

		try {
			// The slides are sent to mHandler so they run on the main thread; the threads only
			// send the messages.
			new Thread() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(SNAP_UP);
				}
			}.start();
			new Thread() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(SNAP_DOWN);
				}
			}.start();
			// With Util.isGalaxyNexus() true, the capture starts 200 ms later on a Timer thread.
			if (Util.isGalaxyNexus()) {
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						mCameraDevice.takePicture(mShutterCallback, mRawPictureCallback, mJpegPictureCallback);
					}
				}, 200);
			} else {
				mCameraDevice.takePicture(mShutterCallback, mRawPictureCallback, mJpegPictureCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showCameraErrorAndFinish();
		}
		// mCapture stays true until the next shutter focus change clears it.
		mCapture = true;
		mPreviewing = false;
	}

	/**
	 * The shutter moment resets the focus state, so the next focus starts fresh.
	 */
	Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			AppUtil.LOGI(TAG, "mShutterCallback  ");
			clearFocusState();
		}
	};

	Camera.PictureCallback mRawPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] rawData, Camera camera) {
			AppUtil.LOGI(TAG, "mRawPictureCallback  ");
		}
	};

	/**
	 * Ends a focus run according to mFocusState: a waiting snap records success or failure and
	 * snaps; an ordinary run returns to IDLE when focus-only, or to FOCUS_EDN so the sharpest
	 * frame is recognized; after the state was cleared it only restores the controls.
	 */
	private final class AutoFocusCallback implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean focused, Camera camera) {
			AppUtil.LOGD(TAG, "onAutoFocus " + mFocusState + " " + focused);

			if (mFocusState == FOCUSING_SNAP_ON_FINISH) {
				if (focused) {
					mFocusState = FOCUS_SUCCESS;
				} else {
					mFocusState = FOCUS_FAIL;
				}
				onSnap();
			} else if (mFocusState == FOCUSING) {
				if (mJustFocus) {
					mState = State.IDLE;
					showRegView();
				} else {
					mState = State.FOCUS_EDN;
				}

				mJustFocus = false;
				mFocusState = FOCUS_SUCCESS;
			} else if (mFocusState == FOCUS_NOT_STARTED) {
				showRegView();
			}
		}
	}
	
	/**
	 * Writes data to a new time-named file and keeps its path in mPhotoPath; failures are only
	 * logged.
	 */
	private void storeImage(byte[] data) {
		AppUtil.LOGI(TAG, "storeimage");

		try {
			mPhotoPath = Util.createNamebyTime(".jpg");
			File f = new File(mPhotoPath);
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(data);
			fos.flush();
			fos.close();
		} catch (Exception ex) {
			AppUtil.LOGE(TAG, "Exception while compressing image.", ex);
		}
		AppUtil.LOGI(TAG, "storeimage finish");
	}

	/**
	 * Runs for each preview frame. The first frame sizes the buffers and shows the controls; later
	 * frames are copied into pausePic and advance mState. mCompare tracks whether mostClear holds
	 * a frame of the current focus run.
	 */
	private final class PreviewCallback implements
			Camera.PreviewCallback {
		int ret;
		boolean mSaving = false;
		boolean mCompare = false;
		long time;
		int size = -1;
		@Override
		public void onPreviewFrame(final byte[] data, final Camera camera) {
			if (mPreviewCallbackCheck) {
				// mostClear holds only the luma plane, width * height bytes; for 800x480 that is
				// 384000 of the 576000 bytes in an NV21 frame.
				size = mPreviewWidth * mPreviewHeight;
				mostClear = new byte[size];
				pausePic = new byte[data.length];

				mPreviewCallbackCheck = false;
				if (null != data && data.length > 0) {
					if (mAutoRecog == AUTO_RECOG) {
						mPauseBtn.setVisibility(View.VISIBLE);
					}
					mSwitchBar.setVisibility(View.VISIBLE);
					findViewById(R.id.language_bar).setVisibility(View.VISIBLE);
					mSupportPreview = true;
					if (mSupportPreview) {
						Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
						mSensorManager.registerListener(mAcceleratelistener, sensor,SensorManager.SENSOR_DELAY_UI);
					}
					// Auto mode begins with a focus run, so the first recognition uses the
					// sharpest frame.
					if (mAutoRecog == AUTO_RECOG) {
						mState = State.FOCUSING;
						mFocusState = FOCUS_NOT_STARTED;
						doFocus(true);
					} 
				}
			} else {
				// A paused auto mode ignores frames entirely, leaving pausePic at the frozen
				// frame.
				if (AUTO_RECOG == mAutoRecog) {
					if(mPausePressed){
						return;
					}
				}
				AppUtil.LOGI(TAG, "debug state " + mState);
				// An idle pipeline resumes checking by itself only in unpaused auto mode; other
				// modes wait for beginCatchWord.
				if (mState == State.IDLE) {
					if (AUTO_RECOG == mAutoRecog) {
						if(mPausePressed){
							return;
						}else{
							mState = State.CHECKING;
						}
					} else {
						return;
					}
				}

				// pausePic is resized when the frame length changes, then overwritten with every
				// frame, so the frozen view and gestures see the latest one.
				if (pausePic.length != data.length) {
					pausePic = new byte[data.length];
				}
				System.arraycopy(data, 0, pausePic, 0, data.length);

				if (mState == State.CHECKING) {
					ret = 1;
					if (ret == 0) {
						mState = State.FOCUSING;
						mFocusState = FOCUS_NOT_STARTED;
						doFocus(true);
						return;
					}
					// Checking starts a new SAVING cycle with the frame count at zero.
					mState = State.SAVING;
					SAVED_FRAMES = 0;
				}

				// While focusing, the first frame seeds mostClear and each later one is compared
				// with it by the engine; a result of 2 replaces it, so mostClear ends as the
				// sharpest frame seen before focus ended.
				if (mState == State.FOCUSING) {
					if (!mCompare) {
						mCompare = true;
						System.arraycopy(data, 0, mostClear, 0, size);
					} else {
						time = System.currentTimeMillis();
						// When the engine is missing it is created and this frame is not compared.
						if(BCREngine.getInstance() == null){
							((CamDictApplication)getApplication()).initBCREngine();
						}
						else
						{
							ret = BCREngine.getInstance().compareImageClear(mostClear, data, mPreviewWidth,
								mPreviewHeight);
							time = System.currentTimeMillis() - time;

							AppUtil.LOGI(TAG, "debug " + time + "compareImageClear " + ret);

							// if ret == 2, data is clearer than mostClear, so replace it
							if (ret == 2){
								System.arraycopy(data, 0, mostClear, 0, size);
							}
						}
					}
				} else if (mState == State.FOCUS_EDN) {
						// After focus ends the kept frame is recognized once; with mCompare false
						// no frame was collected, so nothing is sent.
						if (mCompare) {
							mState = State.RECOGNIZING;
							AppUtil.LOGI(TAG, "data " + mostClear.length + "\t"
										+ data.length);
							previewRecognizeCard(mostClear,
										mPreviewWidth, mPreviewHeight);
							mCompare = false;
						} else {
							AppUtil.LOGE(TAG, "mState == State.FOCUS_EDN");
						}
					
				} else if (mState == State.SAVING) {
					// mSaving drops frames that arrive while a save is still running.
					if (mSaving)
						return;
					
					mSaving = true;
					AppUtil.LOGD(TAG, "preview Callback:" + SAVED_FRAMES);
					// With MAX_FRAMES 3, the first and second frames are saved; the third is
					// saved, then all three are recognized and the count resets to 0.
					if (SAVED_FRAMES < MAX_FRAMES) {
						
						try {
							int ret = BCREngine.getInstance().saveFrame(data, mPreviewWidth,
									mPreviewHeight);
							AppUtil.LOGD(TAG, "saveFrmae " + ret);
						} catch (Exception e) {
							this.ret = 0;
						}
						SAVED_FRAMES++;
						
						if (SAVED_FRAMES >= MAX_FRAMES) {
							mState = State.RECOGNIZING;
							SAVED_FRAMES = 0;
						
							previewRecognizeSavedFrames();
						}
					}
					mSaving = false;
				}
			}
		}
	}

	/**
	 * Clears the focus state unless a snap is waiting on it, and ends FOCUSING by moving to
	 * FOCUS_EDN.
	 */
	private void cancelAutoFocus() {
		AppUtil.LOGI(TAG, "cancelAutoFocus mFocusState:" + mFocusState);
		if (mFocusState == FOCUSING || mFocusState == FOCUS_SUCCESS
				|| mFocusState == FOCUS_FAIL) {
			AppUtil.LOGI(TAG, "Cancel autofocus.");
		}
		if (mFocusState != FOCUSING_SNAP_ON_FINISH) {
			clearFocusState();
		}
		if (mState == State.FOCUSING) {
			mState = State.FOCUS_EDN;
		}
	}

	/**
	 * Allows autofocus when no snapshot runs, the preview is on and storage has room; while mState
	 * is FOCUSING storage is not required and no toast is shown. Otherwise a count of 0 shows the
	 * not-enough-space toast and a negative one the no-storage toast.
	 */
	private boolean canTakePicture() {
		AppUtil.LOGD(TAG, isCameraIdle() + ", " + mPreviewing + " " + mState);
		if (mState != State.FOCUSING) {
			if (mPicturesRemaining == 0) {
				Toast.makeText(this, R.string.not_enough_space,
						Toast.LENGTH_LONG).show();
			} else if (mPicturesRemaining < 0) {
				Toast.makeText(this, R.string.no_storage, Toast.LENGTH_LONG)
						.show();
			}
		}

		return isCameraIdle()
				&& mPreviewing
				&& (mPicturesRemaining > 0 || mState == State.FOCUSING);
	}

	/**
	 * Idle means no snapshot is in progress; the focus state only appears in the log.
	 */
	private boolean isCameraIdle() {
		AppUtil.LOGD(TAG, mStatus + "==" + IDLE + "   " + mFocusState + "==" + FOCUS_NOT_STARTED);
		return (mStatus == IDLE);
	}

	/**
	 * Sets FOCUSING before starting, so onAutoFocus treats the run as ordinary unless doSnap
	 * upgrades it to FOCUSING_SNAP_ON_FINISH meanwhile.
	 */
	private void autoFocus() {
		AppUtil.LOGI(TAG, "autoFocus()");
		if (canTakePicture()) {
			mFocusState = FOCUSING;
			AppUtil.LOGD(TAG, "begin autoFocus()");
			mCameraDevice.autoFocus(mAutoFocusCallback);
		}
	}

	// converts an NV21 frame (Y plane, then interleaved V/U) to ARGB pixels
	private Bitmap ByteTobitmap(byte[] bitmap, int w, int h) {
		// Each output pixel combines its luma byte with the chroma pair shared by its 2x2 block;
		// the chroma plane starts right after the w * h luma bytes.
		int frameSize = w * h;

		int[] rgba = new int[w * h];
		int yp = 0;
		for (int j = 0; j < h; j++) {
			// Two rows share one chroma row: rows 2 and 3 of a 640-wide frame both start at
			// frameSize + (2 >> 1) * 640 = frameSize + 640.
			int uvp = frameSize + (j >> 1) * w;
			int u = 0;
			int v = 0;
			for (int i = 0; i < w; i++, yp++) {
				// Luma below 16 is raised to 0 after subtracting 16, so negatives never reach the
				// products.
				int y = (0xff & ((int) bitmap[yp])) - 16;
				if (y < 0)
					y = 0;
				// A new V then U pair is read on each even column and reused on the following odd
				// column.
				if ((i & 1) == 0) {
					v = (0xff & bitmap[uvp++]) - 128;
					u = (0xff & bitmap[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				// Each channel is clamped to 0..262143 (2^18 - 1), and the shifts move its bits 10
				// to 17 into the red, green and blue bytes; r = 262143 gives (262143 << 6) &
				// 0xff0000 = 0xff0000.
				r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
				g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
				b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

				rgba[yp] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}

		Bitmap image = Bitmap.createBitmap(rgba, w, h, Bitmap.Config.ALPHA_8);
		if (image == null)
			AppUtil.LOGI("Msg", "Image is null");
		return image;
	}

	/**
	 * Gesture over the frozen frame: clears both bars and asks recognition of the dragged
	 * rectangle of pausePic, with coordinates passed unchanged; the result arrives as
	 * RECOG_S_FINISH.
	 */
	@Override
	public void onSlip(int sx, int sy, int ex, int ey) {
		AppUtil.LOGI(TAG, "Msg = Onslip");
		AppUtil.LOGI(TAG, "mPreviewWidth = " + Integer.toString(mPreviewWidth));
		AppUtil.LOGI(TAG, "sx:" + Integer.toString(sx));
		AppUtil.LOGI(TAG, "sy:" + Integer.toString(sy));
		AppUtil.LOGI(TAG, "ex:" + Integer.toString(ex));
		AppUtil.LOGI(TAG, "ey:" + Integer.toString(ey));
		mAniView.identificationBar.setHint(R.string.hint_inputbox);
		mAniView.translationBar.setHint(R.string.hint_outputbox);

		mAniView.identificationBar.setText(null);
		mAniView.translationBar.setText(null);
		regImage(pausePic, mPreviewWidth, mPreviewHeight, sx, sy, ex, ey);
	}

	/**
	 * Tap over the frozen frame: clears both bars and asks recognition at point (x, y) of
	 * pausePic.
	 */
	@Override
	public void onTap(int x, int y) {
		mAniView.identificationBar.setHint(R.string.hint_inputbox);
		mAniView.translationBar.setHint(R.string.hint_outputbox);
		mAniView.identificationBar.setText(null);
		mAniView.translationBar.setText(null);
		regPointImage(pausePic, mPreviewWidth, mPreviewHeight, x, y);
	}

	/**
	 * Loads the saved mode (hand by default) and the silence preference, and creates the
	 * accelerometer listener without registering it.
	 */
	private void initSensor() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		mAutoRecog = sp.getInt(KEY_AUTO_REG, HAND_RECOG);
		mSilenceMode = sp.getBoolean(getString(R.string.key_silence), false);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAcceleratelistener = new MySensorEventListener();
	}

	/**
	 * Tracks accelerometer readings: each event stores the new x, y and z in lastX, lastY and
	 * lastZ and records its time.
	 */
	class MySensorEventListener implements SensorEventListener {
		static final float THRESHOLD = 1.0f;
		long lastChangeTime;
		boolean moving = true;
		int stableKeeps = 0;
		PowerManager pm = null;
		PowerManager.WakeLock wl = null;
		public MySensorEventListener() {
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"PROXIMITY_SCREEN_OFF");
			stime = mtime = System.currentTimeMillis() * 2;
			needWeak = false;
			needAcquire = true;
		}
		long mtime, stime;
		boolean needWeak, needAcquire;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float f = Math.abs(lastX - event.values[0])+ Math.abs(lastY - event.values[1])	+ Math.abs(lastZ - event.values[2]);
			lastX = event.values[0];
			lastY = event.values[1];
			lastZ = event.values[2];
			lastChangeTime = System.currentTimeMillis();
		}

	}

	/**
	 * Pause toggle. Checking freezes the latest frame: the preview stops, live controls hide, and
	 * pausePic is converted to RGB and handed to mAniView for slip and tap recognition. Unchecking
	 * clears the view, recycles the bitmap, restores the controls and restarts the preview in
	 * CHECKING.
	 */
	class ToggleChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// mPausing stays true while frozen, which keeps showPopResult, the JPEG callback
				// and the shutter paths from acting.
				mPausing = true;
				mInAniview = true;
				stopPreview();
				dismissPopResult();
				((ToggleButton) findViewById(R.id.btn_camera_tip)).setChecked(false);
				mPausePressed = true;
				mPreviewing = false;
				mState = State.IDLE;
				mShutterButton.setVisibility(View.INVISIBLE);
				mCapture_transbox.setVisibility(View.INVISIBLE);
				mCrossBarAuto.setVisibility(View.INVISIBLE);
				mCrossBarHand.setVisibility(View.INVISIBLE);
				if (isTorchVisible) {
					mTorchButton.setVisibility(View.INVISIBLE);
				}
				mTipButton.setVisibility(View.INVISIBLE);
				if (pausePic != null) {
					// rgb is sized by the frame's byte count, which exceeds width * height, so it
					// has room for every pixel.
					int[] rgb = new int[pausePic.length];
					AppUtil.LOGI(TAG, "onCheckedChanged mPreviewWidth = "
							+ Integer.toString(mPreviewWidth));
					AppUtil.LOGI(TAG, "onCheckedChanged mPreviewHeight = "
							+ Integer.toString(mPreviewHeight));
					AppUtil.LOGI(TAG, "onCheckedChanged mSurfaceView.getWidth() = "
							+ Integer.toString(mSurfaceView.getWidth()));
					AppUtil.LOGI(TAG, "onCheckedChanged mSurfaceView.getHeight() = "
							+ Integer.toString(mSurfaceView.getHeight()));
					ColorConvert.YUV420sptoRGB(pausePic, rgb, mPreviewWidth, mPreviewHeight);
					image_fake = Bitmap.createBitmap(rgb, mPreviewWidth, mPreviewHeight,
							Bitmap.Config.RGB_565);
					mAniView.setAnimationResource(image_fake, CaptureActivity.this);
					mAniView.invalidate();
					mAniView.setVisibility(View.VISIBLE);
				}
			} else {
				mPausing = false;
				mInAniview = false;
				mAniView.clearall();
				mAniView.setVisibility(View.INVISIBLE);
				if (image_fake != null && !image_fake.isRecycled()) {
					image_fake.recycle();
				}
				mCrossBarAuto.setVisibility(View.VISIBLE);
				mCrossBarHand.setVisibility(View.INVISIBLE);
				mShutterButton.setVisibility(View.VISIBLE);
				if (isTorchVisible) {
					mTorchButton.setVisibility(View.VISIBLE);
				}
				mTipButton.setVisibility(View.VISIBLE);
				mPausePressed = false;
				mState = State.CHECKING;
				restartPreview();
			}
		}
	}

	public void showToast(int Message) {
		Toast.makeText(this, Message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds the dialogs for the showDialog ids; the no-dictionary dialog opens DictListActivity
	 * for the current language pair, and both activation dialogs pass the app id, name, target URL
	 * and verifier to the payment helper.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case NO_MARKET:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.method1_error_title).setMessage(
					R.string.method1_error_msg).setPositiveButton(
					R.string.ok, null).create();
			break;
		case DIAG_FILE_NOT_FOUND:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.open_failed_title).setMessage(
					R.string.open_failed_Message).setPositiveButton(
					R.string.ok,

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							
							dialog.dismiss();
						}
					}).create();
			break;
		case DIAG_NO_DICT_Available:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.a_global_hint_no_dict).setPositiveButton(R.string.a_global_hint_no_dict_download, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent iDicIntent=new Intent(
							CaptureActivity.this, DictListActivity.class);
			     iDicIntent.putExtra("from", LanguageSettingCapture.getFirst());
			     iDicIntent.putExtra("to", LanguageSettingCapture.getSecond());
			     CaptureActivity.this.startActivity(iDicIntent);
				}})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}})
			.create();
			break;
		case DIAG_ACTIVATE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.activate).setMessage(R.string.lite_tip)
					.setPositiveButton(R.string.activate,

							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									com.pelrofen.payment.Util.ChooseMarket(CaptureActivity.this,
											getString(R.string.key_app_id),
											getString(R.string.app_name),
											CamDictApplication.targetUrl,
											((CamDictApplication) CaptureActivity.this
													.getApplication()).mVerify);

								}
							}).setNegativeButton(R.string.a_dictActivate_ac_continue,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		case DIAG_SHOW_ACTIVATE_SUCESS:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.verify_success).setMessage(
					R.string.verify_success_msg).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;
		case DIAG_ACTIVATE_SOUND:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.activate).setMessage(
							R.string.lite_tip_sound).setPositiveButton(
							R.string.activate,

							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									com.pelrofen.payment.Util.ChooseMarket(CaptureActivity.this,
											getString(R.string.key_app_id),
											getString(R.string.app_name),
											CamDictApplication.targetUrl,
											((CamDictApplication) CaptureActivity.this
													.getApplication()).mVerify);
								}
							}).setNegativeButton(R.string.a_dictActivate_ac_continue,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		default:
			return super.onCreateDialog(id);

		}
		return dialog;
	}

	/**
	 * Tip popup returned by Util.showPopMessage; checked before showing another and dismissed in
	 * onPause.
	 */
	PopupWindow mTipWindow;
	/**
	 * Set by beginCatchWord and cleared at RECOG_FINISH; public and static, so it is shared beyond
	 * this instance.
	 */
	public static boolean isBeginCatchWord = false;

	/**
	 * Finds the layout views and builds the parts made in code: speech buttons and their animation
	 * views, the result text views, the note-bar and snap animations, and both TranslateTasks. It
	 * wires every click listener and the mode seek bar, and sets mAutoRecog to HAND_RECOG.
	 */
	private void initUI() {
		mChooseFromLang = (ButtonDIY) findViewById(R.id.capture_btn_fromLang);
		mSwapLang = (ImageButton) findViewById(R.id.capture_btn_swapLang);
		mChooseToLang = (ButtonDIY) findViewById(R.id.capture_btn_toLang);
		mMidLayout = (RelativeLayout)findViewById(R.id.midview);

		mNoteBarLayout = (RelativeLayout) findViewById(R.id.note);
		
		mNotehide = (ImageButton) findViewById(R.id.notehide);
		mNoteappear = (ImageButton) findViewById(R.id.noteappear);

		mNoteMore1 = (ImageButton) findViewById(R.id.note_detail1);
		mNoteMore2 = (ImageButton) findViewById(R.id.note_detail2);
		mNoteMore3 = (ImageButton) findViewById(R.id.note_detail3);

		mCapture_transbox = (LinearLayout) findViewById(R.id.capture_transbox);
		mCapture_transbox.setVisibility(View.INVISIBLE);
		
		mTipButton = (ToggleButton) findViewById(R.id.btn_camera_tip);

		mSnapViewUp = (ImageView) findViewById(R.id.snap_view1);
		mSnapViewDown = (ImageView) findViewById(R.id.snap_view2);
		
		mTorchButton = (ToggleButton) findViewById(R.id.btn_torch);

		mSwitchBar = (LinearLayout) findViewById(R.id.switchBar);
		mAutoImageBtn = (ImageButton) findViewById(R.id.ImageAutoMode);
		mHandImageBtn = (ImageButton) findViewById(R.id.ImageHandMode);
		mSnapImageBtn = (ImageButton) findViewById(R.id.ImageCaptureMode);

		mBackToMain = (ImageButton) findViewById(R.id.main_trans_btn);
		mPauseBtn = (ToggleButton) findViewById(R.id.pause_resume);
		mPauseBtn.setVisibility(View.INVISIBLE);
		mToggleChangeListener = new ToggleChangeListener();
		mPauseBtn.setOnCheckedChangeListener(mToggleChangeListener);
		mTorchButton.setOnCheckedChangeListener(mTorchChangeListener);
		
		mTorchButton.setTextOff(null);
		mTorchButton.setTextOn(null);
		mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
		mShutterButton.setOnShutterButtonListener(this);
		mShutterLayout = (LinearLayout) findViewById(R.id.shutter_layout);
		mPauseLayout = (LinearLayout) findViewById(R.id.pause_layout);
		mPauseLayout.setOnClickListener(this);
		// Speech buttons are created in code with fixed ids, so the popup layout rules can refer
		// to them.
		mPopSpeechIn = new ImageButton(this);
		mPopSpeechIn.setId(SPEECH_IN_ID);
		mPopSpeechOut = new ImageButton(this);
		mPopSpeechOut.setId(SPEECH_OUT_ID);

		mPopSpeechIn.setBackgroundColor(Color.TRANSPARENT);
		mPopSpeechOut.setBackgroundColor(Color.TRANSPARENT);

		mPopSpeechIn.setImageResource(R.drawable.dict_handinput_sound_play);
		mPopSpeechOut.setImageResource(R.drawable.dict_handinput_sound_play);

		mPopSpeechAnimFrom = new ImageView(this);
		mPopSpeechAnimTo = new ImageView(this);
		mPopSpeechAnimFrom.setImageResource(R.drawable.dict_handinput_sound_loading0);
		mPopSpeechAnimTo.setImageResource(R.drawable.dict_handinput_sound_loading0);

		mPopSpeechAnimBgFrom = new ImageView(this);
		mPopSpeechAnimBgTo = new ImageView(this);
		mPopSpeechAnimBgFrom.setImageResource(R.drawable.dict_handinput_sound_disable);
		mPopSpeechAnimBgTo.setImageResource(R.drawable.dict_handinput_sound_disable);

		mSeekBar = (VerticalSeekBar) findViewById(R.id.switchSeekBar);
		mSeekBar.setMax(100);

		mAutoRecog = HAND_RECOG;

		if (AUTO_RECOG == mAutoRecog) {
			mPauseLayout.setVisibility(View.VISIBLE);
			mShutterLayout.setVisibility(View.GONE);

		} else if (HAND_RECOG == mAutoRecog) {
			mPauseLayout.setVisibility(View.INVISIBLE);
			mShutterLayout.setVisibility(View.GONE);
		} else {
			mPauseLayout.setVisibility(View.GONE);
			mShutterLayout.setVisibility(View.VISIBLE);
		}

		if (AUTO_RECOG == mAutoRecog) {
			mSeekBar.setProgress(Seek_Min);
			mPauseBtn.setChecked(false);
			mPausePressed = false;
			mState = State.IDLE;
			beginCatchWord();
			mHandler.sendEmptyMessageDelayed(SHOW_TIPS, 100);
		} else if (HAND_RECOG == mAutoRecog) {
			mSeekBar.setProgress(Seek_Middle);
			mJustFocus = true;
			mDamnit = true;
			mHandler.sendEmptyMessageDelayed(SHOW_TIPS, 100);
		}
		final ToggleButton toggle = (ToggleButton) findViewById(R.id.btn_camera_tip);
		// Checking the tip toggle schedules SHOW_TIPS_TOGGLE after 100 ms when no tip is open;
		// unchecking closes an open tip.
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(mTipWindow == null||!mTipWindow.isShowing())
						mHandler.sendEmptyMessageDelayed(SHOW_TIPS_TOGGLE, 100);	
				}
				else{
					if (mTipWindow != null&&mTipWindow.isShowing()) {
						mTipWindow.dismiss();
					}	
				}
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(VerticalSeekBar seekBar,int progress, boolean fromUser) {
				// Progress outside 6..94 is pushed back to the nearest end stop.
				if (progress > Seek_Max)
					seekBar.setProgress(Seek_Max);
				if (progress < Seek_Min)
					seekBar.setProgress(Seek_Min);
			}

			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				int p = seekBar.getProgress();
				long sTime = System.currentTimeMillis();
				if (p >= 25 && p <= 75) {
					UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_MODE_HAND_SLIDE);
					if (mAutoRecog == HAND_RECOG) {
						seekBar.setProgress(Seek_Middle);
						return;
					} else {
						mPauseLayout.setVisibility(View.INVISIBLE);
						mShutterLayout.setVisibility(View.GONE);
						if(mPauseBtn.isChecked()) {
							mPauseBtn.setChecked(false);
						}
						mCrossBarAuto.setVisibility(View.INVISIBLE);
						mCrossBarHand.setVisibility(View.VISIBLE);
						seekBar.setProgress(Seek_Middle);
						mJustFocus = true;
						mDamnit = true;
						
						// If the camera call throws, the rest of the switch is skipped, but the
						// tip is still scheduled in finally.
						try {
						mCameraDevice.cancelAutoFocus();
						mAutoRecog = HAND_RECOG;
						mPauseBtn.setVisibility(View.INVISIBLE);

						mShutterButton.setVisibility(View.VISIBLE);
						mState = State.IDLE;
						if(!mPreviewing){
							AppUtil.LOGE(TAG, "HandMode restartPreview!");
						}
						} catch(Exception e) {
							e.printStackTrace();
						} finally {
							AppUtil.LOGE(TAG, "finally restartPreview!");
							mHandler.sendEmptyMessageDelayed(SHOW_TIPS, 100);
						}
					}
				} else if (p <= 25) {
					UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_MODE_AUTO_SLIDE);
					if (mAutoRecog == AUTO_RECOG) {
						seekBar.setProgress(Seek_Min);
						return;
					} else {
						mPauseLayout.setVisibility(View.VISIBLE);
						mShutterLayout.setVisibility(View.GONE);
						mCrossBarAuto.setVisibility(View.VISIBLE);
						mCrossBarHand.setVisibility(View.INVISIBLE);
						seekBar.setProgress(Seek_Min);
						mAutoRecog = AUTO_RECOG;
						mPauseBtn.setVisibility(View.VISIBLE);
						mPauseBtn.setChecked(false);
						mPausePressed = false;
						beginCatchWord();
						mHandler.sendEmptyMessageDelayed(SHOW_TIPS, 100);
					}
				} else {
					UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_MODE_SNAP_SLIDE);
					if (mAutoRecog == SNAP_RECOG) {
						seekBar.setProgress(Seek_Max);
						return;
					} else {
						dismissPopResult();
						mCapture_transbox.setVisibility(View.INVISIBLE);
						if(mPauseBtn.isChecked()) mPauseBtn.setChecked(false);	
						mCrossBarAuto.setVisibility(View.INVISIBLE);
						mCrossBarHand.setVisibility(View.INVISIBLE);
						mAutoRecog = SNAP_RECOG;
						seekBar.setProgress(Seek_Max);
						mPauseLayout.setVisibility(View.GONE);
						mShutterLayout.setVisibility(View.VISIBLE);
						mHandler.sendEmptyMessageDelayed(SHOW_TIPS, 100);
					}

				}
				sTime = System.currentTimeMillis() - sTime;
				AppUtil.LOGD(TAG, "SeekerBtn change time:" + sTime);
			}
		});
		noteFromFirst = (TextView) findViewById(R.id.note_from1);
		noteFromFirst.setText(null);
		noteFromSecond = (TextView) findViewById(R.id.note_from2);
		noteFromSecond.setText(null);
		noteFromThird = (TextView) findViewById(R.id.note_from3);
		noteFromThird.setText(null);

		noteToFirst = (TextView) findViewById(R.id.note_to1);
		noteToFirst.setText(null);
		noteToSecond = (TextView) findViewById(R.id.note_to2);
		noteToSecond.setText(null);
		noteToThird = (TextView) findViewById(R.id.note_to3);
		noteToThird.setText(null);

		Display diaplay = getWindowManager().getDefaultDisplay();
		int maxWIdth = diaplay.getWidth() - 50 - 20 - 60 - 20 - 40;
		AppUtil.LOGE(TAG, "maxWIdth = " + Integer.toString(maxWIdth));

		float resultTextSize = getResources().getDimensionPixelSize(R.dimen.result_popup_text_size);

		mTextInputView = new TextView(this);
		mTextInputView.setTextColor(Color.WHITE);
		mTextInputView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, resultTextSize);
		mTextInputView.setMaxLines(3);
		mTextInputView.setMaxWidth(diaplay.getWidth()/2);

		mTextOutputView = new TextView(this);
		mTextOutputView.setHint(R.string.hint_outputbox);
		mTextOutputView.setTextColor(0xFFFF9500);
		mTextOutputView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, resultTextSize);
		mTextOutputView.setMaxLines(3);
		mTextOutputView.setEllipsize(TextUtils.TruncateAt.END);
		mTextOutputView.setMaxWidth(diaplay.getWidth()/2);

		RotateAnimation mRotateAnimation = new RotateAnimation(0f, 45f);

		mRotateAnimation.setDuration(1000);
		mTextInput = new EditText(this);
		mTextInput.setHint(R.string.hint_inputbox);

		mTextOutput = new TextView(this);

		// mTextOutput is the same view as the popup's output text, so a translation written
		// through it appears in the popup.
		mTextOutput = mTextOutputView;

		mAddBtn = (ImageButton) findViewById(R.id.capture_add);
		mShareBtn = (ImageButton) findViewById(R.id.capture_share);
		mMoreBtn = (ImageButton) findViewById(R.id.capture_more);
		mHistoryBtn = (ImageButton) findViewById(R.id.capture_history);

		// Slides the note bar up from one own height below its place in 200 ms; at the start the
		// bar shows and the show button hides, at the end the hide button gets its icon.
		upwardFrame = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		upwardFrame.setDuration(200);
		upwardFrame.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				mNotehide
						.setImageResource(R.drawable.dict_customcamera_historypanel_hiddenbtn);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				mNoteappear.setVisibility(View.GONE);
				mNotehide
						.setImageResource(R.drawable.dict_customcamera_historypanel_displaybtn);
				mNoteBarLayout.setVisibility(View.VISIBLE);
				mNoteVisible = true;
				AppUtil.LOGE(TAG, "upwardFrame");
			}
		});
		// Slides the note bar down by its own height in 200 ms; only at the end is it made
		// invisible and the show button restored.
		downwardFrame = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f);
		downwardFrame.setDuration(200);
		downwardFrame.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				mNoteBarLayout.setVisibility(View.INVISIBLE);
				mNoteappear.setVisibility(View.VISIBLE);
				mNoteVisible = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				AppUtil.LOGE(TAG, "repeated");
			}

			@Override
			public void onAnimationStart(Animation animation) {

				AppUtil.LOGE(TAG, "downwardFrame");

			}
		});

		// Starts half a display height above its place and slides back in 400 ms; paired with
		// mSnapUpwardFrame from below for the shutter effect.
		mSnapDownwardFrame = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 0, -this
						.getWindowManager().getDefaultDisplay().getHeight() / 2,
				0, 0.0f);
		mSnapDownwardFrame.setDuration(400);
		mSnapDownwardFrame
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});

		// Starts half a display height below its place and slides back in 400 ms.
		mSnapUpwardFrame = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 0, this
						.getWindowManager().getDefaultDisplay().getHeight() / 2,
				0, 0.0f);
		mSnapUpwardFrame.setDuration(400);
		mSnapUpwardFrame
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});

		mTextOutput.setOnClickListener(this);
		mAddBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mMoreBtn.setOnClickListener(this);
		mHistoryBtn.setOnClickListener(this);
		

		mNotehide.setOnClickListener(this);
		mNoteappear.setOnClickListener(this);

		mAutoImageBtn.setOnClickListener(this);
		mHandImageBtn.setOnClickListener(this);
		mSnapImageBtn.setOnClickListener(this);

		mBackToMain.setOnClickListener(this);

		mNoteMore1.setOnClickListener(this);
		mNoteMore2.setOnClickListener(this);
		mNoteMore3.setOnClickListener(this);
		
		mTorchButton.setOnClickListener(this);

		// popup speech
		mPopSpeechIn.setOnClickListener(mPopSpeechInListener);
		mPopSpeechOut.setOnClickListener(mPopSpeechOutListener);

		findViewById(R.id.note_total_1).setOnClickListener(this);
		findViewById(R.id.note_total_2).setOnClickListener(this);
		findViewById(R.id.note_total_3).setOnClickListener(this);

		mCrossBarHand = (ImageView) findViewById(R.id.crossbar);
		mCrossBarAuto = (ImageView) findViewById(R.id.crossbar_auto);
		mCrossBarAuto.setImageResource(R.anim.auto_reg);

		findViewById(R.id.language_bar).setVisibility(View.GONE);

		// The search action or Enter in the input starts a translation of its text.
		mTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					beginTranslate();
					handled = true;
				}
				return handled;
			}
		});

		mTextOutput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// video translations
		mAniView = (AnimationView) findViewById(R.id.Ani_area);
		mAniView.setVisibility(View.INVISIBLE);
		AppUtil.LOGE(TAG, "OnCrate");
		mAniView.setListener(this);

		mMoreBtn.setEnabled(false);
		
		try {
			LanguageSetting.init(CaptureActivity.this, null, null, null, mLangChangeListener2);
			LanguageSettingCapture.init(CaptureActivity.this, mChooseFromLang, mSwapLang, mChooseToLang, mLangChangeListener);
		} catch (FileNotFoundException e) {
			AppUtil.LOGE(TAG, "FileNotFounD");
			showDialog(DIAG_FILE_NOT_FOUND);
		} catch (IOException e) {
			AppUtil.LOGE(TAG, "FileNotFounD");
			showDialog(DIAG_FILE_NOT_FOUND);
		}
		
		// The live task writes into mTextInput and mTextOutput and receives the add, share and
		// more buttons; the frozen-view task works on mAniView's bars and buttons. Both report
		// through mHandler.
		mTranslateTask = new TranslateTask(mTextInput, mTextOutput, mAddBtn,
				mShareBtn, mMoreBtn, null, mHandler, mCapture_transbox,
				1, null);
		
		mAniTranslateTask = new TranslateTask(mAniView.identificationBar, mAniView.translationBar,
				mAniView.mAddBtn, mAniView.mShareBtn, mAniView.mMoreBtn, null, mHandler, mAniView.linearLayout_transOption,
				2, mAniView);
		mAniView.setTranslateTask(mAniTranslateTask);
		
	}
	
	/**
	 * Stops speech, hides the translation box and closes the result popup if it is open.
	 */
	public void dismissPopResult() {
		TextToSpeechInterface.stop();
		mCapture_transbox.setVisibility(View.INVISIBLE);
		if (mPopResultWindow != null && mPopResultWindow.isShowing()) {
			mPopResultWindow.dismiss();
		}
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    AppUtil.LOGE(TAG,"onConfigurationChanged ");
	}

	/**
	 * Shows str in the result popup anchored at the current mode's crossbar, building the popup on
	 * first use. It does nothing while paused and closes the popup for null; in snap mode a closed
	 * popup is not shown.
	 */
	public void showPopResult(String str) {
		if (mPausing)
			return;
		if (str == null) {		
			dismissPopResult();
			return;
		}
		TextToSpeechInterface.stop();
		if (null == mPopResultWindow) {
			// Texts longer than 30 characters are cut to 30 plus "...", only when the popup is
			// first built.
			if(mTextInputView.getText()!=null&&mTextInputView.getText().length()>30)
			{			
				mTextInputView.setText(mTextInputView.getText().subSequence(0,30)+"...");
			}
			if(mTextOutputView.getText()!=null&&mTextOutputView.getText().length()>30)
			{			
				mTextOutputView.setText(mTextOutputView.getText().subSequence(0,30)+"...");
			}
				
			int ms, margin;
			ms = getResources().getDimensionPixelSize(R.dimen.result_popup_width_height);
			margin = getResources().getDimensionPixelSize(R.dimen.result_popup_margin);
			mPopResultWindow = new PopupWindow(this);
			mPopLinearLayout = new LinearLayout(this);
			mPopSpeechRelativeLayout = new RelativeLayout(this);
			mPopSpeechOutRelativeLayout = new RelativeLayout(this);

			mPopResultWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dict_customcamera_panel));

			mTextInputView.setGravity(Gravity.CENTER_VERTICAL);
			mTextOutputView.setGravity(Gravity.CENTER_VERTICAL);
			mPopLinearLayout.setOrientation(LinearLayout.VERTICAL);
			// The speech button, its loading animation and its disabled image share one square
			// slot of size ms at the left; the two image views start gone.
			RelativeLayout.LayoutParams speechInLp = new RelativeLayout.LayoutParams(
					ms, ms);
			speechInLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			speechInLp.setMargins(0, margin, margin, margin);
			speechInLp.addRule(RelativeLayout.CENTER_VERTICAL);

			mPopSpeechRelativeLayout.addView(mPopSpeechIn, speechInLp);
			mPopSpeechRelativeLayout.addView(mPopSpeechAnimFrom, speechInLp);
			mPopSpeechRelativeLayout.addView(mPopSpeechAnimBgFrom, speechInLp);

			mPopSpeechAnimFrom.setVisibility(View.GONE);
			mPopSpeechAnimBgFrom.setVisibility(View.GONE);

			RelativeLayout.LayoutParams inputLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			inputLp.addRule(RelativeLayout.RIGHT_OF, mPopSpeechIn.getId());
			inputLp.setMargins(0, margin, margin, margin);
			inputLp.addRule(RelativeLayout.CENTER_VERTICAL);

			mPopSpeechRelativeLayout.addView(mTextInputView, inputLp);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, margin, margin, margin);
			mPopLinearLayout.addView(mPopSpeechRelativeLayout, lp);

			// line
			LinearLayout.LayoutParams lp_line = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp_line.setMargins(margin, 0, margin, 0);
			mLineImageView = new ImageView(this);
			mLineImageView.setBackgroundResource(R.drawable.dict_customcamera_detail_panel_line);
			mPopLinearLayout.addView(mLineImageView, lp_line);

			
			RelativeLayout.LayoutParams speechOutLp = new RelativeLayout.LayoutParams(
					ms, ms);
			speechOutLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			speechOutLp.setMargins(0, margin, margin, margin);
			speechOutLp.addRule(RelativeLayout.CENTER_VERTICAL);

			mPopSpeechOutRelativeLayout.addView(mPopSpeechOut, speechOutLp);
			mPopSpeechOutRelativeLayout.addView(mPopSpeechAnimTo, speechOutLp);
			mPopSpeechOutRelativeLayout.addView(mPopSpeechAnimBgTo, speechOutLp);

			mPopSpeechAnimTo.setVisibility(View.GONE);
			mPopSpeechAnimBgTo.setVisibility(View.GONE);

			RelativeLayout.LayoutParams outputLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			outputLp.addRule(RelativeLayout.RIGHT_OF, mPopSpeechOut.getId());
			outputLp.setMargins(0, margin, margin, margin);
			outputLp.addRule(RelativeLayout.CENTER_VERTICAL);

			mPopSpeechOutRelativeLayout.addView(mTextOutputView, outputLp);

			mPopLinearLayout.addView(mPopSpeechOutRelativeLayout, lp);

			mPopResultWindow.setContentView(mPopLinearLayout);

			mPopResultWindow.setFocusable(false);
			mPopResultWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
			mPopResultWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			mPopResultWindow.setAnimationStyle(R.style.ScaleInOut2);

			// The popup sits a quarter crossbar width left of and one crossbar height above the
			// window centre; a 200x120 crossbar gives offsets -50 and -120.
			offsetx = -mCrossBarHand.getWidth() / 4;
			offsety = -mCrossBarHand.getHeight();

			// Each speech button starts disabled and is enabled by the matching language entry's
			// speech flag.
			mPopSpeechIn.setEnabled(false);
			for (int nIndex = 0; nIndex < LanguageSettingCapture.mLanguagesFrom.length; nIndex++) {
				if (LanguageSettingCapture.getFirst()
						.equalsIgnoreCase(
								LanguageSettingCapture.mLanguagesFrom[nIndex].code)) {
					mPopSpeechIn
							.setEnabled(LanguageSettingCapture.mLanguagesFrom[nIndex].speech);
				}
			}

			mPopSpeechOut.setEnabled(false);
			for (int nIndex = 0; nIndex < LanguageSetting.mLanguages.length; nIndex++) {
				if (LanguageSettingCapture.getSecond().equalsIgnoreCase(
						LanguageSetting.mLanguages[nIndex].code)) {
					mPopSpeechOut
							.setEnabled(LanguageSettingCapture.mLanguages[nIndex].speech);
				}
			}
		}
		mTextInputView.setText(str);

		// An open popup is only refreshed; a closed one is shown unless pausing began meanwhile.
		if (mPopResultWindow.isShowing()) {
			mPopResultWindow.update();
		} else {
			if (mPausing)
				return;
			if (mAutoRecog == AUTO_RECOG) {
				
				mCrossBarAuto.setVisibility(View.VISIBLE);
				mCrossBarHand.setVisibility(View.INVISIBLE);
				mPopResultWindow.showAtLocation(mCrossBarAuto,
						Gravity.CENTER, offsetx, offsety);
			} else if (mAutoRecog == HAND_RECOG) {
				mCrossBarAuto.setVisibility(View.INVISIBLE);
				mCrossBarHand.setVisibility(View.VISIBLE);
				mPopResultWindow.showAtLocation(mCrossBarHand,
						Gravity.CENTER, offsetx, offsety);
			}
	    }
	}

	/**
	 * Dismisses the list popup after 500 ms on the main thread; nothing is scheduled when it was
	 * never created.
	 */
	public void dismissPopList() {
		if (mPopListWindow != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPopListWindow.dismiss();
				}
			}, 500);

		}
	}

	/**
	 * Applies the orientation from getCameraDisplayOrientation; failures are only logged.
	 */
	private void setCameraDisplayOrientation() {
		try {
			mCameraDevice.setDisplayOrientation(getCameraDisplayOrientation(getScreenDisplayOrientation()));
		} catch (Exception e) {
			AppUtil.LOGE(TAG, e);
		}
	}

	/**
	 * Case-insensitive manufacturer check used by setCameraParameters.
	 */
	private boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER);
	}
	
	/**
	 * Stops speech, turns off the BingAPI thread enabled in onCreate, and closes the result popup.
	 */
	@Override
	protected void onDestroy() {
		AppUtil.LOGE(TAG, "Destory");
		super.onDestroy();
		TextToSpeechInterface.stop();
		BingAPI.enableThread(false);
		dismissPopResult();
	}	
	
	/**
	 * Keeps mFirstTimeShowTips, which onCreate reads back after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_IS_FIRST_SHOW_TIPS, mFirstTimeShowTips);
		super.onSaveInstanceState(outState);
	}

}
