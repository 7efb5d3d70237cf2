/*
 * Binder stub for direct-connection status callbacks; onCmdStatusReport ignores every report
 * unless a subclass overrides it.
 */
package com.qualefen.coreservice.client.input;

import android.os.RemoteException;

import com.qualefen.coreservice.IDirectConnCallback;

/**
 * 直连请求回调接口
 */
public class DirectConnCallBackApi extends IDirectConnCallback.Stub {

    @Override
    public void onCmdStatusReport(String cmdType, String status) throws RemoteException {

    }

}
