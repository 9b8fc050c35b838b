/*
 * Stand-in for the app's native OCR library libscr-bcr_camdict.so (com.android.bcr.BCREngine).
 * Only the native methods that the app calls are here. Recognition is handed to tesseract
 * through its C API: leptonica reads the JPEG files, and for camera frames (NV21) the Y plane is
 * the grey image. Words come from tesseract's word boxes, lines from its text lines; coordinates
 * are pixels of the image after turning it clockwise by the given rotation. The sharpness of a
 * frame is the mean squared Laplacian of its Y plane. VerifySN always answers false: the licence
 * check stays in force.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>
#include <tesseract/capi.h>
#include <leptonica/allheaders.h>

#define OCR_RESULT_OK 1
#define OCR_ERR_GENERAL_ERROR -1
#define OCR_ERR_NOT_RECOGNIZABLE -6
#define OCR_ERR_USER_CANCELED -10

typedef struct { int l, t, r, b, line, conf; char *txt; } Word;
typedef struct { int l, t, r, b; } Line;
typedef struct {
	char path[4096], lang[256];
	int rot;
	time_t mtime;
	off_t size;
	Word *w;
	int nw;
	Line *ln;
	int nl;
} Page;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static TessBaseAPI *api;
static char cur_lang[256];
static Page file_page;          /* the last file recognized (prepareLinePos and later calls) */
static char *page_text;         /* text of the last RecognizePageLines, for GetPageTextLines(0) */
static unsigned char *frame;    /* sharpest frame given to saveFrame since the last recognition */
static int frame_w, frame_h;
static double frame_sharp;

/* BCREngine.LANGUAGE_* bits and the tesseract language each stands for; English is always in. */
static const struct { int bit; const char *code; } langs[] = {
	{1, "chi_sim"}, {2, "chi_tra"}, {4, "jpn"}, {8, "kor"}, {16, "fra"}, {32, "spa"},
	{64, "por"}, {128, "deu"}, {256, "ita"}, {512, "nld"}, {1024, "rus"}, {2048, "ell"},
	{4096, "tur"}, {8192, "swe"}, {16384, "fin"}, {32768, "dan"}, {65536, "nor"}, {131072, "hun"}};

/* Starts tesseract (again) when the languages of the mask differ from those it runs with. */
static int use_languages(int mask)
{
	const char *dir = getenv("TESSDATA_PREFIX") ? getenv("TESSDATA_PREFIX") : "/usr/share/tesseract-ocr/5/tessdata";
	char lang[256] = "eng", file[4096];
	for (size_t i = 0; i < sizeof(langs) / sizeof(langs[0]); i++) {
		snprintf(file, sizeof(file), "%s/%s.traineddata", dir, langs[i].code);
		if ((mask & langs[i].bit) && access(file, R_OK) == 0 && strlen(lang) + 9 < sizeof(lang)) {
			strcat(lang, "+");
			strcat(lang, langs[i].code);
		}
	}
	if (api && strcmp(lang, cur_lang) == 0)
		return 0;
	if (!api)
		api = TessBaseAPICreate();
	else
		TessBaseAPIEnd(api);
	cur_lang[0] = 0;
	if (TessBaseAPIInit3(api, NULL, lang) != 0)
		return -1;
	TessBaseAPISetVariable(api, "debug_file", "/dev/null");
	TessBaseAPISetVariable(api, "user_defined_dpi", "300");
	strcpy(cur_lang, lang);
	return 0;
}

static int mask_of(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	return (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "mLanguages", "I"));
}

static void page_free(Page *pg)
{
	for (int i = 0; i < pg->nw; i++)
		free(pg->w[i].txt);
	free(pg->w);
	free(pg->ln);
	pg->w = NULL;
	pg->ln = NULL;
	pg->nw = pg->nl = 0;
	pg->path[0] = 0;
}

