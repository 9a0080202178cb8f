/*
 * Stand-in for the native serial_port library of the built-in reader (com.bbpos.bbdevice001
 * SerialPort and SerialLink). It opens the path it is given (a tty, pty or fifo on this machine),
 * raw at the given speed when it is a terminal, and hands the descriptor to Java.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdlib.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baud) {
    switch (baud) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    default: return 0;
    }
}

JNIEXPORT jobject JNICALL Java_com_bbpos_bbdevice001_SerialPort_open(JNIEnv *env, jclass cls, jstring path, jint baud, jint flags) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return NULL;
    if (isatty(fd)) {
        struct termios cfg;
        speed_t speed = to_speed(baud);
        if (speed == 0 || tcgetattr(fd, &cfg) != 0) { close(fd); return NULL; }
        cfmakeraw(&cfg);
        cfsetispeed(&cfg, speed);
        cfsetospeed(&cfg, speed);
        if (tcsetattr(fd, TCSANOW, &cfg) != 0) { close(fd); return NULL; }
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID ctor = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    jfieldID field = (*env)->GetFieldID(env, fdClass, "fd", "I");
    jobject result = (*env)->NewObject(env, fdClass, ctor);
    (*env)->SetIntField(env, result, field, fd);
    return result;
}

JNIEXPORT void JNICALL Java_com_bbpos_bbdevice001_SerialPort_close(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fdField = (*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;");
    jobject fdObj = (*env)->GetObjectField(env, self, fdField);
    if (fdObj == NULL) return;
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID field = (*env)->GetFieldID(env, fdClass, "fd", "I");
    int fd = (*env)->GetIntField(env, fdObj, field);
    if (fd >= 0) close(fd);
    (*env)->SetIntField(env, fdObj, field, -1);
}

/* 1 when a terminal can be configured here: a pseudo-terminal is opened and set raw. */
JNIEXPORT jint JNICALL Java_com_bbpos_bbdevice001_SerialLink_checkLibrary(JNIEnv *env, jobject self) {
    int fd = posix_openpt(O_RDWR | O_NOCTTY);
    if (fd < 0) return 0;
    struct termios cfg;
    int ok = tcgetattr(fd, &cfg) == 0;
    close(fd);
    return ok ? 1 : 0;
}
