package com.jalnerex.re4decomp;

/** Per-case action lists and menu heights. */
final class CaseMenuRules
{
    static final int[] BASE = {0,16,32,48,64,80,144,96,160,176};

    static int[] actions(int caseNo)
    {
        // The case is clamped to 0-9, and a copy is returned so callers may change it.
        return ACTIONS[Math.max(0, Math.min(9, caseNo))].clone();
    }

    static int height(int caseNo)
    {
        // The case is clamped to 0-9, as in actions().
        return HEIGHT[Math.max(0, Math.min(9, caseNo))];
    }

    private static final int[][] ACTIONS = {
        {0,5,6},{0,1,5,6},{0,1,2,5,6},{2,5,6},
        {4,5,6},{4,2,5,6},{3,5,6},{5,6},{4,0,5,6},{5}
    };
    private static final int[] HEIGHT = {65,86,107,64,66,86,64,45,84,25};
}
