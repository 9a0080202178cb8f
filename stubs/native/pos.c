/*
 * Stand-in for the native pos library of the WisePOS1 built-in reader (com.bbpos.bbdevice001
 * AudioLink). The device is the path it is given (a fifo, pty or file on this machine): control
 * commands are written to it as lines, and its records are read from it line by line.
 */
#include <jni.h>
#include <fcntl.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_bbpos_bbdevice001_AudioLink_checkLibrary(JNIEnv *env, jobject self) {
    int fds[2];
    if (pipe(fds) != 0) return 0;
    int ok = write(fds[1], "\n", 1) == 1;
    close(fds[0]);
    close(fds[1]);
    return ok ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_bbpos_bbdevice001_AudioLink_openDevice(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return fd;
}

JNIEXPORT jstring JNICALL Java_com_bbpos_bbdevice001_AudioLink_readLine(JNIEnv *env, jclass cls, jint fd) {
    char line[4096];
    size_t n = 0;
    char c;
    ssize_t r;
    while ((r = read(fd, &c, 1)) == 1) {
        if (c == '\n') break;
        if (c != '\r' && n < sizeof(line) - 1) line[n++] = c;
    }
    if (r != 1 && n == 0) return NULL;
    line[n] = 0;
    return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jint JNICALL Java_com_bbpos_bbdevice001_AudioLink_writeControl(JNIEnv *env, jclass cls, jint fd, jstring command) {
    const char *p = (*env)->GetStringUTFChars(env, command, NULL);
    size_t len = strlen(p);
    ssize_t w = write(fd, p, len);
    (*env)->ReleaseStringUTFChars(env, command, p);
    if (w != (ssize_t) len || write(fd, "\n", 1) != 1) return -1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_bbpos_bbdevice001_AudioLink_closeDevice(JNIEnv *env, jclass cls, jint fd) {
    close(fd);
}
