package com.zennolor.avc.pj;
import android.app.Service;
import android.content.Context;
import android.graphics.Rect;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.zennolor.avc.pj.app.DebugInfo;
import com.zennolor.avc.pj.vuemagic.VueMagicOperation;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;

/**
 * 投影機管理クラス
 */
public class WMService extends Service implements ISendPoolCompleteEventListener {
    private boolean m_oneshot_flg;
    private DatagramSocket udpSocket = null;
    private List<ProjectorStatus> projectorStatusList = null;
    private ProjectorStatus currentProjector;
    private String currentPackage;
    /**
     * Common key of the current session, 16 bytes. It is set to null after a failed key exchange.
     */
    private byte[] m_CommKey = new byte[16];
    private String m_passwordChar = "";
    private boolean m_passwordFlag = false;
    private boolean isInitCancel = false;
    /**
     * Default projection size used until a VueMagic connect picks 1024x768 or 1280x800.
     */
    private int m_pj_width = 1024;
    private int m_pj_height = 768;
    private String m_wide;

    private boolean m_isLive = false;

    private ProjectorStatusListOperation m_clPjListOpt;
    private VueMagicOperation m_clVuMgicOpt;

    private ProjectorStatus m_PjOneStatus;
    private boolean isOneSearchComplete;

    // 0: 接続失敗, 1: 接続処理中
    private int connection_state;

    /**
     * Key and projector from ConnectProjectorWifiOnly, kept apart from the live session's values.
     */
    private byte[] m_TmpCommKey;
    private ProjectorStatus m_TmpCurrentProjector;
    private boolean m_bReLiveStart;