/* Recognizes pix and keeps its words (in reading order, each with its line) and text lines. */
static int ocr(PIX *pix, Page *pg)
{
	TessBaseAPISetImage2(api, pix);
	if (TessBaseAPIRecognize(api, NULL) != 0)
		return -1;
	TessResultIterator *it = TessBaseAPIGetIterator(api);
	if (!it)
		return 0;
	TessPageIterator *pit = TessResultIteratorGetPageIterator(it);
	int cap = 0, lcap = 0;
	do {
		Word wd;
		if (TessPageIteratorIsAtBeginningOf(pit, RIL_TEXTLINE)) {
			if (pg->nl == lcap)
				pg->ln = realloc(pg->ln, (lcap = lcap * 2 + 16) * sizeof(Line));
			Line *ln = &pg->ln[pg->nl++];
			TessPageIteratorBoundingBox(pit, RIL_TEXTLINE, &ln->l, &ln->t, &ln->r, &ln->b);
		}
		char *s = TessResultIteratorGetUTF8Text(it, RIL_WORD);
		if (!s)
			continue;
		if (s[strspn(s, " \t\r\n")] == 0 || pg->nl == 0) {
			TessDeleteText(s);
			continue;
		}
		TessPageIteratorBoundingBox(pit, RIL_WORD, &wd.l, &wd.t, &wd.r, &wd.b);
		wd.line = pg->nl - 1;
		wd.conf = (int)TessResultIteratorConfidence(it, RIL_WORD);
		wd.txt = strdup(s);
		TessDeleteText(s);
		if (pg->nw == cap)
			pg->w = realloc(pg->w, (cap = cap * 2 + 64) * sizeof(Word));
		pg->w[pg->nw++] = wd;
	} while (TessResultIteratorNext(it, RIL_WORD));
	TessResultIteratorDelete(it);
	return 0;
}

/* The file's words, turned clockwise by rot; recognized once per file, rotation and languages. */
static Page *file_words(const char *path, int rot)
{
	struct stat st;
	if (stat(path, &st) != 0)
		return NULL;
	rot = ((rot % 360) + 360) % 360;
	Page *pg = &file_page;
	if (pg->path[0] && strcmp(pg->path, path) == 0 && pg->rot == rot && pg->mtime == st.st_mtime
			&& pg->size == st.st_size && strcmp(pg->lang, cur_lang) == 0)
		return pg;
	page_free(pg);
	PIX *src = pixRead(path);
	if (!src)
		return NULL;
	PIX *grey = pixConvertTo8(src, 0);
	PIX *pix = grey ? pixRotateOrth(grey, rot / 90) : NULL;
	pixDestroy(&src);
	pixDestroy(&grey);
	if (!pix)
		return NULL;
	int ret = ocr(pix, pg);
	pixDestroy(&pix);
	if (ret != 0) {
		page_free(pg);
		return NULL;
	}
	snprintf(pg->path, sizeof(pg->path), "%s", path);
	strcpy(pg->lang, cur_lang);
	pg->rot = rot;
	pg->mtime = st.st_mtime;
	pg->size = st.st_size;
	return pg;
}

/* A grey image of the Y plane of a w x h NV21 frame. */
static PIX *y_plane(const unsigned char *y, int w, int h)
{
	PIX *pix = pixCreate(w, h, 8);
	l_uint32 *data = pixGetData(pix);
	int wpl = pixGetWpl(pix);
	for (int i = 0; i < h; i++)
		for (int j = 0; j < w; j++)
			SET_DATA_BYTE(data + i * wpl, j, y[i * w + j]);
	return pix;
}

static double sharpness(const unsigned char *y, int w, int h)
{
	double sum = 0;
	for (int i = 1; i < h - 1; i++)
		for (int j = 1; j < w - 1; j++) {
			const unsigned char *p = y + i * w + j;
			int lap = 4 * p[0] - p[-1] - p[1] - p[-w] - p[w];
			sum += (double)lap * lap;
		}
	return w > 2 && h > 2 ? sum / ((double)(w - 2) * (h - 2)) : 0;
}

static int dist(int l, int t, int r, int b, int x, int y)
{
	return (x < l ? l - x : x > r ? x - r : 0) + (y < t ? t - y : y > b ? y - b : 0);
}

/*
 * Marks in sel the words a request names: for a single point the word that holds it, or else the
 * nearest word no farther than its own height; for two points the words that meet the rectangle
 * between them. Returns how many were marked.
 */
static int pick_words(Page *pg, int x1, int y1, int x2, int y2, char *sel)
{
	int n = 0, best = -1, bestd = 0;
	for (int i = 0; i < pg->nw; i++) {
		Word *w = &pg->w[i];
		if (x1 == x2 && y1 == y2) {
			int d = dist(w->l, w->t, w->r, w->b, x1, y1);
			if (d <= w->b - w->t && (best < 0 || d < bestd)) {
				best = i;
				bestd = d;
			}
		} else if (w->r >= (x1 < x2 ? x1 : x2) && w->l <= (x1 < x2 ? x2 : x1)
				&& w->b >= (y1 < y2 ? y1 : y2) && w->t <= (y1 < y2 ? y2 : y1)) {
			sel[i] = 1;
			n++;
		}
	}
	if (best >= 0) {
		sel[best] = 1;
		n = 1;
	}
	return n;
}

