/*
 * jni_strokeime: the stroke dictionary behind com.motorola.inputmethod.stroke.StrokeDictionary.
 *
 * The data (res/raw/stroke.txt, read through the hidden AssetManager.openNonAsset) is UTF-8 text
 * whose first comment lines describe its R (radical), C (character) and W (word) lines.
 *
 * Input codes: '1'..'5' are the strokes, '6' matches any one stroke and '\'' ends a character.
 * A typed character matches a dictionary character when its strokes begin the character's.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DICTS 8
#define MAX_TYPED 16
#define MAX_WORD 8
#define MAX_STROKES 40
#define WILDCARD '6'

typedef struct {
    unsigned short ch;
    unsigned char radical;
    char script;
    int freq;
    char strokes[MAX_STROKES];
} Hanzi;

typedef struct {
    int len;
    int freq;
    int hanzi[MAX_WORD];
} Word;

/** One sorted result: the index of a character, word or radical and its sort keys. */
typedef struct {
    int group;
    int score;
    int index;
} Result;

typedef struct {
    Hanzi *hanzi;
    int hanziCount;
    Word *words;
    int wordCount;
    unsigned short radicalChar[256];
    char radicalStrokes[256][17];
    int maxBuShou;
    int fullWordMultiplier;
    int preferTraditional;
    Result *chars;
    int charCount;
    Result *combs;
    int combCount;
    Result bushous[256];
    int bushouCount;
} Dict;

static Dict *sDicts[MAX_DICTS + 1];

/** Returns the dictionary of a handle, or NULL for 0 and unknown handles. */
static Dict *getDict(jint handle) {
    return (handle > 0 && handle <= MAX_DICTS) ? sDicts[handle] : NULL;
}

/** Decodes one UTF-8 character of the BMP, advancing *s; returns 0 at the end or on bad input. */
static unsigned short nextChar(const char **s) {
    const unsigned char *p = (const unsigned char *) *s;
    unsigned short c;
    if (p[0] < 0x80) {
        c = p[0];
        *s += p[0] ? 1 : 0;
    } else if ((p[0] & 0xE0) == 0xC0 && p[1]) {
        c = ((p[0] & 0x1F) << 6) | (p[1] & 0x3F);
        *s += 2;
    } else if ((p[0] & 0xF0) == 0xE0 && p[1] && p[2]) {
        c = ((p[0] & 0x0F) << 12) | ((p[1] & 0x3F) << 6) | (p[2] & 0x3F);
        *s += 3;
    } else {
        c = 0;
    }
    return c;
}

static int findHanzi(const Dict *d, unsigned short ch) {
    for (int i = 0; i < d->hanziCount; i++) {
        if (d->hanzi[i].ch == ch) return i;
    }
    return -1;
}

/** Parses the dictionary text (NUL-terminated); returns 0 when it holds no character. */
static int parse(Dict *d, char *text) {
    int lines = 1;
    for (char *p = text; *p; p++) lines += (*p == '\n');
    d->hanzi = calloc(lines, sizeof(Hanzi));
    d->words = calloc(lines, sizeof(Word));
    d->chars = calloc(lines, sizeof(Result));
    d->combs = calloc(lines, sizeof(Result));
    if (!d->hanzi || !d->words || !d->chars || !d->combs) return 0;

    char *save;
    for (char *line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char a[64], b[MAX_STROKES];
        int n, freq;
        char script;
        const char *s = a;
        if (sscanf(line, "R %d %63s %16s", &n, a, b) == 3 && n > 0 && n < 256) {
            d->radicalChar[n] = nextChar(&s);
            strcpy(d->radicalStrokes[n], b);
        } else if (sscanf(line, "C %63s %39s %d %c %d", a, b, &freq, &script, &n) == 5) {
            Hanzi *h = &d->hanzi[d->hanziCount++];
            h->ch = nextChar(&s);
            h->freq = freq;
            h->script = script;
            h->radical = (unsigned char) n;
            strcpy(h->strokes, b);
        } else if (sscanf(line, "W %63s %d", a, &freq) == 2) {
            Word *w = &d->words[d->wordCount];
            unsigned short ch;
            int ok = 1;
            w->freq = freq;
            w->len = 0;
            while (ok && (ch = nextChar(&s)) != 0) {
                int k = findHanzi(d, ch);
                ok = k >= 0 && w->len < MAX_WORD;
                if (ok) w->hanzi[w->len++] = k;
            }
            if (ok && *s == 0 && w->len >= 2) d->wordCount++;
        }
    }
    return d->hanziCount > 0;
}

