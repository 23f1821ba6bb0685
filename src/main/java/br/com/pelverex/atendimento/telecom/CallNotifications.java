/*
 * Builds the two call notifications, both posted under the same id: a ringing one (silent
 * high-importance channel, full-screen intent, Answer and Decline) and an ongoing one
 * (low-importance channel, Hang up, optional chronometer). Each builder first registers both
 * channels, so callers need no setup step. Actions that open the UI are activity PendingIntents to
 * MainActivity, while Decline and Hang up are broadcasts to CallActionReceiver. Each carries the
 * call id as an extra. Posting either notification replaces the other in place, and cancelar
 * removes whichever is showing.
 */
package br.com.pelverex.atendimento.telecom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import br.com.pelverex.atendimento.MainActivity;

/**
 * Constrói a notificação de chamada (entrada, em andamento) com
 * {@link NotificationCompat.CallStyle}. Usa canais separados: **entrada** com importância alta e
 * sem som (o toque é feito pelo Ringer) e **em andamento** com importância baixa.
 */
public final class CallNotifications {

    private CallNotifications() {}

    /**
     * CallForegroundService reuses this id for startForeground and its fallback notify, so service
     * and notification always refer to one slot.
     */
    public static final int NOTIF_ID = 4201;
    public static final String CH_INCOMING = "pelverex_calls_incoming";
    public static final String CH_ONGOING = "pelverex_calls_ongoing";

    public static final String EXTRA_CALL_ID = "fluxCallId";

    public static final String ACTION_SHOW_CALL = "app.pelverex.chat.SHOW_CALL";
    public static final String ACTION_ANSWER = "app.pelverex.chat.ANSWER_CALL";
    public static final String ACTION_DECLINE = "app.pelverex.chat.DECLINE_CALL";
    public static final String ACTION_HANGUP = "app.pelverex.chat.HANGUP_CALL";

    /**
     * Each PendingIntent needs its own request code: REQ_FULLSCREEN and REQ_OPEN both target
     * MainActivity with ACTION_SHOW_CALL, and extras do not count when Android matches
     * PendingIntents, so a shared code would make them the same object.
     */
    private static final int REQ_FULLSCREEN = 1;
    private static final int REQ_ANSWER = 2;
    private static final int REQ_DECLINE = 3;
    private static final int REQ_HANGUP = 4;
    private static final int REQ_OPEN = 5;

    /**
     * Safe to call on every build, because re-creating an existing channel id only refreshes its
     * name and description. Importance and sound stay as first installed, so edits to those here
     * do not reach devices that already have the channels.
     */
    public static void criarCanais(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel in = new NotificationChannel(
                CH_INCOMING, "Chamadas recebidas", NotificationManager.IMPORTANCE_HIGH);
        in.setDescription("Ligação tocando no softphone PelveRex");
        in.setSound(null, null); // o toque avisa, não o som do canal
        in.enableVibration(false);
        in.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationChannel out = new NotificationChannel(
                CH_ONGOING, "Chamada em andamento", NotificationManager.IMPORTANCE_LOW);
        out.setDescription("Ligação em andamento no softphone PelveRex");
        out.setSound(null, null);

        nm.createNotificationChannel(in);
        nm.createNotificationChannel(out);
    }

    /** Notificação de uma chamada que toca: full-screen + Atender/Recusar. */
    public static Notification entrada(Context ctx, String callId, String numero) {
        // Channels must exist before posting, because on Android 8+ a notification on an unknown
        // channel is not shown.
        criarCanais(ctx);

        // The same intent serves as the tap action and the full-screen intent, so both open the
        // call screen.
        PendingIntent full = abrirApp(ctx, ACTION_SHOW_CALL, callId, REQ_FULLSCREEN);
        PendingIntent atender = abrirApp(ctx, ACTION_ANSWER, callId, REQ_ANSWER);
        // Decline is a broadcast so it can act without bringing the app forward, whereas Answer
        // opens MainActivity.
        PendingIntent recusar = acao(ctx, ACTION_DECLINE, callId, REQ_DECLINE);

        // Ongoing, with auto-cancel off, keeps it up until it is replaced or cancelled.
        // Only-alert-once stops re-posts under NOTIF_ID from alerting again.
        return new NotificationCompat.Builder(ctx, CH_INCOMING)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(numero)
                .setContentText("Chamada PelveRex")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setContentIntent(full)
                .setFullScreenIntent(full, true) // aparece por cima da tela de bloqueio
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(pessoa(numero), recusar, atender))
                .build();
    }

    /** Notificação de uma chamada em andamento: Desligar e, se atendida, cronômetro. */
    public static Notification emCurso(Context ctx, String callId, String numero, String estado,
                                       long atendidaEmMs) {
        criarCanais(ctx);

        // Same action as the ringing full-screen intent but a different request code, so the two
        // PendingIntents stay distinct.
        PendingIntent abrir = abrirApp(ctx, ACTION_SHOW_CALL, callId, REQ_OPEN);
        PendingIntent desligar = acao(ctx, ACTION_HANGUP, callId, REQ_HANGUP);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_ONGOING)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(numero)
                .setContentText(estado)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(abrir)
                .setStyle(NotificationCompat.CallStyle.forOngoingCall(pessoa(numero), desligar));
        // Zero means not yet answered, as in the placeholder CallForegroundService builds. A
        // positive wall-clock millisecond value makes the chronometer count up from that instant,
        // so an answer 90 s ago shows 1:30.
        if (atendidaEmMs > 0) {
            b.setWhen(atendidaEmMs).setShowWhen(true).setUsesChronometer(true);
        }
        return b.build();
    }

    public static void cancelar(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIF_ID);
    }

    /**
     * The number doubles as the person's name, since CallStyle requires a Person.
     */
    private static Person pessoa(String numero) {
        return new Person.Builder().setName(numero).setImportant(true).build();
    }

    /**
     * SINGLE_TOP routes the intent to an existing top MainActivity instead of stacking a new one.
     * FLAG_UPDATE_CURRENT swaps in the latest call id when an equal PendingIntent already exists.
     * FLAG_IMMUTABLE keeps holders from altering it.
     */
    private static PendingIntent abrirApp(Context ctx, String action, String callId, int req) {
        Intent i = new Intent(ctx, MainActivity.class)
                .setAction(action)
                .putExtra(EXTRA_CALL_ID, callId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Same flag rules as abrirApp, but delivered as a broadcast, so no activity is launched.
     */
    private static PendingIntent acao(Context ctx, String action, String callId, int req) {
        Intent i = new Intent(ctx, CallActionReceiver.class)
                .setAction(action)
                .putExtra(EXTRA_CALL_ID, callId);
        return PendingIntent.getBroadcast(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
