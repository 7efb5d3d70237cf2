package com.qualefen.coreservice.client.messagedispatcher;

import com.qualefen.coreservice.IStatusListener;
import com.qualefen.coreservice.client.StatusListener;

/**
 * Binder callback for a StatusListener: each update is handed on to the listener on the main
 * thread, until the dispatcher is unregistered.
 */
public class StatusDispatcher extends IStatusListener.Stub {
    private final MessageDispatcher mDispatcher;
    volatile StatusListener mListener;

    StatusDispatcher(MessageDispatcher dispatcher, StatusListener listener) {
        mDispatcher = dispatcher;
        mListener = listener;
    }

    /**
     * Keeps this dispatcher under the listener ID the service returned, for unregistering.
     */
    public void register(String id) {
        mDispatcher.mStatusDispatchers.put(id, this);
    }

    @Override
    public void onStatusUpdate(final String type, final String data) {
        mDispatcher.mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read here, so an update queued before unregistering is not delivered after it.
                StatusListener listener = mListener;
                if (listener != null) {
                    listener.onStatusUpdate(type, data);
                }
            }
        });
    }
}
