/*
 * All five binders share one set of maps and callback fields, so a hardware service registered
 * through either the hardware or the network registry becomes reachable from commands, parameter
 * lists, status sockets and status queries sent through the network or direct-connection
 * registries. Until one registers, or while no registered command list names the command, those
 * calls answer -1, false or an empty list. Reports reach only the listeners registered under the
 * same key before they are sent.
 */
package com.qualefen.stubs;

import android.app.Application;
import android.os.RemoteException;

import com.qualefen.coreservice.IDirectConnCallback;
import com.qualefen.coreservice.IDirectConnRegistry;
import com.qualefen.coreservice.IHWCallback;
import com.qualefen.coreservice.IHWRegistry;
import com.qualefen.coreservice.IModuleCallback;
import com.qualefen.coreservice.IModuleRegistry;
import com.qualefen.coreservice.INetworkRegistry;
import com.qualefen.coreservice.ISpeechCallback;
import com.qualefen.coreservice.ISpeechRegistry;
import com.qualefen.coreservice.IStatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the robot's CoreService (com.qualefen.coreservice/.service.CoreService), which is
 * not here. Serves one binder per registry for the Intent its API binds with (the interface's
 * name as action; the client's package for the module registry), and brokers between them from
 * what it was sent: hardware services register with the commands they take, and device commands,
 * parameter lists and status sockets go to the one that listed the command, hardware status to
 * the one of that type; status and exception reports reach the listeners registered for their
 * key; async responses and status reach the direct-connection callback; network requests reach
 * the module callback.
 */
public class CoreServiceStandIn extends ServiceStandIn {
    private final Map<Integer, IHWCallback> hwServices = new LinkedHashMap<>();
    private final Map<Integer, List<String>> hwCommands = new LinkedHashMap<>();
    /** Status listeners by key, each by the ID handed back. */
    private final Map<String, Map<String, IStatusListener>> statusListeners = new LinkedHashMap<>();
    private int lastListenerId;
    public IDirectConnCallback directConnCallback;
    public IModuleCallback moduleCallback;
    public ISpeechCallback speechCallback;
    /** The speech service's requests, each "domain action params". */
    public final List<String> speechRequests = new ArrayList<>();
    /** The parameter of the remote control under way, null when none is. */
    public String remoteControl;

    public CoreServiceStandIn(Application app) {
        super(app, "com.qualefen.coreservice", "com.qualefen.coreservice.service.CoreService");
        serve(IHWRegistry.class.getName(), hwRegistry);
        serve(INetworkRegistry.class.getName(), network);
        serve(IDirectConnRegistry.class.getName(), directConn);
        serve(ISpeechRegistry.class.getName(), speech);
        serve(app.getPackageName(), module);
    }

    private void registerHW(int type, IHWCallback hwService, String cmdList) {
        hwServices.put(type, hwService);
        hwCommands.put(type, Arrays.asList(cmdList.split(",")));
    }

    /** The hardware service whose command list (comma-separated) names cmd, or null. */
    private IHWCallback hwFor(String cmd) {
        for (Map.Entry<Integer, List<String>> entry : hwCommands.entrySet()) {
            if (entry.getValue().contains(cmd)) {
                return hwServices.get(entry.getKey());
            }
        }
        return null;
    }

    /** 0 once the hardware service for cmd takes it, -1 if none does. */
    private int sendCmd(String cmd, String param) throws RemoteException {
        IHWCallback hw = hwFor(cmd);
        return hw != null && hw.exeAsyncCommand(cmd, param) ? 0 : -1;
    }

    private boolean statusSocket(String key, int port, boolean open) throws RemoteException {
        IHWCallback hw = hwFor(key);
        return hw != null && (open ? hw.startStatusSocket(key, port) : hw.closeStatusSocket(key, port));
    }

    private void report(String key, String data) throws RemoteException {
        for (IStatusListener listener
                : statusListeners.getOrDefault(key, Collections.emptyMap()).values()) {
            // A listener registered as null hears nothing.
            if (listener != null) {
                listener.onStatusUpdate(key, data);
            }
        }
    }

    private void cmdStatus(String cmd, String status) throws RemoteException {
        if (directConnCallback != null) {
            directConnCallback.onCmdStatusReport(cmd, status);
        }
    }

    public final IHWRegistry.Stub hwRegistry = new IHWRegistry.Stub() {
        @Override
        public void registerHWCallback(int type, IHWCallback hwService, String cmdList) {
            registerHW(type, hwService, cmdList);
        }

        @Override
        public void sendAsyncResponse(String cmdName, String taskId) throws RemoteException {
            cmdStatus(cmdName, taskId);
        }

        @Override
        public void sendAsyncStatus(String cmdName, String statusKey) throws RemoteException {
            cmdStatus(cmdName, statusKey);
        }

        @Override
        public void sendStatusReport(int hwFunction, String key, String data) throws RemoteException {
            report(key, data);
        }

        @Override
        public void sendExceptionReport(int hwFunction, String key, String data) throws RemoteException {
            report(key, data);
        }
    };

    public final INetworkRegistry.Stub network = new INetworkRegistry.Stub() {
        @Override
        public int sendRequestWithType(String cmdType, String param) throws RemoteException {
            return moduleCallback != null && moduleCallback.onSendRequest(cmdType, param) ? 0 : -1;
        }

        @Override
        public int startRemoteControl(String param) {
            if (remoteControl != null) {
                return -1;
            }
            remoteControl = param;
            return 0;
        }

        @Override
        public int stopRemoteControl() {
            if (remoteControl == null) {
                return -1;
            }
            remoteControl = null;
            return 0;
        }

        @Override
        public String registerStatusListener(String key, IStatusListener listener) {
            String id = String.valueOf(++lastListenerId);
            statusListeners.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(id, listener);
            return id;
        }

        @Override
        public boolean unregisterStatusListener(String id) {
            for (Map<String, IStatusListener> listeners : statusListeners.values()) {
                if (listeners.containsKey(id)) {
                    listeners.remove(id);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean startStatusSocket(String statusKey, int port) throws RemoteException {
            return statusSocket(statusKey, port, true);
        }

        @Override
        public boolean closeStatusSocket(String statusKey, int port) throws RemoteException {
            return statusSocket(statusKey, port, false);
        }

        @Override
        public int sendCmd2Dev(String cmdType, String param) throws RemoteException {
            return sendCmd(cmdType, param);
        }

        @Override
        public void registerHWCallback(int type, IHWCallback hwService, String cmdList) {
            registerHW(type, hwService, cmdList);
        }

        @Override
        public void sendAsyncResponse(String cmdName, String taskId) throws RemoteException {
            cmdStatus(cmdName, taskId);
        }

        @Override
        public void sendHWReport(int hwFunction, String reportType, int status, String data)
                throws RemoteException {
            report(reportType, data);
        }
    };

    public final IDirectConnRegistry.Stub directConn = new IDirectConnRegistry.Stub() {
        @Override
        public void registerCallBack(IDirectConnCallback cb) {
            directConnCallback = cb;
        }

        @Override
        public int sendCmdWithType(String cmdType, String param) throws RemoteException {
            return sendCmd(cmdType, param);
        }

        @Override
        public List<String> getParamList(String cmdType) throws RemoteException {
            IHWCallback hw = hwFor(cmdType);
            return hw == null ? new ArrayList<>() : hw.onGetHWParam(cmdType);
        }

        @Override
        public int getHWStatus(int hwFunction, int subFunction) throws RemoteException {
            IHWCallback hw = hwServices.get(hwFunction);
            return hw == null ? -1 : hw.onGetHWStatus(String.valueOf(subFunction));
        }
    };

    private final ISpeechRegistry.Stub speech = new ISpeechRegistry.Stub() {
        @Override
        public void sendRequestWithType(String domain, String action, String params) {
            speechRequests.add(domain + " " + action + " " + params);
        }

        @Override
        public void registerCallBack(ISpeechCallback cb) {
            speechCallback = cb;
        }
    };

    private final IModuleRegistry.Stub module = new IModuleRegistry.Stub() {
        @Override
        public void setCallback(IModuleCallback cb) {
            moduleCallback = cb;
        }
    };
}
