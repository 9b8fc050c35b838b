/*
 * Stand-in for the app's native pinyin library libISPinYin.so (com.android.bcr.pinyinInterface).
 * getPinYin puts one pinyin per character of the text into result[], with tone marks (zhōng,
 * wén), and "" for a character that has none, handing each character on to pinyin4j
 * (PinyinHelper.toHanyuPinyinStringArray, first reading) through JNI. The vendor's pinyin and
 * word-segmentation data given by descriptor are not needed by pinyin4j. Returns the number of
 * characters that got a pinyin.
 */
#include <jni.h>
#include <stdio.h>

static jobject enum_value(JNIEnv *env, const char *cls, const char *name)
{
	jclass c = (*env)->FindClass(env, cls);
	char sig[128];
	snprintf(sig, sizeof(sig), "L%s;", cls);
	return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, sig));
}

JNIEXPORT jint JNICALL Java_com_android_bcr_pinyinInterface_getPinYin(JNIEnv *env, jclass cls, jstring text,
		jint len, jint option, jobjectArray result, jobject pinyin_fd, jlong pinyin_offset, jlong pinyin_length,
		jobject seg_fd, jlong seg_offset, jlong seg_length)
{
	jclass helper = (*env)->FindClass(env, "net/sourceforge/pinyin4j/PinyinHelper");
	jclass fmtCls = (*env)->FindClass(env, "net/sourceforge/pinyin4j/format/HanyuPinyinOutputFormat");
	if (!helper || !fmtCls)
		return -1;
	jmethodID toPinyin = (*env)->GetStaticMethodID(env, helper, "toHanyuPinyinStringArray",
			"(CLnet/sourceforge/pinyin4j/format/HanyuPinyinOutputFormat;)[Ljava/lang/String;");
	jobject fmt = (*env)->NewObject(env, fmtCls, (*env)->GetMethodID(env, fmtCls, "<init>", "()V"));
	(*env)->CallVoidMethod(env, fmt, (*env)->GetMethodID(env, fmtCls, "setToneType",
			"(Lnet/sourceforge/pinyin4j/format/HanyuPinyinToneType;)V"),
			enum_value(env, "net/sourceforge/pinyin4j/format/HanyuPinyinToneType", "WITH_TONE_MARK"));
	(*env)->CallVoidMethod(env, fmt, (*env)->GetMethodID(env, fmtCls, "setVCharType",
			"(Lnet/sourceforge/pinyin4j/format/HanyuPinyinVCharType;)V"),
			enum_value(env, "net/sourceforge/pinyin4j/format/HanyuPinyinVCharType", "WITH_U_UNICODE"));

	jsize n = (*env)->GetStringLength(env, text);
	if (n > len)
		n = len;
	if (n > (*env)->GetArrayLength(env, result))
		n = (*env)->GetArrayLength(env, result);
	const jchar *chars = (*env)->GetStringChars(env, text, NULL);
	jstring empty = (*env)->NewStringUTF(env, "");
	int count = 0;
	for (jsize i = 0; i < n; i++) {
		jobjectArray all = (*env)->CallStaticObjectMethod(env, helper, toPinyin, chars[i], fmt);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			all = NULL;
		}
		jobject one = all && (*env)->GetArrayLength(env, all) > 0
				? (*env)->GetObjectArrayElement(env, all, 0) : NULL;
		(*env)->SetObjectArrayElement(env, result, i, one ? one : empty);
		if (one) {
			count++;
			(*env)->DeleteLocalRef(env, one);
		}
		if (all)
			(*env)->DeleteLocalRef(env, all);
	}
	(*env)->ReleaseStringChars(env, text, chars);
	return count;
}
