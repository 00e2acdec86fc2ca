/*
 * Stand-in for the face engine (libelvetia_silent), which can't be had here. It computes from
 * each NV21 frame it is given: the face is the bounding box of the luma pixels that differ from
 * the top-left pixel, its brightness the mean luma inside, and its edge sharp or soft by the
 * largest step across the box's border. Frames with a face are kept for getCollectedImages.
 * The engine's licence check (init, initDetector) always refuses.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define BACKGROUND_THRESHOLD 24
#define SHARP_STEP 40
#define MAX_KEPT 8
#define NO_FACE 3

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jbyte *kept[MAX_KEPT];
static jsize kept_length[MAX_KEPT];
static int kept_count = 0;

static void forget_kept(void) {
    for (int i = 0; i < kept_count; i++) {
        free(kept[i]);
    }
    kept_count = 0;
}

/* Keeps a copy of the frame, the oldest dropped once MAX_KEPT are held; returns the count. */
static int keep_frame(const jbyte *frame, jsize length) {
    pthread_mutex_lock(&lock);
    if (kept_count == MAX_KEPT) {
        free(kept[0]);
        memmove(kept, kept + 1, sizeof(kept[0]) * (MAX_KEPT - 1));
        memmove(kept_length, kept_length + 1, sizeof(kept_length[0]) * (MAX_KEPT - 1));
        kept_count--;
    }
    kept[kept_count] = malloc(length);
    memcpy(kept[kept_count], frame, length);
    kept_length[kept_count] = length;
    int count = ++kept_count;
    pthread_mutex_unlock(&lock);
    return count;
}

/* Raises *sharpest to the luma step between two neighbouring pixels, if it is larger. */
static void widen(int *sharpest, const unsigned char *y, int cols, int r1, int c1, int r2, int c2) {
    int step = abs(y[r1 * cols + c1] - y[r2 * cols + c2]);
    if (step > *sharpest) *sharpest = step;
}

static void set_floats(JNIEnv *env, jobject info, jclass cls, const char *name, const float *values, int n) {
    jfloatArray array = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, array, 0, n, values);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, name, "[F"), array);
}

/* width is 1.5 x the picture's width, height the picture's height: the luma plane comes first. */
JNIEXPORT jint JNICALL
Java_com_elvetia_voicenet_engine_FOSSilentEngine_imageDetect(JNIEnv *env, jclass clazz, jint width, jint height,
                                                             jbyteArray nv21, jint rotation, jobject info) {
    int cols = (int) (width / 1.5f), rows = height;
    jsize length = (*env)->GetArrayLength(env, nv21);
    if (cols <= 0 || rows <= 0 || length < cols * rows) {
        return NO_FACE;
    }
    jbyte *frame = (*env)->GetByteArrayElements(env, nv21, NULL);
    const unsigned char *y = (const unsigned char *) frame;
    int background = y[0];
    int left = cols, right = -1, top = rows, bottom = -1;
    for (int r = 0; r < rows; r++) {
        for (int c = 0; c < cols; c++) {
            if (abs(y[r * cols + c] - background) > BACKGROUND_THRESHOLD) {
                if (c < left) left = c;
                if (c > right) right = c;
                if (r < top) top = r;
                if (r > bottom) bottom = r;
            }
        }
    }
    jclass cls = (*env)->GetObjectClass(env, info);
    if (right < 0) {
        (*env)->ReleaseByteArrayElements(env, nv21, frame, JNI_ABORT);
        (*env)->SetShortField(env, info, (*env)->GetFieldID(env, cls, "face_status", "S"), 0);
        return NO_FACE;
    }
    int w = right - left + 1, h = bottom - top + 1;
    long sum = 0;
    int sharpest = 0;
    for (int r = top; r <= bottom; r++) {
        for (int c = left; c <= right; c++) {
            sum += y[r * cols + c];
        }
        if (left > 0) widen(&sharpest, y, cols, r, left, r, left - 1);
        if (right < cols - 1) widen(&sharpest, y, cols, r, right, r, right + 1);
    }
    for (int c = left; c <= right; c++) {
        if (top > 0) widen(&sharpest, y, cols, top, c, top - 1, c);
        if (bottom < rows - 1) widen(&sharpest, y, cols, bottom, c, bottom + 1, c);
    }
    /* The box in the upright picture, as the camera's rotation turns it. */
    float rect[4] = {left, top, w, h};
    if (rotation == 90) {
        rect[0] = rows - top - h; rect[1] = left; rect[2] = h; rect[3] = w;
    } else if (rotation == 180) {
        rect[0] = cols - left - w; rect[1] = rows - top - h;
    } else if (rotation == 270) {
        rect[0] = top; rect[1] = cols - left - w; rect[2] = h; rect[3] = w;
    }
    int collected = keep_frame(frame, length);
    (*env)->ReleaseByteArrayElements(env, nv21, frame, JNI_ABORT);

    set_floats(env, info, cls, "face_rect", rect, 4);
    (*env)->SetFloatField(env, info, (*env)->GetFieldID(env, cls, "brightness", "F"), (float) sum / (w * h));
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "blur", "I"), sharpest > SHARP_STEP ? 1 : 0);
    (*env)->SetShortField(env, info, (*env)->GetFieldID(env, cls, "face_status", "S"), 1);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "collected_image_count", "I"), collected);
    return 0;
}

/* Up to num kept frames as Image objects, newest first. */
JNIEXPORT jobject JNICALL
Java_com_elvetia_voicenet_engine_FOSSilentEngine_getCollectedImages(JNIEnv *env, jclass clazz, jint num, jlong last) {
    jclass list_class = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, list_class, (*env)->GetMethodID(env, list_class, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, list_class, "add", "(Ljava/lang/Object;)Z");
    jclass image_class = (*env)->FindClass(env, "com/elvetia/voicenet/engine/Image");
    jmethodID image_init = (*env)->GetMethodID(env, image_class, "<init>", "([B)V");
    pthread_mutex_lock(&lock);
    for (int i = kept_count - 1; i >= 0 && kept_count - i <= num; i--) {
        jbyteArray data = (*env)->NewByteArray(env, kept_length[i]);
        (*env)->SetByteArrayRegion(env, data, 0, kept_length[i], kept[i]);
        (*env)->CallBooleanMethod(env, list, add, (*env)->NewObject(env, image_class, image_init, data));
    }
    pthread_mutex_unlock(&lock);
    return list;
}

JNIEXPORT jint JNICALL
Java_com_elvetia_voicenet_engine_FOSSilentEngine_releaseDetector(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&lock);
    forget_kept();
    pthread_mutex_unlock(&lock);
    return 0;
}

static jstring refuse(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "{\"code\":10014,\"msg\":\"license refused\"}");
}

JNIEXPORT jstring JNICALL
Java_com_elvetia_voicenet_engine_FOSSilentEngine_init(JNIEnv *env, jclass clazz, jobject context, jstring license) {
    return refuse(env);
}

JNIEXPORT jstring JNICALL
Java_com_elvetia_voicenet_engine_FOSSilentEngine_initDetector(JNIEnv *env, jclass clazz, jobject context,
                                                              jstring license) {
    return refuse(env);
}

JNIEXPORT jint JNICALL
Java_com_elvetia_voicenet_engine_FOSSilentEngine_setFacePercent(JNIEnv *env, jclass clazz, jfloat min, jfloat max) {
    /* The face's size is judged on the Java side, so the range is only accepted. */
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_elvetia_voicenet_engine_FOSSilentEngine_getVersionNum(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}
