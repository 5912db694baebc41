/* Stand-in for the native core libinarvicore (the real VPN engine can't be had here).
   The two JNI entry points of ru.veltero.app.android.CoreNative hand their arguments to the
   Kotlin stand-in core ru.veltero.stub.StandInCore (stubs/StandInCore.kt) and return its answer. */
#include <jni.h>

static jbyteArray hand_on(JNIEnv *env, const char *name, const char *sig, jobject a, jobject b) {
    jclass impl = (*env)->FindClass(env, "ru/veltero/stub/StandInCore");
    if (!impl) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, impl, name, sig);
    if (!m) return NULL;
    return (jbyteArray)(*env)->CallStaticObjectMethod(env, impl, m, a, b);
}

JNIEXPORT jbyteArray JNICALL Java_ru_veltero_app_android_CoreNative_start(JNIEnv *env, jclass cls, jbyteArray dataDir, jobject host) {
    return hand_on(env, "start", "([BLjava/lang/Object;)[B", dataDir, host);
}

JNIEXPORT jbyteArray JNICALL Java_ru_veltero_app_android_CoreNative_call(JNIEnv *env, jclass cls, jbyteArray request) {
    return hand_on(env, "call", "([B)[B", request, NULL);
}
