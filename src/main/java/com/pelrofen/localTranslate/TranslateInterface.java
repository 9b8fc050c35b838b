/*
 * Loads dictionary indexes from disk into a class-wide map on first use and answers lookups from
 * memory. translateSimpleWay and translateDetailed ask DictUtil for the ordered dictionary
 * directories of a language pair, or of every source language when from is empty, and then call
 * lookup on each directory. lookup opens the index through openDict and reads the word from the
 * cached map. openDict, lookup and closeIndex share mIndexes under the class lock, so a lookup
 * never sees a half-filled map, and after closeIndex the next lookup reads the files again.
 */
package com.pelrofen.localTranslate;

import android.content.Context;
import android.text.TextUtils;

import com.pelrofen.util.AppUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Looks words up in the installed local dictionaries that DictUtil finds for a language pair,
 * the default dictionary first. A dictionary directory holds its index at "index", or at
 * "private/index" for the old layout. The index is DictUtil.getIndexOffset() bytes of licence
 * header, then UTF-8 text, one entry a line: the word, a tab, the entry. Words are matched
 * without regard to case; for a word given on several lines the first line counts. An entry
 * may carry its short form between &lt;PELROFEN_SIMPLE&gt; and &lt;/PELROFEN_SIMPLE&gt;: the simple
 * way gives that short form, or the whole entry when it has none; the detailed way gives the
 * whole entry.
 */
public class TranslateInterface {
	private static final String TAG = "localTranslate";
	private static final String INDEX = "index";
	private static final String PRIVATE_INDEX = "private/index";

	/**
	 * Opened indexes by dictionary directory: the lowercased word to its entry.
	 */
	private static HashMap<String, HashMap<String, String>> mIndexes = new HashMap<String, HashMap<String, String>>();

	/**
	 * Reads the index of the dictionary in dir into memory, unless it is open already.
	 */
	public static synchronized void openDict(String dir) {
		// The key is the path as File normalizes it, so lookup and openDict agree on the key
		// whatever form dir was given in.
		String key = new File(dir).getPath();
		if (mIndexes.containsKey(key)) {
			return;
		}
		File file = new File(key, INDEX);
		// Falls back to the old layout; when neither file exists, FileInputStream throws and the
		// catch leaves the dictionary unopened.
		if (!file.exists()) {
			file = new File(key, PRIVATE_INDEX);
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			long skip = DictUtil.getIndexOffset();
			// skip may move fewer bytes than asked, so it loops; a non-positive result means the
			// end of the file, and the loop stops there instead of spinning.
			while (skip > 0) {
				long n = is.skip(skip);
				if (n <= 0) {
					break;
				}
				skip -= n;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			HashMap<String, String> index = new HashMap<String, String>();
			String line;
			while ((line = br.readLine()) != null) {
				int tab = line.indexOf('\t');
				// Drops lines without a tab (-1) and lines whose word is empty (tab at 0).
				if (tab <= 0) {
					continue;
				}
				// Locale.ROOT makes lowercasing the same on every device locale; lookup lowercases
				// the query the same way, so the keys match.
				String word = line.substring(0, tab).trim().toLowerCase(Locale.ROOT);
				// Keeps the first line for a word: "Run\tA" followed by "run\tB" maps "run" to
				// "A".
				if (!index.containsKey(word)) {
					index.put(word, line.substring(tab + 1));
				}
			}
			mIndexes.put(key, index);
			AppUtil.LOGD(TAG, "openDict " + key + " words: " + index.size());
		} catch (IOException e) {
			AppUtil.LOGE(TAG, "openDict failed: " + file.getPath(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Forgets all opened indexes.
	 */
	public static synchronized void closeIndex() {
		mIndexes.clear();
	}

	/**
	 * The short translation from the first dictionary (default first) that has the word, or null.
	 * An empty from searches the dictionaries of every source language into to.
	 */
	public static String translateSimpleWay(Context context, String from, String to, String word) {
		Vector<String> paths = new Vector<String>();
		if (TextUtils.isEmpty(from)) {
			Vector<DictUtil.resultDetailedPaths> auto = DictUtil.findAutoDictPaths(context, to);
			if (auto != null) {
				for (int i = 0; i < auto.size(); i++) {
					paths.addAll(auto.get(i).paths);
				}
			}
		} else {
			Vector<String> found = DictUtil.findDictPaths(context, from, to);
			if (found != null) {
				paths.addAll(found);
			}
		}
		// paths keeps DictUtil's order, so the earliest dictionary that has the word wins and
		// later ones are not even opened.
		for (int i = 0; i < paths.size(); i++) {
			String entry = lookup(paths.get(i), word);
			if (entry != null) {
				String simple = DictUtil.getContentFromSimpleTag(entry);
				return simple != null ? simple : entry;
			}
		}
		return null;
	}

	/**
	 * The whole entry from every dictionary that has the word, default first, or null when none
	 * has it. An empty from searches the dictionaries of every source language into to.
	 */
	public static Vector<DetailedTranslation> translateDetailed(Context context, String from, String to, String word) {
		Vector<DictUtil.resultDetailedPaths> groups = new Vector<DictUtil.resultDetailedPaths>();
		if (TextUtils.isEmpty(from)) {
			Vector<DictUtil.resultDetailedPaths> auto = DictUtil.findAutoDictPaths(context, to);
			if (auto != null) {
				groups.addAll(auto);
			}
		} else {
			Vector<String> found = DictUtil.findDictPaths(context, from, to);
			if (found != null) {
				// A named pair becomes a single group tagged with from, so fromLang is filled the
				// same way in both branches.
				groups.add(new DictUtil.resultDetailedPaths(found, from));
			}
		}
		Vector<DetailedTranslation> result = new Vector<DetailedTranslation>();
		for (int i = 0; i < groups.size(); i++) {
			Vector<String> paths = groups.get(i).paths;
			for (int j = 0; j < paths.size(); j++) {
				String entry = lookup(paths.get(j), word);
				if (entry != null) {
					DetailedTranslation detail = new DetailedTranslation();
					// The last path component, which is the dictionary's directory name.
					detail.dictName = new File(paths.get(j)).getName();
					detail.translation = entry;
					// Only installed dictionaries are searched here, so every hit is marked
					// installed.
					detail.isInstalled = true;
					detail.fromLang = groups.get(i).fromkey;
					result.add(detail);
				}
			}
		}
		// Callers get null, never an empty vector, when no dictionary has the word.
		if (result.size() == 0) {
			return null;
		}
		return result;
	}

	/**
	 * Opens on demand and reads in one locked step, so closeIndex cannot run in between; openDict
	 * takes the same class lock again. word must not be null, because it is trimmed.
	 */
	private static synchronized String lookup(String dir, String word) {
		String key = new File(dir).getPath();
		openDict(key);
		HashMap<String, String> index = mIndexes.get(key);
		if (index == null) {
			return null;
		}
		// For example, " Apple " is looked up as "apple"; a word that is not in the index gives
		// null.
		return index.get(word.trim().toLowerCase(Locale.ROOT));
	}
}
