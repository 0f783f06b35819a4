package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.zennolor.avc.pj.IServiceEvent;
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
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Live screen. One onClick dispatches every button by identity, and each branch decides which
 * async task or screen runs.
 */
public class WMLiveActivity extends Activity
implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener, IServiceEvent {

	public boolean isLiveStart = false;
	private ImageButton m_clEnlargeReduceBtn = null;

	private int m_selectView = 0;
	private String m_dirPath = "";
	public String m_filePath = "";
	/** 非同期処理 フォルダ内読み込み */
	private FolderSearchTask m_FolderSearchTask;
	/** 非同期処理 ファイル内読み込み */
	private FileSearchTask m_FileSearchTask;
	/** 非同期処理 ページ送り戻し */
	private PageSearchTask m_PageSearchTask;
	/** 非同期処理 画像一覧取得 */
	private PictureSearchTask m_PictureSearchTask;

	/** PDF ページ番号*/
	public int m_filePage = 0;
	/** PDF analyzer */
	private PdfDocumentFileAnalyze m_clPdfDocFileAnalyze = null;

	private MultiTouchView m_BmpView;

	private Button m_FolderSelectBtn;
	private TextView m_fileIndexTextView;
	private TextView m_FileIndexTextView_Land;
	private Button m_FileSelectBtn;
	private Button m_PrevImageBtn;
	private Button m_NextImageBtn;
	private ImageButton m_FolderInfoBtn;
	private ImageButton m_MarkerBtn;
	private ImageButton m_CameraBtn;
	private ImageButton m_MultiBtn;
	private ImageButton m_SettingBtn;
	private ImageButton m_SlideshowBtn;
	private ImageButton m_PrevTest;
	private ImageButton m_NextTest;
	private ImageButton m_Prevbtn;
	private ImageButton m_Nextbtn;
	private ImageButton m_menuLeft;
	private ImageButton m_menuTopLeft;
	private ImageButton m_menuRight;
	private ImageButton m_menuTopRight;
	private LinearLayout m_menuLeftShadow;
	private TextView m_menuLeftText;
	private LinearLayout m_menuLeftTouch;
	private LinearLayout m_menuRightShadow;
	private TextView m_menuRightText;
	private LinearLayout m_menuRightTouch;

	private Dialog m_multiModeDialog = null;
	private Dialog m_multiConferenceModeDialog = null;

	private boolean m_isCreateRemocon = false;
	/** 画像選択ボタン ポジション番号 1,2,3,4 */
	private int m_tmpSelectButton = 1;

	/** マルチモード 選択インデックス */
	private int m_selectIndexForMulti = 0;
	/** MULTIモードダイアログ */
	private ImageButton m_index1Button = null;
	private ImageButton m_index2Button = null;
	private ImageButton m_index3Button = null;
	private ImageButton m_index4Button = null;
	private Button m_modeButton = null;
	private ImageButton m_upperButton = null;
	private ImageButton m_rightButton = null;
	private ImageButton m_leftButton = null;
	private ImageButton m_downButton = null;
	private ImageButton m_enterButton = null;
	private EditText m_userNameEditText = null;
	private TextView m_modeSelectText = null;
	private Spinner m_spinner = null;
	/** PJモードステータス */
	private int m_pjMode = -1;

	private VueMagicApp m_clVueMagicApp;

	private int m_iLastCurrentIndex;
	private int MAX_ITEM_COUNT_PER_PAGE;
	private boolean isPrevClick = false;
	private boolean isNextClick = false;

	public int m_fileIndex;
	public ArrayList<String> m_filePathArray;
	public ArrayList<String> m_tmpFilePathArray;
	boolean m_firstOpenFlg;

