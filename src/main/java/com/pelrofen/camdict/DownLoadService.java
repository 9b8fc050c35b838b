/*
 * Downloads a dictionary product's zip by product id on its own thread, unpacks it into the
 * dictionary directory, then rewrites each dictionary's index file with an MD5 digest in front of
 * it. Binder calls start a download, query it, and switch it between foreground and background.
 * The static map of product id to thread and status is shared between those calls and the worker
 * threads, which read it after each chunk and stop when their entry is gone or replaced. Progress,
 * stage and error messages go to a single static Handler and are sent only while the entry is
 * FRONT and a handler is set.
 */
package com.pelrofen.camdict;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.util.AppUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DownLoadService extends Service{
	private static final String TAG = "DownLoadService";
	private static final String TAG_DOWNLOAD_SERVICE = "DownLoadService";
	/**
	 * Values for Message.what sent to mHandler; the progress message carries a Bundle under the
	 * keys below, the others are empty messages.
	 */
	public final static int MSG_UPDATE_PROGRESS = 101;
	final public static int MSG_START_UNZIP = 102;
	final public static int MSG_END_UNZIP = 103;
	final public static int MSG_PAUSE = 104;
	final public static int MSG_START_ENCRYPT = 104;
	final public static int MSG_END_ENCRYPT = 105;
	/**
	 * Partial downloads live here as <product id>.zip, and their size on disk is the resume offset
	 * for the next attempt.
	 */
	private static final String DIR_TEMP_PATH = DictUtil.DIR_DICT + "temp/";
	/**
	 * The download address is this prefix, then the product id, then DOWNLOAD_SUFFIX.
	 */
	private static final String DOWNLOAD_PRIFIX = "http://resource.downloads.example/appdata/CamDictionary/Andr/v2/data/";
	private static final String DOWNLOAD_SUFFIX = ".zip";
	private static final String INDEX = "index";
	public static final String PROGRESS = "process";
	/**
	 * Both length values are put into the Bundle in kilobytes, not bytes.
	 */
	public static final String LENGTH_TOTAL ="total_length";
	public static final String LENGTH_CUR ="current_length";
	public static final String DOWNLOAD_SPEED = "speed";
	public static final String START_UNZIP = "unzip";
	/**
	 * Sent as empty messages when a worker gives up; each failure path also removes the product
	 * from mThreadMap.
	 */
	public static final int ERROR_IN_ZIPPING = 111;
	public static final int ERROR_NO_FILE_IN_SERVER = 110;
	public static final int ERROR_UNKNOWN_HOST = 112;
	public static final int ERROR_MAX_RETRY = 113;
	/**
	 * Static and concurrent, so every binder and worker sees one table. A product id is present
	 * from thread start until success or failure, and presence alone is what the binder reports as
	 * "downloading".
	 */
	private static Map<String, ThreadInfo> mThreadMap = new ConcurrentHashMap<String, ThreadInfo>();
	/**
	 * A single handler serves all downloads; setHandler or goFront must run before any progress
	 * can be delivered, and goBackGround clears it for every product.
	 */
	private static Handler mHandler = null;
    private static final int keepAliveTime = 1;
    private final static int corePoolSize = 5;
    private final static int maximumPoolSize = 128;
    private static final BlockingQueue<Runnable> sWorkQueue =
            new LinkedBlockingQueue<Runnable>();
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return null;
        }
    };
    /**
     * RUNNING downloads without UI messages, FRONT also reports progress and stages, and STOP
     * makes the worker return after its next chunk.
     */
    public enum Status{
    	STOP,
    	RUNNING,
    	FINISHED,
    	FRONT
    }
    
	/**
	 * Pairs a worker with its status; the worker compares mThread with its own thread to learn
	 * whether it has been replaced.
	 */
	private class ThreadInfo{
		Thread mThread;
		Status mStatus;
		public ThreadInfo(Thread thread, Status iStatus){
			mThread = thread;
			mStatus = iStatus;
		}
	}
	
	public class localBinder extends Binder
	{
		/**
		 * Returns false without starting anything when the id is already mapped, only promoting
		 * the existing thread to FRONT; otherwise it starts a new worker and returns true.
		 */
		boolean startDownLoad(String id)
		{
			if(mThreadMap.containsKey(id)){
				AppUtil.LOGD(TAG, "startDownLoad() containsKey");
				mThreadMap.put(id, new ThreadInfo(mThreadMap.get(id).mThread,Status.FRONT));
				return false;
			}
			else{
				AppUtil.LOGD(TAG, "startDownLoad() not containsKey, start download");
				startDownloadThread(id);
				return true;
			}
		}
		boolean isDownLoading(String id)
		{
			AppUtil.LOGE(TAG, Boolean.toString(mThreadMap.containsKey(id)));
			AppUtil.LOGE(TAG, "Size: " +  Integer.toString(mThreadMap.size()));
			return mThreadMap.containsKey(id);
		}
		/**
		 * mainHandler must not be null, because the log line calls toString on it.
		 */
		void setHandler(Handler mainHandler){
			mHandler = mainHandler;
			AppUtil.LOGE(TAG, "mHandler:"+ mHandler.toString());
		}
		void goFront(String id, Handler mainHandler){
			if(mThreadMap.containsKey(id)){
				AppUtil.LOGE(TAG, "Go Front!!");
				mThreadMap.put(id, new ThreadInfo(mThreadMap.get(id).mThread, Status.FRONT));
				mHandler = mainHandler;
			}
		}
		/**
		 * Clearing the static handler silences progress for every download, not only this id.
		 */
		void goBackGround(String id){
			if(mThreadMap.containsKey(id)){
				AppUtil.LOGE(TAG, "Go Background!!");
				mThreadMap.get(id).mStatus = Status.RUNNING;
				mHandler = null;
			}
		}
		/**
		 * Once removed, the worker finds no entry after its next chunk write and returns, leaving
		 * the partial temp file in place for a later resume.
		 */
		void stopDownLoad(String id)
		{
			if(mThreadMap.containsKey(id)){
				mThreadMap.put(id, new ThreadInfo(mThreadMap.get(id).mThread, Status.STOP));
				mThreadMap.remove(id);
			}
		}
		boolean isThisDictDownLoading(String id)
		{
			return mThreadMap.containsKey(id);
		}
	}

	private NotificationManager mNM;
    private IBinder mBinder = new localBinder();
    
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtil.LOGE(TAG,"create");
    }
    @Override
    public IBinder onBind(Intent intent)
    {
    	return mBinder;
    }
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    @Override
    public void onRebind(Intent intent)
    {
    	super.onRebind(intent);
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
    	return super.onUnbind(intent);
    }
    
    /**
     * The entry is put in the map before start(), so the worker's first identity check after a
     * chunk finds its own thread.
     */
    private void startDownloadThread(final String productId) {
        Thread thread = new Thread(new Runnable(){
			private String idString;
			private DictListActivity.ProductItem temProductItem;
			boolean isStop = false;
			private int retryTimes = 0;
			private int MAX_RETRY_TIME = 7;
			private int RETRY_INIT_STEP = 1000;
			// Doubles after each timeout: 1000, 2000, 4000 … 64000 ms for retries one to seven,
			// about 127 s in total; the eighth timeout gives up. Any chunk read resets it.
			private int retryTimeStep = RETRY_INIT_STEP;
			@Override
			public void run() {
				idString = new String(productId);
				File file = null;
				try{
					// Matches the id ignoring case and keeps a copy of the last match; the copy's
					// dictionary list drives the index rewrite after unzipping.
					for (int j = 0; j < DictListActivity.mInfoList.size(); j++){
						if(productId.equalsIgnoreCase(DictListActivity.mInfoList.get(j).getProductID())){
							temProductItem = new DictListActivity.ProductItem(DictListActivity.mInfoList.get(j));
						}
					}
		          	int count;
		          	long startPos = 0;
					String downloadUrl = DOWNLOAD_PRIFIX + idString + DOWNLOAD_SUFFIX;
					URL url = new URL(downloadUrl);
					HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
					// 增加超时控制
					conexion.setConnectTimeout(10000);
					conexion.setReadTimeout(10000);
                    file = new File(DIR_TEMP_PATH + idString + DOWNLOAD_SUFFIX);
                    AppUtil.LOGD(TAG, "----------------------------------------------");
					AppUtil.LOGD(TAG, "Download url:" + downloadUrl);
					AppUtil.LOGD(TAG, "File name:" + DIR_TEMP_PATH + idString + DOWNLOAD_SUFFIX);
					AppUtil.LOGD(TAG, "File isExist:" + String.valueOf(file.exists()));
					RandomAccessFile outFile = null;
					// Resumes from the bytes already on disk: for a 300000-byte file the header is
					// "bytes=300000-" and writing continues at offset 300000.
					if(file.exists()){
						AppUtil.LOGD(TAG, "File size:" + file.length());
						startPos = file.length();
						String sProperty = "bytes=" + startPos + "-";
						conexion.setRequestProperty("RANGE", sProperty);
						outFile = new RandomAccessFile(file, "rw");
						outFile.seek(startPos);
						AppUtil.LOGD(TAG, "seek pos:" + startPos);
					}
					else{
						// A first attempt creates the temp directory and an empty file, so the
						// offset stays 0 and no Range header is sent.
						file.getParentFile().mkdirs();
						file.createNewFile();
						outFile = new RandomAccessFile(file, "rw");
					}
					// 416: the part already here is the whole file, so there is nothing more to read
					InputStream is = new BufferedInputStream(conexion.getResponseCode() == 416
							? new ByteArrayInputStream(new byte[0]) : conexion.getInputStream());
					conexion.connect();
					// Content-Length covers only the remaining part, so the offset is added back:
					// 300000 on disk plus 700000 remaining gives 1000000.
					long lengthOfFile = startPos + conexion.getContentLength();
					int rspCode = conexion.getResponseCode();
					AppUtil.LOGD(TAG, "server response code:" + rspCode);
					AppUtil.LOGD(TAG, "server response content-length:" + conexion.getContentLength());
					AppUtil.LOGD(TAG, "server response content-length:" + conexion.getHeaderField("Content-Length"));
					AppUtil.LOGD(TAG, "server response content-range:" + conexion.getHeaderField("Content-Range"));
					if(rspCode == HttpURLConnection.HTTP_OK && startPos > 0){
						// the server sent the whole file, not the rest: write it from the start
						outFile.setLength(0);
						// With a full 200 response the content length is already the whole file,
						// so the offset added above is removed again.
						lengthOfFile -= startPos;
					}
					// On 406 the ranged stream is dropped, the temp file is recreated empty, and
					// the whole file is read through a plain stream instead.
					if(rspCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE){
						is.close();
						if(file.exists()){
							file.delete();
							file.createNewFile();
						}
						is = new BufferedInputStream(url.openStream());
					}
					// Each loop pass reads at most 15 KB, and every check below runs once per
					// chunk.
					byte data[] = new byte[1024*15];
					long time_pre=System.currentTimeMillis();
					int download_speed_count=0;
					int download_data_total=0;
					long download_time_total=0;
					float speed=0;
					while ((count = is.read(data)) != -1){
						long time_internal;
						if(file.exists()){
							// Any successful read resets the timeout backoff, so the retry limit
							// counts consecutive failures only.
							retryTimes = 0;
							retryTimeStep = RETRY_INIT_STEP;
							long time_cur=System.currentTimeMillis();
							time_internal = time_cur-time_pre;
							if(time_internal<0)
								time_internal=0;
							time_pre=time_cur;
						} else{
							throw new Exception("SDCard File Not Found");
						}
						// The length is taken before this chunk is written, so progress lags one
						// chunk: 500000 of 1000000 bytes gives 50.
						long total = outFile.length();
						// The product is computed in long, so large files do not overflow before
						// the division.
						int progress = (int) (100*total/lengthOfFile);
						if (mThreadMap.containsKey(idString)&&(mThreadMap.get(idString).mStatus == Status.FRONT))
						{
							AppUtil.LOGE(TAG, "level-2");
							if(mHandler != null){
								AppUtil.LOGD(TAG, "mHandler:"+ mHandler.toString());
								Message msg = new Message();
				                msg.what = MSG_UPDATE_PROGRESS;
                                Bundle iBundle = new Bundle();
					            iBundle.putInt(PROGRESS, progress);
                                // Speed is updated every fifth reported chunk as bytes over
                                // milliseconds, in integer division: 76800 bytes over 400 ms gives
                                // 192. It is capped at 200, and between updates the last value is
                                // sent again.
                                if(download_speed_count==4){
                                	AppUtil.LOGE(TAG,"process:"+idString+Integer.toString(progress));
                                	download_data_total+=count;
                                	             	download_time_total+=time_internal;
                                	if(download_time_total!=0)                                   	
                                	    speed=download_data_total/download_time_total;
                                	download_speed_count=0;
                                	download_data_total=0;
                                	download_time_total=0;
                                }
                                else{
                               	    download_speed_count++;
                               	    download_data_total+=count;
                               	    download_time_total+=time_internal;
                                }
                                if(speed>200)
                                	speed=200;      
                                iBundle.putFloat(DOWNLOAD_SPEED,speed);
                                iBundle.putInt(LENGTH_TOTAL, (int) (lengthOfFile/1024));
                                iBundle.putInt(LENGTH_CUR,(int) (total/1024));
                				msg.setData(iBundle);
				                mHandler.sendMessage(msg);
							}
							else AppUtil.LOGD(TAG, "mHandler:null");
						}
						outFile.write(data, 0, count);
						AppUtil.LOGD(TAG,"Ui File Len1:"+total);
						AppUtil.LOGD(TAG,"File Len2:"+outFile.length());
						// Reading the entry after the write means a stop or restart takes effect
						// within one chunk.
						ThreadInfo info = mThreadMap.get(idString);
						// stopped, or restarted by a new thread: this one stops writing
						if(info == null || info.mThread != Thread.currentThread()){
							AppUtil.LOGD(TAG,"Ui File Len2:"+total);
							outFile.close();
							AppUtil.LOGD(TAG,"!mThreadMap.containsKey(idString)");
							return;
						}
						// A STOP entry that is still mapped to this thread also ends it, keeping
						// the temp file for resuming.
						if(info.mStatus == Status.STOP){
							AppUtil.LOGD(TAG,"mThreadMap.get(idString).mStatus == Status.STOP");
							outFile.close();
							return;
						}
					}
					AppUtil.LOGE("","down");
					outFile.close();
					is.close();
					if (mThreadMap.containsKey(idString)&&(mThreadMap.get(idString).mStatus == Status.FRONT)&&(mHandler != null))
					{
						mHandler.sendEmptyMessage(MSG_START_UNZIP);
					}
					// A truncated or corrupt download fails here with a ZipException, which
					// deletes the temp file so the next attempt starts from zero.
					ZipFile zipFile = new ZipFile(file);
			        File dir = new File(DictUtil.DIR_DICT);//BaseDir
					if(!dir.exists())
					{
						dir.mkdirs();
					}
					Enumeration<?> entries = zipFile.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = (ZipEntry) entries.nextElement();
						InputStream in = zipFile.getInputStream(entry);
						// Entry names are resolved against DIR_DICT, so each dictionary unpacks
						// into its own subtree.
						String desPath = dir.getAbsolutePath() + File.separator + entry.getName();
						File desFile = new File(desPath);
						// skip entries that would land outside the dictionary directory
						if(!desFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)){
							in.close();
							continue;
						}
						if (entry.isDirectory()) {
							if(!desFile.exists()){
								desFile.mkdirs();
							}
							in.close();
						} else{
							File fileParentDir = desFile.getParentFile();
							if(!fileParentDir.exists()){
								fileParentDir.mkdirs();
							}
							desFile.createNewFile();
							OutputStream out = new FileOutputStream(desFile);
							// Each file entry is copied through a 1 MB buffer into a freshly
							// created file, replacing any earlier content.
							byte[] buffer = new byte[1024*1024];
							int realLength;
							while ((realLength = in.read(buffer)) > 0) {
									out.write(buffer, 0, realLength);
							}
							in.close();
							out.close();
						}
					}
					// UI stage order is START_UNZIP, END_UNZIP, MSG_PAUSE, then MSG_END_ENCRYPT
					// once the index rewrite below has finished.
					if (mThreadMap.containsKey(idString)&&(mThreadMap.get(idString).mStatus == Status.FRONT)&&(mHandler != null))
					{
						mHandler.sendEmptyMessage(MSG_END_UNZIP);
					}
					if (mThreadMap.containsKey(idString)&&(mThreadMap.get(idString).mStatus == Status.FRONT)&&(mHandler != null)){
						mHandler.sendEmptyMessage(MSG_PAUSE);
					}
					//加密一下index
					if(!DictUtil.isContainPelrofen(productId)){
						// Looks for each dictionary's index at <from>_<to>/<id>/private/index,
						// falling back to <id>/index; File collapses the doubled separator.
						for(int i = 0; i < temProductItem.getDicts().size(); i++){
							DictListActivity.DictInfoItem dictInfo = (DictListActivity.DictInfoItem) temProductItem.getDicts().get(i);
							String langFileName = dictInfo.getFromLang() + "_" + dictInfo.getToLang();
							File index_file = new File(DictUtil.DIR_DICT + langFileName + File.separator + dictInfo.getId()
									+ File.separator + "private" + File.separator + INDEX);
							if(!index_file.exists()){
								index_file = new File(DictUtil.DIR_DICT + langFileName + File.separator + dictInfo.getId()
										+ File.separator + File.separator + INDEX);
								}
							if(index_file.exists()){
								FileInputStream fis = new FileInputStream(index_file);
								// The whole index is held in memory, then written back after the
								// 16-byte MD5 digest, so readers must skip those first 16 bytes.
								int size = fis.available();
								AppUtil.LOGE(TAG,"IndexSize " + Integer.toString(size));
								byte[] buffer = new byte[size];
								fis.read(buffer);
								fis.close();
								if (index_file.exists()) {
									index_file.delete();
					                }
								FileOutputStream fos = new FileOutputStream(index_file, false);
								MessageDigest mDigest = MessageDigest
										.getInstance("MD5");
								// The digest input is the device id, the dictionary id and the app
								// id string resource, encoded as ASCII, which ties the rewritten
								// index to this device.
								String md5 = DictUtil.getDeviceId(DownLoadService.this) + dictInfo.getId() + getString(R.string.key_app_id);
								byte[] prifix = mDigest.digest(md5.getBytes("ASCII"));
								if(prifix!=null){
									AppUtil.LOGE("pr",Integer.toString(prifix.length));
									fos.write(prifix);
								}
								fos.write(buffer);
								fos.close();
							}
						}
					}
					if (mThreadMap.containsKey(idString)&&(mThreadMap.get(idString).mStatus == Status.FRONT)&&(mHandler != null))
					{
						mHandler.sendEmptyMessage(MSG_END_ENCRYPT);
					}
					// String.replace removes every occurrence of the id from the purchase list
					// string.
					if(CamDictApplication.mBuyDicts.contains(idString)){
						CamDictApplication.mBuyDicts = CamDictApplication.mBuyDicts.replace(idString, "");
					}
					// Success is the only path that deletes the temp zip after a full unzip;
					// removing the map entry then makes isDownLoading return false.
					file.delete();
					mThreadMap.remove(idString);
				}catch (SocketTimeoutException e) {
					AppUtil.LOGD(TAG,"SocketTimeoutException");
					retryTimes += 1;
					AppUtil.LOGD(TAG,"retryTimes:"+retryTimes);
					AppUtil.LOGD(TAG,"retryTimeStep"+retryTimeStep);
					if(retryTimes>MAX_RETRY_TIME){
						if(mHandler != null){
							mHandler.sendEmptyMessage(ERROR_MAX_RETRY);
						}
						mThreadMap.remove(productId);
					}
					else{
						try {
							  Thread.sleep(retryTimeStep);
						  } catch (InterruptedException er) {
							  if(mHandler != null){
								  mHandler.sendEmptyMessage(ERROR_MAX_RETRY);
							  }
						      mThreadMap.remove(productId);
							}
						retryTimeStep *= 2;
						this.run();
					}
				}catch (UnknownHostException e) {
					AppUtil.LOGD(TAG,"UnknownHostException");
					if(mHandler != null){
						mHandler.sendEmptyMessage(ERROR_UNKNOWN_HOST);
					}
					mThreadMap.remove(productId);
				}catch(ZipException e){
					AppUtil.LOGD(TAG,"ZipException");
					if(file!=null&&file.exists()){
					file.delete();
					}
					if(mHandler != null){
						mHandler.sendEmptyMessage(ERROR_IN_ZIPPING);
					}
					mThreadMap.remove(productId);
				}catch (Exception e) {
					AppUtil.LOGD(TAG,"Exception");
					e.printStackTrace();
					mThreadMap.remove(productId);
					if(e.toString().contains("FileNotFound")){
						if(mHandler != null){
							mHandler.sendEmptyMessage(ERROR_NO_FILE_IN_SERVER);
						}
					}
					else{
						if(mHandler != null){
							mHandler.sendEmptyMessage(ERROR_MAX_RETRY);
						}
						
					}
				}
			}
		});
		// The entry starts as RUNNING and is then promoted to FRONT, so a newly started download
		// reports progress as soon as a handler is set.
		mThreadMap.put(productId, new ThreadInfo(thread, Status.RUNNING));
		AppUtil.LOGE(TAG, "startDownSize : " + Integer.toString(mThreadMap.size()));
		mThreadMap.get(productId).mStatus = Status.FRONT;
        thread.start();
	}
}
