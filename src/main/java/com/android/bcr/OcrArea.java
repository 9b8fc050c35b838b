/*
 * Stores rectangles as a flat int array, four values each (left, top, width, height), built from
 * ints, shorts, a '#'-separated string or a 2D array. toString and the string constructor convert
 * to and from the same '#' format, and getRectAt turns one entry into an Android Rect.
 */
package com.android.bcr;

import android.graphics.Rect;
import android.text.TextUtils;

public class OcrArea {

	private static final String SPLIT = "#";
	private int mArea[];
	private int mRectNum;
	
	/**
	 * every 4 elements is a rect, they are L,T,W,H
	 */
	public OcrArea(int[] area) {
		mArea = area;
		calRetNum();
	}
	
	public OcrArea(short[] area) {
		mArea = new int[area.length];
		for (int i = 0; i < area.length; i++) {
			mArea[i] = area[i];
		}
		calRetNum();
	}
	
	public OcrArea(String area) {
		mArea = stringToIntArray(area);
		calRetNum();
	}
	
	/**
	 * 
	 * @param area rect use int[][] 
	 * @param rectNum how many rects
	 */
	public OcrArea(int area[][], int rectNum) {
		mRectNum = rectNum;
		mArea = new int[rectNum * 4];
		for (int j = 0; j < rectNum; j++) {
			for (int i = 0; i < 4; i++) {
				mArea[j * 4 + i] = area[j][i];
			}
		}
	}
	
	// util
	
	private void calRetNum() {
		// A null array, for example from an unparsable string, yields -1 rectangles; values left
		// over past a multiple of 4 are ignored.
		if (mArea != null) {
			mRectNum = mArea.length / 4;
		} else {
			mRectNum = -1;
		}
	}
	
	@Override
	public String toString() {
		return intArrayToString(mArea);
	}
	
	public int getRectNum() {
		return mRectNum;
	}
	
	public Rect getRectAt(int index) {
		// Index counts from the end: with 3 rects, index 0 reads the third, and out-of-range
		// indexes give null.
		index = mRectNum - index - 1;
		Rect r = null;
		if (index >= 0 && index < mRectNum) {
			r = new Rect();
			r.left = mArea[index * 4 + 0];
			r.top = mArea[index * 4 + 1];
			r.right = r.left + mArea[index * 4 + 2];	
			r.bottom = r.top + mArea[index * 4 + 3];
		}
		return r;
	}
	
	/**
	 * @param areaS int array string
	 */
	private static int[] stringToIntArray(String areaS) {
		int[] result = null;
		if (!TextUtils.isEmpty(areaS)) {
			String[] areaA = areaS.split(SPLIT);
			int length = areaA.length;
			// Only counts that are multiples of 4 are accepted; "1#2#3#4" gives {1,2,3,4}, and
			// each value must fit a short or parsing throws.
			if (areaA == null || length <= 0 || length % 4 != 0) {
				return result;
			}
			result = new int[length];
			for (int i = 0; i < length; i++) {
				result[i] = Short.valueOf(areaA[i]).shortValue();
			}
		}
		return result;
	}
	
	private static String intArrayToString(int[] area) {
		StringBuffer result = null;
		if (area != null && area.length > 0) {
			result = new StringBuffer();
			for (int i : area) {
				result.append(i);
				result.append(SPLIT);
			}
			result.deleteCharAt(result.length() - 1);
		}
		return result == null ? null : result.toString();
	}
}
