/*
 * Two states; in OFF the view draws nothing and takes no touches.
 */
package com.jalnerex.retrotouch;

/** What the touch overlay shows: nothing, or the gameplay layout. */
public enum RetroTouchMode {
    OFF,
    GAMEPLAY
}
