/*
 * Shows the downloadable dictionary products grouped by supplier, and opens a detail screen when
 * one is tapped. On create, a progress dialog appears and loadTask runs. It reuses the static
 * mInfoList cache if one exists. Otherwise it fetches a version XML, compares its version with the
 * one saved on disk, and downloads and saves the JSON product list only when the online version is
 * newer; failing that, it falls back to the local copy and then to a download with no version
 * check. The list is filtered by the optional "to"/"from" extras, grouped by localized supplier,
 * and drawn as a title plus a ListView per supplier.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.log.UserBehaviorLogger;
import com.pelrofen.util.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DictListActivity extends Activity {
	public class MyListView extends ListView {
		private int mListNum = 0;
		private Context mContext;

		public MyListView(Context context) {
			super(context);
			mContext = context;
		}

		public MyListView(Context context, int num) {
			super(context);
			mContext = context;
			mListNum = num;
		}

		/**
		 * Derives a width of the screen width minus 20dp and a height of mListNum rows of 46dp;
		 * for example, density 2 and 3 rows give 276 px. Only the width and the fixed 400 are
		 * passed to the superclass as measure specs, and the computed height is only logged.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			float desity = mContext.getResources().getDisplayMetrics().density;
			int width = mContext.getResources().getDisplayMetrics().widthPixels - (int) (20 * desity);
			int height = mListNum * (int) (46 * desity);
			AppUtil.LOGE(TAG, "onMeasure" + " height " + height);
			AppUtil.LOGE(TAG, "onMeasure" + " width " + width);
			AppUtil.LOGE(TAG, "onMeasure" + " widthMeasureSpec " + widthMeasureSpec);
			AppUtil.LOGE(TAG, "onMeasure" + " heightMeasureSpec " + heightMeasureSpec);
			super.onMeasure(width, 400);
		}
	}

	static class LocalName {
		public LocalName() {

		}

		public LocalName(String locale, String localName, String localcata) {
			this.locale = locale;
			this.localName = localName;
			localCatalog = localcata;
		}

		@Expose
		private String locale;
		@Expose
		private String localName;
		@Expose
		private String localCatalog;
	}

	/**
	 * One dictionary inside a product: its id, its source and destination languages, and the
	 * per-locale names read by getDictNameByLocale and getDictCataByLocale.
	 */
	public static class DictInfoItem {
		@Expose
		private String id;
		@Expose
		private String version;
		@Expose
		private String sourceLang;
		@Expose
		private String destlang;

		public String getFromLang() {
			return sourceLang;
		}

		public String getToLang() {
			return destlang;
		}

		public String getId() {
			return id;
		}

		@Expose
		private List<LocalName> localName = new Vector<LocalName>();
	}

	/**
	 * Same two-request flow as readFromNet, but the version XML is read by parserUpdateUrl, which
	 * never compares against the locally saved version. The JSON list is therefore downloaded
	 * whenever the XML yields text. Any non-200 reply or exception results in null and is only
	 * printed.
	 */
	List<ProductItem> readFromNetWithNoVersion() {
		List<ProductItem> mList = null;

		HttpURLConnection listCon = null;
		HttpURLConnection dictCon = null;

		try {
			URL u = new URL(DICTLIST_VERSION_URL);
			listCon = (HttpURLConnection) u.openConnection();
			listUpdateUrl = null;
			listCon.setConnectTimeout(5000);
			listCon.setReadTimeout(10000);
			AppUtil.LOGE("", "getting dictInfo");
			AppUtil.LOGE(TAG, "getResponseCode : " + Integer.toString(listCon.getResponseCode()));
			if (listCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				AppUtil.LOGE("", "get dictInfo success content:" + listCon.getContent().toString());

				listUpdateUrl = parserUpdateUrl(listCon.getInputStream());
				if (listUpdateUrl == null) {
					AppUtil.LOGE("", "no need to update dictInfo");
				} else {
					AppUtil.LOGE("", "get DictList version success:" + listUpdateUrl);
				}
			}
			if (listUpdateUrl != null) {
				AppUtil.LOGE(TAG, "IS_Andr_DictList.json has update: " + listUpdateUrl);
				URL u2 = new URL(listUpdateUrl);
				dictCon = (HttpURLConnection) u2.openConnection();
				dictCon.setConnectTimeout(5000);
				dictCon.setReadTimeout(30000);
				AppUtil.LOGE(TAG, "adCon.getResponseCode() " + Integer.toString(dictCon.getResponseCode()));
				if (dictCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = dictCon.getInputStream();
					mList = parse(inputStream);
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (listCon != null) {
				listCon.disconnect();
			}
			if (dictCon != null) {
				dictCon.disconnect();
			}
		}
		return mList;
	}

	/**
	 * Fetches the version XML with a 5s connect and 10s read timeout. parserVersion returns the
	 * list URL only when the online version is above the saved one, and as side effects sets
	 * onlineVersion and has_update. If a URL came back, a second connection with a 30s read
	 * timeout downloads the JSON, and parse turns it into ProductItems. Both connections are
	 * disconnected in finally.
	 */
	List<ProductItem> readFromNet() {
		List<ProductItem> mList = null;

		HttpURLConnection listCon = null;
		HttpURLConnection dictCon = null;

		try {
			URL u = new URL(DICTLIST_VERSION_URL);
			listCon = (HttpURLConnection) u.openConnection();
			// Reset before each attempt because saveVerToLocal later writes this shared field into
			// the local version file, and a stale URL from an earlier call must not be reused.
			listUpdateUrl = null;
			listCon.setConnectTimeout(5000);
			listCon.setReadTimeout(10000);
			AppUtil.LOGE("", "getting dictInfo");
			AppUtil.LOGE(TAG, "getResponseCode : " + Integer.toString(listCon.getResponseCode()));
			if (listCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				AppUtil.LOGE("", "get dictInfo success content:" + listCon.getContent().toString());

				listUpdateUrl = parserVersion(listCon.getInputStream());
				if (listUpdateUrl == null) {
					AppUtil.LOGE("", "no need to update dictInfo");
				} else {
					AppUtil.LOGE("", "get DictList version success:" + listUpdateUrl);
				}
			}
			// Null here covers both "no newer version" and "version request failed"; only the
			// first of these sets has_update.
			if (listUpdateUrl != null) {
				AppUtil.LOGE(TAG, "IS_Andr_DictList.json has update: " + listUpdateUrl);
				URL u2 = new URL(listUpdateUrl);
				dictCon = (HttpURLConnection) u2.openConnection();
				dictCon.setConnectTimeout(5000);
				dictCon.setReadTimeout(30000);
				AppUtil.LOGE(TAG, "adCon.getResponseCode() " + Integer.toString(dictCon.getResponseCode()));
				if (dictCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = dictCon.getInputStream();
					mList = parse(inputStream);
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (listCon != null) {
				listCon.disconnect();
			}
			if (dictCon != null) {
				dictCon.disconnect();
			}
		}
		return mList;
	}

	/**
	 * Per-locale product name and supplier. The constructor gives dictInfo an empty list, so
	 * getDictinfo returns a list unless setDictInfo was given null.
	 */
	static class Localization {
		public Localization() {
			dictInfo = new Vector<String>();
		}

		@Expose
		private String locale;
		@Expose
		private String localName;
		@Expose
		private String localSupplier;

		public void setDictInfo(List<String> temp) {
			dictInfo = temp;
		}

		public List<String> getDictinfo() {
			return dictInfo;
		}

		@Expose
		private List<String> dictInfo;

	}

	public static class ProductItem {

		/**
		 * Defaults are flag "nothing" and empty lists; Gson builds through this constructor and
		 * overwrites whichever fields the JSON holds.
		 */
		public ProductItem() {
			flag = new String("nothing");
			dicts = new Vector<DictInfoItem>();
			localizations = new Vector<Localization>();
		}

		/**
		 * Shallow copy: dicts and localizations are the same list objects as in the source, so
		 * changes to them show in both. image_version is not carried over.
		 */
		public ProductItem(ProductItem product) {
			productID = product.productID;
			version = product.version;
			supplier = product.supplier;
			flag = product.flag;
			dicts = product.dicts;
			localizations = product.localizations;
			isDownloading = product.isDownloading;
		}

		public String getSampleImageVer() {
			return image_version;
		}

		public String getProductID() {
			return productID;
		}

		public List<DictInfoItem> getDicts() {
			return dicts;
		}

		/**
		 * Returns IS_DOWNLOADING while a download is flagged. Otherwise it returns the JSON flag,
		 * such as "new" or "sale", which dictListItemView maps to icons.
		 */
		public String getStutus() {
			AppUtil.LOGE(TAG, productID + " Product get Stutus " + "isDownloading" + isDownloading);
			if (isDownloading) {
				return new String(IS_DOWNLOADING);
			}
			return flag;
		}

		public void setIsDownloading(boolean isdown) {
			isDownloading = isdown;
		}

		private boolean isDownloading = false;
		@Expose
		private String productID;

		/**
		 * Matches by substring, so a localization with locale "zh" fits the tag "zh_CN". The loop
		 * does not stop at a match, so the last match wins. With no match, the last "en" entry is
		 * used, and null comes back if neither exists; both return paths give the same value.
		 */
		public Localization getProductLocalizationsByLocale(String lang_tag) {
			int i = 0;
			Localization mLocalization = null;
			for (i = 0; i < localizations.size(); i++) {
				if (lang_tag.contains(localizations.get(i).locale)) {
					mLocalization = localizations.get(i);
				}
			}
			if (mLocalization == null) {
				for (i = 0; i < localizations.size(); i++) {
					if (localizations.get(i).locale.equalsIgnoreCase("en")) {
						mLocalization = localizations.get(i);
					}
				}
			} else {
				return mLocalization;
			}
			return mLocalization;
		}

		/**
		 * Same locale matching as getProductLocalizationsByLocale, applied to localName. A
		 * matching entry whose localName is null leaves the result null, so the search falls
		 * through to the "en" entry.
		 */
		public String getProductLocalNameByLocale(String lang_tag) {
			String productLocalName = null;
			int i = 0;
			for (i = 0; i < localizations.size(); i++) {
				if (lang_tag.contains(localizations.get(i).locale)) {
					productLocalName = localizations.get(i).localName;
				}
			}
			if (productLocalName == null) {
				for (i = 0; i < localizations.size(); i++) {
					if (localizations.get(i).locale.equalsIgnoreCase("en")) {
						productLocalName = localizations.get(i).localName;
					}
				}
			} else {
				return productLocalName;
			}
			return productLocalName;
		}

		/**
		 * Unlike the product-level lookups, this takes the first match. For the first dict whose
		 * id equals dict_id ignoring case, it returns the first locale contained in lang_tag, else
		 * the first "en" entry. If that dict has neither, later dicts with the same id are tried,
		 * and null is returned at the end.
		 */
		public String getDictNameByLocale(String dict_id, String lang_tag) {
			String target_dict_name = null;
			int i = 0;
			int j = 0;
			for (i = 0; i < dicts.size(); i++) {
				AppUtil.LOGE(TAG, "dicts id " + dicts.get(i).id);
				AppUtil.LOGE(TAG, "target id " + dict_id);
				if (dicts.get(i).id.equalsIgnoreCase(dict_id)) {

					for (j = 0; j < dicts.get(i).localName.size(); j++) {
						if (lang_tag.contains(dicts.get(i).localName.get(j).locale)) {
							target_dict_name = dicts.get(i).localName.get(j).localName;
							return target_dict_name;
						}
					}
					for (j = 0; j < dicts.get(i).localName.size(); j++) {
						if (dicts.get(i).localName.get(j).locale.equalsIgnoreCase("en")) {
							return dicts.get(i).localName.get(j).localName;
						}
					}
				}
			}
			return target_dict_name;
		}

		/**
		 * Same first-match search as getDictNameByLocale, but returns localCatalog instead of
		 * localName.
		 */
		public String getDictCataByLocale(String dict_id, String lang_tag) {
			String target_dict_cata = null;
			int i = 0;
			int j = 0;
			for (i = 0; i < dicts.size(); i++) {
				if (dicts.get(i).id.equalsIgnoreCase(dict_id)) {
					for (j = 0; j < dicts.get(i).localName.size(); j++) {
						if (lang_tag.contains(dicts.get(i).localName.get(j).locale)) {
							target_dict_cata = dicts.get(i).localName.get(j).localCatalog;
							return target_dict_cata;
						}
					}
					for (j = 0; j < dicts.get(i).localName.size(); j++) {
						if (dicts.get(i).localName.get(j).locale.equalsIgnoreCase("en")) {
							return dicts.get(i).localName.get(j).localCatalog;
						}
					}
				}
			}
			return target_dict_cata;
		}

		/**
		 * Same last-match substring search with an "en" fallback as getProductLocalNameByLocale,
		 * returning localSupplier. initUi groups products by this value.
		 */
		public String getDictSupplierByLocale(String lang_tag) {
			String dictSupplier = null;
			int i = 0;
			for (i = 0; i < localizations.size(); i++) {
				if (lang_tag.contains(localizations.get(i).locale)) {
					dictSupplier = localizations.get(i).localSupplier;
				}
			}
			if (dictSupplier == null) {
				for (i = 0; i < localizations.size(); i++) {
					if (localizations.get(i).locale.equalsIgnoreCase("en")) {
						dictSupplier = localizations.get(i).localSupplier;
					}
				}
			} else {
				return dictSupplier;
			}
			return dictSupplier;
		}

		/**
		 * Returns the id of the first dict whose source and destination both equal the arguments
		 * ignoring case. It returns null when none fits or dicts is empty.
		 */
		public String isLanguageFit(String fromLang, String toLang) {

			if (dicts.size() > 0) {
				for (int i = 0; i < dicts.size(); i++) {

					if (dicts.get(i).getFromLang().equalsIgnoreCase(fromLang)
							&& dicts.get(i).getToLang().equalsIgnoreCase(toLang)) {
						return dicts.get(i).getId();
					}
				}
			}

			return null;
		}

		/**
		 * Like the two-argument form, but checks only the destination language.
		 */
		public String isLanguageFit(String toLang) {

			if (dicts.size() > 0) {
				for (int i = 0; i < dicts.size(); i++) {

					if (dicts.get(i).getToLang().equalsIgnoreCase(toLang)) {
						return dicts.get(i).getId();
					}
				}
			}

			return null;
		}

		@Expose
		private String supplier;
		@Expose
		private String version;
		@Expose
		private String flag;
		@Expose
		private String image_version;
		@Expose
		private List<DictInfoItem> dicts;
		@Expose
		private List<Localization> localizations;
	}

	/**
	 * Static cache shared across activity instances. loadTask returns it unchanged when it is
	 * non-empty, and onBackPressed clears it so the next launch reloads.
	 */
	public static List<ProductItem> mInfoList = null;

	/**
	 * Runs the load chain off the UI thread and builds the UI on completion. Network, local file
	 * and the unchecked download are tried in that order. The result is also stored in mInfoList,
	 * which onPostExecute reads instead of its parameter.
	 */
	class loadTask extends AsyncTask<String, Void, List<ProductItem>> {

		@Override
		protected List<ProductItem> doInBackground(String... params) {
			// reuse the list already loaded in memory
			if (mInfoList != null && mInfoList.size() > 0) {
				return mInfoList;
			} else {
				// init mInfoList from net
				mInfoList = readFromNet();
				AppUtil.LOGE(TAG, "Has DictList:" + (mInfoList != null));
				// 下载了新的字典资源信息,存储到本地
				if (mInfoList != null) {
					AppUtil.LOGE(TAG, "DictList size:" + mInfoList.size());
					saveToLocal(mInfoList);
					// onlineVersion stays -1 unless a version XML was parsed, so the version file
					// is written only together with a freshly downloaded list.
					if (onlineVersion != -1) {
						saveVerToLocal();
					}

				} else {

					// The server reported a newer version but its list could not be downloaded.
					// Returning null leaves mInfoList null, so onPostExecute shows the no-list
					// message and closes instead of showing the older local copy.
					if (has_update) {
						return null;
					}

					AppUtil.LOGD(TAG, "read DictInfo from local");
					mInfoList = DictUtil.readLocalDictInfoList();
				}
				AppUtil.LOGD(TAG, "After get DictInfo , Has DictList:" + (mInfoList != null));
				// 网上查看没有新的，本地也没有,即本地资源删除了
				if (mInfoList == null) {
					// This path ignores the saved version, so the list is fetched even when the
					// saved version equals the online one.
					mInfoList = readFromNetWithNoVersion();
				}
				if (mInfoList != null) {
					// DOWNLOADING_DICTS is a single string and membership is a substring test. A
					// product id that appears inside another listed id is therefore also flagged.
					String downloading = PreferenceManager.getDefaultSharedPreferences(DictListActivity.this).getString(
							DictUtil.DOWNLOADING_DICTS, null);
					if (null != downloading) {
						for (int i = 0; i < mInfoList.size(); i++) {
							if (downloading.contains(mInfoList.get(i).getProductID())) {
								mInfoList.get(i).setIsDownloading(true);
							}
						}
					}
				}
				return mInfoList;
			}
		}

		/**
		 * Writes the file that readVersionFromLocal parses: three spaces, then
		 * <IS_DictList_Version ver="N">URL</IS_DictList_Version>. For example, onlineVersion 7 is
		 * stored as ver="7"; a later online version 7 then counts as no update, and only 8 or more
		 * triggers a download.
		 */
		private void saveVerToLocal() {

			AppUtil.LOGD(TAG, "saveVerToLocal() onlineVersion:" + onlineVersion);

			// Writes nothing unless both a parsed version and the list URL are present.
			if (onlineVersion >= 0 && listUpdateUrl != null) {
				File ver_file = new File(DictUtil.DIR_DICT + "/public/config/");

				if (!ver_file.exists()) {
					ver_file.mkdirs();
				}

				ver_file = new File(DictListActivity.LOCAL_DICTLIST_VERSION);

				if (ver_file.exists()) {
					ver_file.delete();
				}

				try {
					FileOutputStream fileOutputStream = new FileOutputStream(ver_file);
					String versionXml = new String("<IS_DictList_Version ver=\"" + onlineVersion + "\">" + listUpdateUrl
							+ "</IS_DictList_Version>");
					String space = "   ";
					byte bytes[] = space.getBytes("utf-8");
					fileOutputStream.write(bytes);
					bytes = versionXml.getBytes("utf-8");
					fileOutputStream.write(bytes);

					fileOutputStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(List<ProductItem> result) {
			// Tests the field rather than result; after doInBackground both hold the same list.
			// The dialog is dismissed in both branches.
			if (mInfoList == null) {
				Toast.makeText(DictListActivity.this, R.string.a_dictlist_msg_no_available_list, Toast.LENGTH_LONG)
						.show();
				mProgressDialog.dismiss();
				finish();
			} else {
				// Clears any views that onResume already built from the cached list, so the
				// supplier groups are not added twice.
				mLinearLayout.removeAllViews();
				initUi(mInfoList);
				mProgressDialog.dismiss();
				mLinearLayout.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected void onPreExecute() {
			// Drops any stored DICT_LIST_VERSION preference before loading. The version that
			// parserVersion compares comes from the LOCAL_DICTLIST_VERSION file, not from this
			// preference.
			if (PreferenceManager.getDefaultSharedPreferences(DictListActivity.this).contains(DICT_LIST_VERSION)) {
				PreferenceManager.getDefaultSharedPreferences(DictListActivity.this).edit().remove(DICT_LIST_VERSION)
						.commit();
			}
		}

		private void saveToLocal(List<ProductItem> mInfoList) {

			AppUtil.LOGD(TAG, "saveToLocal()");
			File infoFile = new File(DictUtil.DIR_DICT + "/public/config/");
			if (!infoFile.exists()) {
				infoFile.mkdirs();
			}

			infoFile = new File(INFO_PATH);

			if (infoFile.exists()) {
				if (!infoFile.delete()) {
					AppUtil.LOGE("", "Delete Failed");
				}
			}

			GsonBuilder gsonb = new GsonBuilder();
			gsonb.excludeFieldsWithoutExposeAnnotation();
			Gson gson = gsonb.create();
			Type productListType = new TypeToken<List<ProductItem>>() {
			}.getType();
			String mJsonString = gson.toJson(mInfoList, productListType);

			FileOutputStream fileOutputStream;
			try {
				fileOutputStream = new FileOutputStream(infoFile, false);
				byte a[] = mJsonString.getBytes("utf-8");
				fileOutputStream.write(a);
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * One supplier group built by initUi. dictList, dictIdList and statusList are parallel lists,
	 * with index i of each describing the same product, and dictListAdapter reads them by
	 * position.
	 */
	static class DictItem {
		public Vector<String> dictList;
		public Vector<String> dictIdList;
		public String merchantName;
		public Vector<String> statusList;
	}

	private static final String ENCODE_UTF_8 = "utf-8";
	public static final String TAG_DEFAULT = "default";
	private static final String TAG = "DictListActivity";

	/**
	 * -1 means no version was parsed in this activity. parserVersion or parserUpdateUrl set it,
	 * and saveVerToLocal reads it.
	 */
	public int onlineVersion = -1;
	public static final String DICT_LIST_VERSION = "dict_list_version";
	public static String DICTLIST_VERSION_URL = "http://resource.example/appdata/CamDictionary/Andr/v2/config/IS_Andr_DictList_Version.xml";

	public static String LOCAL_DICTLIST_VERSION = DictUtil.DIR_DICT + "/public/config/"
			+ "IS_Andr_DictList_Version.xml";
	public static String PATH_TEMP = DictUtil.DIR_DICT + "/temp/";

	public static String PATH_PUBLIC = DictUtil.DIR_DICT + "/public/";

	public static final String INFO_PATH = DictUtil.DIR_DICT + "public/config/" + "IS_Andr_DictList.json";

	/**
	 * Rebuilt on every initUi call; each entry feeds one ListView.
	 */
	public static Vector<DictItem> mDictList = null;
	ProgressDialog mProgressDialog;

	private LinearLayout mLinearLayout;

	/**
	 * Set from the version XML text by readFromNet or readFromNetWithNoVersion, and written into
	 * the local version file by saveVerToLocal.
	 */
	private String listUpdateUrl = null;
	/**
	 * Set by parserVersion when the online version is above the local one. doInBackground then
	 * returns null after a failed list download instead of using the local copy.
	 */
	private boolean has_update = false;

	/**
	 * Status string that getStutus returns for flagged products; dictListItemView compares against
	 * it to choose the loading icon.
	 */
	private static String IS_DOWNLOADING = "is_downloading";

	/**
	 * View id given to each row's icon so the name text can be placed RIGHT_OF it.
	 */
	private static int DICT_ITEM_ID = 1001;

	/**
	 * The dialog is created before loadData because onPostExecute dismisses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictlist);
		mLinearLayout = (LinearLayout) findViewById(R.id.dictListLayout);

		showProgressDialog();
		loadData();
	}

	/**
	 * Only dismisses the dialog; onPostExecute later calls dismiss again on the same object.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void loadData() {
		new loadTask().execute();

	}

	/**
	 * Filters the products by the intent's "to"/"from" extras, groups them into mDictList by
	 * localized supplier, and adds a title and a fixed-height ListView per group to mLinearLayout.
	 * Callers clear mLinearLayout first.
	 */
	private void initUi(List<ProductItem> infoList) {

		int i = 0;
		int j = 0;

		// This local variable hides the static mInfoList, so the filtering below never changes the
		// cache.
		List<ProductItem> mInfoList = infoList;
		// 获取extra
		Bundle bundle = getIntent().getExtras();
		String from = null;
		String to = null;
		if (bundle != null) {
			to = bundle.getString("to");
			from = bundle.getString("from");
			AppUtil.LOGE(TAG, "toLang :" + (TextUtils.isEmpty(to) ? " null" : to));
			AppUtil.LOGE(TAG, "fromLang :" + (TextUtils.isEmpty(from) ? " null" : from));
			if (!TextUtils.isEmpty(to)) {
				List<ProductItem> fitList = new Vector<ProductItem>();
				// A missing or one-character "from" counts as no source language. Any product with
				// a dict whose destination equals "to" is kept, and break adds each product only
				// once.
				if (TextUtils.isEmpty(from) || from.length() <= 1) {
					for (i = 0; i < infoList.size(); i++) {
						for (j = 0; j < infoList.get(i).getDicts().size(); j++) {
							if (infoList.get(i).getDicts().get(j).destlang.equalsIgnoreCase(to)) {
								fitList.add(infoList.get(i));
								break;
							}

						}
					}
				} else {
					for (i = 0; i < infoList.size(); i++) {
						for (j = 0; j < infoList.get(i).getDicts().size(); j++) {
							if (infoList.get(i).getDicts().get(j).sourceLang.equalsIgnoreCase(from)
									&& infoList.get(i).getDicts().get(j).destlang.equalsIgnoreCase(to)) {
								fitList.add(infoList.get(i));
								break;
							}
						}
					}
				}
				// When nothing fits, finish() only requests closing. The method carries on with
				// the unfiltered list until the activity goes away.
				if (fitList.size() > 0) {
					mInfoList = fitList;
				} else {
					Toast.makeText(this, R.string.a_global_hint_no_dict_fits, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		} else {
			AppUtil.LOGE(TAG, "extra is null");
		}

		mDictList = new Vector<DictItem>();
		if (null == mInfoList) {
			Toast.makeText(this, R.string.a_dictlist_msg_no_available_list, Toast.LENGTH_LONG).show();
			finish();
		}
		boolean isNewMerchant = true;
		// Grouping example: products A (supplier X), B (Y) and C (x) give groups X:[A,C] and
		// Y:[B]. Supplier names compare ignoring case, and the first product always opens a new
		// group.
		for (i = 0; i < mInfoList.size(); i++) {
			// Locale.toString gives tags such as "en_US", so a locale entry "en" matches by
			// substring.
			String lang = Locale.getDefault().toString();
			isNewMerchant = true;
			AppUtil.LOGD(TAG, "for test confusion " + "null == tempList" + " tempList.get(i).getProductID() "
					+ mInfoList.get(i).getProductID());
			if (i != 0) {
				for (j = 0; j < mDictList.size(); j++) {
					// 如果merchantName 一样 将此章放进dictlist/dictidlist中
					if (mInfoList.get(i).getDictSupplierByLocale(lang).equalsIgnoreCase(mDictList.get(j).merchantName)) {
						mDictList.get(j).dictIdList.add(mInfoList.get(i).getProductID());
						mDictList.get(j).dictList.add(mInfoList.get(i).getProductLocalNameByLocale(lang));
						mDictList.get(j).statusList.add(mInfoList.get(i).getStutus());
						isNewMerchant = false;
					}
				}
				if (isNewMerchant) {
					DictItem mDictitem = new DictItem();
					mDictitem.dictIdList = new Vector<String>();
					mDictitem.dictList = new Vector<String>();
					mDictitem.statusList = new Vector<String>();
					mDictitem.merchantName = mInfoList.get(i).getDictSupplierByLocale(lang);
					mDictitem.dictList.add(mInfoList.get(i).getProductLocalNameByLocale(lang));
					mDictitem.dictIdList.add(mInfoList.get(i).getProductID());
					mDictitem.statusList.add(mInfoList.get(i).getStutus());
					mDictList.add(mDictitem);
				}
			} else {
				DictItem mDictitem = new DictItem();
				mDictitem.dictIdList = new Vector<String>();
				mDictitem.dictList = new Vector<String>();
				mDictitem.statusList = new Vector<String>();
				mDictitem.merchantName = mInfoList.get(i).getDictSupplierByLocale(lang);
				mDictitem.dictList.add(mInfoList.get(i).getProductLocalNameByLocale(lang));
				mDictitem.dictIdList.add(mInfoList.get(i).getProductID());
				mDictitem.statusList.add(mInfoList.get(i).getStutus());
				mDictList.add(mDictitem);
			}
		}

		AppUtil.LOGD(TAG, "for test confusion " + "null == tempList"
				+ "  float density = getResources().getDisplayMetrics().density;");
		for (i = 0; i < mDictList.size(); i++) {
			AppUtil.LOGD(TAG, "for test confusion " + "null == tempList" + " for (int i = 0; i < mDictList.size(); i++) {  i="
					+ i);
			// 设置显示的商家
			TextView merchantInfoTextView = new TextView(DictListActivity.this);
			merchantInfoTextView.setText(mDictList.get(i).merchantName);
			merchantInfoTextView.setTextColor(getResources().getColor(R.color.dict_list_item_title));
			merchantInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(
					R.dimen.dict_list_title_text_size));
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Only the first title gets an 18 px top margin; every title gets 12 px below.
			if (i == 0) {
				titleParams.setMargins(0, 18, 0, 12);
			} else {
				titleParams.setMargins(0, 0, 0, 12);
			}
			mLinearLayout.addView(merchantInfoTextView, titleParams);

			ListView dictListView = new ListView(DictListActivity.this);
			dictListView.setCacheColorHint(0);
			dictListView.setDivider(getResources().getDrawable(R.drawable.dictlist_divider));
			dictListView.setAdapter(new dictListAdapter(DictListActivity.this, mDictList.get(i)));
			// Sized to show every row: the row count times dict_list_list_item_height, plus 40 px.
			// For example, 3 rows of 60 px give 220 px, so all rows fit without inner scrolling.
			RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, (int) (mDictList.get(i).dictIdList.size() * getResources()
							.getDimension(R.dimen.dict_list_list_item_height)) + 40);
			listParams.topMargin = 40;

			mLinearLayout.addView(dictListView, listParams);
		}
	}

	/**
	 * Clears the static cache so the next launch runs the full load again instead of reusing this
	 * list.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (mInfoList != null) {
			mInfoList = null;
		}

	}

	/**
	 * One row: a status icon on the left, the dictionary name to its right and an arrow button at
	 * the right edge. Tapping the row or the arrow opens DictInfoActivity for dictId.
	 */
	private class dictListItemView extends RelativeLayout {
		private ImageView leftview;

		private TextView centerView;
		private ImageButton rightView;
		private String dictName;

		public dictListItemView(Context context, String dictname, final String dictId, String status) {
			super(context);
			dictName = dictname;
			setBackgroundColor(0xffeeeeee);

			// dictInfo flag
			leftview = new ImageView(context);
			// The icon checks run in order and each later match overrides the earlier ones:
			// default, "new", "sale", ever installed, downloading (only if also in
			// ALL_DOWNLOADING_DICT), then verified installed, which wins over all.
			leftview.setImageResource(R.drawable.dic_buy_dic_icon);
			if (status.equalsIgnoreCase("new")) {
				leftview.setImageResource(R.drawable.dic_buy_new_icon);
			}
			if (status.equalsIgnoreCase("sale")) {
				leftview.setImageResource(R.drawable.dic_buy_sale_icon);
			}
			if (DictUtil.isDictEverInstalled(dictId, DictListActivity.this)) {
				leftview.setImageResource(R.drawable.dict_buy_caution_icon);
			}
			if (status.equalsIgnoreCase(IS_DOWNLOADING)) {
				if (CamDictApplication.ALL_DOWNLOADING_DICT.contains(dictId)) {
					AppUtil.LOGE("", "set downloading icon");
					leftview.setImageResource(R.drawable.dic_buy_loading_icon);

				}
			}

			// Looks up the full ProductItem by id in the cache because verifyDictById takes a
			// product, not an id.
			if (mInfoList != null && mInfoList.size() > 0) {
				for (int k = 0; k < mInfoList.size(); k++) {
					if (mInfoList.get(k).getProductID().equalsIgnoreCase(dictId)) {
						if (DictUtil.verifyDictById(mInfoList.get(k), DictListActivity.this)) {
							leftview.setImageResource(R.drawable.dic_buy_done_icon);
						}
					}
				}
			}

			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

			addView(leftview, iconParams);

			// The id is set before nameParams uses it in the RIGHT_OF rule.
			leftview.setId(DICT_ITEM_ID);

			// dict name
			centerView = new TextView(context);
			centerView.setText(dictname);
			centerView.setTextColor(getResources().getColor(R.color.dict_list_item));
			centerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getContext().getResources().getDimensionPixelSize(
					R.dimen.dict_list_item_text_size));
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			nameParams.leftMargin = 20;
			nameParams.addRule(RelativeLayout.RIGHT_OF, leftview.getId());
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			nameParams.rightMargin = 70;
			addView(centerView, nameParams);

			rightView = new ImageButton(context);
			rightView.setBackgroundResource(R.drawable.dict_buy_arrow_r);
			RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			arrowParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			addView(rightView, arrowParams);

			OnClickListener mOnClickListener = new OnClickListener() {

				public void onClick(View v) {
					UserBehaviorLogger.print(UserBehaviorLogger.EVENT_DICT_BTN_DICT_DETAIL);
					// Passes FROM_DICT_LIST under FROM_WHERE and the product id under ID.
					Intent i = new Intent(DictListActivity.this, DictInfoActivity.class);
					i.putExtra(DictInfoActivity.FROM_WHERE, DictInfoActivity.FROM_DICT_LIST);
					i.putExtra(DictInfoActivity.ID, dictId);
					DictListActivity.this.startActivity(i);
				}
			};
			setOnClickListener(mOnClickListener);
			rightView.setOnClickListener(mOnClickListener);

		}
	}

	/**
	 * Adapter over one DictItem. getView builds a new row on every call without reusing
	 * convertView, and picks a background by position: top_bottom for a single row, top for the
	 * first, bottom for the last, middle otherwise. For example, 3 rows give top, middle, bottom.
	 */
	private class dictListAdapter extends BaseAdapter {
		private Context mContext;
		private DictItem viewDictItem;

		public dictListAdapter(Context context, DictItem dictItem) {
			mContext = context;
			viewDictItem = dictItem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			dictListItemView mdictListItemView = new dictListItemView(mContext, viewDictItem.dictList.get(position),
					viewDictItem.dictIdList.get(position), viewDictItem.statusList.get(position));
			mdictListItemView.setMinimumHeight(mContext.getResources().getDimensionPixelSize(
					R.dimen.dict_list_list_item_height));
			if (viewDictItem.dictList.size() == 1) {
				mdictListItemView.setBackgroundResource(R.drawable.dict_info_bg_top_bottom);
			} else if (position == 0) {
				mdictListItemView.setBackgroundResource(R.drawable.dict_info_bg_top);
			} else if (position == viewDictItem.dictList.size() - 1) {
				mdictListItemView.setBackgroundResource(R.drawable.dict_info_bg_bottom);
			} else {
				mdictListItemView.setBackgroundResource(R.drawable.dict_info_bg_middle);
			}

			return mdictListItemView;
		}

		@Override
		public int getCount() {
			// The count comes from dictList, so dictIdList and statusList must have the same
			// length, which initUi keeps.
			return viewDictItem.dictList.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed here; getView reads viewDictItem directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}

	/**
	 * Also runs right after onCreate: if the static cache is already filled, the list is shown at
	 * once and loadTask rebuilds it later. Download flags are both set and cleared here, so icons
	 * update after returning from another screen. A missing preference leaves the flags as they
	 * were.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mInfoList != null) {
			String downloading_dicts = PreferenceManager.getDefaultSharedPreferences(DictListActivity.this).getString(
					DictUtil.DOWNLOADING_DICTS, null);
			// 处理下载列表的状态变化
			if (downloading_dicts != null) {
				for (int k = 0; k < mInfoList.size(); k++) {
					if (downloading_dicts.contains(mInfoList.get(k).getProductID())) {
						AppUtil.LOGE(TAG, "is downloading : " + downloading_dicts);
						mInfoList.get(k).setIsDownloading(true);
					} else {
						mInfoList.get(k).setIsDownloading(false);

					}
				}
			}

			mLinearLayout.removeAllViews();
			initUi(mInfoList);
		}

	}

	private List<ProductItem> parse(InputStream inputStream) {
		List<ProductItem> mProductList = null;
		mProductList = null;
		InputStreamReader isReader = new InputStreamReader(inputStream);
		GsonBuilder gsonb = new GsonBuilder();
		gsonb.excludeFieldsWithoutExposeAnnotation();
		Gson gson = gsonb.create();
		Type productListType = new TypeToken<List<ProductItem>>() {
		}.getType();
		mProductList = gson.fromJson(isReader, productListType);
		if (null != inputStream && mProductList == null) {
			AppUtil.LOGE(TAG, "something in downloading is wrong");
		}
		AppUtil.LOGE(TAG, "inputstream is " + (inputStream == null));
		AppUtil.LOGE(TAG, "tempList is " + (mProductList == (null)));
		return mProductList;
	}

	/**
	 * Reads the first attribute of each start tag as the version and its text as the list URL; the
	 * last tag wins, and the version goes into onlineVersion. The URL is returned, with has_update
	 * set, only when the saved version is lower. For example, local 3 and online 4 return the URL,
	 * while local 4 or 5 return null. If no tag is parsed, the version stays "-1", which never
	 * exceeds the local value of at least -1, so null comes back.
	 */
	private String parserVersion(InputStream inputStream) {

		Locale lc = Locale.getDefault();
		String lang = lc.toString();
		AppUtil.LOGE(TAG, "lang " + lang);
		String xml = null;

		String onLineMinVer = "-1";

		XmlPullParser parser = Xml.newPullParser();
		AppUtil.LOGE(TAG_DEFAULT, "parseVersion");
		// Open XML parser...
		try {

			parser.setInput(inputStream, ENCODE_UTF_8);
			int eventType = parser.getEventType();
			// Iterate over XML structure
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					onLineMinVer = parser.getAttributeValue(0);
					onlineVersion = Integer.valueOf(onLineMinVer);
					AppUtil.LOGE(TAG_DEFAULT, "OnlineVersion: " + Integer.toString(onlineVersion));
					// nextText leaves the parser on the END_TAG, and the next() below moves past
					// it.
					xml = parser.nextText();
					if (TextUtils.isEmpty(xml)) {
						AppUtil.LOGE(TAG_DEFAULT, "xml is nuylll");
					}
					AppUtil.LOGE(TAG_DEFAULT, "xml " + xml);
					break;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed here, so the caller cannot read it again.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		int localVer = readVersionFromLocal();
		AppUtil.LOGE(TAG_DEFAULT, "localVer from local File" + localVer);
		if (localVer >= Integer.valueOf(onLineMinVer)) {

			xml = null;
		} else {
			has_update = true;
		}

		return xml;
	}
	/**
	 * Same tag walk as parserVersion: it sets onlineVersion and returns the last tag's text. There
	 * is no comparison with the saved version and has_update is left unchanged.
	 */
	private String parserUpdateUrl(InputStream inputStream) {

		Locale lc = Locale.getDefault();
		String lang = lc.toString();
		AppUtil.LOGE(TAG, "lang " + lang);
		String xml = null;

		XmlPullParser parser = Xml.newPullParser();
		AppUtil.LOGE(TAG_DEFAULT, "parseVersion");
		// Open XML parser...
		try {

			parser.setInput(inputStream, ENCODE_UTF_8);
			int eventType = parser.getEventType();
			// Iterate over XML structure
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						onlineVersion = Integer.valueOf(parser.getAttributeValue(0));
						AppUtil.LOGE(TAG_DEFAULT, "OnlineVersion: " + Integer.toString(onlineVersion));
						xml = parser.nextText();
						if (TextUtils.isEmpty(xml)) {
							AppUtil.LOGE(TAG_DEFAULT, "xml is nuylll");
						}
						AppUtil.LOGE(TAG_DEFAULT, "xml " + xml);
						break;

				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return xml;
	}

	/**
	 * Returns the first attribute of the first start tag in LOCAL_DICTLIST_VERSION as an int. It
	 * returns -1 when the file is missing or unreadable or has no tag. The return inside the loop
	 * still runs the finally block, so the file is always closed.
	 */
	private int readVersionFromLocal() {

		int localVer = -1;
		XmlPullParser parser = null;
		FileInputStream input = null;
		try {
			input = new FileInputStream(LOCAL_DICTLIST_VERSION);

			parser = Xml.newPullParser();
			parser.setInput(input, ENCODE_UTF_8);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String localMinVer = parser.getAttributeValue(0);
					localVer = Integer.valueOf(localMinVer);
					return localVer;
				}
				eventType = parser.next();
			}

		} catch (FileNotFoundException f) {
			f.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		return localVer;
	}

	/**
	 * Not cancelable, so the user cannot dismiss it while loadTask runs; onPostExecute and
	 * onConfigurationChanged dismiss it.
	 */
	void showProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(R.string.title_load_dict);
		mProgressDialog.setMessage(getResources().getString(R.string.a_dictlist_diaglog_msg_load_dict));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

}
