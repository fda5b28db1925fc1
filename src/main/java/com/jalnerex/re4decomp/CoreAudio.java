package com.jalnerex.re4decomp;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Spatializer;
import android.os.Build;
import android.util.Log;

/**
 * Plays the core's sound through an {@link AudioTrack} at 32 kHz.
 *
 * <p>The output is stereo, or 5.1 when the game is in Dolby Pro Logic II and the device's
 * spatializer takes 5.1. The choice is checked again while playing, and the track is rebuilt when
 * it changes.
 */
final class CoreAudio {
    private static final String TAG = "RE4Audio";
    private static final String PREFS = "core_audio";
    private static final int RATE = 32000;
    /**
     * 125 writes of 256 frames is 32,000 frames, so the layout is checked once a second at 32 kHz.
     */
    private static final int CHECK_WRITES = 125;

    /** The sound state logged last, so that only changes are logged. */
    private String lastState = "";

    private final Context context;

    /** Frames the core fills per write. */
    private static final int FRAMES = 256;

    private volatile Thread worker;
    private volatile boolean running;
    private LatencyTuner tuner;

    CoreAudio(Context context) {
        this.context = context;
    }

    synchronized void start() {
        if (worker != null) return;
        running = true;
        worker = new Thread(this::run, "RE4-Core-Audio");
        worker.start();
    }

    synchronized void stop() {
        running = false;
        Thread t = worker;
        if (t == null) return;
        t.interrupt();
        // Waits at most 300 ms, then clears worker either way, so a later start() may begin a new
        // thread while the old one is still finishing; the old one ends once it sees it is no
        // longer the worker.
        try { t.join(300); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        worker = null;
    }

    private static AudioAttributes attributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private static AudioFormat format(int channels) {
        return new AudioFormat.Builder()
                .setSampleRate(RATE)
                .setChannelMask(channels)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();
    }

    /** Whether to play 5.1: the game is in Dolby Pro Logic II and the device spatializes 5.1. */
    private boolean wantSurround() {
        boolean game = CoreBridge.audioSurround();
        String spatializer = "spatializer: none before Android 12L";
        boolean device = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            spatializer = Spatial.state(context);
            // Depends on the exact ending of the text Spatial.state builds, so change the two
            // together.
            device = spatializer.endsWith("5.1 spatialized: yes");
        }
        String state = "sound: game " + (game ? "in Dolby Pro Logic II" : "not in Dolby Pro Logic II")
                + "; " + spatializer;
        if (!state.equals(lastState)) {
            lastState = state;
            Log.i(TAG, state);
        }
        return game && device;
    }

    /** The track for one layout. */
    private AudioTrack track(boolean surround) {
        int layout = surround ? AudioFormat.CHANNEL_OUT_5POINT1 : AudioFormat.CHANNEL_OUT_STEREO;
        // Samples are 16-bit: six channels of 2 bytes for 5.1, two channels of 2 bytes for stereo.
        int bytesPerFrame = surround ? 12 : 4;
        int minimum = AudioTrack.getMinBufferSize(RATE, layout, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive result is an error code, meaning there is no PCM output for this rate and
        // layout.
        if (minimum <= 0) throw new IllegalStateException("no PCM output at 32 kHz");
        // At least three writes' worth, which is 768 frames: 3,072 bytes in stereo or 9,216 bytes
        // in 5.1.
        int bytes = Math.max(minimum, bytesPerFrame * FRAMES * 3);
        AudioTrack track = new AudioTrack(attributes(), format(layout), bytes,
                AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            // Released before throwing so the native track is not left held.
            track.release();
            throw new IllegalStateException("AudioTrack did not start");
        }
        // Only part of the buffer is used at first; the tuner grows it on underruns, starting
        // from the size remembered for this buffer capacity.
        String tuning = "all of it";
        // Cleared first so that a track built below API 24 never keeps the tuner of an earlier
        // track.
        tuner = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AudioManager manager = context.getSystemService(AudioManager.class);
            String frames = manager == null ? null
                    : manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            String rate = manager == null ? null
                    : manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            int burst = LatencyTuner.burst(frames, rate, RATE);
            int capacity = track.getBufferCapacityInFrames();
            // The key holds the capacity, so a learned size is reused only by a track of the same
            // capacity. The value is 0 when none is stored.
            int remembered = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getInt("frames" + capacity, 0);
            tuner = new LatencyTuner(capacity, burst, FRAMES, remembered);
            int set = track.setBufferSizeInFrames(tuner.size());
            // setBufferSizeInFrames returns a negative code on failure, and the log then shows the
            // requested size. For example, 768 frames is 768 × 1000 / 32000 = 24 ms.
            tuning = (set > 0 ? set : tuner.size()) + " frames ("
                    + ((set > 0 ? set : tuner.size()) * 1000 / RATE) + " ms), grows on underruns";
        }
        Log.i(TAG, "sound: AudioTrack " + RATE + " Hz " + (surround ? "5.1 (Dolby Pro Logic II, spatialized)" : "stereo")
                + ", buffer " + (bytes / bytesPerFrame) + " frames (minimum " + (minimum / bytesPerFrame)
                + "), used " + tuning + "; " + lastState.replaceFirst("^sound: ", ""));
        return track;
    }

