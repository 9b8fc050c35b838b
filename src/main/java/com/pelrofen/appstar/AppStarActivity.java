/*
 * Shows a list of recommended apps, each with a name, description, scrolling review, icon, a
 * screenshot gallery and two buttons that open a store page or a web page. On start a background
 * task picks the data source from a saved version number. Version 1 means the XML bundled as a
 * resource together with raw images. Any other value means a private XML file whose icon and
 * screenshot entries are paths to images saved earlier on external storage. The task hands each UI
 * step to the main thread through progress flags in a fixed order. Then, unless a static flag says
 * the check already ran, it fetches a remote XML, compares its version with the saved one and,
 * when it is newer, downloads every image and only afterwards saves the new version and rewrites
 * the local XML for the next start.
 */
package com.pelrofen.appstar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/****************************************
 * 应用推荐软件展示主界面
 ****************************************/
public class AppStarActivity extends Activity {

	/**
	 * Element names shared by all three parsers and by the writer; the parsers match them
	 * case-insensitively.
	 */
	private static final String TAG_APPSTAR = "appstar";
	private static final String TAG_APP = "app";
	private static final String TAG_NAME = "name";
	private static final String TAG_ICON = "icon";
	private static final String TAG_DESC = "desc";
	private static final String TAG_LITEURL = "lite_url";
	private static final String TAG_PROURL = "pro_url";
	private static final String TAG_REVIEW = "review";
	private static final String TAG_SCREENS = "screens";
	private static final String TAG_SCREEN = "screen";
	/**
	 * Values expected in the first attribute of lite_url and pro_url elements; the parsers read
	 * attribute index 0 whatever its name, and any other value leaves that element's URL unset.
	 */
	private static final String ATTR_MARKET = "market";
	private static final String ATTR_WEB = "web";

	/**
	 * Boolean extra; when true the free button is hidden, a logo link is shown and the network
	 * check is marked as done so no remote list is fetched.
	 */
	public static final String INTENT_WITH_MOTO_INFO = "intent_with_moto";

	private static final String TAG = "AppStarActivity";

	private static final String ROOT = Environment
			.getExternalStorageDirectory().toString();
	/**
	 * Downloaded images go into one folder per app name beneath this folder, as AppLogo and
	 * Screen_1 to Screen_n.
	 */
	private static final String DIR_APPSTAR = ROOT + "/.Studio_AppStar" + "/";
	private static final String NetUrl = "http://resource.vendor.example/appstar/AppInfo.xml";

	/**
	 * Static: the item row whose icon is currently enlarged; clicks on this same row are ignored.
	 */
	private static View mReservedView;
	/**
	 * Reassigned while InitAppView walks the list, so after that loop it holds the last app, not
	 * the selected one.
	 */
	private static AppInfo appInfo;

	/**
	 * Version 1 is reserved for the bundled list: getVersion returns it when nothing is saved, and
	 * LoadTask then reads the resource XML.
	 */
	private final static String ATTR_VERSION = "1";
	/**
	 * Version of the data being shown or saved; the static parse overwrites it with a newer remote
	 * version, which setVersion and SaveAppInfoToFile then persist.
	 */
	private static int mVersion = Integer.valueOf(ATTR_VERSION);

	/**
	 * Static, so it outlives this instance within the process: set before the network check starts
	 * so only one check runs, and cleared after a complete download.
	 */
	private static boolean mIsLoad = false;

	/**
	 * Set by the static parse: true only when the remote version is greater than the local one;
	 * read through checkUpdate.
	 */
	private static boolean XmlNeedUpdate = false;
	/**
	 * Starts true and is set false by any failed image download; every download loop and the final
	 * save test it, so one failure stops all remaining work.
	 */
	private static boolean PictureIsComplete = true;
	private TextView mAppname;
	private TextView mDesc;
	private MarqueeForeverTextView mComment;
	private Gallery mGallery;
	/**
	 * Largest screenshot count over all apps; it sizes cache so any app's gallery position can
	 * index it.
	 */
	private int MAXSCREENSIZE;
	private Button mFree, mPaid;
	private View firstLogo;

	/**
	 * Each press flips these between 0 and 1, choosing which of two background drawables the
	 * button shows next.
	 */
	private int mFreeButtonMode = 0;
	private int mPaidButtonMode = 0;

	/**
	 * Index into AppInfoList of the app whose details and buttons are active; set by the row click
	 * handler.
	 */
	private int currentApp = 0;

	private HorizontalScrollView mScrollView;
	private LinearLayout mLinear;

	private LinearLayout mTipLinear;

	private ImageAdapter adapter; // Gallery适配器
	private ArrayList<AppInfo> AppInfoList;
	/**
	 * Decoded screenshots indexed by gallery position and shared by all apps, so it must be
	 * cleared when the app changes or another app's bitmap would be reused.
	 */
	private Bitmap[] cache;

	/**
	 * Tell ImageAdapter whether screenshot entries are raw resource ids (resource) or file paths
	 * (local), and tell LoadTask whether icons must be decoded from disk.
	 */
	private boolean DataFromResource = false;
	private boolean DataFromLocal = false;

