package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.avc.pj.ActivityDisplay;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.MainApplication;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.WMUtility;
import com.zennolor.avc.pj.app.VueMagic.VueMagicApp;

import java.io.File;

/**
 * Main screen. It switches between the image view (m_view 0), the selection menu (1) and the
 * projector search (2), and receives service events through IServiceEvent.
 */
public class WMLiveActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnLongClickListener, DialogInterface.OnClickListener, IServiceEvent{

	private WMLiveMainLayout ml_WMLiveMainLayout =null;					// MultiTouchView をフレーム内に収めるためのレイアウト
	private MultiTouchView m_BmpView;									// マルチタッチ機能付きBitmap表示領域

	private Button m_PictSelectBtn =null;								// 静止画ボタン
	private Button m_PDFSelectBtn =null;								// PDFボタン
	private Button m_FolderSelectBtn =null;								// フォルダボタン
	private ImageButton m_FolderInfoBtn = null;							// フォルダインフォボタン
	private Button m_FileSelectBtn =null;								// ファイルボタン
	private Button m_QRActiveBtn =null;									// QR読み取りボタン
	private RelativeLayout m_GradientLayout =null;						// メニューレイアウトのグラデーション部分
	private RelativeLayout m_SpaserLayout =null;						// メニューレイアウトのスペーサ部分

	private Button m_PrevImageBtn =null;								// 画面前半分を前へボタン
	private Button m_NextImageBtn =null;								// 画面後半分を次へボタン

	private ListView m_ContentsList =null;								// 静止画一覧リスト
	private GridView m_ThumbnailView =null;								// 静止画一覧グリット・表示

	private ImageButton m_menuRight = null;								// 右メニューボタン
	private ImageButton m_menuLeft = null;								// 左メニューボタン
	private TextView 	m_menuRightText = null;							// 右メニュー(正面と同じ）
	private TextView 	m_menuLeftText = null;							// 左メニュー(名前付き）
	private ImageButton m_menuTopRight = null;							// 右上ボタン
	private ImageButton m_menuTopLeft = null;							// 左上ボタン
	private LinearLayout m_menuRightShadow = null;						// 右メニュー外の領域
	private LinearLayout m_menuLeftShadow = null;						// 左メニュー外の領域
	private LinearLayout m_menuRightTouch = null;						// 右メニューレイアウト（何もしないレイアウト）
	private LinearLayout m_menuLeftTouch = null;						// 左メニューレイアウト(何もしないレイアウト)
	private PJSearchFeature m_PJSearchFeature = null;					// プロジェクタ検索機能
	private FolderSearchTask m_FolderSearchTask;						// フォルダ検索タスク

	/**
	 * These default to XGA until the calculation runnable reads the screen setting from the
	 * service.
	 */
	public int m_pj_width = 1024;										// プロジェクタの横幅
	public int m_pj_height = 768;										// プロジェクタの縦幅

	private boolean m_bFirstPJSearchFinished = false;				// プロジェクタの最初の検索完了フラグ
	private int displayWidht = 0;
	private int displayHeight = 0;
	private int scrollX = 0;
	private DisplayMetrics metrics = null;								// DisplayMetrics:構造体
	public boolean isLiveStart = false;									// ライブ開始フラグ
	public Handler handler = new Handler();
	RelativeLayout mainLayout = null;									// メイン画面
	RelativeLayout menuRight = null;									// 右サイドメニュー
	RelativeLayout menuLeft = null;										// 左サイドメニュー

	private int m_view = 0;												// 画面遷移状態
	private boolean m_NowAnimation = false;
	private int m_select = 0;

	public String m_filePath = "";				// 画像再生中の画像ファイルパス
	public int m_orientation;									// 端末の画面方向

	private TextView m_fileIndexTextView =null;							// 画像順序インデックス
	private TextView m_FileIndexTextView_Land =null;							// 画像順序インデックス
	private  ImageButton m_Prevbtn = null;							// 一つ前へ
	private  ImageButton m_PrevTest = null;							// 一つ前へ 確認用 拡大縮小のラベルに使用
	private  ImageButton m_Nextbtn = null;							// 一つ次へ
	private  ImageButton m_NextTest = null;							// 一つ次へ 確認用 拡大縮小のラベルに使用

	private RelativeLayout layout_controll = null;									// 写真一覧ボタン表示BASE
	private LinearLayout m_menuTopLayout = null;									// 写真一覧ボタン
	private RelativeLayout m_menuButtonLayout = null;									// 右下のボタン一覧
	private ImageButton m_MultiBtn = null;									// マルチボタン
	private ImageButton m_SlideshowBtn = null;									// スライドショーボタン
	private ImageButton m_MarkerBtn = null;									// マーカーボタン
	private ImageButton m_SettingBtn = null;									// 設定ボタン
	private ImageButton m_CameraBtn = null;									// カメラボタン
	private float m_PointerLayoutRate = 0.0f;							// Layoutの縮小拡大率

	private boolean m_bIsServiceOK = false;
	private Dialog m_dialog = null;