/*
 * Marks the words of a text selection from point 1 to point 2, as a reader selects text: from
 * the line nearest point 1 to the line nearest point 2 in reading order, the first line from
 * point 1 on and the last line up to point 2. Gives the first and last line in *first, *last.
 */
static int pick_lines(Page *pg, int x1, int y1, int x2, int y2, char *sel, int *first, int *last)
{
	int a = -1, b = -1, da = 0, db = 0, n = 0;
	for (int i = 0; i < pg->nl; i++) {
		Line *l = &pg->ln[i];
		int d1 = dist(l->l, l->t, l->r, l->b, x1, y1), d2 = dist(l->l, l->t, l->r, l->b, x2, y2);
		if (a < 0 || d1 < da) {
			a = i;
			da = d1;
		}
		if (b < 0 || d2 < db) {
			b = i;
			db = d2;
		}
	}
	if (a < 0)
		return 0;
	if (a > b || (a == b && x1 > x2)) {
		int t = a; a = b; b = t;
		t = x1; x1 = x2; x2 = t;
	}
	for (int i = 0; i < pg->nw; i++) {
		Word *w = &pg->w[i];
		if (w->line >= a && w->line <= b && (w->line != a || w->r > x1) && (w->line != b || w->l < x2)) {
			sel[i] = 1;
			n++;
		}
	}
	*first = a;
	*last = b;
	return n;
}

/* Appends the marked words of line (or of any line when line < 0), spaced unless both sides are CJK. */
static void append_words(Page *pg, const char *sel, int line, char **buf, size_t *len)
{
	for (int i = 0; i < pg->nw; i++) {
		if (!sel[i] || (line >= 0 && pg->w[i].line != line))
			continue;
		const char *s = pg->w[i].txt;
		size_t sl = strlen(s);
		*buf = realloc(*buf, *len + sl + 2);
		if (*len > 0 && !((unsigned char)(*buf)[*len - 1] >= 0x80 && (unsigned char)s[0] >= 0xe0))
			(*buf)[(*len)++] = ' ';
		memcpy(*buf + *len, s, sl + 1);
		*len += sl;
	}
}

/* Puts the marked words into info (box around them, text, lowest confidence); returns the text. */
static jstring fill_info(JNIEnv *env, jobject info, Page *pg, const char *sel)
{
	int l = 0, t = 0, r = -1, b = -1, conf = 100, first = 1;
	char *buf = NULL;
	size_t len = 0;
	for (int i = 0; i < pg->nw; i++) {
		if (!sel[i])
			continue;
		Word *w = &pg->w[i];
		if (first || w->l < l) l = w->l;
		if (first || w->t < t) t = w->t;
		if (first || w->r > r) r = w->r;
		if (first || w->b > b) b = w->b;
		if (w->conf < conf) conf = w->conf;
		first = 0;
	}
	append_words(pg, sel, -1, &buf, &len);
	jstring text = (*env)->NewStringUTF(env, buf);
	free(buf);
	if (info) {
		jclass cls = (*env)->GetObjectClass(env, info);
		(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "left", "I"), l);
		(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "top", "I"), t);
		(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "width", "I"), r - l);
		(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "height", "I"), b - t);
		(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "confidence", "I"), conf);
		(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "text", "Ljava/lang/String;"), text);
	}
	return text;
}

/* Recognizes a frame and fills info with the words named by the two points; NULL when none. */
static jstring frame_words(JNIEnv *env, const unsigned char *y, int w, int h, int x1, int y1, int x2,
		int y2, jobject info)
{
	Page pg = {0};
	jstring text = NULL;
	PIX *pix = y_plane(y, w, h);
	if (ocr(pix, &pg) == 0) {
		char *sel = calloc(pg.nw + 1, 1);
		if (pick_words(&pg, x1, y1, x2, y2, sel) > 0)
			text = fill_info(env, info, &pg, sel);
		free(sel);
	}
	pixDestroy(&pix);
	page_free(&pg);
	return text;
}

static int init_engine(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	int ret = use_languages(mask_of(env, thiz)) == 0 ? OCR_RESULT_OK : OCR_ERR_GENERAL_ERROR;
	pthread_mutex_unlock(&lock);
	return ret;
}

/* The engine data (path or descriptor) is the vendor's; tesseract brings its own. */
JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_InitBCREngine(JNIEnv *env, jobject thiz, jstring path)
{
	return init_engine(env, thiz);
}

JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_InitBCREngineByFd(JNIEnv *env, jobject thiz, jobject fd,
		jlong offset, jlong length)
{
	return init_engine(env, thiz);
}

