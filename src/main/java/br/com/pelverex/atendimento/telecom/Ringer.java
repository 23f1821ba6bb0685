/*
 * Plays the default ringtone and/or a looping vibration for a ringing call, chosen by the device
 * ringer mode, and stops both in parar. The ringtone and vibrator fields double as the "currently
 * alerting" flag: tocar does nothing while either is set, and parar clears them. Below Android 9,
 * a main-thread Runnable replays the ringtone every second because setLooping is unavailable.
 */
package br.com.pelverex.atendimento.telecom;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Toque e vibração da chamada recebida, conforme o modo de campainha do aparelho.
 *
 * <p>O toque é o ringtone padrão do sistema. Em Android 9+ o loop é o do próprio
 * {@code Ringtone}; abaixo disso, play() é reaplicado a cada segundo enquanto houver toque.
 */
final class Ringer {

    private static final String TAG = "NativeSip";
    private static final long LOOP_LEGADO_MS = 1000;
    /** Sem espera, 1s de vibração, 1s de pausa; repete do índice 0. */
    private static final long[] PADRAO_VIBRA = {0, 1000, 1000};

    private final Context ctx;
    private Ringtone ringtone;
    private Vibrator vibrator;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Re-posts itself every LOOP_LEGADO_MS until parar removes it or ringtone becomes null. It
     * only calls play() when playback stopped, so a tone still playing is not restarted.
     */
    private final Runnable loopLegado = new Runnable() {
        @Override
        public void run() {
            Ringtone r = ringtone;
            if (r == null) return;
            try {
                if (!r.isPlaying()) r.play();
            } catch (RuntimeException e) {
                Log.w(TAG, "toque (loop) falhou", e);
            }
            main.postDelayed(this, LOOP_LEGADO_MS);
        }
    };

    Ringer(Context ctx) {
        // The application context avoids holding on to an Activity for the lifetime of the ringer.
        this.ctx = ctx.getApplicationContext();
    }

    /** Segue o modo de campainha atual; idempotente (segunda chamada não empilha toque). */
    void tocar() {
        // In silent mode both fields stay null, so a later call checks the mode again.
        if (ringtone != null || vibrator != null) return;
        AudioManager am = ctx.getSystemService(AudioManager.class);
        // If AudioManager is missing, the code assumes normal mode and rings.
        int modo = am != null ? am.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
        if (modo == AudioManager.RINGER_MODE_SILENT) return;
        // Normal mode gets sound and vibration, vibrate mode gets vibration only.
        if (modo == AudioManager.RINGER_MODE_NORMAL) tocarSom();
        vibrar();
    }

    private void tocarSom() {
        try {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
            // Falls back to the system default URI when no ringtone is set.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone r = RingtoneManager.getRingtone(ctx, uri);
            if (r == null) return;
            // Ringtone usage makes playback follow the ring volume rather than media volume.
            r.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                r.setLooping(true);
            }
            r.play();
            // Stored only after play() succeeds, so a failure leaves the ringer free to try again.
            ringtone = r;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                main.postDelayed(loopLegado, LOOP_LEGADO_MS);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "toque falhou", e);
        }
    }

    @SuppressWarnings("deprecation")
    private void vibrar() {
        Vibrator v = ctx.getSystemService(Vibrator.class);
        if (v == null || !v.hasVibrator()) return;
        try {
            // Repeat index 0 loops the whole pattern (0 ms wait, 1000 ms on, 1000 ms off) until
            // cancel().
            v.vibrate(VibrationEffect.createWaveform(PADRAO_VIBRA, 0),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build());
            vibrator = v;
        } catch (RuntimeException e) {
            Log.w(TAG, "vibração falhou", e);
        }
    }

    void parar() {
        // Removing the loop first prevents a queued run from replaying the tone after stop.
        main.removeCallbacks(loopLegado);
        if (ringtone != null) {
            try {
                // Errors from stop are ignored. The field is still cleared, so the next tocar can
                // start fresh.
                ringtone.stop();
            } catch (RuntimeException ignored) {
            }
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
