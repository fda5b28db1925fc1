/*
 * Stand-in for the device's audio output under Robolectric: Robolectric's AudioTrack shadow takes
 * byte PCM only, so a write of 16-bit PCM (what GameAudio streams) returned 0 and ended the game's
 * audio. This shadow takes short PCM the same way, so the playback head advances by what was
 * written, as a device plays it; each block waits a moment so a stream does not spin.
 */
package com.jalnerex.re4decomp.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(value = AudioTrack.class, isInAndroidSdk = false)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            short sample = audioData[offsetInShorts + i];
            bytes[2 * i] = (byte) sample;
            bytes[2 * i + 1] = (byte) (sample >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        try {
            // Sleeps 1 ms on every call, even when isBlocking is false, whereas on a device a
            // non-blocking write returns at once and a blocking one waits for buffer room.
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return written / 2;
    }
}