JNIEXPORT void JNICALL Java_com_android_bcr_BCREngine_UninitializeBCREngine(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	if (api) {
		TessBaseAPIEnd(api);
		TessBaseAPIDelete(api);
		api = NULL;
	}
	cur_lang[0] = 0;
	page_free(&file_page);
	free(page_text);
	page_text = NULL;
	free(frame);
	frame = NULL;
	pthread_mutex_unlock(&lock);
}

/* Forgets the saved frames. */
JNIEXPORT void JNICALL Java_com_android_bcr_BCREngine_ResetEngineStates(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	free(frame);
	frame = NULL;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_recognizeWordInImage(JNIEnv *env, jobject thiz, jstring image,
		jint x1, jint y1, jint x2, jint y2, jint language, jint rotation, jobject info)
{
	const char *path = (*env)->GetStringUTFChars(env, image, NULL);
	int ret = OCR_ERR_GENERAL_ERROR;
	pthread_mutex_lock(&lock);
	Page *pg = use_languages(language) == 0 ? file_words(path, rotation) : NULL;
	if (pg) {
		char *sel = calloc(pg->nw + 1, 1);
		ret = pick_words(pg, x1, y1, x2, y2, sel) > 0 ? OCR_RESULT_OK : OCR_ERR_NOT_RECOGNIZABLE;
		if (ret == OCR_RESULT_OK)
			fill_info(env, info, pg, sel);
		free(sel);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, image, path);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_recognizeWordInImageData(JNIEnv *env, jobject thiz,
		jbyteArray data, jint w, jint h, jint x1, jint y1, jint x2, jint y2, jint language, jobject info)
{
	if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < w * h)
		return OCR_ERR_GENERAL_ERROR;
	jbyte *y = (*env)->GetByteArrayElements(env, data, NULL);
	int ret = OCR_ERR_GENERAL_ERROR;
	pthread_mutex_lock(&lock);
	if (use_languages(language) == 0)
		ret = frame_words(env, (unsigned char *)y, w, h, x1, y1, x2, y2, info) ? OCR_RESULT_OK
				: OCR_ERR_NOT_RECOGNIZABLE;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, y, JNI_ABORT);
	return ret;
}

/* Keeps the frame when it is sharper than the one kept so far (or of another size). */
JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_saveFrame(JNIEnv *env, jobject thiz, jbyteArray data,
		jint w, jint h)
{
	if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < w * h)
		return OCR_ERR_GENERAL_ERROR;
	jbyte *y = (*env)->GetByteArrayElements(env, data, NULL);
	double s = sharpness((unsigned char *)y, w, h);
	pthread_mutex_lock(&lock);
	if (!frame || frame_w != w || frame_h != h || s > frame_sharp) {
		free(frame);
		frame = malloc((size_t)w * h);
		memcpy(frame, y, (size_t)w * h);
		frame_w = w;
		frame_h = h;
		frame_sharp = s;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, y, JNI_ABORT);
	return OCR_RESULT_OK;
}

/* The word at the centre of the sharpest saved frame; the saved frames are used up. */
JNIEXPORT jstring JNICALL Java_com_android_bcr_BCREngine_recognizeCentralWord(JNIEnv *env, jobject thiz,
		jobject info, jint language)
{
	jstring text = NULL;
	pthread_mutex_lock(&lock);
	if (frame && use_languages(language) == 0)
		text = frame_words(env, frame, frame_w, frame_h, frame_w / 2, frame_h / 2, frame_w / 2,
				frame_h / 2, info);
	free(frame);
	frame = NULL;
	pthread_mutex_unlock(&lock);
	return text;
}

/* Compares the Y planes of two w x h frames: 2 when the second is sharper, else 1. */
JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_compareImageClear(JNIEnv *env, jobject thiz,
		jbyteArray first, jbyteArray second, jint w, jint h)
{
	if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, first) < w * h
			|| (*env)->GetArrayLength(env, second) < w * h)
		return OCR_ERR_GENERAL_ERROR;
	jbyte *a = (*env)->GetByteArrayElements(env, first, NULL);
	jbyte *b = (*env)->GetByteArrayElements(env, second, NULL);
	int ret = sharpness((unsigned char *)b, w, h) > sharpness((unsigned char *)a, w, h) ? 2 : 1;
	(*env)->ReleaseByteArrayElements(env, first, a, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, second, b, JNI_ABORT);
	return ret;
}

