/*
 * Stand-in for the missing native library libaesLibrary3.so (JNI), built by the pom with gcc.
 * The real library is not available; these functions do the work its callers need, from their
 * inputs alone:
 *   WMService.createTempKey      - a deterministic 128-bit key derived from the salt bytes
 *   WMService.createSimpleKey    - a 16-character ASCII Wi-Fi passphrase derived from an SSID
 *   WMService.createSsidKey      - a 63-character ASCII Wi-Fi passphrase derived from an SSID
 *   WMService.checkSimpleSsid    - recognises "Proj" + 4 digits + category + 2 hex flag digits
 *   ConnectionServerForVueMagic.pwEncryptPasswd - a 16-byte digest of password and challenge
 * The projector and VueMagic stand-ins (stubs/java/standin) compute the same values in Java.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/* FNV-1a over the bytes, started from seed, then a final avalanche. */
static uint32_t mix(uint32_t seed, const uint8_t *p, int n, int extra, int has_extra)
{
    uint32_t h = seed;
    for (int i = 0; i < n; ++i) {
        h = (h ^ p[i]) * 0x01000193u;
    }
    if (has_extra) {
        h = (h ^ (uint8_t)extra) * 0x01000193u;
    }
    h ^= h >> 16;
    h *= 0x85EBCA6Bu;
    h ^= h >> 13;
    h *= 0xC2B2AE35u;
    h ^= h >> 16;
    return h;
}

static uint32_t seed_of(int i)
{
    return 0x811C9DC5u + (uint32_t)i * 0x9E3779B9u;
}

JNIEXPORT void JNICALL Java_com_zennolor_avc_pj_WMService_createTempKey(
        JNIEnv *env, jobject self, jintArray param, jbyteArray salt, jint salt_len)
{
    jsize n = (*env)->GetArrayLength(env, salt);
    if (salt_len < n) {
        n = salt_len;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, salt, NULL);
    jint key[4];
    for (int i = 0; i < 4; ++i) {
        key[i] = (jint)mix(seed_of(i), (const uint8_t *)bytes, n, 0, 0);
    }
    (*env)->ReleaseByteArrayElements(env, salt, bytes, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, param, 0, 4, key);
}

static const char ALPHABET[] = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

/* Writes len passphrase characters derived from the SSID, then zeros to the end of out. */
static void passphrase(JNIEnv *env, jbyteArray ssid, jbyteArray out, int len)
{
    jsize n = (*env)->GetArrayLength(env, ssid);
    jsize outLen = (*env)->GetArrayLength(env, out);
    jbyte *bytes = (*env)->GetByteArrayElements(env, ssid, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    memset(dst, 0, outLen);
    for (int i = 0; i < len && i < outLen; ++i) {
        uint32_t h = mix(seed_of(i + 4), (const uint8_t *)bytes, n, len, 1);
        dst[i] = ALPHABET[h % (sizeof(ALPHABET) - 1)];
    }
    (*env)->ReleaseByteArrayElements(env, ssid, bytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
}

JNIEXPORT void JNICALL Java_com_zennolor_avc_pj_WMService_createSimpleKey(
        JNIEnv *env, jobject self, jbyteArray ssid, jbyteArray out)
{
    passphrase(env, ssid, out, 16);
}

JNIEXPORT void JNICALL Java_com_zennolor_avc_pj_WMService_createSsidKey(
        JNIEnv *env, jobject self, jbyteArray ssid, jbyteArray out)
{
    passphrase(env, ssid, out, 63);
}

static int is_hex(int c)
{
    return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
}

/*
 * A simple SSID is "Proj" + 4 decimal digits (device id) + a category character + 2 hex digits
 * (feature flags). On a match: networkId = the 4 digits and a 0 byte, category[0] = the category
 * character, flags[0..1] = the 2 hex digits; returns 1. Anything else returns 0.
 */
JNIEXPORT jint JNICALL Java_com_zennolor_avc_pj_WMService_checkSimpleSsid(
        JNIEnv *env, jobject self, jbyteArray ssidZ, jbyteArray networkId, jbyteArray category,
        jbyteArray flags)
{
    jsize n = (*env)->GetArrayLength(env, ssidZ);
    jbyte *s = (*env)->GetByteArrayElements(env, ssidZ, NULL);
    int len = 0;
    while (len < n && s[len] != 0) {
        ++len;
    }
    int ok = len >= 11 && memcmp(s, "Proj", 4) == 0;
    for (int i = 4; ok && i < 8; ++i) {
        ok = s[i] >= '0' && s[i] <= '9';
    }
    ok = ok && s[8] > ' ' && s[8] < 127 && is_hex(s[9]) && is_hex(s[10]);
    if (ok) {
        jbyte id[5] = { s[4], s[5], s[6], s[7], 0 };
        (*env)->SetByteArrayRegion(env, networkId, 0, 5, id);
        (*env)->SetByteArrayRegion(env, category, 0, 1, &s[8]);
        (*env)->SetByteArrayRegion(env, flags, 0, 2, &s[9]);
    }
    (*env)->ReleaseByteArrayElements(env, ssidZ, s, JNI_ABORT);
    return ok ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_zennolor_avc_pj_vuemagic_ConnectionServerForVueMagic_pwEncryptPasswd(
        JNIEnv *env, jobject self, jbyteArray password, jbyte challenge, jbyteArray hashed)
{
    jsize n = (*env)->GetArrayLength(env, password);
    jbyte *bytes = (*env)->GetByteArrayElements(env, password, NULL);
    jbyte out[16];
    for (int i = 0; i < 4; ++i) {
        uint32_t h = mix(seed_of(i + 100), (const uint8_t *)bytes, n, challenge, 1);
        for (int b = 0; b < 4; ++b) {
            out[i * 4 + b] = (jbyte)(h >> (8 * b));
        }
    }
    (*env)->ReleaseByteArrayElements(env, password, bytes, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, hashed, 0, 16, out);
}
