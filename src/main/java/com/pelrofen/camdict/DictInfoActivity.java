/*
 * Shows the detail page for one dictionary product, chosen by the id in the launching intent, and
 * drives its buy, download, resume, cancel and delete actions. onCreate sets the main button from
 * shared preferences and the local file check, fills the info list, binds DownLoadService and
 * starts a background task that loads a sample image. Once the service is bound, its binder gets
 * MainHandler, which turns progress, unzip, error and finish messages into button and
 * progress-panel changes. onResume and onPause move the download between foreground and
 * background. The button's tag records which action a click runs, and deletion runs on a worker
 * thread that reports back through the same handler.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.log.UserBehaviorLogger;
import com.pelrofen.util.AppUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class DictInfoActivity extends Activity implements View.OnClickListener {
	public static final String TAG_DICT_INFO = "dictInfoActivity";
	public static final String FROM_WHERE = "from_which_activity";
	public static final int FROM_DICT_VIEW = 0;
	public static final int FROM_DICT_LIST = 1;
	public static final String ID = "id";
	private String productId;
	private int fromwhere; // 从哪个界面进入本界面
	private static final int REQUEST_CODE = 1;
	public static final String INSTALLED_DICT = "installed dictionary";
	private Button btnPurchase;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect. Every use checks for
	 * null, so a click made before binding only changes the views and starts no download.
	 */
	private DownLoadService.localBinder mBinder;// service链接的实例，用于启动下载
	private boolean isRunning = false;
	// 底部监控下载进度的控件
	private RelativeLayout mLayout;
	private TextView mTextViewLoad;
	private ProgressBar mProgressBar;
	private TextView mTextViewLength;
	private ImageButton mCancelButton;//取消按钮
	private TextView mTextViewSpeed;
	/**
	 * MSG_DELETE_DICT and MSG_DELETE_DICT_FINISH go through the same MainHandler switch as
	 * DownLoadService's message codes, so their values must stay distinct from those codes or the
	 * wrong case would run.
	 */
	private static final int DIAG_CONFIRM_DELETE = 110;// 确认是否删除对话框
	private static final int DIAG_PROGRESS_DELETE = 111;// 确认是否删除的菊花
	private ProgressDialog mDeleteProgressDialog;// 删除过程中的菊花
	private static final int MSG_DELETE_DICT = 120;// 删除前的准备工作信息
	private static final int MSG_DELETE_DICT_FINISH = 121;// 删除字典完毕信息
	/**
	 * onClick tests only for BTN_TAG_DELETE. Every other tag (buy, download, continue) goes down
	 * the same buy-or-download path, where purchase state decides the action.
	 */
	private static final String BTN_TAG_DELETE = "btn_tag_delete";
	private static final String BTN_TAG_CONTINUE_DOWNLOAD = "btn_tag_continue_download";
	private static final String BTN_TAG_BUY = "btn_tag_buy";
	private static final String BTN_TAG_DOWNLOAD = "btn_tag_download";
	public static final String DOWNLOAD_PRIFIX = "http://resources.example/appdata/CamDictionary/Andr/v2/";
	private static String SAMPLE_URL = DOWNLOAD_PRIFIX + "config/sample/";
	/**
	 * A partly downloaded archive is kept here as productId + ".zip". MainHandler builds the same
	 * path by hand from DIR_DICT + "temp" + File.separator.
	 */
	public static final String DIR_TEMP_PATH = DictUtil.DIR_DICT + "temp/";

	private ListView mListView;
	private DictListActivity.ProductItem productItem = null;
	/**
	 * Static, so it keeps the index found by the last onCreate across instances. MSG_DELETE_DICT
	 * uses it to clear the downloading flag on the matching entry of DictListActivity.mInfoList.
	 */
	private static int whichItem = -1;// 当前字典在mInfoList中的位置
	private TextView mDictName;

	/**
	 * Built during field initialisation with the no-argument Handler constructor, so it is tied to
	 * the thread that creates the activity. Messages from the service and from the delete worker
	 * therefore run here and may touch views.
	 */
	private Handler mainHandler = new MainHandler();

	/**
	 * Only used to log how long unzipping took, from MSG_START_UNZIP to MSG_END_UNZIP.
	 */
	private long unzipStartTime;
	private long unzipEndTime;

	private ProgressBar mSampleProgressBar;
	private ImageView mSampleImage;

	/**
	 * Maps each download-service or delete message to a state of the button, progress panel and
	 * temp files. Success ends with the delete tag, a zip error or a missing server file clears
	 * the downloading status and the temp zip, and network errors keep both so the download can be
	 * resumed.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String filePath;
			switch (msg.what) {
			case DownLoadService.MSG_UPDATE_PROGRESS:// 下载进度更新
				// Runs on every progress message, so the downloading status is re-saved each time
				// and productId is appended to ALL_DOWNLOADING_DICT again. MSG_DELETE_DICT removes
				// every occurrence at once.
				DictUtil.addDownloadingStatus(productId, DictInfoActivity.this);// 更新xml
				CamDictApplication.ALL_DOWNLOADING_DICT += productId;// 为了退出比较
				// Only the first progress message after opening or resuming swaps the button for
				// the progress panel. Later ones find the button already hidden and skip this.
				if (btnPurchase.getVisibility() == View.VISIBLE) {
					mLayout.setVisibility(View.VISIBLE);
					mTextViewLoad.setVisibility(View.VISIBLE);
					btnPurchase.setVisibility(View.INVISIBLE);
				}
				AppUtil.LOGE(TAG_DICT_INFO, "MSG_UPDATE_PROGRESS");
				// A reported 100 is held at 99 so the bar shows full only when MSG_END_ENCRYPT
				// arrives after unzipping and installing. For example, progress 100 shows 99 and
				// progress 42 shows 42.
				if (msg.getData().getInt(DownLoadService.PROGRESS) == 100) {
					mProgressBar.setProgress(99);
				} else
					mProgressBar.setProgress(msg.getData()
							.getInt(DownLoadService.PROGRESS));// 更新进度条
				// 在下面更新下载长度
				String length = Integer.toString(msg.getData().getInt(
						DownLoadService.LENGTH_CUR));
				String total = Integer.toString(msg.getData().getInt(
						DownLoadService.LENGTH_TOTAL));
				// For example, LENGTH_CUR 512 and LENGTH_TOTAL 2048 give "512KB/2048KB".
				String hasbeen = length + "KB/" + total + "KB";
				mTextViewLength.setText(hasbeen);
				String speed = Float.toString(msg.getData().getFloat(
						DownLoadService.DOWNLOAD_SPEED)) + " KB/S";
				mTextViewSpeed.setText(speed);
				break;
			// These errors bring the button back with whatever tag it had and keep the downloading
			// status and the temp zip, unlike the zip and missing-file errors below.
			case DownLoadService.ERROR_UNKNOWN_HOST:
			case DownLoadService.ERROR_MAX_RETRY:// 一般错误出现
				btnPurchase.setVisibility(View.VISIBLE);
				mLayout.setVisibility(View.INVISIBLE);
				mTextViewLoad.setVisibility(View.INVISIBLE);
				Toast.makeText(DictInfoActivity.this,
						R.string.a_download_hint_error, Toast.LENGTH_SHORT)
						.show();
				break;
			case DownLoadService.ERROR_IN_ZIPPING:// zip文件出错
				DictUtil.removeDownloadingStatus(productId, DictInfoActivity.this);
				btnPurchase.setVisibility(View.VISIBLE);
				mLayout.setVisibility(View.INVISIBLE);
				mTextViewLoad.setVisibility(View.INVISIBLE);
				Toast.makeText(DictInfoActivity.this,
						R.string.a_dictinfo_msg_error_in_zip,
						Toast.LENGTH_SHORT).show();
				// A broken archive is deleted so the next attempt starts over instead of resuming
				// from it. updateFileState is called after this file change.
				filePath = DictUtil.DIR_DICT + "temp" + File.separator
						+ productId + ".zip";
				File tempfile = new File(filePath);
				if (tempfile.exists()) {
					tempfile.delete();
				}
				DictUtil.updateFileState(DictInfoActivity.this);
				break;
			// Download, unzip and install have all finished, so the button becomes the delete
			// button and the temp zip is no longer needed.
			case DownLoadService.MSG_END_ENCRYPT:// 下载安装成功
				btnPurchase.setVisibility(View.VISIBLE);
				btnPurchase.setBackgroundResource(R.drawable.btn_dictinfo_delete);
				btnPurchase.setText(R.string.delete);
				btnPurchase.setTag(BTN_TAG_DELETE);
				mLayout.setVisibility(View.INVISIBLE);
				mTextViewLoad.setVisibility(View.INVISIBLE);
				mProgressBar.setProgress(100);
				filePath = DictUtil.DIR_DICT + "temp" + File.separator
						+ productId + ".zip";
				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}
				DictUtil.updateFileState(DictInfoActivity.this);
				break;
			// The button switches to the download state and the progress dialog appears at once,
			// while the file removal and preference writes run on a worker thread. That thread
			// posts MSG_DELETE_DICT_FINISH back to this handler when it is done.
			case MSG_DELETE_DICT:
				showDialog(DIAG_PROGRESS_DELETE);
				btnPurchase
						.setBackgroundResource(R.drawable.btn_dict_info_buy);
				btnPurchase.setText(R.string.a_dictinfo_btn_download);
				btnPurchase.setTag(BTN_TAG_DOWNLOAD);
				DictListActivity.mInfoList.get(whichItem).setIsDownloading(
						false);
				CamDictApplication.ALL_DOWNLOADING_DICT = CamDictApplication.ALL_DOWNLOADING_DICT
						.replaceAll(productId, "");// 相当于去除了
				new Thread(new Runnable() {
					public void run() {
						DictUtil.deleteDict(productItem);
						DictUtil.removeDownloadingStatus(productId,
								DictInfoActivity.this);
						// After deletion the id is added to INSTALLED_DICT (with a "_" prefix) if
						// it is absent. A later onCreate that finds no dictionary files then
						// offers "continue to download" instead of buy.
						String installedList = PreferenceManager
								.getDefaultSharedPreferences(
										DictInfoActivity.this).getString(
										INSTALLED_DICT, null);
						if (installedList == null) {
							installedList = "";
						}
						if (!installedList.contains(productId)) {
							installedList += "_" + productId;
							PreferenceManager.getDefaultSharedPreferences(
									DictInfoActivity.this).edit()
									.putString(INSTALLED_DICT, installedList)
									.commit();
						}
						DictUtil.updateFileState(DictInfoActivity.this);
						mainHandler.sendEmptyMessage(MSG_DELETE_DICT_FINISH);
					}
				}).start();
				break;
			// The dialog field is set only when DIAG_PROGRESS_DELETE is first created, hence the
			// null check before dismissing.
			case MSG_DELETE_DICT_FINISH:
				if (mDeleteProgressDialog != null
						&& mDeleteProgressDialog.isShowing()) {
					mDeleteProgressDialog.dismiss();
				}
				break;
			// The transfer phase is over when unzipping starts, so the downloading status is
			// removed here, before the install finishes.
			case DownLoadService.MSG_START_UNZIP:// 开始解压
				DictUtil.removeDownloadingStatus(productId, DictInfoActivity.this);
				AppUtil.LOGE(TAG_DICT_INFO, "startUnzip");
				unzipStartTime = System.currentTimeMillis();
				break;
			case DownLoadService.MSG_END_UNZIP:// 解压结束
				unzipEndTime = System.currentTimeMillis();
				AppUtil.LOGE(TAG_DICT_INFO, "EndUnzip");
				AppUtil.LOGE(TAG_DICT_INFO, "zip_time: "
						+ Long.toString(unzipEndTime - unzipStartTime));
				break;
			// The temp directory is created if missing, and any partial zip for this id is removed
			// so a retry does not resume from it.
			case DownLoadService.ERROR_NO_FILE_IN_SERVER:// 出错，没有文件
				DictUtil.removeDownloadingStatus(productId, DictInfoActivity.this);
				File tempDir = new File(DictUtil.DIR_DICT + "temp");
				if (!tempDir.exists()) {
					tempDir.mkdirs();
				}
				filePath = DictUtil.DIR_DICT + "temp" + File.separator
						+ productId + ".zip";
				File tempZip = new File(filePath);
				if (tempZip.exists()) {
					tempZip.delete();
				}
				btnPurchase.setVisibility(View.VISIBLE);
				mLayout.setVisibility(View.INVISIBLE);
				mTextViewLoad.setVisibility(View.INVISIBLE);
				Toast.makeText(DictInfoActivity.this,
						R.string.a_dictinfo_btn_msg_error_no_file,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtil.LOGE("", "OnCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dict_info);
		mListView = (ListView) findViewById(R.id.listview_dictinfo);
		btnPurchase = (Button) findViewById(R.id.btn_dictinfo_buy);
		mLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
		mTextViewLoad = (TextView) findViewById(R.id.textView_load);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar_downLoad);
		mDictName = (TextView) findViewById(R.id.textView_dictname);
		View foot = LayoutInflater.from(this).inflate(
				R.layout.list_item_dictinfo_sample, null);
		mSampleProgressBar = (ProgressBar) foot
				.findViewById(R.id.progressBar_load_sample);
		mSampleImage = (ImageView) foot.findViewById(R.id.imageView_sample);
		mProgressBar.setMax(100);
		// 在下面更新下载长度
		mTextViewLength = (TextView) findViewById(R.id.textview_process);
		mTextViewSpeed = (TextView) findViewById(R.id.textView_speed);
		mCancelButton = (ImageButton) findViewById(R.id.btn_control_download);
		mCancelButton.setOnClickListener(this);
		// The launching intent must carry extras with ID. productId is used below without a null
		// check, both for string matching and to build file paths.
		Intent i = this.getIntent();
		Bundle iBundle = i.getExtras();
		fromwhere = iBundle.getInt(FROM_WHERE);// 得到指示来的Activity
		productId = iBundle.getString(ID);
		SharedPreferences sf = PreferenceManager
				.getDefaultSharedPreferences(this);
		String downloadingLists = sf.getString(DictUtil.DOWNLOADING_DICTS, null);

		// The button starts as buy and is overridden in order. If the id is not in the downloading
		// list it becomes download or buy. verifyDictById can turn it into delete, and otherwise
		// an id recorded in INSTALLED_DICT gives continue. onServiceConnected may change it again.
		mLayout.setVisibility(View.INVISIBLE);
		mTextViewLoad.setVisibility(View.INVISIBLE);
		btnPurchase.setBackgroundResource(R.drawable.btn_dict_info_buy);
		btnPurchase.setText(R.string.a_dictinfo_btn_buy);
		btnPurchase.setTag(BTN_TAG_BUY);
		// contains is a substring match on the stored list string, not an exact match on one id.
		if (downloadingLists == null || !downloadingLists.contains(productId)) {
			mLayout.setVisibility(View.INVISIBLE);
			mTextViewLoad.setVisibility(View.INVISIBLE);
			btnPurchase.setBackgroundResource(R.drawable.btn_dict_info_buy);
			if (DictUtil.isContainPelrofen(productId)) {
				btnPurchase.setText(R.string.a_dictinfo_btn_download);
				btnPurchase.setTag(BTN_TAG_DOWNLOAD);
			} else {
				btnPurchase.setText(R.string.a_dictinfo_btn_buy);
				btnPurchase.setTag(BTN_TAG_BUY);
			}
		}
		// When this page opens before DictListActivity has loaded its list, the shared static list
		// is filled from local data so both activities see the same entries.
		if (DictListActivity.mInfoList == null) {
			DictListActivity.mInfoList = DictUtil.readLocalDictInfoList();
		}
		// The loop does not break, so the last entry whose id matches (ignoring case) wins. The
		// display name is chosen by the default locale string, for example "en_US".
		for (int j = 0; j < DictListActivity.mInfoList.size(); j++) {
			if (productId.equalsIgnoreCase(DictListActivity.mInfoList.get(j)
					.getProductID())) {
				productItem = DictListActivity.mInfoList.get(j);
				Locale l = Locale.getDefault();
				String lang = l.toString();
				String nameOfDict = productItem.getProductLocalNameByLocale(lang);
				mDictName.setText(nameOfDict);
				whichItem = j;
			}
		}
		// productItem is still null here if no entry matched.
		if (DictUtil.verifyDictById(productItem, this)) {
			mLayout.setVisibility(View.INVISIBLE);
			mTextViewLoad.setVisibility(View.INVISIBLE);
			btnPurchase.setBackgroundResource(R.drawable.btn_dictinfo_delete);
			btnPurchase.setText(R.string.delete);
			btnPurchase.setTag(BTN_TAG_DELETE);
		} else {
			String installed_dicts = sf.getString(INSTALLED_DICT, null);
			if (!TextUtils.isEmpty(installed_dicts)
					&& installed_dicts.contains(productId)) {// 安装过，但是被删除了，那么进度条不动
				mLayout.setVisibility(View.INVISIBLE);
				mTextViewLoad.setVisibility(View.INVISIBLE);
				btnPurchase.setBackgroundResource(R.drawable.btn_dictinfo_resume);
				btnPurchase
						.setText(R.string.a_dictinfo_continue_to_download);
				btnPurchase.setTag(BTN_TAG_CONTINUE_DOWNLOAD);
			} 
		}
		btnPurchase.setOnClickListener(this);
		// BIND_AUTO_CREATE starts the service if needed. The connection callback arrives later, so
		// the button state set above is provisional until then.
		Intent service = new Intent(this, DownLoadService.class);
		bindService(service, mServiceConnection, BIND_AUTO_CREATE);
		// addFooterView is called before setAdapter, which ListView required on older platform
		// versions. With no matching item, neither the list nor the sample footer is shown.
		if (productItem != null) {
			Locale l = Locale.getDefault();
			String lang = l.toString();
			mListView.addFooterView(foot);
			mListView.setAdapter(new dictInfoAdapter(this, productItem
					.getProductLocalizationsByLocale(lang)));
		}
		// Runs even when productItem is null. doInBackground then does nothing, and onPostExecute
		// only hides the spinner.
		new loadSampleTask().execute(new String[] { });
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			AppUtil.LOGE(TAG_DICT_INFO, "Unbind");
			mBinder = null;
		}

		// The activity's handler is handed to the binder so the service's progress and result
		// messages reach this page. If this id is not downloading and a temp zip exists, the
		// partial download is offered as "continue".
		public void onServiceConnected(ComponentName name, IBinder mbind) {
			mBinder = (DownLoadService.localBinder) mbind;
			if (mBinder == null) {
				AppUtil.LOGE(TAG_DICT_INFO, "mbind is empty");
			} else {
				AppUtil.LOGE(TAG_DICT_INFO, "service connected!");
				mBinder.setHandler(mainHandler);
				if (!mBinder.isDownLoading(productId)) {// 没有在下载
					btnPurchase.setVisibility(View.VISIBLE);
					mLayout.setVisibility(View.INVISIBLE);
					mTextViewLoad.setVisibility(View.INVISIBLE);
					String path = DIR_TEMP_PATH + productId + ".zip";
					File f_temp = new File(path);
					if (f_temp.exists()) {
						btnPurchase
								.setBackgroundResource(R.drawable.btn_dictinfo_resume);
						btnPurchase.setText(R.string.a_dictinfo_continue_to_download);
						btnPurchase.setTag(BTN_TAG_CONTINUE_DOWNLOAD);
					}
				} else {// 正在下载
					btnPurchase.setVisibility(View.INVISIBLE);
					mLayout.setVisibility(View.VISIBLE);// 正在下载时
					mTextViewLoad.setVisibility(View.VISIBLE);// 正在下载时
				}
				// 下面这一段是将内存中的正在下载的字典和所有正在下载的字典比较，将前台启动下载
				String downLoadDicts = PreferenceManager
						.getDefaultSharedPreferences(DictInfoActivity.this)
						.getString(DictUtil.DOWNLOADING_DICTS,
								null);
				// onResume runs before this callback on first start, when mBinder is still null,
				// so the goFront request with mainHandler is repeated here once binding succeeds.
				if (!TextUtils.isEmpty(downLoadDicts)
						&& downLoadDicts.contains(productId)) {
					AppUtil.LOGE("", "downLoadDicts.contains(dictId)");
					if (mBinder != null) {
						AppUtil.LOGE("", "mBinder != null");
						mBinder.goFront(productId, mainHandler);
					}
				}
				AppUtil.LOGE(TAG_DICT_INFO, "mbind is not empty");
			}
		}
	};

	/**
	 * Pairs with bindService in onCreate. mBinder is not cleared here, only in
	 * onServiceDisconnected.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
		AppUtil.LOGE("", "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.LOGE("", "onPause");
		isRunning = false;
		if (mBinder != null) {
			// Each pause asks the binder to move this id's download to the background. onResume
			// asks for the foreground only when preferences still list the id as downloading.
			mBinder.goBackGround(productId);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtil.LOGE("", "onResume");
		isRunning = true;
		String downLoadDicts = PreferenceManager.getDefaultSharedPreferences(
				DictInfoActivity.this).getString(
				DictUtil.DOWNLOADING_DICTS, null);
		if (!TextUtils.isEmpty(downLoadDicts)
				&& downLoadDicts.contains(productId)) {
			AppUtil.LOGE("", "downLoadDicts.contains(dictId)");
			if (mBinder != null) {
				AppUtil.LOGE("", "mBinder != null");
				mBinder.goFront(productId, mainHandler);
			}
		}
	}

	/**
	 * resultCode is ignored. Only whether CamDictApplication.mBuyDicts now holds productId decides
	 * if the download starts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE:
			if (CamDictApplication.mBuyDicts.contains(productId)) {// 购买过此字典
				SharedPreferences sf = PreferenceManager
						.getDefaultSharedPreferences(this);
				String everInstalledDIcts = sf.getString(INSTALLED_DICT, null);
				// Here the id is appended with no separator, while the delete path adds "_". Both
				// are read back with contains, so either form is found.
				if (!TextUtils.isEmpty(everInstalledDIcts)) {
					if (!everInstalledDIcts.contains(productId)) {
						everInstalledDIcts += (productId);
						sf.edit()
								.putString(INSTALLED_DICT, everInstalledDIcts)
								.commit();
					}
				} else {
					everInstalledDIcts = new String(productId);
					sf.edit()
							.putString(INSTALLED_DICT, everInstalledDIcts)
							.commit();
				}
				// 购买成功后即开始下载
				AppUtil.LOGE("start", "startDownloading");
				// The panel is reset to 0 before the first progress message arrives, and the
				// downloading status is saved so a reopened page and onResume treat this id as
				// downloading.
				mProgressBar.setProgress(0);
				mLayout.setVisibility(View.VISIBLE);
				mTextViewLoad.setVisibility(View.VISIBLE);
				DictUtil.addDownloadingStatus(productId, this);// 更新xml
				String length = "0KB/0KB";
				mTextViewLength.setText(length);
				String speed = "0 KB/S";
				mTextViewSpeed.setText(speed);
				if (mBinder != null) {
					mBinder.startDownLoad(productId);
				}
				btnPurchase.setVisibility(View.INVISIBLE);
				AppUtil.LOGE(TAG_DICT_INFO, "INVISIBLE");
			}
			break;
		}
	}

	/**
	 * The buy button acts on its tag. The cancel image button stops the download but keeps the
	 * partial file.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_dictinfo_buy) {// 此时为购买按钮
			if (BTN_TAG_DELETE.equals(btnPurchase.getTag())) {
				showDialog(DIAG_CONFIRM_DELETE);
			} else {
				UserBehaviorLogger.print(UserBehaviorLogger.EVENT_DICT_BTN_DICT_BUY);// 点击购买
				// The market flow runs only when the id is neither in mBuyDicts nor accepted by
				// isContainPelrofen. In every other case the click goes straight to downloading.
				if (!CamDictApplication.mBuyDicts.contains(productId)
						&& !DictUtil.isContainPelrofen(productId)) {// 第一次点击购买按钮，购买此dict
					com.pelrofen.payment_dict.Util
							.ChooseMarket(
									this,
									productId,
									CamDictApplication.targetUrl,
									((CamDictApplication) getApplication()).mVerifyDict);

				} else {// 已经购买过,开始下载
					UserBehaviorLogger
							.print(UserBehaviorLogger.EVENT_DICT_BTN_DICT_REDOWNLOAD);// 点击下载
					AppUtil.LOGE("start", "startDownloading");
					mProgressBar.setProgress(0);
					mLayout.setVisibility(View.VISIBLE);
					mTextViewLoad.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
					if (mBinder != null) {
						mBinder.startDownLoad(productId);
					}
					btnPurchase.setVisibility(View.INVISIBLE);
					AppUtil.LOGE(TAG_DICT_INFO, "INVISIBLE");
				}
			}
		} else if (id == R.id.btn_control_download) {// 此处要取消下载摁钮
			// The temp zip is not deleted here, so the button offers "continue" and
			// onServiceConnected also finds the file on a later visit.
			if (mBinder != null) {
				mBinder.stopDownLoad(productId);
			}
			DictUtil.removeDownloadingStatus(productId, DictInfoActivity.this);
			btnPurchase.setVisibility(View.VISIBLE);
			btnPurchase.setBackgroundResource(R.drawable.btn_dictinfo_resume);
			btnPurchase.setText(R.string.a_dictinfo_continue_to_download);
			btnPurchase.setTag(BTN_TAG_CONTINUE_DOWNLOAD);
			mLayout.setVisibility(View.INVISIBLE);
			mTextViewLoad.setVisibility(View.INVISIBLE);
		}
	}

	/** 构建对话框 */
	protected Dialog onCreateDialog(int id) {
		// showDialog caches each dialog by id, so this runs once per id. mDeleteProgressDialog
		// keeps that cached instance for MSG_DELETE_DICT_FINISH to dismiss.
		Dialog dialog = null;
		switch (id) {
		case DIAG_CONFIRM_DELETE: {// 询问是否删除
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.a_dictinfo_confirm_deltete_title)
					.setMessage(R.string.a_dictinfo_btn_confirm_deltete)
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									mainHandler.sendEmptyMessage(MSG_DELETE_DICT);
									dialogInterface.dismiss();
									UserBehaviorLogger
											.print(UserBehaviorLogger.EVENT_DICT_BTN_DICT_DELETE);// 确认删除
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			break;
		}
		case DIAG_PROGRESS_DELETE: {// 开始删除后显示的菊花
			mDeleteProgressDialog = new ProgressDialog(DictInfoActivity.this);
			mDeleteProgressDialog.setMessage(getResources().getString(
					R.string.a_dictinfo_delete_msg));
			dialog = mDeleteProgressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Builds one row per entry of info.getDictinfo(). The last entry is shown as a plain
	 * description and the others as "name:value" pairs. Row backgrounds depend on position: a
	 * single row, the first row, the last row and the middle rows each get their own drawable.
	 */
	private class dictInfoAdapter extends BaseAdapter {
		private Context mContext;
		private DictListActivity.Localization info;

		public dictInfoAdapter(Context context, DictListActivity.Localization info) {
			mContext = context;
			this.info = info;
		}

		public int getCount() {
			return info.getDictinfo().size();
		}

		public Object getItem(int position) {
			return null;
		}// 不需要

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			AppUtil.LOGE("dictInfoActivity", "dict info text :"
					+ info.getDictinfo().get(position) + " positon "
					+ Integer.toString(position));
			// 最后一项为描述文字，其余各项为"名称:内容"
			if (position == info.getDictinfo().size() - 1) {
				v = LayoutInflater.from(DictInfoActivity.this).inflate(
						R.layout.list_item_dictinfo_descrip, null);
				TextView tv_des = (TextView) v
						.findViewById(R.id.textView_des);
				if (tv_des == null)
					AppUtil.LOGE("dictInfoActivity", "tv_des =null");
				tv_des.setText(info.getDictinfo().get(position));
				tv_des.setMinimumHeight(50);
				tv_des.setGravity(Gravity.CENTER_VERTICAL);
				tv_des.setTextColor(getResources().getColor(R.color.dict_list_item));
				if (info.getDictinfo().size() == 1) {
					v.setBackgroundResource(R.drawable.dict_buy_table_all);
				} else if (position == 0) {
					v.setBackgroundResource(R.drawable.dict_buy_table_up);
				} else if (position == info.getDictinfo().size() - 1) {
					v
							.setBackgroundResource(R.drawable.dict_buy_table_up_below);
				} else {
					v
							.setBackgroundResource(R.drawable.dict_buy_table_up_middle);
				}
			} else {
				v = LayoutInflater.from(DictInfoActivity.this).inflate(
						R.layout.list_item_dictinfo, null);
				TextView tv = (TextView) v
						.findViewById(R.id.listview_item_dictinfo_tv);
				TextView tv2 = (TextView) v
						.findViewById(R.id.listview_item_dictinfo_tv2);
				AppUtil.LOGE("dictInfoActivity", "posi = "
						+ Integer.toString(position));
				if (tv == null)
					AppUtil.LOGE("dictInfoActivity", "tv =null");
				// The entry is split at ':', for example "Words:120000" gives "Words" and
				// "120000". Any text after a second colon is not shown.
				tv
						.setText(info.getDictinfo()
								.get(position).split(":")[0]);
				tv.setTextColor(getResources().getColor(R.color.dict_list_item));
				tv2
						.setText(info.getDictinfo()
								.get(position).split(":")[1]);
				tv2.setTextColor(getResources().getColor(R.color.dict_list_item));
				tv.setMinimumHeight(50);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv2.setMinimumHeight(50);
				tv2.setGravity(Gravity.CENTER_VERTICAL);
				if (info.getDictinfo().size() == 1) {
					v.setBackgroundResource(R.drawable.dict_buy_table_all);
				} else if (position == 0) {
					v.setBackgroundResource(R.drawable.dict_buy_table_up);
				} else if (position == info.getDictinfo().size() - 1) {
					v
							.setBackgroundResource(R.drawable.dict_buy_table_up_below);
				} else {
					v
							.setBackgroundResource(R.drawable.dict_buy_table_up_middle);
				}
			}
			return v;
		}
	}

	class loadSampleTask extends AsyncTask<String, Void, Void> {

		private Bitmap mSampleBitmap;

		@Override
		protected Void doInBackground(String... params) {
			// Both version strings are parsed as floats, and one that does not parse stays 0. With
			// local "1.0" and online "1.5", the network copy is tried first and the local one is
			// the fallback. Otherwise local comes first and the network is the fallback.
			if (!TextUtils.isEmpty(productId) && productItem != null) {
				String verLocal = DictUtil.getSampleVersion(productId);
				AppUtil.LOGE(TAG_DICT_INFO, "version local: " + verLocal
						+ "online Version: "
						+ productItem.getSampleImageVer());
				float local = 0, net = 0;
				//本地和网络中的示例图片版本号
				try {
					local = Float.valueOf(verLocal);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					net = Float.valueOf(productItem.getSampleImageVer());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (local < net) {
					// 网络中版本较新，先读取这个
					mSampleBitmap = readSampleFromNet(net, productId);
					if (mSampleBitmap == null) {
						mSampleBitmap = DictUtil.getSampleImageFromLocal(
								productId, verLocal);
					}
				} else {
					mSampleBitmap = DictUtil.getSampleImageFromLocal(productId,
							verLocal);
					if (mSampleBitmap == null) {
						mSampleBitmap = readSampleFromNet(net, productId);
					}
				}
			}
			return null;
		}

		/**
		 * Returns null without any network access when the online version is 0 or the id is null.
		 * Any exception during the fetch or save also gives null.
		 */
		private Bitmap readSampleFromNet(Float net, String dictID) {
			// 下载成功则删除旧版本图片并返回新图片，否则返回null
			if (net == 0 || dictID == null)
				return null;
			try {
				// The name comes from Float.toString, so online "2" becomes "2.0_" + id + ".png".
				// The old-file check below uses the same string.
				String samplePicName = Float.toString(net) + "_"
						+ dictID + ".png";
				String filename = SAMPLE_URL + samplePicName;
				URL url = new URL(filename);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				InputStream is = new BufferedInputStream(url.openStream());
				File file = new File(DictUtil.DIR_DICT + "public/image/"
						+ samplePicName);
				file.getParentFile().mkdirs();
				// The file is overwritten rather than appended, so a second fetch of the same
				// version replaces the first.
				OutputStream os = new FileOutputStream(file, false);
				byte data[] = new byte[1024];
				int count = 0;
				while ((count = is.read(data)) != -1) {
					os.write(data, 0, count);
				}
				AppUtil.LOGE("", "down");
				os.flush();
				os.close();
				is.close();
				// After a save, other images whose names contain the id but not the new version
				// string are deleted, which keeps one sample per dictionary in the image
				// directory.
				if (file.exists()) {
					File dir_sample = new File(DictUtil.DIR_DICT
							+ "public/image/");
					if (dir_sample.exists() && dir_sample.isDirectory()) {
						File[] files = dir_sample.listFiles();
						if (files != null) {
							for (int i = 0; i < files.length; i++) {
								if (files[i].getName().contains(dictID)
										&& !files[i].getName().contains(
												Float.toString(net))) {
									files[i].delete();
								}
							}
						}
					}
					return BitmapFactory.decodeFile(file
							.getAbsolutePath());
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		private boolean saveBitmap2file(Bitmap bmp, String filename) {
			Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
			int quality = 100;
			OutputStream stream = null;
			try {
				stream = new FileOutputStream(filename);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return bmp.compress(format, quality, stream);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mSampleBitmap != null) {
				AppUtil.LOGE(TAG_DICT_INFO, "mSampleBitmap != null");
				mSampleImage.setScaleType(ImageView.ScaleType.MATRIX);
				mSampleImage.setImageBitmap(mSampleBitmap);
				mSampleProgressBar.setVisibility(View.GONE);
			} else {
				mSampleProgressBar.setVisibility(View.GONE);
			}
		}
	}
}