	/**
	 * Order matters here: the slideshow stop and the pointer-mode check run before any button is
	 * handled.
	 */
	@Override
	public void onClick(View v) {

		// This private file name is passed to the marker screen through the "file_name" extra.
		String fileName = "marker_bitmap.dat";

		//スライドショーボタン以外はまずスライドショーを止める
		if (v != m_SlideshowBtn) {
			stopSlideShow();
		}

		//常に最初に"ポインターモード処理"
		if (cancelPointerMode() == true) {
			return;
		}

		//リスナーの振り分け
		if (v == m_FolderSelectBtn) {
			//フォルダ選択ボタン
			changeSelectView(0);
			m_FolderSearchTask = new FolderSearchTask(this);
			if(WMUtility.isSdCardWriteable()==true){//カード認識状態を返す
				m_FolderSearchTask.execute();
			}else{
				// Dialog 3 is shown when the SD card is not writable, and no search runs.
				showDialog(3);
			}
		} else if (v == m_FolderInfoBtn) {
			//フォルダ・選択ファイルの情報表示ボタン
			int	filelistsize = 0;
			if (m_tmpFilePathArray != null) {
				filelistsize = m_tmpFilePathArray.size();
			}
			String tmpDirName = "--";
			int	strsize;
			String divC;
			if (m_dirPath != null) {
				divC = "/";
				String [] tmpdata = m_dirPath.split(divC);
				strsize = tmpdata.length;
				// Keeps the last path segment as the dialog title. split drops trailing empty
				// strings, so a trailing "/" does not blank it.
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
			alertData.setCancelable(false);
			alertData.show();
		} else if (v == m_FileSelectBtn) {
			//ファイル選択ボタン
			changeSelectView(1);
			m_FileSearchTask = new FileSearchTask(this);
			if(WMUtility.isSdCardWriteable()==true){//カード認識状態を返す
				m_FileSearchTask.execute();
			}else{
				showDialog(3);
			}
		} else if (v == m_PrevImageBtn) {
			// Moving back goes to the start of the previous page. With 12 items per page and index
			// 15 (4 items on a partial page), (15+1)%12 is 4, so the index drops by 12+4-1=15 to
			// 0. MAX_ITEM_COUNT_PER_PAGE must be above zero here, or the modulo throws.
			if((m_iLastCurrentIndex+1) % MAX_ITEM_COUNT_PER_PAGE != 0){
				m_PrevImageBtn.setVisibility(View.INVISIBLE);
				// The button is hidden before the task starts, so a second tap cannot move the
				// index again while the page loads.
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
				// On a full page the index falls by 2N-1. With N=12, index 23 becomes 0. Only this
				// branch clamps the result at 0.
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
			// Hiding the button first stops a second tap from advancing the index twice before the
			// next page loads.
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
			changeMenuLeft();

		} else if (v == m_Prevbtn) {
			// Document pages are 1-based. Prev is disabled once page 1 is reached, and Next is
			// re-enabled because a page now exists after the current one.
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
				// Both flags are cleared on every path past this check, so the guard only rejects
				// a click that arrives while the other file step is still inside its body.
				if(	(true == isPrevClick) || (true == isNextClick)	){
					return;
				}
				m_Prevbtn.invalidate();
				isPrevClick = true;
				// Index 0 is the first file, so there is nothing to go back to.
				if (m_fileIndex <= 0) {
					m_Prevbtn.setEnabled(false);
				}
				else {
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
				// m_filePathArray must be non-null whenever a non-document file is open.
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

			// Existing remote-control dialogs are torn down first, so every press rebuilds them
			// for the current projector mode. A failure while tearing down is only logged, and the
			// rebuild still runs.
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

					// Dropping dialogs 2 and 16 makes the next showDialog create them anew instead
					// of reusing stale views.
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
			// Modes are checked in a fixed priority: VueMagic, then conference, then multi. In
			// VueMagic mode the button is left unselected.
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

					// All position buttons start disabled, and only projector modes 2 and 3
					// re-enable the saved position.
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

			// An empty path means no image is open. The marker screen still opens, with an empty
			// file_name. Otherwise the screen opens only if the JPEG write succeeded; a null
			// bitmap leaves the flag false and shows the error toast.
			if (m_filePath.equals("")) {
				resultFlag = true;
			}
			else {
				resultFlag = false;
				tmpBitmap = m_BmpView.getBitmapForMarker();
			}

			FileOutputStream fOut = null;
			try {
				// Deletes the old file first, so a bitmap left from an earlier marker session is
				// never handed on.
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

			if (resultFlag == true) {
				Intent i = new Intent();
				i.setClassName("com.zennolor.avc.pj", "com.zennolor.avc.pj.app.WMMarkerActivity");
				// The receiver gets the file name only when a bitmap was written.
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
			// Request code 14 identifies the camera result when it comes back.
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
						// Sizes are shown in 1024-based units, rounded half-up to two places. For
						// example 1,572,864 bytes shows "1.50MB" and 1,536 bytes shows "1.50KB".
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
							String tmpFileDate = ei.getAttribute(ExifInterface.TAG_DATE_TIME);
							if (tmpFileDate != null) {
								// EXIF DateTime is 19 characters, "yyyy:MM:dd HH:mm:ss". A leading
								// blank marks an unset value, and the file timestamp is then kept.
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
						// Falls back to decoding the image bounds only when a dimension is 0,
						// which is what happens when no EXIF could be read.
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
			// Keeps every segment but the last, each followed by "/". For example
			// "/sdcard/a/b.jpg" splits to "", "sdcard", "a", "b.jpg" and becomes "/sdcard/a/". The
			// inner loop rebuilds the string each pass, so only the final pass counts.
			if (!infoFilePath.equals("--")) {
				divC = "/";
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
			// Relies on infoFileDate having the fixed "yyyy/MM/dd HH:mm:ss" layout. Any other
			// layout from WMUtility.getFileLastModefied makes substring or parseInt throw.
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
						// Converts to a 12-hour clock without mapping 0 to 12: hour 14 gives "2
						// PM", hour 0 gives "0 AM" and hour 12 gives "0 PM". Minutes and seconds
						// keep their zero padding, but the day loses it.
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
			// The page count is listed only for an open analyzer and a ".pdf" path. Other
			// documents show neither dimensions nor a page count.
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
			// A selection made from the live screen is applied but not saved as a preference.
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
			ProjectorStatus projectorStatus = ServiceController.getInstance().getConnectedProjector();

			//AsyncTask起動
			checkAsynctask(21,sPos,m_tmpSelectButton,projectorStatus.getPjIpAddr());

			//多重押し防止
			m_modeButton.setEnabled(false);

		}
		// Runs for every branch that did not return early.
		setReleasePressed(v);
	}


}
