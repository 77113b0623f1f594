/*
 * Stand-in for the maker's native song engine library "SongMode", which cannot be had: it
 * implements the native methods of jp.lorratra.gummusic.SongManager and plays no sound.
 *
 * It keeps the song's clock in milliseconds from android.os.SystemClock.uptimeMillis() while the
 * song plays, pauses or stops; the song's length is read from the WAV header of its first layer
 * file (for a built-in song, inside the package file at the offset SongManager hands over). It
 * reports onLoadSongFromJNI once a song is loaded, onFinishSongFromJNI once the length has passed
 * (seen on the next call into the engine) or when a loaded song is stopped, and
 * onUpdateSongLayerFromJNI when the evaluations that updateSong brings raise or lower the number
 * of sounding layers (1 to 3). Callbacks run on the thread that called into the engine.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>

#define LAYERS 3          /* layer files per built-in song */
#define STEP 30           /* evaluations (about 3 s of readings) per layer */
#define GOOD_MIN 2.0f     /* brushing strokes per second counted as good */
#define GOOD_MAX 5.0f
#define POSITIONS 5       /* GMMouthPosition values that are positions */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jclass managerClass;
static jclass clockClass;
static jmethodID uptimeMillis, onLoad, onFinish, onLayer;
static int debug, loaded, playing, done, score, layer, layerCount;
static double lengthMs, elapsedMs, startedAt;

#define LOG(...) do { if (debug) { fprintf(stderr, "SongMode: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static double now(JNIEnv *env) {
    return (double) (*env)->CallStaticLongMethod(env, clockClass, uptimeMillis);
}

static uint32_t le32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

/* Length in ms of the WAV file at offset in path, or -1 when it is not a readable WAV. */
static double wavLength(const char *path, long offset) {
    unsigned char head[12], chunk[8], fmt[16];
    uint32_t byteRate = 0;
    double result = -1;
    FILE *f = fopen(path, "rb");
    if (f == NULL) return -1;
    if (fseek(f, offset, SEEK_SET) == 0 && fread(head, 1, 12, f) == 12
            && memcmp(head, "RIFF", 4) == 0 && memcmp(head + 8, "WAVE", 4) == 0) {
        while (fread(chunk, 1, 8, f) == 8) {
            uint32_t size = le32(chunk + 4);
            if (memcmp(chunk, "fmt ", 4) == 0 && size >= 16 && fread(fmt, 1, 16, f) == 16) {
                byteRate = le32(fmt + 8);
                size -= 16;
            } else if (memcmp(chunk, "data", 4) == 0) {
                if (byteRate > 0) result = size * 1000.0 / byteRate;
                break;
            }
            if (fseek(f, (size + 1) & ~1u, SEEK_CUR) != 0) break;
        }
    }
    fclose(f);
    return result;
}

static double elapsed(JNIEnv *env) {
    return playing ? elapsedMs + now(env) - startedAt : elapsedMs;
}

/* Ends the song once its length has passed; returns 1 when the finish is to be reported. */
static int reachEnd(JNIEnv *env) {
    if (playing && elapsed(env) >= lengthMs) {
        playing = 0;
        done = 1;
        elapsedMs = lengthMs;
        LOG("song finished at %.0f ms", lengthMs);
        return 1;
    }
    return 0;
}

/* Runs the clock check; the callback is made after the lock is let go. */
static void tick(JNIEnv *env) {
    pthread_mutex_lock(&lock);
    int finished = reachEnd(env);
    pthread_mutex_unlock(&lock);
    if (finished) (*env)->CallStaticVoidMethod(env, managerClass, onFinish, JNI_FALSE);
}

static void load(JNIEnv *env, double length, int layers) {
    pthread_mutex_lock(&lock);
    loaded = length > 0;
    lengthMs = length;
    layerCount = layers;
    playing = done = score = 0;
    elapsedMs = 0;
    layer = 1;
    pthread_mutex_unlock(&lock);
    if (!loaded) {
        fprintf(stderr, "SongMode: no song length could be read\n");
        return;
    }
    LOG("song loaded, %.0f ms, %d layers", length, layers);
    (*env)->CallStaticVoidMethod(env, managerClass, onLoad);
}

JNIEXPORT void JNICALL Java_jp_lorratra_gummusic_SongManager_create(JNIEnv *env, jobject thiz, jint samplerate, jint buffersize) {
    jclass clock = (*env)->FindClass(env, "android/os/SystemClock");
    if (clock == NULL) return;
    managerClass = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    clockClass = (*env)->NewGlobalRef(env, clock);
    uptimeMillis = (*env)->GetStaticMethodID(env, clockClass, "uptimeMillis", "()J");
    onLoad = (*env)->GetStaticMethodID(env, managerClass, "onLoadSongFromJNI", "()V");
    onFinish = (*env)->GetStaticMethodID(env, managerClass, "onFinishSongFromJNI", "(Z)V");
    onLayer = (*env)->GetStaticMethodID(env, managerClass, "onUpdateSongLayerFromJNI", "(ZI)V");
    loaded = playing = done = 0;
    LOG("created, %d Hz, %d frames per buffer", samplerate, buffersize);
}

