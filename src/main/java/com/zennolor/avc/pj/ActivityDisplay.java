/*
 * Tracks which of six app screens is on display, one flag per screen, and after each change ORs
 * the flags into one value sent to ServiceController.setActivityDisplay. A single shared instance
 * is made lazily by getInstance, so every screen reports to the same flags. It also starts and
 * stops BackGroundService on API 26 and later, using the application context kept by the
 * live-screen calls. mIntent records a start made here; fixBackGroundService drops it when the
 * service has stopped itself.
 */
package com.zennolor.avc.pj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class ActivityDisplay {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ActivityDisplay		m_clThis = null;
    /**
     * Each of these six flags is true while its screen is shown; all start false.
     */
    private boolean						m_bWmLiveAvtivity;
    private boolean						m_bWmSettingAvtivity;
    private boolean						m_bWmMarkerAvtivity;
    private boolean						m_bWmIpSearchAvtivity;
    private boolean						m_bWmCameraAvtivity;
    private boolean						m_bWmQrAnalyzeActivity;
    /**
     * Intent of the last start made here; null means there is no start for stopBackGroundService
     * to undo.
     */
    private Intent mIntent;
    private Context mContext;

    /**
     * デフォルトコンストラクタ.
     */
    private ActivityDisplay() {
        m_bWmLiveAvtivity	 	= false;
        m_bWmSettingAvtivity	= false;
        m_bWmMarkerAvtivity		= false;
        m_bWmIpSearchAvtivity	= false;
        m_bWmCameraAvtivity		= false;
        m_bWmQrAnalyzeActivity	= false;
    }

    /**
     * シングルトンのインスタンス化.
     *
     * @return インスタンス
     */
    public static ActivityDisplay getInstance() {
        // The first call builds the instance with every screen flag false.
        if (m_clThis == null){
            m_clThis = new ActivityDisplay();
        }

        return m_clThis;
    }

    /**
     * WmLiveActivityのonResume状態を設定する.
     *
     */
    public void setWmLiveActivityOnResume(Activity activity ) {
        // Only the live screen passes an Activity. Both service methods below use its application
        // context, so a live-screen call must come before them.
        mContext = activity.getApplicationContext();
        Log.d("DEBUG", "WMLiveActivity onResume");
        m_bWmLiveAvtivity = true;

        setActivityDisplay();
    }

    /**
     * WmLiveActivityのonPause状態を設定する.
     */
    public void setWmLiveActivityOnPause(Activity activity ) {
        // The application context is also kept on pause, so the service can still be started after
        // the screen has gone to the background.
        mContext = activity.getApplicationContext();
        Log.d("DEBUG", "WMLiveActivity onPause");
        m_bWmLiveAvtivity = false;

        setActivityDisplay();
    }

    /**
     * WmSettingActivityのonResume状態を設定する.
     *
     */
    public void setWmSettingActivityOnResume() {
        Log.d("DEBUG", "WMSettingActivity onResume");
        m_bWmSettingAvtivity = true;

        setActivityDisplay();
    }

    /**
     * WmSettingActivityのonPause状態を設定する.
     */
    public void setWmSettingActivityOnPause() {
        Log.d("DEBUG", "WMSettingActivity onPause");
        m_bWmSettingAvtivity = false;

        setActivityDisplay();
    }

    /**
     * WmMarkerActivityのonResume状態を設定する.
     *
     */
    public void setWmMarkerActivityOnResume() {
        Log.d("DEBUG", "WMMarkerActivity onResume");
        m_bWmMarkerAvtivity = true;

        setActivityDisplay();
    }

    /**
     * WmMarkerActivityのonPause状態を設定する.
     */
    public void setWmMarkerActivityOnPause() {
        Log.d("DEBUG", "WMMarkerActivity onPause");
        m_bWmMarkerAvtivity = false;

        setActivityDisplay();
    }

    /**
     * WmIpSearchActivityのonResume状態を設定する.
     *
     */
    public void setWmIpSearchActivityOnResume() {
        Log.d("DEBUG", "WMIPSearchActivity onResume");
        m_bWmIpSearchAvtivity = true;

        setActivityDisplay();
    }

    /**
     * WmIpSearchActivityのonPause状態を設定する.
     */
    public void setWmIpSearchActivityOnPause() {
        Log.d("DEBUG", "WMIPSearchActivity onPause");
        m_bWmIpSearchAvtivity = false;

        setActivityDisplay();
    }

    /**
     * WmCameraActivityのonResume状態を設定する.
     *
     */
    public void setWmCameraActivityOnResume() {
        Log.d("DEBUG", "WMCameraActivity onResume");
        m_bWmCameraAvtivity = true;

        setActivityDisplay();
    }

    /**
     * WmCameraActivityのonPause状態を設定する.
     */
    public void setWmCameraActivityOnPause() {
        Log.d("DEBUG", "WMCameraActivity onPause");
        m_bWmCameraAvtivity = false;

        setActivityDisplay();
    }

    /**
     * WmQrAnalyzeActivityの画面表示状態を設定する.
     * @param[in] bSet 設定値(true：表示中　false：表示していない)
     *
     */
    public void setWmQrAnalyzeActivity(boolean bSet) {
        Log.d("DEBUG", "WMQrAnalyzeActivity set : " + bSet);
        // Unlike the other screens, the QR screen passes its state directly: true when shown,
        // false when not.
        m_bWmQrAnalyzeActivity = bSet;

        setActivityDisplay();
    }

    /**
     * ServiceControllerに各Activity状態を設定する.
     *
     */
    public void setActivityDisplay() {
        // The result is true if any one screen is shown, e.g. live paused (false) and setting
        // resumed (true) gives true.
        boolean bFlag = false;
        bFlag |= m_bWmLiveAvtivity;
        bFlag |= m_bWmSettingAvtivity;
        bFlag |= m_bWmMarkerAvtivity;
        bFlag |= m_bWmIpSearchAvtivity;
        bFlag |= m_bWmCameraAvtivity;
        bFlag |= m_bWmQrAnalyzeActivity;
        Log.d("DEBUG", "setActivityDisplay(" + bFlag  + ")");

        // Sent on every change, even when the combined value is the same as before.
        ServiceController.getInstance().setActivityDisplay(bFlag);
    }

    public void startForGroundService() {
        // Below API 26 nothing is started and mIntent is left as it was.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Overwritten on each call, so a later stop uses the intent of the most recent start.
            mIntent = new Intent(mContext, com.zennolor.avc.pj.BackGroundService.class);
            mContext.startForegroundService(mIntent);
        }
    }

    public void stopBackGroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only a start recorded here and not yet cleared leads to stopService.
            if(null != mIntent) {
                mContext.stopService(mIntent);
                // Cleared so that a second stop call does nothing.
                mIntent = null;
            }
        }
    }

    public void fixBackGroundService() {
        // Called by the service once its alarm has stopped it, so stopBackGroundService will not
        // stop it again.
        mIntent = null;
    }
}
