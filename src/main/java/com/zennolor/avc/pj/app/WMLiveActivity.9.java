package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;

import java.io.File;
import java.util.ArrayList;

public class WMLiveActivity extends Activity implements
		AdapterView.OnItemClickListener,
		View.OnClickListener,
		View.OnLongClickListener,
		DialogInterface.OnClickListener,
		IServiceEvent {
	private WMLiveMainLayout ml_WMLiveMainLayout;
	public int m_pj_width = 1024;
	public int m_pj_height = 768;
	public boolean m_bCallbackLock = false;
	public boolean isLiveStart = false;
	private static boolean m_allDisplayMode = false;
	public Handler handler = new Handler();
	public String m_filePath = "";
	public int m_filePage = 0;
	public int m_fileTotalPage = 0;
	public int m_fileIndex;
	public ArrayList<String> m_filePathArray;
	private TextView m_fileIndexTextView;
	private TextView m_FileIndexTextView_Land;

	private FileInofViewMode viewMode = FileInofViewMode.modePage;
	private static Object lockObj = new Object();

	private RelativeLayout layout_controll;

	private ImageButton m_Nextbtn,m_Prevbtn,m_NextTest,m_PrevTest;

	/**
	 * Integer.MIN_VALUE means no position has been saved yet. layout_Controller then leaves the
	 * layout alone.
	 */
	private int last_leftMargin = Integer.MIN_VALUE;
	private int last_topMargin = Integer.MIN_VALUE;
	public int m_orientation;
	private MultiTouchView m_BmpView;

	private int m_ViewKind;

	private PdfDocumentFileAnalyze m_clPdfDocFileAnalyze = null;

	ProgressDialog prgDiag = null;
	ProgressDialog m_prgDiagNoCancel = null;
	private PJSearchFeature m_PJSearchFeature;

	private String m_preferenceName = "MultiMode";
	private String m_userNameText = null;
	private boolean m_userNameToggleCheck = true;
	private int m_selectIndexForMulti = 0;
	private ImageButton m_index1Button = null;
	private ImageButton m_index2Button = null;
	private ImageButton m_index3Button = null;
	private ImageButton m_index4Button = null;
	private Button m_modeButton = null;
	private ToggleButton m_showNameButton = null;
	private ImageButton m_upperButton = null;
	private ImageButton m_rightButton = null;
	private ImageButton m_leftButton = null;
	private ImageButton m_downButton = null;
	private ImageButton m_enterButton = null;
	private EditText m_userNameEditText = null;
	private Spinner m_spinner = null;
	private ProjectorStatus m_AccessProjector;
	String m_tempPath;

	public Dialog CreateAlertDialog(final int id,
			String title,
			String message,
			String positivebutton_name,
			String negativebutton_name )
	{
		// Not cancelable, so only the buttons or the back key handled below close it. Both buttons
		// report to this activity's onClick. A null name leaves that button out.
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
						// Assumes the dialog was shown via showDialog with this same id.
						dismissDialog(id);
					}
					return true;
				}
				
				return false;
		    	
			}
		});
		
	
		return builder.create();
		
	}

	private void changeSpinner() {
		// Spinner positions: mode 2 maps to 1, 3 to 2, 4 to 3, and every other mode to 0.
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

	private String getPreferenceForUserName() {
		// Mode 0 is private storage. These defaults apply until setPrefarence stores a value.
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

	/**
	 * 0 clears all four buttons, and 1 to 4 select exactly one. Any other value changes nothing.
	 */
	private void setPositionImageButtonEnable(int select) {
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

	/**
	 * Order of rules: if not live, everything is off. Modes 1 and 6 follow m_allDisplayMode for
	 * the mode button and turn the cursor buttons off. Mode 2 allows the mode button only. Modes 3
	 * to 5 enable everything. Any other mode leaves the buttons as they are.
	 */
	private void setEnableStatus() {
		if (!isLiveStart) {
			m_modeButton.setEnabled(false);
			m_upperButton.setEnabled(false);
			m_leftButton.setEnabled(false);
			m_rightButton.setEnabled(false);
			m_downButton.setEnabled(false);
			m_enterButton.setEnabled(false);
			return;
		}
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
		// Refreshes m_pjMode first so setEnableStatus works on the current mode. The re-enable
		// branch does not touch m_userNameEditText.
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
	
	public void layout_Controller(){
		if(layout_controll.getVisibility() == View.VISIBLE){
			// Reapplies the last position only when endMoveController has stored both margins
			// since the last reset.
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
				
		// Centers the controller on the touch point. The margin is rewritten to evx - width / 2,
		// with the fraction cut off. For example, evx 500 and width 200 give leftMargin 400.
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
	
	public void setViewBackground(int image){
		// -1 removes the background, since resource 0 means no background.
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
	
	
		
		params.leftMargin += (int) (evx - (params.leftMargin + params.width / 2));
		params.topMargin  += (int) (evy - (params.topMargin + params.height / 2));

		if( (params.leftMargin < 0) || (params.topMargin <0)){


			
			if (params.leftMargin < 0)
				params.leftMargin = 0;			
			if (params.topMargin < 0)
				params.topMargin = 0;	
			

			
			
			Log.d("XY(Minus)", "XY, Left=" + params.leftMargin+ " Top = " + params.topMargin+" w="+ layout_controll.getWidth()+" h="+ layout_controll.getHeight());
		}
		

		// Keeps the controller inside the main layout, between 0 and the screen size minus the
		// controller size. With scrwidth 800, width 200 and leftMargin 700, the margin becomes
		// 600. If the controller is wider than the screen, it is pinned to 0.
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
		
		// The clamped position is kept so layout_Controller can put the controller back there
		// after a relayout.
		last_leftMargin = params.leftMargin;
		last_topMargin = params.topMargin;
	}
	
	public void SetViewControllVisibleWithPoint(MotionEvent event){
		// ここはViewを表示する際に使用してみる。
		int left = m_BmpView.getLeft();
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
	
	public boolean SetViewControllerVisible(){	
		// This toggles visibility. GONE counts as not INVISIBLE, so it is switched to INVISIBLE.
		// It returns true only when the controller has just become visible.
		if (layout_controll.getVisibility() == View.INVISIBLE){
			layout_controll.setVisibility(View.VISIBLE);

			// Clears any pressed state left over from the last time the controller was shown.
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
	
	
	public void SetViewControllerVisibleForceInvisible(){
		if(layout_controll.getVisibility() != View.INVISIBLE)
				layout_controll.setVisibility(View.INVISIBLE);
	}
	
	public void SetPrevBtnEnable(final boolean ret){
		// The handler is bound to the thread that constructs the activity, so these setters can be
		// called from any thread. The change then takes effect later, on that thread.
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
		
	   
		Thread.yield();
		// lockObj is static, so every instance of this activity shares this lock with
		// MinusFileIndex.
		synchronized(lockObj) {    
			
			// The index is clamped to the last entry. If the list is empty, size() - 1 is -1, so
			// the index becomes -1.
			++m_fileIndex ;
			
			if ( m_fileIndex > ( m_filePathArray.size() - 1 ))
				m_fileIndex = ( m_filePathArray.size() - 1 );		

			viewMode = FileInofViewMode.modePage;
			setBitmapInfo();

		}
	}
	
	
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

		// Once a source bitmap is loaded, only the current view is resent and mFile and
		// bImageChange are ignored. Otherwise the file is loaded at the projector size, which
		// defaults to 1024 x 768.
		if (m_BmpView.hasSrcBitmap()) {

			m_BmpView.sendViewJpg();
		} else {
			m_BmpView.setmSrcPathJpeg(mFile, m_pj_width, m_pj_height, bImageChange);
		}

	}
	
	
	
	
	public void OperationThrowImage(String path, Bitmap cBitmap, int width, int hight,int margin_LeftX, int margin_TopY, boolean bSeazo){
	
		ServiceController.getInstance().bmpSend(path, cBitmap, width, hight, margin_LeftX, margin_TopY, bSeazo);

		
	}

    public void sendViewclBitmap(Bitmap m_clBitmap_R){

    	// A null bitmap sends nothing. Otherwise the whole bitmap is sent at offset 0,0 without a
    	// path.
    	if (m_clBitmap_R != null) {

			int width = m_clBitmap_R.getWidth();
			int height = m_clBitmap_R.getHeight();

			ServiceController.getInstance().bmpSend(null, m_clBitmap_R, width, height, 0, 0, false);
		}
    }
	
	
	private int m_pjMode = -1;

	
	 public void setDocumentController(){

	        int currentPage = getDocumentPage();
	        int totalPage = getDocumentTotalPage();

	        // With no pages, both index labels are hidden and all four navigation buttons are
	        // disabled.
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
	            // Pages are counted from 1. The first page disables previous, and the last page
	            // disables next.
	            if (currentPage == 1) {
	                m_Prevbtn.setEnabled(false);
	            }
	            if (currentPage == totalPage) {
	                m_Nextbtn.setEnabled(false);
	            }
	        }
	        final String strPrm = m_filePath;
	        // Zoom buttons only change for a PDF that is open. At or below the fit zoom, zoom-down
	        // (m_PrevTest) is disabled. At 300 or more, zoom-up (m_NextTest) is disabled.
	        if (checkDocument(strPrm)
	                && (null != m_clPdfDocFileAnalyze))
	                         {
	            if (m_clPdfDocFileAnalyze.m_openFlag) {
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
	        // Only the label for the current orientation is made visible. The other label keeps
	        // its visibility.
	        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
	            m_FileIndexTextView_Land.setVisibility(View.VISIBLE);
	        }else {
	            m_fileIndexTextView.setVisibility(View.VISIBLE);
	        }
	    }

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
		// The new path always goes last, with no trailing comma. It is not checked for existence
		// or duplicates. A path containing a comma would be split apart when read back.
		buffer.append(path);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("list", buffer.toString());
		editor.commit();
	}

	private void deleteTempPic() {
		// The list is read now and deleted later on the handler thread. The preference itself is
		// not cleared, but removed entries drop out at the next addTempPic because their files no
		// longer exist.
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
		// Children are deleted first, because a non-empty directory cannot be deleted. Deletion
		// stops at the first failure and returns false, leaving the rest in place.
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
		// The view is looked up only once, on the first call.
		if (m_BmpView == null) {
			m_BmpView = (MultiTouchView) findViewById(R.id.MultiTouchView);
		}
		m_BmpView.setVisibility(View.VISIBLE);
		m_ViewKind = view_kind;
	}

	public int view_get() {
		return m_ViewKind;
	}

	private boolean checkDocument(String path) {
		// Matches the .pdf extension in any letter case.
		return path != null && !path.equals("") && path.toLowerCase().endsWith(".pdf");
	}

	@Override
	public void onRemoconStart(ProjectorStatus pjStatus) {
		
		// While m_bCallbackLock is set, the callback is ignored completely and m_AccessProjector
		// keeps its old value.
		if(m_bCallbackLock){
			return;
		}
		
		m_AccessProjector = pjStatus;
		
		// Dialog 1 and dialog 12 are closed only if they are showing, before dialog 13 is shown on
		// the handler thread.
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


}
