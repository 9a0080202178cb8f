/*
 * Contactless EMV kernel shared by the stand-ins of libPayPassApi.so (MasterCard) and
 * libPayWavApi.so (Visa): each includes this after defining J(name), ABORT_NAME, PROCESS_NAME and,
 * for PayWave, WAV (its online callback carries the field only, in clear). Card search and the
 * transaction run on the library's own threads and call the *ApiJni static callbacks; the card
 * comes from the system property selderix.card (type=RF), see sx_common.h.
 */
#include "sx_common.h"

enum { A_PIN, A_ONLINE };
typedef struct { uint8_t id[16]; int len; long long floor, cvm, limit; } aid_t;
/* What the kernels keep (AIDs, CAPKs, terminal parameters, the last transaction's tags) is one
 * store, held by libPayPassApi.so; libPayWavApi.so is linked to it and uses the same. */
#ifdef WAV
#define KEPT extern
#else
#define KEPT
#endif
KEPT aid_t aids[32], aidList[32];
KEPT int naids, naidList;
KEPT struct { uint8_t rid[5], index; } capks[32];
KEPT int ncapks;
KEPT uint8_t termPara[512], tags[1024];
KEPT int termLen, tagsLen, language;
KEPT char configPath[256];
static volatile int checking, stopCheck, running;

/* An n12 amount (BCD) as a number, or -1 when absent or not BCD. */
static long long bcd_amount(const uint8_t *p, int len, uint32_t tag) {
    int l;
    const uint8_t *v = tlv_find(p, len, tag, &l);
    long long r = 0;
    if (!v || !l) return -1;
    for (int i = 0; i < l; i++) {
        if ((v[i] >> 4) > 9 || (v[i] & 15) > 9) return -1;
        r = r * 100 + (v[i] >> 4) * 10 + (v[i] & 15);
    }
    return r;
}

static int aid_parse(JNIEnv *env, jbyteArray data, jint len, aid_t *a, uint8_t *buf) {
    int l;
    if (len > 1024) return 0;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    const uint8_t *v = tlv_find(buf, len, 0x9F06, &l);
    if (!v || l < 5 || l > 16) return 0;
    memset(a, 0, sizeof *a);
    memcpy(a->id, v, l);
    a->len = l;
    a->floor = bcd_amount(buf, len, 0xDF8123);
    if (a->floor < 0) a->floor = bcd_amount(buf, len, 0x9F92810F);
    a->cvm = bcd_amount(buf, len, 0xDF8126);
    if (a->cvm < 0) a->cvm = bcd_amount(buf, len, 0x9F92810E);
    a->limit = bcd_amount(buf, len, 0xDF8124);
    if (a->limit < 0) a->limit = bcd_amount(buf, len, 0x9F92810D);
    return 1;
}

static int aid_add(aid_t *list, int *n, const aid_t *a) {
    for (int i = 0; i < *n; i++) if (list[i].len == a->len && !memcmp(list[i].id, a->id, a->len)) { list[i] = *a; return 0; }
    if (*n == 32) return -1;
    list[(*n)++] = *a;
    return 0;
}

JNIEXPORT void JNICALL J(NativeSetConfigInfor)(JNIEnv *env, jclass cls, jint lang, jbyteArray path, jint len) {
    keep_class(env, cls);
    language = lang;
    if (len >= (int)sizeof configPath) len = sizeof configPath - 1;
    (*env)->GetByteArrayRegion(env, path, 0, len, (jbyte *)configPath);
    configPath[len] = 0;
}

JNIEXPORT jint JNICALL J(NativeUpdateAID)(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    uint8_t buf[1024];
    aid_t a;
    return aid_parse(env, data, len, &a, buf) ? aid_add(aids, &naids, &a) : -1;
}

JNIEXPORT jint JNICALL J(NativeAIDClear)(JNIEnv *env, jclass cls) {
    naids = 0;
    return 0;
}

