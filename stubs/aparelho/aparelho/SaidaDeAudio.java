/* Stand-in for the device's audio output, which Robolectric's AudioTrack lacks for 16-bit samples:
 * the device takes every short written, so a static track becomes initialized and can play. */
package aparelho;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class SaidaDeAudio extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        return sizeInShorts;
    }
}
