package com.qualefen.coreservice;

interface IModuleCallback {
    boolean onSendRequest(String reqType, String reqParam);
}
