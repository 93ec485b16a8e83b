/*
 * Stand-in for the maker's native libjnispeex, the native half of
 * com.opentok.media.jnispeex.JniSpeexCodec (absent from the SDK's files).
 * Written from the Java side's calls; the codec work is handed on to Debian's
 * libspeex (wideband, 16 kHz, 320-sample frames, quality 5: the 42-byte
 * frames SpeexNativeCodec allocates) and libspeexdsp's jitter buffer.
 * Instances live in the table of instances.h.
 */
#include "instances.h"
#include <stdlib.h>
#include <speex/speex.h>
#include <speex/speex_jitter.h>

#define MAX_FRAME_BYTES 2048
#define MAX_FRAME_SAMPLES 640

typedef struct {
    void *enc, *dec;
    SpeexBits encBits, decBits;
    JitterBuffer *jitter;
    int frameSize;
} Codec;

static void destroy(Codec *c) {
    speex_encoder_destroy(c->enc);
    speex_decoder_destroy(c->dec);
    speex_bits_destroy(&c->encBits);
    speex_bits_destroy(&c->decBits);
    jitter_buffer_destroy(c->jitter);
    free(c);
}

JNIEXPORT jboolean JNICALL Java_com_opentok_media_jnispeex_JniSpeexCodec_init(JNIEnv *env, jobject self) {
    int quality = 5;
    Codec *c = calloc(1, sizeof(Codec));
    if (c == NULL)
        return JNI_FALSE;
    c->enc = speex_encoder_init(speex_lib_get_mode(SPEEX_MODEID_WB));
    c->dec = speex_decoder_init(speex_lib_get_mode(SPEEX_MODEID_WB));
    speex_encoder_ctl(c->enc, SPEEX_SET_QUALITY, &quality);
    speex_encoder_ctl(c->enc, SPEEX_GET_FRAME_SIZE, &c->frameSize);
    speex_bits_init(&c->encBits);
    speex_bits_init(&c->decBits);
    c->jitter = jitter_buffer_init(c->frameSize);
    if (!attach(env, self, c)) {
        destroy(c);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_opentok_media_jnispeex_JniSpeexCodec_closeNative(JNIEnv *env, jobject self) {
    Codec *c = lookup(env, self);
    if (c == NULL)
        return JNI_FALSE;
    detach(env, self, c);
    destroy(c);
    return JNI_TRUE;
}

/* Encodes one frame of samples into encodedFrame; returns the bytes written. */
static jint encode(JNIEnv *env, Codec *c, const spx_int16_t *samples, jbyteArray encodedFrame) {
    char out[MAX_FRAME_BYTES];
    jsize cap = (*env)->GetArrayLength(env, encodedFrame);
    int n;
    speex_bits_reset(&c->encBits);
    speex_encode_int(c->enc, (spx_int16_t *) samples, &c->encBits);
    n = speex_bits_write(&c->encBits, out, cap < MAX_FRAME_BYTES ? cap : MAX_FRAME_BYTES);
    (*env)->SetByteArrayRegion(env, encodedFrame, 0, n, (jbyte *) out);
    return n;
}

JNIEXPORT jint JNICALL Java_com_opentok_media_jnispeex_JniSpeexCodec_encodeFrameNative(
        JNIEnv *env, jobject self, jshortArray samples, jbyteArray encodedFrame) {
    spx_int16_t in[MAX_FRAME_SAMPLES] = {0};
    jsize len = (*env)->GetArrayLength(env, samples);
    Codec *c = lookup(env, self);
    jint n;
    if (c == NULL)
        return -1;
    (*env)->GetShortArrayRegion(env, samples, 0, len < c->frameSize ? len : c->frameSize, in);
    n = encode(env, c, in, encodedFrame);
    pthread_mutex_unlock(&mutex);
    return n;
}

JNIEXPORT jint JNICALL Java_com_opentok_media_jnispeex_JniSpeexCodec_encodeDirectFrameNative(
        JNIEnv *env, jobject self, jobject samples, jbyteArray encodedFrame) {
    spx_int16_t in[MAX_FRAME_SAMPLES] = {0};
    const spx_int16_t *data = (*env)->GetDirectBufferAddress(env, samples);
    jlong len = (*env)->GetDirectBufferCapacity(env, samples) / 2;
    Codec *c;
    jint n, i;
    if (data == NULL || (c = lookup(env, self)) == NULL)
        return -1;
    for (i = 0; i < c->frameSize && i < len; i++)
        in[i] = data[i];
    n = encode(env, c, in, encodedFrame);
    pthread_mutex_unlock(&mutex);
    return n;
}

/* Decodes bytes (or conceals a lost frame when bytes is NULL) into samples; returns the samples written. */
static jint decode(JNIEnv *env, Codec *c, char *bytes, int len, jshortArray samples) {
    spx_int16_t out[MAX_FRAME_SAMPLES];
    jsize cap = (*env)->GetArrayLength(env, samples);
    int n = cap < c->frameSize ? cap : c->frameSize;
    if (bytes != NULL)
        speex_bits_read_from(&c->decBits, bytes, len);
    if (speex_decode_int(c->dec, bytes != NULL ? &c->decBits : NULL, out) != 0)
        return -1;
    (*env)->SetShortArrayRegion(env, samples, 0, n, out);
    return n;
}

JNIEXPORT jint JNICALL Java_com_opentok_media_jnispeex_JniSpeexCodec_decodeFrameNative(
        JNIEnv *env, jobject self, jbyteArray encodedFrame, jshortArray samples) {
    char in[MAX_FRAME_BYTES];
    jsize len = (*env)->GetArrayLength(env, encodedFrame);
    Codec *c = lookup(env, self);
    jint n;
    if (c == NULL)
        return -1;
    if (len > MAX_FRAME_BYTES)
        len = MAX_FRAME_BYTES;
    (*env)->GetByteArrayRegion(env, encodedFrame, 0, len, (jbyte *) in);
    n = decode(env, c, in, len, samples);
    pthread_mutex_unlock(&mutex);
    return n;
}

/* Puts an encoded frame into the jitter buffer, which copies it; timestamp is in samples. */
JNIEXPORT jboolean JNICALL Java_com_opentok_media_jnispeex_JniSpeexCodec_offerFrameNative(
        JNIEnv *env, jobject self, jbyteArray encodedFrame, jlong timestamp, jint seqno) {
    char in[MAX_FRAME_BYTES];
    jsize len = (*env)->GetArrayLength(env, encodedFrame);
    JitterBufferPacket packet;
    Codec *c = lookup(env, self);
    if (c == NULL)
        return JNI_FALSE;
    if (len > MAX_FRAME_BYTES)
        len = MAX_FRAME_BYTES;
    (*env)->GetByteArrayRegion(env, encodedFrame, 0, len, (jbyte *) in);
    packet.data = in;
    packet.len = len;
    packet.timestamp = (spx_uint32_t) timestamp;
    packet.span = c->frameSize;
    packet.sequence = (spx_uint16_t) seqno;
    packet.user_data = 0;
    jitter_buffer_put(c->jitter, &packet);
    pthread_mutex_unlock(&mutex);
    return JNI_TRUE;
}

/* Takes the next frame's worth of samples out of the jitter buffer, concealing a missing frame. */
JNIEXPORT jint JNICALL Java_com_opentok_media_jnispeex_JniSpeexCodec_pollFrameNative(
        JNIEnv *env, jobject self, jshortArray samples) {
    char out[MAX_FRAME_BYTES];
    JitterBufferPacket packet;
    Codec *c = lookup(env, self);
    jint n;
    if (c == NULL)
        return -1;
    packet.data = out;
    packet.len = sizeof(out);
    if (jitter_buffer_get(c->jitter, &packet, c->frameSize, NULL) == JITTER_BUFFER_OK)
        n = decode(env, c, packet.data, packet.len, samples);
    else
        n = decode(env, c, NULL, 0, samples);
    jitter_buffer_tick(c->jitter);
    pthread_mutex_unlock(&mutex);
    return n;
}
