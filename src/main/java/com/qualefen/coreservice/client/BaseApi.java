package com.qualefen.coreservice.client;

import android.content.Context;

import com.qualefen.coreservice.client.messagedispatcher.MessageDispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the service APIs: holds the context, the connected flag, the dispatcher that turns
 * listeners into binder callbacks, and the ApiListeners told of connect and disconnect.
 */
public abstract class BaseApi {
    protected Context ctx;
    protected boolean mIsServiceConnected = false;
    protected MessageDispatcher mMessageDispatcher = new MessageDispatcher();

    /**
     * A copy-on-write list, so a listener may add or remove listeners while it is being told.
     */
    private final List<ApiListener> mApiListeners = new CopyOnWriteArrayList<>();

    public BaseApi(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * For APIs that are given their context when they connect.
     */
    public BaseApi() {
    }

    /**
     * Binds the API's service. Empty here, for APIs that connect with a context of their own.
     */
    public void connectApi() {
    }

    public abstract void disconnectApi();

    public void addApiEventListener(ApiListener listener) {
        mApiListeners.add(listener);
    }

    public void removeAllApiEventListeners() {
        mApiListeners.clear();
    }

    protected void notifyEventApiConnected() {
        for (ApiListener listener : mApiListeners) {
            listener.handleApiConnected();
        }
    }

    protected void notifyEventApiDisconnected() {
        for (ApiListener listener : mApiListeners) {
            listener.handleApiDisconnected();
        }
    }
}
