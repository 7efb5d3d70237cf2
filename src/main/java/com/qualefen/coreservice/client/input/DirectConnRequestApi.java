/*
 * Client wrapper that binds to the core service's IDirectConnRegistry and turns motion, navigation
 * and head commands into a command name plus a JSON or plain string parameter sent through
 * sendCmdWithType. Straight moves and turns both go through motionLine, with turn angles first
 * converted from degrees to radians by motionAngle. The callback given to registerCallBack is
 * registered at once if the proxy exists, or else later in onServiceConnected. Command methods
 * return the remote result, or -3 or -1 when building or sending fails, and all of them need the
 * connection first because mDirectConnRegistry is null until then.
 */
package com.qualefen.coreservice.client.input;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.qualefen.coreservice.IDirectConnRegistry;
import com.qualefen.coreservice.client.BaseApi;
import com.qualefen.coreservice.client.IntentUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直连请求API
 * <p/>
 * 向Robot OS 发送本地模式请求
 */
public class DirectConnRequestApi extends BaseApi {
    /**
     * Proxy to the remote registry; null before onServiceConnected and after
     * onServiceDisconnected, and no command method checks it for null.
     */
    private IDirectConnRegistry mDirectConnRegistry = null;
    /**
     * Stays null unless registerCallBack has been called; onServiceConnected registers whatever
     * value it holds at that moment.
     */
    private DirectConnCallBackApi mDirectConnCallBack;
    /**
     * Degrees in a full circle, the divisor in the degree-to-radian conversion in motionAngle.
     */
    private float CIRCLEDEGREE = 360.0f;

    public DirectConnRequestApi(Context ctx) {
        super(ctx);
    }

