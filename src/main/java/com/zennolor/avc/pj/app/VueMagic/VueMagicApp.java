/*
 * Keeps one shared instance that remembers the chosen projector and owns at most one
 * range-selection dialog and one password dialog at a time. createFirstInstance must run before
 * getInstance returns anything but null, and doDestructor clears every reference, including the
 * static instance. Opening the password dialog first closes the control dialog, and each new
 * control dialog replaces the old one and receives the stored projector. startVueMagicLive and
 * stopVueMagicLive both return true only when a projector is stored and its VueMagic mode flag is
 * set.
 */
package com.zennolor.avc.pj.app.VueMagic;

import android.app.Dialog;
import android.util.Log;

import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.app.WMLiveActivity;

/**
 * 
 * VueMagic機能　アプリケーションクラス 
 * ダイアログ管理、PJ管理
 *
 */
public class VueMagicApp {

	/**
	 * Stays null until createFirstInstance runs, and doDestructor sets it back to null.
	 */
	private static VueMagicApp m_clThis = null;
	private VueMagicControlDialog m_clCtlDlg = null;
	private VueMagicPassWordDialog m_clPassWordDlg = null;
	private WMLiveActivity m_clWmLiveActivity = null;
	/**
	 * Set only through setVueMagicProjector; it is handed to each new control dialog and read by
	 * the start and stop checks.
	 */
	private ProjectorStatus m_clCurrentPJStatus = null;

	private VueMagicApp(WMLiveActivity clActivity) {
		m_clWmLiveActivity = clActivity;
	}

	/**
	 * VueMagicアプリケーション インスタンス生成処理
	 * @param clActivity 呼び出し元アクティビティアドレス
	 * @return 作成したインスタンス
	 */
	public static VueMagicApp createFirstInstance(WMLiveActivity clActivity) {
		// Only the first call's activity is kept; later calls return the existing instance and
		// ignore their argument.
		if (m_clThis == null) {
			m_clThis = new VueMagicApp(clActivity);
		}
		return m_clThis;
	}
	
	/**
	 * VueMagicアプリケーション インスタンス取得処理
	 * @return VueMagicアプリ インスタンス 
	 */
	public static VueMagicApp getInstance() {
		// Returns null before createFirstInstance or after doDestructor.
		return m_clThis;
	}
	
	/**
	 * Needs an existing instance, since the result of getInstance is dereferenced at once. Dialogs
	 * are only dropped here, not dismissed through their own doDestructor.
	 */
	public static void doDestructor() {
		VueMagicApp clSelfApp = VueMagicApp.getInstance();
		
		if (clSelfApp.m_clCtlDlg != null) {
			clSelfApp.m_clCtlDlg = null;
		}
		
		if (clSelfApp.m_clPassWordDlg != null) {
			clSelfApp.m_clPassWordDlg = null;
		}
		
		if (clSelfApp.m_clWmLiveActivity != null) {
			clSelfApp.m_clWmLiveActivity = null;
		}
		
		if (clSelfApp.m_clCurrentPJStatus != null) {
			clSelfApp.m_clCurrentPJStatus = null;
		}
		
		if (VueMagicApp.m_clThis != null) {
			VueMagicApp.m_clThis = null;
		}
	}
	
	/**
	 * VueMagic パスワード入力ダイアログ作成
	 * @param clPjStatus 選択ダイアログのPJ情報
	 * @return 作成したパスワード入力ダイアログ
	 */
	public Dialog createPassWordDialog(ProjectorStatus clPjStatus) {
		// Closes any open control dialog first, so the range dialog and the password dialog are
		// never both held.
		destructCtlDialog();
		m_clPassWordDlg = new VueMagicPassWordDialog(m_clWmLiveActivity, clPjStatus);
		return m_clPassWordDlg.createVueMagicDialog();
	}
	
	/**
	 * VueMagic パスワード入力ダイアログ削除
	 */
	public void destructPassWordDialog() {
		if (m_clPassWordDlg != null) {
			m_clPassWordDlg.doDestructor();
		}
		m_clPassWordDlg = null;
	}
	
	/**
	 * 表示位置を設定するコントロールダイアログの作成
	 * @param bConnect 接続要求判定
	 * @return 作成したコントロールダイアログ
	 * <br>引数true ： 接続しながらの描画位置設定 ： Controller Connection 機能
	 * <br>引数false： 描画位置設定のみ 　　　　 ： Controller 機能
	 */
	public Dialog createCtlDialog(boolean bConnect) {
		// Dismisses the previous control dialog before building a new one, so at most one is kept.
		destructCtlDialog();
		m_clCtlDlg = new VueMagicControlDialog(m_clWmLiveActivity);
		
		// The stored projector may still be null here if none was ever set.
		return m_clCtlDlg.createVueMagicDialog(bConnect, m_clCurrentPJStatus);
	}
	
	/**
	 * 表示位置を設定するコントロールダイアログ　削除
	 */
	public void destructCtlDialog() {
		if (m_clCtlDlg != null) {
			m_clCtlDlg.doDestructor();
		}
		m_clCtlDlg = null;
	}

	/**
	 * 現在選択されたPJ情報を退避する処理
	 * @param clPJStatus 自動保存するPJ情報 
	 */
	public void setVueMagicProjector(ProjectorStatus clPJStatus) {
		// A null argument never replaces a stored projector; the inner assignment only sets null
		// to null.
		if (clPJStatus == null) {
			if (m_clCurrentPJStatus == null) {
				m_clCurrentPJStatus = clPJStatus;
			}
			return;
		}
		
		if (m_clCurrentPJStatus != null) {
			// Projectors are matched by name. A different name replaces the stored object, while
			// the same name keeps the old object even if other fields differ.
			if (true == m_clCurrentPJStatus.getName().equals(clPJStatus.getName())) {
				Log.d("VueMagicApp", "setVueMagicProjector : SamePJ");
			} else {
				Log.d("VueMagicApp", "setVueMagicProjector : Set New PJ");
				m_clCurrentPJStatus = clPJStatus;
			}
		} else {
			if (clPJStatus == null) {
				m_clCurrentPJStatus = clPJStatus;
				return;
			}
			Log.d("VueMagicApp", "setVueMagicProjector : Set New PJ");
			m_clCurrentPJStatus = clPJStatus;
		}
		return;
	}
	
	/**
	 * VueMagicライブ開始条件を判定する処理
	 * @return 　　true ：継続シナリオ ： Controller Connection 機能
	 * <br>　　　　false：終了シナリオ ： Controller 機能
	 */
	public boolean startVueMagicLive() {
		
		// Example: a stored projector whose getVueMagicMode is false gives false, the same as
		// having no projector.
		if (m_clCurrentPJStatus == null) {
			return false;
		}
		
		if (m_clCurrentPJStatus.getVueMagicMode() == false) {
			return false;
		}
		return true;
	}
	
	/**
	 * VueMagicライブ終了判定処理
	 * @return 　　true：継続シナリオ　：プロジェクター切断
	 * <br>　　　　false：　終了シナリオ　：　プロジェクター切断済み
	 */
	public boolean stopVueMagicLive() {
		
		// Runs the same test as startVueMagicLive, so both methods always agree for the same
		// stored projector.
		if (m_clCurrentPJStatus == null) {
			return false;
		}

		if (m_clCurrentPJStatus.getVueMagicMode() == false) {
			return false;
		}
		return true;
	}

}
