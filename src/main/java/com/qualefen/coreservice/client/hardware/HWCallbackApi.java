/*
 * Default IHWCallback binder stub: every callback does nothing and returns 0, null or false, so a
 * hardware service can subclass it and override only the calls it handles.
 */
package com.qualefen.coreservice.client.hardware;

import android.os.RemoteException;

import com.qualefen.coreservice.IHWCallback;

import java.util.List;

public class HWCallbackApi extends IHWCallback.Stub {

    @Override
    public int onGetHWStatus(String hwType) throws RemoteException {
        return 0;
    }

    @Override
    public List<String> onGetHWParam(String hwType) throws RemoteException {
        // Returns null, not an empty list, unless a subclass overrides it.
        return null;
    }

    @Override
    public String exeSyncCommand(String hwType, String hwCmd) throws RemoteException {
        return null;
    }

    @Override
    public boolean exeAsyncCommand(String hwType, String hwCmd) throws RemoteException {
        return false;
    }

    @Override
    public boolean startStatusSocket(String type, int port) throws RemoteException {
        return false;
    }

    @Override
    public boolean closeStatusSocket(String type, int port) throws RemoteException {
        return false;
    }
}
