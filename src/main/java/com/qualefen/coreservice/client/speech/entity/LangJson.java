package com.qualefen.coreservice.client.speech.entity;

/**
 * What SkillApi.setLangRec sends to the speech service, as Gson JSON: {"lang":"..."}.
 */
public class LangJson {
    /**
     * 识别语言，如 zh_CN
     */
    private String lang;

    public LangJson(String lang) {
        this.lang = lang;
    }
}
