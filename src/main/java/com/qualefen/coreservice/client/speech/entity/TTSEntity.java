package com.qualefen.coreservice.client.speech.entity;

/**
 * What SkillApi.playText sends to the speech service, as Gson JSON: {"text":"..."}.
 */
public class TTSEntity {
    /**
     * 待播报文字
     */
    private String text;

    public TTSEntity(String text) {
        this.text = text;
    }
}
