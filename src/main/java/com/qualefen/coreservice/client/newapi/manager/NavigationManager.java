/*
 * Stores the CoreServer passed to its constructor and defines no other operations.
 */
package com.qualefen.coreservice.client.newapi.manager;

import com.qualefen.coreservice.client.newapi.server.CoreServer;

public class NavigationManager {
    private CoreServer mCore;

    public NavigationManager(CoreServer core) {
        this.mCore = core;
    }
}
