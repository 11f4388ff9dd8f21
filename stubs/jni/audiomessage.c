/*
 * Plain stand-in for the native audio engine "audiomessage-jni" that
 * com.example.audiomessage.AudioMessage loads, written from that class's calls only. There is no
 * audio device here:
 * - Recording hears silence. OpenAudioInAudioTerm notes the start; CloseAudioInAudioTerm hands
 *   AudioMessage.OnSendPacket a WAV header (PCM, 16 bit, mono, at the rate given to
 *   OpenDeviceAudioTerm, 48000 by default) and then as many zero samples as the recording lasted,
 *   then calls AudioMessage.OnEndOfRecordData. The Java side writes the packets into its file.
 * - Playing reads the WAV file's header and, on a thread of its own, waits as long as the sound
 *   lasts, then calls AudioMessage.OnEndOfPlayWavFile; StopPlayWavFileAudioTerm ends it early
 *   without that call (the Java side tells its listener itself).
 * - GetWavFileTimeLengthAudioTerm gives a WAV file's length from its header in whole seconds
 *   (rounded to the nearest), or -1 when the file is not a readable WAV file.
 * The other calls only answer true. Plain C and pthreads.
 * Build: gcc -shared -fPIC -O2 -o target/native/libaudiomessage-jni.so stubs/jni/audiomessage.c
 *        -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define WAV_HEADER_SIZE 44
#define PACKET_SIZE 9600

static JavaVM *g_vm = NULL;
static jclass g_class = NULL;
static jmethodID g_on_send_packet = NULL;
static jmethodID g_on_end_of_play = NULL;
static jmethodID g_on_end_of_record = NULL;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;

static int g_sample_rate = 48000;
static int g_recording = 0;
static struct timespec g_record_start;

static int g_play_thread_live = 0;
static int g_stop_play = 0;
static long long g_play_ms = 0;
static pthread_t g_play_thread;

static void put_le16(unsigned char *p, unsigned int v)
{
    p[0] = (unsigned char) (v & 0xff);
    p[1] = (unsigned char) ((v >> 8) & 0xff);
}

static void put_le32(unsigned char *p, unsigned long v)
{
    p[0] = (unsigned char) (v & 0xff);
    p[1] = (unsigned char) ((v >> 8) & 0xff);
    p[2] = (unsigned char) ((v >> 16) & 0xff);
    p[3] = (unsigned char) ((v >> 24) & 0xff);
}

static unsigned long get_le32(const unsigned char *p)
{
    return (unsigned long) p[0] | ((unsigned long) p[1] << 8) | ((unsigned long) p[2] << 16)
            | ((unsigned long) p[3] << 24);
}

/* Length of a WAV file's sound in milliseconds, from its fmt and data chunks; -1 when unreadable. */
static long long wav_length_ms(const char *path)
{
    unsigned char buf[16];
    unsigned long byte_rate = 0;
    long long result = -1;
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    if (fread(buf, 1, 12, f) != 12 || memcmp(buf, "RIFF", 4) != 0 || memcmp(buf + 8, "WAVE", 4) != 0) {
        fclose(f);
        return -1;
    }
    while (fread(buf, 1, 8, f) == 8) {
        unsigned long size = get_le32(buf + 4);
        if (memcmp(buf, "fmt ", 4) == 0) {
            if (size < 16 || fread(buf, 1, 16, f) != 16) {
                break;
            }
            byte_rate = get_le32(buf + 8);
            size -= 16;
        } else if (memcmp(buf, "data", 4) == 0) {
            if (byte_rate > 0) {
                result = (long long) size * 1000 / byte_rate;
            }
            break;
        }
        /* Chunks are padded to an even size. */
        if (fseek(f, (long) (size + (size & 1)), SEEK_CUR) != 0) {
            break;
        }
    }
    fclose(f);
    return result;
}

/* wav_length_ms of the file a Java string names; -1 when the string is null or unreadable. */
static long long jstring_wav_length_ms(JNIEnv *env, jstring jpath)
{
    const char *path;
    long long ms;
    if (jpath == NULL) {
        return -1;
    }
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) {
        return -1;
    }
    ms = wav_length_ms(path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ms;
}

