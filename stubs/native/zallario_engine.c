/*
 * Stand-in for libzallario_engine, the native side of com.zallario.engine.NativeEngine.
 *
 * The real library drives the audio device and runs ONNX inference of ContentVec, RMVPE and an
 * RVC voice model. This stub has no audio device and no inference: it only keeps the parameters
 * and flags NativeEngine sets, checks that model files exist and are not empty, and reports the
 * levels and latency a silent device would give.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <pthread.h>
#include <sys/stat.h>

#define SAMPLE_RATE 48000
#define BLOCK_SIZE 512
#define NUM_BLOCKS 2

/* Calls come from the main, IO and polling threads, so all state is read and written under lock. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int initialized;
static int running;
static int provider;
static int num_threads;
static float pitch_shift;
static float mix;
static float gain;
static int shared_loaded;
static int voice_loaded;

/* A model file must be a regular file with at least one byte. */
static int model_file_ok(JNIEnv *env, jstring path) {
    const char *p;
    struct stat st;
    int ok;

    if (path == NULL) return 0;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return 0;
    ok = stat(p, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_zallario_engine_NativeEngine_nativeInit(
        JNIEnv *env, jobject thiz, jint execution_provider, jint threads, jfloat pitch,
        jfloat mix_value, jfloat gain_value) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&lock);
    running = 0;
    shared_loaded = 0;
    voice_loaded = 0;
    provider = execution_provider;
    num_threads = threads;
    pitch_shift = pitch;
    mix = mix_value;
    gain = gain_value;
    initialized = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zallario_engine_NativeEngine_nativeStart(
        JNIEnv *env, jobject thiz) {
    int ok;
    (void) env; (void) thiz;
    pthread_mutex_lock(&lock);
    ok = initialized;
    if (ok) running = 1;
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_zallario_engine_NativeEngine_nativeStop(
        JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&lock);
    running = 0;
    pthread_mutex_unlock(&lock);
}

/* A failed load leaves no shared models loaded. */
JNIEXPORT jboolean JNICALL Java_com_zallario_engine_NativeEngine_nativeLoadSharedModels(
        JNIEnv *env, jobject thiz, jstring content_vec_path, jstring rmvpe_path) {
    int ok;
    (void) thiz;
    ok = model_file_ok(env, content_vec_path) && model_file_ok(env, rmvpe_path);
    pthread_mutex_lock(&lock);
    shared_loaded = ok;
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Replaces any loaded voice; a failed load leaves no voice loaded. */
JNIEXPORT jboolean JNICALL Java_com_zallario_engine_NativeEngine_nativeLoadVoiceModel(
        JNIEnv *env, jobject thiz, jstring path) {
    int ok;
    (void) thiz;
    ok = model_file_ok(env, path);
    pthread_mutex_lock(&lock);
    voice_loaded = ok;
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_zallario_engine_NativeEngine_nativeUnloadVoiceModel(
        JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&lock);
    voice_loaded = 0;
    pthread_mutex_unlock(&lock);
}

/* The parameter setters: each stores its value for the audio path to use. */
#define SETTER(name, type, field) \
    JNIEXPORT void JNICALL Java_com_zallario_engine_NativeEngine_##name( \
            JNIEnv *env, jobject thiz, type value) { \
        (void) env; (void) thiz; \
        pthread_mutex_lock(&lock); \
        field = value; \
        pthread_mutex_unlock(&lock); \
    }

SETTER(nativeSetPitchShift, jfloat, pitch_shift)
SETTER(nativeSetMix, jfloat, mix)
SETTER(nativeSetGain, jfloat, gain)
SETTER(nativeSetExecutionProvider, jint, provider)
SETTER(nativeSetNumThreads, jint, num_threads)

/* With no device the input is silence, so both levels are 0. */
JNIEXPORT jfloat JNICALL Java_com_zallario_engine_NativeEngine_nativeGetInputLevel(
        JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    return 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_zallario_engine_NativeEngine_nativeGetOutputLevel(
        JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    return 0.0f;
}

/* NUM_BLOCKS blocks of BLOCK_SIZE samples buffered while running (about 21.3 ms), 0 when stopped. */
JNIEXPORT jfloat JNICALL Java_com_zallario_engine_NativeEngine_nativeGetLatencyMs(
        JNIEnv *env, jobject thiz) {
    int r;
    (void) env; (void) thiz;
    pthread_mutex_lock(&lock);
    r = running;
    pthread_mutex_unlock(&lock);
    return r ? (jfloat) (NUM_BLOCKS * BLOCK_SIZE * 1000.0 / SAMPLE_RATE) : 0.0f;
}
