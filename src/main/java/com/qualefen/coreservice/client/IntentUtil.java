package com.qualefen.coreservice.client;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Builds the explicit Intents the APIs bind with. The action tells the service which binder to
 * hand back.
 */
public final class IntentUtil {
    private static final String CORE_SERVICE_PACKAGE = "com.qualefen.coreservice";

    private IntentUtil() {
    }

    /**
     * An Intent for a service class in CoreService's package.
     */
    public static Intent createExplicitIntent(String serviceClass, String action) {
        return createExplicitIntent(CORE_SERVICE_PACKAGE, serviceClass, action);
    }

    public static Intent createExplicitIntent(String pkg, String cls, String action) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(pkg, cls));
        return intent;
    }
}
