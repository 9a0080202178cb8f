/*
 * Stand-in for libBCMPEKernal.so, the terminal's card readers and contact EMV (PBOC) kernel
 * behind selderix.jniABCPEExport.JniABCPE. Non-blocking like the kernel: CCcheckCard and
 * CCstartPBOC run on the library's own threads and call the JniABCPE static callbacks; the
 * CCimport and CCinputOnlineResult calls answer the kernel's requests. The presented card comes
 * from the system property selderix.card (sx_common.h); DUKPT keys from the shared key store.
 */
#include "sx_common.h"

#define J(name) Java_selderix_jniABCPEExport_JniABCPE_##name
enum { A_APP, A_CONFIRM, A_PIN, A_CERT, A_ONLINE };

typedef struct { uint8_t id[16]; int len, partial; unsigned long floor; } aid_t;
static aid_t aids[32];
static int naids;
static struct { uint8_t rid[5], index; } capks[32];
static int ncapks;
static struct { uint32_t tag; int len; uint8_t v[64]; } termdata[16];
static int nterm;
static volatile int logOn, checking, stopCheck, pbocRunning;
static char lastPan[24];

#define KLOG(...) do { if (logOn) { fprintf(stderr, "[BCMPE] " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static JNIEnv *attach(void) {
    JNIEnv *e;
    (*jvm)->AttachCurrentThread(jvm, (void **)&e, NULL);
    return e;
}

/* ---------------- card check ---------------- */
typedef struct { int flags, timeout; } check_arg;

static void swiped(JNIEnv *e, const card_t *c) {
    uint8_t key[16], ksn[10], t1[128], t2[64];
    int l1 = (int)strlen(c->track1), l2 = (int)strlen(c->track2);
    if (dukpt_next(e, 1, key, ksn) == 0) { /* encrypted tracks under the MSR key */
        int n1 = (l1 + 7) / 8 * 8, n2 = (l2 + 7) / 8 * 8;
        memset(t1, 0xFF, sizeof t1); memset(t2, 0xFF, sizeof t2);
        memcpy(t1, c->track1, l1); memcpy(t2, c->track2, l2);
        tdes_ecb(key, t1, t1, n1, 0);
        tdes_ecb(key, t2, t2, n2, 0);
        cb(e, "JniABConCardSwiped", "([B[BI[BI[BI)V", jbytes(e, ksn, 10), l1 ? jbytes(e, t1, n1) : NULL, l1,
           l2 ? jbytes(e, t2, n2) : NULL, l2, NULL, 0);
    } else { /* no MSR key: the tracks in clear, D1/D2/D3 tagged */
        uint8_t buf[256];
        int n = 0;
        buf[n++] = 0xD1; buf[n++] = (uint8_t)l1; memcpy(buf + n, c->track1, l1); n += l1;
        buf[n++] = 0xD2; buf[n++] = (uint8_t)l2; memcpy(buf + n, c->track2, l2); n += l2;
        buf[n++] = 0xD3; buf[n++] = 0;
        cb(e, "JniABConCardSwiped1", "([B)V", jbytes(e, buf, n));
    }
}

/* A swipe is read once: the same swipe setting is not read again until it changes. */
static char lastSwipe[1024];

