/*
 * Receives IToneListener binder calls on a binder thread and reposts each to the given Handler,
 * the main looper's when MessageDispatcher makes it. The ToneListener's start and complete thus
 * run on that thread, in arrival order.
 */
package com.qualefen.coreservice.client.messagedispatcher;

import android.os.Handler;

import com.qualefen.coreservice.IToneListener;
import com.qualefen.coreservice.client.listener.ToneListener;

/**
 * Binder callback for a ToneListener: start and complete are handed on on the main thread.
 */
public class ToneDispatcher extends IToneListener.Stub {
    private final Handler mHandler;
    private final ToneListener mListener;

    ToneDispatcher(Handler handler, ToneListener listener) {
        mHandler = handler;
        mListener = listener;
    }

    @Override
    public void onStart() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is final and is never set to null, so this dispatcher cannot be
                // silenced; a call already posted still reaches it.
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
