/*
 * Client for the speech service. connectApi binds the service, and on connection the ISkill binder
 * is kept and the API is marked connected; every other public method forwards one call to that
 * binder. Remote failures are caught inside each method, so callers get either nothing or a
 * fallback of -1 or null. Many calls also report themselves through OrionBase.logApi, some before
 * the remote call and some after, which decides whether a failed call is still logged. Optional
 * listeners are wrapped into dispatchers from mMessageDispatcher before they are sent.
 */
package com.qualefen.coreservice.client.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.qualefen.base.OrionBase;
import com.qualefen.coreservice.ISkill;
import com.qualefen.coreservice.client.ApiListener;
import com.qualefen.coreservice.client.BaseApi;
import com.qualefen.coreservice.client.IntentUtil;
import com.qualefen.coreservice.client.SoundResourcesDef;
import com.qualefen.coreservice.client.listener.TextListener;
import com.qualefen.coreservice.client.listener.ToneListener;
import com.qualefen.coreservice.client.messagedispatcher.TextDispatcher;
import com.qualefen.coreservice.client.messagedispatcher.ToneDispatcher;
import com.qualefen.coreservice.client.speech.entity.LangJson;
import com.qualefen.coreservice.client.speech.entity.TTSEntity;
import com.qualefen.coreservice.client.speech.entity.TTSParams;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 语音服务API
 * APP通过bindService方式绑定语音服务，然后调用对应的语音操作。
 */
public class SkillApi extends BaseApi {
    private static final String TAG = SkillApi.class.getSimpleName();

    /**
     * Set only in onServiceConnected, so every forwarding method depends on a first connection
     * having happened.
     */
    private ISkill mSkill;

