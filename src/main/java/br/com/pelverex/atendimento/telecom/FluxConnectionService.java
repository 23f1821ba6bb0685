/*
 * Entry point Telecom binds to for the self-managed account. Each callback fetches CallCenter via
 * CallCenter.get(this) and hands over the request, so all call state lives in CallCenter. The
 * boolean passed to falhaConexao tells outgoing (true) from incoming (false) failures.
 */
package br.com.pelverex.atendimento.telecom;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

/**
 * ConnectionService do Telecom: delega a criação das conexões (e as falhas) ao {@link CallCenter}.
 */
public class FluxConnectionService extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        return CallCenter.get(this).criarConexaoEntrada(request);
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        CallCenter.get(this).falhaConexao(request, false);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        return CallCenter.get(this).criarConexaoSaida(request);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        CallCenter.get(this).falhaConexao(request, true);
    }
}