JNIEXPORT jint JNICALL J(NativeUpdateAIDList)(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    uint8_t buf[1024];
    aid_t a;
    return aid_parse(env, data, len, &a, buf) ? aid_add(aidList, &naidList, &a) : -1;
}

JNIEXPORT jint JNICALL J(NativeAIDListClear)(JNIEnv *env, jclass cls) {
    naidList = 0;
    return 0;
}

static int capk_parse(JNIEnv *env, jbyteArray data, jint len, uint8_t rid[5], uint8_t *index) {
    uint8_t buf[1024];
    int l1, l2;
    if (len > (int)sizeof buf) return 0;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    const uint8_t *r = tlv_find(buf, len, 0x9F06, &l1);
    const uint8_t *x = tlv_find(buf, len, 0xDF33, &l2);  /* MasterCard: DF33 index */
    if (!x) x = tlv_find(buf, len, 0x9F22, &l2);
    if (!r || l1 != 5 || !x || l2 != 1) return 0;
    memcpy(rid, r, 5);
    *index = x[0];
    return 1;
}

static void capk_remove(const uint8_t rid[5], uint8_t index) {
    for (int i = 0; i < ncapks; i++)
        if (!memcmp(capks[i].rid, rid, 5) && capks[i].index == index) { capks[i] = capks[--ncapks]; i--; }
}

JNIEXPORT jint JNICALL J(NativeUpdateCAPK)(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    uint8_t rid[5], index;
    if (!capk_parse(env, data, len, rid, &index) || ncapks == 32) return -1;
    capk_remove(rid, index);
    memcpy(capks[ncapks].rid, rid, 5);
    capks[ncapks++].index = index;
    return 0;
}

JNIEXPORT jint JNICALL J(NativeDeleteCAPK)(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    uint8_t rid[5], index;
    if (!capk_parse(env, data, len, rid, &index)) return -1;
    capk_remove(rid, index);
    return 0;
}

JNIEXPORT jint JNICALL J(NativeCAPKClear)(JNIEnv *env, jclass cls) {
    ncapks = 0;
    return 0;
}

/* The terminal parameters in their 7F00 template; kept for the transaction and for tag reads. */
JNIEXPORT jint JNICALL J(NativeSetTermPara)(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    if (len > (int)sizeof termPara) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)termPara);
    termLen = len;
    return 0;
}

/* Value of tag from the last transaction, else from the terminal parameters; 0 when absent. */
JNIEXPORT jint JNICALL J(NativeGetTagValue)(JNIEnv *env, jclass cls, jint tag, jbyteArray out) {
    int l;
    const uint8_t *v = tlv_find(tags, tagsLen, (uint32_t)tag, &l);
    if (!v) v = tlv_find(termPara, termLen, (uint32_t)tag, &l);
    if (!v || l > (*env)->GetArrayLength(env, out)) return 0;
    (*env)->SetByteArrayRegion(env, out, 0, l, (const jbyte *)v);
    return l;
}

