/*
 * Stand-in for the SDK's native library "main", whose device checks cannot be had here: it
 * names no packages to look for, finds no hooks, and answers its bridge call, so AppAnalytics
 * reports a clean device. Built by build/android.sh for the machine it runs on.
 */
#include <jni.h>

static jobject empty_list(JNIEnv *env) {
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID init = (*env)->GetMethodID(env, list, "<init>", "()V");
    return (*env)->NewObject(env, list, init);
}

JNIEXPORT jobject JNICALL Java_com_ralronia_aegis_analytics_internal_AppAnalytics_a(JNIEnv *env, jclass cls) {
    return empty_list(env);
}

JNIEXPORT jobject JNICALL Java_com_ralronia_aegis_analytics_internal_AppAnalytics_b(JNIEnv *env, jclass cls) {
    return empty_list(env);
}

JNIEXPORT jobject JNICALL Java_com_ralronia_aegis_analytics_internal_AppAnalytics_c(JNIEnv *env, jclass cls) {
    return empty_list(env);
}

JNIEXPORT jboolean JNICALL Java_com_ralronia_aegis_analytics_internal_AppAnalytics_q(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_ralronia_aegis_analytics_internal_AppAnalytics_t(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "main");
}
