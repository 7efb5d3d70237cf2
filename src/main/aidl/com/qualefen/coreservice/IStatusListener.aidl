package com.qualefen.coreservice;

interface IStatusListener {
    void onStatusUpdate(String type, String data);
}
