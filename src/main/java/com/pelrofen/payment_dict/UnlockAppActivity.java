/*
 * Screen that lets the user unlock a paid dictionary in one of three ways: in-app market billing,
 * a web payment flow in PaymentActivity, or an "already paid" check that asks a server for a
 * license. Background work, meaning the mRunnable thread and the billing observer, posts integer
 * codes to mHandler. mHandler runs on the UI thread and shows or removes dialogs built in
 * onCreateDialog. When verification fails, times out or finds no network, the handler falls back
 * to ActivateActivity. The billing service and observer are created in onCreate and released in
 * onDestroy, and the success dialog finishes the activity.
 */
package com.pelrofen.payment_dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.pelrofen.payment_dict.BillingService.RequestPurchase;
import com.pelrofen.payment_dict.BillingService.RestoreTransactions;
import com.pelrofen.payment_dict.Consts.PurchaseState;
import com.pelrofen.payment_dict.Consts.ResponseCode;

public class UnlockAppActivity extends Activity implements OnClickListener{

	private static String language;
	private static String TAG ="UnlockActivity";	
	public static final int PAYPAL_BUTTON_ID = 10001;
	// 回传的license
	public static final String EXTRA_LICENSE = "license";
	// 回传的url
	public static final String EXTRA_URL = "url";
	
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell a payment result
	 * from an activation result.
	 */
	public static final int REQUEST_PAYMENT = 1;
	public static final int REQUEST_ACTIVATE = 2;
	
	/**
	 * Only TRAN_END is read, as a result code that the payment screen returns in onActivityResult.
	 */
	public static final int TRAN_NULL = 0;
	public static final int TRAN_START = 1;
	public static final int TRAN_PROCESS = 2;
	public static final int TRAN_END = 3;
	
	/**
	 * Handler message codes for query outcomes that need no dialog of their own.
	 */
	public static final int TIME_OUT = 10;
	public static final int NO_NET = 11;
	public static final int OTHER = 12;
	public static final int DO_NOTHING =13;
	
	/**
	 * These values serve both as Handler message codes and as dialog ids for
	 * showDialog/onCreateDialog, so they must stay distinct from each other and from
	 * TIME_OUT..DO_NOTHING and ANDROID_MARKET_PURCHASED.
	 */
	private static final int VERIFY_ERROR = 0;
	private static final int VERIFY_SUCCESS = 1;
	private static final int VERIFY_FAILURE = 3;
	private static final int VERIFY_START =5;
	private static final int ANDROID_MARKET_PURCHASED = 101;
	private static final int NO_MARKET = 2;
	
	/**
	 * Written by the background thread in mRunnable; the UI thread never reads it.
	 */
	private  String license;
	/**
	 * Static and set in onCreate; read by mRunnable, the payment URL and sendEmail.
	 */
	private  static String imei;
	// is for android market billing 
	private BillingService mBillingService = null;
	private CamDictPurchaseObserver mCamDictPurchaseObserver = null;
	/**
	 * Becomes true only when the observer's onBillingSupported(true) runs; onStart re-registers
	 * the observer only then.
	 */
	private boolean isMarketAvailable = false;
	private boolean isMarketBillingAvailable = false;
	
	private Button mBangoButton;
	private Button mPaidButton;
	private Button mMarketButton;
	
	private String mobileUrl;

