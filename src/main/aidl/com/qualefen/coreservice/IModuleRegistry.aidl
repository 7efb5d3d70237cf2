package com.qualefen.coreservice;

import com.qualefen.coreservice.IModuleCallback;

interface IModuleRegistry {
    void setCallback(IModuleCallback cb);
}
