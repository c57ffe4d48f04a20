/*
 * Connects the web layer to the system text-to-speech engine, which speaks Chinese text for one
 * request at a time. All plugin state is read and written only on the main-thread handler. The
 * engine is created lazily on the first speak call. Each utterance gets a random id, and engine
 * callbacks count only when they match the current id. finish is the single point that answers the
 * active call and cancels the 8-second init timeout and the 120-second playback timeout.
 */
package com.renvelor.qingkongweather;

import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;
import java.util.UUID;

@CapacitorPlugin(name = "NativeSpeech")
public class NativeSpeechPlugin extends Plugin {
    /**
     * Every state change is posted here, so the fields need no locking.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech engine;
    private PluginCall activeCall;
    private String activeId;
    private boolean ready = false;
    /**
     * Stays true after a failed initialization, so every later speak is rejected immediately.
     */
    private boolean failed = false;
    private boolean destroyed = false;

    private final Runnable initTimeout = () -> finish(false, "系统语音引擎初始化超时，请检查系统文字转语音设置。");
    /**
     * finish runs before stop, so the onStop callback that stop triggers finds no active id and is
     * ignored.
     */
    private final Runnable playbackTimeout = () -> {
        finish(false, "系统语音引擎长时间没有响应，请重试或检查文字转语音设置。");
        if (engine != null) engine.stop();
    };

    private void initialize() {
        main.post(() -> {
            // Stops a second speak during initialization from creating a second engine.
            if (destroyed || engine != null) return;
            // The init listener reposts to the main handler, so ready and failed change only
            // there.
            engine = new TextToSpeech(getContext().getApplicationContext(), status -> main.post(() -> {
                if (destroyed) return;
                ready = status == TextToSpeech.SUCCESS;
                failed = !ready;
                if (!ready) {
                    finish(false, "系统语音引擎不可用，请检查手机文字转语音设置。");
                    return;
                }
                engine.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
                engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    @Override public void onDone(String id) { complete(id, true); }
                    @Override public void onError(String id) { complete(id, false); }
                    @Override public void onStop(String id, boolean interrupted) { complete(id, false); }
                });
                // A speak that arrived before initialization finished is parked in activeCall and
                // is started here.
                if (activeCall != null) speakReady();
            }));
        });
    }

    /**
     * Progress callbacks arrive on an engine thread and are moved to the main handler before state
     * is checked.
     */
    private void complete(String id, boolean success) {
        main.post(() -> {
            // Ignores callbacks from replaced utterances. For example, if speech A is interrupted
            // by speech B, the late onStop for A carries A's id and cannot end B.
            if (!id.equals(activeId)) return;
            finish(success, "系统语音播放失败，请检查中文语音数据与音量。");
        });
    }

    private void finish(boolean success, String errorMessage) {
        main.removeCallbacks(initTimeout);
        main.removeCallbacks(playbackTimeout);
        PluginCall call = activeCall;
        activeCall = null;
        activeId = null;
        // With no active call, this only clears the timeouts.
        if (call == null) return;
        if (success) call.resolve();
        else call.reject(errorMessage);
    }

    private void stopActive() {
        // Rejects any pending call before the engine stops, so the resulting onStop does not
        // resolve it.
        finish(false, "interrupted");
        if (engine != null) {
            engine.stop();
        }
    }

    @PluginMethod
    public void speak(PluginCall call) {
        main.post(() -> {
            // A new request always cancels the previous one, which is rejected with "interrupted".
            stopActive();
            if (destroyed || failed) {
                call.reject("系统语音引擎不可用，请在手机设置中启用文字转语音。");
                return;
            }
            if (engine == null) initialize();
            activeCall = call;
            activeId = UUID.randomUUID().toString();
            if (ready) speakReady();
            else main.postDelayed(initTimeout, 8000);
        });
    }

    private void speakReady() {
        main.removeCallbacks(initTimeout);
        String text = activeCall.getString("text", "");
        // Empty text resolves successfully without speaking.
        if (text.isEmpty()) {
            finish(true, "");
            return;
        }
        // A negative result means Chinese language data is missing or not supported.
        if (engine.setLanguage(Locale.SIMPLIFIED_CHINESE) < 0) {
            finish(false, "系统缺少中文语音，请在手机的文字转语音设置中安装中文语音数据。");
            return;
        }
        String voiceName = activeCall.getString("voice", "");
        // A voice is applied only if both its name and its Chinese locale match; otherwise the
        // current voice is kept.
        if (engine.getVoices() != null) {
            for (Voice voice : engine.getVoices()) {
                if (voice.getName().equals(voiceName) && voice.getLocale().getLanguage().equals("zh")) {
                    engine.setVoice(voice);
                    break;
                }
            }
        }
        // Clamps to 0.5–1.5. For example, a rate of 2.0 becomes 1.5 and 0.2 becomes 0.5.
        engine.setSpeechRate((float) Math.max(0.5, Math.min(1.5, activeCall.getDouble("rate", 1.0))));
        engine.setPitch((float) Math.max(0.5, Math.min(1.5, activeCall.getDouble("pitch", 1.0))));
        main.postDelayed(playbackTimeout, 120000);
        // QUEUE_FLUSH drops anything the engine still has queued.
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), activeId) == TextToSpeech.ERROR) {
            finish(false, "系统语音无法播放，请检查语音引擎。");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            stopActive();
            call.resolve();
        });
    }

    @PluginMethod
    public void getVoices(PluginCall call) {
        main.post(() -> {
            JSArray voices = new JSArray();
            // Before initialization finishes, this returns an empty list instead of waiting.
            if (ready && engine.getVoices() != null) {
                for (Voice voice : engine.getVoices()) {
                    if (!voice.getLocale().getLanguage().equals("zh")) continue;
                    JSObject item = new JSObject();
                    item.put("voiceURI", voice.getName());
                    item.put("name", voice.getName());
                    item.put("lang", voice.getLocale().toLanguageTag());
                    voices.put(item);
                }
            }
            JSObject payload = new JSObject();
            payload.put("voices", voices);
            call.resolve(payload);
        });
    }

    @PluginMethod
    public void getBuildInfo(PluginCall call) {
        // Runs directly without the main handler, because it uses no speech state.
        try {
            PackageInfo pkg = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            JSObject payload = new JSObject();
            payload.put("version", pkg.versionName);
            call.resolve(payload);
        } catch (Exception error) {
            call.reject("无法读取安装版本", error);
        }
    }

    @Override
    protected void handleOnPause() {
        // Leaving the foreground stops playback and rejects any pending request.
        main.post(this::stopActive);
    }

    @Override
    protected void handleOnDestroy() {
        main.post(() -> {
            // Set first, so a late init callback is ignored and later speaks are rejected.
            destroyed = true;
            stopActive();
            if (engine != null) {
                engine.shutdown();
                engine = null;
            }
        });
    }
}
