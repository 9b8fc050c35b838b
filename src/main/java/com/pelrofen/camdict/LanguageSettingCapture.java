/*
 * Holds, in static fields, the source and target language codes for the capture screen and the
 * popup used to change them. init loads the language items from resource arrays and saved
 * preferences through initData, builds the popup with two single-choice lists in initView, and
 * wires the source, swap and target buttons to one shared click listener. Each list shows a copy
 * of its items sorted by freq, so recently picked languages rise to the top, and updateList
 * re-copies, re-sorts and re-checks the rows for the current codes. Confirmed changes go to the
 * OnLanguageChanged listener, and saveState writes the freq values and both codes back to
 * preferences and drops the views.
 */
package com.pelrofen.camdict;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.pelrofen.log.UserBehaviorLogger;
import com.pelrofen.util.AppUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class LanguageSettingCapture {
    private static final String TAG = "LanguageSetting";
    /**
     * Preference key for the comma-separated freq string that saveState writes and initData splits
     * back into per-item values.
     */
    private static final String USER_CUSTOM_KEY= "USER_CUSTOMED";
    /**
     * One selectable language: pos is its index in the resource arrays, freq is the recency value
     * used for sorting, code is the key compared with the stored codes, label is the shown text,
     * and speech picks the row icon in the adapters.
     */
    static class LangItem  implements Comparable<LangItem>{
        int pos;
        long freq = 0;
        String label;
        String code;
        
        boolean speech;
        public LangItem(int p) {
            pos = p;
        }
        public LangItem(int p, long f) {
            pos = p;
            freq = f;
        }
        public LangItem(int p, long f, String l, String c, boolean s) {
            pos = p;
            freq = f;
            label = l;
            code = c;
            speech = s;
        }
        
        public String toString() {
            return label;
        }
        
        public String toKey() {
            return code;
        }
        
        // Higher frequency (more recently used) first
        @Override
        public int compareTo(LangItem another) {
            // Larger freq sorts first. freq holds the millisecond time an item was last chosen, so
            // the most recent choice heads the list. Equal values keep their resource order.
            return Long.compare(another.freq, freq);
        }
    }
    
    /**
     * Backs the target list; it keeps its own reference to the array so getView can read each
     * row's speech flag by position.
     */
    static class LanguageAdapter extends ArrayAdapter<LanguageSetting.LangItem> {

        LanguageSetting.LangItem[] mItems;

        public LanguageAdapter(Context context, int textViewResourceId,
                LanguageSetting.LangItem[] objects) {
            super(context, textViewResourceId, objects);
            mItems = objects;
        }

        public LanguageAdapter(Context context, LanguageSetting.LangItem[] objects) {
            this(context, R.layout.languageitem, objects);
            mItems = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textview = (TextView) view;
            // The icon goes on the left of the text, and the three zeros leave top, right and
            // bottom empty; rows without speech get the disabled-voice drawable.
            textview.setCompoundDrawablesWithIntrinsicBounds(mItems[position].speech ? R.drawable.dict_customcamera_voice_02 : R.drawable.dict_customcamera_voice_disable, 0, 0, 0);
            return view;
        }

    }

    /**
     * Backs the source list the same way as LanguageAdapter, but marks rows without speech with a
     * different drawable.
     */
    static class SourceLanguageAdapter extends ArrayAdapter<LangItem> {

        LangItem[] mItems;

        public SourceLanguageAdapter(Context context, int textViewResourceId,
                LangItem[] objects) {
            super(context, textViewResourceId, objects);
            mItems = objects;
        }

        public SourceLanguageAdapter(Context context, LangItem[] objects) {
            this(context, R.layout.languageitem, objects);
            mItems = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textview = (TextView) view;
            textview.setCompoundDrawablesWithIntrinsicBounds(mItems[position].speech ? R.drawable.dict_customcamera_voice_02 : R.drawable.dict_language_no_speech, 0, 0, 0);
            return view;
        }

    }

    /**
     * Set by initView and read by updateList, which therefore needs initView to have run first.
     */
    static ArrayAdapter fAdapter;
    static ArrayAdapter tAdapter;
    static PopupWindow mWindowCap;
    /**
     * Code of the confirmed source language; an empty string means none is set, and then the
     * screen swap button does nothing.
     */
    static String mFromLangCap;
    static LangItem mLanguages[];
    static LangItem mLanguagesFrom[] = null;
    /**
     * Sorted copy of mLanguagesFrom backing the source list; mLanguagesFrom keeps resource order,
     * so code lookups for the button label do not depend on sorting.
     */
    static LangItem from_lang[];

    static ListView fList;
    static ListView tList;
    /**
     * Locale the data was last built for; init rebuilds the lists and popup when the configuration
     * locale differs.
     */
    static Locale mLocale;
    static OnLanguageChanged mListsener;
    /**
     * Forwards any dismissal of the popup, including the Done and Cancel paths, to the listener as
     * onLanguageDialogClose.
     */
    private static OnDismissListener mOnDismissListener = new OnDismissListener() {
        public void onDismiss() {

            if (mListsener != null)
                mListsener.onLanguageDialogClose();
        }
    };

    /**
     * Set to 1 by initData and passed with every onLanguageChanged call.
     */
    static int mTranslateEngine;

    /**
     * Builds mLanguages and mLanguagesFrom from parallel resource arrays, so each speech array
     * must be at least as long as its label array. With no saved freqs, items matching the default
     * locale get the current time and their codes become the default choices; with saved freqs,
     * each item takes the value at its index.
     */
    public static void initData(Context c) {
        final Resources res = c.getResources();

        String languagesLabelsFrom[] = res.getStringArray(R.array.detectLanguageLabel);
        String languagesIdFrom[] = res.getStringArray(R.array.detectLanguageID);
        final int supportSpeech[] = res.getIntArray(R.array.support_speech);
        final int supportSpeechDect[] = res.getIntArray(R.array.detect_support_speech);

        String languagesLabels[] = res.getStringArray(R.array.languageLabels);
        final String languagesId[] = res.getStringArray(R.array.languageID);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        mTranslateEngine = 1;
        String savedFreqs = sp.getString(USER_CUSTOM_KEY, null);
        int size = languagesLabels.length;
        int sizeFrom = languagesLabelsFrom.length;
        mLanguages = new LangItem[size];
        mLanguagesFrom = new LangItem[sizeFrom];

        // FROM falls back to an empty string, while TO is read only when LanguageSetting.mToLang
        // is still null, so a value already in memory wins over the saved one.
        mFromLangCap = sp.getString("FROM", "");
        if (LanguageSetting.mToLang == null)
            LanguageSetting.mToLang = sp.getString("TO", null);

        if (savedFreqs == null) {
            Locale locale = Locale.getDefault();
            // Locale.toString joins language and country with an underscore, so "en_US" becomes
            // "en-US" to compare with the hyphenated ids.
            String lang = locale.toString().replace('_', '-');
            AppUtil.LOGD("LanguageSetting", "local " + lang);
            AppUtil.LOGI("Local", lang);

            for (int i = 0; i < size; i++) {
                // A prefix match: "en-US" matches both an "en" id and an "en-US" id, and the last
                // match in array order is the one left in mToLang.
                if (lang.startsWith(languagesId[i])) {
                    LanguageSetting.mToLang = languagesId[i];
                    mLanguages[i] = new LangItem(i, System.currentTimeMillis(),
                            languagesLabels[i], languagesId[i], (1 == supportSpeech[i]));
                } else {
                    mLanguages[i] = new LangItem(i, 0, languagesLabels[i],
                            languagesId[i], (1 == supportSpeech[i]));
                }
            }
            
            // Entry 0 gets the current time whatever the locale matched.
            mLanguages[0].freq = System.currentTimeMillis();
            
            for (int i = 0; i < sizeFrom; i++) {
                // Same prefix matching for the source ids; a match overrides the saved FROM, and
                // with no match mFromLangCap keeps the saved value or the empty string.
                if (lang.startsWith(languagesIdFrom[i])) {
                    mFromLangCap = languagesIdFrom[i];
                    mLanguagesFrom[i] = new LangItem(i, System.currentTimeMillis(),
                            languagesLabelsFrom[i], languagesIdFrom[i], (1 == supportSpeechDect[i]));
                } else {
                    mLanguagesFrom[i] = new LangItem(i, 0, languagesLabelsFrom[i],
                    		languagesIdFrom[i], (1 == supportSpeechDect[i]));
                }
            }

        } else {
            // The saved string holds one freq per mLanguages entry. The source list reuses the
            // same values by index; an entry past the saved values gets 0. A non-numeric entry
            // makes Long.valueOf throw NumberFormatException.
            String[] freqs = savedFreqs.split(",");
            for (int i = 0; i < size; i++) {
                mLanguages[i] = new LangItem(i, i < freqs.length ? Long.valueOf(freqs[i]) : 0,
                        languagesLabels[i], languagesId[i], (1 == supportSpeech[i]));
            }
            
            for (int i = 0; i < sizeFrom; i++) {
                mLanguagesFrom[i] = new LangItem(i, i < freqs.length ? Long.valueOf(freqs[i]) : 0,
                        languagesLabelsFrom[i], languagesIdFrom[i], (1 == supportSpeechDect[i]));
            }
        }
    }

    /**
     * Inflates the two-list layout, fills the source list from a sorted copy of mLanguagesFrom and
     * the target list from LanguageSetting.mLanguages without entry 0, and stores both lists and
     * adapters in the statics for updateList. Done, Cancel and the popup swap button all share
     * mBtnListener.
     */
    private static View initView(Context c) {
        View view = View.inflate(c, R.layout.languagelist, null);
        ListView list1 = (ListView) view.findViewById(R.id.list1);
        list1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        int size = LanguageSetting.mLanguages.length;
        int sizeFrom = mLanguagesFrom.length;
        from_lang = new LangItem[sizeFrom];
        System.arraycopy(mLanguagesFrom, 0, from_lang, 0, sizeFrom);
        Arrays.sort(from_lang);

        SourceLanguageAdapter adapter = new SourceLanguageAdapter(c, R.layout.languageitem, from_lang);
        list1.setAdapter(adapter);
        ListView list2 = (ListView) view.findViewById(R.id.list2);
        list2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (LanguageSetting.mLanguages == null)
            AppUtil.LOGE("LanguageSetting", "LanguageSetting.mLanguages == null");
        if (LanguageSetting.to_lang == null) {
            // Allocated with size - 1 slots to match the copy below; a size of 0 would make this
            // throw NegativeArraySizeException.
            LanguageSetting.to_lang = new LanguageSetting.LangItem[size - 1];
            AppUtil.LOGE("LanguageSetting", "LanguageSetting.to_lang == null");
        }

        // Entry 0 is skipped, so the target list has one row fewer than
        // LanguageSetting.mLanguages; for example, 10 languages give 9 rows.
        System.arraycopy(LanguageSetting.mLanguages, 1, LanguageSetting.to_lang, 0, size - 1);
        Arrays.sort(LanguageSetting.to_lang);
        LanguageAdapter adapter2 = new LanguageAdapter(c, R.layout.languageitem,
                LanguageSetting.to_lang);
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

    public static interface OnLanguageChanged {
        public void onLanguageChanged(String from, String to, int engine);
        
        public void onLanguageDialogShow();
        
        public void onLanguageDialogClose();
    }

    static Button mBtnSrc;
    static Button mBtnDst;
    static int BTN_SRC_ID;
    static int BTN_DST_ID;
    static int BTN_SWAP_ID;
    /**
     * One listener serves both the screen buttons, matched through the ids init stored, and the
     * popup buttons, matched through R.id. It returns early before init has set mBtnSrc and after
     * saveState has cleared it.
     */
    static View.OnClickListener mBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mBtnSrc == null)
                return;
            final int id = v.getId();
            if (id == BTN_SRC_ID) {
                UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_BTN_SRC_LANG);
                show(v.getRootView());
                if (mListsener != null)
                    mListsener.onLanguageDialogShow();
            } else if (id == BTN_DST_ID) {
                UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_BTN_DES_LANG);
                show(v.getRootView());
                if (mListsener != null)
                    mListsener.onLanguageDialogShow();
            } else if (id == BTN_SWAP_ID) {
                UserBehaviorLogger.print(UserBehaviorLogger.EVENT_CAP_BTN_SWP_LANG);
                if (mFromLangCap.equals(""))
                    return;
                int size = LanguageSetting.mLanguages.length;
                int sizeFrom = mLanguagesFrom.length;
                boolean isSwapable = false;
                // Swapping is allowed only when the current target code also appears among the
                // source codes; otherwise nothing changes and no callback fires.
                for (int i = 0; i < sizeFrom; i++) {
                    if (mLanguagesFrom[i].toKey().equals(LanguageSetting.mToLang)) {
                        isSwapable = true;
                        AppUtil.LOGE("isSwapable", "true");
                        break;
                    }
                }

                if (isSwapable) {
                    String tmp = mFromLangCap;
                    mFromLangCap = LanguageSetting.mToLang;
                    LanguageSetting.mToLang = tmp;
                    // updateList re-checks the rows for the swapped codes, then the button texts
                    // are looked up by code in the unsorted arrays.
                    updateList();
                    for (int i = 0; i < sizeFrom; i++) {
                        if (mLanguagesFrom[i].toKey().equals(mFromLangCap)) {
                            mBtnSrc.setText(mLanguagesFrom[i].toString());
                        }
                    }
                    for (int i = 0; i < size; i++) {
                        if (LanguageSetting.mLanguages[i].toKey().equals(LanguageSetting.mToLang)) {
                            mBtnDst.setText(LanguageSetting.mLanguages[i].toString());
                        }
                    }
                    if (mListsener != null)
                        mListsener.onLanguageChanged(mFromLangCap, LanguageSetting.mToLang,
                                mTranslateEngine);
                }
            } else if (id == R.id.btn_done) {
                // With nothing checked, getCheckedItemPosition gives -1 and getItemAtPosition
                // returns null, which the null checks below handle.
                LangItem fitem = (LangItem) fList.getItemAtPosition(fList.getCheckedItemPosition());
                LanguageSetting.LangItem titem = (LanguageSetting.LangItem) tList
                        .getItemAtPosition(tList.getCheckedItemPosition());

                // The new freq values order the picks: with time = 1000, the target item gets
                // 1000, the source item 1001 and LanguageSetting.mLanguages[0] 1002. Each chosen
                // item sorts first in its own list the next time updateList runs.
                long time = System.currentTimeMillis();
                if (fitem != null) {
                    // The source item is raised only when its value is older than now; a larger
                    // value stays as it is.
                    if (fitem.freq < time)
                        fitem.freq = time + 1;
                    LanguageSetting.mLanguages[0].freq = time + 2;
                    mFromLangCap = fitem.toKey();
                    mBtnSrc.setText(fitem.toString());
                }

                if (titem != null) {
                    titem.freq = time;
                    LanguageSetting.mToLang = titem.toKey();
                    mBtnDst.setText(titem.toString());
                }
                if (mListsener != null)
                    mListsener.onLanguageChanged(mFromLangCap, LanguageSetting.mToLang, mTranslateEngine);
                // Dismissal fires mOnDismissListener, so onLanguageDialogClose follows the
                // onLanguageChanged call above.
                mWindowCap.dismiss();

            } else if (id == R.id.btn_cancel) {
                mWindowCap.dismiss();
            } else if (id == R.id.btn_swap) {

                // f and t keep the confirmed codes so they can be restored after the checked rows
                // are swapped.
                String f = mFromLangCap;
                String t = LanguageSetting.mToLang;

                int size = LanguageSetting.mLanguages.length;
                int sizeFrom = mLanguagesFrom.length;
                boolean isSwapable = false;
                for (int i = 0; i < sizeFrom; i++) {
                    // This test uses the confirmed target code, not the row currently checked in
                    // the target list.
                    if (mLanguagesFrom[i].toKey().equals(LanguageSetting.mToLang)) {
                        isSwapable = true;
                        break;
                    }
                }
                if (isSwapable) {
                    LangItem fitem = (LangItem) fList.getItemAtPosition(fList
                            .getCheckedItemPosition());
                    LanguageSetting.LangItem titem = (LanguageSetting.LangItem) tList
                            .getItemAtPosition(tList.getCheckedItemPosition());
                    if (fitem != null)
                        mFromLangCap = fitem.toKey();
                    if (titem != null)
                        LanguageSetting.mToLang = titem.toKey();
                    // When no source is checked or confirmed, the swap is skipped and the rows are
                    // left unchanged.
                    if (!mFromLangCap.equals("")) {
                        String tmp = mFromLangCap;
                        mFromLangCap = LanguageSetting.mToLang;
                        LanguageSetting.mToLang = tmp;
                        updateList();
                    }
                    // Only the list selection is swapped; the confirmed languages stay
                    mFromLangCap = f;
                    LanguageSetting.mToLang = t;
                }

            }
        }
    };

    /**
     * Must run before show or updateList, because it builds the data and views they read. It
     * rebuilds everything when the locale changes, records the three button ids, and sets each
     * button's text from the stored codes. A code that matches no item leaves the button text
     * unchanged.
     */
    public static void init(Context c, View src, View swap, View dst, OnLanguageChanged listener)
            throws FileNotFoundException, IOException {
        mListsener = listener;
        boolean needInit = false;
        Configuration config = c.getResources().getConfiguration();
        Locale l = config.locale;
        // mLocale starts null and equals(null) is false, so the first call always sets needInit.
        if (!l.equals(mLocale)) {
            mLocale = l;
            needInit = true;
        }

        if (LanguageSetting.mLanguages == null || mLanguagesFrom == null || needInit
                || LanguageSetting.to_lang == null) {
            // LanguageSetting's data is built first because initData here fills
            // LanguageSetting.mToLang from preferences or the locale, and only when it is still
            // null.
            LanguageSetting.initData(c);
            initData(c);
        }
        if (mWindowCap == null || needInit) {
            AppUtil.LOGE("LanguageSetting", "mWindowCap = new PopupWindow(c);");
            mWindowCap = new PopupWindow(c);
            View view = initView(c);
            mWindowCap.setContentView(view);
            mWindowCap.setFocusable(true);
            mWindowCap.setWidth(LayoutParams.WRAP_CONTENT);
            mWindowCap.setHeight(LayoutParams.WRAP_CONTENT);
            mWindowCap.setOnDismissListener(mOnDismissListener);
        }

        // The ids are taken from the latest views on every call, so the listener matches the
        // buttons passed most recently; src and dst must be Buttons or the casts below throw
        // ClassCastException.
        BTN_SRC_ID = src.getId();
        BTN_DST_ID = dst.getId();
        BTN_SWAP_ID = swap.getId();
        src.setOnClickListener(mBtnListener);
        swap.setOnClickListener(mBtnListener);
        dst.setOnClickListener(mBtnListener);
        mBtnSrc = (Button) src;
        mBtnDst = (Button) dst;
        int size = LanguageSetting.mLanguages.length;
        int sizeFrom = mLanguagesFrom.length;
        AppUtil.LOGD(TAG, "from " + mFromLangCap + ", " + LanguageSetting.mToLang);

        for (int i = 0; i < sizeFrom; i++) {
            if (mLanguagesFrom[i].toKey().equals(mFromLangCap)) {
                mBtnSrc.setText(mLanguagesFrom[i].toString());
            }
        }
        for (int i = 0; i < size; i++) {
            if (LanguageSetting.mLanguages[i].toKey().equals(LanguageSetting.mToLang)) {
                mBtnDst.setText(LanguageSetting.mLanguages[i].toString());
            }
        }
        updateList();
    }

    /**
     * Re-copies both source arrays into the arrays made by initView and sorts them, so freq
     * changes made by Done reorder the rows. It checks and scrolls to the rows holding the current
     * codes; a code not found leaves row 0 checked.
     */
    static void updateList() {
        AppUtil.LOGE(TAG, " show " + mFromLangCap + ", " + LanguageSetting.mToLang);

        int size = LanguageSetting.mLanguages.length;
        int sizeFrom = mLanguagesFrom.length;
        System.arraycopy(mLanguagesFrom, 0, from_lang, 0, sizeFrom);
        System.arraycopy(LanguageSetting.mLanguages, 1, LanguageSetting.to_lang, 0, size - 1);
        Arrays.sort(from_lang);
        Arrays.sort(LanguageSetting.to_lang);

        int fromPos = 0;
        int toPos = 0;
        int i;
        for (i = 0; i < sizeFrom; i++) {
            if (from_lang[i].toKey().equals(mFromLangCap)) {
                fromPos = i;
                break;
            }
        }
        for (i = 0; i < size - 1; i++) {
            if (LanguageSetting.to_lang[i].toKey().equals(LanguageSetting.mToLang)) {
                toPos = i;

                break;
            }
        }
        fList.setItemChecked(fromPos, true);
        tList.setItemChecked(toPos, true);
        fAdapter.notifyDataSetChanged();
        tAdapter.notifyDataSetChanged();
        fList.setSelectionFromTop(fromPos, 0);
        tList.setSelectionFromTop(toPos, 0);
    }

    public static int getEngine() {
        return mTranslateEngine;
    }

    public static void show(View parent) {
        // updateList runs before the null check, so the lists must already exist from an earlier
        // initView.
        updateList();
        if (mWindowCap == null) {
            Context c = parent.getContext();
            AppUtil.LOGE("LanguageSetting", "mWindowCap = new PopupWindow(c);");
            mWindowCap = new PopupWindow(c);
            View view = initView(c);
            mWindowCap.setContentView(view);
            mWindowCap.setFocusable(true);
            mWindowCap.setWidth(LayoutParams.WRAP_CONTENT);
            mWindowCap.setHeight(LayoutParams.WRAP_CONTENT);
            mWindowCap.setOnDismissListener(mOnDismissListener);

        }

        // The popup takes four fifths of the parent height; for example, a 1000-pixel parent gives
        // 800.
        int height = parent.getHeight() * 4 / 5;
        mWindowCap.setHeight(height);
        mWindowCap.showAtLocation(parent, Gravity.CENTER_VERTICAL, 0, 0);
    }

    public static boolean isShowing() {
        if (mWindowCap != null)
            return mWindowCap.isShowing();
        return false;
    }

    public static String getFirst() {
        return mFromLangCap;
    }

    public static String getSecond() {
        return LanguageSetting.mToLang;
    }

    public static void destory() {
    }

    /**
     * Dismisses the popup and clears the window, listener and buttons, so later clicks return
     * early until init runs again. It then writes every freq as "value," (for example "5,0,7,");
     * split drops the trailing empty string when initData reads it back. commit writes
     * synchronously.
     */
    public static void saveState(Context c) {

        if (mWindowCap != null && mWindowCap.isShowing()) {
            mWindowCap.dismiss();
            mWindowCap = null;
        }
        mWindowCap = null;
        mListsener = null;
        mBtnSrc = null;
        mBtnDst = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        StringBuffer sb = new StringBuffer();
        for (LanguageSetting.LangItem item : LanguageSetting.mLanguages) {
            sb.append(item.freq + ",");
        }
        sp.edit().putString(USER_CUSTOM_KEY, sb.toString()).putString("FROM", mFromLangCap)
                .putString("TO", LanguageSetting.mToLang).commit();
    }

}
