/*
 * Wraps a native recognition library for business cards, page text lines and single words, shared
 * through one process-wide instance. A static block loads the library when the class loads.
 * BCREngineInit creates the singleton under the class lock, from either a data path or an asset
 * descriptor, and records whether native init returned OCR_RESULT_OK; freeInstance uninitializes
 * it and drops it. Card recognition fills a BCR_RESULT kept in mBcrResult, which parseBcrResults,
 * backupBinMap, getTextImage, getCardRotation and getCardBound then read, so those calls belong
 * after a successful recognition. Static flags coordinate cancel and suspend between callers and
 * the progress callbacks, which forward levels to an optional OnOcrListener.
 */
package com.android.bcr;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;

import com.pelrofen.camdict.R;
import com.pelrofen.util.AppUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BCREngine {
    private static final String TAG = "BCREngine";
    /**
     * Set to true only when System.load returns normally; the four-argument verifySN reads it and
     * returns false instead of calling into a library that never loaded.
     */
    private static boolean mLibLoaded = false;
    
    public static final int COUNTRY_CODE_JAPAN = 0;
    public static final int COUNTRY_CODE_KOREAN = 1;
    public static final int COUNTRY_CODE_CHINA = 2;
    
    // ChsSimp | ChsTrad | Japan | Korean | France | Spain | Portuguese | German | Italy | Dutch
    // | Swedish | Finnish | Danish | Norwegian | Hungarian
    public static int mLanguages = 254975;
             
    /**
     * Success code that the constructors compare the init result against; card recognition checks
     * the same value as the literal 1. The negative codes are turned into message resources by
     * OcrResultToStringId.
     */
    public static final int OCR_RESULT_OK = 1;
    public static final int OCR_ERR_GENERAL_ERROR = -1;
    public static final int OCR_ERR_MEM_ERROR = -2;
    public static final int OCR_ERR_WRONG_FOCUS = -3;
    public static final int OCR_ERR_LIGHT_WEAK = -4;
    public static final int OCR_ERR_NOT_RECOGNIZABLE = -6;
    public static final int OCR_ERR_LANGUAGE_NOT_SUPPORTED = -7;
    public static final int OCR_ERR_USER_CANCELED = -10;
    
    /**
     * Each language is a single bit, so a selection is built by OR-ing the flags into a mask such
     * as mLanguages; for example LANGUAGE_ChsSimp | LANGUAGE_Japan gives 1 | 4 = 5.
     */
    public static final int LANGUAGE_ChsSimp = 1;
    public static final int LANGUAGE_ChsTrad = 2;
    public static final int LANGUAGE_Japan = 4;
    public static final int LANGUAGE_Korean = 8; 
    public static final int LANGUAGE_France = 16;
    public static final int LANGUAGE_Spain = 32;   
    public static final int LANGUAGE_Portuguese = 64;
    public static final int LANGUAGE_German = 128;
    public static final int LANGUAGE_Italy = 256;
    public static final int LANGUAGE_Dutch = 512;
    public static final int LANGUAGE_Russia = 1024;
    public static final int LANGUAGE_Greek = 2048;
    public static final int LANGUAGE_Turkish = 4096;
    public static final int LANGUAGE_Swedish = 8192;
    public static final int LANGUAGE_Finnish = 16384;    
    public static final int LANGUAGE_Danish = 32768;    
    public static final int LANGUAGE_Norwegian = 65536;    
    public static final int LANGUAGE_Hungarian = 131072;    

    public static final int INPUT_IMAGE_HEIGHT = 1200;
    public static final int INPUT_IMAGE_WIDTH = 1600;
    
    /**
     * Rebuilt by parseBcrResults: original line indices ordered by ascending line type.
     * backupBinMap walks it, so it must run after parsing.
     */
    private ArrayList<Integer> mLinesSequenceList;
    /**
     * Created by each constructor with dirFlag 0, displayFlag 1 and drawColor 0, then handed to
     * the native preview search, which writes into it. drawColor is cleared before every card
     * recognition and again in resetStates.
     */
    private FindCardPara find_card_para = null;
    /**
     * Non-null only after a card recognition that returned 1; a failed recognition sets it back to
     * null, and the result readers return null or false in that case.
     */
    private BCR_RESULT mBcrResult = null;
    /**
     * Gate for the card recognition methods, which return a failure at once when native init did
     * not report OCR_RESULT_OK.
     */
    private boolean mEngineInitSuccessed;
    /**
     * Flat table built by parseBcrResults: 18 per-type line counters, followed by a (width,
     * height, bin map length) triple for each line in mLinesSequenceList order.
     */
    private short[] textLinesArray = null;
    public static Context mContext;

    /**
     * Static, so these flags are shared by every caller. resetStates clears mSuspendOcr; the
     * progress callbacks consume mDoCancelAction, and the end of a recognition clears it.
     */
    private static boolean mDoCancelAction = false;
    /**
     * Holds the last suspend value forwarded to native during a running recognition; only
     * suspendOcrProgress sets it and resetStates clears it.
     */
    private static boolean mSuspendOcr = false;
    /**
     * True only while recognizeBusinessCard or recognizeBusinessCardFromFile is inside its native
     * call. Suspend and cancel requests are ignored when it is false.
     */
    private static boolean mBcrOnGoing = false;
    public static final String STRING_OCR_WORDSEG_FILE = "/wordsegdict_chn.dat";
    /**
     * Receives each progress level forwarded by setBcrProgress; the boolean it returns is ignored.
     */
    public interface OnOcrListener {
        boolean onOcrProgressUpdated(int current_level);
    };

    private OnOcrListener mOcrListener = null;
    
    /**
     * Written only inside the class lock in BCREngineInit and cleared by freeInstance. getInstance
     * and showRecognizingProgress read it without the lock, which is why it is volatile.
     */
    private static volatile BCREngine INSTANCE;

    static {
        // A load failure is only logged, so mLibLoaded stays false. Any native method called
        // afterwards throws UnsatisfiedLinkError.
        try {
            AppUtil.LOGI(TAG, "load BcrEngine");
            System.load(AppUtil.LIB_BCRENGINE);
            mLibLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            AppUtil.LOGE(TAG, "Cannot load libbcr.so library:\n " + e.toString());
        } catch (Exception e) {
            AppUtil.LOGE(TAG, "Cannot load libbcr.so library:\n " + e.toString());
        }
    };

    /**
     * Uses whatever language mask mLanguages holds at call time.
     */
    public static int DetectPageAngle(String filePathName) {
        return DetectPageAngle(filePathName, mLanguages);
    }

    /**
     * Passes verify type 0 straight to the native check, without the mLibLoaded test that the
     * four-argument overload makes.
     */
    public static boolean verifySN(String mac, String key, String sn) {
        return VerifySN(mac, key, sn, 0);
    }

    /**
     * Protected, so callers obtain the shared instance through BCREngineInit. An init code other
     * than OCR_RESULT_OK still yields a constructed object, but the card recognition methods then
     * return early.
     */
    protected BCREngine(String dataPath) {
    	AppUtil.LOGI(TAG, "BCREngine()");
		int initResult = InitBCREngine(dataPath);

		if (OCR_RESULT_OK == initResult) {
			mEngineInitSuccessed = true;
		} else {
			mEngineInitSuccessed = false;
		}
		find_card_para = new FindCardPara();
		find_card_para.dirFlag = 0;
		find_card_para.displayFlag = 1;
		find_card_para.drawColor = 0;
    }
    
    /**
     * Hands the native side the descriptor plus the start offset and length, so it reads only the
     * asset's region of the underlying file. Otherwise mirrors the path constructor.
     */
    protected BCREngine(AssetFileDescriptor fd) {
        AppUtil.LOGI(TAG, "BCREngine()");
        long offset = fd.getStartOffset();  
        long length = fd.getLength();  
        int initResult = InitBCREngineByFd(fd.getFileDescriptor(),offset,length);

        if (OCR_RESULT_OK == initResult){
            mEngineInitSuccessed = true;
        }
        else {
            mEngineInitSuccessed = false;
        }
        AppUtil.LOGI(TAG,"Engine init "+initResult);
        find_card_para = new FindCardPara();
        find_card_para.dirFlag = 0;
        find_card_para.displayFlag = 1;
        find_card_para.drawColor = 0;
    }

    /**
     * The native call returns a flat array of (left, top, width, height) quadruples, which are
     * turned into Rects by adding width and height. For example {10, 20, 30, 5} becomes Rect(10,
     * 20, 40, 25). A null result, an empty result or a length that is not a multiple of 4 yields
     * null.
     */
    public Rect[] getSelectedTextLineRectangles(String ImageName, boolean forRecog, int sx, int sy, int ex, int ey) {
        Rect _rtLines[] = null;
        short _rectArray[] = GetSelectTextLines(ImageName, forRecog, sx, sy, ex, ey);
        if (_rectArray != null && _rectArray.length % 4 == 0 && _rectArray.length > 0) {
            int rectNum = _rectArray.length / 4;
            _rtLines = new Rect[rectNum];
            if (_rtLines != null) {
                int nIdx = 0;
                for (int i = 0; i < rectNum; i++) {
                    _rtLines[i] = new Rect();
                    _rtLines[i].left = _rectArray[nIdx++];
                    _rtLines[i].top = _rectArray[nIdx++];
                    _rtLines[i].right = _rtLines[i].left + _rectArray[nIdx++];
                    _rtLines[i].bottom = _rtLines[i].top + _rectArray[nIdx++];
                }
            }
        }
        return _rtLines;
    }

    /**
     * Same quadruple decoding as getSelectedTextLineRectangles, but for an in-memory image buffer
     * of the given width and height.
     */
    public Rect[] getSelectedTextLineRectanglesInImageData(byte[] yuv, int w, int h, boolean forRecog, int sx, int sy,
            int ex, int ey) {
        Rect _rtLines[] = null;
        short _rectArray[] = GetSelectTextLinesInImageData(yuv, w, h, forRecog, sx, sy, ex, ey);
        if (_rectArray != null && _rectArray.length % 4 == 0 && _rectArray.length > 0) {
            int rectNum = _rectArray.length / 4;
            _rtLines = new Rect[rectNum];
            if (_rtLines != null) {
                int nIdx = 0;
                for (int i = 0; i < rectNum; i++) {
                    _rtLines[i] = new Rect();
                    _rtLines[i].left = _rectArray[nIdx++];
                    _rtLines[i].top = _rectArray[nIdx++];
                    _rtLines[i].right = _rtLines[i].left + _rectArray[nIdx++];
                    _rtLines[i].bottom = _rtLines[i].top + _rectArray[nIdx++];
                }
            }
        }

        return _rtLines;
    }

    /**
     * Native fills recog_info and returns the word text; only the string is handed back, and the
     * info object is discarded.
     */
    public String recognizeFocusedWord() {
        OCRDICT_RECOG_INFO recog_info = new OCRDICT_RECOG_INFO();
        String str = recognizeCentralWord(recog_info, mLanguages);
        if (str != null) {
            if (recog_info.confidence <= 0) {
            }

        }
        return str;
    }

    /**
     * Passes the same point as both start and end coordinates. The native return code then
     * overwrites retVal in the returned info.
     */
    public OCRDICT_RECOG_INFO recognizeImageWord(String imagePath, int left, int top, int rotation) {
        OCRDICT_RECOG_INFO info = new OCRDICT_RECOG_INFO();
        int result = recognizeWordInImage(imagePath, left, top, left, top, mLanguages, rotation, info);
        info.retVal = result;

        return info;
    }

    /**
     * Builds a scan line from the region and the rotation. For rotation 0 with left 100, top 40,
     * width 300 and height 80, the line runs from (100, 60) to (300, 60): the y value is (top +
     * height) / 2, and width is passed as the end x.
     */
    public OCRDICT_RECOG_INFO recognizeImageWord(String imagePath, int left, int top, int width, int height, int rotation) {
        OCRDICT_RECOG_INFO info = new OCRDICT_RECOG_INFO();
        AppUtil.LOGD("Beforeleft", Integer.toString(left));
        AppUtil.LOGD("Beforetop", Integer.toString(top));
        AppUtil.LOGD("Beforeheight", Integer.toString(width));
        AppUtil.LOGD("Beforewidth", Integer.toString(height));
        AppUtil.LOGD("rotation", Integer.toString(rotation));
        int result = 0;
        // for portrait rotations the scan line runs vertically through the middle of the region
        if (rotation == 90 || rotation == 270) {
            result = recognizeWordInImage(imagePath, (left + width) / 2, top, (left + width) / 2, height, mLanguages, rotation, info);
        } else {
            result = recognizeWordInImage(imagePath, left, (top + height) / 2, width, (top + height) / 2, mLanguages, rotation, info);
        }
        if (info.retVal == 0) {
            AppUtil.LOGD("Afterleft", Integer.toString(info.left));
            AppUtil.LOGD("Aftertop", Integer.toString(info.top));
            AppUtil.LOGD("Afterright", Integer.toString((info.left + info.width)));
            AppUtil.LOGD("Afterbottom", Integer.toString((info.top + info.height)));
        }
        // The native return code replaces retVal, so callers see the call's result whatever the
        // native side stored there.
        info.retVal = result;

        return info;
    }

    /**
     * Recognizes at the image centre, given as both start and end; a 640x480 frame is probed at
     * (320, 240).
     */
    public OCRDICT_RECOG_INFO recognizeImageWord(byte[] data, int nWidth, int nHeight) {
        OCRDICT_RECOG_INFO info = new OCRDICT_RECOG_INFO();
        int result = recognizeWordInImageData(data, nWidth, nHeight, nWidth / 2, nHeight / 2, nWidth / 2, nHeight / 2,
                mLanguages, info);
        AppUtil.LOGI(TAG, "data " + data.length + ", " + nWidth + "," + nHeight);
        info.retVal = result;

        return info;
    }

    public OCRDICT_RECOG_INFO recognizeImageWordFromPoint(byte[] data, int nWidth, int nHeight, int x, int y, int rotation) {
        OCRDICT_RECOG_INFO info = new OCRDICT_RECOG_INFO();

        AppUtil.LOGE(TAG, "RecogFromPoint!!");

        AppUtil.LOGD("recognizeImageWordFromPoint", Integer.toString(x));
        AppUtil.LOGD("recognizeImageWordFromPoint", Integer.toString(y));

        int result = 0;
        // The tapped point serves as both start and end of the search.
        result = recognizeWordInImageData(data, nWidth, nHeight, x, y, x, y, mLanguages, info);
        if (info.retVal == 0) {
            AppUtil.LOGD("left", Integer.toString(info.left));
            AppUtil.LOGD("top", Integer.toString(info.top));
            AppUtil.LOGD("height", Integer.toString(info.height));
            AppUtil.LOGD("width", Integer.toString(info.width));
        }
        AppUtil.LOGI(TAG, "data " + data.length + ", " + nWidth + "," + nHeight);
        info.retVal = result;

        return info;
    }

    public OCRDICT_RECOG_INFO recognizeImageWord(byte[] data, int nWidth, int nHeight, int left, int top, int right, int bottom) {
        OCRDICT_RECOG_INFO info = new OCRDICT_RECOG_INFO();
        int result = 0;
        // Horizontal line from left to right at the vertical midpoint; top 100 and bottom 140 give
        // y = 120.
        result = recognizeWordInImageData(data, nWidth, nHeight, left, (top + bottom) / 2, right, (top + bottom) / 2, mLanguages, info);
        AppUtil.LOGI(TAG, "data " + data.length + ", " + nWidth + "," + nHeight);
        AppUtil.LOGD("retVal", Integer.toString(result));
        info.retVal = result;

        return info;
    }

    /**
     * Forwards the level to the listener and returns whether work should continue. A pending
     * cancel makes exactly one call return false, and that call clears the flag, so the next call
     * returns true again.
     */
    public boolean showOcrProgress(int level) {
        AppUtil.LOGE(TAG, String.format("current_level=%d\n", level));

        setBcrProgress(level);

        boolean keepGoing;
        if (mDoCancelAction) {
            mDoCancelAction = false;
            keepGoing = false;
        } else
            keepGoing = true;

        return keepGoing;
    }

    /**
     * Static form of the progress check, which routes the level through INSTANCE when one exists.
     * It consumes the shared cancel flag the same way showOcrProgress does.
     */
    public static boolean showRecognizingProgress(int level) {
        AppUtil.LOGI(TAG, String.format("current_level=%d\n", level));
        if (INSTANCE != null) {
            INSTANCE.setBcrProgress(level);
        } else {
            AppUtil.LOGD(TAG, "BCR engine instance is null!");
        }
        boolean keepGoing = false;
        if (mDoCancelAction) {
            mDoCancelAction = false;
            keepGoing = false;
        } else {
            keepGoing = true;
        }
        return keepGoing;
    };

    public boolean isBcrOnGoing() {
        return mBcrOnGoing;
    }

    public boolean isOcrSuspended() {
        return mSuspendOcr;
    }

    /**
     * Has no effect unless a card recognition is running, so mSuspendOcr and the native state
     * change together.
     */
    public void suspendOcrProgress(boolean bSuspend) {
        if (mBcrOnGoing) {
            mSuspendOcr = bSuspend;
            SuspendOcr(bSuspend);
        }
    }

    /**
     * Sets the shared cancel flag, which the next progress check consumes. It also lifts any
     * suspension, so the native side is not left suspended while the cancel waits.
     */
    public void cancelOcrProgress() {
        if (mBcrOnGoing) {
            mDoCancelAction = true;
            suspendOcrProgress(false);
        }
    }

    /**
     * Listener result is ignored here; continuing or stopping depends only on the cancel flag in
     * the callers.
     */
    private void setBcrProgress(int current_level) {
    	if (mOcrListener != null) {
    		AppUtil.LOGI(TAG, "set progress here.....");
    		mOcrListener.onOcrProgressUpdated(current_level);
    	} else {
    		AppUtil.LOGD(TAG, "mOcrListener==null");
    	}
    }

    /**
     * Order matters: native uninit first, then resetStates, which works through INSTANCE and so
     * must run before the field is nulled.
     */
    public static void freeInstance() {
        if (INSTANCE != null) {
            AppUtil.LOGI(TAG, "BCR freeInstance...");
            INSTANCE.UninitializeBCREngine();
            INSTANCE.resetStates();
            INSTANCE = null;
        }

    }

    /**
     * The class lock makes the create-once check atomic. Once an instance exists, later calls
     * return it and ignore the new dataPath.
     */
    public static BCREngine BCREngineInit(final String dataPath) {
        synchronized (BCREngine.class) {
            if (INSTANCE == null) {
                INSTANCE = new BCREngine(dataPath);
            }
            return INSTANCE;
        }
    }

    /**
     * Same create-once rule as the path overload; a descriptor passed after the first init is
     * ignored.
     */
    public static BCREngine BCREngineInit(final AssetFileDescriptor fd) {
        synchronized (BCREngine.class) {
            if (INSTANCE == null) {
                INSTANCE = new BCREngine(fd);
            }
            return INSTANCE;
        }
    }

    /**
     * Returns null before any BCREngineInit and after freeInstance.
     */
    public static BCREngine getInstance() {
        return INSTANCE;
    }

    /**
     * Works on INSTANCE rather than this, so it requires a live singleton. It clears the preview
     * drawing state, the native engine state and the suspend flag, but only when find_card_para
     * exists.
     */
    public void resetStates() {
        if (INSTANCE.find_card_para != null) {
            INSTANCE.find_card_para.drawColor = 0;
            INSTANCE.find_card_para.moveLineCount = 0;
            INSTANCE.ResetEngineStates();
            mSuspendOcr = false;
        }
    }

    /**
     * Passing null is allowed and removes the listener; progress is then only logged.
     */
    public void setOnOcrListener(OnOcrListener listener) {
        if (listener != null) {
            AppUtil.LOGI(TAG, "Set message handler for BCR....");
        } else {
            AppUtil.LOGD(TAG, "msg handler is null!");
        }
        mOcrListener = listener;
    }

    public FindCardPara getFindCardPara() {
        return find_card_para;
    }

    /**
     * The native search fills find_card_para. A positive return combined with a positive drawColor
     * is normalized to 1; for example ret 3 with drawColor 2 gives 1, while ret 3 with drawColor 0
     * stays 3.
     */
    public int findCardInPreview(byte[] data, int format, int area) {
        int ret = FindCardInPreview(data, format, area, find_card_para);
        if (ret > 0 && find_card_para.drawColor > 0) {
            ret = 1;
        }

        return ret;
    }

    /**
     * 
     * @param path
     *            e.g: /sdcard/in.jpg
     */
    public int recognizeBusinessCardFromFile(String path) {
        // Starts as the general error, so an engine whose init failed reports -1 without touching
        // any state.
        int retVal = BCREngine.OCR_ERR_GENERAL_ERROR;
        if (!mEngineInitSuccessed) {
            return retVal;
        }
        find_card_para.drawColor = 0;
        mBcrOnGoing = true;
        if (mBcrResult != null) {
            mBcrResult = null;
        }

        // A fresh result object is passed, together with its own line arrays, as the output
        // buffers that native fills.
        mBcrResult = new BCR_RESULT();
        retVal = RecognizeCardFromFile(path, mLanguages, 0, mBcrResult, mBcrResult.pLinePos, mBcrResult.pLineItem,
                mBcrResult.pLineText, null);
        if (retVal == 1) {
            AppUtil.LOGI(TAG, "recognized!");

        } else {
            AppUtil.LOGI(TAG, "failed to recognized!");
            mBcrResult = null;
        }

        // Both flags are cleared whatever the outcome, so a cancel left over from this run cannot
        // abort the next one.
        mBcrOnGoing = false;
        mDoCancelAction = false;

        return retVal;
    }

    public static int OcrResultToStringId(int retCode) {
        // Default message for any code not listed below, which includes OCR_RESULT_OK and
        // OCR_ERR_GENERAL_ERROR.
        int resId = R.string.ocr_err_msg_null_pointer;
        switch (retCode) {
        case OCR_ERR_LANGUAGE_NOT_SUPPORTED:
            resId = R.string.ocr_err_msg_language_not_supported;
            break;
        case OCR_ERR_WRONG_FOCUS:
            resId = R.string.ocr_err_msg_wrong_focus;
            break;
        case OCR_ERR_LIGHT_WEAK:
            resId = R.string.ocr_err_msg_light_weak;
            break;
        case OCR_ERR_NOT_RECOGNIZABLE:
            resId = R.string.ocr_err_msg_image_not_recognizable;
            break;
        case OCR_ERR_MEM_ERROR:
        case OCR_ERR_USER_CANCELED:
            resId = R.string.ocr_err_msg_user_canceled;
            break;
        default:
            break;
        }
        return resId;
    }

    /**
     * 
     * @param data
     *            the input image buffer
     * @param filePath
     *            save the trimmed image to file path.
     */
    public boolean recognizeBusinessCard(byte[] data, String filePath) {
        // Stays false when the engine did not initialize; in that case no flags or results are
        // touched.
        boolean recognized = false;
        if (mEngineInitSuccessed) {
            find_card_para.drawColor = 0;
            mBcrOnGoing = true;
            mBcrResult = new BCR_RESULT();
            // The native call writes the trimmed image to filePath and fills mBcrResult's arrays;
            // it returns 1 on success.
            int ret = RecognizeCard(data, mLanguages, 0, filePath, mBcrResult, mBcrResult.pLinePos, mBcrResult.pLineItem,
                    mBcrResult.pLineText, null);
            if (ret == 1) {
                AppUtil.LOGI(TAG, "recognized!");
                recognized = true;
            } else {
                AppUtil.LOGI(TAG, "failed to recognized!");
                recognized = false;
                mBcrResult = null;
            }
            mBcrOnGoing = false;
            mDoCancelAction = false;
        }

        return recognized;
    }

    /**
     * Static, so the new mask applies to every later call on any instance, including
     * DetectPageAngle.
     */
    public static void setLanguage(int lang) {
        mLanguages = lang;
    }

    /**
     * Reads mBcrResult directly, so it is valid only after a successful recognition; otherwise it
     * throws NullPointerException.
     */
    public int getCardRotation() {
        return mBcrResult.nCardRotation;
    }

    public int[] getCardBound() {
        return mBcrResult.pCardBound;
    }

    /**
     * Turns the last card result into ContactItems and, as side effects, rebuilds
     * mLinesSequenceList and textLinesArray. Returns null when there is no result or no lines.
     * Postcode lines are attached to an address item instead of being listed.
     */
    public ArrayList<ContactItem> parseBcrResults() {
        AppUtil.LOGI(TAG, "Parse BCR results...");

        BCR_RESULT result = mBcrResult;

        if (result == null) {
            return null;
        }

        if (result.nLineNum > 0) {
            ArrayList<ContactItem> lineList = new ArrayList<ContactItem>();
            // first 18 entries count lines per type, followed by (width, height, bin length) per line
            ArrayList<Integer> ContactTextLines = new ArrayList<Integer>();
            // One counter per line type, indexed by pLineType, so every type must lie in 0..17 or
            // the get below throws.
            for (int i = 0; i < 18; i++) {
                ContactTextLines.add(0);
            }

            AddressContactItem aci = null;
            int num = result.nLineNum;
            mLinesSequenceList = new ArrayList<Integer>();
            for (int i = 0; i < num; i++) {
                ContactItem item;
                int type = result.pLineType[i];
                // This line's type counter is bumped first; position is then the sum of counters
                // for lower types. For types [2, 1, 2] the list becomes [0], then [1, 0], then [1,
                // 2, 0]: ascending by type, with later lines first within a type.
                int count = ContactTextLines.get(result.pLineType[i]);
                count++;
                ContactTextLines.set(result.pLineType[i], count);
                int position = 0;
                for (int t = 0; t < result.pLineType[i]; t++) {
                    position += ContactTextLines.get(t);
                }
                mLinesSequenceList.add(position, i);

                // Per-line entries start after the 18 counters, at three slots per line. A null
                // bin map has a length of 0.
                position = 18 + 3 * position;
                // Because position never exceeds the number of triples already inserted, the index
                // stays within the list size; the check only guards the insert.
                if (position <= ContactTextLines.size()  && position >=0 ) {
                    ContactTextLines.add(position, result.pLinePos[i].width);
                    ContactTextLines.add(position + 1, result.pLinePos[i].height);
                    if (result.pBinMap[i] == null) {
                        AppUtil.LOGD(TAG, "pOutResult.pBinMap[i]==null");
                        ContactTextLines.add(position + 2, 0);
                    } else {
                        ContactTextLines.add(position + 2, result.pBinMap[i].length);
                    }
                } else {
                    AppUtil.LOGD(TAG, "ContactTextLines.add() insertPos out of bounds");
                }

                // Type 11 lines become address items and are remembered. A later type 12 line
                // attaches to the most recent one as its postcode rather than being listed. A type
                // 12 line with no earlier address is listed normally.
                if (type == 11) {
                    aci = new AddressContactItem();
                    item = aci;
                } else {
                    item = new ContactItem();
                }
                item.mContent = result.pLineText[i];
                int itemCount = result.pLineItem[i].itemCount;
                if (itemCount > 0) {
                    // Copies exactly itemCount ids from the native item list; a zero or negative
                    // count leaves mIdList null.
                    item.mIdList = new byte[itemCount];
                    for (int n = 0; n < itemCount; n++) {
                        item.mIdList[n] = result.pLineItem[i].itemList[n];
                    }
                } else {
                    item.mIdList = null;
                }
                item.mBitData = result.pBinMap[i];
                item.mBound = result.pLinePos[i];
                // The line type narrowed to a byte is kept as the item's default id.
                item.mDefaultId = (byte) result.pLineType[i];
                if (type == 12 && aci != null) {
                    aci.postCodeItem = item;
                } else {
                    lineList.add(item);
                }

                AppUtil.LOGI(TAG, item.mDefaultId + "_" + item.mContent);
                item.dumy();
            }
            // Each Integer is narrowed to short, so values above 32767 would wrap.
            textLinesArray = new short[ContactTextLines.size()];
            for (int i = 0; i < textLinesArray.length; i++) {
                textLinesArray[i] = ContactTextLines.get(i).shortValue();
            }

            return lineList;
        }

        return null;
    }

    /**
     * Writes the lines' bin maps back to back in mLinesSequenceList order, skipping null or empty
     * maps, so parseBcrResults must have run first. Returns false when there is no result, no
     * lines, or an open, write or close failure.
     */
    public boolean backupBinMap(String path) {
        BCR_RESULT result = mBcrResult;
        if (result == null) {
            return false;
        }

        if (result.nLineNum > 0) {
            File picFile = new File(path);
            FileOutputStream os;
            try {
                os = new FileOutputStream(picFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            int num = result.nLineNum;
            for (int i = 0; i < mLinesSequenceList.size(); i++) {
                try {
                    if ((mLinesSequenceList.get(i) == null) || (result.pBinMap[mLinesSequenceList.get(i)] == null)) {
                        AppUtil.LOGD(TAG,"(mLinesSequenceList.get(i)=null) || (pOutResult.pBinMap[mLinesSequenceList.get(i)] = null)");
                        continue;
                    }
                    if (result.pBinMap[mLinesSequenceList.get(i)].length <= 0) {
                        AppUtil.LOGD(TAG,"pOutResult.pBinMap[mLinesSequenceList.get(i)].length <= 0");
                        continue;
                    }
                    os.write(result.pBinMap[mLinesSequenceList.get(i)]);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Closes the stream before reporting a write failure; an error while closing
                    // is ignored.
                    try {
                        os.close();
                    } catch (IOException e1) {
                    }
                    return false;
                }
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        return false;
    }

    public short[] getTextLines() {
        return textLinesArray;
    }

    /**
     * Renders one line's bin map as a black and white bitmap. Returns null for a missing result,
     * an index past the line count, a null map, or any exception while building it.
     */
    public Bitmap getTextImage(int index) {
        BCR_RESULT result = mBcrResult;
        if (result == null)
            return null;
        if (index >= result.nLineNum) {
            return null;
        }
        if (result.pBinMap[index] == null) {
            return null;
        }

        int imageWidth = result.pLinePos[index].width;
        int imageHeight = result.pLinePos[index].height;

        // compute the real image width aligned with 8pixles.
        int byteWidth = imageWidth / 8;
        int left = imageWidth % 8;
        int binWidth = byteWidth + (left == 0 ? 0 : 1);
        imageWidth = binWidth * 8;

        try {
            int[] newColors = new int[imageWidth * imageHeight];
            if (newColors != null) {
                byte pixel;
                byte[] binMap = result.pBinMap[index];
                int total = binWidth * imageHeight;
                int nSrc = 0;
                // each byte holds 8 pixels, lowest bit first: set bit is white, clear bit is black
                for (int idx = 0; idx < total; idx++) {
                    pixel = binMap[idx];
                    for (int k = 0; k < 8; k++) {
                        if ((pixel & (1 << k)) > 0) {
                            newColors[nSrc++] = 0xFFFFFFFF;
                        } else {
                            newColors[nSrc++] = 0xFF000000;
                        }
                    }
                }
                Bitmap bm = Bitmap.createBitmap(newColors, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                // Rotates by -90 when the width is under two thirds of the height; for example
                // 16x40 gives 16 < 26, so the bitmap is rotated.
                if (imageWidth < imageHeight * 2 / 3) {
                    Matrix m = new Matrix();
                    m.setRotate(-90);
                    bm = Bitmap.createBitmap(bm, 0, 0, imageWidth, imageHeight, m, false);

                }
                return bm;

            }
        } catch (Exception e) {
            AppUtil.LOGD(TAG, "getTextImage Error:" + e.toString());
        }
        return null;
    }

    /**
     * Decodes the native (left, top, width, height) quadruples and stores them in reverse, so
     * native rects A, B come back as [B, A]. Returns null on a null, empty or misaligned array.
     */
    public Rect[] getTextLineRecsFromPrepare(String jpgFilename, int rotation, boolean pageOrCard, int leftX, int topY,
            int rightXWidth, int bottomYHeight) {
        Rect rtLines[] = null;
        short rects[] = getLinePosFromPrepare(jpgFilename, rotation, pageOrCard, mLanguages, leftX, topY, rightXWidth,
                bottomYHeight);
        AppUtil.LOGE(TAG, "getTextLineRecsFromPrepare sx " + leftX + " sy " + topY + " xEnd_width " + rightXWidth
                + " yEnd_height " + bottomYHeight);
        if (rects != null) {
            AppUtil.LOGE(TAG, "shortList.length " + rects.length);
        }
        if (rects != null && rects.length % 4 == 0 && rects.length > 0) {
            int rectNum = rects.length / 4;
            rtLines = new Rect[rectNum];
            int nIdx = 0;
            // lines come back in reverse order
            for (int i = 0; i < rectNum; i++) {
                rtLines[rectNum - 1 - i] = new Rect();
                rtLines[rectNum - 1 - i].left = rects[nIdx++];
                rtLines[rectNum - 1 - i].top = rects[nIdx++];
                rtLines[rectNum - 1 - i].right = rtLines[rectNum - 1 - i].left + rects[nIdx++];
                rtLines[rectNum - 1 - i].bottom = rtLines[rectNum - 1 - i].top + rects[nIdx++];
            }
            AppUtil.LOGE(TAG, "getTextLineRecsFromPrepare result last one left " + rtLines[0].left + " top "
                    + rtLines[0].top + " right " + rtLines[rectNum - 1].right + " bottom " + rtLines[rectNum - 1].bottom);
        }
        return rtLines;
    }

    /**
     * RecognizePageLines returns a line count, and a count of 0 or less returns null. Otherwise
     * the text at index 0 is fetched with its <p> and </p> markers stripped; an exception from the
     * getter also yields null.
     */
    public String GetSelectedLineStrings(String jpgFilename, int rotation, int leftX, int topY, int rightXWidth,
            int bottomYHeight) {
        String str = null;
        int lineCount = RecognizePageLines(jpgFilename, rotation, mLanguages, leftX, topY, rightXWidth, bottomYHeight);
        AppUtil.LOGE(TAG, "GetSelectedLineStrings count " + lineCount + " rotation " + rotation + " left " + leftX + " top " + topY
                + " right " + rightXWidth + " bottom " + bottomYHeight);
        if (lineCount <= 0)
            return str;
        AppUtil.LOGE(TAG, "GetPageTextLines == null " + (GetPageTextLines(0) == null));
        String pageText = null;
        try {
            pageText = GetPageTextLines(0);
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(pageText)) {
            str = pageText.replaceAll("<p>", "").replaceAll("</p>", "");
        }
        return str;

    }

    private native short[] GetSelectTextLinesInImageData(byte[] contentImage, int w, int h, boolean pageOrCard, int leftX,
            int topY, int rightXWidth, int bottomYHeight);

    /**
     * Returns false when the library failed to load, instead of letting the native call throw.
     */
    public static boolean verifySN(String machineCode, String macKey, String serialNumber, int type) {
        if (!mLibLoaded) {
            return false;
        }
        return VerifySN(machineCode, macKey, serialNumber, type);
    }

    private native boolean InsertOneCompanyLogo(String logoKey, byte[] imageData, String fileAssets);

    private native byte[] SearchCompanyLogo(String companyKey, String fileAssets, String keyWord);

    public native int GetImageFeature(byte[] imgData, int width, int height, byte[] feature);

    public native int compareImageClear(byte[] feature1, byte[] feature2, int width, int height);

    public static native int DetectPageAngle(String imageFileName, int languageType);

    public native int recognizeWordInImageData(byte[] jpegData, int w, int h, int xCenterLeft, int yCenterTop, int xEndRight,
            int yEndBottom, int language, OCRDICT_RECOG_INFO info);

    public native int recognizeWordInImage(String imageName, int xCenterLeft, int yCenterTop, int xEndRight, int yEndBottom,
            int language, int nRotateAngle, OCRDICT_RECOG_INFO info);

    public native String recognizeCentralWord(OCRDICT_RECOG_INFO recog_info, int language);

    public native String[] GetPinYin(String keyWord, boolean bMulti, int boolUnicode);

    public native String GetCompanyPinYin(String keyWord, int boolUnicode);

    public native int recognizeWordInPoint(byte[] jpegData, int w, int h, int xCenterLeft, int yCenterTop, int xEndRight,
            int yEndBottom, OCRDICT_RECOG_INFO info);

    /**
     * Private four-rectangle overload used by getSelectedTextLineRectangles; the public overload
     * adds a rotation argument.
     */
    private native short[] GetSelectTextLines(String jpgFilename, boolean pageOrCard, int leftX, int topY, int rightXWidth,
            int bottomYHeight);

    public native short[] GetSelectTextLines(String jpgFilename, boolean pageOrCard, int leftX, int topY, int rightXWidth,
            int bottomYHeight, int rotation);

    public native short[] getLinePosFromPrepare(String jpgFilename, int rotation, boolean pageOrCard, int language, int leftX,
            int topY, int rightXWidth, int bottomYHeight);

    public native String[] GetPhonetic(String keyWord, int boolUnicode, int unpackToItems);

    public native String GetPageTextLines(int index);

    public native int GetOcrResult(OcrMap layerMap);

    public native int prepareLinePos(String ImageName, int choice, int[] info);

    public native int isImageClear(byte[] image, int w, int h);

    public native int isBlackImage(byte[] image, int w, int h);

    public native int RecognizePageRegion(String ImageName, int choice, int language, int leftX, int topY, int rightXWidth,
            int bottomYHeight);

    public native int recognizePageRegionInImageData(byte[] yuv, int w, int h, int leftX, int topY, int rightXWidth,
            int bottomYHeight, int rotation, boolean isthin);

    public native int RecognizePageLines(String ImageName, int choice, int language, int leftX, int topY, int rightXWidth,
            int bottomYHeight);

    public native int RecognizeImageRegion(byte[] data, int w, int h, int leftX, int topY, int language);

    //************* Recog for signature
    public native int recogSignature(String ImageName, BCR_RESULT result, RectBox[] linePos, ITEM_LIST[] lineItem,
            String[] normalText);

    //***************** word seg
    public native int InitWordSegDatabase(String fileName);

    public native int InitWordSegDatabaseByFd(FileDescriptor fd,long offset,long length);

    public native int InitPhoneticDataByFd(FileDescriptor fd,long offset,long length);

    public native int setLogLevel(int level);

    public static native String[] ParseAddress(String imageName);

    public native int StrCmp(String key, String starkey);

    public static native boolean saveTextImage(byte[] data, String path);

    public native int saveFrame(byte[] data, int w, int h);

    /**
     * Fills pOutResult and the passed line arrays in place; callers treat a return of 1 as
     * success.
     */
    private native int RecognizeCard(byte[] pImage, int languageOptions, int confidenceLevel, String fileName,
            BCR_RESULT pOutResult, RectBox[] pLinePos, ITEM_LIST[] pItemList, String[] normalText, byte[] lineAttr);

    private native int InitBCREngine(String dataPath);

    private native int InitBCREngineByFd(FileDescriptor fd, long offset, long length);

    /**
     * Called only from freeInstance, before the state reset and before the singleton is cleared.
     */
    private native void UninitializeBCREngine();

    private native int RecognizeCardFromFile(String pImageName, int languageOptions, int confidenceLevel,
            BCR_RESULT pOutResult, RectBox[] pLinePos, ITEM_LIST[] pItemList, String[] normalText, byte[] lineAttr);

    private native int RecognizeCardYUV(byte[] pImageYUV, int width, int height, int type, int languageOptions,
            BCR_RESULT pOutResult, byte lineAttr[]);

    private native int FindCardInPreview(byte[] pImageY, int width, int height, FindCardPara pFindCardPara);

    /**
     * Shared native check behind both verifySN overloads.
     */
    private native static boolean VerifySN(String machineCode, String macKey, String serialNumber, int verify);

    /**
     * Called only through suspendOcrProgress, and only while a card recognition is running.
     */
    private native void SuspendOcr(boolean suspend);

    /**
     * Called only through resetStates, on the singleton.
     */
    private native void ResetEngineStates();

    public native void EnableConfidenceHighlight(boolean enabled);

    public native int GetChsStokeNum(char ch);

}
