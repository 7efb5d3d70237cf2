package com.qualefen.coreservice;

import com.qualefen.coreservice.IHWCallback;

interface IHWRegistry {
    void registerHWCallback(int hwServiceType, IHWCallback hwService, String cmdList);
    void sendAsyncResponse(String cmdName, String taskId);
    void sendAsyncStatus(String cmdName, String statusKey);
    void sendStatusReport(int hwFunction, String key, String data);
    void sendExceptionReport(int hwFunction, String key, String data);
}
