/*
 * A ViewFlipper that rotates through advertisement views. The ad list is loaded once per process
 * and shared by every instance. Construction builds shared slide and rotate animations and picks
 * one pair at random. It then starts an AsyncTask whose background step reuses the static list, or
 * checks a version index over HTTP and downloads a newer list for the current locale and saves it
 * as a private XML file, or else reads the saved locale file and then the "default" one. The UI
 * step falls back to bundled images, adds one view per ad and starts flipping. Clicks open the
 * ad's market link or its web link. Per-language versions live in default SharedPreferences.
 */
package com.pelrofen.isad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import com.pelrofen.camdict.R;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PelrofenAdView extends ViewFlipper {

	/**
	 * Element and attribute names shared by saveAds and parse, so a saved file goes back through
	 * the same parser; parse compares them case-insensitively.
	 */
	public static final String TAG_ISAD        = "isad"; //$NON-NLS-1$
	public static final String TAG_VERSION     = "version"; //$NON-NLS-1$
	public static final String TAG_AD          = "ad"; //$NON-NLS-1$
	public static final String TAG_IMAGE_DATA  = "image_data"; //$NON-NLS-1$
	public static final String TAG_IMAGE_URL   = "image_url"; //$NON-NLS-1$
	public static final String TAG_TEXT_DATA   = "text_data"; //$NON-NLS-1$
	public static final String TAG_ACTION      = "action"; //$NON-NLS-1$
	public static final String ATTR_WEB        = "web"; //$NON-NLS-1$
	public static final String ATTR_MARKET     = "market"; //$NON-NLS-1$
	public static final String TAG_PRIORITY    = "priority"; //$NON-NLS-1$
	public static final String TAG_REFRESHTIME = "refreshtime"; //$NON-NLS-1$

	public static final String ENCODE_UTF_8       = "utf-8"; //$NON-NLS-1$
	public static final String TAG_ISAD_VERSION   = "isad_version"; //$NON-NLS-1$

	public static final int ACTION_UNKNOWN = -1;
	public static final int ACTION_MARKET  = 0;
	public static final int ACTION_WEB     = 1;

	/**
	 * Seconds between flips. It is static, so a value parsed for any list applies to all
	 * instances; onPostExecute multiplies it by 1000, so the default 5 becomes 5000 ms.
	 */
	private static int              mRefreshTime    = 5;
	private int                    mVersion;
	/**
	 * Set on detach and checked in onPostExecute, so a load that finishes after the view left the
	 * window adds no children.
	 */
	private boolean                mDestoryed      = false;

	/**
	 * Index fetched first by readFromNet; parserVersion picks from it the list address for the
	 * current locale or for the default entry.
	 */
	public static String             AD_VERSION_URL  = "http://resource.vendor.example/appdata/ISAd_Andr_version.xml"; //$NON-NLS-1$


	/**
	 * Three in/out pairs built only by the first init and shared by all instances; inAnim[i] is
	 * always used together with outAnim[i].
	 */
	static Animation[]             inAnim;
	static Animation[]             outAnim;
	/**
	 * Process-wide cache of the last displayed list; while it is non-empty, LoadTask skips both
	 * network and disk.
	 */
	static List<Ad>                mAds            = null;
	static int                     ANIM_SIZE       = 3;
	/**
	 * Language and version last chosen by parserVersion; saveAds names the file after lang and
	 * saveAdVersion stores version. It starts as "default", so a save before any check writes the
	 * default file.
	 */
	static AdLangVersion         mAdLangVer      = new AdLangVersion();
	static {
		mAdLangVer.lang = "default";
	}

	public static final String TAG_DEFAULT = "default";

	/**
	 * With these, getFileName("en_US") gives "isad_en_US.xml" in the app's private files
	 * directory.
	 */
	public static final String AD_FILE_PREFIX   = "isad_";
	public static final String AD_FILE_SUFFIX   = ".xml";

	public static final int MODE_SHUFFLE  = 0;

	public static final int MODE_LOOP     = 1;

	public static final int MODE_CUSTOM   = 2;

	public static final String TAG_MODE        = "mode";

	/**
	 * Raw text of the mode element from the last parsed list, written back unchanged by saveAds.
	 */
	private String mMode;

	public static final String TAG_CUSTOMORDER = "customorder"; //$NON-NLS-1$

	/**
	 * Raw text of the customorder element, kept only so saveAds can write it back.
	 */
	private String mOrder;

	/**
	 * Optional hook run before the clicked ad's link is opened.
	 */
	private OnAdClickListener mOnAdClickListener;

	public interface OnAdClickListener{
		void onClick();
	};
	public PelrofenAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PelrofenAdView(Context context) {
		super(context);
		init();
	}

	/**
	 * Order matters: the animations must exist before one pair is chosen, and loadData comes last
	 * because its task fills the flipper asynchronously, after the constructor has returned.
	 */
	void init() {
	    if (inAnim == null) {
	        // First load
	        inAnim = new Animation[ANIM_SIZE];
	        outAnim = new Animation[ANIM_SIZE];
	        int i = 0;
	        // Slides in from the left: the x offset runs from minus one view width to zero over
	        // 500 ms.
	        Animation anim = new TranslateAnimation(
	            Animation.RELATIVE_TO_SELF,  -1.0f,  Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF,  0.0f,   Animation.RELATIVE_TO_SELF, 0.0f );
	        anim.setDuration(500);
	        inAnim[i] = anim;
	        
	        // Drops in from above, from minus one view height to zero.
	        anim = new TranslateAnimation(
		        Animation.RELATIVE_TO_SELF, 0.0f,   Animation.RELATIVE_TO_SELF, 0.0f,
		        Animation.RELATIVE_TO_SELF, -1.0f,   Animation.RELATIVE_TO_SELF, 0.0f );
	        anim.setDuration(500);
	        inAnim[i+1] = anim;

	        // Turns from 90 to 0 degrees about the Y axis through the view's left edge (x = 0 of
	        // its own width), with no depth shift because depthZ is 0.
	        anim = new Rotate3dAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 0.0f, true);
	        anim.setDuration(500);
	        inAnim[i+2] = anim;
	        
	        // Leaves to the right, pairing with the slide-in from the left.
	        anim = new TranslateAnimation(
	            Animation.RELATIVE_TO_SELF,  0.0f,  Animation.RELATIVE_TO_SELF, 1.0f,
	            Animation.RELATIVE_TO_SELF,  0.0f,   Animation.RELATIVE_TO_SELF, 0.0f );
	        anim.setDuration(500);
	        outAnim[i] = anim;
	        
	        // Leaves downward, pairing with the drop from above.
	        anim = new TranslateAnimation(
		        Animation.RELATIVE_TO_SELF, 0.0f,   Animation.RELATIVE_TO_SELF, 0.0f,
		        Animation.RELATIVE_TO_SELF, 0.0f,   Animation.RELATIVE_TO_SELF, 1.0f );
	        anim.setDuration(500);
	        outAnim[i+1] = anim;

	        // Turns from 0 to -90 degrees about the right edge (x = 1.0 of its own width), so the
	        // outgoing view swings away while the incoming one swings in.
	        anim = new Rotate3dAnimation(0, -90, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, 0.0f, true);
	        anim.setDuration(500);
	        outAnim[i+2] = anim;
	    }

		// A placeholder interval; onPostExecute replaces it with mRefreshTime seconds once the ads
		// are loaded.
		setFlipInterval(3000);

		Random random = new Random(System.currentTimeMillis());
		// One index is drawn for both directions so that the in and out animations are a matching
		// pair.
		int index = random.nextInt(ANIM_SIZE);
		setInAnimation(inAnim[index]);
		setOutAnimation(outAnim[index]);

		loadData();
	}

	public void setOnAdClickListener(OnAdClickListener onAdClickListener){
		mOnAdClickListener = onAdClickListener;
	}

	/**
	 * Builds three fallback ads from bundled images, each with fixed links and priority 100. The
	 * list is created before any asset is opened, so an IOException while opening an asset only
	 * cuts the list short: the ads added before the failing one are still returned.
	 */
	private ArrayList<Ad> initialDefaultAds(){
		InputStream is = null;
		ArrayList<Ad> ret = null;
		try
		{
			AssetManager assetManager = getContext().getAssets();
			ret = new ArrayList<PelrofenAdView.Ad>();
			is = assetManager.open("ad_camcard.png");

			Ad ad = new Ad();
			ad.marketUrl = "market://search?q=camcard"; //$NON-NLS-1$
			ad.webUrl = "http://shop.vendor.example"; //$NON-NLS-1$
			ad.priority = 100;
			ad.text = "Example Software Co.,Ltd."; //$NON-NLS-1$
			// Empty rather than null, so a later saveAds writes empty elements for these fields.
			ad.image_data = ""; //$NON-NLS-1$
			ad.image_url = ""; //$NON-NLS-1$
			ad.bitmap = BitmapFactory.decodeStream(is);
			ret.add(ad);

			is = assetManager.open("ad_camscanner.png");

			ad = new Ad();
			ad.marketUrl = "market://search?q=pname:com.vendor.camscanner"; //$NON-NLS-1$
			ad.webUrl = "http://www.vendor.example/home/2010-09-15-06-01-38";
			ad.priority = 100;
			ad.text = "Example Software Co.,Ltd."; //$NON-NLS-1$
			ad.image_data = ""; //$NON-NLS-1$
			ad.image_url = ""; //$NON-NLS-1$
			ad.bitmap = BitmapFactory.decodeStream(is);
			ret.add(ad);

			is = assetManager.open("multi_platform.png");

			ad = new Ad();
			// No market link, so a click on this ad always opens webUrl.
			ad.marketUrl = null;
			ad.webUrl = "http://www.vendor.example"; //$NON-NLS-1$
			ad.priority = 100;
			ad.text = "Example Software Co.,Ltd."; //$NON-NLS-1$
			ad.image_data = ""; //$NON-NLS-1$
			ad.image_url = ""; //$NON-NLS-1$
			ad.bitmap = BitmapFactory.decodeStream(is);
			ret.add(ad);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	void loadData(){
		LoadTask loadTask = new LoadTask();
		loadTask.execute();
	}

	/**
	 * Writes the list in the layout that parse reads, replacing the private file named by
	 * mAdLangVer.lang. The header carries version, refresh time, mode and order; each ad follows
	 * as one element. saveAdVersion runs only after the file is closed. If writing throws, the
	 * stored version stays as it was, so the same list is fetched again next time.
	 */
	void saveAds(final List<Ad> ads){
		try
		{
			if (ads == null || getContext() == null)
			{
				return;
			}
			AdUtils.LogE("", "saveAds to file");
			FileOutputStream fos = getContext().openFileOutput(getFileName(mAdLangVer.lang), Context.MODE_PRIVATE);
			fos.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>".getBytes(ENCODE_UTF_8));
			fos.write(("<" + TAG_ISAD + ">" + "<" + TAG_VERSION + ">" + mAdLangVer.version + "</" + TAG_VERSION + ">" + "<" + TAG_REFRESHTIME + ">" + mRefreshTime + "</" + TAG_REFRESHTIME + ">"+"<" + TAG_MODE + ">" + mMode + "</" + TAG_MODE + ">"+"<" + TAG_CUSTOMORDER + ">" + mOrder + "</" + TAG_CUSTOMORDER + ">").getBytes(ENCODE_UTF_8));
			Iterator<Ad> iterator = ads.iterator();
			while (iterator.hasNext())
			{
				Ad ad = iterator.next();
				fos.write(("<" + TAG_AD + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
				fos.write(("<" + TAG_IMAGE_DATA + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
				// image_data is already Base64 text, so it is written without escaping.
				fos.write((ad.image_data == null ? "" : ad.image_data).getBytes(ENCODE_UTF_8));
				fos.write(("</" + TAG_IMAGE_DATA + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$

				fos.flush();
				// The Base64 text is dropped once written; the bitmap decoded from it stays on the
				// ad, so the displayed image is unaffected.
				ad.image_data = null;

				fos.write(("<" + TAG_IMAGE_URL + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
				// Form-encoded here; parse reverses this with URLDecoder.decode, and the web link
				// gets the same treatment.
				fos.write(URLEncoder.encode(ad.image_url, ENCODE_UTF_8).getBytes(ENCODE_UTF_8));
				fos.write(("</" + TAG_IMAGE_URL + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$

				fos.write(("<" + TAG_TEXT_DATA + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
				// htmlEncode escapes markup characters so that ad text cannot break the element
				// structure; the pull parser turns the entities back when the file is read.
				fos.write(TextUtils.htmlEncode(ad.text).getBytes(ENCODE_UTF_8));
				fos.write(("</" + TAG_TEXT_DATA + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$

				fos.write(("<" + TAG_ACTION + " name=\"" + ATTR_MARKET + "\">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
				fos.write(TextUtils.htmlEncode(ad.marketUrl == null ? "" : ad.marketUrl).getBytes(ENCODE_UTF_8));
				fos.write(("</" + TAG_ACTION + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$
				fos.write(("<" + TAG_ACTION + " name=\"" + ATTR_WEB + "\">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$
				fos.write(URLEncoder.encode(ad.webUrl, ENCODE_UTF_8).getBytes(ENCODE_UTF_8));
				fos.write(("</" + TAG_ACTION + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$

				fos.write(("<" + TAG_PRIORITY + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
				fos.write(String.valueOf(ad.priority).getBytes(ENCODE_UTF_8));
				fos.write(("</" + TAG_PRIORITY + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$

				fos.write(("</" + TAG_AD + ">").getBytes(ENCODE_UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			fos.write((("</" + TAG_ISAD + ">").getBytes(ENCODE_UTF_8))); //$NON-NLS-1$ //$NON-NLS-2$
			fos.close();
			saveAdVersion();
			AdUtils.LogE("", "saveAds version to sharedpreferences");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Makes two requests. The first fetches the version index (5 s to connect, 10 s to read), and
	 * parserVersion turns it into a list address only when the server holds a newer version than
	 * the one stored. The second fetches that list (30 s read) and parses it. Returns null on a
	 * non-200 response, when there is nothing newer, or on failure, and LoadTask then reads the
	 * saved file.
	 */
	List<Ad> readFromNet(){
		List<Ad> list = null;

		URL versionURL = null;
		HttpURLConnection versionConn = null;
		HttpURLConnection conn = null;

		String url = null;
		try
		{
			versionURL = new URL(AD_VERSION_URL);
			versionConn = (HttpURLConnection) versionURL.openConnection();
			versionConn.setConnectTimeout(5000);
			versionConn.setReadTimeout(10000);
			AdUtils.LogE("", "getting Ad");
			// Any other status leaves url null, so the second request is skipped.
			if (versionConn.getResponseCode() == HttpURLConnection.HTTP_OK){
				InputStream in = versionConn.getInputStream();
				url = parserVersion(in);
				if (url == null)
				{
					AdUtils.LogE("", "no need to update Ads");
				}else{
					AdUtils.LogE("", "get Ad version success:" + url);
				}
			}

			if (url != null)
			{
				versionURL = new URL(url);
				conn = (HttpURLConnection) versionURL.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream in = conn.getInputStream();
					list = parse(in);
					AdUtils.LogE("", "getting Ad lang:"+mAdLangVer.lang + " version:" + mAdLangVer.version);
					if (list != null){
						int index = 1;
						for (Ad ad : list){
							AdUtils.LogE("", "getting Ad" + (index++) + ": action1 " + ad.marketUrl + ";action2 " + ad.webUrl);
						}
					}
				}
			}
		}
		catch (ClientProtocolException e)
		{
			AdUtils.LogE("", "ClientProtocolException ");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			AdUtils.LogE("", "IOException");
			e.printStackTrace();
		}
		finally{
			// Both connections are released here on every path, including after an exception.
			if (versionConn != null){
				versionConn.disconnect();
			}
			if (conn != null){
				conn.disconnect();
			}
		}

		return list;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			e.printStackTrace();
			this.stopFlipping();
		}
		mDestoryed = true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mDestoryed = false;
	}
	
	/**
	 * Version is kept as text and converted with Integer.valueOf only when it is stored or
	 * compared.
	 */
	static class AdLangVersion{
		String version;
		String lang;
	}

	//---------------------------------------------------------------
	// class: LoadTask
	//---------------------------------------------------------------
	class LoadTask extends AsyncTask<Void, Void, List<Ad>>
	{

		@Override
		protected List<Ad> doInBackground(Void... params)
		{
			// Source order: the in-memory list, then the network (saved to disk on success), then
			// the locale file, then the default file. A null result here leads onPostExecute to
			// the bundled ads.
			List<Ad> ads = null;
			if (mAds != null && mAds.size()>0)
			{
				ads = mAds;
			}else {
				ads = readFromNet();
				if (ads!= null)
				{
					saveAds(ads);
				}
				else {
					//read from file.
					String lang = Locale.getDefault().toString();
					FileInputStream fis;
					try
					{
						fis = getContext().openFileInput(getFileName(lang));
						// parse returns null for an unreadable file, and the default file is then
						// not tried; it is tried only when the locale file does not exist.
						ads = parse(fis);
					}
					catch (FileNotFoundException e)
					{
						try
						{
							fis = getContext().openFileInput(getFileName("default")); //$NON-NLS-1$
							ads = parse(fis);
						}
						catch (FileNotFoundException e1)
						{
							e1.printStackTrace();
						}
					}
				}
			}

			return ads;
		}

		@Override
		protected void onPostExecute(List<Ad> result)
		{
			if (result == null)
			{
				result = initialDefaultAds();
			}
			if (result != null)
			{
				// The detached check comes before mAds is set, so a detached view neither caches
				// the list nor adds children.
				if (mDestoryed)
				{
					return;
				}
				mAds = result;
				Iterator<Ad> iterator = result.iterator();
				while(iterator.hasNext())
				{
					final Ad ad = iterator.next();
					View view;
					// Ads with a decoded image get a full-width, bottom-aligned ImageView. Ads
					// without one, such as those whose Base64 failed to decode, show their text
					// instead.
					if (ad.bitmap != null)
					{
						ImageView iv = new ImageView(getContext());
						FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.BOTTOM;
						iv.setLayoutParams(lp);
						iv.setImageBitmap(ad.bitmap);
						view = iv;
					}
					else {
						TextView tv = new TextView(getContext());
						tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						tv.setText(ad.text);
						view = tv;
					}

					// mClick reads the ad back from this tag, so every child must carry its Ad.
					view.setTag(ad);
					view.setOnClickListener(mClick);

					addView(view);
				}

				// For example, a refreshtime of 8 in the list gives an 8000 ms interval.
				setFlipInterval(mRefreshTime * 1000);
				startFlipping();
			}
		}

	}

	public String getFileName(String lang)
	{
		return AD_FILE_PREFIX + lang + AD_FILE_SUFFIX;
	}

	private void saveAdVersion()
	{
		// Nothing is stored when lang or version is null or empty. The key is "ISAD_" plus lang,
		// for example "ISAD_default", the same key parserVersion reads. The version must be
		// numeric, or Integer.valueOf throws NumberFormatException.
		if (mAdLangVer.lang != null && mAdLangVer.lang.length() > 0)
		{
			if (mAdLangVer.version != null && mAdLangVer.version.length() > 0)
			{
				AdUtils.LogE("", "saveAdVersion lang: " + mAdLangVer.lang + " version:" + mAdLangVer.version);
				Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
				editor.putInt("ISAD_" + mAdLangVer.lang, Integer.valueOf(mAdLangVer.version)); //$NON-NLS-1$
				editor.commit();
			}
		}
	}

	/**
	 * Scans the index for the section whose element name comes from the resource R.raw.ads. Inside
	 * it, the "default" entry and the entry named exactly as the locale each give a version in
	 * their first attribute and a list address as text. The locale entry wins over the default one
	 * when it exists. The address is returned only if its version is greater than the stored one,
	 * and mAdLangVer is then set so that saveAds targets the matching file. For example, stored
	 * ISAD_en_US=3 with server 4 returns the address, while server 3 returns null.
	 */
	private String parserVersion(InputStream inputStream)
	{
		Locale locale = Locale.getDefault();
		String tag = this.getContext().getResources().getString(R.raw.ads);

		String lang = locale.toString();

		XmlPullParser parser = Xml.newPullParser();
		boolean default_lang = true;

		boolean switchTag = false;
		String retUrl = null;
		String defaultUrl = null;
		// "-1" matches the preference default, so when an entry is absent, -1 < -1 is false and
		// nothing is downloaded.
		String defaultVersion = "-1";
		String url = null;
		String version = "-1";
		boolean end = false;
		try
		{
			parser.setInput(inputStream, ENCODE_UTF_8);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && !end)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					// switchTag is true only between the section's start and end tags; entries
					// outside it are ignored.
					if (tagName.equalsIgnoreCase(tag))
					{
						switchTag = true;
					}
					if (switchTag && tagName.equalsIgnoreCase(TAG_DEFAULT))
					{
						defaultVersion = (parser.getAttributeValue(0));
						// nextText moves to the entry's end tag, so the loop's next() continues
						// after the whole entry.
						defaultUrl = parser.nextText();
					}
					if (switchTag && tagName.equalsIgnoreCase(lang))
					{
						version = (parser.getAttributeValue(0));
						default_lang = false;
						url = parser.nextText();
					}

					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase(tag))
					{
						switchTag = false;
					}
					break;

				default:
					break;
				}
				eventType = parser.next();
			}

		}
		catch (XmlPullParserException e)
		{
			// A malformed index yields null, which readFromNet treats as nothing to update.
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		if (default_lang)
		{
			// A stored value of -1 means no list has been saved for this key, so any server
			// version of 0 or more triggers a download.
			int localVer = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("ISAD_" + TAG_DEFAULT, -1);
			if (localVer < Integer.valueOf(defaultVersion))
			{
				retUrl = defaultUrl;
				mAdLangVer.version = defaultVersion;
				mAdLangVer.lang = TAG_DEFAULT;
				AdUtils.LogE("", "update lang:"+TAG_DEFAULT + " newVersion:"+defaultVersion);
			}
			else {
				AdUtils.LogE("", "old lang:"+TAG_DEFAULT + " localVersion:" + localVer);
			}
		}
		else {
			
			int localVer = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("ISAD_" + lang, -1);
			AdUtils.LogE("", "lang:"+lang + " localVersion:"+localVer);
			if (localVer < Integer.valueOf(version))
			{
				retUrl = url;
				mAdLangVer.version = version;
				mAdLangVer.lang = lang;
				AdUtils.LogE("", "update lang:"+lang + " newVersion:"+version);
			}
			else {
				AdUtils.LogE("", "old lang:"+lang+ " localVersion:"+localVer);
			}
		}
		return retUrl;
	}


	// Animation
	// Custom animation on rotation
	public class Rotate3dAnimation extends Animation {
		private final float mFromDegrees;
		private final float mToDegrees;
		private final float mCenterXValue;
		private final float mCenterYValue;
		private final float mDepthZ;
		private final boolean mReverse;
		private Camera mCamera;
		/**
		 * Default to pixel centers, which is how the six-argument constructor interprets its
		 * values.
		 */
		private int mCenterXType = ABSOLUTE;
		private int mCenterYType = ABSOLUTE;
		private float mCenterX;
		private float mCenterY;

		/**
		 * Creates a new 3D rotation on the Y axis. The rotation is defined by its
		 * start angle and its end angle. Both angles are in degrees. The rotation
		 * is performed around a center point on the 2D space, defined by a pair
		 * of X and Y coordinates, called centerX and centerY. When the animation
		 * starts, a translation on the Z axis (depth) is performed. The length
		 * of the translation can be specified, as well as whether the translation
		 * should be reversed in time.
		 * 
		 * @param fromDegrees
		 *            the start angle of the 3D rotation
		 * @param toDegrees
		 *            the end angle of the 3D rotation
		 * @param centerX
		 *            the X center of the 3D rotation
		 * @param centerY
		 *            the Y center of the 3D rotation
		 * @param reverse
		 *            true if the translation should be reversed, false otherwise
		 */
		public Rotate3dAnimation(float fromDegrees, float toDegrees,
				float centerX, float centerY, float depthZ, boolean reverse) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
			mCenterXValue = centerX;
			mCenterYValue = centerY;
			mDepthZ = depthZ;
			mReverse = reverse;
			mCenterXType = ABSOLUTE;
			mCenterYType = ABSOLUTE;
		}

		/**
		 * Creates a new 3D rotation on the Y axis. The rotation is defined by its
		 * start angle and its end angle. Both angles are in degrees. The rotation
		 * is performed around a center point on the 2D space, defined by a pair
		 * of X and Y coordinates, called centerX and centerY. When the animation
		 * starts, a translation on the Z axis (depth) is performed. The length
		 * of the translation can be specified, as well as whether the translation
		 * should be reversed in time.
		 * 
		 * @param fromDegrees
		 *            the start angle of the 3D rotation
		 * @param toDegrees
		 *            the end angle of the 3D rotation
		 * @param centerXType
		 *            determines how centerX should be interpreted
		 * @param centerXValue
		 *            the X center of the 3D rotation
		 * @param centerYType
		 *            determines how centerY should be interpreted
		 * @param centerYValue
		 *            the Y center of the 3D rotation
		 * @param reverse
		 *            true if the translation should be reversed, false otherwise
		 */
		public Rotate3dAnimation(float fromDegrees, float toDegrees,
				int centerXType, float centerXValue, int centerYType,
				float centerYValue, float depthZ, boolean reverse) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
			mCenterXValue = centerXValue;
			mCenterYValue = centerYValue;
			mDepthZ = depthZ;
			mReverse = reverse;
			mCenterXType = centerXType;
			mCenterYType = centerYType;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// Centers are resolved here because relative types need the view and parent sizes; for
			// example, RELATIVE_TO_SELF 1.0 on a 480-pixel-wide view gives 480.
			mCenterX = resolveSize(mCenterXType, mCenterXValue, width, parentWidth);
			mCenterY = resolveSize(mCenterYType, mCenterYValue, height, parentHeight);
			// A fresh Camera is created on each initialize, so each run starts from an
			// untransformed state.
			mCamera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			final float fromDegrees = mFromDegrees;
			// Linear interpolation of the angle; for example, from 90 to 0 at interpolatedTime 0.5
			// gives 45 degrees.
			float degrees = fromDegrees + (mToDegrees - fromDegrees) * interpolatedTime;

			final float centerX = mCenterX;
			final float centerY = mCenterY;
			final Camera camera = mCamera;

			final Matrix matrix = t.getMatrix();

			// save/restore keeps each frame's translate and rotate from piling onto the next one.
			camera.save();
			// With reverse set, depth grows from 0 to mDepthZ over the run; without it, depth
			// shrinks from mDepthZ to 0.
			if (mReverse) {
				camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
			} else {
				camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
			}
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();

			// The Camera rotates about the origin. Shifting the center to the origin first and
			// back afterward makes (centerX, centerY) the pivot.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}

	/**
	 * The callback runs first. A market link is opened only through the com.android.vending
	 * package, and the early return keeps the web link from also opening. If that launch throws,
	 * for example because the package is missing, the click falls through to the web link.
	 */
	private OnClickListener mClick = new OnClickListener() {

		@Override
		public void onClick(View v)
		{
			Ad ad = (Ad) v.getTag();
			if (mOnAdClickListener != null)
			{
				mOnAdClickListener.onClick();
			}
			if (ad.marketUrl!= null && ad.marketUrl.length() > 0)
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.marketUrl));
					intent.setPackage("com.android.vending");
					
					AdUtils.LogE("", "action1 click:" + (ad.marketUrl));
					getContext().startActivity(intent);
					return;
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			AdUtils.LogE("", "action2 click:" + (ad.webUrl));
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.webUrl));
			getContext().startActivity(intent);

		}
	};

	//---------------------------------------------------------------
	// class: Ad
	//---------------------------------------------------------------
	class Ad {
		String marketUrl;
		String webUrl;
		String image_data;
		String image_url;
		String text;
		Bitmap bitmap;
		int    priority;

		@Override
		public String toString()
		{
			// Logs the length of image_data rather than its content.
			return "image_date:" + "+" + (image_data==null?"null":image_data.length()) + "\t" +
					"image_url" + image_url + "\tmarket:" + marketUrl + "\tweb:" + webUrl + "\t" +
					"text" + text + "\t" + "priority:" + priority;
		}
	}

	/**
	 * Pull-parses a list written by saveAds or served by the list address. The result list is
	 * created at the version element, so version must precede every ad element, as saveAds writes
	 * it. Each ad start tag begins a new Ad, its children fill it, and its end tag appends it. The
	 * refresh time goes into the static field. Returns null on XML, number or IO errors, and
	 * callers then fall back.
	 */
	private ArrayList<Ad> parse(InputStream inputStream)
	{
		XmlPullParser parser = Xml.newPullParser();
		ArrayList<Ad> result = null;
		try
		{
			parser.setInput(inputStream, ENCODE_UTF_8);
			int eventType = parser.getEventType();
			Ad ad = null;

			boolean end = false;
			while (eventType != XmlPullParser.END_DOCUMENT && !end)
			{
				String tagName;
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					if (TAG_VERSION.equalsIgnoreCase(tagName))
					{
						int version = Integer.valueOf(parser.nextText());
						result = new ArrayList<Ad>();
						mVersion = version;
					}else if (TAG_REFRESHTIME.equalsIgnoreCase(tagName)) {
						mRefreshTime = Integer.valueOf(parser.nextText());
					}else if (TAG_MODE.equalsIgnoreCase(tagName)){
						mMode = parser.nextText();
					}else if (TAG_CUSTOMORDER.equalsIgnoreCase(tagName)){
						mOrder = parser.nextText();
					}else if (TAG_AD.equalsIgnoreCase(tagName))
					{
						ad = new Ad();
					}
					else if (TAG_IMAGE_DATA.equalsIgnoreCase(tagName))
					{
						String imageData = parser.nextText();
						ad.image_data = imageData;
						
						// The bitmap is decoded right away, so display never needs image_data
						// again.
						byte[] decode = Base64.decode(imageData, Base64.DEFAULT);
						ad.bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
					}
					else if (TAG_IMAGE_URL.equalsIgnoreCase(tagName))
					{
						ad.image_url = URLDecoder.decode(parser.nextText(), ENCODE_UTF_8);
						
						if (ad.bitmap == null && ad.image_url != null  && ad.image_url.length() > 0)
						{
							// no bitmap is loaded from image_url
						}
					}
					else if (TAG_TEXT_DATA.equalsIgnoreCase(tagName))
					{
						ad.text = (parser.nextText());
					}
					else if (TAG_ACTION.equalsIgnoreCase(tagName))
					{
						// The first attribute names the action: "market" is read as text, and
						// "web" is additionally URL-decoded to mirror saveAds.
						String name = parser.getAttributeValue(0);
						if (ATTR_MARKET.equalsIgnoreCase(name))
						{
							ad.marketUrl = (parser.nextText());
						}
						else if (ATTR_WEB.equalsIgnoreCase(name))
						{
							ad.webUrl = URLDecoder.decode(parser.nextText(), ENCODE_UTF_8);
						}
					}
					else if (TAG_PRIORITY.equalsIgnoreCase(tagName))
					{
						// A non-numeric priority, version or refresh time raises
						// NumberFormatException, which discards the whole list.
						ad.priority = Integer.valueOf(parser.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					if (TAG_AD.equalsIgnoreCase(tagName))
					{
						result.add(ad);
					}
					break;

				default:
					break;
				}
				eventType = parser.next();
			}
			inputStream.close();
			return result;
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
