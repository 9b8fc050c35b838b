/*
 * Shows the detailed translations of one word in a WebView page, with one section per dictionary.
 * initView reads the word and language pair from the intent and runs
 * TranslateInterface.translateDetailed on a worker thread. That thread always posts TRANS_FINISH
 * to MainHandler on the main thread. The handler merges the results with the online dictionary
 * list, may put a history or new-word entry first, writes one shared CSS file, registers five
 * JavaScript bridge objects and loads dict.html. The page then calls XML_Loader, Includer and
 * Initializer, and Initializer sends script strings back through the handler so loadUrl runs on
 * the main thread. fromLangKey is shared state that several of these paths overwrite with each
 * entry's own source language.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelrofen.localTranslate.DetailedTranslation;
import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.localTranslate.TranslateInterface;
import com.pelrofen.util.AppUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class DictViewActivity extends Activity implements View.OnClickListener {

	private static final String TAG_DEBUG = "debug";

	/**
	 * Posted exactly once per translation thread, even when translateDetailed throws, so the
	 * handler always runs. Message codes and dialog ids are separate, so sharing the value 101
	 * with DIAG_NO_TRANS causes no clash.
	 */
	private static final int TRANS_FINISH = 101;

	private static final int SEND_CSS_STRING = 102;

	private static final int SEND_JS_STRING = 103;

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIAG_FILE_NOT_FOUND = 100;

	private static final int DIAG_NO_TRANS = 101;
	
	private static final String DATABASE_TABLE = "camdict";

	private static final String HISTORY_AUTHORITY = "com.pelrofen.camdict.DcitHistroyProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ HISTORY_AUTHORITY + "/" + DATABASE_TABLE);
	
	/**
	 * Tags that addPrefixAndSurfix joins into one XML string. One installed entry with no logo
	 * gives <PelroFenDict><Dictionary id="a_b" localizedName="X"
	 * flag="install">…</Dictionary></PelroFenDict>, with two spaces before flag because both the
	 * localizedName closer and the flag opener add one.
	 */
	private final static String DICT_PRIFIX = "<PelroFenDict>";

	private final static String DICT_SUFFIX = "</PelroFenDict>";

	private final static String DICT_INNER_PRIFIX = "<Dictionary id=\"";

	private final static String DICT_INNER_PRIFIX2 = "\"";

	private final static String DICT_INNER_SUFFIX = "</Dictionary>";

	private final static String DICT_INNER_PRIFIX_LOGO = " logo=\"";

	private final static String DICT_INNER_PRIFIX_LOGO2 = "\" ";

	private final static String DICT_INNER_PRIFIX_LOCAL = " localizedName=\"";

	private final static String DICT_INNER_PRIFIX_LOCAL2 = "\" ";

	private final static String DICT_INNER_PRIFIX_TITLE_BG = " title-bg=\"";

	private final static String DICT_INNER_PRIFIX_TITLE_BG2 = "\" ";

	private final static String DICT_INNER_PRIFIX_FLAG = " flag=\"";

	private final static String DICT_INNER_PRIFIX_FLAG2 = "\">";

	/**
	 * Local dictionary info, read again on every TRANS_FINISH; used only to look up localized
	 * names.
	 */
	private List<DictListActivity.ProductItem> mDictInfoItems;

	/**
	 * Online dictionary ids for the current language pair; may be null.
	 */
	private Vector<String> mOnlineDictList;

	/**
	 * Raw results from the worker thread; the handler may put a history entry at index 0. It is
	 * written on the worker thread and read only after TRANS_FINISH arrives.
	 */
	private Vector<DetailedTranslation> mResultTranslationDetail;

	/**
	 * Merged list that the page renders through XML_Loader; it is set before the page is loaded.
	 */
	private Vector<DetailedTranslation> mResultTranslation;

	private WebView mWebView;

	/**
	 * Starts as the intent extra, but Includer, Initializer and writeCSS replace it with each
	 * entry's fromLang. Paths built later therefore use the language of the last entry they
	 * handled.
	 */
	private String fromLangKey;

	private String toLangKey;

	private String word, translate, more;

	/**
	 * Set from the extras; save() declares its own local of the same name and does not read this
	 * field.
	 */
	private Long mRowId;

	private Thread mTransThread;

	/**
	 * Cleared when initView starts and set once the page load has begun.
	 */
	private boolean isTransFinish = false;
	
	/**
	 * Any value other than -1 makes the handler add a history or new-word entry. It is compared
	 * with HistroyActivity.VALUE_FROM_HISTORY to choose the title.
	 */
	private int fromWhere = -1; //-1表示默认状态 0表示搜索历史 1表示生词
	
	/**
	 * mHasSaved is set by save(); mActionView, when true, suppresses the success toast there.
	 */
	boolean mHasSaved = false;
	
	boolean mActionView = false;

	/**
	 * Computed once when the class loads, from the external storage root.
	 */
	private static final String DIR_STORAGE = Environment
	.getExternalStorageDirectory().getAbsolutePath();
	
	private static final String DIR_DICT = DIR_STORAGE + "/CamDict/";
	
	private static final String DIR_DICT_PUBLIC = DIR_STORAGE + "/CamDict/public/data/";
	
	private static final String DIR_DICT_PRIVATE = DIR_STORAGE + "/private/";
	
	/**
	 * One shared stylesheet that writeCSS rewrites for each page and onDestroy deletes.
	 * java.io.File treats the doubled slashes as single separators.
	 */
	private static final String CSS_FILE_NAME = DictUtil.DIR_DICT + "public//data//pelrofen_dict_style.css";
	
	/**
	 * Target folder into which writeCSS copies each dictionary's font folder.
	 */
	private static final String CSS_FONT_DIR = DictUtil.DIR_DICT + "public//data//font";

	/**
	 * Created with the activity on the main thread, so it binds to the main looper. Messages from
	 * the worker thread and from the JavaScript bridge are all handled on the UI thread.
	 */
	private final Handler mHandler = new MainHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictionary);
		initView();
	}

	@Override
	protected void onDestroy() {

		// Deleting the shared CSS keeps the next page from picking up stale styles. mWebView stays
		// null if TRANS_FINISH never ran, hence the check.
		clearCSS();

		if (mWebView != null) {
			mWebView.clearCache(true);
		}

		super.onDestroy();
	}
	
	public void onClick(View v) {
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIAG_FILE_NOT_FOUND:
			dialog = new AlertDialog.Builder(DictViewActivity.this)
					.setTitle(R.string.open_failed_title).setMessage(
							R.string.open_failed_Message).setPositiveButton(
							R.string.ok, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			break;

		// The no-translation dialog closes the activity on OK or Back. Its key listener returns
		// true for every key, so all other keys are consumed, and touching outside is disabled,
		// which leaves those two as the only exits.
		case DIAG_NO_TRANS:
			dialog = new AlertDialog.Builder(DictViewActivity.this)
					.setTitle(R.string.no_trans_title).setOnKeyListener(
							new DialogInterface.OnKeyListener() {

								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {

									if (keyCode == KeyEvent.KEYCODE_BACK) {
										dialog.dismiss();
										finish();
									}
									return true;
								}
							}).setMessage(R.string.no_trans_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							}).create();

			dialog.setCanceledOnTouchOutside(false);

			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;

	}

	/**
	 * Works as an upsert keyed on the (word, translate) pair. If no row matches, a new row is
	 * inserted; otherwise the first match is updated by its _id. For example, saving "apple" twice
	 * with the same translate updates one row instead of adding a second, and the second save also
	 * rewrites more and the language keys.
	 */
	private void save() {
		String[] PROJECTION = new String[] { "_id", "word", "translate", "more" };
		String where = "word=? and translate =?";
		String[] whereArgs = { word, translate };
		Cursor mCamdictCursor = getContentResolver().query(CONTENT_URI, PROJECTION, where, whereArgs, null);
		
		ContentValues values = new ContentValues();
		values.put("word", word);
		values.put("translate", translate);
		values.put("more", more);
		values.put("translate_from", fromLangKey);
		values.put("translate_to", toLangKey);
		if (mCamdictCursor.getCount() == 0)
		{
			getContentResolver().insert(CONTENT_URI, values);
		}
		else
		{
			mCamdictCursor.moveToFirst();
			Long mRowId =  mCamdictCursor.getLong(mCamdictCursor.getColumnIndex("_id"));  
			String wheres = "_id = "+mRowId;
			getContentResolver().update(CONTENT_URI, values, wheres, null);
		}
		if (mCamdictCursor != null)
		{
			mCamdictCursor.close();
		}
		
		mHasSaved = true;

		if (!mActionView) {
			Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * When word is empty it only shows a toast: no thread starts, TRANS_FINISH never arrives and
	 * the page stays blank.
	 */
	private void initView() {

		isTransFinish = false;
		Intent intent = getIntent();
		
		Bundle extras = intent.getExtras();

		word = extras.getString("word");
		translate = extras.getString("translate");
		mRowId = extras.getLong("_id");
		fromLangKey = extras.getString("translate_from");
		toLangKey = extras.getString("translate_to");

		fromWhere = extras.getInt(HistroyActivity.KEY_IS_FROM_HISTORY, -1);
		
		if (TextUtils.isEmpty(word)) {

			Toast.makeText(this, R.string.noword, Toast.LENGTH_SHORT).show();
			
		} else {

			// Strips trailing spaces but always keeps the first character, so "go  " becomes "go"
			// while " " stays " ".
			while (word.length() > 1 &&word.charAt(word.length() - 1) == ' ') {
				word = word.substring(0, word.length() - 1);
			}
			
			// The result is reset to null before the call, so an exception leaves null, which the
			// handler reads as no local result.
			mTransThread = new Thread(new Runnable() {

				public void run() {
					
					try {
						mResultTranslationDetail = null;
						
						mResultTranslationDetail = TranslateInterface
								.translateDetailed(DictViewActivity.this,
										fromLangKey, toLangKey, word);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(TRANS_FINISH);
				}
			});
			mTransThread.start();
		}

	}

	/**
	 * 将各词典的翻译结果拼成网页使用的 XML
	 * @param listItems 本地词典信息
	 * @param mResultTranslation 各词典的翻译结果
	 * @return XML 字符串
	 */
	private String addPrefixAndSurfix(List<DictListActivity.ProductItem> listItems,
			Vector<DetailedTranslation> mResultTranslation) {
		StringBuffer resultBuffer = new StringBuffer();

		resultBuffer.append(DICT_PRIFIX);
				
		for (int i = 0; i < mResultTranslation.size(); i++) {
			// Dots in the dictionary id are turned into underscores to form the element id;
			// Initializer's generated scripts look up the same underscored form.
			String id = mResultTranslation.get(i).dictName;
			
			boolean isFromHistoryActivity = false;
			
			// History and new-word entries are recognized only by dictName being equal, ignoring
			// case, to the localized title strings that MainHandler gave them.
			if(mResultTranslation.get(i).dictName.equalsIgnoreCase(getResources().getString(R.string.a_history_title_shengci))
					|| mResultTranslation.get(i).dictName.equalsIgnoreCase(getResources().getString(R.string.a_history_title_history))){
				isFromHistoryActivity = true;
			}
			
			resultBuffer.append(DICT_INNER_PRIFIX);
			resultBuffer.append(id.replace(".", "_"));
	
			AppUtil.LOGE("addPrefixAndSurfix", id);
			resultBuffer.append(DICT_INNER_PRIFIX2);
			resultBuffer.append(DICT_INNER_PRIFIX_LOCAL);
			String localName = DictUtil.getDictLocalNameById(listItems, id);
			if (localName == null) {
				// no store list saved yet (the store never opened): the id is the name
				localName = id;
			}
			// Removes a fixed brand prefix from the displayed name, for example "Collins English"
			// becomes "English".
			if (localName.contains("Collins ")) {
				localName = localName.replace("Collins ", "");
			}
			resultBuffer.append(localName);
			resultBuffer.append(DICT_INNER_PRIFIX_LOCAL2);

			// Only dictionaries that are neither history nor Pelrofen ones get a logo. The name is
			// split on dots and the sixth segment picks the image, so "a.b.c.d.e.f" gives
			// images/dict_title_bar_f.png.
			if (!DictUtil.isContainPelrofen(mResultTranslation.get(i).dictName) && !isFromHistoryActivity) {
				String providerNameString = mResultTranslation.get(i).dictName.split("\\.")[5];
				resultBuffer.append(DICT_INNER_PRIFIX_LOGO);
				resultBuffer.append("images/dict_title_bar_"
						+ providerNameString + ".png");
				resultBuffer.append(DICT_INNER_PRIFIX_LOGO2);
			}
			resultBuffer.append(DICT_INNER_PRIFIX_FLAG);
			if (mResultTranslation.get(i).isInstalled) {
				resultBuffer.append("install");
			} else {
				resultBuffer.append("uninstall");
			}

			resultBuffer.append(DICT_INNER_PRIFIX_FLAG2);

			// An empty or null translation becomes the localized "no translation" message inside
			// PELROFEN_ENTRY, so every Dictionary element has content.
			if (TextUtils.isEmpty(mResultTranslation.get(i).translation)) {
				resultBuffer.append("<PELROFEN_ENTRY>");
				resultBuffer
						.append(getResources().getString(
								R.string.a_dictdetail_msg_no_translation));
				resultBuffer.append("</PELROFEN_ENTRY>");
			} else {
				
				// Only Pelrofen and history translations are wrapped in PELROFEN_ENTRY; all others
				// are inserted exactly as returned.
				if (DictUtil.isContainPelrofen(mResultTranslation.get(i).dictName) || isFromHistoryActivity) {
					resultBuffer.append("<PELROFEN_ENTRY>");
				}
				AppUtil.LOGE(TAG_DEBUG, "addPrefixAndSurfix: "
						+ mResultTranslation.get(i).translation);
				resultBuffer.append(mResultTranslation.get(i).translation);
				
				if (DictUtil.isContainPelrofen(mResultTranslation.get(i).dictName) || isFromHistoryActivity) {
					resultBuffer.append("</PELROFEN_ENTRY>");
				}
			}

			resultBuffer.append(DICT_INNER_SUFFIX);
		}
		resultBuffer.append(DICT_SUFFIX);
		return resultBuffer.toString();
	}

	/**
	 * 供网页获取词典 XML 的接口
	 * 
	 */
	private class XML_Loader {

		/**
		 * Called by the page through the bridge, not on the main thread. If building the XML
		 * throws, the page receives null.
		 */
		@JavascriptInterface
		public String loadxml() {
			String resultXML = null;
			try {
				resultXML = addPrefixAndSurfix(mDictInfoItems,
						mResultTranslation);
				AppUtil.LOGE(TAG_DEBUG,resultXML);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultXML;
		}
	}

	/**
	 * 供网页调用，按各词典更新源语言
	 * 
	 */
	private class Includer {

		/**
		 * For each result it sets fromLangKey to that entry's fromLang, and calls isDictNew while
		 * ignoring its result. Pelrofen entries do this only when <dict>/<dict>.css exists under
		 * the current language-pair folder, and that folder name uses whatever fromLangKey an
		 * earlier entry left behind.
		 */
		@JavascriptInterface
		public void includeDictFiles() {
			if (mResultTranslationDetail != null) {
				AppUtil.LOGE("beginIncluder", "11");
				for (int i = 0; i < mResultTranslationDetail.size(); i++) {
					String filename = mResultTranslationDetail.get(i).dictName;
					if (DictUtil
							.isContainPelrofen(mResultTranslationDetail.get(i).dictName)) {
						File css = new File(DictUtil.DIR_DICT + fromLangKey + "_"
								+ toLangKey + "/"
								+ mResultTranslationDetail.get(i).dictName
								+ "/" + filename + ".css");
						if (css.exists()) {
							fromLangKey = mResultTranslationDetail.get(i).fromLang;
							DictUtil.isDictNew(mResultTranslationDetail.get(i).dictName);
						}
					} else {
						fromLangKey = mResultTranslationDetail.get(i).fromLang;
						DictUtil.isDictNew(mResultTranslationDetail.get(i).dictName);
					}
				}
				AppUtil.LOGE("AfterIncluder", "11");
			}
		}
	}

	/**
	 * 供网页调用，向网页注入各词典的初始化脚本
	 * 
	 */
	private class Initializer {

		/**
		 * Builds one script per result and hands it to the handler, because WebView.loadUrl must
		 * run on the UI thread. History and new-word entries get the inline shengci function.
		 * Pelrofen entries without a .js file get the same body named pelrofen. Every other entry
		 * runs its own file followed by a call named after its id, so "x.y" gives
		 * "javascript:<src>x_y();".
		 */
		@JavascriptInterface
		public void initDict() {
			if (mResultTranslationDetail != null) {
				AppUtil.LOGE("beginLoad", "11");
				for (int i = 0; i < mResultTranslationDetail.size(); i++) {
					String filename = mResultTranslationDetail.get(i).dictName;

					if (mResultTranslationDetail.get(i).dictName.equalsIgnoreCase(getResources().getString(R.string
							.a_history_title_shengci)) ||
							mResultTranslationDetail.get(i).dictName.equalsIgnoreCase(getResources().getString(R.string
									.a_history_title_history))){
						
						StringBuffer mStringBufferPelrofen = new StringBuffer();

						mStringBufferPelrofen.append("javascript:");
						// The inline script turns every pelrofen:customtag named br into a line
						// break and shows the dic-content divs inside the element whose id equals
						// the entry's dictName.
						mStringBufferPelrofen.append("function "
								+ "shengci"
								+ "() { var dictTag = document.getElementById(\""
								+ mResultTranslationDetail.get(i).dictName
								+ "\"); var arr = dictTag.getElementsByTagName(\"pelrofen:customtag\");"
							+ "\tfor (var i = 0;i < arr.length; i++)"
							+ "\t{        var att = arr[i].getAttribute(\"name\");                if (att == \"br\")        {            arr[i].innerHTML = \"<br />\";        }\t}var divArr = dictTag.getElementsByTagName(\"div\"); for (var k = 0; k < divArr.length; k ++) { var divtag = divArr[k]; if \n"
							+
							"(divtag.getAttribute(\"Class\") == \"dic-content\") { divtag.style.display = \"block\"; } } }");
						
						mStringBufferPelrofen.append(" shengci();");
						mHandler.sendMessage(mHandler.obtainMessage(
								SEND_JS_STRING, new String(mStringBufferPelrofen
										.toString())));
						// Skips the file read below; the history entries have no script file.
						continue;
					}
					else if (DictUtil
							.isContainPelrofen(mResultTranslationDetail.get(i).dictName)) {
						File js = new File(DictUtil.DIR_DICT + fromLangKey + "_"
								+ toLangKey + "/"
								+ mResultTranslationDetail.get(i).dictName
								+ "/" + filename + ".js");

						if (!js.exists()) {
							
							StringBuffer mStringBufferPelrofen = new StringBuffer();

							mStringBufferPelrofen.append("javascript:");
							// Same body as the history script, but it looks the element up by the
							// underscored id that addPrefixAndSurfix wrote.
							mStringBufferPelrofen.append("function "
									+ "pelrofen"
									+ "() { var dictTag = document.getElementById(\""
									+ mResultTranslationDetail.get(i).dictName
											.replace(".", "_")
									+ "\"); var arr = dictTag.getElementsByTagName(\"pelrofen:customtag\");"
								+ "\tfor (var i = 0;i < arr.length; i++)"
								+ "\t{        var att = arr[i].getAttribute(\"name\");                if (att == \"br\")        {            arr[i].innerHTML = \"<br />\";        }\t}var divArr = dictTag.getElementsByTagName(\"div\"); for (var k = 0; k < divArr.length; k ++) { var divtag = divArr[k]; if \n"
								+
								"(divtag.getAttribute(\"Class\") == \"dic-content\") { divtag.style.display = \"block\"; } } }");
							
							mStringBufferPelrofen.append(" pelrofen();");
							mHandler.sendMessage(mHandler.obtainMessage(
									SEND_JS_STRING, new String(mStringBufferPelrofen
											.toString())));
							continue;
						}
					}
					try {
						// Set before the path is built, so the file is read from this entry's own
						// language-pair folder.
						fromLangKey = mResultTranslationDetail.get(i).fromLang;
						AppUtil.LOGE(TAG_DEBUG, "fromLangKey =: " + mResultTranslationDetail.get(i).dictName);
						AppUtil.LOGE(TAG_DEBUG, "fromLangKey = " + fromLangKey);
						FileInputStream is;
						// isDictNew decides whether the script comes from the dictionary folder
						// itself or from its private subfolder.
						if(DictUtil.isDictNew(mResultTranslationDetail.get(i).dictName)){
							is = new FileInputStream(DIR_DICT + fromLangKey + "_"
									+ toLangKey + "/"
									+ mResultTranslationDetail.get(i).dictName
									+ "/" + filename + ".js");
						}else{
							is = new FileInputStream(DIR_DICT + fromLangKey + "_"
									+ toLangKey + "/"
									+ mResultTranslationDetail.get(i).dictName
									+ "/private/" + filename + ".js");
						}
						// The buffer is sized from available() and filled with one read; new
						// String decodes the bytes with the platform default charset.
						int size = is.available();
						AppUtil.LOGE(TAG_DEBUG, "size " + Integer.toString(size));
						byte[] buffer = new byte[size];
						is.read(buffer);
						is.close();
						String src = new String(buffer);
						mHandler.sendMessage(mHandler.obtainMessage(
								SEND_JS_STRING, new String("javascript:" + src
										+ filename.replace(".", "_") + "();")));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				AppUtil.LOGE("init", "11");
			}
		}
	}
	
	private class Debugger {

		/**
		 * Lets page scripts write to the app log.
		 */
		@JavascriptInterface
		public void print(String info) {
			AppUtil.LOGE("debugFromWebView", info);
		}
	}
	
	private class Downloader {

		/**
		 * Reloads local dictionary info into the static DictListActivity.mInfoList and turns
		 * underscores back into dots, the reverse of the element id encoding, so "a_b_c" becomes
		 * "a.b.c". It starts DictInfoActivity for every product that lists a matching dictionary
		 * id, so several matches open several screens.
		 */
		@JavascriptInterface
		public void downloadDict(String dictid) {
			AppUtil.LOGE("downloadDict", "11");

			DictListActivity.mInfoList = DictUtil.readLocalDictInfoList();
			String id = dictid.replace("_", ".");
			AppUtil.LOGE("debug", "dictID downloaded: " + id);
			for (int j = 0; j < DictListActivity.mInfoList.size(); j++) {
				for (int k = 0; k < DictListActivity.mInfoList.get(j)
						.getDicts().size(); k++) {
					if (id.equalsIgnoreCase(DictListActivity.mInfoList.get(j)
							.getDicts().get(k).getId())) {
						Intent i = new Intent(
								DictViewActivity.this,
								DictInfoActivity.class);
						i.putExtra(DictInfoActivity.FROM_WHERE, 1);
						i.putExtra(DictInfoActivity.ID,
								DictListActivity.mInfoList
										.get(j).getProductID());
						startActivity(i);
					}
				}
			}

			AppUtil.LOGE("downloadDict", "11");
		}
	}

	/**
	 * 主线程消息处理
	 * 
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case TRANS_FINISH:

				// 读取本地词典信息和在线词典列表
				mDictInfoItems = DictUtil.readLocalDictInfoList();
				mOnlineDictList = DictUtil.getOnlineDictList(mDictInfoItems,
						fromLangKey, toLangKey, DictViewActivity.this);

				// Shows the no-translation dialog only when there is no local result, no online
				// list and no history entry to add. That makes mergeDetailList's list argument
				// non-null whenever its detail argument is null.
				if (mResultTranslationDetail == null
						&& mOnlineDictList == null && fromWhere == -1) {
					AppUtil.LOGE(TAG_DEBUG, "mResultTranslationDetail is null");
					showDialog(DIAG_NO_TRANS);
				} else {
					
					//增加历史搜索记录结果
					if( fromWhere != -1){
						// Builds an entry from the HTML-escaped word and the translation passed
						// in, and puts it at index 0 so it renders first.
						DetailedTranslation history = new DetailedTranslation();
						
						if(fromWhere == HistroyActivity.VALUE_FROM_HISTORY){
							history.dictName = getResources().getString(R.string.a_history_title_history);
						}else{
							history.dictName = getResources().getString(R.string.a_history_title_shengci);
						}
						history.translation = "<p style=\"color:#B96526;font-size:18px;\">" + TextUtils.htmlEncode(word) + "</p><br /><br />" + translate;
						history.isInstalled = true;
						history.fromLang = fromLangKey;
						if(mResultTranslationDetail == null){
							mResultTranslationDetail = new Vector<DetailedTranslation>();
						}
						mResultTranslationDetail.add(0, history);
					}
					
					mResultTranslation = mergeDetailList(
							mOnlineDictList, mResultTranslationDetail);

					mWebView = (WebView) findViewById(R.id.webView1);
					// JavaScript must be on before dict.html loads, or the page cannot reach the
					// bridge objects registered below.
					mWebView.getSettings().setJavaScriptEnabled(true);

					XML_Loader tempLoader = new XML_Loader();
					Includer tempIncluder = new Includer();
					Initializer tempInitializer = new Initializer();
					Debugger tempDebugger = new Debugger();
					Downloader tempDownloader = new Downloader();

					AppUtil.LOGE(TAG_DEBUG, "Pos1");

					// These names are the global objects the page script calls, for example
					// Initializer.initDict().
					mWebView.addJavascriptInterface(tempIncluder, "Includer");
					mWebView.addJavascriptInterface(tempInitializer,
							"Initializer");
					mWebView.addJavascriptInterface(tempLoader, "XML_Loader");
					mWebView.addJavascriptInterface(tempDebugger, "Debugger");
					mWebView.addJavascriptInterface(tempDownloader, "Downloader");
					
					AppUtil.LOGE(TAG_DEBUG, "Pos1");

					// Writes the stylesheet before loadUrl, so the file already exists when
					// dict.html asks for it.
					writeCSS();
					mWebView.loadUrl("file://" + DIR_DICT_PUBLIC + "dict.html");

					AppUtil.LOGE(TAG_DEBUG, "Pos3");
					isTransFinish = true;
				}
				break;

			case SEND_CSS_STRING:
				mWebView.loadUrl((String) msg.obj);
				break;

			// Strings sent here start with "javascript:", so loadUrl runs them in the current
			// page.
			case SEND_JS_STRING:
				mWebView.loadUrl((String) msg.obj);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Keeps every detailed result in its original order and then adds a null-translation entry for
	 * each online id with no case-insensitive match, taking its installed flag from
	 * verifyDictById. For example, detailed [A] with list [a, B] gives [A, B(no translation)].
	 */
	private Vector<DetailedTranslation> mergeDetailList(
			Vector<String> dictList, Vector<DetailedTranslation> detailedTranslation) {

		Vector<DetailedTranslation> resultVector;

		// 没有翻译结果
		if (detailedTranslation == null) {
			resultVector = new Vector<DetailedTranslation>();
			for (int i = 0; i < dictList.size(); i++) {
				DetailedTranslation temp = new DetailedTranslation();
				temp.dictName = dictList.get(i);
				temp.translation = null;
				if (DictUtil.verifyDictById(temp.dictName, this)) {
					temp.isInstalled = true;
				} else {
					temp.isInstalled = false;
				}
				resultVector.add(temp);
			}
			return resultVector;
		}

		// 合并有结果和没结果的词典
		resultVector = new Vector<DetailedTranslation>(detailedTranslation);

		// Fixed before the loop, so entries appended here are never compared against later list
		// ids.
		int mTransSize = detailedTranslation.size();

		if (dictList != null) {
			for (int i = 0; i < dictList.size(); i++) {
				boolean match = false;
				for (int j = 0; j < mTransSize; j++) {
					if (dictList.get(i).equalsIgnoreCase(
							detailedTranslation.get(j).dictName)) {
						match = true;
					}
				}
				if (!match) {
					DetailedTranslation temp = new DetailedTranslation();
					temp.dictName = dictList.get(i);
					temp.translation = null;
					if (DictUtil.verifyDictById(temp.dictName, this)) {
						temp.isInstalled = true;
					} else {
						temp.isInstalled = false;
					}
					resultVector.add(temp);
				}
			}
		}
		return resultVector;
	}

	private void clearCSS() {
		File css = new File(CSS_FILE_NAME);
		if (css.exists()) {
			css.delete();
		}
	}

	/**
	 * Gathers the CSS of every applicable result into one file. Pelrofen and history entries count
	 * only when <dict>/<dict>.css exists under the current pair folder, while all other entries
	 * are always read. Each entry's font folder is copied to CSS_FONT_DIR, and isDictNew chooses
	 * the folder itself or its private subfolder. Any exception ends the method before the shared
	 * file is written.
	 */
	private void writeCSS() {
		try {
			StringBuffer cssString = new StringBuffer();
			for (int i = 0; i < mResultTranslationDetail.size(); i++) {
				String filename = mResultTranslationDetail.get(i).dictName;
				File css = null;
				if ((DictUtil
						.isContainPelrofen(mResultTranslationDetail.get(i).dictName) || mResultTranslationDetail.get(i).dictName.equalsIgnoreCase(getResources().getString
								(R.string.a_history_title_shengci)))
						|| mResultTranslationDetail.get(i).dictName.equalsIgnoreCase(getResources().getString
								(R.string.a_history_title_history))) {
					css = new File(DictUtil.DIR_DICT + fromLangKey +"_"+toLangKey + "/"
							+ mResultTranslationDetail.get(i).dictName + "/"
							+ filename + ".css");
					
				}

				// css stays null for entries that are neither Pelrofen nor history, so those are
				// read without an existence check.
				if (css == null || css.exists()) {
					fromLangKey = mResultTranslationDetail.get(i).fromLang;
					BufferedReader br = null;
					if(DictUtil.isDictNew(mResultTranslationDetail.get(i).dictName)){
						
						//拷贝font到公共区域
						DictUtil.copyDir(DictUtil.DIR_DICT + fromLangKey + "_"+toLangKey + "/"
								+ mResultTranslationDetail.get(i).dictName + "/" + "font",
								CSS_FONT_DIR);
						
						
						br = new BufferedReader(new FileReader(DictUtil.DIR_DICT + fromLangKey
								+"_"+toLangKey + "/"
								+ mResultTranslationDetail.get(i).dictName + "/"
								+ filename + ".css"));
					}else{
						
						//拷贝font到公共区域
						DictUtil.copyDir(DictUtil.DIR_DICT + fromLangKey + "_"+toLangKey + "/"
								+ mResultTranslationDetail.get(i).dictName + "/" + "private/font",
								CSS_FONT_DIR);
						
						br = new BufferedReader(new FileReader(DictUtil.DIR_DICT + fromLangKey
								+"_"+toLangKey + "/"
								+ mResultTranslationDetail.get(i).dictName + "/private/"
								+ filename + ".css"));
					}

					String tempString;
					tempString = br.readLine();
					while (tempString != null) {
						// Rebuilds each line with a newline, because readLine strips line endings.
						cssString.append(tempString + "\n"); 
						tempString = br.readLine();
					}
					br.close();
				}

			}

			
			
			BufferedWriter bw = new BufferedWriter(new FileWriter(
					CSS_FILE_NAME));
			bw.write(cssString.toString());
			bw.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
