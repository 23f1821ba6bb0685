package br.com.pelverex.atendimento.telecom;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Foreground service que mantém o processo em primeiro plano enquanto há chamada.
 *
 * <p>Tipo do serviço: {@code microphone | phoneCall} quando o microfone foi pedido, a permissão
 * RECORD_AUDIO está concedida e o Android é 11+; caso contrário só {@code phoneCall}.
 *
 * <p>{@link #mostrar} arranca o serviço (ou promove a instância viva com a nova notificação);
 * {@link #parar} encerra-o, ou marca o encerramento se o serviço ainda não chegou ao
 * onStartCommand. Se a plataforma negar o foreground, a notificação é publicada sem serviço.
 */
public class CallForegroundService extends Service {

    private static final String TAG = "NativeSip";
    private static final int NOTIF_ID = CallNotifications.NOTIF_ID;

    /** Instância viva (no máximo 1; o Android cria 1 serviço por componente). */
    private static CallForegroundService ativo;

    /** Notificação que o serviço exibe via startForeground. */
    private static Notification pendente;

    /** Se o foreground deve incluir o tipo microfone. */
    private static boolean comMicrofone;

    /** Foi pedido stop antes do onStartCommand chegar. */
    private static boolean pararAoIniciar;

    /** Arranca/atualiza o foreground service e a notificação. */
    static void mostrar(Context ctx, Notification notif, boolean microfone) {
        // These static fields are read later by onStartCommand, so they are set before the service
        // starts. Clearing pararAoIniciar means a newer mostrar cancels any stop that was
        // requested earlier.
        pendente = notif;
        comMicrofone = microfone;
        pararAoIniciar = false;
        CallForegroundService atual = ativo;
        if (atual != null) {
            // Já em foreground — adota a notificação nova e atualiza o tipo.
            atual.promover();
            return;
        }
        try {
            // This can throw when the platform does not allow a foreground service start from the
            // app's current state. In that case the call still gets a plain notification under the
            // same NOTIF_ID.
            ContextCompat.startForegroundService(ctx, new Intent(ctx, CallForegroundService.class));
        } catch (RuntimeException e) {
            Log.w(TAG, "foreground service negado — notificação sem FGS", e);
            postarSemServico(ctx, notif);
        }
    }

    /** Retira o foreground e a notificação, e encerra o serviço. */
    static void parar(Context ctx) {
        pendente = null;
        CallForegroundService atual = ativo;
        if (atual != null) {
            atual.encerrar();
        } else {
            pararAoIniciar = true; // o serviço ainda não terminou o onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ativo = this;
        // promover runs even when a stop is already pending. A service started through
        // startForegroundService must call startForeground, or the platform raises an error.
        promover();
        if (pararAoIniciar || pendente == null) {
            encerrar();
        }
        // START_NOT_STICKY: o sistema não recria o serviço se o processo morrer.
        return START_NOT_STICKY;
    }

    private void promover() {
        // If parar raced the start, no notification is pending. A placeholder satisfies
        // startForeground and is removed straight away by encerrar.
        Notification notif = pendente != null
                ? pendente
                : CallNotifications.emCurso(this, "", "PelveRex", "Encerrando chamada", 0);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, notif, tipo());
            } else {
                startForeground(NOTIF_ID, notif);
            }
        } catch (RuntimeException e) {
            // Tenta de novo só com phoneCall; se também falhar, publica a notificação sem serviço.
            Log.w(TAG, "startForeground com microfone falhou, tentando só phoneCall", e);
            // Below Android 10 there is no typed overload to retry with, so the fallback goes
            // straight to posting without a service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                    return;
                } catch (RuntimeException e2) {
                    Log.e(TAG, "startForeground só phoneCall também falhou", e2);
                }
            }
            if (pendente != null) postarSemServico(this, pendente);
            // Clearing ativo makes the next mostrar start a new service instead of promoting this
            // failed instance.
            if (ativo == this) ativo = null;
            stopSelf();
        }
    }

    private static void postarSemServico(Context ctx, Notification notif) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        try {
            nm.notify(NOTIF_ID, notif);
        } catch (SecurityException e) {
            Log.w(TAG, "sem permissão de notificação", e);
        }
    }

    /** Tipo do FGS derivado do microfone pedido e da permissão concedida. */
    private int tipo() {
        // The microphone type is added only on Android 11+ with RECORD_AUDIO granted. Otherwise
        // only phoneCall is requested, even if microfone was asked for.
        boolean pode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
        return comMicrofone && pode
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
    }

    private void encerrar() {
        pararAoIniciar = false;
        // STOP_FOREGROUND_REMOVE also removes the NOTIF_ID notification, which the incoming and
        // ongoing notifications share.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        if (ativo == this) ativo = null;
    }

    @Override
    public void onDestroy() {
        // Only this instance's own registration is cleared, so a newer instance stored in ativo is
        // left alone.
        if (ativo == this) ativo = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
