package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.zennolor.avc.pj.ActivityDisplay;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.MainApplication;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.QuickToastTask;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.WMUtility;
import com.zennolor.avc.pj.app.VueMagic.VueMagicApp;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @brief Live画面とメニュー画面を受け持つクラス
 * 
 * Live画面とメニュー画面を表示する
 * メニューは左右両方にあり、タッチ操作に応じて移動する
 */
/**
 * Remote Live activity
 */
@SuppressWarnings("deprecation")
public class WMLiveActivity extends Activity implements AdapterView.OnItemClickListener,
                                                View.OnClickListener, View.OnLongClickListener,
                                                DialogInterface.OnClickListener,
                                                IServiceEvent {

    // レイアウト
    private WMLiveMainLayout ml_WMLiveMainLayout =null;					// MultiTouchView をフレーム内に収めるためのレイアウト

    //画像のpixsel解像度
    /**
     * These default to XGA until the calculation runnable reads the screen setting from the
     * service.
     */
    // プロジェクタの横幅
    public int m_pj_width = 1024;
    /**
     * Both values are divisors in getMainLayoutSize, so neither may be set to 0.
     */
    // プロジェクタの縦幅
    public int m_pj_height = 768;

    /**
     * These are the same XGA and WXGA sizes that onWindowFocusChanged and m_clCalcRun write into
     * m_pj_width and m_pj_height, where they are written as literals.
     */
    private static final int NORMAL_VIEW_WIDTH = 1024;
    private static final int NORMAL_VIEW_HEIGHT = 768;
    private static final int MAX_VIEW_WIDTH = 1280;
    private static final int MAX_VIEW_HEIGHT = 800;

    //for ServiceAccess
    // プロジェクタの最初の検索完了フラグ
    private boolean m_bFirstPJSearchFinished = false; //PJ初回検索が終わったかどうか

    /**
     * While true, onError (for types other than 0 and 7), onPasswordRequired, onRemoconStart,
     * onConnectCheckStart and onWebSettingStart return at once, and onLiveStop shows no message.
     * onActivityResult clears it when the projector-list activity (request 10) or the QR activity
     * (request 20) returns.
     */
    public boolean m_bCallbackLock = false; //コールバックのロック

    //animation表示用変数
    private final static int ANIMATION_X = 100;

    //viewPagerViewSize
    // ディスプレイ幅
    private int displayWidht = 0;
    // ディスプレイ高さ
    private int displayHeight = 0;
    // スクロール量
    private int scrollX = 0;
    // DisplayMetrics:構造体
    // ディスプレイ情報
    private DisplayMetrics metrics = null;

    //live開始中かどうか
    // ライブ開始フラグ
    public boolean isLiveStart = false;

    /**
     * Bound to the thread that builds the activity, so the service callbacks and the timer thread
     * post view work through it instead of touching views themselves.
     */
    public Handler handler = new Handler();
    // メイン画面
    // ライブ画面
    RelativeLayout mainLayout = null;
    // 右サイドメニュー
    // メニュー画面右（コンテンツ）
    RelativeLayout menuRight = null;
    // 左サイドメニュー
    // メニュー画面左（プロジェクター）
    RelativeLayout menuLeft = null;

    //リストビュー
    // リストのインスタンス
    private ListView m_ContentsList =null;								// 静止画一覧リスト

    //リストビューのインデックス
    private TextView m_fileIndexTextView =null;							// 画像順序インデックス

    //ファイル選択modeの画面変更用
    // 画面遷移状態
    /**
     * Holds 1 while the contents menu on the right is open, 2 while the projector list on the left
     * is open, and 0 when neither is open.
     */
    // 表示中のビュー
    private int m_view = VIEW_MAIN;
    /**
     * m_view is compared against the literals 0, 1 and 2 throughout this class. VIEW_MULTI has the
     * same value as VIEW_MAIN.
     */
    private final static int VIEW_MAIN = 0;
    private final static int VIEW_RIGHT = 1;
    private final static int VIEW_LEFT = 2;
    private static final int VIEW_MULTI = 0;
    // アニメーション中ロック
    private boolean m_NowAnimation = false;

    //拡大縮小ボタン
    private ImageButton m_clEnlargeReduceBtn = null;

    //fullscreenModeかmlutiモードか判定用
    /*********************************************************************************/
    private static boolean m_allDisplayMode = false;

    //select状態を保持する変数
    // メニュー選択状態
    // 0: pictures, 1: documents
    /**
     * Any other value makes both CreateList methods query nothing.
     */
    // 0:image 1:pdf
    private int m_select = SELECT_PICT;
    private final static int SELECT_PDF = 1;
    private final static int SELECT_PICT = 0;

    //選択画面を保持する変数
    // 0: contents, 1: files, 2: pages, 3: thumbnails
    private int m_selectView = SELECT_VIEW_FOLDER;
    /**
     * changeSelectView stores 1, 2 or 3 as given and turns any other argument into 0. onKeyUp uses
     * the stored value to step back one level.
     */
    private final static int SELECT_VIEW_FOLDER = 0;
    private final static int SELECT_VIEW_FILE = 1;
    private final static int SELECT_VIEW_THUMBNAIL = 2;
    private final static int SELECT_VIEW_PICT_THUMBNAIL = 3;

    /**
     * This is the first field of a folder-list item "path:name:bucketId". FileSearchTask uses it
     * as the LIKE prefix for PDFs in that folder, and the folder-info dialog shows it.
     */
    private String m_dirPath = "";

    //ファイル選択後にファイルパスを保持
    // 画像再生中の画像ファイルパス
    public String m_filePath = "";

    //タッチスピナーで変更後のファイルパスを保持
    public String m_tmpFilePath = "";

    //ファイルのページ
    /** PDF ページ番号*/
    public int m_filePage = 0;

    //ファイルの総ページ数
    public int m_fileTotalPage = 0;

    //メイン表示ドキュメント保持パス
    String m_stMainDocPass = "";

    //サムネイル表示ドキュメント保持パス
    String m_stThmDocPass = "";

    /**
     * This is the page size for thumbnail paging. Both thumbnail tasks stop after the item whose
     * index plus one is a multiple of 30, so pages cover indexes 0..29, 30..59, and so on.
     */
    private int MAX_ITEM_COUNT_PER_PAGE = 30;
    /**
     * onConfigurationChanged sets this before calling setSelection, so the next onScroll call
     * returns without changing the scroll direction or the page buttons.
     */
    private boolean m_isLayoutChanged = false;

    /**
     * setBitmapInfo shows "page/total" in modePage and the file name otherwise. AddFileIndex and
     * MinusFileIndex always switch back to modePage.
     */
    private FileInofViewMode viewMode = FileInofViewMode.modePage;

    //ファイルインデックス表示
    //ボタン
    private RelativeLayout m_menuButtonLayout = null;									// 右下のボタン一覧
    //グラデーション
    private RelativeLayout m_GradientLayout =null;						// メニューレイアウトのグラデーション部分
    //ファイルインデックス
    private TextView m_FileIndexTextView_Land =null;							// 画像順序インデックス
    //スペーサー
    private RelativeLayout m_SpaserLayout =null;						// メニューレイアウトのスペーサ部分

    //ファイルインデックス画面遷移時の座標
    private int last_leftMargin = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE in either field means no saved position, and layout_Controller then leaves
     * the overlay where the layout put it.
     */
    private int last_topMargin = Integer.MIN_VALUE;

    //selectMode中のmenuPartsDefineConst
    //左側 表示、非表示タッチ
    private LinearLayout m_menuLeftTouch = null;						// 左メニューレイアウト(何もしないレイアウト)
    //左側 メーニュー表示、非表示テキスト
    private TextView 	m_menuLeftText = null;							// 左メニュー(名前付き）
    //左側 メーニュー表示、非表示ボタン
    private ImageButton m_menuLeft = null;								// 左メニューボタン
    //左側 テキスト部分グラデーション
    private LinearLayout m_menuLeftShadow = null;						// 左メニュー外の領域
    //上側 メニュー表示モニター表示ボタン表示枠
    private LinearLayout m_menuTopLayout = null;									// 写真一覧ボタン
    //上側 モニター表示ボタン
    private ImageButton m_menuTopLeft = null;							// 左上ボタン
    //上側 メニュー表示ボタン
    private ImageButton m_menuTopRight = null;							// 右上ボタン
    //右側 メーニュー表示、非表示ボタン
    private ImageButton m_menuRight = null;								// 右メニューボタン
    //右側 メーニュー表示、非表示テキスト
    private TextView 	m_menuRightText = null;							// 右メニュー(正面と同じ）
    //右側 テキスト部分グラデーション
    private LinearLayout m_menuRightShadow = null;						// 右メニュー外の領域
    //右側 表示、非表示タッチ
    private LinearLayout m_menuRightTouch = null;						// 右メニューレイアウト（何もしないレイアウト）

    //liveBtn
    //選択画面→liveModeを見るボタン
    private  ImageButton m_Prevbtn = null;							// 一つ前へ
    //liveMode→選択画面に戻るボタン
    private  ImageButton m_Nextbtn = null;							// 一つ次へ
    // レイアウト
    private RelativeLayout layout_controll = null;									// 写真一覧ボタン表示BASE

    //TEST
    private  ImageButton m_NextTest = null;							// 一つ次へ 確認用 拡大縮小のラベルに使用
    private  ImageButton m_PrevTest = null;							// 一つ前へ 確認用 拡大縮小のラベルに使用

    //選択画面のボタン類
    // マルチタッチ機能付きBitmap表示領域
    // BitmapViewのインスタンス
    private MultiTouchView m_BmpView;
    private ImageButton m_CameraBtn = null;									// カメラボタン
    private Button m_FileSelectBtn =null;								// ファイルボタン
    private ImageButton m_FolderInfoBtn = null;							// フォルダインフォボタン
    private Button m_FolderSelectBtn =null;								// フォルダボタン
    private Button m_NextImageBtn =null;								// 画面後半分を次へボタン
    private Button m_PDFSelectBtn =null;								// PDFボタン
    private Button m_PictSelectBtn =null;								// 静止画ボタン
    private Button m_PrevImageBtn =null;								// 画面前半分を前へボタン
    private Button m_QRActiveBtn =null;									// QR読み取りボタン
    private ImageButton m_SettingBtn = null;									// 設定ボタン
    private GridView m_ThumbnailView =null;								// 静止画一覧グリット・表示

    //スライドショウ
    int m_SlideshowInterval;
    /**
     * startSlideShow fills this and m_isSlideshowStart from the service's slideshow settings each
     * time a slideshow starts.
     */
    boolean m_isSlideshowLoop;
    boolean m_isSlideshowStart;

    //--------------------------------
    // ディスプレイサイズ、座標などの画面パラメータを算出する処理 (onCreate で生成)
    Runnable m_clCalcRun;

    // 端末の画面方向
    public int m_orientation;

    private static final int DISPLAY_FULLSCREEN = 0;

    private static final int DISPLAY_INDEX1 = 1;
    private static final int DISPLAY_INDEX2 = 2;
    private static final int DISPLAY_INDEX3 = 3;
    private static final int DISPLAY_INDEX4 = 4;

    private static final int FULLSCREEN_MODE = 1;
    private static final int MULTI_4_MODE = 2;
    private static final int INDEX_4_MODE = 3;
    private static final int INDEX_16_MODE = 4;

    /**
     * onLongClick creates this when pointer mode starts, and cancelPointerMode finishes it and
     * sets it back to null.
     */
    private PointerService m_clPointerService = null;           // Pointer制御クラス
    private boolean m_bPointerMode = false;
    // Layoutの縮小拡大率
    /**
     * Set in onWindowFocusChanged as the smaller of the two axis scale factors.
     */
    // ポインタ表示用
    private float m_PointerLayoutRate = 0;

    //select FloatingButton
    //マルチモード
    private ImageButton m_MultiBtn = null;									// マルチボタン
    //スライドショウモード
    private ImageButton m_SlideshowBtn = null;									// スライドショーボタン
    //マーカーモード
    private ImageButton m_MarkerBtn = null;									// マーカーボタン

    /** PDF analyzer */
    private PdfDocumentFileAnalyze m_clPdfDocFileAnalyze = null;	// PDFファイル分析

    /**
     * onClick writes the marker bitmap under the same name, using its own literal
     * "marker_bitmap.dat".
     */
    private static final String MARKER_BITMAP_FILE_NAME = "marker_bitmap.dat";

    // dismiss用
    ProgressDialog prgDiag = null;
    // dismiss用
    ProgressDialog m_prgDiagNoCancel = null;
    // dismiss用
    ProgressDialog m_NetwordChangeDialog = null;
    // dismiss用
    ProgressDialog m_NetwordChangeDialogNoCancel = null;
    /*********************************************************************************/
    /*********************************************************************************/
    // ダイアログ表示
    // ＩＰが未設定のダイアログ
    Dialog m_noIpTitleDialog = null;
    // 別ＰＣ使用ダイアログ
    Dialog m_otherUseDialog = null;

    //AsyncTask
    /** 非同期処理 ファイル内読み込み */
    private FileSearchTask m_FileSearchTask;
    // フォルダ検索タスク
    /** 非同期処理 フォルダ内読み込み */
    private FolderSearchTask m_FolderSearchTask;
    /** 非同期処理 画像一覧取得 */
    private PictureSearchTask m_PictureSearchTask;

    /**
     * These are ids for showDialog and onCreateDialog. The calls in this class pass the numbers
     * directly; for example, showDialog(1) builds prgDiag and showDialog(12) builds
     * m_prgDiagNoCancel.
     */
    private final static int CONNECT_PROGRESS_DIALOG = 1;     // 「無線接続中」ﾀﾞｲｱﾛｸﾞ
    private final static int CONNECT_PROGRESS_DIALOG_NO_CANCEL = 12;     // 「無線接続中」ﾀﾞｲｱﾛｸﾞ

    /**
     * onPause compares the top task's activity class name with this same string. When they match,
     * the slideshow keeps running.
     */
    private static final String UPDATE_DIALOG_CLASS_NAME = "com.google.android.gsf.update.SystemUpdateInstallDialog";

    private static final int NO_SD_STRAGE_DIALOG = 3;
    private static final int NO_FOLDER_DIALOG = 4;
    private static final int NO_DOC_FOLDER_DIALOG = 5;
    private static final int NO_FILE_DIALOG = 6;
    private static final int NO_DOC_FILE_DIALOG = 7;
    private static final int NO_IP_TITLE_DIALOG = 8;
    private static final int OTHER_USE_DIALOG = 9;
    private static final int NO_THUMBNAIL_DIALOG = 10;
    private static final int NO_THUMBNAIL_CANCEL_DIALOG = 11;
    private static final int EASY_REMOCON_DIALOG = 13;

    private static final int NETWORK_CHANGE_DIALOG = 14;
    private static final int NETWORK_CHANGE_DIALOG_NO_CANCEL = 15;

    // Preference
    private String m_preferenceName = "MultiMode";

    /**
     * Only one of these two is set, depending on whether the connected projector reports
     * conference mode. The cancel listener built in onCreateDialog clears both.
     */
    private Dialog m_multiModeDialog = null;
    private Dialog m_multiConferenceModeDialog = null;

    /**
     * Set to true whenever a remote dialog (id 2, 16 or 18) is built. The next tap on the Multi
     * button first cancels and removes the old dialogs and resets this flag.
     */
    private boolean m_isCreateRemocon = false;
    /** 画像選択ボタン ポジション番号 1,2,3,4 */
    private int m_tmpSelectButton = DISPLAY_INDEX1;

    private String m_userNameText = null;

    private boolean m_userNameToggleCheck = true;

    /** マルチモード 選択インデックス */
    private int m_selectIndexForMulti = 0;

    private static final boolean INITSTATE_INIT = true;

    private static final int BREST_NONAME_MODE = 5;
    private static final int BREST_FULLSCREEN_MODE = 6;

    private static final int MULTIMODE_MODERATOR_DIALOG = 16;
    //dialog
    /** MULTIモードダイアログ */
    private ImageButton m_index1Button = null;
    private ImageButton m_index2Button = null;
    private ImageButton m_index3Button = null;
    private ImageButton m_index4Button = null;

    // 表示モード
    private Button m_modeButton = null;

    // 名前表示切替
    private ToggleButton m_showNameButton = null;

    // リモコン操作
    private ImageButton m_upperButton = null;
    private ImageButton m_rightButton = null;
    private ImageButton m_leftButton = null;
    private ImageButton m_downButton = null;
    private ImageButton m_enterButton = null;

    private EditText m_userNameEditText = null;

    private TextView m_modeSelectText = null;
    private Spinner m_spinner = null;

    // FullScreen
    private static final int SPINNER_FULLSCREEN = 0;
    // マルチ4画面
    private static final int SPINNER_MULTI4 = 1;
    //インデックス4画面
    private static final int SPINNER_INDEX4 = 2;
    //インデックス16画面
    private static final int SPINNER_INDEX16 = 3;

    /**
     * These are substrings of folder paths. FolderSearchTask.CreateList drops every folder whose
     * full path contains any of them; "/." removes every folder with a component that starts with
     * a dot.
     */
    private static final String IGNORE_PATH_NAME[] =
    {
        "com.google.android.apps.docs",
        "Android/dtgsync",
        "/."
    };

    /** PJモードステータス */
    private int m_pjMode = -1;


    /**
     * Because the field is static, every instance of the activity shares this one monitor.
     * AddFileIndex and MinusFileIndex change m_fileIndex under it.
     */
    private static Object        lockObj = new Object();

    /**
     * These are command numbers for checkAsynctask. onClick passes 7, 8, 9, 10 and 11 as literals
     * for the four cursor buttons and the enter button, and 21 to apply a display mode.
     */
    private static final int CONTROL_UPPER = 7;
    private static final int CONTROL_DOWN = 8;
    private static final int CONTROL_LEFT = 9;
    private static final int CONTROL_RIGHT = 10;
    private static final int CONTROL_ENTER = 11;
    private static final int CONTROL_MULTI = 21;  //マルチ画面リモコン

    private static final int LIVE_NO_SEND = 0;

    //エラータイプ定義
    public final static int ERRTYPE_MEMORY = 1;          // メモリ不足系
    /**
     * These are the errType values that arrive in onError. That method compares them as literals:
     * 0, 4, 5, 6 and 7 share one path, while 1, 2 and 3 each have their own.
     */
    private final static int ERRTYPE_NOTCONNECT = 2;     // プロジェクタ接続状態系
    private final static int ERRTYPE_SEARCH = 3;         // 接続プロジェクタ系
    private final static int ERRTYPE_REMOCON = 4;        // リモコン系
    private final static int ERRTYPE_CONNECT_CHECK = 5;  // 接続チェック系
    private final static int ERRTYPE_WEB_SETTING = 6;
    private final static int ERRTYPE_CONNECT_IPSEARCH = 7;

    private final static int ERRTYPE_CONNECT = 0;        // 接続画面共通

    //エラーのパラメータ
    public final static int ERRCODE_MEMORY    = 1;             // メモリ不足系
    /**
     * These are the code values that onError switches on for the connection error types. Several
     * names share a number with codes in the other groups (ERRCODE_MEMORY, ERRCODE_NOIP and
     * ERRCODE_NOTCONNECT are all 1).
     */
    private final static int ERRCODE_CONNECTION = 1;
    private final static int ERRCODE_DESCONNECTED = 2;         // 無線未接続
    private final static int ERRCODE_RUN_SINGLEMODE = 3;
    private final static int ERRCODE_PASSWORD_ERR = 4;
    public final static int ERRCODE_NOT_APP_MODE = 5;
    private final static int ERRCODE_PJ_POWER_OFF = 6;             // 電源OFF系
    private final static int ERRCODE_CUTIN = 7;              // カットイン系
    private final static int ERRCODE_STYLE_CHANGE = 8;             // スタイルシート変更系
    private final static int ERRCODE_CHANGE_NON_APP_MODE = 9;
    private final static int ERRCODE_DIFF_PROJECTOR = 10;
    private final static int ERRCODE_NOT_APP_MODE_AND_NOW_STANDBY = 11;
    private final static int ERRCODE_RUN_SINGLEMODE_RECONNECT = 12;

    public final static int VUEMAGIC_CTL_DIALOG = 18;
    public static final int VUEMAGIC_PASSWORD_DIALOG = 19;

    private final static int CANNOT_USE_PDFRENDER = 17;

    private static final int ERRCODE_NOTCONNECT = 1;

    /**
     * onActivityResult handles only requests 10, 20 and 200, so a result from the camera activity
     * started with 14 passes through without action.
     */
    public static final int REQUEST_CAMERA = 14;
    public static final int REQUEST_QRSEARCH = 20;

    private final static int ERRCODE_NOIP        = 1;
    private final static int ERRCODE_UDP         = 2;                        //UDP Multicast 無し
    private final static int ERRCODE_ANOTHER_PRG_SEARCH = 3;

    private static final boolean INITSTATE_BOOTED = false;

    public final static int PASSWARD_DIALOG = 0;              //password設定画面

    private final static int MULTIMODE_DIALOG = 2;

    // PJ検索処理
    private PJSearchFeature m_PJSearchFeature = null;					// プロジェクタ検索機能
    private static final int REQUEST_IPSEARCH   = 10; //IPSearch終了時

    /**
     * onCreate and onConfigurationChanged write these widths, in dp, into the left menu as the
     * literals 430 and 350.
     */
    private static final int PJSEARCH_WIDTH_LANDSCAPE = 430;
    private static final int PJSEARCH_WIDTH_PORTLATE = 350;

    //画像サイズ設定
    private final int IMG_SIZE_160x120 = 0;
    private final int IMG_SIZE_640x480 = 1;
    private final int IMG_SIZE_1024x768 = 2;
    private final int IMG_SIZE_ALL_DISPLAY = 4;
    /**
     * This holds the projector image-size setting with bit 0x04 masked off; -1 means it has not
     * been read yet. onLongClick enables pointer mode only when the value is 2.
     */
    private int m_imageSize = -1;

    //非同期処理クラス群
    private clMisCommand m_clMisCmd = null;
    private clEnlargeReduceCommand m_clEnlargeReduceCmd = null;

    //Permission
    /********************************************************************************/
    // CheckPermission API
    private CheckPermission m_clCheckPermission = null;   // Permission

    /********************************************************************************/
    /*********************************************************************************/
    // MagicVue
    // VueMagic
    private VueMagicApp m_clVueMagicApp = null;

    //dialog
    EditText text_password = null;
    CheckBox check_password = null;

    public static final int REQUEST_PDFSEARCH = 200;

    EasyRemocon m_easyRemocon = null;

    private static final int PREFERENCE_MULTIMODE = 0;
    private static final int PREFERENCE_USERNAME = 1;
    private static final int PREFERENCE_SHOW_USERNAME = 2;

    /**
     * onRemoconStart saves the projector here, and dialog 13 passes it to a new EasyRemocon.
     */
    private ProjectorStatus m_AccessProjector = null;
    private boolean m_bIsServiceOK = false;
    private Dialog m_dialog = null;
    /**
     * True between a touch-down and the matching up or cancel in pointer mode. If it is still
     * true, cancelPointerMode sends a release at (0,0) so the projector does not keep a pressed
     * pointer.
     */
    private boolean m_pointerSending = false;

    //ポインター操作のタッチ座標をプロジェクタ座標に換算して送信する
    View.OnTouchListener pointerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // These are view coordinates inside ViewerLayout. Dividing them by the layout rate
            // turns them into projector pixels: at a rate of 0.5, a touch at (200,150) is sent as
            // (400,300).
            float x = event.getX();
            float y = event.getY();
            float scaledX = x / WMLiveActivity.this.m_PointerLayoutRate;
            float scaledY = y / WMLiveActivity.this.m_PointerLayoutRate;
            int action = event.getAction();
            // The action codes are the MotionEvent constants: 0 is down, 1 up, 2 move and 3
            // cancel. Down sends type 1, move sends type 2, and both up and cancel fall through to
            // send type 3; any other action is consumed without sending anything.
            if (action != 0) {
                if (action != 1) {
                    if (action == 2) {
                        WMLiveActivity.this.m_clPointerService.sendPointer((int) scaledX, (int) scaledY, 2);
                        return true;
                    }
                    if (action != 3) {
                        return true;
                    }
                }
                // Up and cancel both release the pointer and tell the service that sending has
                // stopped, so a cancelled gesture does not leave the projector pointer held.
                WMLiveActivity.this.m_clPointerService.sendPointer((int) scaledX, (int) scaledY, 3);
                ServiceController.getInstance().pointerSending(false);
                WMLiveActivity.this.m_pointerSending = false;
            } else {
                WMLiveActivity.this.m_clPointerService.sendPointer((int) scaledX, (int) scaledY, 1);
                ServiceController.getInstance().pointerSending(true);
                WMLiveActivity.this.m_pointerSending = true;
            }
            return true;
        }
    };

    /**
     * This is the handler that calcWindowSize posts m_clCalcRun to. onDestroy removes the pending
     * run from this same handler.
     */
    Handler m_handler = new Handler();
    /**
     * onChangeImageSize sets this when the size leaves value 2. The posted runnable copies it
     * before the field is cleared, so the runnable knows whether to cancel pointer mode.
     */
    private boolean m_bSizeChangeFlag = false;

    //スライドショウ用Timer
    Timer m_TimerSlideShow = null;
    boolean m_FlagSlideShow = false;

    /**
     * This flag is shared with PictureSearchTask: it ends the task's loop, and it stops the
     * dialog's back key and cancel listener from cancelling twice. The task's cancel and post
     * handlers reset it to false.
     */
    private boolean isCancel = false;
    /**
     * This is the third field of a folder item. showPhotos returns an empty list when it is null.
     */
    private String bucket_id = "";
    //!< エラーコード
    private int m_errorCode = -1;

    //サムネイル
    //!< サムネイルの幅、高さ
    private int m_iThumWidth = 150;
    private int m_iThumHeight = 150;
    /**
     * m_iFirstCurrentIndex is the list index of the first thumbnail on the current page, and
     * m_iLastCurrentIndex is the last index a task produced. The Prev and Next page buttons move
     * m_iLastCurrentIndex before they restart a task from it.
     */
    private int m_iPage = 0;
    private int m_iFirstCurrentIndex = 0;
    private int m_iLastCurrentIndex = 0;
    /**
     * m_ScrollListener sets this to the first visible grid item, and onConfigurationChanged
     * scrolls back to it.
     */
    private int m_viewIndex = 0;

    private String m_passWord = "";

    private ScrollMode m_scrollMode = ScrollMode.ModeUp;

    //スクロール方向に応じて前後ページボタンの表示を切り替える
    private AbsListView.OnScrollListener m_ScrollListener = new AbsListView.OnScrollListener() {
        // This is the first visible item from the previous callback. Comparing it with the new one
        // tells the listener which direction the user scrolled.
        private int tmpViewIndex = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            try {
                // Skips the one callback caused by the setSelection call in
                // onConfigurationChanged, so restoring the position does not count as a scroll.
                if (WMLiveActivity.this.m_isLayoutChanged) {
                    WMLiveActivity.this.m_isLayoutChanged = false;
                    return;
                }
                int tmpViewIndex = this.tmpViewIndex;
                if (firstVisibleItem > tmpViewIndex) {
                    WMLiveActivity.this.m_scrollMode = ScrollMode.ModeDown;
                } else if (firstVisibleItem < tmpViewIndex) {
                    WMLiveActivity.this.m_scrollMode = ScrollMode.ModeUp;
                }
                this.tmpViewIndex = firstVisibleItem;
                WMLiveActivity.this.m_viewIndex = firstVisibleItem;
                // Scrolling down hides the Prev page button and scrolling up hides the Next page
                // button. The checks below may then show one of them again.
                if (WMLiveActivity.this.m_scrollMode == ScrollMode.ModeDown) {
                    WMLiveActivity.this.m_PrevImageBtn.setVisibility(View.GONE);
                } else if (WMLiveActivity.this.m_scrollMode == ScrollMode.ModeUp) {
                    WMLiveActivity.this.m_NextImageBtn.setVisibility(View.GONE);
                }
                int size;
                // For picture thumbnails the size is the number of gathered paths; for PDF pages
                // it is the page count from the analyzer, which must be set in that mode.
                if (WMLiveActivity.this.m_selectView == SELECT_VIEW_PICT_THUMBNAIL) {
                    if (WMLiveActivity.this.m_tmpFilePathArray != null) {
                        size = WMLiveActivity.this.m_tmpFilePathArray.size();
                    } else {
                        size = 0;
                    }
                } else {
                    size = WMLiveActivity.this.m_clPdfDocFileAnalyze.getNumOfPage();
                }
                // Shows Next only at the bottom of a full page (30 items) when more items exist
                // beyond the last one loaded. For example, with 75 pictures and items 0..29 shown,
                // totalItemCount is 30 and m_iLastCurrentIndex is 29, which is below 74, so Next
                // appears.
                if (totalItemCount - visibleItemCount == firstVisibleItem && size > 0
                        && totalItemCount == WMLiveActivity.this.MAX_ITEM_COUNT_PER_PAGE
                        && size > WMLiveActivity.this.MAX_ITEM_COUNT_PER_PAGE
                        && WMLiveActivity.this.m_iLastCurrentIndex < size - 1) {
                    WMLiveActivity.this.m_NextImageBtn.setVisibility(View.VISIBLE);
                }
                // Prev appears only at the very top of a page other than the first. If everything
                // fits on one page, or the first page is shown, Prev stays hidden.
                if (size > WMLiveActivity.this.MAX_ITEM_COUNT_PER_PAGE
                        && WMLiveActivity.this.m_iFirstCurrentIndex > 0) {
                    if (firstVisibleItem == 0) {
                        WMLiveActivity.this.m_PrevImageBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    WMLiveActivity.this.m_PrevImageBtn.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.i("Exception", "Scrolled," + e.getMessage());
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    };

    /**
     * Guards the exit-confirmation dialog in onKeyUp against being built twice while it is being
     * created.
     */
    boolean m_bStartUp = false;
    /**
     * These two flags are set during a Prev or Next image step in onClick. A second tap that
     * arrives while a step is running returns without doing anything.
     */
    private boolean isPrevClick = false;
    private boolean isNextClick = false;

    /**
     * m_fileIndex and m_filePathArray describe the pictures on the live screen. The m_tmp pair
     * belongs to the browsing menu and is copied over only when createTopPage runs.
     */
    public int m_fileIndex = 0;
    public int m_tmpFileIndex = 0;
    public ArrayList<String> m_filePathArray = null;
    public ArrayList<String> m_tmpFilePathArray = null;
    boolean m_firstOpenFlg = false;

    boolean m_appChageZoom = false;
    /**
     * deleteTempPic stores the preference list here so that the runnable it posts later can read
     * it.
     */
    String m_tempPath = "";
    Activity own = this;
    private int m_ViewKind = 0;
    private getImageTask m_getImageTask = null;
    /** 非同期処理 ページ送り戻し */
    private PageSearchTask m_PageSearchTask;

    /**
     * Returns a rectangle at (0,0) with the projector's aspect ratio that fits inside the main
     * layout. With a 1000x600 layout and a 1024x768 projector, 600*1024/768 is 800, so the result
     * is 800x600. With an 800x900 layout the width would be 1200, so the height becomes
     * 768*800/1024 = 600. The products are computed in int before the divide, so the double cast
     * does not change the result.
     */
    public Rect getMainLayoutSize()
    {
        Rect rect = new Rect();

        //競合が起きるため、一度ローカル変数に持つ
        int nTmpWidth = ml_WMLiveMainLayout.getWidth();
        int nTmpHeight = ml_WMLiveMainLayout.getHeight();
        int nPjWidth = m_pj_width;
        int nPjHeight = m_pj_height;

        //プロジェクタの縦横比に合わせて収まるサイズを求める
        int nCalcWidth = (int) (double) (nTmpHeight * nPjWidth / nPjHeight);
        // If the height-based width overflows the layout, the width is fixed to the layout instead
        // and the height is scaled down. Otherwise the height is kept and the width shrinks.
        if (nCalcWidth > nTmpWidth) {
            nTmpHeight = (int) (double) (nPjHeight * nTmpWidth / nPjWidth);
        } else {
            nTmpWidth = nCalcWidth;
        }

        rect.right  = nTmpWidth;
        rect.bottom = nTmpHeight;
        return rect;
    }



	//--------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Whatever the permission result, this hands over to viewEula, which shows the licence
		// dialog only while the first-run state is still set.
		viewEula();
	}

	//------------------------------------------------------------------------------
	// このアプリケーションのライフサイクル
	//------------------------------------------------------------------------------
	// onStart
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("WMLiveActivity", "onStart");

		// If the native library failed to load, onCreate set up no views or features, so nothing
		// below could run.
		if( !m_bIsServiceOK )
		{
			return;
		}

		// -1 marks that the service could not be read. In that case the all-display and image-size
		// fields keep their previous values.
		int select = -1;
		try{
			isLiveStart = ServiceController.getInstance().getIsLive();
			select = ServiceController.getInstance().getPjScreenImageSize();
		} catch(RemoteException e) {
			e.printStackTrace();
		}

		// While live, this copies the connected projector into the search feature so the left list
		// can mark it.
		if(isLiveStart){
			ProjectorStatus clProjectorStatus = null;
			clProjectorStatus = ServiceController.getInstance().getConnectedProjector();
			if(clProjectorStatus != null){
				m_PJSearchFeature.setProjectorStatus(clProjectorStatus);
			}
		}

		// Bit 0x04 of the service value flags all-display mode, and the remaining bits give the
		// image size. For example, a value of 6 sets m_allDisplayMode to true and m_imageSize to
		// 2.
		if(select != -1)
		{
			m_allDisplayMode = (0x04 == (select & 0x04 ));
			m_imageSize = select & (~0x04);
		}

		// Clears the animation lock so that changeMenuLeft and changeMenuRight accept input again
		// when the activity comes back to the foreground.
		m_NowAnimation = false;
		// If the projector list was open, this closes any leftover "no IP" (8) or "other app" (9)
		// dialog and then searches again.
		if(2 == m_view){
			if((m_PJSearchFeature != null)){

				if(null != m_noIpTitleDialog && m_noIpTitleDialog.isShowing()){
					// ＩＰ未設定のダイアログを閉じる
					dismissDialog(8);
				}

				if(null != m_otherUseDialog && m_otherUseDialog.isShowing()) {
					// 他アプリ実行のダイアログを閉じる
					dismissDialog(9);
				}

				// プロジェクタ検索
				m_PJSearchFeature.ProjectorSearch();
			}
		}
	}

	// onRestart
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("WMLiveActivity", "onRestart");
		// When returning to an open projector list, this only clears the list. onStart, which
		// follows, starts the new search.
		if(2 == m_view){
			if((m_PJSearchFeature != null)){
				// プロジェクタリストのクリアのみ
				m_PJSearchFeature.clearProjectorList(false);
			}
		}
	}

	// onUserLeaveHint
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.d("WMLiveActivity", "onUserLeaveHint");
		// Cancels any running projector search and any pending disconnect when the user leaves the
		// app.
		if(null != m_PJSearchFeature) {
			m_PJSearchFeature.cancelProjectorSearch();
			m_PJSearchFeature.cancelDisconnectProjector();
		}
	}

	//------------------------------------------------------------------------------
	// 以下、ＵＩ関連のイベントの処理
	//------------------------------------------------------------------------------

	public void setInitStateBooted() {
		// Called when the licence is accepted. It starts the service, registers this activity as a
		// listener, and clears the first-run state, which lets onWindowFocusChanged go on and lets
		// later onCreate calls start the service themselves.
		ServiceController.getInstance().startService(getApplicationContext());
		ServiceController.getInstance().addListenter(this);
		InitStateController.getInstance(getApplicationContext()).setInitState(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("WMLiveActivity", "onCreate");

		// The flag starts true and is cleared only when the native library fails to load. Every
		// early return that checks it depends on this one load.
		m_bIsServiceOK = true;
		try
		{
			System.loadLibrary("aesLibrary3");
		}
		catch(UnsatisfiedLinkError e)
		{
			m_bIsServiceOK = false;
			e.printStackTrace(); 
		}
		
		// Returning here leaves no content view. onResume then shows only the install-error
		// dialog, which finishes the activity.
		if( !m_bIsServiceOK )
		{
			return;
		}
		
		System.gc();
		// タイトルバー無効化
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		// 端末のスリープを抑止する
		WMUtility.getInstance().setNoneSleepMode(this);

		// This orientation decides which of the two file-index text views is visible and which
		// left-menu width to use.
		m_orientation = getResources().getConfiguration().orientation;

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		menuRight = (RelativeLayout) findViewById(R.id.menuRight);
		menuLeft = (RelativeLayout) findViewById(R.id.menuLeft);

		//-----------------------
		// SDK設定
		//-----------------------		
		
		if(!InitStateController.getInstance(getApplicationContext()).getInitState()) {
			// On first run the service is not started here; setInitStateBooted starts it once the
			// licence is accepted.
			ServiceController.getInstance().startService(getApplicationContext());
			ServiceController.getInstance().addListenter(this);
		}

		/*********************************************************************************/
		// mugic Vue インスタンス生成
		m_clVueMagicApp = VueMagicApp.createFirstInstance(this);

		//一時ファイル削除
		deleteTempPic();

		// 保持しているプロジェクタリストの削除
		File clFile = getFileStreamPath("PJLIST.dat");
		// Removes the saved projector list so that each new launch starts with an empty list.
		if(null != clFile && clFile.exists()) {
			clFile.delete();
		}
		// The first time the window gains focus, onWindowFocusChanged sees this flag still false
		// and opens the projector list.
		m_bFirstPJSearchFinished = false;

		// エラーレポート設定
		ErrorReporter.setup(getApplicationContext());
		
		m_view = 0;
		// Botton
		m_PictSelectBtn = (Button) findViewById(R.id.picture_select_button);
		m_PDFSelectBtn = (Button) findViewById(R.id.pdf_select_button);

		m_FolderSelectBtn = (Button) findViewById(R.id.folder_select_button);
		m_FolderInfoBtn = (ImageButton)findViewById(R.id.folder_info_button);
		m_FileSelectBtn = (Button) findViewById(R.id.file_select_button);
		m_GradientLayout = (RelativeLayout) findViewById(R.id.menuRight_gradient);
		m_SpaserLayout = (RelativeLayout) findViewById(R.id.menuRight_spacer);
		
		m_PrevImageBtn = (Button) findViewById(R.id.btn_prevPageList);
		m_NextImageBtn = (Button) findViewById(R.id.btnNextPageList);
		m_QRActiveBtn = (Button) findViewById(R.id.qr_button);
		// The QR button is usable only when the device reports a back or front camera.
		if(	getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
			getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
			m_QRActiveBtn.setEnabled(true);
		}
		else{
			m_QRActiveBtn.setEnabled(false);
		}
		m_QRActiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("WMLiveActivity", "QR_Analyze Start");
				// QR Analyze Activity の表示
				Intent clCameraActivity = new Intent();
				// The QR activity's result arrives as request 20 in onActivityResult, which
				// connects to the projector named in the code.
				clCameraActivity.setClassName("com.zennolor.avc.pj", "com.zennolor.avc.pj.app.WMQrAnalyzeCameraActivity");
				startActivityForResult(clCameraActivity, 20);
			}
		});
		

		m_ContentsList = (ListView)findViewById(R.id.contents_list);
		m_ThumbnailView = (GridView)findViewById(R.id.GridViewPhoto);

		// The Picture and PDF buttons switch the content type when they gain focus. Any focus
		// change that happens while the contents menu is not open (m_view is not 1) is ignored.
		View.OnFocusChangeListener OnFocusChangeListener  = new View.OnFocusChangeListener()
		{	 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (m_view != 1) return;

				if(hasFocus)
				{
					// m_select becomes 1 only for the PDF button; every other focused view means
					// pictures.
					m_select = 0;
					if(v == m_PDFSelectBtn)
					{
						m_select = 1;
					}
					// changeSelectView(0) cancels any running search task and shows the empty
					// folder list before the new folder search starts.
					changeSelectView(0);

					// 一度画面を広げて狭めないとシアン色の表示が残ってしまう
			 		menuRight.layout(0, 0, displayWidht, displayHeight - 1);
			 		// The second layout call restores the full height after the first, one pixel
			 		// shorter, call; the existing comment gives the reason.
			 		menuRight.layout(0, 0, displayWidht, displayHeight);

	 			        // フォルダ探し
		 		        m_FolderSearchTask = new FolderSearchTask(WMLiveActivity.this);

		 		        // SD CARD が接続されている場合のみ処理
		 		        if(WMUtility.isSdCardWriteable())
		 		        {
		 		        	// The search runs only with writable external storage; otherwise
		 		        	// dialog 3 reports that there is no storage.
		 		        	m_FolderSearchTask.execute();
		 		        }
		 		        else
		 		        {
		 		        	// SD CARD が接続されていない
		 		        	showDialog(3);
		 		        }
				}
			}
		};

		// Both content-type buttons share one focus listener, which tells them apart by comparing
		// the view with m_PDFSelectBtn.
		m_PictSelectBtn.setOnFocusChangeListener(OnFocusChangeListener);
		m_PDFSelectBtn.setOnFocusChangeListener(OnFocusChangeListener);

		m_FolderSelectBtn.setOnClickListener(this);
		m_FolderInfoBtn.setOnClickListener(this);
		m_FileSelectBtn.setOnClickListener(this);
		m_ContentsList.setOnItemClickListener(this);
		m_ThumbnailView.setOnItemClickListener(this);
		m_PrevImageBtn.setOnClickListener(this);
		m_NextImageBtn.setOnClickListener(this);

		// Popup Menu
		// MenuRightのグラデーション部分をTouchした際はメニューＯＦＦ
		View.OnTouchListener OnTouchListener  = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Touching the gradient or the spacer closes whichever side menu is open.
				// Returning true keeps the touch from reaching the views beneath.
				cancelMenu();

				return true;
			}
		};

		m_GradientLayout.setOnTouchListener(OnTouchListener);
		m_SpaserLayout.setOnTouchListener(OnTouchListener);


		//----------------------------------
		// プロジェクタ検索機能
		//----------------------------------
		m_PJSearchFeature = new PJSearchFeature(this, true);

		//-----------------------------------
		// PopUp
		//-----------------------------------
		m_menuRight = (ImageButton)findViewById(R.id.menuRight_button);
		m_menuLeft = (ImageButton)findViewById(R.id.menuLeft_button);
		m_menuRightText = (TextView)findViewById(R.id.menuRight_text);
		m_menuLeftText = (TextView)findViewById(R.id.menuLeft_text);
		m_menuTopRight = (ImageButton)findViewById(R.id.menuTopRight_button);
		m_menuTopLeft = (ImageButton)findViewById(R.id.menuTopLeft_button);
		m_menuRightShadow = (LinearLayout)findViewById(R.id.menuRightShadow);
		m_menuLeftShadow = (LinearLayout)findViewById(R.id.menuLeftShadow);
		m_menuRightTouch = (LinearLayout)findViewById(R.id.menuRightTouch);
		m_menuLeftTouch = (LinearLayout)findViewById(R.id.menuLeftTouch);

		// Each of these edge, top and shadow views toggles the right menu or the left menu in
		// onClick.
		m_menuRight.setOnClickListener(this);
		m_menuLeft.setOnClickListener(this);
		m_menuRightText.setOnClickListener(this);
		m_menuLeftText.setOnClickListener(this);
		m_menuTopRight.setOnClickListener(this);
		m_menuTopLeft.setOnClickListener(this);
		m_menuRightShadow.setOnClickListener(this);
		m_menuLeftShadow.setOnClickListener(this);
		
		// Popup Menu
		// タッチしてもなにもしない
		m_menuRightTouch.setOnClickListener(this);
		m_menuLeftTouch.setOnClickListener(this);

		// The portrait and landscape index labels are managed as a pair, and only the one for the
		// current orientation is ever made visible.
		m_fileIndexTextView = (TextView)findViewById(R.id.TextView_BmpIndex);
		m_fileIndexTextView.setVisibility(TextView.INVISIBLE);
		m_fileIndexTextView.setBackgroundResource(R.drawable.folder_click);
		m_fileIndexTextView.getBackground().setAlpha(150);

		m_FileIndexTextView_Land = (TextView)findViewById(R.id.TextView_BmpIndex_Land);
		m_FileIndexTextView_Land.setVisibility(TextView.INVISIBLE);
		m_FileIndexTextView_Land.setBackgroundResource(R.drawable.folder_click);
		m_FileIndexTextView_Land.getBackground().setAlpha(150);

		// The Prev and Next buttons start disabled. createTopPage, updateSlideShow and
		// setDocumentController enable them once there is something to step through.
		m_Prevbtn = (ImageButton)findViewById(R.id.button_left);
		m_Prevbtn.getBackground().setAlpha(200);
		m_Prevbtn.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		
		// PrevTest and NextTest are the zoom-out and zoom-in buttons. onClick passes 0 or 1 to
		// MultiTouchView.ZoomClick.
		m_PrevTest = (ImageButton)findViewById(R.id.button_zoomdown);
		m_PrevTest.getBackground().setAlpha(200);
		
		m_Nextbtn = (ImageButton)findViewById(R.id.button_right);
		m_Nextbtn.getBackground().setAlpha(200);
		m_Nextbtn.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		// ズーム用
		m_NextTest = (ImageButton)findViewById(R.id.button_zoomup);
		m_NextTest.getBackground().setAlpha(200);
		
		// This is the floating control overlay. It stays invisible until SetViewControllerVisible
		// toggles it, and the move and end-move methods position it.
		layout_controll = (RelativeLayout)findViewById(R.id.layout_controller);
		layout_controll.setVisibility(View.INVISIBLE);

		m_menuTopLayout = (LinearLayout)findViewById(R.id.top_button);
		m_menuTopLayout.setVisibility(View.VISIBLE);

		m_Prevbtn.setEnabled(false);
		m_Nextbtn.setEnabled(false);

		m_Prevbtn.setOnClickListener(this);
		m_Nextbtn.setOnClickListener(this);
		m_PrevTest.setOnClickListener(this);
		m_NextTest.setOnClickListener(this);

		m_fileIndexTextView.setOnClickListener(this);
		m_FileIndexTextView_Land.setOnClickListener(this);
		
		// 右下のボタン一覧
		m_menuButtonLayout = (RelativeLayout)findViewById(R.id.main_button);

		m_MultiBtn = (ImageButton)findViewById(R.id.multi_button);
		m_SlideshowBtn = (ImageButton)findViewById(R.id.slideshow_button);
		m_MarkerBtn = (ImageButton)findViewById(R.id.marker_button);
		m_SettingBtn = (ImageButton)findViewById(R.id.setting_button);
		m_CameraBtn = (ImageButton)findViewById(R.id.camera_button);

		m_MultiBtn.setOnClickListener(this);
		m_SlideshowBtn.setOnClickListener(this);
		m_MarkerBtn.setOnClickListener(this);
		m_SettingBtn.setOnClickListener(this);
		m_CameraBtn.setOnClickListener(this);

		// A long press on the marker button switches pointer mode; a normal click opens the marker
		// screen.
		m_MarkerBtn.setOnLongClickListener(this);

		// ドロイド君
		m_BmpView = (MultiTouchView)findViewById(R.id.MultiTouchView);
		// The view gets a reference to this activity so it can call back, for example to send
		// bitmaps or to change button states.
		m_BmpView.setActivity(this);

		// The slideshow needs a list of pictures, so the button stays disabled until createTopPage
		// enables it.
		m_SlideshowBtn.setEnabled(false);

		// レイアウト表示
		ml_WMLiveMainLayout = (WMLiveMainLayout)findViewById(R.id.RelativeLayout04);
		// The layout gets this activity too, so it can call the controller and window-size
		// methods.
		ml_WMLiveMainLayout.setActivity(this);

		mainLayout.setVisibility(View.VISIBLE);
		menuRight.setVisibility(View.GONE);
		menuLeft.setVisibility(View.GONE);
		m_menuButtonLayout.setVisibility(View.VISIBLE);
		// view_change(0) makes the MultiTouchView visible and records view kind 0.
		view_change(0);  // Main画面の表示にする
		
		if(	getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
			getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
			m_CameraBtn.setEnabled(true);
		}
		else{
			m_CameraBtn.setEnabled(false);
		}

		//-----------------------------------
		// 画面サイズの取得
		//-----------------------------------
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;

		// 左メニューの横幅設定を初期化する
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.menuLeft_layout);
		ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
		// The left menu is 430 dp wide in landscape and 350 dp in portrait. At a density of 2.0,
		// for example, landscape gives 860 px.
		if(m_orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			layoutParams.width = (int)((float)430 * density);
		}
		else
		{
			layoutParams.width = (int)((float)350 * density);
		}

		// calcWindowSize posts this runnable to m_handler. It recomputes the display size, the
		// menu slide distance, the projector resolution, the viewer size and the pointer rate,
		// then resends the current file once layout has settled.
		m_clCalcRun = new Runnable() {
			// ディスプレイサイズ、座標などの画面パラメータ
			@Override
			public void run() {
				Log.d("WMLiveActivity", "handle calcWindowSize()");

				try {
					metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Method deprecated
					displayWidht = getWindowManager().getDefaultDisplay().getWidth();
					displayHeight = getWindowManager().getDefaultDisplay().getHeight();
					// scrollX is the slide distance for the menu animations: the screen width
					// minus 100 dp. For example, 1080 px at a scaledDensity of 3.0 gives 780.
					scrollX = displayWidht - (int)((float)100 * metrics.scaledDensity);	// 100dpに相当する値が求められる。

					//画面幅を設定
					String strWide = ServiceController.getInstance().getMenuWideSc();
					// If the service reports WXGA, the projector frame is 1280x800; any other
					// value, including null, gives the 1024x768 frame.
					if(strWide != null && strWide.equals(getText(R.string.wide_wxga)))
					{
						//Wide（WXGA)
						m_pj_width = 1280;
						m_pj_height = 800;
					}
					else
					{
						//Normal(XGA)
						m_pj_width = 1024;
						m_pj_height = 768;
					}

					// 画面の描画エリア指定
					int iDispAreaWidth = ml_WMLiveMainLayout.getWidth();
					int iDispAreaHeight = ml_WMLiveMainLayout.getHeight();
					// Fits the viewer to the projector's aspect ratio in double arithmetic, in the
					// same way as getMainLayoutSize. For example, a 1200x700 area with WXGA gives
					// 700*1280/800 = 1120, which fits, so the viewer is 1120x700.
					int nViewerWidth = (int)((double)((double)m_pj_width * (double)iDispAreaHeight) /
							(double)m_pj_height);
					int nViewerHeight = iDispAreaHeight;
					if (nViewerWidth > iDispAreaWidth) {
						int nDispAreaWidth = iDispAreaWidth;
						nViewerWidth = nDispAreaWidth;
						nViewerHeight = (int) ((double) ((double) (m_pj_height) * (double) (nDispAreaWidth)) / (double) (m_pj_width));
					}
					RelativeLayout.LayoutParams lrpViewerLayout =
							(RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(
									R.id.ViewerLayout)).getLayoutParams();
					lrpViewerLayout.width = nViewerWidth;
					lrpViewerLayout.height = nViewerHeight;
					// -1 is the value of RelativeLayout.TRUE, so this centres the viewer in its
					// parent.
					lrpViewerLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

					//***************************************************************
					// Pointerレイアウトのサイズ調整用の縮小率を算出
					//***************************************************************
					float f_WidthRate = ((float)(1.0f) * (float)(nViewerWidth)) / (float)(m_pj_width);
					float f_HeightRate = ((float)(1.0f) * (float)(nViewerHeight)) / (float)(m_pj_height);
					if(f_WidthRate > f_HeightRate) {
						// 小さい方の比率を採用する
						m_PointerLayoutRate = f_HeightRate;
					}
					else {
						m_PointerLayoutRate = f_WidthRate;
					}


					// Gives the view both the raw area and the projector size, so it can scale and
					// send images to match.
					m_BmpView.onWindowSizeChanged(iDispAreaWidth, iDispAreaHeight, m_pj_width, m_pj_height);

					ServiceController.getInstance().getConnectedProjector();

					// The resend is posted so it runs after the layout changes above take effect.
					// It does nothing while no file is selected.
					handler.post(
							// QRでファイル再生の場合
							new Runnable() {

								@Override
								public void run() {
									if((m_filePath != null) && (!m_filePath.equals("")) )
									{
										ImageSendOperation_kai(m_filePath, false);
									}
								}
							}
					);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("WMLiveActivity", "onResume");

		// Registers this instance as resumed with ActivityDisplay; onPause records the matching
		// pause.
		ActivityDisplay.getInstance().setWmLiveActivityOnResume(this);
		
		// When the native library did not load, the only thing shown is a non-cancelable error
		// dialog whose button or back key finishes the activity.
		if( !m_bIsServiceOK )
		{
			if (m_dialog != null) {
				m_dialog.dismiss();
				m_dialog = null;
			}

			m_dialog = new AlertDialog.Builder(this)
			.setMessage(getText(R.string.install_error).toString())
			.setNegativeButton(getText(R.string.dialog_ok).toString(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					m_dialog.dismiss();
					m_dialog = null;
					WMLiveActivity.this.finish();
				}
			}
			).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if( KeyEvent.KEYCODE_BACK == keyCode )
					{
						// バック・ボタン押下
						// クリックアップを処理する
						if(KeyEvent.ACTION_UP == event.getAction()) {
							m_dialog.dismiss();
							m_dialog = null;
							WMLiveActivity.this.finish();
						}
						return true;
					}
					return false;
				}
			}).setCancelable(false).create();
			m_dialog.show();
			return ;
		}

		// The permission helper is created and asks for permissions only once. If it is not
		// waiting for a request result, the licence check runs now; otherwise
		// onRequestPermissionsResult runs it later.
		if(m_clCheckPermission == null){
			m_clCheckPermission = new CheckPermission(this);
			m_clCheckPermission.requestPermission();
		}
		if(!m_clCheckPermission.getRequestPermission()) {
			viewEula();
		}
		// The receiver is registered on every resume and unregistered in onPause, so the two calls
		// stay paired for each visible period.
		if(m_PJSearchFeature != null){
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(MainApplication.getInstance().WIFI_CONNECT_START);
			registerReceiver(m_PJSearchFeature.getBroadcastReceiver(), intentFilter);
			m_PJSearchFeature.setNetworkCallback();
		}
	}


	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		
		super.onPause();
		Log.d("WMLiveActivity", "onPause");
		ActivityDisplay.getInstance().setWmLiveActivityOnPause(this);

        // A running slideshow stops when the activity pauses, unless the top task is the system
        // update install dialog, in which case it keeps going.
        if(isSlideShow()) {
            ActivityManager am = (ActivityManager)this.getSystemService( ACTIVITY_SERVICE );
            android.app.ActivityManager.RunningTaskInfo ar = am.getRunningTasks(1).get(0);
            if(!ar.topActivity.getClassName().equals("com.google.android.gsf.update.SystemUpdateInstallDialog"))
                    stopSlideShow();
        }

        // This pairs with the registration in onResume. When the library failed to load, the
        // search feature is null and neither call is made.
        if( m_PJSearchFeature != null )
            unregisterReceiver(m_PJSearchFeature.getBroadcastReceiver() );
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("WMLiveActivity", "onStop");
	}
	
	
	/**
	 * @brief 終了時に１回だけ呼び出されるメソッド
	 * 
	 * 終了時に呼ばれる
	 * 
	 * @param なし
	 * @return なし
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d("WMLiveActivity", "onDestroy");

        // After a failed library load there is no service, listener or helper to release.
        if (!m_bIsServiceOK) return;

        if(m_clCheckPermission != null) {
            m_clCheckPermission.destructor();
            m_clCheckPermission = null;
        }

		if(m_clVueMagicApp != null) {
			VueMagicApp.doDestructor();
			m_clVueMagicApp = null;
		}

		// Cancelling pointer mode here sends a release to the projector if a touch was still down.
		cancelPointerMode();
        ServiceController.getInstance().removeListener(this);
        dispose();
		// Drops any window-size calculation still queued on m_handler, so it cannot run after the
		// activity is destroyed.
		m_handler.removeCallbacks(m_clCalcRun);

	}


	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("WMLiveActivity", "onNewIntent");
        if (!m_bIsServiceOK) return;

	}


	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        Log.d("WMLiveActivity", "onConfigurationChanged()");

        if (!m_bIsServiceOK) return;
    	// After a rotation this swaps the visible index label, resets and hides the control
    	// overlay, closes remote dialogs and restores the PDF thumbnail scroll position.
    	m_orientation = newConfig.orientation;

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.menuLeft_layout);
    	ViewGroup.LayoutParams params = layout.getLayoutParams();

    	//横幅修正
        m_PJSearchFeature.updateProjectorList(false);
    	if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横
    		params.width = (int)(density * 430);
            // Carries the visible state across: the landscape label is shown only if the portrait
            // one was visible, and the portrait label is then hidden.
            if (m_fileIndexTextView.getVisibility() == View.VISIBLE)
                m_FileIndexTextView_Land.setVisibility(View.VISIBLE);
            m_fileIndexTextView.setVisibility(View.INVISIBLE);
		}else{
            // 縦
			params.width = (int)(density * 350);
            if (m_FileIndexTextView_Land.getVisibility() == View.VISIBLE)
                m_fileIndexTextView.setVisibility(View.VISIBLE);
            m_FileIndexTextView_Land.setVisibility(View.INVISIBLE);
    	}

        // New LayoutParams carry zero margins, so the overlay loses its dragged offset. The saved
        // margins are cleared next for the same reason.
        layout_controll.setLayoutParams(new RelativeLayout.LayoutParams(
                layout_controll.getWidth(), layout_controll.getHeight()));
    	// 最後の移動量をリセット
		last_leftMargin = Integer.MIN_VALUE;
		last_topMargin = Integer.MIN_VALUE;

        // The overlay is hidden after a rotation, so it does not appear at a position worked out
        // for the old size.
        SetViewControllerVisibleForceInvisible();

        // Cancelling, rather than dismissing, runs the dialogs' cancel listener, which clears
        // m_isCreateRemocon and deselects the Multi button.
        if(m_multiModeDialog != null && m_multiModeDialog.isShowing())
            m_multiModeDialog.cancel();
        if(m_multiConferenceModeDialog != null && m_multiConferenceModeDialog.isShowing())
            m_multiConferenceModeDialog.cancel();

        // Only PDF page thumbnails (view 2) are scrolled back to m_viewIndex. The layout-changed
        // flag stops the scroll listener from treating that jump as a user scroll.
        if(m_selectView == 3 || m_selectView == 2) {
            if(m_selectView == 2) {
                m_isLayoutChanged = true;
                m_ThumbnailView.setSelection(m_viewIndex);
                m_ThumbnailView.setSelected(false);
            }
        }
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

	    super.onWindowFocusChanged(hasFocus);
        Log.d("WMLiveActivity", "onWindowFocusChanged()");
        if (!m_bIsServiceOK) return;

	    // EULAを承認しない場合
	    if(true == InitStateController.getInstance(getApplicationContext()).getInitState()) {
	    	return;
	    }
	    
	    // Recomputes the projector frame and the viewer size in the same way as m_clCalcRun, but
	    // with int arithmetic, whenever the window gains focus.
	    if(hasFocus == true){
	        RelativeLayout.LayoutParams layoutParams;

            String menuWideSc = ServiceController.getInstance().getMenuWideSc();
            if(menuWideSc != null && menuWideSc.equals(getText(R.string.wide_wxga))) {
                m_pj_width = 1280;
                m_pj_height = 800;
            } else {
                m_pj_width = 1024;
                m_pj_height = 768;
            }

            int window_width = ml_WMLiveMainLayout.getWidth();
            int window_height = ml_WMLiveMainLayout.getHeight();
            // For example, a 1200x700 window with WXGA gives 700*1280/800 = 1120, which is not
            // wider than 1200, so the viewer is 1120x700.
            int ImageLayout_width = window_height * m_pj_width / m_pj_height;
            int ImageLayout_height;
            if(ImageLayout_width > window_width) {
                ImageLayout_height = m_pj_height * window_width / m_pj_width;
                ImageLayout_width = window_width;
            } else {
                ImageLayout_height = window_height;
            }

            layoutParams =
            (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.ViewerLayout)).getLayoutParams();
            layoutParams.width = ImageLayout_width;
            layoutParams.height = ImageLayout_height;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            // ポインタのレイアウト用
            float r1 = ImageLayout_width * 1.f / m_pj_width;
            float r2 = ImageLayout_height * 1.f / m_pj_height;
            // Keeps the smaller ratio so that pointerTouchListener maps the viewer into projector
            // pixels without going past the frame.
            m_PointerLayoutRate = r1 > r2 ? r2 : r1;
            m_BmpView.onWindowSizeChanged(window_width, window_height,
                    m_pj_width, m_pj_height);

            ServiceController.getInstance().getConnectedProjector();

            // Resends the current file after layout, so the projector picture matches the new
            // viewer size.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    if(m_filePath != null && !m_filePath.equals("")) {
                        ImageSendOperation_kai(m_filePath, false);
                    }
                }
            });

			// Runs only on the first focus gain after onCreate: it clears the help text and slides
			// in the projector list.
			if(!m_bFirstPJSearchFinished) {
				m_bFirstPJSearchFinished = true;
				m_PJSearchFeature.clearHelpDisplay();
				changeMenuLeft();
			}
		}

	}
	
	//EULA
	private void viewEula() {
		
		Log.d("WMLiveActivity", "viewEula");
		
		// 初期状態の時に表示
		if( true == InitStateController.getInstance(getApplicationContext()).getInitState() ) {
			
			// m_dialog is one field shared by the install-error, licence and exit dialogs, so any
			// earlier dialog is dismissed first.
			if( m_dialog != null )
			{
				m_dialog.dismiss();
				m_dialog = null;
			}
			
			// The link text and its target are both the privacy-policy string resource.
			String tmpUrl = "<a href=\"" + getText(R.string.privacy_policy_url).toString() + "\">" + getText(R.string.privacy_policy_url).toString() + "</a>";
			
			// Line breaks in the licence text become <BR> tags, because Html.fromHtml treats a
			// plain newline as whitespace.
			String tmpEulaCat = getText(R.string.EULA).toString().replace("\n", "<BR>") + tmpUrl;		
			tmpEulaCat += getText(R.string.EULA_2).toString().replace("\n", "<BR>");
			Spanned spanned = Html.fromHtml(tmpEulaCat);
			
			// The dialog cannot be cancelled. Agree moves to the booted state through
			// setInitStateBooted, and Disagree finishes the activity.
			m_dialog = new AlertDialog.Builder(this).setTitle( getText(R.string.EULA_Title).toString() ).setMessage( spanned )
			.setCancelable(false)
			.setPositiveButton( getText(R.string.EULA_Agree).toString(), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					
					// 起動済み状態へ
					setInitStateBooted();
				}
			})
			.setNegativeButton( getText(R.string.EULA_Disagree).toString(), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					
					// アプリ終了を呼ぶ
					finish();
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {		
					// The back key is consumed and does nothing, so the user must choose one of
					// the two buttons.
					if( KeyEvent.KEYCODE_BACK == keyCode)
					{
						// 何もしない
						event.getAction();
						return	true;
					}
					return	false;
				}
				
			}).		
			create();
			m_dialog.show();
			
	        ((TextView)m_dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance()); //リンクを有効化
		}
		
	}

	
	/**		
	 * @brief 画面アニメーション
	 * 
	 * コンテンツ選択画面のアニメーション
	 * 
	 * @param なし
	 * @return なし
	 */
	private void changeMenuRight()
	{
		// アニメーション中は何もしない
		if( m_NowAnimation == true )
			return;
		
		// The lock is cleared only in the animation listeners, so taps that arrive during the 100
		// ms slide are ignored.
		m_NowAnimation = true;
		
		// コンテンツ選択画面を開く
        if( (m_view == 0) || (m_view == 2))
		{
            // requestFocus runs while m_view is still 0 or 2, so the focus listener returns
            // without starting a search. The search starts at the end of the animation instead,
            // and only if both lists are empty.
            if(m_select == 0)
                m_PictSelectBtn.requestFocus();
            else if(m_select == 1)
                m_PDFSelectBtn.requestFocus();
			m_view = 1;
			m_menuRightText.setText(R.string.contents_list);
			m_menuLeftText.setText(R.string.gt);
			mainLayout.setVisibility(View.VISIBLE);
			menuRight.setVisibility(View.VISIBLE);
			menuLeft.setVisibility(View.GONE);
			
			// プロジェクタの接続補助を消す
			m_PJSearchFeature.clearHelpDisplay();
			
			// Slides the menu in from scrollX px to the right. When it ends, the menu is laid out
			// full screen and brought to the front.
			TranslateAnimation animation = 
				new TranslateAnimation(scrollX, 0, 0, 0);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				// Only when both the folder list and the thumbnail grid are empty does the end of
				// the slide replace any folder task and start a new folder search.
				public void onAnimationEnd(Animation animation)
				{
					m_NowAnimation = false;
					
					menuRight.layout(0, 0, displayWidht, displayHeight);
					menuRight.bringToFront();
					menuRight.setAnimation(null);
					// 一覧が空ならフォルダ検索を開始する
			        if( (m_ContentsList.getAdapter() == null || m_ContentsList.getAdapter().getCount() <= 0)
			                && (m_ThumbnailView.getAdapter() == null || m_ThumbnailView.getAdapter().getCount() <= 0))
		            {
		            	if(m_FolderSearchTask != null)
					    {
					    	if(m_FolderSearchTask.getStatus() == AsyncTask.Status.RUNNING)
					    	{
					    		m_FolderSearchTask.cancel(true);
					            while( m_FolderSearchTask.getStatus() != AsyncTask.Status.RUNNING )
					            {
					                // 待機
					                try
					                {
					                    Thread.sleep(100);
					                }catch(Exception e)
					                {
					                    e.printStackTrace();
					                }
					            }
					    	}
			    			m_FolderSearchTask = null;
			    		}
	            		
	            		m_FolderSearchTask =
	            	           new FolderSearchTask(WMLiveActivity.this);
                        if(WMUtility.isSdCardWriteable()) {
                            m_FolderSearchTask.execute();
                        } else {
                            showDialog(3);
                        }
		            }
				}
			});
		    
			// コンテンツ一覧が空の場合は表示を初期化する
            if((m_ContentsList.getAdapter() == null || m_ContentsList.getAdapter().getCount() <= 0) &&
                (m_ThumbnailView.getAdapter() == null || m_ThumbnailView.getAdapter().getCount() <= 0)) {
                // If both lists are empty when the menu opens, the view is reset to the folder
                // list, which also cancels any running search tasks.
                changeSelectView(0);
            }

            animation.setDuration(100);
			menuRight.layout(0, 0, displayWidht, displayHeight);
			menuRight.bringToFront();
			menuRight.startAnimation(animation);

		}else if( m_view == 1 )
		{
			// コンテンツ選択画面を閉じる
			
			m_view = 0;
			// This is the close path: m_view goes back to 0, the menu slides out to the right, and
			// it is hidden when the animation ends.
			m_menuRightText.setText(R.string.lt);
			m_menuLeftText.setText(R.string.gt);
			mainLayout.setVisibility(View.VISIBLE);
			menuRight.setVisibility(View.VISIBLE);
			menuLeft.setVisibility(View.GONE);
			
			// プロジェクタの接続補助を消す
			m_PJSearchFeature.clearHelpDisplay();
			
			TranslateAnimation animation = 
				new TranslateAnimation(0, scrollX, 0, 0);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation)
				{
					m_NowAnimation = false;					

					menuRight.setVisibility(View.GONE);
					menuRight.setAnimation(null);
					
				}
			});
			animation.setDuration(100);
			menuRight.layout(0, 0, displayWidht, displayHeight);
			menuRight.bringToFront();
			menuRight.startAnimation(animation);
		}
	}
	
	
	/**		
	 * @brief 画面アニメーション
	 * 
	 * プロジェクタ設定表示用画面のアニメーションをする
	 * 
	 * @param なし
	 * @return なし
	 */	
	private void changeMenuLeft(){

	    if( m_NowAnimation == true ){
	    	return;
	    }

	    // Taken here and released in the animation listeners, so the left menu cannot be toggled
	    // twice during one slide.
	    m_NowAnimation = true;
		
	    // Opening from either the main view or the contents menu hides the contents menu at once
	    // and slides the projector list in from the left.
	    if((m_view == 0) || (m_view == 1)){		
		// プロジェクタ一覧画面を開く
			m_view = 2;
			m_menuRightText.setText(R.string.lt);
			m_menuLeftText.setText(R.string.pj_list);
			mainLayout.setVisibility(View.VISIBLE);
			menuRight.setVisibility(View.GONE);
			menuLeft.setVisibility(View.VISIBLE);
		
			TranslateAnimation animation =
				new TranslateAnimation(-scrollX, 0, 0, 0);
			animation.setAnimationListener(new Animation.AnimationListener() {
			// The list is refreshed when the slide starts, and a new projector search runs only
			// after the slide ends.
			public void onAnimationStart(Animation animation)
			{
				// プロジェクタ一覧を更新
				m_PJSearchFeature.updateProjectorList(true);									
			}
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationEnd(Animation animation){													
				m_NowAnimation = false;
				// The second layout call restores the full height after a call one pixel shorter,
				// the same two-step layout used for the contents menu.
				menuLeft.layout(0, 0, displayWidht, displayHeight - 1);
				menuLeft.layout(0, 0, displayWidht, displayHeight);
				menuLeft.setAnimation(null);
				menuLeft.bringToFront();							
				
				// プロジェクタを検索する
				m_PJSearchFeature.ProjectorSearch();
			}
			
		});
			animation.setDuration(100);
			menuLeft.layout(0, 0, displayWidht, displayHeight);
			menuLeft.bringToFront();
			menuLeft.startAnimation(animation);
	    }
		else if( m_view == 2 )
		{
			// プロジェクタ一覧画面を閉じる

			m_view = 0;
			// This is the close path: m_view goes back to 0, the list slides out to the left, and
			// when it ends the list is hidden and the help text cleared.
			m_menuRightText.setText(R.string.lt);
			m_menuLeftText.setText(R.string.gt);
			mainLayout.setVisibility(View.VISIBLE);
			menuRight.setVisibility(View.GONE);
			menuLeft.setVisibility(View.VISIBLE);			
			
			TranslateAnimation animation = 
				new TranslateAnimation(0, -scrollX, 0, 0);
			
			animation.setAnimationListener(new Animation.AnimationListener() {
			
				public void onAnimationStart(Animation animation){}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationEnd(Animation animation)
				{
					m_NowAnimation = false;

					menuLeft.setVisibility(View.GONE);
					menuLeft.setAnimation(null);
				
					// プロジェクタの接続補助を消す
					m_PJSearchFeature.clearHelpDisplay();					

				}
			});
			animation.setDuration(100);
			menuLeft.layout(0, 0, displayWidht, displayHeight);
			menuLeft.bringToFront();
			menuLeft.startAnimation(animation);
		}

	}

    /**
     * Closes whichever side menu is open; in the main view it does nothing.
     */
    public void cancelMenu() {
        if(m_view == 2)
            changeMenuLeft();
        else if(m_view == 1)
            changeMenuRight();
    }

	
    /**
     * @brief LIVE開始した時に行う処理（IServiceEventのI/F）
	 * 
     * LIVE開始時の処理
	 * 
	 * @param m_restart 再開フラグ
	 * @return なし
     */
    @Override
    public void onLiveStart(final boolean m_restart) {

    	// This is set before the posted work runs, so code on the UI thread sees the live state at
    	// once.
    	isLiveStart = true;

    	if(prgDiag != null && prgDiag.isShowing())
    		dismissDialog(1);
        if(m_prgDiagNoCancel != null && m_prgDiagNoCancel.isShowing()) {
            dismissDialog(12);
        }
        // A successful start ends any pending switch to a different projector.
        m_PJSearchFeature.clearDiffPjConnect();
		m_handler.post(new Runnable(){
        	@Override
        	public void run(){

                // A restart (m_restart true) shows no "connected" message. On a new start, an open
                // multi dialog also has its buttons refreshed.
                if(!m_restart) {
                    if(m_multiModeDialog != null && m_multiModeDialog.isShowing())
                        setAllEnable(false);
                    (new QuickToastTask(getApplicationContext(),
                        R.string.succeeded_to_connect, 800)).execute("");
                }
        		m_PJSearchFeature.updateProjectorList(true);
                // With a file selected, the picture is sent again; otherwise the service is asked
                // to send the waiting bitmap, with the flag true only for a new start.
                if(m_filePath != null && !m_filePath.equals("")) {
                    Log.d("Send_File", "Send_File, " + m_filePath);
                    ImageSendOperation_kai(m_filePath, false);
                }
                else
                    ServiceController.getInstance().bmpWaitSend(!m_restart);
            }
        });
    }
    
    
    /**
     * @brief LIVE終了した時に行う処理（IServiceEventのI/F）
	 * 
     * LIVE終了 
	 * 
	 * @param m_restart 再開フラグ
	 * @return なし
     */
    @Override
    public void onLiveStop(final boolean m_restart) {

    	isLiveStart = false;
		// The different-projector state is read before the posted runnable runs, because the
		// runnable clears it.
		final int m_diffpj = m_PJSearchFeature.getDiffPjConnect();
		boolean m_network = false;

        if(prgDiag != null && prgDiag.isShowing())
            dismissDialog(1);
        if(m_prgDiagNoCancel != null && m_prgDiagNoCancel.isShowing()) {
            dismissDialog(12);
        }
        // Records whether the network-change dialog was showing, so that a different-projector
        // reconnect can show the matching no-cancel dialog.
        if(m_NetwordChangeDialog != null && m_NetwordChangeDialog.isShowing()) {
            dismissDialog(14);
            m_network = true;
        }

		final boolean MmDialog = m_network;
		m_handler.post(new Runnable(){

			@Override
			public void run() {

				// Pointer mode always ends when live stops, because the projector session it uses
				// is gone.
				cancelPointerMode();
                if(!m_restart) {
                    if(m_multiModeDialog != null && m_multiModeDialog.isShowing())
                        setAllEnable(false);

                    if(!m_bCallbackLock) {
						// A value of 1 means a switch to another projector is in progress, so a
						// connecting dialog is shown: 15 after a network change, 12 otherwise. A
						// value of 2 shows nothing, and any other value shows the "disconnected"
						// message.
						if(m_diffpj == 1) {
							if(MmDialog)
								showDialog(15);
							else
                                showDialog(12);
						} else if(m_diffpj != 2) {
							(new QuickToastTask(getApplicationContext(),
									R.string.projector_disconnected, 800)).execute("");
						}
                    }
                }

				m_PJSearchFeature.clearDiffPjConnect();
				m_PJSearchFeature.updateProjectorList(false);
			}
		});
    }



    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        // Request 10 is the projector chosen from the list activity. A VueMagic projector goes
        // through the VueMagic prestart; any other projector is connected with the returned kind,
        // or 2 if none was returned.
        if (requestCode == 10) {
            m_bCallbackLock = false;

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    ProjectorStatus clPjStatus = data.getParcelableExtra("PJStatus");

                    // This reads the projector from the "PJStatus" extra and requires it to be
                    // present whenever data is non-null.
                    if (true == clPjStatus.getVueMagicMode()) {
                        m_clVueMagicApp = VueMagicApp.createFirstInstance(this);
                        m_clVueMagicApp.setVueMagicProjector(clPjStatus);

                        m_PJSearchFeature.PreLiveStart(clPjStatus);
                    } else {
                        int kind = data.getIntExtra("ConnectKind", 2);
                        m_PJSearchFeature.ConnectProjector(clPjStatus, kind);
                    }
                }
            }
        } else if (requestCode == 20) {
            // Request 20 is the QR activity. Its result can ask for a list reload even when the
            // result is not RESULT_OK.
            Log.d("WMLiveActivity","requestCode: "+ resultCode);
            m_bCallbackLock = false;
            if (data != null) {
                if (true == data.getBooleanExtra("QRInfo_Research", false)) {
                    m_PJSearchFeature.reloardProjectorList();
                }
            }
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // QRコードの情報を取得
                    String name = data.getStringExtra("QRInfo_PjName");
                    // Looks up the scanned name in the service's current list and connects to the
                    // first exact match. If no entry matches, including when the list is empty, i
                    // ends equal to the size and a failure message is shown.
                    ArrayList<ProjectorStatus> sPJStatus = ServiceController.getInstance().getProjcetorStatus();
                    int i;
                    for (i = 0; i < sPJStatus.size(); i++) {
                        ProjectorStatus clPj = sPJStatus.get(i);
                        if (clPj.getPjName().equals(name) == true) {
                            m_PJSearchFeature.ConnectProjector(clPj, 0);
                            break;
                        }
                    }
                    if (i == sPJStatus.size()) {
                        new QuickToastTask(getApplicationContext(), R.string.failed_to_connect, 1600).execute("");

                    }
                }
            }
        }
        else if (requestCode == 200) {
            // SAFのファイラーから選択されたファイルの処理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Request 200 is the system document picker. This branch runs only on Android 10
                // (Q) and later, where FolderSearchTask opens the picker instead of scanning.
                if (data != null) {
                    Uri uri = data.getData();
                    ContentResolver contentResolver = getContentResolver();
                    // The display name is read from the first row of the content query, and the
                    // query must return a cursor.
                    Cursor cursor = contentResolver.query(uri, null, null, null, null);
                    try {
                    if (cursor.moveToFirst()) {
                        String filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;
                        try {
                            inputStream = contentResolver.openInputStream(uri);
                            // The chosen PDF is copied into the app's private files directory,
                            // under PDFFiles.
                            File path = new File(getFilesDir().getAbsolutePath() +"/PDFFiles");
                            if (!path.exists()) {
                                path.mkdir();
                            }
                            // getName keeps only the last path segment of the display name, so the
                            // copy cannot be named into a subfolder.
                            File file = new File(path.getPath(), new File(filename).getName());
                            // If the canonical parent of the target is not PDFFiles, the file is
                            // rejected with an IOException and nothing is written.
                            if (!path.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                                inputStream.close();
                                throw new IOException("Invalid file name: " + filename);
                            }
                            // A file with the same name is replaced by the new copy.
                            if (file.exists()) {
                                file.delete();
                            }
                            fileOutputStream = new FileOutputStream(file);
                            FileUtils.copy(inputStream, fileOutputStream);
                            fileOutputStream.close();
                            inputStream.close();
                            // The value is published as one folder item in the form
                            // "path:name:bucketId": path is PDFFiles' parent, name is "PDFFiles"
                            // and the bucket is the file name. Choosing it runs FileSearchTask,
                            // which lists the PDFFiles directory.
                            m_FolderSearchTask.PDFCreateList(file.getParent() + ":PDFFiles:" + file.getName());
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                        finally {
                            closeQuietly(inputStream);
                            closeQuietly(fileOutputStream);
                        }
                    }
                    } finally {
                        cursor.close();
                    }
                }
                else {
                    // A picker result with no data shows the "no document" dialog.
                    showDialog(7);
                }
            }
        }
    }

    /**
     * Closes the stream and only logs an IOException, so cleanup in a finally block cannot throw.
     * A null argument is ignored.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(int errType,int code) {
        isLiveStart = false;
        // Connection-type errors all share this path. Types 0 and 7 always go on, while 4, 5 and 6
        // are dropped while m_bCallbackLock is set.
        if ((errType == 0) || (errType == 4) || (errType == 5) ||
              (errType == 6) || (errType == 7)) {
            if (errType == 0 || errType == 7) {
                isLiveStart = false;
            }
            else {
                if (m_bCallbackLock) {
                    return;
                }
            }
            // Every progress dialog that may be open is closed before the message for the error is
            // shown.
            if ((prgDiag != null) && (prgDiag.isShowing() == true))
            {
                this.dismissDialog(1);
            }
            if ((m_prgDiagNoCancel != null) && (m_prgDiagNoCancel.isShowing() == true))
            {
                this.dismissDialog(12);
            }
            if ((m_NetwordChangeDialog != null) && (m_NetwordChangeDialog.isShowing() == true))
            {
                this.dismissDialog(14);
            }
            if ((m_NetwordChangeDialogNoCancel != null) && (m_NetwordChangeDialogNoCancel.isShowing() == true))
            {
                this.dismissDialog(15);
            }
            // 再接続無効
            m_PJSearchFeature.clearDiffPjConnect();

            // The message is chosen on the UI thread. Afterwards the projector list is always
            // refreshed, whatever the code was.
            handler.post(new Runnable() {
                public void run() {
                    cancelPointerMode();
                    if ((m_multiModeDialog != null) && (m_multiModeDialog.isShowing() == true)) 
                    {
                        setAllEnable(false);
                    }

                    int messageId;
                    // Codes 3 and 12 show a "projector in use by another user" alert that closes
                    // on OK or on release of the back key.
                    switch (code) {
                    case 3:
                    case 12:
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WMLiveActivity.this);                         
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.alert_Message));
                        builder.setMessage(getString(R.string.another_user_using_projector));
                       
                        builder.setPositiveButton(
                                getString(R.string.dialog_ok), 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                }
                            );
                        builder.setOnKeyListener(
                                new DialogInterface.OnKeyListener() {
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                                            if (KeyEvent.ACTION_UP == event.getAction()) {
                                                dialog.dismiss();
                                            }
                                            return true;
                                        }
                                        return false;
                                    }
                                }
                            );
                        builder.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                }
                            );

                        builder.show();
                        
                        // For code 12 with the multi dialog open, the saved screen position is
                        // selected again, but only in pjMode 2 or 3, where the position buttons
                        // apply.
                        if (code == 12)
                        {
                           if ((m_multiModeDialog != null) && (m_multiModeDialog.isShowing() == true))
                           {
                               m_tmpSelectButton = getPreferenceForIndexNum();
                               if ((m_pjMode == 2) || (m_pjMode == 3))
                               {
                                   setPositionImageButtonEnable(m_tmpSelectButton);
                               }
                           }
                        }

                    }
                        
                        break;
                    // Code 1 shows a communication error for a connection check (type 5) and a
                    // connection failure for every other type.
                    case 1:
                        if (errType == 5) {
                            messageId = R.string.communication_error;
                        }
                        else {
                            messageId = R.string.failed_to_connect;
                        }
                        new QuickToastTask(getApplicationContext(), messageId, 1600).execute("");
                        break;

                    case 2:
                        new QuickToastTask(getApplicationContext(), R.string.projector_disconnected_from, 1600).execute("");
                        break;

                    case 5:
                        new QuickToastTask(getApplicationContext(), R.string.error_none_app_mode, 5000).execute("");
                        break;

                    case 6:
                        new QuickToastTask(getApplicationContext(), R.string.error_pj_power_off, 5000).execute("");
                        break;

                    case 7:
                        new QuickToastTask(getApplicationContext(), R.string.error_cutin, 5000).execute("");
                        break;

                    case 8:
                        new QuickToastTask(getApplicationContext(), R.string.error_style_change, 5000).execute("");
                        break;

                    case 9:
                        new QuickToastTask(getApplicationContext(), R.string.error_app_mode_change, 5000).execute("");
                        break;

                    case 11:
                        new QuickToastTask(getApplicationContext(), R.string.error_none_app_mode_and_standby, 5000).execute("");
                        break;

                    // Code 4 restarts the failed operation with its own start call for the type,
                    // then opens the password dialog (0). Types 0 and 7 take the projector from
                    // the search feature; the others take the service's access projector.
                    case 4:
                    {
                        ProjectorStatus clPjStatus;
                        if ((errType != 0) && (errType != 7)) {
                            clPjStatus = ServiceController.getInstance().getAccessProjector();
                        }
                        else {
                            clPjStatus = m_PJSearchFeature.getProjectorStatus();
                        }
    
                        // VueMagic projectors use the bare IP. Others use "name:" plus the simple
                        // IP, or the full IP when there is no simple IP, giving a string such as
                        // "name:address".
                        String strIpForSession;
                        if (true == clPjStatus.getVueMagicMode()) {
                            strIpForSession = clPjStatus.getPjIpAddr();
                        } else {
                            strIpForSession = clPjStatus.getPjName() + ":";
                            if (clPjStatus.getSimpleIp() != null) {
                                strIpForSession = strIpForSession + clPjStatus.getSimpleIp();
                            } else {
                                strIpForSession = strIpForSession + clPjStatus.getPjIpAddr();
                            }
                        }
    
                        if (errType == 0) {
                            ServiceController.getInstance().liveStart(strIpForSession, getPackageName(), true);
                        }
                        else if (errType == 7) {
                            ServiceController.getInstance().liveStartRecPj(strIpForSession, getPackageName(), true);
                        }
                        else if (errType == 4) {
                            ServiceController.getInstance().remoconStart(strIpForSession, getPackageName(), true);
                        }
                        else if (errType == 5) {
                            ServiceController.getInstance().connectCheckStart(strIpForSession, getPackageName(), true);
                        }
                        else if (errType == 6) {
                            ServiceController.getInstance().webSettingStart(strIpForSession, getPackageName(), 0, true);
                        }
                        WMLiveActivity.this.showDialog(0);
                    }
                        break;

                    // Code 10 closes an open projector list and clears it, with the flag true.
                    case 10:
                        // 切断された場合もクリア
                        if(m_view == 2) {
                            changeMenuLeft();
                        }
                        if(m_PJSearchFeature != null) {
                            m_PJSearchFeature.clearProjectorList(true);
                        }
                        break;
                        
                    default:
                        break;
                    };
                    
                    // プロジェクタ一覧を更新
                    m_PJSearchFeature.updateProjectorList(false);
                }
            });        
        }
        else if (errType == 1) {
            // errType 1 (memory) shows a message only for code 1.
            handler.post(new Runnable() {
                public void run() {
                    if (code == 1) {
                        new QuickToastTask(getApplicationContext(), R.string.memory_not_display, 3000).execute("");
                    }
                }
            });
        }
        else if (errType == 2) {
            // errType 2 only closes the connecting dialogs, without showing a message.
            if ((prgDiag != null) && (prgDiag.isShowing() == true))
            {
                this.dismissDialog(1);
            }
            if ((m_prgDiagNoCancel != null) && (m_prgDiagNoCancel.isShowing() == true))
            {
                this.dismissDialog(12);
            }
        }
        else if (errType == 3) {
            // Search errors: code 1 shows the "no IP" dialog (8), codes 2 and 3 show the "other
            // app searching" dialog (9), and each sets the matching help text.
            handler.post(new Runnable() {
                public void run() {
                    if (code == 1) {
                        WMLiveActivity.this.showDialog(8);
                        m_PJSearchFeature.setInfoText(getString(R.string.pj_check_network_settings));
                    }
                    else if (code == 2 || code == 3) {
                        WMLiveActivity.this.showDialog(9);
                        m_PJSearchFeature.setInfoText(getString(R.string.PJ_INFO_NO_TEXT));
                    }
                    else {
                        Log.e("DEBUG", "ERRTYPE_SEARCH error");
                    }
                }
            });
        }
    }

    @Override
    public void onUnbind() {
        // サービス切断
        ServiceController.getInstance().stopService(this, false);
    }

    @Override
    public void onPasswordRequired() {
        // Ignored while the callback lock is set. Otherwise the password dialog is shown on the UI
        // thread.
        if (m_bCallbackLock) {
            return;
        }
            
        handler.post(new Runnable() {
            public void run() {                
                WMLiveActivity.this.showDialog(0); 
            }
        });  
    }

    @Override
    public void onSentData() {
        // サービス切断
        ServiceController.getInstance().stopService(this, false);
        // アクティビティ終了
        finish();
    }
    
    @Override
    public void onChangePjMode(int currentMode) {
        // The mode is stored at once. The button states of an open multi dialog are recomputed
        // from it on the UI thread.
        m_pjMode = currentMode;
        handler.post(new Runnable() {
            public void run() {
            	if((m_multiModeDialog != null) && (m_multiModeDialog.isShowing() == true))
            	{
            		setAllEnable(false);
            	}
            }
        });
    }

    @Override
    public void onChangeImageSize(int currentImageSize) {

        // Bit 0x04 carries the all-display flag, and the rest of the value is the image size.
        m_allDisplayMode = ((currentImageSize & 0x4) == 0x4) ? true : false;
        
        // Leaving size 2 ends pointer mode. For example, going from 2 to 1 sets the flag, and the
        // posted runnable then calls cancelPointerMode.
        if (m_imageSize == 2) {
            int imageSizePart = currentImageSize & ~0x4;

            if (imageSizePart != 2) {
                m_bSizeChangeFlag = true;
            }
        }
        
        m_imageSize = currentImageSize & ~0x4;

        handler.post(new Runnable() {
            // The flag is copied into the runnable when the runnable is built, because the field
            // is reset to false straight after the post.
            final boolean bSizeChangeFlag = m_bSizeChangeFlag;

            @Override
            public void run() {
                if (m_index1Button != null) {
                    setAllEnable(false);
                }
                if (bSizeChangeFlag) {
                    cancelPointerMode();
                }
            }
        });
        m_bSizeChangeFlag = false;
    }

    /**
     * Cancels the folder, file, picture and page search tasks, then shows the controls for the
     * requested level and empties the list that becomes hidden. It returns the level stored in
     * m_selectView.
     */
    public int changeSelectView( int select_num ) {
        // タスクキル
        if(m_FolderSearchTask != null) {
            if (m_FolderSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                m_FolderSearchTask.cancel(true);
                
                while(true) {
                    if (m_FolderSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
                        try {
                            Thread.sleep( 500 );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            m_FolderSearchTask = null;
        }
        // タスクキル
        if (m_FileSearchTask != null) {
            if (m_FileSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                m_FileSearchTask.cancel(true);
                
                while(true) {
                    if (m_FileSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
                        try {
                            Thread.sleep( 500 );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            m_FileSearchTask = null;
        }
        // タスクキル
        if (m_PictureSearchTask != null) {
            if (m_PictureSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                m_PictureSearchTask.cancel(true);
                
                while(true) {
                    if (m_PictureSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
                        try {
                            Thread.sleep( 500 );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            m_PictureSearchTask = null;
        }
        // タスクキル
        if (m_PageSearchTask != null) {
            if (m_PageSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                m_PageSearchTask.setCancelDialogEnable(false);
                m_PageSearchTask.cancel(true);
                
                while(true) {
                    if (m_PageSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
                        try {
                            Thread.sleep( 500 );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            m_PageSearchTask = null;
        }
        
        // Level 1 is the file list of one folder: the folder button and the info button are
        // visible, and any previous thumbnails are cleared.
        if( select_num == 1 ) {
            m_FolderSelectBtn.setVisibility(View.VISIBLE);
            m_FolderInfoBtn.setVisibility(View.VISIBLE);
            m_FileSelectBtn.setVisibility(View.GONE);
            m_ContentsList.setVisibility(View.VISIBLE);
            m_ThumbnailView.setVisibility(View.GONE);
            m_PrevImageBtn.setVisibility( View.GONE );
            m_NextImageBtn.setVisibility( View.GONE );
                        
            // 以前の状態をクリア
            ArrayAdapter adapter = (ArrayAdapter) m_ThumbnailView.getAdapter();
            // The old adapter is cleared and then detached, so the hidden grid keeps no bitmaps.
            if(adapter != null) {
                adapter.clear();
            }
            m_ThumbnailView.setAdapter(null);

            m_selectView= select_num;
        } else if(select_num == 2) {
            m_FolderSelectBtn.setVisibility(View.VISIBLE);
            m_FolderInfoBtn.setVisibility(View.VISIBLE);
            m_FileSelectBtn.setVisibility(View.VISIBLE);
            m_ContentsList.setVisibility(View.GONE);
            m_ThumbnailView.setVisibility(View.VISIBLE);
            m_PrevImageBtn.setVisibility( View.GONE );
            m_NextImageBtn.setVisibility( View.GONE );
            
            // 以前の状態をクリア
            ArrayAdapter adapter = (ArrayAdapter) m_ContentsList.getAdapter();
            if(adapter != null) {
                adapter.clear();
            }
            m_ContentsList.setAdapter(null);
            
            // Levels 2 and 3 start thumbnail paging from index 0, so the first task run builds the
            // first page.
            m_iPage          = 0;
            m_iFirstCurrentIndex  = 0;
            m_iLastCurrentIndex   = 0;
            
            m_selectView= select_num;
        } else if(select_num == 3) {
            m_FolderSelectBtn.setVisibility(View.VISIBLE);
            m_FolderInfoBtn.setVisibility(View.VISIBLE);
            m_FileSelectBtn.setVisibility(View.GONE);
            m_ContentsList.setVisibility(View.GONE);
            m_ThumbnailView.setVisibility(View.VISIBLE);
            m_PrevImageBtn.setVisibility( View.GONE );
            m_NextImageBtn.setVisibility( View.GONE );
            
            // 以前の状態をクリア
            ArrayAdapter adapter = (ArrayAdapter) m_ContentsList.getAdapter();
            if(adapter != null) {
                adapter.clear();
            }
            m_ContentsList.setAdapter(null);
            
            m_iPage          = 0;
            m_iFirstCurrentIndex  = 0;
            m_iLastCurrentIndex   = 0;
            
            m_selectView= select_num;
        } else {
            // Any other level is the top folder list, with the folder, info and file buttons all
            // hidden.
            m_FolderSelectBtn.setVisibility(View.GONE);
            m_FolderInfoBtn.setVisibility(View.GONE);
            m_FileSelectBtn.setVisibility(View.GONE);
            m_ContentsList.setVisibility(View.VISIBLE);
            m_ThumbnailView.setVisibility(View.GONE);
            m_PrevImageBtn.setVisibility( View.GONE );
            m_NextImageBtn.setVisibility( View.GONE );
            // 以前の状態をクリア
            ArrayAdapter adapter = (ArrayAdapter) m_ThumbnailView.getAdapter();
            if(adapter != null) {
                adapter.clear();
            }
            m_ThumbnailView.setAdapter(null);
    
            m_selectView= 0;
        }
        return m_selectView;    
    }

    public void setBitmapInfo()
    {
        // Chooses between the page counter and the file name according to viewMode.
        if(viewMode == FileInofViewMode.modePage) {
            setBitmapIndex();
        }else{
            setBitmapText();
        }
    }
    
    public void setBitmapIndex()
    {
        // Each number is padded to at least two digits: page 3 of 12 shows "03/12", while 125
        // stays "125".
        DecimalFormat format = new DecimalFormat("00");
        if (checkDocument(m_filePath)) {
            int now = getDocumentPage();
            int total = getDocumentTotalPage();
            // A PDF's counter changes only when both the page and the total are known (greater
            // than 0). Until then the old text stays.
            if (now > 0 && total > 0) {
                m_fileIndexTextView.setText(format.format(now) + "/" + format.format(total));
                m_FileIndexTextView_Land.setText(format.format(now) + "/" + format.format(total));
            }
        }
        else {
            // For pictures this shows the one-based position in m_filePathArray, which must be
            // non-null here.
            m_fileIndexTextView.setText(format.format(m_fileIndex + 1) + "/" + format.format(m_filePathArray.size()));
            m_FileIndexTextView_Land.setText(format.format(m_fileIndex + 1) + "/" + format.format(m_filePathArray.size()));
        }
    }
    
    public void setBitmapText()
    {
        // Does nothing when there is no list or the index is past its end.
        if ((m_filePathArray != null) && (m_filePathArray.size() > m_fileIndex)) {
            File file = new File(m_filePathArray.get(m_fileIndex));
            m_fileIndexTextView.setText(file.getName());
            
            m_FileIndexTextView_Land.setText(file.getName());
        }
    }




	public void createTopPage() {
		
		// Closes any open PDF analyzer and leaves office mode, because a picture list is about to
		// replace the document.
		int size = 0;
		if (m_clPdfDocFileAnalyze != null) {
			m_clPdfDocFileAnalyze.closeFile();
			m_clPdfDocFileAnalyze = null;
		}
		m_BmpView.setOfficeMode(false);

		m_filePath = null;
		if (m_filePathArray != null) {
			m_filePathArray.clear();
			m_filePathArray = null;
		}

		// Copies the browsing path and list into the live fields, so later searches that clear
		// m_tmpFilePathArray do not change what is shown. m_tmpFilePathArray must be non-null
		// here.
		m_filePath = new String(m_tmpFilePath);
		m_filePathArray = new ArrayList<String>(m_tmpFilePathArray);
		SetViewControllerVisibleForceInvisible();
		Rect viewRect = getMainLayoutSize();
		// Resizes the viewer to the fitted main-layout rectangle before the first picture is
		// drawn.
		m_BmpView.onWindowSizeChanged(viewRect.width(), viewRect.height(), m_pj_width, m_pj_height);

		// Hides the top menu buttons once a picture list is showing.
		m_menuTopLayout.setVisibility(View.GONE);

		m_SlideshowBtn.setEnabled(true);
		
		m_BmpView.clearBitmap();

		m_PrevTest.setEnabled(true);
		m_NextTest.setEnabled(true);


		// With no pictures, every navigation and zoom control is disabled and nothing is sent.
		// With one picture, Prev and Next are off. Otherwise the buttons follow the index: with 5
		// pictures at index 0, Prev is off and Next is on.
		size = m_filePathArray.size();
		if (size <= 0) {
			m_fileIndexTextView.setVisibility(View.INVISIBLE);
			m_FileIndexTextView_Land.setVisibility(View.INVISIBLE);
			m_Prevbtn.setEnabled(false);
			m_Nextbtn.setEnabled(false);
			m_PrevTest.setEnabled(false);
			m_NextTest.setEnabled(false);
			return;
		} else {
			if (size == 1) {
				m_Prevbtn.setEnabled(false);
				m_Nextbtn.setEnabled(false);
			} else {
				m_Prevbtn.setEnabled(true);
				m_Nextbtn.setEnabled(true);
				if (m_fileIndex == 0)
					m_Prevbtn.setEnabled(false);
				if (m_fileIndex == size-1)
					m_Nextbtn.setEnabled(false);
			}
		}

		// The counter is filled in before it is shown, and only the label for the current
		// orientation is made visible.
		setBitmapIndex();
		if(m_orientation==Configuration.ORIENTATION_LANDSCAPE){
			m_FileIndexTextView_Land.setVisibility(View.VISIBLE);
		}else{
			m_fileIndexTextView.setVisibility(View.VISIBLE);
		}
		ImageSendOperation_kai(m_filePath, false);
	}

	public void newPage(int newPage) {
		// Pages are one-based and must lie within the known total. While m_fileTotalPage is still
		// 0, every request is ignored.
		if (newPage <= 0 || newPage > getDocumentTotalPage()) {
			return;
		}

		m_filePage = newPage;
		// A running page render is cancelled and given 500 ms to stop before a new one starts.
		if (m_getImageTask != null) {
			if (m_getImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				m_getImageTask.cancel(true);
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}

			}
			System.gc();
		}
		boolean bSameFile = false;
		// The analyzer is kept only if it still has m_filePath open; otherwise it is closed, and
		// getImageTask opens the file again.
		if (m_clPdfDocFileAnalyze != null) {
			bSameFile = m_clPdfDocFileAnalyze.checkSameFile(m_filePath);
			if (bSameFile == false) {
				m_clPdfDocFileAnalyze.closeFile();
				m_clPdfDocFileAnalyze = null;
			}
		}

		// isFirstOpen is false here, so the task renders the page with the main document's saved
		// password.
		m_getImageTask = new getImageTask(this, m_filePage, m_stMainDocPass, false);
		m_getImageTask.execute();
	}

	public void createTopDocumentPage() {

		// Leaves picture mode: drops the picture list, clears the view and turns on office mode
		// before loading the document.
		if (m_filePathArray != null) {
			m_filePathArray.clear();
			m_filePathArray = null;
		}
		m_BmpView.clearBitmap();
		
		m_BmpView.setImageDrawable(null);
		m_BmpView.setOfficeMode(true);
		m_menuTopLayout.setVisibility(View.GONE);

		// Any page render in progress is cancelled before a new one is queued.
		if (m_getImageTask != null) {
			if (m_getImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				m_getImageTask.cancel(true);
			}
			m_getImageTask = null;
		}

		boolean bSameFile = false;
		if (m_clPdfDocFileAnalyze != null) {
			bSameFile = m_clPdfDocFileAnalyze.checkSameFile(m_filePath);
			// For a different file, the old password is kept and the analyzer is closed. For the
			// same file whose last open failed or ran out of memory, it is closed and rebuilt
			// after a 500 ms pause. Otherwise it is reused with its password.
			if (bSameFile == false) {
				m_stMainDocPass = m_clPdfDocFileAnalyze.m_passWord;
				m_clPdfDocFileAnalyze.closeFile();
				m_clPdfDocFileAnalyze = null;
			} else {
				if (-1 != m_clPdfDocFileAnalyze.m_errorCode
						|| m_clPdfDocFileAnalyze.m_bOutOfMemoryError == true) {
					m_stMainDocPass = "" + m_clPdfDocFileAnalyze.m_passWord;
					m_clPdfDocFileAnalyze.closeFile();
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					m_clPdfDocFileAnalyze = null;
					System.gc();
				} else {
					m_stMainDocPass = "" + m_clPdfDocFileAnalyze.m_passWord;
				}
			}
		}

		// Starts the first-open render of m_filePage. Its onPostExecute fills m_fileTotalPage and
		// then enables the controls through setDocumentController.
		m_getImageTask = new getImageTask(this, m_filePage, m_stMainDocPass, true);
		m_getImageTask.execute();
		m_SlideshowBtn.setEnabled(false);
		
		// The page labels stay hidden until setDocumentController shows them once the page count
		// is known.
		m_fileIndexTextView.setVisibility(View.INVISIBLE);
		m_FileIndexTextView_Land.setVisibility(View.INVISIBLE);
	}
	
	public boolean isSlideShow() {
		return m_FlagSlideShow;
	}

	private void startSlideShow() {

		Log.e("### SlideShow", "startSlideShow()");

		// This is the current picture index; the slideshow starts here unless the setting says to
		// start from the top.
		int page = m_fileIndex;

		String topValue = ServiceController.getInstance().getMenuSsStartSc();
		// The three settings are read from the service as strings: "TOP", "LOOP", and an interval
		// of "5", "10" or anything else, which gives 5000, 10000 or 30000 ms.
		if (topValue.equals("TOP")) {
			Log.e("TOP", "TRUE");
			m_isSlideshowStart = true;
		} else {
			Log.e("TOP", "FALSE");
			m_isSlideshowStart = false;
		}

		String loopValue = ServiceController.getInstance().getMenuSsLoopSc();
		if (loopValue.equals("LOOP")) {
			Log.e("LOOP", "TRUE");
			m_isSlideshowLoop = true;
		} else {
			Log.e("LOOP", "FALSE");
			m_isSlideshowLoop = false;
		}
		String intervalValue = ServiceController.getInstance().getMenuSsIntervalSc();
		if (intervalValue.equals("5")) {
			Log.e("INTERVAL", "5");
			m_SlideshowInterval = 5000;
		} else if (intervalValue.equals("10")) {
			Log.e("INTERVAL", "10");
			m_SlideshowInterval = 10000;
		} else {
			Log.e("INTERVAL", "30");
			m_SlideshowInterval = 30000;
		}

		// The other action buttons are disabled while the slideshow runs; stopSlideShow enables
		// them again.
		SetViewControllerVisibleForceInvisible();
		m_MultiBtn.setEnabled(false);
		m_MarkerBtn.setEnabled(false);
		m_SettingBtn.setEnabled(false);
		m_CameraBtn.setEnabled(false);
		
		m_SlideshowBtn.setSelected(true);
		// Shows the first slide at once, at index 0 or at the current index. m_filePathArray must
		// be non-empty here.
		updateSlideShow(m_isSlideshowStart ? 0 : page);

		// The flag is set before the timer is scheduled, so the first tick finds the slideshow
		// running.
		m_FlagSlideShow = true;
		setSlideShowTimer();

		new QuickToastTask(this.getApplicationContext(), R.string.Start_SlideShow, 800).execute("");
	}

	public void stopSlideShow() {
		Log.e("### SlideShow", "stopSlideShow()");
		// A call while no slideshow is running does nothing, so onClick can call this on every
		// button press.
		if (m_FlagSlideShow == false) { return; }

		m_FlagSlideShow = false;
		m_MultiBtn.setEnabled(true);
		m_MarkerBtn.setEnabled(true);
		m_SettingBtn.setEnabled(true);
		// The camera button is enabled again only when the device has a camera, as in onCreate.
		if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
				this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			m_CameraBtn.setEnabled(true);
		} else {
			m_CameraBtn.setEnabled(false);
		}
		
		m_SlideshowBtn.setSelected(false);
		
		new QuickToastTask(this.getApplicationContext(), R.string.Finish_SlideShow, 800).execute("");

		// Cancelling the timer stops a pending tick from posting another slide.
		if (m_TimerSlideShow != null) {
			m_TimerSlideShow.cancel();
			m_TimerSlideShow = null;
		}
	}

	private void updateSlideShow(int page) {
		Log.e("### SlideShow", "updateSlideShow() page:" + page);

		// Moves both the index and the path to the given slide, then sends it and updates the
		// counter and the Prev and Next buttons.
		m_fileIndex = page;
		m_filePath = m_filePathArray.get(page);

		m_BmpView.clearBitmap();
		ImageSendOperation_kai(m_filePath, false);
		
		setBitmapIndex();
		if (m_fileIndex <= 0)
			m_Prevbtn.setEnabled(false);
		else
			m_Prevbtn.setEnabled(true);

		if (m_fileIndex >= (m_filePathArray.size() - 1))
			m_Nextbtn.setEnabled(false);
		else
			m_Nextbtn.setEnabled(true);
	}

	private void slideshow() {
		Log.e("### SlideShow", "slideshow()");

		int index = m_fileIndex;
		int length = m_filePathArray.size();

		if (isSlideShow() == false) {
			// slideshow is stop
			return;
		}

		// Advances one slide. Past the last slide it wraps to 0 when looping, and stops otherwise.
		// For example, with 3 pictures at index 2 the next index is 3, which becomes 0 or ends the
		// show.
		index = index + 1;
		if (index >= length) {
			if (m_isSlideshowLoop) {
				index = 0;
			} else {
				stopSlideShow();
				return;
			}
		}

		updateSlideShow(index);

		// updateSlideShow may have led to the slideshow stopping, so the flag is checked again
		// before the next tick is scheduled.
		if (isSlideShow() == false) {
			// slideshow is stop
			return;
		}

		setSlideShowTimer();
	}

	private void setSlideShowTimer() {
		// Each tick uses a fresh one-shot daemon Timer, so exactly one slide change is pending at
		// any moment.
		if (m_TimerSlideShow != null) {
			m_TimerSlideShow.cancel();
			m_TimerSlideShow = null;
		}

		TimerTask task = new SlideShowTimerTask();

		m_TimerSlideShow = new Timer(true);
		m_TimerSlideShow.schedule(task, m_SlideshowInterval);
	}

	private String getFullPath(String bucket_id) {
		String Itemdata = null;
		ContentResolver cr = this.getApplicationContext().getContentResolver();
		// Queries every file in the bucket and takes the directory of the first row. For example,
		// ".../DCIM/Camera/a.jpg" gives ".../DCIM/Camera".
		Cursor cursor = cr.query(android.provider.MediaStore.Files.getContentUri("external"), null,
				"(" + android.provider.MediaStore.Files.FileColumns.BUCKET_ID + " = ?)",
				new String[] { String.valueOf(bucket_id) }, null);
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				Log.e("", "DB_Contents_BUCKET,===============" + cursor.getCount());
				if (cursor.getCount() > 0) {
					// With no rows, or a column error, the result stays null.
					String fullPathName = cursor.getString(cursor
							.getColumnIndexOrThrow(android.provider.MediaStore.Files.FileColumns.DATA));
					int index = fullPathName.lastIndexOf('/');
					Itemdata = fullPathName.substring(0, index);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return Itemdata;
	}

	private void showPhotos(AsyncTask<Object, Object, Object> task) {

		// Rebuilds m_tmpFilePathArray in place for the current bucket, so it is empty rather than
		// stale when bucket_id is null.
		if (m_tmpFilePathArray == null) {
			m_tmpFilePathArray = new ArrayList<String>();
		}
		m_tmpFilePathArray.clear();

		if (bucket_id == null) {
			return;
		}

		ContentResolver cr1 = this.getContentResolver();
		// SQLite's LIKE is case-insensitive for ASCII, so "%jpg" also matches ".JPG". Only rows in
		// the selected bucket are returned.
		Cursor cursor = cr1.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" },
				"(_data LIKE '%jpg' OR _data LIKE '%jpeg' OR _data LIKE '%png') AND (bucket_id = ?)",
				new String[] { bucket_id }, null);

		Log.e("",
				"DB_Contents_DATA,==================================================================================");
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				for (int k = 0; k < cursor.getCount(); k++) {
					String path = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA));
					File file = new File(path);
					// Files that no longer exist, or that are zero bytes long, are left out.
					if (file.exists() == true) {
						long filesize = WMUtility.getFileSize(file);
						if (0 != filesize) {
							m_tmpFilePathArray.add(path);
						}
					}
					cursor.moveToNext();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			cursor.close();
		}

		// Sorted by full path, so each picture's thumbnail id follows this order.
		Collections.sort(m_tmpFilePathArray);
	}

	public PJSearchFeature getPJSearchFeature() {
		return m_PJSearchFeature;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the contents menu open, back climbs one level: the folder list closes the menu,
			// files or picture thumbnails return to the folders, and PDF pages return to the file
			// list.
			if (m_view == 1) {
				if (m_selectView == 0) {
					changeMenuRight();
				} else if ((m_selectView == 3)
						|| (m_selectView == 1)) {
					changeSelectView(0);
					m_FolderSearchTask = new FolderSearchTask(this);
					if (WMUtility.isSdCardWriteable() == true) {
						m_FolderSearchTask.execute();
					} else {
						showDialog(3);
					}

				} else if (m_selectView == 2) {
					changeSelectView(1);
					m_FileSearchTask = new FileSearchTask(this);
					if (WMUtility.isSdCardWriteable() == true) {
						m_FileSearchTask.execute();
					} else {
						showDialog(3);
					}
				}
				return true;
			} else if (m_view == 2) {
				// With the projector list open, back first removes the help text and only then
				// closes the list.
				if(m_PJSearchFeature.isHelpDisplay()){
					m_PJSearchFeature.clearHelpDisplay();
				}else{
					changeMenuLeft();
				}
				return true;
			} else if (m_FlagSlideShow) {
				// SlideShow
				stopSlideShow();
			} else {
				// When nothing else applies, back shows an exit confirmation. OK calls appExit and
				// finishes; Cancel, or releasing back, just closes the dialog.
				if (m_bStartUp == true) { return true; }
				m_bStartUp = true;
				if (null != m_dialog) {
					m_dialog.dismiss();
					m_dialog = null;
				}

				m_dialog = new AlertDialog.Builder(WMLiveActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(getText(R.string.application_finish).toString())
						.setPositiveButton(getText(R.string.dialog_ok).toString(),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										m_dialog.dismiss();
										m_dialog = null;
										ServiceController.getInstance().appExit();
										finish();
									}
								})
						.setNegativeButton(getText(R.string.dialog_cancel).toString(),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										m_dialog.dismiss();
										m_dialog = null;
									}
								})
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (KeyEvent.KEYCODE_BACK == keyCode) {
									if (KeyEvent.ACTION_UP == event.getAction()) {
										m_dialog.dismiss();
										m_dialog = null;
									}
									return true;
								}
								return false;
							}
						})
						.setCancelable(false)
						.create();
				m_dialog.show();
				m_bStartUp = false;
			}

			return true;
		}

		// Every key other than back is handled by the default Activity behaviour.
		return super.onKeyUp(keyCode, event);
	}

	public boolean onLongClick(View view) {
		// A long press on the marker button switches pointer mode on or off. It does nothing when
		// no file is shown.
		if (view == m_MarkerBtn) {
			if (m_filePath == null || m_filePath.equals(""))
				return true;

			if (m_bPointerMode) {
				cancelPointerMode();
			} else {
				// Pointer mode starts only while live at image size 2 and with a connected
				// projector. Otherwise the long press is consumed with no effect.
				if (isLiveStart == true && m_imageSize == 2) {
					ProjectorStatus pjInfo = null;
					try {
						pjInfo = ServiceController.getInstance().getConnectedProjector();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if ( pjInfo != null ) {
						m_bPointerMode = true;
						
						m_MarkerBtn.setImageResource(R.drawable.pointer);
						m_MarkerBtn.setSelected(true);
	
						if (m_clPointerService == null) {
							m_clPointerService = new PointerService();
						}
						
						// Pointer touches go to ViewerLayout through pointerTouchListener and are
						// sent to the connected projector's IP.
						m_pointerSending = false;
						m_clPointerService.startPointerMode(pjInfo.getPjIpAddr());
						RelativeLayout viewerLayout = (RelativeLayout) findViewById(R.id.ViewerLayout);
						viewerLayout.setOnTouchListener(pointerTouchListener);
					} else {
						Log.e("DEBUG", "PointerMode PJStatus null");
					}
				}
			}
		} else {
			return false;
		}
		return true;
	}

	public boolean cancelPointerMode() {
		
		// Returns true only when pointer mode was active and has now ended. onClick uses that to
		// consume the click.
		boolean isPointerCancel = false;
		
		if (m_bPointerMode) {
			isPointerCancel = true;
			
			m_bPointerMode = false;
			RelativeLayout viewerLayout = (RelativeLayout) findViewById(R.id.ViewerLayout);
			viewerLayout.setOnTouchListener(null);
			if (m_clPointerService != null) {
				// If a touch was still down, a release at (0,0) is sent before the service is
				// finished.
				if (m_pointerSending == true) {
					m_clPointerService.sendPointer(0, 0, 3);

					ServiceController.getInstance().pointerSending(false);
					m_pointerSending = false;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The service is finished and dropped, so the next long press creates a new one.
				m_clPointerService.finishPointerMode();
				m_clPointerService = null;
			}
			m_MarkerBtn.setImageResource(R.drawable.marker_btn);
			m_MarkerBtn.setSelected(false);
		}
		return isPointerCancel;
	}


	@Override
	public void onClick(View v) {

		// This is the same name as MARKER_BITMAP_FILE_NAME. It is written in the private files
		// directory and passed to the marker activity.
		String fileName = "marker_bitmap.dat";

		//スライドショーボタン以外はまずスライドショーを止める
		if (v != m_SlideshowBtn) {
			// Any button other than the slideshow button stops a running slideshow first.
			stopSlideShow();
		}

		//常に最初に"ポインターモード処理"
		if (cancelPointerMode() == true) {
			// When pointer mode was on, the click only ends pointer mode and does nothing else.
			return;
		}

		//リスナーの振り分け
		if (v == m_FolderSelectBtn) {
			//フォルダ選択ボタン
			changeSelectView(0);
			// The Folder button goes back to the folder list and searches again, or shows the
			// no-storage dialog.
			m_FolderSearchTask = new FolderSearchTask(this);
			if(WMUtility.isSdCardWriteable()==true){//カード認識状態を返す
				m_FolderSearchTask.execute();
			}else{
				showDialog(3);
			}
		} else if (v == m_FolderInfoBtn) {
			//フォルダ・選択ファイルの情報表示ボタン
			int	filelistsize = 0;
			// The info dialog shows the current folder path and how many paths were gathered for
			// it.
			if (m_tmpFilePathArray != null) {
				filelistsize = m_tmpFilePathArray.size();
			}
			String tmpDirName = "--";
			int	strsize;
			String divC;
			if (m_dirPath != null) {
				divC = "/";
				// The title is the last path segment; for example, "/a/b/Camera" gives "Camera".
				// An empty path gives an empty title.
				String [] tmpdata = m_dirPath.split(divC);
				strsize = tmpdata.length;
				for(int jColumns=0;jColumns<strsize;jColumns++){
					tmpDirName = tmpdata[jColumns];
				}
			}

			//イメージを作成
			LayoutInflater factory = LayoutInflater.from(this);
			final View viewData = factory.inflate(R.layout.infolist, null);


			AlertDialog.Builder alertData = new AlertDialog.Builder(this);
			ListView listData = (ListView)viewData.findViewById(R.id.infolist);
			ArrayAdapter arrayData = new ArrayAdapter(this,android.R.layout.simple_list_item_1);
			alertData.setIcon(R.drawable.ic_folder_mini);
			alertData.setTitle(tmpDirName);
			arrayData.add(getString(R.string.Info_Path) + "\n" + "  " + m_dirPath);
			arrayData.add(getString(R.string.Info_Number) + "\n" + "  " + filelistsize);
			listData.setAdapter(arrayData);
			alertData.setView(viewData);//ViewDataのセット

			alertData.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        });
			//戻るボタンで閉じる
		    alertData.setOnKeyListener(new DialogInterface.OnKeyListener(){
				public boolean onKey(
						DialogInterface dialog, int keyCode, KeyEvent event) {
					if(KeyEvent.KEYCODE_BACK == keyCode){
						if(KeyEvent.ACTION_UP == event.getAction()){
							dialog.dismiss();
						}
						return true;
					}
					return false;
				}
		    });
		    //キャンセルボタン
		    alertData.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			// Only OK, or releasing back, closes the dialog, because it cannot be cancelled.
			alertData.setCancelable(false);
			alertData.show();
		} else if (v == m_FileSelectBtn) {
			//ファイル選択ボタン
			changeSelectView(1);
			// The File button returns to the file list of the current folder.
			m_FileSearchTask = new FileSearchTask(this);
			if(WMUtility.isSdCardWriteable()==true){//カード認識状態を返す
				m_FileSearchTask.execute();
			}else{
				showDialog(3);
			}
		} else if (v == m_PrevImageBtn) {
			// Prev page moves m_iLastCurrentIndex to the first index of the previous page, and the
			// task then rebuilds from there.
			if((m_iLastCurrentIndex+1) % MAX_ITEM_COUNT_PER_PAGE != 0){
				m_PrevImageBtn.setVisibility(View.INVISIBLE);
				// After a partial last page this goes back by the partial length plus one full
				// page. For example, with items 60..74 shown: (74+1) % 30 = 15, and 74 - (30 + 15
				// - 1) = 30, so the pages restart at 30.
				m_iLastCurrentIndex = m_iLastCurrentIndex -(MAX_ITEM_COUNT_PER_PAGE+(m_iLastCurrentIndex+1) % MAX_ITEM_COUNT_PER_PAGE-1);
				if(m_selectView == 3){
					m_PictureSearchTask = new PictureSearchTask(this);
					if(WMUtility.isSdCardWriteable()==true){//カード認識状態を返す
						m_PictureSearchTask.execute();
					}else{
						showDialog(3);
					}
				}else{
					m_PageSearchTask = new PageSearchTask(this);
					if(WMUtility.isSdCardWriteable()==true){//カード認識状態を返す
						m_PageSearchTask.execute();
					}else{
						showDialog(3);
					}
				}
			}else{
				// After a full page it goes back two pages less one. For example, with items
				// 30..59 shown: 59 - 59 = 0. Values below zero are raised to 0.
				m_iLastCurrentIndex = m_iLastCurrentIndex -(2*MAX_ITEM_COUNT_PER_PAGE -1);
				if(m_iLastCurrentIndex < 0){
					m_iLastCurrentIndex = 0;
				}
				m_PrevImageBtn.setVisibility(View.INVISIBLE);
				if(m_selectView == 3){
					m_PictureSearchTask = new PictureSearchTask(this);
					if(WMUtility.isSdCardWriteable()==true){//カード認識状態を返す
						m_PictureSearchTask.execute();
					}else{
						showDialog(3);
					}
				}else{
					m_PageSearchTask = new PageSearchTask(this);
					if(WMUtility.isSdCardWriteable()==true){//カード認識状態を返す
						m_PageSearchTask.execute();
					}else{
						showDialog(3);
					}
				}
			}
		} else if (v == m_NextImageBtn) {
			// Next page starts one past the last item shown. With items 0..29 shown, the next run
			// begins at 30.
			m_NextImageBtn.setVisibility(View.INVISIBLE);
			m_iLastCurrentIndex++;
			if(m_selectView == 3){
				m_PictureSearchTask = new PictureSearchTask(this);
				if(WMUtility.isSdCardWriteable()==true){//カード認識状態を返す
					m_PictureSearchTask.execute();
				}else{
					showDialog(3);
				}
			}else{
				m_PageSearchTask = new PageSearchTask(this);
				if(WMUtility.isSdCardWriteable()==true){//カード認識状態を返す
					m_PageSearchTask.execute();
				}else{
					showDialog(3);
				}
			}
		} else if (v == m_menuRight || v == m_menuTopRight || v == m_menuRightText || v == m_menuRightShadow || v == m_menuRightTouch) {
			if (true) {
				changeMenuRight();
			}

		} else if (v == m_menuLeft || v == m_menuTopLeft || v == m_menuLeftText || v == m_menuLeftShadow || v == m_menuLeftTouch) {
			// The left edge, top-left button, text, shadow and touch area all toggle the projector
			// list.
			changeMenuLeft();

		} else if (v == m_Prevbtn) {
			// For a PDF, Prev moves one page back through newPage and turns itself off at page 1.
			// For pictures it steps through the list.
			if(checkDocument(m_filePath) == true){
				int iPage = m_filePage;
				if(iPage <= 1){
					m_Prevbtn.setEnabled(false);
				}else{
					iPage--;
					if(iPage <= 1){
						m_Prevbtn.setEnabled(false);
					}else{
						m_Prevbtn.setEnabled(true);
					}
					m_Nextbtn.setEnabled(true);
					newPage(iPage);
				}
			}else{
				// Skips the tap while another picture step is still running.
				if(	(true == isPrevClick) || (true == isNextClick)	){
					return;
				}
				m_Prevbtn.invalidate();
				isPrevClick = true;
				if (m_fileIndex <= 0) {
					m_Prevbtn.setEnabled(false);
				}
				else {
					// MinusFileIndex stops at 0, so the path read next is always a valid entry.
					MinusFileIndex();
					int fileIndex = m_fileIndex;
					m_filePath = m_filePathArray.get(fileIndex);

					m_BmpView.clearBitmap();
					ImageSendOperation_kai(m_filePath,false);
					if (fileIndex <= 0)
					{
						m_Prevbtn.setEnabled(false);
					}
					else
					{
						m_Prevbtn.setEnabled(true);
					}
					m_Nextbtn.setEnabled(true);
				}
				isPrevClick =false;
				isNextClick = false;
			}
		} else if (v == m_Nextbtn) {
			if(checkDocument(m_filePath) == true){
				// For a PDF, Next moves one page forward up to m_fileTotalPage and turns itself
				// off on the last page.
				int nMaxPage = getDocumentTotalPage();
				int iPage = m_filePage;
				if(iPage >= nMaxPage){
					m_Nextbtn.setEnabled(false);
				}else{
					iPage++;
					if(iPage >= nMaxPage){
						m_Nextbtn.setEnabled(false);
					}else{
						m_Nextbtn.setEnabled(true);
					}
					m_Prevbtn.setEnabled(true);
					newPage(iPage);
				}
			}else{
				if(	(true == isPrevClick) || (true == isNextClick)	){
					return;
				}
				isNextClick = true;
				// For pictures, Next is disabled at the end of the list; otherwise it advances and
				// sends the next file.
				if (m_fileIndex >= m_filePathArray.size() - 1) {
					m_Nextbtn.setEnabled(false);
				}
				else {
					AddFileIndex();
					int fileIndex = m_fileIndex;
					m_filePath = m_filePathArray.get(fileIndex);

					m_BmpView.clearBitmap();
					ImageSendOperation_kai(m_filePath,false);
					if (fileIndex >= m_filePathArray.size()-1)
					{
						m_Nextbtn.setEnabled(false);
					}
					else
					{
						m_Nextbtn.setEnabled(true);
					}
					m_Prevbtn.setEnabled(true);
				}
				isNextClick = false;
				isPrevClick =false;
			}
		}
		else if (v == m_PrevTest) {

			m_PrevTest.setPressed(true);

			// ZoomClick(0) zooms out and ZoomClick(1) zooms in. Either one clears m_firstOpenFlg.
			m_BmpView.ZoomClick(0);
			m_firstOpenFlg = false;

		} else if (v == m_NextTest) {

			m_NextTest.setPressed(true);
			m_BmpView.ZoomClick(1);
			m_firstOpenFlg = false;
		} else if (v == m_MultiBtn) {

			//マルチ・会議用リモコンボタン
			if (ServiceController.getInstance().isReferServiceIf() == false) {
				return;
			}

			// Any remote dialog left from an earlier tap is cancelled and removed, so
			// onCreateDialog builds a new one for the current projector.
			if (m_isCreateRemocon == true) {
				try {
					if (m_multiConferenceModeDialog != null) {
						m_multiConferenceModeDialog.cancel();
						m_multiConferenceModeDialog = null;
					}
					if (m_multiModeDialog  != null) {
						m_multiModeDialog.cancel();
						m_multiModeDialog = null;
					}

					if (m_clVueMagicApp != null) {
						m_clVueMagicApp.destructCtlDialog();
					}

					removeDialog(2);
					removeDialog(16);

					m_isCreateRemocon = false;
					m_MultiBtn.setSelected(false);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			m_pjMode = ServiceController.getInstance().getPjMode();
			ProjectorStatus projectorStatus = ServiceController.getInstance().getConnectedProjector();
			// The dialog depends on the connected projector: VueMagic uses 18, conference mode
			// uses 16, and anything else uses the multi remote, 2. showDialog returns false when
			// no dialog is built.
			if ((projectorStatus != null) && (true == projectorStatus.getVueMagicMode())) {

				// V.M.モード時：リモコン

				if (false == showDialog(18, null)) {
					return;
				}

				m_isCreateRemocon = true;
				m_MultiBtn.setSelected(false);
				return;
			}
			else if ((projectorStatus != null) && (true == projectorStatus.getConferenceMode())) {

				//会議モード時：WMRemocon モード

				if (false == showDialog(16, null)) {
					return;
				}

				m_isCreateRemocon = true;
				m_MultiBtn.setSelected(true);

				//会議モード処理 ※EditTextにフォーカス処理を持たせる
				if (m_clEnlargeReduceBtn != null) {
					// In conference mode the name field and the enlarge button can take focus, and
					// focus moves to the button.
					m_userNameEditText.setFocusable(true);
					m_userNameEditText.setFocusableInTouchMode(true);
					m_clEnlargeReduceBtn.setFocusable(true);
					m_clEnlargeReduceBtn.setFocusableInTouchMode(true);
					if(m_clEnlargeReduceBtn.requestFocus() == false){
						m_clEnlargeReduceBtn.requestFocusFromTouch();
					}
				}
			}
			else {

				// Multiモード時：マルチモード処理

				if(false == showDialog(2, null)) {
					return;
				}

				m_isCreateRemocon = true;
				m_MultiBtn.setSelected(true);

				if (m_spinner != null) {
					changeSpinner();
				}
				if (m_index1Button != null) {

					// In the multi remote, the buttons are refreshed for the current mode, and in
					// pjMode 2 or 3 the saved screen position is selected again.
					setAllEnable(false);

					// ボタンポジション復元
					int	selectedPosition = getPreferenceForIndexNum();

					m_tmpSelectButton = selectedPosition;

					if ((m_pjMode == 2) ||
						(m_pjMode == 3)) {

						setPositionImageButtonEnable(selectedPosition);
					}
				}
				//EditTextにフォーカス処理を持たせる
				if (m_modeSelectText != null) {
					m_userNameEditText.setFocusable(true);
					m_userNameEditText.setFocusableInTouchMode(true);
					m_modeSelectText.setFocusable(true);
				}
			}

			// プリファレンス表示処理
			if (m_userNameEditText != null) {
				// The name field can be edited only while names are not shown, matching the toggle
				// in the dialog.
				if (getPreferenceForShowUser() == true) {
					m_userNameEditText.setEnabled(false);
				}
				else {
					m_userNameEditText.setEnabled(true);
				}
			}
		} else if (v == m_SlideshowBtn) {
			//スライドショーボタン
			if (ServiceController.getInstance().isReferServiceIf() == false) {
 		    	return;
 		    }
			// The slideshow button starts or stops the show. It needs the service interface.
			if(isSlideShow()==false){
				startSlideShow();
			}else{
				stopSlideShow();
			}

		} else if (v == m_MarkerBtn) {
			//マーカーボタン
			if (ServiceController.getInstance().isReferServiceIf() == false) {
				return;
			}

			//マーカー画面起動
			boolean	resultFlag = false;
			Bitmap tmpBitmap = null;

			// With no file shown, the marker screen opens blank (file_name ""). Otherwise the
			// current view bitmap is saved as a quality-100 JPEG first.
			if (m_filePath.equals("")) {
				resultFlag = true;
			}
			else {
				resultFlag = false;
				tmpBitmap = m_BmpView.getBitmapForMarker();
			}

			FileOutputStream fOut = null;
			try {
				// The old marker file is deleted before the new one is written in private mode.
				deleteFile(fileName);
				fOut = openFileOutput(fileName, MODE_PRIVATE);
				if (fOut != null) {
					if (tmpBitmap != null) {
						resultFlag = tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fOut != null) {

					try {
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// A failed save, or no bitmap from the view while a file is shown, gives an error
			// message instead of opening the marker screen.
			if (resultFlag == true) {
				Intent i = new Intent();
				i.setClassName("com.zennolor.avc.pj", "com.zennolor.avc.pj.app.WMMarkerActivity");
				i.putExtra("file_name", ((tmpBitmap == null) ? "" : fileName));
				WMLiveActivity.this.startActivity(i);
				setReleasePressed(v);
				return;
			} else {
				new QuickToastTask(getApplicationContext(), R.string.errorCode0,
		        		1600).execute("");
				setReleasePressed(v);
				return;
			}

		} else if (v == m_CameraBtn) {
			//カメラボタン

			//カメラ起動処理
			Intent i = new Intent();
			i.setClassName("com.zennolor.avc.pj", "com.zennolor.avc.pj.app.WMCameraActivity");
			// The camera activity is started with request 14.
			startActivityForResult(i, 14);

		} else if (v == m_SettingBtn) {
			//設定ボタン
			if (ServiceController.getInstance().isReferServiceIf() == false) {
				return;
			}

			// 設定画面起動
			Intent i = new Intent();
			i.setClassName("com.zennolor.avc.pj", "com.zennolor.avc.pj.app.WMSettingActivity");
			startActivity(i);

		} else if (v == m_fileIndexTextView || v == m_FileIndexTextView_Land) {
			//ファイル名の情報表示ボタン
			String infoFileName = "--";
			String infoFilePath = "--";
			String infoFileDate = "--";
			String infoFileSize = "--";
			String monthData[] = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
			String unitStr;
			String infoFileWidth = "--";
			String infoFileHeight = "--";
			String infoFileOrientation = "--";
			BigDecimal newNumFileSize = new BigDecimal("0");
			BigDecimal devideDate = new BigDecimal("1024");

			int	strsize;
			String divC;

			if (m_filePath != null) {
				if (!m_filePath.equals("")) {
					infoFilePath = m_filePath;
					//ファイル詳細を取得
					File tmpFileInfo = new File(m_filePath);
					if (tmpFileInfo.exists() == true) {
						//ファイル名の表示準備
						infoFileName = tmpFileInfo.getName();
						//ファイルサイズの表示準備(単位つき)
						long fileSize = WMUtility.getFileSize(tmpFileInfo);
						// Sizes are scaled by 1024 and rounded half up to two decimals: 1536 bytes
						// shows "1.50KB" and 3145728 bytes shows "3.00MB".
						if (fileSize >= (1024*1024)) {
							newNumFileSize = BigDecimal.valueOf(fileSize);
							newNumFileSize = newNumFileSize.divide(devideDate.multiply(devideDate), 2, BigDecimal.ROUND_HALF_UP);
							unitStr = newNumFileSize.toString() + "MB";
							infoFileSize = unitStr;
						} else if (fileSize >= 1024) {
							newNumFileSize = BigDecimal.valueOf(fileSize);
							newNumFileSize = newNumFileSize.divide(devideDate, 2, BigDecimal.ROUND_HALF_UP);
							unitStr = newNumFileSize.toString() + "KB";
							infoFileSize = unitStr;
						} else {
							infoFileSize = String.valueOf(fileSize) + "Byte";
						}
						//タイムスタンプの表示準備
						infoFileDate = WMUtility.getFileLastModefied(tmpFileInfo);
						//ExIf情報を取得
						ExifInterface ei = WMUtility.getExif(m_filePath);
						int tmpFileWidth = 0;
						int tmpFileHeight = 0;
						int tmpFileOrientation =0;
						if (ei != null) {
							tmpFileWidth = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
							tmpFileHeight = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
							tmpFileOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

							//タイムスタンプの表示修正
							String tmpFileDate = ei.getAttribute(ExifInterface.TAG_DATETIME);
							if (tmpFileDate != null) {
								// An Exif date of exactly 19 characters, not starting with a
								// space, is rewritten from "yyyy:mm:dd hh:mm:ss" to "yyyy/mm/dd
								// hh:mm:ss".
								if (tmpFileDate.length() == 19) {
									if (!tmpFileDate.substring(0, 1).equals(" ")) {
										//yyyy/mm/dd hh:mm:ss の形で表示させる!!
										infoFileDate = tmpFileDate.substring(0,4) + "/" +
												tmpFileDate.substring(5, 7) + "/" + tmpFileDate.substring(8, 10) + " " +
												tmpFileDate.substring(11, 13) + ":" + tmpFileDate.substring(14, 16) + ":" +
												tmpFileDate.substring(17, 19);
									}
								}
							}

							//ファイル回転角度の表示修正
							switch (tmpFileOrientation) {
								// Exif orientation codes become degrees: 1 and 2 give 0, 3 and 4
								// give 180, 6 and 7 give 90, 5 and 8 give 270. A result of 0 is
								// not shown.
								case ExifInterface.ORIENTATION_NORMAL:			//1
								case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:	//2
									tmpFileOrientation = 0;
									break;
								case ExifInterface.ORIENTATION_ROTATE_180:		//3
								case ExifInterface.ORIENTATION_FLIP_VERTICAL:	//4
									tmpFileOrientation = 180;
									break;
								case ExifInterface.ORIENTATION_ROTATE_90:		//6
								case ExifInterface.ORIENTATION_TRANSVERSE:		//7
									tmpFileOrientation = 90;
									break;
								case ExifInterface.ORIENTATION_ROTATE_270:		//8
								case ExifInterface.ORIENTATION_TRANSPOSE:		//5
									tmpFileOrientation = 270;
									break;
								default:
									break;
							}
						}
						// When Exif gives no size, the size is read from the decoded image bounds.
						if((tmpFileWidth == 0) || (tmpFileHeight == 0)){
							BitmapFactory.Options opt = WMUtility.getBitmapOptions(m_filePath);
							if (opt != null) {
								tmpFileWidth = opt.outWidth;
								tmpFileHeight = opt.outHeight;
							}
						}
						//ファイルの幅を表示
						if (tmpFileWidth != 0) {
							infoFileWidth = String.valueOf(tmpFileWidth);
						}
						//ファイルの高さを表示
						if (tmpFileHeight != 0) {
							infoFileHeight = String.valueOf(tmpFileHeight);
						}
						//ファイルの回転角度情報を表示
						if (tmpFileOrientation != 0) {
							infoFileOrientation = String.valueOf(tmpFileOrientation);
						}
					}
				}
			}
			//ファイルパスの表示準備(ディレクトリ部分のみ)
			String infoFilePathC = infoFilePath;
			if (!infoFilePath.equals("--")) {
				divC = "/";
				// Only the last outer pass survives, and it joins every segment except the file
				// name, each followed by "/". For example, "/sdcard/DCIM/a.jpg" becomes
				// "/sdcard/DCIM/".
				String [] tmpdata2 = infoFilePathC.split(divC);
				int letter = 0;
				strsize = tmpdata2.length;
				infoFilePath = "";
				for(int iColumns=0;iColumns<strsize-1;iColumns++){
					infoFilePath = "";
					for(letter=0;letter<=iColumns;letter++){
						infoFilePath += tmpdata2[letter];
						infoFilePath += "/";
					}
				}
			}

			//日本以外ではタイムスタンプを英語表記で表示
			String infoDatetmp = infoFileDate;
			// The parts are taken from fixed positions in "yyyy/mm/dd hh:mm:ss". When every field
			// is in range, the date becomes "Mon d,yyyy h:mm:ss AM/PM"; hour 13 shows as "1" PM
			// and hour 0 as "0" AM.
			if (!Locale.JAPAN.equals(Locale.getDefault()) && !infoFileDate.equals("--")) {
				String infoDateY = infoFileDate.substring(0, 4);
				String infoDateM = infoFileDate.substring(5, 7);
				String infoDateD = infoFileDate.substring(8, 10);
				String infoDateH = infoFileDate.substring(11, 13);
				String infoDateMin = infoFileDate.substring(14, 16);
				String infoDateSec = infoFileDate.substring(17, 19);

				int changenumY = Integer.parseInt(infoDateY);
				int changenumM = Integer.parseInt(infoDateM);
				int changenumD = Integer.parseInt(infoDateD);
				int changenumH = Integer.parseInt(infoDateH);
				int changenumMin = Integer.parseInt(infoDateMin);
				int changenumSec = Integer.parseInt(infoDateSec);

				if (   changenumY >=0 && 9999 >= changenumY
					&& changenumM >=1 && 12 >= changenumM
					&& changenumD >=1 && 31 >= changenumD
					&& changenumH >=0 && 23 >= changenumH
					&& changenumMin >=0 && 59 >= changenumMin
					&& changenumSec >=0 && 59 >= changenumSec){

						infoDateM = monthData[changenumM - 1];
						infoDateD = String.valueOf(changenumD);
						String infoDateAmPm;
						if (changenumH >= 12) {
							infoDateH = String.valueOf(changenumH % 12);
							infoDateAmPm = "PM";
						} else {
							infoDateH = String.valueOf(changenumH % 12);
							infoDateAmPm = "AM";
						}
						infoDatetmp = infoDateM + " " + infoDateD + ","
										+ infoDateY + " " + infoDateH + ":" + infoDateMin + ":" + infoDateSec
										+ " " + infoDateAmPm;
				}
			}

			//イメージを作成
			LayoutInflater factory = LayoutInflater.from(this);
			final View viewData = factory.inflate(R.layout.infolist, null);

			AlertDialog.Builder alertData = new AlertDialog.Builder(this);
			ListView listData = (ListView)viewData.findViewById(R.id.infolist);
			ArrayAdapter arrayData = new ArrayAdapter(this,android.R.layout.simple_list_item_1);

			alertData.setTitle(getString(R.string.Info_Title));
			arrayData.add(getString(R.string.Info_Name) + "\n" + "  " + infoFileName);
			arrayData.add(getString(R.string.Info_Path) + "\n" + "  " + infoFilePath);
			arrayData.add(getString(R.string.Info_Size) + "\n" + "  " + infoFileSize);
			arrayData.add(getString(R.string.Info_Time) + "\n" + "  " + infoDatetmp);
			// Width, height and rotation apply only to pictures. A PDF adds a page count only
			// while its analyzer is open.
			if (checkDocument(m_filePath) == false) {
				arrayData.add(getString(R.string.Info_Width) + "\n" + "  " + infoFileWidth);
				arrayData.add(getString(R.string.Info_Height) + "\n" + "  " + infoFileHeight);
				if (!infoFileOrientation.equals("--")) {
					arrayData.add(getString(R.string.Info_Dir) + "\n" + "  " + infoFileOrientation);
				}
			} else {
				if((m_clPdfDocFileAnalyze != null) && (m_clPdfDocFileAnalyze.m_openFlag == true)){
					if(true == m_filePath.toLowerCase().endsWith(".pdf")){
						arrayData.add(getString(R.string.Info_Page) + "\n" + "  " + getDocumentTotalPage());
					}
				}
			}
			listData.setAdapter(arrayData);
			alertData.setView(viewData);//ViewDataのセット

			alertData.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        });
			//戻るボタンで閉じる
		    alertData.setOnKeyListener(new DialogInterface.OnKeyListener(){
				public boolean onKey(
						DialogInterface dialog, int keyCode, KeyEvent event) {
					if(KeyEvent.KEYCODE_BACK == keyCode){
						if(KeyEvent.ACTION_UP == event.getAction()){
							dialog.dismiss();
						}
						return true;
					}
					return false;
				}
			});
		    //キャンセルボタン
		    alertData.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			alertData.setCancelable(false);
			alertData.show();

		} else if (v == m_index1Button) {
			//マルチモード処理 ×1ボタン処理
			m_tmpSelectButton = 1;
			// An index button always selects its position, but it is saved to preferences only
			// while not live.
			if (isLiveStart == false) {		//ライブ画面からの設定時は保存しない
				m_selectIndexForMulti = 1;
				setPrefarence(0);
			}
			setPositionImageButtonEnable(m_tmpSelectButton);
		} else if (v == m_index2Button) {
			//マルチモード処理 ×2ボタン処理
			m_tmpSelectButton = 2;
			if (isLiveStart == false) {		//ライブ画面からの設定時は保存しない
				m_selectIndexForMulti = 2;
				setPrefarence(0);

			}
			setPositionImageButtonEnable(m_tmpSelectButton);
		} else if (v == m_index3Button) {
			//マルチモード処理 ×3ボタン処理
			m_tmpSelectButton = 3;
			if (isLiveStart == false) {		//ライブ画面からの設定時は保存しない
				m_selectIndexForMulti = 3;
				setPrefarence(0);

			}
			setPositionImageButtonEnable(m_tmpSelectButton);
		} else if (v == m_index4Button) {
			//マルチモード処理 ×4ボタン処理
			m_tmpSelectButton = 4;
			if (isLiveStart == false) {		//ライブ画面からの設定時は保存しない
				m_selectIndexForMulti = 4;
				setPrefarence(0);

			}
			setPositionImageButtonEnable(m_tmpSelectButton);
		} else if (v == m_upperButton) {
			//MULTI上ボタン
			if (isLiveStart == true) {
				//AsyncTask起動
				checkAsynctask(7,-1,-1,
															ServiceController.getInstance().getConnectedProjector().getPjIpAddr());
			}
		} else if (v == m_rightButton) {
			//MULTI右ボタン
			if (isLiveStart == true) {
				//AsyncTask起動
				checkAsynctask(10,-1,-1,
															ServiceController.getInstance().getConnectedProjector().getPjIpAddr());
			}
		} else if (v == m_leftButton) {
			//MULTI左ボタン
			if (isLiveStart == true) {
				//AsyncTask起動
				checkAsynctask(9,-1,-1,
															ServiceController.getInstance().getConnectedProjector().getPjIpAddr());
			}
		} else if (v == m_downButton) {
			//MULTI下ボタン
			if (isLiveStart == true) {
				//AsyncTask起動
				checkAsynctask(8,-1,-1,
															ServiceController.getInstance().getConnectedProjector().getPjIpAddr());
			}
		} else if (v == m_enterButton) {
			//MULTI確定ボタン
			if (isLiveStart == true) {
				//AsyncTask起動
				checkAsynctask(11,-1,-1,
															ServiceController.getInstance().getConnectedProjector().getPjIpAddr());
			}
		} else if (v == m_modeButton && isLiveStart == true) {
			//MULTI選択ボタン
			int sPos = m_spinner.getSelectedItemPosition();
			// The mode button sends command 21 with the spinner position and the chosen screen
			// index, then disables itself until setAllEnable runs again. The cursor and enter
			// buttons above send commands 7, 8, 9, 10 and 11 only while live.
			ProjectorStatus projectorStatus = ServiceController.getInstance().getConnectedProjector();

			//AsyncTask起動
			checkAsynctask(21,sPos,m_tmpSelectButton,projectorStatus.getPjIpAddr());

			//多重押し防止
			m_modeButton.setEnabled(false);

		}
		// Clears the pressed state of the other three navigation and zoom buttons.
		setReleasePressed(v);
	}




	/**
	 * Keeps at most one enlarge/reduce task. An old one that is not finished is cancelled; then
	 * the UI thread waits 500 ms before a new task starts.
	 */
	private void checkEnlargeReduceAsynctask(){
		if(m_clEnlargeReduceCmd == null){
			m_clEnlargeReduceCmd = new clEnlargeReduceCommand(getApplicationContext());
			m_clEnlargeReduceCmd.execute();

		} else {
			AsyncTask.Status pStatus = m_clEnlargeReduceCmd.getStatus();
			if(AsyncTask.Status.FINISHED == pStatus){
				;
			} else if(AsyncTask.Status.PENDING == pStatus){
				m_clEnlargeReduceCmd.cancel(true);
			} else if(AsyncTask.Status.RUNNING == pStatus){
				m_clEnlargeReduceCmd.cancel(true);
			}
			m_clEnlargeReduceCmd = null;

			// give the cancelled task time to stop before starting a new one
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_clEnlargeReduceCmd = new clEnlargeReduceCommand(getApplicationContext());
			m_clEnlargeReduceCmd.execute();
		}
	}




	private void checkAsynctask(int commandNum,int selectMode, int iNewPos, String ipStr) {
		// -1 means "use the saved screen index". For example, the cursor buttons pass -1, so
		// pSlideNum becomes getPreferenceForIndexNum().
		int pSlideNum = iNewPos==-1?getPreferenceForIndexNum():iNewPos;
		// Like checkEnlargeReduceAsynctask, this replaces any previous command task and pauses 500
		// ms after cancelling it.
		if(m_clMisCmd == null) {
			m_clMisCmd = new clMisCommand(getPreferenceForIndexNum(), commandNum, selectMode, pSlideNum, ipStr);
			m_clMisCmd.execute();

		} else {
			AsyncTask.Status pStatus = m_clMisCmd.getStatus();
			if(AsyncTask.Status.FINISHED == pStatus){
				;
			} else if(AsyncTask.Status.PENDING == pStatus){
				m_clMisCmd.cancel(true);
			} else if(AsyncTask.Status.RUNNING == pStatus){
				m_clMisCmd.cancel(true);
			}
			m_clMisCmd = null;

			// give the cancelled task time to stop before starting a new one
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_clMisCmd = new clMisCommand(getPreferenceForIndexNum(), commandNum, selectMode, pSlideNum, ipStr);
			m_clMisCmd.execute();
		}
	}



	public void onItemClick(AdapterView<?> parent,
			View viewf, int position, long id) {

		if(parent == m_ContentsList){

			// In the folder list, each item is "path:name:bucketId". Pictures open the bucket's
			// thumbnails (level 3), and PDFs open the folder's file list (level 1).
			if(m_selectView == 0){

				if(m_ContentsList != null
						&& m_ContentsList.getAdapter() != null
						&& m_ContentsList.getAdapter().getItem(position) != null){

					String item = m_ContentsList.getAdapter().getItem(position).toString();

					if(item != null){

						// item format: path:name:bucketId
						String[] args = item.split(":");

						// Items with fewer than three fields are ignored.
						if(args != null && args.length > 2){
							m_dirPath = args[0];
							m_FolderSelectBtn.setText(args[1]);

							Drawable drawable = getResources().getDrawable(R.drawable.ic_folder);

							if(drawable != null){
								drawable.setBounds(0, 0, 50, 50);
								m_FolderSelectBtn.setCompoundDrawables(drawable, null, null, null);
							}

							// showPhotos and FileSearchTask read the bucket id and m_dirPath set
							// here.
							bucket_id = args[2];

							if(m_select == 0){
								changeSelectView(3);

								m_PictureSearchTask = new PictureSearchTask(this);
								if(WMUtility.isSdCardWriteable()){
									m_PictureSearchTask.execute();
								} else {
									showDialog(3);
								}
							}else {
								changeSelectView(1);
								m_FileSearchTask  = new FileSearchTask(this);
								if(WMUtility.isSdCardWriteable()){
									m_FileSearchTask.execute();
								} else {
									showDialog(3);
								}

							}
						}
					}
				}
			} else if(m_selectView == 1){

				if(m_ContentsList != null
						&& m_ContentsList.getAdapter() != null
						&& m_ContentsList.getAdapter().getItem(position) != null){

					// In the file list, each item is "path:name". A PDF opens its page thumbnails
					// (level 2); any other type is opened straight as a document at page 1.
					String item = m_ContentsList.getAdapter().getItem(position).toString();

					if(item != null){
						String[] args = item.split(":");

						if(args != null && args.length > 1){
							m_tmpFilePath = args[0];
							m_FileSelectBtn.setText(args[1]);

							Drawable drawable = null;
							if(m_select == 1){
								drawable = getResources().getDrawable(R.drawable.ic_menu_file_pdf);
							}

							if(drawable != null){
								drawable.setBounds(0, 0, 50, 50);
								m_FileSelectBtn.setCompoundDrawables(drawable, null, null, null);
							}

							// The list position is saved as the candidate file index, and the
							// thumbnail password is cleared for the new document.
							m_tmpFileIndex = position;
							m_stThmDocPass = "";
							if(m_select == 1){
								changeSelectView(2);

								m_PageSearchTask  = new PageSearchTask(this);
								if(WMUtility.isSdCardWriteable()){
									m_PageSearchTask.execute();
								}else {
									showDialog(3);
								}

							}else {
								Log.d("DEBUG", "m_tmpFilePath:"+m_tmpFilePath);

								m_filePage = 1;
								m_fileTotalPage = 0;

								// Opening a different file than the one on screen marks a first
								// open.
								if( !m_tmpFilePath.equals(m_filePath)){
									m_firstOpenFlg = true;
								}
								m_filePath = new String(m_tmpFilePath);

								createTopDocumentPage();
								changeMenuRight();
							}
						}
					}
				}
			}
		} else if(parent == m_ThumbnailView){
			if(m_ThumbnailView != null
					&& m_ThumbnailView.getAdapter() != null
					&& m_ThumbnailView.getAdapter().getItem(position) != null
					){
				if(m_selectView == 2){
					Log.d("DEBUG", "m_tmpFilePath:"+m_tmpFilePath);

					// Thumbnail positions are relative to the current page. For example, with the
					// page starting at 30, position 4 opens page 35 (one-based).
					m_filePage = position + m_iFirstCurrentIndex + 1;
					m_fileTotalPage = 0;

					if( !m_tmpFilePath.equals(m_filePath)){
						m_firstOpenFlg = true;
					}
					m_filePath = new String(m_tmpFilePath);
					createTopDocumentPage();
					changeMenuRight();
				} else if(m_selectView == 3){

					// The picture thumbnail's id is its index in m_tmpFilePathArray, so
					// createTopPage starts from that picture.
					WMThumbnailData thumbData = (WMThumbnailData) m_ThumbnailView.getAdapter().getItem(position);

					if(thumbData != null){
						Log.d("DEBUG", "thumbData.file:"+thumbData.file);
						m_tmpFilePath = thumbData.file;
						m_fileIndex = thumbData.id;

						createTopPage();
						changeMenuRight();
					}
				}
			}
		}
	}



    @Override
	protected Dialog onCreateDialog(int id) {

		Log.i("TAG_onCreateDialog", "id:" + id);
		// These dialogs are managed: onCreateDialog builds each id once and the Activity keeps it
		// until removeDialog, so the fields assigned here are reused.
		switch (id) {
		case 0: {
			// VueMagic起動から呼ばれている場合の処理
			ProjectorStatus projector = ServiceController.getInstance().getConnectedProjector();
			if(projector == null){
				projector = m_PJSearchFeature.getProjectorStatus();
			}
			// A VueMagic projector gets its own password dialog after any connecting dialogs are
			// closed; a missing dialog only logs its exception.
			if(projector != null && true == projector.getVueMagicMode()){
				
				//接続中ダイアログを予め閉じておく
				try {
					dismissDialog(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					dismissDialog(12);
				} catch (Exception e) {
					e.printStackTrace();
				}
				  
				//VueMagic接続開始
				m_clVueMagicApp.setVueMagicProjector(projector);
				return m_clVueMagicApp.createPassWordDialog(projector);
			}
			// The standard password dialog has a masked field limited to 16 characters and a
			// checkbox that switches between masked and visible text.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			text_password = new EditText(this);
			text_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
			text_password.setText("");
			text_password.setPadding(10, 0, 10, 0);
			// パスワード入力文字数制限
			text_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
			check_password = new CheckBox(this);
	        check_password.setText(getString(R.string.show_password));
	        check_password.setChecked(false);
	        check_password.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(((CheckBox)v).isChecked()) {
						text_password.setInputType(InputType.TYPE_CLASS_TEXT|  
				    			          			InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);			    
					} else {
						text_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
				    }
				}
			});
	        
			layout.addView(text_password);
			layout.addView(check_password);
			AlertDialog alertD = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.password_input))
					.setView(layout)
					.setCancelable(false)
					.setPositiveButton(
							getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {

								// OK hides the keyboard and sends the typed password. The field is
								// cleared every time the dialog closes.
								public void onClick(DialogInterface dialog,
										int which) {
									InputMethodManager imm;
									imm=(InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);            
									ServiceController.getInstance().sendPassword( text_password.getText().toString() );
									text_password.setText("");
								}
							}).setOnKeyListener(new DialogInterface.OnKeyListener() {
								//キーが押されたときの処理
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									// Back, Cancel and the cancel listener all hide the keyboard,
									// call pjInitCancel and clear the field.
									if(keyCode == KeyEvent.KEYCODE_BACK) {
										if(event.getAction() == KeyEvent.ACTION_UP) {
											InputMethodManager imm;
											imm=(InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);
											ServiceController.getInstance().pjInitCancel();
											text_password.setText("");
											dialog.dismiss();
										}
										return true;
									}
									return false;
								}
							} )
							.setOnCancelListener(new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface paramDialogInterface){
									InputMethodManager imm;
									imm=(InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);
				            
									ServiceController.getInstance().pjInitCancel();
									text_password.setText("");
									paramDialogInterface.dismiss();
								}
							} )
							.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			
								@Override
								public void onClick(DialogInterface dialog, int which) {
									InputMethodManager imm;
									imm=(InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);            
									ServiceController.getInstance().pjInitCancel();	
									text_password.setText("");
								}
							}).create();
				return alertD;
		}
		// This is the cancelable connecting dialog: back, cancel, or its button abort the
		// connection and cancel any switch to a different projector.
		case 1: {
			Log.i("TAGkk", "WMLiveActivity.java_connecting_to_projector 1");
			prgDiag = new ProgressDialog(this);
			prgDiag.setCancelable(false);
			prgDiag.setMessage(this.getString(R.string.connecting_to_projector));
			prgDiag.setIndeterminate(true);
			prgDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prgDiag.setOnKeyListener( new DialogInterface.OnKeyListener() { 
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				      
					// Every key-up is consumed while this dialog is open; only back starts the
					// abort.
					if(event.getAction() == KeyEvent.ACTION_UP) {
		            	if(keyCode == KeyEvent.KEYCODE_BACK) {
		            		ServiceController.getInstance().pjInitCancel();
			                m_PJSearchFeature.cancelDiffPjConnect();
		            	}
		            	return true;
		            }
		            return false;
				}
			});
			prgDiag.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					ServiceController.getInstance().pjInitCancel();
					m_PJSearchFeature.cancelDiffPjConnect();
				}
			});
			prgDiag.setButton(getString(R.string.pj_search_cancel), new android.content.DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					ServiceController.getInstance().pjInitCancel();
					m_PJSearchFeature.cancelDiffPjConnect();
				}
			});
			
			
			return prgDiag;
		}
		case 2:
		case 16:{
			// Ids 2 and 16 share one builder, which chooses the conference layout or the multi
			// layout from the connected projector's mode.
			m_isCreateRemocon = true;
			Resources res = getResources();
			
			int titleResId = 0 ;
			View multiModeView = null;
			
			final ProjectorStatus projector = ServiceController.getInstance().getConnectedProjector();
			
			LayoutInflater inflater = LayoutInflater.from(this);
			if(projector != null && true == projector.getConferenceMode()  ) {
				titleResId = R.string.livemode;
				multiModeView = inflater.inflate(R.layout.conferencemode_remotecontroller, null);
				m_clEnlargeReduceBtn = (ImageButton)multiModeView.findViewById(R.id.confereceModeEnterShowButton);
				// In conference mode the only action button sends the enlarge/reduce command
				// through checkEnlargeReduceAsynctask.
				m_clEnlargeReduceBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkEnlargeReduceAsynctask();
					}
				});
				
				m_showNameButton = (ToggleButton)multiModeView.findViewById(R.id.userNameConfreneceModeShowButton);
				m_userNameEditText = (EditText)multiModeView.findViewById(R.id.userNameConferenceModeEditText);
			}else {
				
				// The multi layout adds four position buttons, a mode spinner, cursor and enter
				// buttons, and an apply button, all routed to onClick.
				titleResId = R.string.multiLive;
				multiModeView = inflater.inflate(R.layout.remotecontroller, null);

				m_index1Button = (ImageButton)multiModeView.findViewById(R.id.index1Button);
				m_index2Button = (ImageButton)multiModeView.findViewById(R.id.index2Button);
				m_index3Button = (ImageButton)multiModeView.findViewById(R.id.index3Button);
				m_index4Button = (ImageButton)multiModeView.findViewById(R.id.index4Button);
				
				m_modeButton = (Button)multiModeView.findViewById(R.id.applyButton1);
				m_showNameButton = (ToggleButton)multiModeView.findViewById(R.id.userNameShowButton);
				m_upperButton = (ImageButton)multiModeView.findViewById(R.id.upperButton);
				m_rightButton = (ImageButton)multiModeView.findViewById(R.id.rightButton);
				m_leftButton = (ImageButton)multiModeView.findViewById(R.id.leftButton);
				m_downButton = (ImageButton)multiModeView.findViewById(R.id.downButton);
				m_enterButton = (ImageButton)multiModeView.findViewById(R.id.enterButton);
				m_modeSelectText = (TextView)multiModeView.findViewById(R.id.modeText);
				m_userNameEditText = (EditText)multiModeView.findViewById(R.id.userNameEditText);
	            
				m_index1Button.setOnClickListener(this);
				m_index2Button.setOnClickListener(this);
				m_index3Button.setOnClickListener(this);
				m_index4Button.setOnClickListener(this);
				m_upperButton.setOnClickListener(this);
				m_rightButton.setOnClickListener(this);
				m_leftButton.setOnClickListener(this);
				m_downButton.setOnClickListener(this);
				m_enterButton.setOnClickListener(this);
				m_modeButton.setOnClickListener(this);
				
				m_spinner = (Spinner)multiModeView.findViewById(R.id.modeSelectSpinner);
				List<HashMap<String, Object>> items =
						new ArrayList<HashMap<String, Object>>();
				Map<String, Object> item1 = new HashMap<String, Object>();
		        item1.put("image", BitmapFactory.decodeResource(getResources(),R.drawable.fullscreen));
		        item1.put("title", res.getString(R.string.mode_fullScreen));
		        items.add((HashMap<String, Object>) item1);
		        Map<String, Object> item2 = new HashMap<String, Object>();
		        item2.put("image", BitmapFactory.decodeResource(getResources(),R.drawable.multi4));
		        item2.put("title", res.getString(R.string.mode_multi4));
		        items.add((HashMap<String, Object>) item2);
		        Map<String, Object> item3 = new HashMap<String, Object>();
		        item3.put("image", BitmapFactory.decodeResource(getResources(),R.drawable.index4));
		        item3.put("title", res.getString(R.string.mode_index4));
		        items.add((HashMap<String, Object>) item3);
		        Map<String, Object> item4 = new HashMap<String, Object>();
		        item4.put("image", BitmapFactory.decodeResource(getResources(),R.drawable.index16));
		        item4.put("title", res.getString(R.string.mode_index16));
		        items.add((HashMap<String, Object>) item4);
		        // Spinner rows follow the order of the SPINNER_* values. changeSpinner selects 1,
		        // 2 or 3 for pjMode 2, 3 or 4, and 0 for every other mode.
		        SpinnerAdapter adapter = new SpinnerAdapter
		        						(this,items, R.layout.spinner_layout,
		        						new String[]{"image","title"},
		        						new int[]{R.id.spinner_image,R.id.spinner_title});
		        adapter.setDropDownViewResource(R.layout.spinner_layout);
				m_spinner.setAdapter(adapter);
				m_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// The position buttons matter only for multi-4 (1) and index-4 (2). Every
						// other mode clears and disables them.
						if( position == 1 || position == 2 ) {
							setPositionImageButtonEnable(m_tmpSelectButton);
			        		m_index1Button.setEnabled(true);
			        		m_index2Button.setEnabled(true);
			        		m_index3Button.setEnabled(true);
			        		m_index4Button.setEnabled(true);
						}else {
							m_index1Button.setSelected(false);
							m_index2Button.setSelected(false);
							m_index3Button.setSelected(false);
							m_index4Button.setSelected(false);
							m_index1Button.setEnabled(false);
							m_index2Button.setEnabled(false);
							m_index3Button.setEnabled(false);
							m_index4Button.setEnabled(false);
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						// Do nothing
						
					}
				});
			}
			
			//ToggleButtonに文字列をセット
			m_showNameButton.setTextOff(res.getString(R.string.not_show_username));
			// The toggle starts from the saved "show user name" preference.
			m_showNameButton.setTextOn(res.getString(R.string.show_username));
			//ToggleButtonの押下状態を設定
			m_showNameButton.setChecked(getPreferenceForShowUser());
			final View actionAlertView = multiModeView;
			m_showNameButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Log.d("ToggleButton","call OnCheckdChangeListener");
					// Each change saves the show flag. Turning it on also locks the field and
					// saves the current name.
					m_userNameToggleCheck = isChecked;
					setPrefarence(2);
					if (!isChecked) {
						//Switch OFF
						m_userNameEditText.setEnabled(true);
					}else{
						//Switch ON
						m_userNameEditText.setEnabled(false);
						SpannableStringBuilder getText = (SpannableStringBuilder) m_userNameEditText.getText();
						m_userNameText = getText.toString();
						setPrefarence(1);
					}
					InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actionAlertView.getWindowToken(), 0);
					
				}
			});
			
			// The field is filled with the saved name, "no name" by default, and can be edited
			// only while names are hidden.
			m_userNameEditText.setText(getPreferenceForUserName());
			if(getPreferenceForShowUser()){
				m_userNameEditText.setEnabled(false);
			}else{
				m_userNameEditText.setEnabled(true);
			}
			m_userNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			
			// Releasing Enter in the name field hides the keyboard and is consumed.
			m_userNameEditText.setOnKeyListener(new EditText.OnKeyListener(){
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_UP
							&& keyCode == KeyEvent.KEYCODE_ENTER){
						InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						return true;
					}
					return false;
				}
				
			});
			InputFilter inputFilter = new InputFilter() {
		      @Override
		      public CharSequence filter(CharSequence source, int start,
		          int end,  Spanned dest, int dstart, int dend) {
		        // Each input chunk is accepted only if it is made of letters, digits or spaces and
		        // the text so far is shorter than 9 characters. An empty return drops the chunk,
		        // so "é" is refused.
		        if(source.toString().matches("^[0-9a-zA-Z ]+$") && (dest.length()<9)) {
		          return source;
		        }
		        return "";
		      }
		    };

		    InputFilter[] filters = new InputFilter[2];
		    filters[0] = inputFilter;
		    // '^[0-9a-zA-Z ]+$'にマッチした場合：マッチした文字が入力される
		    // '^[0-9a-zA-Z ]+$'にマッチしない場合：空文字列が強制的に入力される
		    filters[1] = new InputFilter.LengthFilter(8);
		    
		    // Both filters apply to every edit, and LengthFilter caps the name at 8 characters.
		    m_userNameEditText.setFilters(filters);
	        
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle(titleResId)
					.setCancelable(true)
					.setView(multiModeView)
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling, or touching outside, clears the remote flag,
								// deselects Multi, hides the keyboard and dismisses both remote
								// dialogs.
								m_isCreateRemocon = false;
								m_MultiBtn.setSelected(false);
								InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(actionAlertView.getWindowToken(), 0);
								m_userNameEditText.setFocusable(false);
								if(m_multiModeDialog != null) {
									m_multiModeDialog.dismiss();
									m_multiModeDialog = null;
								}
								if(m_multiConferenceModeDialog != null) {
									m_multiConferenceModeDialog.dismiss();
									m_multiConferenceModeDialog = null;
								}
							}
					 });
			
				// The built dialog is stored in the conference field or in the multi field,
				// matching the layout chosen above.
				if(projector != null && true == projector.getConferenceMode()  ) {
					m_multiConferenceModeDialog = builder.create();
					m_multiConferenceModeDialog.setCanceledOnTouchOutside(true);
					m_showNameButton.setEnabled(true);
					return m_multiConferenceModeDialog;
				}else {
					m_multiModeDialog = builder.create();
					m_multiModeDialog.setCanceledOnTouchOutside(true);
					// The multi dialog's buttons are enabled according to the live state and
					// pjMode as it opens.
					setAllEnable(false);
					return m_multiModeDialog;
				}
		}
		case 3:
			// The storage, not-found, thumbnail and PDF-version messages all come from
			// CreateAlertDialog with a single "back" button.
			return CreateAlertDialog( id, "", getString(R.string.pj_no_sd), null, getString(R.string.content_back) );

		case 4:
		case 6:
			return CreateAlertDialog( id, "", getString(R.string.jpg_file_notFound), null, getString(R.string.content_back) );
	            
		case 5:
		case 7:
			return CreateAlertDialog( id, "", getString(R.string.document_file_notFound), null, getString(R.string.content_back) );
			
		case 8:
			// Dialogs 8 and 9 are kept in fields so that onStart can check whether they are
			// showing and close them.
			m_noIpTitleDialog = CreateAlertDialog( id, getString(R.string.pj_no_ip_title), getString(R.string.pj_no_ip_contens), null, "OK" );
			return m_noIpTitleDialog;
			
		case 9:
			m_otherUseDialog = CreateAlertDialog( id, getString(R.string.alert_Message), getString(R.string.PJ_SEARCHING_ERR), null, "OK" );
			return m_otherUseDialog;
			
		case 10:
			return CreateAlertDialog( id, "", getString(R.string.no_thumbnail_dialog_msg), null, getString(R.string.content_back) );

		case 11:
			return CreateAlertDialog( id, "", getString(R.string.NO_DOCUMENT_FILES_CANCELL), null, getString(R.string.content_back) );
			
			
		// The no-cancel connecting dialog consumes every key-up, back included, so only the
		// service callbacks close it.
		case 12: {
			
			Log.i("TAGkk", "WMLiveActivity.java_connecting_to_projector 2");
			
			m_prgDiagNoCancel = new ProgressDialog(this);
			m_prgDiagNoCancel.setCancelable(false);
			m_prgDiagNoCancel.setMessage(this.getString(R.string.connecting_to_projector));
			m_prgDiagNoCancel.setIndeterminate(true);
			m_prgDiagNoCancel.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			m_prgDiagNoCancel.setOnKeyListener(new DialogInterface.OnKeyListener(){ 
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_UP) {
		            	return true;
		            }
		            return false;
	            }
			});

			return m_prgDiagNoCancel;
		}

		// Each cancel removes the easy remote dialog, so the next showDialog(13) builds a new
		// EasyRemocon for m_AccessProjector.
		case 13: {
			// リモコンを毎回作り直す
			if(m_easyRemocon != null) {
				m_easyRemocon = null;
			}
			
			m_easyRemocon = new EasyRemocon(this, m_AccessProjector);
			View clView = m_easyRemocon.getRemoconView();
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.easy_remocon)
					.setCancelable(true)
					.setView(clView)
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(13);
						}});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
		
		// The network-change dialog can be cancelled like dialog 1. Dialog 15, below, consumes
		// every key-up.
		case 14: {
			    m_NetwordChangeDialog = new ProgressDialog(this);
				m_NetwordChangeDialog.setCancelable(false);
				m_NetwordChangeDialog.setMessage(this.getString(R.string.network_change));
				m_NetwordChangeDialog.setIndeterminate(true);
				m_NetwordChangeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_NetwordChangeDialog.setOnKeyListener( new DialogInterface.OnKeyListener() { 
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					      
						if(event.getAction() == KeyEvent.ACTION_UP) {
			            	if(keyCode == KeyEvent.KEYCODE_BACK) {
			            		ServiceController.getInstance().pjInitCancel();
				                m_PJSearchFeature.cancelDiffPjConnect();
			            	}
			            	return true;
			            }
			            return false;
					}
				});
				
				m_NetwordChangeDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						ServiceController.getInstance().pjInitCancel();
						m_PJSearchFeature.cancelDiffPjConnect();
					}
				});
				
				m_NetwordChangeDialog.setButton(getString(R.string.pj_search_cancel), new android.content.DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						ServiceController.getInstance().pjInitCancel();
						m_PJSearchFeature.cancelDiffPjConnect();
					}
				});

				return m_NetwordChangeDialog;
			}

         case 15: {
    		 m_NetwordChangeDialogNoCancel = new ProgressDialog(this);
    		 m_NetwordChangeDialogNoCancel.setCancelable(false);
    		 m_NetwordChangeDialogNoCancel.setMessage(this.getString(R.string.network_change));
    		 m_NetwordChangeDialogNoCancel.setIndeterminate(true);
    		 m_NetwordChangeDialogNoCancel.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		 m_NetwordChangeDialogNoCancel.setOnKeyListener( new DialogInterface.OnKeyListener() { 
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_UP) {
		            	return true;
		            }
		            return false;
				}
		    });
		 
			 return m_NetwordChangeDialogNoCancel;
		}
         
        case 17:
            return CreateAlertDialog( id, "", getString(R.string.Android_version_check_pdf), null, getString(R.string.content_back) );
        // Vue Magic操作ダイアログ
        case 18: {
            // VueMagic control dialog: it is built by VueMagicApp for the connected projector and
            // counts as a remote dialog.
            m_isCreateRemocon = true;
            final ProjectorStatus projector = ServiceController.getInstance().getConnectedProjector();            
            m_clVueMagicApp.setVueMagicProjector(projector);
            return m_clVueMagicApp.createCtlDialog(false);
        }
		// An unknown id returns null, and showDialog(int, Bundle) then returns false.
		default:
			Log.e("DEBUG", "onCreateDialog error id:"+id);
			return null;
		}
	}


	/**
	 * Builds a non-cancelable alert whose buttons use this activity's empty
	 * DialogInterface.onClick, so pressing a button only closes the dialog.
	 */
	public Dialog CreateAlertDialog(final int id,
			String title,
			String message,
			String positivebutton_name,
			String negativebutton_name )
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		if (positivebutton_name != null)
			builder.setPositiveButton(positivebutton_name, this);

		if (negativebutton_name != null)
			builder.setNegativeButton(negativebutton_name, this);

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consume every key-up; the back key closes the dialog
				if(event.getAction() == KeyEvent.ACTION_UP) {
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						// Closing with dismissDialog keeps the managed dialog cached for the next
						// showDialog with the same id.
						dismissDialog(id);
					}
					return true;
				}
				
				return false;
		    	
			}
		});
		
	
		return builder.create();
		
	}

	/**
	 * Reads the mode again from the service before matching the spinner to it.
	 */
	private void changeSpinner() {
		m_pjMode = ServiceController.getInstance().getPjMode();
		if (m_pjMode == 2) {
			m_spinner.setSelection(1);
		}
		else if (m_pjMode == 3) {
			m_spinner.setSelection(2);
		}
		else if (m_pjMode == 4) {
			m_spinner.setSelection(3);
		}
		else {
			m_spinner.setSelection(0);
		}
	}

	/**
	 * All three preferences live in the "MultiMode" file. The defaults are "no name", true, and 0.
	 */
	private String getPreferenceForUserName() {
		return getSharedPreferences(m_preferenceName, 0).getString("userNameString", "no name");
	}

	private boolean getPreferenceForShowUser() {
		return getSharedPreferences(m_preferenceName, 0).getBoolean("showUserName", true);
	}

	private int getPreferenceForIndexNum() {
		return getSharedPreferences(m_preferenceName, 0).getInt("selectIndexNum", 0);
	}

	// info: 0 = selected index, 1 = user name, 2 = show user name
	private void setPrefarence(int info) {
		// Any other info value writes nothing, but commit still runs. The write happens
		// synchronously.
		SharedPreferences.Editor editor = getSharedPreferences(m_preferenceName, 0).edit();
		if (info == 0) {
			editor.putInt("selectIndexNum", m_selectIndexForMulti);
		}
		else if (info == 1) {
			editor.putString("userNameString", m_userNameText);
		}
		else if (info == 2) {
			editor.putBoolean("showUserName", m_userNameToggleCheck);
		}
		editor.commit();
	}

	private void setPositionImageButtonEnable(int select) {
		// Marks one of the four position buttons and clears the others. 0 clears all four, and any
		// value above 4 changes nothing.
		if (select == 0) {
			m_index1Button.setSelected(false);
			m_index2Button.setSelected(false);
			m_index3Button.setSelected(false);
			m_index4Button.setSelected(false);
		}
		else if (select == 1) {
			m_index1Button.setSelected(true);
			m_index2Button.setSelected(false);
			m_index3Button.setSelected(false);
			m_index4Button.setSelected(false);
		}
		else if (select == 2) {
			m_index1Button.setSelected(false);
			m_index2Button.setSelected(true);
			m_index3Button.setSelected(false);
			m_index4Button.setSelected(false);
		}
		else if (select == 3) {
			m_index1Button.setSelected(false);
			m_index2Button.setSelected(false);
			m_index3Button.setSelected(true);
			m_index4Button.setSelected(false);
		}
		else if (select == 4) {
			m_index1Button.setSelected(false);
			m_index2Button.setSelected(false);
			m_index3Button.setSelected(false);
			m_index4Button.setSelected(true);
		}
	}

	private void setCursolImageButtonEnable() {
		m_upperButton.setEnabled(true);
		m_leftButton.setEnabled(true);
		m_rightButton.setEnabled(true);
		m_downButton.setEnabled(true);
		m_enterButton.setEnabled(true);
	}

	private void setEnableStatus() {
		// While not live, the apply button and all cursor buttons are disabled.
		if (!isLiveStart) {
			m_modeButton.setEnabled(false);
			m_upperButton.setEnabled(false);
			m_leftButton.setEnabled(false);
			m_rightButton.setEnabled(false);
			m_downButton.setEnabled(false);
			m_enterButton.setEnabled(false);
			return;
		}
		// pjMode 2 enables only apply, and 3, 4 and 5 also enable the cursor buttons. Modes 1 and
		// 6 enable apply only in all-display mode. Any other mode leaves the buttons as they were.
		if (m_pjMode != 1 && m_pjMode != 6) {
			if (m_pjMode == 2) {
				m_modeButton.setEnabled(true);
				m_upperButton.setEnabled(false);
				m_leftButton.setEnabled(false);
				m_rightButton.setEnabled(false);
				m_downButton.setEnabled(false);
				m_enterButton.setEnabled(false);
			}
			else if (m_pjMode == 3) {
				setCursolImageButtonEnable();
				m_modeButton.setEnabled(true);
			}
			else if (m_pjMode == 4) {
				setCursolImageButtonEnable();
				m_modeButton.setEnabled(true);
			}
			else if (m_pjMode == 5) {
				setCursolImageButtonEnable();
				m_modeButton.setEnabled(true);
			}
		}
		else {
			if (m_allDisplayMode) {
				m_modeButton.setEnabled(true);
			}
			else {
				m_modeButton.setEnabled(false);
			}
			m_upperButton.setEnabled(false);
			m_leftButton.setEnabled(false);
			m_rightButton.setEnabled(false);
			m_downButton.setEnabled(false);
			m_enterButton.setEnabled(false);
		}
	}

	private void setAllEnable(boolean disable) {
		// The mode is read again from the service first. The parameter is named disable, and every
		// call in this class passes false, which takes the status path and enables the name
		// toggle.
		m_pjMode = ServiceController.getInstance().getPjMode();
		if (disable) {
			m_modeButton.setEnabled(false);
			m_upperButton.setEnabled(false);
			m_leftButton.setEnabled(false);
			m_rightButton.setEnabled(false);
			m_downButton.setEnabled(false);
			m_enterButton.setEnabled(false);
			m_userNameEditText.setEnabled(false);
			m_showNameButton.setEnabled(false);
		}
		else {
			setEnableStatus();
			m_showNameButton.setEnabled(true);
		}
	}
	
	/**
	 * Puts the overlay back at the last dropped position after a layout pass has moved it, but
	 * only once endMoveController has saved one.
	 */
	public void layout_Controller(){
		if(layout_controll.getVisibility() == View.VISIBLE){
			if(last_leftMargin > Integer.MIN_VALUE && last_topMargin > Integer.MIN_VALUE){
							
				layout_controll.layout(
						last_leftMargin, 
						last_topMargin,
						last_leftMargin + layout_controll.getWidth(), 
						last_topMargin  + layout_controll.getHeight()
						);
				
					
					Log.d("XY(Controll)", "XY, Left="+last_leftMargin+ " Top = " + last_topMargin+" w="+layout_controll.getWidth()+" h="+layout_controll.getHeight());
				
				}   
			}
		} 
	
	
	public void moveController(float evx,float evy){
		ViewGroup.MarginLayoutParams params = 
               (ViewGroup.MarginLayoutParams) layout_controll.getLayoutParams();
	
	
		Log.d("XY(Move)", "XY,X = " + evx +" Y="+ evy+" w="+ layout_controll.getWidth()+" h="+ layout_controll.getHeight());
				
		// This works out to leftMargin = evx - width/2, which centres the overlay on the touch.
		// For example, evx 500 and width 200 give 400. The position is not saved.
		params.leftMargin += (int) (evx - (params.leftMargin + params.width / 2));
		params.topMargin  += (int) (evy - (params.topMargin + params.height / 2));
	
		Log.d("XY(Move)", "XY,Top = " + params.topMargin+" w="+ layout_controll.getWidth()+" h="+ layout_controll.getHeight());
		
		layout_controll.layout(
				params.leftMargin, 
				params.topMargin,
				params.leftMargin +  layout_controll.getWidth(), 
				params.topMargin  +  layout_controll.getHeight()
				);
		
		Log.d("XY(Move)", "XY, Left=" + params.leftMargin+ " Top = " + params.topMargin+" w="+ layout_controll.getWidth()+" h="+ layout_controll.getHeight());
		
	}
	
	public int getViewVisibility(){
		return layout_controll.getVisibility();
	}
	
	/**
	 * -1 removes the background; any other value is used as a drawable resource id.
	 */
	public void setViewBackground(int image){
		if(image == -1){
			layout_controll.setBackgroundResource(0);
			return;
		}
		layout_controll.setBackgroundResource(
				image
				);
	}
	
	
	public void endMoveController(float evx,float evy){
		int scrwidth = ml_WMLiveMainLayout.getWidth();
		int scrhight = ml_WMLiveMainLayout.getHeight();



		ViewGroup.MarginLayoutParams params = 
               (ViewGroup.MarginLayoutParams) layout_controll.getLayoutParams();
	
	
		
		// Centres the overlay on the drop point, clamps it inside the main layout, and saves the
		// result for layout_Controller.
		params.leftMargin += (int) (evx - (params.leftMargin + params.width / 2));
		params.topMargin  += (int) (evy - (params.topMargin + params.height / 2));

		if( (params.leftMargin < 0) || (params.topMargin <0)){


			
			if (params.leftMargin < 0)
				params.leftMargin = 0;			
			if (params.topMargin < 0)
				params.topMargin = 0;	
			

			
			
			Log.d("XY(Minus)", "XY, Left=" + params.leftMargin+ " Top = " + params.topMargin+" w="+ layout_controll.getWidth()+" h="+ layout_controll.getHeight());
		}
		

		// For example, a 1000 px wide layout with a 200 px overlay dropped at x 950 gives 850,
		// which reaches the edge, so the margin becomes 800. A layout narrower than the overlay
		// gives 0.
		if((params.leftMargin + layout_controll.getWidth()) >= scrwidth || 
				(params.topMargin  + layout_controll.getHeight()) >= scrhight ){

			
			
			if ((params.leftMargin + layout_controll.getWidth()) >= scrwidth){
				params.leftMargin = scrwidth - layout_controll.getWidth();
				if (params.leftMargin < 0)
					params.leftMargin = 0;
			}
			
			if ((params.topMargin  +  layout_controll.getHeight()) >= scrhight){
				params.topMargin = scrhight - layout_controll.getHeight();
				if (params.topMargin < 0)
					params.topMargin = 0;	
			}
			
			
			Log.d("XY(Over)", "XY, Left=" + params.leftMargin+ " Top = " + params.topMargin+" w="+ layout_controll.getWidth()+" h="+ layout_controll.getHeight());
		}
		layout_controll.layout(
				params.leftMargin, 
				params.topMargin,
				params.leftMargin +  layout_controll.getWidth(), 
				params.topMargin  +  layout_controll.getHeight()
				);
		
		Log.d("XY", "XY, Left=" + params.leftMargin+ " Top = " + params.topMargin+" w="+ layout_controll.getWidth()+" h="+ layout_controll.getHeight());
		
		// These saved margins are what layout_Controller restores. Rotation and
		// SetViewControllVisibleWithPoint reset them.
		last_leftMargin = params.leftMargin;
		last_topMargin = params.topMargin;
	}
	
	public void SetViewControllVisibleWithPoint(MotionEvent event){
		// ここはViewを表示する際に使用してみる。
		int left = m_BmpView.getLeft();
		// The touch is given in MultiTouchView coordinates, so the view's offset is added to place
		// the overlay in its parent.
		int top = m_BmpView.getTop();
		// MultitouchViewのpointをとる。
		float evx = event.getX() + left;
		float evy = event.getY() + top;
		// last_leftMarginを初期化 0にしてしまうと0,0に飛ぶかもしれない。
		last_leftMargin = Integer.MIN_VALUE;
		last_topMargin = Integer.MIN_VALUE;
		//場所更新
		moveController(evx,evy);	
		//Viewのvisibilityを切り替える.
		SetViewControllerVisible();
	}
	
	/**
	 * Toggles the overlay and returns true when it has just become visible, clearing the pressed
	 * state of every button.
	 */
	public boolean SetViewControllerVisible(){	
		if (layout_controll.getVisibility() == View.INVISIBLE){
			layout_controll.setVisibility(View.VISIBLE);

			setReleasePressed();
			return true;
		} else {
			layout_controll.setVisibility(View.INVISIBLE);
			return false;
		}
	
	}
	
	private void	setReleasePressed(){
		m_Nextbtn.setPressed(false);
		m_Prevbtn.setPressed(false);
		m_NextTest.setPressed(false);
		m_PrevTest.setPressed(false);
	}
	
	/**
	 * Clears the pressed state of every navigation and zoom button except the one passed in. Any
	 * other view changes nothing.
	 */
	private void	setReleasePressed(View pushedButton){
		if(m_Nextbtn == pushedButton){
			m_Prevbtn.setPressed(false);
			m_NextTest.setPressed(false);
			m_PrevTest.setPressed(false);
		}
		else if (m_Prevbtn == pushedButton){
			m_Nextbtn.setPressed(false);
			m_NextTest.setPressed(false);
			m_PrevTest.setPressed(false);
		}
		else if (m_NextTest == pushedButton){
			m_Nextbtn.setPressed(false);
			m_Prevbtn.setPressed(false);
			m_PrevTest.setPressed(false);
		}
		else if (m_PrevTest == pushedButton){
			m_Nextbtn.setPressed(false);
			m_Prevbtn.setPressed(false);
			m_NextTest.setPressed(false);
		}
	}
	
	
	/**
	 * Hides the overlay without toggling, so calling it again has no further effect.
	 */
	public void SetViewControllerVisibleForceInvisible(){
		if(layout_controll.getVisibility() != View.INVISIBLE)
				layout_controll.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * These four setters post to handler, so they can be called from threads other than the UI
	 * thread.
	 */
	public void SetPrevBtnEnable(final boolean ret){
		handler.post(new Runnable() {  
			public void run() {  
				m_Prevbtn.setEnabled(ret);
			}  
		
		}); 
	}
	
	public void SetNextBtnEnable(final boolean ret){
		handler.post(new Runnable() {  
			public void run() {  
				m_Nextbtn.setEnabled(ret);
			}  
		
		}); 
	}
	
	public void SetZoomUpBtnEnable(final boolean ret){
		handler.post(new Runnable() {  
			public void run() {  
				m_NextTest.setEnabled(ret);
			}  
		
		}); 
	}
	
	public void SetZoomDownBtnEnable(final boolean ret){
		handler.post(new Runnable() {  
			public void run() {  
				m_PrevTest.setEnabled(ret);
			}  
		
		}); 
	}
	
	
	public void AddFileIndex(){
		Log.d("DEBUG", "AddFileIndex");
		
	   
		// m_fileIndex changes under the shared static lock. The index is clamped to the last
		// element, so with 3 files, index 2 stays at 2.
		Thread.yield();
		synchronized(lockObj) {    
			
			++m_fileIndex ;
			
			if ( m_fileIndex > ( m_filePathArray.size() - 1 ))
				m_fileIndex = ( m_filePathArray.size() - 1 );		

			viewMode = FileInofViewMode.modePage;
			setBitmapInfo();

		}
	}
	
	
	/**
	 * Steps the index back under the same lock and clamps it at 0.
	 */
	public void MinusFileIndex(){
		Log.d("DEBUG", "MinusFileIndex");
		
		Thread.yield();
		synchronized(lockObj) {    	
		
			--m_fileIndex ;
			if ( m_fileIndex < 0 ) 
				m_fileIndex = 0;

			viewMode = FileInofViewMode.modePage;
			setBitmapInfo();

		}
	}

	
	public void ImageSendOperation_kai(String mFile,boolean bImageChange){

		// If the view already holds a decoded source bitmap, the current view is resent. Otherwise
		// the file is loaded at the projector resolution, and the change flag is passed through.
		if (m_BmpView.hasSrcBitmap()) {

			m_BmpView.sendViewJpg();
		} else {
			m_BmpView.setmSrcPathJpeg(mFile, m_pj_width, m_pj_height, bImageChange);
		}

	}
	
	
	
	
	/**
	 * Hands one bitmap, with its size, offset, path and flag, straight to the service for sending
	 * to the projector.
	 */
	public void OperationThrowImage(String path, Bitmap cBitmap, int width, int hight,int margin_LeftX, int margin_TopY, boolean bSeazo){
	
		ServiceController.getInstance().bmpSend(path, cBitmap, width, hight, margin_LeftX, margin_TopY, bSeazo);

		
	}

    public void sendViewclBitmap(Bitmap m_clBitmap_R){

    	if (m_clBitmap_R != null) {

			int width = m_clBitmap_R.getWidth();
			int height = m_clBitmap_R.getHeight();

			// Sends the whole bitmap at offset (0,0) with no path. A null bitmap sends nothing.
			ServiceController.getInstance().bmpSend(null, m_clBitmap_R, width, height, 0, 0, false);
		}
    }

	
	 public void setDocumentController(){

	        int currentPage = getDocumentPage();
	        int totalPage = getDocumentTotalPage();

	        // A page count of 0 or less disables every control and hides the labels. One page
	        // disables Prev and Next. Otherwise page 1 disables Prev and the last page disables
	        // Next.
	        if (totalPage <= 0) {
	            m_fileIndexTextView.setVisibility(View.INVISIBLE);
	            m_FileIndexTextView_Land.setVisibility(View.INVISIBLE);
	            m_Prevbtn.setEnabled(false);
	            m_Nextbtn.setEnabled(false);
	            m_PrevTest.setEnabled(false);
	            m_NextTest.setEnabled(false);
	            return;
	        }
	        if (totalPage == 1) {
	            m_Prevbtn.setEnabled(false);
	            m_Nextbtn.setEnabled(false);
	        } else {
	            m_Prevbtn.setEnabled(true);
	            m_Nextbtn.setEnabled(true);
	            if (currentPage == 1) {
	                m_Prevbtn.setEnabled(false);
	            }
	            if (currentPage == totalPage) {
	                m_Nextbtn.setEnabled(false);
	            }
	        }
	        final String strPrm = m_filePath;
	        if (checkDocument(strPrm)
	                && (null != m_clPdfDocFileAnalyze))
	                         {
	            if (m_clPdfDocFileAnalyze.m_openFlag) {
	                // While the file is open, zoom-out is disabled at or below the fit zoom and
	                // zoom-in at 300 or more. For example, with fit 80 and zoom 80, only zoom-in
	                // is enabled.
	                if (m_clPdfDocFileAnalyze.getFitZoom() >= m_clPdfDocFileAnalyze.getZoom()) {
	                    m_PrevTest.setEnabled(false);
	                    m_NextTest.setEnabled(true);
	                } else if (300 <= m_clPdfDocFileAnalyze.getZoom()) {
	                    m_PrevTest.setEnabled(true);
	                    m_NextTest.setEnabled(false);
	                } else {
	                    m_PrevTest.setEnabled(true);
	                    m_NextTest.setEnabled(true);
	                }
	            }
	        }
	        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
	            m_FileIndexTextView_Land.setVisibility(View.VISIBLE);
	        }else {
	            m_fileIndexTextView.setVisibility(View.VISIBLE);
	        }
	    }

	 /**
	  * Both values come straight from fields: the page is set by newPage and onItemClick, and the
	  * total by getImageTask.
	  */
	 private int getDocumentPage() {
		 
	        return m_filePage;
	 }

	 private int getDocumentTotalPage() {
		 
	        return m_fileTotalPage;
	 }

	// Store the path in the comma separated temp list, keeping only entries that still exist
	public void addTempPic(String path) {
		StringBuffer buffer = new StringBuffer("");
		SharedPreferences pref = getSharedPreferences("tempPic", 0);
		// For example, a stored list "a,b" where b has been deleted, plus the path c, becomes
		// "a,c".
		String list = pref.getString("list", "");
		if (!list.equals("")) {
			String[] ss = list.split(",");
			for (int i = 0; i < ss.length; i++) {
				if (new File(ss[i]).exists()) {
					buffer.append(ss[i]);
					buffer.append(",");
				}
			}
		}
		buffer.append(path);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("list", buffer.toString());
		editor.commit();
	}

	private void deleteTempPic() {
		// The list is copied into a field, and the deletion runs later on the UI thread. An empty
		// list splits into one empty name, which matches no file.
		m_tempPath = getSharedPreferences("tempPic", 0).getString("list", "");
		handler.post(new Runnable() {
			public void run() {
				String[] ss = m_tempPath.split(",");
				for (int i = 0; i < ss.length; i++) {
					File file = new File(ss[i]);
					if (file.exists() && true == WMLiveActivity.deleteFile(file)) {
						Log.e("", "delete temp folder:" + ss[i]);
					}
				}
			}
		});
	}

	// Deletes a file, or a directory with all its contents
	public static boolean deleteFile(File file) {
		// Deletes a directory's children depth first and stops at the first failure, returning
		// false before the directory itself is deleted.
		if (file.isDirectory()) {
			String[] ss = file.list();
			for (int i = 0; i < ss.length; i++) {
				if (!deleteFile(new File(file, ss[i]))) {
					return false;
				}
			}
		}
		return file.delete();
	}

	public void view_change(int view_kind) {
		// Looks the view up again if it has not been bound yet, then shows it and records the
		// kind.
		if (m_BmpView == null) {
			m_BmpView = (MultiTouchView) findViewById(R.id.MultiTouchView);
		}
		m_BmpView.setVisibility(View.VISIBLE);
		m_ViewKind = view_kind;
	}

	public int view_get() {
		return m_ViewKind;
	}

	/**
	 * The check looks only at the name: a non-empty path ending in ".pdf" in any letter case.
	 */
	private boolean checkDocument(String path) {
		return path != null && !path.equals("") && path.toLowerCase().endsWith(".pdf");
	}

	@Override
	public void onRemoconStart(ProjectorStatus pjStatus) {
		
		// A remote-control start stores the projector, closes the connecting dialogs, clears any
		// switch to another projector, and shows the easy remote dialog.
		if(m_bCallbackLock){
			return;
		}
		
		m_AccessProjector = pjStatus;
		
		if(prgDiag != null){
			if (prgDiag.isShowing()) {
				dismissDialog(1);
			}
		}
		if(m_prgDiagNoCancel != null){
			if (m_prgDiagNoCancel.isShowing()) {
				dismissDialog(12);
			}
		}
		
		m_PJSearchFeature.clearDiffPjConnect();
		
		handler.post(new Runnable() {
			public void run() {
				showDialog(13);
				
				m_PJSearchFeature.updateProjectorList(true);
				
			}  
		}); 		

	}




	@Override
	public void onConnectCheckStart( ProjectorStatus pjStatus )
	{
		// Ignored while the callback lock is set. Otherwise it closes the network-change dialogs
		// and sends command 607 to the projector's IP.
		if( m_bCallbackLock ) return;
		if( m_NetwordChangeDialog != null && m_NetwordChangeDialog.isShowing() )
		{
			dismissDialog( 14 );
		}

		if( m_NetwordChangeDialogNoCancel != null && m_NetwordChangeDialogNoCancel.isShowing() )
		{
			dismissDialog( 15 );
		}

		m_PJSearchFeature.clearDiffPjConnect();
		if( pjStatus != null )
		{
			ServiceController.getInstance().send607Command( pjStatus.getPjIpAddr() );
		}
	}

	@Override
	public void onPasswordComplete()
	{
	}

	@Override
	public void onSearchResult( ProjectorStatus pjStatus )
	{
	}

	@Override
	public void onSearchComplete()
	{
	}

	@Override
	public void onWebSettingStart( final ProjectorStatus pjStatus, final int kind )
	{
		// Ignored while the callback lock is set. Otherwise it closes the connecting dialogs and
		// opens the projector's web page in a browser.
		if( m_bCallbackLock ) return;
		if( prgDiag != null && prgDiag.isShowing() )
		{
			dismissDialog( 1 );
		}
		if( m_prgDiagNoCancel != null && m_prgDiagNoCancel.isShowing() )
		{
			dismissDialog( 12 );
		}

		m_PJSearchFeature.clearDiffPjConnect();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(pjStatus != null)
				{
					Uri uri;
					// Kind 1 opens signage, 2 the browser remote, 3 the moderator page, and
					// anything else the root page. An unsupported feature is reported through
					// onError(0, 10), which clears the list.
					switch( kind )
					{
						case 1:
							if(! pjStatus.getSignageSetting() )
							{
								onError( 0, 10 );
								return;
							}
							uri = Uri.parse("http://" + pjStatus.getPjIpAddr() + "/signage");
							break;
						case 2:
								if(! pjStatus.getBrowserRemocon() )
								{
									onError( 0, 10 );
									return;
								}
							uri = Uri.parse("http://" + pjStatus.getPjIpAddr() + getString( R.string.browser_remocon_url ));
							break;
						case 3:
							if(! pjStatus.getConferenceMode() )
							{
								onError( 0, 10 );
								return;
							}
							uri = Uri.parse("http://" + pjStatus.getPjIpAddr() + getString( R.string.browser_moderator_mode_url ));
							break;
						default:
							uri = Uri.parse("http://" + pjStatus.getPjIpAddr());
							break;
					}
					m_PJSearchFeature.updateProjectorList( true );
					// If the projector has a password set, the search feature reports a password
					// error and no browser opens.
					boolean pjPw = pjStatus.getSetPassword();
					if( true == pjPw )
					{
						m_PJSearchFeature.connectPasswordError();
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
			}
			
		});
	};

	/**
	 * getImageTask Class
	 */
	class getImageTask extends AsyncTask<Object,Bitmap, Object>
	{
		/**
		 * Renders one PDF page into the MultiTouchView, creating and opening the analyzer when
		 * needed, with a progress dialog shown during the load.
		 */
		private ProgressDialog	diag;

		private int		m_Page;
		private String	m_pass;
		private boolean	m_bFirstOpen;
		private boolean m_bOutOfMemoryError = false;
		
		public getImageTask( Context context, int page, String pass, boolean isFirstOpen )
		{
			diag		= new ProgressDialog( context );
			m_Page		= page;
			m_pass		= pass;
			m_bFirstOpen= isFirstOpen;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			
			// With no analyzer, one is created and the file is opened on the UI thread.
			// doInBackground then waits for m_openFlag before rendering.
			if( m_clPdfDocFileAnalyze == null )
			{
				m_clPdfDocFileAnalyze = new PdfDocumentFileAnalyze( WMLiveActivity.this );
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Log.d( "DEBUG", "openFile()" );
						m_clPdfDocFileAnalyze.setPassWord( m_pass );
						m_clPdfDocFileAnalyze.openFile( m_filePath, null );
					}
				});
			}
			diag.setMessage( getString( R.string.documentLoading ) );
			diag.setCancelable( false );
			diag.setOnKeyListener( new DialogInterface.OnKeyListener()
					{
						@Override
						public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
						{
							// Back on key-up cancels the task. Other keys are consumed while the
							// dialog is up.
							if( event.getAction() == KeyEvent.ACTION_UP )
							{
								switch( keyCode )
								{
								case KeyEvent.KEYCODE_BACK:
									cancel( true );
									break;
								}
								return true;
							}
							return false;
						}
					} );
			diag.setOnCancelListener( new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel( DialogInterface dialog )
											{
												cancel( true );
											}
									});
			diag.setIndeterminate( false );
			diag.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			diag.show();
			// Both error fields are reset before each run, so the checks in the post and cancel
			// handlers see only this run's result.
			m_errorCode = -1;
			m_bOutOfMemoryError = false;
			System.gc();
		}

		@Override
		protected Object doInBackground( Object... arg0 )
		{
			Bitmap						bmp		= null;
			boolean						tmpFlag = true;
			
			try
			{
				if( m_clPdfDocFileAnalyze != null )
				{
					//until open file
					while((! m_clPdfDocFileAnalyze.m_openFlag) )
					{
						// Polls every 50 ms until the file is open. It returns early on
						// cancellation, or on an open error or out-of-memory, after copying those
						// into the fields.
						Thread.sleep(50);
						if( isCancelled() )	break;
						if( -1 != m_clPdfDocFileAnalyze.m_errorCode || true == m_clPdfDocFileAnalyze.m_bOutOfMemoryError )
						{
							m_errorCode = m_clPdfDocFileAnalyze.m_errorCode;
							m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
							this.cancel( true );
							return null;
						}
					}
					//try file Open
					if( m_Page > 0 && m_clPdfDocFileAnalyze.getNumOfPage() >= m_Page )
					{
						// Pages are one-based here and zero-based in openPdfPage. A page outside
						// 1..getNumOfPage produces no bitmap.
						tmpFlag = m_clPdfDocFileAnalyze.openPdfPage( m_Page-1 );
					}
					else
					{
						tmpFlag = false;
					}
					
					//create bitmap
					if( true == tmpFlag )
					{
						bmp = m_clPdfDocFileAnalyze.getPageImage();
					}
					else
					{
						bmp = null;
					}
					
					//check bitmap
					if( bmp == null )
					{
						// When no bitmap comes back, the analyzer's error and memory flags are
						// copied so the post handler can report them.
						m_errorCode = m_clPdfDocFileAnalyze.m_errorCode;
						m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
					}
				}
			}
			catch ( OutOfMemoryError e )
			{
				e.printStackTrace();
				bmp = null;
				m_bOutOfMemoryError = true;
			}
			catch ( InterruptedException e )
			{
				e.printStackTrace();
				bmp = null;
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				bmp = null;
			}
			catch ( Error e )
			{
				if( bmp == null )
				{
					m_errorCode = m_clPdfDocFileAnalyze.m_errorCode;
					m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
				}
			}
			// The result is published even when it is null, so setBaseBitmap always runs on the UI
			// thread.
			publishProgress( bmp );
			return null;
		}

		@Override
		protected void onProgressUpdate( Bitmap... values )
		{
			super.onProgressUpdate( values );
			// A false result from setBaseBitmap counts as out of memory.
			if( false == m_BmpView.setBaseBitmap(values[0], true) )
			{
				m_bOutOfMemoryError = true;
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			if( diag != null && diag.isShowing() ) diag.dismiss();
			Log.d("DEBUG", "m_errorCode:" + m_errorCode + " m_bOutOfMemoryError:" + m_bOutOfMemoryError);
			// A memory message is shown only when there was no error, or error 1 while the file is
			// open. Other errors stay silent here.
			if( m_errorCode == -1 || ( m_errorCode == 1 && m_clPdfDocFileAnalyze.m_openFlag ) )
			{
				m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
				if( true == m_bOutOfMemoryError )
				{

					new QuickToastTask( getApplicationContext(), R.string.errorCode0_3, 3000 ).execute( "" );
				}
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			if( diag != null && diag.isShowing() ) diag.dismiss();
			Log.d("DEBUG", "m_errorCode:" + m_errorCode + " m_bOutOfMemoryError:" + m_bOutOfMemoryError);
			if( m_errorCode == -1 || ( m_errorCode == 1 && m_clPdfDocFileAnalyze.m_openFlag ) )
			{
				m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
				if( true == m_bOutOfMemoryError )
				{
					new QuickToastTask( getApplicationContext(), R.string.errorCode0_3, 3000 ).execute( "" );
				}
			}
			
			// The total page count is filled in once. onItemClick resets it to 0 before opening a
			// document.
			if( m_fileTotalPage == 0 )
			{
				m_fileTotalPage = m_clPdfDocFileAnalyze.getNumOfPage();
			}
			
			setBitmapIndex();
			setDocumentController();
			
		}
	}
	
	/**
	 * calcWindowSize
	 * windowサイズ更新
	 */
	public void calcWindowSize()
	{
		Log.d( "WMLiveActivity", "calcWindowSize()" );
		if( !m_bIsServiceOK )
			return;

		// Removing the queued run before posting collapses repeated calls into one calculation.
		m_handler.removeCallbacks( m_clCalcRun );
		m_handler.post( m_clCalcRun );
	}
	
	/**
	 * setWordBitmap
	 * @param bmp
	 */
	public void setWordBitmap( final Bitmap bmp )
	{
			try
			{
				// Posts the bitmap to m_handler, so the view is updated on the UI thread.
				m_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						m_BmpView.setBaseBitmap(bmp, false);
					}
				});
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
	}
	
	/**
	 * Inflates the VueMagic controller layout
	 */
	private void createVueMagicController()
	{
		getResources();
		ServiceController.getInstance().getConnectedProjector();
	
		
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(R.layout.vuemagic_controller, null);
	}
	
	/**
	 * getPjSearchFeatureForVueMagic
	 * @return
	 */
	public PJSearchFeature getPjSearchFeatureForVueMagic()
	{
		return m_PJSearchFeature;
	}

	private void serFitZoomWidth()
	{
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
	}

	@Override
	public void onVueMagicChangePjMode( int currentMode )
	{
	}

	@Override
	public void onVueMagicError( int type, int errCode )
	{
	}

	@Override
	public void onVueMagicLiveStart()
	{
	}

	@Override
	public void onVueMagicLiveStop()
	{
	}

	@Override
	public void onVueMagicPasswordRequired()
	{
	}
	
	/**
	 * Static, so it keeps no reference to the activity. It sends command 610 and then polls the
	 * service for the result.
	 */
	public static class clEnlargeReduceCommand extends AsyncTask<Integer, Integer, Integer>
	{
		private int 	m_iRet	= 0;
		private Context m_clCtx = null;
		
		public clEnlargeReduceCommand( Context ctx )
		{
			this.m_clCtx = ctx;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			Log.d("WMLiveActivity", "ConfrenceMode 610 ");
			if( ServiceController.getInstance().getConnectedProjector() != null )
			{
				ServiceController.getInstance().send610Command();
				// Polls up to 10 times. 0 means done, Integer.MAX_VALUE means pending and waits
				// 500 ms, and a negative value stops. If the result stays pending, the task
				// returns MAX_VALUE after about 5 seconds.
				for( int i=0; i<10; i++ )
				{
					m_iRet = ServiceController.getInstance().checkSend610Command();
					if( m_iRet == 0 )
					{
						break;
					}
					else if( Integer.MAX_VALUE == m_iRet )
					{
						try{
							java.lang.Thread.sleep( 500 );
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
					else if( m_iRet < 0 )
					{
						break;
					}
				}
			}
			return m_iRet;
		}
		
		protected void onPostExecute(Integer val)
		{
			// Only -2 and -3 produce a message. When no projector is connected, m_iRet stays 0 and
			// nothing is shown.
			if( -1 != m_iRet )
			{
				if( -2 == m_iRet )
				{
					new QuickToastTask( this.m_clCtx, R.string.error_conferencemode_cannot_use, 3000 ).execute("");
				}
				else if( -3 == m_iRet )
				{
					new QuickToastTask( this.m_clCtx, R.string.error_conferencemode_connect_pj, 3000 ).execute("");
				}
			}
		}
	}
	
	private void dispose()
	{
		
	}

	/**
	 * clMisCommand
	 */
	public static class clMisCommand extends AsyncTask<Object,Object,Object>
	{
		/**
		 * Holds the command number, mode position, new and previous screen index, and the target
		 * IP that doInBackground passes to setStyleChange.
		 */
		int iType		= 0;
		private int selectMode	= -1;
		private int iNewPos		= -1;
		int iLivePrePos			= 0;
		String ipStr			= null;
		
		/**
		 * clMisCommand
		 * @param iPrePos
		 * @param commandNum
		 * @param selectStyle
		 * @param iSetPos
		 * @param tmpipStr
		 */
		public clMisCommand(int iPrePos, int commandNum, int selectStyle, int iSetPos, String tmpipStr )
		{
			iType		= commandNum;
			selectMode	= selectStyle;
			iNewPos		= iSetPos;
			iLivePrePos	= iPrePos;
			ipStr		= tmpipStr;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Object doInBackground(Object... arg0)
		{
			boolean result;
			try
			{
				// Before a mode change (21) in all-display mode while the projector is in index
				// mode (3 or 4) and a different mode is chosen, enter (11) is sent first. The task
				// then waits up to 5 times 500 ms for all-display to clear.
				if( iType == 21 && true == m_allDisplayMode )
				{
					int pjMode = ServiceController.getInstance().getPjMode();
					if( ( pjMode == 3 && selectMode != 2 ) ||
							( pjMode == 4 && selectMode != 3 ) )
					{
						Log.d( "DEBUG", "ALL Display ENTER Command Wait Start" );
						ProjectorStatus pjStatus = ServiceController.getInstance().getConnectedProjector();
						ServiceController.getInstance().setStyleChange( iLivePrePos, 11, -1, -1, pjStatus.getPjIpAddr() );
						int i;
						for( i=0; i<5; i++ )
						{
							try{
								java.lang.Thread.sleep( 500 );
							}catch(InterruptedException e){
								e.printStackTrace();
							}
							if( this.isCancelled() )
							{
								break;
							}
							if( !m_allDisplayMode )
							{
								Log.d( "DEBUG", "ALL Display ENTER Command Wait End" );
								break;
							}
						}
						if( i > 5 ) return null;
					}
				}
				// Sends the command, then polls the status every 500 ms until it reports true or
				// the task is cancelled.
				ServiceController.getInstance().setStyleChange( iLivePrePos, this.iType, selectMode, iNewPos, ipStr );
				result = false;
				do
				{
					if( true == result ) break;
					try
					{
						java.lang.Thread.sleep( 500 );
					}
					catch( InterruptedException e )
					{
						e.printStackTrace();
					}
					result = ServiceController.getInstance().getStyleChangeStatus();
					if( this.isCancelled() ) break;
				}while( true );
			}
			catch( RemoteException e )
			{
				e.printStackTrace();
			}
			return null;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			try
			{
				// Cancelling the task also cancels the style change in the service.
				ServiceController.getInstance().cancelStyleChange();
			}
			catch( RemoteException e )
			{
				e.printStackTrace();
			}
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		protected void onPostExecute( Object result )
		{
			super.onPostExecute( result );
		}
		
		@Override
		protected void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
		}
	}


	
	/**
	 * Builds one page of PDF page thumbnails for m_tmpFilePath, starting at m_iLastCurrentIndex.
	 * The pages are rendered in the background and added to m_ThumbnailView one at a time.
	 */
	class PageSearchTask extends AsyncTask<Object, Bitmap, Object> {
		private ProgressDialog m_diag;
		private float m_density = 0.0f;
		/**
		 * changeSelectView clears this before it cancels the task, so a cancel caused by
		 * navigation shows no "no thumbnails" dialog.
		 */
		private boolean m_bCancelDialogEnable = true;
		private BitmapAdapter m_adapter;
		private boolean m_bOutOfMemoryError = false;
		/**
		 * Set only by the back key or the cancel button. It picks dialog 11 instead of 10 when
		 * nothing was produced.
		 */
		private boolean m_bCancel = false;
		
	
		public boolean getCancelDialogEnable(){
			return m_bCancelDialogEnable;
		}
		
		public void setCancelDialogEnable(boolean bEnable){
			m_bCancelDialogEnable = bEnable;
		}
		
		public PageSearchTask(Context context){
			m_diag = new ProgressDialog(context);
			m_density = context.getResources().getDisplayMetrics().density;
			m_bCancelDialogEnable = true;	
			m_bOutOfMemoryError = false;
			m_bCancel = false;
			
			// Keeps the analyzer if it already holds this file; otherwise it closes it and creates
			// a new one. This runs on the UI thread when the task is built.
			if(m_clPdfDocFileAnalyze != null && !m_clPdfDocFileAnalyze.checkSameFile(m_tmpFilePath)){
				m_clPdfDocFileAnalyze.closeFile();
				m_clPdfDocFileAnalyze = null;
			}
			
			if(m_clPdfDocFileAnalyze == null){
				m_clPdfDocFileAnalyze = new PdfDocumentFileAnalyze(WMLiveActivity.this);				
			}
			
			m_ThumbnailView.setAdapter(null);
		}	
	
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			try
			{
				// The UI thread sleeps 500 ms here before the adapter and progress dialog are set
				// up.
				System.gc();
				Thread.sleep(500);
			}
			catch (Exception e)  
			{
			}

			m_adapter = new BitmapAdapter(getApplicationContext(), R.layout.thumdisp);	
			m_adapter.clear();
			m_ThumbnailView.setAdapter(m_adapter);
			
			m_diag.setTitle(getString(R.string.pj_drawing));
			m_diag.setMessage(getString(R.string.pj_searching_Contants));
			m_diag.setCancelable(false);
			m_diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
				// 戻るボタンのキャンセル処理
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					if (event.getAction() == KeyEvent.ACTION_UP){
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK: {
							m_bCancel = true;
							cancel(true);
							break;
						}
						}
						return true;
					} else {
						return false;
					}
				}
			});
			m_diag.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					cancel(true);		
				}
			});

			m_diag.setButton(getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					m_bCancel = true;
					cancel(true);
				}
			});
			
			m_diag.setIndeterminate(false);
			m_diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);//ダイアログの種類
			m_diag.show();
			
			m_errorCode = -1;
			
			// The file is opened on the UI thread with the thumbnail password. doInBackground
			// polls m_openFlag until that finishes.
			handler.post(new Runnable() {
				public void run() {
					if(m_clPdfDocFileAnalyze != null)
					{
						m_clPdfDocFileAnalyze.setPassWord(m_stThmDocPass);
						m_clPdfDocFileAnalyze.openFile(m_tmpFilePath, null);
					}
				}
			});	
			
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			// Polls every 50 ms. On an open error or out-of-memory, the task copies the flags and
			// cancels itself.
			while(!m_clPdfDocFileAnalyze.m_openFlag){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(isCancelled())
					return null;
				if( -1 != m_clPdfDocFileAnalyze.m_errorCode || m_clPdfDocFileAnalyze.m_bOutOfMemoryError ){
					m_errorCode = m_clPdfDocFileAnalyze.m_errorCode;
					m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
					cancel(true);					
					return null;
				}
			}
			
			// Saves the password the analyzer used, so the next run of this task for the same file
			// can reuse it.
			m_stThmDocPass = ""+ m_clPdfDocFileAnalyze.m_passWord;
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try{
				CreateList();
			}
			catch(Exception e){
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Bitmap... bitmap) {
			super.onProgressUpdate(bitmap);
			// publishProgressメソッドによってこのメソッド実行
			// Bitmapを表示
			m_adapter.add(bitmap[0]);

			// 画面更新を明示的に宣言 アダプタにデータ更新を宣言
			m_adapter.notifyDataSetChanged();
		}  
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(m_diag != null && m_diag.isShowing()){
				m_diag.dismiss();
			}
			
			// A successful run with no thumbnails shows dialog 11 after a user cancel and dialog
			// 10 otherwise. A non-empty run turns on clicking and paging, and warns if memory ran
			// out.
			if( -1 == m_errorCode || (1 == m_errorCode && m_clPdfDocFileAnalyze.m_openFlag) ){
				//処理成功
				if(m_adapter == null || m_adapter.isEmpty()){
					if(m_bCancel)
						showDialog(11);
					else
						showDialog(10);
				}
				else{
					m_ThumbnailView.setOnItemClickListener(WMLiveActivity.this);
					m_ThumbnailView.setOnScrollListener(m_ScrollListener);

					if(true == m_bOutOfMemoryError){
						new QuickToastTask(getApplicationContext(), R.string.errorCode0_2, 3000).execute("");
					}	
				}
				return;
			}
		}
		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if(m_diag != null && m_diag.isShowing()){
				m_diag.dismiss();
			}
			
			// After a cancel, an empty grid shows the matching dialog, unless changeSelectView
			// turned the dialog off. A partial grid stays usable.
			if(m_adapter == null || m_adapter.isEmpty()){
				if(true == m_bCancelDialogEnable)
					if(m_bCancel)
						showDialog(11);
					else
						showDialog(10);
			}
			else{
				m_ThumbnailView.setOnItemClickListener(WMLiveActivity.this);
				m_ThumbnailView.setOnScrollListener(m_ScrollListener);
			}
		}
		
		//一時サムネイルを生成
		public Bitmap getTemporaryThumbnail() {
			// A dark grey placeholder the size of a thumbnail cell, used when a page gives no
			// bitmap.
			Bitmap bitmap = Bitmap.createBitmap(
					m_iThumWidth, m_iThumHeight, Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(Color.DKGRAY);
					return bitmap;
		}
		
		private int getPercentRate(Rect rClientRect)
		{
			// Picks a scale percentage from the tighter axis. For example, a 600x800 rectangle
			// with 150 px cells gives 25 and 18, so 18. The result is clamped to 1..50, and 30 is
			// used if the calculation throws, for example on an empty rectangle.
			int    iPercentRate = 30;
			try
			{
				int    iX = rClientRect.width();
				int    iY = rClientRect.height();

				int    iX_PercentRate = 100 * m_iThumWidth  / iX;
				int	   iY_PercentRate = 100 * m_iThumHeight / iY;

				// 厳しい方に合わせる
				iPercentRate = ( iX_PercentRate < iY_PercentRate ) ? iX_PercentRate : iY_PercentRate;

				// 極端に小さい時は１％とする
				if( iPercentRate < 1 )
				{
					iPercentRate = 1;
				}
				// 極端に大きい時は５０％とする
				else if( iPercentRate > 50 )
				{
					iPercentRate = 50;
				}
			}
			catch( Exception e )
			{
				iPercentRate = 30;
			}

			return iPercentRate;
		}

		//サムネイル生成
		public void CreateList(){
			try {
				// The page starts at m_iLastCurrentIndex, and m_iLastCurrentIndex then follows the
				// last page drawn. The Prev and Next page buttons depend on both fields.
				m_iFirstCurrentIndex = m_iLastCurrentIndex;
				for(int No=m_iLastCurrentIndex; No< m_clPdfDocFileAnalyze.getNumOfPage(); No++){	
					Bitmap bm = null;
					// A page that fails to open or reports an error is shown as the placeholder.
					if(m_clPdfDocFileAnalyze.openPdfPage(No) == true && m_clPdfDocFileAnalyze.m_errorCode == -1){
						bm = m_clPdfDocFileAnalyze.getThumbnailPageData(No + 1);
					}
					if( bm == null ) {
						Log.e("### PageThumbnail", "get***Thumbnail()==NULL");
						bm = getTemporaryThumbnail();
					}

					// バイナリから矩形算出
					int iPageX = bm.getWidth();
					int iPageY = bm.getHeight();

					// Scales by the larger of the two ratios, so the page fits the cell. For
					// example, 600x800 into 150x150 gives ratios 4 and 5.33, so the result is
					// 112x150.
					double dFitX = (double)iPageX * 1.0  / (double)m_iThumWidth;
					double dFitY = (double)iPageY * 1.0 / (double)m_iThumHeight;

					int iClientWidth  = 0;
					int iClientHeight = 0;
					if( dFitX > dFitY )
					{
						// X 基準

						iClientWidth  = (int)((double)iPageX / dFitX);
						iClientHeight = (int)((double)iPageY / dFitX);
					}
					else
					{
						// Y 基準

						iClientWidth  = (int)((double)iPageX / dFitY);
						iClientHeight = (int)((double)iPageY / dFitY);
					}

					// 縮小後が小さすぎる時はページ中央部分を切り出す
					int iStartX = 0;
					int iStartY = 0;
					// If either fitted side is 10 dp or less, the middle half of the page in each
					// direction is drawn into the same small rectangle instead.
					if( !((int)(m_density * 10) < iClientWidth && (int)(m_density * 10) < iClientHeight) ){
						iStartX = iPageX / 4;
						iStartY = iPageY / 4;
						iPageX  = iPageX / 2;
						iPageY  = iPageY / 2;
					}

					//コピー先爆心地算出
					int iNewStartX = 0;
					int iNewStartY = 0;
					// Centres the fitted page in the cell. For example, 112x150 starts at (19,0).
					iNewStartX = (m_iThumWidth  - iClientWidth) / 2;
					iNewStartY = (m_iThumHeight - iClientHeight) / 2;

					Rect rSrc  = new Rect( iStartX,    iStartY,    iStartX    + iPageX,    iStartY    + iPageY     );
					Rect rDest = new Rect( iNewStartX, iNewStartY, iNewStartX + iClientWidth, iNewStartY + iClientHeight );
					
					// Each cell is a black RGB_565 bitmap. The source page is recycled once it has
					// been drawn.
					Bitmap bitmap = Bitmap.createBitmap(m_iThumWidth, m_iThumHeight, Bitmap.Config.RGB_565);
					bitmap.eraseColor(0xFF000000);
					Canvas canvas = new Canvas(bitmap);	
					canvas.drawBitmap(bm, rSrc, rDest, null);
					bm.recycle();
					canvas.setBitmap(null);
					
					try
					{
						System.gc();
						Thread.sleep(200);
					}
					catch (InterruptedException e){
						e.printStackTrace();
					}
					
					// Each finished cell is published at once, so thumbnails appear one by one
					// while later pages are still rendering.
					publishProgress(bitmap);
					
					m_iLastCurrentIndex = No;

					try
					{
						System.gc();
						Thread.sleep(150);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					
					if(isCancelled()){
						Log.e("### page","CreateList() isCancelled() 2");	
						break;
					}
					
					// Stops after the last item of a 30-item page. The page's first item is
					// excluded from the check, so a run that starts at index 29 still goes on to
					// 59.
					if(No!=m_iFirstCurrentIndex){
						//1ページ分の件数に到達
						if((No+1) % MAX_ITEM_COUNT_PER_PAGE == 0){
							break;
						}
					}
					
				}
				
			} catch (OutOfMemoryError e){
				m_bOutOfMemoryError = true;
				e.printStackTrace();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	public class BitmapAdapter extends ArrayAdapter<Bitmap>{
		
		private int resourceId;  // リソースID
		
		/**
		 * Shows page bitmaps in the grid, using the given item layout for every cell.
		 */
		public BitmapAdapter(Context context, int id){
			// 親クラスのコンストラクタを呼ぶ
			super(context,id); // 引数の意味：コンテキスト(記述対象のオブジェクト？),
			// リソースID(1つの項目のレイアウト)
			resourceId = id; // リソースIDを設定
		}
		
		// 各行ごとに、データを設定するviewを返すメソッド
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses a recycled cell when the grid passes one in, and inflates a new one
			// otherwise.
			if (convertView != null) {
				view = convertView;
			} else {
				LayoutInflater inflater =
						(LayoutInflater)getContext().getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(resourceId, null);
			}
			
			// viewオブジェクトのImageViewにBitmapを設定する
			((ImageView)(view.findViewById(R.id.ImageViewGrid)))
				.setImageBitmap(getItem(position));
			return view; // 画面の各行を与える。
		}
	}
	
	enum ScrollMode { 
		ModeDown, //!< 下へスクロール
		ModeUp,   //!< 上へスクロール
		ModeUnknown //!< 状態不明
		
	}
	
	/**
	 * 画像サムネイル検索タスク
	 */
	class PictureSearchTask extends AsyncTask<Object, Object, Object>{
		/**
		 * Builds one page of picture thumbnails from m_tmpFilePathArray, which onPreExecute fills
		 * for the selected bucket.
		 */
		private WMThumbnailAdapter adapter;
		private ProgressDialog diag;
		private boolean isAlive = false;

		public PictureSearchTask(Context context){
			diag = new ProgressDialog(context);
		}

		public boolean IsAlive()
		{
			return isAlive;
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			
			// isAlive is true from the start of the background work until either completion
			// handler runs.
			isAlive = true;

			try{
				if(m_tmpFilePathArray.size() > 0){
					Log.d("FileList_Size", "FileList_Size, " + m_tmpFilePathArray.size());
					m_iFirstCurrentIndex = m_iLastCurrentIndex;
					boolean first = true;
					// Starts at m_iLastCurrentIndex and stops on the shared isCancel flag, on task
					// cancellation, or after the last item of a 30-item page.
					for(int no=m_iLastCurrentIndex; no< m_tmpFilePathArray.size() && !isCancel; no++){	//残りを表示する
						if (isCancelled()){
							Log.d("FileList_Size", "File_List_Size_Cancel, "+
								"CancelInDoInBackGround["+ m_tmpFilePathArray.get(no)+"]");
							return null;
						}
						m_iLastCurrentIndex = no;
						if (isCancelled()){
							Log.d("FileList_Size", "File_List_Size_Cancel, "+
								"CancelInDoInBackGround["+ m_tmpFilePathArray.get(no)+"]");
							return null;
						}

						// Each thumbnail carries its list index, which onItemClick later uses as
						// m_fileIndex.
						WMThumbnailData data = new WMThumbnailData(getContentResolver(), no, m_tmpFilePathArray.get(no));

						//UIへの更新
						//１つづつ反映
						publishProgress(data, first);
						
						Log.d("FileList_Size", "FileList_Size, " + data.file);

						// The first item of a run is excluded from the page-end check, the same
						// rule PageSearchTask uses.
						if(no!=m_iFirstCurrentIndex){
							//1ページ分の件数に到達
							if((no+1) % MAX_ITEM_COUNT_PER_PAGE == 0){
								break;
							}
						}
						first = false;
					}
					
				}else{
					//ファイルサイズが０
					Log.e("サムネイル", "ファイルサイズ0");
					return null;
				}
				
				
			}catch(Exception e){
				e.printStackTrace();
			}

			return null;
		}
		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			WMUtility.getInstance().setFolderSearchCancel(false);
			
			if(diag!=null&&diag.isShowing()){
				diag.dismiss();
			}
			
			Log.d("FileList_Size", "FileList_Size_Cancel, Cancel");
			isAlive = false;
			
			// If the bucket had no pictures, or none were added before the cancel, dialog 6 is
			// shown. Otherwise the partial grid becomes clickable and scrollable.
			if(m_tmpFilePathArray.size()==0){
				Log.e("WMThumb", "KeyEvent, Cancell non");
				showDialog(6);
				isCancel = false;
			}else if(adapter.getCount() <= 0){
				Log.e("WMThumb", "KeyEvent, Cancell");
				showDialog(6);
				isCancel = false;
			}else{
				//正常終了時
				isCancel = false;
				m_ThumbnailView.setOnItemClickListener(WMLiveActivity.this);
				m_ThumbnailView.setOnScrollListener(m_ScrollListener);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			WMUtility.getInstance().setFolderSearchCancel(false);
			if(diag!=null&&diag.isShowing()){
				diag.dismiss();
			}
			
			Log.d("FileList_Size", "FileList_Size_Post, Post");
			isAlive = false;
			
			// An empty result shows dialog 6. Either way, isCancel is cleared for the next run.
			if(adapter.getCount() <= 0&&!isCancelled()){
				showDialog(6);
				isCancel = false;
			}else{
				//正常終了時
				isCancel = false;
				m_ThumbnailView.setOnItemClickListener(WMLiveActivity.this);
				m_ThumbnailView.setOnScrollListener(m_ScrollListener);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Gathers the bucket's picture paths on the UI thread before the background loop reads
			// them.
			showPhotos(this);
			//更新
			m_ThumbnailView.setAdapter(null);
			
			adapter = new WMThumbnailAdapter(getApplicationContext(), R.layout.thumdisp);	
			adapter.clear();
			Log.d("Adapter_Size_Clear", "FileList_Size,"+adapter.getCount());
			// Pauses the UI thread 500 ms before attaching the new adapter.
			try
			{
				System.gc();
				Thread.sleep(500);
			}
			catch (Exception e)  
			{
			}
			m_ThumbnailView.setAdapter(adapter);

			diag.setTitle(getString(R.string.pj_drawing));
			diag.setMessage(getString(R.string.pj_searching_Contants));
			diag.setCancelable(false);
			diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
				// 戻るボタンのキャンセル処理
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					if (event.getAction() == KeyEvent.ACTION_UP){
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK: {
							// A second back press while a cancel is already under way is not
							// consumed.
							if(isCancel){
								return false;
							} 					
							Log.i("KeyEvent", "KeyEvent, EventBack1");
							isCancel = true;

							cancel(true);
							break;
						}
						}
						return true;
					} else {
						return false;
					}
				}
			});
			diag.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					if(isCancel){
						return;
					}
					isCancel = true;
					cancel(true);		
				}
			});

			diag.setButton(getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isCancel = true;
					cancel(true);
				}
			});

			diag.setIndeterminate(true);
			diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);//ダイアログの種類
			diag.show();


		}
		@Override
		protected void onProgressUpdate(Object... values) {
			WMThumbnailData data = (WMThumbnailData)values[0];
			super.onProgressUpdate(values);
			// publishProgressメソッドによってこのメソッド実行
			// サムネイルを表示
			if(isCancelled()){
				// A thumbnail that arrives after cancellation is dropped, so it cannot land in the
				// grid.
				Log.d("Adapter_Size", "FileList_Size_Cancel, CancelInProgressUpdate["+adapter.getCount()+"]");
				return;
			}
			
			try{
				adapter.add(data);
				Log.d("Adapter_Size", "FileList_Size, " + adapter.getCount());
			}catch(Exception e){
				Log.e("Progress Update", "ProgressUp, " + e.getMessage());
			}
		}

	}
	


    class SlideShowTimerTask extends TimerTask {
        @Override
        public void run() {
            // The timer thread must not touch views, so slideshow runs through handler on the
            // thread that created the activity.
            // This run() executes on the Timer's own thread, so it does no view work and only
            // posts slideshow() to handler.
            handler.post(new Runnable() {
                public void run() {
                    slideshow();
                }
            });
        }
    }



    /**
     * Lists the files of the chosen folder into m_ContentsList as "path:name" items and keeps the
     * sorted paths in m_tmpFilePathArray.
     */
    class FileSearchTask extends AsyncTask<Object, Object, Object> {
        private fileListAdapter adapter;
        private Context m_Context;
        private ProgressDialog diag;
        private boolean isAlive = false;
        private Comparator<String> m_Comparator;

        public FileSearchTask(Context context) {
            diag = new ProgressDialog(context);
            m_Context = context;
            m_Comparator = new Comparator<String>() {
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }
            };
        }
        public boolean IsAlive() {
            return isAlive;
        }
        @Override
        protected Object doInBackground(Object... params) {
            isAlive = true;
            try {
                // On Android 10 and later, PDFs are listed from the app's PDFFiles directory;
                // otherwise they come from MediaStore.
                if (m_select == 1 && Build.VERSION.SDK_INT >= 29) {
                    PDFCreateList();
                } else {
                    CreateList();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            isAlive = false;
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
            if (diag != null && diag.isShowing()) {
                diag.dismiss();
            }
            if (adapter != null && !adapter.isEmpty()) {
                m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
            } else {
                showDialog(7);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (diag != null && diag.isShowing()) {
                diag.dismiss();
            }
            // For PDFs on Android 10 and later, an empty but non-null adapter counts as success,
            // so no dialog appears.
            if (m_select == 1 && Build.VERSION.SDK_INT >= 29) {
                if (adapter == null) {
                    showDialog(7);
                } else {
                    m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
                }
            } else {
                if (adapter != null && !adapter.isEmpty()) {
                    m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
                } else {
                    showDialog(7);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            adapter = new fileListAdapter(WMLiveActivity.this, R.layout.folder_list);
            // The shared temporary path list is cleared before the new results arrive.
            if(m_tmpFilePathArray == null){
                m_tmpFilePathArray = new ArrayList<>();
            }
            m_tmpFilePathArray.clear();

            m_ContentsList.setAdapter(adapter);
            diag.setTitle(getString(R.string.pj_searching_Title));

            diag.setMessage(getString(R.string.pj_searching_Contants));
            diag.setCancelable(false);

            diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            cancel(true);
                        }
                        return true;
                    }
                    return false;
                }
            });

            diag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            diag.setButton(getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    cancel(true);
                }
            });
            diag.setIndeterminate(false);
            diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            diag.show();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            adapter.add(values[0].toString());
            // The path before the first ':' is kept alongside the adapter item, and both are
            // re-sorted after each addition.
            String[] fileName = values[0].toString().split(":");
            if (fileName != null && fileName.length > 0) {
                m_tmpFilePathArray.add(fileName[0]);
            }
            adapter.sort(m_Comparator);
            adapter.notifyDataSetChanged();
            Collections.sort(m_tmpFilePathArray, m_Comparator);
        }

        public void CreateList() {
            Cursor c = null;
            ContentResolver cr = getApplicationContext().getContentResolver();
            if (m_select == 0) {
                c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"DISTINCT bucket_id", "bucket_display_name"}, MediaStore.Images.Media.DATA + " like '%jpg' or " + MediaStore.Images.Media.DATA + " like '%jpeg' or " + MediaStore.Images.Media.DATA + " like '%png'", null, null);
            } else if(m_select == 1){

                Uri uri = MediaStore.Files.getContentUri("external");
                String editDirPath = "";

                // Builds one '_' per character of m_dirPath plus one for the slash. The NOT LIKE
                // pattern then matches any path with another '/' after the folder prefix. For
                // example, a 13-character folder gives 14 underscores, which excludes files in
                // subfolders.
                for(int i = 0; i < m_dirPath.length() + 1; i++){ // + 1 : "/"
                    editDirPath = editDirPath + "_";
                }
                String where = "(" + MediaStore.Files.FileColumns.DATA + " like ?) AND " + "(" + MediaStore.Files.FileColumns.DATA + " NOT like '" + editDirPath + "%/%')";

                // Only files whose path starts with the folder and ends in ".pdf" are requested.
                c = cr.query(uri,new String[]{MediaStore.Files.FileColumns.BUCKET_ID,
                        MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.DISPLAY_NAME}, where,new String[]{m_dirPath + "%.pdf"},null);
            }

            if (c == null) {
                return;
            }

            try {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); ++i) {
                    // Each row becomes "fullPath:lastSegment", published one at a time.
                    String filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    String[] fileName = filePath.split("/");
                    String title = "";
                    if (fileName.length > 0 && fileName[fileName.length - 1] != null) {
                        title = fileName[fileName.length - 1];
                    }
                    // filePath + ":" + fileName
                    publishProgress(filePath + ":" + title);
                    c.moveToNext();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            c.close();
        }

        public void PDFCreateList() {
            // Every file copied into PDFFiles by onActivityResult is published as
            // "absolutePath:name". A missing directory publishes nothing.
            File[] file = new File(m_Context.getFilesDir().getAbsolutePath() + "/PDFFiles").listFiles();
            if (file != null) {
                for (int i = 0; i < file.length; i++) {
                    //filePath : filePath + ":" + fileName
                    publishProgress(file[i].getAbsoluteFile() + ":" + file[i].getName());
                }
            }
        }
    }



    /**
     * Lists MediaStore folders that hold pictures or PDFs as "path:name:bucketId" items. On
     * Android 10 and later with PDFs, it opens the system document picker instead.
     */
    class FolderSearchTask extends AsyncTask<Object, Object, Object> {
        private ProgressDialog diag;
        private boolean isAlive = false;
        private folderListAdapter adapter;
        /**
         * PDF browsing needs API 21 (Lollipop) or higher. Below that, the task shows dialog 17 and
         * lists nothing.
         */
        private final int PDF_RENDERER_ANDROID_VERSION = 21;
        private boolean m_bUsePdfRender = false;

        public FolderSearchTask(Context context) {
            diag= new ProgressDialog(context);
        }
        public boolean IsAlive() {
            return isAlive;
        }
        @Override
        protected Object doInBackground(Object... params) {
            isAlive = true;

            // Returns at once when PDFs are selected but the platform is too old; the post handler
            // then shows dialog 17.
            if(m_select == 1 && false == m_bUsePdfRender){
                return null;
            }
            try {
                // On Android 10 and later, PDF mode opens the picker, whose result arrives as
                // request 200 in onActivityResult.
                if (m_select == 1 && Build.VERSION.SDK_INT >= 29) {
                    PDFCreateList("SELECT_PDF");
                } else {
                    CreateList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isAlive = false;
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
            WMUtility.getInstance().setFolderSearchCancel(false);

            // The too-old PDF case shows dialog 17 and returns before the progress dialog is
            // touched, because onPreExecute never showed it.
            if(m_select == 1 && false == m_bUsePdfRender)
            {
                showDialog(17);
                return;
            }

            if (diag != null && diag.isShowing()) {
                diag.dismiss();
            }

            // A cancel with no folders listed shows dialog 4 for pictures and dialog 5 for PDFs.
            if (adapter != null && !adapter.isEmpty()) {
                m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
            } else {
                if(m_select == 0){
                    showDialog(4);
                }else{
                    showDialog(5);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            WMUtility.getInstance().setFolderSearchCancel(false);

            if(m_select == 1 && false == m_bUsePdfRender)
            {
                showDialog(17);
                return;
            }

            if (diag != null && diag.isShowing()) {
                diag.dismiss();
            }
            if (m_select == 1 && Build.VERSION.SDK_INT >= 29) {
                if (adapter == null) {
                    showDialog(7);
                } else {
                    m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
                }
            } else {
                if (adapter != null && !adapter.isEmpty()) {
                    m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
                } else {
                    // An empty result shows dialog 4 for pictures and dialog 7 for documents.
                    showDialog(m_select == 0 ? 4 : 7);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Decides whether PDFs can be rendered before any adapter or dialog is set up.
            if(m_select == 1)
            {
                checkUsePdfRender();
                if(false == m_bUsePdfRender)
                {
                    return;
                }
            }

            adapter = new folderListAdapter(WMLiveActivity.this, R.layout.folder_list);

            m_ContentsList.setAdapter(adapter);
            diag.setTitle(getString(R.string.pj_searching_Title));
            diag.setMessage(getString(R.string.pj_searching_Contants));
            diag.setCancelable(false);

            diag.setOnKeyListener(new DialogInterface.OnKeyListener(){
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            // Back, cancel and the button all set the shared folder-search cancel
                            // flag before cancelling. The completion handlers clear it again.
                            WMUtility.getInstance().setFolderSearchCancel(true);
                            cancel(true);
                        }
                        return true;
                    }
                    return false;
                }
            });

            diag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    WMUtility.getInstance().setFolderSearchCancel(true);
                    cancel(true);
                }
            });
            diag.setButton(getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    WMUtility.getInstance().setFolderSearchCancel(true);
                    cancel(true);
                }
            });
            diag.setIndeterminate(false);
            diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            diag.show();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if(m_select == 1 && false == m_bUsePdfRender)
            {
                return;
            }

            String addName = values[0].toString();

            // Drops an item already in the list, so every picture in a bucket collapses into a
            // single folder entry.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).toString().equals(addName) == true) {
                    return;
                }
                if(isCancelled()){
                    return;
                }
            }
            adapter.add(addName);
            adapter.notifyDataSetChanged();
        }
        public void checkUsePdfRender() {
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                m_bUsePdfRender = true;
            }
            else {
                m_bUsePdfRender = false;
            }
        }

        public void CreateList() {

            Cursor c = null;
            ContentResolver cr = getApplicationContext().getContentResolver();
            // The picture query returns every image row, and folders are built from their bucket
            // ids. The PDF query asks MediaStore for distinct buckets that contain ".pdf" files.
            if (m_select == 0) {
                c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " like '%jpg' or " + MediaStore.Images.Media.DATA + " like '%jpeg' or " + MediaStore.Images.Media.DATA + " like '%png'", null, null);
            } else if (m_select == 1) {// pdf
                Uri uri = MediaStore.Files.getContentUri("external");
                c = cr.query(uri,new String[]{"DISTINCT " + MediaStore.Files.FileColumns.BUCKET_ID,MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME},MediaStore.Files.FileColumns.DATA + " like '%.pdf'",null,null);
            }

            if (c == null) {
                return;
            }

            try {
                c.moveToFirst();
                Log.e("", "DB_Contents_BUCKET,===============" + c.getCount());
                for (int i = 0; i < c.getCount(); ++i) {
                    String bucket_id = c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_ID));
                    // Resolves each bucket id to its directory through getFullPath.
                    String sFullPath = getFullPath(bucket_id);
                    String sDirName = "";
                    boolean skip = false;
                    boolean abort = false;
                    // A folder whose path contains any ignored substring is skipped. Cancellation
                    // is checked only while no ignored substring has matched.
                    for (int j = 0; j < IGNORE_PATH_NAME.length; j++) {
                        if (sFullPath.indexOf(IGNORE_PATH_NAME[j]) != -1) {
                            // skip
                            skip = true;
                            c.moveToNext();
                            break;
                        }
                        if(isCancelled()){
                            abort = true;
                            break;
                        }

                    }
                    if (abort) {
                        break;
                    }
                    if (!skip) {
                        // sFullPath : sDirName : bucketId
                        // substring : last path component (directory name)
                        int pos = sFullPath.lastIndexOf('/');
                        // The folder name is the last path segment. For example, ".../DCIM/Camera"
                        // gives "Camera", and the item becomes ".../DCIM/Camera:Camera:id".
                        sDirName = sFullPath.substring(pos + 1, sFullPath.length());
                        publishProgress(sFullPath + ":" + sDirName + ":" + bucket_id);
                        Log.e("DEBUG", "sFullPath" + sFullPath + " sDirName:" + sDirName);
                        c.moveToNext();
                        if(isCancelled()){
                            break;
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            c.close();
        }
        public void PDFCreateList(String addName) {
            if (addName.equals("SELECT_PDF")) {
                // The picker opens at the primary storage Documents directory and shows only PDF
                // files.
                Uri start =  Uri.parse("content://com.android.externalstorage.documents/document/" + "primary:" + Environment.DIRECTORY_DOCUMENTS);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, start);
                // The request code 200 sends the chosen document to onActivityResult, which copies
                // it into PDFFiles.
                startActivityForResult(intent, 200);
            } else {
                // Any other name is published as one folder item. onActivityResult calls this with
                // "parent:PDFFiles:fileName".
                if (addName == null) {
                    showDialog(7);
                    return;
                }
                publishProgress(addName);
            }
        }
    }
}
