package com.qualefen.base.cpumemory.aidl;

interface IPluginHandler {
    void handleData(int type, String data);
}
