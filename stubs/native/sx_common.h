/*
 * Shared part of the C stand-ins for the terminal's native libraries (BCMPEKernal, DukptJni,
 * RsaMethod, PayPassApi, PayWavApi): DES/3DES, BER-TLV, settings read from Java system
 * properties, the DUKPT key store that the secure processor would hold, and the card presented
 * to the readers. Each library compiles its own copy.
 *
 * Settings (Java system properties):
 *   selderix.keydir  directory of the key files (default java.io.tmpdir)
 *   selderix.card    the card presented to the readers, "type=IC|RF|MAG|BADSWIPE;k=v;..." with
 *                    pan, exp (YYMM), apps (AID:LABEL,...), cvm (onlinepin|cert|nocvm), cert
 *                    (TYPE:NUMBER), key (32 hex, the card's application key), atc, track1, track2.
 *                    Unset or empty: no card. A swipe (MAG, BADSWIPE) is read once; the
 *                    same value is not read again until the setting changes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define SX static __attribute__((unused))

/* ---------------- DES / 3DES (FIPS 46-3) ---------------- */
static const uint8_t IP[64] = {58,50,42,34,26,18,10,2,60,52,44,36,28,20,12,4,62,54,46,38,30,22,14,6,64,56,48,40,32,24,16,8,
    57,49,41,33,25,17,9,1,59,51,43,35,27,19,11,3,61,53,45,37,29,21,13,5,63,55,47,39,31,23,15,7};
static const uint8_t FP[64] = {40,8,48,16,56,24,64,32,39,7,47,15,55,23,63,31,38,6,46,14,54,22,62,30,37,5,45,13,53,21,61,29,
    36,4,44,12,52,20,60,28,35,3,43,11,51,19,59,27,34,2,42,10,50,18,58,26,33,1,41,9,49,17,57,25};
static const uint8_t EX[48] = {32,1,2,3,4,5,4,5,6,7,8,9,8,9,10,11,12,13,12,13,14,15,16,17,16,17,18,19,20,21,20,21,22,23,24,25,
    24,25,26,27,28,29,28,29,30,31,32,1};
static const uint8_t PP[32] = {16,7,20,21,29,12,28,17,1,15,23,26,5,18,31,10,2,8,24,14,32,27,3,9,19,13,30,6,22,11,4,25};
static const uint8_t PC1[56] = {57,49,41,33,25,17,9,1,58,50,42,34,26,18,10,2,59,51,43,35,27,19,11,3,60,52,44,36,
    63,55,47,39,31,23,15,7,62,54,46,38,30,22,14,6,61,53,45,37,29,21,13,5,28,20,12,4};
static const uint8_t PC2[48] = {14,17,11,24,1,5,3,28,15,6,21,10,23,19,12,4,26,8,16,7,27,20,13,2,41,52,31,37,47,55,30,40,
    51,45,33,48,44,49,39,56,34,53,46,42,50,36,29,32};
static const uint8_t SHIFTS[16] = {1,1,2,2,2,2,2,2,1,2,2,2,2,2,2,1};
static const uint8_t SBOX[8][64] = {
    {14,4,13,1,2,15,11,8,3,10,6,12,5,9,0,7,0,15,7,4,14,2,13,1,10,6,12,11,9,5,3,8,4,1,14,8,13,6,2,11,15,12,9,7,3,10,5,0,15,12,8,2,4,9,1,7,5,11,3,14,10,0,6,13},
    {15,1,8,14,6,11,3,4,9,7,2,13,12,0,5,10,3,13,4,7,15,2,8,14,12,0,1,10,6,9,11,5,0,14,7,11,10,4,13,1,5,8,12,6,9,3,2,15,13,8,10,1,3,15,4,2,11,6,7,12,0,5,14,9},
    {10,0,9,14,6,3,15,5,1,13,12,7,11,4,2,8,13,7,0,9,3,4,6,10,2,8,5,14,12,11,15,1,13,6,4,9,8,15,3,0,11,1,2,12,5,10,14,7,1,10,13,0,6,9,8,7,4,15,14,3,11,5,2,12},
    {7,13,14,3,0,6,9,10,1,2,8,5,11,12,4,15,13,8,11,5,6,15,0,3,4,7,2,12,1,10,14,9,10,6,9,0,12,11,7,13,15,1,3,14,5,2,8,4,3,15,0,6,10,1,13,8,9,4,5,11,12,7,2,14},
    {2,12,4,1,7,10,11,6,8,5,3,15,13,0,14,9,14,11,2,12,4,7,13,1,5,0,15,10,3,9,8,6,4,2,1,11,10,13,7,8,15,9,12,5,6,3,0,14,11,8,12,7,1,14,2,13,6,15,0,9,10,4,5,3},
    {12,1,10,15,9,2,6,8,0,13,3,4,14,7,5,11,10,15,4,2,7,12,9,5,6,1,13,14,0,11,3,8,9,14,15,5,2,8,12,3,7,0,4,10,1,13,11,6,4,3,2,12,9,5,15,10,11,14,1,7,6,0,8,13},
    {4,11,2,14,15,0,8,13,3,12,9,7,5,10,6,1,13,0,11,7,4,9,1,10,14,3,5,12,2,15,8,6,1,4,11,13,12,3,7,14,10,15,6,8,0,5,9,2,6,11,13,8,1,4,10,7,9,5,0,15,14,2,3,12},
    {13,2,8,4,6,15,11,1,10,9,3,14,5,0,12,7,1,15,13,8,10,3,7,4,12,5,6,11,0,14,9,2,7,11,4,1,9,12,14,2,0,6,10,13,15,3,5,8,2,1,14,7,4,10,8,13,15,12,9,0,3,5,6,11}};

