package com.pelrofen.camdict;

import android.util.Xml;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static wrapper over the translator HTTP service. Each call returns the text or null, and the
 * outcome is read afterwards through getErrorCode().
 */
public class BingAPI {

	private final static String API_KEY = "YOUR_BING_APP_ID";
	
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
			}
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
	
	private static HttpClient client;
	static{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		client = new DefaultHttpClient(params);
	}
	
}
