/*
 * Builds and shows a dialog with seven buttons, each mapped to a view-mode code that is passed to
 * ServiceController.setVueMagicPosition. With bConnect true, a click then either opens the
 * password dialog through VueMagicApp (when no password is stored) or connects with the stored
 * password, and then tears this dialog down. With bConnect false, a click disables every button
 * and starts a thread that polls checkVueMagicPosition every 500 ms, up to 20 times, before
 * tearing the dialog down. doDestructor dismisses the dialog and clears every field, including the
 * activity, which only the constructor sets.
 */
package com.zennolor.avc.pj.app.VueMagic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.app.WMLiveActivity;

/**
 * Vue Magic 範囲選択画面
 *
 */
public class VueMagicControlDialog implements View.OnClickListener {

	/* Property Values */
	private Button m_clLeftTopBtn = null;
	private Button m_clLeftBottomBtn = null;
	private Button m_clRightTopBtn = null;
	private Button m_clRightBottomBtn = null;
	private Button m_clLeftBtn = null;
	private Button m_clRightBtn = null;
	private Button m_clCenterBtn = null;
	private WMLiveActivity m_clWmLiveActivity = null;
	private View m_clActionAlertView = null;
	/**
	 * Built by createDialog; while it is non-null, doDestructor must dismiss it.
	 */
	private Dialog m_clVueMagicDlg = null;
	/**
	 * Decides what onClick does after the position is set: connect, or only poll the position.
	 */
	private boolean m_bReqConnect = false;
	/**
	 * Passed on to the password dialog or the connect call; it may be null.
	 */
	private ProjectorStatus m_clPjStatus = null;
	
	/**
	 *  コンストラクタ
	 *  @param	clContext WMLiveActivity
	 */
	public VueMagicControlDialog(WMLiveActivity clContext) {
		// On a new object every field is still null, so this only resets defaults. The activity
		// has to be set afterwards, because doDestructor clears it.
		doDestructor();
		m_clWmLiveActivity = clContext;
	}
	
	/**
	 *  デストラクタ
	 */
	public void doDestructor() {
		if (m_clVueMagicDlg != null) {
			// The activity must still be set here; it removes its managed dialog with id 18 before
			// this dialog is dismissed.
			m_clWmLiveActivity.removeDialog(18);
			m_clVueMagicDlg.dismiss();
		}
		m_clLeftTopBtn = null;
		m_clLeftBottomBtn = null;
		m_clLeftBtn = null;
		m_clRightTopBtn = null;
		m_clRightBottomBtn = null;
		m_clRightBtn = null;
		m_clCenterBtn = null;
		m_clActionAlertView = null;
		// After this, createVueMagicDialog cannot be called on the same object again, because it
		// needs the activity.
		m_clWmLiveActivity = null;
		m_clVueMagicDlg = null;
		m_bReqConnect = false;
		m_clPjStatus = null;
	}
	
	/**
	 *  コントロールダイアログ作成
	 *  @param	bConnect ：接続要求判定
	 *  @param	clPjStatus ：接続するプロジェクター情報
	 *  @return Dialog ：VueMagic範囲選択ダイアログ
	 */
	public Dialog createVueMagicDialog(boolean bConnect, ProjectorStatus clPjStatus) {
		// Both values are stored because onClick reads them later, after creation has returned.
		m_bReqConnect = bConnect;
		m_clPjStatus = clPjStatus;
		

		/* 範囲選択ダイアログ画面インフレート */
		m_clActionAlertView = LayoutInflater.from(m_clWmLiveActivity).inflate(
				R.layout.vuemagic_controller, null);
		
		/* 描画位置設定の場合 ： 該当テキスト表示無効化 */
		if (m_bReqConnect == false) {
			((TextView)m_clActionAlertView.findViewById(R.id.vumagic_start_position)).setVisibility(View.GONE);
		}
		
		/* 左上範囲選択ボタン初期化、リスナ設定 */
		m_clLeftTopBtn = (Button)m_clActionAlertView.findViewById(R.id.vue_left_top_button);
		// All seven buttons share this object as their listener, and onClick tells them apart by
		// view id.
		m_clLeftTopBtn.setOnClickListener(this);
		
		/* 左下範囲選択ボタン初期化、リスナ設定 */
		m_clLeftBottomBtn = (Button)m_clActionAlertView.findViewById(R.id.vue_left_bottom_button);
		m_clLeftBottomBtn.setOnClickListener(this);
		
		/* 右上範囲選択ボタン初期化、リスナ設定 */
		m_clRightTopBtn = (Button)m_clActionAlertView.findViewById(R.id.vue_right_top_button);
		m_clRightTopBtn.setOnClickListener(this);
		
		/* 右下範囲選択ボタン初期化、リスナ設定 */
		m_clRightBottomBtn = (Button)m_clActionAlertView.findViewById(R.id.vue_right_bottom_button);
		m_clRightBottomBtn.setOnClickListener(this);
		
		/* 左確定範囲選択ボタン初期化、リスナ設定 */
		m_clLeftBtn = (Button)m_clActionAlertView.findViewById(R.id.vue_left_button);
		m_clLeftBtn.setOnClickListener(this);
		
		/* 右確定範囲選択ボタン初期化、リスナ設定 */
		m_clRightBtn = (Button)m_clActionAlertView.findViewById(R.id.vue_right_button);
		m_clRightBtn.setOnClickListener(this);
		
		/* 全画面範囲選択ボタン初期化、リスナ設定 */
		m_clCenterBtn = (Button)m_clActionAlertView.findViewById(R.id.vue_center_button);
		m_clCenterBtn.setOnClickListener(this);
		
		/* ダイアログ作成 */
		createDialog();
		
		// The dialog is already shown inside createDialog; the caller gets the live instance.
		return m_clVueMagicDlg;
	}
	
