/*
 * Stand-in for the maker's native libh264dec, the native half of
 * com.opentok.media.h264dec.H264Decoder (absent from the SDK's files).
 * Written from the Java side's calls; decoding is handed on to Debian's
 * libavcodec. Input is one H.264 NAL unit per call, without start code (as
 * AvcDepacketizer and the fmtp sprop-parameter-sets give it). The output of
 * getNextFrameNative is 4 bytes a pixel, rows top to bottom, in the byte order
 * R, G, B, A (A = 0xff): the memory layout of Android's Bitmap.Config.ARGB_8888,
 * which the callers fill with copyPixelsFromBuffer.
 * Instances live in the table of instances.h.
 */
#include "instances.h"
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>


typedef struct {
    AVCodecContext *ctx;
    AVPacket *packet;
    AVFrame *decoded, *next;
    int ready;
} Decoder;

static void destroy(Decoder *d) {
    avcodec_free_context(&d->ctx);
    av_packet_free(&d->packet);
    av_frame_free(&d->decoded);
    av_frame_free(&d->next);
    free(d);
}

JNIEXPORT jboolean JNICALL Java_com_opentok_media_h264dec_H264Decoder_init(JNIEnv *env, jobject self) {
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    Decoder *d = calloc(1, sizeof(Decoder));
    if (codec == NULL || d == NULL)
        return JNI_FALSE;
    d->ctx = avcodec_alloc_context3(codec);
    d->packet = av_packet_alloc();
    d->decoded = av_frame_alloc();
    d->next = av_frame_alloc();
    if (d->ctx == NULL || d->packet == NULL || d->decoded == NULL || d->next == NULL) {
        destroy(d);
        return JNI_FALSE;
    }
    /* frames come out as soon as their last slice is in */
    d->ctx->thread_count = 1;
    d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    d->ctx->flags2 |= AV_CODEC_FLAG2_CHUNKS;
    if (avcodec_open2(d->ctx, codec, NULL) < 0) {
        destroy(d);
        return JNI_FALSE;
    }
    if (!attach(env, self, d)) {
        destroy(d);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_opentok_media_h264dec_H264Decoder_closeNative(JNIEnv *env, jobject self) {
    Decoder *d = lookup(env, self);
    if (d == NULL)
        return;
    detach(env, self, d);
    destroy(d);
}

/* Feeds one NAL unit (start code added here); returns whether a picture came out. */
static int feed(JNIEnv *env, Decoder *d, jbyteArray data, jint offset, jint length) {
    int got = 0;
    if (length <= 0 || offset < 0 || offset + length > (*env)->GetArrayLength(env, data)
            || av_new_packet(d->packet, length + 4) < 0)
        return 0;
    memcpy(d->packet->data, "\0\0\0\1", 4);
    (*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *) d->packet->data + 4);
    if (avcodec_send_packet(d->ctx, d->packet) >= 0) {
        while (avcodec_receive_frame(d->ctx, d->decoded) >= 0) {
            av_frame_unref(d->next);
            av_frame_move_ref(d->next, d->decoded);
            d->ready = got = 1;
        }
    }
    av_packet_unref(d->packet);
    return got;
}

JNIEXPORT void JNICALL Java_com_opentok_media_h264dec_H264Decoder_setSpsPpsNative(
        JNIEnv *env, jobject self, jbyteArray sps, jbyteArray pps) {
    Decoder *d = lookup(env, self);
    if (d == NULL)
        return;
    feed(env, d, sps, 0, (*env)->GetArrayLength(env, sps));
    feed(env, d, pps, 0, (*env)->GetArrayLength(env, pps));
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT jboolean JNICALL Java_com_opentok_media_h264dec_H264Decoder_decodeFrameNative(
        JNIEnv *env, jobject self, jbyteArray data, jint offset, jint length) {
    Decoder *d = lookup(env, self);
    int got;
    if (d == NULL)
        return JNI_FALSE;
    got = feed(env, d, data, offset, length);
    pthread_mutex_unlock(&mutex);
    return got ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_opentok_media_h264dec_H264Decoder_getNextFrameWidthNative(JNIEnv *env, jobject self) {
    Decoder *d = lookup(env, self);
    jint width;
    if (d == NULL)
        return 0;
    width = d->next->width;
    pthread_mutex_unlock(&mutex);
    return width;
}

JNIEXPORT jint JNICALL Java_com_opentok_media_h264dec_H264Decoder_getNextFrameHeightNative(JNIEnv *env, jobject self) {
    Decoder *d = lookup(env, self);
    jint height;
    if (d == NULL)
        return 0;
    height = d->next->height;
    pthread_mutex_unlock(&mutex);
    return height;
}

static unsigned char clamp(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* YUV 4:2:0 planar (BT.601, limited or full range) to R, G, B, A bytes. */
static void toRgba(const AVFrame *f, unsigned char *out) {
    int full = f->format == AV_PIX_FMT_YUVJ420P || f->color_range == AVCOL_RANGE_JPEG;
    int x, y;
    for (y = 0; y < f->height; y++) {
        const unsigned char *py = f->data[0] + y * f->linesize[0];
        const unsigned char *pu = f->data[1] + (y / 2) * f->linesize[1];
        const unsigned char *pv = f->data[2] + (y / 2) * f->linesize[2];
        for (x = 0; x < f->width; x++, out += 4) {
            int c = full ? 256 * py[x] : 298 * (py[x] - 16), u = pu[x / 2] - 128, v = pv[x / 2] - 128;
            out[0] = clamp((c + (full ? 359 : 409) * v + 128) >> 8);
            out[1] = clamp((c - (full ? 88 : 100) * u - (full ? 183 : 208) * v + 128) >> 8);
            out[2] = clamp((c + (full ? 454 : 516) * u + 128) >> 8);
            out[3] = 0xff;
        }
    }
}

/* Writes the picture last decoded into buffer (a new array if it is null or too small), once; else null. */
JNIEXPORT jbyteArray JNICALL Java_com_opentok_media_h264dec_H264Decoder_getNextFrameNative(
        JNIEnv *env, jobject self, jbyteArray buffer) {
    Decoder *d = lookup(env, self);
    jsize size;
    unsigned char *pixels;
    if (d == NULL)
        return NULL;
    size = 4 * d->next->width * d->next->height;
    if (!d->ready || (d->next->format != AV_PIX_FMT_YUV420P && d->next->format != AV_PIX_FMT_YUVJ420P)) {
        pthread_mutex_unlock(&mutex);
        return NULL;
    }
    if (buffer == NULL || (*env)->GetArrayLength(env, buffer) < size)
        buffer = (*env)->NewByteArray(env, size);
    if (buffer != NULL && (pixels = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL)) != NULL) {
        toRgba(d->next, pixels);
        (*env)->ReleasePrimitiveArrayCritical(env, buffer, pixels, 0);
        d->ready = 0;
    } else {
        buffer = NULL;
    }
    pthread_mutex_unlock(&mutex);
    return buffer;
}
