/*
 * STAND-IN for the RAID controller library IFTNRC (Java class QuadeFen.NRC); no controller is
 * attached here. Settings, from the environment:
 *   IFTNRC_CONTROLLERS  comma-separated serial numbers (default: one controller, 1001)
 *   IFTNRC_DOWN         while this file exists, opening and pass-through fail (-1)
 *   IFTNRC_EVENTS       file of events, one a line: "epoch-seconds severity text"; event k = line k
 *   IFTNRC_PASSWORD     the controller password (default empty)
 * Pass-through answers by the command code at bytes 2-3 of the request; every reply starts with
 * the request's first 4 bytes and status 0 at bytes 4-5.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MAX_CONTROLLERS 30
#define TEXT_OFFSET 16
#define DATA_LEN 128

static int serials[MAX_CONTROLLERS];
static int count;
static long long start_time;

static void load_controllers(void) {
    const char *env = getenv("IFTNRC_CONTROLLERS");
    char *end;
    if (env == NULL || *env == 0)
        env = "1001";
    count = 0;
    while (*env && count < MAX_CONTROLLERS) {
        long sn = strtol(env, &end, 10);
        if (end == env)
            break;
        serials[count++] = (int) sn;
        env = *end == ',' ? end + 1 : end;
    }
}

static int is_down(void) {
    const char *f = getenv("IFTNRC_DOWN");
    return f != NULL && *f && access(f, F_OK) == 0;
}

static void put(unsigned char *o, int olen, int off, long long v, int n) {
    for (int i = 0; i < n && off + i < olen; i++, v >>= 8)
        o[off + i] = (unsigned char) (v & 0xff);
}

static int get(const unsigned char *c, int clen, int off, int n) {
    int v = 0;
    for (int i = 0; i < n && off + i < clen; i++)
        v |= c[off + i] << (8 * i);
    return v;
}

/* Line k (1-based) of the events file: 1 when found. */
static int read_event(int k, long long *when, int *severity, char *text, int textlen) {
    const char *name = getenv("IFTNRC_EVENTS");
    char line[512];
    int n = 0, found = 0, used = 0;
    FILE *f;
    if (name == NULL || (f = fopen(name, "r")) == NULL)
        return 0;
    while (fgets(line, sizeof line, f) != NULL) {
        if (++n < k)
            continue;
        line[strcspn(line, "\r\n")] = 0;
        if (sscanf(line, "%lld %d %n", when, severity, &used) >= 2) {
            snprintf(text, textlen, "%s", line + used);
            found = 1;
        }
        break;
    }
    fclose(f);
    return found;
}

static void event_get(const unsigned char *c, int clen, unsigned char *o, int olen) {
    int r = get(c, clen, 8, 4), severity = 0;
    long long when = 0;
    char text[DATA_LEN - TEXT_OFFSET + 1];
    if (r == 0)
        r = 1;
    if (!read_event(r, &when, &severity, text, sizeof text)) {
        put(o, olen, 12, r - 1, 4);
        return;
    }
    int len = (int) strlen(text);
    put(o, olen, 12, r, 4);
    put(o, olen, 8, c[4], 1);                 /* source */
    put(o, olen, 9, severity, 1);
    put(o, olen, 24, when - start_time, 8);   /* ticks of 1 s since the start time */
    put(o, olen, 32, 127, 1);                 /* a string event */
    put(o, olen, 32 + 4, TEXT_OFFSET + len, 2);
    put(o, olen, 32 + 6, TEXT_OFFSET, 2);
    put(o, olen, 32 + 8, len, 2);
    put(o, olen, 32 + 10, TEXT_OFFSET, 2);
    if (32 + TEXT_OFFSET + len <= olen)
        memcpy(o + 32 + TEXT_OFFSET, text, len);
}

static void check_password(const unsigned char *c, int clen, unsigned char *o, int olen) {
    const char *pw = getenv("IFTNRC_PASSWORD");
    int len = clen > 11 ? c[11] : 0;
    if (pw == NULL)
        pw = "";
    if (12 + len > clen || (int) strlen(pw) != len || memcmp(pw, c + 12, len) != 0)
        put(o, olen, 4, 0xff, 1);
}

static void name_and_model(int sn, unsigned char *o, int olen) {
    char name[32], model[] = "NRC stand-in";
    int namelen = snprintf(name, sizeof name, "Controller %d", sn);
    int modellen = (int) strlen(model);
    put(o, olen, 18, namelen, 2);
    put(o, olen, 20, 40, 2);
    put(o, olen, 36, modellen, 2);
    put(o, olen, 38, 80, 2);
    if (12 + 80 + modellen <= olen) {
        memcpy(o + 12 + 40, name, namelen);
        memcpy(o + 12 + 80, model, modellen);
    }
}

