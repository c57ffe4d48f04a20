package com.renvelor.qingkongweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the plugins of the app that PhoneHost launched as its web layer does, through Capacitor's
 * "androidBridge", and keeps each answer that comes back through window.Capacitor.fromNative.
 */
final class WebLayer {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    final ActivityController<? extends Activity> controller;
    final MainActivity activity;
    private final Looper plugins;
    private final Map<String, JSONObject> answers = new HashMap<>();
    private String lastScript;
    private int nextId;

    WebLayer() throws ClassNotFoundException {
        controller = PhoneHost.launch();
        activity = (MainActivity) controller.get();
        // The bridge's own "CapacitorPlugins" thread: earlier tests leave threads of that name.
        plugins = ReflectionHelpers.<HandlerThread>getField(activity.getBridge(), "handlerThread").getLooper();
    }

    /** Posts a call as the web layer does, runs what is due, and returns its callbackId. */
    String call(String pluginId, String methodName, String options) {
        String id = String.valueOf(++nextId);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\""
            + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        idle();
        return id;
    }

    /** The answer to a call, or null while it has none. */
    JSONObject answer(String id) {
        return answers.get(id);
    }

    /** The error message of a call that was rejected. */
    String rejection(String id) throws JSONException {
        JSONObject answer = answers.get(id);
        if (answer == null || answer.getBoolean("success")) throw new AssertionError("not rejected: " + answer);
        return answer.getJSONObject("error").getString("message");
    }

    /** The data of a call that was resolved. */
    JSONObject resolved(String id) {
        JSONObject answer = answers.get(id);
        if (answer == null || !answer.optBoolean("success")) throw new AssertionError("not resolved: " + answer);
        return answer.optJSONObject("data");
    }

    void advance(Duration duration) {
        ShadowSystemClock.advanceBy(duration);
        idle();
    }

    /**
     * Runs what is due on the plugins' thread and the main thread until both are idle. Each answer
     * is its own evaluateJavascript task on the main thread, so the script is read after each task.
     */
    void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            shadowOf(plugins).idle();
            while (!main.isIdle()) {
                main.runOneTask();
                String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
                // A new evaluation is a new string, even where its text repeats an earlier one.
                if (script != lastScript && script != null && script.startsWith(ANSWER)) {
                    try {
                        JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
                        answers.put(answer.getString("callbackId"), answer);
                    } catch (JSONException error) {
                        throw new AssertionError(script, error);
                    }
                }
                lastScript = script;
            }
        } while (!shadowOf(plugins).isIdle() || !main.isIdle());
    }
}
