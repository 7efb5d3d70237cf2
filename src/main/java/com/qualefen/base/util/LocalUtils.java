package com.qualefen.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * App and robot identity for the reports. Values set by the app win over the app's own; robot
 * identity is read from the robot's global settings.
 */
public final class LocalUtils {

    private static volatile String sPackageName;
    private static volatile String sAppName;
    private static volatile String sAppVersion;
    private static volatile String sJsRole;
    private static volatile String sJsScene;
    private static volatile String sOptJson;
    private static volatile String sClientId;
    /**
     * Stands in for the process start time below API 24, which cannot report it.
     */
    private static final long LOAD_TIME = SystemClock.elapsedRealtime();

    private LocalUtils() {
    }

    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    /**
     * The set package name, else the context's own.
     */
    public static String getPackageName(Context context) {
        return TextUtils.isEmpty(sPackageName) ? context.getPackageName() : sPackageName;
    }

    public static void setAppName(String appName) {
        sAppName = appName;
    }

    /**
     * The set app name, else the application's label.
     */
    public static String getAppName(Context context) {
        if (!TextUtils.isEmpty(sAppName)) {
            return sAppName;
        }
        PackageManager pm = context.getPackageManager();
        CharSequence label = pm.getApplicationLabel(context.getApplicationInfo());
        return label == null ? null : label.toString();
    }

    public static void setAppVersion(String appVersion) {
        sAppVersion = appVersion;
    }

    /**
     * The set app version, else the app's version code as text; null when the package is unknown.
     */
    public static String getVersionCode(Context context) {
        if (!TextUtils.isEmpty(sAppVersion)) {
            return sAppVersion;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return String.valueOf(info.getLongVersionCode());
            }
            return String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void setJsRole(String jsRole) {
        sJsRole = jsRole;
    }

    public static String getJsRole() {
        return sJsRole;
    }

    public static void setJsScene(String jsScene) {
        sJsScene = jsScene;
    }

    public static String getJsScene() {
        return sJsScene;
    }

    public static void setOptJson(String optJson) {
        sOptJson = optJson;
    }

    public static String getOptJson() {
        return sOptJson;
    }

    public static void setClientId(String clientId) {
        sClientId = clientId;
    }

    public static String getClientId() {
        return sClientId;
    }

    public static String getCorpUUID(Context context) {
        return Settings.Global.getString(context.getContentResolver(), "robot_corp_uuid");
    }

    public static String getRobotUUID(Context context) {
        return Settings.Global.getString(context.getContentResolver(), "robot_uuid");
    }

    public static String getVoiceCorpId(Context context) {
        return Settings.Global.getString(context.getContentResolver(), "robot_voice_corp_id");
    }

    public static int getOsType(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "robot_os_type", 0);
    }

    /**
     * "0" turns off report uploads; null when the robot has no such setting.
     */
    public static String getAutoCollectCrashLog(Context context) {
        return Settings.Global.getString(context.getContentResolver(), "robot_auto_collect_crash_log");
    }

    /**
     * Milliseconds since this process started (below API 24, since this class was loaded).
     */
    public static long getUseTime() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        }
        return SystemClock.elapsedRealtime() - LOAD_TIME;
    }
}