static void stop_play_thread(void)
{
    int live;
    pthread_mutex_lock(&g_lock);
    live = g_play_thread_live;
    g_stop_play = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
    if (live) {
        pthread_join(g_play_thread, NULL);
        g_play_thread_live = 0;
    }
}

static void *play_thread(void *arg)
{
    struct timespec deadline;
    int ended = 0;
    JNIEnv *env = NULL;
    (void) arg;

    pthread_mutex_lock(&g_lock);
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += (time_t) (g_play_ms / 1000);
    deadline.tv_nsec += (long) (g_play_ms % 1000) * 1000000L;
    if (deadline.tv_nsec >= 1000000000L) {
        deadline.tv_sec += 1;
        deadline.tv_nsec -= 1000000000L;
    }
    while (!g_stop_play) {
        if (pthread_cond_timedwait(&g_cond, &g_lock, &deadline) == ETIMEDOUT) {
            ended = !g_stop_play;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);

    if (ended && g_vm != NULL && g_class != NULL
            && (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) == JNI_OK) {
        (*env)->CallStaticVoidMethod(env, g_class, g_on_end_of_play);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    return NULL;
}

/* Keeps the class and its static callbacks for calls from any thread. */
JNIEXPORT void JNICALL Java_com_example_audiomessage_AudioMessage_SetJniEnvForCallBack(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->GetJavaVM(env, &g_vm);
    if (g_class != NULL) {
        (*env)->DeleteGlobalRef(env, g_class);
    }
    g_class = (jclass) (*env)->NewGlobalRef(env, cls);
    g_on_send_packet = (*env)->GetStaticMethodID(env, cls, "OnSendPacket", "([BI)V");
    if (g_on_send_packet == NULL) {
        return;
    }
    g_on_end_of_play = (*env)->GetStaticMethodID(env, cls, "OnEndOfPlayWavFile", "()V");
    if (g_on_end_of_play == NULL) {
        return;
    }
    g_on_end_of_record = (*env)->GetStaticMethodID(env, cls, "OnEndOfRecordData", "()V");
}

JNIEXPORT jboolean JNICALL Java_com_example_audiomessage_AudioMessage_CreateAudioTerm(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_example_audiomessage_AudioMessage_OpenDeviceAudioTerm(JNIEnv *env, jclass cls,
        jint nSamplesPerSec, jint audioDevice)
{
    (void) env;
    (void) cls;
    (void) audioDevice;
    if (nSamplesPerSec > 0) {
        g_sample_rate = nSamplesPerSec;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_example_audiomessage_AudioMessage_EnableAPMAudioTerm(JNIEnv *env, jclass cls,
        jboolean bEnable)
{
    (void) env;
    (void) cls;
    (void) bEnable;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_example_audiomessage_AudioMessage_EnableHPFinAPMAudioTerm(JNIEnv *env, jclass cls,
        jboolean bEnable)
{
    (void) env;
    (void) cls;
    (void) bEnable;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_example_audiomessage_AudioMessage_EnableNSinAPMAudioTerm(JNIEnv *env, jclass cls,
        jboolean bEnable)
{
    (void) env;
    (void) cls;
    (void) bEnable;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_example_audiomessage_AudioMessage_CloseDeviceAudioTerm(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    stop_play_thread();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_example_audiomessage_AudioMessage_OpenAudioInAudioTerm(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    clock_gettime(CLOCK_MONOTONIC, &g_record_start);
    g_recording = 1;
    return JNI_TRUE;
}

/* Hands on the recording: the WAV header, then silence for the time since OpenAudioInAudioTerm. */
JNIEXPORT jboolean JNICALL Java_com_example_audiomessage_AudioMessage_CloseAudioInAudioTerm(JNIEnv *env, jclass cls)
{
    struct timespec now;
    long long elapsed_ms;
    unsigned long data_size;
    unsigned long sent = 0;
    unsigned char header[WAV_HEADER_SIZE];
    jbyteArray packet;
    (void) cls;

    if (!g_recording) {
        return JNI_TRUE;
    }
    g_recording = 0;
    if (g_class == NULL) {
        return JNI_FALSE;
    }
    clock_gettime(CLOCK_MONOTONIC, &now);
    elapsed_ms = (long long) (now.tv_sec - g_record_start.tv_sec) * 1000
            + (now.tv_nsec - g_record_start.tv_nsec) / 1000000;
    if (elapsed_ms < 0) {
        elapsed_ms = 0;
    }
    /* 16-bit mono samples. */
    data_size = (unsigned long) (elapsed_ms * g_sample_rate / 1000) * 2;

    memcpy(header, "RIFF", 4);
    put_le32(header + 4, 36 + data_size);
    memcpy(header + 8, "WAVE", 4);
    memcpy(header + 12, "fmt ", 4);
    put_le32(header + 16, 16);
    put_le16(header + 20, 1);                                /* PCM */
    put_le16(header + 22, 1);                                /* mono */
    put_le32(header + 24, (unsigned long) g_sample_rate);
    put_le32(header + 28, (unsigned long) g_sample_rate * 2); /* bytes per second */
    put_le16(header + 32, 2);                                /* bytes per frame */
    put_le16(header + 34, 16);                               /* bits per sample */
    memcpy(header + 36, "data", 4);
    put_le32(header + 40, data_size);

    packet = (*env)->NewByteArray(env, PACKET_SIZE);
    if (packet == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetByteArrayRegion(env, packet, 0, WAV_HEADER_SIZE, (const jbyte *) header);
    (*env)->CallStaticVoidMethod(env, g_class, g_on_send_packet, packet, (jint) WAV_HEADER_SIZE);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->DeleteLocalRef(env, packet);
        return JNI_FALSE;
    }
    {
        /* A new Java array is zeroed; only the header went into it. */
        static const jbyte zeros[WAV_HEADER_SIZE] = { 0 };
        (*env)->SetByteArrayRegion(env, packet, 0, WAV_HEADER_SIZE, zeros);
    }
    while (sent < data_size) {
        unsigned long n = data_size - sent < PACKET_SIZE ? data_size - sent : PACKET_SIZE;
        (*env)->CallStaticVoidMethod(env, g_class, g_on_send_packet, packet, (jint) n);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->DeleteLocalRef(env, packet);
            return JNI_FALSE;
        }
        sent += n;
    }
    (*env)->DeleteLocalRef(env, packet);
    (*env)->CallStaticVoidMethod(env, g_class, g_on_end_of_record);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_example_audiomessage_AudioMessage_ReleaseAudioTerm(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    stop_play_thread();
}

JNIEXPORT jboolean JNICALL Java_com_example_audiomessage_AudioMessage_ResetInAudioTerm(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return JNI_TRUE;
}

/* Plays one file at a time: a new one ends the one before without its end call. */
JNIEXPORT jboolean JNICALL Java_com_example_audiomessage_AudioMessage_StartPlayWavFileAudioTerm(JNIEnv *env,
        jclass cls, jstring szFileToPlay, jint audioQueueID)
{
    long long ms = jstring_wav_length_ms(env, szFileToPlay);
    (void) cls;
    (void) audioQueueID;

    if (ms < 0) {
        return JNI_FALSE;
    }
    stop_play_thread();
    pthread_mutex_lock(&g_lock);
    g_stop_play = 0;
    g_play_ms = ms;
    pthread_mutex_unlock(&g_lock);
    if (pthread_create(&g_play_thread, NULL, play_thread, NULL) != 0) {
        return JNI_FALSE;
    }
    g_play_thread_live = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_example_audiomessage_AudioMessage_StopPlayWavFileAudioTerm(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    stop_play_thread();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_example_audiomessage_AudioMessage_GetWavFileTimeLengthAudioTerm(JNIEnv *env,
        jclass cls, jstring wavfile, jint audioQueueID)
{
    long long ms = jstring_wav_length_ms(env, wavfile);
    (void) cls;
    (void) audioQueueID;

    return ms < 0 ? -1 : (jint) ((ms + 500) / 1000);
}