static uint64_t perm(uint64_t in, const uint8_t *t, int n, int inbits) {
    uint64_t out = 0;
    for (int i = 0; i < n; i++) out = (out << 1) | ((in >> (inbits - t[i])) & 1);
    return out;
}

SX void des_block(const uint8_t key[8], const uint8_t in[8], uint8_t out[8], int decrypt) {
    uint64_t k = 0, d = 0, sub[16];
    for (int i = 0; i < 8; i++) { k = (k << 8) | key[i]; d = (d << 8) | in[i]; }
    uint64_t cd = perm(k, PC1, 56, 64);
    uint32_t c = (uint32_t)(cd >> 28), dd = (uint32_t)(cd & 0xFFFFFFF);
    for (int i = 0; i < 16; i++) {
        for (int s = 0; s < SHIFTS[i]; s++) {
            c = ((c << 1) | (c >> 27)) & 0xFFFFFFF;
            dd = ((dd << 1) | (dd >> 27)) & 0xFFFFFFF;
        }
        sub[i] = perm(((uint64_t)c << 28) | dd, PC2, 48, 56);
    }
    d = perm(d, IP, 64, 64);
    uint32_t l = (uint32_t)(d >> 32), r = (uint32_t)d;
    for (int i = 0; i < 16; i++) {
        uint64_t er = perm(r, EX, 48, 32) ^ sub[decrypt ? 15 - i : i];
        uint32_t s = 0;
        for (int j = 0; j < 8; j++) {
            int six = (int)((er >> (42 - 6 * j)) & 0x3F);
            s = (s << 4) | SBOX[j][(((six & 0x20) >> 4) | (six & 1)) * 16 + ((six >> 1) & 0xF)];
        }
        uint32_t t = l ^ (uint32_t)perm(s, PP, 32, 32);
        l = r;
        r = t;
    }
    d = perm(((uint64_t)r << 32) | l, FP, 64, 64);
    for (int i = 7; i >= 0; i--) { out[i] = (uint8_t)d; d >>= 8; }
}

/* Double-length 3DES (K1K2K1), ECB over whole 8-byte blocks. */
SX void tdes_ecb(const uint8_t key[16], const uint8_t *in, uint8_t *out, int len, int decrypt) {
    uint8_t a[8], b[8];
    for (int i = 0; i + 8 <= len; i += 8) {
        des_block(key, in + i, a, decrypt);
        des_block(key + 8, a, b, !decrypt);
        des_block(key, b, out + i, decrypt);
    }
}

/* ---------------- hex, random ---------------- */
SX int hex2bin(const char *hex, uint8_t *out, int max) {
    int n = 0;
    while (hex[0] && hex[1] && n < max) {
        unsigned v;
        if (sscanf(hex, "%2x", &v) != 1) break;
        out[n++] = (uint8_t)v;
        hex += 2;
    }
    return n;
}

SX void random_bytes(uint8_t *out, int n) {
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f || fread(out, 1, n, f) != (size_t)n) {
        for (int i = 0; i < n; i++) out[i] = (uint8_t)rand();
    }
    if (f) fclose(f);
}

