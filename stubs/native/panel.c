/*
 * Stand-in for libpanel, the native helpers of com.obtenor.paint.utils.PanelUtils, which are not
 * served. f2f and f3f give the six vertices of the shape that joins two text-line rects, the same
 * shape PanelUtils.drawBetweenRect draws; isIntersectLine tests two segments. The engine's pen
 * dynamics are replaced by a plain rule (the width changes linearly with speed up to a limit), and
 * its checks (valid, chs) always refuse.
 */
#include <jni.h>

static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

JNIEXPORT jboolean JNICALL Java_com_obtenor_paint_utils_PanelUtils_valid(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_obtenor_paint_utils_PanelUtils_chs(JNIEnv *env, jclass cls, jobject context,
                                                                     jint locale) {
    return (*env)->NewStringUTF(env, "");
}

/* the part of the width that speed takes away grows with speed, up to the whole width at maxSpeed */
JNIEXPORT jfloat JNICALL Java_com_obtenor_paint_utils_PanelUtils_getPenWidth(JNIEnv *env, jclass cls, jfloat width,
                                                                            jfloat speed, jfloat maxSpeed) {
    return width * (0.6f + 0.4f * clamp01(speed / maxSpeed));
}

/* a brush thins as it speeds up, to half its width at maxSpeed */
JNIEXPORT jfloat JNICALL Java_com_obtenor_paint_utils_PanelUtils_getBrushWidth(JNIEnv *env, jclass cls, jfloat width,
                                                                              jfloat speed, jfloat maxSpeed) {
    return width * (1.0f - 0.5f * clamp01(speed / maxSpeed));
}

static float cross(float ax, float ay, float bx, float by, float cx, float cy) {
    return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
}

static int onSegment(float ax, float ay, float bx, float by, float px, float py) {
    return (px >= (ax < bx ? ax : bx)) && (px <= (ax > bx ? ax : bx))
        && (py >= (ay < by ? ay : by)) && (py <= (ay > by ? ay : by));
}

JNIEXPORT jboolean JNICALL Java_com_obtenor_paint_utils_PanelUtils_isIntersectLine(
        JNIEnv *env, jclass cls, jfloat p1x, jfloat p1y, jfloat p2x, jfloat p2y,
        jfloat p3x, jfloat p3y, jfloat p4x, jfloat p4y) {
    float d1 = cross(p3x, p3y, p4x, p4y, p1x, p1y);
    float d2 = cross(p3x, p3y, p4x, p4y, p2x, p2y);
    float d3 = cross(p1x, p1y, p2x, p2y, p3x, p3y);
    float d4 = cross(p1x, p1y, p2x, p2y, p4x, p4y);
    if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) return JNI_TRUE;
    if (d1 == 0 && onSegment(p3x, p3y, p4x, p4y, p1x, p1y)) return JNI_TRUE;
    if (d2 == 0 && onSegment(p3x, p3y, p4x, p4y, p2x, p2y)) return JNI_TRUE;
    if (d3 == 0 && onSegment(p1x, p1y, p2x, p2y, p3x, p3y)) return JNI_TRUE;
    if (d4 == 0 && onSegment(p1x, p1y, p2x, p2y, p4x, p4y)) return JNI_TRUE;
    return JNI_FALSE;
}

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
