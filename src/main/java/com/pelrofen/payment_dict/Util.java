/*
 * Runs a purchase and license flow against a remote payment service over HTTP. A caller first
 * registers a Verify callback, a product id and a store URL through ChooseMarket or setVerify.
 * Later calls read that static state: doQueryAndCheckLicense asks the service for the device's
 * property count, and isAndroidMarketAvailable checks the store intent and the device country. The
 * network helpers all open connections through getConnection with 5-second timeouts and always
 * disconnect in finally. Transaction details parsed from XML land in shared static fields, which
 * QueryTransaction then compares.
 */
package com.pelrofen.payment_dict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Util {

	private static final String TAG = "Payment";
	private static final String TAG_PROLIST = "product_list";
	private static final String TAG_PRODUCT = "product";
	private static final String TAG_PID = "pid";
	private static final String TAG_NAME = "name";
	private static final String TAG_PRICE = "price";
	private static final String TAG_DESC = "desc";

	private static final String TAG_TRANSINFO = "trans_info";
	private static final String TAG_VERSION = "version";
	private static final String TAG_TID = "tid";
	private static final String TAG_STATUS = "status";
	private static final String TAG_AMOUNT = "amount";
	private static final String TAG_TIME = "time";

	private static final String TAG_TRANSID = "trans_id";
	public final static String PAPI = "https://api.payments.example/purchase";

	/**
	 * Callbacks supplied by the host app; Util keeps one instance in mVerify and forwards to it.
	 */
	public interface Verify {
		public boolean verifySN(String IMEI, String PRODUCT_ID, String SN,
				Context c);

		public String getDeviceId();

		public void addIDToList(String ProDuctID);
	}

	/**
	 * Shared by every static wrapper below; when null they fall back to false or null, or do
	 * nothing.
	 */
	private static Verify mVerify;

	public static boolean verifySN(String IMEI, String PRODUCT_ID, String SN,
			Context c) {
		if (mVerify != null) {
			return mVerify.verifySN(IMEI, PRODUCT_ID, SN, c);
		} else {
			return false;
		}
	}

	public static void addIDToList(String ProDuctID) {
		if (mVerify != null) {
			mVerify.addIDToList(ProDuctID);
		}
	}

	public static void setVerify(Verify v) {
		mVerify = v;
	}

	public static String getDeviceID() {
		if (mVerify != null) {
			String s = mVerify.getDeviceId();
			return s;
		} else {
			return null;
		}
	}

	/**
	 * Sets the shared state before starting the activity, so code that runs for that activity sees
	 * the new Verify, product id and URL. The cast means c must be an Activity, and the result
	 * comes back under REQUEST_CODE 1.
	 */
	public static void ChooseMarket(Context c, String product_id,
			String targetUrl, Verify v) {
		mVerify = v;
		mProductId = product_id;
		mTargetUrl = targetUrl;
		Intent intent = new Intent(c, QueryLicenseActivity.class);
		((Activity) c).startActivityForResult(intent, REQUEST_CODE);

	}

	/**
	 * Checks every char with Character.isDigit, so an empty string passes as numeric; callers here
	 * only pass non-empty strings.
	 */
	private static boolean isNumeric(String str) {
		for (int i = 0; i < str.length(); i++) {
			System.out.println(str.charAt(i));
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends the Verify device id as user_id and mProductId as property_id. The check is true only
	 * for a body of digits greater than zero. Traced: "5" gives true, while "0", "no trade" and
	 * "time out" give false. An empty result leaves the false default.
	 */
	public static boolean doQueryAndCheckLicense(Context c) {
		boolean queryAck = false;
		String IMEI = getDeviceID();
		String license = QueryProperty(IMEI, mProductId, 3000, 3000);
		if (!TextUtils.isEmpty(license)) {
			Log.e("queryimei",IMEI);
			Log.e("license",license);
			if ((!license.equalsIgnoreCase("no trade")) && isNumeric(license)
					&& Integer.valueOf(license) > 0) {
				queryAck = true;
			} else {
				queryAck = false;
			}

		}
		return queryAck;
	}

	/**
	 * Needs exactly one activity from the named package to resolve the ACTION_VIEW intent for
	 * mTargetUrl; zero or several matches give false.
	 */
	public static boolean isAndroidMarketAvailable(Context c) {
		boolean isAvailable = false;
		PackageManager pm = c.getPackageManager();
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(mTargetUrl));
		market.setPackage("com.android.vending");
		List<ResolveInfo> list = pm.queryIntentActivities(market,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list != null && list.size() == 1) {
			TelephonyManager tm = (TelephonyManager) c
					.getSystemService(TELEPHONY_SERVICE);
			String localCountryCode = tm.getNetworkCountryIso();
			// With no network country, falls back to the locale country, lowercased to match the
			// set. For example, locale "US" becomes "us", and since "us" is not in the set the
			// method returns true.
			if (TextUtils.isEmpty(localCountryCode)) {
				localCountryCode = c.getResources().getConfiguration().locale
						.getCountry();
				if (TextUtils.isEmpty(localCountryCode)) {
					Log.e(TAG, "local country is null ");
					return false;
				} else {
					localCountryCode = localCountryCode.toLowerCase();
				}
			}
			Log.e(TAG, "local country: " + localCountryCode);
			if (mForbidenCountry.contains(localCountryCode)) {
				isAvailable = false;
			} else {
				isAvailable = true;
			}

		}
		return isAvailable;
	}

	private static final int REQUEST_CODE = 1;
	/**
	 * Set by ChooseMarket and read by doQueryAndCheckLicense as the property id.
	 */
	static String mProductId;
	/**
	 * Set by ChooseMarket; the empty default parses to an empty Uri.
	 */
	public static String mTargetUrl = "";

	/**
	 * Sentinel bodies returned by QueryProperty in place of a server message. NO_TRADE_RECORD
	 * matches the literal that doQueryAndCheckLicense rejects.
	 */
	public static String EXCEPTION_TIMEOUT = "time out";
	public static String EXCEPTION_NONET = "no net";
	public static String EXCEPTION_OTHER = "other";
	public static String NO_TRADE_RECORD = "no trade";

	/**
	 * Same value as Context.TELEPHONY_SERVICE, used for getSystemService.
	 */
	public static final String TELEPHONY_SERVICE = "phone";

	private static final String[] FORBIDEN_COUNTRY = { "cn", "tw", "ao", "ag",
			"uz", "uy", "ug", "bo", "by", "kw", "np", "ne", "ng", "ye", "pe",
			"tn", "bz", "bs", "am", "jo", "pk", "na", "gn", "pg", "la", "ga",
			"py", "bw", "pa", "mz", "bh", "qa", "sv", "rw", "bf", "bj", "id",
			"md", "zm", "gt", "ma", "vn", "ec", "fj", "az", "kg", "lk", "dz",
			"co", "cl", "cv", "al", "cr", "kh", "om", "tm", "mu", "aw", "tz",
			"ba", "mk", "tj", "zw", "my", "tg", "hn", "ml", "do", "ht", "lb",
			"ve", "jm", "bd", "tt", "an" };
	/**
	 * Copied into a HashSet so contains() is a hash lookup; entries are lowercase two-letter
	 * codes, matching the lowercased country strings.
	 */
	private static HashSet<String> mForbidenCountry = new HashSet<String>(
			Arrays.asList(FORBIDEN_COUNTRY));

	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection
			.getDefaultHostnameVerifier();

	/**
	 * Delegates to the platform default verifier captured once at class load, so it accepts
	 * exactly what that verifier accepts.
	 */
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return PLATFORM_VERIFIER.verify(hostname, session);
		}
	};
	static final int RESULT_ERROR = 3;
	static final int RESULT_CHECK = 4;

	/**
	 * Returns null for any non-200 code, for any exception, or when the XML lacks a product_list
	 * start tag.
	 */
	private ArrayList<Product> QueryProductList(String property_id,
			String language) {
		URL u = null;
		HttpURLConnection urlCon = null;
		ArrayList<Product> proList = null;
		try {
			String url = PAPI + "/query_products?property_id=" + property_id
					+ "&language=" + language;
			u = new URL(url);
			urlCon = getConnection(u);
			urlCon.setConnectTimeout(5000);
			urlCon.setReadTimeout(5000);
			int code = urlCon.getResponseCode();
			if (code == 200) {
				InputStream is = urlCon.getInputStream();
				proList = parseProductXml(is);

			} else if (code == 406) {
				urlCon.getHeaderField("X-IS-Error-Code");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
		return proList;
	}

	/**
	 * Returns the X-IS-Purchase-URL header only on HTTP 200; otherwise, and on any exception, it
	 * returns null.
	 */
	public static String PurchaseProduct(String pid, String uid,
			String language) {
		URL u = null;
		HttpURLConnection urlCon = null;
		String transactionUrl = null;

		try {
			String url = PAPI + "/purchase_product?product_id=" + pid
					+ "&user_id=" + uid + "&language=" + language;
			u = new URL(url);
			urlCon = getConnection(u);
			urlCon.setConnectTimeout(5000);
			urlCon.setReadTimeout(5000);
			int code = urlCon.getResponseCode();
			if (code == 200) {
				transactionUrl = urlCon.getHeaderField("X-IS-Purchase-URL");

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
		return transactionUrl;
	}

	/**
	 * Written by the XML parsers and kept across calls; a response that lacks a tag leaves the
	 * value from the previous parse.
	 */
	private static String txnID;
	private static String status;
	private static String amount;
	private static String tranTime;

	/**
	 * Parses into the static fields, then needs status to parse as 1 and the returned tid to equal
	 * trans_id. A missing status makes Integer.valueOf throw, which the catch turns into false.
	 */
	public static boolean QueryTransaction(String trans_id) {
		URL u = null;
		HttpURLConnection urlCon = null;
		boolean queryAck = false;
		try {
			String url = PAPI + "/query_transaction?trans_id=" + trans_id;
			u = new URL(url);
			urlCon = getConnection(u);
			urlCon.setConnectTimeout(5000);
			urlCon.setReadTimeout(5000);
			int code = urlCon.getResponseCode();
			if (code == 200) {
				InputStream is = urlCon.getInputStream();
				parseTransactionXml(is);
				if (Integer.valueOf(status) == 1 && TextUtils.equals(trans_id, txnID)) {
					queryAck = true;
				}
			} else if (code == 406) {
				urlCon.getHeaderField("X-IS-Error-Code");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
		return queryAck;
	}

	public static String QueryProperty(String uid, String property_id,
			int requestTime, int readTime) {
		URL u = null;
		HttpURLConnection urlCon = null;
		String routeMessage = "";
		try {
			String url = PAPI + "/query_property?user_id=" + uid
					+ "&property_id=" + property_id;
			// The requestTime and readTime arguments do not change the fixed 5000 ms timeouts set
			// below.
			Log.e("testest", "id " + uid);
			Log.e("testest", "property_id" + property_id);
			u = new URL(url);
			urlCon = getConnection(u);
			urlCon.setConnectTimeout(5000);
			urlCon.setReadTimeout(5000);
			int code = urlCon.getResponseCode();
			if (code == 200) {
				Log.e("", "success:200");
				InputStream is = urlCon.getInputStream();
				byte[] data = new byte[60];
				// A single read of at most 60 bytes, so longer bodies are cut off. An empty body
				// returns -1, which the String constructor rejects; that lands in the generic
				// catch and gives EXCEPTION_OTHER.
				int len = is.read(data);
				routeMessage = new String(data, 0, len);
			} else if (code == 406) {
				Log.e("", "fail:406");
				urlCon.getHeaderField("X-IS-Error-Code");
				// A 406 is reported as no trade record, the value that doQueryAndCheckLicense
				// treats as unlicensed.
				routeMessage = NO_TRADE_RECORD;
			} else {
				Log.e("", "fail:other");
				Log.e("", "response Code: " + Integer.toString(code));
				routeMessage = EXCEPTION_OTHER;
			}

		} catch (UnknownHostException ex) {
			ex.printStackTrace();
			routeMessage = EXCEPTION_NONET;
		} catch (ConnectTimeoutException e) {
			routeMessage = EXCEPTION_TIMEOUT;
		} catch (Exception ex) {
			ex.printStackTrace();
			routeMessage = EXCEPTION_OTHER;
		} finally {
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
		return routeMessage;
	}

	/* proList uses for store the product list read from the xml file */
	private static ArrayList<Product> parseProductXml(InputStream is) {
		XmlPullParser parser = Xml.newPullParser();
		ArrayList<Product> proList = null;
		Product pro = null;
		int eventType;
		try {
			parser.setInput(is, "utf-8");
			eventType = parser.getEventType();
			boolean done = false;
			// done is never set, so the loop runs until END_DOCUMENT.
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (TAG_TRANSID.equalsIgnoreCase(name)) {
						txnID = parser.nextText();
					}
					if (TAG_PROLIST.equalsIgnoreCase(name)) {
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
					name = parser.getName();
					if (TAG_PRODUCT.equalsIgnoreCase(name)) {
						proList.add(pro);
					}
					break;
				}
				eventType = parser.next();
			}
			// The stream is closed only on this success path.
			is.close();
			return proList;

		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Has no return value; results go only into the static txnID, status, amount and tranTime.
	 * Errors are printed and leave whatever was already assigned.
	 */
	private static void parseTransactionXml(InputStream is) {
		XmlPullParser parser = Xml.newPullParser();
		int eventType;
		try {
			parser.setInput(is, "utf-8");
			eventType = parser.getEventType();
			boolean done = false;
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase(TAG_VERSION)
							|| name.equalsIgnoreCase(TAG_TRANSINFO)) {
						// This break leaves only the switch; the loop still advances with
						// parser.next().
						break;
					} else if (name.equalsIgnoreCase(TAG_TID)) {
						txnID = parser.nextText();
					} else if (name.equalsIgnoreCase(TAG_STATUS)) {
						status = parser.nextText();
					} else if (name.equalsIgnoreCase(TAG_AMOUNT)) {
						amount = parser.nextText();
					} else if (name.equalsIgnoreCase(TAG_TIME)) {
						tranTime = parser.nextText();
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

	public static HttpURLConnection getConnection(URL u) throws IOException {
		// setFollowRedirects is a static setting, so this turns off automatic redirects for every
		// HttpURLConnection created later in the process, not just this one.
		HttpURLConnection.setFollowRedirects(false);
		HttpURLConnection con;
		// Both branches return the same openConnection result; the HTTPS branch only casts it, so
		// it still uses the default hostname verifier and socket factory.
		if (u.getProtocol().toLowerCase().equals("https")) {
			HttpsURLConnection scon = (HttpsURLConnection) u.openConnection();
			con = scon;
		} else {
			con = (HttpURLConnection) u.openConnection();
		}
		return con;
	}

}
