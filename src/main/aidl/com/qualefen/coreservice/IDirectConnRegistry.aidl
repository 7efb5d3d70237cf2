package com.qualefen.coreservice;

import com.qualefen.coreservice.IDirectConnCallback;

interface IDirectConnRegistry {
    void registerCallBack(IDirectConnCallback cb);
    int sendCmdWithType(String cmdType, String param);
    List<String> getParamList(String cmdType);
    int getHWStatus(int hwFunction, int subFunction);
}
