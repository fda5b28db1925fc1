package com.jalnerex.re4decomp;

/**
 * The entry points of the native core ({@code libre4decomp}).
 */
public final class CoreBridge {
    private CoreBridge() {}

    /**
     * Read and written only inside the synchronized load().
     */
    private static boolean loaded;

    /** Loads the native core into the process. Safe to call more than once; only loads once. */
    public static synchronized void load() {
        if (!loaded) {
            // Every native method below fails with UnsatisfiedLinkError until this has run.
            System.loadLibrary("re4decomp");
            loaded = true;
        }
    }

    public static native void setGraphics(int scale, int samples, int anisotropy, int aspect);

    /** Memory card result codes. */
    public static final int CARD_OK = 0, CARD_NOCARD = -1, CARD_EXISTS = -2, CARD_NOSPACE = -3, CARD_BAD = -4,
            CARD_BUSY = -5;

    public static native int cardFreeBlocks();

    public static native String[] cardList();

    public static native String cardFileName(int number);

    public static native byte[] cardExport(int number);

    public static native int cardImport(byte[] gci, boolean overwrite);

    public static native String status();
    public static native int[] graphicsInfo();
    public static native boolean pause(boolean paused, int waitMillis);

    /** Whether the game's sound is in Dolby Pro Logic II. */
    public static native boolean audioSurround();

    public static native String start(String rootPath, String coreSettings);

    public static native void vsync(long timestamp);
    /**
     * The arguments follow the order of the array CoreInput.pad() returns.
     */
    public static native void pad(int buttons, int sx, int sy, int cx, int cy, int left, int right);
    public static native void slash(float vertical);
    public static native void surfaceCreated();

    public static native void resize(int width, int height);
    public static native void roomPrepared(int room, String scene, String reason);
    public static native int wantedRoom();
    public static native String coreProcess();

    public static native int rumble();
    public static native void setDof(boolean on);
    public static native void setSmooth(boolean on);
    public static native void setCrashFile(String path);
    public static native void setLogFile(String path);
    public static native String coreProblem();
    public static native void reportHang(int seconds);
    public static native void gxDump(String path);
    public static native String cardNote();
    public static native void gyro(float yawDeg, float pitchDeg);
    public static native void swipe(int edge);
    public static native void tap(float x, float y);
    public static native boolean hasMenu();
    public static native void debugMenu();
    public static native void draw();
    public static native long pictures();
    public static native long gameFrames();
    /**
     * Fills one stereo buffer from the core.
     *
     * @param pcm    interleaved stereo, {@code frames} times two
     * @param frames how many frames
     */
    public static native int audio(short[] pcm, int frames);

    /**
     * Fills one four-channel buffer from the core.
     *
     * @param pcm    interleaved, {@code frames} times four
     * @param frames how many frames
     */
    public static native int audio4(short[] pcm, int frames);

    public static native String addressMap();
}
