/* Stand-in for WebRTC's native engine, which cannot load on the JVM: video decoders (audio-only app). */
package org.webrtc;

public class SoftwareVideoDecoderFactory {
}
