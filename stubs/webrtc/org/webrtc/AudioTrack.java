/* Stand-in for WebRTC's native engine, which cannot load on the JVM: the local audio track. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
