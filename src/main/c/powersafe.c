/* Native side of Biometric and QRCamera: each callback is handed on, with the same arguments,
 * to the static method of the same name in MainActivity. */
#include <jni.h>

static void call(JNIEnv *env, const char *name, const char *sig, ...) {
    va_list args;
    jclass c = (*env)->FindClass(env, "com/renlera/powersafe/MainActivity");
    if (c == NULL) return;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, c, (*env)->GetStaticMethodID(env, c, name, sig), args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_com_renlera_powersafe_Biometric_onResult(JNIEnv *env, jclass cls,
        jlong id, jint code, jbyteArray secret, jstring detail) {
    call(env, "onResult", "(JI[BLjava/lang/String;)V", id, code, secret, detail);
}

JNIEXPORT void JNICALL Java_com_renlera_powersafe_QRCamera_onFrame(JNIEnv *env, jclass cls,
        jbyteArray y, jint width, jint height, jint rowStride, jint rotation) {
    call(env, "onFrame", "([BIIII)V", y, width, height, rowStride, rotation);
}

JNIEXPORT void JNICALL Java_com_renlera_powersafe_QRCamera_onError(JNIEnv *env, jclass cls,
        jstring message) {
    call(env, "onError", "(Ljava/lang/String;)V", message);
}