/** Reads the whole resource over JNI; returns a NUL-terminated malloc'ed text or NULL. */
static char *readResource(JNIEnv *env, jobject am, jstring path) {
    jclass amClass = (*env)->GetObjectClass(env, am);
    jmethodID open = (*env)->GetMethodID(env, amClass, "openNonAsset",
            "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = open ? (*env)->CallObjectMethod(env, am, open, path) : NULL;
    if ((*env)->ExceptionCheck(env) || !in) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass inClass = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, inClass, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, inClass, "close", "()V");
    jbyteArray buffer = (*env)->NewByteArray(env, 8192);
    char *text = NULL;
    int size = 0, n;
    while ((n = (*env)->CallIntMethod(env, in, read, buffer)) > 0) {
        char *grown = realloc(text, size + n + 1);
        if (!grown) break;
        text = grown;
        (*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *) text + size);
        size += n;
    }
    if ((*env)->ExceptionCheck(env) || n > 0) {
        (*env)->ExceptionClear(env);
        free(text);
        text = NULL;
    }
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    if (text) text[size] = 0;
    return text;
}

static void freeDict(Dict *d) {
    free(d->hanzi);
    free(d->words);
    free(d->chars);
    free(d->combs);
    free(d);
}

JNIEXPORT jint JNICALL Java_com_motorola_inputmethod_stroke_StrokeDictionary_openNative(
        JNIEnv *env, jobject self, jobject am, jstring path, jint maxBuShou, jint multiplier) {
    int handle = 1;
    while (handle <= MAX_DICTS && sDicts[handle]) handle++;
    if (!am || !path || handle > MAX_DICTS) return 0;
    char *text = readResource(env, am, path);
    Dict *d = calloc(1, sizeof(Dict));
    if (!text || !d || !parse(d, text)) {
        free(text);
        if (d) freeDict(d);
        return 0;
    }
    free(text);
    d->maxBuShou = maxBuShou < 256 ? maxBuShou : 256;
    d->fullWordMultiplier = multiplier;
    sDicts[handle] = d;
    return handle;
}

/** Whether the typed strokes begin the character's and its radical is the selected one. */
static int matches(const Hanzi *h, const char *typed, int len, int radical) {
    if (radical && h->radical != radical) return 0;
    for (int i = 0; i < len; i++) {
        if (!h->strokes[i] || (typed[i] != WILDCARD && typed[i] != h->strokes[i])) return 0;
    }
    return 1;
}

/** Orders by group, then score from high to low, then data order. */
static int compareResults(const void *a, const void *b) {
    const Result *x = a, *y = b;
    if (x->group != y->group) return x->group - y->group;
    if (x->score != y->score) return y->score > x->score ? 1 : -1;
    return x->index - y->index;
}

static void clearResults(Dict *d) {
    d->charCount = d->combCount = d->bushouCount = 0;
}

/**
 * Finds the characters matching the first typed character, the words matching the typed ones and
 * the radicals of the last; returns the character count. Every search starts afresh, so offset
 * (where the codes changed since the last search) and maxWordLength are not needed.
 */
JNIEXPORT jint JNICALL Java_com_motorola_inputmethod_stroke_StrokeDictionary_getSuggestionsNative(
        JNIEnv *env, jobject self, jint handle, jbyteArray codesArray, jint codesSize,
        jint offset, jint maxWordLength, jint maxHanZi, jint selectedCount,
        jbyteArray selectedArray) {
    Dict *d = getDict(handle);
    if (!d) return 0;
    clearResults(d);

    /* Split the codes into the typed characters, the non-empty runs between separators. */
    char codes[256];
    unsigned char selected[MAX_TYPED] = {0};
    int len = codesSize < (int) sizeof(codes) ? codesSize : (int) sizeof(codes);
    int start[MAX_TYPED], size[MAX_TYPED], typed = 0;
    (*env)->GetByteArrayRegion(env, codesArray, 0, len, (jbyte *) codes);
    (*env)->GetByteArrayRegion(env, selectedArray, 0,
            selectedCount < MAX_TYPED ? selectedCount : MAX_TYPED, (jbyte *) selected);
    for (int i = 0; i < len; i++) {
        if (codes[i] == '\'') continue;
        if (i == 0 || codes[i - 1] == '\'') {
            if (typed == MAX_TYPED) break;
            start[typed] = i;
            size[typed++] = 0;
        }
        size[typed - 1]++;
    }
    if (typed == 0) return 0;

    for (int i = 0; i < d->hanziCount; i++) {
        const Hanzi *h = &d->hanzi[i];
        if (matches(h, codes + start[0], size[0], selected[0])) {
            int preferred = h->script == 'b' || h->script == (d->preferTraditional ? 't' : 's');
            d->chars[d->charCount++] = (Result) { !preferred, h->freq, i };
        }
    }
    qsort(d->chars, d->charCount, sizeof(Result), compareResults);
    if (d->charCount > maxHanZi) d->charCount = maxHanZi;

    for (int i = 0; i < d->wordCount; i++) {
        const Word *w = &d->words[i];
        int k = 0;
        while (k < w->len && k < typed
                && matches(&d->hanzi[w->hanzi[k]], codes + start[k], size[k], selected[k])) {
            k++;
        }
        if (k == w->len) {
            int score = w->freq * (w->len == typed ? d->fullWordMultiplier : 1);
            d->combs[d->combCount++] = (Result) { 0, score, i };
        }
    }
    qsort(d->combs, d->combCount, sizeof(Result), compareResults);

    /* Radicals are offered only while the last typed character has none selected. */
    int last = typed - 1;
    if (!selected[last]) {
        int weight[256] = {0};
        for (int i = 0; i < d->hanziCount; i++) {
            const Hanzi *h = &d->hanzi[i];
            if (h->radical && matches(h, codes + start[last], size[last], 0)) {
                weight[h->radical] += h->freq;
            }
        }
        for (int r = 1; r < 256; r++) {
            if (weight[r]) d->bushous[d->bushouCount++] = (Result) { 0, weight[r], r };
        }
        qsort(d->bushous, d->bushouCount, sizeof(Result), compareResults);
        if (d->bushouCount > d->maxBuShou) d->bushouCount = d->maxBuShou;
    }
    return d->charCount;
}

