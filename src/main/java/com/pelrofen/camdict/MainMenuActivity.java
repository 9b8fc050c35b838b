/*
 * Drives the main translation screen: the user types text, chooses source and target languages
 * through LanguageSetting, and TranslateTask writes the result into the output view, which can
 * then be spoken, shared, saved to the history content provider or looked up in more detail.
 * onCreate builds the views in initUi, then starts background work: one thread compares a remote
 * web-data version with the local one and, when it is newer, downloads and unzips a data archive;
 * another opens two local dictionary indexes. For Chinese text, the pinyin toggles swap the input
 * editor or the result scroll view for a WebView table built by getPinYin and setWebViewText. The
 * isPinYinShow flags, the toggle states and the attached views must stay in step across the text
 * watchers, the language-change listener and MainHandler. onResume assigns the language label
 * views that those watchers and the listener write to.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.bcr.BCREngine;
import com.android.bcr.pinyinInterface;
import com.google.gson.GsonBuilder;
import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.log.CustomExceptionHandler;
import com.pelrofen.log.UserBehaviorLogger;
import com.pelrofen.menu.MenuItem;
import com.pelrofen.menu.PopupListMenu;
import com.pelrofen.menu.PopupMenuItems;
import com.pelrofen.util.AppUtil;
import com.pelrofen.util.BingAPI;
import com.pelrofen.util.ScrollLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainMenuActivity extends Activity implements View.OnClickListener{
	
	private static  String TAG = "MainMenuActivity";
	/** check for dict update **/
	private static String LAST_NODIFY = "last_nodify";
	/**
	 * Day threshold; checkDictUpdate acts only when strictly more days than this have passed.
	 */
	private static int LAST_NODIFY_DAYS = 7;
	/**
	 * Preference key that caches the installed web-data version, so the local XML file only has to
	 * be parsed when the key is missing.
	 */
	private static final String WEBDATA_VERSION = "dict_web_data_version";
	private static final String ENCODE_UTF_8 = "utf-8";
	/**
	 * Web-data folder that is deleted as a whole before a newly downloaded archive is unpacked
	 * into PATH_PUBLIC.
	 */
	private static String PATH_WEBDATA = DictUtil.DIR_DICT + "/public/data/";
	/**
	 * Local copy of the version descriptor, rewritten by saveWebVerToLocal after each successful
	 * unzip and read back by readWebVersionFromLocal.
	 */
	private static String LOCAL_WEBDATA_VERSION = DictUtil.DIR_DICT + "/public/config/IS_Andr_WebData_Version.xml";
	private static String WEBDATA_VERSION_URL = "http://resource.vendor.example/appdata/CamDictionary/Andr/v2/config/IS_Andr_WebData_Version.xml";
	/**
	 * Folder where the downloaded archive is written before it is unzipped; the archive is
	 * overwritten on each download.
	 */
	private static String PATH_TEMP = DictUtil.DIR_DICT + "/temp/";
	private static String PATH_PUBLIC = DictUtil.DIR_DICT + "/public/";
	
	/**
	 * Set to true by the background thread in openDefaultDictIndex, and only when both default
	 * dictionary directories were found and opened.
	 */
	public static boolean isFreeDictIndexOpen = false;
	
	/** MARGIN_WIDTH means leftmargin+rightmargin between sperate hanzi*/ 
	private static final int MARGIN_WIDTH = 25;
	/** CHAR_WIDTH is pinyin width**/
	private static final int CHARS_WIDTH = 12;
	/**
	 * The three width constants are in the same units as the width passed to setWebViewText (a
	 * view width in pixels) and decide when a pinyin row wraps.
	 */
	private static final int SPERATE_WIDTH= 12;
	
	/**
	 * Request code for the gallery picker; onActivityResult matches it before forwarding the
	 * chosen image.
	 */
	private static final int GET_PIC_INTENT = 0;
	/**
	 * Message codes for MainHandler, posted by the language-change listener to take down a pinyin
	 * WebView that is no longer valid.
	 */
	private static final int CHANGE_PINYIN_UPS = 100;
	private static final int CHANGE_PINYIN_DOWN = 101;
	/**
	 * Ids passed to showDialog and built lazily in onCreateDialog.
	 */
	protected static final int DIAG_FILE_NOT_FOUND = 102;
	private static final int DIAG_ACTIVATE = 103;
	private static final int DIAG_ACTIVATE_SOUND = 104;
	private static final int DIAG_DOWNLOAD_DICT = 105;
	
	/**
	 * Ids of the popup menu entries, dispatched in onMenuItemClick; onResume removes
	 * MENU_DICTiONARY in the full version.
	 */
	private static final int MENU_DICTiONARY = 11;
	private static final int MENU_HISTORY = 12;
	private static final int MENU_PICK_IMAGE = 13;
	private static final int MENU_SETTING = 14;
	private static final int MENU_HELP = 15;
	
    private static final String DATABASE_TABLE = "camdict";
    private static final String AUTHORITY = "com.pelrofen.camdict.DcitHistroyProvider";
    /**
     * Content URI of the history provider, queried and written by the add button in onClick.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"+DATABASE_TABLE);
    
    public RelativeLayout mUpsLayout;
    private RelativeLayout mDownLayout;
    private LinearLayout mTranslateBar;
    private LinearLayout mDefaultResultView;
    private LinearLayout mEditLayout;
    private ScrollLayout mScrollLayout;
    ScrollView mScrollView;
    private WebView mWebView;
    private WebView mWebView_down;
    
    private Button btnChooseFromLang;
    private Button btnChooseToLang;
    private ImageButton btnSwapLang;
    private ImageButton btnAdd;
    private ImageButton btnShare;
    private ImageButton btnMore;
    private ImageButton btnCamera;
    private ImageButton btnTans;
    private ImageButton btnSpeech;
    private ImageButton btnSpeechTo;
    private ImageButton btnDictionary;
    private ImageButton btnSetting;
    private ImageButton btnMenu;
    
    private ToggleButton btnPinYinUps;
    private ToggleButton btnPinYinDown;

    TranslateTask mTranslateTask;
	private EditText mTextInput;
	String mTextTyped;
	private TextView mTextOutput;
	
	private TextView transType;
	private TextView resultType;

	/**
	 * The two show flags record whether each pinyin toggle is visible, so that the slide
	 * animations run only on a real show or hide transition and not on every text change.
	 */
	private boolean isPinYinShowUps;
	private boolean isPinYinShowDown;
	/**
	 * Slides the view from its own position to one full height above it; played when hiding a
	 * pinyin toggle.
	 */
	private TranslateAnimation pinyinupwardFrame;
	private TranslateAnimation pinyindownwardFrame;
	private ImageView mSpeechAnimViewUp,mSpeechAnimViewDown,mSpeechBgAbove,mSpeechBgDown;
	private PinYinLayout layoutPinyin;
	private boolean preActive = false;
	
	/**
	 * Created in initUi; it handles the CHANGE_PINYIN messages on the main thread after the
	 * current callback returns.
	 */
	private MainHandler mHandler; 
	
	// Popup list menu
    PopupListMenu popMenu;
	
	/**
	 * Works out whole days since the stored timestamp by integer division: for a time stored 8
	 * days ago, 691200000 ms / 3600000 = 192 hours, / 24 = 8, which is greater than 7. A missing
	 * key defaults to 0, so the elapsed span is counted from the epoch and always passes the
	 * check.
	 */
	private void checkDictUpdate(){
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(this);
		long last_nodify_time = sf.getLong(LAST_NODIFY, 0);
		int days = (int) (((System.currentTimeMillis() - last_nodify_time) / (1000 * 3600) / 24));
		if (days > LAST_NODIFY_DAYS){
			 GsonBuilder builder = new GsonBuilder();
			 builder.excludeFieldsWithoutExposeAnnotation();
			 builder.create();
		}
	}
  
	public void onBackPressed(){	    
	    super.onBackPressed();
	}
	
	/**
	 * Volume keys change the music stream with the system volume UI showing, and the menu key
	 * opens the popup menu anchored to btnMenu. Only other keys reach the default handling;
	 * popMenu must already exist, which onCreate ensures.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
    	boolean handle = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
				CamDictApplication.mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				CamDictApplication.mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				break;
			case KeyEvent.KEYCODE_MENU:
				popMenu.showMenuByMenuKey(btnMenu);
				break;
			default:
				handle = super.onKeyDown(keyCode, event);
				break;
		}
		return handle;
	}
    
	/**
	 * Volume key releases are consumed here to match onKeyDown, which already changed the volume
	 * on the press, so they never reach the default handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		boolean handle = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				break;
			default:
				handle = super.onKeyUp(keyCode, event);
				break;
		}
		return handle;
	}
	
	/**
	 * Order matters: initUi creates mTranslateTask and the views that the popup menu, key handling
	 * and onResume use. The background jobs start only after the UI exists, and initLoadWebThread
	 * has to run before loadWebData, which only starts a thread that is already built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

        // The recognition engine is created once per application and reused; onDestroy frees it,
        // so a later onCreate creates it again.
        if (BCREngine.getInstance() == null)
        {
        	((CamDictApplication)getApplication()).initBCREngine();
        }
		AppUtil.LOGE(TAG, "For test create");
		// Uncaught exceptions on any thread from now on go to the custom handler, which is given a
		// report address, a subject containing the app version, and this activity.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("report_error@vendor.example", "AD CamDictionary "+getString(R.string.app_version)+" error Report", this));
		UserBehaviorLogger.print(UserBehaviorLogger.STATUS_LAUNCN_MAIN);
		
		initUi();
		
		//popmenu
		PopupMenuItems popMenuItems = new PopupMenuItems(this);
        popMenuItems.addMenuItem(new MenuItem(MENU_DICTiONARY, getString(R.string.a_dictlist_titleBar_title)));
	    popMenuItems.addMenuItem(new MenuItem(MENU_HISTORY, getString(R.string.a_history_title_history)));
	    popMenuItems.addMenuItem(new MenuItem(MENU_PICK_IMAGE, getString(R.string.a_menu_select_photo)));
        popMenuItems.addMenuItem(new MenuItem(MENU_SETTING, getString(R.string.menu_setting)));
        popMenuItems.addMenuItem(new MenuItem(MENU_HELP, getString(R.string.menu_help)));
        
        popMenu = new PopupListMenu(this, popMenuItems, true);
        popMenu.setLocation(PopupListMenu.LOCATION_LEFT_TOP);
        popMenu.setMenuItemClickListener(new PopupListMenu.MenuItemClickListener(){
        	@Override
        	public void OnMenuItemClick(int id)
            {
        		onMenuItemClick(id);
        	}
        });
		checkDictUpdate();
		BingAPI.enableThread(true);
	    BingAPI.initBingToken();
	    initLoadWebThread();
	    loadWebData();
	    openDefaultDictIndex();
	}
	
	/**
	 * Maps popup menu ids to screens. Only the gallery pick expects a result, which comes back
	 * through onActivityResult under GET_PIC_INTENT; unknown ids do nothing.
	 */
	private void onMenuItemClick(int id)
    {
    	switch(id)
        {
        case MENU_DICTiONARY:
			Intent iDicIntent = new Intent(MainMenuActivity.this,DictListActivity.class);
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_DICTIONARY);
			startActivity(iDicIntent);
			break;
		case MENU_HISTORY:
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_HISTORY);			
			Intent intent = new Intent(MainMenuActivity.this, HistroyActivity.class);
			startActivity(intent);
			break;
		case MENU_PICK_IMAGE:
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			pickIntent.setType("image/*");
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_GALLERY);
			
			startActivityForResult(pickIntent, GET_PIC_INTENT);
			break;
		case MENU_SETTING:
			Intent settingIntent = new Intent(MainMenuActivity.this, SettingActivity.class);
			startActivity(settingIntent);
			break;
		case MENU_HELP:
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_MENU_HELP);
			Intent helpIntent=new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
			break;
        }
    }
	
	/**
	 * Single worker thread that updates the downloadable web data; it is built once and started
	 * from loadWebData.
	 */
	private Thread mLoadWebDataThread;
	private void initLoadWebThread(){
		if (mLoadWebDataThread == null){
			mLoadWebDataThread = new Thread(new Runnable() {
				
				// The fields below are shared by the thread's helper methods: parserWebVersion
				// fills onlineWebDataVersion and updateUrl, and saveWebVerToLocal later persists
				// both.
				private int onlineWebDataVersion = -1;
				HttpURLConnection urlCon  = null;
				private String updateUrl = null;
				
				// Runs on the worker thread, so the network and file work never block the UI. The
				// archive is written to the temp folder, the old data folder is deleted, and each
				// zip entry is then extracted under PATH_PUBLIC. The new version is recorded only
				// after every entry has been written; an IOException part-way skips that step, so
				// the local version stays lower and the next launch downloads again.
				@Override
				public void run() {
					// Returns null unless the remote version is newer than the local one, and in
					// that case nothing is downloaded.
					String url = readWebDataFromNet();
					if (url != null){
						try {
				            URL dataUrl = new URL(url);
				            URLConnection conexion = dataUrl.openConnection();
				            conexion.connect();
				            conexion.getContentLength();
				            InputStream is = new BufferedInputStream(dataUrl.openStream());
				            File file = new File(PATH_TEMP + "IS_Andr_WebData.zip");
				            file.getParentFile().mkdirs();
				            OutputStream os = new FileOutputStream(file,false);
				            byte data[] = new byte[1024];
				            int count;
				            while ((count = is.read(data)) != -1) {
				                os.write(data, 0, count);
				            }
				            AppUtil.LOGD("", "down");
				            os.flush();
				            os.close();
				            is.close();
							ZipFile zipFile = new ZipFile(file);
				            File old_Dir = new File(PATH_WEBDATA);
				             if (old_Dir.exists()){
				                	DictUtil.deleteFile(old_Dir);
				                }
							File dir = new File(PATH_PUBLIC);
							Enumeration<?> entries = zipFile.entries();
							while (entries.hasMoreElements()){
								ZipEntry entry = (ZipEntry) entries.nextElement();
				
								InputStream in = zipFile.getInputStream(entry);
				
								File desFile = new File(dir.getAbsolutePath() + File.separator + entry.getName());
								String dirPath = dir.getCanonicalPath();
								String desPath = desFile.getCanonicalPath();
								// An entry whose canonical path is neither the public folder
								// itself nor inside it (for example a name starting with "../") is
								// closed and skipped rather than written.
								if (!desPath.equals(dirPath) && !desPath.startsWith(dirPath + File.separator)) {
									in.close();
									continue;
								}
				
								// Directory entries only create folders; files get their parent
								// folders created below, since entries can arrive before their
								// directory entries or without them.
								if(entry.isDirectory()){
									if(!desFile.exists()){
										desFile.mkdirs();
									}
				
									in.close();
									continue;
								}

								File fileParentDir = desFile.getParentFile();
								if (!fileParentDir.exists()) {
									fileParentDir.mkdirs();
								}
								desFile.createNewFile();
								OutputStream out = new FileOutputStream(desFile);
								// 1 MB copy buffer; it is allocated anew for every file entry.
								byte buffer[] = new byte[1024 * 1024];
								int realLength;
								while ((realLength = in.read(buffer)) > 0) {
									out.write(buffer, 0, realLength);
								}
								in.close();
								out.close();
							}
							zipFile.close();
							saveWebVerToLocal();
				            AppUtil.LOGD("webdata", "unzip_finished");
				        } catch (MalformedURLException e) {
				            e.printStackTrace();
				        } catch (IOException e) {
				            e.printStackTrace();
				        }
					}
				}
				
				// Runs only after a parse that produced a version of at least 0 and a URL. The
				// version goes to preferences first, then the descriptor file is recreated in the
				// same shape that readWebVersionFromLocal parses, with the version as the first
				// attribute and the URL as the text.
				private void saveWebVerToLocal(){
					if (onlineWebDataVersion >= 0 && updateUrl != null){
						File file = new File(LOCAL_WEBDATA_VERSION);
						if (file.exists()){
							file.delete();
						}
						try {
							PreferenceManager.getDefaultSharedPreferences(MainMenuActivity.this).edit().putInt(WEBDATA_VERSION, onlineWebDataVersion).commit();
							FileOutputStream fos = new FileOutputStream(file);
							String temp = new String("<IS_WebData_Version ver=\"" + onlineWebDataVersion +"\">" +updateUrl +"</IS_WebData_Version>");
							fos.write("   ".getBytes(ENCODE_UTF_8));
							fos.write(temp.getBytes(ENCODE_UTF_8));
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}	
					}
				}
				
				// Fetches the remote version descriptor with a 5 s connect and 10 s read timeout.
				// It returns the update URL only for an HTTP 200 response whose content is newer
				// than the local data; any other status or any exception gives null.
				private String readWebDataFromNet()
			    {
			    	try {
			            URL url = new URL(WEBDATA_VERSION_URL);
			            urlCon = (HttpURLConnection)url.openConnection();
			            urlCon.setConnectTimeout(5000);
			            urlCon.setReadTimeout(10000);
			            AppUtil.LOGD("", "getting webview");
			            if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK){
			            	updateUrl = parserWebVersion(urlCon.getInputStream());
			            	if (updateUrl != null){
			            		AppUtil.LOGD("", "get web version success:" + updateUrl);
			            		return updateUrl;
			            	}
			            	else{
			            		AppUtil.LOGD("", "no need to update web");
			            	}
			            }
			        } catch (MalformedURLException e) {
			            e.printStackTrace();
			        } catch (IOException e) {
			            e.printStackTrace();
			        }
			    	return null;
			    }
				// Takes the first attribute of each start tag as the version and the tag's text as
				// the URL; nextText moves the parser to the matching end tag, so the loop goes on
				// from there. The result is compared with the local version: remote 5 against
				// local 3 returns the URL, while equal versions return null. If parsing fails,
				// xmlVersion stays "-1", and -1 is never below the local value, which is at least
				// -1, so nothing is downloaded.
				private String parserWebVersion(InputStream inputStream){
					 XmlPullParser parser = Xml.newPullParser();
					 String xmlVersion = "-1";
			         try {
			             parser.setInput(inputStream, ENCODE_UTF_8);
			             int eventType = parser.getEventType();
			             while (eventType != XmlPullParser.END_DOCUMENT) {
			                 switch (eventType){
			                 case XmlPullParser.START_TAG:
			                	 xmlVersion = parser.getAttributeValue(0);
			                	 onlineWebDataVersion = Integer.valueOf(xmlVersion);
			                	 AppUtil.LOGD(TAG, "onlineWebDataVersion: " + Integer.toString(onlineWebDataVersion));
			                	 updateUrl = parser.nextText();
			                	 break;
			                 case XmlPullParser.END_TAG:
			                	 break;
			                 }
			                 eventType = parser.next();
			             }
			         }
			         catch (Exception e){
			        	 e.printStackTrace();
			         }
					// Preferences are checked first; only when they hold no version is the
					// descriptor file read, and any version found there is cached back into
					// preferences.
					int localWebDataVersion = PreferenceManager.getDefaultSharedPreferences(MainMenuActivity.this).getInt(WEBDATA_VERSION, -1);
					if (-1 == localWebDataVersion){
						localWebDataVersion = readWebVersionFromLocal();
						if (localWebDataVersion != -1){
							PreferenceManager.getDefaultSharedPreferences(MainMenuActivity.this).edit().putInt(WEBDATA_VERSION, localWebDataVersion).commit();
						}
					}
					try{
						if (localWebDataVersion < Integer.valueOf(xmlVersion)){
							return updateUrl;
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}
					return null;
				}
				
				// Returns the first attribute of the first start tag in the local descriptor as an
				// int, or -1 when the file is missing or cannot be parsed. A non-numeric attribute
				// throws NumberFormatException, which none of the catch clauses here handle.
				private int readWebVersionFromLocal()
				 {
				 	int version_Local = -1;
				 	FileInputStream is = null;
				 	try {
						is = new FileInputStream(LOCAL_WEBDATA_VERSION);
						XmlPullParser parser = Xml.newPullParser();
						parser.setInput(is, ENCODE_UTF_8);
						int eventType = parser.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch (eventType){
								case XmlPullParser.START_TAG:
								version_Local = Integer.valueOf(parser.getAttributeValue(0));
								return version_Local;	
							}
							eventType = parser.next();
						}
				 	} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
								}
							}
						}
				 
				 	return version_Local;
				 }
			});
			
		}
	}
	
	
	/**
	 * Opens the English-to-Chinese and Chinese-to-English default indexes on a separate thread.
	 * Each index opens independently when its directory exists, but the shared flag is raised only
	 * when both were opened.
	 */
	private void openDefaultDictIndex(){
		new Thread(new Runnable() {
			boolean first = false,  second = false;
			@Override
			public void run() {
            	String path = DictUtil.DIR_DICT + "en_zh-CN/" + "com.pelrofen.camdict.en.zhCN.pelrofen.en.zhCN";
                File file = new File(path);
                if (file.exists() && file.isDirectory()){
                	com.pelrofen.localTranslate.TranslateInterface.openDict(path);
                	first = true;
                }
            	path = DictUtil.DIR_DICT + "zh-CN_en/" + "com.pelrofen.camdict.en.zhCN.pelrofen.zhCN.en";
                file = new File(path);
                if (file.exists() && file.isDirectory()){
                	com.pelrofen.localTranslate.TranslateInterface.openDict(path);
                	second = true;
                }
                if (first && second){
                	isFreeDictIndexOpen = true;
                }
			}
		}).start();
	}
	
	/**
	 * Deletes every entry inside the dictionary temp folder but keeps the folder itself; nothing
	 * happens if the folder is missing.
	 */
	private void deleteTempFiles(){
		File file = new File(DictUtil.DIR_DICT + "temp/");
		if (file.exists() && file.isDirectory()){
			File[] files = file.listFiles();
			for (int i = 0 ; i < files.length; i++){
				DictUtil.deleteFile(files[i]);
			}
		}
	}
	
	/**
	 * Rewrites a dictionary's private index file with a 16-byte MD5 digest in front of its
	 * original bytes. The digest covers the device id, the dictionary id and a fixed suffix,
	 * encoded as ASCII. The whole file is read in one call, sized by available(); any failure is
	 * only printed, and a failure after the delete leaves the file missing or partly written.
	 */
	private void writeMD5(String filename, String dictID)
	{
		try {
			File file = new File(DictUtil.DIR_DICT + filename+"/"+dictID+"/private/index");
			if (file.exists()){
				AppUtil.LOGD("", "pos1");
				FileInputStream fis = new FileInputStream(file);
				int size = fis.available();
				byte[] buffer = new byte[size];
				fis.read(buffer);
				fis.close();
				AppUtil.LOGD("", "pos2");
				if (file.exists()){
					file.delete();
				}
				FileOutputStream fos = new FileOutputStream( file, false);
				MessageDigest mDigest = MessageDigest.getInstance("MD5");
				byte[] prifix =  mDigest.digest((DictUtil.getDeviceId(this)+dictID+"CamDict_AD_1").getBytes("ASCII"));
				if (prifix != null)
					AppUtil.LOGD("pr", Integer.toString(prifix.length));
				fos.write(prifix);
				fos.write(buffer);
				fos.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Forwards an image picked from the gallery to TranslateActivity as its data URI; cancelled
	 * picks and other request codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case GET_PIC_INTENT:		
				Intent intent = new Intent(this, TranslateActivity.class);
				intent.setData(data.getData());
				startActivity(intent);
				
				break;			
			}
		}
	}
    
	Bitmap mHelpBitmap=null;
    /**
     * Decodes the help image once, as RGB_565 to halve its memory. If decoding runs out of memory
     * the error is caught and the overlay is still shown, only without an image. A tap on the
     * overlay reaches onClick, which records that help was seen.
     */
    private void showHelp(){
    	if (mHelpBitmap == null)
    	{
    		try
    		{
    			mHelpBitmap=AppUtil.readBitmapByDecodeStream(getResources(), R.drawable.help_main, Bitmap.Config.RGB_565);
    		}
    		catch(OutOfMemoryError error)
    		{
    			error.printStackTrace();
    		}
    	}
    	ImageView imageViewHelp  = (ImageView) this.findViewById(R.id.imageViewHelp);
        imageViewHelp.setImageBitmap(mHelpBitmap);
		findViewById(R.id.help_linearLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.help_linearLayout).setOnClickListener(this);
	}
    
    /**
     * Hides the overlay and recycles its bitmap; the ImageView is also cleared so that it no
     * longer holds the recycled bitmap. showHelp decodes it again when needed.
     */
    private void dissmissHelp(){
		findViewById(R.id.help_linearLayout).setVisibility(View.GONE);
		AppUtil.recycleBitmap(mHelpBitmap);
		mHelpBitmap=null;

    	ImageView imageViewHelp  = (ImageView) this.findViewById(R.id.imageViewHelp);
        imageViewHelp.setImageBitmap(null);
	}
    
	/**
	 * Single click dispatcher for the buttons wired in initUi and for the help overlay. Actions
	 * that use the translation read mTextTyped, the input captured by the last beginTranslate, not
	 * the live input field, so sharing or saving pairs the result with the text that produced it.
	 */
	@Override
	public void onClick(View view) {
		int id=view.getId();
		if(id==R.id.help_linearLayout){
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isMainHelpShown", true).commit();
			dissmissHelp();
		}else if(id==R.id.dictionary){
			Intent iDicIntent = new Intent(MainMenuActivity.this,DictListActivity.class);
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_DICTIONARY);
			startActivity(iDicIntent);
		}else if(id==R.id.resultText){
			CharSequence text = mTextOutput.getText();
			Util.copyToClipboard(this, text);
		}else if(id==R.id.translate){
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_BTN_TRANLATE);	
			beginTranslate();
		}else if(id==R.id.share){
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_EXTEND_SHARE);			
			String result = mTextOutput.getText().toString();
			
			if (result == null || result.length() == 0){
				showToast(R.string.notranslateresult);
				return;
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND); 
		    intent.putExtra(Intent.EXTRA_TEXT, mTextTyped+": "+result);  
		    intent.setType("text/plain"); 
		    startActivity(Intent.createChooser(intent, getString(R.string.share_by)));
		}else if(id==R.id.camera){
			Intent camIntent = new Intent(MainMenuActivity.this,CaptureActivity.class);
			startActivity(camIntent);
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_CAPTURE);
		}else if(id==R.id.more){
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_EXTEND_DETAIL);

			// Detail view needs an installed dictionary for the language actually used (the
			// detected source when auto-detect is on) paired with the target; without one, the
			// download dialog is offered instead.
			if(DictUtil.isSomeDictInstalledByLang(this, mTranslateTask.getRealFrom(), LanguageSetting.getSecond())){
				String result = mTextOutput.getText().toString();
				
				if (mTextTyped == null || mTextTyped.length() == 0){
					showToast(R.string.noword);
					return;
				}
				
				Intent moreIntent = new Intent(MainMenuActivity.this,DictViewActivity.class);
				moreIntent.putExtra("word", mTextTyped);
				moreIntent.putExtra("translate", result);
				moreIntent.putExtra("translate_from", mTranslateTask.getRealFrom());
				moreIntent.putExtra("translate_to", mTranslateTask.getTo());
				startActivity(moreIntent);	
			}
			else{
				showDialog(DIAG_DOWNLOAD_DICT);
				return ;
			}
		}else if(id ==R.id.add){
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_EXTEND_ADD);
			String result = mTextOutput.getText().toString();

			if (mTextTyped == null || mTextTyped.length() == 0){
				showToast(R.string.noword);
				return;
			}
			if (result == null || result.length() == 0){
				showToast(R.string.notranslateresult);
				return;
			}
			
			// check whether the entry is already in the history table
			Cursor cursor = null;
			String[] PROJECTION = new String[]{
					"_id",
					"word",
					"translate",

			};
			String where = "word=? and translate =?";
			String[] whereArgs = new String[]{mTextTyped,result};
			cursor = getContentResolver().query(CONTENT_URI,PROJECTION, where, whereArgs, null);
			// already saved
			if (cursor != null && cursor.getCount() != 0){
				 Toast.makeText(this, R.string.add_fail, Toast.LENGTH_SHORT).show();
			}else{
				ContentValues values = new ContentValues();
				values.put("word",mTextTyped);
				values.put("translate",result);
				// The detected source language is stored rather than the selected one, so entries
				// made under auto-detect still record a concrete language.
				values.put("translate_from",mTranslateTask.getRealFrom());
				values.put("translate_to",LanguageSetting.getSecond());
				
				getContentResolver().insert(CONTENT_URI, values);
				Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
			}
			
			if (cursor != null){
				cursor.close();
			}
		}else if(id ==R.id.setting){
			// The setting button opens the market flow for buying the app; onResume hides this
			// button in the full version.
			com.pelrofen.payment.Util.ChooseMarket(this, getString(R.string.key_app_id), getString(R.string.app_name), 
					CamDictApplication.targetUrl,((CamDictApplication)getApplication()).mVerify);
		}else if (id == R.id.speech){
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_BTN_SPEECH_ABOVE);
			// An empty first language means auto-detect, in which case the language that
			// TranslateTask reported for the last translation is used for speech.
			String langFrom = LanguageSetting.getFirst();
			if(TextUtils.isEmpty(LanguageSetting.getFirst())){
				langFrom = mTranslateTask.getRealFrom();
			}
			TextToSpeechInterface.TestToSpeech(mTextInput.getText().toString(), langFrom, 
					LanguageSetting.getSecond(), this, btnSpeech, btnSpeechTo, true, 
					mSpeechAnimViewUp, mSpeechBgAbove, false);
		}else if (id == R.id.speechto){
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_BTN_SPEECH_BELOW);
			TextToSpeechInterface.TestToSpeech(mTextOutput.getText().toString(), LanguageSetting.getSecond(), 
					mTranslateTask.getRealFrom(), this, btnSpeechTo, btnSpeech, false,
					mSpeechAnimViewDown, mSpeechBgDown, false);
		}else if (id == R.id.btn_menu){
			popMenu.showMenu(btnMenu);
		}
	}
	
	
	/**
	 * Returns one pinyin string per character of text, as the array has text.length() slots that
	 * the native call fills. Both raw resources are passed as file descriptors with start offsets
	 * and lengths, because they sit inside the APK and are not separate files. The native return
	 * code is only logged, and the descriptors are closed afterwards.
	 */
	private String[] getPinYin(String text){
		String[] pinyins = new String[text.length()];
		AssetFileDescriptor afd_pinyin = this.getResources().openRawResourceFd(R.raw.classifier_chspinyin);
		AssetFileDescriptor afd_seg = this.getResources().openRawResourceFd(R.raw.wordsegdict_chn);
		AppUtil.LOGD("222","11");
		FileDescriptor fd_pinyin = afd_pinyin.getFileDescriptor();
		FileDescriptor fd_seg = afd_seg.getFileDescriptor();
	    long size_pinyin = afd_pinyin.getLength();
	    long start_offset_pinyin = afd_pinyin.getStartOffset();
	    long size_seg = afd_seg.getLength();
	    long start_offset_seg = afd_seg.getStartOffset();
	    AppUtil.LOGD("text",text);
		AppUtil.LOGD("PinyinReturn",Integer.toString(pinyinInterface.getPinYin(text, text.length(), 10, pinyins, fd_pinyin,start_offset_pinyin,size_pinyin,fd_seg,start_offset_seg,size_seg)));
		try {
			afd_pinyin.close();
			afd_seg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pinyins;
	}
	
	/**
	 * Builds an HTML table with a row of pinyin above a row of characters, wrapping when the next
	 * cell would exceed width. For width 300, rowWidth starts at 12; a 5-letter pinyin needs
	 * 5*12+12+25=97 and fits, and rowWidth becomes 12+12+60=84. Once rowWidth reaches 240, a
	 * 4-letter pinyin needs 48+240+25=313 > 300, so both rows are closed and new ones begin.
	 * pinyins and hanzi must be the same length, since character i is taken from hanzi for pinyin
	 * i.
	 */
	private void setWebViewText(WebView webView, int width, String hanzi,String[] pinyins) {
		/*top of html*/
		webView.setBackgroundColor(0);
		String head = "<html><meta content='text/html;charset=utf-8'><table>" +
				"<head><style type=\"text/css\">.pinyin{color:#8D8D8D ;}</style></head>";
		/*end of html*/
		String tail = "</table></html>";
		String body = new String();
		Vector<String> body_Pinyin = new Vector<String>();
		Vector<String> body_Hanzi = new Vector<String>();
		int rowWidth = SPERATE_WIDTH;
		String temp_pinyin = new String("<tr>");
		String temp_hanzi = new String("<tr>");
		/*td starts here*/
		
		// build rows of pinyin and hanzi, wrapping when the row gets wider than the view
		for (int i = 0; i < pinyins.length; i++){
			if (pinyins[i].length() * CHARS_WIDTH + rowWidth + MARGIN_WIDTH > width){
				temp_pinyin = temp_pinyin + "</tr>";
				temp_hanzi = temp_hanzi + "</tr>";
				body_Pinyin.add(temp_pinyin);
				body_Hanzi.add(temp_hanzi);
				temp_pinyin = new String();
				temp_hanzi = new String();
				rowWidth = SPERATE_WIDTH;
				
			}
			AppUtil.LOGD("rowwidth", Integer.toString(rowWidth));
			// Both cell contents are HTML-escaped, so characters such as < or & in the input show
			// up as text and do not break the table.
			temp_pinyin = temp_pinyin + "<td class='pinyin' align='center' width ='60'>" + TextUtils.htmlEncode(pinyins[i]) + "</td>";
			temp_hanzi = temp_hanzi  + "<td align='center'>" + TextUtils.htmlEncode(hanzi.substring(i,i+1))
			+ "</td>";
			rowWidth += (SPERATE_WIDTH+pinyins[i].length()*CHARS_WIDTH);
		}
		
		temp_pinyin = temp_pinyin + "</tr>";
		temp_hanzi = temp_hanzi + "</tr>";
		body_Pinyin.add(temp_pinyin);
		body_Hanzi.add(temp_hanzi);
		
		body = body + head;
		
		for (int i = 0; i < body_Pinyin.size(); i++){
			body = body + body_Pinyin.get(i);
			body = body + body_Hanzi.get(i);
		}
		body = body + tail;
		AppUtil.LOGD("WebViewBody",body);
		webView.loadDataWithBaseURL(null, body, "text/html", ENCODE_UTF_8, null);
		
	}
	
	/**
	 * Finds and wires every view, sets up the slide animations and text watchers, and calls
	 * LanguageSetting.init; mTranslateTask is created last. The watchers and click handlers use
	 * mTranslateTask, but they only run on later events, by which time it exists.
	 */
	private void initUi() {	
		btnPinYinUps = (ToggleButton) findViewById(R.id.pinyin_ups);
		btnPinYinDown = (ToggleButton) findViewById(R.id.pinyin_down);
		btnPinYinUps.setVisibility(View.INVISIBLE);
		btnPinYinDown.setVisibility(View.INVISIBLE);
		FrameLayout pinyin_layout_upLayout = (FrameLayout) findViewById(R.id.pinyin_ups_relativeLayout);
		// Taps on the frame around the upper toggle are forwarded to the toggle, but only while it
		// is visible; the keyboard is hidden first so the pinyin view gets the room the editor
		// had.
		pinyin_layout_upLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					AppUtil.LOGE("MainMenu","pinyin_layout_upLayout clicked");
					if (btnPinYinUps.getVisibility() == View.VISIBLE )
					{
						AppUtil.LOGE("MainMenu","pinyin_layout_upLayout clicked btnPinYinUps.getVisibility() == View.VISIBLE");
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);
						btnPinYinUps.performClick();
					}
					
				}
		});
		FrameLayout pinyin_layout_DownLayout = (FrameLayout) findViewById(R.id.pinyin_down_relativeLayout);
		pinyin_layout_DownLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					AppUtil.LOGE("MainMenu","pinyin_layout_DownLayout clicked");
					if (btnPinYinDown.getVisibility() == View.VISIBLE )
					{
						AppUtil.LOGE("MainMenu","pinyin_layout_upLayout clicked btnPinYinUps.getVisibility() == View.VISIBLE");
						btnPinYinDown.performClick();
					}
					
				}
		});
		// The two WebViews are kept for the whole activity and are attached or detached by the
		// pinyin toggle listeners and MainHandler; the transparent background lets the layout
		// behind show through.
		layoutPinyin = new PinYinLayout(this);
		mWebView = new WebView(this);
		mWebView_down = new WebView(this);
		mWebView.setBackgroundColor(0);
		mWebView_down.setBackgroundColor(0);
		
		mHandler = new MainHandler();
		mTranslateBar = (LinearLayout) this.findViewById(R.id.translate_action_bar);
		mEditLayout = (LinearLayout) this.findViewById(R.id.LinearLayout_edit);
		mDownLayout = (RelativeLayout) this.findViewById(R.id.LinearLayout_down);
		mUpsLayout = (RelativeLayout) this.findViewById(R.id.LinearLayout_ups);
		mSpeechAnimViewUp = (ImageView) this.findViewById(R.id.speech_anim_up);
		mSpeechAnimViewDown = (ImageView) this.findViewById(R.id.speech_anim_down);
		mSpeechBgAbove = (ImageView) this.findViewById(R.id.speech_anim_up_bg);
		mSpeechBgDown = (ImageView) this.findViewById(R.id.speech_anim_down_bg);
		btnTans = (ImageButton) this.findViewById(R.id.translate);
		// The translate button starts hidden and is shown by the input watcher once there is text.
		btnTans.setVisibility(View.INVISIBLE);
		
		pinyinupwardFrame = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, //fromXType, fromXValue, 
                Animation.RELATIVE_TO_SELF,0.0f, //toXType, toXValue,
                Animation.RELATIVE_TO_SELF,0.0f, //fromYType, fromYValue,
                Animation.RELATIVE_TO_SELF,-1.0f);//toYType, toYValue)
		pinyinupwardFrame.setDuration(500);
		pinyinupwardFrame.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {			
			}
		});
		// Slides the view from one full height above into place; played when a pinyin toggle
		// appears.
		pinyindownwardFrame = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, //fromXType, fromXValue, 
                Animation.RELATIVE_TO_SELF,0.0f, //toXType, toXValue,
                Animation.RELATIVE_TO_SELF,-1.0f, //fromYType, fromYValue,
                Animation.RELATIVE_TO_SELF,0.0f);//toYType, toYValue)
		pinyindownwardFrame.setDuration(500);
		pinyindownwardFrame.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				

			}
		});
		
		mTextInput = (EditText) this.findViewById(R.id.tansText);
		mTextInput.addTextChangedListener(new TextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {			
			
		}
		@SuppressWarnings("static-access")
		@Override
		public void afterTextChanged (final Editable s) {
			// Non-empty input shows the translate button and, for a Chinese source, slides in the
			// upper pinyin toggle once. Emptying the input unchecks that toggle before hiding it,
			// which lets the toggle listener's unchecked branch restore the view state while the
			// toggle still goes away.
			if (s.length() > 0){
				btnTans.setVisibility(View.VISIBLE);
				
				if (LanguageSetting.getFirst().equalsIgnoreCase("zh-CN")){
					
					if (!isPinYinShowUps){
						isPinYinShowUps = true;
						btnPinYinUps.setVisibility(View.VISIBLE);
						btnPinYinUps.startAnimation(pinyindownwardFrame);
					}
					}
				}
			else{
				btnTans.setVisibility(View.INVISIBLE);
				if (isPinYinShowUps)
				{
					if (btnPinYinUps.isChecked()) {
						btnPinYinUps.setChecked(false);
					}
					btnPinYinUps.startAnimation(pinyinupwardFrame);
					btnPinYinUps.setVisibility(View.INVISIBLE);
					isPinYinShowUps = false;
				}
			}
			}
		});
		mTextInput.setOnClickListener(this);

		mTextOutput = (TextView) this.findViewById(R.id.resultText);
		mTextOutput.setOnClickListener(this);
		mTextOutput.addTextChangedListener(new TextWatcher(){
	
		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
				
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			
		}
		@SuppressWarnings("static-access")
		@Override
		public void afterTextChanged (final Editable s) {
			// The output watcher also covers auto-detect: when no source language is chosen, the
			// language reported by TranslateTask decides whether the upper pinyin toggle appears,
			// which label transType shows and whether source speech is allowed.
			if (s.length() > 0){
				if (LanguageSetting.getSecond().equalsIgnoreCase("zh-CN")){
					
					if (!isPinYinShowDown){
						btnPinYinDown.setVisibility(View.VISIBLE);
						btnPinYinDown.startAnimation(pinyindownwardFrame);
						isPinYinShowDown = true;
					}
					
			}
				// auto-detected source language: update pinyin, label and speech button for it
				if( !TextUtils.isEmpty(LanguageSetting.getFirst())){}
				else if (s.length() > 0 && !TextUtils.isEmpty(mTranslateTask.getRealFrom())){
					if (mTranslateTask.getRealFrom().contains("zh-CN")){
						if (!isPinYinShowUps){
							isPinYinShowUps = true;
							btnPinYinUps.setVisibility(View.VISIBLE);
							btnPinYinUps.startAnimation(pinyindownwardFrame);
						}
					}
					
					String[] languagesLabels = getResources().getStringArray(R.array.languageLabels);
					String[] languagesId = getResources().getStringArray(R.array.languageID);
					
					
					// Matching uses contains and does not stop at the first hit, so when several
					// ids occur in the detected code, the label of the last matching id wins.
					for (int j = 0; j < languagesId.length; j++) {
						if (mTranslateTask.getRealFrom().contains(languagesId[j])) {
							transType.setText(languagesLabels[j]);
						}
					}
					if(btnSpeech != null){
						btnSpeech.setEnabled(false);
						// Speech is first disabled and then enabled from the first language entry
						// whose non-empty code occurs in the detected code; with no match it stays
						// disabled.
						for(int i = 0; i < LanguageSetting.mLanguages.length; ++i){
							if (mTranslateTask.getRealFrom().contains(LanguageSetting.mLanguages[i].code)
									&&!TextUtils.isEmpty(LanguageSetting.mLanguages[i].code)){
								btnSpeech.setEnabled(LanguageSetting.mLanguages[i].speech);	
								break;
							}
						}
					}
				}
			}
			else{
				if (isPinYinShowDown)
				{
					if(btnPinYinDown.isChecked()){
						btnPinYinDown.setChecked(false);
					}
					btnPinYinDown.startAnimation(pinyinupwardFrame);
					btnPinYinDown.setVisibility(View.INVISIBLE);
					isPinYinShowDown= false;
				}
			}
			}
		});
		
		btnChooseFromLang = (Button)findViewById(R.id.chooseFromLang);
		btnChooseToLang = (Button)findViewById(R.id.chooseToLang);
		
		btnSwapLang = (ImageButton)findViewById(R.id.chooseSwapLang);
		btnSpeech = (ImageButton)findViewById(R.id.speech);
		btnSpeechTo= (ImageButton)findViewById(R.id.speechto);
		// If the language resources cannot be read, an error dialog is shown and setup goes on, so
		// the views below are still wired.
		try {
			LanguageSetting.init(this, btnChooseFromLang,btnSwapLang,btnChooseToLang,btnPinYinUps,btnPinYinDown,
					btnSpeech, btnSpeechTo, mLangChangeListener);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			showDialog(DIAG_FILE_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			showDialog(DIAG_FILE_NOT_FOUND);
		}
		
		// Each speech button is enabled only when its language is found in
		// LanguageSetting.mLanguages and that entry supports speech; an unknown or empty code
		// leaves it disabled.
		if(btnSpeechTo != null){
			btnSpeechTo.setEnabled(false);
			for(int i = 0; i < LanguageSetting.mLanguages.length; ++i){
				if (LanguageSetting.getSecond().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)){
					btnSpeechTo.setEnabled(LanguageSetting.mLanguages[i].speech);	
					break;
				}
			}
		}
		if(btnSpeech != null){
			btnSpeech.setEnabled(false);
			for(int i = 0; i < LanguageSetting.mLanguages.length; ++i){
				if (LanguageSetting.getFirst().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)){
					btnSpeech.setEnabled(LanguageSetting.mLanguages[i].speech);	
					break;
				}
			}
		}
		
		mScrollView = (ScrollView) findViewById(R.id.scrollview);
		
		btnAdd = (ImageButton)findViewById(R.id.add);
		btnShare = (ImageButton)findViewById(R.id.share);
		btnMore = (ImageButton)findViewById(R.id.more);
		btnCamera = (ImageButton)findViewById(R.id.camera);
		btnSetting = (ImageButton)findViewById(R.id.setting);
		btnDictionary = (ImageButton)findViewById(R.id.dictionary);
		btnMenu = (ImageButton)findViewById(R.id.btn_menu);
		
		btnMenu.setOnClickListener(this);
		btnTans.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnCamera.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnSpeech.setOnClickListener(this);
		btnSpeechTo.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		btnDictionary.setOnClickListener(this);
		mTextInput.setOnClickListener(this);
		btnPinYinUps.setOnCheckedChangeListener(new TogglePinYinAboveListener());
		btnPinYinDown.setOnCheckedChangeListener(new TogglePinYinBelowListener());
		
		mTranslateTask = new TranslateTask(
				mTextInput, 
				mTextOutput, 
				btnAdd, 
				btnShare, 
				btnMore,
				null, 
				mTranslateBar,
				0,
				btnSpeech
				);
		mTextInput.setHint(R.string.a_main_hint_text_input_hint);
	}
	
	/**
	 * Stores the current language choices when the screen leaves the foreground, so the next init
	 * restores them.
	 */
	public void onPause(){
		super.onPause();
		
		LanguageSetting.saveState(this);
	}
	
	public void onResume()
	{
		super.onResume();
		
		// The full version drops the ad, the purchase button and the duplicate dictionary menu
		// entry, and shows a dedicated dictionary button instead.
		if (CamDictApplication.mFullVersion)
		{
			if(findViewById(R.id.setting)!=null)
				findViewById(R.id.setting).setVisibility(View.GONE);
			findViewById(R.id.adGoogleView).setVisibility(View.GONE);
			findViewById(R.id.dictionary).setVisibility(View.VISIBLE);
			if (popMenu.getCurrentMenuItems().findItemIndex(MENU_DICTiONARY)!=-1)
	        {
				popMenu.getCurrentMenuItems().removeItem(MENU_DICTiONARY);
	        }
		}
		
		if (CamDictApplication.mFullVersion)
		{
			findViewById(R.id.adGoogleView).setVisibility(View.GONE);
		}
		
		View tempScrollView=findViewById(R.id.scrollview);

		if (tempScrollView != null)
		{
			if (CamDictApplication.mFullVersion)
			{
				tempScrollView.setPadding(0,0,0,0);
			}
			else
			{
				// Without the full version, 50 dp of bottom padding keeps content clear of the ad;
				// with density 2.0 that is 100 px.
				float density=getResources().getDisplayMetrics().density;
				tempScrollView.setPadding(0,0,0,(int)(50*density));
			}
		}
    	
		// The help overlay appears on every resume until the user taps it once, which stores
		// isMainHelpShown as true.
		boolean isHelpShown=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isMainHelpShown", false);
		
		if (!isHelpShown) {
			showHelp();
		}
		else
		{
			dissmissHelp();
		}
		
		CamDictApplication app = ((CamDictApplication)getApplication());
		app.check();
		
		((CamDictApplication)getApplication()).adCheckGoogle(findViewById(R.id.adGoogleView));
		
		// LanguageSetting is initialised again on every resume, and only here are transType and
		// resultType assigned. The output watcher and the language listener write to those two
		// views, so they rely on this having run.
		try {
			LanguageSetting.init(this, btnChooseFromLang,btnSwapLang,btnChooseToLang,btnPinYinUps,btnPinYinDown,
					btnSpeech, btnSpeechTo, mLangChangeListener);
			transType = (TextView) this.findViewById(R.id.transType);
			transType.setText(btnChooseFromLang.getText());
			resultType = (TextView) this.findViewById(R.id.resultType);
			resultType.setText(btnChooseToLang.getText());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			showDialog(DIAG_FILE_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			showDialog(DIAG_FILE_NOT_FOUND);
		}
	}

	/**
	 * Runs after the user changes languages. It translates again, refreshes both labels, and then
	 * brings the pinyin toggles, the pinyin views and the speech buttons in line with the new
	 * pair.
	 */
	LanguageSetting.OnLanguageChanged mLangChangeListener = new LanguageSetting.OnLanguageChanged(){
		@Override
		public void onLanguageChanged(String from, String to, int engine) {
			beginTranslate();
			transType.setText(null);
			transType.setText(btnChooseFromLang.getText());
			resultType.setText(null);
			resultType.setText(btnChooseToLang.getText());
			// The handler messages are processed only after this method returns. By then the
			// branches below may already have unchecked the toggle, and its listener will have
			// restored the normal view, in which case the handler finds the toggle unchecked and
			// does nothing.
			if (!LanguageSetting.getFirst().equalsIgnoreCase("zh-CN") && btnPinYinUps.isChecked()
					) {
				
					mHandler.sendEmptyMessage(CHANGE_PINYIN_UPS);				
			}
			if (!LanguageSetting.getSecond().equalsIgnoreCase("zh-CN") && btnPinYinDown.isChecked()
					) {
				mHandler.sendEmptyMessage(CHANGE_PINYIN_DOWN);
			}
			// A toggle for a Chinese language is shown only when its side already has text;
			// otherwise it is kept hidden with its flag cleared, and the text watchers show it
			// later.
			if(LanguageSetting.getFirst().equalsIgnoreCase("zh-CN")){
				if (!isPinYinShowUps){
					if (mTextInput.getText().length() > 0){
						isPinYinShowUps = true;
						btnPinYinUps.setVisibility(View.VISIBLE);
						btnPinYinUps.startAnimation(pinyindownwardFrame);
					}
					else{
						isPinYinShowUps = false;
						btnPinYinUps.setVisibility(View.INVISIBLE);
					}
				}
			}else{
				if(isPinYinShowUps){
					if(btnPinYinUps.isChecked()){
						btnPinYinUps.setChecked(false);
					}
					btnPinYinUps.startAnimation(pinyinupwardFrame);
					btnPinYinUps.setVisibility(View.INVISIBLE);
					isPinYinShowUps = false;
				}
			}
			if(LanguageSetting.getSecond().equalsIgnoreCase("zh-CN")){
				if (!isPinYinShowDown){
					if (mTextOutput.getText().length() > 0){
						 isPinYinShowDown = true;
						btnPinYinDown.setVisibility(View.VISIBLE);
						btnPinYinDown.startAnimation(pinyindownwardFrame);
					}
					else{
						isPinYinShowDown = false;
						btnPinYinDown.setVisibility(View.INVISIBLE);
					}
				}
			}else{
				if(isPinYinShowDown){
					if(btnPinYinDown.isChecked()){
						btnPinYinDown.setChecked(false);
					}
					btnPinYinDown.startAnimation(pinyinupwardFrame);
					btnPinYinDown.setVisibility(View.INVISIBLE);
					isPinYinShowDown = false;
				}
			}
			if(btnSpeechTo != null){
				btnSpeechTo.setEnabled(false);
				for(int i = 0; i < LanguageSetting.mLanguages.length; ++i){
					if (LanguageSetting.getSecond().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)){
						btnSpeechTo.setEnabled(LanguageSetting.mLanguages[i].speech);
						AppUtil.LOGD("", "Language enable = " + Boolean.toString(LanguageSetting.mLanguages[i].speech));
						break;
					}
				}
			}
			if(btnSpeech != null){
				btnSpeech.setEnabled(false);
				for(int i = 0; i < LanguageSetting.mLanguages.length; ++i){
					if (LanguageSetting.getFirst().equalsIgnoreCase(LanguageSetting.mLanguages[i].code)){
						btnSpeech.setEnabled(LanguageSetting.mLanguages[i].speech);	
						AppUtil.LOGD("", "Language enable = " + Boolean.toString(LanguageSetting.mLanguages[i].speech));
						break;
					}
				}
			}
		}

		@Override
		public void onLanguageDialogClose() {
			
		}

		@Override
		public void onLanguageDialogShow() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);
		}
	};

	/**
	 * Upper toggle: checking it replaces the input editor with the pinyin WebView, and unchecking
	 * it brings the editor back. Both steps are skipped when the input is empty, so the view state
	 * only changes while there is text.
	 */
	class TogglePinYinAboveListener implements CompoundButton.OnCheckedChangeListener {

		public void onCheckedChanged(CompoundButton buttonView,
		                boolean isChecked) {
			if (isChecked) {
					UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_BTN_PINYIN_ABOVE);
					if (mTextInput.getText().length() != 0){
						
						AppUtil.LOGD("22", Integer.toString(mEditLayout.getWidth()));
									
									// Each pinyin is normalised by replacing code point 0x261 with
									// an ASCII 'g' and trimming spaces before it is rendered.
									String[] tempPinyinup = getPinYin(mTextInput.getText().toString());
									
									
									for (int i = 0; i < tempPinyinup.length;i++){
										tempPinyinup[i] = tempPinyinup[i].replace((char) 0x261, 'g');
										tempPinyinup[i] = tempPinyinup[i].trim();
									}
									// The editor width is read before the editor is set to GONE;
									// after that the layout could report 0 and every cell would
									// wrap onto its own row.
									setWebViewText(mWebView,mEditLayout.getWidth(),mTextInput.getText().toString(),tempPinyinup);
									mEditLayout.setVisibility(View.GONE);
									AppUtil.LOGD("33", Integer.toString(mEditLayout.getWidth()));
									RelativeLayout.LayoutParams lpms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
									lpms.addRule(RelativeLayout.BELOW,R.id.linear_top_bar);
									mUpsLayout.addView(mWebView,lpms);
							
					}
			} 
			else 
			{
					if (mTextInput.getText().length() != 0){
					
										mUpsLayout.removeView(mWebView);
										RelativeLayout.LayoutParams lpms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
										lpms.addRule(RelativeLayout.BELOW,R.id.linear_top_bar);
										mEditLayout.setVisibility(View.VISIBLE);
										AppUtil.LOGD("33", Integer.toString(mEditLayout.getWidth()));
										
								}
				}
			
			}
	}
	
	/**
	 * Lower toggle: checking it replaces the result scroll view with the pinyin WebView, laid out
	 * below the result top bar with 15 px side margins; unchecking it swaps the scroll view back
	 * with the same margins. Nothing happens while the result is empty.
	 */
	class TogglePinYinBelowListener implements CompoundButton.OnCheckedChangeListener {

		public void onCheckedChanged(CompoundButton buttonView,
		                boolean isChecked) {
			if (isChecked) {
					
					UserBehaviorLogger.print(UserBehaviorLogger.EVENT_MAIN_BTN_PINYIN_BELOW);
					
					if (mTextOutput.getText().length() != 0){
						
										RelativeLayout.LayoutParams lpmst = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
										lpmst.addRule(RelativeLayout.BELOW,R.id.resultView_topBar);
										lpmst.setMargins(15, 0, 15, 0);
								
												String temp = mTextOutput.getText().toString();
												AppUtil.LOGD("temp",temp);
												String[] tempPinyinDown = getPinYin(temp);
												for (int i = 0; i < tempPinyinDown.length;i++){
													tempPinyinDown[i] = tempPinyinDown[i].replace((char) 0x261, 'g');
													tempPinyinDown[i] = tempPinyinDown[i].trim();
												}
												for (int i = 0; i < tempPinyinDown.length;i++){
													AppUtil.LOGD("tempPinyinDown", tempPinyinDown[i]);
												}
												setWebViewText(mWebView_down,mScrollView.getWidth(),temp,tempPinyinDown);

										mDownLayout.removeView(mScrollView);
										
										mDownLayout.addView(mWebView_down,lpmst);
					}
			} 
			else 
			{
					if (mTextOutput.getText().length() != 0){
										
										mDownLayout.removeView(mWebView_down);
										RelativeLayout.LayoutParams lpms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
										lpms.addRule(RelativeLayout.BELOW,R.id.resultView_topBar);
										lpms.setMargins(15, 0, 15, 0);
										mDownLayout.addView(mScrollView,lpms);
				}
	}
	}
	}
	/**
	 * Reads the input once into mTextTyped, which later share, add and detail actions pair with
	 * the result. The lower pinyin toggle is unchecked first, so its listener puts the result
	 * scroll view back before a new result is written. Exceptions from the translation call are
	 * printed and do not reach the caller; the result view is then scrolled back to the top.
	 */
	private void beginTranslate(){
		if (mTextInput.getText().length() == 0){
			return;
		}
		if (btnPinYinDown.isChecked()) {
			if (mTextInput.getText().length() == 0){
				return;
			}
			btnPinYinDown.setChecked(false);
		}
		mTextTyped = mTextInput.getText().toString();
		if (mTextTyped.length() > 0){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);
			try {
				mTranslateTask.translate(MainMenuActivity.this, LanguageSetting.getFirst(), 
						LanguageSetting.getSecond(), LanguageSetting.getEngine(), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		mScrollView.pageScroll(ScrollView.FOCUS_UP);
	}
	
	/**
	 * Builds each dialog the first time its id is shown; the activate dialogs send the user to the
	 * market flow, and the download dialog opens the dictionary list prefilled with the current
	 * language pair.
	 */
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		switch(id){
		case DIAG_FILE_NOT_FOUND:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.open_failed_title)
			.setMessage(R.string.open_failed_Message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
			break;
		case DIAG_ACTIVATE:
			dialog=new AlertDialog.Builder(MainMenuActivity.this)
			.setTitle(R.string.activate)
			.setMessage(R.string.lite_tip)
			.setPositiveButton(R.string.activate, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					com.pelrofen.payment.Util.ChooseMarket(MainMenuActivity.this, getString(R.string.key_app_id), getString(R.string.app_name), 
							CamDictApplication.targetUrl,((CamDictApplication)getApplication()).mVerify);
				}
			})
			.setNegativeButton(R.string.a_dictActivate_ac_continue, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			})
			.create();
			break;
			
		case DIAG_ACTIVATE_SOUND:
			dialog=new AlertDialog.Builder(MainMenuActivity.this)
			.setTitle(R.string.activate)
			.setMessage(R.string.lite_tip_sound)
			.setPositiveButton(R.string.activate, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					com.pelrofen.payment.Util.ChooseMarket(MainMenuActivity.this, getString(R.string.key_app_id), getString(R.string.app_name), 
							CamDictApplication.targetUrl,((CamDictApplication)getApplication()).mVerify);
				}
			})
			.setNegativeButton(R.string.a_dictActivate_ac_continue, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			})
			.create();
			break;
		case DIAG_DOWNLOAD_DICT:
			dialog=new AlertDialog.Builder(MainMenuActivity.this)
			.setMessage(R.string.a_global_hint_no_dict)
			.setPositiveButton(R.string.a_global_hint_no_dict_download, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    Intent iDicIntent=new Intent(MainMenuActivity.this,DictListActivity.class);
				    iDicIntent.putExtra("from",LanguageSetting.getFirst());
				    iDicIntent.putExtra("to",LanguageSetting.getSecond());
				    startActivity(iDicIntent);	
				}})
			.setNegativeButton(R.string.cancel_buy, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
	
		return dialog;
	}
	
	public void showToast(int msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Releases what onCreate set up: the dictionary index, speech, the shared recognition engine
	 * and the BingAPI background thread; closing the index is wrapped so a failure there does not
	 * stop the remaining steps.
	 */
	@Override
	protected void onDestroy() {
		try{
			AppUtil.LOGE(TAG, "For test destory");
			com.pelrofen.localTranslate.TranslateInterface.closeIndex();
		}catch(Exception e){
			e.printStackTrace();
		}
		TextToSpeechInterface.stop();
		BCREngine.freeInstance();
		UserBehaviorLogger.print(UserBehaviorLogger.STATUS_EXIT_MAIN);
		BingAPI.enableThread(false);
		UserBehaviorLogger.print(UserBehaviorLogger.STATUS_EXIT_MAIN);
		super.onDestroy();
	}

	/**
	 * Starts the web-data thread only when initLoadWebThread has built it and it is not already
	 * running.
	 */
	private void loadWebData(){
		if (mLoadWebDataThread != null && !mLoadWebDataThread.isAlive()){
			mLoadWebDataThread.start();
		}
	}
	
	/**
	 * Undoes pinyin views on the main thread after a language change. The upper case restores the
	 * editor and clears isPinYinShowUps while leaving the toggle checked; the lower case puts the
	 * result scroll view back. Each acts only when the toggle is still checked and its side has
	 * text.
	 */
	private class MainHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case CHANGE_PINYIN_UPS:
				if ( btnPinYinUps.isChecked() && mTextInput.getText().length() != 0){
					mUpsLayout.removeView(mWebView);
					RelativeLayout.LayoutParams lpms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					lpms.addRule(RelativeLayout.BELOW,R.id.linear_top_bar);
					mEditLayout.setVisibility(View.VISIBLE);
					isPinYinShowUps = false;
				}
				break;
			case CHANGE_PINYIN_DOWN:
				if (mTextOutput.getText().length() != 0 && btnPinYinDown.isChecked()){
					mDownLayout.removeView(mWebView_down);
					RelativeLayout.LayoutParams lpms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
					lpms.addRule(RelativeLayout.BELOW,R.id.resultView_topBar);
					lpms.setMargins(15, 0, 15, 0);
					
					mDownLayout.addView(mScrollView,lpms);
				}
			}
		}
		
	};
	
	/**
	 * Read-only text view with a custom touch selection: a press places the cursor at the touched
	 * character, and dragging or releasing extends the selection from that point. Every touch is
	 * consumed, and the context menu is left empty.
	 */
	private class TextPage extends EditText 
    {
		public TextPage(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }
        private void initialize()
        {
        }

        @Override  
    	protected void onCreateContextMenu(ContextMenu menu)
        {  
        }    
        
        public boolean getDefaultEditable()
        {  
            return false;  
        }

        /**
         * Character offset recorded on ACTION_DOWN, used as the fixed end of the selection while
         * dragging.
         */
        private int off;
        @Override
        public boolean onTouchEvent(MotionEvent event) 
        {
        	int action = event.getAction();
        	// getLayout is used without a null check, so touches must not arrive before the text
        	// has been laid out.
        	Layout layout = getLayout();
        	int line = 0;
        	switch (action)
            {
	            case MotionEvent.ACTION_DOWN:
	            	line = layout.getLineForVertical(getScrollY() + (int) event.getY());
	                off = layout.getOffsetForHorizontal(line,(int) event.getX());  
	                Selection.setSelection(getEditableText(), off);
	                break;
	            case MotionEvent.ACTION_MOVE:
	            case MotionEvent.ACTION_UP:
	                line = layout.getLineForVertical(getScrollY() + (int) event.getY());
	                int curOff = layout.getOffsetForHorizontal(line,(int) event.getX());  
	                 Selection.setSelection(getEditableText(), off,curOff);
	                 break;
     	 	}
            return true;  
        }
   }

}
