package com.qualefen.coreservice;

interface IHWCallback {
    int onGetHWStatus(String hwType);
    List<String> onGetHWParam(String hwType);
    String exeSyncCommand(String hwType, String hwCmd);
    boolean exeAsyncCommand(String hwType, String hwCmd);
    boolean startStatusSocket(String type, int port);
    boolean closeStatusSocket(String type, int port);
}
