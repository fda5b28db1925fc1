package com.jalnerex.re4decomp;

/**
 * AudioTrack reports a 32-bit frame counter that wraps.  Keep its time axis
 * monotonic by extending it to a 64-bit frame count.
 */
final class AudioPlaybackFence
{
    /**
     * Wrap count added to the 32-bit head; grows by 0x1_0000_0000 per detected wrap.
     */
    private long headEpoch;
    private long writtenSamples;
    /**
     * -1 means no head seen yet, so the first reading never counts as a wrap.
     */
    private long lastHead = -1L;

    void reset()
    {
        headEpoch = 0L;
        writtenSamples = 0L;
        lastHead = -1L;
    }

    void wrote(int samples)
    {
        if (samples < 0)
            throw new IllegalArgumentException("Negative PCM write");
        writtenSamples += samples;
    }

    long queuedFrame()
    {
        // Two samples make one frame, rounding up: 5 samples give 3 frames.
        return (writtenSamples + 1L) / 2L;
    }

    long playedFrame(int rawHead)
    {
        // Treats the head as unsigned, so 0xFFFF_FFF0 becomes 4294967280, not -16.
        long raw = rawHead & 0xffff_ffffL;
        // Any backward step counts as a wrap: after 0xFFFF_FFF0, a head of 0x10 returns
        // 4294967312.
        if (lastHead >= 0L && raw < lastHead)
            headEpoch += 0x1_0000_0000L;
        lastHead = raw;
        return headEpoch + raw;
    }
}
