/*
 * Stand-in for libRsaMethod.so, the terminal's RSA key service: makes an RSA-2048 key pair
 * (e = 65537) by hand with small big-number code, keeps it in <selderix.keydir>
 * (selderix_rsa.key: n || d; selderix_rsa_pub.pem: the public key as a PKCS#1 PEM), and
 * encrypts / decrypts with PKCS#1 v1.5 padding.
 */
#include "sx_common.h"

#define J(name) Java_com_selderix_i9000s_api_jni_RsaUtils_##name
#define NL 64 /* limbs of n */
#define PL 32 /* limbs of a prime */
typedef uint32_t u32;
typedef uint64_t u64;

static int bn_cmp(const u32 *a, const u32 *b, int L) {
    for (int i = L - 1; i >= 0; i--) if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
    return 0;
}

static u32 bn_sub(u32 *r, const u32 *a, const u32 *b, int L) {
    u64 borrow = 0;
    for (int i = 0; i < L; i++) {
        u64 t = (u64)a[i] - b[i] - borrow;
        r[i] = (u32)t;
        borrow = (t >> 63) & 1;
    }
    return (u32)borrow;
}

static u32 bn_mod_small(const u32 *a, int L, u32 m) {
    u64 r = 0;
    for (int i = L - 1; i >= 0; i--) r = ((r << 32) | a[i]) % m;
    return (u32)r;
}

/* Montgomery product r = a * b / 2^(32L) mod n (CIOS), n odd. */
static void mont_mul(u32 *r, const u32 *a, const u32 *b, const u32 *n, u32 ninv, int L) {
    u32 t[NL + 2] = {0};
    for (int i = 0; i < L; i++) {
        u64 c = 0;
        for (int j = 0; j < L; j++) { c = (u64)t[j] + (u64)a[j] * b[i] + (c >> 32); t[j] = (u32)c; }
        c = (u64)t[L] + (c >> 32); t[L] = (u32)c; t[L + 1] = (u32)(c >> 32);
        u32 m = t[0] * ninv;
        c = (u64)t[0] + (u64)m * n[0];
        for (int j = 1; j < L; j++) { c = (u64)t[j] + (u64)m * n[j] + (c >> 32); t[j - 1] = (u32)c; }
        c = (u64)t[L] + (c >> 32); t[L - 1] = (u32)c;
        t[L] = t[L + 1] + (u32)(c >> 32);
    }
    if (t[L] || bn_cmp(t, n, L) >= 0) bn_sub(t, t, n, L);
    memcpy(r, t, L * 4);
}

/* r = base^exp mod n, base < n, exp of elen limbs. */
static void bn_modexp(u32 *r, const u32 *base, const u32 *exp, int elen, const u32 *n, int L) {
    u32 x = n[0], r2[NL] = {0}, bm[NL], acc[NL], one[NL] = {1};
    for (int i = 0; i < 5; i++) x *= 2 - n[0] * x;
    u32 ninv = (u32)0 - x;
    r2[0] = 1;
    for (int i = 0; i < 64 * L; i++) { /* r2 = 2^(64L) mod n by doubling */
        u32 carry = r2[L - 1] >> 31;
        for (int j = L - 1; j > 0; j--) r2[j] = (r2[j] << 1) | (r2[j - 1] >> 31);
        r2[0] <<= 1;
        if (carry || bn_cmp(r2, n, L) >= 0) bn_sub(r2, r2, n, L);
    }
    mont_mul(bm, base, r2, n, ninv, L);
    mont_mul(acc, one, r2, n, ninv, L);
    for (int i = elen * 32 - 1; i >= 0; i--) {
        mont_mul(acc, acc, acc, n, ninv, L);
        if ((exp[i / 32] >> (i % 32)) & 1) mont_mul(acc, acc, bm, n, ninv, L);
    }
    mont_mul(r, acc, one, n, ninv, L);
}

