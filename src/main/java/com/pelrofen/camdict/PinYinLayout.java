/*
 * Vertical layout that shows each Chinese character with its pinyin above it, packing the
 * character columns into horizontal rows. setText adds a new row, then for each pinyin string
 * builds a two-line column of black text on white and adds it to the current row, opening a fresh
 * row when a width limit counted in columns is reached. A second call to setText adds rows after
 * the existing ones rather than replacing them. NewDictItem is a separate holder of a dictionary
 * id and a string map, with both fields marked @Expose for Gson.
 */
package com.pelrofen.camdict;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.Expose;
import com.pelrofen.util.AppUtil;

import java.util.HashMap;

class PinYinLayout extends LinearLayout{

	private static final int ROW_HEIGHT = 24; 
	/**
	 * Nominal width of one column, used only by the row-break test; no view is sized to it.
	 */
	private static final int WORD_WIDTH = 25;
	private int lastRightPos = 0;
	private int lineNum = 0;
	static class NewDictItem {
	    @Expose
	    private String dictId;
	    @Expose
	    private HashMap<String, String> localList;
	    
	    public NewDictItem(String dictId, HashMap<String, String> localList) {
	        this.dictId = dictId;
	        this.localList = localList;
	    }
	}
	private LinearLayout oneRowLayout,oneWordLayout;
	private TextView pinyinTextView,hanziTextView;
	
	public PinYinLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * hanziString needs at least as many characters as pinyinStringArr has entries, since
	 * character i is paired with pinyin i; extra characters are not shown.
	 */
	public void setText(Context context,String hanziString,String[] pinyinStringArr){
		oneRowLayout = new LinearLayout(context);
		oneRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(oneRowLayout);

		for(int i = 0;i < pinyinStringArr.length;i ++){
			

			// Starts a new row once the current row's words plus one word would exceed 432. The
			// row is counted in words, as it is not laid out before this returns.
			if(oneRowLayout.getChildCount() * WORD_WIDTH + WORD_WIDTH > 432)
			{
				AppUtil.LOGD("this.width", Integer.toString(this.getWidth()));
				AppUtil.LOGD("oneRowLayout.getWidth", Integer.toString(oneRowLayout.getWidth()));
				// With a width of 25 a row holds 17 columns: at 16 columns 16*25+25 = 425 fits, at
				// 17 columns 17*25+25 = 450 > 432, so the 18th column opens a new row.
				oneRowLayout = new LinearLayout(context);
				oneRowLayout.setOrientation(LinearLayout.HORIZONTAL);
				this.addView(oneRowLayout);
			}
			
			pinyinTextView = new TextView(context);
			hanziTextView = new TextView(context);
			pinyinTextView.setBackgroundColor(Color.WHITE);
			pinyinTextView.setTextColor(Color.BLACK);
			hanziTextView.setBackgroundColor(Color.WHITE);
			hanziTextView.setTextColor(Color.BLACK);
			
			
			pinyinTextView.setText(pinyinStringArr[i]);
			// subSequence(i, i+1) takes one UTF-16 unit, so each character is expected to fit in a
			// single char.
			hanziTextView.setText(hanziString.subSequence(i, i+1));
			
			oneWordLayout = new LinearLayout(context);
			oneWordLayout.setOrientation(LinearLayout.VERTICAL);
			
			oneWordLayout.addView(pinyinTextView);
			oneWordLayout.addView(hanziTextView);
			

			
			 AppUtil.LOGD("pinyinTextView", Integer.toString(pinyinTextView.getWidth()));
			 AppUtil.LOGD("hanziTextView", Integer.toString(hanziTextView.getWidth()));
			LayoutParams lp = new LinearLayout.LayoutParams(
		             LayoutParams.WRAP_CONTENT,
		             LayoutParams.WRAP_CONTENT);
			
			// Added with the row's default layout params, so each column wraps its two text views.
			oneRowLayout.addView(oneWordLayout);
			AppUtil.LOGD("After:oneRowLayout.getWidth", Integer.toString(oneRowLayout.getWidth()));
			AppUtil.LOGD("After:onewordLayout.getWidth", Integer.toString(oneWordLayout.getWidth()));

		}
	}
}
