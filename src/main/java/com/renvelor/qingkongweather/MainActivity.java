/*
 * Hosts the web app in a Capacitor bridge and registers three native plugins that the web layer
 * calls.
 */
package com.renvelor.qingkongweather;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SystemLocationPlugin.class);
        registerPlugin(NativeGalleryPlugin.class);
        registerPlugin(NativeSpeechPlugin.class);
        // Plugins are registered before the bridge is created, so they are available once it
        // loads.
        super.onCreate(savedInstanceState);
        // Lets the web view start audio or video without waiting for a tap.
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
}
