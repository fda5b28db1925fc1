/*
 * Declares the Java side of the native library's game functions as static native methods, grouped
 * by use: room and archive inspection, game configuration, scene creation, drawing, input, state
 * queries, room and pickup requests, saving, continue, the subscreen, the startup screen and
 * audio. The static block loads the library through CoreBridge.load, so the first use of any
 * method here makes sure the library is loaded even if nothing else loaded it. Requests flow both
 * ways: pendingRoomRequest and pendingPickup return an empty string when nothing waits, and the
 * caller answers with the long token through finishRoomRequest or answerPickupChoice. Array
 * results such as deathBackdrop and the texture calls carry their size in leading values before
 * the pixels.
 */
package com.jalnerex.re4decomp;

/**
 * The game-side entry points of the native core ({@code libre4decomp}).
 */
public final class NativeBridge {
    /**
     * No instances; every member is static.
     */
    private NativeBridge() {}

    static {
        // The library is shared with CoreBridge, which loads it only once.
        CoreBridge.load();
    }

    /** Decodes a room file into {@code outputPath} and returns a one-line summary. */
    public static native String decodeRoom(String sourcePath, String outputPath);
    /**
     * Takes the same kind of preview index that create takes, next to an output path for the
     * preview.
     */
    public static native String inspectArchive(String archivePath, String previewPath, int previewIndex);
    public static native String inspectScene(String scenePath);

    public static native void configureAmbient(String mesh, String script);
    public static native void environmentData(String path);
    public static native void configureEnemy(String mesh, String script);
    public static native void configureWeapons(String weapons, String ammo);
    public static native void configureMusic(String directory);
    public static native void configureSubscreen(String directory, int disc);
    /**
     * configurePlayMode, configureCampaignMode, configureTestProfile and createScene all take a
     * long session, so a caller can tie those settings and the scene to one session value.
     */
    public static native void configurePlayMode(boolean explore, long session);
    public static native void configureCampaignMode(boolean campaign, int difficulty, long session);
    public static native void configureOpeningCanceled(boolean canceled);
    public static native void configureSavedGame(byte[] save);
    public static native void configureAimInversion(boolean invertY);
    public static native void configureDisplayBrightness(int brightness);
    public static native void configureTestProfile(int profile, long session);
    public static native void createScene(String scene, String playerMesh, String playerWeapons,
            String roomInfo, String room, long session);
    public static native void create(String template, int previewIndex);

    /** Returns an empty string on success, otherwise the error. */
    public static native String configureGraphics(int msaa, int anisotropic, boolean mipmap,
            boolean roomFps, boolean gyro, boolean dof);
    /**
     * Paired with configureGraphics, which takes the same kinds of settings as separate arguments
     * and returns an error string.
     */
    public static native int[] graphicsOptions();
    public static native int cheatFlags();
    public static native void setCheatFlags(int flags);
    /** Returns an empty string on success, otherwise the error. */
    public static native String giveTestWeapon(int id);

    public static native void resize(int width, int height);
    public static native void draw();
    public static native void requestDoorTest();
    public static native void requestInspector();

    /**
     * One call carries the whole controller state: buttons as one int, then the two sticks' axes
     * and the two triggers as floats.
     */
    public static native void input(int buttons, float lx, float ly, float rx, float ry, float lt, float rt);
    public static native void resetInput();
    /**
     * gyroAvailable is a separate call from gyroRate, which passes only yaw and pitch as floats.
     */
    public static native void gyroAvailable(boolean available);
    public static native void gyroRate(float yaw, float pitch);

    public static native boolean eventActive();
    public static native boolean messageActive();
    public static native boolean deathRequested();
    public static native boolean roomFpsVisible();
    public static native int[] eventTitleState();
    public static native int[] binocularState();
    public static native int[] scopeState();
    public static native int[] cockpitState();

    /** The request is "token&lt;TAB&gt;room", or empty when no room load is pending. */
    public static native String pendingRoomRequest();
    /** Answers a room request with the prepared path, or an empty path and the error. */
    public static native void finishRoomRequest(long token, String path, String error);

    /** A JSON pickup description, or empty when none is pending. */
    public static native String pendingPickup();
    /**
     * The long token matches the way finishRoomRequest answers its request, one answer per token.
     */
    public static native void answerPickupChoice(long token, int choice);

    public static native boolean saveRequested();
    /** Builds the save for {@code slot}; {@code time} holds ten calendar fields. */
    public static native byte[] saveGame(int slot, int[] time);
    public static native long saveWriteId();
    /** Returns false when the save operation is no longer active. */
    public static native boolean completeSaveWrite(long token, boolean written);
    public static native void finishSave();
    /** Returns an empty string when the save can be loaded, otherwise the problem. */
    public static native String savedGameProblem(byte[] save);

    /** Two leading values and then 640 x 480 pixels, or null while it is not ready. */
    public static native int[] deathBackdrop();
    public static native void continueSound(int cue);
    public static native void continueConfirmed();
    public static native boolean continueGame();

    public static native void setSubscreenOpen(boolean open);
    public static native void subscreenAudio(boolean active);
    public static native void subscreenItem(int id, boolean preview);
    public static native void setSubscreenModelViewport(float left, float top, float right, float bottom);
    public static native String caseSnapshot();
    public static native String subscreenSnapshot();
    public static native void caseAction(int action, int slot, int a, int b, int c);
    public static native void menuSound(int cue);
    public static native String subscreenLayout(String view);
    /** {width, height, pixels...}. */
    public static native int[] subscreenTexture(String view, int texture, int frame);

    public static native void startupConfigure(String directory, int disc);
    public static native String startupLayout(int id);
    /** {width, height, pixels...}. */
    public static native int[] startupTexture(int id, int frame);
    /**
     * All four arguments are arrays the caller owns, passed in for the native side to read or
     * fill.
     */
    public static native void startupCompose(int[] frame, int[] texture, int[] mask, float[] shader);
    public static native void startupCue(int group, int cue);
    public static native void startupAudio(boolean active);
    public static native boolean startupVoiceEnded();

    public static native void audioActive(boolean active);
    /** Fills the interleaved stereo buffer and returns the frames rendered. */
    public static native int renderAudio(short[] pcm);
}
