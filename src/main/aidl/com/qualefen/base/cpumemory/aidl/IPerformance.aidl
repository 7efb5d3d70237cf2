package com.qualefen.base.cpumemory.aidl;

import com.qualefen.base.cpumemory.aidl.IPluginHandler;

interface IPerformance {
    void setPluginHandler(IPluginHandler pluginHandler);
}
