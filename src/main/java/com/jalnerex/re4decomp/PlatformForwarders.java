/*
 * Wraps three platform calls in static methods that take the receiver as the first argument, so
 * callers can reach them as plain static calls; each does nothing but that one call.
 */
package com.jalnerex.re4decomp;

import android.window.OnBackInvokedDispatcher;

/**
 * Static forwarders that call the named method on the given title view or dialog.
 */
public final class PlatformForwarders {
    public static void setDefaultFocusHighlightEnabled(StartupActivity.TitleView view, boolean defaultFocusHighlightEnabled) {
        view.setDefaultFocusHighlightEnabled(defaultFocusHighlightEnabled);
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(GameScreenDialog dialog) {
        return dialog.getOnBackInvokedDispatcher();
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(SaveGameDialog dialog) {
        return dialog.getOnBackInvokedDispatcher();
    }
}
