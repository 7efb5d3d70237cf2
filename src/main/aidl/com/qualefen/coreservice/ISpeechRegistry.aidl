package com.qualefen.coreservice;

import com.qualefen.coreservice.ISpeechCallback;

interface ISpeechRegistry {
    void sendRequestWithType(String domain, String action, String params);
    void registerCallBack(ISpeechCallback cb);
}
