/*
 * Immutable value object holding the corp id, app package and app version that UpdateAppSpiCall
 * turns into a signed JSON body.
 */
package com.qualefen.base.hawk.report;

public class SettingsRequest {

    public final String corp_id;
    public final String app_package;
    public final String app_version;

    public SettingsRequest(String corp_id, String app_package, String app_version){
        this.corp_id = corp_id;
        this.app_package = app_package;
        this.app_version = app_version;
    }
}
