/*
 * Plays a looping local ringback tone by synthesizing one five-second PCM cycle into a static
 * AudioTrack. tocar and parar are synchronized on the class and share the single static track, so
 * repeated tocar calls never stack a second tone.
 */
package br.com.pelverex.atendimento.sip;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/** Ringback local: 425 Hz por 1 s, seguido de 4 s de silêncio, em laço. */
public final class Ringback {
    private static final String TAG = "NativeSip";
    private static final int TAXA = 8000;
    /**
     * Five seconds at 8 kHz mono gives 40000 samples. Only the first 8000 get the tone; the rest
     * stay zero, which is the silence.
     */
    private static final int TOTAL = TAXA * 5;
    private static AudioTrack track;

    private Ringback() {}

    public static synchronized void tocar() {
        if (track != null) return;
        try {
            short[] pcm = new short[TOTAL];
            for (int i = 0; i < TAXA; i++) {
                // An amplitude of 9000 keeps the sine well inside the 16-bit range.
                pcm[i] = (short) (Math.sin(2 * Math.PI * 425 * i / (double) TAXA) * 9000.0);
            }
            AudioTrack nova = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(TAXA).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(TOTAL * 2).setTransferMode(AudioTrack.MODE_STATIC).build();
            nova.write(pcm, 0, TOTAL);
            // A loop count of -1 repeats the whole buffer until parar.
            nova.setLoopPoints(0, TOTAL, -1);
            nova.play();
            track = nova;
        } catch (RuntimeException e) {
            Log.w(TAG, "ringback falhou", e);
        }
    }

    public static synchronized void parar() {
        if (track == null) return;
        // stop can throw if playback never started; release still runs, and track is cleared.
        try { track.stop(); } catch (IllegalStateException ignorado) {}
        track.release();
        track = null;
    }
}
