package com.qualefen.coreservice.client.speech;

import android.os.RemoteException;

import com.qualefen.coreservice.ISkillCallback;

/**
 * 语音监听回调类<br/>
 */
public abstract class SkillCallback extends ISkillCallback.Stub {

    /**
     * 语音播放结束
     */
    @Override
    public abstract void onStop() throws RemoteException;

    /**
     * 语音开始播放
     */
    @Override
    public abstract void onStart() throws RemoteException;

    /**
     * 获取音量变化的值
     *
     * @param value
     *            音量值
     */
    @Override
    public abstract void onVolumeChange(int value) throws RemoteException;

    /**
     * 返回的语意结果
     *
     * @param result
     *            返回的语意结果
     */
    @Override
    public abstract void onSpeechParResult(String result) throws RemoteException;

    /**
     * Query结束回调
     *
     * @param confidence 置信度
     */
    @Override
    public abstract void onQueryEnded(int confidence) throws RemoteException;

    /**
     * 获取多人模式下索引为index位置元素的json字符串
     *
     * @param index 索引
     *
     * @return 默认返回null
     */
    @Override
    public String onGetMultipleModeInfos(int index) throws RemoteException {
        // Not abstract, unlike the callbacks above, so subclasses need not implement it; every
        // index gets null until it is overridden. When called from another process it runs on a
        // binder thread.
        return null;
    }

    /**
     * 获取asr识别结果
     *
     * @param asrResult ASR result
     */
    @Override
    public void onQueryAsrResult(String asrResult) throws RemoteException {

    }
}
