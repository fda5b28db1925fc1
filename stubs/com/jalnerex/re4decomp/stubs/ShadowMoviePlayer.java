/*
 * Stand-in for the device's video output, the player's side: Robolectric's MediaPlayer plays a
 * file only as long as a test told it to. This shadow reads the movie file named by the path
 * itself, its mp4 header (moov: mvhd's duration and timescale; each trak's mdia/hdlr handler type,
 * 'vide' or 'soun'), so the file plays for its own duration, lists its own video and audio tracks,
 * renders its first frame to the Surface it was given (the frame-available callback of the
 * SurfaceTexture, made by ShadowMovieTextureView, that the Surface was made from; then
 * MEDIA_INFO_VIDEO_RENDERING_START) and completes at its end, on the clock of the thread that made
 * the player. A file it cannot read fails setDataSource as on a device.
 */
package com.jalnerex.re4decomp.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaPlayer.class)
public class ShadowMoviePlayer extends ShadowMediaPlayer {
    private final List<Integer> tracks = new ArrayList<>();
    private Surface surface;

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        int duration;
        // MediaPlayer also takes network URIs as a path and plays containers other than mp4. This
        // stub opens the path only as a local file and reads only its mp4 boxes, so any other path
        // or container makes setDataSource throw.
        try (FileChannel channel = FileChannel.open(Paths.get(path))) {
            ByteBuffer file = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            int[] moov = box(file, 0, file.limit(), "moov");
            int[] mvhd = box(file, moov[0], moov[1], "mvhd");
            boolean wide = file.get(mvhd[0]) == 1;
            long scale = Integer.toUnsignedLong(file.getInt(mvhd[0] + (wide ? 20 : 12)));
            long length = wide ? file.getLong(mvhd[0] + 24) : Integer.toUnsignedLong(file.getInt(mvhd[0] + 16));
            duration = (int) (length * 1000 / scale);
            tracks.clear();
            for (int[] trak : boxes(file, moov[0], moov[1], "trak")) {
                int[] mdia = box(file, trak[0], trak[1], "mdia");
                String handler = type(file, box(file, mdia[0], mdia[1], "hdlr")[0] + 8);
                tracks.add("soun".equals(handler) ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                        : "vide".equals(handler) ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO
                        : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN);
            }
        }
        MediaInfo info = new MediaInfo(duration, 0);
        // The first frame, 1 ms in (events at the start position do not run).
        if (tracks.contains(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO)) info.scheduleEventAtOffset(1, (player, shadow) -> {
            // A Surface is named after the SurfaceTexture it was made from.
            String name = surface == null ? null : ReflectionHelpers.getField(surface, "mName");
            for (SurfaceTexture texture : ShadowMovieTextureView.textures())
                if (texture.toString().equals(name)) ReflectionHelpers.callStaticMethod(SurfaceTexture.class,
                        "postEventFromNative", ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        });
        addMediaInfo(DataSource.toDataSource(path), info);
        super.setDataSource(path);
    }

    /** Robolectric lines up the next event again after onPrepared: a start there made it twice. */
    @Override
    public void postEventDelayed(MediaEvent event, long delay) {
        if (!getHandler().hasMessages(MEDIA_EVENT, event)) super.postEventDelayed(event, delay);
    }

    @Implementation
    protected void _setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] info = new MediaPlayer.TrackInfo[tracks.size()];
        for (int i = 0; i < info.length; i++)
            info[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, tracks.get(i)), ClassParameter.from(MediaFormat.class, new MediaFormat()));
        return info;
    }

    /** The one decoder plays whichever track is chosen: there is nothing to switch. */
    @Implementation
    protected void selectTrack(int index) {}

    /** The boxes of that type directly within [from, to), each as {body start, end}. */
    private static List<int[]> boxes(ByteBuffer file, int from, int to, String type) {
        List<int[]> found = new ArrayList<>();
        for (int at = from, size; at + 8 <= to && (size = file.getInt(at)) >= 8; at += size)
            if (type.equals(type(file, at + 4))) found.add(new int[] {at + 8, at + size});
        return found;
    }

    private static int[] box(ByteBuffer file, int from, int to, String type) throws IOException {
        List<int[]> found = boxes(file, from, to, type);
        if (found.isEmpty()) throw new IOException("No " + type + " box in the movie");
        return found.get(0);
    }

    private static String type(ByteBuffer file, int at) {
        byte[] name = new byte[4];
        for (int i = 0; i < 4; i++) name[i] = file.get(at + i);
        return new String(name, StandardCharsets.US_ASCII);
    }
}
