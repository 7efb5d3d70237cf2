/*
 * Binder callback for server checks. Its onDelay and onError do nothing unless a subclass
 * overrides them; an instance is handed to SkillApi.registerServerCheck.
 */
package com.qualefen.coreservice.client.speech;

import com.qualefen.coreservice.ISkillServerCheckListener;

public class SkillServerCheckListener extends ISkillServerCheckListener.Stub {

    /**
     * 服务端延时回调
     *
     * @param timeMilliSeconds 服务端延时时间(ms)
     */
    @Override
    public void onDelay(int timeMilliSeconds) {

    }

    /**
     * 服务异常时报错
     *
     * @param message 错误描述
     */
    @Override
    public void onError(String message) {

    }
}
