/*
 * Holds the state of a four-page options menu. move shifts the cursor, adjust changes the pending
 * controller values or brightness, confirm opens a page or commits the highlighted row, and back
 * steps toward exit; both confirm and back return true only on the top page's fourth entry.
 * Opening a page copies the committed controller values into the pending fields, so unconfirmed
 * controller changes are dropped, while brightness changes apply at once.
 */
package com.jalnerex.re4decomp;

final class StartupOptions {
    enum Page { TOP, CONTROLLER, BRIGHTNESS, AUDIO }

    Page page = Page.TOP;
    int row;
    int top = 1;
    boolean reverse;
    boolean vibration = true;
    boolean knife;
    int brightness = 64;
    int soundMode = 1;

    boolean pendingReverse;
    boolean pendingVibration;
    boolean pendingKnife;

    void open(boolean reverse, boolean vibration, boolean knife,
              int brightness, int soundMode) {
        this.reverse = reverse;
        this.vibration = vibration;
        this.knife = knife;
        // Brightness stays in 34..114 here and in adjust; sound mode stays in 0..2.
        this.brightness = Math.max(34, Math.min(114, brightness));
        this.soundMode = Math.max(0, Math.min(2, soundMode));
        top = 1;
        row = 0;
        page = Page.TOP;
    }

    boolean confirm() {
        if (page == Page.TOP) {
            if (top == 4) return true;
            page = top == 1 ? Page.CONTROLLER : top == 2 ? Page.BRIGHTNESS : Page.AUDIO;
            // Audio rows are ordered mode 1, 0, 2, so row 0 commits mode 1 and row 1 mode 0; this
            // inverts that order to start on the current mode.
            row = page == Page.AUDIO ? (soundMode == 0 ? 1 : soundMode == 1 ? 0 : 2) : 0;
            pendingReverse = reverse;
            pendingVibration = vibration;
            pendingKnife = knife;
        } else if (row == backRow()) {
            page = Page.TOP;
        } else {
            if (page == Page.CONTROLLER) {
                // Only the highlighted row's pending value is committed.
                if (row == 0) reverse = pendingReverse;
                else if (row == 1) vibration = pendingVibration;
                else knife = pendingKnife;
            }
            if (page == Page.AUDIO)
                soundMode = row == 0 ? 1 : row == 1 ? 0 : 2;
        }
        return false;
    }

    boolean back() {
        if (page == Page.TOP) {
            // The first back on the top page moves the cursor to exit; a second back leaves the
            // menu.
            if (top == 4) return true;
            top = 4;
        } else if (row == backRow()) {
            page = Page.TOP;
        } else {
            row = backRow();
        }
        return false;
    }

    void move(int delta) {
        if (page == Page.TOP) {
            top = Math.max(1, Math.min(4, top + delta));
        } else {
            row = Math.max(0, Math.min(backRow(), row + delta));
        }
    }

    void adjust(int delta) {
        if (page == Page.CONTROLLER) {
            // A negative delta turns reverse and vibration on, while a positive one turns knife
            // on.
            if (row == 0) pendingReverse = delta < 0;
            else if (row == 1) pendingVibration = delta < 0;
            else if (row == 2) pendingKnife = delta > 0;
        } else if (page == Page.BRIGHTNESS && row == 0) {
            brightness = Math.max(34, Math.min(114, brightness + delta));
        }
    }

    /**
     * Brightness has one setting row before the back row; the other pages have three.
     */
    int backRow() { return page == Page.BRIGHTNESS ? 1 : 3; }

    int group() {
        return page == Page.TOP ? 1010 : page == Page.CONTROLLER ? 1012
                : page == Page.BRIGHTNESS ? 1013 : 1014;
    }

    int message() {
        if (page == Page.TOP) return top + 129;
        if (page == Page.CONTROLLER) return new int[] {139, 140, 146, 134}[row];
        if (page == Page.BRIGHTNESS) return row == 0 ? 141 : 134;
        return row == 3 ? 134 : 142;
    }
}
