/*
 * Serves the skill binder under an action equal to the test app's own package name, so only an
 * Intent with that action and this component receives it; each binder method runs on the caller's
 * thread, and any listener or callback it calls is called before the method returns.
 */
package com.qualefen.stubs;

import android.app.Application;
import android.os.RemoteException;
import android.os.SystemClock;

import com.qualefen.coreservice.ISkill;
import com.qualefen.coreservice.ISkillCallback;
import com.qualefen.coreservice.ISkillServerCheckListener;
import com.qualefen.coreservice.ITextListener;
import com.qualefen.coreservice.IToneListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the robot's speech service (com.qualefen.speechasrservice/.SpeechService), which is
 * not here. Serves the ISkill binder for the client's package and keeps what it is sent: each
 * playback, setting and query lands in calls as "name args"; a text or tone starts and completes
 * its listener; a text query reaches the registered callbacks as their ASR result and the server
 * check listener as the time it took; the custom wake-up word is kept and answers the wake-up
 * word and pinyin queries.
 */
public class SpeechServiceStandIn extends ServiceStandIn {
    public final List<String> calls = new ArrayList<>();
    private final List<ISkillCallback> callbacks = new ArrayList<>();
    private ISkillServerCheckListener serverCheck;
    /** The custom wake-up word: name, pinyin, mapping ID; null when none is set. */
    private String[] wakeUpWord;

    public SpeechServiceStandIn(Application app) {
        super(app, "com.qualefen.speechasrservice", "com.qualefen.speechasrservice.SpeechService");
        serve(app.getPackageName(), skill);
    }

    private void log(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        calls.add(line.toString());
    }

    private static void play(ITextListener text, IToneListener tone) throws RemoteException {
        if (text != null) {
            text.onStart();
            text.onComplete();
        }
        if (tone != null) {
            tone.onStart();
            tone.onComplete();
        }
    }

    private final ISkill.Stub skill = new ISkill.Stub() {
        @Override
        public void registerCallBack(ISkillCallback cb) {
            callbacks.add(cb);
        }

        @Override
        public void unregisterCallBack(ISkillCallback cb) {
            callbacks.remove(cb);
        }

        @Override
        public void playText(String text, ITextListener listener) throws RemoteException {
            log("playText", text);
            play(listener, null);
        }

        @Override
        public void setTTSParams(String type, int value) {
            log("setTTSParams", type, value);
        }

        @Override
        public void playTone(String tone, IToneListener listener) throws RemoteException {
            log("playTone", tone);
            play(null, listener);
        }

        @Override
        public void playToneByLocalPath(String localPath, IToneListener listener) throws RemoteException {
            log("playToneByLocalPath", localPath);
            play(null, listener);
        }

        @Override
        public void stopTTS() {
            log("stopTTS");
        }

        @Override
        public void stopTone() {
            log("stopTone");
        }

        @Override
        public void cancleAudioOperation() {
            log("cancleAudioOperation");
        }

        @Override
        public void setRecognizeMode(boolean isContinueChat) {
            log("setRecognizeMode", isContinueChat);
        }

        @Override
        public void setASREnabled(boolean enable) {
            log("setASREnabled", enable);
        }

        @Override
        public void setRecognizable(boolean enable) {
            log("setRecognizable", enable);
        }

        @Override
        public void queryByText(String asrTxt) throws RemoteException {
            long start = SystemClock.uptimeMillis();
            log("queryByText", asrTxt);
            for (ISkillCallback cb : callbacks) {
                cb.onQueryAsrResult(asrTxt);
            }
            if (serverCheck != null) {
                serverCheck.onDelay((int) (SystemClock.uptimeMillis() - start));
            }
        }

        @Override
        public void getActiveAsk(String properType, String robotProperJson) {
            log("getActiveAsk", properType, robotProperJson);
        }

        @Override
        public void setAngleCenterRange(float angleCenter, float angleRange) {
            log("setAngleCenterRange", angleCenter, angleRange);
        }

        @Override
        public void setMultipleModeEnable(boolean enable) {
            log("setMultipleModeEnable", enable);
        }

        @Override
        public int setCustomizeWakeUpWord(String name, String pinyin, String mappingPinyinId) {
            wakeUpWord = new String[] {name, pinyin, mappingPinyinId};
            return 0;
        }

        @Override
        public int closeCustomizeWakeUpWord() {
            if (wakeUpWord == null) {
                return -1;
            }
            wakeUpWord = null;
            return 0;
        }

        @Override
        public int getPinYinScore(String srcPinyin, String desPinyin) {
            return srcPinyin.equals(desPinyin) ? 100 : 0;
        }

        @Override
        public String queryPinYinFromChinese(String words) {
            return wakeUpWord != null && wakeUpWord[0].equals(words) ? wakeUpWord[1] : null;
        }

        @Override
        public String queryPinYinMappingTable(String py) {
            return wakeUpWord != null && wakeUpWord[1].equals(py) ? wakeUpWord[2] : null;
        }

        @Override
        public String queryUserSetWakeUpWord() {
            return wakeUpWord == null ? null : wakeUpWord[0];
        }

        @Override
        public void setLangRec(String langJson) {
            log("setLangRec", langJson);
        }

        @Override
        public void registerServerCheck(ISkillServerCheckListener listener) {
            serverCheck = listener;
        }

        @Override
        public void unregisterServerCheck() {
            serverCheck = null;
        }
    };
}
