/*
 * Stand-in for libDukptJni.so, the terminal's DUKPT key service (ANSI X9.24-1). Injected keys
 * are kept in <selderix.keydir>/selderix_dukpt.bin (see sx_common.h), as the secure processor
 * would keep them; the kernel stand-ins read the same store.
 */
#include "sx_common.h"

#define J(name) Java_com_selderix_i9000s_api_jni_DukptJni_##name

/* Called as (key type, KSN, KSN length, IPEK, IPEK length): stores the initial key of that type
 * with its KSN and a zero transaction counter. */
JNIEXPORT jint JNICALL J(DukptInitial)(JNIEnv *env, jclass cls, jint type, jbyteArray ksn, jint ksnLen,
                                       jbyteArray ipek, jint ipekLen) {
    if (type < 1 || type > 4 || ksnLen < 1 || ksnLen > 7 || ipekLen != 16) return -1;
    dukpt_store s;
    dukpt_load(env, &s);
    memset(s.ksn[type], 0, 10);
    (*env)->GetByteArrayRegion(env, ksn, 0, ksnLen, (jbyte *)s.ksn[type]);
    (*env)->GetByteArrayRegion(env, ipek, 0, 16, (jbyte *)s.ipek[type]);
    s.present[type] = 1;
    return dukpt_save(env, &s);
}

/* Mode 3: the next transaction key of the type (16 bytes to out) and its KSN (10 bytes). */
JNIEXPORT jint JNICALL J(DukptGetKey)(JNIEnv *env, jclass cls, jint mode, jint type, jbyteArray ksnIn,
                                      jint ksnLen, jbyteArray out, jbyteArray retKsn) {
    uint8_t key[16], ksn[10];
    if (mode != 3) return -1;
    int r = dukpt_next(env, type, key, ksn);
    if (r) return r;
    (*env)->SetByteArrayRegion(env, out, 0, 16, (jbyte *)key);
    (*env)->SetByteArrayRegion(env, retKsn, 0, 10, (jbyte *)ksn);
    return 0;
}
