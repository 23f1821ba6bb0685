/* Stand-in for WebRTC's native engine, which cannot load on the JVM: a data channel (none open). */
package org.webrtc;

public class DataChannel {
}
