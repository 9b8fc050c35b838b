/*
 * Keeps the translator's source and target language choice in static state shared by every caller,
 * and shows it in a popup with two single-choice lists. init loads the language list from resource
 * arrays and saved preferences through initData, builds the popup through initView, and wires the
 * caller's buttons to one shared click listener. updateList re-sorts both lists so the most
 * recently chosen languages come first, then checks and scrolls to the current pair. Done commits
 * the checked pair, updates the buttons and notifies the OnLanguageChanged listener. saveState
 * persists the usage stamps and the pair and drops the popup, so init must run again before the
 * next show.
 */
package com.pelrofen.camdict;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrofen.log.UserBehaviorLogger;
import com.pelrofen.util.AppUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class LanguageSetting {
    private static final String TAG = "LanguageSetting";
    private static final String USER_CUSTOM_KEY = "USER_CUSTOMED";

    static int mTranslateEngine;
    static OnLanguageChanged mListsener;

    static ToggleButton mBtnPinYinUps = null, mBtnPinYinDown = null;
    static ImageButton mSpeechUps = null, mSpeechDown = null;

    /**
     * Kept in resource order, so index i matches the resource arrays and the i-th value of the
     * saved stamp string; only the copies below are ever sorted.
     */
    static LangItem[] mLanguages;
    /**
     * Sorted copies that back the two adapters; to_lang leaves out the language at resource index
     * 0, which is offered only as a source.
     */
    static LangItem[] from_lang, to_lang;

    static PopupWindow mWindow;
    static ListView fList, tList;
    static ArrayAdapter fAdapter, tAdapter;
    
    /**
     * Language codes (LangItem.code), not labels; mFromLang is empty when no FROM preference has
     * been saved yet.
     */
    static String mFromLang, mToLang;
    static Locale mLocale;
    static Button mBtnSrc, mBtnDst;
    /**
     * Callbacks to the screen that owns the buttons: the new pair with the engine number, and
     * popup open and close.
     */
    public interface OnLanguageChanged {
        void onLanguageChanged(String src, String dst, int engine);
        void onLanguageDialogClose();
        void onLanguageDialogShow();
    }

    /**
     * Full variant: wires the three language buttons, keeps the optional pinyin and speech
     * buttons, and sets the button labels from the stored pair.
     */
    public static void init(Context c, View btnSrc, View btnSwap,
            View btnDst, View btnPinyinUps, View btnPinyinDown,
            View btnSpeechUps, View btnSpeechDown,
            OnLanguageChanged listener) throws FileNotFoundException,
            IOException {
        boolean isLangChanged = false;
        mListsener = listener;

        // 根据当前locale，选择不同的列表，初始化PopupWindow

        Locale l = c.getResources().getConfiguration().locale;
        // mLocale starts null, so the first call always counts as a locale change and loads the
        // data and the popup.
        if (!l.equals(mLocale)) {
            mLocale = l;
            isLangChanged = true;
        }
        if (mLanguages == null || isLangChanged) {
            initData(c);
        }
        // The popup is rebuilt on a locale change so its rows show labels from the new locale's
        // resources.
        if (mWindow == null || isLangChanged) {
            mWindow = new PopupWindow(c);
            View view = initView(c);
            mWindow.setContentView(view);
            mWindow.setFocusable(true);
            mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mWindow.setOnDismissListener(mOnDismissListener);
        }

        // The ids are stored statically because the shared listener tells buttons apart by id
        // alone.
        BTN_SRC_ID = btnSrc.getId();
        BTN_DST_ID = btnDst.getId();
        BTN_SWAP_ID = btnSwap.getId();
        btnSrc.setOnClickListener(mBtnListener);
        btnSwap.setOnClickListener(mBtnListener);
        btnDst.setOnClickListener(mBtnListener);

        // The down button is cast only when the up button is given, so callers pass both or
        // neither.
        if (btnPinyinUps != null) {
            LanguageSetting.mBtnPinYinUps = (ToggleButton) btnPinyinUps;
            LanguageSetting.mBtnPinYinDown = (ToggleButton) btnPinyinDown;
        }

        if (btnSpeechUps != null) {
            LanguageSetting.mSpeechUps = (ImageButton) btnSpeechUps;
            LanguageSetting.mSpeechDown = (ImageButton) btnSpeechDown;
        }

        LanguageSetting.mBtnSrc = (Button) btnSrc;
        LanguageSetting.mBtnDst = (Button) btnDst;
        // 从预存中找到from,to原语言

        int len = mLanguages.length;
        AppUtil.LOGD(TAG, "from " + mFromLang + ", " + mToLang);

        // Labels are looked up by code; if the code matches no language the button keeps its
        // current text.
        for (int i = 0; i < len; ++i)
            if (mLanguages[i].toKey().equals(mFromLang))
                mBtnSrc.setText(mLanguages[i].toString());

        for (int i = 0; i < len; ++i)
            if (mLanguages[i].toKey().equals(mToLang))
                mBtnDst.setText(mLanguages[i].toString());

        updateList();
    }

    /**
     * Short variant: btnSrc may be null to reuse the state without wiring buttons, and the button
     * labels are not refreshed here.
     */
    public static void init(Context c, View btnSrc, View btnSwap,
            View btnDst, OnLanguageChanged listener)
            throws FileNotFoundException, IOException {
        boolean isLangChanged = false;
        mListsener = listener;

        Locale l = c.getResources().getConfiguration().locale;
        if (!l.equals(mLocale)) {
            mLocale = l;
            isLangChanged = true;
        }
        if (mLanguages == null || isLangChanged) {
            initData(c);
        }
        if (mWindow == null || isLangChanged) {
            mWindow = new PopupWindow(c);
            View view = initView(c);
            mWindow.setContentView(view);
            mWindow.setFocusable(true);
            mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mWindow.setOnDismissListener(mOnDismissListener);
        }

        if (btnSrc != null) {
            BTN_SRC_ID = btnSrc.getId();
            BTN_DST_ID = btnDst.getId();
            BTN_SWAP_ID = btnSwap.getId();
            btnSrc.setOnClickListener(mBtnListener);
            btnSwap.setOnClickListener(mBtnListener);
            btnDst.setOnClickListener(mBtnListener);
            LanguageSetting.mBtnSrc = (Button) btnSrc;
            LanguageSetting.mBtnDst = (Button) btnDst;
        }

        AppUtil.LOGD(TAG, "from " + mFromLang + ", " + mToLang);

        updateList();
    }

    /**
     * Recopies and re-sorts into the same arrays the adapters and LanguageAdapter.mItems hold, so
     * notifyDataSetChanged shows the new order and row icons stay matched to positions.
     */
    static void updateList() {

        AppUtil.LOGE(TAG, " show " + mFromLang + ", " + mToLang);

        int len = mLanguages.length;
        System.arraycopy(mLanguages, 0, from_lang, 0, len);
        System.arraycopy(mLanguages, 1, to_lang, 0, len - 1);
        Arrays.sort(from_lang);
        Arrays.sort(to_lang);

        int fromPos = 0, toPos = 0;
        // If the code is not found the position stays 0; an empty mFromLang, for example, checks
        // the first row.
        for (int i = 0; i < len; ++i)
            if (from_lang[i].toKey().equals(mFromLang)) {
                fromPos = i;
                break;
            }

        for (int i = 0; i < len - 1; ++i)
            if (to_lang[i].toKey().equals(mToLang)) {
                toPos = i;
                break;
            }

        fList.setItemChecked(fromPos, true);
        tList.setItemChecked(toPos, true);

        fAdapter.notifyDataSetChanged();
        tAdapter.notifyDataSetChanged();

        fList.setSelectionFromTop(fromPos, 0);
        tList.setSelectionFromTop(toPos, 0);
    }

    /**
     * Rebuilds mLanguages and reloads the pair from preferences, so choices not yet written by
     * saveState are replaced by the saved ones.
     */
    public static void initData(Context c) {
        String lang;

        Resources res = c.getResources();

        String[] languagesLabels = res.getStringArray(R.array.languageLabels);

        final String[] languagesId = res.getStringArray(R.array.languageID);

        int[] speechsupport = res.getIntArray(R.array.support_speech);

        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(c);

        // The engine is always 1; it is only returned by getEngine and passed to
        // onLanguageChanged.
        mTranslateEngine = 1;

        String savedFreqs = sp.getString(USER_CUSTOM_KEY, null);

        final int len = languagesLabels.length;

        mLanguages = new LangItem[len];

        // FROM defaults to an empty string, which disables swapping; TO defaults to null until a
        // locale match sets it.
        mFromLang = sp.getString("FROM", "");
        mToLang = sp.getString("TO", null);
        if (savedFreqs == null) {

            // First run: a locale of en_US becomes "en-US", and any language ID that is a prefix
            // of it, such as "en", becomes the target and gets the current time as its stamp.
            Locale locale = Locale.getDefault();
            lang = locale.toString();

            lang = lang.replace('_', '-');

            AppUtil.LOGE(TAG, "local " + lang);

            for (int i = 0; i < len; ++i) {

                // If several IDs are prefixes of the locale, the last one in resource order
                // becomes the target, while each of them gets a stamp.
                if (lang.startsWith(languagesId[i])) {
                    mToLang = languagesId[i];
                    mLanguages[i] = new LangItem(i, System.currentTimeMillis(),
                            languagesLabels[i], languagesId[i],
                            speechsupport[i] == 1);
                } else
                    mLanguages[i] = new LangItem(i, 0, languagesLabels[i],
                            languagesId[i], speechsupport[i] == 1);
            }

            // Index 0 gets the same stamp as the locale match; the stable sort keeps it first
            // among equal stamps.
            mLanguages[0].freq = System.currentTimeMillis();
        } else {

            AppUtil.LOGE(TAG, "cus != null ");

            // Reads the string written by saveState, with one value per language in resource
            // order. The trailing comma adds no extra element. A language added since then gets 0.
            String[] freqs = savedFreqs.split(",");

            // Each saved element goes through Long.valueOf, which throws NumberFormatException on
            // a non-numeric element.
            for (int i = 0; i < len; ++i)
                mLanguages[i] = new LangItem(i, i < freqs.length ? Long.valueOf(freqs[i]) : 0,
                        languagesLabels[i], languagesId[i],
                        speechsupport[i] == 1);
        }
    }

    /**
     * Must run before updateList, because it allocates from_lang and to_lang and creates fList,
     * tList and their adapters.
     */
    private static View initView(Context c) {

        View view = View.inflate(c, R.layout.languagelist, null);

        final ListView list1 = (ListView) view.findViewById(R.id.list1);
        list1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final int len = mLanguages.length;

        from_lang = new LangItem[len];
        System.arraycopy(mLanguages, 0, from_lang, 0, len);
        Arrays.sort(from_lang);

        LanguageAdapter adapter = new LanguageAdapter(c,
                R.layout.languageitem, from_lang);

        list1.setAdapter(adapter);

        final ListView list2 = (ListView) view.findViewById(R.id.list2);
        list2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // One element shorter than mLanguages because the index 0 entry is skipped by the copy
        // below.
        to_lang = new LangItem[len - 1];
        System.arraycopy(mLanguages, 1, to_lang, 0, len - 1);

        Arrays.sort(to_lang);

        LanguageAdapter adapter2 = new LanguageAdapter(c,
                R.layout.languageitem, to_lang);

        list2.setAdapter(adapter2);

        fList = list1;
        tList = list2;
        fAdapter = adapter;
        tAdapter = adapter2;

        view.findViewById(R.id.btn_done).setOnClickListener(mBtnListener);
        view.findViewById(R.id.btn_cancel).setOnClickListener(mBtnListener);
        view.findViewById(R.id.btn_swap).setOnClickListener(mBtnListener);

        return view;
    }

    public static int getEngine() {
        return mTranslateEngine;
    }

    /**
     * Height is four fifths of the parent, e.g. a 1600 px root view gives a 1280 px popup. mWindow
     * must be non-null, so after saveState init has to run first.
     */
    public static void show(View parent) {
        updateList();
        mWindow.setHeight(parent.getHeight() * 4 / 5);
        mWindow.showAtLocation(parent, Gravity.CENTER_VERTICAL, 0, 0);
    }

    public static boolean isShowing() {
        return mWindow.isShowing();
    }

    public static String getFirst() {
        return mFromLang;
    }

    public static String getSecond() {
        return mToLang;
    }

    /**
     * Dismissing first fires onLanguageDialogClose before the window is dropped; the next init
     * builds a fresh one.
     */
    public static void saveState(Context c) {
        if (mWindow != null && mWindow.isShowing()) {
            mWindow.dismiss();
        }

        mWindow = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);

        // Stamps are written in resource order, e.g. stamps 1002, 0 and 1000 give "1002,0,1000,",
        // which initData splits back by index.
        StringBuffer sb = new StringBuffer();
        for (LangItem item : mLanguages)
            sb.append(item.freq + ",");

        sp.edit().putString(USER_CUSTOM_KEY, sb.toString())
                .putString("FROM", mFromLang).putString("TO", mToLang).commit();
    }

    /**
     * Runs on every dismissal, including the ones from Done and Cancel.
     */
    private static PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            if (mListsener != null)
                mListsener.onLanguageDialogClose();
        }
    };

    static View.OnClickListener mBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int vId = v.getId();

            // Source and target buttons open the same popup; both lists are always shown together.
            if (vId == BTN_SRC_ID) {
                UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_BTN_SOURCE_LANGUAGE);
                show(v.getRootView());
                if (mListsener != null)
                    mListsener.onLanguageDialogShow();
            } else if (vId == BTN_DST_ID) {
                UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_BTN_DES_LANGUAGE);
                show(v.getRootView());
                if (mListsener != null)
                    mListsener.onLanguageDialogShow();
            } else if (vId == BTN_SWAP_ID) {
                UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_BTN_SWAP_LANGUAGE);
                // An empty source means no pair has been saved yet, so the swap does nothing.
                if (!mFromLang.equals("")) {
                    String temp = mFromLang;
                    mFromLang = mToLang;
                    mToLang = temp;

                    updateList();

                    int len = mLanguages.length;
                    for (int i = 0; i < len; ++i)
                        if (mLanguages[i].toKey().equals(mFromLang))
                            mBtnSrc.setText(mLanguages[i].toString());

                    for (int i = 0; i < len; ++i)
                        if (mLanguages[i].toKey().equals(mToLang))
                            mBtnDst.setText(mLanguages[i].toString());

                    // The speech button is disabled unless the new source code matches, ignoring
                    // case, a language marked as supporting speech.
                    if (mSpeechUps != null) {
                        mSpeechUps.setEnabled(false);
                        for (int i = 0; i < mLanguages.length; i++) {
                            if (mFromLang.equalsIgnoreCase(mLanguages[i].code)) {
                                mSpeechUps.setEnabled(mLanguages[i].speech);
                                break;
                            }
                        }
                    }
                    if (mListsener != null) {

                        mListsener.onLanguageChanged(mFromLang, mToLang,
                                mTranslateEngine);
                    }
                }
            } else if (vId == R.id.btn_done) {

                // getCheckedItemPosition gives -1 when nothing is checked, and getItemAtPosition
                // returns null for it, hence the null checks.
                LangItem fitem = (LangItem) fList.getItemAtPosition(fList
                        .getCheckedItemPosition());
                LangItem titem = (LangItem) tList.getItemAtPosition(tList
                        .getCheckedItemPosition());

                long now = System.currentTimeMillis();

                AppUtil.LOGE(TAG, "equals "
                        + (mLanguages[0] == from_lang[0]));

                if (fitem != null) {

                    // With now = 1000 the index 0 language gets 1002, the chosen source 1001 and
                    // the chosen target 1000, so the source list opens with index 0, then the
                    // source, then the target.
                    if (fitem.freq < now)
                        fitem.freq = now + 1;

                    mLanguages[0].freq = now + 2;

                    mFromLang = fitem.toKey();
                    mBtnSrc.setText(fitem.toString());
                }

                if (titem != null) {


                    // The target stamp is assigned last, so if the same language is picked on both
                    // sides it ends at now.
                    titem.freq = now;
                    mToLang = titem.toKey();
                    mBtnDst.setText(titem.toString());
                }

                if (mSpeechUps != null) {
                    mSpeechUps.setEnabled(false);

                    for (int i = 0; i < mLanguages.length; i++) {
                        if (mFromLang.equalsIgnoreCase(mLanguages[i].code)) {
                            mSpeechUps.setEnabled(mLanguages[i].speech);
                            break;
                        }
                    }
                }

                if (mListsener != null) {
                    mListsener.onLanguageChanged(mFromLang, mToLang,
                            mTranslateEngine);
                }
                LanguageSetting.mWindow.dismiss();

            } else if (vId == R.id.btn_cancel) {
                LanguageSetting.mWindow.dismiss();
            } else if (vId == R.id.btn_swap) {

                // The popup's swap only flips which rows are checked; the committed pair is saved
                // here and restored below, and only Done applies it.
                String from = mFromLang;
                String to = mToLang;

                LangItem fitem = (LangItem) fList.getItemAtPosition(fList
                        .getCheckedItemPosition());
                LangItem titem = (LangItem) tList.getItemAtPosition(tList
                        .getCheckedItemPosition());

                // The checked rows stand in for the pair just long enough for updateList to check
                // the swapped rows.
                if (fitem != null)
                    mFromLang = fitem.toKey();
                if (titem != null)
                    mToLang = titem.toKey();

                if (!mFromLang.equals("")) {
                    String temp = mFromLang;
                    mFromLang = mToLang;
                    mToLang = temp;

                    // updateList checks the swapped codes, or row 0 in a list where a code is
                    // absent, such as the index 0 language moved to the target side.
                    updateList();
                }
                mFromLang = from;
                mToLang = to;
                // The speech button is set from the restored, uncommitted source, so it does not
                // follow the swap.
                if (mSpeechUps != null) {
                    mSpeechUps.setEnabled(false);

                    for (int i = 0; i < mLanguages.length; i++) {
                        if (mFromLang.equalsIgnoreCase(mLanguages[i].code)) {
                            mSpeechUps.setEnabled(mLanguages[i].speech);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Filled by init; they stay 0 until then, and the short init leaves them unchanged when btnSrc
     * is null.
     */
    static int BTN_SRC_ID;
    static int BTN_DST_ID;
    static int BTN_SWAP_ID;

    /**
     * Shows each language's label with a left icon that marks whether it supports speech.
     */
    static class LanguageAdapter extends ArrayAdapter<LangItem> {

        LangItem[] mItems;

        public LanguageAdapter(Context context, int textViewResourceId,
                LangItem[] objects) {
            super(context, textViewResourceId, objects);
            mItems = objects;
        }

        public LanguageAdapter(Context context, LangItem[] objects) {
            this(context, R.layout.languageitem, objects);
            mItems = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The row layout must be a single TextView, because the base adapter's view is cast to
            // one here.
            View view = super.getView(position, convertView, parent);

            TextView v = (TextView) view;
            v.setCompoundDrawablesWithIntrinsicBounds(
                    mItems[position].speech ? R.drawable.dict_customcamera_voice_02
                            : R.drawable.dict_language_no_speech, 0, 0, 0);

            return view;
        }
    }

    /**
     * One selectable language; freq is a use stamp in milliseconds where larger means more
     * recently chosen, and 0 means never chosen.
     */
    static class LangItem implements Comparable<LangItem> {

        boolean speech;
        String label;
        String code;
        long freq = 0;
        int pos;

        public LangItem(int p) {
            pos = p;
        }

        public LangItem(int p, long f) {
            pos = p;
            freq = f;
        }

        public LangItem(int p, long f, String l, String c, boolean b) {
            pos = p;
            freq = f;
            label = l;
            code = c;
            speech = b;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * The code is the key compared with mFromLang and mToLang and stored under FROM and TO.
         */
        public String toKey() {
            return code;
        }

        @Override
        public int compareTo(LangItem another) {
            // Orders by freq, newest first. Equal freq values keep their resource order.
            return Long.compare(another.freq, freq);
        }
    }

}