static void *check_thread(void *p) {
    check_arg a = *(check_arg *)p;
    free(p);
    JNIEnv *e = attach();
    card_t c;
    int found = 0; /* 1 IC, 2 RF, 3 MAG, 4 bad swipe, 5 unknown card */
    for (int waited = 0; !stopCheck && waited < a.timeout && !found; waited += 50) {
        if (card_read(e, &c)) {
            int swipe = !strcmp(c.type, "MAG") || !strcmp(c.type, "BADSWIPE");
            if (swipe && !strcmp(c.raw, lastSwipe)) found = 0;
            else if (!strcmp(c.type, "IC")) found = (a.flags & 2) ? 1 : 0;
            else if (!strcmp(c.type, "RF")) found = (a.flags & 4) ? 2 : 0;
            else if (!strcmp(c.type, "MAG")) found = (a.flags & 1) ? 3 : 0;
            else if (!strcmp(c.type, "BADSWIPE")) found = (a.flags & 1) ? 4 : 0;
            else found = 5;
            if (swipe && found) snprintf(lastSwipe, sizeof lastSwipe, "%s", c.raw);
        }
        if (!found) usleep(50000);
    }
    KLOG("check card done: found=%d stopped=%d", found, stopCheck);
    checking = 0; /* a callback may start the next check */
    if (found == 1 || found == 2 || found == 3) snprintf(lastPan, sizeof lastPan, "%s", c.pan);
    if (found == 1) cb(e, "JniABConCardPowerUp", "()V");
    else if (found == 2) cb(e, "JniABConCardActivate", "()V");
    else if (found == 3) swiped(e, &c);
    else if (found == 4) cb(e, "JniABConOnSwipeCardFail", "()V");
    else if (found == 5) cb(e, "JniABCChkonError", "(I[B)V", -1, jbytes(e, "unknown card", 12));
    else if (!stopCheck) cb(e, "JniABConTimeout", "()V");
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jint JNICALL J(CCcheckCard)(JNIEnv *env, jclass cls, jbyte flags, jint timeout) {
    keep_class(env, cls);
    if (checking) return -1;
    checking = 1;
    stopCheck = 0;
    check_arg *a = malloc(sizeof *a);
    a->flags = flags;
    a->timeout = timeout;
    start_thread(check_thread, a);
    return 0;
}

JNIEXPORT jint JNICALL J(CCstopCheckCard)(JNIEnv *env, jclass cls) {
    stopCheck = 1;
    return 0;
}

/* ---------------- parameters ---------------- */
static int aid_from_tlv(const uint8_t *p, int len, aid_t *a) {
    int l;
    const uint8_t *v = tlv_find(p, len, 0x9F06, &l);
    if (!v || l < 5 || l > 16) return 0;
    memset(a, 0, sizeof *a);
    memcpy(a->id, v, l);
    a->len = l;
    if ((v = tlv_find(p, len, 0xDF01, &l)) && l == 1) a->partial = v[0] != 0;
    if ((v = tlv_find(p, len, 0x9F1B, &l)))
        for (int i = 0; i < l; i++) a->floor = (a->floor << 8) | v[i];
    return 1;
}

static void aid_remove(const aid_t *a) {
    for (int i = 0; i < naids; i++)
        if (aids[i].len == a->len && !memcmp(aids[i].id, a->id, a->len)) { aids[i] = aids[--naids]; i--; }
}

JNIEXPORT jint JNICALL J(CCupdateAIDAdd)(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    uint8_t buf[1024];
    aid_t a;
    if (len > (int)sizeof buf) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    if (!aid_from_tlv(buf, len, &a) || naids == 32) return -1;
    aid_remove(&a);
    aids[naids++] = a;
    KLOG("AID added (%d in list), floor limit %lu", naids, a.floor);
    return 0;
}

JNIEXPORT jint JNICALL J(CCupdateAIDRemove)(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    uint8_t buf[1024];
    aid_t a;
    if (len > (int)sizeof buf) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    if (!aid_from_tlv(buf, len, &a)) return -1;
    aid_remove(&a);
    return 0;
}

JNIEXPORT jint JNICALL J(CCupdateAIDClr)(JNIEnv *env, jclass cls) {
    naids = 0;
    KLOG("AID list cleared");
    return 0;
}

static int capk_key(JNIEnv *env, jbyteArray data, jint len, uint8_t rid[5], uint8_t *index) {
    uint8_t buf[1024];
    int l1, l2;
    if (len > (int)sizeof buf) return 0;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    const uint8_t *r = tlv_find(buf, len, 0x9F06, &l1), *x = tlv_find(buf, len, 0x9F22, &l2);
    if (!r || l1 != 5 || !x || l2 != 1 || !tlv_find(buf, len, 0xDF02, &l1) || !l1) return 0;
    memcpy(rid, r, 5);
    *index = x[0];
    return 1;
}

static void capk_remove(const uint8_t rid[5], uint8_t index) {
    for (int i = 0; i < ncapks; i++)
        if (!memcmp(capks[i].rid, rid, 5) && capks[i].index == index) { capks[i] = capks[--ncapks]; i--; }
}

JNIEXPORT jint JNICALL J(CCupdateCAPKAdd)(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    uint8_t rid[5], index;
    if (!capk_key(env, data, len, rid, &index) || ncapks == 32) return -1;
    capk_remove(rid, index);
    memcpy(capks[ncapks].rid, rid, 5);
    capks[ncapks++].index = index;
    KLOG("CAPK added (%d in list)", ncapks);
    return 0;
}

JNIEXPORT jint JNICALL J(CCupdateCAPKRemove)(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    uint8_t rid[5], index;
    if (!capk_key(env, data, len, rid, &index)) return -1;
    capk_remove(rid, index);
    return 0;
}

JNIEXPORT jint JNICALL J(CCupdateCAPKClr)(JNIEnv *env, jclass cls) {
    ncapks = 0;
    KLOG("CAPK list cleared");
    return 0;
}

/* Terminal data as TLVs (for example 9F33); each tag replaces its earlier value. */
JNIEXPORT void JNICALL J(CCsetEMVData)(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    uint8_t buf[512];
    int pos = 0, l, c;
    uint32_t t;
    const uint8_t *v;
    if (len > (int)sizeof buf) return;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    while (tlv_next(buf, len, &pos, &t, &l, &v, &c) && l <= 64) {
        int i = 0;
        while (i < nterm && termdata[i].tag != t) i++;
        if (i == 16) break;
        if (i == nterm) nterm++;
        termdata[i].tag = t; termdata[i].len = l;
        memcpy(termdata[i].v, v, l);
    }
}

static const uint8_t *term(uint32_t tag, int *len) {
    static const uint8_t caps[3] = {0xE0, 0xF8, 0xC8}; /* 9F33 before any is set */
    for (int i = 0; i < nterm; i++) if (termdata[i].tag == tag) { *len = termdata[i].len; return termdata[i].v; }
    if (tag == 0x9F33) { *len = 3; return caps; }
    return NULL;
}

/* ISO 9564 format 0 PIN block of the PIN (BCD digits, F-padded) with the PAN of the last card
 * found, under the next DUKPT PIN key. */
JNIEXPORT jint JNICALL J(CCenPinBlock)(JNIEnv *env, jclass cls, jbyteArray pin, jint len, jbyteArray epb, jbyteArray ksnOut) {
    uint8_t p[8], blk[8], pan[8] = {0}, key[16], ksn[10];
    char digits[16] = "", panf[20] = "0000";
    if (len > 8) return -1;
    (*env)->GetByteArrayRegion(env, pin, 0, len, (jbyte *)p);
    int n = 0;
    for (int i = 0; i < len * 2 && n < 12; i++) {
        int d = (p[i / 2] >> (i % 2 ? 0 : 4)) & 0xF;
        if (d > 9) break;
        digits[n++] = (char)('0' + d);
    }
    digits[n] = 0;
    char field[20];
    snprintf(field, sizeof field, "0%X%sFFFFFFFFFFFFFF", n, digits);
    hex2bin(field, blk, 8);
    int pl = (int)strlen(lastPan);
    if (pl >= 13) { memcpy(panf + 4, lastPan + pl - 13, 12); panf[16] = 0; hex2bin(panf, pan, 8); }
    for (int i = 0; i < 8; i++) blk[i] ^= pan[i];
    int r = dukpt_next(env, 3, key, ksn);
    if (r) return r;
    tdes_ecb(key, blk, blk, 8, 0);
    (*env)->SetByteArrayRegion(env, epb, 0, 8, (jbyte *)blk);
    (*env)->SetByteArrayRegion(env, ksnOut, 0, 10, (jbyte *)ksn);
    return 0;
}

/* ---------------- PBOC transaction ---------------- */
JNIEXPORT void JNICALL J(PBOCAllInit)(JNIEnv *env, jclass cls) {
    keep_class(env, cls);
    aborted = 0;
}

JNIEXPORT void JNICALL J(LogOutEnable)(JNIEnv *env, jclass cls, jint enable) {
    logOn = enable;
}

typedef struct { int type, other, amount, forceOnline; } pboc_arg;

/* The transaction is over once its result is out: the listener may start the next one at once. */
static void result(JNIEnv *e, int code) {
    pbocRunning = 0;
    KLOG("transaction result %d", code);
    cb(e, "JniABConTransactionResult", "(I)V", code);
}

static void fail(JNIEnv *e, int err) {
    cb(e, "JniABConError", "(I)V", err);
    result(e, 6);
}

static void *pboc_thread(void *p) {
    pboc_arg a = *(pboc_arg *)p;
    free(p);
    JNIEnv *e = attach();
    card_t c;
    int cand[8], nc = 0, l;
    uint8_t tvr[5] = {0}, cvmr[3] = {0x3F, 0x00, 0x00};
    if (!card_read(e, &c) || strcmp(c.type, "IC")) { fail(e, -2); goto done; } /* no card in the slot */

    /* application selection: card applications that a terminal AID selects */
    unsigned long floor = 0;
    for (int i = 0; i < c.napps; i++)
        for (int j = 0; j < naids; j++)
            if ((aids[j].len == c.aidlen[i] || (aids[j].partial && aids[j].len < c.aidlen[i])) &&
                !memcmp(aids[j].id, c.aid[i], aids[j].len)) { cand[nc++] = i; break; }
    if (!nc) { fail(e, -4); goto done; }
    int sel = 0;
    if (nc > 1) {
        char list[256] = "";
        for (int i = 0; i < nc; i++) { strcat(list, c.label[cand[i]]); strcat(list, "\r\n"); }
        ask(A_APP);
        cb(e, "JniABConSelectApplication", "([B)V", jbytes(e, list, (int)strlen(list)));
        if (!wait_answer(A_APP, 60) || ans_int[A_APP] < 0 || ans_int[A_APP] >= nc) { result(e, 3); goto done; }
        sel = ans_int[A_APP];
    }
    int app = cand[sel];
    for (int j = 0; j < naids; j++)
        if (!memcmp(aids[j].id, c.aid[app], aids[j].len)) floor = aids[j].floor;
    int haveCapk = 0;
    for (int i = 0; i < ncapks; i++) if (!memcmp(capks[i].rid, c.aid[app], 5)) haveCapk = 1;
    if (!haveCapk) tvr[0] |= 0x80; /* offline data authentication not performed */

    ask(A_CONFIRM);
    cb(e, "JniABConConfirmCardInfo", "([B)V", jbytes(e, c.pan, (int)strlen(c.pan)));
    if (!wait_answer(A_CONFIRM, 60) || !ans_int[A_CONFIRM]) { result(e, 3); goto done; }

    /* cardholder verification */
    const uint8_t *caps = term(0x9F33, &l);
    if (!strcmp(c.cvm, "onlinepin")) {
        if (!(caps[1] & 0x40)) { tvr[2] |= 0x10; cvmr[0] = 0x42; cvmr[2] = 0x01; } /* no online PIN here */
        else {
            ask(A_PIN);
            cb(e, "JniABConRequestInputPIN", "(II)V", 1, 0);
            if (!wait_answer(A_PIN, 130)) { result(e, 3); goto done; }
            cvmr[0] = 0x42; cvmr[1] = 0x03;
            if (ans_len[A_PIN]) cvmr[2] = 0x00; else { tvr[2] |= 0x08; cvmr[2] = 0x01; } /* PIN bypassed */
        }
    } else if (!strcmp(c.cvm, "cert")) {
        char *num = strchr(c.cert, ':');
        int ct = atoi(c.cert);
        num = num ? num + 1 : c.cert;
        ask(A_CERT);
        cb(e, "JniABConConfirmCertInfo", "(I[B)V", ct, jbytes(e, num, (int)strlen(num)));
        if (!wait_answer(A_CERT, 60)) { result(e, 3); goto done; }
        cvmr[0] = 0x05; cvmr[1] = 0x00;
        if (ans_int[A_CERT]) cvmr[2] = 0x02; else { tvr[2] |= 0x80; cvmr[2] = 0x01; }
    } else {
        cvmr[0] = 0x1F; cvmr[1] = 0x03; cvmr[2] = 0x02;
    }

    /* terminal risk management: offline within the floor limit unless online is forced */
    if ((unsigned long)a.amount > floor) tvr[3] |= 0x80;
    if (!a.forceOnline && !tvr[3] && !tvr[2]) { result(e, 1); goto done; }

    /* ARQC and the online request (field 55, encrypted under the EMV key) */
    uint8_t f55[512], data[64], un[4], atc[2] = {(uint8_t)(c.atc >> 8), (uint8_t)c.atc}, amt[6], oth[6], date[3], t2[24];
    uint8_t cid = 0x80, ttype = a.type == 9 ? 0x09 : a.type == 10 ? 0x20 : a.type == 11 ? 0x31 : 0x00, pan[12], exp[3];
    time_t now = time(NULL);
    struct tm tmv;
    localtime_r(&now, &tmv);
    num_bcd((tmv.tm_year % 100) * 10000 + (tmv.tm_mon + 1) * 100 + tmv.tm_mday, date, 3);
    num_bcd((unsigned)a.amount, amt, 6);
    num_bcd((unsigned)a.other, oth, 6);
    random_bytes(un, 4);
    int dl = 0;
    memcpy(data + dl, amt, 6); dl += 6; memcpy(data + dl, oth, 6); dl += 6; memcpy(data + dl, un, 4); dl += 4;
    memcpy(data + dl, atc, 2); dl += 2; memcpy(data + dl, tvr, 5); dl += 5; memcpy(data + dl, date, 3); dl += 3;
    data[dl++] = ttype;
    uint8_t arqc[8];
    card_cryptogram(&c, data, dl, arqc);
    char panh[32];
    snprintf(panh, sizeof panh, "%s%s", c.pan, strlen(c.pan) % 2 ? "F" : "");
    int pl = hex2bin(panh, pan, 12);
    char exph[16];
    snprintf(exph, sizeof exph, "%s31", c.exp);
    hex2bin(exph, exp, 3);
    int n = 0;
    n = tlv_put(f55, n, 0x9F26, arqc, 8);
    n = tlv_put(f55, n, 0x9F27, &cid, 1);
    n = tlv_put(f55, n, 0x9F37, un, 4);
    n = tlv_put(f55, n, 0x9F36, atc, 2);
    n = tlv_put(f55, n, 0x95, tvr, 5);
    n = tlv_put(f55, n, 0x9A, date, 3);
    n = tlv_put(f55, n, 0x9C, &ttype, 1);
    n = tlv_put(f55, n, 0x9F02, amt, 6);
    n = tlv_put(f55, n, 0x9F03, oth, 6);
    n = tlv_put(f55, n, 0x84, c.aid[app], c.aidlen[app]);
    n = tlv_put(f55, n, 0x9F34, cvmr, 3);
    n = tlv_put(f55, n, 0x5A, pan, pl);
    n = tlv_put(f55, n, 0x5F24, exp, 3);
    n = tlv_put(f55, n, 0x57, t2, card_track2eq(&c, t2));
    for (int i = 0; i < nterm; i++) n = tlv_put(f55, n, termdata[i].tag, termdata[i].v, termdata[i].len);
    if (!nterm) n = tlv_put(f55, n, 0x9F33, caps, 3);
    uint8_t enc[520], ksn[10];
    int el = dukpt_encrypt(e, 2, f55, n, enc, ksn);
    if (el < 0) { fail(e, -5); goto done; } /* no EMV key injected */
    ask(A_ONLINE);
    cb(e, "JniABConRequestOnlineProcess", "([B[B)V", jbytes(e, enc, el), jbytes(e, ksn, 10));
    if (!wait_answer(A_ONLINE, 90)) { result(e, 3); goto done; }
    int approved = ans_int[A_ONLINE] == 1 && ans_len[A_ONLINE] == 2 && !memcmp(ans_buf[A_ONLINE], "00", 2);
    result(e, approved ? 1 : 2);
done:
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Called as (trans type, other amount, amount, supportQ, supportSM, supportSec, qForceOnline,
 * merchant name, merchant id, terminal id, needCDCVM, outputLog). */
JNIEXPORT void JNICALL J(CCstartPBOC)(JNIEnv *env, jclass cls, jint type, jint other, jint amount, jint q, jint sm,
                                      jint sec, jint forceOnline, jbyteArray name, jbyteArray mid, jbyteArray tid,
                                      jint cdcvm, jint outLog) {
    keep_class(env, cls);
    if (pbocRunning) { KLOG("transaction already running"); return; }
    pbocRunning = 1;
    aborted = 0;
    pboc_arg *a = malloc(sizeof *a);
    a->type = type; a->other = other; a->amount = amount; a->forceOnline = forceOnline;
    KLOG("start PBOC type %d amount %d", type, amount);
    start_thread(pboc_thread, a);
}

JNIEXPORT void JNICALL J(CCabortPBOC)(JNIEnv *env, jclass cls) {
    if (pbocRunning) do_abort();
}

JNIEXPORT void JNICALL J(CCimportAppSelect)(JNIEnv *env, jclass cls, jint index) {
    answer(A_APP, index, NULL, 0);
}

JNIEXPORT void JNICALL J(CCimportCardConfirmResult)(JNIEnv *env, jclass cls, jint ok) {
    answer(A_CONFIRM, ok, NULL, 0);
}

JNIEXPORT void JNICALL J(CCimportCertConfirmResult)(JNIEnv *env, jclass cls, jint ok) {
    answer(A_CERT, ok, NULL, 0);
}

JNIEXPORT void JNICALL J(CCimportPin)(JNIEnv *env, jclass cls, jint type, jbyteArray pin, jint len) {
    uint8_t buf[64];
    if (!pin || len <= 0 || len > 64) len = 0;
    else (*env)->GetByteArrayRegion(env, pin, 0, len, (jbyte *)buf);
    answer(A_PIN, type, buf, len);
}

JNIEXPORT void JNICALL J(CCinputOnlineResult)(JNIEnv *env, jclass cls, jbyte online, jbyteArray resp, jint respLen,
                                              jbyteArray auth, jint authLen, jbyteArray f55, jint f55Len) {
    uint8_t buf[8];
    if (respLen > 8) respLen = 8;
    if (respLen > 0) (*env)->GetByteArrayRegion(env, resp, 0, respLen, (jbyte *)buf);
    answer(A_ONLINE, online, buf, respLen);
}