/* ---------------- card search ---------------- */
static void *check_thread(void *p) {
    int timeout = *(int *)p;
    free(p);
    JNIEnv *e;
    (*jvm)->AttachCurrentThread(jvm, (void **)&e, NULL);
    card_t c;
    int found = 0;
    for (int waited = 0; !stopCheck && waited < timeout && !found; waited += 50) {
        found = card_read(e, &c) && !strcmp(c.type, "RF");
        if (!found) usleep(50000);
    }
    checking = 0;
    if (found) cb(e, "callBackFindPiccCard", "()V");
    else if (stopCheck) cb(e, "callBackOnCanceled", "()V");
    else cb(e, "callBackCheckCardonTimeOut", "()V");
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL J(NativeCheckCard)(JNIEnv *env, jclass cls, jint timeout) {
    keep_class(env, cls);
    if (checking) return;
    checking = 1;
    stopCheck = 0;
    int *a = malloc(sizeof *a);
    *a = timeout;
    start_thread(check_thread, a);
}

JNIEXPORT void JNICALL ABORT_NAME(JNIEnv *env, jclass cls) {
    stopCheck = 1;
    if (running) do_abort();
}

/* ---------------- transaction ---------------- */
JNIEXPORT jint JNICALL J(NativeInitialKernel)(JNIEnv *env, jclass cls) {
    keep_class(env, cls);
    if (running) return -1;
    tagsLen = 0;
    aborted = 0;
    return 0;
}

typedef struct { int type, curr, amount, back, account, catCode, currExp; } trans_arg;

/* The transaction is over once its result is out: the listener may start the next one at once. */
static void result(JNIEnv *e, int code) {
    running = 0;
    cb(e, "callBackOnTransResult", "(I)V", code);
}

static void error_info(JNIEnv *e, int code, const char *msg) {
    cb(e, "callBackOnErrorInfor", "(I[B)V", code, jbytes(e, msg, (int)strlen(msg)));
    result(e, 6);
}

static void *trans_thread(void *p) {
    trans_arg a = *(trans_arg *)p;
    free(p);
    JNIEnv *e;
    (*jvm)->AttachCurrentThread(jvm, (void **)&e, NULL);
    card_t c;
    const aid_t *sel = NULL;
    int app = 0, l;
    if (!card_read(e, &c) || strcmp(c.type, "RF")) { error_info(e, -2, "no card in the field"); goto done; }
    for (int i = 0; i < c.napps && !sel; i++) {
        for (int j = 0; j < naids && !sel; j++)
            if (aids[j].len <= c.aidlen[i] && !memcmp(aids[j].id, c.aid[i], aids[j].len)) { sel = &aids[j]; app = i; }
        for (int j = 0; j < naidList && !sel; j++)
            if (aidList[j].len <= c.aidlen[i] && !memcmp(aidList[j].id, c.aid[i], aidList[j].len)) { sel = &aidList[j]; app = i; }
    }
    if (!sel || (sel->limit >= 0 && a.amount > sel->limit)) { result(e, 5); goto done; } /* use another interface */

    uint8_t tvr[5] = {0}, cvmr[3] = {0x1F, 0x00, 0x02};
    int haveCapk = 0;
    for (int i = 0; i < ncapks; i++) if (!memcmp(capks[i].rid, c.aid[app], 5)) haveCapk = 1;
    if (!haveCapk) tvr[0] |= 0x80;
    if (sel->cvm >= 0 && a.amount > sel->cvm) { /* cardholder verification: online PIN */
        ask(A_PIN);
        cb(e, "callBackRequestImportPin", "(II[B)V", 1, 0, jbytes(e, "PIN", 3));
        if (!wait_answer(A_PIN, 130)) { result(e, 3); goto done; }
        cvmr[0] = 0x42; cvmr[1] = 0x00; cvmr[2] = 0x00;
    }
    int offline = sel->floor >= 0 && a.amount <= sel->floor && cvmr[0] != 0x42;
    if (!offline) tvr[3] |= 0x80; /* floor limit exceeded */

    uint8_t un[4], atc[2] = {(uint8_t)(c.atc >> 8), (uint8_t)c.atc}, amt[6], back[6], date[3], curr[2], t2[24], data[64];
    uint8_t cid = offline ? 0x40 : 0x80, ttype = (uint8_t)a.type, arqc[8];
    time_t now = time(NULL);
    struct tm tmv;
    localtime_r(&now, &tmv);
    num_bcd((tmv.tm_year % 100) * 10000 + (tmv.tm_mon + 1) * 100 + tmv.tm_mday, date, 3);
    num_bcd((unsigned)a.amount, amt, 6);
    num_bcd((unsigned)a.back, back, 6);
    curr[0] = (uint8_t)(a.curr >> 8); curr[1] = (uint8_t)a.curr;
    random_bytes(un, 4);
    int dl = 0;
    memcpy(data + dl, amt, 6); dl += 6; memcpy(data + dl, back, 6); dl += 6; memcpy(data + dl, curr, 2); dl += 2;
    memcpy(data + dl, un, 4); dl += 4; memcpy(data + dl, atc, 2); dl += 2; memcpy(data + dl, tvr, 5); dl += 5;
    memcpy(data + dl, date, 3); dl += 3; data[dl++] = ttype;
    card_cryptogram(&c, data, dl, arqc);
    int n = 0;
    n = tlv_put(tags, n, 0x9F26, arqc, 8);
    n = tlv_put(tags, n, 0x9F27, &cid, 1);
    n = tlv_put(tags, n, 0x9F37, un, 4);
    n = tlv_put(tags, n, 0x9F36, atc, 2);
    n = tlv_put(tags, n, 0x95, tvr, 5);
    n = tlv_put(tags, n, 0x9A, date, 3);
    n = tlv_put(tags, n, 0x9C, &ttype, 1);
    n = tlv_put(tags, n, 0x9F02, amt, 6);
    n = tlv_put(tags, n, 0x9F03, back, 6);
    n = tlv_put(tags, n, 0x5F2A, curr, 2);
    n = tlv_put(tags, n, 0x84, c.aid[app], c.aidlen[app]);
    n = tlv_put(tags, n, 0x9F34, cvmr, 3);
    n = tlv_put(tags, n, 0x57, t2, card_track2eq(&c, t2));
    const uint8_t *v;
    static const uint32_t fromTerm[] = {0x9F1A, 0x9F33, 0x9F35, 0x9F1E};
    for (int i = 0; i < 4; i++)
        if ((v = tlv_find(termPara, termLen, fromTerm[i], &l))) n = tlv_put(tags, n, fromTerm[i], v, l);
    tagsLen = n;
    if (offline) { result(e, 1); goto done; } /* approved offline with a TC */
    ask(A_ONLINE);
#ifdef WAV
    cb(e, "callBackOnRequestOnline", "([B)V", jbytes(e, tags, n));
#else
    uint8_t enc[1040], ksn[10];
    int el = dukpt_encrypt(e, 2, tags, n, enc, ksn);
    if (el < 0) { error_info(e, -5, "no EMV key"); goto done; }
    cb(e, "callBackOnRequestOnline", "([B[B)V", jbytes(e, ksn, 10), jbytes(e, enc, el));
#endif
    if (!wait_answer(A_ONLINE, 90)) { result(e, 3); goto done; }
    uint8_t rc[2] = {ans_buf[A_ONLINE][0], ans_buf[A_ONLINE][1]};
    if (ans_len[A_ONLINE] == 2) tagsLen = tlv_put(tags, tagsLen, 0x8A, rc, 2);
    result(e, ans_int[A_ONLINE] == 1 && ans_len[A_ONLINE] == 2 && !memcmp(rc, "00", 2) ? 1 : 2);
done:
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL PROCESS_NAME(JNIEnv *env, jclass cls, jint type, jint curr, jint amount, jint back, jint account,
                                    jint balBefore, jint balAfter, jint catCode, jint currExp) {
    keep_class(env, cls);
    if (running) return;
    running = 1;
    aborted = 0;
    trans_arg *a = malloc(sizeof *a);
    *a = (trans_arg){type, curr, amount, back, account, catCode, currExp};
    start_thread(trans_thread, a);
}

JNIEXPORT jint JNICALL J(NativeImportPin)(JNIEnv *env, jclass cls, jbyteArray pin, jint len) {
    uint8_t buf[64];
    if (!running || len <= 0 || len > 64) return -1;
    (*env)->GetByteArrayRegion(env, pin, 0, len, (jbyte *)buf);
    answer(A_PIN, 1, buf, len);
    return 0;
}

JNIEXPORT jint JNICALL J(NativeImportOnlineResp)(JNIEnv *env, jclass cls, jint online, jbyteArray resp, jint respLen,
                                                 jbyteArray icc55, jint icc55Len) {
    uint8_t buf[8];
    if (respLen > 8) respLen = 8;
    if (respLen > 0) (*env)->GetByteArrayRegion(env, resp, 0, respLen, (jbyte *)buf);
    answer(A_ONLINE, online, buf, respLen);
    return 0;
}