/* ---------------- BER-TLV ---------------- */
/* Reads the TLV at *pos; returns 0 when none is left or it is malformed. */
SX int tlv_next(const uint8_t *p, int len, int *pos, uint32_t *tag, int *vlen, const uint8_t **val, int *constructed) {
    int i = *pos;
    if (i >= len) return 0;
    *constructed = (p[i] & 0x20) != 0;
    uint32_t t = p[i++];
    if ((t & 0x1F) == 0x1F) {
        do {
            if (i >= len) return 0;
            t = (t << 8) | p[i];
        } while (p[i++] & 0x80);
    }
    if (i >= len) return 0;
    int l = p[i++];
    if (l == 0x81) { if (i >= len) return 0; l = p[i++]; }
    else if (l == 0x82) { if (i + 1 >= len) return 0; l = (p[i] << 8) | p[i + 1]; i += 2; }
    if (i + l > len) return 0;
    *tag = t; *vlen = l; *val = p + i; *pos = i + l;
    return 1;
}

/* Finds tag anywhere in the TLVs, looking into constructed ones. */
SX const uint8_t *tlv_find(const uint8_t *p, int len, uint32_t want, int *vlen) {
    int pos = 0, l, c;
    uint32_t t;
    const uint8_t *v;
    while (tlv_next(p, len, &pos, &t, &l, &v, &c)) {
        if (t == want) { *vlen = l; return v; }
        if (c) {
            const uint8_t *r = tlv_find(v, l, want, vlen);
            if (r) return r;
        }
    }
    return NULL;
}

SX int tlv_put(uint8_t *out, int pos, uint32_t tag, const uint8_t *v, int vlen) {
    if (tag > 0xFFFFFF) out[pos++] = (uint8_t)(tag >> 24);
    if (tag > 0xFFFF) out[pos++] = (uint8_t)(tag >> 16);
    if (tag > 0xFF) out[pos++] = (uint8_t)(tag >> 8);
    out[pos++] = (uint8_t)tag;
    if (vlen >= 128) out[pos++] = 0x81;
    out[pos++] = (uint8_t)vlen;
    memcpy(out + pos, v, vlen);
    return pos + vlen;
}

/* Packs a decimal number into n BCD bytes (EMV numeric format). */
SX void num_bcd(unsigned long long v, uint8_t *out, int n) {
    for (int i = n - 1; i >= 0; i--) { out[i] = (uint8_t)(v % 10); v /= 10; out[i] |= (uint8_t)((v % 10) << 4); v /= 10; }
}

/* ---------------- settings ---------------- */
SX int getprop(JNIEnv *env, const char *name, char *buf, int size) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, m, key);
    buf[0] = 0;
    if (v) {
        const char *s = (*env)->GetStringUTFChars(env, v, NULL);
        snprintf(buf, size, "%s", s);
        (*env)->ReleaseStringUTFChars(env, v, s);
        (*env)->DeleteLocalRef(env, v);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
    return (int)strlen(buf);
}

SX void key_path(JNIEnv *env, const char *file, char *out, int size) {
    char dir[512];
    if (!getprop(env, "selderix.keydir", dir, sizeof dir)) getprop(env, "java.io.tmpdir", dir, sizeof dir);
    snprintf(out, size, "%s/%s", dir, file);
}

/* ---------------- DUKPT (ANSI X9.24-1) key store ---------------- */
/* Key types: 1 MSR, 2 EMV, 3 PIN, 4 MAC. The KSN is the injected KSN (up to 7 bytes, left
 * aligned) followed by a 21-bit transaction counter in its last three bytes. */
typedef struct { uint8_t present[5]; uint8_t ksn[5][10]; uint8_t ipek[5][16]; } dukpt_store;

SX void dukpt_load(JNIEnv *env, dukpt_store *s) {
    char path[600];
    key_path(env, "selderix_dukpt.bin", path, sizeof path);
    memset(s, 0, sizeof *s);
    FILE *f = fopen(path, "rb");
    if (f) { if (fread(s, sizeof *s, 1, f) != 1) memset(s, 0, sizeof *s); fclose(f); }
}

SX int dukpt_save(JNIEnv *env, const dukpt_store *s) {
    char path[600];
    key_path(env, "selderix_dukpt.bin", path, sizeof path);
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    int ok = fwrite(s, sizeof *s, 1, f) == 1;
    fclose(f);
    return ok ? 0 : -1;
}

