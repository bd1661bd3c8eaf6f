/*
 * Stand-in for the app's native library GetInfo-lib (class jp.co.dalratix.ux.playerport.service.GetInfo).
 * It holds no key: when it loads it makes a random AES-128 key and IV, 16 printable characters each,
 * as encryptPassword uses the UTF-8 bytes of conn1String (key) and conn2String (IV).
 */
#include <jni.h>
#include <stdio.h>

static char conn1[17];
static char conn2[17];

static int random_chars(FILE *urandom, char *out, int n)
{
    static const char chars[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    unsigned char bytes[16];
    int i;

    if (fread(bytes, 1, n, urandom) != (size_t) n)
        return 0;
    for (i = 0; i < n; i++)
        out[i] = chars[bytes[i] % 62];
    out[n] = '\0';
    return 1;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    FILE *urandom = fopen("/dev/urandom", "rb");
    int ok;

    if (urandom == NULL)
        return JNI_ERR;
    ok = random_chars(urandom, conn1, 16) && random_chars(urandom, conn2, 16);
    fclose(urandom);
    return ok ? JNI_VERSION_1_6 : JNI_ERR;
}

JNIEXPORT jstring JNICALL Java_jp_co_dalratix_ux_playerport_service_GetInfo_getConn1Data(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, conn1);
}

JNIEXPORT jstring JNICALL Java_jp_co_dalratix_ux_playerport_service_GetInfo_getConn2Data(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, conn2);
}