JNIEXPORT jstring JNICALL Java_QuadeFen_NRC_NrcVersion(JNIEnv *env, jobject obj) {
    return (*env)->NewStringUTF(env, "IFTNRC stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcInitialize(JNIEnv *env, jobject obj) {
    load_controllers();
    if (start_time == 0)
        start_time = (long long) time(NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcTerminate(JNIEnv *env, jobject obj) {
    return 0;
}

JNIEXPORT void JNICALL Java_QuadeFen_NRC_ScanScsiBus(JNIEnv *env, jobject obj) {
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcGetInfo(JNIEnv *env, jobject obj, jintArray info, jint size) {
    int n = count < size ? count : size;
    (*env)->SetIntArrayRegion(env, info, 0, n, serials);
    return count;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcOpenComm(JNIEnv *env, jobject obj, jint host, jint target, jint lun) {
    if (is_down())
        return -1;
    for (int i = 0; i < count; i++)
        if (serials[i] == target)
            return i + 1;
    return -1;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcCloseComm(JNIEnv *env, jobject obj, jint handle) {
    return 0;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcPassThru(JNIEnv *env, jobject obj, jint handle, jbyteArray cmd,
        jint cmdlength, jbyteArray odata, jint olen, jint direction) {
    if (is_down() || handle < 1 || handle > count)
        return -1;
    int clen = (*env)->GetArrayLength(env, cmd);
    int outlen = (*env)->GetArrayLength(env, odata);
    if (cmdlength < clen)
        clen = cmdlength;
    if (olen < outlen)
        outlen = olen;
    if (clen < 4)
        return -1;
    unsigned char *c = calloc(clen, 1), *o = calloc(outlen > 0 ? outlen : 1, 1);
    (*env)->GetByteArrayRegion(env, cmd, 0, clen, (jbyte *) c);
    int code = get(c, clen, 2, 2);
    for (int i = 0; i < 4 && i < outlen; i++)
        o[i] = c[i];
    if (code == 1 && get(c, clen, 5, 1) == 1) {
        put(o, outlen, 40, 0, 4);             /* clock tick period 0: 1 s a tick */
    } else if (code == 1 && get(c, clen, 6, 1) == 1 && get(c, clen, 7, 1) == 8) {
        name_and_model(serials[handle - 1], o, outlen);
    } else if (code == 1 && get(c, clen, 7, 1) == 10) {
        put(o, outlen, 17, 1, 1);             /* bit 8 set: not slot based */
    } else if (code == 5) {
        put(o, outlen, 8, start_time, 4);
        put(o, outlen, 20, 0, 1);             /* time zone */
    } else if (code == 0xffff) {
        put(o, outlen, 4, 0xffff, 2);         /* data-update pull not supported */
    } else if (code == 129) {
        event_get(c, clen, o, outlen);
    } else if (code == 8 && get(c, clen, 4, 1) == 17) {
        check_password(c, clen, o, outlen);
    }
    (*env)->SetByteArrayRegion(env, odata, 0, outlen, (jbyte *) o);
    free(c);
    free(o);
    return 0;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcGetAllDeviceNo(JNIEnv *env, jobject obj) {
    return count;
}

/* Each controller is a SCSI storage-controller device with the IFT signature at 0xF0. */
JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcGetAllDeviceInfo(JNIEnv *env, jobject obj, jintArray path,
        jintArray id, jintArray lun, jintArray adapter, jobjectArray data) {
    int n = (*env)->GetArrayLength(env, data);
    for (int i = 0; i < count && i < n; i++) {
        unsigned char inq[256] = {0};
        jint zero = 0, target = i;
        char product[17];
        inq[0] = 0x0c;
        inq[4] = 0xef;
        memcpy(inq + 8, "IFT     ", 8);
        snprintf(product, sizeof product, "RAID %-11d", serials[i]);
        memcpy(inq + 16, product, 16);
        inq[0xf0] = 0x6a; inq[0xf1] = 0x1e; inq[0xf2] = 0xa0; inq[0xf3] = 0x18;
        (*env)->SetIntArrayRegion(env, path, i, 1, &zero);
        (*env)->SetIntArrayRegion(env, id, i, 1, &target);
        (*env)->SetIntArrayRegion(env, lun, i, 1, &zero);
        (*env)->SetIntArrayRegion(env, adapter, i, 1, &zero);
        jbyteArray row = (*env)->GetObjectArrayElement(env, data, i);
        int rowlen = (*env)->GetArrayLength(env, row);
        (*env)->SetByteArrayRegion(env, row, 0, rowlen < 256 ? rowlen : 256, (jbyte *) inq);
        (*env)->DeleteLocalRef(env, row);
    }
    return 0;
}
