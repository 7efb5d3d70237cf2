package com.qualefen.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the stand-ins for the robot's services, which are not here: registers their binders
 * with Robolectric, which then hands them to bindService() for the matching Intent once the main
 * looper idles, and lets a test kill the service.
 */
public abstract class ServiceStandIn {
    protected final Application app;
    protected final ComponentName component;

    protected ServiceStandIn(Application app, String pkg, String cls) {
        this.app = app;
        this.component = new ComponentName(pkg, cls);
        // As on Android: unbinding does not call onServiceDisconnected.
        Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Hands binder to whoever binds this service with this action.
     */
    protected void serve(String action, IBinder binder) {
        Intent intent = new Intent(action).setComponent(component);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    /**
     * The service's process dies: each connection still bound to it hears onServiceDisconnected.
     * Which service a connection got is kept only inside Robolectric's ShadowInstrumentation, so it
     * is read from there. A client that binds again at once gets what is served by then, so make
     * the restarted stand-in first.
     */
    public void crash() {
        ShadowInstrumentation instrumentation =
                ReflectionHelpers.callStaticMethod(ShadowContextWrapper.class, "getShadowInstrumentation");
        Map<ServiceConnection, Object> connected =
                ReflectionHelpers.getField(instrumentation, "serviceConnectionDataForServiceConnection");
        List<ServiceConnection> bound = Shadows.shadowOf(app).getBoundServiceConnections();
        for (Map.Entry<ServiceConnection, Object> entry : new ArrayList<>(connected.entrySet())) {
            if (component.equals(ReflectionHelpers.getField(entry.getValue(), "componentNameForBindService"))
                    && bound.contains(entry.getKey())) {
                entry.getKey().onServiceDisconnected(component);
            }
        }
    }
}
