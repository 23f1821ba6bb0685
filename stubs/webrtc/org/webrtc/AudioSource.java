/* Stand-in for WebRTC's native engine, which cannot load on the JVM: the microphone source (it
 * opens no device here). */
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
