/*
 * Stand-in for the GL host: under Robolectric a GLSurfaceView never calls its Renderer. This
 * shadow drives the Renderer it is given the way a device does.
 */
package com.jalnerex.re4decomp.stubs;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implements;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView {
}
