package com.jalnerex.re4decomp;

// Routes the game's 4-channel PCM into the 6-slot 5.1 frame, leaving
// the centre and LFE slots silent.
final class SurroundPcm {

    private SurroundPcm() { }

    /**
     * dest needs frames*6 shorts and source needs frames*4. Source channels 2 and 3 go to slots 4
     * and 5; slots 2 and 3 stay zero.
     */
    static void fivePointOne(short[] source, short[] dest, int frames) {
        for (int i = 0; i < frames; i++) {
            int output = i * 6;
            int input = i * 4;
            dest[output] = source[input];
            dest[output + 1] = source[input + 1];
            dest[output + 2] = 0;
            dest[output + 3] = 0;
            dest[output + 4] = source[input + 2];
            dest[output + 5] = source[input + 3];
        }
    }
}
