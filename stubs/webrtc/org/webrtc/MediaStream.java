/* Stand-in for WebRTC's native engine, which cannot load on the JVM: a remote stream (none arrive). */
package org.webrtc;

public class MediaStream {
}