JNIEXPORT jint JNICALL Java_com_motorola_inputmethod_stroke_StrokeDictionary_getCombinationCountNative(
        JNIEnv *env, jobject self, jint handle) {
    Dict *d = getDict(handle);
    return d ? d->combCount : 0;
}

/** Clamps a request for count entries from offset to the results and the output array. */
static int clampCount(JNIEnv *env, jbyteArray out, int entrySize, int available, int offset,
        int count) {
    int room = (*env)->GetArrayLength(env, out) / entrySize;
    if (offset < 0 || offset >= available) return 0;
    if (count > available - offset) count = available - offset;
    return count < room ? count : room;
}

JNIEXPORT jint JNICALL Java_com_motorola_inputmethod_stroke_StrokeDictionary_getSuggestedBuShousNative(
        JNIEnv *env, jobject self, jint handle, jbyteArray out) {
    Dict *d = getDict(handle);
    if (!d) return 0;
    int count = clampCount(env, out, 3, d->bushouCount, 0, d->bushouCount);
    for (int i = 0; i < count; i++) {
        int r = d->bushous[i].index;
        jbyte entry[3] = { (jbyte) r, (jbyte) (d->radicalChar[r] >> 8),
                (jbyte) d->radicalChar[r] };
        (*env)->SetByteArrayRegion(env, out, i * 3, 3, entry);
    }
    return count;
}

JNIEXPORT jint JNICALL Java_com_motorola_inputmethod_stroke_StrokeDictionary_getCombinationsNative(
        JNIEnv *env, jobject self, jint handle, jint offset, jint maxWords, jbyteArray out) {
    Dict *d = getDict(handle);
    if (!d) return 0;
    int count = clampCount(env, out, 18, d->combCount, offset, maxWords);
    for (int i = 0; i < count; i++) {
        const Word *w = &d->words[d->combs[offset + i].index];
        jbyte entry[18] = { (jbyte) (w->len << 4) };
        for (int k = 0; k < w->len; k++) {
            entry[2 + 2 * k] = (jbyte) (d->hanzi[w->hanzi[k]].ch >> 8);
            entry[3 + 2 * k] = (jbyte) d->hanzi[w->hanzi[k]].ch;
        }
        (*env)->SetByteArrayRegion(env, out, i * 18, 18, entry);
    }
    return count;
}

JNIEXPORT jint JNICALL Java_com_motorola_inputmethod_stroke_StrokeDictionary_getCandidatesListNative(
        JNIEnv *env, jobject self, jint handle, jint offset, jint maxHanZi, jbyteArray out) {
    Dict *d = getDict(handle);
    if (!d) return 0;
    int count = clampCount(env, out, 5, d->charCount, offset, maxHanZi);
    for (int i = 0; i < count; i++) {
        unsigned short ch = d->hanzi[d->chars[offset + i].index].ch;
        jbyte entry[5] = { 0, 0, (jbyte) (ch >> 8), (jbyte) ch, 0 };
        (*env)->SetByteArrayRegion(env, out, i * 5, 5, entry);
    }
    return count;
}

JNIEXPORT jint JNICALL Java_com_motorola_inputmethod_stroke_StrokeDictionary_getBuShouStrokesNative(
        JNIEnv *env, jobject self, jint handle, jint index, jbyteArray out) {
    Dict *d = getDict(handle);
    if (!d || index <= 0 || index > 255) return 0;
    int count = strlen(d->radicalStrokes[index]);
    int room = (*env)->GetArrayLength(env, out);
    if (count > room) count = room;
    (*env)->SetByteArrayRegion(env, out, 0, count, (const jbyte *) d->radicalStrokes[index]);
    return count;
}

JNIEXPORT void JNICALL Java_com_motorola_inputmethod_stroke_StrokeDictionary_resetSearchNative(
        JNIEnv *env, jobject self, jint handle) {
    Dict *d = getDict(handle);
    if (d) clearResults(d);
}

JNIEXPORT void JNICALL Java_com_motorola_inputmethod_stroke_StrokeDictionary_closeNative(
        JNIEnv *env, jobject self, jint handle) {
    Dict *d = getDict(handle);
    if (d) {
        freeDict(d);
        sDicts[handle] = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_motorola_inputmethod_stroke_StrokeDictionary_updateHanZiPreference(
        JNIEnv *env, jobject self, jint handle, jint preference) {
    Dict *d = getDict(handle);
    if (d) d->preferTraditional = preference == 1;
}
