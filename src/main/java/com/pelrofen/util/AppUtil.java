/*
 * Gathers app-wide helpers: level-gated logging forwarded to one shared Log4A logger, a feedback
 * flow, bitmap and soft-keyboard helpers, and a trial-expiry check. The feedback flow starts in
 * showFeedbackDialog, which collects a comment and a checkbox choice. It then hands off to
 * GetLogTask, which builds a device summary through getVersionInfo and, when the box is ticked,
 * calls getLogFile on a background thread to zip the current log before opening an email chooser.
 * getLogFile closes Log4A before reading its file and reopens it afterwards, so logging pauses
 * while the zip is written.
 */
package com.pelrofen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrofen.camdict.CamDictApplication;
import com.pelrofen.camdict.R;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppUtil {
	private static final String TAG = "AppUtil";
	/**
	 * Absolute native library paths under the app's private data directory; they are public and
	 * non-final, so other code can reassign them.
	 */
	public static String LIB_BCRENGINE = "/data/data/com.pelrofen.camdict/lib/libscr-bcr_camdict.so";
	public static String LIB_IS_PINYIN = "/data/data/com.pelrofen.camdict/lib/libISPinYin.so";
	public static String LIB_LOCAL_TRANSLATE = "/data/data/com.pelrofen.camdict/lib/liblocalTranslate.so";
	public static String LIB_COLOR_CONVERT = "/data/data/com.pelrofen.camdict/lib/libconvert.so";	
	/**
	 * Resolved once at class load; LOG_PATH below builds on it and ends with a slash.
	 */
	public static final String DIR_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String LOG_PATH = DIR_STORAGE + "/Pelrofen/CamDictionary/.log/";	
	/**
	 * Per-level switches checked by the LOG* methods; all start true and nothing in this class
	 * changes them, so every level is forwarded.
	 */
	private static boolean LOG_DEBUG = true;
	private static boolean LOG_ERROR = true;
	private static boolean LOG_INFO = true;
	private static boolean LOG_WARN = true;
	/**
	 * One logger shared by every LOG* overload; getLogFile closes and reopens Log4A around zipping
	 * its file.
	 */
	private static Logger log4a=Log4A.getLogger("LOG");
	
    /**
     * Each LOG* overload checks its level flag and passes tag, message and throwable unchanged to
     * the matching Log4A call.
     */
    public static void LOGW(String tag, String msg)
    {
        if (LOG_WARN)
        	log4a.warn(tag,msg);
    }   
    public static void LOGD(String tag, String msg) 
    {
		if (LOG_DEBUG)
			log4a.debug(tag,msg);
    }
    
    public static void LOGD(String tag, Throwable t) 
    {
        if (LOG_DEBUG)
        	log4a.debug(tag,t);
    }
    
    public static void LOGD(String tag, String log, Throwable t) 
    {
        if (LOG_DEBUG)
        	log4a.debug(tag,log,t);
    }
    public static void LOGE(String tag, String msg) 
    {
        if (LOG_ERROR)
        	log4a.error(tag,msg);
    }
    
    public static void LOGE(String tag, Throwable tr) {
        if (LOG_ERROR)
        	log4a.error(tag,tr);
    }
    
    public static void LOGI(String tag, String msg) 
    {
        if (LOG_INFO)
        	log4a.info(tag,msg);
    }    
    
    public static void LOGE(String tag, String msg, Throwable tr) 
    {
        if (LOG_ERROR)
        	log4a.error(tag,msg,tr);
    }
    
    public static void LOGW(String tag, String msg, Throwable tr) {
        if (LOG_WARN)
        	log4a.warn(tag,msg,tr);
    }
    public static void LOGI(String tag, String msg, Throwable tr) {
        if (LOG_INFO)
        	log4a.info(tag,msg,tr);
    }
    public static void LOGW(String tag, Throwable tr)
    {
        if (LOG_WARN)
        	log4a.warn(tag,tr);
    }   
    
    /**
     * Builds the dialog in code: a vertical layout with a prompt, a two-line comment box and a
     * pre-ticked checkbox, wrapped in a ScrollView so it can scroll when the keyboard shrinks the
     * window. Cancel only closes it, while confirm reads the comment and checkbox at click time
     * and starts a new GetLogTask.
     */
    public static void showFeedbackDialog(final Context mContext) {
    	ScrollView sview = new ScrollView(mContext);
    	final LinearLayout view = new LinearLayout(mContext);
    	view.setPadding(10, 0, 10, 0);
    	view.setOrientation(LinearLayout.VERTICAL);
		TextView prompt = new TextView(mContext);
		prompt.setTextSize(16);
		prompt.setText(R.string.a_report_log_prompt);
		view.addView(prompt);
    	final EditText comment = new EditText(mContext);
    	comment.setLines(2);
    	view.addView(comment);
    	final CheckBox check = new CheckBox(mContext);
    	check.setChecked(true);
    	check.setText(R.string.a_report_log_data_check);
    	view.addView(check);
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setTitle(R.string.setting_advice);
    	sview.addView(view);
    	builder.setView(sview);
    	builder.setNegativeButton(R.string.cancel, null);
    	builder.setPositiveButton(R.string.a_report_log_comfirm,
    			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String comm = comment.getText().toString();
						// The context is later cast to Activity in onPostExecute; with any other
						// context the cast fails inside a try and no chooser appears.
						GetLogTask task = new GetLogTask(comm, check.isChecked(), mContext);
						task.execute();
					}
				});
    	final AlertDialog dialog = builder.create();
    	// ADJUST_RESIZE makes the dialog shrink around the soft keyboard instead of being covered
    	// by it.
    	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	dialog.show();
    }

	@SuppressWarnings("deprecation")
	public static String getVersionInfo(Context context) {
		final int version = Build.VERSION.SDK_INT;
		String versionName = context.getString(R.string.app_version);
		final String uid = CamDictApplication.getAppDeviceId();
		final String info = "API Level is "
				+ version
				+ "("
				+ Build.VERSION.RELEASE
				+ ").\nDevice is "
				+ Build.DEVICE
				+ ".\nModel is "
				+ Build.MODEL
				+ ".\nVersion name is "
				+ versionName + ".\nUserId is " + uid + ".\n";
		return info;
	}
	
	/**
	 * Deletes every earlier log-*.zip in LOG_PATH, then zips the current Log4A file as a single
	 * entry CS_<timestamp>.log inside log-<timestamp>.zip, with the same timestamp in both names.
	 * If listFiles returns null because the directory is missing or unreadable, the cleanup is
	 * skipped.
	 */
	public static Uri getLogFile() {
    	File dir = new File(LOG_PATH);
    	File[] oldZlog = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("log-") && filename.endsWith(".zip");
			}
		});
    	if (oldZlog != null) {
    		for (File file : oldZlog) {
				file.delete();
			}
    	}
    	// The path is read before close so the file name is known; closing stops writes while the
    	// file is copied, and the finally block reopens Log4A on every path.
    	String log_file = Log4A.getLogFile();
    	Log4A.close();
    	// The pattern has no spaces or colons, so it fits in file names: 14:05:09.123 on a given
    	// day becomes ..._14-05-09_123.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");
		String date = sdf.format(new Date());
		File zipOut = new File(dir, "log-" + date + ".zip");
		ZipOutputStream zip = null;
		try {
			zipOut.createNewFile();
			zip = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(zipOut)));
			File logFile = new File(log_file);
			BufferedInputStream fis = new BufferedInputStream(
					new FileInputStream(logFile));
			byte[] buf = new byte[4096];
			int len;
			ZipEntry ze = new ZipEntry("CS_" + date + ".log");
			zip.putNextEntry(ze);
			// Copies in 4096-byte chunks until read returns -1 at end of file.
			while ((len = fis.read(buf)) != -1) {
				zip.write(buf, 0, len);
			}
			fis.close();
			zip.closeEntry();
			return Uri.fromFile(zipOut);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the stream writes the zip's central directory; this finally block runs
			// before the caller receives the Uri.
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			Log4A.reopen();
		}
		return Uri.fromFile(zipOut);
    }
	
	/**
	 * Runs in three steps: onPreExecute shows a non-cancelable spinner, doInBackground collects
	 * version info and optionally the zipped log, and onPostExecute builds the email intent and
	 * dismisses the spinner. Its ArrayList params are never read.
	 */
	private static class GetLogTask extends AsyncTask<ArrayList<String>, Void, Uri> {
		private String comment;
		private boolean send_data;
		private String mVersionInfo = null;
		private String subject;
		private Context context;
		private ProgressDialog mGetLogDlg;
		private final String email;
		
		/**
		 * Reads the recipient and subject resources once, then appends "(full version)" or "(free
		 * version)" to the subject according to isFullVersion.
		 */
		public GetLogTask(String comment, boolean send_data, Context ctx) {
			this.comment = comment;
			this.send_data = send_data;
			context = ctx;
			email = context.getString(R.string.report_email);
			subject = context.getString(R.string.report_subject);
			if (CamDictApplication.isFullVersion())
				this.subject += "(full version)";
			else
				this.subject += "(free version)";
		}
		
		@Override
		protected void onPreExecute() {
			// A failure creating or showing the spinner is only printed; the dismiss in
			// onPostExecute is guarded the same way.
			try {
				mGetLogDlg = new ProgressDialog(context);
				mGetLogDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mGetLogDlg.setMessage(context.getString(R.string.a_setting_get_log));
				mGetLogDlg.setCancelable(false);
				mGetLogDlg.show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Uri doInBackground(ArrayList<String>... params) {
			// Written on the worker thread and read in onPostExecute; AsyncTask makes this write
			// visible to the UI thread.
			mVersionInfo = getVersionInfo(context);
			AppUtil.LOGD(TAG, mVersionInfo);
			// A null result tells onPostExecute to send a plain mail without an attachment.
			return (send_data) ? getLogFile() : null;
		}

		@Override
		protected void onPostExecute(Uri log) {
			Intent sendIntent = new Intent();
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The comment and the version summary go in EXTRA_TEXT in both branches, separated by
			// a blank line.
			sendIntent.putExtra(Intent.EXTRA_TEXT, comment + "\n\n" + mVersionInfo);
			// With a log, ACTION_SEND carries the zip as EXTRA_STREAM typed application/zip with
			// the address in EXTRA_EMAIL; without one, ACTION_SENDTO with a mailto: Uri narrows
			// the chooser to email apps.
			if (log != null) {
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("application/zip");
				sendIntent.putExtra(Intent.EXTRA_STREAM, log);
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
			} else {
				sendIntent.setData(Uri.parse("mailto:" + email));
				sendIntent.setAction(Intent.ACTION_SENDTO);
			}
			// A failed chooser launch is only printed, so the spinner is still dismissed below.
			try {
				((Activity)context).startActivity(Intent.createChooser(sendIntent, ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mGetLogDlg.dismiss();
			} catch( Exception e) {
				e.printStackTrace();
			}	
		}
	}	
	
    public static boolean isAndroid30() {
    	// True on API 11 (Honeycomb) and later.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * 读取一个大图(耗费时间)
     * 
     * @param id
     *            图片资源ID
     * @param config
     * @return
     */
    public static Bitmap readBitmapByDecodeStream(Resources res, int id, Bitmap.Config config) {
        // Decodes the raw resource with the requested pixel config; inPurgeable and
        // inInputShareable let older platforms drop the pixel memory under pressure and re-decode
        // from the kept input.
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = config;
        opt.inInputShareable = true;
        opt.inPurgeable = true;
        final InputStream is = res.openRawResource(id);
        // 实例化图片
        return BitmapFactory.decodeStream(is, null, opt);
    }
    
    public static void recycleBitmap(Bitmap bm) {
        // Null and already recycled bitmaps are skipped, so repeated calls on the same bitmap do
        // nothing.
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }
    
    public static void showSoftKeyboard(final Context context, final EditText editText) {
    	// The keyboard request runs on a Timer thread after a 300 ms delay rather than at once;
    	// each call creates a new Timer.
    	Timer timer = new Timer();
    	timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}
    
    public static void dismissSoftKeyboard(Activity context, EditText edit) {
    	// A null activity skips the call; any exception from hiding, such as a null EditText, is
    	// logged at info level and swallowed. HIDE_NOT_ALWAYS leaves the keyboard up if the user
    	// opened it explicitly.
    	if (context != null) {
    		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        	try{
        		imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
        	}catch(Exception e){  
        		LOGI(TAG,"dismissSoftKeyboard Exception");
        	}
		}
	}
    
    public static void checkTrial(final Activity activity) {
    	// On expiry, shows a non-cancelable alert whose only button finishes the activity, and
    	// Html.fromHtml renders the anchor in the message as a link.
    	if (isExpired()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(Html.fromHtml("Six months trial edition has expired. Contact us for more information: <a href=\"http://www.vendor.example\">http://www.vendor.example</a>."));
			builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		}
    }
    
	public static boolean isExpired() {
		// Sets a fixed cutoff at local midnight; any current time strictly after it counts as
		// expired.
		Calendar c = Calendar.getInstance();
		// the trial version expires on 2014.1.23.
		c.set(2014, 0, 23, 0, 0, 0);
		if (System.currentTimeMillis() - c.getTimeInMillis() > 0)
			return true;
		return false;
	}
	
	public static boolean isSimpleChinaLocale() {
		// Matches only the exact zh_CN default locale; zh_TW or plain zh return false.
		return Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE);
	}

}
