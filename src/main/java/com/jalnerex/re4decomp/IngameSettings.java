/*
 * Stores graphics and cheat choices in the private "ingame-options" preferences and pushes them to
 * NativeBridge. restore applies the stored values, falling back to the defaults given in its
 * calls. graphics and cheats only persist values and never call NativeBridge, so changes take
 * effect at the next restore.
 */
package com.jalnerex.re4decomp;

import android.content.Context;
import android.content.SharedPreferences;

/** Persisted in-game graphics and cheat options that are applied to the native bridge. */
final class IngameSettings {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ingame-options", Context.MODE_PRIVATE);
    }

    static void restore(Context context) {
        SharedPreferences settings = prefs(context);
        NativeBridge.configureGraphics(
                settings.getInt("msaa", 0),
                settings.getInt("af", 8),
                settings.getBoolean("mipmapping", true),
                settings.getBoolean("roomFps", true),
                settings.getBoolean("gyro", false),
                settings.getBoolean("dof", false));
        // Only the low two bits are kept; a stored 6 is sent as 2.
        NativeBridge.setCheatFlags(settings.getInt("cheats", 0) & 3);
    }

    static void graphics(Context context, int msaa, int af, boolean mip,
            boolean room, boolean gyro, boolean dof) {
        prefs(context).edit()
                .putInt("msaa", msaa).putInt("af", af)
                .putBoolean("mipmapping", mip).putBoolean("roomFps", room)
                .putBoolean("gyro", gyro).putBoolean("dof", dof).apply();
    }

    static void cheats(Context context, int flags) {
        // Masked the same way as in restore.
        prefs(context).edit().putInt("cheats", flags & 3).apply();
    }
}
