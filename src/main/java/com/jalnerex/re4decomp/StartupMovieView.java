/*
 * Plays one movie file through MediaPlayer into a TextureView, with all player work on a dedicated
 * handler thread. Surface callbacks from the UI thread post to that control handler, which alone
 * touches the player and the StartupMovieState, and each player callback checks both the player
 * instance and its token so events from a replaced player are dropped. Playback starts once the
 * state allows it and any start seek is done; a poll then tracks position and waits for a first
 * frame, and outcomes reach the Listener on the main thread unless closed.
 */
package com.jalnerex.re4decomp;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;

final class StartupMovieView extends TextureView implements TextureView.SurfaceTextureListener {
    interface Listener {
        void prepared();
        void completed();
        void failed(String error);
    }

    private final File source;
    private final int audioOrdinal;
    private final float volume;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Handler control;
    private final HandlerThread decoder = new HandlerThread("RE4-Movie");
    private final StartupMovieState state = new StartupMovieState();
    private MediaPlayer player;
    private Surface output;
    private SurfaceTexture viewTexture;
    private SurfaceTexture decoderTexture;
    private long currentToken;
    /**
     * Milliseconds, written on the decoder thread and read on the UI thread through position(),
     * hence volatile; it is both the resume point and the start seek target.
     */
    private volatile int position;
    private boolean seekPending;
    private boolean playing;
    /**
     * Set on the UI thread and read on both threads; once true, surface work and listener
     * callbacks are skipped.
     */
    private volatile boolean closed;
    private long playbackStarted;

    StartupMovieView(Context context, File source, int position, int soundMode,
                     float volume, Listener listener) {
        super(context);
        this.source = source;
        this.position = position;
        // soundMode 0 picks the second audio track in the file; any other mode picks the first.
        this.audioOrdinal = soundMode == 0 ? 1 : 0;
        this.volume = Math.max(0f, Math.min(1f, volume));
        this.listener = listener;
        setOpaque(true);
        setSurfaceTextureListener(this);
        decoder.start();
        control = new Handler(decoder.getLooper());
    }

    int position() {
        return position;
    }

    void resumeMovie() {
        if (closed) return;
        control.post(() -> {
            state.foreground(true);
            syncPlayback();
        });
    }

    void pauseMovie() {
        if (closed) return;
        control.post(() -> {
            state.foreground(false);
            syncPlayback();
        });
    }