	/**
	 * Created while the activity is constructed on the main thread, so dispatchMessage runs there
	 * and the worker thread can drive dialogs safely through it.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			switch(msg.what)
			{
				case VERIFY_START:
					showDialog(VERIFY_START);
					break;
					
				case VERIFY_SUCCESS:
					try{
						// removeDialog discards the cached spinner rather than just hiding it; the
						// try/catch keeps a dialog error from escaping message dispatch.
						removeDialog(VERIFY_START);
						showDialog(VERIFY_SUCCESS);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				
					break;
				case VERIFY_FAILURE:
					
					removeDialog(VERIFY_START);
					// A failed check sends the user to manual activation, whose result returns
					// under REQUEST_ACTIVATE.
					Intent intent = new Intent(UnlockAppActivity.this, ActivateActivity.class);
					UnlockAppActivity.this.startActivityForResult(intent, REQUEST_ACTIVATE);
					break;
				case  DO_NOTHING:
					removeDialog(VERIFY_START);
					break;
					
				case TIME_OUT:
					removeDialog(VERIFY_START);
					Toast.makeText(UnlockAppActivity.this, R.string.time_out, Toast.LENGTH_LONG).show();
					// goto activation
					Intent intent1 = new Intent(UnlockAppActivity.this, ActivateActivity.class);
					UnlockAppActivity.this.startActivityForResult(intent1, REQUEST_ACTIVATE);
					break;
					
				case NO_NET:
					removeDialog(VERIFY_START);
					Toast.makeText(UnlockAppActivity.this, R.string.no_net, Toast.LENGTH_LONG).show();
					// goto activation
					Intent intent2= new Intent(UnlockAppActivity.this, ActivateActivity.class);
					UnlockAppActivity.this.startActivityForResult(intent2, REQUEST_ACTIVATE);
					break;
					
				case OTHER:
					removeDialog(VERIFY_START);
					break;
				// The market purchase path never showed the VERIFY_START spinner, so there is
				// nothing to remove here.
				case  ANDROID_MARKET_PURCHASED:
					try{
						showDialog(VERIFY_SUCCESS);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
					
				default:
					break;
			}
			// The base dispatch still runs afterwards, but no callback or handleMessage is
			// supplied, so it does nothing extra.
			super.dispatchMessage(msg);
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.unlock_dict);
		// 3 buttons
		mBangoButton = (Button) findViewById(R.id.buy_dictionary_phone_btn);
		mPaidButton = (Button) findViewById(R.id.button_paied);
		mMarketButton = (Button) findViewById(R.id.buy_dictionary_market_btn);
		mBangoButton.setOnClickListener(this);
		mPaidButton.setOnClickListener(this);
		mMarketButton.setOnClickListener(this);
		
		imei = Util.getDeviceID();
		language = getLanguage();
		// 检测android market是否可用
		isMarketAvailable = Util.isAndroidMarketAvailable(this);
		// market availability is always forced on
		isMarketAvailable = true;
		if (isMarketAvailable)
		{		
			Log.e(TAG, "isMarketAvailable is "+ isMarketAvailable);
			// init android market service
			initMarketService();
			// 再检测android market是否 已经提供支付服务
			if (mBillingService.checkBillingSupported())
			{
				Log.e(TAG, "market availabel");
			}
		}
		else
			{
				isMarketBillingAvailable =false;
				mMarketButton.setVisibility(View.GONE);
			}	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (isMarketBillingAvailable)
		ResponseHandler.register(mCamDictPurchaseObserver); 
	}

	/**
	 * The service needs its context before any request, and the observer gets mHandler so that
	 * billing callbacks can post UI work.
	 */
	private void initMarketService() {
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		mCamDictPurchaseObserver = new CamDictPurchaseObserver(mHandler);
		ResponseHandler.register(mCamDictPurchaseObserver);
	}
	
