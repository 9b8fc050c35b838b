/*
 * Shows a photo taken from a file or content Uri and lets the user tap, long-press or drag
 * selection handles over its text lines. The chosen point or region is handed, with a Message from
 * mHandler, to mRegThread for recognition, and the text is translated in an inline popup or in a
 * result panel popup. The loader thread, the recognizer and the OCR progress listener all report
 * back through mHandler, which updates the views on the main thread. Coordinates pass between
 * screen space, the downsampled bitmap and the full-resolution image, which is the bitmap
 * coordinate times mScale. The recognize-button and progress popups are built once and reused,
 * while the panel's views are inflated once and wrapped in a new PopupWindow each time it is
 * shown.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import android.view.ScaleGestureDetector;
import com.pelrofen.util.AppUtil;
import com.pelrofen.util.BingAPI;
import com.pelrofen.view.ImageViewTouchBase;
import com.pelrofen.view.LoadingProgressView;
import com.pelrofen.view.MagnifierView;
import com.pelrofen.view.RotateBitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class TranslateActivity extends Activity implements View.OnClickListener {

    public Rect[] mResultArray = null;
    /**
     * Intent extra key for the recognized text sent to ConfirmRecogResultActivity;
     * onActivityResult reads the edited text back under the same key.
     */
    public static String CONFIRM_TEXT_KEY = "confirm_text_key";
    public static String CONFIRM_RECT_ARRAY = "confirm_array";

    private static final String AUTHORITY = "com.pelrofen.camdict.DcitHistroyProvider";
    private static final String DATABASE_TABLE = "camdict";
    /**
     * Content Uri of the word-list table. onClick first queries it for a row with the same word
     * and translate, and inserts only when none exists, so a pair is stored at most once from this
     * screen.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DATABASE_TABLE);

    /**
     * Display density, 1 until onCreate reads the real metrics. Every dp offset in this class is
     * multiplied by it; for example 20 dp at density 2 becomes 40 px.
     */
    private float density = 1;

    /**
     * Preference key for whether the recognition tip opens on first focus. It defaults to true,
     * and handler message 200 writes false.
     */
    protected static final String TIP_KEY_TRANSLATE = "camdict.key.tip.translte";
    private static final String TAG = "TranslateActivity";

    FrameLayout mFrameLayout;

    /**
     * Dialog id for the non-cancelable loading dialog, not a handler message code.
     */
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Handler message codes. RECOGNIZE_FINISH, RECOGNIZE_REGION_FINISH and
     * RECOGNIZE_MUTI_LINE_FINISH ride on Messages handed to mRegThread; RECOGNIZE_PROGRESS comes
     * from mOnOcrListener; LOAD_FINISH and NO_IMAGE_FOUND from the loader thread or onCreate;
     * SET_MARGIN from rotateImage.
     */
    private static final int RECOGNIZE_FINISH = 0;
    private static final int TRANSLATE_FINISH = 1;
    private static final int LOAD_FINISH = 2;
    private static final int NO_IMAGE_FOUND = 4;
    private static final int RECOGNIZE_PROGRESS = 8;
    private static final int RECOGNIZE_MUTI_LINE_FINISH = 9;
    private static final int RECOGNIZE_REGION_FINISH = 10;
    private static final int SET_MARGIN = 133;

    /**
     * Request code for ConfirmRecogResultActivity; onActivityResult retranslates the edited text
     * only when it returns RESULT_OK with extras.
     */
    private static final int REQUEST_CONFIRM = 110;

    /**
     * Portrait margins of the result panel in dp, applied as left, top, right, bottom; at density
     * 2 they become 10, 180, 10 and 160 px.
     */
    private static final int PANEL_GAP_ABOVE = 90;
    private static final int PANEL_GAP_BELOW = 80;
    private static final int PANEL_GAP_HORI = 5;

    /**
     * Offsets in dp used to place the recognize button above the tap point or above the first
     * selected line.
     */
    private final float TOP_MARGIN_REG_BTN_TAP = 20;
    private final float TOP_MARGIN_REG_BTN_TAP_HOR = 20;
    private final float TOP_MARGIN_REG_BTN = 5;

    /**
     * Screen coordinates of the last tap or long press that started recognition; RECOGNIZE_FINISH
     * and updateRegBtn place the recognize button relative to them once the result comes back.
     */
    private float mTapCorX = 0;
    private float mTapCorY = 0;
    /**
     * Set by onConfigurationChanged and cleared by setConfigMargnifier. While it is set, the next
     * touch or click at scale exactly 1 retakes the magnifier snapshot.
     */
    private boolean isConfigChanged = false;
    private View mPopupView;
    private View regPanelLayout;
    /**
     * Created together with the progress popup on the first click of the recognize button, and
     * advanced by RECOGNIZE_PROGRESS.
     */
    private LoadingProgressView mLoadingProgressView;
    private MagnifierView mMagView;

    /**
     * Tip popup returned by Util.showPopMessage; mTipListener opens and closes it, and onPause and
     * onDestroy close it.
     */
    PopupWindow mTipWindow;

    private ImageButton mCloseBtn;
    private ImageButton mTransBtn;
    private ImageButton mAddBtn;
    private ImageButton mShareBtn;
    private ImageButton mMoreBtn;
    private ImageButton mbtnMoreOptions;

    /**
     * Views of the result panel, looked up once when the panel layout is first inflated. They stay
     * null until then, which is why the speech checks test them before use.
     */
    private ImageButton mRegMore, mRegAdd, mRegShare, mRegNewWords,
            mRegSpeechTop, mRegSpeechDown, mRegEditBtn, mRegCloseBtn;
    private ImageView mSpeechAnimTop;
    private ImageView mSpeechAnimDown;
    private ImageView mSpeechAnimBgTop;
    private ImageView mSpeechAnimBgDown;
    private ImageView mRegSpeechAnimTop;
    private ImageView mRegSpeechAnimDown;
    private ImageView mRegSpeechAnimBgTop;
    private ImageView mRegSpeechAnimBgDown;

    private LinearLayout mRegBtnsLayout;

    /**
     * Total rotation in degrees, kept to 0, 90, 180 or 270 by rotateImage. It is passed with the
     * path to every recognition and engine call so results match the image as displayed.
     */
    private int mRotation = 0;
    /**
     * Popups for the recognize button, the progress bar and the result panel, each created on
     * first use. The panel is wrapped in a new PopupWindow every time it is shown or relaid out.
     */
    private PopupWindow mRegBtnPop = null;
    private PopupWindow mRegProgressPop = null;
    private PopupWindow mRegPanelPop = null;

    /**
     * Inline popup texts; a region recognition result goes into mTextInput and its translation
     * into mTextOutput.
     */
    private EditText mTextInput;
    private TextView mTextOutput;
    private TextView mRegTextInput;
    private TextView mRegTextOutput;
    private String mTextTyped;
    /**
     * Holds the bitmap and the current selection: mTextBox in downsampled bitmap coordinates and
     * mTextBoxScreen in screen coordinates, with index 0 read as the first line and the last index
     * as the last line.
     */
    private ImageViewTouch mImageView;

    private LinearLayout mRegPanelRelativeLayout;
    private android.widget.LinearLayout.LayoutParams mRegPanelLayParams;

    /**
     * Filesystem path of the image. The recognizer and the engine are given this path, not the
     * decoded bitmap, so it must stay valid while the activity runs.
     */
    private String mPath = null;
    /**
     * Displayed bitmap rectangle captured at scale 1 by setConfigMargnifier. onScroll uses it to
     * turn a handle's screen point into scale-1 coordinates for the magnifier.
     */
    private Rect mImageScale1Rect;
    private static final int DIAG_NO_DICT_Available = 102;
    private static final int DIAG_ACTIVATE_SOUND = 101;
    private static final int DIALOG_UNRECOGNIZABLE = 1;
    /**
     * Downsampled bitmap from loadBitmap, replaced by a rotated copy in rotateImage. Its width and
     * height bound the points that may start recognition.
     */
    private Bitmap bitmap;
    private RotateBitmap rBitmap;
    /**
     * mTranslateTask drives the inline popup; mRegTranslateTask drives the result panel and is
     * built once, when the panel is first inflated.
     */
    private TranslateTask mTranslateTask;
    private TranslateTask mRegTranslateTask;
    /**
     * One cached toast, so RECOGNIZE_REGION_FINISH can cancel and reshow it; repeated failures
     * then replace the message on screen rather than queueing several toasts.
     */
    private Toast mUnRegToast;

    /**
     * Set on every pinch step. The next tap or long press sees it, clears it and is ignored, so
     * lifting fingers after a pinch does not start recognition.
     */
    private boolean mOnScaleCancelTap;
    /**
     * Lets onWindowFocusChanged decide about the tip only on the first focus change after
     * onCreate.
     */
    private boolean mFirstTimeShowTips = true;

    /**
     * Sample size chosen by loadBitmap: a downsampled bitmap coordinate times mScale gives the
     * full-resolution coordinate used by the engine. It is 0 until loadBitmap sets it.
     */
    private int mScale;

    /**
     * Recognizer shared through the application object. Each recognize call in this class passes a
     * Message from mHandler that carries the result back.
     */
    RecognizeThread mRegThread;
    /**
     * Results from the loader thread, mRegThread and the OCR listener arrive here and are applied
     * to the views on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECOGNIZE_FINISH:
                    // A result may arrive after finish() was called; the views are then left
                    // alone.
                    if (isFinishing()) {
                        return;
                    }
                    // For a single point the result holds full-resolution coordinates, and
                    // dividing by mScale gives bitmap coordinates for the box. With left 400,
                    // width 200 and mScale 2, the box spans 200 to 300.
                    OCRDICT_RECOG_INFO result = (OCRDICT_RECOG_INFO) msg.obj;
                    mTextInput.setHint(R.string.hint_inputbox);
                    if (result.text != null) {
                        mImageView.drawBox(new RectF(result.left / mScale,
                                result.top / mScale, result.left / mScale
                                        + result.width / mScale, result.top / mScale
                                        + result.height / mScale));
                        // Landscape places the button 50 dp to the right and, when the tap is more
                        // than 60 dp from the top, 70 dp above it. With density 2 and a tap at
                        // (300, 200): 200 - 120 = 80 > 0, so the button goes to (300 - 40 + 100,
                        // 200 - 40 - 100) = (360, 60).
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (mTapCorY - 60 * density > 0) {
                                showRegBtn(mTapCorX - TOP_MARGIN_REG_BTN_TAP * density
                                        + 50 * density, mTapCorY
                                        - TOP_MARGIN_REG_BTN_TAP * density - 50
                                        * density);
                            } else {
                                // Close to the top edge the vertical offset becomes +20 - 50 dp,
                                // which puts the button 30 dp above the tap instead.
                                showRegBtn(mTapCorX - TOP_MARGIN_REG_BTN_TAP_HOR
                                        + 50 * density, mTapCorY
                                        + TOP_MARGIN_REG_BTN_TAP * density - 50
                                        * density);
                            }

                        } else {
                            // Portrait puts the button 20 dp up and to the left of the tap.
                            showRegBtn(mTapCorX - TOP_MARGIN_REG_BTN_TAP * density, mTapCorY
                                    - TOP_MARGIN_REG_BTN_TAP * density);
                        }
                    } else {
                        // Nothing was recognized: the box is cleared and a short failure toast is
                        // shown.
                        mImageView.dismissBox();
                        Toast.makeText(TranslateActivity.this, R.string.unreg_msg,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case RECOGNIZE_REGION_FINISH:
                    if (isFinishing()) {
                        return;
                    }
                    // Result of a region recognition started by the four-argument
                    // startRecgAndTran. The text goes into the inline input and is translated with
                    // the capture language settings.
                    OCRDICT_RECOG_INFO result_reg = (OCRDICT_RECOG_INFO) msg.obj;
                    mTextInput.setHint(R.string.hint_inputbox);
                    if (result_reg != null) {
                        showTranslateView();
                        mTextInput.setText(result_reg.text);
                        // Places the cursor after the text; a null text places it at 0.
                        mTextInput.setSelection(result_reg.text == null ? 0 : result_reg.text
                                .length());
                        mTranslateTask.translate(TranslateActivity.this,
                                LanguageSettingCapture.getFirst(),
                                LanguageSettingCapture.getSecond(),
                                LanguageSettingCapture.getEngine());
                    } else {
                        // Cancel before show, so a toast already on screen is replaced instead of
                        // followed by another.
                        mImageView.dismissBox();
                        mUnRegToast.cancel();
                        mUnRegToast.show();
                    }
                    break;
                case RECOGNIZE_MUTI_LINE_FINISH:
                    if (isFinishing()) {
                        return;
                    }
                    // Multi-line result from the recognize button. msg.obj is cast to String here,
                    // so the recognizer has to put a String there; an empty or null string takes
                    // the failure branch below.
                    String result_muti = (String) msg.obj;
                    if (!TextUtils.isEmpty(result_muti)) {
                        AppUtil.LOGE(TAG, "RECOGNIZE_MUTI_LINE_FINISH result_muti "
                                + result_muti);
                        // The panel layout, its dismiss listener and its views are built only
                        // once; later results reuse regPanelLayout, mRegPanelRelativeLayout and
                        // mRegTranslateTask.
                        if (mRegPanelPop == null) {
                            regPanelLayout = View.inflate(TranslateActivity.this,
                                    R.layout.camdict_translate_pop_panel, null);
                            AppUtil.LOGE(TAG, "inflate finished");
                            mRegPanelRelativeLayout = (LinearLayout) regPanelLayout
                                    .findViewById(R.id.relativelayout);
                            AppUtil.LOGE(TAG, "findViewById finished");
                            // Runs on every dismissal of the panel popup: it stops speech and puts
                            // the recognize button back over the selected lines, so the user can
                            // recognize the same selection again.
                            mRegPanelDismissListener = new PopupWindow.OnDismissListener() {

                                @Override
                                public void onDismiss() {
                                    TextToSpeechInterface.stop();
                                    // show the recognize button again above the marked lines
                                    if (mImageView.mTextBoxScreen != null) {
                                        // The button is centered on the widest extent over all
                                        // line boxes. Boxes spanning 40..300 and 60..280 give left
                                        // 40 and right 300, so x is 170, and y is
                                        // TOP_MARGIN_REG_BTN dp above the first line's top.
                                        float left = mImageView.mTextBoxScreen[0].left;
                                        float right = mImageView.mTextBoxScreen[0].right;
                                        for (int i = 0; i < mImageView.mTextBoxScreen.length; i++) {
                                            if (left > mImageView.mTextBoxScreen[i].left) {
                                                left = mImageView.mTextBoxScreen[i].left;
                                            }
                                            if (right < mImageView.mTextBoxScreen[i].right) {
                                                right = mImageView.mTextBoxScreen[i].right;
                                            }
                                        }
                                        AppUtil.LOGE(TAG, "before showRegBtn : left " + left
                                                + " right " + right);
                                        showRegBtn((left + right) / 2.0f, mImageView.mTextBoxScreen[0].top
                                                - TOP_MARGIN_REG_BTN * density);
                                    }
                                }
                            };

                            mRegPanelLayParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            AppUtil.LOGE(TAG, "mRegPanelLayParams new finished");
                            // Guard for the panel views and their translator, which must exist
                            // before the translate call at the end of this case.
                            if (mRegTranslateTask == null) {
                                mRegTextInput = (TextView) regPanelLayout
                                        .findViewById(R.id.textView_from);
                                mRegTextOutput = (TextView) regPanelLayout
                                        .findViewById(R.id.textView_to);

                                // Tapping the panel translation copies it to the clipboard.
                                mRegTextOutput.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CharSequence text = mRegTextOutput.getText();
                                        Util.copyToClipboard(TranslateActivity.this, text);
                                    }
                                });
                                mRegTextOutput.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void onTextChanged(CharSequence s, int start,
                                            int before, int count) {
                                    }

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start,
                                            int count, int after) {
                                    }

                                    // Only when the source language is left empty, meaning
                                    // auto-detect, after a translation: the top speech button is
                                    // enabled for the first language whose code occurs in the
                                    // detected source, and stays disabled when none matches.
                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // with auto-detect, enable speech by the detected
                                        // source language
                                        if (!TextUtils.isEmpty(LanguageSettingCapture.getFirst())) {
                                            return;
                                        }
                                        if (!TextUtils.isEmpty(mRegTranslateTask.getRealFrom())) {
                                            if (mRegSpeechTop != null) {
                                                mRegSpeechTop.setEnabled(false);
                                                for (int i = 0; i < LanguageSetting.mLanguages.length; i++) {
                                                    if (mRegTranslateTask.getRealFrom().contains(
                                                            LanguageSettingCapture.mLanguages[i].code)
                                                            && !TextUtils
                                                                    .isEmpty(LanguageSetting.mLanguages[i].code)) {
                                                        mRegSpeechTop
                                                                .setEnabled(LanguageSetting.mLanguages[i].speech);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                });
                                mRegMore = (ImageButton) regPanelLayout.findViewById(R.id.more);
                                mRegAdd = (ImageButton) regPanelLayout.findViewById(R.id.add);
                                mRegShare = (ImageButton) regPanelLayout.findViewById(R.id.share);
                                mRegNewWords = (ImageButton) regPanelLayout
                                        .findViewById(R.id.new_words);
                                mRegBtnsLayout = (LinearLayout) regPanelLayout
                                        .findViewById(R.id.translate_action_bar);

                                mRegEditBtn = (ImageButton) regPanelLayout
                                        .findViewById(R.id.btn_edit);
                                mRegCloseBtn = (ImageButton) regPanelLayout
                                        .findViewById(R.id.btn_close);
                                mRegSpeechTop = (ImageButton) regPanelLayout
                                        .findViewById(R.id.speech);
                                mRegSpeechDown = (ImageButton) regPanelLayout
                                        .findViewById(R.id.speechto);

                                mRegSpeechAnimTop = (ImageView) regPanelLayout
                                        .findViewById(R.id.speech_anim_up);
                                mRegSpeechAnimDown = (ImageView) regPanelLayout
                                        .findViewById(R.id.speech_anim_down);
                                mRegSpeechAnimBgTop = (ImageView) regPanelLayout
                                        .findViewById(R.id.speech_anim_up_bg);
                                mRegSpeechAnimBgDown = (ImageView) regPanelLayout
                                        .findViewById(R.id.speech_anim_down_bg);

                                mRegMore.setOnClickListener(TranslateActivity.this);
                                mRegAdd.setOnClickListener(TranslateActivity.this);
                                mRegShare.setOnClickListener(TranslateActivity.this);
                                mRegNewWords.setOnClickListener(TranslateActivity.this);
                                mRegEditBtn.setOnClickListener(TranslateActivity.this);
                                mRegCloseBtn.setOnClickListener(TranslateActivity.this);
                                mRegSpeechTop.setOnClickListener(TranslateActivity.this);
                                mRegSpeechDown.setOnClickListener(TranslateActivity.this);
                                // The panel translator works on the panel views and buttons only,
                                // separate from mTranslateTask and the inline popup.
                                mRegTranslateTask = new TranslateTask(mRegTextInput,
                                        mRegTextOutput, mRegAdd, mRegShare, mRegMore, null,
                                        mRegBtnsLayout, 3, mRegSpeechTop);
                            }

                        }
                        // Landscape: the panel fills the window with no margins, its source area
                        // is 90 dp tall and it is anchored at the left, vertically centered, on
                        // rootview.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (findViewById(R.id.rootview) == null) {
                                AppUtil.LOGE(TAG, "findViewById(R.id.rootview) == null ");
                            } else {
                                AppUtil.LOGE(TAG, "findViewById(R.id.rootview) != null ");
                            }
                            mRegPanelLayParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.FILL_PARENT);
                            mRegPanelLayParams.setMargins(0, 0, 0, 0);
                            mRegPanelRelativeLayout.setLayoutParams(mRegPanelLayParams);

                            RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) regPanelLayout
                                    .findViewById(R.id.scrollView_from)
                                    .getLayoutParams();
                            // For example 90 dp at density 2 gives 180 px.
                            lps.height = (int) (90 * density);
                            regPanelLayout.findViewById(R.id.scrollView_from).setLayoutParams(lps);
                            // A focusable popup, so it receives key events; giving PopupWindow a
                            // background drawable is what lets it close on a touch outside.
                            mRegPanelPop = new PopupWindow(regPanelLayout,
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.FILL_PARENT, true);
                            mRegPanelPop.setBackgroundDrawable(new BitmapDrawable());
                            mRegPanelPop.setOnDismissListener(mRegPanelDismissListener);
                            mRegPanelPop.showAtLocation((View) findViewById(R.id.rootview),
                                    Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
                        } else {
                            AppUtil.LOGE(TAG, "getResources().getConfiguration() finished");
                            // Portrait: a taller 130 dp source area, with the panel inset by the
                            // PANEL_GAP margins.
                            RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) regPanelLayout
                                    .findViewById(R.id.scrollView_from)
                                    .getLayoutParams();
                            lps.height = (int) (130 * density);
                            regPanelLayout.findViewById(R.id.scrollView_from).setLayoutParams(lps);
                            AppUtil.LOGE(TAG, "setLayoutParams(lps)  finished");
                            mRegPanelLayParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.FILL_PARENT);
                            mRegPanelLayParams.setMargins((int) (PANEL_GAP_HORI * density),
                                    (int) (PANEL_GAP_ABOVE * density),
                                    (int) (PANEL_GAP_HORI * density),
                                    (int) (PANEL_GAP_BELOW * density));
                            mRegPanelRelativeLayout.setLayoutParams(mRegPanelLayParams);
                            AppUtil.LOGE(TAG, ".setLayoutParams(mRegPanelLayParams)  finished");
                            mRegPanelPop = new PopupWindow(regPanelLayout,
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.FILL_PARENT, true);
                            mRegPanelPop.setBackgroundDrawable(new BitmapDrawable());
                            mRegPanelPop.setOnDismissListener(mRegPanelDismissListener);
                            AppUtil.LOGE(TAG, "before .mRegPanelPop.showAtLocation(  finished");
                            mRegPanelPop.showAtLocation((View) findViewById(R.id.rootview),
                                    Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        }
                        AppUtil.LOGE(TAG, "getResources().getConfiguration()  2 finished");

                        // Both speech buttons start disabled and are enabled only when the chosen
                        // source, or target, language is found in its list and marked as having
                        // speech; the first case-insensitive match decides.
                        if (mRegSpeechTop != null) {
                            mRegSpeechTop.setEnabled(false);
                            for (int i = 0; i < LanguageSettingCapture.mLanguagesFrom.length; i++) {
                                if (LanguageSettingCapture.getFirst().equalsIgnoreCase(
                                        LanguageSettingCapture.mLanguagesFrom[i].code)) {

                                    mRegSpeechTop
                                            .setEnabled(LanguageSettingCapture.mLanguagesFrom[i].speech);
                                    break;
                                }
                            }
                        }
                        if (mRegSpeechDown != null) {
                            mRegSpeechDown.setEnabled(false);
                            for (int i = 0; i < LanguageSetting.mLanguages.length; i++) {
                                if (LanguageSetting.getSecond().equalsIgnoreCase(
                                        LanguageSetting.mLanguages[i].code)) {
                                    mRegSpeechDown.setEnabled(LanguageSetting.mLanguages[i].speech);
                                    break;
                                }
                            }
                        }

                        // The recognized text goes into the panel input before translate(), the
                        // view that was given to mRegTranslateTask when it was built.
                        mRegTextInput.setText(result_muti);
                        mRegTranslateTask.translate(TranslateActivity.this,LanguageSettingCapture.getFirst(),
                                LanguageSettingCapture.getSecond(),
                                LanguageSettingCapture.getEngine());
                    } else {
                        // Nothing recognized: close the progress popup and the recognize button,
                        // clear the box and tell the user.
                        AppUtil.LOGE(TAG, "result_muti = null");
                        if (mRegProgressPop != null && mRegProgressPop.isShowing()) {
                            mRegProgressPop.dismiss();
                        }
                        if (mRegBtnPop != null && mRegBtnPop.isShowing()) {
                            dismissRegBtn();
                        }
                        mImageView.dismissBox();
                        Toast.makeText(TranslateActivity.this, R.string.unreg_msg,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // After a successful load: wrap the bitmap so it can be rotated, show it with the
                // base matrix reset, take the scale-1 snapshot for the magnifier, then remove the
                // loading dialog.
                case LOAD_FINISH:
                    Bitmap newBitmap = (Bitmap) msg.obj;
                    rBitmap = new RotateBitmap(newBitmap);
                    mImageView.setImageRotateBitmapResetBase(rBitmap, true);

                    setConfigMargnifier();
                    removeDialog(DIALOG_PROGRESS);
                    break;
                case RECOGNIZE_PROGRESS:
                    // Already scaled to percent by mOnOcrListener; reaching exactly 100 closes the
                    // progress popup.
                    int percent = (Integer) msg.obj;
                    AppUtil.LOGE(TAG, "OcrListener percent " + percent);
                    if (mRegProgressPop != null && mRegProgressPop.isShowing()
                            && mLoadingProgressView != null) {
                        mLoadingProgressView.setProgress(percent);
                        mLoadingProgressView.setNum(percent);
                        if (100 == percent) {
                            mRegProgressPop.dismiss();
                        }
                    }

                    break;
                // Also the outcome when onCreate cannot resolve a .jpg path. The toast is shown
                // before finish(), and a toast stays on screen after its activity ends.
                case NO_IMAGE_FOUND:
                    Toast.makeText(TranslateActivity.this, R.string.a_pickphoto_msg_image_not_found,
                            Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                // Posted by rotateImage, so the magnifier snapshot and the re-enabled buttons are
                // handled after the rotation call has returned.
                case SET_MARGIN:
                    setConfigMargnifier();
                    setButtonEnable(true);
                    break;
                // Code 200 has no named constant; mHandler is passed to Util.showPopMessage in
                // mTipListener. The case unchecks the tip toggle for the current orientation and
                // stores false so the tip does not open by itself again.
                case 200:
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        ((ToggleButton) findViewById(R.id.btn_translate_tip)).setChecked(false);
                    } else {
                        ((ToggleButton) findViewById(R.id.btn_translate_tip_portrait))
                                .setChecked(false);
                    }
                    PreferenceManager.getDefaultSharedPreferences(TranslateActivity.this).edit()
                            .putBoolean(TIP_KEY_TRANSLATE, false).commit();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Original image size from the bounds-only decode in loadBitmap; this class only logs it.
     */
    private static int OriginalWeight;
    private static int OriginalHeight;

    private ImageButton mSpeechDown;
    private ImageButton mSpeechTop;
    /**
     * Touch state shared by the root touch listener and MyGestureListener. onDown sets at most one
     * of isDragLeft, isDragRight and isInside from hit tests, onScroll sets isScroll, and
     * ACTION_UP, taps, long presses and flings clear them again.
     */
    private boolean isScrollUp = false;
    private boolean isScroll = true;
    private boolean isDragRight = false;
    private boolean isDragLeft = false;
    private boolean isInside = false;
    /**
     * Installed on the engine by the loader thread; turns the engine's progress callbacks into
     * RECOGNIZE_PROGRESS messages.
     */
    private BCREngine.OnOcrListener mOnOcrListener;
    /**
     * Built when the panel is first inflated and attached to every PopupWindow that later wraps
     * the panel, including those rebuilt in uiUpdate.
     */
    private PopupWindow.OnDismissListener mRegPanelDismissListener;

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppUtil.LOGE(TAG, "onDetachedFromWindow() {");
    }

    /**
     * Sets up the engine and translation support, resolves the image path, starts the image load
     * on a worker thread, wires the views and builds mTranslateTask. LOAD_FINISH is handled on the
     * main thread, so it can only run after onCreate returns and every view used there is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The engine is created by the application only when missing; rotateImage and
        // getSelectedLine repeat this check.
        if (BCREngine.getInstance() == null)
            ((CamDictApplication) getApplication()).initBCREngine();
        // Paired with enableThread(false) in onDestroy.
        BingAPI.enableThread(true);
        BingAPI.initBingToken();

        setContentView(R.layout.camdict_translate);

        CamDictApplication app = (CamDictApplication) getApplication();
        ((CamDictApplication) getApplication()).adCheckGoogle(findViewById(R.id.adGoogleView));
        mRegThread = app.getRegThread();
        mFirstTimeShowTips = true;
        // Multiplying by 10 turns the engine's value into the percent the handler expects, so a
        // value of 10 reaches 100 and closes the progress popup; 7 shows as 70.
        mOnOcrListener = new BCREngine.OnOcrListener() {

            @Override
            public boolean onOcrProgressUpdated(int progress) {
                Message msg = new Message();
                msg.obj = progress * 10;
                msg.what = RECOGNIZE_PROGRESS;
                mHandler.sendMessage(msg);
                return false;
            }
        };
        mUnRegToast = Toast.makeText(this, R.string.unreg_msg, Toast.LENGTH_SHORT);
        // The image comes either from a share intent carrying EXTRA_STREAM or from the intent
        // data; the "capture" extra later decides whether the file is scanned or deleted on exit.
        Intent iReceive = getIntent();
        Uri mUri;
        if (iReceive.getAction() != null && iReceive.getAction().equals(Intent.ACTION_SEND)
                && iReceive.hasExtra(Intent.EXTRA_STREAM)) {
            mUri = (Uri) iReceive.getExtras().getParcelable(Intent.EXTRA_STREAM);
        } else {
            mUri = getIntent().getData();
            if (getIntent().getBooleanExtra("capture", false)) {
                isFromCapture = true;
            } else {
                isFromCapture = false;
            }
        }

        String scheme = mUri.getScheme();
        boolean isError = false;
        // get the file path
        try {
            // file: Uris give the path directly; content: Uris are resolved through the MediaStore
            // DATA column of the first row. Any exception, for example from an empty cursor, marks
            // the load as failed.
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                mPath = mUri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = getContentResolver().query(mUri,
                        new String[] {
                            MediaStore.Images.ImageColumns.DATA
                        }, null, null, null);
                cursor.moveToFirst();
                mPath = cursor.getString(0);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isError = true;
        }

        // Only paths containing ".jpg" are accepted. Anything else, or a failed lookup, posts
        // NO_IMAGE_FOUND, which toasts and finishes once onCreate returns, and the rest of the
        // setup is skipped.
        if (mPath == null || !mPath.contains(".jpg") || isError) {
            mHandler.sendEmptyMessage(NO_IMAGE_FOUND);
            return;
        }
        AppUtil.LOGD("", "mPath " + mPath);
        mImageView = (ImageViewTouch) findViewById(R.id.image);
        mRotation = 0;
        final Uri imageUri = mUri;
        // Loads off the main thread: decode with a short side of at least 800 px and at most
        // 1024*1024 pixels, hand the path and sample size to the view, prepare the engine's line
        // positions for the current rotation, then post the bitmap with LOAD_FINISH.
        Thread t = new Thread() {
            @Override
            public void run() {
                AppUtil.LOGE("Muti", "path " + mPath);
                AppUtil.LOGE("Muti", "bitmap.getWidth " + OriginalWeight);
                AppUtil.LOGE("Muti", "bitmap.getHeight() " + OriginalHeight);
                bitmap = loadBitmap(imageUri, 800, 1024 * 1024);
                // SetImageScale has to follow loadBitmap, since that is where mScale gets its
                // value.
                mImageView.SetImagePath(mPath);
                mImageView.SetImageScale(mScale);
                // A failed decode posts NO_IMAGE_FOUND instead of LOAD_FINISH, and the activity
                // finishes.
                if ((bitmap == null) || (bitmap.getWidth() <= 0)) {
                    mHandler.sendEmptyMessage(NO_IMAGE_FOUND);
                } else {
                    if (BCREngine.getInstance() != null) {
                        BCREngine.getInstance().setOnOcrListener(mOnOcrListener);
                        int[] pos = new int[8];
                        BCREngine.getInstance().prepareLinePos(mPath, mRotation, pos);
                    }

                    // The bitmap travels as msg.obj; LOAD_FINISH casts it back to Bitmap.
                    Message msg = mHandler.obtainMessage(LOAD_FINISH, 0, 0, bitmap);
                    mHandler.sendMessage(msg);
                }
            }
        };

        // Shown before the thread starts, so the dialog is up before LOAD_FINISH can remove it.
        showDialog(DIALOG_PROGRESS);
        t.start();

        findViewById(R.id.zoomin).setOnClickListener(this);
        findViewById(R.id.turnleft).setOnClickListener(this);
        findViewById(R.id.turnright).setOnClickListener(this);

        // The image starts at scale 1, so zoom-out starts disabled; setZoomEnable updates it after
        // each zoom.
        findViewById(R.id.zoomout).setEnabled(false);
        findViewById(R.id.zoomout).setOnClickListener(this);

        ((ToggleButton) findViewById(R.id.btn_translate_tip))
                .setOnCheckedChangeListener(mTipListener);
        ((ToggleButton) findViewById(R.id.btn_translate_tip_portrait))
                .setOnCheckedChangeListener(mTipListener);
        // The inline translate popup starts hidden; showTranslateView reveals it.
        mPopupView = findViewById(R.id.popview);
        mPopupView.setVisibility(View.GONE);

        mTextOutput = (TextView) findViewById(R.id.transResult);
        mTextInput = (EditText) findViewById(R.id.recResult);

        mCloseBtn = (ImageButton) findViewById(R.id.popup_close);
        mTransBtn = (ImageButton) findViewById(R.id.popup_translate);
        mAddBtn = (ImageButton) findViewById(R.id.popup_add);
        mShareBtn = (ImageButton) findViewById(R.id.popup_share);
        mMoreBtn = (ImageButton) findViewById(R.id.popup_more);
        mbtnMoreOptions = (ImageButton) findViewById(R.id.action_more);
        mSpeechTop = (ImageButton) findViewById(R.id.btn_translate_speech_up);
        mSpeechDown = (ImageButton) findViewById(R.id.btn_translate_speech_down);
        mSpeechAnimTop = (ImageView) findViewById(R.id.image_translate_speech_anim_up);
        mSpeechAnimDown = (ImageView) findViewById(R.id.image_translate_speech_anim_down);
        mSpeechAnimBgTop = (ImageView) findViewById(R.id.image_translate_speech_anim_bg_up);
        mSpeechAnimBgDown = (ImageView) findViewById(R.id.image_translate_speech_anim_bg_down);

        LanguageSetting.initData(this);
        LanguageSettingCapture.initData(this);
        // Each speech button is enabled only if its language supports speech; the source list
        // comes from LanguageSettingCapture and the target list from LanguageSetting, the same
        // rule mLangChangeListener applies after a language change.
        if (mSpeechTop != null) {
            mSpeechTop.setEnabled(false);
            for (int i = 0; i < LanguageSettingCapture.mLanguagesFrom.length; i++) {
                if (LanguageSettingCapture.getFirst().equalsIgnoreCase(
                        LanguageSettingCapture.mLanguagesFrom[i].code)) {
                    mSpeechTop.setEnabled(LanguageSettingCapture.mLanguagesFrom[i].speech);
                    break;
                }
            }
        }
        if (mSpeechDown != null) {
            mSpeechDown.setEnabled(false);
            for (int i = 0; i < LanguageSetting.mLanguages.length; i++) {
                if (LanguageSetting.getSecond().equalsIgnoreCase(
                        LanguageSetting.mLanguages[i].code)) {
                    mSpeechDown.setEnabled(LanguageSetting.mLanguages[i].speech);
                    break;
                }
            }
        }

        mTextOutput.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
        mTransBtn.setOnClickListener(this);
        mAddBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mMoreBtn.setOnClickListener(this);
        mSpeechTop.setOnClickListener(this);
        mSpeechDown.setOnClickListener(this);
        findViewById(R.id.action_more).setOnClickListener(this);

        // The bounds of this frame keep the recognize button inside the image area in showRegBtn.
        mFrameLayout = (FrameLayout) findViewById(R.id.capture_transbox);
        mMagView = (MagnifierView) findViewById(R.id.magview);
        mMagView.setVisibility(View.INVISIBLE);

        // Read before any touch can happen; the handler and the placement code use density for
        // every dp offset.
        density = getResources().getDisplayMetrics().density;
        mMagView.setGap(50);
        mMagView.SetTopOffset(50);
        // The search action or the Enter key calls beginTranslate, which only retranslates while
        // the result panel is showing.
        mTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId
                        || ((null != event) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()))) {

                    beginTranslate();
                    return true;
                }

                return false;
            }
        });
        mTextInput.setMovementMethod(new ScrollingMovementMethod());
        mTextOutput.setMovementMethod(new ScrollingMovementMethod());

        // Starts disabled; the button is handed to mTranslateTask below.
        mMoreBtn.setEnabled(false);

        // Lays out for the current orientation and binds the language buttons.
        uiUpdate(getResources().getConfiguration().orientation);

        // set up on touch listeners
        setupOnTouchListeners();

        // The inline translator gets the input, output, action buttons, the action_bar layout and
        // the top speech button.
        mTranslateTask = new TranslateTask(mTextInput, mTextOutput, mAddBtn,
                mShareBtn, mMoreBtn, null,
                (LinearLayout) findViewById(R.id.action_bar), 3, mSpeechTop);

        // Photos marked as captured are handed to the media scanner when saving is on, which is
        // the default.
        if (getIntent().getBooleanExtra("capture", false)) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    getString(R.string.key_save_image), true)) {
                new Register(this, mPath, "image/jpeg");
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Decides only on the first focus change: the tip opens when the window gains focus and
        // the preference allows it; otherwise the toggle is unchecked, which closes any tip
        // through mTipListener.
        if (mFirstTimeShowTips) {
            boolean show = PreferenceManager.getDefaultSharedPreferences(TranslateActivity.this)
                    .getBoolean(TIP_KEY_TRANSLATE, true);
            if (hasFocus && show) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((ToggleButton) findViewById(R.id.btn_translate_tip)).setChecked(true);
                } else {
                    ((ToggleButton) findViewById(R.id.btn_translate_tip_portrait)).setChecked(true);
                }
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((ToggleButton) findViewById(R.id.btn_translate_tip)).setChecked(false);
                } else {
                    ((ToggleButton) findViewById(R.id.btn_translate_tip_portrait))
                            .setChecked(false);
                }
            }
            mFirstTimeShowTips = false;
        }

    }

    /**
     * Moves a visible recognize button for the given orientation: it is closed and shown again
     * either over the selected lines, when the view's isupdate is true, or at the last tap, with
     * the same offsets as RECOGNIZE_FINISH and the ACTION_UP handler. Nothing happens when the
     * button is hidden.
     */
    private void updateRegBtn(int nOrietention) {
        if (nOrietention == Configuration.ORIENTATION_LANDSCAPE) {
            if (mRegBtnPop != null && mRegBtnPop.isShowing()) {
                mRegBtnPop.dismiss();
                if (mImageView.isupdate) {
                    float left = 0;
                    float right = 0;
                    if (mImageView.mTextBoxScreen != null) {
                        left = mImageView.mTextBoxScreen[0].left;
                        right = mImageView.mTextBoxScreen[0].right;
                        for (int i = 0; i < mImageView.mTextBoxScreen.length; i++) {
                            if (left > mImageView.mTextBoxScreen[i].left) {
                                left = mImageView.mTextBoxScreen[i].left;
                            }
                            if (right < mImageView.mTextBoxScreen[i].right) {
                                right = mImageView.mTextBoxScreen[i].right;
                            }
                        }
                    }
                    // Landscape over lines: 50 dp right of the lines' center, and 60 dp above the
                    // first line when that line is more than 60 dp from the top, otherwise 30 dp
                    // above it.
                    if (mImageView.mTextBoxScreen[0].top - 60 * density > 0) {
                        showRegBtn((left + right) / 2.0f + 50 * density,
                                mImageView.mTextBoxScreen[0].top - TOP_MARGIN_REG_BTN_TAP * density
                                        - 40 * density);
                    } else {
                        showRegBtn((left + right) / 2.0f + 50 * density,
                                mImageView.mTextBoxScreen[0].top + TOP_MARGIN_REG_BTN_TAP * density
                                        - 50 * density);
                    }

                } else {
                    if (mTapCorY - 60 * density > 0) {
                        showRegBtn(mTapCorX - TOP_MARGIN_REG_BTN_TAP * density + 50
                                * density, mTapCorY - TOP_MARGIN_REG_BTN_TAP * density
                                - 50 * density);
                    } else {
                        showRegBtn(mTapCorX - TOP_MARGIN_REG_BTN_TAP_HOR + 50
                                * density, mTapCorY + TOP_MARGIN_REG_BTN_TAP * density
                                - 50 * density);
                    }

                }
            }
        } else {
            if (mRegBtnPop != null && mRegBtnPop.isShowing()) {
                mRegBtnPop.dismiss();
                if (mImageView.isupdate) {
                    float left = 0;
                    float right = 0;
                    if (mImageView.mTextBoxScreen != null) {
                        left = mImageView.mTextBoxScreen[0].left;
                        right = mImageView.mTextBoxScreen[0].right;
                        for (int i = 0; i < mImageView.mTextBoxScreen.length; i++) {
                            if (left > mImageView.mTextBoxScreen[i].left) {
                                left = mImageView.mTextBoxScreen[i].left;
                            }
                            if (right < mImageView.mTextBoxScreen[i].right) {
                                right = mImageView.mTextBoxScreen[i].right;
                            }
                        }
                    }
                    // Portrait: centered over the lines, TOP_MARGIN_REG_BTN dp above the first
                    // line.
                    showRegBtn((left + right) / 2.0f, mImageView.mTextBoxScreen[0].top
                            - TOP_MARGIN_REG_BTN * density);
                } else {
                    showRegBtn(mTapCorX - TOP_MARGIN_REG_BTN_TAP * density, mTapCorY
                            - TOP_MARGIN_REG_BTN_TAP * density);
                }

            }
        }
    }

    /**
     * Handles an orientation change in place: removes the loading dialog, re-lays out for the new
     * orientation, resets zoom to 1 and marks the magnifier snapshot stale so the next touch
     * retakes it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        removeDialog(DIALOG_PROGRESS);
        try {
            uiUpdate(getResources().getConfiguration().orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mImageView != null)
            mImageView.zoomTo(1.0f);
        isConfigChanged = true;
    }

    /**
     * Switches between the landscape layout, with language buttons in a left bar and the popup to
     * its right, and the portrait layout, with the language bar on top and the popup below it. It
     * rebinds LanguageSettingCapture to the visible buttons and rebuilds a showing result panel
     * with margins for the orientation.
     */
    void uiUpdate(int orientation) {
        AppUtil.LOGE(TAG, "void uiUpdate(");
        FrameLayout topAreaView = (FrameLayout) findViewById(R.id.top_area);
        FrameLayout leftlangBar = (FrameLayout) findViewById(R.id.left_language_bar);
        LinearLayout topActionBar = (LinearLayout) findViewById(R.id.top_action_bar);
        FrameLayout leftAreaView = (FrameLayout) findViewById(R.id.left_language_bar);
        LinearLayout languageBar = (LinearLayout) findViewById(R.id.language_bar);
        FrameLayout frameBox = (FrameLayout) findViewById(R.id.capture_transbox);

        ((ToggleButton) findViewById(R.id.btn_translate_tip)).setChecked(false);
        ((ToggleButton) findViewById(R.id.btn_translate_tip_portrait)).setChecked(false);

        // Screen positions change with orientation, so a shown button and box are cleared rather
        // than moved.
        if (mRegBtnPop != null && mRegBtnPop.isShowing()) {
            mImageView.dismissBox();
            dismissRegBtn();
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            plp.setMargins(3, 3, 3, 3);
            mImageView.setLayoutParams(plp);
            languageBar.setVisibility(View.GONE);
            leftAreaView.setVisibility(View.VISIBLE);

            View btnFromLeft = (View) findViewById(R.id.capture_btn_fromLang);
            View btnToLeft = (View) findViewById(R.id.capture_btn_toLang);
            View btnSwapLeft = (View) findViewById(R.id.capture_btn_swapLang);
            try {
                LanguageSettingCapture.init(this, btnFromLeft, btnSwapLeft, btnToLeft,
                        mLangChangeListener);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            RelativeLayout.LayoutParams popupParams = (RelativeLayout.LayoutParams) mPopupView.getLayoutParams();
            popupParams.addRule(RelativeLayout.RIGHT_OF, R.id.left_language_bar);
            mPopupView.setLayoutParams(popupParams);

            if (!CamDictApplication.mFullVersion) findViewById(R.id.adGoogleView).setVisibility(View.GONE);
            // A showing panel is dismissed and wrapped in a new popup around the same content
            // view; the dismissal runs mRegPanelDismissListener first, which stops speech and
            // places the recognize button.
            if (mRegPanelPop != null && mRegPanelPop.isShowing()) {
                mRegPanelPop.dismiss();

                mRegPanelLayParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                mRegPanelLayParams.setMargins(0, 0, 0, 0);
                mRegPanelRelativeLayout.setLayoutParams(mRegPanelLayParams);
                mRegPanelPop = new PopupWindow(mRegPanelPop.getContentView(),
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,
                        true);
                mRegPanelPop.setBackgroundDrawable(new BitmapDrawable());
                mRegPanelPop.setOnDismissListener(mRegPanelDismissListener);
                mRegPanelPop.showAtLocation(getWindow().getDecorView(),
                        Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
            }
        } else {
            // Without the full version, portrait leaves 53 dp at the bottom of the image, 106 px
            // at density 2, and shows the ad view that landscape hides.
            if (! CamDictApplication.mFullVersion) {
                FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                float density = getResources().getDisplayMetrics().density;
                plp.setMargins(3, 3, 3, (int) (53 * density));
                mImageView.setLayoutParams(plp);
            }
            leftAreaView.setVisibility(View.GONE);
            languageBar.setVisibility(View.VISIBLE);

            View btnFrom = (View) findViewById(R.id.chooseFromLang);
            View btnTo = (View) findViewById(R.id.chooseToLang);
            View btnSwap = (View) findViewById(R.id.chooseSwapLang);

            try {
                LanguageSettingCapture
                        .init(this, btnFrom, btnSwap, btnTo, mLangChangeListener);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ((LinearLayout) mPopupView).setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams popupParams = (RelativeLayout.LayoutParams) mPopupView.getLayoutParams();
            popupParams.addRule(RelativeLayout.LEFT_OF, -1);
            popupParams.addRule(RelativeLayout.BELOW, R.id.language_bar);
            mPopupView.setLayoutParams(popupParams);
            if (! CamDictApplication.mFullVersion) findViewById(R.id.adGoogleView).setVisibility(View.VISIBLE);

            if (mRegPanelPop != null && mRegPanelPop.isShowing()) {
                AppUtil.LOGE(TAG, "onConfigurationChanged mRegPanelPop ");
                mRegPanelPop.dismiss();

                mRegPanelLayParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                mRegPanelLayParams.setMargins((int) (PANEL_GAP_HORI * density),
                        (int) (PANEL_GAP_ABOVE * density), (int) (PANEL_GAP_HORI * density),
                        (int) (PANEL_GAP_BELOW * density));
                mRegPanelRelativeLayout.setLayoutParams(mRegPanelLayParams);
                mRegPanelPop = new PopupWindow(mRegPanelPop.getContentView(),
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,
                        true);
                mRegPanelPop.setBackgroundDrawable(new BitmapDrawable());
                mRegPanelPop.setOnDismissListener(mRegPanelDismissListener);
                mRegPanelPop.showAtLocation((View) findViewById(R.id.language_bar),
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }

        }

    }

    /**
     * Releases what onCreate and loading set up: disables BingAPI's thread, stops speech, recycles
     * both bitmaps and closes the tip.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        AppUtil.LOGE(TAG, "onDestroy()");
        BingAPI.enableThread(false);
        TextToSpeechInterface.stop();
        findViewById(R.id.adGoogleView).setVisibility(View.GONE);
        findViewById(R.id.rootview).setVisibility(View.GONE);

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (rBitmap != null) {
            rBitmap.recycle();
        }
        if (mTipWindow != null && mTipWindow.isShowing()) {
            mTipWindow.dismiss();
            mTipWindow = null;
        }
    }

    GestureDetector mGestureDetector;
    ScaleGestureDetector mScaleGestureDetector;
    /**
     * All touches on the image go through one listener: it finishes a handle drag itself on
     * ACTION_UP, then feeds the scale detector, and the gesture detector only while no pinch is in
     * progress.
     */
    private void setupOnTouchListeners() {
        View rootView = findViewById(R.id.image);
        Util.initVibrateAndSound(this);
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureListener());

        // Returns false and changes nothing; it is called for each event before the detectors.
        final View.OnTouchListener buttonListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        };
        View.OnTouchListener rootTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Refreshes a stale magnifier snapshot before handling the event.
                changeMarginifierWhenConfigChange();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Finger lifted after a scroll: hide the magnifier and, if a handle was
                    // dragged, place the recognize button over the new selection.
                    if (isScroll) {
                        isScrollUp = true;
                        mMagView.setVisibility(View.INVISIBLE);
                        if (isDragLeft || isDragRight) {
                            AppUtil.LOGE(" ", " got it");
                            Matrix matrix = new Matrix();
                            mImageView.getImageViewMatrix().invert(matrix);
                            float firstCorner[] = new float[2];
                            float lastCorner[] = new float[2];
                            firstCorner[0] = mImageView.mTextBoxScreen[0].left;
                            firstCorner[1] = mImageView.mTextBoxScreen[0].top;
                            lastCorner[0] = mImageView.mTextBoxScreen[mImageView.mTextBoxScreen.length - 1].right;
                            lastCorner[1] = mImageView.mTextBoxScreen[mImageView.mTextBoxScreen.length - 1].bottom;

                            matrix.mapPoints(firstCorner);
                            matrix.mapPoints(lastCorner);
                            AppUtil.LOGE("Newa0", Float.toString(firstCorner[0]));
                            AppUtil.LOGE("Newa1", Float.toString(firstCorner[1]));
                            AppUtil.LOGE("Newa1", Float.toString(lastCorner[0]));
                            AppUtil.LOGE("Newa1", Float.toString(lastCorner[1]));
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // Same centering as the panel dismiss listener; in landscape the
                            // button moves 50 dp right and sits 60 dp, or near the top 30 dp,
                            // above the first line.
                            if (mImageView.mTextBoxScreen != null) {
                                float left = mImageView.mTextBoxScreen[0].left;
                                float right = mImageView.mTextBoxScreen[0].right;
                                for (int i = 0; i < mImageView.mTextBoxScreen.length; i++) {
                                    if (left > mImageView.mTextBoxScreen[i].left) {
                                        left = mImageView.mTextBoxScreen[i].left;
                                    }
                                    if (right < mImageView.mTextBoxScreen[i].right) {
                                        right = mImageView.mTextBoxScreen[i].right;
                                    }
                                }
                                AppUtil.LOGE(TAG, "before showRegBtn : left " + left + " right "
                                        + right);
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (mImageView.mTextBoxScreen[0].top
                                            - 60 * density > 0) {

                                        showRegBtn((left + right) / 2.0f + 50 * density,
                                                mImageView.mTextBoxScreen[0].top
                                                        - TOP_MARGIN_REG_BTN_TAP * density
                                                        - 40 * density);
                                    } else {
                                        showRegBtn((left + right) / 2.0f + 50 * density,
                                                mImageView.mTextBoxScreen[0].top
                                                        + TOP_MARGIN_REG_BTN_TAP * density
                                                        - 50 * density);
                                    }

                                } else {
                                    showRegBtn((left + right) / 2.0f, mImageView.mTextBoxScreen[0].top
                                            - TOP_MARGIN_REG_BTN * density);
                                }

                            }
                        }
                        isScroll = false;
                        isDragLeft = false;
                        isDragRight = false;
                    }
                }
                buttonListener.onTouch(v, event);

                // The scale detector sees every event first; the gesture detector is skipped while
                // a pinch is in progress, so pinches are not taken as scrolls or taps.
                mScaleGestureDetector.onTouchEvent(event);
                if (!mScaleGestureDetector.isInProgress())
                    mGestureDetector.onTouchEvent(event);
                // Consuming every event keeps the whole stream, including ACTION_UP, coming to
                // this listener.
                return true;
            }
        };
        rootView.setOnTouchListener(rootTouchListener);
    }

    private void dismissRegBtn() {
        if (mRegBtnPop != null && mRegBtnPop.isShowing()) {
            mRegBtnPop.dismiss();
        }
    }

    int mImageLayoutBound[] = null;

    /**
     * Shows the recognize button at screen point (x, y), or moves it there when already visible.
     * The popup and its click handler are built on the first call and reused afterwards.
     */
    private void showRegBtn(float x, float y) {
        if (mImageLayoutBound == null) {
            mImageLayoutBound = new int[] {
                    mFrameLayout.getLeft(),
                    mFrameLayout.getTop(),
                    mFrameLayout.getRight(),
                    mFrameLayout.getBottom()
            };
        }

        // Keeps the button from sitting left of or above the image frame: an x of 5 with frame
        // left 20 becomes 30, and a y above the frame is moved 30 px below its top.
        if (x < mFrameLayout.getLeft())
            x = mFrameLayout.getLeft() + 10;
        if (y < mFrameLayout.getTop())
            y = mFrameLayout.getTop() + 30;

        // popup holding the recognize button
        if (mRegBtnPop == null) {
            mRegBtnPop = new PopupWindow(this);
            new WindowManager.LayoutParams().alpha = 0.0f;
            View layout = View.inflate(this, R.layout.camdict_translate_popitem_reg, null);
            Button regBtn = (Button) layout.findViewById(R.id.button1);
            // Starts multi-line recognition of the selected lines: hide the button, show progress
            // at 1 percent, convert the selection to full-resolution coordinates and hand it to
            // mRegThread with a RECOGNIZE_MUTI_LINE_FINISH message.
            regBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button hides itself so it is not clicked again while recognition runs.
                    mRegBtnPop.dismiss();

                    // The progress popup is built once and reset to 1 percent on each later run;
                    // RECOGNIZE_PROGRESS advances it.
                    if (mRegProgressPop == null) {
                        mRegProgressPop = new PopupWindow(TranslateActivity.this);
                        View progressLayout = View.inflate(TranslateActivity.this,
                                R.layout.camdict_translate_pop_loading_bar, null);
                        mLoadingProgressView = (LoadingProgressView) progressLayout
                                .findViewById(R.id.loading_progress_view);
                        mLoadingProgressView.setMax(100);
                        mLoadingProgressView.setProgress(1);
                        mLoadingProgressView.setNum(1);
                        mRegProgressPop.setContentView(progressLayout);
                        mRegProgressPop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                        mRegProgressPop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                        mRegProgressPop.showAtLocation((View) findViewById(R.id.rootview), Gravity.CENTER,
                                0, 0);
                    } else {
                        mLoadingProgressView.setProgress(1);
                        mLoadingProgressView.setNum(1);
                        mRegProgressPop.showAtLocation((View) findViewById(R.id.rootview), Gravity.CENTER,
                                0, 0);
                    }

                    // start OCR
                    int left, top, right, bottom;
                    // The region runs from the first line's top-left to the last line's
                    // bottom-right. Each coordinate is cast to int before the multiply, so a left
                    // of 12.7 with mScale 2 gives 24.
                    left = (int) mImageView.mTextBox[0].left * mScale;
                    top = (int) mImageView.mTextBox[0].top * mScale;
                    right = (int) mImageView.mTextBox[mImageView.mTextBox.length - 1].right * mScale;
                    bottom = (int) mImageView.mTextBox[mImageView.mTextBox.length - 1].bottom
                            * mScale;
                    // The recognizer fills this message with the text; a null or empty string
                    // shows the failure toast.
                    Message msg = mHandler.obtainMessage(RECOGNIZE_MUTI_LINE_FINISH);
                    AppUtil.LOGE(TAG, "GetSelectedLineStrings mPath " + mPath + " rotation "
                            + mRotation + " left " + left + " top " + top + " right " + right
                            + " bottom " + bottom);

                    mRegThread.recognize(mPath,false,left,top,right,bottom,mRotation,msg);
                }
            });

            mRegBtnPop.setContentView(layout);
            mRegBtnPop.setBackgroundDrawable(null);
            mRegBtnPop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mRegBtnPop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A showing popup is moved; a hidden one is shown at the point, and update() reapplies the
        // same position.
        if (mRegBtnPop.isShowing()) {
            mRegBtnPop.update((int) x, (int) y, -1, -1);
        } else {
            mRegBtnPop.showAtLocation((View) findViewById(R.id.rootview), Gravity.NO_GRAVITY, (int) x,
                    (int) y);
            mRegBtnPop.update((int) x, (int) y, -1, -1);
        }

        if (mRegBtnPop.isShowing()) {
            AppUtil.LOGE(
                    TAG,
                    "mRegBtnPop.isShowing() width " + mRegBtnPop.getWidth() + " height "
                            + mRegBtnPop.getHeight() + " x " + x + " y " + y);
        }
    }

    /**
     * Back closes the newest layer first: it is ignored while recognition runs, then closes the
     * result panel, then the inline popup. Only with none of them open does it leave, after
     * deleting or scanning a captured photo according to the save preference.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed and ignored while the progress popup shows.
                if (mRegProgressPop != null && mRegProgressPop.isShowing()) {
                    break;
                }

                // With the panel open, back closes it, stops speech and puts the recognize button
                // back over the selection.
                if (mRegPanelPop != null && mRegPanelPop.isShowing()) {
                    mRegPanelPop.dismiss();

                    TextToSpeechInterface.stop();
                    // show the recognize button again above the marked lines
                    if (mImageView.mTextBoxScreen != null) {
                        float left = mImageView.mTextBoxScreen[0].left;
                        float right = mImageView.mTextBoxScreen[0].right;
                        for (int i = 0; i < mImageView.mTextBoxScreen.length; i++) {
                            if (left > mImageView.mTextBoxScreen[i].left) {
                                left = mImageView.mTextBoxScreen[i].left;
                            }
                            if (right < mImageView.mTextBoxScreen[i].right) {
                                right = mImageView.mTextBoxScreen[i].right;
                            }
                        }
                        AppUtil.LOGE(TAG, "before showRegBtn : left " + left + " right " + right);
                        showRegBtn((left + right) / 2.0f, mImageView.mTextBoxScreen[0].top
                                - TOP_MARGIN_REG_BTN * density);
                    }

                    break;
                }
                // dismissTranslateView returns true only when it closed the inline popup, and back
                // then stops there.
                if (!dismissTranslateView()) {

                    // Captured photo: deleted when saving is off, otherwise handed to the media
                    // scanner before leaving.
                    boolean save = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                            getString(R.string.key_save_image), true);
                    if (getIntent().getBooleanExtra("capture", false)) {
                        if (!save) {
                            File f = new File(mPath);
                            f.delete();
                        } else {
                            new Register(this, mPath, "image/jpeg");
                        }
                    }
                    return super.onKeyDown(keyCode, event);
                } else {
                    break;
                }
            // The volume keys adjust the music stream and show the volume UI.
            case KeyEvent.KEYCODE_VOLUME_UP:
                CamDictApplication.mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                CamDictApplication.mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching key-ups are consumed too, so the system does not also act on them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    Animation mDownAnim;
    Animation mUpAnim;

    /**
     * Shows the inline popup with a slide-in animation unless it is already visible; the animation
     * is loaded once and reused.
     */
    private void showTranslateView() {
        if (mPopupView.getVisibility() != View.VISIBLE) {
            mPopupView.setVisibility(View.VISIBLE);
            mbtnMoreOptions.setImageResource(R.drawable.btn_pickphoto_options_down);
            if (mDownAnim == null) {
                mDownAnim = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
            }
            mPopupView.startAnimation(mDownAnim);
        }
    }

    /**
     * Hides the inline popup and its action bar, clears the selection box and recognize button,
     * and reports whether the popup was visible; onKeyDown uses the result to decide whether back
     * leaves the activity.
     */
    private boolean dismissTranslateView() {
        if (mUpAnim == null) {
            mUpAnim = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
        }
        if (mPopupView.getVisibility() == View.VISIBLE) {
            findViewById(R.id.action_bar).setVisibility(View.GONE);
            mPopupView.setVisibility(View.GONE);
            mPopupView.startAnimation(mUpAnim);
            mImageView.dismissBox();
            dismissRegBtn();
            return true;
        }
        return false;
    }

    /**
     * Builds dialogs for showDialog. DIALOG_PROGRESS is removed with removeDialog after loading or
     * on rotation, so it is built again if shown again. An unknown id returns null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_UNRECOGNIZABLE:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.unrecognizable)
                        .setMessage(R.string.unreg_msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;
            // Offers the dictionary list for the current capture language pair, passing both
            // languages to DictListActivity.
            case DIAG_NO_DICT_Available:
                // offer to download a dictionary for the language pair
                dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.a_global_hint_no_dict)
                        .setPositiveButton(R.string.a_global_hint_no_dict_download,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent iDicIntent = new Intent(TranslateActivity.this,
                                                DictListActivity.class);
                                        iDicIntent.putExtra("from",
                                                LanguageSettingCapture.getFirst());
                                        iDicIntent
                                                .putExtra("to", LanguageSettingCapture.getSecond());
                                        startActivity(iDicIntent);
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).create();
                break;
            // The activate button opens a market chooser with the app id, app name, target url and
            // the application's verify object.
            case DIAG_ACTIVATE_SOUND:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.activate)
                        .setMessage(R.string.lite_tip_sound)
                        .setPositiveButton(R.string.activate,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        com.pelrofen.payment.Util.ChooseMarket(
                                                TranslateActivity.this,
                                                getString(R.string.key_app_id),
                                                getString(R.string.app_name), CamDictApplication.targetUrl,
                                                ((CamDictApplication) getApplication()).mVerify);
                                    }
                                })
                        .setNegativeButton(R.string.a_dictActivate_ac_continue,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.msg_loading));
                dialog = progressDialog;
                break;

        }
        return dialog;
    }

    /**
     * Sets the zoom buttons from the scale: at or above mMaxZoom only zoom-out works, at or below
     * 1 only zoom-in, and in between both work.
     */
    void setZoomEnable() {
        if (mImageView.getScale() >= mImageView.mMaxZoom) {
            findViewById(R.id.zoomin).setEnabled(false);
            findViewById(R.id.zoomout).setEnabled(true);
        }
        if (mImageView.getScale() <= 1.0f) {
            findViewById(R.id.zoomout).setEnabled(false);
            findViewById(R.id.zoomin).setEnabled(true);
        }
        if (1.0f < mImageView.getScale() & mImageView.getScale() < mImageView.mMaxZoom) {
            findViewById(R.id.zoomout).setEnabled(true);
            findViewById(R.id.zoomin).setEnabled(true);
        }
    }

    /**
     * Closes the tip, then calls destory before saveState on LanguageSettingCapture; onResume
     * binds the language buttons again with init.
     */
    @Override
    public void onPause() {

        super.onPause();
        if (mTipWindow != null && mTipWindow.isShowing()) {
            mTipWindow.dismiss();
        }
        LanguageSettingCapture.destory();
        LanguageSettingCapture.saveState(this);
        AppUtil.LOGE(TAG, "language setting translate onPause");
    }
    protected void onStop() {
        super.onStop();
    };

    protected void onStart() {
        AppUtil.LOGD(TAG, "onStart");
        super.onStart();
    };

    protected void onRestart() {
        AppUtil.LOGD(TAG, "onRestart");
        super.onRestart();
    };

    /**
     * Binds LanguageSettingCapture to the language buttons of the current orientation, the same
     * ones uiUpdate uses.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppUtil.LOGD(TAG, "onResume");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View btnFromLeft = (View) findViewById(R.id.capture_btn_fromLang);
            View btnToLeft = (View) findViewById(R.id.capture_btn_toLang);
            View btnSwapLeft = (View) findViewById(R.id.capture_btn_swapLang);
            try {
                LanguageSettingCapture.init(this, btnFromLeft, btnSwapLeft, btnToLeft,
                        mLangChangeListener);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            View btnFrom = (View) findViewById(R.id.chooseFromLang);
            View btnTo = (View) findViewById(R.id.chooseToLang);
            View btnSwap = (View) findViewById(R.id.chooseSwapLang);
            try {
                LanguageSettingCapture
                        .init(this, btnFrom, btnSwap, btnTo, mLangChangeListener);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * One click handler for the result panel (more, add, share, new_words, btn_edit, btn_close,
     * speech, speechto), the inline popup and the zoom and rotate buttons; each click first
     * refreshes a stale magnifier snapshot.
     */
    public void onClick(View v) {
        changeMarginifierWhenConfigChange();
        int id = v.getId();
        // Opens the dictionary view when a dictionary exists for the detected source and the
        // capture target, and otherwise offers to download one.
        if (id == R.id.more) {
            // start dict view
            AppUtil.LOGE(TAG, "case R.id.popup_more: 0");
            if (DictUtil.isSomeDictInstalledByLang(this,
                    mRegTranslateTask.getRealFrom(),
                    LanguageSettingCapture.getSecond())) {
                AppUtil.LOGE(TAG, "case R.id.popup_more: 1");
                String word = mRegTextInput.getText().toString();
                String translate = mRegTextOutput.getText().toString();
                Intent iView = new Intent(TranslateActivity.this,
                        DictViewActivity.class);
                iView.putExtra("word", word);
                iView.putExtra("translate", translate);
                iView.putExtra("translate_from", mRegTranslateTask.getRealFrom());
                iView.putExtra("translate_to", mRegTranslateTask.getTo());
                startActivity(iView);
            } else {
                AppUtil.LOGE(TAG, "case R.id.popup_more: 2");
                showDialog(DIAG_NO_DICT_Available);
            }
        } else if (id == R.id.add) {
            String word = mRegTextInput.getText().toString();
            String translate = mRegTextOutput.getText().toString();
            // Trial translations start with "[Trial]", seven characters, which are cut before
            // saving: "[Trial]hello" becomes "hello".
            if ((!CamDictApplication.isFullVersion()) && (translate.startsWith("[Trial]"))) {
                translate = translate.substring(7);
            }

            // An empty word or an empty translation is refused with a toast, checked in that
            // order.
            if (word == null || word.length() < 1) {
                Toast.makeText(TranslateActivity.this, R.string.noword, Toast.LENGTH_SHORT).show();
            } else if (translate == null || translate.length() < 1) {
                Toast.makeText(TranslateActivity.this, R.string.notranslateresult,
                        Toast.LENGTH_SHORT).show();
            } else {
                String[] PROJECTION = new String[] {
                        "_id", "word", "translate"
                };
                String SELECTION = "word=? and translate =?";
                String[] selectionArgs = {
                        word, translate
                };
                // Insert only when no row has the same word and translate; otherwise the add_fail
                // toast is shown and nothing is written.
                Cursor mCamdictCursor = getContentResolver().query(CONTENT_URI, PROJECTION,
                        SELECTION, selectionArgs, null);
                if (mCamdictCursor == null || mCamdictCursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("word", word);
                    values.put("translate", translate);
                    values.put("translate_from", mRegTranslateTask.getRealFrom());
                    values.put("translate_to", mRegTranslateTask.getTo());
                    getContentResolver().insert(CONTENT_URI, values);
                    Toast.makeText(TranslateActivity.this, R.string.add_success, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(TranslateActivity.this, R.string.add_fail, Toast.LENGTH_SHORT)
                            .show();
                }
                if (mCamdictCursor != null)
                    mCamdictCursor.close();
            }
        } else if (id == R.id.share) {
            String word = mRegTextInput.getText().toString();
            String translate = mRegTextOutput.getText().toString();
            if (word == null || word.length() == 0) {
                Toast.makeText(TranslateActivity.this, R.string.noword, Toast.LENGTH_SHORT).show();
            } else if (translate == null || translate.length() == 0) {
                Toast.makeText(TranslateActivity.this, R.string.notranslateresult,
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent("android.intent.action.SEND");
                // Shared as "word:translation" plain text through a chooser.
                intent.putExtra("android.intent.extra.TEXT", word + ":" + translate);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getString(R.string.share_by)));
            }
        } else if (id == R.id.new_words) {// new_words
            Intent intent = new Intent(TranslateActivity.this, HistroyActivity.class);
            // Opens the history screen in its new-words mode; onActivityResult takes no action for
            // request code 0.
            intent.putExtra("is_shengci_shown", true);
            startActivityForResult(intent, 0);
        } else if (id == R.id.btn_edit) {
            if (mRegTextInput.getText() != null) {
                Intent intent = new Intent();
                intent.setClass(this, ConfirmRecogResultActivity.class);
                intent.putExtra(CONFIRM_TEXT_KEY, mRegTextInput.getText().toString());
                ((CamDictApplication) getApplication()).setConfirmBitmap(rBitmap);

                ((CamDictApplication) getApplication()).setRectArray(mImageView.mTextBox);

                this.startActivityForResult(intent, REQUEST_CONFIRM);
            }

        } else if (id == R.id.btn_close) {
            // Closing the panel returns to the selection with the recognize button over it, placed
            // as the ACTION_UP handler does.
            mRegPanelPop.dismiss();

            // show the recognize button again above the marked lines
            if (mImageView.mTextBoxScreen != null) {
                float left = mImageView.mTextBoxScreen[0].left;
                float right = mImageView.mTextBoxScreen[0].right;
                for (int i = 0; i < mImageView.mTextBoxScreen.length; i++) {
                    if (left > mImageView.mTextBoxScreen[i].left) {
                        left = mImageView.mTextBoxScreen[i].left;
                    }
                    if (right < mImageView.mTextBoxScreen[i].right) {
                        right = mImageView.mTextBoxScreen[i].right;
                    }
                }
                AppUtil.LOGE(TAG, "before showRegBtn : left " + left + " right " + right);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mImageView.mTextBoxScreen[0].top
                            - 60 * density > 0) {

                        showRegBtn((left + right) / 2.0f + 50 * density,
                                mImageView.mTextBoxScreen[0].top - TOP_MARGIN_REG_BTN_TAP * density
                                        - 40 * density);
                    } else {
                        showRegBtn((left + right) / 2.0f + 50 * density,
                                mImageView.mTextBoxScreen[0].top + TOP_MARGIN_REG_BTN_TAP * density
                                        - 50 * density);
                    }

                } else {
                    showRegBtn((left + right) / 2.0f, mImageView.mTextBoxScreen[0].top
                            - TOP_MARGIN_REG_BTN * density);
                }

            }
        } else if (id == R.id.speech) {
            // Panel speech reads the source in the detected language and the translation in the
            // capture target; for each direction the two buttons and the animation views are
            // passed in swapped order.
            TextToSpeechInterface.TestToSpeech(mRegTextInput.getText().toString(), mRegTranslateTask.getRealFrom(),
                    LanguageSettingCapture.getSecond(), TranslateActivity.this, mRegSpeechTop,
                    mRegSpeechDown, true, mRegSpeechAnimTop, mRegSpeechAnimBgTop,true);
        } else if (id == R.id.speechto) {
            TextToSpeechInterface.TestToSpeech(mRegTextOutput.getText().toString(),
                    LanguageSettingCapture.getSecond(), mRegTranslateTask.getRealFrom(),
                    TranslateActivity.this, mRegSpeechDown, mRegSpeechTop, false,
                    mRegSpeechAnimDown, mRegSpeechAnimBgDown,true);
        } else if (id == R.id.btn_translate_speech_up) {
            // Inline speech works the same way but uses the chosen source language rather than the
            // detected one.
            TextToSpeechInterface.TestToSpeech(mTextInput.getText().toString(),
                    LanguageSettingCapture.getFirst(), LanguageSettingCapture.getSecond(),
                    TranslateActivity.this, this.mSpeechTop, this.mSpeechDown, true,
                    this.mSpeechAnimTop, this.mSpeechAnimBgTop,true);
        } else if (id == R.id.btn_translate_speech_down) {
            TextToSpeechInterface.TestToSpeech(mTextOutput.getText().toString(),
                    LanguageSettingCapture.getSecond(), LanguageSettingCapture.getFirst(),
                    TranslateActivity.this, this.mSpeechDown, this.mSpeechTop, false,
                    this.mSpeechAnimDown, this.mSpeechAnimBgDown,true);
        } else if (id == R.id.transResult) {
            // copy to the clip
            CharSequence text = mTextOutput.getText();
            Util.copyToClipboard(TranslateActivity.this, text);
        } else if (id == R.id.action_more) {
            // Toggles the inline action bar and flips the arrow icon to match.
            View view = findViewById(R.id.action_bar);
            if (view.getVisibility() == View.VISIBLE) {
                mbtnMoreOptions.setImageResource(R.drawable.btn_pickphoto_options_down);
                view.setVisibility(View.GONE);
            } else {
                mbtnMoreOptions.setImageResource(R.drawable.btn_pickphoto_options_up);
                view.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.popup_translate) {
            // Hides the keyboard before translating.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);

            mbtnMoreOptions.setImageResource(R.drawable.btn_pickphoto_options_down);
            beginTranslate();
        } else if (id == R.id.zoomin) {
            // Zoom buttons first close the inline popup, then set their enabled state from the new
            // scale.
            dismissTranslateView();
            mImageView.zoomIn();
            setZoomEnable();

        } else if (id == R.id.zoomout) {
            dismissTranslateView();
            // Zooming out from just above 1, below 1.25, snaps straight to 1 so the image ends
            // unzoomed.
            if (mImageView.getScale() > 1.f & mImageView.getScale() < 1.25f) {
                mImageView.zoomTo(1f);
            } else {
                mImageView.zoomOut();
            }
            setZoomEnable();
        } else if (id == R.id.turnleft) {
            // Turning left adds 270 degrees, which is -90 modulo 360.
            rotateImage(270);
        } else if (id == R.id.turnright) {
            rotateImage(90);
        } else if (id == R.id.popup_add) {
            String word = mTextInput.getText().toString();
            String translate = mTextOutput.getText().toString();
            if ((!CamDictApplication.isFullVersion()) && (translate.startsWith("[Trial]"))) {
                translate = translate.substring(7);
            }

            if (word == null || word.length() < 1) {
                Toast.makeText(TranslateActivity.this, R.string.noword, Toast.LENGTH_SHORT).show();
            } else if (translate == null || translate.length() < 1) {
                Toast.makeText(TranslateActivity.this, R.string.notranslateresult,
                        Toast.LENGTH_SHORT).show();
            } else {
                CamDictApplication app = (CamDictApplication) getApplication();
                if (CamDictApplication.mFullVersion) {
                    Cursor mCamdictCursor = getContentResolver().query(CONTENT_URI,
                            new String[] {
                                "_id"
                            }, null, null, null);
                    mCamdictCursor.getCount();
                    mCamdictCursor.close();
                }

                String[] PROJECTION = new String[] {
                        "_id", "word", "translate"
                };
                String SELECTION = "word=? and translate =?";
                String[] selectionArgs = {
                        word, translate
                };
                Cursor mCamdictCursor = getContentResolver().query(CONTENT_URI, PROJECTION,
                        SELECTION, selectionArgs, null);
                if (mCamdictCursor == null || mCamdictCursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("word", word);
                    values.put("translate", translate);
                    // The inline add stores the detected source and LanguageSetting's target
                    // language with the pair.
                    values.put("translate_from", mTranslateTask.getRealFrom());
                    values.put("translate_to", LanguageSetting.getSecond());
                    getContentResolver().insert(CONTENT_URI, values);
                    Toast.makeText(TranslateActivity.this, R.string.add_success, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(TranslateActivity.this, R.string.add_fail, Toast.LENGTH_SHORT)
                            .show();
                }
                if (mCamdictCursor != null)
                    mCamdictCursor.close();
            }
        } else if (id == R.id.popup_share) {
            String word = mTextInput.getText().toString();
            String translate = mTextOutput.getText().toString();
            if (word == null || word.length() == 0) {
                Toast.makeText(TranslateActivity.this, R.string.noword, Toast.LENGTH_SHORT).show();
            } else if (translate == null || translate.length() == 0) {
                Toast.makeText(TranslateActivity.this, R.string.notranslateresult,
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TEXT", word + ":" + translate);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getString(R.string.share_by)));
            }
        } else if (id == R.id.popup_more) {
            // start dict view
            AppUtil.LOGE(TAG, "case R.id.popup_more: 0");
            // The inline dictionary check uses the chosen source language, while the intent
            // carries the detected one.
            if (DictUtil.isSomeDictInstalledByLang(this,
                    LanguageSettingCapture.getFirst(),
                    LanguageSettingCapture.getSecond())) {
                AppUtil.LOGE(TAG, "case R.id.popup_more: 1");
                String word = mTextInput.getText().toString();
                String translate = mTextOutput.getText().toString();
                Intent iView = new Intent(TranslateActivity.this,
                        DictViewActivity.class);
                iView.putExtra("word", word);
                iView.putExtra("translate", translate);
                iView.putExtra("translate_from", mTranslateTask.getRealFrom());
                iView.putExtra("translate_to", mTranslateTask.getTo());
                startActivity(iView);
            } else {
                AppUtil.LOGE(TAG, "case R.id.popup_more: 2");
                showDialog(DIAG_NO_DICT_Available);
            }
        } else if (id == R.id.popup_close) {
            dismissTranslateView();
        }
    }

    /**
     * Switches zoom-out and both rotate buttons together; rotateImage disables them and SET_MARGIN
     * enables them again.
     */
    void setButtonEnable(boolean set) {
        findViewById(R.id.zoomout).setEnabled(set);
        findViewById(R.id.turnleft).setEnabled(set);
        findViewById(R.id.turnright).setEnabled(set);
    }

    /**
     * Rotates the displayed bitmap around its center by the given angle, recycles the old bitmap,
     * lets the engine prepare line positions for the new total and resets the view. When the
     * engine is missing it is only created and nothing rotates.
     */
    private void rotateImage(final int rotate) {
        if (BCREngine.getInstance() == null) {
            ((CamDictApplication) getApplication()).initBCREngine();
            return;
        }

        // The buttons stay disabled until the SET_MARGIN message posted at the end is handled.
        setButtonEnable(false);

        dismissTranslateView();

        // For example 270 + 90 = 360 becomes 0, and 0 + 270 stays 270.
        mRotation = (mRotation + rotate) % 360;

        if (bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(rotate, bitmap.getWidth() / 2.0f,
                    bitmap.getHeight() / 2.0f);
            Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    m, true);
            // createBitmap with a rotation matrix returns a new bitmap, so the old one is recycled
            // and the new one goes into rBitmap.
            bitmap.recycle();
            bitmap = tmp;
            rBitmap.setBitmap(bitmap);
            int bounds[] = new int[8];
            BCREngine.getInstance().prepareLinePos(mPath, mRotation, bounds);
        }
        mImageView.setImageRotateBitmapResetBase(rBitmap, true);
        setZoomEnable();

        // The old selection no longer matches the rotated image, so its box and button are
        // cleared.
        if (mRegBtnPop != null && mRegBtnPop.isShowing()) {
            mImageView.dismissBox();
            dismissRegBtn();
        }

        // Handled after this call returns: the magnifier snapshot is retaken for the rotated image
        // and the buttons are enabled.
        mHandler.sendEmptyMessage(SET_MARGIN);
    }

    /**
     * Asks the engine for the text lines covering the span from (left, top) to (right, bottom) in
     * full-resolution pixels, using the line positions prepared for mRotation. Returns null, after
     * starting engine creation, when the engine does not exist yet.
     */
    public Rect[] getSelectedLine(int left, int top, int right, int bottom) {
        if (BCREngine.getInstance() == null) {
            ((CamDictApplication) getApplication()).initBCREngine();
            return null;
        }

        Rect result[] = null;
        AppUtil.LOGE(TAG, "getSelectedLine X " + left + " y " + top + " ex " + right + " ey "
                + bottom);
        result = BCREngine.getInstance().getTextLineRecsFromPrepare(mPath, mRotation, false, left,
                top, right, bottom);

        return result;
    }

    /**
     * Snapshots the image view into the magnifier, only at scale exactly 1. The drawing cache is
     * copied as RGB_565 before caching is switched off, because switching it off frees the cached
     * bitmap.
     */
    public void setMagView() {
        if (Float.compare(mImageView.getScale(), 1f) == 0) {
            mImageView.setDrawingCacheEnabled(true);
            // This local bitmap is the view snapshot, not the image field of the same name.
            Bitmap bitmap = mImageView.getDrawingCache();
            if (bitmap != null)
                bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);

            if (bitmap != null) {
                mMagView.setImage(bitmap, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                AppUtil.LOGE(TAG, "getDrawingCache is not null");
                AppUtil.LOGE(TAG, "getDrawingCache width " + bitmap.getWidth() + " height "
                        + bitmap.getHeight());
            } else {
                AppUtil.LOGE(TAG, "getDrawingCache is null");
            }

            mImageView.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Retranslates the result panel with the current capture languages; does nothing while the
     * panel is hidden.
     */
    private void beginTranslate() {
        if (mRegPanelPop != null && mRegPanelPop.isShowing()) {
            mRegTranslateTask.translate(TranslateActivity.this,
                    LanguageSettingCapture.getFirst(), LanguageSettingCapture.getSecond(),
                    LanguageSettingCapture.getEngine());
        }
    }

    /**
     * Starts single-point recognition at a bitmap point, scaled to full resolution: (150.6, 80.2)
     * with mScale 2 gives (301, 160). It clears the inline texts and shows a recognizing hint; the
     * result arrives as RECOGNIZE_FINISH.
     */
    public void startRecgAndTran(float x, float y) {
        int floatX = (int) (x * mScale);
        int floatY = (int) (y * mScale);
        AppUtil.LOGD("", "position " + floatX + "," + floatY);
        Message recgMsg = mHandler.obtainMessage(RECOGNIZE_FINISH);
        mTextInput.setHint(R.string.recognizing);
        mTextOutput.setHint(R.string.hint_outputbox);
        mTextInput.setText(null);
        mTextOutput.setText(null);

        mRegThread.recognize(mPath, floatX, floatY, mRotation, recgMsg);
    }

    /**
     * Region version: both corners are scaled the same way, and the result arrives as
     * RECOGNIZE_REGION_FINISH.
     */
    public void startRecgAndTran(float x, float y, float x2, float y2) {
        int floatX = (int) (x * mScale);
        int floatY = (int) (y * mScale);
        int floatEndX = (int) (x2 * mScale);
        int floatEndY = (int) (y2 * mScale);
        AppUtil.LOGD("", "position " + floatX + "," + floatY);
        Message recgMsg = mHandler.obtainMessage(RECOGNIZE_REGION_FINISH);
        mTextInput.setHint(R.string.recognizing);
        mTextOutput.setHint(R.string.hint_outputbox);
        mTextInput.setText(null);
        mTextOutput.setText(null);

        mRegThread.recognize(mPath,false,floatX,floatY,floatEndX,floatEndY,mRotation,recgMsg);
    }

    /**
     * Turns gestures on the image into panning, handle dragging, recognition and double-tap zoom,
     * reading and resetting the drag flags set in onDown.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            // The finger point is clamped while a handle is dragged and mapped into bitmap
            // coordinates; it then either pans the zoomed image or reselects the lines between the
            // dragged point and the opposite, fixed corner.
            AppUtil.LOGE("", "onScroll");
            float bitmapPoint[] = new float[2];

            float x = e2.getX();
            float y = e2.getY();
            float screenPoint[] = new float[2];

            Matrix inverse = new Matrix();
            // The inverse of the image matrix maps screen points to bitmap pixels.
            mImageView.getImageMatrix().invert(inverse);

            screenPoint[0] = x;
            screenPoint[1] = y;
            // keep the dragged handle inside the selected lines
            if (isDragLeft) {
                // With a single line the left handle stays at least 50 px left of that line's
                // right edge; a point below the last line's bottom is put 10 px above that bottom.
                if (mImageView.mTextBoxScreen.length == 1)
                    if (screenPoint[0] > mImageView.mTextBoxScreen[0].right - 50) {
                        screenPoint[0] = mImageView.mTextBoxScreen[0].right - 50;
                    }
                if (screenPoint[1] > mImageView.mTextBoxScreen[mImageView.mTextBoxScreen.length - 1].bottom) {
                    screenPoint[1] = mImageView.mTextBoxScreen[mImageView.mTextBoxScreen.length - 1].bottom - 10;
                }
            } else if (isDragRight) {
                // The right handle mirrors this: a point above the first line's top is put 10 px
                // below it, and on a single line the handle stays at least 50 px right of the left
                // edge.
                if (screenPoint[1] < mImageView.mTextBoxScreen[0].top) {
                    screenPoint[1] = mImageView.mTextBoxScreen[0].top + 10;
                }
                if (mImageView.mTextBoxScreen.length == 1) {
                    if (screenPoint[0] < mImageView.mTextBoxScreen[0].left + 50) {
                        screenPoint[0] = mImageView.mTextBoxScreen[0].left + 50;
                    }
                }

            }
            // Produces the clamped point in bitmap coordinates.
            inverse.mapPoints(bitmapPoint, screenPoint);

            // point in bitmap coordinates
            float pointX = bitmapPoint[0];
            float pointY = bitmapPoint[1];

            AppUtil.LOGE(TAG, "OnScroll bitmap pointX: " + pointX + " floatY :" + pointY);
            // Not on a handle or inside the selection: pan, but only when zoomed in.
            if (!isDragLeft && !isDragRight && !isInside) {
                ImageViewTouch imageview = mImageView;
                if (imageview.getScale() > 1.0f) {
                    AppUtil.LOGE("Scale", Float.toString(imageview.getScale()));

                    // onScroll reports distances as the previous point minus the current one, so
                    // they are negated to move the image with the finger.
                    imageview.postTranslateCenter(-distanceX, -distanceY);

                }
            } else if (isDragLeft) {

                AppUtil.LOGE(TAG, "isDragLeft ");

                // Only the dragged x is clamped to the bitmap's width; y is left as it is.
                if (rBitmap != null) {
                    int bitmapwidth = rBitmap.getWidth();
                    int bitmapheight = rBitmap.getHeight();
                    RectF rect = new RectF(0, 0, bitmapwidth, bitmapheight);
                    AppUtil.LOGD(TAG, "rect:" + rect);
                    AppUtil.LOGD(TAG, "mImageView.mTextBox:" + mImageView.mTextBox);
                    if (pointX < rect.left) {
                        pointX = rect.left;
                    } else if (pointX > rect.right) {
                        pointX = rect.right;
                    }
                }
                // The last line's bottom-right corner stays fixed while the left handle moves.
                float[] fixedInBitmap = new float[2];
                float[] fixedOnScreen = new float[] {
                        mImageView.mTextBoxScreen[mImageView.mTextBoxScreen.length - 1].right,
                        mImageView.mTextBoxScreen[mImageView.mTextBoxScreen.length - 1].bottom
                };
                inverse.mapPoints(fixedInBitmap, fixedOnScreen);

                Rect result[] = null;
                // Bitmap coordinates are cast to int and then multiplied by mScale to reach full
                // resolution.
                result = getSelectedLine((int) (pointX) * mScale, (int) (pointY) * mScale,
                        (int) (fixedInBitmap[0]) * mScale, (int) (fixedInBitmap[1]) * mScale);

                if (result != null && result.length > 0) {

                    // The magnifier follows the new first line's top-left: full resolution back to
                    // bitmap by dividing by mScale, to screen by the image matrix, then to scale-1
                    // coordinates. With displayed left -200, scale 2, a screen x of 100 and a
                    // scale-1 left of 20: (100 + 200) / 2 + 20 = 170.
                    float handleOnScreen[] = new float[2];

                    mImageView.getImageMatrix().mapPoints(handleOnScreen,
                            new float[] {
                                    result[0].left / mScale,
                                    result[0].top / mScale
                            });

                    float floatX = (handleOnScreen[0] - mImageView.getDisplayedBitmapRect().left)
                            / mImageView.getScale()
                            + mImageScale1Rect.left;
                    float floatY = (handleOnScreen[1] - mImageView.getDisplayedBitmapRect().top)
                            / mImageView.getScale()
                            + mImageScale1Rect.top;

                    mMagView.update(floatX, floatY, 0, mImageView.getImageMatrix());

                    AppUtil.LOGE(TAG, "getDrawingCache :FloatX " + handleOnScreen[0] + " floatY :"
                            + handleOnScreen[1]);
                    AppUtil.LOGE(TAG, "getDrawingCache :floatScreenX " + screenPoint[0] + " floatScreenY :" + screenPoint[1]);

                } else {
                    // No lines found for this position: the user is told, and update() below still
                    // receives the result.
                    Toast.makeText(TranslateActivity.this, R.string.unreg_msg, Toast.LENGTH_SHORT)
                            .show();
                }
                // The view gets the new lines, or null when none were found.
                mImageView.update(result);

            } else if (isDragRight) {
                AppUtil.LOGE(TAG, "isDragRight ");
                Rect result[] = null;
                if (rBitmap != null) {
                    int bitmapwidth = rBitmap.getWidth();
                    int bitmapheight = rBitmap.getHeight();
                    RectF rect = new RectF(0, 0, bitmapwidth, bitmapheight);
                    AppUtil.LOGD(TAG, "rBitmap rect:" + rect);
                    float[] fixedInBitmap = new float[2];

                    if (pointX < rect.left) {
                        pointX = rect.left;
                    } else if (pointX > rect.right) {
                        pointX = rect.right;
                    }
                    // Here the first line's top-left corner stays fixed while the right handle
                    // moves, and the magnifier follows the new last line's bottom-right.
                    Matrix m = new Matrix();
                    mImageView.getImageMatrix().invert(m);
                    m.mapPoints(fixedInBitmap, new float[] {
                            mImageView.mTextBoxScreen[0].left,
                            mImageView.mTextBoxScreen[0].top
                    });

                    result = getSelectedLine((int) fixedInBitmap[0] * mScale, (int) (fixedInBitmap[1]) * mScale,
                            (int) (pointX) * mScale, (int) (pointY) * mScale);

                }

                if (result != null && result.length > 0) {

                    float handleOnScreen[] = new float[2];
                    AppUtil.LOGE(TAG, "tempArray.length " + result.length);
                    mImageView
                            .getImageMatrix()
                            .mapPoints(
                                    handleOnScreen,
                                    new float[] {
                                            result[result.length - 1].right
                                                    / mScale,
                                            result[result.length - 1].bottom
                                                    / mScale
                                    });

                    float floatX = (handleOnScreen[0] - mImageView.getDisplayedBitmapRect().left)
                            / mImageView.getScale()
                            + mImageScale1Rect.left;

                    float floatY = (handleOnScreen[1] - mImageView.getDisplayedBitmapRect().top)
                            / mImageView.getScale()
                            + mImageScale1Rect.top;

                    mMagView.update(floatX, floatY, 0, mImageView.getImageMatrix());

                    AppUtil.LOGE(TAG, "getDrawingCache :FloatX " + handleOnScreen[0] + " floatY :"
                            + handleOnScreen[1]);
                    AppUtil.LOGE(TAG, "getDrawingCache :floatScreenX " + screenPoint[0] + " floatScreenY :" + screenPoint[1]);

                } else {
                    Toast.makeText(TranslateActivity.this, R.string.unreg_msg, Toast.LENGTH_SHORT)
                            .show();
                }

                mImageView.update(result);

            }
            // Marks that a scroll happened, so ACTION_UP in the root listener hides the magnifier
            // and places the button.
            isScroll = true;
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        /**
         * Handled like onSingleTapConfirmed: ignored during or right after a pinch or while the
         * progress or result popup shows; otherwise clears the selection and, when not on a handle
         * or inside it, recognizes the word under the press.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            AppUtil.LOGE("", "onLongPress");
            if (mScaleGestureDetector.isInProgress() || mOnScaleCancelTap) {
                mOnScaleCancelTap = false;
                return;
            }

            // No new selection while recognition runs or the panel is open.
            if (mRegProgressPop != null && mRegProgressPop.isShowing()) {
                return;
            }
            if (mRegPanelPop != null && mRegPanelPop.isShowing()) {
                return;
            }
            mImageView.dismissBox();
            dismissRegBtn();
            if (!isDragLeft && !isDragRight && !isInside) {
                float x = e.getX();
                float y = e.getY();
                Util.tryVibrate();
                if (bitmap == null)
                    return;

                int picwidth, picheight;
                Matrix inverse = new Matrix();
                // The inverse of the view matrix maps the pressed screen point into bitmap pixels.
                mImageView.getImageViewMatrix().invert(inverse);
                float point[] = new float[] {
                        x, y
                };

                // Screen coordinates are kept so the recognize button can be placed when the
                // result arrives.
                mTapCorX = x;
                mTapCorY = y;

                inverse.mapPoints(point);

                picwidth = bitmap.getWidth();
                picheight = bitmap.getHeight();

                // Only points strictly inside the bitmap start recognition; a point on the edge,
                // such as x = 0, or outside it is ignored.
                if ((point[0] > 0) && (point[0] < picwidth) && (point[1] > 0) && (point[1] < picheight)) {
                    startRecgAndTran(point[0], point[1]);
                }
            }
            isDragLeft = false;
            isDragRight = false;
            isInside = false;

            return;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            AppUtil.LOGE("", "onShowPress mOnScaleCancelTap:" + mOnScaleCancelTap);
            super.onShowPress(e);
        }

        /**
         * Hit tests choose the gesture mode in order: left handle, right handle, inside the
         * selection. isScroll is cleared for the new gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            AppUtil.LOGE("", "Down");
            isScroll = false;
            float x = e.getX();
            float y = e.getY();
            if (mImageView.isInLeftDrag(x, y)) {
                isDragLeft = true;
            } else if (mImageView.isInRightDrag(x, y)) {
                isDragRight = true;
            } else if (mImageView.isInside(x, y)) {
                isInside = true;
            }
            return super.onDown(e);
        }

        /**
         * A fling only ends any handle mode.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            AppUtil.LOGE("", "Fling");
            isDragLeft = false;
            isDragRight = false;
            isInside = false;
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        /**
         * Only clears the drag flags and returns false; recognition waits for
         * onSingleTapConfirmed, which the detector delivers once no double tap follows.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            AppUtil.LOGE("", "onSingleTapUp mOnScaleCancelTap：" + mOnScaleCancelTap);

            isDragLeft = false;
            isDragRight = false;
            isInside = false;
            return false;
        }

        /**
         * Same steps as onLongPress, returning true once a tap got past the guards.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            AppUtil.LOGE("", "onSingleTapConfirmed mOnScaleCancelTap:" + mOnScaleCancelTap);
            if (mScaleGestureDetector.isInProgress() || mOnScaleCancelTap) {
                mOnScaleCancelTap = false;
                return false;
            }

            if (mRegProgressPop != null && mRegProgressPop.isShowing()) {
                return false;
            }
            if (mRegPanelPop != null && mRegPanelPop.isShowing()) {
                return false;
            }
            mImageView.dismissBox();
            dismissRegBtn();
            if (!isDragLeft && !isDragRight && !isInside) {
                float x = e.getX();
                float y = e.getY();
                Util.tryVibrate();
                if (bitmap == null)
                    return true;

                int picwidth, picheight;
                Matrix inverse = new Matrix();
                mImageView.getImageViewMatrix().invert(inverse);
                float point[] = new float[] {
                        x, y
                };

                mTapCorX = x;
                mTapCorY = y;

                inverse.mapPoints(point);

                picwidth = bitmap.getWidth();
                picheight = bitmap.getHeight();

                if ((point[0] > 0) && (point[0] < picwidth) && (point[1] > 0) && (point[1] < picheight)) {
                    startRecgAndTran(point[0], point[1]);
                }
            }
            isDragLeft = false;
            isDragRight = false;
            isInside = false;
            return true;
        }

        /**
         * Toggles zoom: above 2.5 it returns to 1, otherwise it zooms to 3 around the tapped
         * point.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            ImageViewTouchBase imageView = mImageView;

            if (imageView.getScale() > 2.5f) {
                imageView.zoomTo(1f);
            } else {
                imageView.zoomToPoint(3f, e.getX(), e.getY());
            }
            setZoomEnable();

            return true;
        }
    }

    /**
     * Pinch zoom: multiplies the current scale by the detector's factor and snaps results below
     * 1.02 to exactly 1, for example 1.03 * 0.98 = 1.0094 becomes 1. Each step sets
     * mOnScaleCancelTap; a NaN factor is reported as not handled.
     */
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean handled = true;
            // A boxed Float, so isNaN can be called on it.
            Float scale = detector.getScaleFactor();
            if (scale.isNaN()) {
                handled = false;
            } else {
                mOnScaleCancelTap = true;
                scale *= mImageView.getScale();
                if (scale < 1.02f) {
                    scale = 1.f;
                }
                mImageView.zoomTo(scale);
                setZoomEnable();

            }
            return handled;
        }

    }

    /**
     * Decodes in two passes: bounds only, to get the size and a sample size from
     * Util.computeSampleSize, then the real RGB_565 decode, rotated by mRotation when it is
     * nonzero. It sets mScale and the original size as side effects, returns null for an
     * unreadable image and, on any exception or OutOfMemoryError, logs it and returns whatever was
     * last decoded.
     */
    public Bitmap loadBitmap(Uri inUri, int minSideLength, int maxNumOfPixels) {
        Bitmap bitmap = null;

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            Rect padding = new Rect();

            // The bounds pass reads from the stream, so a new stream is opened for the real
            // decode.
            InputStream in = getContentResolver().openInputStream(inUri);
            bitmap = BitmapFactory.decodeStream(in,
                    padding,
                    options);
            in.close();

            // An outWidth or outHeight of -1 means BitmapFactory could not read the image header.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }

            OriginalHeight = options.outHeight;
            OriginalWeight = options.outWidth;

            options.inSampleSize = Util.computeSampleSize(options, minSideLength,
                    maxNumOfPixels);
            // With inSampleSize 4, a 3264x2448 photo decodes to 816x612, each bitmap pixel
            // standing for 4 image pixels along each axis.
            mScale = options.inSampleSize;
            options.inJustDecodeBounds = false;
            options.inDither = false;
            // RGB_565 takes 2 bytes per pixel, half of ARGB_8888, with no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            in = getContentResolver().openInputStream(inUri);
            bitmap = BitmapFactory.decodeStream(in,
                    padding,
                    options);
            in.close();

            AppUtil.LOGE(TAG, "mScale before " + mScale);

            // Only the in-memory bitmap is rotated; the engine receives mRotation separately along
            // with the path.
            if ((mRotation != 0) && (bitmap != null)) {
                Matrix m = new Matrix();
                m.setRotate(mRotation, bitmap.getWidth() / 2.0f,
                        bitmap.getHeight() / 2.0f);
                Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), m, true);
                bitmap.recycle();

                bitmap = tmp;
                AppUtil.LOGE(TAG, "mScale after " + mScale);
            }


        } catch (OutOfMemoryError ex) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * When the confirm screen returns RESULT_OK with extras, the edited text replaces the panel
     * input and is translated again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CONFIRM:
                if (resultCode == RESULT_OK) {
                    AppUtil.LOGE(TAG, "onActivityResult RESULT_OK");
                    if (data.getExtras() != null) {
                        mRegTextInput.setText(data.getExtras().getString(CONFIRM_TEXT_KEY));
                        mRegTranslateTask.translate(TranslateActivity.this,
                                LanguageSettingCapture.getFirst(),
                                LanguageSettingCapture.getSecond(),
                                LanguageSettingCapture.getEngine());
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Takes the scale-1 rectangle and the magnifier snapshot; called after loading, after each
     * rotation, and on the first touch at scale 1 after a configuration change.
     */
    private void setConfigMargnifier() {

        isConfigChanged = false;

        mImageScale1Rect = mImageView.getDisplayedBitmapRect();

        setMagView();

    }

    /**
     * Does nothing unless the configuration changed, and waits until the scale is back at exactly
     * 1 so the snapshot matches the unzoomed image.
     */
    private void changeMarginifierWhenConfigChange() {
        if (!isConfigChanged)
            return;

        if (Float.compare(mImageView.getScale(), 1f) == 0) {
            setConfigMargnifier();
        }
    }

    /**
     * Hands one file to the media scanner: it connects on construction, scans once connected and
     * disconnects when the scan finishes.
     */
    class Register implements MediaScannerConnection.MediaScannerConnectionClient {
        MediaScannerConnection connect;
        String path;
        String mime;

        public Register(Context ctx, String path, String mime) {
            this.path = path;
            this.mime = mime;
            connect = new MediaScannerConnection(ctx, this);
            connect.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            connect.scanFile(path, mime);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            connect.disconnect();
        }
    }

    private boolean isFromCapture;

    /**
     * Checking a tip toggle opens the tip popup, anchored to the transbox frame at the left in
     * landscape or to the language bar in portrait; unchecking closes it. Failures while showing
     * are logged and the toggle stays checked.
     */
    CompoundButton.OnCheckedChangeListener mTipListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
            if (isCheck) {
                try {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mTipWindow = Util.showPopMessage(
                                TranslateActivity.this,
                                mHandler,
                                getString(R.string.tips_title),
                                getString(R.string.img_reg_tips),
                                findViewById(R.id.capture_transbox),
                                Gravity.LEFT);

                    } else {
                        mTipWindow = Util.showPopMessage(
                                TranslateActivity.this,
                                mHandler,
                                getString(R.string.tips_title),
                                getString(R.string.img_reg_tips),
                                findViewById(R.id.language_bar),
                                -1);
                    }
                } catch (Exception e) {
                    AppUtil.LOGE(TAG, "onCheckedChanged e" + e.getMessage());
                    e.printStackTrace();
                }

            } else {
                if (mTipWindow != null && mTipWindow.isShowing()) {
                    mTipWindow.dismiss();
                }
            }
        }
    };

    /**
     * After a language change, retranslates the result panel if it is showing and recomputes which
     * main speech buttons may be enabled.
     */
    LanguageSettingCapture.OnLanguageChanged mLangChangeListener = new LanguageSettingCapture.OnLanguageChanged() {

        @Override
        public void onLanguageDialogShow() {
        }

        @Override
        public void onLanguageDialogClose() {
        }

        @Override
        public void onLanguageChanged(final String from, final String to, int engine) {
            beginTranslate();
            if (mSpeechTop != null) {
                mSpeechTop.setEnabled(false);
                for (int i = 0; i < LanguageSettingCapture.mLanguagesFrom.length; i++) {
                    if (LanguageSettingCapture.getFirst().equalsIgnoreCase(
                            LanguageSettingCapture.mLanguagesFrom[i].code)) {
                        mSpeechTop.setEnabled(LanguageSettingCapture.mLanguagesFrom[i].speech);
                        break;
                    }
                }
            }
            if (mSpeechDown != null) {
                mSpeechDown.setEnabled(false);
                for (int i = 0; i < LanguageSetting.mLanguages.length; i++) {
                    if (LanguageSetting.getSecond().equalsIgnoreCase(
                            LanguageSetting.mLanguages[i].code)) {
                        mSpeechDown.setEnabled(LanguageSetting.mLanguages[i].speech);
                        break;
                    }
                }
            }
        }

    };

}
