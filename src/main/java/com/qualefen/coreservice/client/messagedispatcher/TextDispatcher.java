/*
 * Receives ITextListener binder calls, which come in on a binder thread, and posts each to the
 * given Handler (the main looper's, when made by MessageDispatcher). The TextListener therefore
 * runs on that thread, in the order the calls arrived.
 */
package com.qualefen.coreservice.client.messagedispatcher;

import android.os.Handler;

import com.qualefen.coreservice.ITextListener;
import com.qualefen.coreservice.client.listener.TextListener;

/**
 * Binder callback for a TextListener: start and complete are handed on on the main thread.
 */
public class TextDispatcher extends ITextListener.Stub {
    private final Handler mHandler;
    private final TextListener mListener;

    TextDispatcher(Handler handler, TextListener listener) {
        mHandler = handler;
        mListener = listener;
    }

    @Override
    public void onStart() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is final and never cleared, so unlike StatusDispatcher there is no
                // unregistering: every posted call that runs reaches it.
                mListener.onStart();
            }
        });
    }

    @Override
    public void onComplete() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onComplete();
            }
        });
    }
}
