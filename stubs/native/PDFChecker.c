/*
 * Stand-in for the missing native library libPDFChecker.so (JNI), built by the pom with gcc.
 * PdfDocumentFileAnalyze.checkEncrypt(path) reads the file and returns
 *   0   a PDF that can be opened ("%PDF-" header, no /Encrypt entry)
 *   129 a file that is not a PDF
 *   130 a file that cannot be analysed (cannot be read)
 *   131 a PDF that needs a password (its trailer or a dictionary has an /Encrypt entry)
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define OK 0
#define NG_PDF 129
#define NG_ANALYZE 130
#define NG_PASSWORD 131

static int contains(const char *data, long len, const char *word)
{
    size_t w = strlen(word);
    for (long i = 0; i + (long)w <= len; ++i) {
        if (memcmp(data + i, word, w) == 0) {
            return 1;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zennolor_avc_pj_app_PdfDocumentFileAnalyze_checkEncrypt(
        JNIEnv *env, jobject self, jstring filepath)
{
    if (filepath == NULL) {
        return NG_ANALYZE;
    }
    const char *path = (*env)->GetStringUTFChars(env, filepath, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filepath, path);
    if (f == NULL) {
        return NG_ANALYZE;
    }
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *data = len > 0 ? malloc(len) : NULL;
    int result;
    if (len < 0 || (len > 0 && (data == NULL || fread(data, 1, len, f) != (size_t)len))) {
        result = NG_ANALYZE;
    } else if (len < 5 || memcmp(data, "%PDF-", 5) != 0) {
        result = NG_PDF;
    } else if (contains(data, len, "/Encrypt")) {
        result = NG_PASSWORD;
    } else {
        result = OK;
    }
    free(data);
    fclose(f);
    return result;
}
