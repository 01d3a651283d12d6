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

/* void name(long, long) and void name(long, long, long) */
static void call_addrs(JNIEnv *env, const char *name, int count, jlong a, jlong b, jlong c) {
    jclass cls = ops_class(env);
    jmethodID m = ops_method(env, cls, name, count == 2 ? "(JJ)V" : "(JJJ)V");
    if (m == NULL) {
        return;
    }
    if (count == 2) {
        (*env)->CallStaticVoidMethod(env, cls, m, a, b);
    } else {
        (*env)->CallStaticVoidMethod(env, cls, m, a, b, c);
    }
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_OpencvJni_init(JNIEnv *env, jobject thiz, jstring path) {
    jclass cls = ops_class(env);
    jmethodID m = ops_method(env, cls, "init", "(Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, cls, m, path);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_initdlib(JNIEnv *env, jobject thiz, jstring modelPath) {
    jclass cls = ops_class(env);
    jmethodID m = ops_method(env, cls, "initDlib", "(Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, cls, m, modelPath);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_initfacedlib(JNIEnv *env, jobject thiz, jstring seetaPath, jstring dlibPath) {
    jclass cls = ops_class(env);
    jmethodID m = ops_method(env, cls, "initFaceDlib", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, cls, m, seetaPath, dlibPath);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_facedlibSwapHead(JNIEnv *env, jobject thiz, jlong srcAddr, jlong headAddr, jlong resultAddr) {
    call_addrs(env, "swapHead", 3, srcAddr, headAddr, resultAddr);
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_facedlibGetHeadImage(JNIEnv *env, jobject thiz, jlong headaddr, jlong bodyaddr, jlong outputaddr) {
    call_addrs(env, "getHeadImage", 3, headaddr, bodyaddr, outputaddr);
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_faceSwapingwithOutMask(JNIEnv *env, jobject thiz, jlong srcaddr, jlong templateaddr, jlong outputaddr) {
    call_addrs(env, "swapFace", 3, srcaddr, templateaddr, outputaddr);
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_DLibJni_getHillMask(JNIEnv *env, jobject thiz, jlong inputaddr, jlong outputaddr) {
    call_addrs(env, "hillMask", 2, inputaddr, outputaddr, 0);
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
    call_addrs(env, "clearBackground", 3, srcaddr, maskaddr, outputaddr);
}
