package com.jalnerex.re4decomp;

// Maps window pixels back onto the startup screen's 640-pixel-wide
// source, with differing x/y scale factors.
final class StartupViewport {

    final float top, height, scaleX, scaleY;

    StartupViewport(float width, float height, StartupFlow.Phase phase) {
        // Options shows source rows 46..434; otherwise rows 60..420.
        top = phase == StartupFlow.Phase.OPTIONS ? 46f : 60f;
        this.height = phase == StartupFlow.Phase.OPTIONS ? 388f : 360f;
        scaleX = width / 640f;
        // The height parameter (the window) is divided by the band height in this.height.
        scaleY = height / this.height;
    }

    float sourceX(float x) {
        return x / scaleX;
    }

    float sourceY(float y) {
        return y / scaleY + top;
    }
}
