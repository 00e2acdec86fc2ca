/*
 * Stand-in for the extension's native side (libnative-alive-lib), which lives in the video engine
 * and can't be had here. initJNI only answers; frames reach ElvetiaManager.callbackFromJni from
 * the host.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_elvetia_voicenet_ElvetiaManager_initJNI(JNIEnv *env, jobject thiz, jobject context) {
    return (*env)->NewStringUTF(env, "native-alive-lib stand-in");
}