	/**
	 * Groups a code with dashes. For example, "SN-ABCDEFGHIJKL" gives head "SN-" and body
	 * "ABCDEFGHIJKL" (12 characters), which becomes "ABCDE-FGHIJ-KL" and then "SN-ABCDE-FGHIJ-KL".
	 * Bodies of 5 characters or fewer, and null or empty input, come back unchanged. Only the text
	 * between the first and second dash is kept as the body.
	 */
	public static String format(String source)
	{
		String result = source;
		
		if (!TextUtils.isEmpty(result))
		{
			String head = "";
			boolean isNew = false;
			if (source.startsWith("SN-") || source.startsWith("AID-"))
			{
				String[] tParts = result.split("-");
				isNew = true;
				head = tParts[0] + "-";
				result = tParts[1];
				
			}
			int len = result.length();
			if (len > 5)
			{
				String strA = result.substring(0, 5);
				String strB = null;
				if (len > 10)
				{
					strB = result.substring(5,10) + "-" + result.substring(10, len);
				}
				else
				{
					strB = result.substring(5, len);
				}
				
				result = strA + "-" + strB;
			}
			if (isNew)
				result = head + result;
		}
			
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if (requestCode == REQUEST_ACTIVATE)
		{
			// Any result other than RESULT_OK from activation leaves the screen as it is.
			switch(resultCode)
			{
			
			case RESULT_OK:
				showDialog(VERIFY_SUCCESS);
				break;
				default:
					break;
			}
		}
		else if (requestCode == REQUEST_PAYMENT)
		{
			switch(resultCode)
			{
				case RESULT_OK:
					showDialog(VERIFY_SUCCESS);
					break;
				// TRAN_END (3) means the payment ended without success; code 4 starts the same
				// server check as the "paid" button.
				case TRAN_END:
					Log.e(TAG, "return to unlockAppActivity");
					showDialog(VERIFY_FAILURE);
					break;
				case 4:
					Log.e(TAG, "result check");
					new Thread(mRunnable).start();
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null checks guard against teardown when the market branch in onCreate did not create
		// these objects.
		if (mBillingService != null)
			mBillingService.unbind();
		if (mCamDictPurchaseObserver != null)
			ResponseHandler.unregister(mCamDictPurchaseObserver);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buy_dictionary_market_btn)
		{
			if (isMarketAvailable)
			{
				Log.e(TAG, "In-app market availabel");
				// The id is lowercased for the request, while onPurchaseStateChange compares
				// case-insensitively, so both spellings match.
				mBillingService.requestPurchase(Util.mProductId.toLowerCase(), null);
			}
		}
			else if (v.getId() == R.id.button_paied)
		{
			// The license query blocks, so it runs off the UI thread and reports back only through
			// mHandler.
			new Thread(mRunnable).start();
		
		}
		else if (v.getId() == R.id.buy_dictionary_phone_btn)
		{
			Log.e("payment", "language" + language);
			// The URL is rebuilt on each click from the product id, the device id and the locale
			// code from getLanguage.
			mobileUrl = "https://payment.example/purchase/purchase_product?product_id=" + 
							Util.mProductId +"&user_id=" + imei +"&language="+language +"&redir=1";
			Intent intent = new Intent(this, PaymentActivity.class);
			intent.putExtra(EXTRA_URL, mobileUrl);
			startActivityForResult(intent, REQUEST_PAYMENT);
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity caches each dialog by id after the first build until removeDialog, which is
		// why the handler removes VERIFY_START each time.
		Dialog dialog;
		switch(id)
		{
			case VERIFY_ERROR:
				dialog = new AlertDialog.Builder(UnlockAppActivity.this)
							.setTitle(R.string.verify_error)
							.setMessage(R.string.verify_error_msg)
							.setPositiveButton(R.string.ok, null)
							.create();
				break;
			case VERIFY_SUCCESS:
				dialog = new AlertDialog.Builder(UnlockAppActivity.this)
						.setTitle(R.string.verify_success)
						.setMessage(R.string.verify_dict_success_msg)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										
											@Override
											public void onClick(DialogInterface dialog, int which) {
												UnlockAppActivity.this.finish();
											}
										})
						.create();
				break;
			
			case NO_MARKET:
				dialog = new AlertDialog.Builder(UnlockAppActivity.this)
							.setTitle(R.string.method1_error_title)
							.setMessage(R.string.method1_error_msg)
							.setPositiveButton(R.string.ok, null)
							.create();
				break;
				
			// "Try later" only dismisses the dialog; the other button opens a mail draft with an
			// empty activation code.
			case VERIFY_FAILURE:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.verify_failure)
						.setMessage(R.string.verify_failure_message)
						.setPositiveButton(R.string.try_later, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
					
							}
						})
						.setNegativeButton(R.string.contact_with_server, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sendEmail("");
							}
						})
						.create();
				break;
			case VERIFY_START:
			{
				
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.activating_dict));
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Not cancelable, so the user cannot dismiss the spinner while the thread is still
				// running; only a handler message removes it.
				pd.setCancelable(false);
				dialog = pd;
				break;
			}
				
			default:
				dialog= super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode== KeyEvent.KEYCODE_BACK )
		{
			event.getRepeatCount();
		}
		return super.onKeyDown(keyCode, event);	
	}
	
	//==========================================================
	// Runnable
	//==========================================================----------------------
	private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// 发出查询中的消息
			mHandler.sendEmptyMessage(VERIFY_START);
			
			// query from server and get msn
			license =Util.QueryProperty(imei, Util.mProductId, 10000, 5000);
			
			// analyze result;
			if (TextUtils.isEmpty(license))
			{
				mHandler.sendEmptyMessage(VERIFY_FAILURE);
			}
			else if (Util.EXCEPTION_TIMEOUT.equals(license))
			{
				mHandler.sendEmptyMessage(TIME_OUT);
			}
			else if (Util.EXCEPTION_NONET.equals(license))
			{
				mHandler.sendEmptyMessage(NO_NET);
			}
			else if (Util.EXCEPTION_OTHER.equals(license))
			{
				mHandler.sendEmptyMessage(VERIFY_FAILURE);
			}
			else if (Util.NO_TRADE_RECORD.equals(license))
			{
				mHandler.sendEmptyMessage(VERIFY_FAILURE);
			}
			else if (Util.verifySN(imei, Util.mProductId, license, UnlockAppActivity.this))
			{
				mHandler.sendEmptyMessage(VERIFY_SUCCESS);
			}
			else
			{
				mHandler.sendEmptyMessage(VERIFY_FAILURE);
			}
		}
	};
	
	/**
	 * Maps the device locale to a payment-page language code. zh with country CN gives zh-cn, and
	 * any other zh country, such as TW or HK, gives zh-tw. Other listed languages ignore the
	 * country, so fr_CA gives fr-fr, and unlisted ones default to en-us.
	 */
	private String getLanguage()
	{
		String language = "en-us";
		
		String lang =  this.getResources().getConfiguration().locale.getLanguage().toLowerCase();
		String country = this.getResources().getConfiguration().locale.getCountry().toLowerCase();
		if ("zh".equals(lang))
		{
			if ("cn".equals(country))
				language = "zh-cn";
			else
				language = "zh-tw";
		}
		else if ("de".equals(lang))
		{
			language = "de-de";
		}
		else if ("fr".equals(lang))
		{
			language = "fr-fr";
		}
		else if ("ja".equals(lang))
		{
			language = "ja-jp";
		}
		else if ("ko".equals(lang))
		{
			language = "ko-kr";
		}
		else if ("ru".equals(lang))
		{
			language = "ru-ru";
		}
		
		return language;
	}
	
	
	/**
	 * Builds a support mail carrying the device id and the given code; ACTION_SENDTO with a mailto
	 * URI targets mail apps only.
	 */
	private void sendEmail(String ac_code)
	{
		String email = this.getString(R.string.feedback_mail);
		String subject = getString(R.string.report_activate_fail) + "(CamScanner_Android)";
		String emailBody = "\n\n" + getString(R.string.device_id) + ": " + UnlockAppActivity.imei + "\n\n" + 
		   getString(R.string.ac_code) + ":" + ac_code +"\n\n" +
		   getString(R.string.email_code) + "\n\n" + getString(R.string.special_note) + ":";
		
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
    	sendIntent.setData(Uri.parse("mailto:" + email));
    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
    	startActivity(sendIntent); 
	}
	
	// receives the android market billing callbacks
	private class CamDictPurchaseObserver extends PurchaseObserver {
		/**
		 * Passes mHandler to the base observer so that billing callbacks can post to this screen.
		 */
		public CamDictPurchaseObserver(Handler handler) {
			super(UnlockAppActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// When billing is supported, restoring transactions lets a past purchase come back
			// through onPurchaseStateChange without a new payment.
			if (supported) {
				Log.e(TAG, "restoreTransactions: ");
				mBillingService.restoreTransactions();
				isMarketBillingAvailable =true;
				mMarketButton.setVisibility(View.VISIBLE);
			}
			else 
				mMarketButton.setVisibility(View.GONE);

		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, 
						long purchaseTime, String developerPayload) {
			// Only a PURCHASED state for this product counts; itemId is null-checked before the
			// case-insensitive compare.
			if (purchaseState == PurchaseState.PURCHASED
					&& itemId != null && itemId.equalsIgnoreCase(Util.mProductId)) {
				// The product id is recorded through Util before success is posted, so the unlock
				// is stored even if the dialog never shows.
				Util.addIDToList(Util.mProductId);
				mHandler.sendEmptyMessage(ANDROID_MARKET_PURCHASED);
			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
			} else {
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
			}
			else {
			}
		}
	}

}