    /** Grows the used buffer after underruns and remembers the size for this buffer capacity. */
    private void tune(AudioTrack track) {
        if (tuner == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        int underruns = track.getUnderrunCount();
        // The buffer is resized and stored only when the tuner reports a change.
        if (!tuner.check(underruns)) return;
        int accepted = track.setBufferSizeInFrames(tuner.size());
        if (accepted <= 0) accepted = tuner.size();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt("frames" + track.getBufferCapacityInFrames(), accepted).apply();
        Log.i(TAG, "sound: buffer " + accepted + " frames (" + (accepted * 1000 / RATE)
                + " ms) after " + underruns + " underruns");
    }

    private static void release(AudioTrack track) {
        if (track == null) return;
        try {
            // Pause comes before flush because flush drops queued data only on a paused or stopped
            // track.
            track.pause();
            track.flush();
        } catch (IllegalStateException ignored) {
            // not playing; release it anyway
        }
        track.release();
    }

    private void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        AudioTrack track = null;
        Thread self = Thread.currentThread();
        try {
            // Allocated once and reused on every write: 512, 1,024 and 1,536 samples.
            short[] stereo = new short[FRAMES * 2];
            short[] quad = new short[FRAMES * 4];
            short[] surround = new short[FRAMES * 6];
            boolean useSurround = wantSurround();
            track = track(useSurround);
            track.play();
            int turns = 0;
            while (running && worker == self) {
                // The layout is checked again every CHECK_WRITES writes, about once a second.
                if (++turns >= CHECK_WRITES) {
                    turns = 0;
                    boolean now = wantSurround();
                    if (now != useSurround) {
                        useSurround = now;
                        // A different channel layout needs a new track.
                        release(track);
                        // Cleared before the rebuild so that, if track() throws, finally does not
                        // release the old track a second time.
                        track = null;
                        track = track(useSurround);
                        track.play();
                    }
                }
                short[] buffer;
                if (useSurround) {
                    // The core's four channels, expanded to 5.1.
                    CoreBridge.audio4(quad, FRAMES);
                    SurroundPcm.fivePointOne(quad, surround, FRAMES);
                    buffer = surround;
                } else {
                    CoreBridge.audio(stereo, FRAMES);
                    buffer = stereo;
                }
                int written = 0;
                // write may take less than asked. Loop until the buffer is written or stop is
                // asked; on stop, the rest is dropped.
                while (written < buffer.length && running && worker == self) {
                    int result = track.write(buffer, written, buffer.length - written);
                    if (result < 0) throw new IllegalStateException("AudioTrack write error " + result);
                    written += result;
                }
                tune(track);
            }
        } catch (RuntimeException problem) {
            Log.w(TAG, "sound output ended", problem);
        } finally {
            release(track);
        }
    }

     // Spatializer state; only called on Android 12L (API 32) and up.
     private static final class Spatial {
         static String state(Context context) {
             android.media.AudioManager audio =
                     context.getSystemService(android.media.AudioManager.class);
             Spatializer spatializer = audio == null ? null : audio.getSpatializer();
             if (spatializer == null) return "spatializer: none";
             int level = spatializer.getImmersiveAudioLevel();
             if (level == Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE)
                 return "spatializer: not on this device";
             boolean live = false;
             // Only an available and enabled spatializer is asked about 5.1.
             if (spatializer.isAvailable() && spatializer.isEnabled())
                 live = spatializer.canBeSpatialized(attributes(), format(AudioFormat.CHANNEL_OUT_5POINT1));
             return "spatializer level " + level + ", available " + spatializer.isAvailable()
                     + ", enabled " + spatializer.isEnabled()
                     + ", 5.1 spatialized: " + (live ? "yes" : "no");
         }
     }
}
