package com.qualefen.coreservice;

interface ITextListener {
    void onStart();
    void onComplete();
}
