package com.jalnerex.re4decomp;

/** Decides which controller's input is accepted. */
public final class ControllerPolicy {
    private int active = -1;
    private int activeRank = -1;
    private boolean selected;

    /** Higher ranks take precedence in accept. */
    public static int rank(boolean knownDisconnected, boolean disconnected) {
        // Connected and known is 0, connected and unknown 1, disconnected and known 2,
        // disconnected and unknown 3.
        return disconnected ? knownDisconnected ? 2 : 3 : knownDisconnected ? 0 : 1;
    }

    public boolean accept(int deviceId, int candidateRank, boolean candidateDisconnected) {
        // A rank-0 candidate that reports disconnected is always refused.
        if (candidateRank == 0 && candidateDisconnected) return false;
        if (selected && active == deviceId) return true;
        // Only a strictly higher rank takes over, so ties keep the current device until reset.
        if (activeRank >= candidateRank) return false;
        active = deviceId;
        activeRank = candidateRank;
        selected = true;
        return true;
    }

    public int active() { return active; }
    public void reset() { active = -1; activeRank = -1; selected = false; }
}
