/*
 * Sets up and exercises the SDK from Application.onCreate: static OrionBase setters and start,
 * then CPU and memory warning listeners, one logged API call, one logged crash and a NetworkApi
 * connection. Each listener callback here appends a readable line to HEARD, the list a runner
 * reads afterwards.
 */
package com.qualefen.example;

import android.app.Application;
import android.os.Bundle;

import com.qualefen.base.OrionBase;
import com.qualefen.coreservice.client.ApiListener;
import com.qualefen.coreservice.client.StatusListener;
import com.qualefen.coreservice.client.input.NetworkApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An example robot app: its onCreate uses the SDK the way an app does.
 */
public class ExampleApp extends Application {

    /** What the app heard back, for whoever runs it to show. */
    public static final List<String> HEARD = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        OrionBase.setDebuggable(true);
        OrionBase.setAppName("Example robot app");
        OrionBase.setAppVersion("1.0");
        OrionBase.setJsRole("guide");
        OrionBase.setJsScene("lobby");
        OrionBase.start(this, "example-client");

        // Watch this app's own process: warn once a band is reached in one sample.
        OrionBase.setProcessName(getPackageName());
        OrionBase.setCpuWarnThreshold(new int[]{0, 90});
        OrionBase.setMemoryWarnThreshold(new int[]{1, 4 * 1024 * 1024});
        OrionBase.setWarnSampleRate(1000);
        OrionBase.setWarnSampleCount(1);
        OrionBase.setCpuWarnListener((level, cpu, memory) ->
                HEARD.add("cpu warning: band " + level + "%, cpu " + cpu + "%, memory " + memory + " kB"));
        OrionBase.setMemoryWarnListener((level, memory, cpu) ->
                HEARD.add("memory warning: band " + level + " kB, memory " + memory + " kB, cpu " + cpu + "%"));

        OrionBase.logApi(OrionBase.API_TYPE_ACTION, "wave", "{\"result\":\"ok\"}");
        try {
            // Parsing a non-numeric string always throws NumberFormatException, which gives
            // logCrash a real exception with a stack trace without the app crashing.
            Integer.parseInt("forty-two");
        } catch (NumberFormatException e) {
            Bundle extras = new Bundle();
            extras.putInt("key_collapse", 1);
            extras.putInt("key_source_type", 1);
            OrionBase.logCrash(e, extras);
        }

        // Declared final so the anonymous listener below can call it from handleApiConnected.
        final NetworkApi network = new NetworkApi(this);
        network.addApiEventListener(new ApiListener() {
            @Override
            public void handleApiConnected() {
                // Registering the status listener and pushing a status happen inside the connected
                // callback, so they run only once the API has reported a connection.
                network.registerStatusListener("robot_status", new StatusListener() {
                    @Override
                    public void onStatusUpdate(String type, String data) {
                        HEARD.add("status update: " + type + " = " + data);
                    }
                });
                network.onRemoteStatusUpdate("robot_status", "ready");
            }

            @Override
            public void handleApiDisconnected() {
            }
        });
        // The listener is added before connecting, so a connection reported during or right after
        // connectApi is not missed.
        network.connectApi();
    }
}