static int is_probable_prime(const u32 *p) {
    static const u32 small[] = {3,5,7,11,13,17,19,23,29,31,37,41,43,47,53,59,61,67,71,73,79,83,89,97,101,103,107,109,113,
        127,131,137,139,149,151,157,163,167,173,179,181,191,193,197,199,211,223,227,229,233,239,241,251};
    for (unsigned i = 0; i < sizeof small / sizeof small[0]; i++) if (bn_mod_small(p, PL, small[i]) == 0) return 0;
    if (bn_mod_small(p, PL, 65537) == 1) return 0; /* e must not divide p - 1 */
    u32 d[PL], pm1[PL], one[PL] = {1}, a[PL] = {0}, x[PL], two[PL] = {2};
    bn_sub(pm1, p, one, PL);
    memcpy(d, pm1, sizeof d);
    int s = 0;
    while (!(d[0] & 1)) {
        for (int j = 0; j < PL - 1; j++) d[j] = (d[j] >> 1) | (d[j + 1] << 31);
        d[PL - 1] >>= 1;
        s++;
    }
    static const u32 bases[] = {2, 3, 5, 7, 11, 13, 17, 19};
    for (int b = 0; b < 8; b++) {
        a[0] = bases[b];
        bn_modexp(x, a, d, PL, p, PL);
        if (!bn_cmp(x, one, PL) || !bn_cmp(x, pm1, PL)) continue;
        int ok = 0;
        for (int i = 1; i < s && !ok; i++) {
            bn_modexp(x, x, two, 1, p, PL);
            ok = !bn_cmp(x, pm1, PL);
        }
        if (!ok) return 0;
    }
    return 1;
}

static void bn_mul(u32 *out, const u32 *a, const u32 *b) {
    memset(out, 0, NL * 4);
    for (int i = 0; i < PL; i++) {
        u64 c = 0;
        for (int j = 0; j < PL; j++) { c = (u64)out[i + j] + (u64)a[i] * b[j] + (c >> 32); out[i + j] = (u32)c; }
        out[i + PL] = (u32)(c >> 32);
    }
}

static void gen_prime(u32 *p) {
    random_bytes((uint8_t *)p, PL * 4);
    p[PL - 1] |= 0xC0000000u;
    p[0] |= 1;
    while (!is_probable_prime(p)) {
        u64 c = 2;
        for (int i = 0; i < PL && c; i++) { c += p[i]; p[i] = (u32)c; c >>= 32; }
    }
}

static void to_be(const u32 *a, int L, uint8_t *out) {
    for (int i = 0; i < L; i++) for (int b = 0; b < 4; b++) out[(L - 1 - i) * 4 + (3 - b)] = (uint8_t)(a[i] >> (8 * b));
}

static void from_be(const uint8_t *in, int L, u32 *a) {
    for (int i = 0; i < L; i++) {
        const uint8_t *q = in + (L - 1 - i) * 4;
        a[i] = ((u32)q[0] << 24) | ((u32)q[1] << 16) | ((u32)q[2] << 8) | q[3];
    }
}

static int load_key(JNIEnv *env, u32 *n, u32 *d) {
    char path[600];
    uint8_t buf[512];
    key_path(env, "selderix_rsa.key", path, sizeof path);
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    int ok = fread(buf, 1, 512, f) == 512;
    fclose(f);
    if (!ok) return -1;
    from_be(buf, NL, n);
    if (d) from_be(buf + 256, NL, d);
    return 0;
}

