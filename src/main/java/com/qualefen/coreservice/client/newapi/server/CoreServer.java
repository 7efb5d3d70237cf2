/*
 * Keeps a binding to the core service's module registry and hands the client's callback to it. The
 * constructor binds at once, and when the binder arrives onConnected forwards whatever callback
 * was stored, so setCallback may be called before or after the connection. When the service goes
 * away, the binding is dropped and made again, and the stored callback is sent again on the next
 * connection.
 */
package com.qualefen.coreservice.client.newapi.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.qualefen.coreservice.IModuleRegistry;
import com.qualefen.coreservice.client.IntentUtil;
import com.qualefen.coreservice.client.module.ModuleCallbackApi;
import com.qualefen.coreservice.client.newapi.StatusListener;

public class CoreServer {
    private IModuleRegistry mCore;
    private ModuleCallbackApi mCoreCallback;
    private Context context;
    private StatusListener mStatusListener;

    public CoreServer(Context context) {
        this.context = context;
        connect();
    }

    private void connect() {
        Intent intent = IntentUtil.createExplicitIntent(
                "com.qualefen.coreservice.service.CoreService", context.getPackageName());
        // Tells the bound service which client package made the binding.
        intent.putExtra("client_package_name", context.getPackageName());
        context.bindService(intent, new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mCore = IModuleRegistry.Stub.asInterface(service);
                onConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // reconnect when the service goes away, releasing this binding first so that
                // bindings do not pile up
                context.unbindService(this);
                connect();
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void onConnected() {
        setCallback(mCoreCallback);
    }

    /**
     * The callback is stored first so a later reconnect can send it again. The remote call happens
     * only while a binder is held, and a RemoteException is printed, not rethrown.
     */
    public void setCallback(ModuleCallbackApi cb) {
        mCoreCallback = cb;
        if (mCore != null) {
            try {
                mCore.setCallback(cb);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
