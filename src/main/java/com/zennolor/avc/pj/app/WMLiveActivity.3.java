package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.avc.pj.ActivityDisplay;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.QuickToastTask;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.WMUtility;
import com.zennolor.avc.pj.app.VueMagic.VueMagicApp;

/**
 * @brief Live画面とメニュー画面を受け持つクラス
 * 
 * Live画面とメニュー画面を表示する
 * メニューは左右両方にあり、タッチ操作に応じて移動する
 */
public class WMLiveActivity extends Activity
	implements
        AdapterView.OnItemClickListener,
		View.OnClickListener,
        View.OnLongClickListener,
		DialogInterface.OnClickListener,
        IServiceEvent
	{

	
	private WMLiveMainLayout ml_WMLiveMainLayout;		// レイアウト
	private RelativeLayout layout_controll;				// レイアウト
	private MultiTouchView m_BmpView;					// BitmapViewのインスタンス
	private ListView m_ContentsList;					// リストのインスタンス
	private GridView m_ThumbnailView;
	private TextView m_fileIndexTextView;
    private TextView m_FileIndexTextView_Land;
    private Button m_PictSelectBtn;
    private Button m_PDFSelectBtn;


    private TextView m_menuLeftText;
    private TextView m_menuRightText;
    public int m_orientation;
    /**
     * Default 1024x768, which becomes 1280x800 when the wide setting is selected on focus.
     */
    public int m_pj_width = 1024;
    public int m_pj_height = 768;
    private boolean m_bFirstPJSearchFinished = false;
    public boolean m_bCallbackLock = false;
    private int displayWidht = 0;					// ディスプレイ幅
    private int displayHeight = 0;					// ディスプレイ高さ
    private int scrollX = 0;						// スクロール量
    private DisplayMetrics metrics = null;			// ディスプレイ情報
    
	public boolean isLiveStart = false;

 	public Handler handler = new Handler();

 	
	RelativeLayout mainLayout = null;				// ライブ画面
	RelativeLayout menuRight = null;				// メニュー画面右（コンテンツ）
	RelativeLayout menuLeft = null;					// メニュー画面左（プロジェクター）
	
	/**
	 * Holds 1 while the contents menu on the right is open, 2 while the projector list on the left
	 * is open, and 0 when neither is open.
	 */
	private int m_view = 0;							// 表示中のビュー
	private boolean m_NowAnimation = false;			// アニメーション中ロック
	private int m_select = 0;						// メニュー選択状態
	private int m_selectView = 0;

	public String m_filePath = "";

	
	private FolderSearchTask m_FolderSearchTask;
	
	private PJSearchFeature m_PJSearchFeature;		// PJ検索処理
	
	/**
	 * Integer.MIN_VALUE means no margin has been applied yet.
	 */
	private int last_leftMargin = Integer.MIN_VALUE;
	private int last_topMargin = Integer.MIN_VALUE;

	/**
	 * Set in onWindowFocusChanged as the smaller of the two axis scale factors.
	 */
	private float m_PointerLayoutRate = 0;			// ポインタ表示用

    ProgressDialog prgDiag = null;
    ProgressDialog m_prgDiagNoCancel = null;
    ProgressDialog m_NetwordChangeDialog = null;
    private Dialog m_multiModeDialog = null;
    private Dialog m_multiConferenceModeDialog = null;
    private CheckPermission m_clCheckPermission;
	private VueMagicApp m_clVueMagicApp;
    private boolean m_bIsServiceOK;
    private Dialog m_dialog;
    Handler m_handler;
    Runnable m_clCalcRun;
    private int m_viewIndex;
    private boolean m_isLayoutChanged;

	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		
		super.onPause();
		Log.d("WMLiveActivity", "onPause");
		ActivityDisplay.getInstance().setWmLiveActivityOnPause(this);

        if(isSlideShow()) {
            ActivityManager am = (ActivityManager)this.getSystemService( ACTIVITY_SERVICE );
            android.app.ActivityManager.RunningTaskInfo ar = am.getRunningTasks(1).get(0);
            // The slide show keeps running only when the top activity is the class named here. Any
            // other activity on top stops it.
            if(!ar.topActivity.getClassName().equals("com.google.android.gsf.update.SystemUpdateInstallDialog"))
                    stopSlideShow();
        }

        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // it must be registered again before the next pause.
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

        // All cleanup below is skipped unless m_bIsServiceOK is set, the same flag that guards the
        // other callbacks.
        if (!m_bIsServiceOK) return;

        if(m_clCheckPermission != null) {
            m_clCheckPermission.destructor();
            m_clCheckPermission = null;
        }

		if(m_clVueMagicApp != null) {
			VueMagicApp.doDestructor();
			m_clVueMagicApp = null;
		}

		cancelPointerMode();
        ServiceController.getInstance().removeListener(this);
        dispose();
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
            // Moves the file-index label to the view for the new orientation, keeping it visible
            // only if it was visible before.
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

        // Replaces the params with bare ones of the current size, which drops any margins or rules
        // set earlier. The last margins are reset so the next move starts fresh.
        layout_controll.setLayoutParams(new RelativeLayout.LayoutParams(
                layout_controll.getWidth(), layout_controll.getHeight()));
    	// 最後の移動量をリセット
		last_leftMargin = Integer.MIN_VALUE;
		last_topMargin = Integer.MIN_VALUE;

        SetViewControllerVisibleForceInvisible();

        if(m_multiModeDialog != null && m_multiModeDialog.isShowing())
            m_multiModeDialog.cancel();
        if(m_multiConferenceModeDialog != null && m_multiConferenceModeDialog.isShowing())
            m_multiConferenceModeDialog.cancel();

        if(m_selectView == 3) {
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
	    	// While the initial state is still set, layout sizing and the first projector search
	    	// are skipped.
	    	return;
	    }
	    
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
            // Fits the projector aspect ratio inside the window, with integer division. A
            // 1920x1080 window at 1024x768 gives width 1080*1024/768 = 1440, which fits, so the
            // viewer is 1440x1080. An 800x1280 window gives 1706, which is too wide, so the height
            // becomes 768*800/1024 = 600 and the viewer is 800x600.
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
            m_PointerLayoutRate = r1 > r2 ? r2 : r1;
            m_BmpView.onWindowSizeChanged(window_width, window_height,
                    m_pj_width, m_pj_height);

            ServiceController.getInstance().getConnectedProjector();

            // Resending is posted so it runs after the viewer size set above has been applied.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    if(m_filePath != null && !m_filePath.equals("")) {
                        ImageSendOperation_kai(m_filePath, false);
                    }
                }
            });

			// The projector list is opened and searched automatically only on the first focus
			// gain.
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
			
			if( m_dialog != null )
			{
				m_dialog.dismiss();
				m_dialog = null;
			}
			
			String tmpUrl = "<a href=\"" + getText(R.string.privacy_policy_url).toString() + "\">" + getText(R.string.privacy_policy_url).toString() + "</a>";
			
			String tmpEulaCat = getText(R.string.EULA).toString().replace("\n", "<BR>") + tmpUrl;		
			tmpEulaCat += getText(R.string.EULA_2).toString().replace("\n", "<BR>");
			Spanned spanned = Html.fromHtml(tmpEulaCat);
			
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
					// Together with setCancelable(false), consuming Back means only Agree or
					// Disagree can close the EULA.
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
		
		// Only onAnimationEnd clears this lock. If an animation never ends, both menus stay unable
		// to open or close.
		m_NowAnimation = true;
		
		// コンテンツ選択画面を開く
        if( (m_view == 0) || (m_view == 2))
		{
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
			
			// Slides in from scrollX to 0. The left menu uses -scrollX, so it comes from the
			// opposite side.
			TranslateAnimation animation = 
				new TranslateAnimation(scrollX, 0, 0, 0);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation)
				{
					m_NowAnimation = false;
					
					// Layout is applied again after the slide so the panel sits at full display
					// size.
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
                // With nothing loaded yet, the selector is reset to view 0 before the panel slides
                // in.
                changeSelectView(0);
            }

            // Duration is 100 ms, and the lock stays held until the animation ends.
            animation.setDuration(100);
			menuRight.layout(0, 0, displayWidht, displayHeight);
			menuRight.bringToFront();
			menuRight.startAnimation(animation);

		}else if( m_view == 1 )
		{
			// コンテンツ選択画面を閉じる
			
			m_view = 0;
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

	    m_NowAnimation = true;
		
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
			public void onAnimationStart(Animation animation)
			{
				// プロジェクタ一覧を更新
				m_PJSearchFeature.updateProjectorList(true);									
			}
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationEnd(Animation animation){													
				m_NowAnimation = false;
				// Laying out at height - 1 first makes the next call a real size change, so the
				// panel's children are laid out again even when the bounds already matched.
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
     * Both change methods toggle, so calling the one for the open menu closes it. With m_view at 0
     * nothing happens.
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

    	isLiveStart = true;

    	// Closes any progress dialogs by their dialog id before the live state is handled.
    	if(prgDiag != null && prgDiag.isShowing())
    		dismissDialog(1);
        if(m_prgDiagNoCancel != null && m_prgDiagNoCancel.isShowing()) {
            dismissDialog(12);
        }
        m_PJSearchFeature.clearDiffPjConnect();
		// Posted so the follow-up runs after this callback returns, on m_handler.
		m_handler.post(new Runnable(){
        	@Override
        	public void run(){

                if(!m_restart) {
                    // While the multi-mode dialog is showing, the controls stay disabled.
                    if(m_multiModeDialog != null && m_multiModeDialog.isShowing())
                        setAllEnable(false);
                    (new QuickToastTask(getApplicationContext(),
                        R.string.succeeded_to_connect, 800)).execute("");
                }
        		m_PJSearchFeature.updateProjectorList(true);
                // A pending file path is resent. Otherwise the service is asked to send the
                // waiting bitmap.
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
		// Read before the posted runnable clears it, so the runnable still sees the value current
		// at this moment. A value of 1 shows a dialog, 2 shows nothing, and any other value shows
		// the disconnected toast.
		final int m_diffpj = m_PJSearchFeature.getDiffPjConnect();
		boolean m_network = false;

        if(prgDiag != null && prgDiag.isShowing())
            dismissDialog(1);
        if(m_prgDiagNoCancel != null && m_prgDiagNoCancel.isShowing()) {
            dismissDialog(12);
        }
        if(m_NetwordChangeDialog != null && m_NetwordChangeDialog.isShowing()) {
            dismissDialog(14);
            m_network = true;
        }

		// The anonymous runnable can only capture a final copy of m_network, which records whether
		// the network-change dialog was open.
		final boolean MmDialog = m_network;
		m_handler.post(new Runnable(){

			@Override
			public void run() {

				cancelPointerMode();
                if(!m_restart) {
                    if(m_multiModeDialog != null && m_multiModeDialog.isShowing())
                        setAllEnable(false);

                    // While m_bCallbackLock is set, a stop that is not a restart shows no dialog
                    // or toast. The pointer mode is still cancelled and the list still refreshed.
                    if(!m_bCallbackLock) {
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

				// Cleared only after the value captured above has been used.
				m_PJSearchFeature.clearDiffPjConnect();
				m_PJSearchFeature.updateProjectorList(false);
			}
		});
    }

}
