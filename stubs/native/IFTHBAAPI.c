/*
 * STAND-IN for the Fibre Channel HBA API library IFTHBAAPI (Java class QuadeFen.HBAAPI): one
 * adapter with one port and fixed attributes; no adapter is attached here.
 */
#include <jni.h>
#include <string.h>

static const signed char node_wwn[8] = {0x20, 0x00, 0x00, 0x00, (signed char) 0xc9, 0x00, 0x00, 0x01};
static const signed char port_wwn[8] = {0x10, 0x00, 0x00, 0x00, (signed char) 0xc9, 0x00, 0x00, 0x01};
static const signed char fabric[8] = {0x20, 0x01, 0x00, 0x05, 0x1e, 0x00, 0x00, 0x01};

static jobjectArray strings(JNIEnv *env, const char **v, int n) {
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, v[i]));
    return a;
}

static void fill(JNIEnv *env, jbyteArray a, const signed char *v, int n) {
    if (a != NULL && (*env)->GetArrayLength(env, a) >= n)
        (*env)->SetByteArrayRegion(env, a, 0, n, v);
}

JNIEXPORT jstring JNICALL Java_QuadeFen_HBAAPI_Version(JNIEnv *env, jobject obj) {
    return (*env)->NewStringUTF(env, "HBAAPI stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_Initialize(JNIEnv *env, jobject obj) { return 0; }
JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_Terminate(JNIEnv *env, jobject obj) { return 0; }
JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_GetNumberOfAdapters(JNIEnv *env, jobject obj) { return 1; }
JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_OpenHBA(JNIEnv *env, jobject obj, jint i) { return i == 0 ? 0 : -1; }
JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_CloseHBA(JNIEnv *env, jobject obj, jint i) { return 0; }
JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_GetNumberOfPorts(JNIEnv *env, jobject obj, jint i) { return 1; }

/* Manufacturer, serial number, model, description, node symbolic name, hardware, driver, option
 * ROM and firmware versions, vendor id, driver name; the node WWN goes into buf. */
JNIEXPORT jobjectArray JNICALL Java_QuadeFen_HBAAPI_GetHBAAttr(JNIEnv *env, jobject obj, jint i, jbyteArray buf) {
    const char *v[] = {"Stand-in", "HBA0001", "FC-2100", "Fibre Channel HBA stand-in", "FC-2100 stand-in",
                       "1.0", "1.0.0", "1.00", "2.00", "0", "hba_standin"};
    fill(env, buf, node_wwn, 8);
    return strings(env, v, 11);
}

/* Port FC id, type, state, supported classes, symbolic name, OS device name, supported speed,
 * speed, maximum frame size; the WWNs, FC-4 type lists and fabric name go into the arrays. */
JNIEXPORT jobjectArray JNICALL Java_QuadeFen_HBAAPI_GetPortsAttr(JNIEnv *env, jobject obj, jint i, jint p,
        jbyteArray nodeWWN, jbyteArray portWWN, jbyteArray supported, jbyteArray active, jbyteArray fabricName) {
    const char *v[] = {"0x010200", "N_Port", "Online", "Class 3", "port 0", "/dev/fc0", "4 Gbit", "4 Gbit", "2048"};
    signed char fc4[32];
    memset(fc4, 0, sizeof fc4);
    fc4[2] = 0x01; /* SCSI-FCP */
    fill(env, nodeWWN, node_wwn, 8);
    fill(env, portWWN, port_wwn, 8);
    fill(env, supported, fc4, 32);
    fill(env, active, fc4, 32);
    fill(env, fabricName, fabric, 8);
    return strings(env, v, 9);
}