	/**
	 * コントロールダイアログ作成
	 */
	private void createDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_clWmLiveActivity);
		
		// The cancel listener does nothing, so Back or a touch outside only closes the dialog,
		// without setting a position or clearing fields.
		alertDialogBuilder.setTitle(R.string.multiLive)
		.setCancelable(true)
		.setView(m_clActionAlertView)
		.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		
		m_clVueMagicDlg = alertDialogBuilder.create();
		m_clVueMagicDlg.setCanceledOnTouchOutside(true);
		// Size is based on the shorter screen side. Example: 1080 x 1920 portrait gives width
		// (int)(1080 * 0.9) = 972 and height 1080.
		WindowManager.LayoutParams lp = m_clVueMagicDlg.getWindow().getAttributes();
		DisplayMetrics clDm = m_clWmLiveActivity.getResources().getDisplayMetrics();
		int iPhonewidth = clDm.widthPixels;
		int iPhoneHeight = clDm.heightPixels;
		
		int iWidth = 0;
		if (iPhonewidth < iPhoneHeight)
		{
			iWidth = (int)(iPhonewidth * 0.9); // set dialog real width
			// The height takes the full shorter side, not 90 percent of it.
			lp.height = iPhonewidth;
		} else {
			iWidth = (int)(iPhoneHeight * 0.9); // set dialog real width
			lp.height = iPhoneHeight;
		}

		lp.width = iWidth;
		
		// If the activity is finishing, show is skipped, yet the window attributes and button
		// sizes are still applied below.
		if (m_clWmLiveActivity.isFinishing() != true) {
			m_clVueMagicDlg.show();
		} else {
			Log.d("VueMagicControlDlg", "WmLiveActivity is Finish");
		}
		m_clVueMagicDlg.getWindow().setAttributes(lp);
		
		// dialog content width
		// 5 is : Frame Width
		int iBtnWidth = iWidth/5;
		
		// set length of object
		ViewGroup.LayoutParams params = m_clLeftTopBtn.getLayoutParams();
		// Each button is a square a fifth of the dialog width, using integer division: 972 / 5 =
		// 194 px.
		params.width = iBtnWidth;
		params.height = iBtnWidth;
		m_clLeftTopBtn.setLayoutParams(params);
		
		ViewGroup.LayoutParams params2 = m_clLeftBottomBtn.getLayoutParams();
		params2.width = iBtnWidth;
		params2.height = iBtnWidth;
		m_clLeftBottomBtn.setLayoutParams(params2);
		
		ViewGroup.LayoutParams params3 = m_clRightTopBtn.getLayoutParams();
		params3.width = iBtnWidth;
		params3.height = iBtnWidth;
		m_clRightTopBtn.setLayoutParams(params3);
		
		ViewGroup.LayoutParams params4 = m_clRightBottomBtn.getLayoutParams();
		params4.width = iBtnWidth;
		params4.height = iBtnWidth;
		m_clRightBottomBtn.setLayoutParams(params4);
		
		ViewGroup.LayoutParams params5 = m_clLeftBtn.getLayoutParams();
		params5.width = iBtnWidth;
		params5.height = iBtnWidth;
		m_clLeftBtn.setLayoutParams(params5);
		
		ViewGroup.LayoutParams params6 = m_clRightBtn.getLayoutParams();
		params6.width = iBtnWidth;
		params6.height = iBtnWidth;
		m_clRightBtn.setLayoutParams(params6);
		
		ViewGroup.LayoutParams params7 = m_clCenterBtn.getLayoutParams();
		params7.width = iBtnWidth;
		params7.height = iBtnWidth;
		m_clCenterBtn.setLayoutParams(params7);
	}

	/**
	 *  範囲選択ボタン クリックリスナ
	 */
	@Override
	public void onClick(View v) {
		int iViewMode;
		// An unknown view id returns before any position is set.
		switch (v.getId()) {
			case R.id.vue_left_top_button:
				iViewMode = VueMagicConstantValue.TYPE_OF_VIEW_MODE_LEFT_TOP;
				break;
			case R.id.vue_left_bottom_button:
				iViewMode = VueMagicConstantValue.TYPE_OF_VIEW_MODE_LEFT_BOTTOM;
				break;
			case R.id.vue_left_button:
				iViewMode = VueMagicConstantValue.TYPE_OF_VIEW_MODE_LEFT;
				break;
			case R.id.vue_right_top_button:
				iViewMode = VueMagicConstantValue.TYPE_OF_VIEW_MODE_RIGHT_TOP;
				break;
			case R.id.vue_right_bottom_button:
				iViewMode = VueMagicConstantValue.TYPE_OF_VIEW_MODE_RIGHT_BOTTOM;
				break;
			case R.id.vue_right_button:
				iViewMode = VueMagicConstantValue.TYPE_OF_VIEW_MODE_RIGHT;
				break;
			case R.id.vue_center_button:
				iViewMode = VueMagicConstantValue.TYPE_OF_VIEW_MODE_ALL;
				break;
			default:
				return;
		}
		
		/* 選択範囲を設定する処理 */
		ServiceController.getInstance().setVueMagicPosition(iViewMode);
		
		/* 接続要求の場合 */
		if (true == m_bReqConnect) {
			/* パスワードが未取得の場合 */
			if (ServiceController.getInstance().getVueMagicPassWord() == null) {
				/* パスワード入力ダイアログ作成 */
				VueMagicApp.getInstance().createPassWordDialog(m_clPjStatus);
			} else {
				/* 保管済みのパスワードで接続処理 */
				m_clWmLiveActivity.getPjSearchFeatureForVueMagic().
								ConnectProjector(m_clPjStatus, 0);
			}
			// If this is the dialog VueMagicApp holds, the password path has already torn it down
			// through destructCtlDialog; this second call then finds no dialog and only clears
			// fields again.
			doDestructor();
		} else {	/* 接続無しの場合 */
			/* 他の範囲選択が選択できなくする */
			/* 0.5秒単位で制御確認を実施 */
			setBtnEnable();
			// The thread calls doDestructor when it finishes, so the dialog is torn down off the
			// click handler.
			new checkControl().start();
		}
	}
	
	/**
	 * 範囲選択ボタン非活性化
	 */
	private void setBtnEnable() {
		// Despite its name, this method disables the buttons. The null checks cover fields that
		// doDestructor has already cleared.
		if (m_clLeftTopBtn != null) {
			m_clLeftTopBtn.setEnabled(false);
		}
		if (m_clLeftBottomBtn != null) {
			m_clLeftBottomBtn.setEnabled(false);
		}
		if (m_clLeftBtn != null) {
			m_clLeftBtn.setEnabled(false);
		}
		if (m_clRightTopBtn != null) {
			m_clRightTopBtn.setEnabled(false);
		}
		if (m_clRightBottomBtn != null) {
			m_clRightBottomBtn.setEnabled(false);
		}
		if (m_clRightBtn != null) {
			m_clRightBtn.setEnabled(false);
		}
		if (m_clCenterBtn != null) {
			m_clCenterBtn.setEnabled(false);
		}
	}
	
	/**
	 * 0.5秒単位で選択範囲限固定制御確認
	 */
	class checkControl extends Thread {

		@Override
		public void run() {
			super.run();
			
			// Makes up to 20 checks with 500 ms sleeps, about 10 s in all, and stops early once
			// checkVueMagicPosition returns false.
			for(int i = 0; i < 20; i++) {
				/* 範囲選択が適用されているか判定 */
				if (ServiceController.getInstance().checkVueMagicPosition() != true) {
					break;
				}
				
				/* 0.5秒スリップ */
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// An interrupt is only printed; the loop goes on to its next check.
					e.printStackTrace();
				}
			}
			// Runs whether the loop stopped early or used all 20 tries.
			doDestructor();
		}
		
	}
}
