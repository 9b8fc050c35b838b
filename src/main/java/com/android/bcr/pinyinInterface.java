/*
 * Loads the native library when the class initializes, so the native getPinYin, which takes file
 * descriptors with offsets and lengths, can be called.
 */
package com.android.bcr;

import com.pelrofen.util.AppUtil;

import java.io.FileDescriptor;

public class pinyinInterface {
    static {
        System.load(AppUtil.LIB_IS_PINYIN);
        AppUtil.LOGD("", "AfterLoad");
    }
    public native static int getPinYin(String text, int len,int option, String[] result, FileDescriptor pinyinFd,
	            long pinyinOffset, long pinyinLength,FileDescriptor segFd,long segOffset, long segLength);
}