    @Override
    public void connectApi() {
        Intent intent = IntentUtil.createExplicitIntent("com.qualefen.coreservice.service.CoreService",
                IDirectConnRegistry.class.getName());
        // BIND_AUTO_CREATE lets this bind create the core service if it isn't running, unlike the
        // flag 0 bind in HWRegistryApi.
        ctx.bindService(intent, apiConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void disconnectApi() {
        try {
            ctx.unbindService(apiConnection);
            // Unbinding calls no onServiceDisconnected.
            mIsServiceConnected = false;
        } catch (IllegalArgumentException e) {
            // we may not have been bound
        }
    }

    protected ServiceConnection apiConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mDirectConnRegistry = IDirectConnRegistry.Stub.asInterface(service);
            try {
                // Registers the stored callback on every new connection, so one set before binding
                // or before a reconnect reaches the new proxy; a RemoteException here is logged
                // and the connection is still marked up.
                mDirectConnRegistry.registerCallBack(mDirectConnCallBack);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mIsServiceConnected = true;
            notifyEventApiConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            mIsServiceConnected = false;
            notifyEventApiDisconnected();
            mDirectConnRegistry = null;
        }
    };

    /**
     * <p>
     * 注册回调接口
     * </p>
     *
     * @param directConnCallBack 回调实现
     */
    public void registerCallBack(DirectConnCallBackApi directConnCallBack) {
        mDirectConnCallBack = directConnCallBack;
        // If not yet connected, registration waits for onServiceConnected, which reads
        // mDirectConnCallBack.
        if (null != mDirectConnRegistry) {
            try {
                mDirectConnRegistry.registerCallBack(mDirectConnCallBack);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 按照speed 持续后退
     *
     * @param speed 移动速度
     */
    public int goBackward(float speed) {
        // Float.MAX_VALUE as distance passes through motionLine and is sent unchanged in the JSON.
        return goBackward(speed, Float.MAX_VALUE);
    }

    /**
     * 按照speed 后退distance距离后停止
     *
     * @param speed    移动速度
     * @param distance 移动距离
     */
    public int goBackward(float speed, float distance) {
        return motionLine("backward", speed, distance);
    }

    /**
     * 按照speed 持续前进
     *
     * @param speed 移动速度
     */
    public int goForward(float speed) {
        return goForward(speed, Float.MAX_VALUE);
    }

    /**
     * 按照speed 前进distance距离后停止
     *
     * @param speed    移动速度
     * @param distance 移动距离
     */
    public int goForward(float speed, float distance) {
        return motionLine("forward", speed, distance);
    }

    /**
     * 按照speed 持续左转
     *
     * @param speed 移动速度
     */
    public int turnLeft(float speed) {
        return turnLeft(speed, Float.MAX_VALUE);
    }

    /**
     * 按照speed 左转angle角度后停止
     *
     * @param speed 移动速度
     * @param angle 移动角度 0-360
     */
    public int turnLeft(float speed, float angle) {
        return motionAngle("turn_left", speed, angle);
    }

    /**
     * 按照speed 持续右转
     *
     * @param speed 移动速度
     */
    public int turnRight(float speed) {
        return turnRight(speed, Float.MAX_VALUE);
    }

    /**
     * 按照speed 右转angle角度后停止
     *
     * @param speed 移动速度
     * @param angle 移动角度 0-360
     */
    public int turnRight(float speed, float angle) {
        return motionAngle("turn_right", speed, angle);
    }

    /**
     * 掉头
     */
    public int turnBack(float speed) {
        // 180 degrees becomes π ≈ 3.1416 in motionAngle before it is sent as distance.
        return motionAngle("turn_back", speed, 180);
    }

    /**
     * 原地持续旋转
     */
    public int rotate(float speed) {
        return motionAngle("rotate", speed, Float.MAX_VALUE);
    }

    // 角度换算为弧度后作为距离下发，Float.MAX_VALUE 表示不限
    private int motionAngle(String type, float speed, float angle) {
        float distance;
        // The sentinel is checked before conversion because multiplying Float.MAX_VALUE by 2π/360
        // would give a finite value near 5.9e36 that no longer equals Float.MAX_VALUE.
        if (Float.MAX_VALUE == angle) {
            distance = Float.MAX_VALUE;
        } else {
            // Example: angle 90 gives 2π/360 × 90 = π/2 ≈ 1.5708, and 360 gives 2π ≈ 6.2832;
            // angles aren't range-checked, so 720 gives about 12.566.
            distance = (float) (Math.PI * 2 / CIRCLEDEGREE * angle);
        }
        return motionLine(type, speed, distance);
    }

    private int motionLine(String type, float speed, float distance) {
        try {
            // org.json rejects NaN and infinite doubles, so a NaN speed or distance makes put
            // throw JSONException and the method returns -3 without sending anything.
            JSONObject param = new JSONObject();
            param.put("direction", type);
            param.put("distance", distance);
            param.put("linear_speed", speed);
            return mDirectConnRegistry.sendCmdWithType("cmd_navi_move_direction", param.toString());
        } catch (JSONException | RemoteException e) {
            e.printStackTrace();
            return -3;
        }
    }

    /**
     * 按照设置速度做弧线运动
     *
     * @param linearSpeedPercentage  前进速度
     * @param angularSpeedPercentage 旋转速度
     */
    public int motionArc(float linearSpeedPercentage, float angularSpeedPercentage) {
        try {
            JSONObject param = new JSONObject();
            param.put("linear_speed", linearSpeedPercentage);
            param.put("angular_speed", angularSpeedPercentage);
            // No distance or angle field is sent with this command, only the two speeds.
            return mDirectConnRegistry.sendCmdWithType("cmd_navi_move_direction_angle", param.toString());
        } catch (JSONException | RemoteException e) {
            e.printStackTrace();
            return -3;
        }
    }

    /**
     * 按照设置速度做弧线运动
     *
     * @param distance               运动距离
     * @param angle                  运动角度范围 0-360
     * @param linearSpeedPercentage  运动速度
     */
    public int motionArc(float distance, float angle, float linearSpeedPercentage) {
        try {
            JSONObject param = new JSONObject();
            param.put("distance", distance);
            // Unlike motionAngle, the angle goes out in the caller's units, with no conversion to
            // radians.
            param.put("angle", angle);
            param.put("linear_speed", linearSpeedPercentage);
            return mDirectConnRegistry.sendCmdWithType("cmd_navi_move_distance_angle", param.toString());
        } catch (JSONException | RemoteException e) {
            e.printStackTrace();
            return -3;
        }
    }

    public int stopMove() {
        // A null parameter is passed straight to sendCmdWithType for commands that take no
        // argument.
        return sendCommandWithOneParam("cmd_navi_stop_move", null);
    }

    public int stopNavigation() {
        return sendCommandWithOneParam("cmd_navi_stop_navigation", null);
    }

    public int goPlace(String location) {
        return sendCommandWithOneParam("cmd_navi_go_location", location);
    }

    public int setLocation(String location) {
        return sendCommandWithOneParam("cmd_navi_set_location", location);
    }

    public int getLocation() {
        return sendCommandWithOneParam("cmd_navi_get_location", null);
    }

    /**
     * Sends the parameter as a raw string rather than JSON; a RemoteException maps to -1, where
     * the JSON motion methods use -3.
     */
    private int sendCommandWithOneParam(String cmd, String param) {
        try {
            return mDirectConnRegistry.sendCmdWithType(cmd, param);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public List<String> getParamList(String cmd) {
        try {
            return mDirectConnRegistry.getParamList(cmd);
        } catch (RemoteException e) {
            e.printStackTrace();
            // On remote failure an empty mutable list is returned instead of null.
            return new ArrayList<>();
        }
    }

    public int getHWStatus(int hwFunction, int subFunction) {
        try {
            return mDirectConnRegistry.getHWStatus(hwFunction, subFunction);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int moveHead(int horizontal, int vertical) {
        try {
            JSONObject param = new JSONObject();
            // Both axes are sent with mode "relative"; unlike NetworkApi.moveHead, no speeds are
            // included.
            param.put("hmode", "relative");
            param.put("vmode", "relative");
            param.put("horizontal", horizontal);
            param.put("vertical", vertical);
            return mDirectConnRegistry.sendCmdWithType("cmd_head_move_head", param.toString());
        } catch (JSONException | RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
