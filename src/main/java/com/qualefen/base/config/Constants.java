/*
 * Holds the bundle keys and type codes that tag crash and report data, fixed SDK and device
 * identity strings, and the endpoints for crash, ANR, app-version and page-list uploads. Every
 * endpoint string is built once at class load from a test domain or a formal domain. The four URL
 * getters choose between each pair on every call from BUILD_TYPE_UNIT_TEST, so changing that
 * switch at runtime redirects later uploads without rebuilding anything.
 */
package com.qualefen.base.config;

import com.qualefen.base.util.SystemUtils;

@SuppressWarnings("WeakerAccess")
public class Constants {
  /**
   * Key under which the crash type is stored; its value is one of the COLLAPSE_TYPE codes below,
   * with 0 meaning no crash.
   */
  public static final String KEY_COLLAPSE = "key_collapse";
  public static final int COLLAPSE_TYPE_NONE = 0;       //无可崩溃
  public static final int COLLAPSE_TYPE_JAVA = 1;       //Java 崩溃
  public static final int COLLAPSE_TYPE_NATIVE = 2;     //Native 崩溃
  public static final int COLLAPSE_TYPE_JS = 3;         //Javascrtpt 崩溃

  /**
   * Key for the reporting channel, valued with SOURCE_TYPE_SDK or SOURCE_TYPE_SYS.
   */
  public static final String KEY_SOURCE_TYPE = "key_source_type";
  public static final int SOURCE_TYPE_SDK = 1;          //sdk包上报
  public static final int SOURCE_TYPE_SYS = 2;          //系统上报

  public static final String KEY_SOURCE = "key_source";

  public static final String SOURCE_821 = "821";
  public static final String SOURCE_TK1 = "Tk1";
  public static final String SOURCE_TX1 = "TX1";

  /**
   * Field names for the parts of a crash record: ABI, thread dump, backtrace, native details,
   * class name and creation time.
   */
  public static final String ABI = "abi";
  public static final String THREAD_INFO = "thread_info";
  public static final String BACK_TRACE = "backtrace";
  public static final String NATIVE_INFO = "native_info";
  public static final String CLASS_NAME = "class_name";
  public static final String KEY_CTIME = "key_ctime";

  /**
   * True for every build type other than "user", for example "userdebug" or "eng"; it is evaluated
   * once when the class loads.
   */
  public static boolean BUILD_TYPE_DEBUG = !"user".equals(SystemUtils.getSystemBuildType());

  /**
   * The URL getters below read this switch, as do the performance report window and the API-log
   * save check. The default false selects the formal endpoints, and it is independent of
   * BUILD_TYPE_DEBUG.
   */
  public static boolean BUILD_TYPE_UNIT_TEST = false;

  public static final String SDK_VERSION = "1.2.2";
  public static final String PLATFORM = "robot";
  public static final String ROBOT_BRAND = "Orion";
  public static final String ROBOT_MODEL = "Meissa";

  /**
   * Not final, so it can be assigned at runtime before any request that reads it.
   */
  public static String CLIENT_ID = "YOUR_CLIENT_ID";

  public static final String QUALCOMM_SN = "00000000";

  /**
   * The test-mode domains are settings: the system properties orionbase.server.domain and
   * orionbase.report.domain, read once at class load, with the built-in domains as defaults.
   */
  private static final String SERVER_DOMAIN_TEST =
      System.getProperty("orionbase.server.domain", "http://test-api.base-server.example");
  private static final String SERVER_DOMAIN_FORMAL = "https://api.base-server.example";

  private static final String HIVE_DOMAIN_TEST =
      System.getProperty("orionbase.report.domain", "http://172.16.0.33:8196");
  private static final String HIVE_DOMAIN_FORMAL = "https://recv.report-server.example";

  /**
   * Concatenated at class load, so a domain property set after Constants is first used has no
   * effect on these URLs.
   */
  private static final String JAVA_REPORTS_URL = HIVE_DOMAIN_FORMAL + "/ob/file/crash/upload";
  private static final String JAVA_REPORTS_URL_TEST = HIVE_DOMAIN_TEST + "/ob/file/crash/upload";
  private static final String ANR_REPORTS_URL = HIVE_DOMAIN_FORMAL + "/ob/file/anr/upload";
  private static final String ANR_REPORTS_URL_TEST = HIVE_DOMAIN_TEST + "/ob/file/anr/upload";

  private static final String APP_VERSION_URL = SERVER_DOMAIN_FORMAL + "/api/v1/apps/version";
  private static final String APP_VERSION_URL_TEST =
      SERVER_DOMAIN_TEST + "/api/v1/apps/version";

  private static final String ACTIVITY_LIST_UPLOAD =
      SERVER_DOMAIN_FORMAL + "/api/v1/apps/page";
  private static final String ACTIVITY_LIST_UPLOAD_TEST =
      SERVER_DOMAIN_TEST + "/api/v1/apps/page";

  /**
   * Each getter reads BUILD_TYPE_UNIT_TEST anew; with it false, this returns the formal crash
   * upload URL.
   */
  public static String getJavaReportsUrl() {
    return BUILD_TYPE_UNIT_TEST ? JAVA_REPORTS_URL_TEST : JAVA_REPORTS_URL;
  }

  public static String getAnrReportsUrl() {
    return BUILD_TYPE_UNIT_TEST ? ANR_REPORTS_URL_TEST : ANR_REPORTS_URL;
  }

  public static String getAppVersionUrl() {
    return BUILD_TYPE_UNIT_TEST ? APP_VERSION_URL_TEST : APP_VERSION_URL;
  }

  public static String getActivityListUpload() {
    return BUILD_TYPE_UNIT_TEST ? ACTIVITY_LIST_UPLOAD_TEST : ACTIVITY_LIST_UPLOAD;
  }

  /**
   * Log tag holders, grouped as nested interfaces so callers write Constants.Thread.TAG or
   * Constants.Report.TAG.
   */
  public interface Thread {
    String TAG = "Thread";
  }

  public interface Report {
    String TAG = "Report";
  }
}
