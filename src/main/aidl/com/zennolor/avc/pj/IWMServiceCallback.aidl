package com.zennolor.avc.pj;

import com.zennolor.avc.pj.ProjectorStatus;

// The client's callback interface: implemented by ServiceController, called by WMService.
interface IWMServiceCallback {
    boolean onPasswordRequired();
    void onLiveStop(boolean isParentApp);
    void onLiveStart(boolean isParentApp);
    void onError(int type, int errcode);
    void onSentData();
    void onChangePjMode(int currentMode);
    void onChangeImageSize(int currentImageSize);
    void onRemoconStart(in ProjectorStatus pjStatus);
    void onConnectCheckStart(in ProjectorStatus pjStatus);
    void onWebSettingStart(in ProjectorStatus pjStatus, int inttime);
    void onVueMagicLiveStart();
    void onVueMagicLiveStop();
    void onVueMagicError(int type, int errcode);
    void onVueMagicChangePjMode(int currentMode);
    boolean onVueMagicPasswordRequired();
}
