package com.android.bcr;

/**
 * Plain data holder; fields stay 0 or null until assigned.
 */
public class OCRDICT_RECOG_INFO {
	public int retVal;
	
	//左上角x坐标，相对于原图
	public int left;
	
	//左上角y坐标，相对于原图
	public int top;
	
	//宽度，相对于原图
	public int width;
	
	//高度，相对于原图
	public int height;
	
	//识别的文本内容
	public String text;
	
	//词典查词的可信度
	public int confidence;
}
