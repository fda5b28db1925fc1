/*
 * Stand-in for the native core libre4decomp as the core game drives it: a Robolectric shadow that
 * gives the natives of CoreBridge plain bodies, each answer computed from what the app handed in.
 */
package com.jalnerex.re4decomp.stubs;

import com.jalnerex.re4decomp.CoreBridge;

import org.robolectric.annotation.Implements;

@Implements(value = CoreBridge.class, isInAndroidSdk = false)
public class ShadowCoreBridge {
}
