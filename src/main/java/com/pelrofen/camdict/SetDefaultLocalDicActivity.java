/*
 * Lets the user choose, for each language pair with local dictionaries, which installed dictionary
 * is the default. onCreate shows a progress dialog and loads the pair list and its adapter on a
 * worker thread, which then sends LOAD_FINISH to a main-thread handler that attaches the adapter,
 * or closes the screen when no list came back. Each list row is a LangView: a label plus a spinner
 * of that pair's installed dictionaries, and picking an item saves it through
 * DictUtil.setDefaultDict. Each pair holds a from_to code in first and display text in second.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.localTranslate.DictUtil;

import java.io.IOException;
import java.util.Vector;

public class SetDefaultLocalDicActivity extends Activity {
	
	private final static String TAG = "SetDefaultLocalDicActivity";
	
	private ListView mListView;
	private ProgressBar mProgressBar;
	
	private languageListAdapter mListAdapter;
	private MainHandler mHandler;
	private ProgressDialog mProgressDialog;
	/**
	 * Replaced by the worker thread's result; null means no local language is available and is
	 * checked on LOAD_FINISH.
	 */
	private Vector<Pair<String,String>> langVector = new Vector<Pair<String,String>>();
	
	private static final int LOAD_BEGIN = 101;
	/**
	 * The only message the handler acts on; any other what falls through to the default case.
	 */
	private static final int LOAD_FINISH = 102;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.set_default_dict);
		mListView = (ListView)findViewById(R.id.listView_set_default);	
		mProgressBar = (ProgressBar)findViewById(R.id.progressBarSetDefault);
		// Created on the main thread, so the handler is bound to the main looper and handleMessage
		// runs there.
		mHandler = new MainHandler();
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.title_load_dict));
		mProgressDialog.show();
		
		
		// Loading runs off the main thread; the adapter is built here as well but is attached to
		// the list only in the handler.
		new Thread(new Runnable(){
			public void run() {
				langVector = DictUtil.findAllLangAvailableInLocalization(SetDefaultLocalDicActivity.this);
				mListAdapter = new languageListAdapter(SetDefaultLocalDicActivity.this,langVector);
				// Sent after both fields are assigned, which is what lets the handler read them.
				mHandler.sendEmptyMessage(LOAD_FINISH);
			}
			
		}).start();
		
		

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * One list row; it builds its label and spinner during construction, so each new LangView
	 * queries DictUtil for the pair's installed dictionaries.
	 */
	private class LangView extends RelativeLayout {

		private Context mContext;
		private Pair<String,String> langPair;
		private String from,to;
		Vector<Pair<String,String>> dictList;

		public LangView(Context context, Pair<String,String> pair) {
			super(context);
			mContext = context;
			langPair = pair;
			
			init();
		}
		
	
		
		private void init(){
			
			TextView tv = new TextView(mContext);
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
			labelParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			labelParams.setMargins(10, 0, 0, 0);
			tv.setText(langPair.second);
			tv.setTypeface(Typeface.SANS_SERIF);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.set_default_dict_item_text_size));
			
			addView(tv, labelParams);
			
			Spinner spin = new Spinner(mContext);
			RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
					(int)getResources().getDimension(R.dimen.set_default_dict_spinner_width),
					(int)getResources().getDimension(R.dimen.set_default_dict_spinner_height)
					);
			spinnerParams.setMargins(0, 0, 0, 10);
			spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			
			// Example: a first of "en_fr" gives from "en" and to "fr"; a code without an
			// underscore throws on index 1.
			from = langPair.first.split("_")[0];
			to = langPair.first.split("_")[1];
			dictList = DictUtil.getInstalledDictList(
					SetDefaultLocalDicActivity.this,
					from,
					to
					);
			
			// A null list ends the whole activity after the toast, not just this row, and the
			// spinner is never added.
			if(dictList == null){
				
				Toast.makeText(SetDefaultLocalDicActivity.this, 
						getString(R.string.no_local_available), Toast.LENGTH_LONG).show();
				SetDefaultLocalDicActivity.this.finish();
				return;
			}
			// The spinner shows each dictionary's second in dictList order, so a spinner position
			// indexes dictList directly.
			Vector<String> dictNames = new Vector<String>();
			for(int i = 0;i < dictList.size();i ++)
				dictNames.add(dictList.get(i).second);
			
			
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(mContext,
					R.layout.set_default_spinner_textview,dictNames);
			mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			spin.setAdapter(mAdapter);
			
			// A Spinner also reports its first selection after layout, so this can run with
			// position 0 before the user touches it.
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// Saves the chosen dictionary's first as the pair's default; an
						// IOException is only printed and the spinner keeps showing the choice.
						DictUtil.setDefaultDict(from, to, dictList.get(position).first);
					} catch (IOException e) {
						e.printStackTrace();
					}
						
				}
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
			
			addView(spin, spinnerParams);
					
		}
		
	}
	
	/**
	 * Adapter over the language pairs; getItem and getItemId return fixed placeholders, so rows
	 * are reached only through getView.
	 */
	class languageListAdapter extends BaseAdapter{
		
		private Context mContext;
		private Vector<Pair<String,String>> langVector;
		
		public languageListAdapter(Context c, Vector<Pair<String,String>> tempVector){
			mContext = c;
			langVector = tempVector;	
		}

		public int getCount() {
			return langVector.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * convertView is not reused, so each call builds a new LangView with its own dictionary
		 * query.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LangView view = new LangView(mContext, langVector.get(position));
			
			
			float scale = getResources().getDisplayMetrics().density;
			// Minimum height is 70 pixels, not scaled by the density read above.
			view.setMinimumHeight(70);
			
			return view;
		}
	}
	
	
	private class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case LOAD_FINISH:
				// The toast and finish take the place of showing the list when the loader returned
				// null.
				if(null == langVector){
					Toast.makeText(SetDefaultLocalDicActivity.this, 
							getString(R.string.no_local_available), Toast.LENGTH_LONG).show();
					
					SetDefaultLocalDicActivity.this.finish();
					
				}
				else{
					mListView.setAdapter(mListAdapter);
				}
				// Dismissed on both paths, so the dialog ends with the loading step either way.
				mProgressDialog.dismiss();
				
				break;
			default:
				break;
			}

		}

	}

}
