package com.zennolor.avc.pj;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.google.gson.Gson;
import com.zennolor.avc.pj.app.DebugInfo;
import com.zennolor.avc.pj.vuemagic.VueMagicOperation;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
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
    //used to recieve from otherHostName
    private DatagramSocket udpSocket = null;

    // ビットマップ通信
    //画面ビットマップ通信ポート
    private int  BITMAP_PORT = 12004;

    /** TCP通信クライアント */
	/**
	 * 画像送信用TCPコネクションオブジェクト(非公開)<br>
	 */
    // TCPClient
    private TcpClient bitmapClient;
	/**
	 * イベント通信用TCPコネクションオブジェクト(非公開)<br>
	 */
    // TCPClient
    private TcpClient commandClient;
	/**
	 * 初期化用TCPコネクションオブジェクト(非公開)<br>
	 */
    // TCPClient
    private TcpClient initClient;

    private WifiBroadcastReceiver m_receiver;
    private ShutdownBroadcastReceiver m_shotdown;

    /**
     * Null until a list is assigned, so check before use.
     */
    // リスト格納先
    private List<ProjectorStatus> projectorStatusList = null;

    private Thread searchThread = null;
    private boolean isSearchCancel = false;

    private boolean isSsidConected = false;
    private boolean isSsidScaned = false;

    /**
     * -1 stands for no network ID, the same value WifiManager returns when adding a network fails.
     */
    // 最後接続のAPネットワークID(再接続用)
    // 切断時に復元するWifi
    private int backupNetID = -1;
    private int deleteNetID = -1;
    private int[] pkey = new int[4];
    /**
     * 16 bytes is the key length of AES-128.
     */
    /**
     * Common key of the current session, 16 bytes. It is set to null after a failed key exchange.
     */
	// for common key
	// 通信キー
    private byte[] m_CommKey = new byte[16];
    static {
        // Runs once when the class is first loaded. If the native library cannot be found, class
        // initialization fails with UnsatisfiedLinkError and the service cannot be created.
        System.loadLibrary("aesLibrary3");
    }
	// 暗号化
	/**
	 * 暗号化オブジェクト(非公開)<br>
	 */
    private Cipher cipher;
    private SecretKeySpec sksSpec;
    /**
     * Kept beside cipher and sksSpec. A Cipher carries state between calls and must not be used by
     * two threads at once.
     */
	/**
	 * 排他ロック用のオブジェクト(非公開)<br>
	 */
    private Object cipherObject = new Object();

    /**
     * 20 characters, while m_PassSeed below holds 64 bytes.
     */
    public static final int AES_SEED_CHAR_LEN = 20;
    private static final int AES_GETTING = 1;
    // SSID文字列を保持(SSID鍵生成のseed値
    private byte[] m_PassSeed = new byte[64];
    // SSID鍵(PreSharedKeyに設定する文字列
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
	/**
	 * Beacon replies are read into this 136-byte buffer. The highest offset read is 71.
	 */
    private byte[] m_recvmsg = new byte[136];
    /** 初期化強制中止 */
    //　通信キャンセル 初期状態　false
    private boolean isInitCancel = false;
    private boolean m_bStopOperation = false;
    /** ライブ中に回転時に保存用 */
	/**
	 * 直前投影画面横幅(非公開)<br>
	 */
    private int m_preSendWidth = 0;
    /**
     * 0 means no size has been stored yet.
     */
	/**
	 * 直前投影画面縦幅(非公開)<br>
	 */
    private int m_preSendHeight = 0;
    /** キャッシュ用BITMAP */
    Bitmap m_CacheBitmap = null;
    /**
     * Both stay null until a cached image exists.
     */
    Rect m_clRectCacheBitmap = null;

    /** 画像高さ幅 */
    /**
     * Default projection size used until a VueMagic connect picks 1024x768 or 1280x800.
     */
	/**
	 * Defaults used until the projector reports its resolution.
	 */
	/**
	 * プロジェクター画面の横幅を保持しています。(非公開)<br>
	 */
    // プロジェクタの有効画面横幅
    /**
     * Every image built by SendPoolObject is scaled to these projector dimensions.
     */
    private int m_pj_width = NORMAL_VIEW_WIDTH;
    /**
     * Starts at the NORMAL_VIEW size, 1024 x 768, until changed.
     */
	/**
	 * プロジェクター画面の縦幅を保持しています。(非公開)<br>
	 */
    // プロジェクタの有効画面縦幅
    private int m_pj_height = NORMAL_VIEW_HEIGHT;
    /** 送信画像サイズ */
    // 一時的に保持するWIDTH
    private int m_iDeviceViewWidth = 0;
    // 一時的に保持するHEIGHT
    private int m_iDeviceViewHeight = 0;

    /** オフセット */
	/**
	 * 投影画面のxオフセット(非公開)<br>
	 */
    // 画像のX座標
    private int x_offset = 0;
	/**
	 * 投影画面のyオフセット(非公開)<br>
	 */
    // 画像のY座標
    private int y_offset = 0;

    /** TCP SEND ヘッダーオフセット */
	/**
	 * 投影ヘッダサイズ(非公開)<br>
	 */
    private int image_offset = 20;
    /** TCP SEND プロタコル情報・画像サイズ */
	/**
	 * ファイルの高さ(非公開)<br>
	 */
    private int m_height = 0;
	/**
	 * ファイルの幅(非公開)<br>
	 */
    private int m_width = 0;
	/**
	 * ファイルのサイズ(非公開))<br>
	 */
    private int m_datasize = 0;
	/**
	 * SFTPサイズ<br>
	 * (非公開)<br>
	 */
    private int sftpsize = 24;

    /** 送信スレッドでの送信プール */
    private CopyOnWriteArrayList<SendPoolObject> sendPoolList = new CopyOnWriteArrayList<SendPoolObject>();

    /**
     * Null while no send-pool thread is held.
     */
	/**
	 * BMP送信用スレッド<br>
	 * (非公開)<br>
	 */
    private SendPoolThread poolTask = null;

    /**
     * -1 means no error code has been recorded yet.
     */
    private int m_ErrCode = -1;
    private String m_IP;

    private int m_iConnectionErrType = 0;

	/**
	 * INIT送信応答文字列<br>
	 * (非公開)<br>
	 */
    private String strInit = "";
	/**
	 * INIT応答受信時フラグ
	 * (非公開)<br>
	 */
    private boolean initReceiveEnd = false;

	/**
	 * 画像送信用SOCKETオープンフラグ
	 * (非公開)<br>
	 */
	// 現在の状態
    private boolean m_isBitmapSocket = false;
    private boolean m_isBeacon = false;
	/**
	 * 画面ライブ状態のフラグ
	 * (非公開)<br>
	 */
    private boolean m_isLive = false;
    private boolean m_isLiveUserCtrl = false;
    public boolean seqModeOfService = false;
    private String m_lastSSID = null;
    // periodical communication
    // 定期通信用スレッド
    private Thread m_threadPc = null;
    private Thread m_thread1;
    private Thread m_thread2;

    private boolean m_isPeriodical = false;

    // 定期IP取得渡しパラメータ
    // 定期通信用カウンタ
    private long m_searchPjCount = 0;

    // 内部記憶キャプチャファイル監視状態
    private long m_TotalFileNum;

    // 削除キャプチャTime
    /**
     * One slot per entry of observationPath, so that array must hold at most six paths. Each slot
     * keeps the DATE_TAKEN of the last image taken from that folder; -1 means none yet.
     */
    private long[] m_timePs = new long[] { -1, -1, -1, -1 ,-1 ,-1};
    // 削除キャプチャファイル名
    /**
     * Per-folder image count last seen by contentObserver, indexed like m_timePs. 0 means unknown.
     */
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
    //　ライブモード
    private int m_liveMode = -1;
    // リモコンモード
    private int m_SetLiveMode = -1;
    // ディスプレイモード
	/**
	 * 画面表示モード
	 * (非公開)<br>
	 */
    /**
     * Value 1 makes SendPoolObject split the image into 320-row blocks.
     */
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

    private String m_stIpStringHex;

    // UniqueData
    private String m_stUniqueAppId;
    private String m_stUniqueSettingId;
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
    boolean commandReceiveEnd;

    // プロジェクタ検索状態
    private boolean isSearchComplete;
    private ProjectorStatus m_PjOneStatus;
    private boolean isOneSearchComplete;

    // 0: 接続失敗, 1: 接続処理中
    private int connection_state;
	/** 現在接続しているプロジェクター情報(非公開)<br>
	 * 
	 */
    // 現在選択されているプロジェクタ
    private ProjectorStatus currentProjector;
    private ProjectorStatus m_TmpCurrentProjector;
    private int errorCnt;

    // 送信画像
    Bitmap sendBitmap;

    // キャプチャ処理
	/**
	 * キャプチャモードのフラグ<br>
	 */
    private boolean isCaptureMode;
    private Thread captureThread;
    private Bitmap captBitmap;

    /******************************************************************************************************************************/
    /**
     * @note	オンスクリーンストップ状態
     */
    /******************************************************************************************************************************/
	/**
	 * 停止状態のフラグ<br>
	 */
    private boolean m_isOnStopStatus;
    /******************************************************************************************************************************/
    /**
     * @note	ReLiveスタートスタートチェック用
     */
    /******************************************************************************************************************************/
    // 再ライブ開始
    /**
     * ライブキャスト復旧中フラグ
     */
    private boolean m_bReLiveStart;
    // スタイル変更状態
    //モード表示を変更フラグ
    /**
     * 画像変更コマンド送信中フラグ
     */
    private boolean m_bStyleChange;
    /**
     * Set by the style-change worker and polled through getStyleChangeStatus. It is cleared on
     * start and on cancel.
     */
    /**
     * 画像変更コマンド送信完了フラグ
     */
    private boolean m_styleChangeComplete;
    /**
     * 画像変更コマンド送信キャンセルフラグ
     */
    private boolean m_styleChangeCancel;
    /**
     * Reconnect setting chosen at live start: 3 when the caller asks to reconnect, else 0.
     */
    private int m_reconnect;

/**
 * Bound service that drives one projector session over three TCP clients: init, bitmap and
 * command. It also runs projector searches and pushes images to the projector. Clients reach it
 * through serviceIf and get results through callbackList. The init client owns the session: when
 * it disconnects, the other two clients are closed and all three are rebuilt.
 */
    /******************************************************************************************************************************/
    /**
     * @name	Member::Private
     */
    /******************************************************************************************************************************/
    // プロジェクタバージョンチェック用(701モデル)
    private final int VERSION_08 = 8;
    private final int VERSION_07 = 7;
    private final int VERSION_06 = 6;
    private final int VERSION_05 = 5;
    private final int VERSION_04 = 4;
    private final int VERSION_03 = 3;
    private final int VERSION_02 = 2;

    /*-------------------------------------------
	 *  添付画像サイズ選択プロジェクター機能
	 */
    // 画像サイズ軍
    private final int IMG_SIZE_160x120 = 0;
    private final int IMG_SIZE_640x480 = 1;
    private final int IMG_SIZE_1024x768 = 2;
    private final int IMG_SIZE_1280x800 = 3;
    private final int IMG_SIZE_ALL_DISPLAY = 4;

    /**
     * Holds an IMG_SIZE_* value, possibly with the IMG_SIZE_ALL_DISPLAY bit (4) set on top. -1
     * means no size has been set yet.
     */
    // 選択画像サイズ
    private int m_screenImageSize = -1;
	/**
	 * 送信待ちフラグ<br>
	 */
    private boolean m_waitSendFlag = true;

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
    // TCP通信イベントリスナー
    // TcpStatusEventListener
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
    // TcpStatusEventListener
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
    /**
     * Package-private, unlike the other listener fields.
     */
    String strCommand = "";

    /******************************************************************************************************************************/
    /**
     * @note	コマンド通信用オブジェクト初期化コールバック
     */
    /******************************************************************************************************************************/
    // TcpStatusEventListener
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
    private String currentPackage = "";
    /**
     * Key and projector from ConnectProjectorWifiOnly, kept apart from the live session's values.
     */
    private byte[] m_TmpCommKey = new byte[16];
	/**
	 * ThrowImage の排他ロック用オブジェクト<br>
	 */
    Object m_clSyncThrowImage = new Object();

	/**
	 * 画像送信処理の排他ロック用オブジェクト<br>
	 */
    private Object drawObject = new Object();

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

            m_clPjListOpt.clear();
            SearchThread(updateProjectorInfo);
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
                    if (TmpBmp.isRecycled() == false) {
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
    // リモコン送信コマンド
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
     * @note	PJ画角
     */
    /******************************************************************************************************************************/
    private int m_OldPosition = -1;
    /**
     * -1 until the first setEnlargeReduceChange call. After that call it is Integer.MAX_VALUE
     * until a result is stored.
     */
	/**
	 * Result of the last enlarge/reduce request: 0, -1, -2 or -3 from the projector's reply,
	 * MAX_VALUE for pending or unrecognised, MIN_VALUE for a socket or I/O failure.
	 */
    private int m_iEnlargeReduceStatus = -1;

/*
 * This file shows part of the WMService class. It covers the marker save info, screenshot,
 * menu setting, disconnect alarm, projector search thread and Wi-Fi lock handling. The members
 * below are declared in other parts of the class and are used here:
 *
 *   private void searchPj(boolean userCtrl)
 *   private void startContentObserver()
 *   private void stopContentObserver()
 *   public String getBucketId(String dir_path)
 *   public void onError(int type, int errCode)
 */

	private void setInfoMakerSave() {
		m_sMarkerSavePath = Environment.getExternalStorageDirectory().getPath() + "/Marker";
		m_sMakerSaveBucketId = getBucketId(m_sMarkerSavePath);
		m_sNumOfMarkerSave = getInfoNumOfMarkerSave(m_sMakerSaveBucketId);
	}

	// Counts the png/jpg images stored in the marker save bucket.
	private long getInfoNumOfMarkerSave(String sBucketId) {
		long lNum = 0;
		if (sBucketId != null && !sBucketId.equals("")) {
			// The selection binds the field m_sMakerSaveBucketId rather than the argument, so
			// setInfoMakerSave assigns that field before calling here. The patterns match paths
			// ending in png, jpg or jpeg.
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{"datetaken", "_data", "_id", "_size"},
					"(_data like '%png' or _data like '%jpg' or _data like '%jpeg') AND (bucket_id = ?)",
					new String[]{m_sMakerSaveBucketId}, "datetaken desc");
			if (cursor != null) {
				lNum = cursor.getCount();
				cursor.close();
			}
		}
		return lNum;
	}

	/**
	 * Screenshots are sent only when both pwp and oneshot are true. Otherwise the content observer
	 * is stopped, and the resulting flag is persisted through PwpinfoController.
	 */
	protected void setSendScreenShot(boolean pwp, boolean oneshot) {

		boolean bSendScr = false;
		if (pwp && oneshot) {

			startContentObserver();
			bSendScr = true;
			Log.d("setSendScreenShot", "true");
		} else {

			stopContentObserver();
			bSendScr = false;
			Log.d("setSendScreenShot", "false");
		}
		PwpinfoController.getInstance(getApplicationContext()).setSendScreenShotPc(bSendScr);
	}

	protected void getMenuOneShot() {
		m_oneshot_flg = PwpinfoController.getInstance(getApplicationContext()).getMenuOneShotPc();
	}

	protected void setMenuOneShot(boolean oneshot_flg) {
		m_oneshot_flg = oneshot_flg;
		PwpinfoController.getInstance(getApplicationContext()).setMenuOneShotPc(m_oneshot_flg);
	}

	protected void DisconnectAlarmSet() {
		int min = 0;
		if (m_timeout_min.equals("10")) {
			min = 10;
		} else if (m_timeout_min.equals("30")) {
			min = 30;
		} else if (m_timeout_min.equals("60")) {
			min = 60;
		}
		// Only "10", "30" and "60" map to minutes. Any other value leaves min at 0, which cancels
		// instead of arming, as does not being live or the activity being displayed.
		if (false == m_isLive || min <= 0 || true == m_bActivityDisplay) {
			DisconnectAlarmCancel();
			return;
		}
		Log.d("DisconnectAlarm", "SET:" + min);


		Context clContext = this.getBaseContext();

		Intent i_service = new Intent(this, WMService.class);
		i_service.putExtra("WMALARM", "DisconnectAlarm");

		PendingIntent pintent = PendingIntent.getService(clContext, 0, i_service, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarm = (AlarmManager) clContext.getSystemService(ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device. For
		// "30" the alarm fires 30 * 60 * 1000 = 1,800,000 ms from now, and the int product fits
		// because 60 minutes is only 3,600,000.
		long current = SystemClock.elapsedRealtime();
		if (alarm != null) {
			// Below API 19 set() is used; API 19 to 22 uses setExact(); API 23 to 25 uses
			// setExactAndAllowWhileIdle() so the alarm still fires in Doze; API 26 and up use the
			// foreground service instead of an alarm.
			if (19 > Build.VERSION.SDK_INT) {
				alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, current + min * 60 * 1000, pintent);
			} else if (26 <= Build.VERSION.SDK_INT) {
				Log.d("TESTPROJECTOR","26-");

				// From API 26 the foreground service handles the timeout instead of the alarm
				ActivityDisplay.getInstance().startForGroundService();
			} else {
				if (23 <= Build.VERSION.SDK_INT) {
					alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, current + min * 60 * 1000, pintent);
				} else {
					alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, current + min * 60 * 1000, pintent);
				}
			}
		}
	}

	protected void DisconnectAlarmCancel() {
		Log.d("TESTPROJECTOR","CANCEL");
		if (26 <= Build.VERSION.SDK_INT) {
			ActivityDisplay.getInstance().stopBackGroundService();
		} else {
			Context clContext = this.getBaseContext();
			// PendingIntent matching ignores extras, so this intent without the WMALARM extra
			// still refers to this service with request code 0, as when the alarm was set.
			Intent i_service = new Intent(clContext, WMService.class);


			PendingIntent pintent = PendingIntent.getService(
					clContext, 0, i_service,
					PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager alarm = (AlarmManager) clContext
					.getSystemService(ALARM_SERVICE);
			alarm.cancel(pintent);
		}
	}

	protected void getMenuTimeOut() {
		m_timeout_min = PwpinfoController.getInstance(getApplicationContext()).getMenuTimeOutPc();
	}

	protected void setMenuTimeOut(String timeout_min) {
		m_timeout_min = timeout_min;
		PwpinfoController.getInstance(getApplicationContext()).setMenuTimeOutPc(m_timeout_min);
	}

	protected String getMenuConnectSet() {
		String retParam = PwpinfoController.getInstance(getApplicationContext()).getMenuConnectSetPc();
		return (retParam);
	}

	protected void setMenuConnectSet(String connectset) {
		PwpinfoController.getInstance(getApplicationContext()).setMenuConnectSetPc(connectset);
	}

	protected void getMenuSsStart() {
		m_ss_start = PwpinfoController.getInstance(getApplicationContext()).getMenuSsStartPc();
	}

	protected void setMenuSsStart(String start) {
		m_ss_start = start;
		PwpinfoController.getInstance(getApplicationContext()).setMenuSsStartPc(m_ss_start);
	}

	protected void getMenuSsLoop() {
		m_ss_loop = PwpinfoController.getInstance(getApplicationContext()).getMenuSsLoopPc();
	}

	protected void setMenuSsLoop(String loop) {
		m_ss_loop = loop;
		PwpinfoController.getInstance(getApplicationContext()).setMenuSsLoopPc(m_ss_loop);
	}

	protected void getMenuSsInterval() {
		m_ss_interval = PwpinfoController.getInstance(getApplicationContext()).getMenuSsIntervalPc();
	}

	protected void setMenuSsInterval(String interval) {
		m_ss_interval = interval;
		PwpinfoController.getInstance(getApplicationContext()).setMenuSsIntervalPc(m_ss_interval);
	}

	protected void getMenuWide() {
		m_wide = PwpinfoController.getInstance(getApplicationContext()).getMenuWidePc();
	}

	protected void setMenuWide(String wide) {
		m_wide = wide;
		PwpinfoController.getInstance(getApplicationContext()).setMenuWidePc(m_wide);
	}


	private int SearchThread(boolean isUpdateProjector) {
		Log.d("DEBUG_TEST", new DebugInfo() + "start");
		m_IP = WMUtility.getIpAddr();
		Log.d("DEBUG_TEST",  new DebugInfo() + "show m_IP:" + m_IP);
		// In periodical mode, raise the cancel flag and poll every 1 ms until the running search
		// thread ends. The flag is then lowered for the new search.
		if (true == m_isPeriodical) {
			Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
			isSearchCancel = true;
			if (searchThread != null) {
				Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
				while (true == searchThread.isAlive()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						Log.d("DEBUG_TEST",  new DebugInfo() + "Exception");
						e.printStackTrace();
					}
				}
			}
		}
		isSearchCancel = false;

		// The completion flag is reset only for a search that updates the projector.
		if (isUpdateProjector) {
			Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
			isSearchComplete = false;
		}
		try {
			// Returns 1 and reports onError(3, 3) only when both search threads are still running.
			// If just one is running, only the other is restarted below.
			if ((null != searchVueMagicThread) && (true == searchVueMagicThread.isAlive())
					&& (null != searchThread) && (true == searchThread.isAlive())) {
				Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
				onError(3, 3);
				Log.d("DEBUG_TEST",  new DebugInfo() + "onError end");
				return 1;
			} else {
				Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
				// The list is created once and handed to m_clPjListOpt, and later searches clear
				// it instead of replacing it.
				if (projectorStatusList == null) {
					Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
					projectorStatusList = new ArrayList<ProjectorStatus>();
					m_clPjListOpt.createList((ArrayList<ProjectorStatus>) projectorStatusList);
				} else {
					Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
					m_clPjListOpt.clear();
				}
			}

			if (null == searchVueMagicThread || false == searchVueMagicThread.isAlive()) {
				Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
				searchVueMagicThread = new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d("DEBUG_TEST",  new DebugInfo() + "one step");

						// Wi-Fi is held at high performance for the duration of the VueMagic
						// search.
						WifiLockAcquire();

						m_clVuMgicOpt.SearchForVueMagic(m_clPjListOpt, null);

						WifiLockRelease();
					}
				});

				searchVueMagicThread.start();
			}

			if (null == searchThread || false == searchThread.isAlive()) {
				Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
				searchThread = new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
						searchPj(true);
					}
				});
				searchThread.start();
			}
			Log.d("DEBUG_TEST",  new DebugInfo() + "end");
			return (0);
		} catch (Exception e) {
			Log.d("DEBUG_TEST",  new DebugInfo() + "onError end");
			onError(3, 2);
			return (2);
		}
	}

	/**
	 * Every 20 s, while Wi-Fi has an SSID and a nonzero IP and nothing is live, a searchPj(false)
	 * thread is started unless one is still running. Being live resets the count, so the thread
	 * ends only after 15 ticks without a live connection, that is 15 * 20 = 300 s.
	 */
	private Thread createPeriodicalCommunicationThread() {
		return new Thread() {
			@Override
			public void run() {

				m_searchPjCount = 0;

				while (true) {

					WifiManager clWifiManager =
							((WifiManager) getApplicationContext().getSystemService(
									getApplicationContext().WIFI_SERVICE));

					WifiInfo connectionInfo = clWifiManager.getConnectionInfo();
					if (connectionInfo.getSSID() != null) {
						if (connectionInfo.getIpAddress() != 0) {

							if (false == m_isLive) {

								if ((null == searchThread) || (false == searchThread.isAlive())) {
									searchThread = new Thread(new Runnable() {
										@Override
										public void run() {
											searchPj(false);
										}
									});
									searchThread.start();
								}
							} else {
								m_searchPjCount = 0;
							}
						}
					}
					if (m_searchPjCount >= 15) {

						return;
					}
					try {
						Thread.sleep(20 * 1000);
						m_searchPjCount = m_searchPjCount + 1;

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	private void WifiLockAcquire() {

		// At most one lock is created and held. Releasing it nulls the field so the next acquire
		// makes a new one.
		if (null == m_clWifiLock) {
			WifiManager clWifiManager =
					((WifiManager) getApplicationContext().getSystemService(
							getApplicationContext().WIFI_SERVICE));
			m_clWifiLock = clWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LockTag");
			m_clWifiLock.acquire();
		}
	}

	private void WifiLockRelease() {

		if ((null != m_clWifiLock) && (m_clWifiLock.isHeld())) {
			m_clWifiLock.release();
		}
		m_clWifiLock = null;
	}

/**
 * Service that finds projectors in two passes: Wi-Fi scan results whose SSIDs follow a projector
 * pattern, then replies to a UDP broadcast on port 10000.
 */

    /**
     * bDebugRun false marks a periodical run: m_isPeriodical stays true until the search ends, and
     * UDP replies are not added to the list. The Wi-Fi lock is held from here to the end of the
     * method.
     */
    private void searchPj(boolean bDebugRun) {
        Log.d("DEBUG_TEST", new DebugInfo() + "start");
        android.net.wifi.WifiManager wifiMgr = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
        WifiLockAcquire();
        if(bDebugRun == false){
            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
            m_isPeriodical = true;
        }else{
            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
            m_isPeriodical = false;
        }

		/* UDP */
        try {
            udpSocket = getUdpSocket();

            String ssid = "";
            byte[] recvBuf = new byte[130];
            String subNetMask = "255.255.255.0";
            int Scanprojectorcount = 0;

            try {
                if (true == wifiMgr.isWifiEnabled()) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "startScan");
                    // Reset before startScan so a flag left from an earlier scan cannot end the
                    // wait below early.
                    isSsidScaned = false;
                    wifiMgr.startScan();
                    //------------------------------------------------------------------------------
                    for (int i=1; i<10; ++i) {
                        if (false == isSsidScaned) {
                            if (false == isSearchCancel) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    List<ScanResult> scanResults = wifiMgr.getScanResults();
                    Log.d("DEBUG_TEST", new DebugInfo() + "scan end, count: " + scanResults.size() + " results:" + new Gson().toJson(scanResults));
                    if (scanResults != null) {
                        int nSize = scanResults.size();
                        for (int i = 0; i < nSize; ++i)
                        {
                            boolean bpjSsid = false;
                            ssid = scanResults.get(i).SSID;
                            int show = scanResults.get(i).level;
                            Log.d("DEBUG_TEST", new DebugInfo() + "show ssid:" + ssid + " level:" + show);
                            // SSIDs shorter than 29 characters are skipped, so both patterns below
                            // can index fixed offsets without running off the end.
                            if (ssid.length() >= 29) {
                                Log.d("DEBUG_TEST", new DebugInfo() + "ssid length >= 29");
                                // In the PD2 pattern the fields sit at fixed offsets: 3-6 device
                                // id, 7-10 two hex octets, 11-12 category, 13-20 name, 25-26 hex
                                // flag byte.
                                if ((ssid.charAt(0) == 'P') && (ssid.charAt(1) == 'D') && (ssid.charAt(2) == '2')) {
                                    Log.d("DEBUG_TEST", new DebugInfo() + "S-Direct");
                                    String pjName = (new String(ssid.substring(13, 21)));
                                    String szDeviceId = "Proj" + ssid.substring(3, 7);
                                    // A non-hex character throws NumberFormatException here. The
                                    // outer catch then drops the rest of the scan results, but the
                                    // UDP search still runs.
                                    int iIp1 = Integer.parseInt(ssid.substring(7, 9), 16);
                                    int iIp2 = Integer.parseInt(ssid.substring(9, 11), 16);
                                    String szIP = String.valueOf(iIp1) +
                                            "." +
                                            String.valueOf(iIp2);

                                    // Example: characters "0A01" at offsets 7-10 give
                                    // 169.254.10.1.
                                    szIP = "169.254." + szIP;

                                    String pjModelName = new String(ssid.substring(13, 21));
                                    String applVersion = "0430";
                                    String projModelName = "F300NT";
                                    String szCategory = new String(ssid.substring(11, 13));
                                    // The flag byte is parsed three times. Example: "05" sets
                                    // signageSettingMode and conferenceMode but not handyMode.
                                    boolean signageSettingMode = (Integer.parseInt(ssid.substring(25, 27), 16) & 0x01) == 0x01;
                                    boolean handyMode = (Integer.parseInt(ssid.substring(25, 27), 16) & 0x02) == 0x02;
                                    boolean conferenceMode = (Integer.parseInt(ssid.substring(25, 27), 16) & 0x04) == 0x04;
                                    int network_id = 1;
                                    ProjectorStatus pjStatus = new ProjectorStatus(
                                            pjName,
                                            szDeviceId,
                                            szIP,
                                            pjModelName,
                                            applVersion,
                                            false,
                                            projModelName,
                                            network_id,
                                            ssid,
                                            signageSettingMode,
                                            szCategory,
                                            handyMode,
                                            show,
                                            conferenceMode
                                    );
                                    boolean bListEtry = m_clPjListOpt.add(pjStatus);
                                    Log.d("DEBUG_TEST", new DebugInfo() + "show pjstatus:" + new Gson().toJson(pjStatus));
                                    if (true == bListEtry) {
                                        ++Scanprojectorcount;
                                    }
                                    bpjSsid = true;
                                }

                                // Checked only when the SSID did not match the PD2 pattern.
                                if (false == bpjSsid) {
                                    //SIMPLEモード
                                    if ((ssid.charAt(0) == 'P') && (ssid.charAt(1) == 'r') && (ssid.charAt(2) == 'o') && (ssid.charAt(3) == 'j')) {
                                        Log.d("DEBUG_TEST", new DebugInfo() + "SIMPLEの時");

                                        byte[] szNetworkID = new byte[5];
                                        byte[] szCategory = new byte[2];
                                        byte[] szFeatureFlag = new byte[3];
                                        int iRet = 0;

                                        // m_PassSeed is one byte longer than the UTF-8 SSID, so a
                                        // zero byte always follows the copied bytes.
                                        byte[] bfSSID = ssid.getBytes("UTF-8");
                                        m_PassSeed = new byte[bfSSID.length + 1];
                                        for (int n = 0; n < bfSSID.length; ++n) {
                                            m_PassSeed[n] = bfSSID[n];
                                        }
                                        Log.d("DEBUG_TEST", new DebugInfo() +
                                                "show m_PassSeed:" + Arrays.toString(m_PassSeed) +
                                                " szNetworkID:" + Arrays.toString(szNetworkID) +
                                                " szCategory:" + Arrays.toString(szCategory) +
                                                " szFeatureFlag:" + Arrays.toString(szFeatureFlag));
                                        // checkSimpleSsid fills the three arrays from the seed.
                                        // Only a return of 1 produces an entry.
                                        iRet = checkSimpleSsid(m_PassSeed, szNetworkID, szCategory, szFeatureFlag);
                                        if (1 == iRet) {
                                            Log.d("DEBUG_TEST", new DebugInfo() + "checkSimpleSsid true");
                                            String deviceId = "Proj" + new String(szNetworkID, "US-ASCII");
                                            // Drops the last character of the network id from the
                                            // device id.
                                            deviceId = deviceId.substring(0, deviceId.length() - 1);

                                            String szDeviceId = new String(deviceId);
                                            String pjModelName = new String(szNetworkID, "US-ASCII");
                                            String applVersion = "0430";
                                            String projModelName = "F300NT";
                                            int iZiroCnt = 0;
                                            try {
                                                // Strips up to four leading '0' characters. At the
                                                // first non-zero lead it drops the last character
                                                // and stops. Example: "00123" becomes "0123", then
                                                // "123", then "12".
                                                for (int n = 0; n < 4; ++n) {
                                                    //網以下先頭の０を削除するとき
                                                    int nZeroIndex = pjModelName.indexOf("0");
                                                    // The -1 test adds nothing, because index 0 already
                                                    // excludes -1.
                                                    if (0 == nZeroIndex && -1 != nZeroIndex) {
                                                        nZeroIndex = nZeroIndex + 1;
                                                        pjModelName = pjModelName.substring(nZeroIndex, pjModelName.length());
                                                    } else {
                                                        //先頭が０でないとき
                                                        pjModelName = pjModelName.substring(0, pjModelName.length() - 1);
                                                        break;
                                                    }
                                                }
                                                int nNoZiro = Integer.parseInt(pjModelName);
                                                // Maps the number into 1..254. Example: 12 gives 13,
                                                // 254 gives 1. Any parse failure falls back to 256.
                                                iZiroCnt = (nNoZiro % 254) + 1;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                iZiroCnt = 256;
                                            }

                                            String szZiroCnt = String.valueOf(iZiroCnt);
                                            String szIP = String.valueOf(256) +
                                                    "." +
                                                    String.valueOf(szZiroCnt);
                                            String szNetIP = "192.168." + szIP;
                                            byte[] btCategory = new byte[1];
                                            byte[] btflag = new byte[2];

                                            // Only the first category byte and the first two
                                            // feature-flag bytes are used. The flags are read as
                                            // one hex number.
                                            btCategory[0] = szCategory[0];
                                            btflag[0] = szFeatureFlag[0];
                                            btflag[1] = szFeatureFlag[1];
                                            String category = new String(btCategory, "US-ASCII");
                                            int nFscoreVal = Integer.parseInt(new String(btflag, "US-ASCII"), 16);
                                            // The bit meanings differ from the PD2 pattern: here
                                            // bit 0 is hAilistingMode, bit 1 signage, bit 2
                                            // conference.
                                            boolean hAilistingMode = (nFscoreVal & 0x01) == 0x01;
                                            boolean signageSettingMode = (nFscoreVal & 0x02) == 0x02;
                                            boolean conferenceMode = (nFscoreVal & 0x04) == 0x04;
                                            ProjectorStatus pjStatus = new ProjectorStatus(
                                                    "SIMPLE",
                                                    szDeviceId,
                                                    szNetIP,
                                                    "",
                                                    applVersion,
                                                    false,
                                                    projModelName,
                                                    1,
                                                    ssid,
                                                    hAilistingMode,
                                                    category,
                                                    signageSettingMode,
                                                    szNetIP,
                                                    show,
                                                    conferenceMode
                                            );
                                            boolean bListEtry = m_clPjListOpt.add(pjStatus);
                                            Log.d("DEBUG_TEST", new DebugInfo() + "show pjstatus:" + new Gson().toJson(pjStatus));
                                            if (true == bListEtry) {
                                                ++Scanprojectorcount;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in the scan pass ends the scan pass only. The UDP broadcast below
                // still runs.
                Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
            }

            InetSocketAddress InetSocketAddress;
            try {
                //IPからBroadcastアドレスとSubnetMaskを取得
                String szBroadCastAddress = "";
                String bcAddress = "";
                String[] tmp = null;
                int bcPort = 10000;
                szBroadCastAddress = WMUtility.getBroadCastAddress(m_IP);
                // WMUtility.getBroadCastAddress is expected to return "address:mask". On null or
                // any other shape, bcAddress stays empty and subNetMask keeps 255.255.255.0.
                if ((szBroadCastAddress != null) && ((tmp = szBroadCastAddress.split(":")).length == 2)) {
                    bcAddress = tmp[0];
                    subNetMask = tmp[1];
                }
                Log.d("DEBUG_TEST", new DebugInfo() +
                        "show m_IP:" + m_IP +
                        " tmp:" + szBroadCastAddress);

                // BroadCastAddress
                InetSocketAddress = new InetSocketAddress(bcAddress, bcPort);

                //UniqueID付与
                String stUniqueId = createUniqueId(false);

                // The request is a fixed prefix followed by the unique id. getBytes() uses the
                // platform default charset, and the packet length is the encoded byte count.
                byte[] coName = ("600" + "TRANSPIC" + "0430" + stUniqueId).getBytes();

                int coport = coName.length;
                DatagramPacket dpRegist = new DatagramPacket(coName, coport, InetSocketAddress);

                // Reused for every reply. Only 130 bytes are read, and anything beyond that in a
                // datagram is lost.
                DatagramPacket auth = new DatagramPacket(recvBuf, 130);

                Log.d("DEBUG_TEST", new DebugInfo() +
                        "show bcAddress:" + bcAddress +
                        " stUniqueId:" + stUniqueId);
                // A failed send is only logged. The receive loop still runs until the timeout or a
                // cancel.
                try {
                    udpSocket.send(dpRegist);
                    Log.i("WMServic", "udpSocket.send() bcAddress= " + bcAddress);
                }
                catch (IOException e) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                    e.printStackTrace();
                }

                // Base for the 2000 ms idle timeout in the loop below. It is renewed on each reply
                // from a matching device.
                long startTime = System.currentTimeMillis();
                try {
                    WifiInfo info = wifiMgr.getConnectionInfo();
                    info.getSSID();
                    // The result is only logged. getSSID may return the name wrapped in quotes,
                    // which is why offsets 0 and 1 are both tried.
                    String connectedSSID = info.getSSID();
                    if ((connectedSSID != null) && (connectedSSID.length() >= 29)) {
                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                        if (connectedSSID.subSequence(0, 3).equals("PD2") ||
                                connectedSSID.subSequence(1,4).equals("PD2") ||
                                connectedSSID.subSequence(0, 4).equals("Proj") ||
                                connectedSSID.subSequence(1,5).equals("Proj")) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                        }
                    }
                } catch (Exception e) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                    e.printStackTrace();
                }
                // 指定時間以上、あるいは指定回数以上Packetが登録されていないとき、いずれもBreak
                while (true) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "udp while");
                    // receive() shrinks the packet length to the last datagram's size, so it is
                    // reset to the full 130 bytes before each receive.
                    auth.setLength(130);
                    try {
                        // Cancel is checked before blocking, so a cancel that arrives during a
                        // receive takes effect only after that receive returns.
                        if (true == isSearchCancel) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "udp cancel");
                            break;
                        }
                        udpSocket.receive(auth);
                        byte[] buffer = new byte[130];
                        boolean CheckResult = false;
                        // Only replies whose first three bytes match this prefix are parsed.
                        // Anything else just checks the timeout and the cancel flag.
                        if (0x36 == auth.getData()[0] && 0x30 == auth.getData()[1] &&
                                (0x31 == auth.getData()[2] || 0x32 == auth.getData()[2] || 0x33 == auth.getData()[2])) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                            System.arraycopy(auth.getData(), 0, buffer, 0, auth.getData().length);
                            // Any matching reply resets m_searchPjCount, even in a periodical run.
                            m_searchPjCount = 0;
                            if (bDebugRun) {
                                String ipAddr = auth.getAddress().getHostAddress();
                                Log.d("DEBUG_TEST", new DebugInfo() + "show m_IP:" + m_IP +
                                        " ipAddr:" + ipAddr +
                                        " subnetmask:" + subNetMask);

                                // Replies from another subnet are logged but not listed. They
                                // still renew startTime, which extends the search.
                                CheckResult = WMUtility.compSubnetAddress(m_IP, ipAddr, subNetMask);
                            } else {
                                Log.d("DEBUG_TEST", new DebugInfo() + "udp continue");
                                continue;
                            }

                            if (CheckResult) {
                                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                Log.d("WMService", "******************************[" + auth.getAddress().getHostAddress() + "]");
                                String ipAddr = auth.getAddress().getHostAddress();
                                String pjName = "";
                                String strPJName = "";
                                String strPJNickName = "";
                                if (0 < WMUtility.GetPJName(buffer).length()) {
                                    Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                    strPJName = WMUtility.GetPJName(buffer);
                                    if (strPJName.length() <= 22) {
                                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                        pjName = strPJName.substring(0, 21);
                                    } else {
                                        // Names longer than 22 characters are split: characters
                                        // 0-14 become the name and everything from index 22
                                        // becomes the nickname.
                                        if (strPJName.length() > 22) {
                                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                            pjName = strPJName.substring(0, 15);
                                            strPJNickName = strPJName.substring(22);
                                        } else {
                                            pjName = strPJName;
                                            strPJNickName = "";
                                        }
                                    }
                                    byte[] pjStatus = WMUtility.GetPJStatus(buffer);
                                    boolean pjSts = false;
                                    // Status counts as on only when the first status byte is the
                                    // character '1'.
                                    if ((null != pjStatus) && (pjStatus[0] == '1')) {
                                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                        pjSts = true;
                                    }

                                    String hostName = "";
                                    byte[] btHostName = WMUtility.GetPJHostName(buffer);
                                    if (null != btHostName) {
                                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                        // ISO-8859-1 maps each byte to one character, so any byte
                                        // sequence decodes without error.
                                        hostName = new String(btHostName, "ISO-8859-1");
                                    }

                                    String szAppliVersion = WMUtility.getAppliVesion(buffer);
                                    if (null == szAppliVersion) {
                                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                        szAppliVersion = "";
                                    }

                                    String szModelName = WMUtility.getModelName(buffer);
                                    boolean signageSetting = WMUtility.GetSignageSetting(buffer);
                                    String szCategory = WMUtility.GetCategory(buffer);
                                    boolean handyMode = WMUtility.GetBrowserRemocon(buffer);
                                    boolean conferenceMode = WMUtility.getConferenceMode(buffer);
                                    boolean setPassword = WMUtility.getSetPassword(buffer);
                                    ProjectorStatus pjStatus2 = new ProjectorStatus(
                                            pjName,
                                            strPJNickName,
                                            ipAddr,
                                            hostName,
                                            szAppliVersion,
                                            pjSts,
                                            szModelName,
                                            0,
                                            "",
                                            signageSetting,
                                            szCategory,
                                            handyMode,
                                            conferenceMode
                                    );
                                    pjStatus2.setSetPassword(setPassword);
                                    boolean bListEtry = m_clPjListOpt.add(pjStatus2);
                                    Log.d("DEBUG_TEST", new DebugInfo() + "show pjstatus:" + new Gson().toJson(pjStatus2));
                                    if (false == bListEtry) {
                                        ++Scanprojectorcount;
                                    }

                                    // 受信するまでの時間を計測( Timeoutで使用 )
                                    startTime = System.currentTimeMillis();

                                    if (true == isSearchCancel) {
                                        break;
                                    }
                                }
                            } else {
                                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                Log.d("WMService", "other subnets:my_IP:" + m_IP
                                        + ", pj_IP:" + auth.getAddress().getHostAddress()
                                        + ", subnetmask:" + subNetMask);

                                // 受信するまでの時間を計測( Timeoutで使用 )
                                startTime = System.currentTimeMillis();

                                if (true == isSearchCancel) {
                                    Log.d("DEBUG_TEST", new DebugInfo() + "udp break");
                                    break;
                                }
                            }
                        } else {
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                            // Ends the search once 2000 ms pass with no matching reply.
                            if ((System.currentTimeMillis() - startTime) >= 2000) {
                                Log.d("DEBUG_TEST", new DebugInfo() + "break");
                                break;
                            }
                            if (true == isSearchCancel) {
                                Log.d("DEBUG_TEST", new DebugInfo() + "break");
                                break;
                            }
                        }

                        // Stops once Scanprojectorcount reaches exactly 255.
                        if( 255 == Scanprojectorcount ){
                            Log.d("DEBUG_TEST", new DebugInfo() + "break");
                            break;
                        }
                    } catch (IOException e) {
                        Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                        long time = System.currentTimeMillis();
                        if ((time - startTime) >= 2000) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "break");
                            break;
                        }
                        if (true == isSearchCancel) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "break");
                            break;
                        }
                    }
                    Thread.sleep(0);
                }   //while END


            } catch (Exception e) {
                Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
            e.printStackTrace();
        } finally {
            // Vue Magicが検索中はSleep
            while( true == m_clVuMgicOpt.checkSearchForVueMagic() )
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                    e.printStackTrace();
                }
            }
            // Set on every path, including after exceptions, so callers waiting on it are
            // released.
            isSearchComplete = true;
            if( true == bDebugRun){
                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                Log.d("WMService", "******************************[SEARCH_COMPLETE]");
            }
        }
        // Runs after the finally block, paired with WifiLockAcquire at the start.
        WifiLockRelease();
        m_isPeriodical = false;
        Log.d("DEBUG_TEST", new DebugInfo() + "end");
    }

