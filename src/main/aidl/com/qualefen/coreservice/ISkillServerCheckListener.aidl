package com.qualefen.coreservice;

interface ISkillServerCheckListener {
    void onDelay(int timeMilliSeconds);
    void onError(String message);
}
