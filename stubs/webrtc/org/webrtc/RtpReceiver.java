/* Stand-in for WebRTC's native engine, which cannot load on the JVM: a receiver (no media flows). */
package org.webrtc;

public class RtpReceiver {
}