/* Non-reversible key generation process on key register k with the 8-byte KSN register r. */
static void nrkgp(uint8_t k[16], const uint8_t r[8]) {
    uint8_t c1[8], c2[8], t[8];
    for (int i = 0; i < 8; i++) c2[i] = r[i] ^ k[8 + i];
    des_block(k, c2, t, 0);
    for (int i = 0; i < 8; i++) c2[i] = t[i] ^ k[8 + i];
    static const uint8_t C0[16] = {0xC0,0xC0,0xC0,0xC0,0,0,0,0,0xC0,0xC0,0xC0,0xC0,0,0,0,0};
    for (int i = 0; i < 16; i++) k[i] ^= C0[i];
    for (int i = 0; i < 8; i++) c1[i] = r[i] ^ k[8 + i];
    des_block(k, c1, t, 0);
    for (int i = 0; i < 8; i++) { k[i] = t[i] ^ k[8 + i]; k[8 + i] = c2[i]; }
}

/* Moves the counter of key type to the next usable value and gives that transaction's key with
 * the variant of its use (PIN for type 3, MAC for type 4, data otherwise) and the KSN. Returns 0,
 * or -2 when no key of that type was injected. */
SX int dukpt_next(JNIEnv *env, int type, uint8_t key[16], uint8_t ksn[10]) {
    dukpt_store s;
    dukpt_load(env, &s);
    if (type < 1 || type > 4 || !s.present[type]) return -2;
    uint8_t *k = s.ksn[type];
    uint32_t ctr = ((k[7] & 0x1F) << 16) | (k[8] << 8) | k[9];
    do ctr++; while (__builtin_popcount(ctr) > 10);
    k[7] = (uint8_t)((k[7] & 0xE0) | ((ctr >> 16) & 0x1F)); k[8] = (uint8_t)(ctr >> 8); k[9] = (uint8_t)ctr;
    uint8_t reg[8];
    memcpy(reg, k + 2, 8);
    reg[5] &= 0xE0; reg[6] = 0; reg[7] = 0;
    memcpy(key, s.ipek[type], 16);
    for (uint32_t bit = 0x100000; bit; bit >>= 1) {
        if (ctr & bit) {
            reg[5] |= (uint8_t)(bit >> 16); reg[6] |= (uint8_t)(bit >> 8); reg[7] |= (uint8_t)bit;
            nrkgp(key, reg);
        }
    }
    int v = type == 3 ? 7 : type == 4 ? 6 : 5; /* byte index of the variant's FF in each half */
    key[v] ^= 0xFF; key[8 + v] ^= 0xFF;
    memcpy(ksn, k, 10);
    return dukpt_save(env, &s) == 0 ? 0 : -1;
}

/* Encrypts data (padded with FF to whole blocks) under the next key of type; returns the
 * encrypted length, or a negative error. */
SX int dukpt_encrypt(JNIEnv *env, int type, const uint8_t *in, int len, uint8_t *out, uint8_t ksn[10]) {
    uint8_t key[16];
    int r = dukpt_next(env, type, key, ksn);
    if (r) return r;
    int n = (len + 7) / 8 * 8;
    memcpy(out, in, len);
    memset(out + len, 0xFF, n - len);
    tdes_ecb(key, out, out, n, 0);
    return n;
}

/* ---------------- the presented card ---------------- */
typedef struct {
    char type[12], pan[24], exp[8], cvm[16], cert[48], track1[96], track2[48];
    uint8_t aid[8][16], key[16];
    int aidlen[8], napps, atc, haskey;
    char label[8][20];
    char raw[1024]; /* the setting as read */
} card_t;

