package com.zennolor.avc.pj;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import com.zennolor.avc.pj.app.DebugInfo;
import com.zennolor.avc.pj.vuemagic.VueMagicOperation;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Bound service that drives one projector session over three TCP clients: init, bitmap and
 * command. It also runs projector searches and pushes images to the projector. Clients reach it
 * through serviceIf and get results through callbackList. The init client owns the session: when
 * it disconnects, the other two clients are closed and all three are rebuilt.
 */
public class WMService extends Service implements ISendPoolCompleteEventListener {
    /******************************************************************************************************************************/
    /**
     * @name	Member::Private
     */
    /******************************************************************************************************************************/
    private final RemoteCallbackList<IWMServiceCallback> callbackList = new RemoteCallbackList<IWMServiceCallback>();
    private List<ProjectorStatus> projectorStatusList = null;
    private TcpClient initClient;
    private TcpClient bitmapClient;
    private TcpClient commandClient;
    private Thread searchThread = null;
    private boolean isSearchCancel = false;
    private String m_passwordChar = "";
    private boolean m_passwordFlag = false;
    private boolean isInitCancel = false;
    Bitmap m_CacheBitmap = null;
    private int m_iDeviceViewWidth = 0;
    private int m_iDeviceViewHeight = 0;
    private int m_ErrCode = -1;
    private int m_iConnectionErrType = 0;
    private String strInit = "";
    private boolean initReceiveEnd = false;
    private boolean m_isBitmapSocket = false;
    private boolean m_isBeacon = false;
    private boolean m_isLive = false;
    private boolean m_isLiveUserCtrl = false;
    private boolean m_isPeriodical = false;
    /**
     * One slot per entry of observationPath, so that array must hold at most six paths. Each slot
     * keeps the DATE_TAKEN of the last image taken from that folder; -1 means none yet.
     */
    private long[] m_timePs = {-1, -1, -1, -1, -1, -1};
    /**
     * Per-folder image count last seen by contentObserver, indexed like m_timePs. 0 means unknown.
     */
    private long[] m_fileFs = {0, 0, 0, 0, 0, 0};
    private long m_sNumOfMarkerSave = 0;
    private String m_sMakerSaveBucketId = "";
    private int m_IPSearchPosition = -1;
    private String m_IPSearchPjName = null;
    private String m_IPSearchIdName = null;
    private String m_IPSearchIP = null;
    private String m_timeout_min;
    private String m_ss_start;
    private String m_ss_loop;
    private String m_ss_interval;
    private String m_wide;
    private boolean m_oneshot_flg;
    private String m_stUniqueAppId = null;
    private String m_stUniqueSettingId = null;
    private long m_TotalFileNum;
    private int m_liveMode = -1;
    private boolean m_bActivityDisplay = false;
    private final int VERSION_08 = 8;
    private final int VERSION_07 = 7;
    private final int VERSION_06 = 6;
    private final int VERSION_05 = 5;
    private final int VERSION_04 = 4;
    private final int VERSION_03 = 3;
    private final int VERSION_02 = 2;
    private String m_stIpStringHex = null;

    /*-------------------------------------------
	 *  添付画像サイズ選択プロジェクター機能
	 */
    private final int IMG_SIZE_160x120 = 0;
    private final int IMG_SIZE_640x480 = 1;
    private final int IMG_SIZE_1024x768 = 2;
    private final int IMG_SIZE_1280x800 = 3;
    private final int IMG_SIZE_ALL_DISPLAY = 4;

    /**
     * Holds an IMG_SIZE_* value, possibly with the IMG_SIZE_ALL_DISPLAY bit (4) set on top. -1
     * means no size has been set yet.
     */
    private int m_screenImageSize = -1;
    private boolean m_waitSendFlag = true;
    private boolean m_pointerSending = false;
    private boolean m_noopSleepCancel = false;
    private List<HashMap<String, String>> m_passwordList = null;
    private ProjectorStatusListOperation m_clPjListOpt = null;
    private WifiManager.WifiLock m_clWifiLock = null;
    private VueMagicOperation m_clVuMgicOpt = null;
    private Thread searchVueMagicThread = null;

    /******************************************************************************************************************************/
    /**
     * @name		コンストラクタ
     */
    /******************************************************************************************************************************/
    public WMService() {

    }

    /******************************************************************************************************************************/
    /**
     * @note	無線LAN通信用オブジェクト初期化コールバック
     */
    /******************************************************************************************************************************/
    private TcpStatusEventListener bitmapListetner =
            new TcpStatusEventListener() {
                @Override
                public void onConnected(TcpClient tc) {

                }

                @Override
                public void onDisconnected(TcpClient tc, boolean isError) {
                    Log.i("BitmapSocket", "Disconnect, BmpSocket");
                    // Only an error disconnect of the bitmap socket acts, and only while the init
                    // socket is still up. Closing the init socket then runs
                    // initListener.onDisconnected, which tears down the whole session.
                    if (initClient != null && initClient.isConnected()) {
                        if (isError == true) {
                            m_isBitmapSocket = false;
                            initClient.CloseServer(true, true);
                        }
                    }

                }

                @Override
                public void onReceivedData(TcpReceivedEventArgs receiveData) {

                }

                @Override
                public void onSendComplete() {
                    sentDataCallback();
                }

            };

