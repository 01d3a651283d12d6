/*
 * Stand-in for the app's native library native-opencv-lib, whose real code (C++ on dlib's 81-point
 * shape predictor and the Seeta face detector, with models that can't be had) backs
 * OpencvJni.init and the DLibJni natives the app calls. Each JNI function here hands its
 * arguments, the Mat native addresses included, to a static method of
 * com.lorvefen.nativestub.FaceStubOps, which does the work with OpenCV's Java API on those same
 * Mats. FindClass runs inside the native call, so it resolves through the class loader of the
 * calling class. A Java exception raised there stays pending and is thrown in the caller when the
 * native method returns.
 */
#include <jni.h>
#include <stdarg.h>

#define OPS_CLASS "com/lorvefen/nativestub/FaceStubOps"

static jclass ops_class(JNIEnv *env) {
    return (*env)->FindClass(env, OPS_CLASS);
}

static jmethodID ops_method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    if (cls == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, cls, name, sig);
}

/* Calls the static void method name, of signature sig, with the arguments that follow. */
static void call_ops(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = ops_class(env);
    jmethodID m = ops_method(env, cls, name, sig);
    if (m == NULL) {
        return;
    }
    va_list args;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, cls, m, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_OpencvJni_init(JNIEnv *env, jobject thiz, jstring path) {
    call_ops(env, "init", "(Ljava/lang/String;)V", path);
}

/* The dlib and Seeta models are not read: the stand-in works from the Haar cascade alone. */
JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_initdlib(JNIEnv *env, jobject thiz, jstring modelPath) {
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_initfacedlib(JNIEnv *env, jobject thiz, jstring seetaPath, jstring dlibPath) {
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_facedlibSwapHead(JNIEnv *env, jobject thiz, jlong srcAddr, jlong headAddr, jlong resultAddr) {
    call_ops(env, "swapHead", "(JJJ)V", srcAddr, headAddr, resultAddr);
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_facedlibGetHeadImage(JNIEnv *env, jobject thiz, jlong headaddr, jlong bodyaddr, jlong outputaddr) {
    call_ops(env, "getHeadImage", "(JJJ)V", headaddr, bodyaddr, outputaddr);
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_faceSwapingwithOutMask(JNIEnv *env, jobject thiz, jlong srcaddr, jlong templateaddr, jlong outputaddr) {
    call_ops(env, "swapFace", "(JJJ)V", srcaddr, templateaddr, outputaddr);
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_getHillMask(JNIEnv *env, jobject thiz, jlong inputaddr, jlong outputaddr) {
    call_ops(env, "hillMask", "(JJ)V", inputaddr, outputaddr);
}

JNIEXPORT jintArray JNICALL
Java_com_lorvefen_tmeme_DLibJni_getMaskImageRealRectwithLimitRect(JNIEnv *env, jobject thiz, jlong inputMaskAddr, jintArray limitrect) {
    jclass cls = ops_class(env);
    jmethodID m = ops_method(env, cls, "maskRealRect", "(J[I)[I");
    if (m == NULL) {
        return NULL;
    }
    jintArray result = (jintArray) (*env)->CallStaticObjectMethod(env, cls, m, inputMaskAddr, limitrect);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_clearBackgroundColorWithOriginalImage(JNIEnv *env, jobject thiz, jlong srcaddr, jlong maskaddr, jlong outputaddr) {
    call_ops(env, "clearBackground", "(JJJ)V", srcaddr, maskaddr, outputaddr);
}
