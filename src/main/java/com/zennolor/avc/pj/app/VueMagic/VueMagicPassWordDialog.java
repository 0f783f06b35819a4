/*
 * Builds and shows a dialog with a numeric password field limited to 4 characters, tied to the
 * projector given at construction. The OK button and the release of the Back key both store the
 * typed text in ServiceController and start connecting to that projector. The Cancel button and
 * the cancel listener call pjInitCancel instead. Each path hides the soft keyboard first and ends
 * with doDestructor, which dismisses the dialog and drops the activity reference.
 */
package com.zennolor.avc.pj.app.VueMagic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.app.WMLiveActivity;

/**
 * VueMagicパスワード入力ダイアログ
 *
 */
public class VueMagicPassWordDialog {

	/* Property Values */
	private WMLiveActivity m_clWmLiveActivity = null;
	/**
	 * Set by createVueMagicDialog; doDestructor dismisses it while it is non-null.
	 */
	private Dialog m_clVueMagicPasswordDlg = null;
	private EditText m_clPasswordEditText = null;
	private ProjectorStatus m_clPjStatus = null;
	
	/**
	 * コンストラクタ
	 * @param clWmLiveActivity
	 * @param clPjStatus
	 */
	public VueMagicPassWordDialog(WMLiveActivity clWmLiveActivity, 
									ProjectorStatus clPjStatus) {
		// On a new object this only sets the activity to null, and the activity is assigned right
		// after.
		doDestructor();
		m_clWmLiveActivity = clWmLiveActivity;
		m_clPjStatus = clPjStatus;
	}
	
	/**
	 * デストラクタ
	 */
	public void doDestructor() {
		if (m_clVueMagicPasswordDlg != null) {
			// Removes managed dialog id 0 from the activity, then dismisses this dialog.
			m_clWmLiveActivity.removeDialog(0);
			m_clVueMagicPasswordDlg.dismiss();
		}
		// Only the activity reference is cleared; the edit text, projector and dialog fields keep
		// their values.
		m_clWmLiveActivity = null;
	}
	
	/**
	 * パスワード入力ダイアログ作成処理
	 * @return 作成したパスワード入力ダイアログ
	 */
	public Dialog createVueMagicDialog() {
		
		LinearLayout clTextLayout = new LinearLayout(m_clWmLiveActivity);
		clTextLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView clPasswordTExt = new TextView(m_clWmLiveActivity); 
		clPasswordTExt.setText(R.string.vuemagic_live_password);
		clTextLayout.addView(clPasswordTExt);
		
		m_clPasswordEditText = new EditText(m_clWmLiveActivity);
		// Digits are masked as they are typed. The length filter below caps input at 4 characters,
		// so typing 12345 leaves 1234.
		m_clPasswordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | 
				InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		m_clPasswordEditText.setText("");
		m_clPasswordEditText.setPadding(10, 0, 10, 0);
		m_clPasswordEditText.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(4)});
		clTextLayout.addView(m_clPasswordEditText);
		
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_clWmLiveActivity);
		
		alertDialogBuilder.setTitle(m_clWmLiveActivity.getString(R.string.password_input))
		.setView(clTextLayout)
		.setCancelable(false)
		.setPositiveButton(m_clWmLiveActivity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
					
				// The keyboard is hidden before the password is stored and the connection starts.
				InputMethodManager imm = (InputMethodManager)m_clWmLiveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_clPasswordEditText.getWindowToken(), 0);
				ServiceController.getInstance().setVueMagicPassWord(m_clPasswordEditText.getText().toString());
				m_clWmLiveActivity.getPjSearchFeatureForVueMagic().ConnectProjector(m_clPjStatus, 0);
				doDestructor();
			}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Both the down and the up Back events return true, so the key is consumed. Only
				// the up event submits, so one press connects once.
				if(keyCode == KeyEvent.KEYCODE_BACK){
					
					if (event.getAction() == KeyEvent.ACTION_UP) {
						InputMethodManager imm = (InputMethodManager)m_clWmLiveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(m_clPasswordEditText.getWindowToken(), 0);
						ServiceController.getInstance().setVueMagicPassWord(m_clPasswordEditText.getText().toString());
						// Back submits the typed password just like OK, rather than cancelling.
						m_clWmLiveActivity.getPjSearchFeatureForVueMagic().ConnectProjector(m_clPjStatus, 0);
						// Unlike the OK path, this path clears the field after the connect call.
						m_clPasswordEditText.setText("");
						doDestructor();
					}
					return true;
				}
			
				return false;
			}
		})
		//キャンセル時にリスナー登録
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			    
				InputMethodManager imm = (InputMethodManager)m_clWmLiveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(m_clPasswordEditText.getWindowToken(), 0);
			    // The cancel paths call pjInitCancel instead of storing a password or connecting.
			    ServiceController.getInstance().pjInitCancel();
				m_clPasswordEditText.setText("");
				// Dismisses through the interface that was passed in; doDestructor then dismisses
				// the stored dialog reference.
				dialog.dismiss();
				doDestructor();
			}
	})
		.setNegativeButton(m_clWmLiveActivity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				InputMethodManager imm = (InputMethodManager)m_clWmLiveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_clPasswordEditText.getWindowToken(), 0);
				ServiceController.getInstance().pjInitCancel();
				m_clPasswordEditText.setText("");
				doDestructor();
			}
		});
		
		m_clVueMagicPasswordDlg = alertDialogBuilder.create();
		// A touch outside the dialog does not close it, so only the buttons or Back end it.
		m_clVueMagicPasswordDlg.setCanceledOnTouchOutside(false);
		// The dialog is shown here, so the caller receives one that is already visible.
		m_clVueMagicPasswordDlg.show();
		
		return m_clVueMagicPasswordDlg;
	}
}
