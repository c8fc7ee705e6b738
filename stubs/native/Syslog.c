/*
 * STAND-IN for the Windows event log library Syslog (Java class QuadeFen.Syslog): each message
 * goes to syslog(3) with LOG_PERROR, so it shows on the agent's standard error too.
 */
#include <jni.h>
#include <string.h>
#include <syslog.h>

static char ident[128];

JNIEXPORT jint JNICALL Java_QuadeFen_Syslog_Writelog(JNIEnv *env, jobject obj, jbyteArray source, jshort type,
        jint eventId, jshort category, jshort reserved, jbyteArray message) {
    char text[1024];
    int n = (*env)->GetArrayLength(env, source);
    int m = (*env)->GetArrayLength(env, message);
    if (n > (int) sizeof ident - 1) n = sizeof ident - 1;
    if (m > (int) sizeof text - 1) m = sizeof text - 1;
    memset(ident, 0, sizeof ident);
    memset(text, 0, sizeof text);
    (*env)->GetByteArrayRegion(env, source, 0, n, (jbyte *) ident);
    (*env)->GetByteArrayRegion(env, message, 0, m, (jbyte *) text);
    /* the event types: 1 error, 2 warning, others information */
    int priority = type == 1 ? LOG_ERR : type == 2 ? LOG_WARNING : LOG_INFO;
    openlog(ident, LOG_PERROR, LOG_USER);
    syslog(priority, "%s", text);
    closelog();
    return 0;
}
