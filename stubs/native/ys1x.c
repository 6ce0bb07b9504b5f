/*
 * Stand-in for the game's native core (libys1x). It takes the input events that
 * EvsaVexGLSurfaceView hands to native code, prints each one on standard output and
 * reports it handled. It runs no game.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL
Java_com_evsavex_ys1x_view_EvsaVexGLSurfaceView_nativeOnKeyDown(JNIEnv *env, jclass cls, jint device, jint key)
{
    printf("ys1x: key down device=%d key=%d\n", device, key);
    fflush(stdout);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_evsavex_ys1x_view_EvsaVexGLSurfaceView_nativeOnKeyUp(JNIEnv *env, jclass cls, jint device, jint key)
{
    printf("ys1x: key up device=%d key=%d\n", device, key);
    fflush(stdout);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_evsavex_ys1x_view_EvsaVexGLSurfaceView_nativeProcessMotion(JNIEnv *env, jclass cls, jint device, jint motion, jfloat x, jfloat y)
{
    printf("ys1x: motion device=%d motion=%d x=%f y=%f\n", device, motion, x, y);
    fflush(stdout);
    return JNI_TRUE;
}