JNIEXPORT jint JNICALL J(generate_1key_1files)(JNIEnv *env, jclass cls) {
    u32 p[PL], q[PL], n[NL] = {0}, phi[NL + 1] = {0}, d[NL + 1] = {0};
    gen_prime(p);
    do gen_prime(q); while (!bn_cmp(p, q, PL));
    bn_mul(n, p, q);
    p[0] ^= 1; q[0] ^= 1; /* p - 1, q - 1: p and q are odd */
    bn_mul(phi, p, q);
    /* d = (1 + k * phi) / e for the k in 1..e-1 that makes it whole */
    const u32 e = 65537;
    u64 pm = bn_mod_small(phi, NL, e), k = 1;
    while ((1 + k * pm) % e) k++;
    u64 c = 1;
    for (int i = 0; i <= NL; i++) { c += (u64)phi[i] * k; d[i] = (u32)c; c >>= 32; }
    u64 rem = 0;
    for (int i = NL; i >= 0; i--) { u64 cur = (rem << 32) | d[i]; d[i] = (u32)(cur / e); rem = cur % e; }

    uint8_t buf[512], der[270];
    to_be(n, NL, buf);
    to_be(d, NL, buf + 256);
    char path[600];
    key_path(env, "selderix_rsa.key", path, sizeof path);
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    fwrite(buf, 1, 512, f);
    fclose(f);

    static const uint8_t head[9] = {0x30, 0x82, 0x01, 0x0A, 0x02, 0x82, 0x01, 0x01, 0x00};
    static const uint8_t tail[5] = {0x02, 0x03, 0x01, 0x00, 0x01};
    memcpy(der, head, 9);
    memcpy(der + 9, buf, 256);
    memcpy(der + 265, tail, 5);
    static const char *b64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    key_path(env, "selderix_rsa_pub.pem", path, sizeof path);
    f = fopen(path, "w");
    if (!f) return -1;
    fputs("-----BEGIN RSA PUBLIC KEY-----\n", f);
    for (int i = 0, col = 0; i < 270; i += 3) {
        u32 v = (u32)der[i] << 16 | (u32)der[i + 1] << 8 | der[i + 2];
        for (int s = 18; s >= 0; s -= 6) { fputc(b64[(v >> s) & 63], f); if (++col % 64 == 0) fputc('\n', f); }
    }
    fputs("\n-----END RSA PUBLIC KEY-----\n", f);
    fclose(f);
    return 0;
}

/* Copies the public key PEM (without its final line break) into out; returns its length. */
JNIEXPORT jint JNICALL J(get_1Pubkey_1files)(JNIEnv *env, jclass cls, jbyteArray out) {
    char path[600], buf[2048];
    key_path(env, "selderix_rsa_pub.pem", path, sizeof path);
    FILE *f = fopen(path, "r");
    if (!f) return -1;
    int n = (int)fread(buf, 1, sizeof buf, f);
    fclose(f);
    while (n > 0 && buf[n - 1] == '\n') n--;
    if (n > (*env)->GetArrayLength(env, out)) return -1;
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)buf);
    return n;
}

JNIEXPORT jint JNICALL J(RsaPubEncrypt)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen, jbyteArray out) {
    u32 n[NL], m[NL], c[NL], e[1] = {65537};
    uint8_t em[256];
    if (inLen > 245 || load_key(env, n, NULL)) return -1;
    em[0] = 0; em[1] = 2;
    int ps = 256 - 3 - inLen;
    random_bytes(em + 2, ps);
    for (int i = 2; i < 2 + ps; i++) while (!em[i]) random_bytes(em + i, 1);
    em[2 + ps] = 0;
    (*env)->GetByteArrayRegion(env, in, 0, inLen, (jbyte *)(em + 3 + ps));
    from_be(em, NL, m);
    bn_modexp(c, m, e, 1, n, NL);
    to_be(c, NL, em);
    (*env)->SetByteArrayRegion(env, out, 0, 256, (jbyte *)em);
    return 256;
}

JNIEXPORT jint JNICALL J(RsaPrivDecrypt)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen, jbyteArray out) {
    u32 n[NL], d[NL], m[NL], c[NL];
    uint8_t em[256];
    if (inLen != 256 || load_key(env, n, d)) return -1;
    (*env)->GetByteArrayRegion(env, in, 0, 256, (jbyte *)em);
    from_be(em, NL, c);
    if (bn_cmp(c, n, NL) >= 0) return -1;
    bn_modexp(m, c, d, NL, n, NL);
    to_be(m, NL, em);
    if (em[0] != 0 || em[1] != 2) return -1;
    int i = 2;
    while (i < 256 && em[i]) i++;
    if (i < 10 || i == 256) return -1;
    int len = 255 - i;
    if (len > (*env)->GetArrayLength(env, out)) return -1;
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *)(em + i + 1));
    return len;
}