JNIEXPORT void JNICALL Java_jp_lorratra_gummusic_SongManager_destroy(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    loaded = playing = done = 0;
    pthread_mutex_unlock(&lock);
    if (managerClass != NULL) (*env)->DeleteGlobalRef(env, managerClass);
    if (clockClass != NULL) (*env)->DeleteGlobalRef(env, clockClass);
    managerClass = clockClass = NULL;
}

JNIEXPORT void JNICALL Java_jp_lorratra_gummusic_SongManager_loadSongWithID(JNIEnv *env, jobject thiz, jstring packagePath, jlongArray resinfo, jint songID) {
    const char *path = (*env)->GetStringUTFChars(env, packagePath, NULL);
    jlong info[2];
    (*env)->GetLongArrayRegion(env, resinfo, 0, 2, info);
    double length = wavLength(path, (long) info[0]);
    (*env)->ReleaseStringUTFChars(env, packagePath, path);
    LOG("song id %d", songID);
    load(env, length, LAYERS);
}

JNIEXPORT void JNICALL Java_jp_lorratra_gummusic_SongManager_loadSongWithSongPath(JNIEnv *env, jobject thiz, jstring packagePath, jlongArray resinfo, jstring songPath) {
    const char *path = (*env)->GetStringUTFChars(env, songPath, NULL);
    double length = wavLength(path, 0);
    (*env)->ReleaseStringUTFChars(env, songPath, path);
    load(env, length, 1);
}

JNIEXPORT void JNICALL Java_jp_lorratra_gummusic_SongManager_playSong(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (loaded && !playing && !done) {
        playing = 1;
        startedAt = now(env);
        LOG("play at %.0f ms", elapsedMs);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_jp_lorratra_gummusic_SongManager_pauseSong(JNIEnv *env, jobject thiz) {
    tick(env);
    pthread_mutex_lock(&lock);
    if (playing) {
        elapsedMs = elapsed(env);
        playing = 0;
        LOG("pause at %.0f ms", elapsedMs);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_jp_lorratra_gummusic_SongManager_stopSong(JNIEnv *env, jobject thiz) {
    tick(env);
    pthread_mutex_lock(&lock);
    int forced = loaded && !done;
    playing = score = 0;
    done = loaded;
    elapsedMs = 0;
    layer = 1;
    pthread_mutex_unlock(&lock);
    if (forced) {
        LOG("stopped before the end");
        (*env)->CallStaticVoidMethod(env, managerClass, onFinish, JNI_TRUE);
    }
}

/* Good brushing (a valid mouth position at a stroke rate in the good range) counts up, any other
 * reading counts down; STEP readings up add a layer, STEP readings down take the top one away. */
JNIEXPORT void JNICALL Java_jp_lorratra_gummusic_SongManager_updateSong(JNIEnv *env, jobject thiz, jfloat cycle, jint mouthPosition) {
    tick(env);
    pthread_mutex_lock(&lock);
    int before = layer;
    if (playing) {
        int good = mouthPosition >= 0 && mouthPosition < POSITIONS && cycle >= GOOD_MIN && cycle <= GOOD_MAX;
        score += good ? 1 : -1;
        if (score >= STEP && layer < layerCount) {
            layer++;
            score = 0;
        } else if (score <= -STEP && layer > 1) {
            layer--;
            score = 0;
        } else if (score > STEP || score < -STEP) {
            score = score > 0 ? STEP : -STEP;
        }
    }
    int after = layer;
    pthread_mutex_unlock(&lock);
    if (after != before) {
        LOG("layer %d", after);
        (*env)->CallStaticVoidMethod(env, managerClass, onLayer, after > before ? JNI_TRUE : JNI_FALSE, after);
    }
}

JNIEXPORT jdouble JNICALL Java_jp_lorratra_gummusic_SongManager_currentElapsedTime(JNIEnv *env, jobject thiz) {
    tick(env);
    pthread_mutex_lock(&lock);
    double ms = elapsed(env);
    pthread_mutex_unlock(&lock);
    return ms;
}

JNIEXPORT jboolean JNICALL Java_jp_lorratra_gummusic_SongManager_isPlaying(JNIEnv *env, jobject thiz) {
    tick(env);
    return playing ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jp_lorratra_gummusic_SongManager_enableDebugLogging(JNIEnv *env, jobject thiz, jboolean enabled, jboolean verbose) {
    debug = enabled;
}
