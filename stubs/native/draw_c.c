/*
 * Stand-in for libdraw_c, the native drawing engine behind com.obtenor.paint.PaintView, which is not
 * served. Accelerated drawing is a device feature that is absent here, so these calls draw nothing;
 * the signature check always answers "not signed".
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_obtenor_paint_PaintView_isSigned(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_obtenor_paint_PaintView_signX(JNIEnv *env, jclass cls, jstring info, jstring passwd) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_obtenor_paint_PaintView_erase(JNIEnv *env, jclass cls, jint width, jint height,
                                                             jint offx, jint offy) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_obtenor_paint_PaintView_handleOffset(JNIEnv *env, jclass cls, jint width, jint height,
                                                                    jint offx, jint offy, jint oldx, jint oldy,
                                                                    jobject bitmap) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_obtenor_paint_PaintView_touch(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint action,
                                                             jint pointId) {
    return 0;
}
