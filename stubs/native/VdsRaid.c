/*
 * STAND-IN for the Windows VDS provider library VdsRaid (Java class QuadeFen.VdsRaid). Initialize
 * answers 0; CmdHandler answers the request's first 4 bytes and status 0, then raises one
 * notification, the request's bytes, through onNotify.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_QuadeFen_VdsRaid_Initialize(JNIEnv *env, jobject obj) { return 0; }
JNIEXPORT void JNICALL Java_QuadeFen_VdsRaid_Uninitialize(JNIEnv *env, jobject obj) { }

JNIEXPORT jbyteArray JNICALL Java_QuadeFen_VdsRaid_CmdHandler(JNIEnv *env, jobject obj, jbyteArray input, jint size) {
    jbyte reply[8];
    int n = (*env)->GetArrayLength(env, input);
    if (size < n)
        n = size;
    memset(reply, 0, sizeof reply);
    (*env)->GetByteArrayRegion(env, input, 0, n < 4 ? n : 4, reply);
    jbyteArray out = (*env)->NewByteArray(env, sizeof reply);
    (*env)->SetByteArrayRegion(env, out, 0, sizeof reply, reply);

    jbyteArray notification = (*env)->NewByteArray(env, n);
    jbyte *bytes = (*env)->GetByteArrayElements(env, input, NULL);
    (*env)->SetByteArrayRegion(env, notification, 0, n, bytes);
    (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z"), notification);
    jmethodID onNotify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onNotify", "(JLjava/util/ArrayList;)V");
    (*env)->CallVoidMethod(env, obj, onNotify, (jlong) 1, list);
    return out;
}
