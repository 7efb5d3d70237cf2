package com.qualefen.coreservice;

interface ISkillCallback {
    void onStop();
    void onStart();
    void onVolumeChange(int value);
    void onSpeechParResult(String result);
    void onQueryEnded(int confidence);
    String onGetMultipleModeInfos(int index);
    void onQueryAsrResult(String asrResult);
}
