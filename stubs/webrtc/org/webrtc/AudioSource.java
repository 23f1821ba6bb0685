/* Stand-in for WebRTC's native engine, which cannot load on the JVM: the microphone source. */
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    public void dispose() {
        if (disposed) throw new IllegalStateException("AudioSource já liberada");
        disposed = true;
    }
}
