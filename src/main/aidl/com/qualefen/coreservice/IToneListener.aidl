package com.qualefen.coreservice;

interface IToneListener {
    void onStart();
    void onComplete();
}
