/*
 * Stand-in for libpanel, the native helpers of com.obtenor.paint.utils.PanelUtils, which are not
 * served. f2f and f3f give the six vertices of the shape that joins two text-line rects, the same
 * shape PanelUtils.drawBetweenRect draws.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_obtenor_paint_utils_PanelUtils_init(JNIEnv *env, jclass cls) {
}

/* in: rect1 then rect2 as left, top, right, bottom; order: indices into in[], as x, y pairs */
static jfloatArray hexagon(JNIEnv *env, jfloatArray rects, const int order[12]) {
    jfloat in[8];
    jfloat out[12];
    (*env)->GetFloatArrayRegion(env, rects, 0, 8, in);
    for (int i = 0; i < 12; i++) out[i] = in[order[i]];
    jfloatArray result = (*env)->NewFloatArray(env, 12);
    (*env)->SetFloatArrayRegion(env, result, 0, 12, out);
    return result;
}

/* rect1 above rect2: its left bottom and top, its right top, then rect2's right top, right bottom, left bottom */
JNIEXPORT jfloatArray JNICALL Java_com_obtenor_paint_utils_PanelUtils_f2f(JNIEnv *env, jclass cls, jfloatArray rects) {
    static const int order[12] = {0, 3, 0, 1, 2, 1, 6, 5, 6, 7, 4, 7};
    return hexagon(env, rects, order);
}

/* rect1 below rect2: its left bottom and top, rect2's left top, right top, right bottom, then rect1's right bottom */
JNIEXPORT jfloatArray JNICALL Java_com_obtenor_paint_utils_PanelUtils_f3f(JNIEnv *env, jclass cls, jfloatArray rects,
                                                                         jint angle) {
    static const int order[12] = {0, 3, 0, 1, 4, 5, 6, 5, 6, 7, 2, 3};
    return hexagon(env, rects, order);
}
