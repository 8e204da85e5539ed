/* Stand-in for the voice SDK maker's native AMR codec: com.fenberix.jni.Native over Debian's
 * libopencore-amrnb. Each state array the caller passes gets its own decoder (state[0] is its slot
 * + 1, state[1] the open it belongs to); close frees them all. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <opencore-amrnb/interf_dec.h>

static void **decoders;
static int count, opened, generation;

JNIEXPORT void JNICALL Java_com_fenberix_jni_Native_codec_1AmrDecoder_1open(JNIEnv *env, jclass cls) {
    if (!opened)
        generation++;
    opened = 1;
}

JNIEXPORT void JNICALL Java_com_fenberix_jni_Native_codec_1AmrDecoder_1close(JNIEnv *env, jclass cls) {
    while (count > 0)
        Decoder_Interface_exit(decoders[--count]);
    opened = 0;
}

JNIEXPORT jint JNICALL Java_com_fenberix_jni_Native_codec_1AmrDecoder_1amr2pcm(JNIEnv *env, jclass cls,
        jbyteArray amr, jint length, jshortArray pcm, jint pcmBytes, jintArray state) {
    unsigned char in[64] = {0};
    short out[160];
    jint slot[2];
    int samples = pcmBytes / 2 < 160 ? pcmBytes / 2 : 160;
    if (!opened || length <= 0)
        return 0;
    (*env)->GetIntArrayRegion(env, state, 0, 2, slot);
    if (slot[1] != generation || slot[0] < 1 || slot[0] > count) {
        decoders = realloc(decoders, (count + 1) * sizeof *decoders);
        decoders[count++] = Decoder_Interface_init();
        slot[0] = count;
        slot[1] = generation;
        (*env)->SetIntArrayRegion(env, state, 0, 2, slot);
    }
    (*env)->GetByteArrayRegion(env, amr, 0, length < 64 ? length : 64, (jbyte *) in);
    Decoder_Interface_Decode(decoders[slot[0] - 1], in, out, 0);
    (*env)->SetShortArrayRegion(env, pcm, 0, samples, out);
    return samples;
}
