/*
 * A confirmation-dialog preference for emptying the dictionary's audio folder. init sets the
 * dialog's title and message and attaches click and change listeners that only log.
 * onPrepareDialogBuilder wires the OK button to delete each entry under DictUtil.DIR_DICT +
 * "audio" through DictUtil.deleteFile, and to recreate that folder if it no longer exists. Cancel
 * logs and dismisses.
 */
package com.pelrofen.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelrofen.camdict.R;
import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.util.AppUtil;

import java.io.File;

public class DeleteSpeechPreference extends DialogPreference{
    
    private static final int DIAG_CONFIRM_DELETE = 101;
    private final static String TAG = "DeleteSpeechPreference";
    public DeleteSpeechPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public DeleteSpeechPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setPositiveButton(R.string.ok, 
        		new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// The path is built by plain string concatenation, so it names an audio
						// subfolder only if DIR_DICT ends with a separator.
						File file = new File(DictUtil.DIR_DICT+"audio");
						if(file.exists()&&file.isDirectory()){
							// Only the folder's direct children go to DictUtil.deleteFile; the
							// audio folder itself is kept.
							File[] files = file.listFiles();
							for(File f: files){
								DictUtil.deleteFile(f);
							}
						}
						// This runs whether or not the folder existed beforehand, so the first use
						// on a device creates an empty audio folder.
						if(!file.exists()){
							file.mkdir();
						}
					}
				});
        
        builder.setNegativeButton(R.string.cancel, 
        		new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						AppUtil.LOGE(TAG, "cancel");
						dialog.dismiss();
					}
				});
    }


    private void init()
    {
    	setDialogTitle(R.string.a_dictinfo_confirm_deltete_title);
    	setDialogMessage(R.string.a_setting_dialog_message_delete_audio);
    	setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				AppUtil.LOGE(TAG+ "setOnPreferenceClickListener", preference.toString());
				// Returning false reports that this listener did not handle the click; its only
				// effect is the log line.
				return false;
			}
		});
    	setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppUtil.LOGE(TAG+ "setOnPreferenceChangeListener", preference.toString());
				AppUtil.LOGE(TAG+ "setOnPreferenceChangeListener", " newValue "+ newValue);
				// Returning false rejects the new value, so it is never stored through this
				// preference.
				return false;
			}
		});
        
    }

	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		
	}
	@Override
	protected void onClick() {
		super.onClick();
		AppUtil.LOGE(TAG, "onClick()");
	}
}
