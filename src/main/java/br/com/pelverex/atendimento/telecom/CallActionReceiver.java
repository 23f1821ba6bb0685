/*
 * Receives broadcasts carrying a call id and, for the decline or hangup actions, ends that call
 * through CallCenter; any other action is ignored.
 */
package br.com.pelverex.atendimento.telecom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Trata as ações de recusar/encerrar chamada. */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra(CallNotifications.EXTRA_CALL_ID);
        // Both actions target one specific call, so an intent without an id does nothing.
        if (callId == null) {
            return;
        }
        String acao = intent.getAction();
        if (CallNotifications.ACTION_DECLINE.equals(acao)
                || CallNotifications.ACTION_HANGUP.equals(acao)) {
            CallCenter.get(context).hangup(callId);
        }
    }
}
