package com.qualefen.coreservice.client.messagedispatcher;

import android.os.Handler;
import android.os.Looper;

import com.qualefen.coreservice.client.StatusListener;
import com.qualefen.coreservice.client.listener.TextListener;
import com.qualefen.coreservice.client.listener.ToneListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps an API's listeners in binder callbacks that hand each call on to the main thread, and
 * keeps the status dispatchers by the listener ID the service gave them.
 */
public class MessageDispatcher {
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Synchronized, and takes null: a service may hand back a null listener ID. */
    final Map<String, StatusDispatcher> mStatusDispatchers =
            Collections.synchronizedMap(new HashMap<String, StatusDispatcher>());

    public StatusDispatcher obtainStatusDispatcher(StatusListener listener) {
        return new StatusDispatcher(this, listener);
    }

    public TextDispatcher obtainTextDispatcher(TextListener listener) {
        return new TextDispatcher(mMainHandler, listener);
    }

    public ToneDispatcher obtainToneDispatcher(ToneListener listener) {
        return new ToneDispatcher(mMainHandler, listener);
    }

    /**
     * Drops the dispatcher registered under id; its listener hears nothing more, even from a call
     * already on its way.
     */
    public void unregisterStatusDispatcher(String id) {
        StatusDispatcher dispatcher = mStatusDispatchers.remove(id);
        if (dispatcher != null) {
            dispatcher.mListener = null;
        }
    }
}
