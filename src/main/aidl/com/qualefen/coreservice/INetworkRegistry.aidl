package com.qualefen.coreservice;

import com.qualefen.coreservice.IHWCallback;
import com.qualefen.coreservice.IStatusListener;

interface INetworkRegistry {
    int sendRequestWithType(String cmdType, String param);
    int startRemoteControl(String param);
    int stopRemoteControl();
    String registerStatusListener(String reqAction, IStatusListener listener);
    boolean unregisterStatusListener(String id);
    boolean startStatusSocket(String statusKey, int port);
    boolean closeStatusSocket(String statusKey, int port);
    int sendCmd2Dev(String cmdType, String param);
    void registerHWCallback(int hwServiceType, IHWCallback hwService, String cmdList);
    void sendAsyncResponse(String cmdName, String taskId);
    void sendHWReport(int hwFunction, String reportType, int status, String data);
}
