/*
 * Exercises the NativeSpeech plugin against Robolectric's shadow TextToSpeech, driving each speak
 * through the web layer and then finishing the engine's init by hand. A speak stays unanswered
 * until that init callback fires. With success and Chinese language data it speaks and resolves.
 * An init failure, missing language data or an 8 s wait rejects it. The tests also cover one speak
 * replacing another, pause and stop interrupting a speak, and the voice list and build info calls.
 */
package com.renvelor.qingkongweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NativeSpeechPluginTest {
    private WebLayer web;

    @Before
    public void setUp() throws Exception {
        web = new WebLayer();
        // Two voices are registered so the getVoices test can show that the non-Chinese one is
        // dropped.
        ShadowTextToSpeech.addVoice(new Voice("cmn-cn-x", Locale.SIMPLIFIED_CHINESE, Voice.QUALITY_HIGH,
            Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x", Locale.US, Voice.QUALITY_HIGH,
            Voice.LATENCY_NORMAL, false, Collections.emptySet()));
    }

    private String speak(String options) {
        return web.call("NativeSpeech", "speak", options);
    }

    /** The engine, which calls back when its init ends. */
    private ShadowTextToSpeech engine(int initStatus) {
        // Takes the newest engine, which is the one the last speak created. It fires that engine's
        // init with the given status, then idles so the plugin's answer is recorded.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(initStatus);
        web.idle();
        return shadowOf(engine);
    }

    @Test
    public void speaksChineseInTheNamedVoiceWithClampedRateAndPitchAndResolvesWhenDone() throws Exception {
        // Without this the shadow engine lacks Chinese data and the speak rejects, as
        // rejectsWithoutChineseLanguageData shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        String id = speak("{\"text\":\"今天晴\",\"voice\":\"cmn-cn-x\",\"rate\":2.0,\"pitch\":0.2}");
        // There is no answer yet, because the plugin waits for the engine's init before speaking.
        assertNull(web.answer(id));

        ShadowTextToSpeech engine = engine(TextToSpeech.SUCCESS);

        assertEquals("今天晴", engine.getLastSpokenText());
        assertEquals(Locale.SIMPLIFIED_CHINESE, engine.getCurrentLanguage());
        assertEquals("cmn-cn-x", engine.getCurrentVoice().getName());
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        // A requested rate of 2.0 arrives as 150 and a pitch of 0.2 arrives as 50. Both were
        // clamped before being passed as engine parameters.
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        // Throws unless the call was answered with success.
        web.resolved(id);
    }

    @Test
    public void emptyTextResolvesWithoutSpeaking() throws Exception {
        String id = speak("{\"text\":\"\"}");
        ShadowTextToSpeech engine = engine(TextToSpeech.SUCCESS);

        web.resolved(id);
        // Empty text resolves after init without handing anything to the engine.
        assertNull(engine.getLastSpokenText());
    }

    @Test
    public void rejectsWithoutChineseLanguageData() throws Exception {
        String id = speak("{\"text\":\"今天晴\"}");
        engine(TextToSpeech.SUCCESS);

        assertEquals("系统缺少中文语音，请在手机的文字转语音设置中安装中文语音数据。", web.rejection(id));
    }

    @Test
    public void rejectsWhenTheEngineInitTimesOutOrFails() throws Exception {
        String late = speak("{\"text\":\"今天晴\"}");
        // The init deadline is 8 s. At 7999 ms nothing is answered, and the next millisecond
        // brings the rejection.
        web.advance(Duration.ofMillis(7999));
        assertNull(web.answer(late));
        web.advance(Duration.ofMillis(1));
        assertEquals("系统语音引擎初始化超时，请检查系统文字转语音设置。", web.rejection(late));

        String waiting = speak("{\"text\":\"今天晴\"}");
        engine(TextToSpeech.ERROR);
        assertEquals("系统语音引擎不可用，请检查手机文字转语音设置。", web.rejection(waiting));
        // After an init failure, a new speak rejects at once with a different message, with no
        // further init fired.
        assertEquals("系统语音引擎不可用，请在手机设置中启用文字转语音。", web.rejection(speak("{\"text\":\"今天晴\"}")));
    }

    @Test
    public void aLaterSpeakReplacesAnEarlierOneAndPausingStopsIt() throws Exception {
        String first = speak("{\"text\":\"今天晴\"}");
        String second = speak("{\"text\":\"明天雨\"}");
        // Only one speak is active at a time: the newer one rejects the earlier with "interrupted"
        // and itself stays pending.
        assertEquals("interrupted", web.rejection(first));
        assertNull(web.answer(second));

        // Pausing the activity interrupts the pending speak and stops the engine.
        web.controller.pause();
        web.idle();
        assertEquals("interrupted", web.rejection(second));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
    }

    @Test
    public void stopInterruptsTheActiveSpeakAndResolves() throws Exception {
        String speaking = speak("{\"text\":\"今天晴\"}");
        // stop answers two calls: the active speak is rejected and stop itself resolves.
        String stop = web.call("NativeSpeech", "stop", "{}");

        assertEquals("interrupted", web.rejection(speaking));
        web.resolved(stop);
    }

    @Test
    public void getVoicesListsTheChineseVoicesOnceTheEngineIsReady() throws Exception {
        // Before any speak has created an engine, the voice list is empty rather than an error.
        assertEquals(0, web.resolved(web.call("NativeSpeech", "getVoices", "{}")).getJSONArray("voices").length());

        speak("{\"text\":\"\"}");
        engine(TextToSpeech.SUCCESS);

        JSONArray voices = web.resolved(web.call("NativeSpeech", "getVoices", "{}")).getJSONArray("voices");
        // Only the Chinese voice is listed. Its lang is the tag zh-CN, built from the voice's
        // locale.
        assertEquals(1, voices.length());
        assertEquals("cmn-cn-x", voices.getJSONObject(0).getString("voiceURI"));
        assertEquals("cmn-cn-x", voices.getJSONObject(0).getString("name"));
        assertEquals("zh-CN", voices.getJSONObject(0).getString("lang"));
    }

    @Test
    public void getBuildInfoAnswersTheManifestVersion() throws Exception {
        // Expects the version name that the app's manifest declares.
        assertEquals("1.0.0", web.resolved(web.call("NativeSpeech", "getBuildInfo", "{}")).getString("version"));
    }
}
