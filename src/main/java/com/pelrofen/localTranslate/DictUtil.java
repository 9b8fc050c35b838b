/*
 * Manages locally installed dictionaries stored under DIR_DICT as folders named from_to, each
 * holding one subfolder per dictionary id with an index file. verifyDictById is the central check:
 * ids that pass isContainPelrofen only need an index file to exist, while other ids must have an
 * index whose first bytes equal an MD5 digest of getDeviceId, the id and an app string resource.
 * The lookup methods (findDictPaths, findDictIds, findAutoDictPaths, isSomeDictInstalledByLang,
 * updateFileState) walk the folders and keep only verified ids. They put the id named by each
 * folder's "default" file first, and getDefaultDict creates that file from the newest subfolder
 * when it is missing. Download status, the cached device id and the product list JSON are read
 * from SharedPreferences or files. Zip helpers, file copy and delete helpers, and sample-image
 * lookups complete the set.
 */
package com.pelrofen.localTranslate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.pelrofen.camdict.CamDictApplication;
import com.pelrofen.camdict.DictListActivity;
import com.pelrofen.camdict.DictListActivity.DictInfoItem;
import com.pelrofen.camdict.DictListActivity.ProductItem;
import com.pelrofen.camdict.R;
import com.pelrofen.util.AppUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DictUtil {
    private static final String TAG              ="DictUtil";
    
    private static final String DIR_CONFIG      = ".config";
    private static final String DEFAULT_FILE_NAME = "default";
    /**
     * Evaluated once when the class loads, so every path below is fixed to the external storage
     * root that existed at that moment.
     */
    private static final String DIR_STORAGE    = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Layout below this root is DIR_DICT/from_to/dictId/index, with an optional private/index and
     * a "default" file in each from_to folder; the trailing slash lets callers append parts
     * directly.
     */
    public static final String DIR_DICT        = DIR_STORAGE + "/CamDict/";
    
    /**
     * The preference under this key is one string made by appending product ids with no separator,
     * so membership is tested with contains.
     */
    public static final String DOWNLOADING_DICTS = "downloading dictionaries";
    
    /**
     * From where to query translation?
     */
    public static final int TRANS_FROM_MAIN = 0;
    public static final int TRANS_FROM_CAPTURE = 1;
    public static final int TRANS_FROM_PAUSE = 2;
    public static final int TRANS_FROM_PICKPHOTO = 3;
    
    /**
     * SharedPreferences Key. Help to retain where the translation comes from.
     */
    public static final String FROM_NET = "translatefrom_net";
    
    public static final String FROM_LOCAL = "translatefrom_local";
    /**
     * Simple mode.
     */
    private final static String TAG_SIMPLE = "<PELROFEN_SIMPLE>";
    private final static String END_TAG_SIMPLE = "</PELROFEN_SIMPLE>";

	/**
	 * check weather a dict was ever installed;
	 * it's similar to verify dict info by Id
	 */
	public static boolean isDictEverInstalled(String id,Context context){
		
		// Returns true only for a dictionary that is not verified now but whose id still appears,
		// as a substring, in the "installed dictionary" preference; a currently verified
		// dictionary gives false.
		if (verifyDictById(id, context)){
			
			return false;
		}else{
			String allDictsThatFits = PreferenceManager.getDefaultSharedPreferences(
	                context).getString("installed dictionary", null);
			
			// if the dict was ever installed,
			if (allDictsThatFits!=null&&allDictsThatFits.contains(id)){
				return true;
			}
			return false;
		}
		
	}
	
	/**
	 * check whether all dicts info a group of productID is true,
	 * it is very different from function verifyDictById(String id, Context context) 
	 */
	public static boolean verifyDictById(ProductItem product,Context context){
		// A null product counts as not installed.
		if (product == null){
			return false;
		}
		
		
		// verify product without padlockinfo 
		if (isContainPelrofen(product.getProductID())){
			// Products whose id passes isContainPelrofen are checked by file existence only: every
			// dictionary in the product needs private/index or index, and one missing dictionary
			// makes the whole product false.
			for (int i =0;i<product.getDicts().size();i++){
				String from = ((DictInfoItem)product.getDicts().get(i)).getFromLang();
				String to = ((DictInfoItem)product.getDicts().get(i)).getToLang();
				String dictid = ((DictInfoItem)product.getDicts().get(i)).getId();
				
				File file = new File(DIR_DICT+from+"_"+to+"/"+dictid+"/private/index");
				File file2 = new File(DIR_DICT+from+"_"+to+"/"+dictid+"/index");
				if (file.exists()||file2.exists()){
					continue;
				}else{
					return false;
				}
			}
			// Reached only when every dictionary had an index file; an empty dictionary list also
			// yields true here.
			return true;
		}
	
		// verify product inside one padlockinfo
		boolean isVerify = false;
		// For other products a dictionary with neither file is skipped, a dictionary whose file
		// does not match returns false at once, and the result is true only if at least one file
		// matched. Example: first dictionary matches, second has no files, so the result is true.
		for (int i =0;i<product.getDicts().size();i++){
			try{
				String dictid = ((DictInfoItem)product.getDicts().get(i)).getId();
				String from = ((DictInfoItem)product.getDicts().get(i)).getFromLang();
				String to = ((DictInfoItem)product.getDicts().get(i)).getToLang();
				File file = new File(DIR_DICT+from+"_"+to+"/"+dictid+"/private/index");
				File file2 = new File(DIR_DICT+from+"_"+to+"/"+dictid+"/index");
				
				
				if (file.exists())
				{
					FileInputStream fis = new FileInputStream(file);
					MessageDigest mDigest = MessageDigest.getInstance("MD5");
					// The digest input must be built exactly as in verifyDictById(String);
					// changing getDeviceId, the id or the key resource makes every installed index
					// stop matching.
					String md5 = (getDeviceId(context)+dictid+context.getString(R.string.key_app_id));
					byte[] prifix = mDigest.digest(md5.getBytes("ASCII"));
					byte[] pri = new byte[prifix.length];
					// MD5 gives 16 bytes, so only the first 16 bytes of the index are compared,
					// position by position, and all 16 must be equal.
					fis.read(pri);
					int length = 0;
					for (int j=0;j<pri.length;j++){
						if (pri[j]==prifix[j]){
							length++;
						}
					}
					if (length == pri.length){
						AppUtil.LOGE("", "verify success!");
						isVerify= true;
					}else{
						return false;
					}
				}
				
				// Checked independently of private/index: when both files exist, both must match
				// or the method returns false.
				if (file2.exists())
				{
					FileInputStream fis = new FileInputStream(file2);
					MessageDigest mDigest = MessageDigest.getInstance("MD5");
					String md5 = (getDeviceId(context)+dictid+context.getString(R.string.key_app_id));
					byte[] prifix = mDigest.digest(md5.getBytes("ASCII"));
					byte[] pri = new byte[prifix.length];
					fis.read(pri);
					int length = 0;
					for (int j=0;j<pri.length;j++){
						if (pri[j]==prifix[j]){
							length++;
						}
					}
					if (length == pri.length){
						AppUtil.LOGE("", "verify success!");
						isVerify = true;
					}else{
						return false;
					}
					
			
				}
		
				
				
			}catch(NoSuchAlgorithmException e){
				// Failures are logged and the loop moves on, so a dictionary that throws neither
				// verifies nor rejects the product.
				e.printStackTrace();
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		// False when no dictionary in the product had an index file to check.
		return isVerify;
	}
    
    public static boolean verifyDictById(String id, Context context) {
    	// Ids passing isContainPelrofen are accepted when an index file exists; all other ids must
    	// carry the digest prefix in private/index or index.
    	if (isContainPelrofen(id)){
    		// The last two dot-separated parts are the source and target languages, with zhCN and
    		// zhTW rewritten to zh-CN and zh-TW. Example: x.y.en.zhCN maps to
    		// DIR_DICT/en_zh-CN/x.y.en.zhCN/. An id without a dot makes temp[temp.length-2] throw
    		// here.
    		String[] temp = id.split("\\.");
    		String from = temp[temp.length-2];
    		String to = temp[temp.length-1];
			
			if (from.equalsIgnoreCase("zhCN")) {
				from = "zh-CN";
			}
			if (from.equalsIgnoreCase("zhTW")) {
				from = "zh-TW";
			}
			if (to.equalsIgnoreCase("zhCN")) {
				to = "zh-CN";
			}
			if (to.equalsIgnoreCase("zhTW")) {
				to = "zh-TW";
			}
			
			// Either file location is enough for this branch; the contents are not read.
			File file = new File(DIR_DICT+from+"_"+to+"/"+id+"/private/index");
			File file2 = new File(DIR_DICT+from+"_"+to+"/"+id+"/index");
			if (file.exists()||file2.exists()){
				AppUtil.LOGE(TAG,"verify success: "+id);
				return true;
			}else{
				return false;
			}
    	}else{
    		try {
        		AppUtil.LOGE("","begin to verify"+id);
        		boolean isVerify = false;
        		String from; 
        		String to;
        		// Without a dot there are no language parts to build the folder from, so the id
        		// fails at once.
        		if (!id.contains(".")){
        			return isVerify;
        		}
        		String[] temp = id.split("\\.");
        		from = temp[temp.length-2];
        		if (from.equalsIgnoreCase("zhCN")) {
        			from = "zh-CN";
        		}
        		if (from.equalsIgnoreCase("zhTW")) {
        			from = "zh-TW";
        		}
        		to = temp[temp.length-1];
        		if (to.equalsIgnoreCase("zhCN")) {
        			to = "zh-CN";
        		}
        		if (to.equalsIgnoreCase("zhTW")) {
        			to = "zh-TW";
        		}
        		File file = new File(DIR_DICT+from+"_"+to+"/"+id+"/private/index");
        		File file2 = new File(DIR_DICT+from+"_"+to+"/"+id+"/index");
        		
        		// A mismatch in private/index does not reject the id; the plain index is tried
        		// next, and either match returns true.
        		if (file.exists()){
        			FileInputStream fis = new FileInputStream(file);
        			MessageDigest mDigest = MessageDigest.getInstance("MD5");
        			String md5 = (getDeviceId(context)+id+context.getString(R.string.key_app_id));
        			byte[] prifix = mDigest.digest(md5.getBytes("ASCII"));
        			byte[] pri = new byte[prifix.length];
        			fis.read(pri);
        			int length = 0;
        			for (int j=0;j<pri.length;j++){
        				if (pri[j]==prifix[j]){
        					length++;
        				}
        			}
        			if (length == pri.length){
        				AppUtil.LOGE("", "verify success!");
        				isVerify= true;
        				return isVerify;
        			}
        		}
        		
        		// Same digest and 16-byte comparison as above, applied to the index at the
        		// dictionary root.
        		if (file2.exists()){
        			FileInputStream fis = new FileInputStream(file2);
        			MessageDigest mDigest = MessageDigest.getInstance("MD5");
        			String md5 = (getDeviceId(context)+id+context.getString(R.string.key_app_id));
        			byte[] prifix = mDigest.digest(md5.getBytes("ASCII"));
        			byte[] pri = new byte[prifix.length];
        			fis.read(pri);
        			int length = 0;
        			for (int j=0;j<pri.length;j++){
        				if (pri[j]==prifix[j]){
        					length++;
        				}
        			}
        			if (length == pri.length){
        				AppUtil.LOGE("", "verify success!");
        				isVerify= true;
        				return isVerify;
        			}
        		}
    	        
    	        // Reached when neither file exists or neither matches.
    	        AppUtil.LOGE("index", file.getAbsolutePath()+" not exits");
    			return isVerify;
    			
    			
    		} catch (NoSuchAlgorithmException e) {
    			e.printStackTrace();
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		// Any exception during hashing or reading makes the id count as unverified.
    		return false;
    	}
    	
    }

    /**
     * judge it is old version or new version:
     * a dict without a private directory is treated as new
     */
    public static boolean isDictNew(String id) {
    	// Language parts are parsed the same way as in verifyDictById; an id with fewer than two
    	// dot-separated parts is reported as not new.
    	String[] temp = id.split("\\.");
    	if (temp.length<2){
    		return false;
    	}
		
		String from = temp[temp.length-2];
		if (from.equalsIgnoreCase("zhCN")) {
			from = "zh-CN";
		}
		if (from.equalsIgnoreCase("zhTW")) {
			from = "zh-TW";
		}
		String to = temp[temp.length-1];
		if (to.equalsIgnoreCase("zhCN")) {
			to = "zh-CN";
		}
		if (to.equalsIgnoreCase("zhTW")) {
			to = "zh-TW";
		}
		
		File file = new File(DIR_DICT+from+"_"+to+"/"+id+"/private");
		// New means the dictionary folder has no private entry at all, whether file or directory.
		if (!file.exists()&& !file.isDirectory()){
			return true;
		}else{
			return false;
		}
    }
    
    public static long getIndexOffset()
    {
        // Fixed at 16, the same length as the MD5 prefix that verifyDictById reads from the start
        // of an index file.
        return 16;
    }
    
    /**
     * Deletes recursively: plain files are removed directly, and directories are emptied child by
     * child before the directory itself is removed.
     */
    public static void deleteFile(File file){
    	 if (file.exists()) {                    // 判断文件是否存在
    	        if (file.isFile()) {                    // 判断是否是文件
    	            file.delete();                       // 删除文件
    	        } else if (file.isDirectory()) {        // 否则如果它是一个目录
    	            File[] files = file.listFiles();    // 声明目录下所有的文件 files[];
    	            if (files != null)
    	            for (int i = 0;i < files.length;i++) {            // 遍历目录下所有的文件
    	                deleteFile(files[i]);         // 把每个文件用这个方法进行迭代
    	            }
    	        }
    	        // Runs for both files and directories; a directory can only be removed here once
    	        // its children are gone.
    	        file.delete();                          // 删除文件夹
    	    }else{
    	    	AppUtil.LOGE("deleteFile", "deleted file not exited");
    	    }
    }
    
    
    /**
     * by input lang, find out all fit for dict from server
     */
    public static Vector<String> getOnlineDictList(List<ProductItem> listItems,String from,String to, Context c){
    	// With a source language, gathers the dictionary ids that products report as fitting from
    	// and to, skipping products already fully verified on disk. Without one, matches on the
    	// target only and does not check installation.
    	Vector<String> dictIdList = new Vector<String>();
    	int i = 0;
    	if (listItems!=null){
    		
    		String dictID;
    		if (!TextUtils.isEmpty(from)&& from.length()!=0){
    			for ( i = 0;i<listItems.size();i++){
    				dictID = listItems.get(i).isLanguageFit(from,to);
    				// The ProductItem overload of verifyDictById is used, so a product counts as
    				// installed only by its own rules for all of its dictionaries.
    				if (dictID!=null&&!verifyDictById(listItems.get(i), c)){
    					dictIdList.add(dictID);
    				}
    			}
    		
    			// Callers get null, never an empty vector, when nothing fits.
    			if(dictIdList.size() == 0){
    				dictIdList = null;
    			}
    			return dictIdList;
    		}else{
    			// Installed products are not filtered out in this branch.
    			for ( i = 0;i<listItems.size();i++){
    				dictID = listItems.get(i).isLanguageFit(to);
    				if (dictID!=null){
    					dictIdList.add(dictID);
    				}
    			}
    		
    			if(dictIdList.size() == 0){
    				dictIdList = null;
    			}
    			return dictIdList;
    		}
    		
    	}else{
    		return null;
    	}
    	
    }
    
    /**
     * get dict local name by dictid and locale
     */
    public static String getDictLocalNameById(List<ProductItem> listItems,String dictId) {
    	String localName;
    	if (listItems!=null){
    		
    		// The locale string has the form language_COUNTRY, for example en_US, and is passed as
    		// is to getDictNameByLocale.
    		Locale l = Locale.getDefault();
    		String lang = l.toString();
    		int i = 0;
    		for (i =0;i<listItems.size();i++){
    			localName = listItems.get(i).getDictNameByLocale(dictId, lang);
    			if (localName!=null){
    				return localName;
    			}
    		}
    		// When no product knows the id, the id itself is returned as its name; only a null
    		// list gives null.
    		localName = dictId;
    	}else{
    		return null;
    	}
    	return localName;
    }
    
    /**
     * write the default dict into a file named with default
     * @throws IOException
     */
    public static void setDefaultDict(String from,String to,String id) throws IOException{
    	// Overwrites the from_to/default file with a single line default=id. createNewFile throws
    	// IOException when the from_to folder does not exist.
    	File file = new File(createNamebyLang(from, to)+DEFAULT_FILE_NAME);
    	if (!file.exists()){
    		file.createNewFile();
    	}
    	BufferedWriter bw = new BufferedWriter(new FileWriter(file,false));
    	bw.write("default="+id);
    	bw.flush();
        bw.close();
    }
    
    /**
     * Removes every occurrence of productId from the concatenated status string and writes it back
     * with commit, so the write is synchronous.
     */
    public static void removeDownloadingStatus(String productId,Context c){
    	SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(c);
        String downLoadDicts = sf.getString(DOWNLOADING_DICTS, null);
        if (downLoadDicts!=null && downLoadDicts.contains(productId) ){
        	downLoadDicts = downLoadDicts.replaceAll(productId, "");
        	sf.edit().putString(DOWNLOADING_DICTS, downLoadDicts).commit();
        	AppUtil.LOGE(TAG,"after remove downloading status");
        	AppUtil.LOGE(TAG,"downLoadDicts is null:"+(downLoadDicts == null));
        }
    }
    
    public static void addDownloadingStatus(String productId,Context c){
    	SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(c);
        String downLoadDicts = sf.getString(DOWNLOADING_DICTS, null);
        if (downLoadDicts == null){
        	downLoadDicts = new String();
        }
        // Appends productId only if it is not already present as a substring, which keeps repeated
        // calls from duplicating it.
        if (!downLoadDicts.contains(productId)){
        	AppUtil.LOGE(DOWNLOADING_DICTS, downLoadDicts);
        	downLoadDicts= downLoadDicts+productId;
        	AppUtil.LOGE(DOWNLOADING_DICTS, downLoadDicts);
        	sf.edit().putString(DOWNLOADING_DICTS, downLoadDicts).commit();
        }
    }
    
    
    /**
     * read the list of dictinfo from local file
     */
	public static List<ProductItem> readLocalDictInfoList() {

		List<ProductItem> tempList = null;
		try {
			// Parses the product list JSON at DictListActivity.INFO_PATH into ProductItem objects.
			FileReader fReader = new FileReader(DictListActivity.INFO_PATH);
			JsonReader jReader = new JsonReader(fReader);

			// Lenient parsing accepts JSON that strict mode would reject, and only fields marked
			// with the Expose annotation are filled.
			jReader.setLenient(true);
			GsonBuilder builder = new GsonBuilder();
			builder.excludeFieldsWithoutExposeAnnotation();
			Gson gson = builder.create();

			Type type = new TypeToken<List<ProductItem>>() {
			}.getType();
			AppUtil.LOGD(TAG, "readLocalDictInfoList() path:"+DictListActivity.INFO_PATH);
			tempList = gson.fromJson(jReader, type);
			if (null == tempList){
				AppUtil.LOGD(TAG, "for test confusion null == tempList");
			}else{
				AppUtil.LOGD(TAG, "for test confusion null != tempList");
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the file is missing, unreadable or malformed, because every exception is
		// caught above.
		return tempList;
	}
	   
    /**
     * get the default dictid by two counties
     */
    public static String getDefaultDict(String from,String to){
    	// Returns the id after the last '=' on the first line of from_to/default. When there is no
    	// default file, the newest subfolder is chosen and written there as the new default.
    	File file = new File(createNamebyLang(from, to)+DEFAULT_FILE_NAME);
    	//判断第一次进入
    	//是的话，找最新的一个dict写入default
    	String dictId = null;
    	try{
	    	if (file.exists()){
	    		BufferedReader br = new BufferedReader(new FileReader(file));
	    		String line = br.readLine();
	    		//格式要正确
	    		if (!line.contains(DEFAULT_FILE_NAME)){
	    			dictId = null;
	    		}
	    		// Takes everything after the last '=', so default=x.y.en.fr gives x.y.en.fr. An
	    		// empty file makes readLine return null; the exception is caught below and null is
	    		// returned.
	    		dictId = line.substring(line.lastIndexOf("=")+1, line.length());
	    		br.close();
	    	}
	    	// Only reached without a usable default file; the language folder must exist and be a
	    	// directory.
	    	if (dictId == null){
		    	File langFile = new File(createNamebyLang(from, to));
		    	if (!langFile.exists() || !langFile.isDirectory()){
		    		return null;
		    	}else{
		    		File[] files = langFile.listFiles();
		    		if (files != null){
		    			Vector<Pair<String,Long>> modifiedTime = new Vector<Pair<String,Long>>();
		    			for (int i=0;i<files.length;i++){
		    				if (files[i].isDirectory()){
		    					// Only directories are candidates, so the default file itself is
		    					// never picked.
		    					modifiedTime.add(new Pair(files[i].getName(),files[i].lastModified()));
		    					AppUtil.LOGE(TAG, "files[i].getName() : "+files[i].getName());
		    					AppUtil.LOGE(TAG, "files[i].lastModified() "+Long.toString(files[i].lastModified()));
		    				}
		    			}
		    			if (modifiedTime.size() == 0){
		    				return null;
		    			}
		    				// Keeps the entry with the largest lastModified. Example: times 100,
		    				// 300, 200 give the second folder. Ties keep the earlier entry in
		    				// listing order.
		    				Pair<String,Long> newest = modifiedTime.get(0);
		    				for (int i=0;i<modifiedTime.size();i++){
			    				if (newest.second<modifiedTime.get(i).second ){
			    					newest = modifiedTime.get(i) ;
			    				}
			    			}
		    			
		    			// The choice is saved so later calls read it from the file instead of
		    			// scanning again.
		    			file.createNewFile();
		    			BufferedWriter bw = new BufferedWriter(new FileWriter(file,false));
		    			bw.write("default="+newest.first);
		    			dictId = newest.first;
		    			bw.flush();
		    	        bw.close();
		    	        
		    	        return dictId;
		    		}else{
		    			// When the folder cannot be listed, any leftover default file is removed.
		    			if (file.exists()){
		    				file.delete();
		    			}
		    			return null;
		    		}
		    		
		    	}
	    	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	// Null when the default line held nothing usable and no newer choice was made, or when an
    	// exception occurred.
    	return dictId;
    }
    
    /**
    *Description
    *from a directory, the name is like "fromLang"_"toLang"
    *find out all availabe lang between the two countries  
    */
   public static Vector<Pair<String,String>> findAllLangAvailableInLocalization(Context c){
   	// Builds pairs of a folder name (from_to) and a display label (FromLabel>ToLabel) for every
   	// language folder that holds at least one verified dictionary.
   	Resources res = c.getResources();
   	String[] languagesLabels = res.getStringArray(R.array.languageLabels);
   	String[] languagesId = res.getStringArray(R.array.languageID);
   	String fromlang ;
   	String toLang ;
   	String fromOri;
   	String toOri;
   	int i,j;
   	
   	File file = new File(DIR_DICT);
   	Vector<Pair<String,String>> resultVector= new Vector<Pair<String,String>>();
   	if (!file.isDirectory()){
   		resultVector = null;
   	}else{
   		File[] paths = file.listFiles();
   		if (paths != null){
   			for (i =0;i<paths.length;i++){
   				Pair<String,String> temPair;
   				File[] dicts;
   				String name = paths[i].getName();
   				// Only names with an underscore and at most 12 characters are treated as language
   				// folders; public, for example, is skipped.
   				if (paths[i].getName().contains("_") && paths[i].getName().length() <= 12){
   					fromlang = name.substring(0, name.indexOf("_"));
   					toLang = name.substring(name.indexOf("_")+1, name.length());
   					AppUtil.LOGE(TAG, "paths[i].getName() "+name+" fromOri: "+fromlang+" toOri "+toLang);
   					fromOri = fromlang;
   					toOri = toLang;
   					// Maps each language id to its label by position in the two parallel arrays;
   					// an id with no entry keeps its raw text.
   					for (j =0;j<languagesId.length;j++){
    					if( languagesId[j].equalsIgnoreCase(fromlang)){
    						fromlang = languagesLabels[j];
    					}
    				}
    				for (j =0;j<languagesId.length;j++){
    					if( languagesId[j].equalsIgnoreCase(toLang)){
    						toLang = languagesLabels[j];
    					}
    				}
    				AppUtil.LOGE(TAG, "paths[i].getName() "+name+" fromlang: "+fromlang+" toLang "+toLang);
    				
    				
    				// One verified dictionary is enough to list the pair, hence the break below.
    				if (paths[i].isDirectory()){
    					dicts = paths[i].listFiles();
    					if (dicts == null){
    						// A language folder that cannot be listed makes the whole method
    						// return null, not just skip that folder.
    						return null;
    					}
    					for (j = 0 ; j < dicts.length; j++){
    						if (verifyDictById(dicts[j].getName(), c)){
    							// The first element keeps the raw folder codes so callers can
    							// rebuild paths; the second is only for display.
    							temPair = new Pair<String,String>(fromOri+"_"+toOri,fromlang+">"+toLang);
    							AppUtil.LOGE("", "fromOri:"+fromOri+"  toOri:"+toOri+"  fromLang:"+fromlang+"  toLang:"+toLang);
    							resultVector.add(temPair);
    							break;
    						}
    					}
    				}
    			}
   		}
   			
   			// As with the other lookups, an empty result is returned as null.
   			if (resultVector.size() == 0){
   				resultVector = null;
   			}
   		}else{
   			resultVector = null;
   		}
   	}
   	
   	return resultVector;
   }
    
   /**
    * Reads the first two bytes as a little-endian unsigned 16-bit value. Example: 'A' in UTF-16LE
    * is {0x41,0x00}, giving 65; U+4E2D is {0x2D,0x4E}, giving 45 + 19968 = 20013.
    */
   public static int byte2int(byte[] intbyte){
	   int frombyte = 0;
	   int n = 0;
	   for (int i=0; i<2; i++){
		   n = ((int)intbyte[i] & 0xff) << (i*8);
		   frombyte += n;
	   }
	   return frombyte;
   }
   
   //只能用在 utf-16 utf-16le 或者 utf-16be 文字编码
   public static int[] StringToIntArray(String selection){
	   int i = 0;
	   int[] intArray;
	   String thatChar;
	   // One extra slot is allocated and never written, so the array always ends with 0.
	   intArray = new int[selection.length()+1];
	   for (i=0;i<selection.length();i++){
		   try {
			   thatChar = new String(new char[]{selection.charAt(i)});
			   // Each char is encoded alone as UTF-16LE, which gives exactly two bytes, so the
			   // value is the char's code unit; a surrogate half on its own becomes a replacement
			   // character.
			   intArray[i] = DictUtil.byte2int(thatChar.getBytes("utf-16le"));
		   } catch (UnsupportedEncodingException e) {
			   e.printStackTrace();
		   }
		   
		   AppUtil.LOGE("intarray", "Array Length: "+ Integer.toString(intArray.length) +" Number:"+Integer.toString(i) +" intValue: " + Integer.toString(intArray[i]));
	   }
	   
	   return intArray;
	   
	   
   }
   
   /**
    * Groups verified dictionary paths of one source language, default first, with that source
    * language code in fromkey.
    */
   public static class resultDetailedPaths{
	   //the relative path for this dict
	   Vector<String> paths;
	   //used to be show to search dialog
	   String fromkey;
	   
	   public resultDetailedPaths(Vector<String> paths,String fromkey ){
		   this.paths = paths;
		   this.fromkey = fromkey;
	   }
   }
    
   /**
    * find where to start analyzing
    */
   public static Vector<String> findDictPaths(Context context,String from ,String to){
   	// Returns the full paths of verified dictionaries in from_to. The default dictionary is placed
   	// at index 0, or none is if the default is absent or unverified.
   	File dir;
   	File[] paths;
   	String default_id = null;
   	dir = new File(createNamebyLang(from, to));
   	Vector<String> resultPaths= new Vector<String>();
   	if (!dir.exists()){
   		resultPaths = null;
   	}else{
   		if (!dir.isDirectory()){
   			resultPaths = null;
   		}else{
   			paths = dir.listFiles();
   			if (paths != null){
    			// getDefaultDict may create the default file at this point, so calling this method
    			// can write to the folder.
    			default_id = DictUtil.getDefaultDict(from,to);
    			for (int i =0;i<paths.length;i++){
    				AppUtil.LOGE("Paths", paths[i].toString());
    				if (verifyDictById(paths[i].getName(), context)){
    					// Comparison ignores case, and the match is moved to the front by
    					// insertion at index 0.
    					if (paths[i].getName().equalsIgnoreCase(default_id)){
    						resultPaths.add(0, paths[i].toString());
    					}else{
    						resultPaths.add(paths[i].toString());
    					}
    				
    				}
    			}
   			
    			// An existing folder with no verified dictionaries gives an empty vector, not
    			// null.
    			if (resultPaths.size() == 0){
    				AppUtil.LOGE("", "no paths");
    			}
   			}else{
   				resultPaths = null;
   			}
   		}
   	}
   	
   	return resultPaths;
   	
   }
   
   /**
    * transform dict paths into dict id,and all verified
    */
	public static Vector<String> findDictIds(Context context, String from,String to) {
		// Same scan and default-first ordering as findDictPaths, but it returns folder names,
		// which are the dictionary ids, instead of paths.
		File dir;
		File[] paths;
		String default_id = null;
		dir = new File(DictUtil.createNamebyLang(from, to));
		Vector<String> resultIds = new Vector<String>();
		if (!dir.exists()) {
			resultIds = null;
		} else {
			if (!dir.isDirectory()) {
				resultIds = null;
			} else {
				paths = dir.listFiles();
				if (paths != null) {
					default_id = DictUtil.getDefaultDict(from, to);
					for (int i = 0; i < paths.length; i++) {
						if (verifyDictById(paths[i].getName(), context)) {
							if (paths[i].getName().equalsIgnoreCase(default_id)) {
								resultIds.add(0, paths[i].getName());
							} else {
								resultIds.add(paths[i].getName());
							}
							AppUtil.LOGE("IDs", paths[i].getName());
						}

					}
				} else {
					resultIds = null;
				}
			}
		}
       return resultIds;
   }
   
   
		/**
		 * findout dict paths that can be support an auto arguement
		 */
		public static Vector<resultDetailedPaths> findAutoDictPaths(
				Context context, String to) {
			// Scans every folder whose name contains _to and groups its verified dictionaries
			// under the source language taken from the text before the first underscore.
			Vector<resultDetailedPaths> resultPaths = new Vector<resultDetailedPaths>();
			String fromLang;
			File[] files = new File(DIR_DICT).listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// Matching is by substring, so to = "en" also matches a folder such as
					// fr_en-x.
					if (files[i].getName().contains("_" + to)) {
						Vector<String> resultPath = new Vector<String>();
						if (!files[i].isDirectory()) {
							// Any matching entry that is a plain file makes the whole result null.
							return null;
						}
						fromLang  = files[i].getName().split("_")[0];
						if ( !TextUtils.isEmpty(fromLang)){
							
							AppUtil.LOGE(TAG,"fromLang "+fromLang);
						}
						File[] paths = files[i].listFiles();
						if (paths != null) {
							String default_id = getDefaultDict(fromLang, to);
							if (!TextUtils.isEmpty(default_id)){
								AppUtil.LOGE(TAG,"default_id "+default_id);
							}
							for (int j = 0; j < paths.length; j++) {
								if (verifyDictById(paths[j].getName(), context)) {
									if (paths[j].getName().equalsIgnoreCase(
											default_id)) {
										resultPath.add(0, paths[j].toString());
									} else {
										resultPath.add(paths[j].toString());
									}
									AppUtil.LOGE("Paths", paths[j].toString());
								}

							}
							// Source languages without a verified dictionary are left out; null is
							// returned if none remain.
							if (resultPath.size() > 0) {
								resultPaths.add(new resultDetailedPaths(
										resultPath, fromLang));
							}
						}
					}

				}
				if (resultPaths.size() == 0) {
					resultPaths = null;
				}
				return resultPaths;
			} else {
				return null;
			}
		}
    
    protected static String createNamebyLang(String langFrom,String langTo){
    	// Example: en and fr give DIR_DICT + "en_fr/", which callers extend with DEFAULT_FILE_NAME
    	// or use as the folder.
    	return DIR_DICT+langFrom+"_"+langTo+"/";
    }
    
    
    /**
     * Extract the content of a translation if it is with a simple tag
     */
    public static String getContentFromSimpleTag(String translation){
        // Uses the first occurrence of each marker. An end marker that comes before the start
        // marker makes substring throw StringIndexOutOfBoundsException; a missing marker gives
        // null.
        if (translation.contains(TAG_SIMPLE) && translation.contains(END_TAG_SIMPLE)){
        	return translation.substring(translation.indexOf(TAG_SIMPLE)+TAG_SIMPLE.length(), 
        			translation.indexOf(END_TAG_SIMPLE));
        }else{
        	return null;
        }
    }
    
    /**
     * Whether any verified dict exists in the folder from_to,
     * or, when from is empty, in any folder ending with _to
     */
    public static boolean isSomeDictInstalledByLang(Context context, String from, String to){
        AppUtil.LOGE(TAG,"isSomeDictInstalledByLang :"+(!TextUtils.isEmpty(from)?from:" null"));
    	// With a source language only that one folder is checked; the first verified child returns
    	// true.
    	if (!TextUtils.isEmpty(from)){
    		
    		File file = new File(DIR_DICT+from+"_"+to);
    		if (!file.exists()){
    			return false;
    		}
    		if (!file.isDirectory()){
    			return false;
    		}else{
    			File[] dicts;
    			int j;
    			dicts = file.listFiles();
    			if (dicts == null){
    				return false;
    			}
    			for (j = 0 ; j < dicts.length; j++){
    				if (verifyDictById(dicts[j].getName(), context)){
    					return true;
    				}
    			}
    			return false;
    		}

    		
    	}else{
    		// Without a source language, any directory whose name contains _to counts, and the
    		// first verified dictionary in any of them returns true.
    		File root = new File(DIR_DICT);
    		if (!root.isDirectory()){
    			return false;
    		}else{
    			String name;
    			File[] files;
    			int i,j;
    			File[] dicts;
    			files = root.listFiles();
    			if (files != null){
    				for (i =0;i<files.length;i++){
    					name = files[i].getName();
    					if (name.contains("_"+to) && files[i].isDirectory()){
    						dicts = files[i].listFiles();
    						for (j = 0 ; j < dicts.length; j++){
        						if (verifyDictById(dicts[j].getName(), context)){
        							return true;
        						}
        					}
    					}
    					
    				}
    				
    				return false;
    			}else{
    				return false;
    			}
    		}
    	}
    	
    }
    
    /**
     * pairs of installed dict id and its localized name for the given languages
     */
    public static Vector<Pair<String, String>> getInstalledDictList(Context context, String from , String to){
    	// Returns pairs of installed id and localized category name for from_to, in findDictIds
    	// order, so the default id comes first.
    	List<ProductItem> tempInfoList;
    	Vector<String> installedVector;
    	Vector<Pair<String, String>> resultVector;
    	int i,j;
    	
    	tempInfoList = readLocalDictInfoList();
    	installedVector = findDictIds(context, from,to);
    	resultVector = new Vector<Pair<String, String>>();
    	boolean default_fount = false;
    	boolean pelrofen_add = false;
    	
    	Locale l = Locale.getDefault();
    	String lang = l.toString();
    	
    	AppUtil.LOGE("from", from);
    	AppUtil.LOGE("to", to);
    	
		// Null if the product list cannot be read or the language folder is missing or unlistable.
		if (tempInfoList == null || resultVector == null || installedVector == null){
			return null;
		}
		
		for (i = 0;i<installedVector.size();i++){
			for (j = 0; j < tempInfoList.size(); j++) {
				for (int k =0; k < tempInfoList.get(j).getDicts().size(); k++ ){
					// An installed id appears once for every product dictionary entry with that
					// id, compared ignoring case.
					if (tempInfoList.get(j).getDicts().get(k).getId().equalsIgnoreCase(installedVector.get(i))){
						if ( 0 == i ){
							default_fount = true;
						}
						resultVector.add(new Pair<String,String>( installedVector.get(i),
								 									tempInfoList.get(j).getDictCataByLocale(tempInfoList.get(j).getDicts().get(k).getId(), lang)));
					}
					
				}
				
			}
			// Runs at most once. When the first installed id matched no product entry and passes
			// isContainPelrofen, a pair with the current id and the pelrofen_local_name string is
			// added.
			if (!default_fount && ! pelrofen_add && isContainPelrofen(installedVector.get(0))){
					pelrofen_add = true;
					resultVector.add(new Pair<String,String>( installedVector.get(i),
							context.getString(R.string.pelrofen_local_name)));
			}
		}
		if (!pelrofen_add){
			for (i = 0;i<installedVector.size();i++){
			}
		}
    	
    	return resultVector;
    	
    }
    
    /**
     * shall contain "com.pelrofen.camdict" && dict id conatins "pelrofen"
     */
    public static boolean isContainPelrofen(String targetString){
    	// Requires the app package name in the string and then looks for the marker word again in
    	// the text left after removing every copy of that package name; empty or null input gives
    	// false.
    	if (!TextUtils.isEmpty(targetString) && targetString.contains("com.pelrofen.camdict") ){
    		String temp = targetString.replace("com.pelrofen.camdict", "");
    		if (temp.contains("pelrofen")){
    			return true;
    		}else{
    			return false;
    		}
    		
    	}else{

    		return false;
    	}
    	
    }
    /**
     * 
     * Description get availbaleList from DictUtil.DIR_DICT,it is different from DictUtil.findDictPaths
     */
    public static Vector<String> getAvailableLang(){
    	 // Creates DIR_DICT when it is missing and lists its direct subfolders whose names contain
    	 // a dot; the from_to language folders usually have none and are not returned.
    	 File file = new File(DictUtil.DIR_DICT);
    	 File[] temFiles;
    	 File tempfile;
    	 Vector<String> resultVector = new Vector<String>();
    	 if(!file.exists()){
    		 file.mkdirs();
    	 }
    	 temFiles = file.listFiles();
    	 if (temFiles == null){
    		 resultVector = null;
    	 }else{
    		 for (int i =0;i<temFiles.length;i++){
    			 tempfile = temFiles[i];
    			 // Plain files are skipped even if their names contain a dot.
    			 if (tempfile.isDirectory() && tempfile.getName().contains(".")) {
    				 resultVector.add(tempfile.getName());
    			 }
    		 
    		 }
    	 }
    	 
    	 return resultVector;
    	
    }
    
    /**
     * Deletes each dictionary folder from_to/id of the product. The from_to folder and its default
     * file are left in place; updateFileState removes folders with no verified dictionary left.
     */
    public static void deleteDict(ProductItem product){
    	if (product !=null){
    		File file;
    		DictInfoItem tempDict;
    		String from;
    		String to;
    		for (int i =0;i<product.getDicts().size();i++){
    			tempDict = product.getDicts().get(i);
    			from = tempDict.getFromLang(); 
    			to = tempDict.getToLang();
    			file = new File(DIR_DICT+from+"_"+to+"/"+tempDict.getId());
    			if (file.exists()){
    				deleteFile(file);
    			}
    		}
    		
    	}
    	
    }
    
    /**
     * The id is worked out once and cached in preferences under DeviceId, so later digest checks
     * keep using the same value even if the sources change.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences sf = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        String deviceId = sf.getString("DeviceId", null);
        // Sources are tried in order: the telephony device id, then the ro.serialno system
        // property read through reflection, then ANDROID_ID.
        if (TextUtils.isEmpty(deviceId)) {
            // 获取手机imei
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            String type = "";
            if (TextUtils.isEmpty(deviceId)) {
                // 尝试获取手机sn
                try {
                    Class<?> c = Class
                            .forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", new Class[]{
                            String.class
                    });
                    // The property is read through reflection because android.os.SystemProperties
                    // is not part of the public SDK; any failure leaves deviceId empty and falls
                    // through to ANDROID_ID.
                    deviceId = (String) get.invoke(c, new Object[]{
                            "ro.serialno"
                    });
                    type = "SN-";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(deviceId)) {
                // 尝试获取android id
                deviceId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                type = "AID-";
            }
            // The prefix records the source: none for the telephony id, SN- for the serial and
            // AID- for ANDROID_ID. This exact string feeds the digest in verifyDictById.
            deviceId = type + deviceId;
            if (TextUtils.isEmpty(deviceId)) {
                AppUtil.LOGE("deviceID", "null");
            }
            AppUtil.LOGE("deviceID", deviceId);
            // Stored with commit so the value is saved before any verification that follows.
            sf.edit().putString("DeviceId", deviceId).commit();
        }
        return deviceId;
    }
    
    
	public static void updateFileState(Context context) {

		// Walks every from_to folder, deletes those with no verified dictionary subfolder, and
		// rebuilds each default file. It then switches the dictFrom preference to local when any
		// dictionary remains.
		File root = new File(DIR_DICT);
		File[] files = root.listFiles();
		if (files != null) {
			boolean isSomeLocalDictInstalled = false;
			for (int i = 0; i < files.length; i++) {
				if (!files[i].getName().contains("_") || !files[i].isDirectory()) {
					continue ;
				}
				int count = 0;
				File[] children = files[i].listFiles();
				if (children != null) {
					for (int j = 0; j < children.length; j++) {
						if (!children[j].isDirectory()){
							continue;
						}
						if (verifyDictById(children[j].getName(), context)){
							count++;
						}
					}
					// Check if it needs to change the network state.
					if (count == 0) {
						// The whole language folder is removed, including unverified dictionaries
						// and the default file.
						deleteFile(files[i]);
					}else{
						AppUtil.LOGE(TAG, "isSomeLocalDictInstalled = true;");
						isSomeLocalDictInstalled = true;
					}
					
					//to make all dict default
					String from = files[i].getName().split("_")[0];
					// Assumes the name has a part after the first underscore; a name ending in an
					// underscore makes index 1 throw.
					String to = files[i].getName().split("_")[1];
					// The default file is deleted so getDefaultDict chooses again from the newest
					// remaining subfolder; for a folder just deleted it finds nothing and returns
					// null.
					File file = new File(createNamebyLang(from,to)	+ DEFAULT_FILE_NAME);
					if (file.exists()) {
						file.delete();
					}
					
					AppUtil.LOGE(TAG, "default name :"	+ file.getName());
					// Called for its side effect of writing the new default file; the returned id
					// is not used.
					DictUtil.getDefaultDict(from, to);
					
					
				}

			}
			if (isSomeLocalDictInstalled){
				String[] entryValues = context.getResources().getStringArray(R.array.pref_entryValues_choose_network);
				// entryValues[1] is the choice written when local dictionaries exist;
				// updateNetState then applies it.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dictFrom", entryValues[1]).commit();
				CamDictApplication.updateNetState(context);
			}else{
				AppUtil.LOGE(TAG, "isSomeLocalDictInstalled = false;");
			}
			
		}

	}
	
	/**
	 * Extracts every entry of the stream into outputDirectory. Entries whose canonical path falls
	 * outside that directory are skipped, and errors are logged and end the extraction.
	 */
	public static void unzip(InputStream zipStream,String outputDirectory){
		// 输入流 
		ZipInputStream in ;
		try {
			in = new ZipInputStream(zipStream);
			 // 压缩包条目 
			ZipEntry entry = in.getNextEntry(); 
			// 读取条目 
			while (entry != null){
				// 创建根目录 
				File file = new File(outputDirectory);
				// mkdir creates only the last path level, so the parent of outputDirectory must
				// already exist.
				file.mkdir();
				if (!entry.isDirectory()) {
					// 文件 
					File file1 = new File(outputDirectory + File.separator + entry.getName());
					// 跳过解压到目标目录之外的条目
					if (file1.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
						// createNewFile needs the parent folder, so a directory entry has to come
						// before files inside it; otherwise the IOException stops the whole
						// extraction.
						file1.createNewFile();
						// 实例化文件输出流 
						FileOutputStream out = new FileOutputStream(file1);
						// 定义数据缓冲区 
						byte[] bytes = new byte[1024];
						// 将压缩文件内容写入到文件中 
						int b = in.read(bytes);
						while (b != -1){
							out.write(bytes, 0, b); 
							out.flush();
							b = in.read(bytes);
						} 
						out.close();
					}
				}else{
					// 目录 
					String name = entry.getName();
					// Directory entry names end with '/', which is cut off before the folder is
					// created.
					name = name.substring(0, name.length()-1);
					File file1 = new File(outputDirectory + File.separator + name);
					// 跳过解压到目标目录之外的条目
					if (file1.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
						file1.mkdir();
					}
				}
				// 继续读取条目 
				entry = in.getNextEntry(); 
			}
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace(); 
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
	}
	
	/**
	 * Looks in DIR_DICT/public/image for a file name containing productId and returns the text
	 * before its first underscore, for example 3 from 3_prod.png.
	 */
	public static String getSampleVersion(String productId){
		File imageDir = new File(DictUtil.DIR_DICT+"public/image");
		if (imageDir.exists() && imageDir.isDirectory()){
			File[] imageFiles = imageDir.listFiles();
			String[] names;
			if (imageFiles != null){
				for (int i = 0 ;i < imageFiles.length;i++){
					if (imageFiles[i].getName().contains(productId)){
						names = imageFiles[i].getName().split("_");
						if (names.length>1){
							// Names without an underscore are skipped, and the search goes on to
							// the next file.
							return names[0];
						}
						
					}
				}
				AppUtil.LOGE(TAG, "getSampleVersion:  null");
				return null;
			}else{
				return null;
			}
			
		}else{
			return null;
		}
	}
	
	/**
	 * Decodes the first image whose name contains version_productId. Null when no such file
	 * exists, the folder is missing, or BitmapFactory cannot decode it.
	 */
	public static Bitmap getSampleImageFromLocal(String productId,String version){
		File imageDir = new File(DictUtil.DIR_DICT+"public/image");
		if (imageDir.exists() && imageDir.isDirectory()){
			File[] imageFiles = imageDir.listFiles();
			if (imageFiles != null){
				for (int i = 0 ;i < imageFiles.length;i++){
					// Matching is by substring, so callers should pass the version returned by
					// getSampleVersion.
					if (imageFiles[i].getName().contains(version+"_"+productId)){
						return BitmapFactory.decodeFile(imageFiles[i].getAbsolutePath());
					}
				}
				return null;
			}else{
				return null;
			}
			
		}else{
			return null;
		}
	}
	
    /**
     * 压缩 
     * <dl> 
     * <dt><span class="strong">参数:</span></dt> 
     * <dd>@param str 需要压缩的字符串</dd> 
     * <dd>@return</dd> 
     * </dl> 
     */ 
    public static final byte[] compress(String str){
    	// Wraps the string's bytes, in the platform default charset, as a single zip entry named
    	// 0; null input or an IOException gives null.
    	if (str == null){
			return null;
		}
    	ByteArrayOutputStream out = null; 
    	ZipOutputStream zout = null; 
    	byte[] compressed = null;
    	try 
        {
    		out = new ByteArrayOutputStream(); 
        	zout = new ZipOutputStream(out); 
        	// decompress reads only the first entry, so one entry is all that round-trips.
        	zout.putNextEntry(new ZipEntry("0")); 
        	zout.write(str.getBytes());
        	zout.closeEntry(); 
        	// The bytes are copied after closeEntry and before the stream is closed; decompress
        	// reads them with ZipInputStream, which reads from the start of the stream.
        	compressed = out.toByteArray(); 
        }
        catch (IOException e)
        {
        	compressed = null; 
        }
        finally 
        { 
        	if (zout != null){
			try {
				zout.close();
			} catch (IOException e) {
			}
		}
        if (out != null){
			try {
				out.close();
			} catch (IOException e) {
			}
		}
            
        }
        // Null if writing failed; the finally block has already closed both streams.
        return compressed;
    }
    
    /**
	 * 解压缩
	 * <dl>
	 * <dt><span class="strong">参数:</span></dt>
	 * <dd>@param compressed</dd>
	 * <dd>@return</dd>
	 * </dl>
	 */
    public static final String decompress(byte[] compressed){
    	// Reverses compress: inflates the first zip entry and decodes it with the platform default
    	// charset.
    	if (compressed == null){
			return null;
		}
    	ByteArrayOutputStream out = null;
        ByteArrayInputStream in = null; 
        ZipInputStream zin = null; 
        String decompressed = null;
        try {
			out = new ByteArrayOutputStream();
			in = new ByteArrayInputStream(compressed); 
			zin = new ZipInputStream(in); 
			// The entry returned is not checked, so input with no entry makes read return -1 at
			// once and the result is an empty string.
			zin.getNextEntry();
			byte[] buffer = new byte[1024];
			int offset = -1;
			while((offset = zin.read(buffer)) != -1){
			out.write(buffer, 0, offset); 
			}
			// The default charset must match the one used in compress for text outside ASCII to
			// survive.
			decompressed = out.toString(); 
		} catch (IOException e) {
			decompressed = null;
			e.printStackTrace();
			
		}
        finally
        { 
        	if (zin != null)
        	{ 
        		try 
        		{ 
        			zin.close(); 
        		} catch (IOException e) 
        		{ e.printStackTrace(); } 
        	} 
        	if (in != null) 
        	{ 
        		try 
        		{ in.close(); 
        		} catch (IOException e)
        		{ e.printStackTrace(); 
        		} 
        	} 
        	if (out != null) 
        	{ 
        		try { 
        			out.close(); 
        		} catch (IOException e) 
        		{ e.printStackTrace();
        		} 
        	} 
        	}
        	return decompressed;
        }

    	/**
    	 * Returns positions in the product list, not product ids, so callers must index the same
    	 * list that readLocalDictInfoList returns.
    	 */
    	public static Vector<Integer> getInstalledDictCode(Context c) {
    		List<ProductItem> allDicts = DictUtil.readLocalDictInfoList();
    		
    		Vector<Integer> result = new Vector<Integer>();

    		if (allDicts != null) {
    			for (int i = 0; i < allDicts.size(); i++) {
    				if (DictUtil.verifyDictById(allDicts.get(i), c)) {
    					// Uses the product-level verifyDictById, so a product is listed only under
    					// that method's rules.
    					result.add(Integer.valueOf(i));
    				}
    			}
    		} else
    			return null;
    		return result;
    	}
    	
        /**
         * Copies only the direct children of src into des, creating des if needed. A missing src
         * gives false, and any copy error stops the copy and returns false.
         */
        public static boolean copyDir(String src,String des){
        	File srcDir = new File(src);
        	File desDir = new File(des);
        	if (srcDir.exists()){
        		if (!desDir.exists()){
        			desDir.mkdirs();
        		}
        	}else{
        		return false;
        	}
        	
        	File[] files = srcDir.listFiles();
        	
        	boolean isContainSame;
        	File[] desFiles = desDir.listFiles();
        	// Names already present in des, compared ignoring case, are skipped rather than
        	// overwritten.
        	for (int i =0;i<files.length;i++){
        		isContainSame = false;
        		if (desFiles.length>0){
	        		for (int j = 0;j < desFiles.length;j++){
	        			if (desFiles[j].getName().equalsIgnoreCase(files[i].getName())){
	        				isContainSame = true;
	        			}
	        		}
        		}
        		// A child that is a directory cannot be opened as a FileInputStream, so it makes
        		// the method return false.
        		if (!isContainSame){
        			FileInputStream fin;
					try {
						// Copies in 5 KB blocks until read returns -1.
						fin = new FileInputStream(files[i]);
						FileOutputStream fout = new FileOutputStream(desDir.getAbsolutePath()+File.separator+files[i].getName());
						int count = -1;
						byte[] buffer = new byte[5*1024];
						while ((count = fin.read(buffer))!=-1) {
							fout.write(buffer,0,count);
						}
						fin.close();
						fout.flush();
						fout.close();

					} catch (Exception e) {
						e.printStackTrace();
						return false;
					} 
					
        		}
        	}
        	
        	// True also when src is empty or every file already existed in des.
        	return true;
        	
        }
}