    /******************************************************************************************************************************/
    /**
     * @note	初期化通信用オブジェクト初期化コールバック
     */
    /******************************************************************************************************************************/
    private TcpStatusEventListener initListener =
            new TcpStatusEventListener() {
                @Override
                public void onConnected(TcpClient tc) {

                }

                @Override
                public void onDisconnected(TcpClient tc, boolean isError) {
                    Log.i("InitSocket", "Disconnect, InitSocket");
                    try {
                        // Both other sockets are closed before the fields are reset. Any exception
                        // here is only logged, so the teardown below always runs.
                        if (bitmapClient != null && bitmapClient.isConnected()) {
                            bitmapClient.CloseServer(false, false);
                            m_isBitmapSocket = false;
                        }
                        if (commandClient != null && commandClient.isConnected()) {
                            commandClient.CloseServer(false, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Clearing the owner package lets any package start or stop the next session.
                    currentPackage = "";
                    CloseUpdSock();
                    m_isBeacon = false;
                    m_isLive = false;
                    setSendScreenShot(m_isLive, m_oneshot_flg);
                    DisconnectAlarmSet();
                    isInitCancel = false;
                    bitmapClient = null;
                    commandClient = null;
                    initClient = null;
                    connection_state = 0;

                    // The IP-search register is kept only while m_bReLiveStart is set, so a
                    // restart can still match it.
                    if (m_bReLiveStart == false) {
                        ServiceController.getInstance().clearIPSearchRegister();
                    }

                    // A clean close reports a live stop. An error close is reported only if the
                    // user started this session.
                    if (isError == false) {
                        liveStopCallback(m_bReLiveStart);
                    } else {
                        if (m_isLiveUserCtrl == true) {
                            // Codes 6 to 9 come from the init replies parsed in onReceivedData and
                            // are passed on unchanged. Any other error, including the initial -1,
                            // is reported as 2.
                            if (m_ErrCode == 6) {
                                onError(0, 6);
                            } else if (m_ErrCode == 7) {
                                onError(0, 7);
                            } else if (m_ErrCode == 8) {
                                onError(0, 8);
                            } else if (m_ErrCode == 9) {
                                onError(0, 9);
                            } else {
                                onError(0, 2);

                            }
                        }
                    }
                    m_isLiveUserCtrl = false;
                    // Fresh clients are built here so the next liveStart never reuses a closed
                    // TcpClient. All three must be rebuilt together because each listener checks
                    // the others.
                    bitmapClient = new TcpClient(bitmapListetner, "Bitmap");
                    initClient = new TcpClient(initListener, "Init");
                    commandClient = new TcpClient(commandListener, "Command");

                    // Reset after reporting, so a later error cannot pick up this session's
                    // reason.
                    m_ErrCode = -1;
                }

                @Override
                public void onReceivedData(TcpReceivedEventArgs receiveData) {
                    strInit = receiveData.getValue();
                    // "182 OK" leaves m_ErrCode unchanged, and so does any unrecognised reply.
                    // initReceiveEnd is set for every reply, so a waiter must inspect strInit
                    // itself.
                    if (!strInit.equals("182 OK")) {
                        if (strInit.equals("185 Shutdown")) {
                            m_ErrCode = 6;
                        } else if (strInit.equals("186 CUT IN")) {
                            m_ErrCode = 7;
                        } else if (strInit.equals("187 EXCLUDED")) {
                            m_ErrCode = 8;
                        } else if (strInit.equals("188 EXIT APP")) {
                            m_ErrCode = 9;
                        }
                    }
                    Log.i("Rcv", "Rcvdata, " + strInit);
                    initReceiveEnd = true;
                }

                @Override
                public void onSendComplete() {

                }

            };
    /**
     * Last reply from the command socket. commandReceiveEnd turns true once it arrives, and
     * callers reset it.
     */
    String strCommand = "";
    boolean commandReceiveEnd = false;

    /******************************************************************************************************************************/
    /**
     * @note	コマンド通信用オブジェクト初期化コールバック
     */
    /******************************************************************************************************************************/
    private TcpStatusEventListener commandListener =
            new TcpStatusEventListener() {

                @Override
                public void onConnected(TcpClient tc) {

                }

                @Override
                public void onDisconnected(TcpClient tc, boolean isError) {
                    Log.i("CommandSocket", "Disconnect, CmdSocket");
                }

                @Override
                public void onReceivedData(TcpReceivedEventArgs receiveData) {
                    strCommand = receiveData.getValue();
                    commandReceiveEnd = true;
                }

                @Override
                public void onSendComplete() {

                }

            };

    private boolean isSearchComplete = false;
    private ProjectorStatus m_PjOneStatus = null;
    private boolean isOneSearchComplete = false;
    private int connection_state = 0;
    private ProjectorStatus currentProjector = null;
    private String currentPackage = "";
    private byte[] m_TmpCommKey = new byte[16];
    private ProjectorStatus m_TmpCurrentProjector = null;

    private int errorCnt = 0;

    Bitmap sendBitmap = null;
    Object m_clSyncThrowImage = new Object();

    private Object drawObject = new Object();
    private boolean isCaptureMode = false;
    private Thread captureThread = null;
    private Bitmap captBitmap = null;

    // Sends the newest screenshot of the observed folders when the media store changes
    ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d("debug", "onChange:コンテンツプロバイダの更新通知を受信");
            // A change in the image count of m_sMakerSaveBucketId is only recorded and nothing is
            // sent. The total is stored one lower, so the next onChange sees a total mismatch.
            long m_NumOfMarkerSave = getInfoNumOfMarkerSave(m_sMakerSaveBucketId);
            if (m_sNumOfMarkerSave != m_NumOfMarkerSave) {
                m_sNumOfMarkerSave = m_NumOfMarkerSave;
                m_TotalFileNum = getTotalFileNum() - 1;
                return;
            }
            // At most one image is sent per change notification. The loop returns after the first
            // folder that yields a non-empty file.
            for (int i = 0; i < observationPath.length; i++) {
                String bucketId = getBucketId(observationPath[i]);
                // A folder without a bucket id has its slot reset to "never seen", and the loop
                // moves on to the next folder.
                if ((bucketId == null) || (bucketId.equals(""))) {
                    m_timePs[i] = -1;
                    m_fileFs[i] = 0;
                    m_TotalFileNum = getTotalFileNum();
                    continue;
                }
                long TssValue = System.currentTimeMillis();
                timelog("timeTss:", TssValue);
                // Lower bound for the fallback query, 30000 ms before now. Example: now = 100000
                // gives a window of 70000 to 100000.
                long TffValue = TssValue - 30000;

                ContentResolver contentResolver = getContentResolver();
                Cursor cursorScreen = contentResolver.query(
                        Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                Media.DATE_TAKEN, Media.DATA,
                                Media._ID, Media.SIZE
                        },
                        "("
                                + Media.DATA + " like '%png'" + " or "
                                + Media.DATA + " like '%jpg'" + " or "
                                + Media.DATA + " like '%jpeg'" + ")"
                                + " AND ("
                                + Media.BUCKET_ID + " = '"
                                + bucketId + "')", null,
                        Media.DATE_TAKEN + " desc");
                if (cursorScreen != null) {
                    int flg = 0;
                    if (cursorScreen.moveToFirst() == true) {
                        long StartTime = cursorScreen.getLong(0);
                        long iTotNum = cursorScreen.getCount();
                        // The count moved (or the device total changed) but did not grow, for
                        // example stored 5 and now 4 after a delete. The newest entry is only
                        // recorded and nothing is sent.
                        if (((m_TotalFileNum != getTotalFileNum()) || (iTotNum != m_fileFs[i]))
                                && (iTotNum <= m_fileFs[i])) {
                            m_fileFs[i] = iTotNum;
                            m_timePs[i] = StartTime;
                            m_TotalFileNum = getTotalFileNum();
                            cursorScreen.close();
                            continue;
                        }
                        long file_size = 0;
                        int id = 0;
                        // The newest image in the folder is newer than the last one handled, so
                        // the first row of the date-descending cursor is used.
                        if (StartTime > m_timePs[i]) {
                            try {
                                cursorScreen.getString(1);
                                id = Integer.parseInt(cursorScreen.getString(2));
                                file_size = Long.parseLong(cursorScreen.getString(3));
                                flg = 1;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Otherwise fall back to the newest image taken within the last 30
                            // seconds, if any.
                            String st_time = Long.toString(TssValue);
                            String st_time2 = Long.toString(TffValue);

                            Cursor cursorTime = contentResolver.query(
                                    Media.EXTERNAL_CONTENT_URI,
                                    new String[]{
                                            Media.DATE_TAKEN, Media.DATA,
                                            Media._ID, Media.SIZE
                                    },
                                    "("
                                            + Media.DATA + " like '%png'" + " or "
                                            + Media.DATA + " like '%jpg'" + " or "
                                            + Media.DATA + " like '%jpeg'" + ")"
                                            + " AND ("
                                            + Media.BUCKET_ID + " = '"
                                            + bucketId + "')"
                                            + " AND " + Media.DATE_TAKEN + " >= ?" + " AND " + Media.DATE_TAKEN + " <= ?",
                                    new String[]{st_time2, st_time},//st_time2～st_timeまでの間に撮影された画像の取得
                                    Media.DATE_TAKEN + " desc");

                            if (cursorTime != null) {
                                if (cursorTime.moveToFirst() == true) {
                                    long test;
                                    test = cursorTime.getLong(0);
                                    timelog("Screenshot", test);

                                    try {
                                        cursorTime.getString(1);
                                        id = Integer.parseInt(cursorTime.getString(2));
                                        file_size = Long.parseLong(cursorTime.getString(3));
                                        flg = 1;
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                cursorTime.close();
                            }
                        }

                        Log.d("debug", "!!file_size:" + file_size);
                        // file_size stays 0 when no row was read or parsing failed. In that case
                        // this folder's state is left untouched and the loop continues.
                        if (0 != file_size) {
                            // While an activity is displayed nothing is sent, but the state below
                            // is still updated. Without that update the same image would be sent
                            // once the activity hides.
                            if ((false == m_bActivityDisplay) && (1 == flg)) {
                                Bitmap image = null;
                                try {
                                    image = Media.getBitmap(contentResolver,
                                            ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id));
                                    if (image != null) {
                                        OperationThrowImage(
                                                "",
                                                image,
                                                image.getWidth(),
                                                image.getHeight(),
                                                0,
                                                0,
                                                false,
                                                false
                                        );
                                        image.recycle();
                                    }
                                } catch (OutOfMemoryError e1) {
                                    // Running out of memory is reported to clients as error (1,
                                    // 1). File and IO failures are only logged.
                                    onError(1, 1);
                                    e1.printStackTrace();
                                } catch (FileNotFoundException e1) {
                                    e1.printStackTrace();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            m_fileFs[i] = iTotNum;
                            // m_timePs only moves forward. An older image from the time-window
                            // query never lowers it.
                            if (StartTime > m_timePs[i]) {
                                m_timePs[i] = StartTime;
                            }
                            m_TotalFileNum = getTotalFileNum();
                            cursorScreen.close();
                            return;
                        }
                    }
                    cursorScreen.close();
                }
            }
        }
    };

    /**
     * Binder interface handed to clients. Most setters only store a value or start a worker thread
     * and return at once, so results are read through the matching get*Status methods.
     */
    IWMServiceIF.Stub serviceIf = new IWMServiceIF.Stub() {
        /*******************************************************************************************************************************/
        /**
         * @note	パスワードマネージャー
         */
        @Override
        public void sendPassword(String value) throws RemoteException {
            m_passwordChar = value;
            m_passwordFlag = true;
        }

        @Override
        public void pjSearch(boolean pjInit) throws RemoteException {
            Log.d("DEBUG_TEST", new DebugInfo() + "start");

            boolean updateProjectorInfo = pjInit;
            Log.d("DEBUG_TEST", new DebugInfo() + "isUpdate:" + updateProjectorInfo);

            SearchThread(updateProjectorInfo);
            m_clPjListOpt.clear();
            Log.d("DEBUG_TEST", new DebugInfo() + "end");
        }

        @Override
        public void liveStop(String packageName) throws RemoteException {
            // A session owned by another non-empty package cannot be stopped from here. The caller
            // gets error (0, 2) and the session stays up.
            if (currentPackage != null && !currentPackage.equals("") && !currentPackage.equals(packageName)) {
                onError(0, 2);
                return;
            }
            m_isLiveUserCtrl = false;
            if (m_isLive == true) {
                FinishData(true);
            }
            currentPackage = "";
        }

        @Override
        public void liveStart(String ipAddr, String packageName, boolean reConnectFlg) throws RemoteException {
            Log.d("DEBUG_TEST", new DebugInfo() + "start");
            Log.d("DEBUG_TEST", new DebugInfo() + "show ipaddr:" + ipAddr + " packageName:" + packageName + " reconnect:" + reConnectFlg);
            m_iConnectionErrType = 0;
            String tmpProjectorIP;
            String tmpIniClient;
            if (currentProjector != null) {
                tmpProjectorIP = currentProjector.getPjIpAddr();
            } else {
                tmpProjectorIP = "null";
            }
            if (initClient != null) {
                if (initClient.isConnected()) {
                    tmpIniClient = "true";
                } else {
                    tmpIniClient = "false";
                }
            } else {
                tmpIniClient = "null";
            }
            Log.d("DEBUG", "liveStart m_bReLiveStart:" + m_bReLiveStart + " currentProjector:" + tmpProjectorIP + " m_isBeacon:" + m_isBeacon + " initClient:" + tmpIniClient);
            Log.d("DEBUG_TEST", new DebugInfo() + "show ipaddr:" + ipAddr + " packageName:" + packageName + " reconnect:" + reConnectFlg);
            Log.d("DEBUG_TEST", new DebugInfo() + "show m_bReLiveStart:" + m_bReLiveStart + " currentProjector:" + tmpProjectorIP + " m_isBeacon:" + m_isBeacon + " initClient:" + tmpIniClient);
            String PjName = "";
            String IpAddr = "";
            if (ipAddr != null) {
                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                String[] ss = ipAddr.split(":");
                if ((ss != null) && (ss.length == 2)) {
                    PjName = ss[0];//プロジェクター名
                    IpAddr = ss[1];//IPアドレス
                    Log.d("DEBUG_TEST", new DebugInfo() + "show PjName:" + PjName + " IpAddr:" + IpAddr);
                }
            }
            // Refuses with error (2, 1) when the same projector (by name and by either of its
            // addresses) is already connected with beacon and init socket up. A restart
            // (m_bReLiveStart) skips this check.
            if ((m_bReLiveStart == false) &&
                    (currentProjector != null) &&
                    (currentProjector.getPjName().equals(PjName) &&
                            (currentProjector.getPjIpAddr().equals(IpAddr) ||
                                    ((currentProjector.getSimpleIp() != null) && (currentProjector.getSimpleIp().equals(IpAddr)))) &&
                            (m_isBeacon == true) &&
                            ((initClient != null) && (initClient.isConnected() == true)))) {
                Log.d("DEBUG", "liveStart notconnect");
                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                onError(2, 1);
                return;
            }
            m_isLiveUserCtrl = true;
            // A reconnect starts with m_reconnect = 3, a fresh connect with 0.
            if (reConnectFlg == true) {
                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                m_reconnect = 3;
            } else {
                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                m_reconnect = 0;
            }
            ConnectProjectorThread(ipAddr, packageName);
            Log.d("DEBUG_TEST", new DebugInfo() + "end");
        }

        @Override
        public void VueMagicConnection(String ipAddr, String packageName) throws RemoteException {
        }

        @Override
        public void VueMagicLiveStart() throws RemoteException {
        }

        @Override
        public void liveStartRecPj(String ipAddr, String packageName, boolean reConnectFlg) throws RemoteException {
            String IpAddr = "";

            // Marks the connection as a RecPj connection, where liveStart uses 0.
            m_iConnectionErrType = 7;
            String tmpProjectorIP;
            String tmpIniClient;
            if (currentProjector != null) {
                tmpProjectorIP = currentProjector.getPjIpAddr();
            } else {
                tmpProjectorIP = "null";
            }
            if (initClient != null) {
                if (initClient.isConnected()) {
                    tmpIniClient = "true";
                } else {
                    tmpIniClient = "false";
                }
            } else {
                tmpIniClient = "null";
            }
            Log.d("DEBUG", "liveStartRecPj currentProjector:" + tmpProjectorIP + " m_isBeacon:" + m_isBeacon + " initClient:" + tmpIniClient);
            String PjName = "";
            if (ipAddr != null) {
                String[] ss = ipAddr.split(":");

                if ((ss != null) && (ss.length == 2)) {
                    PjName = ss[0];//プロジェクター名
                    IpAddr = ss[1];//IPアドレス

                }
            }
            // Same duplicate check as liveStart, but without the m_bReLiveStart exception.
            if ((currentProjector != null) &&
                    (currentProjector.getPjName().equals(PjName) &&
                            (currentProjector.getPjIpAddr().equals(IpAddr) ||
                                    ((currentProjector.getSimpleIp() != null) && (currentProjector.getSimpleIp().equals(IpAddr)))) &&
                            (m_isBeacon == true) &&
                            ((initClient != null) && (initClient.isConnected() == true)))) {
                Log.d("DEBUG", "liveStart notconnect");
                onError(2, 1);
                return;
            }
            m_isLiveUserCtrl = true;
            if (reConnectFlg == true) {
                m_reconnect = 3;
            } else {
                m_reconnect = 0;
            }
            ConnectProjectorRecPjThread(ipAddr, packageName);
        }

        @Override
        public boolean getSearchStatus() throws RemoteException {
            return isSearchComplete;
        }

        @Override
        public List<ProjectorStatus> getProjectorStatus() throws RemoteException {
            return projectorStatusList;
        }

        @Override
        public ProjectorStatus getAccessProjector() throws RemoteException {
            return m_TmpCurrentProjector;

        }

        @Override
        public void setIPSearchRegister(int num, String pjName, String idName, String ipAddress) throws RemoteException {
            m_IPSearchPosition = num;
            m_IPSearchPjName = pjName;
            m_IPSearchIdName = idName;
            m_IPSearchIP = ipAddress;
        }

        @Override
        public int getIPSearchRegisterPosition() throws RemoteException {
            return m_IPSearchPosition;
        }

        @Override
        public void clearIPSearchRegister() throws RemoteException {
            m_IPSearchPosition = -1;
            m_IPSearchPjName = null;
            m_IPSearchIdName = null;
            m_IPSearchIP = null;
        }

        @Override
        public boolean checkIPSearchRegister(int num, String pjName, String idName, String ipAddr) throws RemoteException {
            // All four values must equal the stored ones. A null argument never matches, even when
            // the stored value is null after clearIPSearchRegister.
            if (num == m_IPSearchPosition) {
                if ((pjName != null) && (pjName.equals(m_IPSearchPjName))) {
                    if ((idName != null) && (idName.equals(m_IPSearchIdName))) {
                        if ((ipAddr != null) && (ipAddr.equals(m_IPSearchIP))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void bmpSendWithSize(String from, Bitmap bmp, int width, int height, int x, int y, boolean liveFromAOA) throws RemoteException {
            OperationThrowImage(
                    from,
                    bmp,
                    width,
                    height,
                    x,
                    y,
                    false,
                    liveFromAOA
            );
        }

        @Override
        public void bmpSend(Bitmap bmp) throws RemoteException {
            OperationThrowImage(
                    "",
                    bmp,
                    bmp.getWidth(),
                    bmp.getHeight(),
                    0,
                    0,
                    false,
                    false
            );
        }

        @Override
        public void bmpWaitSend(boolean reset) throws RemoteException {
            if (reset == true) {
                m_waitSendFlag = true;
            }
            // While waiting, a bundled placeholder image is sent. After that, only the cached
            // bitmap is resent, if one exists.
            if (m_waitSendFlag) {
                int iScreenImageSize = m_screenImageSize;
                // Drops the ALL_DISPLAY bit (4) to get the base size. Example: 4 | 1 = 5 gives 1
                // (640x480). The unset value -1 gives -5, so it takes the wide-image branch.
                int iImageSize = iScreenImageSize & (~IMG_SIZE_ALL_DISPLAY);
                int iTmpImgId;
                if (iImageSize == IMG_SIZE_160x120) {
                    iTmpImgId = R.drawable.init_image_small;
                } else {
                    if (m_wide != null && m_wide.equals(getText(R.string.wide_wxga))) {
                        iTmpImgId = R.drawable.init_image_wxga;
                    } else {
                        iTmpImgId = R.drawable.init_image_xga;
                    }
                }
                Bitmap TmpBmp = null;
                try {
                    TmpBmp = BitmapFactory.decodeResource(getResources(), iTmpImgId);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (TmpBmp != null) {
                    OperationThrowImage(
                            "",
                            TmpBmp,
                            TmpBmp.getWidth(),
                            TmpBmp.getHeight(),
                            0,
                            0,
                            false,
                            false
                    );
                    m_waitSendFlag = true;
                    if (TmpBmp.isRecycled() == true) {
                        TmpBmp.recycle();
                    }
                }
            } else {
                if (m_CacheBitmap != null) {
                    OperationThrowImage2();
                }
            }
        }

        @Override
        public void jpgSend(byte[] jpegData, int iwidth, int iheight, boolean rotation_flg) throws RemoteException {
            // The whole frame is sent: the source rectangle is 0,0 to iwidth,iheight.
            OperationThrowImageForAIDL(
                    jpegData,
                    iwidth,
                    iheight,
                    0,
                    0,
                    0,
                    iwidth,
                    iheight,
                    rotation_flg,
                    false
            );
        }

        @Override
        public void pjSearchCancel() throws RemoteException {
            isSearchCancel = true;
        }

        @Override
        public void pjInitCancel() throws RemoteException {
            isInitCancel = true;
        }

        @Override
        public int getPjMode() throws RemoteException {
            int iTmpScreenImage = m_liveMode;

            return iTmpScreenImage;
        }

        @Override
        public int getPjScreenImageSize() throws RemoteException {
            return m_screenImageSize;
        }

        @Override
        public void appExit() throws RemoteException {
            // The black screen is sent only during a continuous live session, not in one-shot
            // mode.
            if ((m_isLive == true) && (m_oneshot_flg == false)) {
                sendPJBlackColor();
            }
        }

        @Override
        public ProjectorStatus getConnectedProjector() throws RemoteException {
            // In VueMagic mode the projector counts as connected without checking the init socket.
            if ((currentProjector != null) && (m_isLive == true)) {
                if (true == currentProjector.getVueMagicMode()) {
                    return currentProjector;
                }
                if (initClient.isConnected() == true) {
                    return currentProjector;
                }
            }
            return null;
        }

        @Override
        public void startCapture(String packageName) throws RemoteException {

            // Capture belongs to the package that owns the session. Any other package gets error
            // (8, 1). Repeated starts are ignored.
            if (currentPackage != null && !currentPackage.equals("") && !currentPackage.equals(packageName)) {
                onError(8, 1);
                return;
            }
            if (isCaptureMode == true) {
                return;
            }
            isCaptureMode = true;
        }

        @Override
        public void stopCapture(String packageName) throws RemoteException {
            if (currentPackage != null && !currentPackage.equals("") && !currentPackage.equals(packageName)) {
                onError(8, 1);
                return;
            }

            // The flag is cleared first, so the capture thread can exit on its own. The call then
            // blocks, interrupting and yielding until the thread has ended.
            isCaptureMode = false;
            if (captureThread != null) {
                while (captureThread.isAlive()) {
                    try {
                        captureThread.interrupt();
                        Thread.sleep(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void setMenuOneShotSc(boolean oneshot_flg) throws RemoteException {
            // Applies the new mode to the screenshot setting right away, using the current live
            // state.
            setMenuOneShot(oneshot_flg);
            setSendScreenShot(m_isLive, m_oneshot_flg);
        }

        @Override
        public boolean getMenuOneShotSc() throws RemoteException {
            return m_oneshot_flg;
        }

        @Override
        public void setMenuTimeOutSc(String timeout_min) throws RemoteException {
            setMenuTimeOut(timeout_min);
            // Re-arms the disconnect alarm, so the new timeout takes effect.
            DisconnectAlarmSet();
        }

        @Override
        public String getMenuTimeOutSc() throws RemoteException {
            String tmp = m_timeout_min;
            return tmp;
        }

        @Override
        public void setMenuConnectSetSc(String ip) throws RemoteException {
            setMenuConnectSet(ip);
        }

        @Override
        public String getMenuConnectSetSc() throws RemoteException {
            return getMenuConnectSet();
        }

        @Override
        public void setMenuSsStartSc(String ss_start) throws RemoteException {
            setMenuSsStart(ss_start);
        }

        @Override
        public String getMenuSsStartSc() throws RemoteException {
            return m_ss_start;
        }

        @Override
        public void setMenuSsLoopSc(String ss_loop) throws RemoteException {
            setMenuSsLoop(ss_loop);
        }

        @Override
        public String getMenuSsLoopSc() throws RemoteException {
            return m_ss_loop;
        }

        @Override
        public void setMenuSsIntervalSc(String ss_interval) throws RemoteException {
            setMenuSsInterval(ss_interval);
        }

        @Override
        public String getMenuSsIntervalSc() throws RemoteException {
            return m_ss_interval;
        }

        @Override
        public void setMenuWideSc(String wide) throws RemoteException {
            setMenuWide(wide);

            // Only the XGA string gives 1024x768. Every other value, WXGA included, gives
            // 1280x800.
            if (true == wide.equals(getText(R.string.wide_xga))) {
                setDeviceViewSize(1024, 768);
            } else {
                setDeviceViewSize(1280, 800);
            }
        }

        @Override
        public String getMenuWideSc() throws RemoteException {
            return m_wide;
        }

        /******************************************************************************************************************************/
        /**
         * @note	サイズ変更処理
         */
        /******************************************************************************************************************************/
        @Override
        public void setDeviceViewSize(int width, int height) {

            m_iDeviceViewWidth = width;
            m_iDeviceViewHeight = height;
            // The cache bitmap is rebuilt on every size change, so it always matches the current
            // device view size.
            createCasheBitmap(width, height);
        }

        @Override
        public void register(IWMServiceCallback callback) throws RemoteException {
            callbackList.register(callback);
        }

        @Override
        public void unregister(IWMServiceCallback callback) throws RemoteException {
            callbackList.unregister(callback);
        }

        @Override
        public int getOnePjMode(String Pj_Sel_name) {
            return m_liveMode;
        }

        @Override
        public void pjOneSearch(String bindingIPAddress) throws RemoteException {
            // Clears a cancel left over from an earlier init.
            isInitCancel = false;
            if (m_PjOneStatus != null) {
                m_PjOneStatus = null;
            }
            isOneSearchComplete = false;

            // A running periodic search is cancelled, and the call blocks, polling every 1 ms,
            // until that thread ends. This keeps the one-shot search from running alongside it.
            if (m_isPeriodical == true) {
                isSearchCancel = true;
                if (searchThread != null) {
                    while (searchThread.isAlive()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            pjOneSearchThread(bindingIPAddress);
        }

        @Override
        public ProjectorStatus getProjectorOneStatus() throws RemoteException {
            return m_PjOneStatus;
        }

        @Override
        public boolean getOneSearchStatus() throws RemoteException {

            return isOneSearchComplete;
        }

        /******************************************************************************************************************************/
        /**
         * @note	スタイル変更
         */
        /******************************************************************************************************************************/
        @Override
        public void setStyleChange(int iLivePrePos, int iType, int selectMode, int iNewPos, String ipStr) throws RemoteException {
            // Cleared before the worker starts, so getStyleChangeStatus never reports the previous
            // result.
            m_styleChangeComplete = false;
            setStyleChangeThread(iLivePrePos, iType, selectMode, iNewPos, ipStr);
        }

        @Override
        public boolean getStyleChangeStatus() throws RemoteException {
            return m_styleChangeComplete;
        }

        @Override
        public void cancelStyleChange() throws RemoteException {
            // Cancelling also drops the on-screen-stop state.
            m_styleChangeComplete = false;
            m_styleChangeCancel = true;
            m_isOnStopStatus = false;
        }

        @Override
        public void setEnlargeReduceChange() throws RemoteException {
            // The status is reset to Integer.MAX_VALUE before the request starts.
            // getEnlargeReduceChange returns that value until another one is stored. With no
            // current projector no request is sent.
            m_iEnlargeReduceStatus = Integer.MAX_VALUE;
            if (currentProjector != null) {
                sendEnlargeReduceThread(currentProjector.getPjIpAddr());
            }
        }

        @Override
        public int getEnlargeReduceChange() throws RemoteException {
            return m_iEnlargeReduceStatus;
        }

        @Override
        public boolean getIsLive() throws RemoteException {
            return m_isLive;
        }

        @Override
        public void remoconStart(String ip, String packageName, boolean forceConnect) throws RemoteException {
            RemoconStartThread(ip, packageName, forceConnect);
        }

        @Override
        public void connectCheckStart(String ip, String packageName, boolean forceConnect) throws RemoteException {
            ConnectCheckStartThread(ip, packageName, forceConnect);
        }

        @Override
        public void webSettingStart(String ip, String packageName, int tabMode, boolean smartConfig) throws RemoteException {
            WebSettingStartThread(ip, packageName, tabMode, smartConfig);
        }

        @Override
        public void send607Command(String ip) {
            sendLedLightingThread(ip);
        }

        @Override
        public void pointerSending(boolean flg) {
            m_pointerSending = flg;
            // Starting pointer sending also cuts short the current noop sleep. Stopping it leaves
            // that flag as it is.
            if (m_pointerSending) {
                m_noopSleepCancel = true;
            }
        }

        @Override
        public void setActivityDisplay(boolean flg) throws RemoteException {
            Log.d("DEBUG", "setActivityDisplay(" + flg + ")");
            m_bActivityDisplay = flg;
            // The disconnect alarm runs only while no activity is displayed.
            if (flg) {
                DisconnectAlarmCancel();
            } else {
                DisconnectAlarmSet();
            }
        }

        @Override
        public void setVueMagicPosition(int pos) throws RemoteException {
            m_clVuMgicOpt.setLivePosition(pos);
        }

        @Override
        public void livePause(String packageName) throws RemoteException {
        }

        @Override
        public boolean checkVueMagicPosition() throws RemoteException {
            return m_clVuMgicOpt.checkLivePosition();
        }

        @Override
        public String getVueMagicPassWord() throws RemoteException {
            String stPassWord;
            // Returns null when no VueMagic operation exists. The other VueMagic methods require
            // m_clVuMgicOpt to be set.
            if (null != m_clVuMgicOpt) {
                stPassWord = m_clVuMgicOpt.getVueMagicPassWord();
            } else {
                stPassWord = null;
            }
            return stPassWord;
        }

        @Override
        public void setVueMagicPassWord(String stPassWord) throws RemoteException {
            m_clVuMgicOpt.setPassWord(stPassWord);
        }

        @Override
        public void bmpSendByte(byte[] stream) throws RemoteException {
        }

        @Override
        public void VueMagicLiveStop(String stPackageName) throws RemoteException {

        }
    };

    /**
     * Command table indexed by command number. Slot 0 holds no command, and each entry ends with
     * bytes 0x0D 0x0A. The trailing numbers give the length of each entry.
     */
    private byte[][] m_ControllCommand = {
            null,
            new byte[]{'P', 'O', 'W', (byte) 0x0D, (byte) 0x0A},//5
            new byte[]{'I', 'I', 'S', ':', 'R', 'G', 'B', (byte) 0x0D, (byte) 0x0A},//9
            new byte[]{'I', 'I', 'S', ':', 'T', 'V', 'D', (byte) 0x0D, (byte) 0x0A},//9
            new byte[]{'O', 'A', 'S', (byte) 0x0D, (byte) 0x0A},//5
            new byte[]{'O', 'M', 'N', (byte) 0x0D, (byte) 0x0A},//5
            new byte[]{'O', 'R', 'T', (byte) 0x0D, (byte) 0x0A},//5
            new byte[]{'O', 'C', 'U', (byte) 0x0D, (byte) 0x0A},//5
            new byte[]{'O', 'C', 'D', (byte) 0x0D, (byte) 0x0A}, //5
            new byte[]{'O', 'C', 'L', (byte) 0x0D, (byte) 0x0A}, //5
            new byte[]{'O', 'C', 'R', (byte) 0x0D, (byte) 0x0A}, //5
            new byte[]{'O', 'E', 'N', (byte) 0x0D, (byte) 0x0A}, //5
            new byte[]{'O', 'S', 'H', ':', '0', (byte) 0x0D, (byte) 0x0A}, //7
            new byte[]{'O', 'S', 'H', ':', '1', (byte) 0x0D, (byte) 0x0A}, //7
            new byte[]{'O', 'F', 'Z', (byte) 0x0D, (byte) 0x0A}, //5
            new byte[]{'D', 'Z', 'U', (byte) 0x0D, (byte) 0x0A}, //5
            new byte[]{'D', 'Z', 'D', (byte) 0x0D, (byte) 0x0A}, //5
            new byte[]{'A', 'U', 'U', (byte) 0x0D, (byte) 0x0A}, //5
            new byte[]{'A', 'U', 'D', (byte) 0x0D, (byte) 0x0A}, //5
            new byte[]{'O', 'S', 'T', (byte) 0x0D, (byte) 0x0A},
            new byte[]{'O', 'I', 'X', (byte) 0x0D, (byte) 0x0A},
            new byte[]{'O', 'M', 'L', (byte) 0x0D, (byte) 0x0A},
            new byte[]{'I', 'I', 'S', ':', 'N', 'W', 'P', (byte) 0x0D, (byte) 0x0A},
            new byte[]{'O', 'D', 'W', (byte) 0x0D, (byte) 0x0A},
            new byte[]{'I', 'I', 'S', ':', 'P', 'A', '1', (byte) 0x0D, (byte) 0x0A},
            new byte[]{'I', 'I', 'S', ':', 'M', 'C', '1', (byte) 0x0D, (byte) 0x0A},
            new byte[]{'I', 'I', 'S', ':', 'S', 'I', '1', (byte) 0x0D, (byte) 0x0A},
            new byte[]{'I', 'I', 'S', ':', 'S', 'I', '1', (byte) 0x0D, (byte) 0x0A},
    };

    private final int MISPORT = 14000;

    /******************************************************************************************************************************/
    /**
     * @note	オンスクリーンストップ状態
     */
    /******************************************************************************************************************************/
    private boolean m_isOnStopStatus = false;

    /******************************************************************************************************************************/
    /**
     * @note	ReLiveスタートスタートチェック用
     */
    /******************************************************************************************************************************/
    private boolean m_bReLiveStart = false;
    //モード表示を変更フラグ
    private boolean m_bStyleChange = false;
    /**
     * Set by the style-change worker and polled through getStyleChangeStatus. It is cleared on
     * start and on cancel.
     */
    private boolean m_styleChangeComplete = false;
    private boolean m_styleChangeCancel = false;
    /**
     * Reconnect setting chosen at live start: 3 when the caller asks to reconnect, else 0.
     */
    private int m_reconnect = 0;

    /******************************************************************************************************************************/
    /**
     * @note	PJ画角
     */
    /******************************************************************************************************************************/
    private int m_OldPosition = -1;
    /**
     * -1 until the first setEnlargeReduceChange call. After that call it is Integer.MAX_VALUE
     * until a result is stored.
     */
    private int m_iEnlargeReduceStatus = -1;
}