/* Recognizes the file turned by rotation ahead of the line queries; returns its number of lines. */
JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_prepareLinePos(JNIEnv *env, jobject thiz, jstring image,
		jint rotation, jintArray info)
{
	const char *path = (*env)->GetStringUTFChars(env, image, NULL);
	pthread_mutex_lock(&lock);
	Page *pg = use_languages(mask_of(env, thiz)) == 0 ? file_words(path, rotation) : NULL;
	int ret = pg ? pg->nl : OCR_ERR_GENERAL_ERROR;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, image, path);
	return ret;
}

/* The selected lines as left, top, width, height shorts each, last line first; NULL when none. */
JNIEXPORT jshortArray JNICALL Java_com_android_bcr_BCREngine_getLinePosFromPrepare(JNIEnv *env, jobject thiz,
		jstring image, jint rotation, jboolean pageOrCard, jint language, jint x1, jint y1, jint x2, jint y2)
{
	const char *path = (*env)->GetStringUTFChars(env, image, NULL);
	jshortArray out = NULL;
	pthread_mutex_lock(&lock);
	Page *pg = use_languages(language) == 0 ? file_words(path, rotation) : NULL;
	char *sel = pg ? calloc(pg->nw + 1, 1) : NULL;
	int a, b;
	if (pg && pick_lines(pg, x1, y1, x2, y2, sel, &a, &b) > 0) {
		jshort *v = malloc((b - a + 1) * 4 * sizeof(jshort));
		int n = 0;
		for (int line = b; line >= a; line--) {
			int l = 0, t = 0, r = 0, bt = 0, found = 0;
			for (int i = 0; i < pg->nw; i++) {
				Word *w = &pg->w[i];
				if (!sel[i] || w->line != line)
					continue;
				if (!found || w->l < l) l = w->l;
				if (!found || w->t < t) t = w->t;
				if (!found || w->r > r) r = w->r;
				if (!found || w->b > bt) bt = w->b;
				found = 1;
			}
			if (found) {
				v[n++] = l;
				v[n++] = t;
				v[n++] = r - l;
				v[n++] = bt - t;
			}
		}
		out = (*env)->NewShortArray(env, n);
		(*env)->SetShortArrayRegion(env, out, 0, n, v);
		free(v);
	}
	free(sel);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, image, path);
	return out;
}

/*
 * Reads the lines selected between the two points (as getLinePosFromPrepare) into one text of
 * <p>line</p> paragraphs, reporting progress 1..10 through showOcrProgress, which may cancel.
 * Returns the number of lines read.
 */
JNIEXPORT jint JNICALL Java_com_android_bcr_BCREngine_RecognizePageLines(JNIEnv *env, jobject thiz, jstring image,
		jint rotation, jint language, jint x1, jint y1, jint x2, jint y2)
{
	const char *path = (*env)->GetStringUTFChars(env, image, NULL);
	jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "showOcrProgress", "(I)Z");
	int ret = OCR_ERR_GENERAL_ERROR, a, b;
	pthread_mutex_lock(&lock);
	free(page_text);
	page_text = NULL;
	Page *pg = use_languages(language) == 0 ? file_words(path, rotation) : NULL;
	char *sel = pg ? calloc(pg->nw + 1, 1) : NULL;
	if (pg) {
		ret = 0;
		if (pick_lines(pg, x1, y1, x2, y2, sel, &a, &b) > 0) {
			size_t len = 0;
			for (int line = a; line <= b && ret >= 0; line++) {
				char *words = NULL;
				size_t wl = 0;
				append_words(pg, sel, line, &words, &wl);
				if (words) {
					page_text = realloc(page_text, len + wl + 9);
					len += sprintf(page_text + len, "%s<p>%s</p>", len ? "\n" : "", words);
					ret++;
				}
				free(words);
				if (!(*env)->CallBooleanMethod(env, thiz, progress, 1 + 9 * (line - a + 1) / (b - a + 1)))
					ret = OCR_ERR_USER_CANCELED;
			}
		}
	}
	free(sel);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, image, path);
	return ret;
}

/* The text of the last RecognizePageLines; it reads one region, so only index 0 has text. */
JNIEXPORT jstring JNICALL Java_com_android_bcr_BCREngine_GetPageTextLines(JNIEnv *env, jobject thiz, jint index)
{
	pthread_mutex_lock(&lock);
	jstring s = index == 0 && page_text ? (*env)->NewStringUTF(env, page_text) : NULL;
	pthread_mutex_unlock(&lock);
	return s;
}

/* The licence check stays in force: no serial number is ever accepted here. */
JNIEXPORT jboolean JNICALL Java_com_android_bcr_BCREngine_VerifySN(JNIEnv *env, jclass cls, jstring machineCode,
		jstring macKey, jstring serialNumber, jint verify)
{
	return JNI_FALSE;
}
