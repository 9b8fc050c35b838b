/*
 * Holds one recognition result as parallel per-line arrays, each sized by infos.MAX_PARSE_LINE
 * (28).
 */
package com.android.bcr;

class BCR_RESULT {
	public int nLineNum;
	public int[] pLineType;
	public RectBox[] pLinePos;
	public ITEM_LIST[] pLineItem;
	public String[] pLineText;
	public byte[][] pBinMap;
	public int[] pCardBound;
	public int nCardRotation = 0;

	/**
	 * Line positions and item lists are created up front, while line text and bitmap rows start
	 * null; pCardBound gets 8 ints.
	 */
	public BCR_RESULT() {
		pLineType = new int[infos.MAX_PARSE_LINE];
		pLinePos = new RectBox[infos.MAX_PARSE_LINE];
		pLineItem = new ITEM_LIST[infos.MAX_PARSE_LINE];
		pLineText = new String[infos.MAX_PARSE_LINE];

		pBinMap = new byte[infos.MAX_PARSE_LINE][];
		pCardBound = new int[8];
		for (int i = 0; i < infos.MAX_PARSE_LINE; i++) {
			pLinePos[i] = new RectBox();
			pLineItem[i] = new ITEM_LIST();
		}
	}
}
