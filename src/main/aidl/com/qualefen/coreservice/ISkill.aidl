package com.qualefen.coreservice;

import com.qualefen.coreservice.ISkillCallback;
import com.qualefen.coreservice.ISkillServerCheckListener;
import com.qualefen.coreservice.ITextListener;
import com.qualefen.coreservice.IToneListener;

interface ISkill {
    void registerCallBack(ISkillCallback cb);
    void unregisterCallBack(ISkillCallback cb);
    void playText(String text, ITextListener listener);
    void setTTSParams(String type, int value);
    void playTone(String tone, IToneListener listener);
    void playToneByLocalPath(String localPath, IToneListener listener);
    void stopTTS();
    void stopTone();
    void cancleAudioOperation();
    void setRecognizeMode(boolean isContinueChat);
    void setASREnabled(boolean enable);
    void setRecognizable(boolean enable);
    void queryByText(String asrTxt);
    void getActiveAsk(String properType, String robotProperJson);
    void setAngleCenterRange(float angleCenter, float angleRange);
    void setMultipleModeEnable(boolean enable);
    int setCustomizeWakeUpWord(String name, String pinyin, String mappingPinyinId);
    int closeCustomizeWakeUpWord();
    int getPinYinScore(String srcPinyin, String desPinyin);
    String queryPinYinFromChinese(String words);
    String queryPinYinMappingTable(String py);
    String queryUserSetWakeUpWord();
    void setLangRec(String langJson);
    void registerServerCheck(ISkillServerCheckListener listener);
    void unregisterServerCheck();
}
