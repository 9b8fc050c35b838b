/*
 * Holds one page of OCR output: per-line boxes, character codes and per-character boxes, with y
 * measured from the bottom of a page of height mHeight. The constructor allocates fixed 256-line
 * by 240-character buffers, while readFromFile replaces them with arrays sized from the file;
 * saveToFile and readFromFile share one binary layout. getOcrText and searchText work on a cached
 * concatenation of all characters, and transform and transform2 flip boxes to a top-left origin
 * for Rect and OcrArea use.
 */
package com.android.bcr;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OcrMap {
    
    private static final String TAG = "OcrMap";
    
    private final int MAX_LINE_IN_PAGE = 256;
    private final int MAX_CHAR_IN_LINE_PAGE = 240;
    public int mLineNum, mLineType, mWidth, mHeight;
    public int[][] mLinePos;
    public int[] mCharNum;
    public short[][] mChar;
    public byte[][] mCharMark;
    public int[][][] mCharPos;
    
    private String mOcrText = null;
    public OcrMap() {
        mLinePos = new int[MAX_LINE_IN_PAGE][4];
        mCharNum = new int[MAX_LINE_IN_PAGE];
        mChar = new short[MAX_LINE_IN_PAGE][MAX_CHAR_IN_LINE_PAGE];
        mCharMark = new byte[MAX_LINE_IN_PAGE][MAX_CHAR_IN_LINE_PAGE];
        mCharPos = new int[MAX_LINE_IN_PAGE][MAX_CHAR_IN_LINE_PAGE][4];
    }
    
    private String extraInfo;

    public void setExtraInfo(String extra) {
        extraInfo = extra;
    }
    
    public String getExtraInfo() {
        return extraInfo;
    }
    
    /**
     * Joins every line's characters with no separator, so position n in the text is the n-th
     * character counted line by line, and a match can run across a line end. The result is cached
     * and is not rebuilt when the arrays change.
     */
    private void initOcrText() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < mLineNum; i++) {
            for (int j = 0; j < mCharNum[i]; j++) {
                char c = (char) mChar[i][j];
                buffer.append(c);
            }
        }
        mOcrText = buffer.toString();
    }

    public String getOcrText() {
        if (mOcrText == null) {
            initOcrText();
        }
        return mOcrText;
    }

    /**
     * text must be non-empty, since its first char is read. Each match adds the text positions it
     * covers; a second walk over lines and characters, keeping the same running count, then picks
     * the boxes at those positions, giving one Rect per matched character in page order.
     */
    public ArrayList<Rect> searchText(String text) {
        if (mOcrText == null) {
            initOcrText();
        }
        ArrayList<Rect> list = new ArrayList<Rect>();
        Vector<Integer> vector = new Vector<Integer>(16);
        char c = text.charAt(0);
        int length = text.length();
        int olen = mOcrText.length();
        for (int i = 0; i < olen; i++) {
            if (c == mOcrText.charAt(i)) {
                if (mOcrText.regionMatches(i, text, 0, length)) {
                    for (int j = 0; j < length; j++) {
                        vector.add(i + j);
                    }
                }
            }
        }
        
        int count = 0;
        for (int i = 0; i < mLineNum; i++) {
            for (int j = 0; j < mCharNum[i]; j++) {
                if (vector.contains(count)) {
                    list.add(transform(mCharPos[i][j]));
                }
                count++;
            }
        }
        
        Log.d(TAG, "searchText()  find " + (list.size() / length) + " " + text);
        return list;
    }
    
    /**
     * pos is left, bottom-origin y, width, height; with mHeight 100 and {10,20,30,40}, top is 100
     * - 20 - 40 = 40, giving Rect(10,40,40,80).
     */
    public Rect transform(int[] pos) {
		int left = pos[0];
		int top = mHeight - pos[1] - pos[3];
		int right = left + pos[2];
		int bottom = top + pos[3];
		Rect rect = new Rect(left, top, right, bottom);
        return rect;
    }
    
    /**
     * Same flip as transform but keeps width and height, giving the L,T,W,H layout OcrArea
     * expects.
     */
    public int[] transform2(int[] pos) {
    	int[] out = new int[] {
    		// left, top flipped to an upper origin, width, height
    		pos[0], mHeight - pos[1] - pos[3], pos[2], pos[3]
    	};
    	return out;
    }
    
    /**
     * Builds one rectangle per line from mLinePos, in line order.
     */
    public OcrArea getOcrArea() {
    	int[][] area = new int[mLineNum][];
    	for (int i = 0; i < mLineNum; i++) {
    		area[i] = transform2(mLinePos[i]);
    	}
    	
    	return new OcrArea(area, mLineNum);
    }

    /**
     * save information to the path
     */
    public boolean saveToFile(String path) {
        // Layout, all big-endian: width, height, line type and line count, then 4 ints per line
        // box, one char count per line, each char as a short, 4 ints per char box, and finally the
        // extra info bytes up to the end of the file.
        boolean flag = false;

        if (!TextUtils.isEmpty(path)) {
            DataOutputStream stream = null;

            try {
                stream = new DataOutputStream(new FileOutputStream(new File(path)));
                stream.writeInt(mWidth);
                stream.writeInt(mHeight);
                stream.writeInt(mLineType);
                stream.writeInt(mLineNum);
                for (int i = 0; i < mLineNum; i++) {
                    for (int k = 0; k < 4; k++)
                        stream.writeInt(mLinePos[i][k]);
                }
                for (int i = 0; i < mLineNum; i++)
                    stream.writeInt(mCharNum[i]);
                for (int i = 0; i < mLineNum; i++) {
                    for (int j = 0; j < mCharNum[i]; j++) {
                        stream.writeShort(mChar[i][j]);
                    }
                }
                for (int i = 0; i < mLineNum; i++) {
                    for (int j = 0; j < mCharNum[i]; j++) {
                        for (int k = 0; k < 4; k++)
                            stream.writeInt(mCharPos[i][j][k]);
                    }
                }
                
                if (extraInfo != null) {
                    // Written without a length, in the platform default charset; readFromFile
                    // treats every byte after the char boxes as this text. mCharMark is not saved.
                    stream.write(extraInfo.getBytes());
                }
                
                stream.flush();
                
                // Returns false on an empty path or any exception; a partly written file may
                // remain.
                flag = true;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        stream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return flag;
    }

    /**
     * read from the path
     */
    public boolean readFromFile(String path) {
        boolean flag = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            // A missing or unreadable file returns false without touching any fields.
            if (!file.exists() || !file.canRead()) {
                return flag;
            }

            DataInputStream stream = null;
            try {
                stream = new DataInputStream(new FileInputStream(file));

                mWidth = stream.readInt();
                mHeight = stream.readInt();
                mLineType = stream.readInt();
                mLineNum = stream.readInt();
                // Arrays are reallocated to the file's sizes, so mLinePos and mCharNum have
                // exactly mLineNum rows and character rows are as wide as the longest line, while
                // mCharMark keeps its constructor size. An exception part way leaves fields partly
                // replaced and returns false.
                mLinePos = new int[mLineNum][4];
                for (int i = 0; i < mLineNum; i++) {
                    for (int k = 0; k < 4; k++)
                        mLinePos[i][k] = stream.readInt();
                }
                mCharNum = new int[mLineNum];
                int maxCharNum = 0;
                for (int i = 0; i < mLineNum; i++) {
                    mCharNum[i] = stream.readInt();
                    if (maxCharNum < mCharNum[i])
                        maxCharNum = mCharNum[i];
                }
                mChar = new short[mLineNum][maxCharNum];
                for (int i = 0; i < mLineNum; i++) {
                    for (int j = 0; j < mCharNum[i]; j++) {
                        mChar[i][j] = stream.readShort();
                    }
                }
                mCharPos = new int[mLineNum][maxCharNum][4];
                for (int i = 0; i < mLineNum; i++) {
                    for (int j = 0; j < mCharNum[i]; j++) {
                        for (int k = 0; k < 4; k++)
                            mCharPos[i][j][k] = stream.readInt();
                    }
                }
                
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Everything left in the file is read in 1024-byte chunks and decoded with the
                // default charset; no trailing data gives an empty string.
                while ((len = stream.read(buffer, 0, 1024)) != -1) {
                    bos.write(buffer, 0, len);
                }
                
                extraInfo = new String(bos.toByteArray());
                
                bos.close();
                
                flag = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        stream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return flag;
    }
    
    /**
     * Returns false and leaves outPosition unchanged unless the whole string matches; a digit run
     * too large for an int makes Integer.valueOf throw.
     */
    private boolean parsePosition(String positionStr, int[] outPosition) {
    	boolean result = false;
    	if (positionStr != null) {
    		// Only "{a,b,c,d}" with unsigned digits matches, e.g. "{1,2,3,4}". outPosition needs at
    		// least 4 slots.
    		Pattern pattern = Pattern.compile("^\\{(\\d+,){3}\\d+\\}$");
    		Matcher matcher = pattern.matcher(positionStr);
    		if (matcher.matches()) {
    			String[] array = positionStr.replace("{", "").replace("}", "").split(",");
    			for (int i = 0; i < 4; i++) {
    				outPosition[i] = Integer.valueOf(array[i]);
    			}
    			return true;
    		}
    	}
    	return result;
    }
    
    /**
     * Inverse of parsePosition: {1,2,3,4} becomes "{1,2,3,4}"; null or fewer than 4 values give
     * null, and extra values are ignored.
     */
    private String formatPosition(int[] position) {
    	String result = null;
    	if (position != null && position.length >= 4) {
    		StringBuffer buffer = new StringBuffer();
    		buffer.append("{").append(position[0]).append(',').append(position[1]).append(',')
    			.append(position[2]).append(',').append(position[3]).append("}");
    		result = buffer.toString();
    	}
    	return result;
    }
}
