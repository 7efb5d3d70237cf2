/*
 * Client wrapper that binds to the core service's IHWRegistry interface so a hardware service can
 * register its IHWCallback and push async responses, status updates and exception reports.
 * connectApi starts the bind, and onServiceConnected stores the proxy in mHWRegistry and sets the
 * inherited connected flag before notifying listeners. Every forwarding method dereferences
 * mHWRegistry, so it must run between onServiceConnected and onServiceDisconnected. Only
 * registerHWService passes RemoteException to the caller; the report methods log it and drop it.
 */
package com.qualefen.coreservice.client.hardware;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.qualefen.coreservice.IHWCallback;
import com.qualefen.coreservice.IHWRegistry;
import com.qualefen.coreservice.client.BaseApi;
import com.qualefen.coreservice.client.IntentUtil;

/**
 * 用于向Core Service注册硬件服务
 */
public class HWRegistryApi extends BaseApi {
    /**
     * Remote proxy; null until onServiceConnected and again after onServiceDisconnected.
     */
    private IHWRegistry mHWRegistry = null;

    public HWRegistryApi(Context ctx) {
        super(ctx);
    }

    @Override
    public void connectApi() {
        Intent intent = IntentUtil.createExplicitIntent("com.qualefen.coreservice.service.CoreService",
                IHWRegistry.class.getName());
        // Flag 0 omits BIND_AUTO_CREATE, so this binding connects only while the core service is
        // already running; it does not start the service itself.
        ctx.bindService(intent, apiConnection, 0);
    }

    @Override
    public void disconnectApi() {
        try {
            ctx.unbindService(apiConnection);
            // Unbinding calls no onServiceDisconnected.
            mIsServiceConnected = false;
        } catch (IllegalArgumentException e) {
            // we may not have been bound
        }
    }

    protected ServiceConnection apiConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mHWRegistry = IHWRegistry.Stub.asInterface(service);
            mIsServiceConnected = true;
            notifyEventApiConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            mIsServiceConnected = false;
            notifyEventApiDisconnected();
            // Listeners are notified while mHWRegistry still holds the old proxy; the reference is
            // cleared only afterwards.
            mHWRegistry = null;
        }
    };

    /**
     * 向Core Service 注册硬件服务
     *
     * @param HWServiceType 注册服务的类型
     * @param HWService     IHWCallback服务半身
     * @param cmdList       服务支持的命令列表
     * @throws RemoteException 远程接口异常
     */
    public void registerHWService(int HWServiceType, IHWCallback HWService, String cmdList) throws RemoteException {
        // Throws NullPointerException if called before the service has connected, since
        // mHWRegistry is still null then.
        mHWRegistry.registerHWCallback(HWServiceType, HWService, cmdList);
    }

    /**
     * 异步命令响应
     *
     * @param cmdName 命令名
     * @param taskId  异步响应内容
     */
    public void sendAsyncResponse(String cmdName, String taskId) {
        try {
            mHWRegistry.sendAsyncResponse(cmdName, taskId);
        } catch (RemoteException e) {
            // A failed remote call is only logged; the caller gets no signal that the response was
            // not delivered.
            e.printStackTrace();
        }
    }

    /**
     * 状态更新通知
     *
     * @param cmdName   命令名
     * @param statusKey 状态KEY
     */
    public void sendAysncStatus(String cmdName, String statusKey) {
        try {
            mHWRegistry.sendAsyncStatus(cmdName, statusKey);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向Core Service或者APP 上报硬件服务状态
     *
     * @param HWFunction 硬件服务类型
     * @param key        上报数据KEY
     * @param data       上报数据Object
     */
    public void sendStatusReport(int HWFunction, String key, String data) {
        try {
            mHWRegistry.sendStatusReport(HWFunction, key, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向Core Service或者APP 上报硬件服务异常
     */
    public void sendExceptionReport(int HWFunction, String key, String data) {
        try {
            mHWRegistry.sendExceptionReport(HWFunction, key, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
