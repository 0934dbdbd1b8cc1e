/*
 * STAND-IN for the JNI library of hev-socks5-tunnel (libhev-socks5-tunnel.so), built by the Maven
 * build with gcc. Start checks that the TUN fd is open and the config file readable, then records
 * that the tunnel runs; stop clears that. It moves no packets.
 */
#include <fcntl.h>
#include <jni.h>
#include <unistd.h>

static int running;

JNIEXPORT jint JNICALL Java_com_garmeza_app_vpn_HevTunnel_nativeStart(JNIEnv *env, jclass cls, jstring config_path, jint tun_fd, jboolean process_lookup)
{
    const char *path;
    int readable;

    if (running)
        return -3;
    if (fcntl(tun_fd, F_GETFD) == -1)
        return -1;
    path = (*env)->GetStringUTFChars(env, config_path, NULL);
    if (!path)
        return -2;
    readable = access(path, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (!readable)
        return -2;
    running = process_lookup ? 2 : 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_garmeza_app_vpn_HevTunnel_nativeStop(JNIEnv *env, jclass cls)
{
    running = 0;
}
