package com.zennolor.avc.pj;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteCallbackList;
import com.zennolor.avc.pj.vuemagic.VueMagicOperation;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Android service that also receives send-pool completion events through
 * ISendPoolCompleteEventListener.
 */
public class WMService extends Service implements
        ISendPoolCompleteEventListener {

    /**
     * 端末シャットダウン時のイベント取得
     *
     */
    public class ShutdownBroadcastReceiver extends BroadcastReceiver {
        /**
         * Reacts only to ACTION_SHUTDOWN, and every other broadcast is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() can return null, hence the check before equals.
            String action = intent.getAction();
            if (action != null
                    && action.equals(Intent.ACTION_SHUTDOWN) == true) {
                // 端末のシャットダウンが行われる場合のみ終了処理を行う
                if (m_isLive == true) {
                    // Skipped when live is not running.
                    FinishData(true);
                }
                // Reset on every shutdown, whether or not live was running.
                currentPackage = "";
            }

        }
    }

    /** 通常スレッド */
    public static final int SEND_POOL_THREAD = 0;
    /** キャプチャ・画像送信スレッド */
    public static final int TCP_SEND_THREAD = 1;

    /** 端末OSバージョン(AndroidAPI) */
    // Android 4.4
    private static final int ANDROID_API_19 = 19;
    // Android 5.0
    private static final int ANDROID_API_21 = 21;
    // Android 6.0
    private static final int ANDROID_API_23 = 23;
    // Android 8.0
    private static final int ANDROID_API_26 = 26;

    /** 配信方法 */
    //LIVE停止中
    private static final int LIVE_NO_SEND            = 0;
    //全画面一時送信
    private static final int RUN_SINGLE_MODE = 1;
    //多画面連続送信
    private static final int MULTI_4_MODE       = 2;
    //インデックス画面一時送信
    private static final int INDEX_4_MODE        = 3;
    /**
     * Delivery modes run from 0 to 4 with no gaps.
     */
    private static final int INDEX_16_MODE       = 4;

    /** 受信可能パケットデータ型 プロジェクタ送信情報解析結果 */
    public static final int METHOD_ERR = 1;
    public static final int PROJECTOR_SEND_ERR = 2;
    public static final int SEND_OK = 0;
    public static final int PROJECTOR_NOT_LIVE = 9;

    /** ハンドラメッセージ キャプチャ状態 */
    private static final int IDLE = 0;
    private static final int INIT_START = 3;
    private static final int INIT_COMPLETE = 4;

    /**
     * THREAD_ERR is 0, the same value as SEND_OK, IDLE and DISCONECT_OK, so compare it only
     * against codes of its own group.
     */
    public static final int SERVICE_ERR = 10;
    public static final int THREAD_ERR = 0;

    /** 切断結果 */
    public static final int DISCONECT_OK = 0;
    public static final int DISCONECT_ERR = 1;
    public static final int DISCONECT_NEEDLESS = 2;

    /** 画面の向き */
    public static final int ORIENTATION_0 = 0;
    /**
     * Angles are in degrees, in steps of 90.
     */
    public static final int ORIENTATION_90 = 90;
    public static final int ORIENTATION_180 = 180;
    public static final int ORIENTATION_270 = 270;

    /** 縦画面キャプチャ幅：1024 */
    private static final int NORMAL_VIEW_WIDTH = 1024;
    /** 縦画面キャプチャ高：768 */
    private static final int NORMAL_VIEW_HEIGHT = 768;
    /** 横画面キャプチャ幅：1280 */
    private static final int MAX_VIEW_WIDTH = 1280;
    /** 横画面キャプチャ高：800 */
    private static final int MAX_VIEW_HEIGHT = 800;

    /** TCPポート:14000 コマンド */
    private static final int COMMAND_PORT = 14000;
    private static final int INIT_PORT = 12000;
    /** 全画面パスワードコマンド */
    private static String PASSWORD_CMD_HEADER = "502";
    /** 全画面特殊コマンド */
    private static final byte[] PJ_SEARCH_MSG = "600TRANSPIC0430".getBytes();
    /**
     * getBytes() uses the platform default charset, and these literals are plain ASCII. This
     * message ends with CR LF.
     */
    private static final byte[] PJ_SECOND_MSG = "STAT RES CRYPT\r\n".getBytes();
    private static final byte[] PJ_LED_LIGHT_MSG = "607TRANSPIC0430".getBytes();
    /** 全画面 Enlarge Reduceコマンド */
    private static String PJ_ENLARGE_REDUCE_MSG = "610TRANSPIC0430";
    /** マルチモード画面配置 */
    private static final int SPINNER_FULLSCREEN = 0;
    /**
     * Consecutive positions 0 to 3, counting from SPINNER_FULLSCREEN.
     */
    private static final int SPINNER_MULTI4 = 1;
    private static final int SPINNER_INDEX4 = 2;
    private static final int SPINNER_INDEX16 = 3;

    /** リモコン操作コード */
    private static final int CONTROL_POWER_ON = 1;
    /**
     * Codes are not consecutive (1, 5 to 11, then 21), so keep the exact values.
     */
    private static final int CONTROL_MENU = 5;
    private static final int CONTROL_BACK = 6;
    private static final int CONTROL_UPPER = 7;
    private static final int CONTROL_DOWN = 8;
    private static final int CONTROL_LEFT = 9;
    private static final int CONTROL_RIGHT = 10;
    private static final int CONTROL_ENTER = 11;
    private static final int CONTROL_MULTI = 21;

    /** リトライ回数 */
    private static final int RETRY_COUNT = 5;
    /** 遅延 */
    private static final int DELAY_TIMEOUT = 500;
    /** 再接続回数 */
    private static final int RECONNECT_COUNT = 3;

    /** NOOP送信間隔 */
    private static final int NOOP_SEND_TIME_FAST = 100;
    /**
     * The fast interval is 30 times shorter than the normal one (100 versus 3000).
     */
    private static final int NOOP_SEND_TIME_NORMAL = 3000;

    /** TCPコマンド情報 */
    // ヘッダの種類(バイナリ)
    private static final byte DATA_TYPE = 1;
    // ヘッダーのバージョン
    private static final byte VERSION = 4;
    // 画像優先順位パラメータ
    private static final byte IMAGE_PARAM = 0;
    // 画像フォーマット
    private static final byte IMAGE_FORMAT = 3;
    // 予約
    private static final byte RESERVE = 0;
    // UDPコマンドの場合の送信でないデータ
    private static final String ID = "F0000000";

    /**
     * With SEPARATE_SEND_NUM, 3 x 320 = 960 rows, which is at least both capture heights (768 and
     * 800).
     */
    private static final int SEPARATE_SEND_HEIGHT = 320;
    private static final int SEPARATE_SEND_NUM = 3;

    /** 画像圧縮クオリティ */
    private static final int QUALITY = 60;
    private static final int PNG_QUALITY = 95;

    /** デバイス内スライダースクショPATH */
    private String[] observationPath = new String[] {
    		Environment.getExternalStorageDirectory().toString() + "/Pictures/Screenshots",
    		"/storage/sdcard0/Pictures/Screenshots",
    		"/mnt/sdcard/Captured Images",
    		Environment.getExternalStorageDirectory().toString() + "/Screenshots",
    		"/storage/emulated/0/DCIM/Screenshots",
    		"/storage/emulated/0/Pictures/Screenshots"
        };

    private static final int PJ_UDP_PORT = 10000;
    /**
     * 1000 x 2 = 2000 milliseconds.
     */
    private static final int PJ_SEARCH_TIMEOUT = 1000 * 2;// 2秒
    /**
     * This is a blank final, so every constructor must assign it exactly once or the class does
     * not compile.
     */
    private final int MISPORT;
    private static final int SEARCH_STARTING_OK = 0;
    private static final int SEARCH_THREAD_ERR = 2;
    private static final int SEARCH_IP_ADDR_ERR = 3;

    /** RSS MODE INDEX */
    private static final int BREST_FULLSCREEN_MODE = 6;
    private static final int BREST_NONAME_MODE = 5;

    /** ライブ処理 */
    private static final int NOT_APP_MODE_AND_NOW_STANDBY = 7;
    private static final int NOT_APP_MODE = 5;
    private static final int NOW_REMOTE_CONTROL = 4;
    /**
     * Shares the value 4 with NOW_REMOTE_CONTROL, so a status compared by value cannot tell these
     * two apart.
     */
    private static final int NOW_SEARCHING = 4;
    private static final int NOW_STANDBY = 3;
    private static final int FULLSCREEN_MODE = 1;
    private static final int OK = 0;
    private static final int NG = -1;

    /**
     * Failure is 1 here, while NG above uses -1, so the two result schemes are not
     * interchangeable.
     */
    private static final int RESULT_NG        =  1;
    private static final int RESULT_OK        =  0;
    private static final int RESULT_603_430  = 130;

    private static final int UNKNOWN = 6;

    private static final int ANOTHER_PROCESS_SEARCHING = 1;
    private static final int NOT_WL_CHANNEL = 2;
    /**
     * Shares the value 2 with NOT_WL_CHANNEL, so the two must not be tested in the same
     * comparison.
     */
    private static final int PASSWORD_CHECK = 2;

    // 画像サイズ
    private static final int PJ_MAX = 255;

    /** エラー種別 */
    // メモリ不足
    private static final int ERRTYPE_MEMORY = 1;
    // WiFi未接続
    private static final int ERRTYPE_NOTCONNECT = 2;
    // サーチ
    private static final int ERRTYPE_SEARCH = 3;
    // リモコン接続不正
    private static final int ERRTYPE_REMOCON = 4;
    //接続ログ チェック
    private static final int ERRTYPE_CONNECT_CHECK = 5;
    //WEB設定時再接続アラート
    private static final int ERRTYPE_WEB_SETTING = 6;
    //BMPデータ取得
    private static final int ERRTYPE_BMP = 7;
    //接続時のIP検索結果
    private static final int ERRTYPE_CONNECT_IPSEARCH = 7;
    //キャプチャデータ取得
    private static final int ERRTYPE_CAPTURE = 8;
    //初期選択時
    public static final int ERRTYPE_CONNECT = 0;

    /** エラーコード */
    // メモリ不足
    private static final int ERRCODE_MEMORY = 1;

    // UDP通信エラー
    private static final int ERRCODE_UDP = 2;

    // 別プログラムが実行中
    private static final int ERRCODE_ANOTHER_PRG_SEARCH = 3;

    // WiFi未接続
    private static final int ERRCODE_NOTCONNECT = 1;

    // IPアドレス取得出来ていない
    private static final int ERRCODE_NOIP = 1;

    /**
     * Several error codes share the value 1 (memory, not connected, no IP and this one), so a code
     * alone does not identify the failure.
     */
    private static final int ERRCODE_ALREADY_USED = 1;

    // 電波強度が低い
    private static final int ERRCODE_CUTIN = 7;

    // Init通信でパスワード違い
    public static final int ERRCODE_PASSWORD_ERR = 4;

    // 他アプリが実行中
    private static final int ERRCODE_RUN_SINGLEMODE = 3;
    private static final int ERRCODE_RUN_SINGLEMODE_RECONNECT = 12;

    // 非アプリモード
    private static final int ERRCODE_NOT_APP_MODE = 5;

    private static final int ERRCODE_PJ_POWER_OFF = 6;

    private static final int ERRCODE_STYLE_CHANGE = 8;
    private static final int ERRCODE_CHANGE_NON_APP_MODE = 9;

    private static final int ERRCODE_DIFF_PROJECTOR = 10;

    private static final int ERRCODE_NOT_APP_MODE_AND_NOW_STANDBY = 11;

    public static final int ERRCODE_CONNECTION = 1;

    private static final int ERRCODE_DESCONNECTED = 2;

    public static final int PNREGLEN = 273;


    /** ハンドラメッセージ キャプチャエラー */
    public static final int PICTURE_CREATE_ERR = 11;
    public static final int PICTURE_OVERWRITE = 12;
    public static final int PICTURE_NOT_ADD = 13;

    /** RemoteCallbackList */
    private final RemoteCallbackList<IWMServiceCallback> callbackList = new RemoteCallbackList<IWMServiceCallback>();
    // ハンドラー
    private Handler handler = new Handler();

    /**
     * Null until a socket is opened.
     */
    private DatagramSocket udpSocket = null;

    // ビットマップ通信
    private int  BITMAP_PORT = 12004;

    /** TCP通信クライアント */
    private TcpClient bitmapClient;
    private TcpClient commandClient;
    private TcpClient initClient;

    private WifiBroadcastReceiver m_receiver;
    private ShutdownBroadcastReceiver m_shotdown;

    /**
     * Null until a list is assigned, so check before use.
     */
    private List<ProjectorStatus> projectorStatusList = null;

    private Thread searchThread = null;
    private boolean isSearchCancel = false;

    private boolean isSsidConected = false;
    private boolean isSsidScaned = false;

    /**
     * -1 stands for no network ID, the same value WifiManager returns when adding a network fails.
     */
    private int backupNetID = -1;
    private int deleteNetID = -1;
    private int[] pkey = new int[4];
    /**
     * 16 bytes is the key length of AES-128.
     */
    private byte[] m_CommKey = new byte[16];
    static {
        // Runs once when the class is first loaded. If the native library cannot be found, class
        // initialization fails with UnsatisfiedLinkError and the service cannot be created.
        System.loadLibrary("aesLibrary3");
    }
    private Cipher cipher;
    private SecretKeySpec sksSpec;
    /**
     * Kept beside cipher and sksSpec. A Cipher carries state between calls and must not be used by
     * two threads at once.
     */
    private Object cipherObject = new Object();

    /**
     * 20 characters, while m_PassSeed below holds 64 bytes.
     */
    public static final int AES_SEED_CHAR_LEN = 20;
    private static final int AES_GETTING = 1;
    private byte[] m_PassSeed = new byte[64];
    private byte[] m_SsidKey = new byte[128];
    private String m_passwordChar = "";
    private boolean m_passwordFlag = false;
    private DatagramPacket m_BeaconSendPacket = null;
    private DatagramPacket m_BeaconRecvPacket = null;
    private InetAddress m_addr = null;
    /**
     * This is a fixed 136-byte receive buffer, and a longer datagram received into it is cut off
     * without error.
     */
    private byte[] m_recvmsg = new byte[136];
    /** 初期化強制中止 */
    private boolean isInitCancel = false;
    private boolean m_bStopOperation = false;
    /** ライブ中に回転時に保存用 */
    private int m_preSendWidth = 0;
    /**
     * 0 means no size has been stored yet.
     */
    private int m_preSendHeight = 0;
    /** キャッシュ用BITMAP */
    Bitmap m_CacheBitmap = null;
    /**
     * Both stay null until a cached image exists.
     */
    Rect m_clRectCacheBitmap = null;

    /** 画像高さ幅 */
    private int m_pj_width = NORMAL_VIEW_WIDTH;
    /**
     * Starts at the NORMAL_VIEW size, 1024 x 768, until changed.
     */
    private int m_pj_height = NORMAL_VIEW_HEIGHT;
    /** 送信画像サイズ */
    private int m_iDeviceViewWidth = 0;
    private int m_iDeviceViewHeight = 0;

    /** オフセット */
    private int x_offset = 0;
    private int y_offset = 0;

    /** TCP SEND ヘッダーオフセット */
    private int image_offset = 20;
    /** TCP SEND プロタコル情報・画像サイズ */
    private int m_height = 0;
    private int m_width = 0;
    private int m_datasize = 0;
    private int sftpsize = 24;

    /** 送信スレッドでの送信プール */
    private CopyOnWriteArrayList<SendPoolObject> sendPoolList = new CopyOnWriteArrayList<SendPoolObject>();

    /**
     * Null while no send-pool thread is held.
     */
    private SendPoolThread poolTask = null;

    /**
     * -1 means no error code has been recorded yet.
     */
    private int m_ErrCode = -1;
    private String m_IP;

    private int m_iConnectionErrType = 0;

    private String strInit = "";
    private boolean initReceiveEnd = false;

    private boolean m_isBitmapSocket = false;
    private boolean m_isBeacon = false;
    private boolean m_isLive = false;
    private boolean m_isLiveUserCtrl = false;
    public boolean seqModeOfService = false;
    private String m_lastSSID = null;
    private Thread m_threadPc = null;
    private Thread m_thread1;
    private Thread m_thread2;

    private boolean m_isPeriodical = false;

    // 定期IP取得渡しパラメータ
    private long m_searchPjCount = 0;

    // 内部記憶キャプチャファイル監視状態
    private long m_TotalFileNum;

    // 削除キャプチャTime
    private long[] m_timePs = new long[] { -1, -1, -1, -1 ,-1 ,-1};
    // 削除キャプチャファイル名
    private long[] m_fileFs = new long[] { 0, 0, 0, 0, 0, 0};

    // 撮影されたキャプチャパス
    private String m_sMarkerSavePath = "";
    // 撮影されたキャプチャ枚数
    private long m_sNumOfMarkerSave = 0;
    // 撮影されたキャプチャID
    private String m_sMakerSaveBucketId = "";

    // IP自動検索項目
    private int m_IPSearchPosition = -1;
    private String m_IPSearchPjName = null;
    private String m_IPSearchIdName = null;
    private String m_IPSearchIP = null;

    // ライブモード
    private int m_liveMode = -1;
    // リモコンモード
    private int m_SetLiveMode = -1;
    // ディスプレイモード
    private int m_displayMode = FULLSCREEN_MODE;
    // フルスクリーン選択項目
    private int m_displayMode_701 = SPINNER_FULLSCREEN;
    /**
     * Both display selections start at the full-screen entry.
     */
    private int m_displayMode_other701 = SPINNER_FULLSCREEN;
    // WEB設定
    private boolean m_oneshot_flg;
    // WEB設定 INTERVAL
    private String m_ss_interval;
    // WEB設定 START
    private String m_ss_start;
    // WEB設定 LOOP
    private String m_ss_loop;
    // WEB設定 WIDE
    private String m_wide;
    // WEB設定
    private String m_timeout_min;
    // WEB設定
    private String preferenceName = "MultiMode";

    // プロジェクタバージョンチェック用(701モデル)
    private final int VERSION_08;
    /**
     * These are blank finals like VERSION_08 above, and each must be assigned exactly once in
     * every constructor.
     */
    private final int VERSION_07;
    private final int VERSION_06;
    private final int VERSION_05;
    private final int VERSION_04;
    private final int VERSION_03;
    private final int VERSION_02;

    private String m_stIpStringHex;

    // UniqueData
    private String m_stUniqueAppId;
    private String m_stUniqueSettingId;

    // 画像サイズ軍
    private final int IMG_SIZE_160x120;
    /**
     * These size values are blank finals, and each must be assigned exactly once in every
     * constructor.
     */
    private final int IMG_SIZE_640x480;
    private final int IMG_SIZE_1024x768;
    private final int IMG_SIZE_1280x800;
    private final int IMG_SIZE_ALL_DISPLAY;

    // 選択画像サイズ
    private int m_screenImageSize;

    private boolean m_waitSendFlag;
    private boolean m_pointerSending;

    private boolean m_noopSleepCancel;

    //VueMagicロジック用
    private List<HashMap<String, String>> m_passwordList;

    // プロジェクタステータスリスト操作クラス
    private ProjectorStatusListOperation m_clPjListOpt;

    /**
     * An acquired WifiLock must be released, or it keeps Wi-Fi held after use.
     */
    private WifiManager.WifiLock m_clWifiLock;

    private VueMagicOperation m_clVuMgicOpt;

    private Thread searchVueMagicThread;

    // ダイアログ表示
    private boolean m_bActivityDisplay;

    // TCP通信イベントリスナー
    private TcpStatusEventListener bitmapListetner;
    private TcpStatusEventListener initListener;

    /**
     * Package-private, unlike the other listener fields.
     */
    String strCommand;
    boolean commandReceiveEnd;
    private TcpStatusEventListener commandListener;

    // プロジェクタ検索状態
    private boolean isSearchComplete;
    private ProjectorStatus m_PjOneStatus;
    private boolean isOneSearchComplete;

    private int connection_state;
    private ProjectorStatus currentProjector;
    private String currentPackage;
    private byte[] m_TmpCommKey;
    private ProjectorStatus m_TmpCurrentProjector;
    private int errorCnt;

    // 送信画像
    Bitmap sendBitmap;
    Object m_clSyncThrowImage;
    private Object drawObject;

    // キャプチャ処理
    private boolean isCaptureMode;
    private Thread captureThread;
    private Bitmap captBitmap;
    ContentObserver contentObserver;

    IWMServiceIF.Stub serviceIf;

    // リモコン送信コマンド
    private byte[][] m_ControllCommand;

    private boolean m_isOnStopStatus;
    private boolean m_bReLiveStart;
    // スタイル変更状態
    private boolean m_bStyleChange;
    private boolean m_styleChangeComplete;
    private boolean m_styleChangeCancel;
    private int m_reconnect;
    private int m_OldPosition;
    private int m_iEnlargeReduceStatus;

}
