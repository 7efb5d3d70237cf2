package com.qualefen.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.qualefen.base.config.Constants;
import com.qualefen.base.listener.ICpuWarnListener;
import com.qualefen.base.listener.IMemoryWarnListener;

/**
 * 基础监控性能库对外接口。
 */
public final class OrionBase {

    /**
     * 表示api接口为动作接口。
     */
    public static final int API_TYPE_ACTION = 1;

    /**
     * 表示api接口为音频接口。
     */
    public static final int API_TYPE_AUDIO = 2;

    /**
     * This is a static facade only, so it is never instantiated.
     */
    private OrionBase() {
    }

    /**
     * 启动本地服务。
     *
     * @param context  application context
     * @param clientId client id
     */
    public static void start(Context context, String clientId) {
        // Once the service is running, later calls return immediately, and their context and
        // clientId are ignored.
        OrionBaseInternal.start(context, clientId);
    }

    /**
     * 业务设置进程名称。
     *
     * @param processName 进程名称
     */
    public static void setProcessName(String processName) {
        OrionBaseInternal.setProcessName(processName);
    }

    /**
     * 业务设置内存监控阈值。
     *
     * @param memoryWarnThresholdList 内存监控阈值
     */
    public static void setMemoryWarnThreshold(int[] memoryWarnThresholdList) {
        // This writes into the same config object that the plugins receive at start. The config is
        // created on the first call if start has not run yet.
        OrionBaseInternal.setMemoryWarnThreshold(memoryWarnThresholdList);
    }

    /**
     * 业务设置cpu监控阈值。
     *
     * @param cpuWarnThresholdList cpu监控阈值
     */
    public static void setCpuWarnThreshold(int[] cpuWarnThresholdList) {
        OrionBaseInternal.setCpuWarnThreshold(cpuWarnThresholdList);
    }

    /**
     * 业务设置监控服务采样率。
     *
     * @param warnSampleRate 采样率
     */
    public static void setWarnSampleRate(long warnSampleRate) {
        OrionBaseInternal.setWarnSampleRate(warnSampleRate);
    }

    /**
     * 业务设置监控服务采样次数。
     *
     * @param count 采样次数
     */
    public static void setWarnSampleCount(int count) {
        OrionBaseInternal.setWarnSampleCount(count);
    }

    /**
     * 设置CPU Warn回调，在超过阈值时会调用该回调。
     *
     * @param cpuWarnListener cpu warn回调
     */
    public static void setCpuWarnListener(ICpuWarnListener cpuWarnListener) {
        // Before start this is queued and replayed when start finishes. If the CPU/memory plugin
        // is not registered, the listener is silently dropped.
        OrionBaseInternal.setCpuWarnListener(cpuWarnListener);
    }

    /**
     * 设置Memory Warn回调，在超过阈值时会调用该回调。
     *
     * @param memoryWarnListener memory warn回调
     */
    public static void setMemoryWarnListener(IMemoryWarnListener memoryWarnListener) {
        // This is queued before start in the same way as the CPU listener, and is also dropped if
        // the plugin is absent.
        OrionBaseInternal.setMemoryWarnListener(memoryWarnListener);
    }

    /**
     * 重置CPU和MEMORY告警的次数。
     */
    public static void resetCPUMemoryWarnCount() {
        // This is queued before start as well. A RemoteException from the plugin is only printed,
        // so the caller never sees a failure.
        OrionBaseInternal.resetCPUMemoryWarnCount();
    }

    /**
     * 检测当前Orion Base服务是否运行。
     *
     * @return Orion Base 服务运行状态
     */
    public static boolean isInitialized() {
        return OrionBaseInternal.isInitialized();
    }

    /**
     * 设置是否为Debug模式调试日志专用。
     *
     * @param debuggable 是否为Debug模式
     */
    public static void setDebuggable(boolean debuggable) {
        OrionBaseInternal.setDebuggable(debuggable);
    }

    /**
     * 设置JS角色
     *
     * @param jsRole JS角色
     */
    public static void setJsRole(@Nullable  String jsRole) {
        OrionBaseInternal.setJsRole(jsRole);
    }

