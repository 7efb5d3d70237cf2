/*
 * Client wrapper that binds to the core service's INetworkRegistry, which puts request sending,
 * remote control, status subscription, status sockets, direct device commands and hardware-service
 * registration behind one proxy. Each method forwards to mNetworkRegistry and, on RemoteException,
 * logs it and returns a fixed fallback that differs by method: -1, 0, -3, false or null. Status
 * listeners are wrapped in a StatusDispatcher from the inherited mMessageDispatcher and tied to
 * the id the service returns, so unregisterStatusListener must be given that id. As in the other
 * wrappers, calls need onServiceConnected to have run first.
 */
package com.qualefen.coreservice.client.input;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.qualefen.coreservice.IHWCallback;
import com.qualefen.coreservice.INetworkRegistry;
import com.qualefen.coreservice.client.BaseApi;
import com.qualefen.coreservice.client.IntentUtil;
import com.qualefen.coreservice.client.StatusListener;
import com.qualefen.coreservice.client.messagedispatcher.StatusDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network Api 底层网络服务API，提供业务层RC事件和状态订阅服务
 */

public class NetworkApi extends BaseApi {
    /**
     * Proxy set in onServiceConnected and cleared in onServiceDisconnected; no method checks it
     * for null.
     */
    private INetworkRegistry mNetworkRegistry;

    public NetworkApi(Context ctx) {
        super(ctx);
    }

    @Override
    public void connectApi() {
        Intent intent = IntentUtil.createExplicitIntent("com.qualefen.coreservice.service.CoreService",
                INetworkRegistry.class.getName());
        // BIND_AUTO_CREATE lets this bind start the core service if needed.
        ctx.bindService(intent, apiConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void disconnectApi() {
        try {
            // unbindService throws IllegalArgumentException when this connection isn't bound; that
            // case is swallowed, and mIsServiceConnected is left as it was.
            ctx.unbindService(apiConnection);
            // Unbinding calls no onServiceDisconnected.
            mIsServiceConnected = false;
        } catch (IllegalArgumentException e) {

        }
    }

    protected ServiceConnection apiConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            mNetworkRegistry = INetworkRegistry.Stub.asInterface(binder);
            mIsServiceConnected = true;
            notifyEventApiConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mIsServiceConnected = false;
            notifyEventApiDisconnected();
            // Listeners are notified before the proxy is cleared.
            mNetworkRegistry = null;
        }
    };

