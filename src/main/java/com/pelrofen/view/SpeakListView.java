/*
 * Turns a list preference into a picker for the speech locale of one language. The title, compared
 * case-insensitively with a string resource, picks the Chinese or the English set of locale codes,
 * and that choice fixes the key, the entries, the default and the summary. At construction the
 * saved code is read from default shared preferences to show its label, and a change listener
 * keeps the summary matched to each new pick.
 */
package com.pelrofen.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.pelrofen.camdict.R;
import com.pelrofen.util.AppUtil;

public class SpeakListView extends ListPreference {
    private static final String Tag = "SpeakListView";
    /**
     * Key under which the Chinese choice is stored in default shared preferences; initView assigns
     * it as this preference's key.
     */
    public static String SpeakKeyCh = "speak_key_chinese";
    public static String SpeakKeyEn = "speak_key_En";
    /**
     * Parallel arrays: the code at index i of a key array is labelled by the string at the same
     * index of its entry array.
     */
    private String[] zhKeyArray;
    private String[] zhEntryArray;
    private String[] enKeyArray;
    private String[] enEntryArray;
    boolean isChinese = false;
    private Context mContext;

    public SpeakListView(Context context) {
        super(context);
        initView(context);
    }

    public SpeakListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        // The locale arrays are built and the key assigned only while no value is held yet.
        if (TextUtils.isEmpty(getValue())) {
            zhKeyArray = new String[] {
                    "zh-CHS", "zh-HK", "zh-CHT"
            };
            zhEntryArray = new String[] {
                    context.getString(R.string.a_setting_item_zh_md),
                    context.getString(R.string.a_setting_item_zh_hk),
                    context.getString(R.string.a_setting_item_zh_tw)
            };
            enKeyArray = new String[] {
                    "en-us", "en-gb"
            };
            enEntryArray = new String[] {
                    context.getString(R.string.a_setting_item_en_us),
                    context.getString(R.string.a_setting_item_en_uk)
            };
            // String.valueOf turns a null title into the text null, so a preference made without a
            // title attribute takes the English branch.
            if (String.valueOf(getTitle()).equalsIgnoreCase(
                    context.getResources().getString(R.string.a_setting_item_zh))) {
                isChinese = true;
                AppUtil.LOGE(Tag, " is Chinese");

                setKey(SpeakKeyCh);
                setEntryValues(zhKeyArray);
                setEntries(zhEntryArray);
                setDefaultValue("zh-CHS");

                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // Falls back to zh-CHS, matching the default set above; a saved zh-HK matches
                // index 1 and the summary becomes zhEntryArray[1], while a code matching no entry
                // leaves the summary unchanged.
                String valueZh = prefs.getString(SpeakKeyCh, "zh-CHS");
                int count = zhKeyArray.length;
                for (int i = 0; i < count; i++) {
                    if (valueZh.equalsIgnoreCase(zhKeyArray[i])) {
                        setSummary(zhEntryArray[i]);
                    }
                }
            } else {
                isChinese = false;
                setKey(SpeakKeyEn);
                setEntryValues(enKeyArray);
                setEntries(enEntryArray);
                setDefaultValue("en-us");
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // Case is ignored, so a saved EN-GB still matches en-gb at index 1.
                String valueEn = prefs.getString(SpeakKeyEn, "en-us");
                int count = enKeyArray.length;
                for (int i = 0; i < count; i++) {
                    if (valueEn.equalsIgnoreCase(enKeyArray[i])) {
                        setSummary(enEntryArray[i]);
                    }
                }

            }
        }
        // The title is checked again on each change to pick which pair of arrays to search for the
        // new code.
        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                if (String.valueOf(getTitle())
                        .equalsIgnoreCase(
                                mContext.getResources().getString(
                                        R.string.a_setting_item_zh))) {
                    isChinese = true;
                    AppUtil.LOGE(Tag, " is Chinese");

                    int count = zhKeyArray.length;
                    for (int i = 0; i < count; i++) {
                        if (((String) newValue).equalsIgnoreCase(zhKeyArray[i])) {
                            preference.setSummary(zhEntryArray[i]);
                        }
                    }
                } else {
                    isChinese = false;
                    int count = enKeyArray.length;
                    for (int i = 0; i < count; i++) {
                        if (((String) newValue).equalsIgnoreCase(enKeyArray[i])) {
                            preference.setSummary(enEntryArray[i]);
                        }
                    }
                }
                // Returning true accepts the change, so the list preference stores the new code
                // under its key.
                return true;
            }

        });

    }

}