    /**
     * 设置JS场景
     *
     * @param jsScene JS场景
     */
    public static void setJsScene(@Nullable  String jsScene) {
        OrionBaseInternal.setJsScene(jsScene);
    }

    /**
     * 获取JS角色
     *
     * @return JS角色
     */
    @Nullable
    public static String getJsRole() {
        return OrionBaseInternal.getJsRole();
    }

    /**
     * 获取JS场景
     *
     * @return JS场景
     */
    @Nullable
    public static String getJsScene() {
        return OrionBaseInternal.getJsScene();
    }

    /**
     * 设置APP包名，如果包名层进行了修改，需要调用该接口进行设置
     *
     * @param packageName APP包名
     */
    public static void setAppPackageName(@NonNull String packageName) {
        OrionBaseInternal.setAppPackageName(packageName);
    }

    /**
     * 获取本地缓存APP包名
     *
     * @return APP包名
     */
    public static String getAppPackageName(Context context) {
        return OrionBaseInternal.getAppPackageName(context);
    }

    /**
     * 设置App名称
     *
     * @param name App名称
     */
    public static void setAppName(@NonNull String name) {
        OrionBaseInternal.setAppName(name);
    }

    /**
     * 获取App名称
     *
     * @param context context
     * @return App名称
     */
    public static String getAppName(Context context) {
        return OrionBaseInternal.getAppName(context);
    }


    /**
     * 设置App版本信息
     *
     * @param version App版本信息
     */
    public static void setAppVersion(@Nullable String version) {
        OrionBaseInternal.setAppVersion(version);
    }

    /**
     * 获取App版本信息
     *
     * @param context context
     * @return App版本信息
     */
    public static String getAppVersion(Context context) {
        return OrionBaseInternal.getAppVersion(context);
    }

    /**
     * 设置业务自定义OptJson信息
     *
     * @param jsonString OptJson信息
     */
    public static void setOptJson(@Nullable String jsonString) {
        OrionBaseInternal.setOptJson(jsonString);
    }

    /**
     * 获取本地缓存OptJson信息
     *
     * @return OptJson信息
     */
    public static @Nullable String getOptJson() {
        return OrionBaseInternal.getOptJson();
    }

    /**
     * 上送Api调用行为
     *
     * @param type   类型。分为{@link OrionBase#API_TYPE_ACTION}和{@link OrionBase#API_TYPE_AUDIO}
     * @param action api接口参数
     * @param msg    api接口结果
     */
    public static void logApi(int type, String action, String msg) {
        // The type is passed through unchecked, so values other than the two constants are not
        // rejected here.
        OrionBaseInternal.logApi(type, action, msg);
    }

    /**
     * 上报crash信息
     *
     * @param thread    出现crash的线程。
     * @param throwable crash产生的{@link Throwable}。
     * @deprecated 参数头传递方式不再支持，推荐使用 {@link OrionBase#logCrash(Throwable, Bundle)}进行上报。
     */
    @Deprecated
    public static void logCrash(Thread thread, Throwable throwable) {
        // The thread argument is not used. Every call sends the same fixed extras: key_collapse 3,
        // an empty key_source, and key_source_type 1.
        Bundle extras = new Bundle();
        extras.putInt("key_collapse", Constants.COLLAPSE_TYPE_JS);
        extras.putString("key_source", "");
        extras.putInt("key_source_type", Constants.SOURCE_TYPE_SDK);
        OrionBaseInternal.logCrash(throwable, extras);
    }

    /**
     * 上报crash信息
     *
     * @param throwable crash产生的{@link Throwable}。
     * @param extras    上传参数
     */
    public static void logCrash(Throwable throwable, Bundle extras) {
        // A null throwable is dropped without any report. The extras are forwarded as given,
        // including null.
        OrionBaseInternal.logCrash(throwable, extras);
    }

    /**
     * 上报Native Crash信息，该接口现在只需要传递{@code key_source_type}即可，
     * 缺省值可以不传递。
     *
     * @param extras 参数信息
     */
    public static void logNativeCrash(Bundle extras) {
        // A null Bundle is dropped without any report.
        OrionBaseInternal.logNativeCrash(extras);
    }

}