    void closeMovie() {
        if (closed) return;
        closed = true;
        // viewTexture is taken here on the UI thread so a still-attached texture is released after
        // the player, and quitSafely is queued last so earlier posted work still finishes.
        SurfaceTexture texture = viewTexture;
        viewTexture = null;
        control.post(() -> {
            state.close();
            releasePlayer(false);
            if (texture != null) texture.release();
            decoder.quitSafely();
        });
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (closed) {
            texture.release();
            return;
        }
        viewTexture = texture;
        setTransform(new Matrix());
        Surface surface = new Surface(texture);
        control.post(() -> {
            // closeMovie can run between the post and this task; the texture is then released by
            // closeMovie or the destroy path, so only the Surface is freed here.
            if (closed) {
                surface.release();
                return;
            }
            // Drops any earlier player first, saving its position if it was playing, so playback
            // resumes on the new surface.
            releasePlayer(true);
            decoderTexture = texture;
            output = surface;
            // Every listener below captures this token; a later attach, detach or close makes them
            // ignore further events.
            long token = state.attach();
            currentToken = token;
            try {
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
                player.setSurface(surface);
                player.setDataSource(source.getAbsolutePath());
                player.setLooping(false);
                player.setOnVideoSizeChangedListener((media, videoWidth, videoHeight) -> {
                    if (state.current(token) && media == player && videoWidth > 0 && videoHeight > 0)
                        texture.setDefaultBufferSize(videoWidth, videoHeight);
                });
                player.setOnPreparedListener(media -> {
                    if (media != player || !state.prepared(token)) return;
                    try {
                        MediaPlayer.TrackInfo[] tracks = media.getTrackInfo();
                        int selected = -1;
                        // Only audio tracks are counted, so audioOrdinal 1 selects the second
                        // audio track whatever its overall index; a file without it fails.
                        for (int index = 0, ordinal = 0; index < tracks.length; ++index)
                            if (tracks[index].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                if (ordinal++ == audioOrdinal) {
                                    selected = index;
                                    break;
                                }
                            }
                        if (selected < 0) throw new IllegalStateException("Movie audio track is missing");
                        media.selectTrack(selected);
                        media.setVolume(volume, volume);
                        media.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        // A saved position is restored by seeking first, and syncPlayback holds
                        // off while seekPending is set; the prepared callback goes out either way.
                        seekPending = position > 0;
                        if (seekPending) media.seekTo(position);
                        else syncPlayback();
                        postCallback(listener::prepared);
                    } catch (RuntimeException error) {
                        fail("Movie preparation: " + error.getMessage());
                    }
                });
                player.setOnSeekCompleteListener(media -> {
                    if (media == player && state.current(token)) {
                        seekPending = false;
                        syncPlayback();
                    }
                });
                // Completion resets the resume point to 0 and detaches the session, so a later
                // surface restarts the movie from the beginning.
                player.setOnCompletionListener(media -> {
                    if (media == player && state.current(token)) {
                        playing = false;
                        position = 0;
                        state.detach();
                        releasePlayer(false);
                        postCallback(listener::completed);
                    }
                });
                player.setOnErrorListener((media, what, extra) -> {
                    if (media == player && state.current(token))
                        fail("Movie output (" + what + ", " + extra + ")");
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                });
                player.setOnInfoListener((media, what, extra) -> {
                    if (media == player && state.current(token)
                            && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                        Log.i("RE4Movie", "Decoder is rendering original movie: " + source.getName());
                    return false;
                });
                player.prepareAsync();
            } catch (Exception error) {
                fail("Could not start movie: " + error.getMessage());
            }
        });
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        setTransform(new Matrix());
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Because this returns false, this code releases the texture itself: the decoder thread
        // does it after dropping a player that renders into it, or closeMovie does once closed.
        if (viewTexture == texture) viewTexture = null;
        if (!closed) {
            control.post(() -> {
                // Only the texture the player draws into stops playback; any other texture is just
                // released.
                if (decoderTexture == texture) {
                    state.detach();
                    releasePlayer(true);
                }
                texture.release();
            });
        }
        return false;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        if (closed) return;
        control.post(() -> {
            // Only the first frame after each attach counts, since presented is reset on attach
            // and detach.
            if (decoderTexture != texture || state.hasPresented()) return;
            if (state.presented(currentToken))
                Log.i("RE4Movie", "Original movie texture visibly updated: " + source.getName());
        });
    }

    private void syncPlayback() {
        if (player == null) return;
        try {
            // Starting needs the state's conditions and no pending seek; otherwise a playing
            // player pauses and its position is stored for the next start.
            if (state.canPlay() && !seekPending) {
                if (!playing) {
                    player.start();
                    playing = true;
                    // Start time for the poll's first-frame check; removing the callback before
                    // posting keeps a single poll chain running.
                    playbackStarted = System.nanoTime();
                    control.removeCallbacks(poll);
                    control.post(poll);
                }
            } else if (playing) {
                position = player.getCurrentPosition();
                player.pause();
                playing = false;
                control.removeCallbacks(poll);
            }
        } catch (RuntimeException error) {
            fail("Movie playback: " + error.getMessage());
        }
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (closed || player == null || !playing) return;
            try {
                position = player.getCurrentPosition();
                // Fails if no frame has reached the view within 5 s of the latest start; otherwise
                // the poll reschedules every 250 ms.
                if (!state.hasPresented()
                        && System.nanoTime() - playbackStarted > 5_000_000_000L) {
                    fail("No visible movie frame received");
                    return;
                }
            } catch (RuntimeException error) {
                fail("Movie position: " + error.getMessage());
                return;
            }
            control.postDelayed(this, 250);
        }
    };

    private void fail(String error) {
        Log.w("RE4Movie", error);
        // Detaching first invalidates the token, so further events from this player are ignored.
        state.detach();
        releasePlayer(false);
        postCallback(() -> listener.failed(error));
    }

    private void postCallback(Runnable action) {
        main.post(() -> {
            // Checked when the task runs on the main thread, so a close after posting still
            // suppresses the callback.
            if (!closed) action.run();
        });
    }

    private void releasePlayer(boolean saveLocation) {
        control.removeCallbacks(poll);
        MediaPlayer released = player;
        player = null;
        if (released != null) {
            // Only surface replacement or loss saves the position, and only from a playing player:
            // until it plays, position still holds the saved start, and a pause has saved it.
            if (saveLocation && playing) {
                try { position = released.getCurrentPosition(); }
                catch (RuntimeException ignored) {}
            }
            // Listeners are cleared before release so nothing more fires for the dropped player.
            released.setOnPreparedListener(null);
            released.setOnCompletionListener(null);
            released.setOnErrorListener(null);
            released.setOnInfoListener(null);
            released.setOnVideoSizeChangedListener(null);
            released.setOnSeekCompleteListener(null);
            // Errors while detaching the surface are ignored so release still happens.
            try { released.setSurface(null); }
            catch (RuntimeException ignored) {}
            released.release();
        }
        if (output != null) {
            output.release();
            output = null;
        }
        // Only the reference is cleared; the texture itself is released by the destroy or close
        // paths.
        decoderTexture = null;
        playing = false;
        seekPending = false;
    }
}
