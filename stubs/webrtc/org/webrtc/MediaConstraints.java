/* Stand-in for WebRTC's native engine, which cannot load on the JVM: constraints (none are read). */
package org.webrtc;

public class MediaConstraints {
}
