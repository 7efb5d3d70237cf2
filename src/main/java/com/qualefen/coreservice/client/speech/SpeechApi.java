/*
 * Client for the speech registry inside the core service. connectApi binds it, and apiConnection
 * stores the ISpeechRegistry proxy while connected and clears it on disconnect. The request
 * methods forward named requests through sendRequestWithType. Unlike SkillApi, a RemoteException
 * is thrown to the caller, so each caller decides how to handle a dead service. The request
 * methods rely on a connection being in place.
 */
package com.qualefen.coreservice.client.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.qualefen.coreservice.ISpeechCallback;
import com.qualefen.coreservice.ISpeechRegistry;
import com.qualefen.coreservice.client.BaseApi;
import com.qualefen.coreservice.client.IntentUtil;

/**
 * 语音服务API
 * APP通过bindService方式绑定CoreService，然后发送语音相关请求。
 */
public class SpeechApi extends BaseApi {
    private static final String TAG = SpeechApi.class.getSimpleName();
    private ISpeechRegistry mSpeechRegistry;

    public SpeechApi(Context ctx) {
        super(ctx);
    }

    /**
     * 连接服务
     */
    @Override
    public void connectApi() {
        Intent intent = IntentUtil.createExplicitIntent(
                "com.qualefen.coreservice.service.CoreService",
                ISpeechRegistry.class.getName());
        // The call returns before mSpeechRegistry is set; the proxy arrives through apiConnection.
        ctx.bindService(intent, apiConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 断开服务连接
     */
    @Override
    public void disconnectApi() {
        try {
            ctx.unbindService(apiConnection);
            // Unbinding calls no onServiceDisconnected.
            mIsServiceConnected = false;
        } catch (IllegalArgumentException e) {
            //unBind之前未绑定服务
        }
    }

    protected ServiceConnection apiConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            mSpeechRegistry = ISpeechRegistry.Stub.asInterface(localBinder);
            mIsServiceConnected = true;
            notifyEventApiConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mIsServiceConnected = false;
            notifyEventApiDisconnected();
            // Cleared only after listeners are told, so a listener still holds the old proxy while
            // handling the event.
            mSpeechRegistry = null;
        }
    };

    /**
     * 处理唤醒事件 req_speech_wakeup
     *
     * @param angle 唤醒角度
     * @throws android.os.RemoteException
     */
    public void onWakeUp(int angle) throws RemoteException {
        // The angle is sent as a decimal string with no action; for example, 90 goes as "90" under
        // the domain req_speech_wakeup.
        String params = String.valueOf(angle);
        mSpeechRegistry.sendRequestWithType("req_speech_wakeup", null, params);
    }

    public void sendRequest(String domain, String action, String params) throws RemoteException {
        // General form of onWakeUp and onSleep: the domain, action and params pass through
        // unchanged.
        mSpeechRegistry.sendRequestWithType(domain, action, params);
    }

    /**
     * 处理休眠事件 req_speech_sleep
     *
     * @throws android.os.RemoteException
     */
    public void onSleep() throws RemoteException {
        // Sends the sleep domain with both action and params null.
        mSpeechRegistry.sendRequestWithType("req_speech_sleep", null, null);
    }

    /**
     * 处理动作事件，仅记录日志
     *
     * @param domain 动作domain
     * @param action 动作指令
     * @param options 动作参数
     *
     * @throws android.os.RemoteException
     */
    public void onRobotAction(String domain, String action, String options)
            throws RemoteException {
        // Nothing is sent to the service; the throws clause is only part of the signature.
        Log.i(TAG , "onRobotAction domain: " + domain + ", intent: " + action + ", params: " + options);
    }

    /**
     * 注册SpeechCallback
     *
     * @param callback ISpeechCallback实例
     *
     * @throws android.os.RemoteException
     */
    public void registerSpeechCallback(ISpeechCallback callback) throws RemoteException {
        // The callback goes to the registry held from the last connection, and a RemoteException
        // propagates to the caller.
        mSpeechRegistry.registerCallBack(callback);
    }
}
