/*
 * A ListPreference stored under the key "dictFrom" that keeps its summary equal to the display
 * label of the chosen value, taking labels and values from two parallel string arrays matched by
 * index. The two-argument constructor sets the key and default, reads the saved value once to set
 * the first summary, and installs a change listener that logs a user-behavior event for the first
 * two entries and refreshes the summary. Closing the dialog hands control to
 * CamDictApplication.updateNetState. A separate click listener commits a local dictionary value
 * under DICTCHOOSEKEY, reading it from the value array that getDictArray builds.
 */
package com.pelrofen.camdict;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.pelrofen.log.UserBehaviorLogger;
import com.pelrofen.util.AppUtil;

import java.util.Vector;

public class MyListPreference extends ListPreference{

	/**
	 * Preference key under which dictChangeListener commits the chosen local dictionary's value.
	 */
	public final static String DICTCHOOSEKEY = "local_dict_selected";
	/**
	 * Filled by getDictArray; it must be filled before dictChangeListener runs, which reads its
	 * second array by the clicked position.
	 */
	private Vector<String[]> dictVector;
	private Context mContext;
		
	/**
	 * This constructor leaves the key, default value, summary and change listener unset; only the
	 * two-argument one configures them.
	 */
	public MyListPreference(Context context){
		super(context);
		mContext = context;
	}
	
	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		// Set after super, so it replaces any key the XML attributes gave; it must match the key
		// read from the shared preferences below.
		setKey("dictFrom");
		
		//设置默认值，即为pref_entryValues_choose_network数组中的第一个值
		String[] entries = getContext().getResources().getStringArray(R.array.pref_entryValues_choose_network);
		setDefaultValue(entries[0]);
		
		//获取记录值，如果没有的话则返回设置的默认值entries[0]
		SharedPreferences sharedPreferencesNetDict = PreferenceManager.getDefaultSharedPreferences(context);
		String netDict = sharedPreferencesNetDict.getString("dictFrom", entries[0]);

		//摘要
		for(int i = 0;i < entries.length;i ++){
			// Matching ignores case; if nothing matches, the summary is left as it was, and with
			// duplicate values the last match's label wins.
			if(entries[i].equalsIgnoreCase(netDict))
			{
				// The label array must be at least as long as the value array, since both are read
				// with the same index i.
				setSummary(getContext().getResources().getStringArray(R.array.pref_entries_choose_network)[i]);
			}
		}

		
		setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			
			// Returning true lets the preference store newValue. Example: a newValue equal to the
			// second entry, ignoring case, gives i = 1, logs the local-source event and sets the
			// second label as the summary.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppUtil.LOGE("new value", (String)newValue);
				String[] entries = getContext().getResources().getStringArray(R.array.pref_entryValues_choose_network);
				for(int i = 0;i < entries.length;i ++){
					if(entries[i].equalsIgnoreCase((String)newValue))
					{	
						if(0 == i)
							UserBehaviorLogger.print(UserBehaviorLogger.EVENT_SETTING_CHOOSE_TRANSLATE_SOURCE_NET);
						else if(1 == i)
							UserBehaviorLogger.print(UserBehaviorLogger.EVENT_SETTING_CHOOSE_TRANSLATE_SOURCE_LOCAL);
						
						setSummary(getContext().getResources().getStringArray(R.array.pref_entries_choose_network)[i]);
					}
				}
				return true;
			}
		});
	}
	

	/**
	 * Runs on every close, confirmed or cancelled, since positiveResult is not checked before
	 * updateNetState.
	 */
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		CamDictApplication.updateNetState(mContext);
		
	}
	
	DialogInterface.OnClickListener dictChangeListener = new DialogInterface.OnClickListener(){

		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(mContext);
			AppUtil.LOGE("dictSelected", dictVector.get(1)[which]);
			// commit writes synchronously on the calling thread, so the value is stored before the
			// dialog is dismissed.
			sf.edit().putString(MyListPreference.DICTCHOOSEKEY, dictVector.get(1)[which]).commit();
			
			dialog.dismiss();
		}
	};

	
	/**
	 * Fills dictVector with two parallel arrays and returns it: names at index 0 and values at
	 * index 1, both sized to the local dictionary list. Entries whose provider gives no cursor,
	 * no row or a null first column stay null.
	 */
	private Vector<String[]> getDictArray(){
		dictVector = new Vector<String[]>();
		String[] dictList = CamDictApplication.checkLocalDict(mContext);
		String[] dictNameList = new String[dictList.length];
		String[] dictValueList = new String[dictList.length];
		
		for(int i = 0;i < dictNameList.length;i ++){
			String providerName = dictList[i];
			// For "default" the authority becomes com.pelrofen.provider.default_en_zhcn_provider.
			if(dictList[i].equalsIgnoreCase("default"))
				providerName = dictList[i]+"_en_zhcn_provider";
			Uri tempUri = Uri.parse("content://com.pelrofen.provider."+providerName+"/");
			AppUtil.LOGE("tempUri", tempUri.toString());
			Cursor c = mContext.getContentResolver()
					.query(tempUri,
							null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					if (c.getString(0) != null) {
						AppUtil.LOGE("111","111");
						dictNameList[i] = c.getString(0);
						// Name and value come from the first two columns of the first row only;
						// later rows are ignored, and the value may still be null.
						dictValueList[i] = c.getString(1);
						AppUtil.LOGE(" 1212", c.getString(0));
						AppUtil.LOGE(" 1212", c.getString(1));
				
					}

				}
				// Closed whether or not a row was read, so each provider's cursor is released
				// within its own loop pass.
				c.close();
			}
		}
		
		dictVector.add(dictNameList);
		dictVector.add(dictValueList);
		
		return dictVector;
	}


	/**
	 * Exposes the protected showDialog so code in the package can open this list's dialog with a
	 * saved-state bundle.
	 */
	class MyDictListPreference extends ListPreference{
		
		public MyDictListPreference(Context context) {
			super(context);
		}

		public void show(Bundle bundle){
			showDialog(bundle);			
		}
	}

}
