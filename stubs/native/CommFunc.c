/*
 * STAND-IN for the host's volume and snapshot service library CommFunc (Java class
 * QuadeFen.SnapshotAgent). Initialize answers 0; CmdHandler answers every command with the
 * request's first 8 bytes, status 0 and additional status 0.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_QuadeFen_SnapshotAgent_Initialize(JNIEnv *env, jobject obj, jint flags) { return 0; }
JNIEXPORT void JNICALL Java_QuadeFen_SnapshotAgent_Uninitialize(JNIEnv *env, jobject obj) { }

JNIEXPORT jbyteArray JNICALL Java_QuadeFen_SnapshotAgent_CmdHandler(JNIEnv *env, jobject obj, jbyteArray input, jint size) {
    jbyte reply[12];
    int n = (*env)->GetArrayLength(env, input);
    memset(reply, 0, sizeof reply);
    (*env)->GetByteArrayRegion(env, input, 0, n < 8 ? n : 8, reply);
    jbyteArray out = (*env)->NewByteArray(env, sizeof reply);
    (*env)->SetByteArrayRegion(env, out, 0, sizeof reply, reply);
    return out;
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_SnapshotAgent_IsDbInMountPoint(JNIEnv *env, jobject obj, jint type,
        jchar drive, jlong id, jbyteArray path, jint size) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_QuadeFen_SnapshotAgent_Sync(JNIEnv *env, jobject obj, jint type, jchar drive, jlong id) { }
