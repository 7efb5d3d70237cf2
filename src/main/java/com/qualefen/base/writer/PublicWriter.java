/*
 * Builds the report record that callers serialize. It merges the event fields passed in with
 * device, app, session and network details read from system and local utilities. The
 * seven-argument form stamps the current wall-clock time and delegates to the eight-argument form,
 * which does the work. Most string values pass through getSafeString, so a null lookup or argument
 * is stored as an empty string.
 */
package com.qualefen.base.writer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qualefen.base.ApplicationWrapper;
import com.qualefen.base.config.Constants;
import com.qualefen.base.protocol.nano.DataManager;
import com.qualefen.base.util.CommonUtils;
import com.qualefen.base.util.LocalUtils;
import com.qualefen.base.util.SystemUtils;

public class PublicWriter {
    /**
     * Values for exceptionType, which writePublic stores unchanged as stackMsgType.
     */
    public static final int EXCEPTION_TYPE_CRASH = 1;
    public static final int EXCEPTION_TYPE_ANR = 2;
    public static final int EXCEPTION_TYPE_API = 3;
    public static final int EXCEPTION_TYPE_PERFORMANCE = 4;
    public static final int EXCEPTION_TYPE_FPS = 5;
    public static final int EXCEPTION_TYPE_CPU = 6;
    public static final int EXCEPTION_TYPE_MEMORY = 7;
    /**
     * Values for collapseType, which are stored as errorPlatformType.
     */
    public static final int COLLAPSE_TYPE_NONE = 0;
    public static final int COLLAPSE_TYPE_JAVA = 1;
    public static final int COLLAPSE_TYPE_NATIVE = 2;
    public static final int COLLAPSE_TYPE_JS = 3;
    /**
     * Values for sourceType, which are stored as errorSourceType.
     */
    public static final int SOURCE_TYPE_SDK = 1;
    public static final int SOURCE_TYPE_SYS = 2;
    /**
     * Labels a caller may pass as source. writePublic copies them as given.
     */
    public static final String SOURCE_821 = "821";
    public static final String SOURCE_TK1 = "Tk1";
    public static final String SOURCE_TX1 = "TX1";

    /**
     * Uses System.currentTimeMillis as ctime, so the time is when the record is built.
     */
    public static DataManager.ReportData writePublic(String sessionId,
                                                     String className,
                                                     String crashMsg,
                                                     int exceptionType,
                                                     int collapseType,
                                                     String source,
                                                     int sourceType) {
        return writePublic(sessionId,
                className,
                crashMsg,
                exceptionType,
                collapseType,
                source,
                sourceType,
                System.currentTimeMillis());
    }

    /**
     * Accepts ctime from the caller in milliseconds, so a time captured earlier can be kept.
     */
    public static DataManager.ReportData writePublic(String sessionId,
                                                     String className,
                                                     String crashMsg,
                                                     int exceptionType,
                                                     int collapseType,
                                                     String source,
                                                     int sourceType,
                                                     long time) {
        // The application context is fetched once here and shared by every lookup below that needs
        // a Context.
        Context context = ApplicationWrapper.getApplicationContext();
        DataManager.ReportData reportData = new DataManager.ReportData();
        reportData.sessionId = getSafeString(sessionId);
        reportData.brand = getSafeString(SystemUtils.getSystemBrand());
        reportData.model = getSafeString(SystemUtils.getSystemModel());
        reportData.deviceID = getSafeString(SystemUtils.getSystemSerialNo());
        reportData.ruid = getSafeString(LocalUtils.getRobotUUID(context));
        reportData.corpid = getSafeString(LocalUtils.getCorpUUID(context));
        // Falls back to Constants.CLIENT_ID when the local client id is null or empty, since
        // TextUtils.isEmpty covers both. getClientId is called twice, so the value checked and the
        // value stored come from separate calls.
        reportData.clientId = getSafeString(TextUtils.isEmpty(LocalUtils.getClientId())
                ? Constants.CLIENT_ID
                : LocalUtils.getClientId());
        reportData.version = getSafeString(SystemUtils.getSystemVersion());
        reportData.osType = LocalUtils.getOsType(context);
        reportData.appVersion = getSafeString(String.valueOf(LocalUtils.getVersionCode(context)));
        reportData.appName = getSafeString(LocalUtils.getAppName(context));
        reportData.appPackage = getSafeString(LocalUtils.getPackageName(context));
        // Holds the numeric API level from Build, while version above holds the system version
        // string.
        reportData.androidVersion = Build.VERSION.SDK_INT;
        reportData.className = getSafeString(className);
        reportData.stackMsg = getSafeString(crashMsg);
        reportData.env = CommonUtils.getDeviceState(context);
        // The module name is always left empty by this builder.
        reportData.appModuleName = "";
        reportData.netType = CommonUtils.getNetworkState(context);
        reportData.ctime = time;
        reportData.stackMsgType = exceptionType;
        reportData.errorPlatformType = collapseType;
        // The SDK version is the fixed Constants.SDK_VERSION and is not read from the build.
        reportData.sdkVersion = getSafeString(Constants.SDK_VERSION);
        reportData.duration = LocalUtils.getUseTime();
        reportData.jsRole = getSafeString(LocalUtils.getJsRole());
        reportData.jsScene = getSafeString(LocalUtils.getJsScene());
        reportData.source = getSafeString(source);
        reportData.errorSourceType = sourceType;
        reportData.optJson = getSafeString(LocalUtils.getOptJson());
        reportData.ovCorpId = getSafeString(LocalUtils.getVoiceCorpId(context));
        return reportData;
    }

    /**
     * Returns input unchanged unless it is null, in which case it returns "". For example, a null
     * sessionId is stored as "".
     */
    private static String getSafeString(String input) {
        if (input == null) {
            return "";
        } else {
            return input;
        }
    }
}
