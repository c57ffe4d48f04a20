/*
 * Launches the app as the phone host does and checks that the Capacitor bridge holds the three
 * plugins and that the WebView plays media without a user gesture.
 */
package com.renvelor.qingkongweather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchRegistersThePluginsAndLetsMediaPlayWithoutAGesture() throws Exception {
        // The cast holds only while the manifest's launcher activity is MainActivity.
        Bridge bridge = ((MainActivity) PhoneHost.launch().get()).getBridge();

        assertNotNull(bridge.getPlugin("SystemLocation"));
        assertNotNull(bridge.getPlugin("NativeGallery"));
        assertNotNull(bridge.getPlugin("NativeSpeech"));
        assertFalse(bridge.getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
    }
}