	/********************************************************************************/
	// CheckPermission API
	private CheckPermission m_clCheckPermission = null;
	/********************************************************************************/

	/*********************************************************************************/
	// MagicVue
	private VueMagicApp m_clVueMagicApp = null;
	/*********************************************************************************/

	/*********************************************************************************/

	// ダイアログ表示
	Dialog m_noIpTitleDialog = null;					// ＩＰが未設定のダイアログ
	Dialog m_otherUseDialog = null;						// 別ＰＣ使用ダイアログ

    /*********************************************************************************/

	private static boolean m_allDisplayMode;
	private int m_imageSize;

	//--------------------------------

	// ディスプレイサイズ、座標などの画面パラメータを算出する処理 (onCreate で生成)
	Runnable m_clCalcRun;
	//--------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// The EULA is shown whatever the grant results are.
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

		if( !m_bIsServiceOK )
		{
			return;
		}

		int select = -1;
		try{
			isLiveStart = ServiceController.getInstance().getIsLive();
			select = ServiceController.getInstance().getPjScreenImageSize();
		} catch(RemoteException e) {
			e.printStackTrace();
		}

		if(isLiveStart){
			ProjectorStatus clProjectorStatus = null;
			clProjectorStatus = ServiceController.getInstance().getConnectedProjector();
			if(clProjectorStatus != null){
				m_PJSearchFeature.setProjectorStatus(clProjectorStatus);
			}
		}

		// -1 means the service call failed, so the previous mode and size are kept.
		if(select != -1)
		{
			// Bit 0x04 of the stored value is the all-display flag and the remaining bits are the
			// image size. Example: 6 gives all-display on and size 2. The field is static, so
			// every instance of this activity shares it.
			m_allDisplayMode = (0x04 == (select & 0x04 ));
			m_imageSize = select & (~0x04);
		}