/**
 * 投影機管理クラス
 */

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



	private boolean changeWifiSetting(ProjectorStatus pJStaus) {		// AP有無確認と接続設定

		Log.d("DEBUG_TEST", new DebugInfo() + "start");
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if (pJStaus.getConnectMode() == 1) {
			Log.d("DEBUG_TEST", new DebugInfo() + "one step");
			do {try {
				Log.d("DEBUG_TEST", new DebugInfo() + "one step");
				WifiConfiguration config = new WifiConfiguration();
				// SSIDが重複しているアクセスポイントが存在する場合を考慮して最初に発見したものを使用
				List<ScanResult> scanList = null;
				if (ActivityCompat.checkSelfPermission(WMService.this, Manifest.permission.ACCESS_FINE_LOCATION)  != PackageManager.PERMISSION_GRANTED) {
					Log.d("DEBUG_TEST", new DebugInfo() + "one step");
				}
				scanList = (List<ScanResult>) wifiManager.getScanResults();
				for ( ScanResult result : scanList ) {
					Log.d("DEBUG_TEST", new DebugInfo() + "one step");
					if ( pJStaus.getSsidName().equals( result.SSID ) ) {
						Log.d("DEBUG_TEST",new DebugInfo() + "show ssid:"+result.SSID+" ssidName:"+pJStaus.getSsidName());
						// SSIDが Proj で始まる場合は簡易鍵、それ以外はSSID鍵を使用する
						Arrays.fill(m_PassSeed, (byte) 0);
						Arrays.fill(m_SsidKey, (byte) 0);
						if(pJStaus.getSsidName().subSequence(0, 4).equals("Proj")||pJStaus.getSsidName().subSequence(1, 5).equals("Proj")){
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");

							m_PassSeed = pJStaus.getSsidName().getBytes("UTF-8");
							createSimpleKey(m_PassSeed, m_SsidKey);
							// WPA/WPA2-PSKを使用する
							// WPA設定に必要な設定項目は以下の通り。
							config.preSharedKey = "\"" + new String(m_SsidKey,"UTF-8").trim() + "\"";
							Log.d("DEBUG_TEST",new DebugInfo() + "show config.preSharedKey:(hidden)");
						}else{
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							m_PassSeed = result.SSID.getBytes("UTF-8");
							createSsidKey(m_PassSeed, m_SsidKey);
							// WPA/WPA2-PSKを使用する
							// WPA設定に必要な設定項目は以下の通り。
							config.preSharedKey = "\"" + new String(m_SsidKey,"UTF-8").substring(0,63) + "\""; // 63文字に制限
							Log.d("DEBUG_TEST", new DebugInfo() + "show config.preSharedKey:(hidden)");
						}
						config.SSID = "\"" + result.SSID + "\"";
						config.hiddenSSID = false;
						config.status = WifiConfiguration.Status.ENABLED;
						// 鍵管理方式はWPA/WPA2-PSKを使用する
						config.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.WPA_PSK );
						// ペア鍵暗号方式はTKIPとCCMPの両方を使用する
						config.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.TKIP );
						config.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.CCMP );
						// グループ暗号方式はTKIPとCCMPを使用可能とする
						config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.TKIP );
						config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.CCMP );
						// プロトコルはRSNを使用する
						config.allowedProtocols.set( WifiConfiguration.Protocol.RSN );
						// 認証方式はOPEN
						config.allowedAuthAlgorithms.set( WifiConfiguration.AuthAlgorithm.OPEN );

						// 接続設定が無いか一致しない場合のみ、切断し再接続処理を行う
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						String wifiInfoTmp = wifiInfo.getBSSID();
						String wifiInfoMac = wifiInfo.getMacAddress();
						Log.d("DEBUG_TEST",new DebugInfo() + "show config SSID:"+config.SSID);
						Log.d("DEBUG_TEST",new DebugInfo() + "show wifiInfo SSID:"+wifiInfo.getSSID()+" wifiInfoTmp:"+wifiInfoTmp+" wifiInfoMac:"+wifiInfoMac);
						boolean do_reconect = false;
						if ( wifiInfo.getSSID() != null ) {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							if ( wifiInfo.getSSID().length() >= 29 ) {
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								if(wifiInfo.getSSID().subSequence(0, 4).equals("Proj")){
									Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									if ( wifiInfo.getSSID().equals( result.SSID ) == false ) {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");

										FinishData( false ); 	// 接続中データのクリア
										try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
										m_isLive = false;
										do_reconect = true;
									} else {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									}
								}else if(wifiInfo.getSSID().subSequence(1, 5).equals("Proj")){
									Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									if ( wifiInfo.getSSID().equals( "\""+result.SSID+"\"" ) == false ) {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
										FinishData( false ); 	// 接続中データのクリア
										m_isLive = false;
										do_reconect = true;
									} else {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									}
								}else if(wifiInfo.getSSID().subSequence(1, 4).equals("PD2") ){
									Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									if ( wifiInfo.getSSID().equals( "\""+result.SSID+"\"" ) == false ) {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
										FinishData( false ); 	// 接続中データのクリア
										try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
										m_isLive = false;
										do_reconect = true;
									} else {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									}
								}else if(wifiInfo.getSSID().subSequence(0, 3).equals("PD2")){
									Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									if ( wifiInfo.getSSID().equals( result.SSID ) == false ) {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
										FinishData( false ); 	// 接続中データのクリア
										try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
										m_isLive = false;
										do_reconect = true;
									} else {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									}
								}else {
									Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									backupNetID = wifiInfo.getNetworkId();
									FinishData( false );	// 接続中データのクリア
									try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
									m_isLive = false;
									do_reconect = true;
								}
							}else{
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								backupNetID = wifiInfo.getNetworkId();
								FinishData( false ); 	// 接続中データのクリア
								try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
								m_isLive = false;
								do_reconect = true;
							}
						} else {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							do_reconect = true;
						}
						if(do_reconect==false){
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							if(wifiInfoTmp == null){
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								do_reconect =true;
							}else if( true == "00:00:00:00:00:00".equals(wifiInfoTmp ) ){
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								do_reconect = true;
							}else if(SupplicantState.COMPLETED != wifiInfo.getSupplicantState()){
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								Log.d("DEBUG_TEST",new DebugInfo() + "show wifiInfo.getSupplicantState():"+wifiInfo.getSupplicantState());
								do_reconect =true;
							}
						}
						// 初期化キャンセル時は中断する
						if(true == isInitCancel){
							Log.d("DEBUG_TEST", new DebugInfo() + "return false");
							return false;
						}
						if( do_reconect==true ) {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							int netId = wifiManager.addNetwork(config);
							if (netId != -1) {
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								wifiManager.saveConfiguration();
								isSsidConected = false;
								wifiManager.updateNetwork(config);
								if ( wifiManager.enableNetwork(netId, true) ) {
									Log.d("DEBUG_TEST",new DebugInfo()+ "one step");
									// 接続完了(isSsidConected)を待つ
									for ( int i=1; i < 60; i++ ) {
										if(true == isInitCancel){
											Log.d("DEBUG_TEST",new DebugInfo() + "return false");
											return false;
										}

										if ( isSsidConected ) {
											Log.d("DEBUG_TEST",new DebugInfo() + "break");
											break;
										}
										if ( (i%10) == 0 ){
											Log.d("DEBUG_TEST", new DebugInfo() + "one step");
											wifiManager.reconnect();
											// 既に接続済みなら接続済みとして検知させる
											String cssid=wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
											if(true==result.SSID.equals(cssid)){
												Log.d("DEBUG_TEST", new DebugInfo() + "one step");
												isSsidConected = true;
											}
										}
										try {
											Thread.sleep(500);
										} catch (Exception e) {
											Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
											e.printStackTrace();
										}
									}
								}
							}
						}
						Log.d("DEBUG_TEST", new DebugInfo() + "break");
						break;	// 検出できたのでbreak
					} else {
						continue;
					}
				}
			} catch (Exception e) {
				Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
				System.err.println( "エラー" + e.getMessage());
			}
				break;
			}while(true);

		} else {
			Log.d("DEBUG_TEST", new DebugInfo() + "one step");
			// 接続モードが(AP)以外
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			Log.d("DEBUG_TEST",new DebugInfo() + "show wifiInfo:"+new Gson().toJson(wifiInfo));
			if ( wifiInfo.getSSID() != null ) {if ( wifiInfo.getSSID().length() >= 29 ) {Log.d("DEBUG_TEST", new DebugInfo() + "one step");

				if((wifiInfo.getSSID().subSequence(1, 4).equals("PD2") ||
						wifiInfo.getSSID().subSequence(0, 3).equals("PD2")||
						wifiInfo.getSSID().subSequence(1, 5).equals("Proj") ||
						wifiInfo.getSSID().subSequence(0, 4).equals("Proj"))==true){
					Log.d("DEBUG_TEST", new DebugInfo() + "one step");

					if ( backupNetID != -1) {Log.d("DEBUG_TEST", new DebugInfo() + "one step");
						FinishData( false );	// 接続中データのクリア
						try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
						m_isLive = false;

						if ( wifiManager.enableNetwork(backupNetID, true) ) {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							isSsidConected = false;
							for ( int i=1; i < 30; i++ ) {
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								if ( isSsidConected ) {Log.d("DEBUG_TEST", new DebugInfo() + "break");break;}

								if ( (i%10) == 0 ) {Log.d("DEBUG_TEST", new DebugInfo() + "one step");wifiManager.reconnect();}

								try {Thread.sleep(1000);} catch (InterruptedException e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");e.printStackTrace();}

							}
						}
						for( WifiConfiguration config2 : wifiManager.getConfiguredNetworks() ) {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step:"+config2.networkId);
							wifiManager.enableNetwork( config2.networkId, false );
						}
					}
				}
			}}
		}
		Log.d("DEBUG_TEST", new DebugInfo() + "end:true");
		return true;
	}


	private boolean changeWifiSettingQ(ProjectorStatus pJStaus) {
		Log.d("DEBUG_TEST", new DebugInfo() +"start");
		WifiConfiguration config;
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		//////////////////////////////////////////////////////////

		if ( 1 == pJStaus.getConnectMode()) { // one step
			Log.d("DEBUG_TEST", new DebugInfo() +"one step");
			oneStep:
			try {
				Log.d("DEBUG_TEST", new DebugInfo() +"one step");
				boolean isNeedToConnect = true;

				config = new WifiConfiguration() ;
				List<ScanResult> scanResultList = null;

				boolean checkStatus = false;
				ScanResult select = null ;

				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
				}
				scanResultList = wifiManager.getScanResults();
				Iterator localIterator = scanResultList.iterator();
				while (localIterator.hasNext()) {
					ScanResult localScanResult = (ScanResult) localIterator.next();
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					if (!pJStaus.getSsidName().equals(localScanResult.SSID))
						continue;

					checkStatus = true;
					select = localScanResult;

					Log.d("DEBUG_TEST", new DebugInfo() + "show ssid:" + localScanResult.SSID + " ssidName:" + pJStaus.getSsidName());
					break;
				}

				// target SSID not found in the scan results
				if (false == checkStatus) {
					break oneStep;
				}

				Arrays.fill(m_PassSeed, (byte)0);
				Arrays.fill(m_SsidKey, (byte)0);

				if (pJStaus.getSsidName().subSequence(0, 4).equals("Proj")
						|| pJStaus.getSsidName().subSequence(1, 5).equals("Proj")) {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					createSimpleKey(m_PassSeed = pJStaus.getSsidName().getBytes("UTF-8"), m_SsidKey);
					config.preSharedKey = new String(m_SsidKey, "UTF-8").trim();
					Log.d("DEBUG_TEST", new DebugInfo() + "show config.preSharedKey length:" + config.preSharedKey.length());
				} else {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					createSsidKey(m_PassSeed = select.SSID.getBytes("UTF-8"), m_SsidKey);
					config.preSharedKey = new String(m_SsidKey, "UTF-8").substring(0, 63);
					Log.d("DEBUG_TEST", new DebugInfo() + "show config.preSharedKey length:" + config.preSharedKey.length());
				}

				config.SSID = select.SSID;
				config.hiddenSSID = false;
				config.status = WifiConfiguration.Status.ENABLED;
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				WifiInfo wifiManagerTmp = wifiManager.getConnectionInfo();

				String wifiInfoTmp = wifiManagerTmp.getBSSID();
				String wifiInfoMac = wifiManagerTmp.getMacAddress() ;

				Log.d("DEBUG_TEST", new DebugInfo() + "show config SSID:" + config.SSID);
				Log.d("DEBUG_TEST", new DebugInfo() + "show wifiInfo SSID:" + wifiManagerTmp.getSSID() + " wifiInfoTmp:" + wifiInfoTmp + " wifiInfoMac:" + wifiInfoMac);

				if (wifiManagerTmp.getSSID() == null) {
					isNeedToConnect = true;
					Log.d("DEBUG_TEST", new DebugInfo() + "one step");
				} else {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					if (wifiManagerTmp.getSSID().length() < 29) { // 29
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						backupNetID = wifiManagerTmp.getNetworkId();
						FinishData(false);
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
						}
						m_isLive = false;
						isNeedToConnect = true;
					} else if (wifiManagerTmp.getSSID().subSequence(0, 4).equals("Proj")) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						if (true == wifiManagerTmp.getSSID().equals(select.SSID)) {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							isNeedToConnect = false;
						} else {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							FinishData(false);
							try {
								Thread.sleep(500);
							} catch (Exception e) {
								Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
							}
							m_isLive = false;
							isNeedToConnect = true;
						}
					} else if (wifiManagerTmp.getSSID().subSequence(1, 5).equals("Proj")) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						if (wifiManagerTmp.getSSID().equals( '"' + select.SSID + '"')) {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							isNeedToConnect = false;
						} else {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							FinishData(false);
							m_isLive = false;
							isNeedToConnect = true;
						}
					} else if (wifiManagerTmp.getSSID().subSequence(1, 4).equals("PD2")) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						if (wifiManagerTmp.getSSID().equals( '"' + select.SSID + '"')) {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							isNeedToConnect = false;
						} else {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							FinishData(false);
							try {
								Thread.sleep(500);
							} catch (Exception e) {
								Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
							}
							m_isLive = false;
							isNeedToConnect = true;
						}
					} else if (wifiManagerTmp.getSSID().subSequence(0, 3).equals("PD2")) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						if (wifiManagerTmp.getSSID().equals(select.SSID)) {
							isNeedToConnect = false;
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						} else {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							FinishData(false);
							try {
								Thread.sleep(500);
							} catch (Exception ez) {
								Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
							}
							m_isLive = false;
							isNeedToConnect = true;
						}
					} else {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						backupNetID = wifiManagerTmp.getNetworkId();
						FinishData(false);
						try {
							Thread.sleep(500);
						} catch (Exception ez) {
							Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
						}
						m_isLive = false;
						isNeedToConnect = true;
					}
				}
				// already on the target SSID: still reconnect unless the link is fully up
				if(!isNeedToConnect) {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					if (wifiInfoTmp == null) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						isNeedToConnect = true;
					} else if (true == "00:00:00:00:00:00".equals(wifiInfoTmp)) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						isNeedToConnect = true;
					} else if (SupplicantState.COMPLETED != wifiManagerTmp.getSupplicantState()) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						Log.d("DEBUG_TEST", new DebugInfo() + "show wifiInfo.getSupplicantState():" + wifiManagerTmp.getSupplicantState());
						isNeedToConnect = true ;
					}
				}
				if (true == isInitCancel) {
					Log.d("DEBUG_TEST", new DebugInfo() + "return false");
					return false;
				}
				if (isNeedToConnect) {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
					MainApplication.connectCount += 1;
					Log.i("TAG_a", MainApplication.connectCount + "");
					Log.i("TAG_a", config.SSID + "");

					WifiNetworkSpecifier networkSpecifier = new WifiNetworkSpecifier.Builder().setSsid(config.SSID).setWpa2Passphrase(config.preSharedKey).build();
					NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED).setNetworkSpecifier(networkSpecifier).build();

					Intent localIntent = new Intent();
					localIntent.setAction(MainApplication.WIFI_CONNECT_START);
					sendBroadcast(localIntent);
					connectivityManager.requestNetwork(request, MainApplication.getInstance().mNetworkCallback);
					// wait until the network callback notifies the lock
					synchronized (MainApplication.getInstance().lock) {
						MainApplication.getInstance().lock.wait();
					}
				}
				Log.d("DEBUG_TEST", new DebugInfo() +"break");
			} catch (Exception localException) {
				Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
				System.err.println("エラー" + localException.getMessage());
			}
		} else { // Two step
			Log.d("DEBUG_TEST", new DebugInfo() +"one step");
			////////////////////////////////////
			WifiInfo tmpWI = wifiManager.getConnectionInfo();
			Log.d("DEBUG_TEST", new DebugInfo() + "show wifiInfo:" + new Gson().toJson(tmpWI));
			if (tmpWI.getSSID() != null) {
				if ( tmpWI.getSSID().length() >= 29 ) {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					if (tmpWI.getSSID().subSequence(1, 4).equals("PD2") ||
							tmpWI.getSSID().subSequence(0, 3).equals("PD2") ||
							tmpWI.getSSID().subSequence(1, 5).equals("Proj") ||
							tmpWI.getSSID().subSequence(0, 4).equals("Proj"))
					{
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						// restore the network that was active before switching to the projector
						if ( -1 != backupNetID ) {

							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							FinishData(false);
							try {
								Thread.sleep(500);
							} catch (Exception ez) {
								Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
							}
							m_isLive = false;
							if ( true  == wifiManager.enableNetwork(backupNetID, true)) {
								Log.d("DEBUG_TEST", new DebugInfo() +"one step");
								isSsidConected = false;
								for (int i = 1; i < 30; i++) {
									Log.d("DEBUG_TEST", new DebugInfo() +"one step");
									if (true == isSsidConected) {
										Log.d("DEBUG_TEST", new DebugInfo() +"break");
										break;
									}
									if (i % 10 == 0) {
										Log.d("DEBUG_TEST", new DebugInfo() +"one step");
										wifiManager.reconnect();
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
										e.printStackTrace();
									}
								}
							}

							List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
							for (final WifiConfiguration config3 : configuredNetworks) {
								Log.d("DEBUG_TEST", new DebugInfo() +"one step:" + config3.networkId);
								wifiManager.enableNetwork(config3.networkId, false);
							}

						}
					}

				}
			}
			///////////////////////////////////////
		}
		Log.d("DEBUG_TEST", new DebugInfo() + "end:" + true);
		return true;
	}


