/*
 * Picks an EGL configuration with 8-bit red, green, blue and alpha, at least 24 depth bits, OpenGL
 * ES 2 support and no multisampling. It counts the matching configurations, fetches them, then
 * returns the first one that passes the exact checks, and throws IllegalArgumentException when any
 * step finds none.
 */
package com.jalnerex.re4decomp;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

final class SingleSampleConfigChooser implements GLSurfaceView.EGLConfigChooser {
    @Override public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attributes = {
            EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE
        };
        int[] count = new int[1];
        // A first call with a null array only reports how many configurations match.
        if (!egl.eglChooseConfig(display, attributes, null, 0, count) || count[0] <= 0)
            throw new IllegalArgumentException("No RGBA8 depth24 EGL configuration");
        EGLConfig[] configs = new EGLConfig[count[0]];
        if (!egl.eglChooseConfig(display, attributes, configs, count[0], count))
            throw new IllegalArgumentException("Cannot enumerate EGL configurations");
        int[] value = new int[1];
        // eglChooseConfig treats sizes as minimums and ignores samples, so exact 8-bit channels
        // and zero samples are checked here, in the order EGL returned them.
        for (EGLConfig config : configs) {
            if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_SAMPLES, value) && value[0] == 0
                && egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value) && value[0] == 8
                && egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value) && value[0] == 8
                && egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value) && value[0] == 8
                && egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value) && value[0] == 8)
                return config;
        }
        throw new IllegalArgumentException("No single-sample RGBA8 EGL configuration");
    }
}
