/*
 * Reports and changes the audio route of a call with one of three back ends: Android 14
 * CallEndpoint when the connection exposes endpoints, the older CallAudioState route mask when the
 * connection has one, and AudioManager otherwise. atual, opcoes and setSpeaker try them in that
 * order. Results are AudioRoute values whose saida is telefone, vivavoz, fone, bluetooth, carro or
 * outro. Option actions and the Pronto callback run the caller's follow-up after a switch; on the
 * endpoint path the result arrives later on the main executor.
 */
package br.com.pelverex.atendimento.telecom;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;

import java.util.ArrayList;
import java.util.List;

public final class AudioRoutes {
    private static final String TELEFONE = "Telefone";
    private static final String VIVAVOZ = "Viva-voz";
    private static final String FONE = "Fone de ouvido";

    private AudioRoutes() {
    }

    /**
     * Receives the route that became active, or the best current guess when the switch failed or
     * had no target.
     */
    public interface Pronto {
        void done(AudioRoute rota);
    }

    /**
     * A menu entry: the label to show and an action that performs the switch, then runs the
     * caller's follow-up.
     */
    public static final class Opcao {
        public final String rotulo;
        public final Runnable aplicar;

        Opcao(String rotulo, Runnable aplicar) {
            this.rotulo = rotulo;
            this.aplicar = aplicar;
        }
    }

    /**
     * atual falls through when a level gives no answer: no current endpoint, or no legacy state.
     * It then reads AudioManager, so the result is never null.
     */
    static AudioRoute atual(Context contexto, FluxConnection conn) {
        if (conn != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            AudioRoute rota = Api34.atual(conn);
            if (rota != null) return rota;
        }
        if (conn != null) {
            AudioRoute rota = legadoAtual(conn);
            if (rota != null) return rota;
        }
        return semTelecomAtual(contexto);
    }

    static List<Opcao> opcoes(Context contexto, FluxConnection conn, Runnable aposTrocar) {
        // The endpoint path is taken only when the list is non-empty, so an Android 14 connection
        // with no endpoints yet still gets legacy or AudioManager options.
        if (conn != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && !conn.endpoints().isEmpty()) {
            return Api34.opcoes(contexto, conn, aposTrocar);
        }
        if (conn != null && legadoEstado(conn) != null) {
            return legadoOpcoes(conn, aposTrocar);
        }
        // The last fallback offers two fixed entries that only toggle speakerphone; with no
        // AudioManager they still run aposTrocar.
        List<Opcao> opcoes = new ArrayList<>();
        AudioManager am = contexto.getSystemService(AudioManager.class);
        opcoes.add(new Opcao(TELEFONE, () -> {
            if (am != null) {
                am.setSpeakerphoneOn(false);
            }
            aposTrocar.run();
        }));
        opcoes.add(new Opcao(VIVAVOZ, () -> {
            if (am != null) {
                am.setSpeakerphoneOn(true);
            }
            aposTrocar.run();
        }));
        return opcoes;
    }

    static void setSpeaker(Context contexto, FluxConnection conn, boolean ligar, Pronto pronto) {
        if (conn != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && !conn.endpoints().isEmpty()) {
            Api34.setSpeaker(contexto, conn, ligar, pronto);
            return;
        }
        if (conn != null && legadoEstado(conn) != null) {
            int rota = ligar
                    ? CallAudioState.ROUTE_SPEAKER
                    : CallAudioState.ROUTE_WIRED_OR_EARPIECE;
            // WIRED_OR_EARPIECE goes to the headset whenever one is plugged in.
            boolean fone = (legadoEstado(conn).getSupportedRouteMask()
                    & CallAudioState.ROUTE_WIRED_HEADSET) != 0;
            conn.setAudioRoute(rota);
            pronto.done(ligar
                    ? new AudioRoute("vivavoz", VIVAVOZ)
                    : fone ? new AudioRoute("fone", FONE) : new AudioRoute("telefone", TELEFONE));
            return;
        }
        // AudioManager path: after toggling, the state is read back so the reported route reflects
        // what the system now uses.
        AudioManager am = contexto.getSystemService(AudioManager.class);
        if (am != null) {
            am.setSpeakerphoneOn(ligar);
        }
        pronto.done(semTelecomAtual(contexto));
    }

    @SuppressWarnings("deprecation")
    private static CallAudioState legadoEstado(FluxConnection conn) {
        return conn.getCallAudioState();
    }

