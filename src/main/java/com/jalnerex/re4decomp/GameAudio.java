/*
 * Streams 16-bit stereo PCM at 48 kHz from the native mixer to an AudioTrack, on one
 * audio-priority worker thread owned by a static singleton. setActive wakes or pauses the worker
 * and starts it on demand, while stop ends the loop and waits briefly for the thread. A
 * startup-voice handshake runs alongside this: awaitStartupVoice raises a request counter, and the
 * worker marks the request drained once the native voice has ended and the last queued frame has
 * actually played. startupVoiceDrained compares the two counters.
 */
package com.jalnerex.re4decomp;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import java.util.Arrays;

public final class GameAudio {
    private static final int RATE = 48000, FRAMES = 512;
    private static GameAudio instance;
    /**
     * These fields are volatile because other threads set them and the worker reads them once per
     * chunk.
     */
    private static volatile float volume = 1f;
    private static volatile int outputMode = 1;
    private final Thread worker;
    private final Object wake = new Object();
    private volatile boolean active, running = true;
    /**
     * Callers raise the request and the worker writes the drained value. The two are equal when no
     * startup voice is waiting to drain.
     */
    private volatile long startupVoiceRequest, startupVoiceDrainedRequest;

    private GameAudio() { worker = new Thread(this::run, "RE4-Audio"); worker.start(); }

    public static synchronized void start() { if (instance == null) instance = new GameAudio(); }
    public static void setVolume(float value) { volume = Math.max(0f, Math.min(1f, value)); }
    public static void setOutputMode(int value) { outputMode = Math.max(0, Math.min(2, value)); }

    public static synchronized void awaitStartupVoice() {
        // Does nothing before start, so a request made before start is never tracked.
        if (instance != null) instance.startupVoiceRequest++;
    }
    public static synchronized boolean startupVoiceDrained() {
        return instance != null && instance.startupVoiceDrainedRequest == instance.startupVoiceRequest;
    }
    public static synchronized void setActive(boolean value) {
        NativeBridge.audioActive(value);
        // Activating creates the worker if needed; deactivating with no worker does nothing
        // further.
        if (instance == null && value) instance = new GameAudio();
        if (instance == null) return;
        instance.active = value;
        synchronized (instance.wake) { instance.wake.notifyAll(); }
    }

    public static synchronized void stop() {
        NativeBridge.audioActive(false);
        GameAudio old = instance; instance = null; if (old == null) return;
        old.active = false;
        old.running = false;
        synchronized (old.wake) { old.wake.notifyAll(); }
        old.worker.interrupt();
        // Waits at most 250 ms; if the wait is interrupted, the caller's interrupt flag is
        // restored.
        try { old.worker.join(250); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }

    private void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        AudioTrack track = null;
        try {
            int minimum = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IllegalStateException("PCM output is unavailable");
            // Uses a buffer of at least 8192 bytes, even when the platform minimum is smaller.
            int buffer = Math.max(minimum, 8192);
            track = new AudioTrack(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                    new AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(), buffer, AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
            if (track.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("Could not start AudioTrack");
            short[] pcm = new short[FRAMES * 2];
            AudioPlaybackFence fence = new AudioPlaybackFence();

            float lastVolume = -1f;
            boolean playing = false;
            long seenRequest = 0, drainFinalFrame = -1;
            while (running) {
                if (!active) {
                    if (playing) {
                        track.pause(); playing = false;
                        // with no startup voice pending, drop queued audio and restart the fence
                        if (startupVoiceDrainedRequest == startupVoiceRequest) {
                            track.flush();
                            fence.reset();
                            drainFinalFrame = -1;
                        }
                    }
                    // Blocks until setActive or stop notifies. An interrupt from stop ends the
                    // thread through the InterruptedException handler.
                    synchronized (wake) { while (running && !active) wake.wait(); }
                    continue;
                }
                int frames = NativeBridge.renderAudio(pcm);
                // a new startup-voice request restarts the drain tracking
                long request = startupVoiceRequest;
                if (seenRequest != request) { seenRequest = request; drainFinalFrame = -1; }
                boolean voiceEnded = NativeBridge.startupVoiceEnded();
                if (frames != FRAMES) {
                    // a short render is played as silence
                    Arrays.fill(pcm, (short) 0);
                }
                if (outputMode == 0) {
                    // mode 0 downmixes to mono
                    for (int index = 0; index < FRAMES; index++) {
                        // Averaging in int avoids short overflow: 30000 and 30000 sum to 60000 and
                        // give 30000.
                        int left = pcm[index * 2], right = pcm[index * 2 + 1];
                        pcm[index * 2] = pcm[index * 2 + 1] = (short) ((left + right) / 2);
                    }
                }
                float currentVolume = volume;
                if (currentVolume != lastVolume) { track.setVolume(currentVolume); lastVolume = currentVolume; }
                if (!playing) { track.play(); playing = true; }
                int written = 0;
                while (written < pcm.length && running) {
                    // Stops mid-chunk on deactivation, except while a startup voice is still
                    // draining; in that case the whole chunk is written.
                    if (!active && startupVoiceDrainedRequest == startupVoiceRequest) break;
                    int amount = track.write(pcm, written, pcm.length - written);
                    // A failed write is thrown and caught by the RuntimeException handler, which
                    // logs it and ends the worker.
                    if (amount <= 0) throw new IllegalStateException("AudioTrack write error " + amount);
                    written += amount;
                    fence.wrote(amount);
                }
                long playedFrame = fence.playedFrame(track.getPlaybackHeadPosition());
                // once the voice has ended, wait until the last queued frame has been played
                if (written == pcm.length && seenRequest != startupVoiceDrainedRequest) {
                    // The drain target is the queued frame count at the moment the voice is first
                    // reported ended. It is checked only after a fully written chunk.
                    if (voiceEnded && drainFinalFrame < 0) drainFinalFrame = fence.queuedFrame();
                    if (drainFinalFrame >= 0 && playedFrame >= drainFinalFrame) {
                        startupVoiceDrainedRequest = seenRequest;
                    }
                }
            }
        } catch (InterruptedException stopping) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException audioEnded) {
            Log.w("RE4Audio", "Original audio output ended", audioEnded);
        } finally {
            if (track != null) {
                // An IllegalStateException from pause or flush is ignored, so release still runs.
                try { track.pause(); track.flush(); } catch (IllegalStateException ignored) {}
                track.release();
            }
        }
    }
}