    /**
     * UDP通信ソケット取得
     *
     * @return UDP通信ソケット
     */
    public DatagramSocket getUdpSocket() throws SocketException {
        try {
            if (null == udpSocket) {
                udpSocket = new DatagramSocket();
                udpSocket.setSoTimeout(500);
            }
            if (true == udpSocket.isClosed()) {
                udpSocket = new DatagramSocket();
                udpSocket.setSoTimeout(500);
            }
            Network currentNetwork = MainApplication.getInstance().getNetwork();
            if (currentNetwork != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    currentNetwork.bindSocket(udpSocket);
                    Log.d("DEBUG_TEST", new DebugInfo() + "bindSocket success");
                } catch (IOException e) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "bindSocket failed");
                    e.printStackTrace();
                }
            } else {
                Log.d("DEBUG_TEST", new DebugInfo() + "bindSocket failed null");
            }
        } catch (SocketException e) {
            throw e;
        }
        return udpSocket;
    }

    /**
     * UDP通信ソケットのクローズ処理
     *
     */
    public void CloseUpdSock() {
        if (!isClosedUdp()) {
            udpSocket.close();
        }
        // Always cleared, even when already closed, so the next getUdpSocket call builds a new
        // socket.
        udpSocket = null;
    }

    /**
     * UDP通信ソケットのクローズチェック
     *
     */
    public boolean isClosedUdp() {
        if (null == udpSocket) {
            return true;
        }
        else if (udpSocket.isClosed()) {
            return true;
        }
        return false;
    }

    /**
     * 投影機(1台)指定検索処理
     *
     */
    private void pjOneSearchThread(final String idAddr) {
        ProjectorStatus pjStatus = m_clPjListOpt.getPjStatus(idAddr);
        // A registered entry in VueMagic mode is searched only through VueMagic. An unknown or
        // non-VueMagic address tries the status query first and falls back to a VueMagic search if
        // that query returns null.
        if( (null != pjStatus) && (true == pjStatus.getVueMagicMode()) ) {
            Thread thread1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    m_PjOneStatus = m_clVuMgicOpt.SearchForVueMagic(null, idAddr);
                    isOneSearchComplete =true;
                }
            });
            thread1.start();
        }
        if( (null != pjStatus) && (false == pjStatus.getVueMagicMode()) ||
                (null == pjStatus) ) {
            Thread thread1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    ProjectorStatus pjStatusOld = new ProjectorStatus("","",idAddr,"","",false,"",0,"",false,"", false);
                    m_PjOneStatus = getOnePjStatus(pjStatusOld);

                    try {
                        // Makes sure an open UDP socket exists after the status query. A failure
                        // here is only printed and does not stop the fallback search.
                        udpSocket = getUdpSocket();
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }

                    if(null == m_PjOneStatus) {
                        m_PjOneStatus = m_clVuMgicOpt.SearchForVueMagic(null, idAddr);
                    }
                    isOneSearchComplete =true;
                }
            });
            thread1.start();
        }
    }

    /**
     * 投影機接続スレッド
     *
     * @param strip IP
     * @param strPackageName パッケージ名
     */
    private void ConnectProjectorThread(final String strip, final String strPackageName) {
        Log.d("DEBUG_TEST", new DebugInfo() + "start");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("DEBUG_TEST", new DebugInfo() + "start");

                ProjectorStatus clPjStatus = null;

                if (null != strip) {//ip
                    Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                    String[] values = strip.split(":");
                    if ((null == values) || (2 != values.length)) {
                        String strPjName = "";
                        Log.d("DEBUG_TEST", new DebugInfo() + "show strip:" + strip + " PjName:" + strPjName);
                        clPjStatus = getProjector(strip, strPjName);
                        Gson gsonClPjStatus = new Gson();
                        String strClPjStatus = gsonClPjStatus.toJson(clPjStatus);
                        Log.d("DEBUG_TEST", new DebugInfo() + "show clPjStatus:" + strClPjStatus);
                    } else {
                        String strIpaddr = values[0];
                        String strPjName = values[1];
                        Log.d("DEBUG_TEST", new DebugInfo() + "show IpAddr:" + strPjName + " PjName:" + strIpaddr);
                        clPjStatus = getProjector(strPjName, strIpaddr);
                        Gson gsonClPjStatus = new Gson();
                        String strClPjStatus = gsonClPjStatus.toJson(clPjStatus);
                        Log.d("DEBUG_TEST", new DebugInfo() + "show clPjStatus:" + strClPjStatus);
                    }
                }
                if (null == clPjStatus) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                    //first setting
                    Log.d("DEBUG_TEST", new DebugInfo() + "show strip:" + strip + " strPackageName:" + strPackageName);
                    ConnectProjector(strip, strPackageName);
                    if (connection_state == 0) {
                        Log.d("DEBUG_TEST", new DebugInfo() + "******************************" + "CONNECTION_FAILED");
                        // Clears the re-live request so a failed connect does not leave a restart
                        // pending.
                        m_bReLiveStart = false;
                        Log.d("CONNECT", "******************************[" + "CONNECTION_FAILED" + "]");
                        return;
                    }
                    InitProjector();
                }
                else if (true == clPjStatus.getVueMagicMode()) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "one step");

                    Rect rect = new Rect(0,0,0,0);

                    // m_wide must be non-null here. The wide_xga text selects a 1024x768 source
                    // area. Any other value selects 1280x800, and the projector size fields follow
                    // the choice.
                    if (true == m_wide.equals(getText(R.string.wide_xga))) {
                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                        rect.set(0,0,1024,768);
                        m_pj_width = 1024;
                        m_pj_height = 768;
                    }
                    else {
                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                        rect.set(0,0,1280,800);
                        m_pj_width = 1280;
                        m_pj_height = 800;
                    }

                    m_clVuMgicOpt.ConnectionForVueMagic(clPjStatus,rect);
                    // Polls the VueMagic connection. 2 means connected, and the loop then waits in
                    // 100 ms steps until bit 0x10 (16) of the connect mode is set. -1 aborts and
                    // clears the current projector. 0 polls again without sleeping. Any other
                    // value waits 50 ms.
                    while(true){
                        int nStatus = m_clVuMgicOpt.getStatusConnectionForVueMagic();
                        if (2 == nStatus) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                            do {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                                }
                            } while (16 != (m_clVuMgicOpt.getConnectMode() & 0x10));
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                            break;
                        }
                        else if (-1 == nStatus) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                            currentProjector = null;
                            m_isLive = false;
                            return;
                        }
                        else if ( 0 == nStatus ) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                        }
                        else {
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                            }
                        }
                    }
                    // The projector must be recorded before live output is switched on, because
                    // screenshot sending, the disconnect alarm and the start callback follow from
                    // this state.
                    currentProjector = clPjStatus;

                    m_isLive = true;
                    setSendScreenShot(m_isLive,m_oneshot_flg);

                    DisconnectAlarmSet();

                    liveStartCallback(false);
                }
                else {
                    Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                    //first setting
                    ConnectProjector(strip, strPackageName);
                    if (connection_state == 0) {
                        Log.d("DEBUG_TEST", new DebugInfo() + "******************************" + "[CONNECTION_FAILED]");
                        m_bReLiveStart = false;
                        Log.d("CONNECT", "******************************[" + "CONNECTION_FAILED" + "]");
                        return;
                    }
                    InitProjector();
                }
                Log.d("DEBUG_TEST", new DebugInfo() + "end");
            }
        });
        thread.start();
        Log.d("DEBUG_TEST", new DebugInfo() + "end");
    }

    /**
     * 投影機接続スレッド（IPアドレスのみで投影機を検索）
     *
     * @param strip IP
     * @param strPackageName パッケージ名
     */
    private void ConnectProjectorRecPjThread(final String strip, final String strPackageName) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //first setting
                ConnectProjectorRecPj(strip, strPackageName);
                if (connection_state == 0) {
                    Log.d("CONNECT", "******************************[" + "CONNECTION_FAILED" + "]");
                    return;
                }
                InitProjector();
            }
        });
        thread.start();
    }

    /**
     * 投影機接続処理
     *
     * @param strIp      IPアドレス
     * @param strPackageName パッケージ名
     */
    private synchronized void ConnectProjector(String strIp, String strPackageName) {

        Log.d("DEBUG_TEST", new DebugInfo() + "start");
        Log.d("DEBUG_TEST", new DebugInfo() + "show strIp:" + strIp + " strPackageName:" + strPackageName);
        // A request from a different package is refused with onError(0, 1) while another package's
        // connection is not in the failed state. State and projector are left as they are.
        if(currentPackage != "" && !currentPackage.equals(strPackageName)){
            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
            if(connection_state != 0)
            {
                Log.d("DEBUG_TEST", new DebugInfo() + "onError end");
                onError(0, 1);
                return;
            }
        }
        isInitCancel = false;
        currentPackage = strPackageName;
        String strPjName = "";
        String strIpaddr = "";
        if (null != strIp) {
            String[] values = strIp.split(":");
            if ((null != values) && (2 == values.length)) {
                strPjName = values[0];
                strIpaddr = values[1];
            }
        }
        Log.d("DEBUG_TEST", new DebugInfo() + "show PjName:" + strPjName + " IpAddr:" + strIpaddr);
        //入力ＩＰから投影機ステータスを取得
        ProjectorStatus clPjStatus = getProjector(strIpaddr, strPjName);
        if (null == clPjStatus) {
            Log.d("DEBUG_TEST", new DebugInfo() + "onError");
            connection_state = 0;
            onError(0, 1);
            return;
        }
        // IP Address check
        if (currentProjector == null ||
                !currentProjector.getPjIpAddr().equals(clPjStatus.getPjIpAddr())) {
            Log.d("DEBUG_TEST", new DebugInfo() + "FinishData");
            m_isLive = false;
            FinishData(false);
        }
        // 初期化
        m_CommKey = new byte[16];
        connection_state = 1;
        Boolean isCommonKey = getCommonKey(clPjStatus);
        if (false == isCommonKey) {
            Log.d("WMService", "******************************[" + "COMMKEY_GET_ERR" + "]");
            Log.d("DEBUG_TEST", new DebugInfo() + "onError isCommonKey: false");
            m_CommKey = null;
            connection_state = 0;
            onError(0,1);
            currentPackage = "";
            return;
        }
        Log.d("WMService", "******************************[" + "COMMKEY" + "]");
        currentProjector = clPjStatus;

        // パスワードチェック
        m_passwordChar = "";
        m_passwordFlag = false;
        // A stored password is used directly. Otherwise the UI is asked for one and this thread
        // waits until another thread sets m_passwordFlag or isInitCancel. This thread holds the
        // object's monitor while it polls every 50 ms, so other synchronized methods of this
        // service block until the wait ends.
        if (true == clPjStatus.getIsPasswordRequired()) {
            String strPassword = checkPasswordList(currentProjector);
            Log.d("DEBUG_TEST", new DebugInfo() + "PJ connecting need password:" + (null != strPassword));
            if (null != strPassword) {
                m_passwordFlag = true;
                m_passwordChar = strPassword;
            } else {
                passwordRequiredCallback();
            }
            Log.d("WMService", "******************************[" + "PASSWORD_REQUIRED" + "]");
            while (false == m_passwordFlag) {
                if (isInitCancel) {
                    connection_state = 0;
                    isInitCancel = false;
                    currentPackage = "";
                    onError(0, 1);
                    Log.d("DEBUG_TEST", new DebugInfo() + "warning end");
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                    e.printStackTrace();
                }
            }
            Boolean isPassword = passwordSend(m_passwordChar);
            if (false == isPassword) {
                Log.d("WMService", "******************************[" + "PASSWORD_ERR" + "]");
                Log.d("DEBUG_TEST", new DebugInfo() + "password err");
                connection_state = 0;
            }
        }
        Log.d("DEBUG_TEST", new DebugInfo() + "end");
    }

    /**
     * 投影機接続処理（IPアドレスのみで投影機を検索）
     *
     * @param strIp      IPアドレス
     * @param strPackageName パッケージ名
     */
    private synchronized void ConnectProjectorRecPj(String strIp, String strPackageName) {
        if(currentPackage != "" && !currentPackage.equals(strPackageName)){
            if(connection_state != 0)
            {
                onError(0, 1);
                return;
            }
        }
        isInitCancel = false;
        currentPackage = strPackageName;
        String strIpaddr = "";
        if (null != strIp) {
            String[] values = strIp.split(":");
            if ((null != values) && (2 == values.length)) {
                strIpaddr = values[1];
            }
        }

        //アドレスから投影機ステータスを取得
        ProjectorStatus pjStatusOld = new ProjectorStatus("","",strIpaddr,"","",false,"",0,"",false,"", false);
        ProjectorStatus clPjStatus = getOnePjStatus(pjStatusOld);
        if (null == clPjStatus) {
            connection_state = 0;
            onError(0, 1);
            return;
        }
        // IP Address check
        if (currentProjector == null ||
                !currentProjector.getPjIpAddr().equals(clPjStatus.getPjIpAddr())) {
            FinishData(false);
        }
        // 初期化
        m_CommKey = new byte[16];
        connection_state = 1;
        Boolean isCommonKey = getCommonKey(clPjStatus);
        if (false == isCommonKey) {
            Log.d("WMService", "******************************[" + "COMMKEY_GET_ERR" + "]");
            m_CommKey = null;
            connection_state = 0;
            onError(0,1);
            currentPackage = "";
            return;
        }
        Log.d("WMService", "******************************[" + "COMMKEY" + "]");
        currentProjector = clPjStatus;

        // パスワードチェック
        m_passwordChar = "";
        m_passwordFlag = false;
        if (true == clPjStatus.getIsPasswordRequired()) {
            String strPassword = checkPasswordList(currentProjector);
            if (null != strPassword) {
                m_passwordFlag = true;
                m_passwordChar = strPassword;
            } else {
                passwordRequiredCallback();
            }
            Log.d("WMService", "******************************[" + "PASSWORD_REQUIRED" + "]");
            while (false == m_passwordFlag) {
                if (isInitCancel) {
                    connection_state = 0;
                    isInitCancel = false;
                    currentPackage = "";
                    onError(0, 1);
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Boolean isPassword = passwordSend(m_passwordChar);
            if (false == isPassword) {
                Log.d("WMService", "******************************[" + "PASSWORD_ERR" + "]");
                connection_state = 0;
            }
        }
    }

    /**
     * 投影機接続済み投影機WiFi設定処理
     *
     * @param strIp      IPアドレス
     * @param strPackageName パッケージ名
     * @param errtype 接続済み投影機WiFi設定種別
     * @param isSearch 登録済み一覧から投影機を取得するか
     */
    private synchronized void ConnectProjectorWifiOnly(String strIp, String strPackageName, int errtype, boolean isSearch) {
        if(currentPackage != "" && !currentPackage.equals(strPackageName)){
            if(connection_state != 0)
            {
                onError(errtype, 1);
                return;
            }
        }
        isInitCancel = false;
        currentPackage = strPackageName;
        String strPjName = "";
        String strIpaddr = "";
        if (null != strIp) {
            String[] values = strIp.split(":");
            if ((null != values) && (2 == values.length)) {
                strPjName = values[0];
                strIpaddr = values[1];
            }
        }

        ProjectorStatus clPjStatus;
        if(true == isSearch) {
            //入力ＩＰから投影機ステータスを取得
            clPjStatus = getProjector(strIpaddr, strPjName);
        }
        else {
            //アドレスから投影機ステータスを取得
            ProjectorStatus pjStatusOld = new ProjectorStatus("","",strIpaddr,"","",false,"",0,"",false,"", false);
            clPjStatus = getOnePjStatus(pjStatusOld);
        }
        if (null == clPjStatus) {
            connection_state = 0;
            onError(errtype, 1);
            return;
        }

        // 初期化
        m_TmpCommKey = new byte[16];
        connection_state = 1;
        Boolean isCommonKey = getTmpCommonKey(clPjStatus);
        if (false == isCommonKey) {
            Log.d("WMService", "******************************[" + "COMMKEY_GET_ERR" + "]");
            m_TmpCommKey = null;
            connection_state = 0;
            onError(errtype,1);
            currentPackage = "";
            return;
        }
        Log.d("WMService", "******************************[" + "COMMKEY" + "]");
        m_TmpCurrentProjector = clPjStatus;

        // 種別6ではパスワード処理を行わない
        if(6 == errtype ) {
            return;
        }

        // パスワードチェック
        m_passwordChar = "";
        m_passwordFlag = false;
        if (true == clPjStatus.getIsPasswordRequired()) {
            String strPassword = checkPasswordList(m_TmpCurrentProjector);
            if (null != strPassword) {
                m_passwordFlag = true;
                m_passwordChar = strPassword;
            } else {
                passwordRequiredCallback();
            }
            Log.d("WMService", "******************************[" + "PASSWORD_REQUIRED" + "]");
            while (false == m_passwordFlag) {
                if (isInitCancel) {
                    connection_state = 0;
                    isInitCancel = false;
                    currentPackage = "";
                    onError(errtype, 1);
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Boolean isPassword = passwordSendWifiOnly(m_passwordChar,errtype);
            if (false == isPassword) {
                Log.d("WMService", "******************************[" + "PASSWORD_ERR" + "]");
                connection_state = 0;
            }
        }
    }

    /**
     * 投影機オブジェクトを取得
     *
     * @param strIp      IPアドレス
     * @param strID      投影機名
     * @return ProjectorStatus
     */
    private ProjectorStatus getProjector(String strIp, String strID) {
        Log.d("DEBUG_TEST", new DebugInfo() + "start");

        Log.d("DEBUG_TEST", new DebugInfo() + "show strIp:" + strIp + " strID:" + strID);
        Gson gsonProjectorStatusList = new Gson();
        String strProjectorStatusList = gsonProjectorStatusList.toJson(projectorStatusList);
        Log.d("DEBUG_TEST", new DebugInfo() + "show projectorStatusList:" + strProjectorStatusList);
        int isize = projectorStatusList.size();
        // IPアドレス（と投影機名）が一致する投影機を探す
        for (int i = 0; i < isize; i++) {
            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
            ProjectorStatus pjStatus = projectorStatusList.get(i);
            // VueMagic entries match on address alone. A match moves the device's Wi-Fi onto that
            // projector, using a separate path from Android Q on, and holds a high-performance
            // Wi-Fi lock only while the switch runs. The registered entry is returned without
            // querying the projector.
            if (true == pjStatus.getVueMagicMode()) {
                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                if (pjStatus.getPjIpAddr().equals(strIp)) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                    Context context = getApplicationContext();
                    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LockTag");

                    wifiLock.acquire();

                    if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT) {
                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                        changeWifiSetting(
                                pjStatus);
                    } else {
                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                        changeWifiSettingQ(
                                pjStatus);
                    }

                    if (true == wifiLock.isHeld()) {
                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                        wifiLock.release();
                    }
                    Gson gsonPjStatus = new Gson();
                    String strPjStatus = gsonPjStatus.toJson(pjStatus);
                    Log.d("DEBUG_TEST", new DebugInfo() + "end show ret:" + strPjStatus);
                    return pjStatus;

                }
            } else{
                // Other entries need both address and name to match, and then the projector is
                // queried live.
                if (pjStatus.getPjIpAddr().equals(strIp)&&pjStatus.getPjName().equals(strID)) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                    ProjectorStatus result = getOnePjStatus(pjStatus);
                    Gson gsonResult = new Gson();
                    String strResult = gsonResult.toJson(result);
                    Log.d("DEBUG_TEST", new DebugInfo() + "show result:" + strResult);
                    if (null != result) {
                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                        // Goes on from the matched index, not from the start, looking for an entry
                        // whose simple IP matches the address, or whose address matches when it
                        // has no simple IP, and whose name equals the name the projector reported.
                        // If none is found the loop breaks to the not-found error.
                        for (; i < isize; i++) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                            pjStatus = projectorStatusList.get(i);
                            Log.d(" wm ","  ["+i+"]  ip" + pjStatus.getPjIpAddr() + "ip2" + strIp);
                            Log.d(" wm ","  ["+i+"]  pjname" + pjStatus.getPjName() + "pjname" + result.getPjName());
                            if (null != pjStatus.getSimpleIp()) {
                                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                if (null != pjStatus.getSimpleIp() && pjStatus.getSimpleIp().equals(strIp)) {
                                    if (null != pjStatus.getPjName() && pjStatus.getPjName().equals(result.getPjName())) {
                                        Gson gsonPjStatus = new Gson();
                                        String strPjStatus = gsonPjStatus.toJson(result);
                                        Log.d("DEBUG_TEST", new DebugInfo() + "end show ret:" + strPjStatus);
                                        return result;
                                    }
                                }
                            } else {
                                if (null != pjStatus.getPjIpAddr() && pjStatus.getPjIpAddr().equals(strIp)) {
                                    if (null != pjStatus.getPjName() && pjStatus.getPjName().equals(result.getPjName())) {
                                        Gson gsonPjStatus = new Gson();
                                        String strPjStatus = gsonPjStatus.toJson(result);
                                        Log.d("DEBUG_TEST", new DebugInfo() + "end show ret:" + strPjStatus);
                                        return result;
                                    }
                                }
                            }
                        }
                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");

                    } else {
                        // No reply from a registered projector ends live output and the session
                        // data. null is returned here without the not-found error.
                        m_isLive = false;
                        FinishData(false);
                        Log.d("DEBUG_TEST", new DebugInfo() + "end show ret:" + " null");
                        return result;
                    }
                    break;
                }
            }
        }
        Log.d("DEBUG_TEST", new DebugInfo() + "onError");
        onError(0, 10);
        Log.d("DEBUG_TEST", new DebugInfo() + "end");
        return null;
    }

    /**
     * 投影機オブジェクトを取得
     *
     * @param prePjStatus      検索対象（IPアドレス）
     * @return ProjectorStatus
     */
    private ProjectorStatus getOnePjStatus(ProjectorStatus prePjStatus) {
        Log.d("DEBUG_TEST", new DebugInfo() + "start");
        ProjectorStatus clPjStatusResult = null;
        Gson gsonPrePjStatus = new Gson();
        String strPrePjStatus = gsonPrePjStatus.toJson(prePjStatus);
        Log.d("DEBUG_TEST", new DebugInfo() + "show prePjStatus:" + strPrePjStatus);
        String strID = prePjStatus.getPjIpAddr();
        if (null != strID && (false == strID.isEmpty())) {
            clPjStatusResult = searchOnePjStatus(prePjStatus);
            Gson gsonResult = new Gson();
            String resultString = gsonResult.toJson(clPjStatusResult);
            Log.d("DEBUG_TEST", new DebugInfo() + "return:" + resultString);
        }
        else {
            Log.d("DEBUG_TEST", new DebugInfo() + "return null");
        }
        Log.d("DEBUG_TEST", new DebugInfo() + "end");
        return clPjStatusResult;
    }


}
