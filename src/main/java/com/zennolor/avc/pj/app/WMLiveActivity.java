package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.app.VueMagic.VueMagicApp;
import java.util.ArrayList;
import java.util.Timer;

@SuppressWarnings("deprecation")
public class WMLiveActivity extends Activity implements AdapterView.OnItemClickListener,
                                                View.OnClickListener, View.OnLongClickListener,
                                                DialogInterface.OnClickListener,
                                                IServiceEvent {

    private WMLiveMainLayout ml_WMLiveMainLayout;

    //画像のpixsel解像度
    public int m_pj_width = 1024;
    /**
     * Both values are divisors in getMainLayoutSize, so neither may be set to 0.
     */
    public int m_pj_height = 768;

    private static final int NORMAL_VIEW_WIDTH = 1024;
    private static final int NORMAL_VIEW_HEIGHT = 768;
    private static final int MAX_VIEW_WIDTH = 1280;
    private static final int MAX_VIEW_HEIGHT = 800;

    //for ServiceAccess
    private boolean m_bFirstPJSearchFinished = false; //PJ初回検索が終わったかどうか

    public boolean m_bCallbackLock = false; //コールバックのロック

    //animation表示用変数
    private final static int ANIMATION_X = 100;

    //viewPagerViewSize
    private int displayWidht = 0;
    private int displayHeight = 0;
    private int scrollX = 0;
    private DisplayMetrics metrics = null;

    //live開始中かどうか
    public boolean isLiveStart = false;

    public Handler handler = new Handler();
    RelativeLayout mainLayout = null;
    RelativeLayout menuRight = null;
    RelativeLayout menuLeft = null;

    //リストビュー
    private ListView m_ContentsList;

    //リストビューのインデックス
    private TextView m_fileIndexTextView;

    //ファイル選択modeの画面変更用
    private int m_view = VIEW_MAIN;
    private final static int VIEW_MAIN = 0;
    private final static int VIEW_RIGHT = 1;
    private final static int VIEW_LEFT = 2;
    /**
     * This has the same value 0 as VIEW_MAIN, so m_view on its own cannot tell the two apart.
     */
    private static final int VIEW_MULTI = 0;
    private boolean m_NowAnimation = false;

    //拡大縮小ボタン
    private ImageButton m_clEnlargeReduceBtn = null;

    //fullscreenModeかmlutiモードか判定用
    private static boolean m_allDisplayMode = false;

    //select状態を保持する変数
    private int m_select = SELECT_PICT;
    private final static int SELECT_PDF = 1;
    private final static int SELECT_PICT = 0;

    //選択画面を保持する変数
    private int m_selectView = SELECT_VIEW_FOLDER;
    private final static int SELECT_VIEW_FOLDER = 0;
    private final static int SELECT_VIEW_FILE = 1;
    private final static int SELECT_VIEW_THUMBNAIL = 2;
    private final static int SELECT_VIEW_PICT_THUMBNAIL = 3;

    private String m_dirPath = "";

    //ファイル選択後にファイルパスを保持
    public String m_filePath = "";

    //タッチスピナーで変更後のファイルパスを保持
    public String m_tmpFilePath = "";

    //ファイルのページ
    public int m_filePage = 0;

    //ファイルの総ページ数
    public int m_fileTotalPage = 0;

    //メイン表示ドキュメント保持パス
    String m_stMainDocPass = "";

    //サムネイル表示ドキュメント保持パス
    String m_stThmDocPass = "";

    /**
     * The page size used by the scroll listener. A page counts as full only when the list holds
     * exactly this many items.
     */
    private int MAX_ITEM_COUNT_PER_PAGE = 30;
    private boolean m_isLayoutChanged = false;

    private FileInofViewMode viewMode = FileInofViewMode.modePage;

    //ファイルインデックス表示
    private RelativeLayout m_menuButtonLayout;  //ボタン
    private RelativeLayout m_GradientLayout;    //グラデーション
    private TextView m_FileIndexTextView_Land;  //ファイルインデックス
    private RelativeLayout m_SpaserLayout;      //スペーサー

    //ファイルインデックス画面遷移時の座標
    private int last_leftMargin = Integer.MIN_VALUE;
    private int last_topMargin = Integer.MIN_VALUE;

    //selectMode中のmenuPartsDefineConst
    private LinearLayout  m_menuLeftTouch;    //左側 表示、非表示タッチ
    private TextView      m_menuLeftText;     //左側 メーニュー表示、非表示テキスト
    private ImageButton   m_menuLeft;         //左側 メーニュー表示、非表示ボタン
    private LinearLayout  m_menuLeftShadow;   //左側 テキスト部分グラデーション
    private LinearLayout  m_menuTopLayout;    //上側 メニュー表示モニター表示ボタン表示枠
    private ImageButton   m_menuTopLeft;      //上側 モニター表示ボタン
    private ImageButton   m_menuTopRight;     //上側 メニュー表示ボタン
    private ImageButton   m_menuRight;        //右側 メーニュー表示、非表示ボタン
    private TextView      m_menuRightText;    //右側 メーニュー表示、非表示テキスト
    private LinearLayout  m_menuRightShadow;  //右側 テキスト部分グラデーション
    private LinearLayout  m_menuRightTouch;   //右側 表示、非表示タッチ

    //liveBtn
    private ImageButton m_Prevbtn;       //選択画面→liveModeを見るボタン
    private ImageButton m_Nextbtn;       //liveMode→選択画面に戻るボタン
    private RelativeLayout layout_controll;

    //TEST
    private ImageButton m_NextTest;
    private ImageButton m_PrevTest;

    //選択画面のボタン類
    private MultiTouchView m_BmpView;
    private ImageButton m_CameraBtn;
    private Button m_FileSelectBtn;
    private ImageButton m_FolderInfoBtn;
    private Button m_FolderSelectBtn;
    private Button m_NextImageBtn;
    private Button m_PDFSelectBtn;
    private Button m_PictSelectBtn;
    private Button m_PrevImageBtn;
    private Button m_QRActiveBtn;
    private ImageButton m_SettingBtn;
    private GridView m_ThumbnailView;

    //スライドショウ
    int m_SlideshowInterval;
    boolean m_isSlideshowLoop;
    boolean m_isSlideshowStart;

    Runnable m_clCalcRun;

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

    private PointerService m_clPointerService = null;           // Pointer制御クラス
    private boolean m_bPointerMode = false;
    private float m_PointerLayoutRate = 0;

    //select FloatingButton
    private ImageButton m_MultiBtn;         //マルチモード
    private ImageButton m_SlideshowBtn;     //スライドショウモード
    private ImageButton m_MarkerBtn;        //マーカーモード

    private PdfDocumentFileAnalyze m_clPdfDocFileAnalyze = null;	// PDFファイル分析

    private static final String MARKER_BITMAP_FILE_NAME = "marker_bitmap.dat";

    ProgressDialog prgDiag = null;
    ProgressDialog m_prgDiagNoCancel = null;
    ProgressDialog m_NetwordChangeDialog = null;
    ProgressDialog m_NetwordChangeDialogNoCancel = null;
    Dialog m_noIpTitleDialog = null;
    Dialog m_otherUseDialog = null;

    //AsyncTask
    private FileSearchTask m_FileSearchTask;
    private FolderSearchTask m_FolderSearchTask;
    private PictureSearchTask m_PictureSearchTask;

    private final static int CONNECT_PROGRESS_DIALOG = 1;     // 「無線接続中」ﾀﾞｲｱﾛｸﾞ
    private final static int CONNECT_PROGRESS_DIALOG_NO_CANCEL = 12;     // 「無線接続中」ﾀﾞｲｱﾛｸﾞ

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

    private Dialog m_multiModeDialog = null;
    private Dialog m_multiConferenceModeDialog = null;

    private boolean m_isCreateRemocon = false;
    private int m_tmpSelectButton = DISPLAY_INDEX1;

    private String m_userNameText = null;

    private boolean m_userNameToggleCheck = true;

    private int m_selectIndexForMulti = 0;

    private static final boolean INITSTATE_INIT = true;

    private static final int BREST_NONAME_MODE = 5;
    private static final int BREST_FULLSCREEN_MODE = 6;

    private static final int MULTIMODE_MODERATOR_DIALOG = 16;
    //dialog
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

    private static final String IGNORE_PATH_NAME[] =
    {
        "com.google.android.apps.docs",
        "Android/dtgsync",
        "/."
    };

    private int m_pjMode = -1;


    /**
     * Because this is static, a single lock is shared by every instance of this activity.
     */
    private static Object        lockObj = new Object();

    private static final int CONTROL_UPPER = 7;
    private static final int CONTROL_DOWN = 8;
    private static final int CONTROL_LEFT = 9;
    private static final int CONTROL_RIGHT = 10;
    private static final int CONTROL_ENTER = 11;
    private static final int CONTROL_MULTI = 21;  //マルチ画面リモコン

    private static final int LIVE_NO_SEND = 0;

    //エラータイプ定義
    public final static int ERRTYPE_MEMORY = 1;          // メモリ不足系
    private final static int ERRTYPE_NOTCONNECT = 2;     // プロジェクタ接続状態系
    private final static int ERRTYPE_SEARCH = 3;         // 接続プロジェクタ系
    private final static int ERRTYPE_REMOCON = 4;        // リモコン系
    private final static int ERRTYPE_CONNECT_CHECK = 5;  // 接続チェック系
    private final static int ERRTYPE_WEB_SETTING = 6;
    private final static int ERRTYPE_CONNECT_IPSEARCH = 7;

    private final static int ERRTYPE_CONNECT = 0;        // 接続画面共通

    //エラーのパラメータ
    public final static int ERRCODE_MEMORY    = 1;             // メモリ不足系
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

    public static final int REQUEST_CAMERA = 14;
    public static final int REQUEST_QRSEARCH = 20;

    private final static int ERRCODE_NOIP        = 1;
    private final static int ERRCODE_UDP         = 2;                        //UDP Multicast 無し
    private final static int ERRCODE_ANOTHER_PRG_SEARCH = 3;

    private static final boolean INITSTATE_BOOTED = false;

    public final static int PASSWARD_DIALOG = 0;              //password設定画面

    private final static int MULTIMODE_DIALOG = 2;

    private PJSearchFeature m_PJSearchFeature;
    private static final int REQUEST_IPSEARCH   = 10; //IPSearch終了時

    private static final int PJSEARCH_WIDTH_LANDSCAPE = 430;
    private static final int PJSEARCH_WIDTH_PORTLATE = 350;

    //画像サイズ設定
    private final int IMG_SIZE_160x120 = 0;
    private final int IMG_SIZE_640x480 = 1;
    private final int IMG_SIZE_1024x768 = 2;
    private final int IMG_SIZE_ALL_DISPLAY = 4;
    private int m_imageSize = -1;

    //非同期処理クラス群
    private clMisCommand m_clMisCmd = null;
    private clEnlargeReduceCommand m_clEnlargeReduceCmd = null;

    //Permission
    private CheckPermission m_clCheckPermission = null;   // Permission

    private VueMagicApp m_clVueMagicApp = null;

    //dialog
    EditText text_password = null;
    CheckBox check_password = null;

    public static final int REQUEST_PDFSEARCH = 200;

    EasyRemocon m_easyRemocon = null;

    private static final int PREFERENCE_MULTIMODE = 0;
    private static final int PREFERENCE_USERNAME = 1;
    private static final int PREFERENCE_SHOW_USERNAME = 2;

    private ProjectorStatus m_AccessProjector = null;
    private boolean m_bIsServiceOK = true;
    private Dialog m_dialog = null;
    private boolean m_pointerSending = false;

    //ポインター操作のタッチ座標をプロジェクタ座標に換算して送信する
    View.OnTouchListener pointerTouchListener = new View.OnTouchListener() {
        // Maps each touch to projector coordinates and sends it with a phase code: 1 on down, 2 on
        // move, 3 on up or cancel. It always returns true, so this view keeps receiving the rest
        // of the gesture.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // m_PointerLayoutRate starts at 0 and must be set to a non-zero value before this
            // listener is attached. Dividing by 0 gives Infinity or NaN, which the int casts turn
            // into Integer.MAX_VALUE or 0. For example, a rate of 0.5 turns a touch at (300, 200)
            // into (600, 400).
            float scaledX = x / WMLiveActivity.this.m_PointerLayoutRate;
            float scaledY = y / WMLiveActivity.this.m_PointerLayoutRate;
            int action = event.getAction();
            // getAction() values 0 to 3 are ACTION_DOWN, ACTION_UP, ACTION_MOVE and ACTION_CANCEL.
            // Any other value, such as a second finger's pointer event, is consumed without
            // sending anything.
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
                // Up and cancel both reach this point, so an interrupted gesture also sends the
                // end code and clears the sending state in ServiceController and in this activity.
                WMLiveActivity.this.m_clPointerService.sendPointer((int) scaledX, (int) scaledY, 3);
                ServiceController.getInstance().pointerSending(false);
                WMLiveActivity.this.m_pointerSending = false;
            } else {
                // The sending state is set only here and cleared only on up or cancel, so it stays
                // true for the whole length of one gesture.
                WMLiveActivity.this.m_clPointerService.sendPointer((int) scaledX, (int) scaledY, 1);
                ServiceController.getInstance().pointerSending(true);
                WMLiveActivity.this.m_pointerSending = true;
            }
            return true;
        }
    };

    Handler m_handler = new Handler();
    private boolean m_bSizeChangeFlag = false;

    //スライドショウ用Timer
    Timer m_TimerSlideShow = null;
    boolean m_FlagSlideShow = false;

    private boolean isCancel = false;
    private String bucket_id = "";
    private int m_errorCode = -1;

    //サムネイル
    private int m_iThumWidth = 150;
    private int m_iThumHeight = 150;
    private int m_iPage = 0;
    private int m_iFirstCurrentIndex = 0;
    private int m_iLastCurrentIndex = 0;
    private int m_viewIndex = 0;

    private String m_passWord = "";

    private ScrollMode m_scrollMode = ScrollMode.ModeUp;

    //スクロール方向に応じて前後ページボタンの表示を切り替える
    private AbsListView.OnScrollListener m_ScrollListener = new AbsListView.OnScrollListener() {
        // Holds the first visible position from the previous callback, so the scroll direction can
        // be worked out from the change.
        private int tmpViewIndex = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            try {
                // After a layout change the list reports a position that was not caused by the
                // user. That one callback is skipped and the flag is cleared, so only the next
                // real scroll is used.
                if (WMLiveActivity.this.m_isLayoutChanged) {
                    WMLiveActivity.this.m_isLayoutChanged = false;
                    return;
                }
                // When the position is unchanged, m_scrollMode keeps its earlier value rather than
                // becoming ModeUnknown.
                int tmpViewIndex = this.tmpViewIndex;
                if (firstVisibleItem > tmpViewIndex) {
                    WMLiveActivity.this.m_scrollMode = ScrollMode.ModeDown;
                } else if (firstVisibleItem < tmpViewIndex) {
                    WMLiveActivity.this.m_scrollMode = ScrollMode.ModeUp;
                }
                this.tmpViewIndex = firstVisibleItem;
                WMLiveActivity.this.m_viewIndex = firstVisibleItem;
                // Scrolling down hides the previous-page button and scrolling up hides the
                // next-page button. The checks below may show one of them again.
                if (WMLiveActivity.this.m_scrollMode == ScrollMode.ModeDown) {
                    WMLiveActivity.this.m_PrevImageBtn.setVisibility(View.GONE);
                } else if (WMLiveActivity.this.m_scrollMode == ScrollMode.ModeUp) {
                    WMLiveActivity.this.m_NextImageBtn.setVisibility(View.GONE);
                }
                int size;
                // The picture thumbnail view counts file paths, with a null list counting as 0.
                // Every other view counts PDF pages. Any exception thrown here, for example from a
                // missing analyzer, is only logged, and the buttons keep their current state.
                if (WMLiveActivity.this.m_selectView == SELECT_VIEW_PICT_THUMBNAIL) {
                    if (WMLiveActivity.this.m_tmpFilePathArray != null) {
                        size = WMLiveActivity.this.m_tmpFilePathArray.size();
                    } else {
                        size = 0;
                    }
                } else {
                    size = WMLiveActivity.this.m_clPdfDocFileAnalyze.getNumOfPage();
                }
                // The next-page button is shown only when all of these hold: the last row is in
                // view, the list holds a full page of MAX_ITEM_COUNT_PER_PAGE items, there are
                // more items in total than one page, and the loaded range ends before the final
                // item. For example, with 75 items and items 0 to 29 loaded, reaching the bottom
                // shows it.
                if (totalItemCount - visibleItemCount == firstVisibleItem && size > 0
                        && totalItemCount == WMLiveActivity.this.MAX_ITEM_COUNT_PER_PAGE
                        && size > WMLiveActivity.this.MAX_ITEM_COUNT_PER_PAGE
                        && WMLiveActivity.this.m_iLastCurrentIndex < size - 1) {
                    WMLiveActivity.this.m_NextImageBtn.setVisibility(View.VISIBLE);
                }
                // The previous-page button appears only at the top of a loaded range that does not
                // start at item 0. It is hidden whenever everything fits on one page or the first
                // range is loaded.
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

    boolean m_bStartUp = false;
    private boolean isPrevClick = false;
    private boolean isNextClick = false;

    public int m_fileIndex = 0;
    public int m_tmpFileIndex = 0;
    public ArrayList<String> m_filePathArray = null;
    public ArrayList<String> m_tmpFilePathArray = null;
    boolean m_firstOpenFlg = false;

    boolean m_appChageZoom = false;
    String m_tempPath = "";
    Activity own = this;
    private int m_ViewKind = 0;
    private getImageTask m_getImageTask = null;
    private PageSearchTask m_PageSearchTask;

    enum ScrollMode{
        ModeDown,
        ModeUp,
        ModeUnknown
    }

    /**
     * Returns the largest size with the projector's aspect ratio that fits inside the main layout.
     * Left and top are always 0, so only right and bottom carry the size.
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
        // When the layout is too narrow for its height, the width is kept and the height is
        // derived instead. For an 800x1280 layout the computed width would be 1706, so the height
        // becomes 768*800/1024 = 600 and the result is 800x600.
        if (nCalcWidth > nTmpWidth) {
            nTmpHeight = (int) (double) (nPjHeight * nTmpWidth / nPjWidth);
        } else {
            nTmpWidth = nCalcWidth;
        }

        rect.right  = nTmpWidth;
        rect.bottom = nTmpHeight;
        return rect;
    }


}
