/* Stands in for the native library "platlib" behind com.welvavex.util.platlib.PreGeneratedPointsFile.
 * The pre-generated points files are in the maker's own format, which no package reads: this
 * stand-in opens nothing, so every file reads as holding no header and no points. */
#include <jni.h>

#define FN(name) JNICALL Java_com_welvavex_util_platlib_PreGeneratedPointsFile_##name

JNIEXPORT void FN(nativeInit)(JNIEnv *env, jclass c) {
}

JNIEXPORT jlong FN(_1open)(JNIEnv *env, jclass c, jstring path) {
    return 0;
}

JNIEXPORT void FN(_1close)(JNIEnv *env, jclass c, jlong ref) {
}

JNIEXPORT jobject FN(_1getHeaderInfo)(JNIEnv *env, jclass c, jlong ref) {
    return NULL;
}

JNIEXPORT jobject FN(_1lookupPointListForQuadKey)(JNIEnv *env, jclass c, jlong ref, jstring quadKey) {
    return NULL;
}

JNIEXPORT jobjectArray FN(_1nextQuadLevelAfter)(JNIEnv *env, jclass c, jlong ref, jobject level) {
    return NULL;
}

JNIEXPORT jobjectArray FN(_1extractDisplayInstructionsForContext)(JNIEnv *env, jclass c, jlong ref, jlong marker, jint context) {
    return NULL;
}

JNIEXPORT jlong FN(_1unpackNameValueLayerMarker)(JNIEnv *env, jclass c, jlong ref, jlong marker, jobject attributes) {
    return 0;
}