/**
 * Asks one projector for its status over UDP port 10000 and builds a new ProjectorStatus from its
 * reply. Returns null if the Wi-Fi setup fails, the search is skipped, or no valid reply arrives.
 */
private ProjectorStatus searchOnePjStatus(final ProjectorStatus pjStatus)
{
	Log.d("DEBUG_TEST",new DebugInfo()+"start");
	Log.d("DEBUG_TEST",new DebugInfo()+"show msg:"+new Gson().toJson(pjStatus));

	// Drops any socket left from an earlier search, so a fresh one from getUdpSocket is used.
	// Closing an already closed DatagramSocket has no effect.
	if( null != udpSocket){
		Log.d("DEBUG_TEST",new DebugInfo()+"one step");
		udpSocket.close();
		udpSocket = null;
	}

	//受信準備開始
	//wi-fiのロック開始
	WifiManager wifim = (WifiManager)
			getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	// The high-performance Wi-Fi lock is held for the whole search and released on both normal
	// exits.
	WifiManager.WifiLock wifimc = wifim.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LockTag");
	wifimc.acquire();

	byte[] bData = new byte[130];
	boolean search600 = true;

	boolean bRet = false;
	// Devices below Android Q use changeWifiSetting; Q and later use changeWifiSettingQ.
	if(Build.VERSION_CODES.Q > Build.VERSION.SDK_INT){
		Log.d("DEBUG_TEST",new DebugInfo()+"one step");
		//packet接受処理 init
		bRet = changeWifiSetting(pjStatus);
	}else{
		Log.d("DEBUG_TEST",new DebugInfo()+"one step");
		bRet = changeWifiSettingQ(pjStatus);
	}
	Log.d("DEBUG_TEST",new DebugInfo()+"show bRet:"+bRet);
	if(false == bRet){
		Log.d("DEBUG_TEST",new DebugInfo()+"one step");
		// Lock解除
		wifimc.release();
		return null;
	}
	//////////////見つかったもののみブロードキャストをするようにする
	int tmp_connectMode = pjStatus.getConnectMode();
	// Only connect mode 1 compares SSIDs. Every other mode always searches.
	if( 1 == tmp_connectMode ){
		Log.d("DEBUG_TEST",new DebugInfo()+"one step");
		search600 = true;

		String ssid = pjStatus.getSsidName();
		byte[] aOutBitCnt = new byte[5];
		byte[] aWifiMode = new byte[2];
		byte[] aMode = new byte[3];
		try{
			Log.d("DEBUG_TEST",new DebugInfo()+"one step");
			//探索済デバイスのssidをシンプルSSIDと比較する
			byte[] searchSsid = ssid.getBytes("UTF-8");
			// One byte longer than the UTF-8 SSID. Java zero-fills the array, so the SSID is
			// passed with a trailing zero byte.
			byte[] searchSsidNull = new byte[searchSsid.length + 1];

			for(int index=0; index<searchSsid.length; index++){
				searchSsidNull[index] = searchSsid[index];
			}
			Log.d("DEBUG_TEST",new DebugInfo()+"one step");
			int ret = checkSimpleSsid(searchSsidNull, aOutBitCnt, aWifiMode, aMode);
			if(1 == ret){
				Log.d("DEBUG_TEST",new DebugInfo()+"one step");
				WifiInfo info = wifim.getConnectionInfo();

				if((info != null)&&(info.getSSID() != null)){
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");
					// Android reports the SSID wrapped in double quotes, so quotes are stripped
					// from both sides. If checkSimpleSsid returns 1 and the phone is on another
					// network, the search is skipped.
					if( !ssid.replace("\"", "").equals( info.getSSID().replace("\"", "") ) ){
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						search600 = false;
					}
				}
			}
		}catch (Exception e) {
			Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
			e.printStackTrace();
			search600 = true;
		}
	}else{
		search600 = true;
	}

	Log.d("DEBUG_TEST",new DebugInfo()+"show search600:"+search600);

	ProjectorStatus procesectorStatus = null;
	if(true == search600){

		try{
			InetAddress remoteAddr = null;
			DatagramPacket drecvpacket = null;
			DatagramPacket dpacket = null;

			Log.d("DEBUG_TEST",new DebugInfo()+"one step");
			udpSocket = getUdpSocket();
			Log.d("DEBUG_TEST",new DebugInfo()+"show udpSocket port:"+udpSocket.getPort()+" getLocalPort:"+udpSocket.getLocalPort());
			byte[] rbuf = new byte[130];

			String stUniqueId = createUniqueId(false);

			//送信メッセージ
			String sdatamsg = "600TRANSPIC" + "0430" + stUniqueId;

			byte[] data = sdatamsg.getBytes();
			Log.d("DEBUG_TEST",new DebugInfo()+"show stUniqueId:"+stUniqueId);
			String sIp = pjStatus.getPjIpAddr();
			Log.d("DEBUG_TEST",new DebugInfo()+"show sIp:"+sIp);
			// An address containing "256" is completed from this device's own IPv4 address. The
			// loop retries up to 20 times at 500 ms, about 10 s.
			if( (null != sIp) && (-1 != sIp.indexOf("256")) ){
				Log.d("DEBUG_TEST",new DebugInfo()+"one step");
				int retryCount = 0;
				String sRPv4 = null;
				while( retryCount < 20 ){
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");
					sRPv4 = WMUtility.getIpAddr();
					if ((sRPv4 != null) && (!sRPv4.equals(""))) {
						Log.d("DEBUG_TEST",new DebugInfo()+"break IP取得");
						break; //IP取得
					}
					//IP未取得=>リトライ(500msx20回)
					Log.d("DEBUG_TEST",new DebugInfo()+"IP未取得→リトライ(500msx20回)");
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
						e.printStackTrace();
					}
					retryCount ++;
				}
				if ((sRPv4 != null) && (!sRPv4.equals(""))){
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");

					String[] tok1,tok2;
					remoteAddr = InetAddress.getByName(sRPv4);
					tok1 = remoteAddr.toString().split("\\/|\\.");
					tok2 = sIp.split("\\/|\\.");
					//プロジェクタ端末のIPアドレス
					sIp = tok2[0]+"."+tok2[1]+"."+tok1[3]+"."+tok2[3];

				}else{
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");
					// With no own address the packet is built but never sent, and null is
					// returned.
					search600 = false;
				}

			}

			//送信パケットを作成
			Log.d("DEBUG_TEST",new DebugInfo()+"show sIp:"+sIp);
			InetSocketAddress sock = new InetSocketAddress(sIp, 10000);
			dpacket = new DatagramPacket(data, data.length, sock);
			// Both buffers are 130 bytes, so the later arraycopy into bData always fits.
			drecvpacket = new DatagramPacket(rbuf, 130);
			if ( true == search600 ){
				try {
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");
					udpSocket.send(dpacket);
					Log.d("DEBUG_TEST",new DebugInfo()+"show udpSocket port:"+udpSocket.getPort()+" getLocalPort:"+udpSocket.getLocalPort());
				} catch (IOException e) {
					Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
					e.printStackTrace();
					//送信に失敗
				}

				//受信処理に入る前に処理開始時間を取得　リトライ時間基準
				long i64InitTime = System.currentTimeMillis();

				//受信処理開始
				int retryCount = 0;
				// Stops on cancel, on the first valid reply, or after 5 resends at 2 s intervals.
				// The timer is only checked when receive returns or throws.
				while (true) {
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");
					try{
						//パケットを受信
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						// receive shrinks the packet length to the last datagram, so it is reset
						// before each call.
						drecvpacket.setLength(130);
						Log.d("DEBUG_TEST",new DebugInfo()+"show udpSocket port:"+udpSocket.getPort()+" getLocalPort:"+udpSocket.getLocalPort());
						udpSocket.receive(drecvpacket);
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						String ipAddr =
							drecvpacket.getAddress().getHostAddress();
						Log.d("DEBUG_TEST",new DebugInfo()+"ipAddr:"+ipAddr);
						//インタラプトが発生しているか判定
						if (true == isInitCancel) {
							Log.d("DEBUG_TEST",new DebugInfo()+"break");
							break;
						}
						//IPアドレスがフィルター条件と一致するかを判定
						if (ipAddr.isEmpty() || !ipAddr.equals(sIp)) {
							Log.d("DEBUG_TEST",new DebugInfo()+"continue");
							continue;
						}
						//応答ヘッダ判定
						byte[] recvData = drecvpacket.getData();
						// Bytes are ASCII codes: 54 is '6', 48 is '0', and 49–51 are '1'–'3'.
						if (!(54 == recvData[0] && 48 == recvData[1]
								&& (49 == recvData[2] || 50 == recvData[2]
								|| 51 == recvData[2]))) {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							// Rejected replies still count toward the 2 s resend timer.
							if (2000 <= (System.currentTimeMillis() - i64InitTime)) {
								Log.d("DEBUG_TEST",new DebugInfo()+"one step");
								if (5 <= retryCount) {
									Log.d("DEBUG_TEST",new DebugInfo()+"break");
									break;
								}
								Log.d("DEBUG_TEST",new DebugInfo()+"one step");
								udpSocket.send(dpacket);
								retryCount++;
								//初期時間を更新
								i64InitTime = System.currentTimeMillis();
							}
							if (true == isInitCancel) {
								Log.d("DEBUG_TEST",new DebugInfo()+"break");
								break;
							}
							// InterruptedException is not an IOException, so an interrupt here
							// ends the search through the outer catch.
							Thread.sleep(0);
							continue;
						}
						//受信データ解析
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						System.arraycopy(recvData, 0, bData, 0, recvData.length);
						WMUtility.getInstance();
						String tmp = WMUtility.GetPJName(bData);
						Log.d("DEBUG_TEST",new DebugInfo()+"show drecvpacket.getData():"+drecvpacket.getData());
						Log.d("DEBUG_TEST",new DebugInfo()+"show tmp:"+tmp);
						if (null == tmp || tmp.length() <= 0) {
							Thread.sleep(0);
							continue;
						}
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						String name = WMUtility.GetPJName(bData);
						Log.d("DEBUG_TEST",new DebugInfo()+"show name:"+name);
						String aliasName;
						// For names longer than 22 chars, the first 15 are the name and everything
						// from index 22 on is the alias.
						if (name.length() > 22) {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							String shortName = name.substring(0, 15);
							aliasName = name.substring(22);
							name = shortName;
						} else {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							name = name.substring(0, 21);
							aliasName = "";
						}
						Log.d("DEBUG_TEST",new DebugInfo()+"show name:"+name);
						byte[] pjPower = WMUtility.GetPJStatus(bData);
						boolean powered = false;
						// Power byte 49 ('1') means powered on.
						if (null != pjPower && 49 == pjPower[0]) {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							powered = true;
						}
						byte[] hostBytes = WMUtility.GetPJHostName(bData);
						String hostname;
						if (null != hostBytes) {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							// ISO-8859-1 maps each byte to exactly one char.
							hostname = new String(hostBytes, "ISO-8859-1");
						} else {
							hostname = "";
						}
						String appver = WMUtility.getAppliVesion(bData);
						if (null == appver) {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							appver = "";
						}
						// A non-numeric mode throws NumberFormatException, which leaves the loop
						// through the outer catch and returns null.
						m_liveMode = Integer.parseInt(WMUtility.getMode(bData));
						String model = WMUtility.getModelName(bData);
						int conectMode = pjStatus.getConnectMode();
						String ssid = pjStatus.getSsidName();
						boolean signage = WMUtility.GetSignageSetting(bData);
						String category = WMUtility.GetCategory(bData);
						boolean browserRemocon = WMUtility.GetBrowserRemocon(bData);
						boolean conferenceMode = WMUtility.getConferenceMode(bData);
						boolean setPassword = WMUtility.getSetPassword(bData);
						//プロジェクタステータス生成
						procesectorStatus = new ProjectorStatus(name, aliasName, ipAddr, hostname, appver, powered, model, conectMode, ssid,
								signage, category, browserRemocon, pjStatus.getSimpleIp(), pjStatus.getLevel(), conferenceMode);
						procesectorStatus.setSetPassword(setPassword);
						Log.d("DEBUG_TEST",new DebugInfo()+"show pjstatus:"+new Gson().toJson(procesectorStatus));
						Log.d("DEBUG_TEST",new DebugInfo()+"break");
						break;
					}catch ( SocketTimeoutException te) {
						Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
						te.printStackTrace();
					}catch (IOException e) {
						Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
						e.printStackTrace();
						//受信に失敗
					}
					//ノーレスポンスの場合の処理
					long i64NowTime = System.currentTimeMillis();
					if (2000 <= (i64NowTime - i64InitTime)) {
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						if (5 <= retryCount) {
							Log.d("DEBUG_TEST",new DebugInfo()+"break");
							break;
						}
						try{
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							udpSocket.send(dpacket);
						}catch(IOException e){
							Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
							e.printStackTrace();
						}
						retryCount++;
						//初期時間を更新
						i64InitTime = System.currentTimeMillis();
					}
					//インタラプトが発生しているか判定
					if (true == isInitCancel) {
						Log.d("DEBUG_TEST",new DebugInfo()+"break");
						break;
					}
					Thread.sleep(0);
				}
			}
		}catch(Exception e){
			Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
			e.printStackTrace();
		}finally{
			// The socket is closed on every path, but the field still holds it until the next
			// call.
			udpSocket.close();
			if (null == procesectorStatus) {
				Log.d("WMService","******************************[SEARCH_FAILD]");
			} else {
				Log.d("WMService","******************************[SEARCH_COMPLETE]");
			}
		}
	}
	// Lock解除
	wifimc.release();
	Log.d("DEBUG_TEST",new DebugInfo()+"show pjstatus:"+new Gson().toJson(procesectorStatus));
	Log.d("DEBUG_TEST",new DebugInfo()+"end");
	return procesectorStatus;
}

		
	private String createUniqueId(boolean bIpAddress)
	{
		if(true == bIpAddress)
		{
			try
			{
				InetAddress inetAddress = InetAddress.getByName(WMUtility.getIpAddr());
				
				String str = inetAddress.toString();
				String[] strArray = str.split("\\/|\\.");
				
				String unT1 = Integer.toHexString(Integer.parseInt(strArray[1]));
				String unT2 = Integer.toHexString(Integer.parseInt(strArray[2]));
				String unT3 = Integer.toHexString(Integer.parseInt(strArray[3]));
				String unT4 = Integer.toHexString(Integer.parseInt(strArray[4]));
				
				if(unT1.length() == 1){
					unT1 = "0" + unT1;
				}
				if(unT2.length() == 1){
					unT2 = "0" + unT2;
				}
				if(unT3.length() == 1){
					unT3 = "0" + unT3;
				}
				if(unT4.length() == 1){
					unT4 = "0" + unT4;
				}
				
				m_stIpStringHex = unT1 + unT2 + unT3 + unT4;
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(m_stIpStringHex == null)
				{
					m_stIpStringHex = "00000000";
				}
			}
			
			return m_stIpStringHex;
		}
		else
		{
			if(m_stUniqueAppId == null)
			{
				Random r = new Random();
				int int_T1 = (int)r.nextInt(15);
				int int_T2 = (int)r.nextInt(255);
				int int_T3 = (int)r.nextInt(255);
				int int_T4 = (int)r.nextInt(255);
				
				String unT1 = Integer.toHexString(int_T1);
				String unT2 = Integer.toHexString(int_T2);
				String unT3 = Integer.toHexString(int_T3);
				String unT4 = Integer.toHexString(int_T4);
				
				unT1 = "F" + unT1;
				
				if(unT2.length() == 1){
					unT2 = "0" + unT2;
				}
				if(unT3.length() == 1){
					unT3 = "0" + unT3;
				}
				if(unT4.length() == 1){
					unT4 = "0" + unT4;
				}
				m_stUniqueAppId = unT1 + unT2 + unT3 + unT4;
			}
			
			return m_stUniqueAppId;
		}
	}
	
	private String setUniqueId(boolean bAddress)
	{
		m_stUniqueSettingId = createUniqueId(bAddress);

		return m_stUniqueSettingId;
	}
	
	private String getUniqueId()
	{
		if(m_stUniqueSettingId == null)
		{
			m_stUniqueSettingId = createUniqueId(false);
		}
		return m_stUniqueSettingId;
	}
	

	/**
	 * get common key
	 *
	 * @return			true: succeed to get common key, false: failed
	 */
	public boolean getCommonKey(ProjectorStatus singleProjector) {

		byte[] recvBuff = new byte[25];
		byte[] enkey;
		byte[] hostName;
		DatagramSocket udpSocket;
		InetSocketAddress isaRemote;
		DatagramPacket datagramPacket;

		try {
			udpSocket = getUdpSocket();
			String pjIpAddr = singleProjector.getPjIpAddr();
			isaRemote = new InetSocketAddress(pjIpAddr, 10000);
			datagramPacket = new DatagramPacket(recvBuff, recvBuff.length);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return false;
		}

		//Create send buffer
		String hostname = singleProjector.getHostName();
		hostName = hostname.getBytes();
		createTempKey(pkey, hostName , hostName.length);

		ByteBuffer buff = ByteBuffer.allocate(16);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 4; i++) {
			buff.putInt(pkey[i]);
		}
		
		byte[] ranKey = buff.array();

		try {
			enkey = encrypt(ranKey, ranKey);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return false;
		}

		// data setting
		byte[] sendBuff = new byte[25];
		byte[] headerBuffer = ("500" + singleProjector.getAppVersion() + "01").getBytes();
		System.arraycopy(headerBuffer, 0, sendBuff, 0, headerBuffer.length);
		System.arraycopy(enkey, 0, sendBuff, 9, enkey.length);
		DatagramPacket datagramPacket2;
		try {
			datagramPacket2 = new DatagramPacket(sendBuff,sendBuff.length
					, isaRemote);
			udpSocket.send(datagramPacket2);
			Log.d("WMService", "Key send ok ");
		} catch (SocketException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

		long timeStamp = System.currentTimeMillis();
		int retry_count = 0;
		while (true) {
			try {
				udpSocket.receive(datagramPacket);
				byte[] opCommKey = new byte[16];
				byte[] recData = datagramPacket.getData();

				if (recData[0] == 0x35 && recData[1] == 0x30
						&& recData[2] == 0x31) {

					System.arraycopy(recData, 9, opCommKey, 0, opCommKey.length);

					try {
						byte[] problem = decrypt(ranKey, opCommKey);

						for (int i = 0; i < 4; i++) {
							byte byteA, byteB;
							byteA = problem[i * 4 + 0];
							byteB = problem[i * 4 + 1];
							problem[i * 4 + 0] = problem[i * 4 + 3];
							problem[i * 4 + 1] = problem[i * 4 + 2];
							problem[i * 4 + 2] = byteB;
							problem[i * 4 + 3] = byteA;
						}

						for (int i = 0; i < 16; i++) {
							m_CommKey[i] = problem[i];
						}

					} catch (InvalidKeyException e) {
						e.printStackTrace();
						return false;
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
						return false;
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						return false;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return false;
					} catch (BadPaddingException e) {
						e.printStackTrace();
						return false;
					} catch (NoSuchPaddingException e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						Log.d("WMService", "getCommonKey 1  retry count over");
						return false;
					}
					udpSocket.send(datagramPacket2);
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}
			} catch (IOException e1) {
				Log.e("WMService", "IOException" + e1.toString());
				e1.printStackTrace();

				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						Log.d("WMService", "getCommonKey 2  retry count over");
						return false;
					}
					try {
						udpSocket.send(datagramPacket2);
					} catch (IOException e) {
						e.printStackTrace();
					}
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}
			}

			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get temporary common key
	 *
	 * @return			true: succeed to get  common key, false: failed
	 */
	public boolean getTmpCommonKey(ProjectorStatus singleProjector) {
		byte[] recvBuff = new byte[25];
		byte[] enkey;
		byte[] hostName;
		DatagramSocket udpSocket;
		InetSocketAddress isaRemote;
		DatagramPacket datagramPacket;

		try {
			udpSocket = getUdpSocket();
			String pjIpAddr = singleProjector.getPjIpAddr();
			isaRemote = new InetSocketAddress(pjIpAddr, 10000);
			datagramPacket = new DatagramPacket(recvBuff, recvBuff.length);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return false;
		}

		// Create send buffer
		String hostname = singleProjector.getHostName();
		hostName = hostname.getBytes();
		createTempKey(pkey, hostName , hostName.length);

		ByteBuffer buff = ByteBuffer.allocate(16);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 4; i++) {
			buff.putInt(pkey[i]);
		}
		
		byte[] ranKey = buff.array();

		try {
			enkey = encrypt(ranKey, ranKey);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return false;
		}

		//Data setting
		byte[] sendBuff = new byte[25];
		byte[] headerBuffer = ("500" + singleProjector.getAppVersion() + "01").getBytes();
		System.arraycopy(headerBuffer, 0, sendBuff, 0, headerBuffer.length);
		System.arraycopy(enkey, 0, sendBuff, 9, enkey.length);
		DatagramPacket datagramPacket2;
		try {
			datagramPacket2 = new DatagramPacket(sendBuff,sendBuff.length
					, isaRemote);
			udpSocket.send(datagramPacket2);

		} catch (SocketException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

		long timeStamp = System.currentTimeMillis();
		int retry_count = 0;
		while (true) {
			try {
				udpSocket.receive(datagramPacket);
				byte[] opCommKey = new byte[16];
				byte[] recData = datagramPacket.getData();

				if (recData[0] == 0x35 && recData[1] == 0x30
						&& recData[2] == 0x31) {

					System.arraycopy(recData, 9, opCommKey, 0, opCommKey.length);

					try {
						byte[] problem = decrypt(ranKey, opCommKey);

						for (int i = 0; i < 4; i++) {
							byte byteA, byteB;
							byteA = problem[i * 4 + 0];
							byteB = problem[i * 4 + 1];
							problem[i * 4 + 0] = problem[i * 4 + 3];
							problem[i * 4 + 1] = problem[i * 4 + 2];
							problem[i * 4 + 2] = byteB;
							problem[i * 4 + 3] = byteA;
						}

						for (int i = 0; i < 16; i++) {
							m_TmpCommKey[i] = problem[i];
						}

					} catch (InvalidKeyException e) {
						e.printStackTrace();
						return false;
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
						return false;
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						return false;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return false;
					} catch (BadPaddingException e) {
						e.printStackTrace();
						return false;
					} catch (NoSuchPaddingException e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						return false;
					}
					udpSocket.send(datagramPacket2);
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}

			} catch (IOException e1) {
				e1.printStackTrace();

				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						return false;
					}
					try {
						udpSocket.send(datagramPacket2);
					} catch (IOException e) {
						e.printStackTrace();
					}
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}
			}

			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private byte[] encryptDef(byte[] commKey, byte[] encrypt) throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, BadPaddingException, NoSuchPaddingException {

		sksSpec = new SecretKeySpec(commKey, "AES");

		Cipher cipher;

		cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
		return cipher.doFinal(encrypt, 0, encrypt.length);
	}

	private byte[] encrypt(byte[] commKey, byte[] encrypt) throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, BadPaddingException, NoSuchPaddingException {

		sksSpec = new SecretKeySpec(commKey, "AES");

		Cipher cipher;
		byte byteA, byteB;

		cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, sksSpec);

		for(int i = 0; i < 4; i++){
			byteA = encrypt[i*4+0];
			byteB = encrypt[i*4+1];

			encrypt[i*4+0] = encrypt[i*4+3];
			encrypt[i*4+1] = encrypt[i*4+2];
			encrypt[i*4+2] = byteB;
			encrypt[i*4+3] = byteA;
		}

		return cipher.doFinal(encrypt, 0, encrypt.length);
	}

	// uses the key spec set by the last encrypt call
	private byte[] decrypt(byte[] commKey, byte[] decrypted) throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, BadPaddingException, NoSuchPaddingException {
		Cipher cipher;
		cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, sksSpec);
		return cipher.doFinal(decrypted, 0, decrypted.length);
	}

	private boolean passwordSend(String password)
	{
		byte[] header;

		byte[] password_data = new byte[55];

		// Get AppVersion
		String relAppVersion = currentProjector.getAppVersion();

		// Create password Command
		String passwordBase = PASSWORD_CMD_HEADER + relAppVersion;

		header = passwordBase.getBytes();
		System.arraycopy(header, 0, password_data, 0, header.length);

		byte[] footer = new byte[16 * 2];
		int arryInitial_ch = 0x1D;
		for(int i = 0; i < (16*2); i++){
			footer[i] = (byte)arryInitial_ch;
		}

		byte[] passbuff = new byte[16];

		try{
			byte[] passtmp = password.getBytes();
			int copy_len = passtmp.length>16 ? 16 : passtmp.length;

			System.arraycopy(passtmp, 0, passbuff,0, copy_len);
			passbuff = encryptDef(m_CommKey, passbuff);

		}catch(InvalidKeyException e){
			e.printStackTrace();
		}catch(IllegalBlockSizeException e){
			e.printStackTrace();
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}catch (BadPaddingException e) {
			e.printStackTrace();
		}catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

		int arrSiz = password_data.length;
		System.arraycopy(footer, 0, password_data, 7 ,32);			// footer
		System.arraycopy(passbuff, 0, password_data, (arrSiz-passbuff.length),passbuff.length);	// passNam

		byte[] sendBuff = password_data;

		byte[] recvBuff = new byte[9];

		InetSocketAddress isaRemote;
		DatagramPacket sndDatagramPacket;
		DatagramPacket recDatagramPacket;
		try {
			udpSocket = getUdpSocket();
			String pjIpAddr = currentProjector.getPjIpAddr();
			isaRemote = new InetSocketAddress(pjIpAddr, 10000);
			sndDatagramPacket = new DatagramPacket(sendBuff, sendBuff.length, isaRemote);
			recDatagramPacket = new DatagramPacket(recvBuff, recvBuff.length);
		} catch (SocketException e2) {
			e2.printStackTrace();
			onError(0, 1);
			return false;
		}
		try {
			udpSocket.send(sndDatagramPacket);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		long timeStamp = System.currentTimeMillis();
		int retry_count = 0;
		boolean retryOverFlag = true;
		while (true) {
			try {
				if(isInitCancel == true){
					onError(0, 1);
					isInitCancel = false;
					return false;
				}
				recDatagramPacket.setLength(9);
				udpSocket.receive(recDatagramPacket);
				byte[] recData = recDatagramPacket.getData();
				if (recData[0] == 0x35 && recData[1] == 0x30
						&& recData[2] == 0x33) {

					// '0' means OK
					if (recData[8] != 0x30) {
						// NG
						Log.d("WMService", "******************************[PASSWORD_RET_NG]");
						retryOverFlag = true;
					}
					else {
						Log.d("WMService", "******************************[PASSWORD_RET_OK]");
						retryOverFlag = false;
					}
					break;
				}
				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						Log.d("WMService", "******************************[PASSWORD_TIMEOUT]");
						onError(m_iConnectionErrType, 4);
						return false;
					}
					udpSocket.send(sndDatagramPacket);
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}
			} catch (Exception e1) {
				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						Log.d("WMService", "******************************[PASSWORD_TIMEOUT]");
						onError(m_iConnectionErrType, 4);
						return false;
					}
					try {
						udpSocket.send(sndDatagramPacket);
					} catch (IOException e) {
						e.printStackTrace();
					}
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}
			}
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Case: NG
		if (retryOverFlag == true) {
			updatePasswordList(currentProjector.getPjName(), null);
			onError(m_iConnectionErrType, 4);
			return false;
		}
		// Go to "getCommonKey"
		boolean ret = getCommonKey(currentProjector);
		if (ret == false) {
			m_CommKey = null;
			Log.d("WMService", "******************************[COMMKEY_GET_ERR<PASS>]");
			onError(0, 1);
			return false;
		}
		// Case: OK
		updatePasswordList(currentProjector.getPjName(), password);
		connection_state = 2;
		return true;
	}


	private boolean passwordSendWifiOnly(String password, int errtype) {
		byte[] sendbyte = new byte[55];
		String appVersion = m_TmpCurrentProjector.getAppVersion();
		String initMsg = PASSWORD_CMD_HEADER + appVersion;
		System.arraycopy(initMsg.getBytes(), 0, sendbyte, 0, initMsg.getBytes().length);

		byte[] dummyBuf = new byte[32];
		for (int i = 0; i < dummyBuf.length; i++) {
			dummyBuf[i] = 0x1d;
		}

		byte[] passwordBuf = new byte[16];
		int len = 0;
		try {
			byte[] passwordZoneBuf = password.getBytes();
			len = passwordZoneBuf.length;
			System.arraycopy(passwordZoneBuf, 0, passwordBuf, 0, (len <= 16) ? len : 16);
			passwordBuf = encryptDef(m_TmpCommKey, passwordBuf);
		} catch (InvalidKeyException e1) {
			e1.printStackTrace();
		} catch (IllegalBlockSizeException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (BadPaddingException e1) {
			e1.printStackTrace();
		} catch (NoSuchPaddingException e1) {
			e1.printStackTrace();
		}
		int passwordZoneInd = 55 - passwordBuf.length;

		System.arraycopy(dummyBuf, 0, sendbyte, 7, 32);
		System.arraycopy(passwordBuf, 0, sendbyte, passwordZoneInd, passwordBuf.length);

		byte[] receiveByte = new byte[9];

		DatagramPacket passwordSendpacket = null;
		DatagramPacket passwordRcvpacket = null;
		try {
			udpSocket = getUdpSocket();
			InetSocketAddress remoteaddr = new InetSocketAddress(m_TmpCurrentProjector.getPjIpAddr(),
					10000);
			passwordSendpacket = new DatagramPacket(sendbyte, 55, remoteaddr);
			passwordRcvpacket = new DatagramPacket(receiveByte, 9);

		} catch (SocketException e) {
			e.printStackTrace();
			onError(errtype, 1);
			return false;
		}

		try {
			udpSocket.send(passwordSendpacket);

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// 受信タイムアウト参照用
		long rcvCurrentTime = System.currentTimeMillis();
		int sendRetryCnt = 0;
		boolean passwordOk = false;

		while (true) {
			try {
				if (isInitCancel) {
					onError(errtype, 1);
					isInitCancel = false;
					return false;
				}

				passwordRcvpacket.setLength(9);
				udpSocket.receive(passwordRcvpacket);

				byte[] tmp = passwordRcvpacket.getData();

				if ((tmp[0] == '5') && (tmp[1] == '0') && (tmp[2] == '3')) {
					if (tmp[8] != '0') {
						Log.d("WMService",
								"******************************[PASSWORD_RET_NG]");
						passwordOk = false;
						break;
					} else {
						Log.d("WMService",
								"******************************[PASSWORD_RET_OK]");
						passwordOk = true;
						break;
					}
				}
				// 2秒間受信できなかった場合
				if (System.currentTimeMillis() - rcvCurrentTime > 2000) {
					if (sendRetryCnt >= 5) {
						Log.d("WMService",
								"******************************[PASSWORD_TIMEOUT]");
						onError(m_iConnectionErrType, 4);

						return false;
					}
					udpSocket.send(passwordSendpacket);
					sendRetryCnt++;
					rcvCurrentTime = System.currentTimeMillis();
				}

			} catch (Exception e) {
				// 2秒間受信できなかった場合
				if (System.currentTimeMillis() - rcvCurrentTime > 2000) {
					if (sendRetryCnt >= 5) {
						Log.d("WMService",
								"******************************[PASSWORD_TIMEOUT]");
						onError(m_iConnectionErrType, 4);
						return false;
					}
					try {
						udpSocket.send(passwordSendpacket);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					sendRetryCnt++;
					rcvCurrentTime = System.currentTimeMillis();
				}
			}

			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// password rejected
		if (!passwordOk) {
			updatePasswordList(m_TmpCurrentProjector.getPjName(), null);
			onError(errtype, 4);
			return false;
		}

		// load temporary comm key.
		if (getTmpCommonKey(m_TmpCurrentProjector) == false) {
			m_TmpCommKey = null;
			Log.d("WMService", "******************************[COMMKEY_GET_ERR<PASS>]");
			onError(errtype, 1);
			return false;
		}
		// save password
		updatePasswordList(m_TmpCurrentProjector.getPjName(), password);

		connection_state = 2;
		return true;
	}

	private Thread createNewInitThread() {
		return new Thread() {
			@Override
			public void run() {
				try
				{
					connection_state = 3;
					int statusPJ = CheckPJ();
					Log.d("WMService", "******************************[CheckPJ]");
					if ((1 == statusPJ) && (3 == m_liveMode)) {
						while (0 != m_reconnect) {
							m_reconnect--;
							int index = getPreferenceForIndexNum() + 1;
							if (index > 4) {
								index = 1;
							}
							setPreferenceForIndexNum(index);

							statusPJ = CheckPJ();
							if (1 == statusPJ) {
								Log.d("DEBUG", "connect index : " + index
										+ "  statusPJ : " + statusPJ);
								continue;
							} else {
								break;
							}
						}
					}

					if ((statusPJ == 2) || (statusPJ == 3)) {
						Log.d("WMService", "******************************[STATE_NotOK]");
						if (isInitCancel) {
							onError(0, 1);
							FinishData(false);
							connection_state = 0;
							isInitCancel = false;
							currentPackage = "";
							m_bReLiveStart = false;
							return;
						}

						long CurrentTime = System.currentTimeMillis();
						boolean finishFlg = true;
						boolean changedModeFlg = false;
						int checkFinishCount = 0;
						int finishingFailedCnt = 0;

						while (statusPJ != 0) {
							int wait_time = (statusPJ == 2) ? 3000 : 30000;

							if (statusPJ == 3) {
								if (!pjChangeStatus(currentProjector.getPjIpAddr(), statusPJ)) {
									statusPJ = -1;
									break;
								}
								finishFlg = false;
							} else if ((statusPJ == 2 && !finishFlg
									&& 10 <= finishingFailedCnt)
									|| (statusPJ == 2 && !changedModeFlg)) {
								if (!pjChangeStatus(currentProjector.getPjIpAddr(), statusPJ)) {
									statusPJ = -1;
									break;
								}
								finishingFailedCnt = 0;
								changedModeFlg = true;
							}

							if (isInitCancel) {
								isInitCancel = false;
								statusPJ = -1;
								break;
							}

							// 0.1秒おきにstateの確認を行う
							int time = 0;
							boolean canceled = false;
							while (true) {
								if (isInitCancel) {
									isInitCancel = false;
									statusPJ = -1;
									canceled = true;
									break;
								}
								Thread.sleep(100);
								time += 100;
								if (wait_time <= time) {
									break;
								}
							}
							if (canceled) {
								break;
							}

							statusPJ = CheckPJ();
							if (statusPJ == 0) {
								break;
							}
							if ((statusPJ == -1) || (statusPJ == 1) || (statusPJ == 4)) {
								statusPJ = -1;
								break;
							}

							// still starting after the mode change: give up after 10 checks
							if (changedModeFlg && finishFlg) {
								checkFinishCount += 1;
								if (10 <= checkFinishCount) {
									statusPJ = 5;
									break;
								}
							} else if (changedModeFlg && (finishFlg == false)) {
								finishingFailedCnt += 1;
							} else {
								finishingFailedCnt = 10;
							}

							if (System.currentTimeMillis() - CurrentTime > 180000) {
								statusPJ = -1;
								break;
							}
						}
					} else if (statusPJ == 1) {
						Log.d("WMService",
								"******************************[STATE_RUN_SINGLE]");
						if ((-1 != m_OldPosition)
								&& (3 == m_liveMode)) {
							setPreferenceForIndexNum(m_OldPosition);
							m_OldPosition = -1;

							onError(0, 12);
							isInitCancel = true;
							statusPJ = CheckPJ();
						} else {
							onError(0, 3);
						}

						if (statusPJ != 0) {
							FinishData(false);
							connection_state = 0;
							currentPackage = "";
							m_bReLiveStart = false;
							return; // 関数終了
						}

					} else if (statusPJ == 4) {
						Log.d("WMService",
								"******************************[NOW_REMOTE_CONTROL]");
						statusPJ = -1;
					} else if (statusPJ == 5) {
						Log.d("WMService",
								"******************************[NOT_APP_MODE]");
						onError(0, 5);
						FinishData(false);
						connection_state = 0;
						currentPackage = "";
						m_bReLiveStart = false;
						return; // 関数終了
					} else if (statusPJ == 7) {
						Log.d("WMService",
								"******************************[NOT_APP_MODE_AND_NOW_STANDBY]");
						onError(0, 11);
						FinishData(false);
						connection_state = 0;
						currentPackage = "";
						m_bReLiveStart = false;
						return; // 関数終了
					} else if (statusPJ == 6) {
						Log.d("WMService", "******************************[UNKNOWN]");
						statusPJ = -1;
					}

					if (statusPJ == -1) {
						Log.d("WMService", "******************************[STATE_NG]");
						onError(0, 1);
						FinishData(false);
						currentPackage = "";
						m_bReLiveStart = false;
						return; // 関数終了
					} else if (statusPJ == 5) {
						Log.d("WMService",
								"******************************[NOT_APP_MODE _NOT_WL_CHANNEL]");
						onError(0, 5);
						FinishData(false);
						connection_state = 0;
						currentPackage = "";
						m_bReLiveStart = false;

						return;
					} else {
						Log.d("WMService", "******************************[STATE_OK]");
						if (null != m_CommKey) {
							sksSpec = new SecretKeySpec(m_CommKey, "AES");
							try {
								cipher = Cipher.getInstance("AES/ECB/NoPadding");
								cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (NoSuchPaddingException e) {
								e.printStackTrace();
							} catch (InvalidKeyException e) {
								e.printStackTrace();
							}
						}
					}

					AnalyzeInitData();
				} catch (Exception e) {
					e.printStackTrace();
					m_bReLiveStart = false;
				}

			}
		};
	}

	private Thread createNewBeaconThread() {
		return new Thread() {
			@Override
			public void run() {

				while (m_isBeacon) {
					if (WMUtility.getIpAddr() != "") {
						if (ProcessBeacon()) {
							errorCnt = 0;
						} else {
							errorCnt++;
							if (errorCnt > 30) {
								if (m_isLive) {
									try {
										initClient.CloseServer(true, true);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									m_isLive = false;
								}
								CloseUpdSock();
								m_isBeacon = false;
								errorCnt = 0;
							}
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					} else {
						if (m_isLive) {
							try {
								initClient.CloseServer(true, true);
								CloseUpdSock();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							m_isLive = false;
						}
						m_isBeacon = false;
						errorCnt = 0;
						break;
					}
				}
			}
		};
	}

	private void InitProjector() {
		if (this.initClient.isConnected()) {
			this.FinishData(false);
		}
		m_isLive = false;

		if (null != m_thread2) {
			while (m_thread2.isAlive()) {
				try {
					m_thread2.interrupt();
					Thread.sleep(0);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		if (null != m_thread1) {
			while (m_thread1.isAlive()) {
				try {
					m_thread1.interrupt();
					Thread.sleep(0);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

		initClient = new TcpClient(initListener, "Init");

		if (m_isBitmapSocket) {
			try {
				bitmapClient.CloseServer(false, false);
				bitmapClient = new TcpClient(bitmapListetner, "Bitmap");

				m_isBitmapSocket = false;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		m_thread2 = null;

		// PJVersion
		if (5 >= pjVersionCall(currentProjector)) {
			setUniqueId(true);
		} else {
			setUniqueId(false);
		}

		// start the init thread
		m_thread2 = createNewInitThread();
		m_thread2.start();

		CloseUpdSock();
		try {
			InetAddress remoteIP = InetAddress.getByName(currentProjector.getPjIpAddr());

			udpSocket = getUdpSocket();

			createBeaconCommand(remoteIP, false);

			m_BeaconRecvPacket = new DatagramPacket(m_recvmsg, m_recvmsg.length);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_isBeacon = true;
		errorCnt = 0;

		m_thread1 = createNewBeaconThread();
		m_thread1.start();

	}

	private void createBeaconCommand(InetAddress ipaddr, boolean finFlg) {
		byte[] strNameByte = "                                ".getBytes();
		byte[] strBeacon = new byte[55];
		String registHead = "7000430";
		String registNo = getUniqueId();
		String resist = registHead + registNo;
		String strName = getPreferenceForUserName();

		String strFin = "0";
		String strShow;

		byte[] strNameSrc = strName.getBytes();
		System.arraycopy(strNameSrc, 0, strNameByte, 0, Math.min(strNameSrc.length, strNameByte.length));

		if (true == finFlg) {
			strFin = "1";
		}

		if (getPreferenceForShowUser()) {
			strShow = "1";
		} else {
			strShow = "0";
		}

		String strNotUsedByte = strFin + strShow + "000000";

		try {
			if (null != cipher) {
				synchronized (cipherObject) {
					strNameByte = cipher.doFinal(strNameByte);
				}
			}

			System.arraycopy(resist.getBytes(), 0, strBeacon, 0, resist.length());
			System.arraycopy(strNameByte, 0, strBeacon, resist.length(), strNameByte.length);
			System.arraycopy(strNotUsedByte.getBytes(), 0, strBeacon,
					resist.length() + strNameByte.length, strNotUsedByte.length());

			m_BeaconSendPacket = new DatagramPacket(strBeacon, 55, ipaddr,
					10000);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}




	public void AnalyzeInitData() {

		// バージョンコール
		int pjNo = pjVersionCall(currentProjector);

		// Version 7 models first negotiate the bitmap port over TCP. Version 5 uses the fixed port
		// 12004, and other versions keep the current value.
		if (pjNo >= 7) {
			byte[] msg = "TYPE TCP none none\r\n".getBytes();
			boolean ret = InitMsgSend(msg, true, false);

			try {
				if (!ret) {
					Log.d("WMService",  "******************************[INIT_ERR]");
					onError(0, 1);
					FinishData(false);
				} else {

					Log.d("WMService",  "******************************[INIT_OK]");

					// This check counts bytes only. It does not ensure there are three tokens.
					if (strInit.getBytes("ISO-8859-1").length < 7) {
						onError(0, 1);
						FinishData(false);
						m_bReLiveStart = false;
						return;
					}

					// The third token of the reply is the bitmap port
					BITMAP_PORT = Integer.parseInt(strInit.split(" |\r\n")[2]);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else if (pjNo == 5) {
			BITMAP_PORT = 12004;
		}

		try {
			boolean ret = InitMsgSend(PJ_SECOND_MSG, true, false);

			if (!ret) {
				Log.d("WMService", "******************************[INIT_ERR]");
				onError(0, 1);
				m_bReLiveStart = false;
				FinishData(false);
				return;
			} else {
				Log.d("WMService", "******************************[INIT_OK]");

				byte  arryConnectionDataToByte[] = strInit.getBytes("ISO-8859-1");
				if (arryConnectionDataToByte.length < 3) {
					onError(0, 1);
					FinishData(false);
					m_bReLiveStart = false;
					return;
				}
				// The second reply must start with the ISO-8859-1 characters "112" or "113". Any
				// other reply ends the session here without clearing m_bReLiveStart.
				if (arryConnectionDataToByte[0] != 49
						|| arryConnectionDataToByte[1] != 49
						|| (arryConnectionDataToByte[2] != 50 && arryConnectionDataToByte[2] != 51)) {
					onError(0, 1);
					FinishData(false);
					return;
				}

			}

			connection_state = 4;

			// The reply is split on single spaces only. Token 1 is the width and token 2 is the
			// height.
			String[] connectionDeviceData = strInit.split(" ");

			if (connectionDeviceData.length < 3) {

				onError(0, 1);
				FinishData(false);
				m_bReLiveStart = false;
				return;
			}

			try {
				m_pj_width = Integer.parseInt(connectionDeviceData[1]);
				m_pj_height = Integer.parseInt(connectionDeviceData[2]);

				Log.d("DEBUG", "m_pj_width:" + m_pj_width + " m_pj_height:" + m_pj_height);

				Log.d("DEBUG", "pre:" + m_liveMode +"    Next:" + m_liveMode +"      Set:" + m_SetLiveMode);

				// Modes 2, 3 and 4 work at half the reported resolution, e.g. 1024x768 becomes
				// 512x384.
				switch (m_SetLiveMode) {
				case 3:
				case 4:
				case 2:
					m_pj_width = m_pj_width / 2;
					m_pj_height = m_pj_height / 2;
					break;
				}

				Log.d("DEBUG", "m_pj_width:" + m_pj_width + " m_pj_height:" + m_pj_height);

			} catch (NumberFormatException ne) {
				onError(0, 1);
				FinishData(false);
				m_bReLiveStart = false;
				return;
			}

			m_isLive = true;

			setSendScreenShot(true, m_oneshot_flg);

			DisconnectAlarmSet();

			// 値の初期化
			m_preSendWidth = 0;
			m_preSendHeight = 0;

			int param = 0;

			if (1 == m_displayMode || (1 == m_displayMode_701) | (1 == m_displayMode_other701)) {
				param = 4;
			}

			// The image size code keeps bit 4 for "any display mode is 1" and puts the layout in
			// the low bits: 0 for a 160-wide image in mode 0, 1 for other widths in mode 0, 2 for
			// mode 1. For example, mode 1 at width 512 gives 4|2 = 6. A 160-wide image in mode 1
			// matches no branch, so the previous size is kept.
			if (160 == m_pj_width && 0 == m_displayMode) {
				m_screenImageSize = (param | 0);
			} else if (160 != m_pj_width && 0 == m_displayMode) {
				m_screenImageSize = (param | 1);
			} else if (160 != m_pj_width && 1 == m_displayMode) {
				m_screenImageSize = (param | 2);
			}

			// The relive flag is handed to the callback and then cleared, so the next start counts
			// as a fresh one.
			liveStartCallback(m_bReLiveStart);
			m_bReLiveStart = false;

			if (160 == m_pj_width && 0 == m_displayMode) {
				changeImageSizeCallback(m_screenImageSize);
			} else if (160 != m_pj_width && 0 == m_displayMode) {
				changeImageSizeCallback(m_screenImageSize);
			} else if (160 != m_pj_width && 1 == m_displayMode) {
				changeImageSizeCallback(m_screenImageSize);
			}

			//////////////////////////////////////
			// NOOPコマンド送信・待機ループ
			//////////////////////////////////////
			byte[] msg = "NOOP\r\n".getBytes();
			int flagCount = 0;
			boolean sendFlag = false;
			m_pointerSending = false;
			m_noopSleepCancel = false;
			// The loop only ends when m_isLive is cleared. Each pass sends NOOP and then naps in
			// 100 ms steps: 30 steps normally, or 1 step while mode 6 is sending pointers.
			while (m_isLive) {

				NoopSend(msg);

				int sleepPeriod = 3000;
				if ((m_liveMode == 6) && m_pointerSending) {
					sleepPeriod = 100;
				}

				// In the 100 ms cadence, the size check runs only on every 30th pass, roughly once
				// per 3 s. At the 3000 ms cadence it runs on every pass.
				if (sleepPeriod == 100) {
					if ((flagCount % 30) == 0) {
						sendFlag = true;
						flagCount = 0;
					} else {
						sendFlag = false;
					}
				} else {
					sendFlag = true;
					flagCount = 0;
				}

				if (sendFlag) {
					byte[] arryConnectionDataToByte = strInit.getBytes("ISO-8859-1");

					// Only a "113" reply carries a display mode as its fourth token. It is re-read
					// here and the width and height are always halved, whatever the live mode.
					if (arryConnectionDataToByte[0] == 49 && arryConnectionDataToByte[1] == 49 && arryConnectionDataToByte[2] == 51) {
						String[] connectionDeviceData3 = strInit.split(" ");
						int pjWith = Integer.parseInt(connectionDeviceData3[1]);
						int pjHeight = Integer.parseInt(connectionDeviceData3[2]);
						m_displayMode = Integer.parseInt(connectionDeviceData3[3]);

						int sizeParam = 0;
						if (1 == m_displayMode|| (1 == m_displayMode_701) | (1 == m_displayMode_other701)) {
							sizeParam = 4;
						}

						m_pj_width = pjWith / 2;
						m_pj_height = pjHeight / 2;

						if (160 == m_pj_width && 0 == m_displayMode) {
							m_screenImageSize = (sizeParam | 0);
							changeImageSizeCallback(m_screenImageSize);
						} else if (160 != m_pj_width && 0 == m_displayMode) {
							m_screenImageSize = (sizeParam | 1);
							changeImageSizeCallback(m_screenImageSize);
						} else if (160 != m_pj_width && 1 == m_displayMode) {
							m_screenImageSize = (sizeParam | 2);
							changeImageSizeCallback(m_screenImageSize);
						}

						// The bitmap wait signal is skipped while the service is in its stopped
						// state. The 100 ms pause comes before the signal.
						if (false == m_isOnStopStatus){
							try {
								Thread.sleep(100L);
							} catch (Exception e) {}
							ServiceController.getInstance().bmpWaitSend(false);
						}
					}
				}

				int i = 0;
				while (i < (sleepPeriod / 100)) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// The cancel flag cuts the current nap short and is consumed. The next NOOP
					// goes out at once.
					if (m_noopSleepCancel) {
						m_noopSleepCancel = false;
						break;
					}
					++i;
				}
				flagCount++;
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public boolean ProcessBeacon() {
		boolean ret = false;
		try {
			createBeaconCommand(InetAddress.getByName(currentProjector.getPjIpAddr()), false);
			udpSocket.send(m_BeaconSendPacket);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			m_BeaconRecvPacket.setData(m_recvmsg);
			udpSocket.receive(m_BeaconRecvPacket);

			byte[] recvByte = m_BeaconRecvPacket.getData();

			String attachmentID = WMUtility.getMessageID(recvByte);
			String appliVersion = WMUtility.getAppliVesion(recvByte);

			String strLiveMode;
			String strDisplayMode;
			// Field offsets in the beacon depend on the message ID and, for 701, on the
			// application version. Any other ID is rejected.
			if (attachmentID.equals("703")) {
				strLiveMode = new String(recvByte, 67, 1, "ISO-8859-1");
				strDisplayMode = new String(recvByte, 71, 1,"ISO-8859-1");
			} else if (attachmentID.equals("701")) {
				if (appliVersion.equals("0350")
						|| appliVersion.equals("0360")
						|| appliVersion.equals("0400")) {
					strLiveMode = new String(recvByte, 59, 1, "ISO-8859-1");
					strDisplayMode = new String(recvByte, 63, 1, "ISO-8859-1");
				} else {
					strLiveMode = new String(recvByte, 63, 1, "ISO-8859-1");
					strDisplayMode = new String(recvByte, 67, 1, "ISO-8859-1");
				}
			} else {
				return false;
			}

			// A non-digit mode character is swallowed by the empty catch below, so the method
			// returns false.
			int liveMode = Integer.parseInt(strLiveMode);
			int displayMode = Integer.parseInt(strDisplayMode);

			// The mode callback fires only when the value changes.
			if (m_liveMode != liveMode) {
				m_liveMode = liveMode;
				changeModeCallback(liveMode);
			}

			if (m_displayMode_701 != displayMode) {
				m_displayMode_701 = displayMode;

				int param = 0;
				if (1 == m_displayMode || (1 == displayMode) | (1 == m_displayMode_other701)) {
					param = 4;
				}

				if (160 == m_pj_width && 0 == m_displayMode) {
					m_screenImageSize = (param | 0);
					changeImageSizeCallback(m_screenImageSize);
				} else if (160 != m_pj_width && 0 == m_displayMode) {
					m_screenImageSize = (param | 1);
					changeImageSizeCallback(m_screenImageSize);
				} else if (160 != m_pj_width && 1 == m_displayMode) {
					m_screenImageSize = (param | 2);
					changeImageSizeCallback(m_screenImageSize);
				}
			}
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		return ret;
	}


	private int getPreferenceForIndexNum () {
	    SharedPreferences preference = getSharedPreferences(preferenceName, Activity.MODE_PRIVATE);
	    // Index 0 is returned when nothing has been saved.
	    int indexNum = preference.getInt("selectIndexNum", 0);

	     return indexNum;
	}

	private void setPreferenceForIndexNum (int rowid) {
		SharedPreferences preference = getSharedPreferences(preferenceName, Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = preference.edit();
	    editor.putInt("selectIndexNum", rowid);
	    // commit writes synchronously, so a following read sees the new index.
	    editor.commit();
	}

	//////////////////////////////////////////////////////////
    //ユーザ名の取得をする.
    private String getPreferenceForUserName()  {
    	SharedPreferences preference = getSharedPreferences(preferenceName, Activity.MODE_PRIVATE);
        // "no name" is returned when no user name is stored.
        String userName =preference.getString("userNameString", "no name");

        return userName;

    }

	//////////////////////////////////////////////////////////
    //ユーザ名のアイコン表示状態の取得をする.
	private boolean getPreferenceForShowUser() {
		SharedPreferences pref = getSharedPreferences(preferenceName, 0);
        // Defaults to showing the user name.
        Boolean chk = pref.getBoolean("showUserName",true);

        return chk;
	}


	// バージョンコール（プロジェクター）
	private int pjVersionCall(ProjectorStatus pJst) {
		// An absent or empty model name counts as version 5. Unknown models count as version 8.
		int ret = 5;

		String model = pJst.getPjModelName();
		if (model == null || model.equals("")) {
			return ret;
		}

		if(model.equals("LB10NT")) {
			ret = 2;
		} else if (model.equals("TH-L735NT")) {
			ret = 3;
		} else if (model.equals("LB20NT")) {
			ret = 4;
		} else if (model.equals("LB50NT")) {
			ret = 5;
		} else if (model.equals("F100NT")) {
			ret = 6;
		} else if (model.equals("LB51NT")
				|| model.equals("FW100NT") || model.equals("LB80NT")
				|| model.equals("LB90NT") || model.equals("LW80NT")
				|| model.equals("D6000") || model.equals("DZ6700")
				|| model.equals("DW6300") || model.equals("DZ6710")
				|| model.equals("F300NT") || model.equals("F400NT")
				|| model.equals("FW300NT") || model.equals("DZ570")) {
			ret = 7;
		}

		else if (model.equals("JW130") || model.equals("VZ570")
				|| model.equals("VW350")) {
			ret = 8;
		} else { // 不明（その他）の機種も8
			ret = 8;
		}
		return ret;
	}

	/**
	 * Returns 0 on an accepted INIT, and 1 to 7 for the "105" refusals. It returns -1 when sending
	 * fails or the reply is not recognised. Every branch sets m_SetLiveMode, and AnalyzeInitData
	 * later uses it to decide on halving.
	 */
	private int CheckPJ() {

		boolean ret;

		// バージョンコール
		int nVersion = pjVersionCall(currentProjector);

		String uid = getUniqueId();

		if (nVersion == -1) {
			Log.d("CheckPJ error", "Can't getmodel");
			return -1;
		}

		int selectIndexNum = getPreferenceForIndexNum();

		byte init[];

		// LIVEモードチェック
		if (m_liveMode == 3) {

			// In live mode 3, an index outside 1 to 4 is replaced by 1 and saved.
			if (selectIndexNum < 1 || selectIndexNum > 4) {
				init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
						+ " " + this.m_iDeviceViewHeight + " "
						+ 1 + " " + uid + "\r\n")
						.getBytes();
				setPreferenceForIndexNum(1);
			} else {
				if (0 == selectIndexNum) {
					init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
							+ " " + this.m_iDeviceViewHeight + " "
							+ 1 + " " + uid + "\r\n")
							.getBytes();
					setPreferenceForIndexNum(1);
				} else {
					init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
							+ " " + this.m_iDeviceViewHeight + " "
							+ selectIndexNum + " " + uid + "\r\n")
							.getBytes();
				}
			}

			m_SetLiveMode = 3;
			m_displayMode = 0;

		} else if (m_liveMode == 4) {
			// Live mode 4 always sends index 0 and leaves the saved index untouched.
			init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
					+ " " + this.m_iDeviceViewHeight + " " + 0 + " " + uid + "\r\n").getBytes();
			m_SetLiveMode = 4;
			m_displayMode = 0;
		} else if (m_liveMode == 2) {

			if (selectIndexNum < 0 || selectIndexNum > 4) {
				init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
						+ " " + this.m_iDeviceViewHeight + " "
						+ 1 + " " + uid + "\r\n")
						.getBytes();
				setPreferenceForIndexNum(1);
				m_displayMode = 0;
				m_liveMode = 2;
				m_SetLiveMode = 2;

			} else {
				if (0 != selectIndexNum) {
					init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
							+ " " + this.m_iDeviceViewHeight + " "
							+ selectIndexNum + " " + uid + "\r\n")
							.getBytes();
					m_displayMode = 0;
					m_liveMode = 2;
					m_SetLiveMode = 2;

				} else {
					// In mode 2 with index 0, a relive start switches to the RT form, which
					// carries no index, and sets live mode 1.
					if (m_bReLiveStart) {
						init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
								+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
								.getBytes();
						m_displayMode = 1;
						m_liveMode = 1;
						m_SetLiveMode = 1;
					} else {
						init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
								+ " " + this.m_iDeviceViewHeight + " "
								+ 1 + " " + uid + "\r\n")
								.getBytes();
						setPreferenceForIndexNum(1);
						m_displayMode = 0;
						m_liveMode = 2;
						m_SetLiveMode = 2;
					}
				}
			}
		} else if ((m_liveMode == 1)||(m_liveMode == 6)) {

			if (selectIndexNum < 0 || selectIndexNum > 4) {
				// For modes 1 and 6 the relive flag works the other way round: a relive start goes
				// to MRT with live mode 2, otherwise RT with live mode 1.
				if (m_bReLiveStart) {
					init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
							+ " " + this.m_iDeviceViewHeight + " "
							+ 1 + " " + uid + "\r\n")
							.getBytes();
					setPreferenceForIndexNum(1);
					m_displayMode = 0;
					m_liveMode = 2;
					m_SetLiveMode = 2;
				} else {
					init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
							+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
							.getBytes();
					m_displayMode = 1;
					m_liveMode = 1;
					m_SetLiveMode = 1;
				}
			} else {
				if (0 != selectIndexNum) {
					if (m_bReLiveStart) {
						init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
								+ " " + this.m_iDeviceViewHeight + " "
								+ selectIndexNum + " " + uid + "\r\n")
								.getBytes();
						m_displayMode = 0;
						m_liveMode = 2;
						m_SetLiveMode = 2;
					} else {
						init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
								+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
								.getBytes();
						m_displayMode = 1;
						m_liveMode = 1;
						m_SetLiveMode = 1;
					}
				} else {
					init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
							+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
							.getBytes();
					m_displayMode = 1;
					m_liveMode = 1;
					m_SetLiveMode = 1;
				}
			}
		} else {

			if (selectIndexNum < 0 || selectIndexNum > 4) {
				if (m_bReLiveStart) {
					init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
							+ " " + this.m_iDeviceViewHeight + " "
							+ 1 + " " + uid + "\r\n")
							.getBytes();
					setPreferenceForIndexNum(1);
					m_displayMode = 0;
					m_liveMode = 2;
					m_SetLiveMode = 2;
				} else {
					init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
							+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
							.getBytes();
					m_displayMode = 1;
					m_liveMode = 1;
					m_SetLiveMode = 1;

				}
			} else {
				if (0 != selectIndexNum) {
					if (m_bReLiveStart) {
						init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
								+ " " + this.m_iDeviceViewHeight + " "
								+ selectIndexNum + " " + uid + "\r\n")
								.getBytes();
						m_displayMode = 0;
						m_liveMode = 2;
						m_SetLiveMode = 2;

					} else {
						init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
								+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
								.getBytes();
						m_displayMode = 1;
						m_liveMode = 1;
						m_SetLiveMode = 1;
					}
				} else {
					init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
							+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
							.getBytes();
					m_displayMode = 1;
					m_liveMode = 1;
					m_SetLiveMode = 1;
				}
			}
		}

		// Beacon-reported display modes from an earlier session are cleared before INIT, so they
		// cannot set bit 4 of the image size for this one.
		m_displayMode_701 = 0;
		m_displayMode_other701 = 0;

		// INITコマンド送信
		ret = InitMsgSend(init, true, true);

		if (!ret) {
			// ここにきた場合（INITエラー）はDisconnectionとする
			return -1;
		}

		// OKの取得
		if ((strInit.equals("102 OK 0")) || (strInit.equals("102 OK 1"))
				|| (strInit.equals("102 OK 2")) || (strInit.equals("102 OK 3"))
				|| (strInit.equals("102 OK 4")) || (strInit.equals("102 OK 5"))
				|| (strInit.equals("102 OK 6")) || (strInit.equals("102 OK 7"))
				|| (strInit.equals("102 OK 8")) || (strInit.equals("102 OK 9"))
				|| (strInit.equals("102 OK 10")) || (strInit.equals("102 OK 11"))
				|| (strInit.equals("102 OK 12")) || (strInit.equals("102 OK 13"))
				|| (strInit.equals("102 OK 14")) || (strInit.equals("102 OK 15"))
				|| (strInit.equals("102 OK 16"))) {
			// 送信インデックスの保存
			int sendValue = Integer.parseInt(strInit.split(" ")[2]);
			// The accepted reply's third token, 0 to 16, becomes the saved index for the next
			// INIT.
			setPreferenceForIndexNum(sendValue);

			// 再起動可にする
			m_bStopOperation = false;
			return 0;
		} else if ((strInit.equals("104 OK 0 TCP"))
				|| (strInit.equals("104 OK 1 TCP"))
				|| (strInit.equals("104 OK 2 TCP"))
				|| (strInit.equals("104 OK 3 TCP"))
				|| (strInit.equals("104 OK 4 TCP"))
				|| (strInit.equals("104 OK 5 TCP"))
				|| (strInit.equals("104 OK 6 TCP"))
				|| (strInit.equals("104 OK 7 TCP"))
				|| (strInit.equals("104 OK 8 TCP"))
				|| (strInit.equals("104 OK 9 TCP"))
				|| (strInit.equals("104 OK 10 TCP"))
				|| (strInit.equals("104 OK 11 TCP"))
				|| (strInit.equals("104 OK 12 TCP"))
				|| (strInit.equals("104 OK 13 TCP"))
				|| (strInit.equals("104 OK 14 TCP"))
				|| (strInit.equals("104 OK 15 TCP"))
				|| (strInit.equals("104 OK 16 TCP"))) {
			// 送信インデックスの保存
			int sendValue = Integer.parseInt(strInit.split(" ")[2]);
			setPreferenceForIndexNum(sendValue);

			// 再起動可にする
			m_bStopOperation = false;
			return 0;
		} else if (strInit.equals("105 Run single mode")) {
			// On each "105" refusal the INIT connection is closed before the code is returned.
			initClient.CloseServer(false, false);
			return 1;
		} else if (strInit.equals("105 Not WL channel")) {
			initClient.CloseServer(false, false);
			return 2;
		} else if (strInit.equals("105 Now Standby")) {
			initClient.CloseServer(false, false);
			return 3;
		} else if (strInit.equals("105 Now Remote Control")) {
			initClient.CloseServer(false, false);
			return 4;
		} else if (strInit.equals("105 Not App mode")) {
			initClient.CloseServer(false, false);
			return 5;
		} else if (strInit.equals("105 Unknown")) {
			initClient.CloseServer(false, false);
			return 6;
		} else if (strInit.equals("105 Now Standby & Not App mode")) {
			initClient.CloseServer(false, false);
			return 7;
		} else if (strInit.equals("105 Now Standby & Not WL channel")) { // Stand-by + not WL channel
			initClient.CloseServer(false, false);
			return 3;
		} else {
			return -1;
		}
	}


	/**
	 * 黒画像の送信を登録します<br>
	 */
	private void OperationThrowImage2(){
		// With a null bitmap no cache data is built and no disconnect alarm is set.
		ThrowImage("",null,0,0,0,0,false);
	}
	
	/**
	 * Connects, sends PON for mode 3 or IIS:NWP for mode 2, then waits for commandReceiveEnd to be
	 * set outside this method. Other modes send nothing but still wait. Returns false if there is
	 * no client or the connection fails.
	 */
	private boolean pjChangeStatus(String pjName,int mode){
		boolean ret = true;
		try{
			if (commandClient == null) 
				return false;
			ret = commandClient.ConnectServer(pjName, 14000);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		if (ret==false) return false;
		
		if (commandClient != null){
			try {
				ret = true;
				commandReceiveEnd = false;
				strCommand = "";
				if(mode ==3 ){
					commandClient.sendMessage("PON\r\n".getBytes());
					Log.d(WMService.class.getSimpleName(), "******************************[POW]");
				}else if(mode==2){
					commandClient.sendMessage("IIS:NWP\r\n".getBytes());
					Log.d(WMService.class.getSimpleName(), "******************************[IIS:NWP]");
				}	
				// Polls every 10 ms for up to 3000 ms. A timeout counts as failure except in mode
				// 2.
				int count = 0;
				while(commandReceiveEnd == false){
					Thread.sleep(10);
					count += 10;
					if (count >= 3000){
						// 応答待ちタイムアウト(IIS:NWP送信時は成功扱い)
						if (mode != 2)
							ret = false;
						break;
					}
				}
				
				// The command connection is closed after every call, whether or not a reply
				// arrived.
				commandClient.CloseServer(false,false);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
		return false;
	}
	
	/**
	 * 該当しないコマンドコード対応メソッド
	 */
	public void NoopSend(final byte[] msg){
		try {
			// Connects and sends without waiting for any reply. Exceptions are only logged.
			if (true == initClient.ConnectServer(currentProjector.getPjIpAddr(), 12000)){
				initClient.sendMessageInit(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * コマンド送信メソッド
	 * @param msg 送信データ
	 * @param isWaitResponce true:応答を待つ
	 * @param close true:送信前にコネクションを閉じる
	 * @return true:成功 false:失敗
	 */
	private boolean InitMsgSend(byte[] msg,boolean isWaitResponce,boolean close){
		boolean ret = true;
		
		try {

			// The reply state is cleared before sending so that a reply to an earlier message is
			// not taken as this one's.
			strInit = "";
			initReceiveEnd = false;
			
			int count = 0;
			if (close)
				initClient.CloseServer(false, false);
			if (true == initClient.ConnectServer(currentProjector.getPjIpAddr(), 12000)) {		//ポート番号
				initClient.sendMessageInit( msg);
				if (isWaitResponce){
					while (initReceiveEnd == false) {
						try {
							Thread.sleep(100);
							count++;
							// 30 polls of 100 ms give about 3 seconds before the wait is reported
							// as failed. Without isWaitResponce, success means only that the
							// message was sent.
							if (count >= 30 ){
								ret = false;
								break;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				
			} else {
				return false;
			}
			

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return ret;
	}
	
	/** 黒画像をプロジェクターに送信します<br>
	 */
	private void sendPJBlackColor(){
		Bitmap bm = null;
		try {
			bm = Bitmap.createBitmap(m_pj_width, m_pj_height, Bitmap.Config.RGB_565);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		bm.eraseColor(0xFF000000);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);

		// データ作成
		int dataSize1 = byteArrayOutputStream.size();
		byte [] receiveByte1 = byteArrayOutputStream.toByteArray();
		
		m_width  = bm.getWidth();
		m_height = bm.getHeight();

		try {
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bm.isRecycled() == false){
			bm.recycle();
			bm = null;
			System.gc();
		}

		// These shared fields are reset here, so a later frame must recompute its own offsets.
		x_offset = 0;
		y_offset = 0;
		sftpsize = 24;
		image_offset =20;

		// Fixed 24-byte header followed by the payload. Multi-byte fields are big-endian, so a
		// width of 1024 is written as 0x04, 0x00. Sizes are written as 2 bytes and data_size as 4.
		byte[] sendByte = new byte[sftpsize + dataSize1];

		sendByte[0]  = (byte)0x04;//	ファイル送信プロトコルコード（SFTP ver4）
		sendByte[1]  = (byte)0x01;//	データ形式 JPEG
		if(m_displayMode==1)
			sendByte[2] = (byte)0x88;//	データ形式2 RLE_BMP/YUV/INC/BLK
		else
			sendByte[2] = (byte)0x80;//	データ形式2 RLE_BMP/YUV/INC/BLK
		sendByte[3] = 0;//	ファイル操作コード 常にRUNで送信

		sendByte[4] = 3;//	データ形式3 IMGFILE(JPG)/Multi
		sendByte[5] = (byte)0x00;//	予約

		// image_offset
		sendByte[6] = (byte)((image_offset >>  8) & 0xff);
		sendByte[7] = (byte)((image_offset   ) & 0xff);


		// data_size
		sendByte[8]  = (byte)((dataSize1 >> 24) & 0xff);
		sendByte[9]  = (byte)((dataSize1 >> 16) & 0xff);
		sendByte[10] = (byte)((dataSize1 >>  8) & 0xff);
		sendByte[11] = (byte)((dataSize1 ) & 0xff);

		// width 画像の幅
		sendByte[12] = (byte)((m_width>> 8) & 0xff);
		sendByte[13] = (byte)((m_width   ) & 0xff);

		// height 画像の高さ
		sendByte[14] = (byte)((m_height >> 8) & 0xff );
		sendByte[15] = (byte)((m_height    )  & 0xff );

		// PJWindowView座標(幅)
		sendByte[16] = (byte)((x_offset >> 8) & 0xff);
		sendByte[17] = (byte)((x_offset   ) & 0xff);

		// PJWindowView座標(高さ)
		sendByte[18] = (byte)((y_offset >> 8) & 0xff);
		sendByte[19] = (byte)((y_offset   ) & 0xff);
		
		//プロジェクター画面サイズ（幅）
		sendByte[20] = (byte)((m_pj_width >> 8) & 0xff);
		sendByte[21] = (byte)((m_pj_width   ) & 0xff);
		
		//プロジェクター画面サイズ（高さ）
		sendByte[22] = (byte)((m_pj_height >> 8) & 0xff);
		sendByte[23] = (byte)((m_pj_height   ) & 0xff);

		// データ部の暗号化(16バイト単位の部分のみ暗号化)
		if(dataSize1!=0){
			byte[] eByte = null;
			// Same split as the image path: for example 5000 bytes gives lg16 = 4992 encrypted and
			// 8 trailing bytes in clear. When the length is below 16, nothing is encrypted.
			int lg16 =(dataSize1/16)*16;
			if(lg16!=0){
				synchronized(cipherObject){
					try {
						eByte = cipher.doFinal(receiveByte1, 0, lg16);//0からlg16の範囲を暗号化する
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					}
					System.arraycopy(eByte, 0, sendByte, sftpsize, lg16);
				}

			}

			int modulo16 =dataSize1%16;//余り
			if(modulo16!=0){

					System.arraycopy(receiveByte1, lg16, sendByte, sftpsize+lg16, modulo16);

			}
		}

		try {
			bitmapClient.sendMessage(sendByte, sftpsize + dataSize1 , false);//▲bitmap通信線へ画像を送る
			Log.d("BitmapBlkSnd", "BitmapSend, sndPjBlk");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns true when building or encrypting the black frame fails, and false once a send has
	 * been attempted. Byte 2 and the send call differ from sendPJBlackColor.
	 */
	private boolean sendPJBlackColor2(){
		Bitmap bm = null;
		try {
			bm = Bitmap.createBitmap(m_pj_width, m_pj_height, Bitmap.Config.RGB_565);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

		bm.eraseColor(0xFF000000);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);

		// データ作成
		int dataSize1 = byteArrayOutputStream.size();
		byte [] receiveByte1 = byteArrayOutputStream.toByteArray();
		
		m_width  = bm.getWidth();
		m_height = bm.getHeight();

		try {
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
		if (bm.isRecycled() == false){
			bm.recycle();
			bm = null;
			System.gc();
		}

		x_offset = 0;
		y_offset = 0;
		sftpsize = 24;
		image_offset =20;

		byte[] sendByte = new byte[sftpsize + dataSize1];

		sendByte[0]  = (byte)0x04;//	ファイル送信プロトコルコード（SFTP ver4）
		sendByte[1]  = (byte)0x01;//	データ形式 JPEG
		if(m_displayMode==1)
			sendByte[2] = (byte)0x08;//	データ形式2 RLE_BMP/YUV/INC/BLK
		else
			sendByte[2] = 0;//	データ形式2 RLE_BMP/YUV/INC/BLK
		sendByte[3] = 0;//	ファイル操作コード 常にRUNで送信

		sendByte[4] = 3;//	データ形式3 IMGFILE(JPG)/Multi
		sendByte[5] = (byte)0x00;//	予約

		// image_offset
		sendByte[6] = (byte)((image_offset >>  8) & 0xff);
		sendByte[7] = (byte)((image_offset   ) & 0xff);


		// data_size
		sendByte[8]  = (byte)((dataSize1 >> 24) & 0xff);
		sendByte[9]  = (byte)((dataSize1 >> 16) & 0xff);
		sendByte[10] = (byte)((dataSize1 >>  8) & 0xff);
		sendByte[11] = (byte)((dataSize1 ) & 0xff);

		// width 画像の幅
		sendByte[12] = (byte)((m_width>> 8) & 0xff);
		sendByte[13] = (byte)((m_width   ) & 0xff);

		// height 画像の高さ
		sendByte[14] = (byte)((m_height >> 8) & 0xff );
		sendByte[15] = (byte)((m_height    )  & 0xff );

		// PJWindowView座標(幅)
		sendByte[16] = (byte)((x_offset >> 8) & 0xff);
		sendByte[17] = (byte)((x_offset   ) & 0xff);

		// PJWindowView座標(高さ)
		sendByte[18] = (byte)((y_offset >> 8) & 0xff);
		sendByte[19] = (byte)((y_offset   ) & 0xff);
		
		//プロジェクター画面サイズ（幅）
		sendByte[20] = (byte)((m_pj_width >> 8) & 0xff);
		sendByte[21] = (byte)((m_pj_width   ) & 0xff);
		
		//プロジェクター画面サイズ（高さ）
		sendByte[22] = (byte)((m_pj_height >> 8) & 0xff);
		sendByte[23] = (byte)((m_pj_height   ) & 0xff);

		// データ部の暗号化(16バイト単位の部分のみ暗号化)
		if(dataSize1!=0){
			byte[] eByte = null;
			int lg16 =(dataSize1/16)*16;
			if(lg16!=0){
				synchronized(cipherObject){
					try {
						eByte = cipher.doFinal(receiveByte1, 0, lg16);//0からlg16の範囲を暗号化する
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
						return true;
					} catch (BadPaddingException e) {
						e.printStackTrace();
						return true;
					}
					System.arraycopy(eByte, 0, sendByte, sftpsize, lg16);
				}

			}

			int modulo16 =dataSize1%16;//余り
			if(modulo16!=0){

					System.arraycopy(receiveByte1, lg16, sendByte, sftpsize+lg16, modulo16);

			}
		}

		try {
			bitmapClient.sendImage(sendByte, sftpsize + dataSize1 , false);//▲bitmap通信線へ画像を送る
			Log.d("BitmapBlkSnd", "BitmapSend, sndPjBlk2");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	
	private void OperationThrowImage(String BitmapPath,Bitmap captureBitmap,int cutSizeW,int CutSizeH,int imageCutXPosition,int imageCutYPosition,boolean call_capture,boolean autoSend){
			// The image is sent only when call_capture matches the current capture mode. The wait
			// flag is cleared either way.
			if(call_capture ==false){
				if(isCaptureMode ==false){
					this.OperationThrowImage( BitmapPath, captureBitmap, cutSizeW, CutSizeH, imageCutXPosition, imageCutYPosition,autoSend);
				}
			}
			else{
				if(isCaptureMode)
					this.OperationThrowImage( BitmapPath, captureBitmap, cutSizeW, CutSizeH, imageCutXPosition, imageCutYPosition,autoSend);	
				
			}
			m_waitSendFlag = false;
	}
	private void ThrowImage(String BitmapPath,Bitmap captureBitmap,int cutSizeW,int CutSizeH,int imageCutXPosition,int imageCutYPosition,boolean autoSend){
		// Nothing is queued or started while not live.
		if (m_isLive == false) {
			return;
		}

		synchronized (m_clSyncThrowImage) {
			
			if (captureBitmap != null) {
				createCacheData(captureBitmap, cutSizeW, CutSizeH, imageCutXPosition, imageCutYPosition, autoSend);
			}

			SendPoolObject sendPoolObject = new SendPoolObject(autoSend, false);
			int ret = poolListAdd(sendPoolObject);
			// A nonzero result means the object was not queued, so its bitmap is released here.
			if (ret != 0 && sendPoolObject.bitmap != null && sendPoolObject.bitmap.isRecycled() == false){
				sendPoolObject.bitmap.recycle();
				sendPoolObject.bitmap = null;
			}
		
			//前のスレッドが生きていないかどうか？
			if (poolTask == null) {
				// The send thread is created when none exists and replaced when the old one has
				// finished. The disconnect alarm is set only for a captured bitmap.
				poolTask = new SendPoolThread(this);// listner = this
				poolTask.start();
				
				if (captureBitmap != null) {
					DisconnectAlarmSet();
				}
				
			} else {
				if (poolTask.isAlive() == false) {
					poolTask = null;
					poolTask = new SendPoolThread(this);
					poolTask.start();

					if (captureBitmap != null) {
						DisconnectAlarmSet();
					}
					
				} else {
					if (captureBitmap != null) {
						DisconnectAlarmSet();
					}
				}
			}
		}

		
	}
	
	
	private void OperationThrowImage(String BitmapPath,Bitmap captureBitmap,int cutSizeW,int CutSizeH,int imageCutXPosition,int imageCutYPosition,boolean autoSend){
		this.ThrowImage( BitmapPath, captureBitmap, cutSizeW, CutSizeH, imageCutXPosition, imageCutYPosition,autoSend);
	}
	
	/**
	 * JPEGデータを送信プールに登録します<br>
	 * @return 9:ライブ状態でない 11:サイズ不一致または未登録 それ以外:poolListAddの戻り値
	 */
	private int OperationThrowImageForAIDL(byte[] jpegData ,int JPEGwidth ,int JPEGheight ,int orientation,int imageCutXPosition, int imageCutYPosition,int cutSizeW, int CutSizeH, boolean autoSend ,boolean pjExpandFlag){
		
		int ret;
		// m_isLiveフラグがONか確認
		if(m_isLive == false){
			//m_isLiveがオフ
			ret = 9;
			return ret;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the JPEG header is read, so outWidth and outHeight are known without decoding
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpegData , 0,  jpegData.length,options);
		ret = 11;
		// The declared size must equal the decoded size, otherwise 11 is returned and nothing is
		// queued.
		if((JPEGwidth != options.outWidth)||(JPEGheight != options.outHeight)){
			return ret;
		}
		SendPoolObject sendPoolObject = null;
		
		// For a size different from the projector's, autoSend uses the cut/orientation form.
		// Otherwise the image is accepted only if it fits within the projector, and a larger image
		// is logged and left unqueued with result 11.
		if ((m_pj_width != options.outWidth) || (m_pj_height != options.outHeight)){
		// 画像生成
	
			if (autoSend){
				sendPoolObject = new SendPoolObject("", null, cutSizeW, CutSizeH, imageCutXPosition, imageCutYPosition,  false, jpegData ,JPEGwidth, JPEGheight,orientation ,false );
			}else if (( m_pj_width >= options.outWidth) && ( m_pj_height >= options.outHeight)){
				sendPoolObject = new SendPoolObject(jpegData ,JPEGwidth, JPEGheight, false ,false );
			}else{
				Log.e("AIDL", "SIZE ERROR  PJ-SIZE width:" + m_pj_width + " height:" + m_pj_height + " JPG-SIZE width:" + options.outWidth + " height:" + options.outHeight);
			}
		}else{
			sendPoolObject = new SendPoolObject(jpegData ,JPEGwidth, JPEGheight, false ,false );
		}
		
		// An object flagged with errorFlag is not queued, and 11 is returned.
		if ((sendPoolObject != null) && (true != sendPoolObject.errorFlag)) {
			ret = poolListAdd(sendPoolObject);
			if (ret != 0 && sendPoolObject.bitmap != null && sendPoolObject.bitmap.isRecycled() == false){
				sendPoolObject.bitmap.recycle();
				sendPoolObject.bitmap = null;
			}
			
	
			//前のスレッドが生きていないかどうか？
			if (poolTask == null) {
				poolTask = new SendPoolThread(this);// listner = this
				poolTask.start();
			} else {
				if (poolTask.isAlive() == false) {
					poolTask = null;
					poolTask = new SendPoolThread(this);
					poolTask.start();
				}
			}
		}
		
		return ret;
	}

	/** 画面ビットマップをプロジェクターに送信します<br>
	 */
	public void OperationThrowImage(String filepath ,Bitmap cBitmap, boolean isSndBlck, boolean isThreadCall, boolean autoSend, Boolean pjExpandFlag, byte[] pjImgBuffer, int pjImgWidth, int pjImgHeight) {
		int receiveByteLength = 0;
		byte[] receiveByte = null;

		Thread.yield();
		// drawObject serialises whole frames, so header fields and the shared offsets are not
		// interleaved between senders.
		synchronized (drawObject) {
			
			if (m_isLive == false){
				
				return;
			}
			
			if (m_isOnStopStatus == true){
				
				return;
			}
					
			// コネクションの接続・切断制御
			try {
				// The bitmap socket is opened at most once. After a successful connect the flag
				// stays set and later calls reuse the connection.
				if (m_isBitmapSocket == false){
					if(bitmapClient.ConnectServer(currentProjector.getPjIpAddr(), BITMAP_PORT)){
						m_isBitmapSocket = true;
					} else {
											
						return;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// 画像データが無い場合は黒画像を送信
			if ((cBitmap == null) && (pjImgBuffer == null)){
				// With neither a bitmap nor a buffer, a black frame of the projector size is sent
				// instead.
				sendPJBlackColor();
				return;
			}

			if (pjImgBuffer == null){
				m_preSendWidth = cBitmap.getWidth();
				m_preSendHeight = cBitmap.getHeight();

				// データ作成
				int sendCount = 0;

				ByteArrayOutputStream byteArrayOutputStream = null;

				int quality = 60;
				if (filepath != null && filepath.toUpperCase().endsWith("PNG")){
					quality = 95;
				}

				// 500KB未満になるまで画質を下げて圧縮
				for (sendCount = 0; sendCount < 5; sendCount++){
					if (byteArrayOutputStream != null){
						try {
							byteArrayOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					byteArrayOutputStream = new ByteArrayOutputStream();
					cBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);

					if (512000 >  byteArrayOutputStream.size())
						break;

					quality = quality-10;
				}

				pjImgWidth  = cBitmap.getWidth();
				pjImgHeight = cBitmap.getHeight();

				// データ作成
				int dataSize1 = byteArrayOutputStream.size();
				byte [] sendByte1 = byteArrayOutputStream.toByteArray();
				receiveByte = sendByte1;
				receiveByteLength = dataSize1;
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				
				// 前回より小さい画像の場合は先に黒画像を送信
				if ((m_preSendWidth > pjImgWidth) || (m_preSendHeight > pjImgHeight)){
					// A black frame is sent first whenever the new image is narrower or shorter
					// than the previous one in either dimension.
					sendPJBlackColor2();
				}
				m_preSendWidth = pjImgWidth;
				m_preSendHeight = pjImgHeight;
				receiveByte = pjImgBuffer;
				receiveByteLength = pjImgBuffer.length;
			}

			// 投影画面の中央に配置
			x_offset = (m_pj_width - pjImgWidth) / 2;
			// Centres the image on the projector. A 1024x768 screen with an 800x600 image gives
			// offsets 112 and 84.
			y_offset = (m_pj_height - pjImgHeight) / 2;
			// Only a positive odd x offset is made even: 1024 - 801 gives 111, which becomes 110.
			// Java's % returns -1 for a negative odd value, so that case is left as is.
			if(x_offset%2==1)
				x_offset--;
			int headerSize;
			int headerOffset;
			// In the expanded header the image offset field is always 4 less than the header size.
			if (pjExpandFlag){
				headerSize = 28;
				headerOffset =24;
			}else{
				headerSize = 24;
				headerOffset =20;
			}

			byte[] sendByte = new byte[headerSize + receiveByteLength];
			m_datasize = receiveByteLength;

			sendByte[0]  = (byte)0x04;//	ファイル送信プロトコルコード（SFTP ver4）
			sendByte[1]  = (byte)0x01;//	データ形式 JPEG
			if(m_displayMode==1)
				sendByte[2] = (byte)0x88;//	データ形式2 RLE_BMP/YUV/INC/BLK
			else
				sendByte[2] = (byte)0x80;//	データ形式2 RLE_BMP/YUV/INC/BLK
			sendByte[3] = 0;//	ファイル操作コード 常にRUNで送信

			sendByte[4] = 3;//	データ形式3 IMGFILE(JPG)/Multi
			sendByte[5] = (byte)0x00;//	予約

			// image_offset
			sendByte[6] = (byte)((headerOffset >>  8) & 0xff);
			sendByte[7] = (byte)((headerOffset   ) & 0xff);


			// data_size
			sendByte[8]  = (byte)((receiveByteLength >> 24) & 0xff);
			sendByte[9]  = (byte)((receiveByteLength >> 16) & 0xff);
			sendByte[10] = (byte)((receiveByteLength >>  8) & 0xff);
			sendByte[11] = (byte)((receiveByteLength ) & 0xff);
			
			// width 画像の幅
			sendByte[12] = (byte)((pjImgWidth>> 8) & 0xff);
			sendByte[13] = (byte)((pjImgWidth   ) & 0xff);

			// height 画像の高さ
			sendByte[14] = (byte)((pjImgHeight >> 8) & 0xff );
			sendByte[15] = (byte)((pjImgHeight    )  & 0xff );

			// PJWindowView座標(幅)
			sendByte[16] = (byte)((x_offset >> 8) & 0xff);
			sendByte[17] = (byte)((x_offset   ) & 0xff);

			// PJWindowView座標(高さ)
			sendByte[18] = (byte)((y_offset >> 8) & 0xff);
			sendByte[19] = (byte)((y_offset   ) & 0xff);
			
			//プロジェクター画面サイズ（幅）
			sendByte[20] = (byte)((m_pj_width >> 8) & 0xff);
			sendByte[21] = (byte)((m_pj_width   ) & 0xff);
			
			//プロジェクター画面サイズ（高さ）
			sendByte[22] = (byte)((m_pj_height >> 8) & 0xff);
			sendByte[23] = (byte)((m_pj_height   ) & 0xff);
			
			// With the expand flag, bytes 16-19 are zeroed, bytes 20-23 carry the image size, and
			// the projector size moves to the extra bytes 24-27, overwriting the layout written
			// above.
			if (pjExpandFlag){
				sendByte[2] = (byte)0x98;//	データ形式2 RLE_BMP/YUV/INC/BLK
				
				sendByte[16] = (byte)0x00;
				sendByte[17] = (byte)0x00;

				// PJWindowView座標(高さ)
				sendByte[18] = (byte)0x00;
				sendByte[19] = (byte)0x00;

				sendByte[20] = (byte)((pjImgWidth >> 8) & 0xff);
				sendByte[21] = (byte)((pjImgWidth ) & 0xff);

				sendByte[22] = (byte)((pjImgHeight >> 8) & 0xff);
				sendByte[23] = (byte)((pjImgHeight ) & 0xff);
				
				sendByte[24] = (byte)((m_pj_width >> 8) & 0xff);
				sendByte[25] = (byte)((m_pj_width) & 0xff);
				
				sendByte[26] = (byte)((m_pj_height >> 8) & 0xff);
				sendByte[27] = (byte)((m_pj_height) & 0xff);
			}
			

			// データ部の暗号化(16バイト単位の部分のみ暗号化)
			if(receiveByteLength != 0){
				byte[] eByte = null;
				// Only the largest multiple of 16 bytes is passed to the cipher, and the remainder
				// is copied after it unencrypted. For 1000 bytes, lg16 = 992 and 8 bytes are sent
				// as is.
				int lg16 =(receiveByteLength/16)*16;
				if(lg16!=0){
					// The shared Cipher is used by both black-image senders and this method, so
					// each doFinal call runs under cipherObject.
					synchronized(cipherObject){
						try {
							eByte = cipher.doFinal(receiveByte, 0, lg16);//0からlg16の範囲を暗号化する
						} catch (IllegalBlockSizeException e) {
							e.printStackTrace();
						} catch (BadPaddingException e) {
							e.printStackTrace();
						}
						System.arraycopy(eByte, 0, sendByte, headerSize, lg16);
					}

				}
				int modulo16 =receiveByteLength%16;//余り
				if(modulo16!=0){
						System.arraycopy(receiveByte, lg16, sendByte, headerSize+lg16, modulo16);
				}
			}

			try {
				Log.d("Send Data Size","Data Size,Size="+(sendByte.length)/1024+"KB");
				bitmapClient.sendImage(sendByte, headerSize + m_datasize , autoSend);//▲bitmap通信線へ画像を送る
			} catch (Exception ex) {
				ex.printStackTrace();
			}				

		}

		receiveByte = null;
		System.gc();
	}


	public void OperationThrowImageSeparate(
			boolean pjBroadCastFlagTemp, Boolean pjExpandFlag, 
			byte [] pSendBuff, int iDataWid, int iDataHei, int iStartY, 
			boolean lastsend) {
		
		Thread.yield();
		int dataByteNum = 0;
		int tcpDataSize = 0;
		int xOffset = 0;
		int headerSize;
		int headerLength;
		
		// The state checks, the socket open and the send run under drawObject, so callers send one
		// segment at a time.
		synchronized (drawObject) {
			// 解除指示されたら抜ける
			if (!m_isLive) {
				return;
			}

			if (m_isOnStopStatus) {
				return;
			}

			// If the connect fails or throws, m_isBitmapSocket stays false and the next call tries
			// again.
			try {
				// 「ソケットオープントリガイベント」
				if (m_isBitmapSocket == false) { // bitmap socket status false
					// bitmap socket connect
					if (bitmapClient.ConnectServer(
							currentProjector.getPjIpAddr(), BITMAP_PORT) == false) {
						return;
					}
					m_isBitmapSocket = true; // bitmap socket status true
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// pSendBuff is null
			if (pSendBuff == null) {
				// A null buffer sends black instead of image data, once the socket is open.
				sendPJBlackColor();	// ブラック送信
				return;
			}

			// send file data
			dataByteNum = pSendBuff.length;
			// Centers the image horizontally: a 1024-wide projector and an 800-wide image give
			// 112.
			xOffset = (m_pj_width - iDataWid) / 2;
			y_offset = iStartY;

			// Odd offsets are rounded down to even, so 1024 - 801 gives 111 and then 110. A
			// negative odd value has remainder -1 and stays as it is.
			if (xOffset % 2 == 1) {
				xOffset--;
			} 
			x_offset = xOffset;

			// the expanded header carries the projector size in 4 extra bytes
			if (true == pjExpandFlag.booleanValue()) {
				// The length field in bytes 6-7 is always 4 less than the header size.
				headerSize = 28;
				headerLength = 24;
			} else {
				headerSize = 24;
				headerLength = 20;
			}

			// DATA FOR TRANSFER DATA SIZE
			tcpDataSize = headerSize + dataByteNum;
			byte[] temp = new byte[tcpDataSize];

			m_datasize = dataByteNum;

			temp[0] = 4;
			temp[1] = 1;
			// Byte 2 is a flag byte: 0x80 marks the last segment and 0x08 is added in display mode
			// 1.
			if (lastsend) {
				if (m_displayMode == 1) {
					temp[2] = (byte) 0x88;
				} else {
					temp[2] = (byte) 0x80;
				}
			} else if (m_displayMode == 1) {
				temp[2] = 0x08;
			} else {
				temp[2] = 0x00;
			}
			temp[3] = 0;
			// The multi-byte fields below are big-endian. A 70000-byte payload (0x00011170) is
			// written as 00 01 11 70 in bytes 8-11.
			temp[4] = 3;
			temp[5] = 0;
			temp[6] = (byte) (headerLength >> 8 & 0xff);
			temp[7] = (byte) (headerLength & 0xff);
			temp[8] = (byte) (dataByteNum >> 24 & 0xff);
			temp[9] = (byte) (dataByteNum >> 16 & 0xff);
			temp[10] = (byte) (dataByteNum >> 8 & 0xff);
			temp[11] = (byte) (dataByteNum & 0xff);
			temp[12] = (byte) (iDataWid >> 8 & 0xff);
			temp[13] = (byte) (iDataWid & 0xff);
			temp[14] = (byte) (iDataHei >> 8 & 0xff);
			temp[15] = (byte) (iDataHei & 0xff);
			temp[16] = (byte) (x_offset >> 8 & 0xff);
			temp[17] = (byte) (x_offset & 0xff);
			temp[18] = (byte) (iStartY >> 8 & 0xff);
			temp[19] = (byte) (iStartY & 0xff);
			temp[20] = (byte) (m_pj_width >> 8 & 0xff);
			temp[21] = (byte) (m_pj_width & 0xff);
			temp[22] = (byte) (m_pj_height >> 8 & 0xff);
			temp[23] = (byte) (m_pj_height & 0xff);

			// Expanded mode overrides the normal layout. The offsets in bytes 16-19 are zeroed,
			// the image size moves to 20-23 and the projector size goes to 24-27. Flags 0x18/0x98
			// are used whatever the display mode.
			if (true == pjExpandFlag.booleanValue()) {
				if (lastsend) {
					temp[2] = (byte) 0x98;
				} else {
					temp[2] = 0x18;
				}
				temp[16] = 0;
				temp[17] = 0;
				temp[18] = 0;
				temp[19] = 0;
				temp[20] = temp[12];
				temp[21] = temp[13];
				temp[22] = temp[14];
				temp[23] = temp[15];
				temp[24] = (byte) (m_pj_width >> 8 & 0xff);
				temp[25] = (byte) (m_pj_width & 0xff);
				temp[26] = (byte) (m_pj_height >> 8 & 0xff);
				temp[27] = (byte) (m_pj_height & 0xff);
			}

			// jpeg data encryption
			if (dataByteNum != 0) {
				// Only whole 16-byte blocks go through the cipher. For a 1000-byte image, 992
				// bytes are encrypted and the last 8 are copied as they are.
				int encryptSize = dataByteNum / 16 * 16;
				// whole 16 byte blocks are encrypted
				if (encryptSize != 0) {
					byte[] encryptedData = null;
					// The cipher is shared, so doFinal calls are serialized on cipherObject.
					synchronized (cipherObject) {
						try {
							encryptedData = cipher.doFinal(pSendBuff, 0, encryptSize);
						} catch (IllegalBlockSizeException e) {
							e.printStackTrace();
						} catch (BadPaddingException e) {
							e.printStackTrace();
						}
						System.arraycopy(encryptedData, 0, temp, headerSize, encryptSize);
					}
				}

				// the remainder is sent as is
				int remainder = dataByteNum % 16;
				if (remainder != 0) {
					System.arraycopy(pSendBuff, encryptSize, temp, headerSize + encryptSize, remainder);
				}
			}

			try {
				Log.d("Send Data Size", "Data Size,Size=" + 
						tcpDataSize / 1024 + "KB");

				// m_datasize + headerSize equals tcpDataSize, so the whole buffer is sent.
				bitmapClient.sendImage(temp, m_datasize + headerSize, pjBroadCastFlagTemp);
			} catch (Exception e) {
				e.printStackTrace();  
			}
			System.gc();
		}
	}

	public int poolListAdd(SendPoolObject path) {
		int returnValue = -1;
		int listsize = sendPoolList.size();
		String lastfileTemp = "";

		// 13 means a stop is in progress, and nothing is queued.
		if (true == m_bStopOperation) {
			return 13;
		}

		// In VueMagic mode nothing is queued, but 0 is still returned.
		if (true == currentProjector.getVueMagicMode()) {
			returnValue = 0;
			return returnValue;
		}

		Log.d("SendFile_AddSize", "SendFile_AddSize, " + listsize);

		// iSendPoolList count setting
		if (sendPoolList.size() <= 1) {
			sendPoolList.add(path);

			lastfileTemp = "";
			Log.d("SendFile_Add", "SendFile_Add, " + path.m_path);
		} else {
			lastfileTemp = sendPoolList.get(sendPoolList.size() - 1).m_path;

			sendPoolList.set(sendPoolList.size() - 1, path);
			Log.d("SendFile_AddMax", "SendFile_AddMax, " + lastfileTemp + "->"
					+ path.m_path);
			returnValue = 12;
		}

		if (returnValue == -1) {
			returnValue = 0;
		}

		return returnValue;
	}

	public void poolListRemove(SendPoolObject path) {
		if (sendPoolList.size() > 0) {
			Log.d("WMService", "3:SendFile_Remove, " + path.m_path);
			sendPoolList.remove(path);
		}
	}

	/**
	 * Each completed send starts the pool thread again for the next queued entry.
	 */
	@Override
	public void onComplete() {
		CreatePoolTask();
	}

	/**
	 * A new SendPoolThread is started whenever entries remain. The previous reference is dropped
	 * without being stopped.
	 */
	private void CreatePoolTask() {
		if (0 < sendPoolList.size()) {
			if (poolTask == null) {
				poolTask = (SendPoolThread) new SendPoolThread(this);
				poolTask.start();
			} else {
				poolTask = null;
				poolTask = (SendPoolThread) new SendPoolThread(this);
				poolTask.start();
			}
		}
	}

	private void createCacheData(Bitmap bitmapData, int iOriWid, int iOriHei, 
			int iOriX, int iOriY, boolean bPicture) {
		int iBmpWidth;
		int iBmpHeight;
		int iSciX;
		int iSciY;
		int iDestH;
		int iDestW;
		float fScaleX;
		float fScaleY;
		float fScaleR;
		Canvas callPhotoImage;
		Rect clRectOri;

		if (bitmapData == null || (true == bitmapData.isRecycled())) {
			return;
		}

		if (m_CacheBitmap == null || (true == m_CacheBitmap.isRecycled())) {
			createCasheBitmap(this.m_pj_width, this.m_pj_height);
		}

		callPhotoImage = new Canvas(m_CacheBitmap);
		callPhotoImage.drawColor(Color.BLACK);
		clRectOri = new Rect(iOriX, iOriY, iOriX + iOriWid, iOriY + iOriHei);

		iBmpWidth = m_CacheBitmap.getWidth();
		iBmpHeight = m_CacheBitmap.getHeight();

		// Fits the source rectangle into the cache bitmap, keeping its aspect ratio and centering
		// it on black. For 1920x1080 into 1024x768, the scale is min(0.533, 0.711) = 0.533, giving
		// a 1024x576 destination at top 96.
		fScaleX = iBmpWidth / (float) iOriWid;
		fScaleY = iBmpHeight / (float) iOriHei;
		fScaleR = fScaleX < fScaleY ? fScaleX : fScaleY;

		iDestW = (int) (iOriWid * fScaleR);
		iDestH = (int) (iOriHei * fScaleR);

		iSciX = (iBmpWidth - iDestW) / 2;
		iSciY = (iBmpHeight - iDestH) / 2;

		m_clRectCacheBitmap.left = iSciX;
		m_clRectCacheBitmap.top = iSciY;
		m_clRectCacheBitmap.right = iSciX + iDestW;
		m_clRectCacheBitmap.bottom = iSciY + iDestH;
		callPhotoImage.drawBitmap(bitmapData, clRectOri, m_clRectCacheBitmap,
				new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

		// Detaches the canvas from the cache bitmap.
		callPhotoImage.setBitmap(null);
	}

	/**
	 * Ends the live session: notifies the projector, blacks out the screen and closes the connections.
	 */
	private void FinishData(boolean bLiveStop) {
		boolean bFin;
		boolean isrecce;

		Log.d("DEBUG_TEST", new DebugInfo() + "FinishData");
		
		bFin = true;
		// The beacon state is read before it is cleared, so the end beacon is sent only if a
		// beacon was running.
		isrecce = this.m_isBeacon;
		m_isBeacon = false;
	
		// vue magic mode
		if (currentProjector != null
				&& true == currentProjector.getVueMagicMode()) {
			
			// VueMagic disconnect command
			m_clVuMgicOpt.SendDisconnectOperation();
			
			currentPackage = "";
			currentProjector = null;
			// Communication control variable
			this.m_isLive = false;
			
			// Screen shot related stop
			setSendScreenShot(false, m_oneshot_flg);
			
			// Timer reset for check disconnection
			DisconnectAlarmSet();
			
			// call back
			liveStopCallback(m_bReLiveStart);
			return;
		}
		
		try {

			if (currentProjector != null && udpSocket != null && isrecce) {
				Log.d("WMService", "700 fin");
				createBeaconCommand(InetAddress.getByName(currentProjector
						.getPjIpAddr()), bFin);
				udpSocket.send(m_BeaconSendPacket);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NetworkOnMainThreadException e) {
			e.printStackTrace();
		}
		
		// Close UDP socket
		CloseUpdSock();

		// If the init connection is open
		if (initClient.isConnected()) {
			// Makes poolListAdd refuse new images while the session closes. Everything from here
			// on, including the stop callback, runs only while the init connection is open.
			m_bStopOperation = true;

			// wait for the sending list to empty
			for (int i = 0; i < 5; i++) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (sendPoolList.size() == 0) {
					break;
				}
			}

			try {
				// sending black
				if (bitmapClient.isConnected()) {
					sendPJBlackColor();
					Thread.sleep(1000);// ブラックアウトの間をあける
				}
			} catch (Exception e) {

				e.printStackTrace();

			}

			// QUIT meesage
			InitMsgSend("QUIT\r\n".getBytes(), true, false);

			// close the connection
			try {
				initClient.CloseServer(bLiveStop, true);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The Wi-Fi profile is kept when the live session restarts or the style changes.
			if (false == m_bReLiveStart && false == m_bStyleChange) {
				Log.d("DEBUG_TEST", new DebugInfo() + "DeleteProfile");

				DeleteProfile();
			}

			// call back
			liveStopCallback(m_bReLiveStart);
		}
	}

	private void DeleteProfile() {

		// Below API 29, projector profiles are removed from the saved networks. From API 29 on,
		// the process is unbound from the requested network instead.
		if (Build.VERSION.SDK_INT < 29) {
			try {
				WifiManager wm = (WifiManager) this.getApplicationContext()
						.getSystemService(WIFI_SERVICE);

				List<WifiConfiguration> networkingList = wm
						.getConfiguredNetworks();
				for (int i = 0; i < networkingList.size(); i++) {

					// Matches SSIDs of at least 29 characters that start with PD2 or Proj, either
					// directly or after the quote that saved SSIDs are wrapped in.
					if (networkingList.get(i).SSID.length() >= 29) {
						if ((((networkingList.get(i).SSID.subSequence(1, 4))
								.equals("PD2")) || ((networkingList
								.get(i).SSID.subSequence(0, 3))
								.equals("PD2")))) {
							wm.removeNetwork(networkingList.get(i).networkId);
							try {
								// Pauses 1 s after each removal.
								Thread.sleep(1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							if (((networkingList.get(i).SSID.subSequence(1, 5))
									.equals("Proj")) || ((networkingList
									.get(i).SSID.subSequence(0, 4))
									.equals("Proj"))) {
								wm.removeNetwork(networkingList.get(i).networkId);
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				// Reconnects to the network saved before the projector connection, then re-enables
				// the other networks without making any of them exclusive.
				if (backupNetID != -1) {
					wm.enableNetwork(backupNetID, true);
					for (WifiConfiguration wifi : wm.getConfiguredNetworks()) {
						wm.enableNetwork(wifi.networkId, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				if (null!= MainApplication.getInstance().mNetworkCallback && null!= MainApplication.getInstance().mNetworkCallback) {
					MainApplication.getInstance().setNetwork(null);
					connectivityManager.unregisterNetworkCallback(MainApplication.getInstance().mNetworkCallback);
					Log.d("DEBUG_TEST", new DebugInfo() + "unregisterNetworkCallback");
					// Passing null clears the process binding, so traffic uses the default network
					// again.
					connectivityManager.bindProcessToNetwork(null);
					Log.d("DEBUG_TEST", new DebugInfo() +"unbindProcessToNetwork");
				}
			}catch (IllegalArgumentException e) {
				Log.e("TAG", e.getMessage() + "");
			}
		}
	}

	private int getScreenRotation() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int orientation = 2;
		int rotation;
		try {
			// getRotation is looked up by reflection. If it is missing, the orientation chooses
			// between 0 (portrait) and 90, and any other failure gives 0.
			rotation = (Integer) display.getClass().getMethod("getRotation")
					.invoke(display);
		} catch (NoSuchMethodException e) {
			// no getRotation(): derive it from the orientation
			int displayOrientation = display.getOrientation();
			if (displayOrientation == 0) {
				displayOrientation = getResources().getConfiguration().orientation;
				if (displayOrientation == 0) {
					if (display.getWidth() == display.getHeight()) {
						orientation = 3;
					} else if (display.getWidth() < display.getHeight()) {
						orientation = 1;
					}
				} else {
					orientation = displayOrientation;
				}
			} else {
				orientation = displayOrientation;
			}
			return orientation == 1 ? 0 : 90;
		} catch (Exception e) {
			return 0;
		}
		// Rotation values 1, 2 and 3 map to 90, 180 and 270 degrees.
		switch (rotation) {
		case 1:
			return 90;
		case 2:
			return 180;
		case 3:
			return 270;
		default:
			return 0;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binds only for intents whose action is the interface's class name; any other intent gets
		// null.
		if (IWMServiceIF.class.getName().equals(intent.getAction())) {
			Log.d("WMService", "onBind:OK");
			return this.serviceIf;
		} else {
			Log.d("WMService", "onBind:NG");
			return null;
		}
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Manage profile name
		setPreferenceForIndexNum(0); 

		this.bitmapClient = new TcpClient(this.bitmapListetner, "Bitmap");//TCPClient
		this.initClient = new TcpClient(this.initListener, "Init");
		this.commandClient = new TcpClient(this.commandListener, "Command");
		m_clPjListOpt = new ProjectorStatusListOperation();
		m_clVuMgicOpt = new VueMagicOperation(this);
		projectorStatusList = readFile("PJLIST.dat");
		if (projectorStatusList == null) {
			projectorStatusList = new ArrayList<ProjectorStatus>();
		}
		m_clPjListOpt.createList((ArrayList<ProjectorStatus>) projectorStatusList);

		// oneshot
		getMenuOneShot();
		// time out
		getMenuTimeOut();
		// screen saver start
		getMenuSsStart();
		// screen saver loop
		getMenuSsLoop();
		// screen saver interval
		getMenuSsInterval();
		// wide
		getMenuWide();

		// The menu values must be read first, because this call uses m_oneshot_flg and the cache
		// size below depends on m_wide.
		setSendScreenShot(false, m_oneshot_flg);

		m_shotdown = new ShutdownBroadcastReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(m_shotdown, iFilter);

		// Register events that capture the change of wifi signals
		m_receiver = new WifiBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(m_receiver, intentFilter);

		// Create a thread
		this.m_threadPc = createPeriodicalCommunicationThread();
		this.m_threadPc.start();	
		Log.d("DEBUG_TEST", new DebugInfo() +"initWiFiSetting");
		initWiFiSetting();	// Initialize saved WiFi settings
		// The XGA setting gives a 1024x768 cache bitmap; any other wide setting gives 1280x800.
		if (true == m_wide.equals(getText(R.string.wide_xga))) {
			m_iDeviceViewWidth = 1024;
			m_iDeviceViewHeight = 768;
		} else {
			m_iDeviceViewWidth = 1280;
			m_iDeviceViewHeight = 800;
		}
		createCasheBitmap(m_iDeviceViewWidth, m_iDeviceViewHeight);
		//wifi
		m_passwordList = new ArrayList<HashMap<String, String>>() ;
	}
	
	public void timelog(String tag, long x) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(x);
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH);
		int d = cal.get(Calendar.DATE);
		int ho = cal.get(Calendar.HOUR_OF_DAY);
		int mi = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		int ms = cal.get(Calendar.MILLISECOND);

		// Calendar months start at 0, hence the +1.
		Log.d("TIME:" + tag, y + "/" + (m + 1) + "/" + d + " " + ho + ":" + mi
				+ ":" + s + ":" + ms);

	}

	private void startContentObserver() {
		// Each slot holds -1 and 0 until its watched folder yields images.
		for (int i = 0; i < m_timePs.length; i++) {
			// default value is -1 ;if there is no files
			m_timePs[i] = -1;
		}
		for (int i = 0; i < m_fileFs.length; i++) {
			// default value is 0
			m_fileFs[i] = 0;
		}
		m_TotalFileNum = getTotalFileNum();
		setInfoMakerSave();
		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,contentObserver);
		// Index i also addresses the six-slot arrays, so observationPath must not have more than
		// six entries.
		for (int i = 0; i < observationPath.length; i++) {
			// get steady bucket id 
			String bkId = getBucketId(observationPath[i]);
			if (bkId == null || bkId.equals("")) {
				m_timePs[i] = -1;
				m_fileFs[i] = 0;
			} else {
				
				// Sorted newest first, so the first row holds the latest datetaken; the row count
				// is the folder's image total.
				Cursor cursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { "datetaken" },
						"(_data like '%png' or _data like '%jpg' or _data like '%jpeg') AND (bucket_id = ?)",
						new String[] { bkId }, "datetaken desc");

				if (cursor != null) {

					if (true == cursor.moveToFirst()) {
						long dt = cursor.getLong(0);
						if (m_timePs[i] < dt) {
							m_timePs[i] = dt;
						}
					}
					m_fileFs[i] = cursor.getCount();
					cursor.close();
				}
				timelog("", m_timePs[i]);
			}
		}
	}
	
	private void stopContentObserver() {
		getContentResolver().unregisterContentObserver(contentObserver);
	}
	
	public long getTotalFileNum() {
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.DATA },
				"_data like '%png' or _data like '%jpg' or _data like '%jpeg'",
				null, null);
		// Returns 0 when the query gives no cursor.
		long r = 0;
		if (cursor != null) {

			r = cursor.getCount();
			cursor.close();
		}
		return r;
	}
	
	public String getBucketId(String dir_path) {
		String path = searchFiles(dir_path, null);
		String bucketId = "";
		// No matching file means no bucket, and the caller treats "" as a folder with no images.
		if (path.equals("")) {
			return "";
		}

		// MediaStore only
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.BUCKET_ID }, "_data=?",
				new String[] { path }, null);

		if (cursor != null) {
			// On an empty result getString throws, the exception is caught, and "" is returned.
			cursor.moveToFirst();
			try {
				bucketId = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID));
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return bucketId;
	}

/**
 * ライブキャスト機能実装クラス
 */

    /**
     * ファイルの存在を確認する
     * 指定したパターンに一致するファイルがあれば、そのファイルパスを返す
     *
     * @param dir_path ディレクトリパス
     * @param extension ファイル名の正規表現（nullなら全ファイル対象）
     * @return ファイルパス（見つからなければ空文字）
     */
    public String searchFiles( String dir_path , String extension ){

        // ディレクトリのファイル配列を取得
        File mydir = new File( dir_path );
        // listFiles returns null when the path is not a readable directory. In that case the
        // result is the empty string.
        File files[] = mydir.listFiles();
        String filename = "";

        if( files != null ){
            // ファイルの個数だけtryする
            for( int i = 0 ; i < files.length ; i++ ){
                // The pattern is a regular expression that must match the whole name; for example
                // ".*\\.dat" matches "a.dat" but not "a.dat.bak". The first match in listFiles
                // order is returned, and that order is not fixed.
                String tmpFileName = files[ i ].getName();
                // それぞれのファイル名に対して下記の処理
                if( extension == null || tmpFileName.matches( extension ) ){

                    // パス = ディレクトリ + ファイル名
                    filename = mydir.getPath() + "/" + tmpFileName;

                }
                if( !filename.equals( "" ) ){

                    return filename;
                }
            }
        }
        return filename;
    }


    /************************************************
    *  ファイル読み込み
    * @param filename　ファイル名
    * @return 読み込んだプロジェクタ一覧（失敗時はnull）
    *************************************************/
    public ArrayList<ProjectorStatus> readFile(String filename) {
        Log.d("DEBUG_TEST", new DebugInfo() + "start");
        // Stays null when opening or reading fails, so callers must check for null.
        ArrayList<ProjectorStatus> ret = null;
        FileInputStream fin     = null;    //ファイル入力ストリーム
        ObjectInputStream oin 	= null;    //オブジェクト入力ストリーム
        try {
            //ファイル入力ストリームを生成
            fin = this.openFileInput(filename);
            //オブジェクト入力ストリームを生成
            oin = new ObjectInputStream(fin);
            ret = (ArrayList<ProjectorStatus>)oin.readObject();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The object stream is closed first, then the file stream. Each close has its own
                // try so that a failure in one does not skip the other.
                if(oin != null) {
                    oin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if(fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("DEBUG_TEST", new DebugInfo() + "show ret:" + new Gson().toJson(ret));
        Log.d("DEBUG_TEST", new DebugInfo() + "end");
        return ret;
    }

    /**
     * 自動切断アラームを受けたときの振る舞い指定
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);
        // The intent can be null when the system restarts the service, so both it and its extras
        // are checked.
        if(intent != null && intent.getExtras() != null) {
            String msg = intent.getExtras().getString("WMALARM");
            if (msg != null && msg.equals("DisconnectAlarm")) {
                Log.d("DisconnectAlarm","DISCONNECT");
                // ライブキャスト終了要求
                ServiceController.getInstance().liveStop(getPackageName());
            }
        }
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * サービス終了時の処理
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("WMService", "### onDestroy");

        // Screen shot sending is stopped and the alarm cancelled before the receivers are
        // unregistered and the WiFi settings reset.
        setSendScreenShot(false,m_oneshot_flg);
        DisconnectAlarmCancel();

        unregisterReceiver(m_shotdown);
        unregisterReceiver(m_receiver);		// WiFiの動的レシーバの解除

        initWiFiSetting();

        m_passwordList.clear();
        m_passwordList = null;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("WMService", "### onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i("WMService", "### onUnbind");
        super.onRebind(intent);
    }

    public void liveStartCallback( boolean reStart ) {
        synchronized (callbackList) {

            try{
                // RemoteCallbackList allows only one broadcast at a time, so it is locked here and
                // finishBroadcast is always called in finally. A RemoteException from one client
                // is caught inside the loop so that the other clients are still notified.
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onLiveStart(reStart);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }
    }

    public void passwordRequiredCallback() {
        synchronized (callbackList) {
            try{
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onPasswordRequired();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }
    }

    public void remoconRequiredCallback( ProjectorStatus projector ){
        synchronized (callbackList) {

            try{
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onRemoconStart( projector );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }
    }

    public void connectCheckRequiredCallback( ProjectorStatus projector ){
        synchronized (callbackList) {

            try{
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onConnectCheckStart( projector );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }

    }

    public void webSettingRequiredCallback( ProjectorStatus projector ,int kind){
        synchronized (callbackList) {

            try{
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onWebSettingStart( projector , kind );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }

    }

    public void liveStopCallback(boolean reStart) {
        synchronized (callbackList) {
            try{
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onLiveStop(reStart);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }
    }

    public void onError(final int iType,final int iErrCode) {

        synchronized (callbackList) {

                // Set before the clients are notified, so the cancel is already in place when they
                // react.
                isInitCancel = true;

                try{
                    int count = callbackList.beginBroadcast();
                    for(int i=0; i<count; i++) {

                        try {
                            callbackList.getBroadcastItem(i).onError(iType,iErrCode);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                }catch( Exception e ){

                }finally{
                    callbackList.finishBroadcast();
                }
        }
    }

    public void onErrorForVueMagic(final int iType, final int iErrCode) {

        // Runs on its own thread, so the caller is not blocked by the disconnect and the
        // broadcast. The live state is cleared before clients are told. The error is always
        // reported as type 0, code 2.
        Thread errNotification = new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != m_clVuMgicOpt) {
                    m_clVuMgicOpt.DisconnectOperationWithoutMsg();
                }

                currentPackage = "";
                currentProjector = null;

                m_isLive = false;
                setSendScreenShot(m_isLive, m_oneshot_flg);
                DisconnectAlarmSet();

                synchronized (callbackList) {
                    try {
                        isInitCancel = true;
                        int count = callbackList.beginBroadcast();
                        for (int i = 0; i < count; i++) {

                            try {
                                callbackList.getBroadcastItem(i).onError(0, 2);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (Exception e) {

                    } finally {
                        callbackList.finishBroadcast();
                    }
                }
            }
        });

        errNotification.start();
    }

    public void sentDataCallback( ) {
        synchronized (callbackList) {

            try{
                int modeCount = callbackList.beginBroadcast();
                for(int i=0; i<modeCount; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onSentData( );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }

        }

    }

    public void changeModeCallback( int mode ) {
        synchronized (callbackList) {

            try{

                int modeCount = callbackList.beginBroadcast();
                for(int i=0; i<modeCount; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onChangePjMode( mode );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){
                e.printStackTrace();
            }finally{
                callbackList.finishBroadcast();
            }

        }



    }

    public void changeImageSizeCallback( int sizeType ) {
        synchronized (callbackList) {

            try{
                int modeCount = callbackList.beginBroadcast();
                for(int i=0; i<modeCount; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onChangeImageSize( sizeType );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){
                e.printStackTrace();
            }finally{
                callbackList.finishBroadcast();
            }

        }



    }

    /**
     * リモコンスレッド起動メソッド
     * @param strip ipアドレス
     * @param strPackageName パッケージ名
     * @param check ConnectProjectorWifiOnlyへ渡すフラグ
     */
    private void RemoconStartThread(final String strip , final String strPackageName,final boolean check) {

        Thread remoconStart = new Thread(new Runnable() {
            @Override
            public void run() {

                // Mode 4 is used for remote control, 5 for connection check and 6 for web menu.
                // When connection_state is 0 after the attempt, no callback is sent. Otherwise
                // m_TmpCurrentProjector is passed as it stands after the connect call.
                ConnectProjectorWifiOnly(strip, strPackageName, 4,check);

                if(connection_state==0){return;}

                remoconRequiredCallback( m_TmpCurrentProjector );
            }
        });

        remoconStart.start();

    }

    /**
     * 接続確認スレッド起動メソッド
     * @param strip ipアドレス
     * @param strPackageName パッケージ名
     * @param check ConnectProjectorWifiOnlyへ渡すフラグ
     */
    private void ConnectCheckStartThread(final String strip , final String strPackageName,final boolean check) {

        Thread remoconStart = new Thread(new Runnable() {
            @Override
            public void run() {

                ConnectProjectorWifiOnly(strip, strPackageName, 5,check);

                if(connection_state==0){return;}
                connectCheckRequiredCallback( m_TmpCurrentProjector );
            }
        });

        remoconStart.start();

    }

    /**
     * WEBメニュースレッド起動メソッド
     * @param strip ipアドレス
     * @param strPackageName パッケージ名
     * @param kind WEBメニュータイプ
     * @param check ConnectProjectorWifiOnlyへ渡すフラグ
     */
    private void WebSettingStartThread( final String strip , final String strPackageName ,final int kind,final boolean check) {

        Thread webSettingStart = new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectProjectorWifiOnly(strip, strPackageName, 6,check);
                if(connection_state==0){return;}
                webSettingRequiredCallback(m_TmpCurrentProjector ,kind);
            }
        });

        webSettingStart.start();

    }

    /**
     * ライブ画像変更スレッド起動メソッド
     * @param iLivePrePos プリセットポジション
     * @param iType コマンドタイプ
     * @param selectMode 選択モード
     * @param iNewPos 選択ポジション値
     * @param ipStr 選択ipアドレス値
     */
    private void setStyleChangeThread(final int iLivePrePos , final int iType, final int selectMode, final int iNewPos, final String ipStr) {

        Thread styleChangeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                clMisCommand(iLivePrePos,iType,selectMode,iNewPos,ipStr);

            }
        });
        styleChangeThread.start();

    }

    /**
     * ライブ画像変更メソッド
     * @param iLivePrePos プリセットポジション
     * @param iType コマンドタイプ
     * @param iNewPos 選択ポジション値
     * @param selectMode 選択モード
     * @param ipStr 選択ipアドレス値
     */
    public void clMisCommand(int iLivePrePos,int iType,int selectMode,int iNewPos,String ipStr){

        // 判定に使うモード（開始時の値を保持し、モード変化を検出したら更新する）
        int liveMode = m_liveMode;
        boolean reStart = false;
        boolean liveStop = false;
        // Cleared at the start so that only a cancel set while this call runs can stop it.
        m_styleChangeCancel = false;
        int time =0;
        int modeNew = 0;

        if(iType == 21){
            m_bStyleChange = false;

            m_OldPosition=-1;
            // In modes 6 and 1, a switch to selectMode 2 or 3 stops live first. m_isOnStopStatus
            // and m_bReLiveStart are set before liveStop so that they are in place while it runs.
            // Positions outside 1..4 fall back to 1.
            if((liveMode==6||liveMode==1)&&(selectMode==2||selectMode==3)){
                m_isOnStopStatus = true;
                m_bReLiveStart = true;
                ServiceController.getInstance().liveStop(getPackageName());
                if(iNewPos<=0 || iNewPos>4){
                    iLivePrePos=1;
                    iNewPos=1;
                    setPreferenceForIndexNum(1);
                }

                if(iLivePrePos != iNewPos){
                    setPreferenceForIndexNum(iNewPos);
                    iLivePrePos = iNewPos;
                }
                liveStop=true;
            }

            // This is true only if another thread set the cancel flag after the reset above. The
            // restart flag is then dropped.
            if( true == m_styleChangeCancel ){
                m_bReLiveStart = false;
            }

            while(true){

                if( m_styleChangeCancel ){
                    break;
                }

                // Modes 0, 1, 2, 5 and 6 decide here only for selectMode 0 or 1. Any other
                // selectMode falls through to the checks below.
                if( (liveMode == 0) || (liveMode == 1) || (liveMode == 6)|| (liveMode == 5)|| (liveMode == 2) ){

                    if(selectMode==0){
                        // When position 0 is already in use, only the image size is changed to 6.
                        // Otherwise index 0 is saved and live is restarted.
                        if(iLivePrePos==0){
                            m_screenImageSize=6;
                            changeImageSizeCallback( 6 );
                        }else{
                            setPreferenceForIndexNum(0);
                            reStart=true;

                        }
                        break;
                    }else if(selectMode==1){
                        if(iNewPos<=0){
                            setPreferenceForIndexNum(1);

                            reStart=true;
                            break;
                        }
                        // A position above 4 leaves the loop with no change and no restart.
                        if(iNewPos>4){
                            break;
                        }
                        if(iLivePrePos==iNewPos){
                            m_screenImageSize=1;
                            changeImageSizeCallback( 1 );
                        }else{
                            setPreferenceForIndexNum(iNewPos);
                            reStart=true;
                        }
                        break;
                    }
                }

                if( (liveMode == 3) &&(selectMode==2) ){

                    if(iNewPos<=0){
                        setPreferenceForIndexNum(1);
                        reStart=true;
                        break;
                    }
                    // A position above 4 ends the loop with nothing done.
                    if(iNewPos<=4){
                        if(iLivePrePos==iNewPos){
                            m_screenImageSize=0;
                            changeImageSizeCallback( 0 );
                        }else{
                            // The old position is recorded only when mode 3 moves to a different
                            // position.
                            m_OldPosition=iLivePrePos;
                            setPreferenceForIndexNum(iNewPos);
                            reStart=true;
                        }
                    }
                    break;
                }

                if( (liveMode == 4) && (selectMode==3) ){
                    // Mode 4 accepts positions 1..16. Anything outside that range resets to 1 and
                    // restarts.
                    if(iNewPos<=0 || iNewPos>16){
                        iNewPos=1;
                        setPreferenceForIndexNum(1);
                        reStart=true;
                        break;
                    }
                    if(iLivePrePos==iNewPos){
                        m_screenImageSize=0;
                        changeImageSizeCallback( 0 );
                    }else{
                        setPreferenceForIndexNum(iNewPos);
                        reStart=true;
                    }
                    break;
                }


                // This point is reached only when no mode and selectMode case above ended the
                // loop. The control command for iType is sent, and the loop then waits for the
                // projector to report a mode change.
                sendMisCommand(m_ControllCommand[iType], ipStr);

                m_bStyleChange=true;
                DisconnectAlarmSet();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                if(liveStop){
                    String ip = (currentProjector.getSimpleIp()!=null)?currentProjector.getSimpleIp():currentProjector.getPjIpAddr();
                    String pNamePlusIp = currentProjector.getPjName() + ":" + ip;

                    ServiceController.getInstance().liveStart(pNamePlusIp, getApplication().getPackageName(),
                            false);


                    liveStop=false;
                    m_isOnStopStatus = false;

                    time = 0;
                    // Polls m_isLive every 100 ms. The limit of time > 20 gives up after 21
                    // sleeps, about 2.1 seconds, and goes on even if live never started.
                    while (true) {
                        if (m_isLive) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        time++;
                        if (time > 20) {
                            Log.e("DEBUG", "liveStart FALSE");
                            break;
                        }
                    }
                    modeNew = liveMode;
                }else{
                    modeNew = liveMode;
                }

                time = 0;
                while( true ){

                    if( m_styleChangeCancel ){
                        break;
                    }
                    modeNew = m_liveMode;
                    // A mode change counts only when the old or the new mode is 3 or 4; changes
                    // among other modes keep waiting. time==20 means twenty one-second polls have
                    // passed, about 20 seconds, with no such change.
                    if( ( (modeNew != liveMode) && ( (3==modeNew) || (4==modeNew) || (3==liveMode) || (4==liveMode) ) ) ||
                        (time==20) ){
                        break;
                    }

                    time++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // If the wait ended before time reached 20, either the mode changed or the change
                // was cancelled. Both go through continue: a new mode is judged again from the top
                // with reStart cleared, and a cancel is caught by the check at the top of the
                // loop.
                liveMode = modeNew;

                // モードが変化した場合は新しいモードで判定し直す
                if( time != 20 ){
                    reStart = false;
                    continue;
                }
                break;
            }

            // reStart is still true only if a branch set it and no later mode change cleared it.
            if(reStart){
                reLiveStart();
                DisconnectAlarmSet();
                reStart=false;
            }

        }else{
            // Command types other than 21 are sent as they are, with no mode checks and no
            // waiting. iType must be a valid index into m_ControllCommand.
            sendMisCommand(m_ControllCommand[iType], ipStr);
            DisconnectAlarmSet();
        }
        // Set on every path, including a cancel or a timeout.
        m_styleChangeComplete = true;
    }

	/**
	 * Sends str_tcp over TCP port 14000 and keeps the socket open one second before closing.
	 * Returns 0 once written, or -1 if the connection or the write throws.
	 */
	int sendMisCommand(byte[] str_tcp,String ip_address){
		 
	     Socket socket = null;
	     OutputStream dos = null;
	 
		int i_ret=-1;
	     try{
		  socket = new Socket(ip_address,14000);    
	      dos = socket.getOutputStream();
	      dos.write(str_tcp);
		  dos.flush();
		  try{
		  	Thread.sleep(1000);
		  }
		  catch(InterruptedException e){
			  e.printStackTrace();
		  }
		  i_ret=0;
	      }catch(Exception e){
			 e.printStackTrace();
	      } finally {
			 if(dos !=null) {
					try {
						dos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
			 if(socket!=null) {
			    	try {
			    		socket.close();
			    	} catch (IOException e) {
						e.printStackTrace();
					}
			    }
		}
	return i_ret;
	}

	/**
	 * m_isOnStopStatus stays true from the stop until liveStart returns. The session is restarted
	 * as "name:ip", preferring the simple IP. currentProjector must be set.
	 */
	private void reLiveStart() {
		m_isOnStopStatus = true;
		m_bReLiveStart = true;
		ServiceController.getInstance().liveStop(WMService.this.getPackageName());
		try {
			Thread.sleep(1000);
		}
		catch( InterruptedException ie) {
			ie.printStackTrace();
		}
		String semiIp; 
		if( this.currentProjector.getSimpleIp() != null ) {
			semiIp = this.currentProjector.getSimpleIp(); 
		} else {
			semiIp = this.currentProjector.getPjIpAddr();
		}
		String semiName= this.currentProjector.getPjName() + ":" + semiIp;
		ServiceController.getInstance().liveStart(semiName, getApplication().getPackageName(), false );
		m_isOnStopStatus = false;
		
		try {
			Thread.sleep(1000);
		}
		catch( InterruptedException ie) {
			ie.printStackTrace();
		}
		
	}
	public class WifiBroadcastReceiver extends BroadcastReceiver{
		final WifiManager wifiManager;

		/**
		 * Uses the enclosing service's application context, so this must be constructed only after
		 * the service is created.
		 */
		public WifiBroadcastReceiver()
		{
			wifiManager = (WifiManager)getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				Log.i("WMService","NETWORK STATE CHANGE");
				NetworkInfo mInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if(mInfo.isConnected() == true){
					isSsidConected = true;
				}else if(mInfo.isConnected() == false){
					isSsidConected = false;
				}
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String stCurrentSSID = wifiInfo.getSSID();
				if( stCurrentSSID != null ) {
					// An IP address of 0 means no address has been assigned yet, so a connection
					// without one starts nothing.
					if(wifiInfo.getIpAddress() != 0) {
						m_searchPjCount = 0;
						try{
							Thread.sleep(0);
						}
						catch(InterruptedException e){
							e.printStackTrace();
						}
						if( null == m_threadPc ){
							m_threadPc = createPeriodicalCommunicationThread();
						}
						// A thread just created above is not yet alive, so this branch always
						// replaces it with a new one and starts that. A running thread is left
						// alone.
						if( false == m_threadPc.isAlive() ){
							m_threadPc = null;
							m_threadPc = createPeriodicalCommunicationThread();
							m_threadPc.start();
						}
						// On the first connection m_lastSSID is null, so the projector list file
						// is kept. It is deleted only when the SSID changes between two
						// connections.
						if(m_lastSSID != null)
						{
							if( false == m_lastSSID.equals(stCurrentSSID)) {
								//SSIDが異なる場合はプロジェクタ一覧ファイルを削除する
								File deleteFile = getFileStreamPath("PJLIST.dat");
								if(deleteFile != null){
									if(deleteFile.exists()) {
										deleteFile.delete();
									}
								}
							}
						}
						m_lastSSID = stCurrentSSID;
					}
				}
			}else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
				isSsidScaned = true;
			}
		}
	}

	
	/**
	 * Returns the password of the first entry whose "pjname" equals the projector name, or null if
	 * none matches or there is no list.
	 */
	protected String checkPasswordList( ProjectorStatus projector ) {
		String password = null;
		if(m_passwordList != null) {
			int size = m_passwordList.size();
			for (int i = 0; i < size; i++) {
				Map<String, String> list = m_passwordList.get(i);
				String tmpidKey = (String)list.get("pjname");
				String	pwKey =  list.get("password");
				if( tmpidKey.equals(projector.getPjName())) {
					return pwKey;
				}
			}
		}
		return password;
	}

	protected void initWiFiSetting() {
		WifiManager wm;
		try{
			wm = (WifiManager)getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
			List<  WifiConfiguration> wlist = wm.getConfiguredNetworks();
			for (int i = 0; i < wlist .size(); i++){
				// Saved SSIDs are usually quoted, so "PD2" is checked both at index 1 and at index
				// 0.
				if (wlist.get(i).SSID.length() >= 29){
					if (wlist.get(i).SSID.subSequence(1,4).equals("PD2") || wlist.get(i).SSID.subSequence(0,3).equals("PD2") ){
						wm.removeNetwork(wlist.get(i).networkId);
					}
				}
			}

			// The list is read again after the removals, and every remaining network is enabled
			// without disabling the others.
			List< WifiConfiguration > l = wm.getConfiguredNetworks();
			for(WifiConfiguration i : l) {
				wm.enableNetwork(i.networkId, false);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}


	protected boolean createCasheBitmap(int iWidth ,int iHeight ){

		// The old bitmap is released before allocating. After a false return the cache fields must
		// not be reused.
		if( null !=	m_CacheBitmap   &&  true != m_CacheBitmap.isRecycled())
		{
			m_CacheBitmap.recycle();
			m_CacheBitmap    = null;
			m_clRectCacheBitmap = null;
		}
		try{
			//描画用bitmapのインスタンス化
			m_CacheBitmap    =  Bitmap.createBitmap(iWidth,iHeight,Bitmap.Config.ARGB_8888 );
			//描画用 スクリーン全体サイズのRECTインスタンス
			m_clRectCacheBitmap	=	new Rect (0,0,iWidth,iHeight);
		}catch (OutOfMemoryError e){
			e.printStackTrace();
			return false;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Appends without checking for an existing entry. Use updatePasswordList to replace one.
	 */
	protected void addPassWordInfo(String projectorChannel,String pjPassword) {
		HashMap<String, String> addMap = (HashMap<String, String>) new HashMap();;
		addMap.put("pjname",projectorChannel);
		addMap.put("password",pjPassword);
		 
		m_passwordList.add(addMap);
	}
	
	/**
	 * Removes only the first entry for this name and appends the new one at the end. A null
	 * password just deletes the entry.
	 */
	protected void updatePasswordList( String projectorChannel,String pjPassword) {
		int size = m_passwordList.size();
		for( int i=0;i<size; i++ ) {
			Map<String,String> list = m_passwordList.get(i);
			String tmpKey = (String)list.get("pjname");
			if( tmpKey.equals(projectorChannel) ) {
				m_passwordList.remove(i);
				break;
			}
		}
		if( pjPassword != null ) {
			addPassWordInfo(projectorChannel, pjPassword);
		}
	}

	/**
	 * Fire-and-forget UDP datagram to port 10000. No reply is read. A null IP sends nothing.
	 */
	protected void sendLedLightingThread(final String projectorIP){
		if( null == projectorIP   ) return;
		Thread th = new Thread( new Runnable(){
			public void run(){
				DatagramSocket socket = null;
				try{
					socket = new DatagramSocket();
					InetSocketAddress iaddr = new InetSocketAddress( projectorIP, 10000 );
					DatagramPacket packet = new DatagramPacket( PJ_LED_LIGHT_MSG, PJ_LED_LIGHT_MSG.length, iaddr );
					socket.send( packet );
				} catch ( SocketException e ) {
					e.printStackTrace();
				} catch( IOException e ) {
					e.printStackTrace();
				} finally {
					if( socket != null ) { socket.close(); }
				}
			}
		} );
		th.start();
	}

	protected void sendEnlargeReduceThread(final String projectorIP){
		if( null == projectorIP  ) return;
		Thread th = new Thread( new Runnable(){
			public void run(){
				DatagramSocket socket = null;
				try{
					socket = new DatagramSocket();
					socket.setSoTimeout(PJ_SEARCH_TIMEOUT);
					InetSocketAddress iaddr = new InetSocketAddress( projectorIP, 10000 );
					// The request is the fixed prefix followed by this device's unique setting id.
					byte[] msg = (PJ_ENLARGE_REDUCE_MSG+m_stUniqueSettingId).getBytes();
					// Replies longer than 24 bytes are cut to this buffer. The parser reads only
					// bytes 0 to 2, 15 and 16.
					byte[] dataBuf = new byte[24];
					DatagramPacket sendPacket = new DatagramPacket( msg, msg.length, iaddr );
					DatagramPacket revPacket  = new DatagramPacket(dataBuf,dataBuf.length); 
					socket.send( sendPacket );
					// Marked as unknown before the blocking receive, so a reader sees MAX_VALUE
					// until a reply is parsed. The receive gives up after PJ_SEARCH_TIMEOUT, and
					// the timeout is stored as MIN_VALUE.
					m_iEnlargeReduceStatus = Integer.MAX_VALUE;
					socket.receive( revPacket );
					byte[] revByte = revPacket.getData();
					// reply starting with "611": when byte 15 is '0', byte 16 holds the result ('0' to '3')
					if(54==revByte[0] && 49==revByte[1] && 49==revByte[2]){
						if(48==revByte[15]){
							if(48==revByte[16]){
								m_iEnlargeReduceStatus = 0;
							} else if(49==revByte[16]){
								m_iEnlargeReduceStatus = -1;
							} else if(50==revByte[16]){
								m_iEnlargeReduceStatus = -2;
							} else if(51==revByte[16]){
								m_iEnlargeReduceStatus = -3;
							} else {
								m_iEnlargeReduceStatus = Integer.MAX_VALUE;
							} 
						} else {
							m_iEnlargeReduceStatus = Integer.MAX_VALUE;
						}	
					} else {
						m_iEnlargeReduceStatus = Integer.MAX_VALUE;
					}
				} catch ( SocketException e ) {
					m_iEnlargeReduceStatus = Integer.MIN_VALUE;
					e.printStackTrace();
				} catch( IOException e ) {
					m_iEnlargeReduceStatus = Integer.MIN_VALUE;
					e.printStackTrace();
				} finally {
					if( socket != null ) { socket.close(); }
				}
			}
		} );
		th.start();
	}
	public native int checkSimpleSsid(byte[] pw, byte[] salt, byte[] iter, byte[] simpleSsid); 
	public native void createSimpleKey(byte[] ssid, byte[] mac);
	public native void createSsidKey(byte[] ssid, byte[] mac);
    public native void createTempKey(int[] param, byte[] salt, int salt_len);


    /**
     * One queued image. It holds either up to three JPEG blocks in m_SepaJpeg or a single JPEG in
     * jpegData.
     */
    class SendPoolObject {

        // JPEGデータ格納変数
        private byte[] jpegData                                                         = null;
        private int    jpegWidth                                                        = 0;
        private int    jpegHeight                                                       = 0;
		private float	zoom_x;
		private float	zoom_y;

        // Bitmap格納変数
        private Bitmap bitmap                                                           = null;

        // Project拡大フラグ格納変数
        private boolean pjExpandFlag                                                    = false;

        private String m_path = null;
        private boolean errorFlag                                                       = false;

        private boolean operationType                                                   = false;
        public boolean getOperationType() {
            return operationType;
        }

        class SeparateJpeg {

            private byte[] m_JpegData                                                    = null;
            private int    m_JpegWidth                                                   = -1;
            private int    m_JpegHeight                                                  = -1;
            private int    m_JpegOffsetY                                                 = -1;
            private int    m_JpegQuality                                                 = -1;
            private boolean m_JpegDisplay                                                = false;


            /**
             * Crops the given region of src and stores it as one JPEG. The region must lie inside
             * src. A null, recycled or too small src sets the enclosing object's errorFlag without
             * calling onError. onError(1, 1) is raised only when the last failure was an
             * OutOfMemoryError.
             */
            public SeparateJpeg(Bitmap src,int pmoffsetX,int pmoffsetY,int pmwidth,int pmheight,int pmquality, boolean RetryFlag, boolean pmdisplay) {
                // 元画像の範囲外を切り出そうとした場合はエラーとする
                boolean iserr = false;
                boolean iscerr = false;
                Bitmap dst = null;
                if ( (null == src) || (src.isRecycled()) ||
                        (src.getWidth() < pmoffsetX + pmwidth) || (src.getHeight() < pmoffsetY + pmheight) )
                {
                    iserr = true;
                    iscerr = false;
                }
                else
                {
                    for( int trycount=0; trycount < 3; trycount++ )
                    {
                        try
                        {
                            // A full-size request uses copy() so that dst is always a separate
                            // bitmap. That way dst.recycle() below can never recycle src, which
                            // the caller still needs for the next block.
                            if ( ( 0 == pmoffsetX ) &&
                                    ( 0 == pmoffsetY ) &&
                                    ( src.getWidth() == pmwidth ) &&
                                    ( src.getHeight() == pmheight ) )
                            {
                                dst = src.copy(src.getConfig(), true);
                            }
                            else
                            {
                                dst = Bitmap.createBitmap( src, pmoffsetX, pmoffsetY, pmwidth, pmheight );
                            }
                            iscerr = false;
                            iserr = false;
                            break;
                        }
                        catch(OutOfMemoryError e) {
                            // Requests a collection before the next crop attempt; three attempts
                            // are made in all.
                            System.gc();
                            e.printStackTrace();
                            iscerr = true;
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            iscerr = false;
                        }
                    }
                }

                if(null != dst) {
                    ByteArrayOutputStream s = null;

                    // Up to five encodings, each kept only if it is at most 512000 bytes. With
                    // RetryFlag the quality drops by 5 per try, so from 100 the tries are 100, 95,
                    // 90, 85, 80. Without it the same quality is repeated.
                    for( int trycount=0; trycount < 5; trycount++ )
                    {
                        try {
                            //JPEG圧縮
                            if ( null != s )
                            {
                                s.close();
                                s = null;
                            }
                            s = new ByteArrayOutputStream();
                            dst.compress(Bitmap.CompressFormat.JPEG, pmquality, s);
                            int size = s.size();
                            //500KB超なら再試行（RetryFlag指定時はquality 5下げる）
                            if ( 512000 < size )
                            {
                                if ( true == RetryFlag )
                                {
                                    pmquality -= 5;
                                }
                                iscerr = false;
                                iserr = false;
                                continue;
                            }

                            //JPEGデータを格納
                            m_JpegData = s.toByteArray();
                            m_JpegWidth = pmwidth;
                            m_JpegHeight = pmheight;
                            m_JpegOffsetY = pmoffsetY;
                            m_JpegQuality = pmquality;
                            m_JpegDisplay = pmdisplay;
                            s.close();
                            iscerr = false;
                            iserr = false;
                            break;
                        } catch(OutOfMemoryError e) {
                            System.gc();
                            e.printStackTrace();
                            iscerr = true;
                            iserr = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            iscerr = false;
                            iserr = true;
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            iscerr = false;
                            iserr = true;
                        }
                    }
                    // Only the JPEG bytes are kept, so the cropped bitmap is released here on
                    // every path that produced one.
                    dst.recycle();
                }
                else
                {
                    iserr = true;
                }

                // errorFlag belongs to the enclosing SendPoolObject, and the caller checks it
                // after each block.
                if(true == iserr) {
                    // エラー処理
                    errorFlag = true;
                    if(iscerr) {
                        onError(1, 1);
                    }
                }
            }
            
            public byte[] getData()
            {
                return m_JpegData;
            }

            public int getWidth()
            {
                return m_JpegWidth;
            }

            public int getHeight()
            {
                return m_JpegHeight;
            }

            public int getOffsetY()
            {
                return m_JpegOffsetY;
            }

            public int getQuality()
            {
                return m_JpegQuality;
            }

            public boolean getDisplay()
            {
                return m_JpegDisplay;
            }

            /**
             * Resets the fields to the same unset values the fields start with.
             */
            public void delete()
            {
                m_JpegData = null;
                m_JpegWidth = -1;
                m_JpegHeight = -1;
                m_JpegOffsetY = -1;
                m_JpegQuality = -1;
                m_JpegDisplay = false;
            }
        }

        /**
         * A null value makes Send use the single-image path.
         */
        private SeparateJpeg[] m_SepaJpeg                                               = null;

        /**
         * コンストラクタ キャッシュ画像からSendPoolオブジェクトを生成
         * 
         * @param operationType 操作種別
         * @param pjExpandFlag Project拡大フラグ
         */
        public SendPoolObject(boolean operationType, boolean  pjExpandFlag) {
            System.gc();

            this.operationType = operationType;
            this.pjExpandFlag = pjExpandFlag;

            // If m_CacheBitmap is null, the object is left with no data and errorFlag false.
            if (null != m_CacheBitmap)
            {
                Bitmap sendBitmap;
                Bitmap tmp;
                int width = m_CacheBitmap.getWidth();
                int height = m_CacheBitmap.getHeight();
                if ((width == m_pj_width) && (height == m_pj_height))
                {
                    sendBitmap = m_CacheBitmap;
                    tmp = null;
                }
                else
                {
                    sendBitmap = null;
                    try {
                        // プロジェクタ解像度に合わせて縮小・中央配置
                        sendBitmap = Bitmap.createBitmap(m_pj_width, m_pj_height , Bitmap.Config.RGB_565);
                        sendBitmap.eraseColor(Color.BLACK);
                        Canvas canvas = new Canvas(sendBitmap);
                        // In live modes 3 and 4 with display mode 0, only m_clRectCacheBitmap is
                        // scaled, so it must be non-null there.
                        if ( ( ( 3 == m_liveMode ) || ( 4 == m_liveMode ) ) && ( 0 == m_displayMode ) )
                        {
                            width = m_clRectCacheBitmap.right - m_clRectCacheBitmap.left;
                            height = m_clRectCacheBitmap.bottom - m_clRectCacheBitmap.top;
                        }
                        float scaleX = (float)m_pj_width / width;
                        float scaleY = (float)m_pj_height / height;
                        float scale = scaleX < scaleY ? scaleX : scaleY;
                        int left = (m_pj_width - (int)((float)width * scale)) / 2;
                        int top = (m_pj_height - (int)((float)height * scale)) / 2;
                        Rect dst = new Rect(left, top, left + (int)((float)width * scale),  top + (int)((float)height * scale));
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                        // The crop rectangle is the draw source for live mode 3 in any display
                        // mode, and for live mode 4 with display mode 0. Otherwise the whole
                        // bitmap is drawn.
                        if ( ( 3 != m_liveMode ) && ( ( 4 != m_liveMode ) || ( 0 != m_displayMode ) ) )
                        {
                            Rect src = new Rect(0, 0, width, height);
                            canvas.drawBitmap(m_CacheBitmap, src, dst, paint);
                        }
                        else
                        {
                            canvas.drawBitmap(m_CacheBitmap, m_clRectCacheBitmap, dst, paint);
                        }
                        canvas.setBitmap(null);
                        // tmp holds the scaled bitmap so it is recycled after encoding. It stays
                        // null when m_CacheBitmap is used directly, so the cache is never recycled
                        // here.
                        tmp = sendBitmap;

                    }  catch(OutOfMemoryError e) {
                        onError(1, 1);
                        errorFlag = true;
                        e.printStackTrace();
                        // On failure tmp still takes the partly built bitmap for release, and the
                        // null sendBitmap marks the error path below.
                        tmp = sendBitmap;
                        sendBitmap = null;
                    } catch(Exception e) {
                        errorFlag = true;
                        e.printStackTrace();
                        tmp = sendBitmap;
                        sendBitmap = null;
                    }
                }
                if(null != sendBitmap) {
                    // In VueMagic mode the unscaled m_CacheBitmap goes to m_clVuMgicOpt and the
                    // constructor returns before any JPEG is built. m_SepaJpeg and jpegData
                    // therefore stay null.
                    if ( ( null != currentProjector )  && ( true == currentProjector.getVueMagicMode() ) )
                    {
                        if(true == currentProjector.getVueMagicMode() )
                        {
                            m_clVuMgicOpt.SendImageDataForVueMagic(m_CacheBitmap);
                        }
                        return;
                    }

                    // Display mode 1 splits the image into 320-row blocks, at most three, covering
                    // at most 960 rows. For a height of 768: offsets 0, 320 and 640, and the last
                    // block is 128 rows high with its display flag set. Only a block that reaches
                    // the bottom row gets the display flag.
                    if ( 1 == m_displayMode )
                    {
                        // 320ライン毎に最大3ブロックへ分割
                        m_SepaJpeg = new SeparateJpeg[3];
                        int nSepaQuality = 100;
                        int nOffsetY;
                        int nHeight;
                        boolean nDisplay;
                        for( int tmpcnt = 0; tmpcnt < 3; tmpcnt ++ )
                        {
                            nOffsetY = tmpcnt * 320;
                            nDisplay = false;
                            if ( ( nOffsetY + 320 ) >= sendBitmap.getHeight() )
                            {
                                nDisplay = true;
                                nHeight = sendBitmap.getHeight() - nOffsetY;
                            }
                            else
                            {
                                nHeight = 320;
                            }

                            
                            m_SepaJpeg[tmpcnt] = new SeparateJpeg(sendBitmap, 0, nOffsetY, sendBitmap.getWidth(), nHeight, nSepaQuality, true, nDisplay);
                            // The break comes before the quality check, so nSepaQuality is the
                            // lowest quality among the blocks before the last one. The last block
                            // keeps whatever quality its own encoding reached.
                            if ( ( true == errorFlag )||
                                    ( true == nDisplay ) )
                            {
                                // エラーもしくは最後のブロックの場合
                                break;
                            }

                            if ( nSepaQuality >  m_SepaJpeg[tmpcnt].getQuality() )
                            {
                                nSepaQuality = m_SepaJpeg[tmpcnt].getQuality();
                            }
                        }
                        // Second pass: leading blocks are re-encoded at nSepaQuality with
                        // RetryFlag false, stopping at the first block already at that quality.
                        // Example: qualities 100, 90 give a minimum of 90, so block 0 is
                        // re-encoded at 90 and the pass stops at block 1.
                        if(false == errorFlag)
                        {
                            // 最小品質に揃えて再エンコード
                            for( int tmpcnt = 0; tmpcnt < 3; tmpcnt ++ ) {
                                if ( null != m_SepaJpeg[tmpcnt] )
                                {
                                    if ( nSepaQuality == m_SepaJpeg[tmpcnt].getQuality() )
                                    {
                                        // 最小品質のブロックに達したら終了
                                        break;
                                    }

                                    nOffsetY = m_SepaJpeg[tmpcnt].getOffsetY();
                                    nHeight = m_SepaJpeg[tmpcnt].getHeight();
                                    nDisplay = m_SepaJpeg[tmpcnt].getDisplay();
                                    m_SepaJpeg[tmpcnt].delete();
                                    m_SepaJpeg[tmpcnt] = null;
                                    m_SepaJpeg[tmpcnt] = new SeparateJpeg(sendBitmap, 0, nOffsetY, sendBitmap.getWidth(), nHeight, nSepaQuality, false, nDisplay);
                                }
                                if ( true == errorFlag )
                                {
                                    break;
                                }
                            }
                        }

                        // On any error every block is dropped and m_SepaJpeg becomes null, so Send
                        // never sends only some of the blocks.
                        if ( ( true == errorFlag )&&
                                ( null != m_SepaJpeg ) ) {
                            for( int tmpcnt = 0; tmpcnt < 3; tmpcnt ++ ) {
                                if ( null != m_SepaJpeg[tmpcnt] )
                                {
                                    m_SepaJpeg[tmpcnt].delete();
                                    m_SepaJpeg[tmpcnt] = null;
                                }
                            }
                            m_SepaJpeg = null;
                        }
                    }
                    else
                    {
                        // Single-image path: qualities 100, 95, 90, 85 and 80, keeping the first
                        // result of at most 512000 bytes. If all five are larger, jpegData stays
                        // null.
                        ByteArrayOutputStream s = null;
                        int _quality = 100;

                        for( int trycount=0; trycount < 5; trycount++ )
                        {
                            try
                            {       
                                //JPEG圧縮
                                if ( null != s )
                                {
                                    // The old stream is closed before a new one replaces it on
                                    // each retry.
                                    s.close();
                                }
                                s = new ByteArrayOutputStream();
                                sendBitmap.compress(Bitmap.CompressFormat.JPEG, _quality, s);
                                int size = s.size();
                                //500KB超ならquality 5下げて再試行
                                if ( 512000 < size )
                                {
                                    Log.d("DEBUG","SendPoolObject size Over" + size);
                                    _quality -= 5;
                                    continue;
                                }
                                
                                //JPEGデータを格納
                                jpegData = s.toByteArray();
                                jpegWidth = sendBitmap.getWidth();
                                jpegHeight = sendBitmap.getHeight();
                                s.close();
                                break;
                                
                            } catch(OutOfMemoryError e) {
                                onError(1, 1);
                                e.printStackTrace();
                                break;
                            } catch (IOException e) {
                                errorFlag = true;
                                e.printStackTrace();
                                break;
                            }
                            catch(Exception e) {
                                errorFlag = true;
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
                else
                {
                    errorFlag = true;
                }
                // Releases only the scaled copy made above, never m_CacheBitmap.
                if(null != tmp) {
                    tmp.recycle();
                }
            }
        }

        /**
         * コンストラクタ JPEGデータからSendPoolオブジェクトを生成
         * 
         * @param sendData JPEGデータ
         * @param width 幅
         * @param height 高さ
         * @param pjExpandFlag Project拡大フラグ
         * @param operationType 操作種別
         */
        public SendPoolObject(byte[] sendData, int width, int height, boolean pjExpandFlag, boolean operationType) {
            // sendData must not be null. toByteArray() returns a new array, so later changes to
            // the caller's array do not reach the queued data.
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            try {
                s.write(sendData);
            } catch (IOException e) {
                errorFlag = true;
                e.printStackTrace();
            }
            jpegData = s.toByteArray();
            jpegWidth = width;
            jpegHeight = height;
            this.pjExpandFlag = pjExpandFlag;
            this.operationType = operationType;
            try {
                s.close();
            } catch (IOException e) {
                errorFlag = true;
                e.printStackTrace();
            }
            m_path = "";
        }

		public SendPoolObject(String inpath , 
							  Bitmap dstBmp,
							  int w ,
							  int h ,
							  int x,
							  int y,
							  boolean operation,
							  byte[] inData,
							  int inDataWidth ,
							  int inDataHeight,
							  int pjConnectStatus,
							  boolean pjExpandFlag)
		{
			ByteArrayOutputStream stream = null;
			System.gc();

			this.operationType = operation;
			this.pjExpandFlag  = pjExpandFlag;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds    = true;
			options.inDither              = false; 
			Bitmap bmp=null;
			
			// This first pass decodes bounds only. A size of 0 or less means the data could not be
			// read, so the object is flagged as an error and no pixels are decoded.
			BitmapFactory.decodeByteArray(inData, 0, inData.length, options);
			int bmpWidth                  = options.outWidth;  
			int bmpHeight                 = options.outHeight; 
			
			if( !(bmpWidth>0 && bmpHeight>0) ) {
				errorFlag = true;
				return;
			}
			// Integer division gives the sample size. For example, 2048x1536 gives max(2, 2) = 2,
			// and 800x600 gives 0, which is raised to 1 below.
			int ratio =Math.max(bmpWidth/m_pj_width,bmpHeight/m_pj_height);
	
			if( ratio == 0 ) {
				ratio =1;
			}
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inSampleSize = ratio;
			try {
				bmp = BitmapFactory.decodeByteArray(inData,0,inData.length, options);
			} catch (OutOfMemoryError e) {
				errorFlag = true;
				e.printStackTrace();
				bmp = null;

			} catch (Exception e) {
				errorFlag = true;
				e.printStackTrace();
				bmp = null;
			}

			if( bmp !=null ) { 
				bmpWidth = bmp.getWidth();
				bmpHeight =bmp.getHeight();
	
				Bitmap reSizeBitmap=null;
				
				// Any frame that is not exactly m_pj_width by m_pj_height is drawn, centred, onto
				// a black frame of that size. A frame that already matches is used as is.
				if( !(bmpWidth == m_pj_width && bmpHeight == m_pj_height) ) {
					try{
						reSizeBitmap = Bitmap.createBitmap(m_pj_width  , m_pj_height , Bitmap.Config.RGB_565);
						reSizeBitmap.eraseColor(Color.BLACK);
						Canvas  canvas = new Canvas(reSizeBitmap );
						Rect srcRect = new Rect(0,0,bmpWidth,bmpHeight);
						Rect dstRect = null;
	
						double ratioWidth = (double)m_pj_width/(double)bmpWidth;
						double ratioHeight = (double)m_pj_height/(double)bmpHeight;
						double ratio_newImg = Math.min(ratioWidth,ratioHeight);
						int left = (int)(( m_pj_width - (double)bmpWidth *ratio_newImg ) / 2 );
						int top = (int)(( m_pj_height - (double)bmpHeight * ratio_newImg ) / 2);
						int right = (int)(left + (double)bmpWidth * ratio_newImg );
						int bottom = (int)(top+ (double)bmpHeight * ratio_newImg );
	
						dstRect = new Rect( left , top , right , bottom );
	
						Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
	
						canvas.drawBitmap(bmp,srcRect,dstRect,paint);
						// Detaches the bitmap from the canvas once drawing is done.
						canvas.setBitmap(null);
						
					}catch (OutOfMemoryError e){
						onError( 1, 1 );
						errorFlag=true;
						e.printStackTrace();
						if( null != reSizeBitmap ) {
							reSizeBitmap.recycle();
							reSizeBitmap=null;
						}
					} catch (Exception e){
						errorFlag=true;
						e.printStackTrace();
						if( null != reSizeBitmap ) {
							reSizeBitmap.recycle();
							reSizeBitmap=null;
						}
					}
								 
								 
					// The decoded source is freed here, so the null check below skips it on this
					// path.
					bmp.recycle();
					bmp=null;
				}else{
					reSizeBitmap = bmp; 
				}

				if( reSizeBitmap !=null) {
					
					// Up to five tries at quality 75, 70, 65, 60 and 55. The first result of at
					// most 500*1024 bytes is kept.
					int retryCount=5;
					int j_comp_persent=75;

					for(int i=0; i<retryCount; i++)
					{
						try {
						if(stream != null) {
							stream.close();
							stream = null;
						}
						stream = new ByteArrayOutputStream();
						reSizeBitmap.compress(Bitmap.CompressFormat.JPEG,j_comp_persent,stream);
						int j_size3 = stream.size();
						if( 500*1024 < j_size3 )
						{
						    Log.d("DEBUG","SendPoolObject size Over" + j_size3);
							j_comp_persent-=5;
						}else{
							jpegData = stream.toByteArray();
							jpegWidth = reSizeBitmap.getWidth();
							jpegHeight = reSizeBitmap.getHeight();
							stream.close();
							break;
						}
						
						} catch(IOException e){
							errorFlag=true;
							e.printStackTrace();
							break;
						} catch (Exception e) {
							errorFlag=true;
							e.printStackTrace();
							break;
						}
					}
					 
				} else {
					errorFlag=true;
				}
				if( null !=bmp) 
				{
					bmp.recycle();
					bmp=null;
				}
				if( null!=reSizeBitmap)
				{
					reSizeBitmap.recycle();
					reSizeBitmap=null;
				}
			}
		}

        /**
         * Decodes the image at cPath through its MediaStore content URI, downsampled towards
         * nWidth x nHeight and turned upright by its Exif orientation. Returns null for a null or
         * empty path, when the query returns no cursor, or when decoding fails. nWidth and nHeight
         * must be non-zero.
         */
        public Bitmap setmSrcPathJpeg(String cPath, int nWidth, int nHeight, boolean isThreadCall) {
            Bitmap srcBitmap = null;
            BitmapFactory.Options cBmFacOpt = null;
            ContentResolver cContentsResolver = null;
            InputStream in = null;
            long in_time = 0;

            // Exifから取得される回転・反転情報の初期化
            int nRotate = 0;
            int nFlip = 0;
            int nOrient = ExifInterface.ORIENTATION_UNDEFINED;
            ExifInterface objExif;
            int nSampleSize = 1;

            if((null == cPath) || (cPath.equals(""))) return null;
            cBmFacOpt = new BitmapFactory.Options();
            //Bitmapのサイズのみをファイルから読み出す。
            cBmFacOpt.inJustDecodeBounds = true;
            cBmFacOpt.inDither = false;
            BitmapFactory.decodeFile(cPath, cBmFacOpt);

            //Bitmapのサイズを取得
            int nImgWidth = cBmFacOpt.outWidth;
            int nImgHeight = cBmFacOpt.outHeight;

            // Integer division, so a source smaller than the target gives 0, which becomes 1; the
            // image is never upscaled. Example: 4000x3000 into 1024x768 gives 3 and 3, so the
            // sample size is 3. The decoder rounds this down to a power of two, 2.
            int siw_sample = nImgWidth/nWidth;
            int sih_sample = nImgHeight/nHeight;
            int sample = Math.max(siw_sample, sih_sample);
            if(sample == 0) nSampleSize = 1;
            else            nSampleSize = sample;

            cBmFacOpt.inJustDecodeBounds = false;
            //縮小サイズを設定
            cBmFacOpt.inDither = false;
            cBmFacOpt.inSampleSize = nSampleSize;

            //Exif情報によってBitmapを回転・反転
            try {
                objExif = new ExifInterface(cPath);
                nOrient = objExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // nFlip 1 is a vertical mirror and 2 a horizontal one. Transpose is 270 degrees
                // plus a vertical flip, and transverse is 90 degrees plus a vertical flip.
                // ORIENTATION_UNDEFINED is 0, so a missing tag falls to the default with no
                // rotation.
                switch(nOrient) {
                    case ExifInterface.ORIENTATION_NORMAL://正常（回転なし）
                        nRotate = 0;
                        nFlip = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90://90度回転
                        nRotate = 90;
                        nFlip = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180://180度回転
                        nRotate = 180;
                        nFlip = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270://270度回転
                        nRotate = 270;
                        nFlip = 0;
                        break;

                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        nRotate = 0;
                        nFlip = 2;
                        break;

                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        nRotate = 0;
                        nFlip = 1;
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        nRotate = 270;
                        nFlip = 1;
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        nRotate = 90;
                        nFlip = 1;
                        break;
                    default:
                        nRotate = nOrient;
                        nFlip = 0;
                        break;
                }
            } catch(IOException e) {
                e.printStackTrace();
                nRotate = 0;
                nFlip = 0;
            } catch(Exception e) {
                e.printStackTrace();
                nRotate = 0;
                nFlip = 0;
            }

            cContentsResolver = getContentResolver();
            String[] objProjection = new String[]{MediaStore.Images.Media._ID,};
            String objWhere = MediaStore.Images.Media.DATA + "=?";
            String[] objWhereArgs = new String[]{cPath,};
            Cursor cursor = cContentsResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, objProjection, objWhere, objWhereArgs, null);

            long _id = Long.MIN_VALUE;
            if(null == cursor) {
                return null;
            }
            else {
                cursor.moveToFirst();
                try {
                    Log.e("", "DB_Contents_THUMB_ID,==================================================================================");
                    // When several rows match the path, the _id of the last row is used.
                    // getColumnIndexOrThrow raises IllegalArgumentException if the column is
                    // absent, and that is caught below.
                    for(int i = 0;i < cursor.getCount();i++) {
                        _id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                        Log.e("", "DB_Contents_THUMB, _id="  + _id);
                        Log.e("", "DB_Contents_THUMB_ID,==================================================================================");
                        cursor.moveToNext();
                    }
                    Uri outgoingMultiwindowUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(_id));
                    in = cContentsResolver.openInputStream(outgoingMultiwindowUri);
                    in_time = System.currentTimeMillis();
                    srcBitmap = BitmapFactory.decodeStream(in, null, cBmFacOpt);
                    Log.e("", "Decode_Speed_File," + (System.currentTimeMillis()-in_time));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();

            //Exif情報による回転・反転が必要なら行う
            if((null != srcBitmap) && ((0 != nRotate) || (0 != nFlip))) {
                Matrix matrix = new Matrix();
                // Rotation is applied first, then the flip, so the flip acts on the rotated image.
                if ( 0 != nRotate )
                {
                    matrix.postRotate(nRotate);
                }
                if ( 1 == nFlip )
                {
                    matrix.postScale(1, -1);
                }
                else if ( 2 == nFlip )
                {
                    matrix.postScale(-1, 1);
                }
                srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            }
            if(null != srcBitmap) return srcBitmap;
            return null;
        }

        /**
         * Sends the blocks in order, stopping at the first null one, or else the single image.
         * Afterwards all image data is released, so each object is meant to be sent once.
         */
        public void Send(boolean operationType)
        {
            // Sendを開始
            if ( null != m_SepaJpeg )
            {
                for( int tmpcnt = 0; tmpcnt < 3; tmpcnt ++ )
                {
                    if ( null == m_SepaJpeg[tmpcnt] )
                    {
                        break;
                    }

                    // 画像データを送信
                    OperationThrowImageSeparate(operationType, pjExpandFlag, 
                            m_SepaJpeg[tmpcnt].getData(),
                            m_SepaJpeg[tmpcnt].getWidth(),
                            m_SepaJpeg[tmpcnt].getHeight(),
                            m_SepaJpeg[tmpcnt].getOffsetY(),
                            m_SepaJpeg[tmpcnt].getDisplay());
                }
            }
            else
            {
                // 静止画を送信
                OperationThrowImage(m_path, bitmap, false, false, operationType, pjExpandFlag, jpegData, jpegWidth, jpegHeight);
            }
            if ( null != bitmap )
            {
                if ( ( false == bitmap.isRecycled() ) )
                {
                    bitmap.recycle();        
                }
                bitmap = null;
                System.gc();
            }
            if ( null != jpegData )
            {
                jpegData = null;
            }
            if ( null != m_SepaJpeg ) {
                for( int tmpcnt = 0; tmpcnt < 3; tmpcnt ++ ) {
                    if ( null != m_SepaJpeg[tmpcnt] )
                    {
                        m_SepaJpeg[tmpcnt].delete();
                        m_SepaJpeg[tmpcnt] = null;
                    }
                }
                m_SepaJpeg = null;
            }
        }
    }

    /**
     * Consumer of sendPoolList. While m_isLive is true it sends the head item, removes it, and
     * pauses 100 ms. Once m_isLive turns false, any items still queued are discarded and the
     * listener gets onComplete.
     */
    class SendPoolThread extends Thread {

        private ISendPoolCompleteEventListener listener                                 = null;

        /**
         * コンストラクタ
         * 
         * @param obj ISendPoolCompleteEventListener
         */
        public SendPoolThread(ISendPoolCompleteEventListener obj) {
            super();
            try {
                this.listener = obj;
            } catch (Exception e) {
                this.listener = null;
            }
        }

        // QueueにpoolされたSendPoolObjectからデータを送信する
        // Thread停止までループを繰り返す
        @Override
        public void run() {
            super.run();

            while (m_isLive) {
                if((null != sendPoolList) && (0 < sendPoolList.size()))
                {
                    try {
                        long ttt = System.currentTimeMillis();
                        sendPoolList.get(0).Send(sendPoolList.get(0).getOperationType());
                        Log.e("SendPoolThread", "###sendPoolList.get(0).Send:" + (System.currentTimeMillis() - ttt));
                        Log.d("WMService", "1:Send_Method_Call");
                    } catch (Exception e) {
                        Log.d("SendFile", "SendFile_Error, " + e.getMessage());
                        e.printStackTrace();
                    }
                    finally {
                        // Removal sits in finally so an item whose Send threw is still dropped,
                        // rather than being retried at the head forever.
                        if((null != sendPoolList) && (0 < sendPoolList.size())) {
                            poolListRemove(sendPoolList.get(0));
                        }
                    }
                }
                try {
                    // An interrupt only cuts the pause short; the loop ends only when m_isLive
                    // turns false.
                    Thread.sleep(100);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if((null != sendPoolList) && (0 < sendPoolList.size())) sendPoolList.clear();

            if( null != listener) {
                listener.onComplete();
            }
        }
    }
}
