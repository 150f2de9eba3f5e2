/* Stands in for the native library "miniziputils" behind com.welvavex.util.minizip.MiniZipUtils:
 * reads zip entries through minizip (Debian's libminizip). An entry's stored position is the
 * pair minizip gives (position in the zip directory, number of the file). */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <minizip/unzip.h>

#define FN(name) JNICALL Java_com_welvavex_util_minizip_MiniZipUtils_##name

static unzFile openZip(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    unzFile zf = unzOpen64(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return zf;
}

/* Finds the entry by name: 1 is a case-sensitive match, 2 a case-insensitive one. */
static int locate(JNIEnv *env, unzFile zf, jstring name, jboolean caseSensitive) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int r = unzLocateFile(zf, n, caseSensitive ? 1 : 2);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return r;
}

/* The current entry's bytes, or null when it cannot be read. */
static jbyteArray readCurrent(JNIEnv *env, unzFile zf) {
    unz_file_info64 info;
    jbyteArray result = NULL;
    if (unzGetCurrentFileInfo64(zf, &info, NULL, 0, NULL, 0, NULL, 0) != UNZ_OK || unzOpenCurrentFile(zf) != UNZ_OK)
        return NULL;
    char *buf = malloc(info.uncompressed_size ? info.uncompressed_size : 1);
    if (buf != NULL && unzReadCurrentFile(zf, buf, (unsigned)info.uncompressed_size) == (int)info.uncompressed_size) {
        result = (*env)->NewByteArray(env, (jsize)info.uncompressed_size);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize)info.uncompressed_size, (jbyte *)buf);
    }
    free(buf);
    unzCloseCurrentFile(zf);
    return result;
}

JNIEXPORT jbyteArray FN(loadFileFromZipFile)(JNIEnv *env, jclass c, jstring zip, jstring name, jboolean caseSensitive) {
    unzFile zf = openZip(env, zip);
    jbyteArray result = NULL;
    if (zf == NULL) return NULL;
    if (locate(env, zf, name, caseSensitive) == UNZ_OK)
        result = readCurrent(env, zf);
    unzClose(zf);
    return result;
}

JNIEXPORT jbyteArray FN(loadFileFromZipFileUsingPos)(JNIEnv *env, jclass c, jstring zip, jstring name,
        jlong posInZipDirectory, jlong numOfFile, jboolean caseSensitive) {
    unzFile zf = openZip(env, zip);
    jbyteArray result = NULL;
    unz64_file_pos pos = { (ZPOS64_T)posInZipDirectory, (ZPOS64_T)numOfFile };
    if (zf == NULL) return NULL;
    if (unzGoToFilePos64(zf, &pos) == UNZ_OK)
        result = readCurrent(env, zf);
    unzClose(zf);
    return result;
}

/* Lines "name,position in zip directory,number of file\n" for the entries from index first, at
 * most count of them (all when count is negative). */
static jstring listPositions(JNIEnv *env, jstring zip, jlong first, jlong count) {
    unzFile zf = openZip(env, zip);
    size_t len = 0, cap = 4096;
    char *out, name[1024];
    jlong index = 0;
    jstring result;
    if (zf == NULL) return NULL;
    out = malloc(cap);
    out[0] = 0;
    for (int r = unzGoToFirstFile(zf); r == UNZ_OK && (count < 0 || index < first + count); r = unzGoToNextFile(zf), index++) {
        unz64_file_pos pos;
        if (index < first) continue;
        unzGetCurrentFileInfo64(zf, NULL, name, sizeof name, NULL, 0, NULL, 0);
        unzGetFilePos64(zf, &pos);
        if (len + strlen(name) + 64 > cap) out = realloc(out, cap = 2 * cap + strlen(name));
        len += sprintf(out + len, "%s,%llu,%llu\n", name, (unsigned long long)pos.pos_in_zip_directory,
                       (unsigned long long)pos.num_of_file);
    }
    unzClose(zf);
    result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring FN(loadUNZ64FilePosFromFile)(JNIEnv *env, jclass c, jstring zip, jboolean caseSensitive) {
    return listPositions(env, zip, 0, -1);
}

/* The caller passes a page start and a page length. */
JNIEXPORT jstring FN(loadUNZ64FilePosFromFilePaged)(JNIEnv *env, jclass c, jstring zip, jlong pageStart, jlong pageLength,
        jboolean caseSensitive) {
    return listPositions(env, zip, pageStart, pageLength);
}

/* The number of entries. */
JNIEXPORT jlong FN(loadUNZ64FilePosFromFileGetSize)(JNIEnv *env, jclass c, jstring zip, jboolean caseSensitive) {
    unzFile zf = openZip(env, zip);
    unz_global_info64 info;
    jlong n = 0;
    if (zf == NULL) return 0;
    if (unzGetGlobalInfo64(zf, &info) == UNZ_OK) n = (jlong)info.number_entry;
    unzClose(zf);
    return n;
}

/* The entry's modification time in seconds since 1970 (zip times are local time), 0 when absent. */
JNIEXPORT jlong FN(getModDateTime)(JNIEnv *env, jclass c, jstring zip, jstring name, jboolean caseSensitive) {
    unzFile zf = openZip(env, zip);
    unz_file_info64 info;
    jlong t = 0;
    if (zf == NULL) return 0;
    if (locate(env, zf, name, caseSensitive) == UNZ_OK && unzGetCurrentFileInfo64(zf, &info, NULL, 0, NULL, 0, NULL, 0) == UNZ_OK) {
        struct tm tm = { 0 };
        tm.tm_sec = info.tmu_date.tm_sec;
        tm.tm_min = info.tmu_date.tm_min;
        tm.tm_hour = info.tmu_date.tm_hour;
        tm.tm_mday = info.tmu_date.tm_mday;
        tm.tm_mon = info.tmu_date.tm_mon;
        tm.tm_year = info.tmu_date.tm_year - 1900;
        tm.tm_isdst = -1;
        t = (jlong)mktime(&tm);
    }
    unzClose(zf);
    return t;
}
