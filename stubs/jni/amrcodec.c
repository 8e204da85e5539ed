/* Stand-in for the voice SDK maker's native AMR codec: com.fenberix.jni.Native over Debian's
 * libopencore-amrnb. */
#include <jni.h>
#include <string.h>
#include <opencore-amrnb/interf_dec.h>

static void *decoder;

JNIEXPORT void JNICALL Java_com_fenberix_jni_Native_codec_1AmrDecoder_1open(JNIEnv *env, jclass cls) {
    if (!decoder)
        decoder = Decoder_Interface_init();
}

JNIEXPORT void JNICALL Java_com_fenberix_jni_Native_codec_1AmrDecoder_1close(JNIEnv *env, jclass cls) {
    if (decoder)
        Decoder_Interface_exit(decoder);
    decoder = NULL;
}

JNIEXPORT jint JNICALL Java_com_fenberix_jni_Native_codec_1AmrDecoder_1amr2pcm(JNIEnv *env, jclass cls,
        jbyteArray amr, jint length, jshortArray pcm, jint pcmBytes, jintArray state) {
    unsigned char in[64] = {0};
    short out[160];
    int samples = pcmBytes / 2 < 160 ? pcmBytes / 2 : 160;
    if (!decoder || length <= 0)
        return 0;
    (*env)->GetByteArrayRegion(env, amr, 0, length < 64 ? length : 64, (jbyte *) in);
    Decoder_Interface_Decode(decoder, in, out, 0);
    (*env)->SetShortArrayRegion(env, pcm, 0, samples, out);
    return samples;
}