    /**
     * 连接服务
     *
     * @param context  context
     * @param listener ApiListener
     */
    public void connectApi(Context context, ApiListener listener) {
        // Kept so that disconnectApi can unbind through the same context.
        ctx = context;
        OrionBase.start(ctx, null);
        // The listener is registered before binding so it hears the connected event raised from
        // onServiceConnected.
        addApiEventListener(listener);

        Intent intent = IntentUtil.createExplicitIntent(
                "com.qualefen.speechasrservice",
                "com.qualefen.speechasrservice.SpeechService",
                context.getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later
        // through apiConnection, not from this call.
        context.bindService(intent, apiConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Binds the same service as the other overload but adds no listener, so connection events
     * reach only listeners that were added earlier.
     */
    public void connectApi(Context context) {
        ctx = context;
        OrionBase.start(ctx, null);
        Intent intent = IntentUtil.createExplicitIntent(
                "com.qualefen.speechasrservice",
                "com.qualefen.speechasrservice.SpeechService",
                context.getPackageName());
        context.bindService(intent, apiConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void disconnectApi() {
        try {
            // Listeners are dropped even when the unbind below then fails because nothing was
            // bound.
            removeAllApiEventListeners();
            // If ctx was never set, unbinding is skipped.
            if (null != ctx) {
                ctx.unbindService(apiConnection);
                // Unbinding calls no onServiceDisconnected.
                mIsServiceConnected = false;
            }
        } catch (IllegalArgumentException e) {
            //unBind之前未绑定服务
        }
    }

    /**
     * On disconnect, and on disconnectApi, only mIsServiceConnected changes; mSkill keeps the old
     * binder.
     */
    protected ServiceConnection apiConnection = new ServiceConnection() {
        // asInterface turns the raw binder into the ISkill proxy that every forwarding method
        // uses.
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            mSkill = ISkill.Stub.asInterface(localBinder);
            mIsServiceConnected = true;
            // The flag is set before listeners are notified, so they see the API as connected.
            notifyEventApiConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            mIsServiceConnected = false;
            notifyEventApiDisconnected();
        }
    };

    /**
     * 注册callback
     *
     * @param listener SkillCallback
     */
    public void registerCallBack(SkillCallback listener) {
        try {
            // SkillCallback is itself a binder stub, so the service can call it back across
            // processes; a RemoteException is only printed.
            mSkill.registerCallBack(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消注册callback
     *
     * @param listener SkillCallback
     * @return 是否成功
     */
    public boolean unregisterCallBack(SkillCallback listener) {
        // Returns true whenever the remote call returns without a RemoteException.
        try {
            mSkill.unregisterCallBack(listener);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 文字转语音
     *
     * @param speek 待转化文字
     *
     * @deprecated
     */
    @Deprecated
    public void playText(String speek, TextListener listener) {
        try {
            // With no listener, null is passed to the service as the dispatcher.
            TextDispatcher textDispatcher = null;
            if (null != listener) {
                textDispatcher = mMessageDispatcher.obtainTextDispatcher(listener);
            }
            mSkill.playText(speek, textDispatcher);

            // Logged with empty params only after the remote call returns, so a RemoteException
            // skips the log.
            OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "playText", "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 文字转语音
     *
     * @param ttsEntity 待转化文字
     */
    public void playText(TTSEntity ttsEntity, TextListener listener) {
        try {
            TextDispatcher textDispatcher = null;
            if (null != listener) {
                textDispatcher = mMessageDispatcher.obtainTextDispatcher(listener);
            }

            // A null entity sends no request, but the call is still logged below.
            if (null != ttsEntity) {
                // The entity goes as its Gson JSON form through the same string method that the
                // deprecated overload uses.
                mSkill.playText(new Gson().toJson(ttsEntity), textDispatcher);
            }
            Map<String, Object> param = new HashMap<>(1);
            // Only the fact that an entity was used is logged, not its text, so the log string is
            // {"ttsEntity":true}.
            param.put("ttsEntity", true);

            OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "playText", getParamJsonObjectString(param));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置TTS语音速度
     *
     * @param speed 语速
     */
    public void setTTSSpeechSpeed(int speed) {
        try {
            // Same as setTTSParams(TTSParams.SPEECH_SPEED, speed); neither method is logged.
            mSkill.setTTSParams(TTSParams.SPEECH_SPEED, speed);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置TTS参数
     *
     * @param type TTSParams
     * @param value 参数值
     */
    public void setTTSParams(@TTSParams String type, int value) {
        try {
            mSkill.setTTSParams(type, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放音调
     *
     * @param tone 音调
     *
     * @deprecated
     */
    @Deprecated
    public void playTone(@SoundResourcesDef String tone, ToneListener listener) {
        // A null listener gives a null dispatcher, just as in playText.
        try {
            ToneDispatcher toneDispatcher = null;
            if (null != listener) {
                toneDispatcher = mMessageDispatcher.obtainToneDispatcher(listener);
            }
            mSkill.playTone(tone, toneDispatcher);

            OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "playTone", "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放音调
     *
     * @param localPath 音调路径
     */
    public void playToneByLocalPath(String localPath, ToneListener listener) {
        try {
            ToneDispatcher toneDispatcher = null;
            if (null != listener) {
                toneDispatcher = mMessageDispatcher.obtainToneDispatcher(listener);
            }
            // Logged under the name playToneWithLocalPath, which differs from this method's name.
            mSkill.playToneByLocalPath(localPath, toneDispatcher);

            OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "playToneWithLocalPath", "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 强制停止说话
     */
    public void stopTTS() {
        try {
            // Logging follows the remote call, so a failed stop is not logged.
            mSkill.stopTTS();
            OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "stopTTS", "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止播放音调
     */
    public void stopTone() {
        try {
            mSkill.stopTone();
            OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "stopTone", "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void cancleAudioOperation() {
        try {
            // Not logged, unlike stopTTS and stopTone.
            mSkill.cancleAudioOperation();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置是否连续聊天
     *
     * @param isContinueChat 连续聊天为true,非连续聊天为false
     */
    public void setRecognizeMode(boolean isContinueChat) {
        try {
            mSkill.setRecognizeMode(isContinueChat);
            // The log map is built only after the remote call succeeds; for example, true is
            // logged as {"isContinue":true}.
            Map<String, Object> param = new HashMap<>(1);
            param.put("isContinue", isContinueChat);

            OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "setRecognizeMode",
                    getParamJsonObjectString(param));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置录音机开关
     *
     * @param enable 录音机开关
     *
     * @deprecated
     */
    @Deprecated
    public void setASREnabled(boolean enable) {
        try {
            // Logs the same enable flag as setRecognizable, but under the name setASREnabled.
            mSkill.setASREnabled(enable);
            Map<String, Object> param = new HashMap<>(1);
            param.put("enable", enable);

            OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "setASREnabled",
                    getParamJsonObjectString(param));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置录音机开关
     *
     * @param enable 录音机开关
     */
    public void setRecognizable(boolean enable) {
        try {
            mSkill.setRecognizable(enable);
            Map<String, Object> param = new HashMap<>(1);
            param.put("enable", enable);

            OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "setRecognizable",
                    getParamJsonObjectString(param));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过输入文本触发查询
     *
     * @param asrTxt 文本
     */
    public void queryByText(String asrTxt) {
        // Logged before the call, so even a failed query is recorded; the query text itself is not
        // logged.
        OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "queryByText", "");
        try {
            mSkill.queryByText(asrTxt);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取主动问
     *
     * @param properType : 问题类型
     * @param robotProperJson : 机器人属性信息
     */
    public void getActiveAsk(String properType, String robotProperJson) {
        try {
            // Neither logged nor returning a value.
            mSkill.getActiveAsk(properType, robotProperJson);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置角度中心和范围
     *
     * @param angle_center 角度中心
     * @param angle_range 角度范围
     */
    public void setAngleCenterRange(float angle_center, float angle_range) {
        try {
            // Both values are logged after the call. A non-finite float such as NaN makes
            // JSONObject.put throw, so the log string falls back to empty.
            mSkill.setAngleCenterRange(angle_center, angle_range);
            Map<String, Object> param = new HashMap<>(2);
            param.put("angle_center", angle_center);
            param.put("angle_range", angle_range);

            OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "setAngleCenterRange",
                    getParamJsonObjectString(param));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置是否进入mutipleMode
     *
     * @param enable (false/true)
     */
    public void setMultipleModeEnable(boolean enable) {
        // Logging comes first, so the call is recorded even when the remote call fails; failures
        // go to Log.e instead of printStackTrace.
        Map<String, Object> param = new HashMap<>(1);
        param.put("enale", enable);

        OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "setMultipleModeEnable",
                getParamJsonObjectString(param));

        try {
            mSkill.setMultipleModeEnable(enable);
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * 设置自定义唤醒词
     *
     * @param name 中文唤醒词
     * @param pinyin 拼音
     * @param mapping_pinyin_id 分隔符
     *
     * @return 服务返回值，调用失败返回-1
     */
    public int setCustomizeWakeUpWord(String name, String pinyin, String mapping_pinyin_id) {
        // Logged before the call with no params, so the word and its pinyin never appear in the
        // log.
        OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "setCustomizeWakeUpWord", "");

        try {
            // The service's int is returned unchanged; only a RemoteException leads to the -1
            // below.
            return mSkill.setCustomizeWakeUpWord(name, pinyin, mapping_pinyin_id);
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return -1;
    }

    /**
     * 关闭自定义唤醒词
     *
     * @return 服务返回值，调用失败返回-1
     */
    public int closeCustomizeWakeUpWord() {

        OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "closeCustomizeWakeUpWord", "");

        try {
            return mSkill.closeCustomizeWakeUpWord();
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return -1;
    }

    /**
     * 获取匹配度
     *
     * @param srcPinyin 待检测拼音
     * @param desPinyin 分隔符
     *
     * @return 匹配度，调用失败返回-1
     */
    public int getPinYinScore(String srcPinyin, String desPinyin) {

        OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "getPinYinScore", "");

        try {
            // Logged before the call, so a failed scoring is still recorded, with no params.
            return mSkill.getPinYinScore(srcPinyin, desPinyin);
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return -1;
    }

    /**
     * 查询拼音
     *
     * @param words 中文字符串
     *
     * @return 拼音，调用失败返回null
     */
    public String queryPinYinFromChinese(String words) {

        OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "queryPinYinFromChinese", "");

        try {
            // As with the score query, logging comes first and carries no params.
            return mSkill.queryPinYinFromChinese(words);
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * 根据拼音查询拼音映射表
     *
     * @param py pinyin
     *
     * @return 查询结果，调用失败返回null
     */
    public String queryPinYinMappingTable(String py) {

        OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "queryPinYinMappingTable", "");

        try {
            return mSkill.queryPinYinMappingTable(py);
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * 查询用户设置的唤醒词
     *
     * @return 唤醒词，调用失败返回null
     */
    public String queryUserSetWakeUpWord() {

        OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "queryUserSetWakeUpWord", "");

        try {
            return mSkill.queryUserSetWakeUpWord();
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * A null entity sends nothing; otherwise the Gson JSON of the entity is sent. Neither case is
     * logged.
     */
    public void setLangRec(LangJson entity) {
        try {
            if (null != entity) {
                mSkill.setLangRec(new Gson().toJson(entity));
            }
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Builds the params string for logApi: each entry becomes a JSON field and a null map gives
     * {}. Any exception while building yields an empty string, so logging never throws back into
     * the caller.
     */
    private static String getParamJsonObjectString(Map<String, Object> params){
        try {
            JSONObject jsonObject = new JSONObject();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }
            return jsonObject.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 注册服务检测监听
     *
     * @param listener SkillServerCheckListener
     */
    public void registerServerCheck(SkillServerCheckListener listener) {
        try {
            // The listener is a binder stub the service calls back; its onDelay and onError do
            // nothing unless overridden.
            mSkill.registerServerCheck(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes no listener argument, unlike registerServerCheck.
     */
    public void unregisterServerCheck() {
        try {
            mSkill.unregisterServerCheck();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
