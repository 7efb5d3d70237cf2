package com.qualefen.coreservice.client.module;

import android.os.RemoteException;

import com.qualefen.coreservice.IModuleCallback;

/**
 * Default implementation of IModuleCallback that handles nothing: every request gets false.
 * Subclasses override what they support.
 */
public class ModuleCallbackApi extends IModuleCallback.Stub {

    @Override
    public boolean onSendRequest(String reqType, String reqParam) throws RemoteException {
        return false;
    }
}