    @SuppressWarnings("deprecation")
    private static AudioRoute legadoAtual(FluxConnection conn) {
        CallAudioState audioState = legadoEstado(conn);
        if (audioState == null) {
            return null;
        }
        // A route value outside the four handled ones maps to "outro" with an empty label.
        switch (audioState.getRoute()) {
            case CallAudioState.ROUTE_SPEAKER:
                return new AudioRoute("vivavoz", VIVAVOZ);
            case CallAudioState.ROUTE_BLUETOOTH:
                // The active Bluetooth device is available only from Android 9, and earlier
                // versions get the generic Bluetooth label.
                BluetoothDevice dispositivo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? audioState.getActiveBluetoothDevice() : null;
                return bluetooth(dispositivo);
            case CallAudioState.ROUTE_WIRED_HEADSET:
                return new AudioRoute("fone", FONE);
            case CallAudioState.ROUTE_EARPIECE:
                return new AudioRoute("telefone", TELEFONE);
            default:
                return new AudioRoute("outro", "");
        }
    }

    @SuppressWarnings("deprecation")
    private static List<Opcao> legadoOpcoes(FluxConnection conn, Runnable aposTrocar) {
        CallAudioState audioState = legadoEstado(conn);
        int suportadas = audioState.getSupportedRouteMask();
        List<Opcao> opcoes = new ArrayList<>();
        if ((suportadas & CallAudioState.ROUTE_EARPIECE) != 0) {
            opcoes.add(new Opcao(TELEFONE, () -> {
                conn.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
                aposTrocar.run();
            }));
        }
        if ((suportadas & CallAudioState.ROUTE_SPEAKER) != 0) {
            opcoes.add(new Opcao(VIVAVOZ, () -> {
                conn.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
                aposTrocar.run();
            }));
        }
        if ((suportadas & CallAudioState.ROUTE_WIRED_HEADSET) != 0) {
            opcoes.add(new Opcao(FONE, () -> {
                conn.setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET);
                aposTrocar.run();
            }));
        }
        if ((suportadas & CallAudioState.ROUTE_BLUETOOTH) != 0) {
            // On Android 9+ with listed devices, one entry per device, labelled with its name and
            // switched with requestBluetoothAudio; otherwise a single generic entry sets the
            // Bluetooth route.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && !audioState.getSupportedBluetoothDevices().isEmpty()) {
                for (BluetoothDevice aparelho : audioState.getSupportedBluetoothDevices()) {
                    opcoes.add(new Opcao(bluetooth(aparelho).nome, () -> {
                        conn.requestBluetoothAudio(aparelho);
                        aposTrocar.run();
                    }));
                }
            } else {
                opcoes.add(new Opcao("Bluetooth", () -> {
                    conn.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
                    aposTrocar.run();
                }));
            }
        }
        return opcoes;
    }

    @SuppressWarnings("deprecation")
    private static AudioRoute bluetooth(BluetoothDevice dispositivo) {
        if (dispositivo == null) {
            return new AudioRoute("bluetooth", "Bluetooth");
        }
        try {
            String nome = dispositivo.getName();
            BluetoothClass classe = dispositivo.getBluetoothClass();
            boolean carro = classe != null
                    && classe.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO;
            return new AudioRoute(carro ? "carro" : "bluetooth", nome == null ? "Bluetooth" : nome);
        } catch (SecurityException naoAutorizado) {
            return new AudioRoute("bluetooth", "Bluetooth");
        }
    }

    /**
     * With no AudioManager the route is "outro". On Android 12+ a non-null communication device is
     * used first; otherwise flags are checked in priority order speaker, Bluetooth SCO, wired
     * headset, with earpiece as the default.
     */
    private static AudioRoute semTelecomAtual(Context contexto) {
        AudioManager am = contexto.getSystemService(AudioManager.class);
        if (am == null) {
            return new AudioRoute("outro", "");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo dispositivo = am.getCommunicationDevice();
            if (dispositivo != null) {
                return deDispositivo(dispositivo);
            }
        }
        if (am.isSpeakerphoneOn()) {
            return new AudioRoute("vivavoz", VIVAVOZ);
        }
        if (am.isBluetoothScoOn()) {
            return new AudioRoute("bluetooth", "Bluetooth");
        }
        if (am.isWiredHeadsetOn()) {
            return new AudioRoute("fone", FONE);
        }
        return new AudioRoute("telefone", TELEFONE);
    }

    private static AudioRoute deDispositivo(AudioDeviceInfo dispositivo) {
        // Bluetooth and unrecognized types are labelled with the product name; a missing name
        // becomes "", which Bluetooth then replaces with "Bluetooth".
        String nome = dispositivo.getProductName() == null ? "" : dispositivo.getProductName().toString();
        switch (dispositivo.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return new AudioRoute("telefone", TELEFONE);
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return new AudioRoute("vivavoz", VIVAVOZ);
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return new AudioRoute("fone", FONE);
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return new AudioRoute("bluetooth", nome.isEmpty() ? "Bluetooth" : nome);
            default:
                return new AudioRoute("outro", nome);
        }
    }

    /**
     * Holds all code touching Android 14 CallEndpoint types; every entry point is reached only
     * after an SDK check in the outer methods.
     */
    private static final class Api34 {
        private Api34() {
        }

        static AudioRoute atual(FluxConnection conn) {
            CallEndpoint endpoint = conn.endpointAtual();
            // Null lets the outer atual fall back to the legacy and AudioManager readings.
            if (endpoint == null) {
                return null;
            }
            return deEndpoint(endpoint);
        }

        /**
         * Unlike the legacy mapping, this one never yields "carro"; Bluetooth endpoints keep their
         * endpoint name when present.
         */
        static AudioRoute deEndpoint(CallEndpoint endpoint) {
            String nome = endpoint.getEndpointName() == null
                    ? "" : endpoint.getEndpointName().toString();
            switch (endpoint.getEndpointType()) {
                case CallEndpoint.TYPE_EARPIECE:
                    return new AudioRoute("telefone", TELEFONE);
                case CallEndpoint.TYPE_BLUETOOTH:
                    return new AudioRoute("bluetooth", nome.isEmpty() ? "Bluetooth" : nome);
                case CallEndpoint.TYPE_WIRED_HEADSET:
                    return new AudioRoute("fone", FONE);
                case CallEndpoint.TYPE_SPEAKER:
                    return new AudioRoute("vivavoz", VIVAVOZ);
                default:
                    return new AudioRoute("outro", nome);
            }
        }

        static List<Opcao> opcoes(Context contexto, FluxConnection conn, Runnable aposTrocar) {
            List<Opcao> opcoes = new ArrayList<>();
            for (CallEndpoint endpoint : conn.endpoints()) {
                AudioRoute rota = deEndpoint(endpoint);
                // Bluetooth and unknown endpoints are labelled by endpoint name (possibly "" for
                // unknown ones); the other kinds use their fixed label, falling back to the saida
                // key only if that label were empty.
                String rotulo = "bluetooth".equals(rota.saida) || "outro".equals(rota.saida)
                        ? rota.nome : rotuloPadrao(rota);
                opcoes.add(new Opcao(rotulo,
                        () -> trocar(contexto, conn, endpoint,
                                resultado -> aposTrocar.run())));
            }
            return opcoes;
        }

        private static String rotuloPadrao(AudioRoute rota) {
            if (rota.nome.isEmpty()) {
                return rota.saida;
            }
            return rota.nome;
        }

        /**
         * Turning on picks the speaker endpoint (the last one if several). Turning off prefers a
         * wired headset over the earpiece regardless of list order: [earpiece, headset] first
         * takes earpiece, then headset overwrites it, while [headset, earpiece] keeps the headset
         * because the earpiece is taken only when nothing is chosen.
         */
        static void setSpeaker(Context contexto, FluxConnection conn, boolean ligar,
                               Pronto pronto) {
            CallEndpoint escolhido = null;
            for (CallEndpoint endpoint : conn.endpoints()) {
                switch (endpoint.getEndpointType()) {
                    case CallEndpoint.TYPE_SPEAKER:
                        if (ligar) {
                            escolhido = endpoint;
                        }
                        break;
                    case CallEndpoint.TYPE_WIRED_HEADSET:
                        if (!ligar) {
                            escolhido = endpoint;
                        }
                        break;
                    case CallEndpoint.TYPE_EARPIECE:
                        if (!ligar && escolhido == null) {
                            escolhido = endpoint;
                        }
                        break;
                    default:
                        break;
                }
            }
            // With no suitable endpoint nothing is requested, and the current route is reported at
            // once.
            if (escolhido == null) {
                pronto.done(atualOuOutro(conn));
                return;
            }
            trocar(contexto, conn, escolhido, pronto);
        }

        /**
         * Never returns null, so Pronto always receives a route.
         */
        private static AudioRoute atualOuOutro(FluxConnection conn) {
            AudioRoute rota = atual(conn);
            if (rota != null) {
                return rota;
            }
            return new AudioRoute("outro", "");
        }

        /**
         * The change is asynchronous, with callbacks on the main thread. Success reports the
         * requested endpoint's route; failure reports whatever route is current.
         */
        private static void trocar(Context contexto, FluxConnection conn, CallEndpoint endpoint,
                                   Pronto pronto) {
            conn.requestCallEndpointChange(endpoint, contexto.getMainExecutor(),
                    new OutcomeReceiver<Void, CallEndpointException>() {
                        @Override
                        public void onResult(Void resultado) {
                            pronto.done(deEndpoint(endpoint));
                        }

                        @Override
                        public void onError(CallEndpointException erro) {
                            pronto.done(atualOuOutro(conn));
                        }
                    });
        }
    }
}
