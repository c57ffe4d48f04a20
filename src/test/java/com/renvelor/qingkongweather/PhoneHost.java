package com.renvelor.qingkongweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeSet;

/**
 * The app's start. Robolectric is the host that stands in for a phone: main launches the app from
 * its manifest's launcher intent, as a phone's launcher does, and prints what started.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    /** Sets the host up as a device is, with a WebView installed, and launches the app. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        Bridge bridge = ((MainActivity) activity).getBridge();
        Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        System.out.println("Started: " + activity.getComponentName().flattenToShortString());
        System.out.println("Plugins: " + String.join(", ", new TreeSet<>(plugins.keySet())));
        System.out.println("Loads: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PhoneHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
