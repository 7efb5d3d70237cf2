package com.qualefen.coreservice;

interface ISpeechCallback {
    boolean switchAppControl(String appType);
    int getHWStatus();
}
