/*
 * Holds the shared static state and helpers for a purchase and license flow. A pluggable Verify
 * object supplies the device ID and checks serials. ChooseMarket stores the product and target URL
 * and opens QueryLicenseActivity, and doQueryAndCheckLicense then asks the purchase API for that
 * product's license and hands it to the Verify. The network helpers build GET URLs on PAPI and
 * open them through getConnection. They return body text, a response header, or values that the
 * XML pull parsers write into static fields, so concurrent calls share those fields.
 */
package com.pelrofen.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Util {

	/**
	 * Set by setVerify or ChooseMarket; while it is null, verifySN always returns false and
	 * getDeviceID returns null.
	 */
	private static Verify mVerify;
	private static final String TAG = "Payment";

	/**
	 * Normalizes the license before delegating: trim, drop every dash and underscore, then
	 * upper-case, so " ab-12_cd" reaches mVerify as "AB12CD". Failure markers from QueryProperty
	 * arrive here too, for example NO_TRADE_RECORD becomes "NO TRADE". An empty license or a
	 * missing Verify returns false without calling it.
	 */
	public static boolean verifySN(String deviceID, String product_id, String license, Context c) {
		if(mVerify == null || TextUtils.isEmpty(license)) {
			return false;
		}

		String s = license.trim().replace("-", "").replace("_", "").toUpperCase();

		return mVerify.verifySN(deviceID, product_id, s, c);
	}

	public static void setVerify(Verify v) {
		mVerify = v;
	}

	public static String getDeviceID() {
		return mVerify != null ? mVerify.getDeviceId() : null;
	}

	/**
	 * Also rejects the literal text "null" in any case, which is what string concatenation
	 * produces from a null reference.
	 */
	public static boolean isDeviceIdValid(String deviceId) {
		return !TextUtils.isEmpty(deviceId) && !"null".equalsIgnoreCase(deviceId);
	}

	/**
	 * The purchase screens stand upright on phones and lie on their side on large screens, where
	 * PayMainActivity's layout has its two panes side by side.
	 */
	public static void setOrientation(Activity activity) {
		// Masking screenLayout keeps only the size class. LARGE and XLARGE both compare at or
		// above LARGE and get landscape; small, normal and undefined (zero) get portrait.
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	// the vendor (channel) this build is sold through, sent to the shop as _cn
	private static final String VENDOR_ID = "pelrofen";

	public static String getVendorID() {
		return VENDOR_ID;
	}

	/**
	 * Stores the Verify, product ID, name and target URL in static fields before starting the
	 * activity, so QueryLicenseActivity and later calls such as doQueryAndCheckLicense and
	 * isAndroidMarketAvailable read these values.
	 */
	public static void ChooseMarket(Context c, String product_id, String product_name, String targetUrl, Verify v) {
		mVerify = v;
		mProductId = product_id;
		mProductName = product_name;

		mTargetUrl = targetUrl;

		Intent intent = new Intent(c, QueryLicenseActivity.class);
		c.startActivity(intent);
	}

	/**
	 * Performs blocking network I/O with 3-second connect and read timeouts, so it belongs off the
	 * main thread. On the main thread the platform's network check throws, and QueryProperty turns
	 * that into EXCEPTION_OTHER, which then fails verification.
	 */
	public static boolean doQueryAndCheckLicense(Context c) {
		String imei = getDeviceID();
		String license = QueryProperty(imei, mProductId, 3000, 3000);

		return verifySN(imei, mProductId, license, c);
	}

	public final static String PAPI = "https://api.pelrofen.net/purchase";
	final static int RESULT_ERROR	   = 3;
	final static int RESULT_CHECK	   = 4;

	/**
	 * Marker strings that QueryProperty returns in place of a license to signal why no license
	 * text came back.
	 */
	public static String EXCEPTION_TIMEOUT = "time out";
	public static String EXCEPTION_NONET = "no net";
	public static String EXCEPTION_OTHER = "other";
	public static String NO_TRADE_RECORD = "no trade";

	static String mProductId;
	public static String mProductName;
	public static String mTargetUrl = "";

	private final static String TAG_STATUS = "status";
	private final static String TAG_TID = "tid";
	private final static String TAG_TIME = "time";
	private final static String TAG_AMOUNT = "amount";
	private final static String TAG_VERSION = "version";
	private final static String TAG_TRANSINFO = "trans_info";
	
	private final static String TAG_TRANSID = "trans_id";
	private final static String TAG_PROLIST = "product_list";
	private final static String TAG_PRODUCT = "product";
	private final static String TAG_PID = "pid";
	private final static String TAG_NAME = "name";
	private final static String TAG_PRICE = "price";
	private final static String TAG_DESC = "desc";
	
	/**
	 * Returns true only when exactly one activity in the market app's package can view mTargetUrl
	 * and the device's country is not in mForbidenCountry. Zero or several matching activities, or
	 * no country from either source, give false.
	 */
	public static boolean isAndroidMarketAvailable(Context c) {
		PackageManager pm = c.getPackageManager();
		Intent market =  new Intent(Intent.ACTION_VIEW, Uri.parse(mTargetUrl));
		market.setPackage("com.android.vending");

		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
		// ones startActivity could launch.
		List<ResolveInfo> list = pm.queryIntentActivities(market, PackageManager.MATCH_DEFAULT_ONLY);
		if(list == null || list.size() != 1) {
			return false;
		}

		TelephonyManager tm = (TelephonyManager)c.getSystemService(TELEPHONY_SERVICE);
		// TelephonyManager reports the network country in lower case. The locale fallback is upper
		// case, so only that branch lowers it, for example "DE" becomes "de", before the set
		// lookup.
		String iso = tm.getNetworkCountryIso();
		if(TextUtils.isEmpty(iso)) {
			iso = c.getResources().getConfiguration().locale.getCountry();
			if(TextUtils.isEmpty(iso)) {
				return false;
			}
			iso = iso.toLowerCase();
		}

		return !mForbidenCountry.contains(iso);
	}

	/**
	 * Same value as Context.TELEPHONY_SERVICE, so getSystemService returns the TelephonyManager.
	 */
	public final static String TELEPHONY_SERVICE = "phone";

	/**
	 * Written by parseTransactionXml and read by QueryTransaction. A tag missing from a response
	 * leaves the value from the previous parse.
	 */
	private static String tranTime;
	private static String amount;
	private static String txnID;
	private static String status;

	/**
	 * Lower-case two-letter codes matched exactly against the country found in
	 * isAndroidMarketAvailable; a match makes that method return false.
	 */
	private static HashSet<String> mForbidenCountry = new HashSet<String>(Arrays.asList(new String[]{
		"cn", "tw", "ao", "ag", "uz", "uy", "ug", "bo", "by", "kw", "np", "ne", "ng", "ye", "pe",
		"tn", "bz", "bs", "am", "jo", "pk", "na", "gn", "pg", "la", "ga", "py", "bw", "pa", "mz",
		"bh", "qa", "sv", "rw", "bf", "bj", "id", "md", "zm", "gt", "ma", "vn", "ec", "fj", "az",
		"kg", "lk", "dz", "co", "cl", "cv", "al", "cr", "kh", "om", "tm", "mu", "aw", "tz", "ba",
		"mk", "tj", "zw", "my", "tg", "hn", "ml", "do", "ht", "lb", "ve", "jm", "bd", "tt", "an",
	}));

	/**
	 * Returns the parsed products on 200. Any other status, any exception, or a parse failure
	 * yields null, so null does not say which failure happened. Query parameters are appended as
	 * given and must already be URL-safe.
	 */
	private ArrayList<Product> QueryProductList(String property_id, String language) {
		ArrayList<Product> proList = null;
		HttpURLConnection urlCon = null;
		InputStream is = null;
		try {
			//发送接口
			String url = PAPI + "/query_products?property_id=" + property_id + "&language=" + language;
			URL u = new URL(url);
			urlCon = getConnection(u);
			urlCon.setConnectTimeout(5000);
			urlCon.setReadTimeout(5000);
			int code = urlCon.getResponseCode();
			//解析收到的数据
			if (code == 200) {
				is = urlCon.getInputStream();
				proList = parseProductXml(is);
			} else if (code == 406) {
				urlCon.getHeaderField("X-IS-Error-Code");
				return null;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
		return proList;
	}

	/**
	 * The purchase page address comes only from the X-IS-Purchase-URL header of a 200 response;
	 * the body is never read. A missing header, any other status or any exception returns null.
	 */
	public static String PurchaseProduct(String pid, String uid, String language) {
		String purchasePage = null;
		HttpURLConnection urlCon = null;
		try {
			//发送接口
			String url = PAPI + "/purchase_product?product_id=" + pid + "&user_id=" + uid + "&language=" + language;
			URL u = new URL(url);
			urlCon = getConnection(u);
			urlCon.setConnectTimeout(5000);
			urlCon.setReadTimeout(5000);
			int code = urlCon.getResponseCode();
			//解析收到的数据
			if (code == 200) {
				purchasePage = urlCon.getHeaderField("X-IS-Purchase-URL");
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
		return purchasePage;
	}
	
	/**
	 * True only when the response is 200, the parsed status is the integer 1, and the parsed tid
	 * equals the requested trans_id. A missing or non-numeric status makes Integer.valueOf throw
	 * NumberFormatException, which the catch turns into false.
	 */
	public static boolean QueryTransaction(String trans_id) {
		boolean result = false;
		HttpURLConnection urlCon = null;
		InputStream is = null;
		try {
			//发送接口
			String url = PAPI + "/query_transaction?trans_id=" + trans_id;
			URL u = new URL(url);
			urlCon = getConnection(u);
			urlCon.setConnectTimeout(5000);
			urlCon.setReadTimeout(5000);
			int code = urlCon.getResponseCode();
			//解析收到的数据
			if (code == 200) {
				is = urlCon.getInputStream();
				parseTransactionXml(is);
				if(Integer.valueOf(status) == 1 && TextUtils.equals(trans_id, txnID)){
					result = true;
				}
			} else if (code == 406) {
				urlCon.getHeaderField("X-IS-Error-Code");
				return false;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
		return result;
	}
	
	/**
	 * Returns the body text on 200, NO_TRADE_RECORD on 406, and EXCEPTION_OTHER for any other
	 * status. An unresolvable host gives EXCEPTION_NONET, and other exceptions give
	 * EXCEPTION_OTHER. The finally block disconnects on every path, including the early returns.
	 */
	public static String QueryProperty(String uid, String property_id, int requestTime, int readTime) {
		HttpURLConnection urlCon = null;
		String result = "";
		try {
			//发送接口
			String url = PAPI + "/query_property?user_id=" + uid + "&property_id=" + property_id;
			URL u = new URL(url);

			urlCon = getConnection(u);
			//Socket超时
			urlCon.setConnectTimeout(requestTime);
			//读取超时
			urlCon.setReadTimeout(readTime);
			int code = urlCon.getResponseCode();
			//解析收到的数据
			if (code == 200) {
				InputStream is = urlCon.getInputStream();
				// A single read into a 60-byte buffer, so the result is at most the first 60 bytes
				// that this one read delivers, decoded with the platform default charset.
				byte[] data = new byte[60];
				int len = is.read(data);
				result = new String(data, 0, len);
				return result;
			} else if (code == 406) {
				urlCon.getHeaderField("X-IS-Error-Code");
				result = NO_TRADE_RECORD;
				return result;
			} else {
				result = EXCEPTION_OTHER;
				return result;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			result = EXCEPTION_NONET;
			return result;
		} catch (ConnectTimeoutException e) {
			result = EXCEPTION_TIMEOUT;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result = EXCEPTION_OTHER;
			return result;
		} finally {
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
	}
	
	/**
	 * Builds the list from nested tags: product_list creates the list, each product start creates
	 * a Product, and pid, name, price and desc fill it. The product end tag appends it to the
	 * list. A trans_id anywhere in the document also overwrites the static txnID. nextText leaves
	 * the parser on the matching end tag, so the following next() continues correctly.
	 */
	private static ArrayList<Product> parseProductXml(InputStream is) {
		ArrayList<Product> proList = null;
		Product pro = null;
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser对象  
		try {
			parser.setInput(is, "utf-8");               //设置解析的数据源
			int eventType = parser.getEventType();
			boolean done=false;  
			while(eventType != XmlPullParser.END_DOCUMENT&&!done){ 
			 String name = null;
			  switch (eventType){  
	            case XmlPullParser.START_DOCUMENT:
	                break;
	            case XmlPullParser.START_TAG:
					name = parser.getName();
					if (TAG_TRANSID.equalsIgnoreCase(name)) {
						txnID = parser.nextText();
					} else if (TAG_PROLIST.equalsIgnoreCase(name)) {
						proList = new ArrayList<Product>();
					} else if (TAG_PRODUCT.equalsIgnoreCase(name)) {
						pro = new Product();
					} else if (TAG_PID.equalsIgnoreCase(name)) {
						pro.setId(parser.nextText());
					} else if (TAG_NAME.equalsIgnoreCase(name)) {
						pro.setName(parser.nextText());
					} else if (TAG_PRICE.equalsIgnoreCase(name)) {
						pro.setPrice(parser.nextText());
					} else if (TAG_DESC.equalsIgnoreCase(name)) {
						pro.setDescript(parser.nextText());
					}
					break;
	            case XmlPullParser.END_TAG: 
	            	name=parser.getName();    
	                if (TAG_PRODUCT.equalsIgnoreCase(name)) {
						proList.add(pro);
					}
	                
	               break;  
	           }
			  eventType = parser.next();
			}
			is.close();
			return proList;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Matches status, time, amount and tid by name at any depth and ignores nesting. Exceptions
	 * are printed and swallowed, so fields parsed before the error keep their new values.
	 */
	private static void parseTransactionXml(InputStream is) {
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser对象  
		try {
			parser.setInput(is, "utf-8");               //设置解析的数据源
			int eventType = parser.getEventType();
			boolean done=false;  
			while(eventType != XmlPullParser.END_DOCUMENT&&!done){ 
			 String name = null;
			  switch (eventType){  
	            case XmlPullParser.START_DOCUMENT:
	                break;
	            case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase(TAG_VERSION)||name.equalsIgnoreCase(TAG_TRANSINFO)) {
						// container tags carry no value of their own
					} else if (name.equalsIgnoreCase(TAG_STATUS)) {
						status = parser.nextText();
					} else if (name.equalsIgnoreCase(TAG_TIME)) {
						tranTime = parser.nextText();
					} else if (name.equalsIgnoreCase(TAG_AMOUNT)) {
						amount = parser.nextText();
					} else if (name.equalsIgnoreCase(TAG_TID)) {
						txnID = parser.nextText();
					}
	                break;
	            case XmlPullParser.END_TAG: 
	                break;  
	           }
			  eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * setFollowRedirects is static, so disabling redirects affects every HttpURLConnection the
	 * process creates afterwards. No request is sent here; it goes out when the caller asks for
	 * the response code.
	 */
	public static HttpURLConnection getConnection(URL u) throws IOException {
	    HttpURLConnection.setFollowRedirects(false);
	    HttpURLConnection con;
	    if (u.getProtocol().toLowerCase().equals("https")) {
	        HttpsURLConnection scon = (HttpsURLConnection) u.openConnection();
	        con = scon;
	    } else {
	        con = (HttpURLConnection) u.openConnection();
	    }
	    return con;
	}

	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
	    public boolean verify(String hostname, SSLSession session) {
	        return true;
	    }
	};

	 /**
	  * Appends len digits, each chosen by nextInt(10), which already yields 0 to 9, so every pass
	  * adds one digit. Leading zeros are kept, for example "0371" for len 4, and a len of zero or
	  * less returns "".
	  */
	 public static String genRandomNum(int len){
	        char[] str = { '0', '1', '2', '3', '4', '5',
	                '6', '7', '8', '9' };
	        int num = 1;
	        StringBuilder sb = new StringBuilder();
	        Random ran = new Random();
	        while(num <= len){
	            int ranpos = Math.abs(ran.nextInt(10));
	            if(ranpos >= 0 && ranpos < 10){
	            	sb.append(str[ranpos]);
	            	num++;
	            }
	        }
	        return sb.toString();
	    }

	/**
	 * The subject reads as the report text followed by "(<product name>-Android)". Ten string
	 * resources are joined and passed through Html.fromHtml so markup becomes plain text, and
	 * section 7 is formatted with the device ID. A mailto: SENDTO intent reaches only mail apps;
	 * if none is installed, startActivity throws ActivityNotFoundException.
	 */
	public static void sendEmail(String ac_code, Context context){
		String email = context.getString(R.string.feedback_mail);
		String subject = context.getString(R.string.report_activate_fail) + "(" + mProductName + "-Android)";
		String emailBody = Html.fromHtml(context.getString(R.string.email_body_section1)
				+ context.getString(R.string.email_body_section2)
				+ context.getString(R.string.email_body_section3)
				+ context.getString(R.string.email_body_section4)
				+ context.getString(R.string.email_body_section5)
				+ context.getString(R.string.email_body_section6)
				+ context.getString(R.string.email_body_section7, getDeviceID())
				+ context.getString(R.string.email_body_section8)
				+ context.getString(R.string.email_body_section9)
				+ context.getString(R.string.email_body_section10)).toString();

		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(Uri.parse("mailto:" + email));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
		context.startActivity(sendIntent);
	}

	/**
	 * Groups a serial into blocks of five, keeping an "SN-" or "AID-" prefix. For example,
	 * "SN-ABCDEFGHIJKL" gives "SN-ABCDE-FGHIJ-KL", a bare "ABCDEFG" gives "ABCDE-FG", and five
	 * characters or fewer are unchanged. Only the text between the first and second dash is kept
	 * after the prefix. verifySN strips these dashes again before checking.
	 */
	public static String format(String str) {
		if (!TextUtils.isEmpty(str)) {
			String head = "";
			boolean success = false;
			if (str.startsWith("SN-") || str.startsWith("AID-")) {
				String[] temp = str.split("-");
				head = temp[0] + "-";
				str = temp[1];
				success = true;
			}
			int len = str.length();
			if (len > 5) {
				str = str.substring(0, 5) + "-" + (len <= 10 ? str.substring(5, len) : str.substring(5, 10) + "-" + str.substring(10, len));
			}
			return success ? head + str : str;
		}
		return str;
	}

	/**
	 * Supplies the device ID and performs the actual serial check. verifySN receives the serial
	 * already normalized by Util.verifySN.
	 */
	public static interface Verify {
		public String getDeviceId();
		public boolean verifySN(String deviceID, String appID, String deviceSeria, Context c);
	}
}
