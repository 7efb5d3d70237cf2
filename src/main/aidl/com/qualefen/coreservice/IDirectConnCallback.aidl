package com.qualefen.coreservice;

interface IDirectConnCallback {
    void onCmdStatusReport(String cmdType, String status);
}
