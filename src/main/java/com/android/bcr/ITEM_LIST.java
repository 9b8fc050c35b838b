/*
 * Holds a fixed array of infos.MAX_GRP_MBR (21) bytes plus a byte count.
 */
package com.android.bcr;

class ITEM_LIST {
	public byte[] itemList;
	public byte itemCount;
	ITEM_LIST() {
		itemList = new byte[infos.MAX_GRP_MBR];
	}
}