	/**
	 * Both maps are keyed by app name, so names must be unique; a duplicate name replaces the
	 * earlier icon and row.
	 */
	private HashMap<String, Bitmap> App_Icons = new HashMap<String, Bitmap>();
	private HashMap<String, View> smallViewMap = new HashMap<String, View>();
	private ArrayList<View> viewList = new ArrayList<View>();// 所有下标（selector）可视元素

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_star);
		mAppname = (TextView) findViewById(R.id.appname);
		mDesc = (TextView) findViewById(R.id.description);
		mComment = (MarqueeForeverTextView) findViewById(R.id.comment);
		mFree = (Button) findViewById(R.id.button_free);
		mPaid = (Button) findViewById(R.id.button_paid);
		mGallery = (Gallery) findViewById(R.id.galary);

		hasMotoInfo = getIntent().getBooleanExtra(INTENT_WITH_MOTO_INFO, false);
		if (hasMotoInfo) {
			mIsLoad = true; // 带厂商信息的版本，不从网络获得应用列表更新
			mFree.setVisibility(View.GONE);
			mPaid.setText(R.string.view);

			View v = findViewById(R.id.moto_logo);
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					goToUrl("http://m.partner.example");
				}
			});
		}
		// onProgressUpdate runs on this main thread only after onCreate returns, so the scroll
		// view and layouts assigned below are ready before any UI step of the task uses them.
		new LoadTask().execute();// 控件初始化完毕

		mScrollView = (HorizontalScrollView) findViewById(R.id.scroll);
		mScrollView.setHorizontalScrollBarEnabled(false);
		mLinear = (LinearLayout) findViewById(R.id.icon_list);
		mTipLinear = (LinearLayout) findViewById(R.id.tip_list);
		Log.d(TAG, "onCreat();" + "+XmlNeedUpdate:" + XmlNeedUpdate);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Recycles only the cached screenshot bitmaps; icons in App_Icons are not touched here.
		ClearCache();
	}

	/**
	 * 解析xml成对象集合
	 * 
	 * @param is
	 *            压入读取xml的数据流
	 * @param local
	 *            本地版本标志
	 * @return 每个app对象的列表
	 */
	private static ArrayList<AppInfo> parse(InputStream is, int local) { // 直接静态
		// Parses the remote XML only when its root version, read as an integer from the first
		// attribute, is greater than local. Example: local 2 and remote "3" gives a new list,
		// mVersion 3 and XmlNeedUpdate true; remote "2" stops the loop, sets the flag false and
		// returns null, since no list was created. Malformed XML, a non-integer version or an I/O
		// error also return null.
		ArrayList<AppInfo> appList = null;
		AppInfo app = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "utf-8");// 为Pull解释器设置要解析的XML数据.
			int eventType = parser.getEventType();
			boolean done = false;
			while (eventType != XmlPullParser.END_DOCUMENT && done == false) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:// 开始元素事件
					name = parser.getName();
					if (TAG_APPSTAR.equalsIgnoreCase(name)) {
						int internet = Integer.valueOf( // 已下载版本
								parser.getAttributeValue(0)).intValue();
						Log.d(TAG, "LocalVersion:" + local);
						Log.d(TAG, "InternetVersion" + internet);
						if (internet > local) {
							appList = new ArrayList<AppInfo>();
							// 更新版本
							mVersion = internet;
							XmlNeedUpdate = true;
						} else {
							// 无更新
							done = true;
							XmlNeedUpdate = false;
							is.close();
						}
					} else if (TAG_APP.equalsIgnoreCase(name)) {
						// Each app element starts a new object that the following child elements
						// fill; it joins the list only at its end tag.
						app = new AppInfo();
					} else if (TAG_NAME.equalsIgnoreCase(name)) {
						app.setName(parser.nextText());
					} else if (TAG_ICON.equalsIgnoreCase(name)) {
						app.setIconUrl(parser.nextText());
					} else if (TAG_DESC.equalsIgnoreCase(name)) {
						app.setDescription(parser.nextText());
					} else if (TAG_LITEURL.equalsIgnoreCase(name)) {
						String action = parser.getAttributeValue(0);
						if (action.equalsIgnoreCase(ATTR_MARKET)) {
							app.setFreeMarketUrl(parser.nextText());
						} else if (action.equalsIgnoreCase(ATTR_WEB)) {
							app.setFreeWebUrl(parser.nextText());
						}
					} else if (TAG_PROURL.equalsIgnoreCase(name)) {
						String action = parser.getAttributeValue(0);
						if (action.equalsIgnoreCase(ATTR_MARKET)) {
							app.setPaidMarketUrl(parser.nextText());
						} else if (action.equalsIgnoreCase(ATTR_WEB)) {
							app.setPaidWebUrl(parser.nextText());
						}
					} else if (TAG_REVIEW.equalsIgnoreCase(name)) {
						app.setReview(parser.nextText());
					} else if (TAG_SCREENS.equalsIgnoreCase(name)) {
						String sv = parser.getAttributeValue(0);
						// The result is discarded; the call only throws NumberFormatException for
						// a non-integer screens version, which makes the whole parse return null.
						Integer.valueOf(sv).intValue();
						app.setScreenVersion(sv);
					} else if (TAG_SCREEN.equalsIgnoreCase(name)) {
						app.addScreenUrl(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:// 结束元素事件
					name = parser.getName();
					if (TAG_APP.equalsIgnoreCase(name)) {
						// The list exists only if the root element came first, since only the root
						// creates it.
						appList.add(app);
					}
					break;
				}
				eventType = parser.next();
			}
			is.close();
			return appList;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 从本地文件流中解析应用列表
	 * 
	 * @param is
	 *            流
	 * @return 应用列表集合
	 */
	private ArrayList<AppInfo> parse(InputStream is) {
		// Reads the saved private XML, which uses the same schema. Unlike the static parse it
		// never compares versions: it takes the root version as current and stores it in
		// preferences while reading. It returns null when the XML is malformed or the root version
		// is not an integer.
		ArrayList<AppInfo> appList = null;
		AppInfo app = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "utf-8"); // 为Pull解释器设置要解析的XML数据.
			int eventType = parser.getEventType();
			boolean done = false;
			while (eventType != XmlPullParser.END_DOCUMENT && done == false) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG: // 开始元素事件
					name = parser.getName();
					if (TAG_APPSTAR.equalsIgnoreCase(name)) {
						appList = new ArrayList<AppInfo>();
						mVersion = Integer.valueOf(parser.getAttributeValue(0));
						setVersion(mVersion);
					} else if (TAG_APP.equalsIgnoreCase(name)) {
						app = new AppInfo();
					} else if (TAG_NAME.equalsIgnoreCase(name)) {
						app.setName(parser.nextText());
					} else if (TAG_ICON.equalsIgnoreCase(name)) {
						app.setIconUrl(parser.nextText());
					} else if (TAG_DESC.equalsIgnoreCase(name)) {
						app.setDescription(parser.nextText());
					} else if (TAG_LITEURL.equalsIgnoreCase(name)) {
						String action = parser.getAttributeValue(0);
						if (action.equalsIgnoreCase(ATTR_MARKET)) {
							app.setFreeMarketUrl(parser.nextText());
						} else if (action.equalsIgnoreCase(ATTR_WEB)) {
							app.setFreeWebUrl(parser.nextText());
						}
					} else if (TAG_PROURL.equalsIgnoreCase(name)) {
						String action = parser.getAttributeValue(0);
						if (action.equalsIgnoreCase(ATTR_MARKET)) {
							app.setPaidMarketUrl(parser.nextText());
						} else if (action.equalsIgnoreCase(ATTR_WEB)) {
							app.setPaidWebUrl(parser.nextText());
						}
					} else if (TAG_REVIEW.equalsIgnoreCase(name)) {
						app.setReview(parser.nextText());
					} else if (TAG_SCREENS.equalsIgnoreCase(name)) {
						String sv = parser.getAttributeValue(0);
						app.setScreenVersion(sv);
					} else if (TAG_SCREEN.equalsIgnoreCase(name)) {
						app.addScreenUrl(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:// 结束元素事件
					name = parser.getName();
					if (TAG_APP.equalsIgnoreCase(name)) {
						appList.add(app);
					}
					break;
				}
				eventType = parser.next();
			}
			is.close();
			return appList;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 如果本地已存在AppInfo.xml，则从本地读取xml文件数据流，并进行解析
	 * 
	 * @return 解析后的应用列表数据集合
	 */
	ArrayList<AppInfo> readXmlFromLocalFile() {
		// getAppInfoFromFile returns null when the private file is absent.
		return parse(getAppInfoFromFile());
	}

	/**
	 * 初次加载需要从apk的xml资源中获得所有的软件信息
	 * 
	 * @return：当前解析完毕的应用信息
	 */
	ArrayList<AppInfo> readXmlFromResource() {
		// Reads the bundled resource XML with the same element handling, but ignores the root
		// version, so mVersion and preferences stay unchanged; the resource parser is already
		// positioned, so no stream is opened or closed.
		ArrayList<AppInfo> appList = null;
		AppInfo app = null;
		XmlResourceParser parser = getResources().getXml(R.xml.appinfo);
		boolean done = false;
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && done == false) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG: // 开始元素事件
					name = parser.getName();
					if (TAG_APPSTAR.equalsIgnoreCase(name)) {
						appList = new ArrayList<AppInfo>();
					} else if (TAG_APP.equalsIgnoreCase(name)) {
						app = new AppInfo();
					} else if (TAG_NAME.equalsIgnoreCase(name)) {
						app.setName(parser.nextText());
					} else if (TAG_ICON.equalsIgnoreCase(name)) {
						app.setIconUrl(parser.nextText());
					} else if (TAG_DESC.equalsIgnoreCase(name)) {
						app.setDescription(parser.nextText());
					} else if (TAG_LITEURL.equalsIgnoreCase(name)) {
						String action = parser.getAttributeValue(0);
						if (action.equalsIgnoreCase(ATTR_MARKET)) {
							app.setFreeMarketUrl(parser.nextText());
						} else if (action.equalsIgnoreCase(ATTR_WEB)) {
							app.setFreeWebUrl(parser.nextText());
						}
					} else if (TAG_PROURL.equalsIgnoreCase(name)) {
						String action = parser.getAttributeValue(0);
						if (action.equalsIgnoreCase(ATTR_MARKET)) {
							app.setPaidMarketUrl(parser.nextText());
						} else if (action.equalsIgnoreCase(ATTR_WEB)) {
							app.setPaidWebUrl(parser.nextText());
						}
					} else if (TAG_REVIEW.equalsIgnoreCase(name)) {
						app.setReview(parser.nextText());
					} else if (TAG_SCREENS.equalsIgnoreCase(name)) {
						String sv = parser.getAttributeValue(0);
						app.setScreenVersion(sv);
					} else if (TAG_SCREEN.equalsIgnoreCase(name)) {
						app.addScreenUrl(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:// 结束元素事件
					name = parser.getName();
					if (TAG_APP.equalsIgnoreCase(name)) {
						appList.add(app);
					}
					break;
				}
				eventType = parser.next();
			}
			return appList;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查看网络是否存在新的appInfoList
	 * 
	 * @param local
	 *            本地版本
	 * @return 网络最新版本
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws SocketException
	 * @throws UnknownHostException
	 */
	static ArrayList<AppInfo> readXmlFromNet(int local)
			throws ClientProtocolException, IOException, UnknownHostException,
			SocketException {
		// Fetches the remote XML with a blocking GET, so it must run off the main thread. Only a
		// 200 response is parsed; any other status returns null and leaves XmlNeedUpdate as it
		// was. Parsing finishes before the connection manager shuts down, because the stream
		// belongs to that connection. Network errors propagate to the caller.
		ArrayList<AppInfo> appList = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(NetUrl);
		HttpResponse response = client.execute(httpGet);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			InputStream is = response.getEntity().getContent();
			appList = parse(is, local);
		}
		client.getConnectionManager().shutdown();
		return appList;
	}

	/**
	 * 从网络读取图片并保存到本地
	 * 
	 * @param url
	 *            文件网络地址
	 * @param appName
	 *            应用名称
	 * @param fileName
	 *            文件名称（AppLogo/Screen_n）
	 */
	private static void BitmapFromInternetToLocal(String url, String appName,
			String fileName) {
		// Downloads one image to DIR_APPSTAR/appName/fileName. The containment check runs before
		// any network access, so an app name that resolves outside the base folder is rejected
		// with an IOException. Every failure sets PictureIsComplete false instead of throwing.
		try {
			String directory = DIR_APPSTAR + appName;
			File dir = new File(directory);
			File file = new File(directory, fileName);
			if (!isInsideDirectory(new File(DIR_APPSTAR), file)) {
				throw new IOException("Invalid app name: " + appName);
			}
			URL imageUrl = new URL(url);
			URLConnection conn = imageUrl.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			// Reached only after the connection succeeded, so a failed connect creates no folder.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream os = new FileOutputStream(file);
			byte[] buf = new byte[4 * 1024];
			int bytesRead;
			while (((bytesRead = is.read(buf)) != -1)) {
				os.write(buf, 0, bytesRead);
				os.flush();
			}
			os.close();
			is.close();
		} catch (MalformedURLException e) {
			PictureIsComplete = false;
			e.printStackTrace();
		} catch (IOException e) {
			PictureIsComplete = false;
			e.printStackTrace();
		}
	}

	/**
	 * Canonical paths resolve ".." and links, and the appended separator stops a sibling folder
	 * whose name merely starts with the base name from matching. Example:
	 * ".../.Studio_AppStar/../x/AppLogo" resolves to a path outside the base, so the result is
	 * false.
	 */
	private static boolean isInsideDirectory(File base, File target)
			throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * 获得本地Bitmap
	 * 
	 * @param path
	 *            文件路径
	 * @return 通过路径获得的Bitmap对象
	 */
	private Bitmap getLocalBitmap(String path) {

		// RGB_565 uses 2 bytes per pixel instead of 4, halving memory at the cost of alpha;
		// decodeFile returns null for a missing or undecodable file, which the ImageView then
		// shows as empty.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * Same low-memory decoding for raw resources; the stream is closed here after decoding.
	 */
	private Bitmap loadBitmapfromAsset(int id) {
		Bitmap bm = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = getResources().openRawResource(id);
		bm = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * 当从Assests加载资源文件时使用
	 */
	private void ResourceIdConvertUrl() {
		// Used only for the bundled list. It fills icons from raw images and replaces each app's
		// screenshot list with raw resource ids written as decimal strings, which ImageAdapter
		// turns back into ids with Integer.valueOf. It needs at least three apps and maps indexes
		// 0, 1 and 2 to fixed sets of 6, 5 and 5 screenshots.
		Bitmap bm = null;
		bm = loadBitmapfromAsset(R.raw.cslogo);
		App_Icons.put(AppInfoList.get(0).getName(), bm);
		bm = loadBitmapfromAsset(R.raw.cclogo);
		App_Icons.put(AppInfoList.get(1).getName(), bm);

		bm = loadBitmapfromAsset(R.raw.cdlogo);
		App_Icons.put(AppInfoList.get(2).getName(), bm);

		// Cleared first, so the isEmpty check always passes and any screenshot URLs from the XML
		// are dropped.
		AppInfoList.get(0).getScreenUrlList().clear();
		if (AppInfoList.get(0).getScreenUrlList().isEmpty()) {
			AppInfoList.get(0).addScreenUrl("" + R.raw.cs1);
			AppInfoList.get(0).addScreenUrl("" + R.raw.cs2);
			AppInfoList.get(0).addScreenUrl("" + R.raw.cs3);
			AppInfoList.get(0).addScreenUrl("" + R.raw.cs4);
			AppInfoList.get(0).addScreenUrl("" + R.raw.cs5);
			AppInfoList.get(0).addScreenUrl("" + R.raw.cs6);
		}
		AppInfoList.get(1).getScreenUrlList().clear();
		if (AppInfoList.get(1).getScreenUrlList().isEmpty()) {
			AppInfoList.get(1).addScreenUrl("" + R.raw.cc1);
			AppInfoList.get(1).addScreenUrl("" + R.raw.cc2);
			AppInfoList.get(1).addScreenUrl("" + R.raw.cc3);
			AppInfoList.get(1).addScreenUrl("" + R.raw.cc4);
			AppInfoList.get(1).addScreenUrl("" + R.raw.cc5);
		}
		AppInfoList.get(2).getScreenUrlList().clear();
		if (AppInfoList.get(2).getScreenUrlList().isEmpty()) {
			AppInfoList.get(2).addScreenUrl("" + R.raw.cd1);
			AppInfoList.get(2).addScreenUrl("" + R.raw.cd2);
			AppInfoList.get(2).addScreenUrl("" + R.raw.cd3);
			AppInfoList.get(2).addScreenUrl("" + R.raw.cd4);
			AppInfoList.get(2).addScreenUrl("" + R.raw.cd5);
		}
	}

	/**
	 * 初始化应用信息和应用图标列表
	 */
	private void InitAppView() {
		// Shows the first app in the header and inflates one row per app into the icon strip,
		// registering each row by name in smallViewMap. It must run before setAppIcon and
		// setViewClickListener, which look rows up there. The first row is kept as firstLogo for
		// the initial selection.
		Iterator<AppInfo> it;
		if (AppInfoList != null) {
			it = AppInfoList.iterator();
			int appnum = AppInfoList.size();
			if (appnum > 0) {
				appInfo = it.next();
				mAppname.setText(appInfo.getName());
				mDesc.setText(appInfo.getDescription());
				mComment.setText(appInfo.getReview());
			}
			Iterator<AppInfo> itr = AppInfoList.iterator();
			for (int i = 0; i < appnum; i++) {
				if (itr.hasNext()) {
					appInfo = itr.next();
					View item = LayoutInflater.from(AppStarActivity.this)
							.inflate(R.layout.item, mLinear, false);
					TextView titleView;
					titleView = (TextView) item.findViewById(R.id.app_title);
					String name = appInfo.getName();
					titleView.setText(name);
					smallViewMap.put(name, item);
					mLinear.addView(item);
					if (i == 0) {
						firstLogo = item;
					}
				}
			}
		}
	}

	/**
	 * 根据应用标题寻找view,并设置其图标
	 * 
	 * @param name
	 *            应用标题
	 * 
	 */
	private void setAppIcon(String name) {
		// If App_Icons has no entry for the name, bm is null and the icon shows nothing.
		if (!smallViewMap.isEmpty()) {
			View item = smallViewMap.get(name);
			ImageView icon;
			icon = (ImageView) item.findViewById(R.id.app_icon);
			Bitmap bm = App_Icons.get(name);
			icon.setImageBitmap(bm);
		}
	}

	/**
	 * Scales the icon to 133% around a point at half its width and 70% of its height; small is an
	 * identity scale on the same pivot that, with fillAfter, resets a previously enlarged icon.
	 */
	ScaleAnimation large = new ScaleAnimation(1f, 1.33f, 1f, 1.33f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.7f);
	ScaleAnimation small = new ScaleAnimation(1f, 1f, 1f, 1f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.7f);

	/**
	 * 根据当前程序个数更新下标界面数量
	 * 
	 * @param num
	 *            应用程序个数
	 */
	private void CreatTipIcons(int num) {
		// Rebuilds one dot per screenshot, with viewList indexes matching gallery positions.
		// Example: num 5 gives the first dot plus i = 2 to 5, so five dots. The first dot keeps
		// the layout's default image, and even num 0 yields one dot.
		mTipLinear.removeAllViewsInLayout();
		viewList.clear();
		View first = LayoutInflater.from(AppStarActivity.this).inflate(
				R.layout.tip_shot, mTipLinear, false);
		mTipLinear.addView(first);
		viewList.add(first);
		for (int i = 2; i <= num; i++) {
			View item = LayoutInflater.from(AppStarActivity.this).inflate(
					R.layout.tip_shot, mTipLinear, false);
			ImageView imageView = (ImageView) item
					.findViewById(R.id.tip_icon);
			imageView.setImageResource(R.drawable.unselect);
			mTipLinear.addView(item);
			viewList.add(item);
		}
	}

	/**
	 * Shared by both buttons, which are told apart by view id.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			String text = button.getText().toString();
			Log.i(TAG, "Click Button:" + text);
			if (button.getId() == R.id.button_free) {
				// 免费
				if (mFreeButtonMode == 0) {
					mFree.setBackgroundResource(R.drawable.trail);
					mFreeButtonMode = 1;
				} else {
					mFree.setBackgroundResource(R.drawable.paid);
					mFreeButtonMode = 0;
				}
				String url = AppInfoList.get(currentApp)
						.getFreeMarketUrl();
				Log.d(TAG, "" + url);
				// The store path is tried only when a market URL is present and hasMotoInfo is
				// false; otherwise the web URL is opened directly.
				if (url != null && url.length() > 0 && !hasMotoInfo) {
					url = url.trim();
					PackageManager pm = getPackageManager();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The intent is restricted to the store package and started only when exactly
					// one activity resolves; otherwise the web URL is used, so devices without
					// that store still get a page.
					i.setPackage("com.android.vending");
					List<ResolveInfo> list = pm.queryIntentActivities(i,
							PackageManager.MATCH_DEFAULT_ONLY);
					if (list != null && list.size() == 1) {
						Log.d(TAG, "go to google play");
						startActivity(i);
					} else {
						url = AppInfoList.get(currentApp)
								.getFreeWebUrl();
						goToUrl(url.trim());
					}
				} else {
					String webUrl = AppInfoList.get(currentApp)
							.getFreeWebUrl();
					goToUrl(webUrl.trim());
				}
			} else if (button.getId() == R.id.button_paid) {
				if (mPaidButtonMode == 0) {
					mPaid.setBackgroundResource(R.drawable.buy);
					mPaidButtonMode = 1;
				} else {
					mPaid.setBackgroundResource(R.drawable.free);
					mPaidButtonMode = 0;
				}
				String url = AppInfoList.get(currentApp)
						.getPaidMarketUrl();
				Log.d(TAG, "" + url);
				// Same store-first, web-fallback choice as the free button, using the paid URLs.
				if (url != null && url.length() > 0 && !hasMotoInfo) {
					url = url.trim();
					PackageManager pm = getPackageManager();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					i.setPackage("com.android.vending");
					List<ResolveInfo> list = pm.queryIntentActivities(i,
							PackageManager.MATCH_DEFAULT_ONLY);
					if (list != null && list.size() == 1) {
						Log.d(TAG, "go to google play");
						startActivity(i);
					} else {
						url = AppInfoList.get(currentApp)
								.getPaidWebUrl();
						goToUrl(url.trim());
					}
				} else {
					String webUrl = AppInfoList.get(currentApp)
							.getPaidWebUrl();
					goToUrl(webUrl.trim());
				}
			}
		}
	};

	/**
	 * SmallView的监听器，可视化SelectView
	 */
	private OnClickListener viewClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignores clicks on the already selected row, and any click before the clickapp step
			// has set mReservedView.
			if (v != mReservedView && mReservedView != null) {
				ImageView view;
				view = (ImageView) v.findViewById(R.id.app_icon);
				large.setDuration(100L);
				large.setFillAfter(true);
				view.startAnimation(large);
				ImageView previous;
				previous = (ImageView) mReservedView.findViewById(R.id.app_icon);
				small.setDuration(0L);
				small.setFillAfter(true);
				previous.startAnimation(small);
				mReservedView = v;
				TextView titleView = (TextView) v.findViewById(R.id.app_title);
				String name = titleView.getText().toString();
				// The index comes from the row title, so it relies on unique names; the first
				// matching app wins.
				int index = findIndexByName(name);
				AppInfo app = AppInfoList.get(index);
				mAppname.setText(app.getName());
				mDesc.setText(app.getDescription());
				mComment.setText(app.getReview());
				// Order matters: swap the adapter data, rebuild the dots for the new count, set
				// currentApp, recycle the cached bitmaps so every position decodes the new app's
				// screenshots, then move the gallery back to the first screenshot.
				adapter.changeData(app.getScreenUrlList());
				adapter.notifyDataSetChanged();
				CreatTipIcons(app.getScreenUrlList().size());// 根据当前程序个数更新下标界面
				currentApp = index;
				ClearCache();
				mGallery.setSelection(0);
				titleView.requestFocus();
			}
		}
	};

	/**
	 * 设置SmallView的监听器，在解析XML成功后调用
	 */
	private void setViewClickListener() {
		// Called once the rows exist; attaches the same listener to each row, found by app name.
		Iterator<AppInfo> it;

		if (!AppInfoList.isEmpty()) {
			it = AppInfoList.iterator();
			while (it.hasNext()) {
				View item = smallViewMap.get(it.next().getName());
				item.setOnClickListener(viewClickListener);
			}
		}
	}

	/**
	 * Supplies screenshot views: getView takes the bitmap from cache at its position, or decodes
	 * it and stores it there. LoadTask allocates cache before the clickapp step creates this
	 * adapter.
	 */
	class ImageAdapter extends BaseAdapter { // 图片数据适配器
		private Context mContext;
		private ArrayList<String> screenPathList;// 所有截图的路径动态获取

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public ImageAdapter(Context c, ArrayList<String> screenPaths) {
			mContext = c;
			screenPathList = screenPaths;
		}

		@Override
		public int getCount() { // 返回图片数量
			return screenPathList == null ? 0 : screenPathList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Reused views already carry the background, so only new views set it.
			if (convertView != null) {
				imageView = (ImageView) convertView;
			} else {
				imageView = new ImageView(mContext);
				imageView.setBackgroundResource(R.drawable.gallery);
			}
			Bitmap bm = null;
			if(cache[position] != null && !cache[position].isRecycled()){
				bm = cache[position];
			}else{
				if(screenPathList != null){
					if (position < screenPathList.size()) {
						// With resource data each entry is a resource id string; otherwise it is a
						// file path.
						if(DataFromResource){
							bm = loadBitmapfromAsset(Integer.valueOf(screenPathList
									.get(position)));
							cache[position] = bm;
						}else{
							bm = getLocalBitmap(screenPathList.get(position));
							cache[position] = bm;
						}
					}
				}
			}
			imageView.setImageBitmap(bm);
			imageView.setAdjustViewBounds(true);
			return imageView;
		}

		public void changeData(ArrayList<String> screenPathList) {
			this.screenPathList = screenPathList;
		}
	}

	/**
	 * Keeps the dots in step with the gallery: the selected position gets the select drawable and
	 * all others get unselect; positions beyond the dot count change nothing.
	 */
	class GalleryItemSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (position < viewList.size()) {
				for (int i = 0; i < viewList.size(); i++) {
					if (i != position) {
						ImageView tipView = (ImageView) viewList.get(i)
								.findViewById(R.id.tip_icon);
						tipView.setImageResource(R.drawable.unselect);
					} else {
						ImageView tipView = (ImageView) viewList.get(i)
								.findViewById(R.id.tip_icon);
						tipView.setImageResource(R.drawable.select);
					}
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	/**
	 * Loads the data and drives the UI. doInBackground runs on a worker thread and must not touch
	 * views, so it publishes flags handled on the main thread in order: InitView creates rows,
	 * icon sets each icon, clickapp selects the first row and wires listeners, adapter and dots,
	 * and screen refreshes the gallery. The network check comes last, so it never delays the first
	 * display.
	 */
	class LoadTask extends AsyncTask<Void, String, ArrayList<AppInfo>> {

		@Override
		protected ArrayList<AppInfo> doInBackground(Void... params) {
			mVersion = getVersion(AppStarActivity.this);
			Log.d(TAG, "mVersion:" + mVersion);
			
			// Version 1, the default when nothing is saved, selects the bundled resource.
			if (mVersion == 1) {
				Log.d(TAG, "Read xml from apk resource");
				AppInfoList = readXmlFromResource();// 初次加载
				
				ResourceIdConvertUrl();
				
				DataFromResource = true;
			} else {
				Log.d(TAG, "Read xml from Local File");
				// Any other version was saved after a complete download, so the private file and
				// images are expected to exist.
				AppInfoList = readXmlFromLocalFile();// 非初次加载
				DataFromLocal = true;
			}

			// 初次加载界面前显示信息
			this.publishProgress("InitView");
			
			// 初始化Icon内容
			MAXSCREENSIZE = MaxScreensSize();
			
			// Allocated after the list is known and before clickapp builds the adapter that reads
			// it.
			cache = new Bitmap[MAXSCREENSIZE];
			
			Iterator<AppInfo> it = AppInfoList.iterator();
			while (it.hasNext()) {
				AppInfo app = it.next();
				// Resource icons were already stored by ResourceIdConvertUrl; only local data is
				// decoded here.
				if (DataFromLocal) {
					String path = app.getIconUrl();
					Log.d(TAG, "Logopath:" + path);
					Bitmap icon = getLocalBitmap(path);
					App_Icons.put(app.getName(), icon);
				}
				this.publishProgress("icon", app.getName());
			}

			// 通过以上2次页面显示，变更主页以及几个SmallViews内容
			// 比较耗时的
			this.publishProgress("clickapp");
			
			this.publishProgress("screen");

			// smallview 以及 mainview 显示完成之前不加载网络资源
			// 网络检测
			if (!mIsLoad) {
				mIsLoad = true;
				Log.d(TAG, "Check whether it exsits a new version");
				DataFromInternetToLocal(AppStarActivity.this);
			}
			return AppInfoList;
		}

		// put相关数据到从属于UI的hashmap中，并显示在UI上
		@Override
		protected void onProgressUpdate(String... values) {
			// Dispatches on the first value; the icon flag carries the app name as its second
			// value.
			super.onProgressUpdate(values);
			String flag = values[0];
			if (flag.equals("null")) {
				Toast.makeText(getApplicationContext(),
						"暂时无法连接该站点，请您稍后再访问！", Toast.LENGTH_LONG).show();
				AppStarActivity.this.finish();
			} else if (flag.equals("InitView")) {
				InitAppView();
			} else if (flag.equals("icon")) {
				String appname = values[1];
				setAppIcon(appname);
			} else if (flag.equals("clickapp")) {
				// ******Title******//
				mReservedView = firstLogo;
				// The first row becomes the reserved row, so later clicks on other rows enlarge
				// them and reset this one; its icon is enlarged at once, with no visible
				// animation.
				mReservedView.requestFocus();
				ImageView view;
				view = (ImageView) mReservedView.findViewById(R.id.app_icon);
				large.setDuration(0L);
				large.setFillAfter(true);
				view.startAnimation(large);
				setViewClickListener();

				//****Free&Paid Control****
				mFree.setOnClickListener(buttonClickListener);
				mPaid.setOnClickListener(buttonClickListener);
				
				//****ViewFlipper****//
				adapter = new ImageAdapter(AppStarActivity.this, AppInfoList
						.get(0).getScreenUrlList());
				
				mGallery.setAdapter(adapter);
				mGallery.setOnItemSelectedListener(new GalleryItemSelectedListener());
				
				// Dots for the first app, matching the adapter just created.
				CreatTipIcons(AppInfoList.get(0).getScreenUrlList().size());
			} else if (flag.equals("screen")) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<AppInfo> result) {
		}
	}

	/**
	 * 是否需要更新
	 * 
	 * @return 需要更新返回真，无需更新返回假
	 */
	public static boolean checkUpdate() {
		// Reflects only the most recent static parse of the remote XML; false before any check.
		return XmlNeedUpdate;
	}

	/**
	 * Both overloads write "version" into the preferences file named by TAG_APPSTAR; this one uses
	 * the activity itself as context.
	 */
	private void setVersion(int Version) {
		SharedPreferences settings = getSharedPreferences(TAG_APPSTAR,
				MODE_PRIVATE);
		settings.edit().putInt("version", Version).commit();
		Log.d(TAG, "SaveVersion:" + mVersion);
	}

	/**
	 * Static form for the network helpers, which only have a Context.
	 */
	private static void setVersion(int Version, Context c) {
		SharedPreferences settings = c.getSharedPreferences(TAG_APPSTAR,
				MODE_PRIVATE);
		settings.edit().putInt("version", Version).commit();
		Log.d(TAG, "SaveVersion:" + mVersion);
	}

	/**
	 * Returns 1 when nothing is saved, which sends LoadTask to the bundled resource.
	 */
	private static int getVersion(Context c) {
		SharedPreferences settings = c.getSharedPreferences(TAG_APPSTAR,
				MODE_PRIVATE);
		return settings.getInt("version", 1);
	}

	/**
	 * 获取本地xml文件的输入流
	 */
	private InputStream getAppInfoFromFile() {
		// openFileInput reads the app's private storage, not DIR_APPSTAR, and the stream is null
		// when the file is missing.
		InputStream is = null;
		try {
			is = openFileInput("AppInfo.xml");
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
		return is;
	}

	/**
	 * 在本地存储XML文件数据
	 * 
	 * @param apl
	 *            从网络上获得的AppInfo的List
	 */
	private static void SaveAppInfoToFile(ArrayList<AppInfo> apl, Context c) {
		// Writes the remote list as private XML in the schema the parsers read. Icon and screen
		// elements hold the local paths where the images were saved, not the remote URLs, so the
		// next start decodes from disk. Text is escaped with htmlEncode, and String.valueOf turns
		// a missing value into the text "null".
		Iterator<AppInfo> it;
		FileOutputStream writer;

		if (apl != null) {
			it = apl.iterator();
			try {
				writer = c.openFileOutput("AppInfo.xml", Context.MODE_PRIVATE);
				StringBuilder sb = new StringBuilder();
				// The root version is mVersion, which parse(is) reads back and stores on the next
				// start.
				sb.append("<" + TAG_APPSTAR + " version=\"" + mVersion + "\">");
				while (it.hasNext()) {
					AppInfo app = it.next();
					sb.append("<" + TAG_APP + ">");
					sb.append("<" + TAG_NAME + ">" + TextUtils.htmlEncode(String.valueOf(app.getName())) + "</"
							+ TAG_NAME + ">");
					sb.append("<" + TAG_ICON + ">" + TextUtils.htmlEncode(DIR_APPSTAR
							+ app.getName()) + "/AppLogo</" + TAG_ICON + ">");
					sb.append("<" + TAG_DESC + ">" + TextUtils.htmlEncode(String.valueOf(app.getDescription()))
							+ "</" + TAG_DESC + ">");
					// The attribute is named action; the parsers read attribute index 0 whatever
					// its name.
					sb.append("<" + TAG_LITEURL + " action=\"" + ATTR_MARKET
							+ "\" > " + TextUtils.htmlEncode(String.valueOf(app.getFreeMarketUrl())) + "</"
							+ TAG_LITEURL + ">");
					sb.append("<" + TAG_LITEURL + " action=\"" + ATTR_WEB
							+ "\">" + TextUtils.htmlEncode(String.valueOf(app.getFreeWebUrl())) + "</" + TAG_LITEURL
							+ ">");
					sb.append("<" + TAG_PROURL + " action=\"" + ATTR_MARKET
							+ "\">" + TextUtils.htmlEncode(String.valueOf(app.getPaidMarketUrl())) + "</"
							+ TAG_PROURL + ">");
					sb.append("<" + TAG_PROURL + " action=\"" + ATTR_WEB
							+ "\">" + TextUtils.htmlEncode(String.valueOf(app.getPaidWebUrl())) + "</" + TAG_PROURL
							+ ">");
					sb.append("<" + TAG_REVIEW + ">" + TextUtils.htmlEncode(String.valueOf(app.getReview())) + "</"
							+ TAG_REVIEW + ">");
					sb.append("<" + TAG_SCREENS + " version=\""
							+ app.getScreenVersion() + "\">");
					String screenpath = DIR_APPSTAR + app.getName() + "/Screen_";
					// Numbered from 1 to match the "Screen_" + i names used when downloading; for
					// example, three URLs give Screen_1 to Screen_3.
					for (int i = 1; i <= app.getScreenUrlList().size(); i++) {
						sb.append("<" + TAG_SCREEN + ">" + TextUtils.htmlEncode(screenpath) + i
								+ "</" + TAG_SCREEN + ">");
					}
					sb.append("</" + TAG_SCREENS + ">");
					sb.append("</" + TAG_APP + ">");
				}
				sb.append("</" + TAG_APPSTAR + ">");
				byte[] b = sb.toString().getBytes();
				writer.write(b);
				writer.close();
				Log.d(TAG, "save appinfo to xml file");
			} catch (IOException e) {
				// without the file, the next start reads the built-in list again
				setVersion(Integer.valueOf(ATTR_VERSION), c);
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "appInfoList is null");
		}
	}

	/**
	 * 清除程序启动后的各种Bitmap
	 */
	private void ClearCache() {
		// Walks all MAXSCREENSIZE slots, recycling and nulling each live bitmap so getView decodes
		// again.
		for (int i = 0; i < MAXSCREENSIZE; i++) {
			if (cache[i] != null && !cache[i].isRecycled()) {
				cache[i].recycle();
				cache[i] = null;
			}
		}
	}

	/**
	 * A plain view intent, so the system picks whichever app handles the URL.
	 */
	private void goToUrl(String url) {
		Log.d(TAG, "go to url:" + url);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	/**
	 * 返回Gallery的最大值
	 * 
	 * @return 当前列表中所有app的screen个数最多的值
	 */
	private int MaxScreensSize() {
		// Example: apps with 6, 5 and 5 screenshots give 6; a null or empty list gives 0.
		int max = 0;
		if (AppInfoList != null) {
			int appCount = AppInfoList.size();
			for (int i = 0; i < appCount; i++) {
				int screenCount = AppInfoList.get(i).getScreenUrlList().size();
				if (screenCount > max) {
					max = screenCount;
				}
			}
			return max;
		} else {
			return max;
		}
	}

	/**
	 * Linear scan returning the first index whose name matches, or -1 when none does.
	 */
	private int findIndexByName(String name) {
		int index = -1;
		int num = AppInfoList.size();
		for (index = 0; index < num; index++) {
			if (name.equals(AppInfoList.get(index).getName())) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Read from the launch intent in onCreate; it also keeps both buttons from using the store
	 * path.
	 */
	private boolean hasMotoInfo = false;

	/**
	 * 从网络取得最新应用信息，并保存图片和xml到本地
	 * 
	 * @param c
	 *            调用Activity的上下文
	 */
	private static void DataFromInternetToLocal(Context c) {
		// Runs on LoadTask's worker thread; network errors are logged and leave netAppList null.
		// It proceeds only when checkUpdate reports a newer remote version, then downloads all
		// icons and then all screenshots, stopping at the first failure. The version and XML are
		// saved only if everything succeeded, so a partial download leaves the previous version
		// and file in place.
		ArrayList<AppInfo> netAppList = null;

		// 从网络读取XML
		try {
			netAppList = readXmlFromNet(getVersion(c));
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (AppStarActivity.checkUpdate()) {
			Log.d(TAG, "Get from Internet");
			if (netAppList != null) {
				Iterator<AppInfo> itr = netAppList.iterator();
				while (itr.hasNext() && PictureIsComplete) {
					AppInfo app = itr.next();
					Log.i(TAG, "iconUrl:" + app.getIconUrl());
					BitmapFromInternetToLocal(app.getIconUrl(), app.getName(),
							"AppLogo");
				}
				// -----------------------
				// 加载应用的缩略图
				if (PictureIsComplete) {
					Iterator<AppInfo> appit = netAppList.iterator();
					while (appit.hasNext() && PictureIsComplete) {
						AppInfo app = appit.next();
						Log.d(TAG, "Loading:" + app.getName());
						Iterator<String> strit = app.getScreenUrlList()
								.iterator();
						int i = 1;
						while (strit.hasNext() && PictureIsComplete) {
							String ScreenUrl = strit.next();
							Log.d(TAG, "Url:" + ScreenUrl);
							BitmapFromInternetToLocal(ScreenUrl,
									app.getName(), "Screen_" + i);
							i++;
						}
					}
				}
				// -----------------------
				// 替换新的xml文件
				if (PictureIsComplete) {
					Log.i(TAG, "Data from Internet Have been Saved in Local File");
					// The version is stored before the file is written; if writing fails,
					// SaveAppInfoToFile sets it back to 1.
					setVersion(mVersion, c);
					SaveAppInfoToFile(netAppList, c);
					// Cleared after success, so a later LoadTask in the same process checks the
					// network again.
					mIsLoad = false;
				}
			}
		}
	}
}
