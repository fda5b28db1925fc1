package com.jalnerex.re4decomp;

/** Decides which controller's input is accepted. */
public final class ControllerPolicy {
    private int active = -1;
    private int activeRank = -1;
    private boolean selected;

    /** Higher ranks take precedence in accept. */
    public static int rank(boolean virtual, boolean sticks) {
        // Virtual without sticks is 0, physical without sticks 1, virtual with sticks 2,
        // physical with sticks 3.
        return sticks ? virtual ? 2 : 3 : virtual ? 0 : 1;
    }

    public boolean accept(int deviceId, int candidateRank, boolean physicalSticksAvailable) {
        // A rank-0 candidate is always refused while a physical stick pad is available.
        if (candidateRank == 0 && physicalSticksAvailable) return false;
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