		m_NowAnimation = false;
		// Screen 2 is the projector-search screen. Dialogs 8 and 9 are closed before searching
		// again so a stale result is not left showing over the new search.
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
		// Passing false clears the projector list only. The new search is started later in
		// onStart.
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
		// Leaving the app stops any running search or disconnect so that neither keeps running in
		// the background.
		if(null != m_PJSearchFeature) {
			m_PJSearchFeature.cancelProjectorSearch();
			m_PJSearchFeature.cancelDisconnectProjector();
		}
	}

	//------------------------------------------------------------------------------
	// 以下、ＵＩ関連のイベントの処理
	//------------------------------------------------------------------------------

	public void setInitStateBooted() {
		ServiceController.getInstance().startService(getApplicationContext());
		ServiceController.getInstance().addListenter(this);
		InitStateController.getInstance(getApplicationContext()).setInitState(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("WMLiveActivity", "onCreate");

		// If the native library cannot be loaded, onCreate returns before setContentView and
		// before any view field is assigned. onStart and onResume check this flag first so they
		// never touch those null fields.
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

		m_orientation = getResources().getConfiguration().orientation;

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		menuRight = (RelativeLayout) findViewById(R.id.menuRight);
		menuLeft = (RelativeLayout) findViewById(R.id.menuLeft);

		//-----------------------
		// SDK設定
		//-----------------------		
		
		if(!InitStateController.getInstance(getApplicationContext()).getInitState()) {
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
		if(null != clFile && clFile.exists()) {
			clFile.delete();
		}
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
		// The QR reader needs a camera. Either the back or the front camera is enough to enable
		// it.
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
				clCameraActivity.setClassName("com.zennolor.avc.pj", "com.zennolor.avc.pj.app.WMQrAnalyzeCameraActivity");
				// Request code 20 identifies the QR result when it comes back to this activity.
				startActivityForResult(clCameraActivity, 20);
			}
		});
		

		m_ContentsList = (ListView)findViewById(R.id.contents_list);
		m_ThumbnailView = (GridView)findViewById(R.id.GridViewPhoto);

		View.OnFocusChangeListener OnFocusChangeListener  = new View.OnFocusChangeListener()
		{	 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Focus changes are handled only while the selection menu (screen 1) is shown. The
				// PDF button selects 1 and every other button selects 0.
				if (m_view != 1) return;

				if(hasFocus)
				{
					m_select = 0;
					if(v == m_PDFSelectBtn)
					{
						m_select = 1;
					}
					changeSelectView(0);

					// 一度画面を広げて狭めないとシアン色の表示が残ってしまう
			 		menuRight.layout(0, 0, displayWidht, displayHeight - 1);
			 		menuRight.layout(0, 0, displayWidht, displayHeight);

	 			        // フォルダ探し
		 		        m_FolderSearchTask = new FolderSearchTask(WMLiveActivity.this);

		 		        // SD CARD が接続されている場合のみ処理
		 		        if(WMUtility.isSdCardWriteable())
		 		        {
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
				// Any touch on the gradient or spacer closes the menu. Returning true consumes the
				// event so it does not reach the views underneath.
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

		m_fileIndexTextView = (TextView)findViewById(R.id.TextView_BmpIndex);
		m_fileIndexTextView.setVisibility(TextView.INVISIBLE);
		m_fileIndexTextView.setBackgroundResource(R.drawable.folder_click);
		// An alpha of 150 out of 255 makes the index background partly transparent.
		m_fileIndexTextView.getBackground().setAlpha(150);

		m_FileIndexTextView_Land = (TextView)findViewById(R.id.TextView_BmpIndex_Land);
		m_FileIndexTextView_Land.setVisibility(TextView.INVISIBLE);
		m_FileIndexTextView_Land.setBackgroundResource(R.drawable.folder_click);
		m_FileIndexTextView_Land.getBackground().setAlpha(150);

		m_Prevbtn = (ImageButton)findViewById(R.id.button_left);
		// An alpha of 200 keeps the navigation buttons slightly see-through over the image.
		m_Prevbtn.getBackground().setAlpha(200);
		m_Prevbtn.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		
		m_PrevTest = (ImageButton)findViewById(R.id.button_zoomdown);
		m_PrevTest.getBackground().setAlpha(200);
		
		m_Nextbtn = (ImageButton)findViewById(R.id.button_right);
		m_Nextbtn.getBackground().setAlpha(200);
		m_Nextbtn.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		// ズーム用
		m_NextTest = (ImageButton)findViewById(R.id.button_zoomup);
		m_NextTest.getBackground().setAlpha(200);
		
		layout_controll = (RelativeLayout)findViewById(R.id.layout_controller);
		layout_controll.setVisibility(View.INVISIBLE);

		m_menuTopLayout = (LinearLayout)findViewById(R.id.top_button);
		m_menuTopLayout.setVisibility(View.VISIBLE);

		// Prev/next start disabled, and slideshow is disabled below, because no image is loaded
		// yet.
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

		m_MarkerBtn.setOnLongClickListener(this);

		// ドロイド君
		m_BmpView = (MultiTouchView)findViewById(R.id.MultiTouchView);
		m_BmpView.setActivity(this);

		m_SlideshowBtn.setEnabled(false);

		// レイアウト表示
		ml_WMLiveMainLayout = (WMLiveMainLayout)findViewById(R.id.RelativeLayout04);
		ml_WMLiveMainLayout.setActivity(this);

		mainLayout.setVisibility(View.VISIBLE);
		menuRight.setVisibility(View.GONE);
		menuLeft.setVisibility(View.GONE);
		m_menuButtonLayout.setVisibility(View.VISIBLE);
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
		// The left menu width is a dp value converted to pixels. Example: at density 2.0,
		// landscape gives 860 px and portrait gives 700 px.
		if(m_orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			layoutParams.width = (int)((float)430 * density);
		}
		else
		{
			layoutParams.width = (int)((float)350 * density);
		}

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
					// Example: a 1080 px wide display at scaledDensity 3.0 gives 1080 - 300 = 780.
					scrollX = displayWidht - (int)((float)100 * metrics.scaledDensity);	// 100dpに相当する値が求められる。

					//画面幅を設定
					String strWide = ServiceController.getInstance().getMenuWideSc();
					// The WXGA string from the service selects 1280x800. Null or any other value
					// falls back to XGA 1024x768.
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
					// Fits the projector aspect ratio into the display area using the full height
					// first. Example: a 1000x600 area with XGA gives 1024*600/768 = 800 wide,
					// which fits, so the viewer is 800x600.
					int nViewerWidth = (int)((double)((double)m_pj_width * (double)iDispAreaHeight) /
							(double)m_pj_height);
					int nViewerHeight = iDispAreaHeight;
					// If the height-based width overflows the area, use the full width and derive
					// the height. Example: a 700x600 area with XGA gives 800 > 700, so the viewer
					// becomes 700 wide and 768*700/1024 = 525 high.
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
					// -1 is RelativeLayout.TRUE, which centres the viewer in its parent.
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


					m_BmpView.onWindowSizeChanged(iDispAreaWidth, iDispAreaHeight, m_pj_width, m_pj_height);

					ServiceController.getInstance().getConnectedProjector();

					// Posted so that replaying a file opened by QR runs after the size calculation
					// has finished. Nothing is sent when no file path is set.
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

		ActivityDisplay.getInstance().setWmLiveActivityOnResume(this);
		
		// The library failed to load. Show a non-cancelable error whose only exit is finishing the
		// activity. Any earlier dialog is dismissed first so that repeated resumes do not stack
		// dialogs.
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

		// The permission helper is created and the request is made only once. If no request is
		// pending, the EULA is shown now. Otherwise it is shown from onRequestPermissionsResult.
		if(m_clCheckPermission == null){
			m_clCheckPermission = new CheckPermission(this);
			m_clCheckPermission.requestPermission();
		}
		if(!m_clCheckPermission.getRequestPermission()) {
			viewEula();
		}
		if(m_PJSearchFeature != null){
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(MainApplication.getInstance().WIFI_CONNECT_START);
			// The receiver and network callback are registered on every resume, and only when the
			// search feature exists.
			registerReceiver(m_PJSearchFeature.getBroadcastReceiver(), intentFilter);
			m_PJSearchFeature.setNetworkCallback();
		}
	}
}