/* Reads the card now presented; returns 0 when there is none. */
SX int card_read(JNIEnv *env, card_t *c) {
    char buf[1024];
    memset(c, 0, sizeof *c);
    c->atc = 1;
    if (!getprop(env, "selderix.card", buf, sizeof buf)) return 0;
    memcpy(c->raw, buf, sizeof buf);
    for (char *save = NULL, *kv = strtok_r(buf, ";", &save); kv; kv = strtok_r(NULL, ";", &save)) {
        char *v = strchr(kv, '=');
        if (!v) continue;
        *v++ = 0;
        if (!strcmp(kv, "type")) snprintf(c->type, sizeof c->type, "%s", v);
        else if (!strcmp(kv, "pan")) snprintf(c->pan, sizeof c->pan, "%s", v);
        else if (!strcmp(kv, "exp")) snprintf(c->exp, sizeof c->exp, "%s", v);
        else if (!strcmp(kv, "cvm")) snprintf(c->cvm, sizeof c->cvm, "%s", v);
        else if (!strcmp(kv, "cert")) snprintf(c->cert, sizeof c->cert, "%s", v);
        else if (!strcmp(kv, "track1")) snprintf(c->track1, sizeof c->track1, "%s", v);
        else if (!strcmp(kv, "track2")) snprintf(c->track2, sizeof c->track2, "%s", v);
        else if (!strcmp(kv, "atc")) c->atc = atoi(v);
        else if (!strcmp(kv, "key")) c->haskey = hex2bin(v, c->key, 16) == 16;
        else if (!strcmp(kv, "apps")) {
            for (char *s2 = NULL, *app = strtok_r(v, ",", &s2); app && c->napps < 8; app = strtok_r(NULL, ",", &s2)) {
                char *lab = strchr(app, ':');
                if (lab) *lab++ = 0;
                c->aidlen[c->napps] = hex2bin(app, c->aid[c->napps], 16);
                snprintf(c->label[c->napps], 20, "%s", lab ? lab : app);
                c->napps++;
            }
        }
    }
    if (!c->haskey) { /* no key given: the card's key is its PAN digits padded with F */
        char h[64];
        snprintf(h, sizeof h, "%sFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", c->pan);
        hex2bin(h, c->key, 16);
    }
    return c->type[0] != 0;
}

/* Track 2 equivalent data (tag 57): PAN D YYMM 201 ... padded with F. */
SX int card_track2eq(const card_t *c, uint8_t *out) {
    char t2[48];
    snprintf(t2, sizeof t2, "%sD%s201%s", c->pan, c->exp, strlen(c->pan) % 2 ? "F" : "");
    return hex2bin(t2, out, 24);
}

/* Application cryptogram: 3DES CBC-MAC under the card key over the transaction data. */
SX void card_cryptogram(const card_t *c, const uint8_t *data, int len, uint8_t out[8]) {
    uint8_t v[8] = {0};
    for (int i = 0; i < len; i += 8) {
        for (int j = 0; j < 8 && i + j < len; j++) v[j] ^= data[i + j];
        tdes_ecb(c->key, v, v, 8, 0);
    }
    memcpy(out, v, 8);
}

/* ---------------- waiting for the application's answers ---------------- */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static int answered[8], ans_int[8], ans_len[8];
static uint8_t ans_buf[8][512];
static volatile int aborted;

SX void ask(int k) {
    pthread_mutex_lock(&mu);
    answered[k] = 0;
    pthread_mutex_unlock(&mu);
}

/* Keeps the first answer to each ask; later ones, until the next ask, are dropped. */
SX void answer(int k, int v, const void *b, int len) {
    pthread_mutex_lock(&mu);
    if (answered[k]) { pthread_mutex_unlock(&mu); return; }
    ans_int[k] = v;
    ans_len[k] = b && len > 0 ? (len > 512 ? 512 : len) : 0;
    if (ans_len[k]) memcpy(ans_buf[k], b, ans_len[k]);
    answered[k] = 1;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

SX void do_abort(void) {
    pthread_mutex_lock(&mu);
    aborted = 1;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

/* Waits up to secs seconds for answer k; returns 1 when it came (and no abort did). */
SX int wait_answer(int k, int secs) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    ts.tv_sec += secs;
    pthread_mutex_lock(&mu);
    while (!answered[k] && !aborted)
        if (pthread_cond_timedwait(&cv, &mu, &ts)) break;
    int ok = answered[k] && !aborted;
    pthread_mutex_unlock(&mu);
    return ok;
}

/* ---------------- calls back into Java from the library's own threads ---------------- */
static JavaVM *jvm;
static jclass gcls;

SX void keep_class(JNIEnv *env, jclass cls) {
    if (!gcls) { (*env)->GetJavaVM(env, &jvm); gcls = (jclass)(*env)->NewGlobalRef(env, cls); }
}

SX void cb(JNIEnv *e, const char *name, const char *sig, ...) {
    va_list ap;
    va_start(ap, sig);
    jmethodID m = (*e)->GetStaticMethodID(e, gcls, name, sig);
    if (m) (*e)->CallStaticVoidMethodV(e, gcls, m, ap);
    va_end(ap);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
}

SX jbyteArray jbytes(JNIEnv *e, const void *p, int n) {
    jbyteArray a = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)p);
    return a;
}

SX void start_thread(void *(*fn)(void *), void *arg) {
    pthread_t t;
    pthread_create(&t, NULL, fn, arg);
    pthread_detach(t);
}
