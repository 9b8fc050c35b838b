package com.pelrofen.util;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static wrapper over the translator HTTP service. Each call returns the text or null, and the
 * outcome is read afterwards through getErrorCode().
 */
public class BingAPI {

	private final static String API_KEY = "YOUR_BING_APP_ID";
	private static final String TAG = "BingAPI";
	
	/**
	 * Token service: POST with the key in the header "Ocp-Apim-Subscription-Key" and an empty
	 * body; a 200 answer's body is the token as plain text. A token lasts ten minutes and is sent
	 * as "Authorization: Bearer <token>".
	 */
	private final static String TOKEN_URL = "http://api.microsofttranslator.com/sts/v1.0/issueToken";
	private final static long TOKEN_REFRESH_INTERVAL = 9 * 60 * 1000;
	
	private static volatile String mToken;
	private static volatile boolean mThreadEnabled;
	private static Thread mTokenThread;
	
	private static int last_error;
	
	static public int SUCCESS = 0;
	static public int CONNECTION_ERROR = 1;
	static public int APIKEY_ERROR = 2;
	static public int INNER_ERROR = 3;
	
	public static String translate(String toTranslated,String from,String to){

		// The service names the Chinese variants zh-CHS and zh-CHT, so zh-CN and zh-TW are mapped
		// case-insensitively. All other codes pass through unchanged.
		if (from.equalsIgnoreCase("zh-CN"))
			from = "zh-CHS";
		if (from.equalsIgnoreCase("zh-TW"))
			from = "zh-CHT";
		
		if (to.equalsIgnoreCase("zh-CN"))
			to = "zh-CHS";
		if (to.equalsIgnoreCase("zh-TW"))
			to = "zh-CHT";
		
		String translated = null;
		try {
			String url = "http://api.microsofttranslator.com/v2/Http.svc/Translate?appId="+API_KEY+"&from="+from+"&to="+to+"&text="+URLEncoder.encode(toTranslated,"utf-8");
			HttpGet httpGet = new HttpGet(url);

			HttpResponse response = client.execute(httpGet);
			// A 400 status is reported as a key error without parsing the body.
			if( response.getStatusLine().getStatusCode()==400)
			{
				last_error = APIKEY_ERROR;
			}else
			{
				XmlPullParser xmlParser = Xml.newPullParser();

				xmlParser.setInput( response.getEntity().getContent(), "UTF-8");
				int event = xmlParser.getEventType();

				// The translation is the text of the first <string> element. An <html> element
				// instead means the service sent back an error page.
				while (event != XmlPullParser.END_DOCUMENT) {
					String name = xmlParser.getName();
					if (event == XmlPullParser.START_TAG && name.equalsIgnoreCase("string")) {
						translated = xmlParser.nextText();
						break;
					}else if (event == XmlPullParser.START_TAG && name.equalsIgnoreCase("html")) {
						last_error = INNER_ERROR;
						break;
					}
					event = xmlParser.next();
				} 
				
				if( translated !=null)
					last_error = SUCCESS;
				else
					last_error = INNER_ERROR;
			}
			EntityUtils.consumeQuietly(response.getEntity());
		} catch (ClientProtocolException e) {
			last_error = INNER_ERROR;
		}
		catch (IOException e) {
			last_error = CONNECTION_ERROR;
		}
		catch (IllegalStateException e) {
			last_error = INNER_ERROR;
		} 
		catch (XmlPullParserException e) {
			last_error = INNER_ERROR;
		}
		return translated;
	}
	
	public static int getErrorCode() {
		return last_error;
	}
	
	/**
	 * While enabled, the thread started by initBingToken fetches a new token every nine minutes.
	 * Disabling stops it.
	 */
	public static synchronized void enableThread(boolean enable) {
		mThreadEnabled = enable;
		if (!enable && mTokenThread != null) {
			mTokenThread.interrupt();
			mTokenThread = null;
		}
	}
	
	/**
	 * Fetches a token off the calling thread; it keeps it fresh while the thread is enabled.
	 * Only one such thread runs at a time.
	 */
	public static synchronized void initBingToken() {
		if (mTokenThread != null && mTokenThread.isAlive()) {
			return;
		}
		mTokenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				do {
					requestToken();
					try {
						Thread.sleep(TOKEN_REFRESH_INTERVAL);
					} catch (InterruptedException e) {
						break;
					}
				} while (mThreadEnabled);
			}
		});
		mTokenThread.setDaemon(true);
		mTokenThread.start();
	}
	
	private static void requestToken() {
		try {
			HttpPost httpPost = new HttpPost(TOKEN_URL);
			httpPost.setHeader("Ocp-Apim-Subscription-Key", API_KEY);
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				mToken = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			} else {
				AppUtil.LOGE(TAG, "token refused: " + response.getStatusLine().getStatusCode());
				EntityUtils.consumeQuietly(response.getEntity());
			}
		} catch (IOException e) {
			AppUtil.LOGE(TAG, "token request failed", e);
		}
	}
	
	/**
	 * Opens the audio of a Speak URL, sending the token as "Authorization: Bearer <token>". The
	 * caller reads the stream to its end and closes it.
	 */
	public static InputStream getTTStream(String url) throws IOException {
		if (mToken == null) {
			requestToken();
		}
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("Authorization", "Bearer " + mToken);
		HttpResponse response = client.execute(httpGet);
		if (response.getStatusLine().getStatusCode() != 200) {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new IOException("Speak answered " + response.getStatusLine().getStatusCode());
		}
		return response.getEntity().getContent();
	}
	
	private static HttpClient client;
	static{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		// Pooled, because the token thread, the speech download and translate run at once.
		client = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
	}
	
}
