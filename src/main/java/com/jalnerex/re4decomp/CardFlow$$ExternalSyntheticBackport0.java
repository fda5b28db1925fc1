package com.jalnerex.re4decomp;

import android.window.OnBackInvokedDispatcher;

/**
 * Static forwarders that call the named method on the given title view or dialog.
 */
public final class CardFlow$$ExternalSyntheticBackport0 {
    public static void m(StartupActivity.TitleView __this, boolean defaultFocusHighlightEnabled) {
        __this.setDefaultFocusHighlightEnabled(defaultFocusHighlightEnabled);
    }

    public static OnBackInvokedDispatcher m(GameScreenDialog __this) {
        return __this.getOnBackInvokedDispatcher();
    }

    public static OnBackInvokedDispatcher m(SaveGameDialog __this) {
        return __this.getOnBackInvokedDispatcher();
    }
}
