#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_norlarex_galaxy_MainActivity_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "This is a Plugin's native content!");
}