    public int sendRequestWithType(String cmdType, String param) {
        try {
            return mNetworkRegistry.sendRequestWithType(cmdType, param);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only after a RemoteException; on success the remote value is returned from
        // inside the try.
        return -1;
    }

    public int startRemoteControl(String param) {
        try {
            return mNetworkRegistry.startRemoteControl(param);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Returns 0 after a RemoteException, where sendRequestWithType returns -1.
        return 0;
    }

    public int stopRemoteControl() {
        try {
            return mNetworkRegistry.stopRemoteControl();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 注册状态监听
     *
     * @param reqAction      服务KEY
     * @param statusListener 状态监听回调
     * @return 监听ID，用于移除监听
     */
    public String registerStatusListener(String reqAction, StatusListener statusListener) {
        try {
            StatusDispatcher dispatcher = null;
            if (statusListener != null) {
                // A null listener sends a null dispatcher to the service, so the subscription is
                // made without a local callback.
                dispatcher = mMessageDispatcher.obtainStatusDispatcher(statusListener);
            }
            // The dispatcher is handed over before it has an id; register(id) runs only after the
            // service has returned that id.
            String id = mNetworkRegistry.registerStatusListener(reqAction, dispatcher);

            if (dispatcher != null) {
                // If the service returns null, register is still called with null; this id is also
                // the key that unregisterStatusListener later passes to the dispatcher.
                dispatcher.register(id);
            }
            return id;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only after a RemoteException; no dispatcher is registered in that case, though
        // one may already have been obtained.
        return null;
    }

    /**
     * 移除状态监听
     *
     * @param id 监听ID
     */
    public boolean unregisterStatusListener(String id) {
        try {
            boolean unregistered = mNetworkRegistry.unregisterStatusListener(id);

            // The local dispatcher is removed whatever the remote result, but not when the remote
            // call throws, since the exception skips this line.
            mMessageDispatcher.unregisterStatusDispatcher(id);
            return unregistered;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 开启状态socket
     */
    public boolean startStatusSocket(String statusKey, int port) {
        try {
            // Returns the remote boolean; false is also returned after a RemoteException.
            return mNetworkRegistry.startStatusSocket(statusKey, port);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 关闭状态socket
     */
    public boolean closeStatusSocket(String statusKey, int port) {
        try {
            return mNetworkRegistry.closeStatusSocket(statusKey, port);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same JSON keys as DirectConnRequestApi.motionLine, but sent through sendCmd2Dev; direction
     * is the caller's string with no check, and failures return -3.
     */
    public int moveLine(String direction, float linearSpeedPercentage, float distance) {
        try {
            JSONObject param = new JSONObject();
            param.put("direction", direction);
            param.put("distance", distance);
            param.put("linear_speed", linearSpeedPercentage);

            return mNetworkRegistry.
                    sendCmd2Dev("cmd_navi_move_direction", param.toString());
        } catch (JSONException|RemoteException e) {
            e.printStackTrace();
        }
        return -3;
    }

    public int moveArc(float linearSpeedPercentage, float angularSpeedPercentage,
                       boolean accSpeed) {
        try {
            JSONObject param = new JSONObject();
            param.put("linear_speed", linearSpeedPercentage);
            param.put("angular_speed", angularSpeedPercentage);
            // acceleration_speed carries the boolean as given; otherwise the JSON matches the
            // two-speed arc command in DirectConnRequestApi.
            param.put("acceleration_speed", accSpeed);
            return mNetworkRegistry.
                    sendCmd2Dev("cmd_navi_move_direction_angle", param.toString());
        } catch (JSONException|RemoteException e) {
            e.printStackTrace();
        }
        return -3;
    }

    /**
     * @param accSpeed 是否使能加速
     */
    public int moveArcSoft(float linearSpeedPercentage, float angularSpeedPercentage,
                           boolean accSpeed) {
        try {
            JSONObject param = new JSONObject();
            param.put("linear_speed", linearSpeedPercentage);
            param.put("angular_speed", angularSpeedPercentage);
            param.put("acceleration_speed", accSpeed);

            // Differs from moveArc only in the command name.
            return mNetworkRegistry.
                    sendCmd2Dev("cmd_navi_move_direction_angle_soft", param.toString());
        } catch (JSONException|RemoteException e) {
            e.printStackTrace();
        }
        return -3;
    }

    public int moveHead(int horizontal, int vertical, int hspeed, int vspeed) {
        try {
            JSONObject param = new JSONObject();
            param.put("hmode", "relative");
            param.put("vmode", "relative");
            param.put("horizontal", horizontal);
            param.put("vertical", vertical);
            // Adds per-axis speeds to the relative head move; a JSON or remote failure returns -1.
            param.put("hspeed", hspeed);
            param.put("vspeed", vspeed);
            return mNetworkRegistry.
                    sendCmd2Dev("cmd_head_move_head", param.toString());
        } catch (JSONException|RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 向Core Service 注册硬件服务
     *
     * @param HWServiceType 注册服务的类型
     * @param HWService     IHWCallback服务半身
     * @param cmdList       服务支持的命令列表
     * @throws RemoteException 远程接口异常
     */
    public void registerHWService(int HWServiceType, IHWCallback HWService, String cmdList) throws RemoteException {
        // Passes RemoteException to the caller, and throws NullPointerException before connection,
        // unlike the report methods, which log and continue.
        mNetworkRegistry.registerHWCallback(HWServiceType, HWService, cmdList);
    }

    /**
     * 异步命令响应
     *
     * @param cmdName 命令名
     * @param taskId  异步响应内容
     */
    public void sendAsyncResponse(String cmdName, String taskId) {
        try {
            mNetworkRegistry.sendAsyncResponse(cmdName, taskId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向Core Service或者APP 上报硬件服务状态
     *
     * @param HWFunction 硬件服务类型
     * @param reportType 状态KEY
     * @param status     子类型
     * @param data       状态数据
     */
    public void sendHWReport(int HWFunction, String reportType, int status, String data) {
        try {
            // Only logs a RemoteException; nothing is returned to show that the report failed.
            mNetworkRegistry.sendHWReport(HWFunction, reportType, status, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onRemoteStatusUpdate(String key, String value) {
        try {
            // Forwards the key and value as a hardware report with the fixed function value 5 and
            // status 0.
            mNetworkRegistry.sendHWReport(5, key, 0, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
