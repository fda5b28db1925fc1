/*
 * Stand-in for the native core libre4decomp (the game engine and renderer), which cannot be had
 * here: a Robolectric shadow that gives the natives of NativeBridge plain bodies, each answer
 * computed from what the app handed in. Missing art comes back as plain placeholders.
 */
package com.jalnerex.re4decomp.stubs;

import com.jalnerex.re4decomp.NativeBridge;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = NativeBridge.class, isInAndroidSdk = false)
public class ShadowNativeBridge {
    @Resetter
    public static void reset() {
        resetRoomFiles();
        resetStartup();
        resetRoom();
    }

    // ---- Room files: decodeRoom, inspectArchive, inspectScene ----

    static void resetRoomFiles() {
    }

    // ---- Title, options and memory card screens, startup audio, saves ----

    static void resetStartup() {
    }

    // ---- Room runtime: scene, input, case, pickup, save, death, cheats, overlays, room requests ----

    static void resetRoom() {
    }
}
