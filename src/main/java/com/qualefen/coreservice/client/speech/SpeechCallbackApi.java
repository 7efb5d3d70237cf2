/*
 * Default ISpeechCallback: switchAppControl always answers false and getHWStatus answers 0;
 * subclasses override them to give other answers.
 */
package com.qualefen.coreservice.client.speech;

import android.os.RemoteException;

import com.qualefen.coreservice.ISpeechCallback;

public class SpeechCallbackApi extends ISpeechCallback.Stub {
    @Override
    public boolean switchAppControl(String appType) throws RemoteException {
        return false;
    }

    @Override
    public int getHWStatus() throws RemoteException {
        return 0;
    }

}
