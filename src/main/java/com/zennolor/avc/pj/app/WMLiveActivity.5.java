package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.QuickToastTask;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.WMUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class WMLiveActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnLongClickListener, android.content.DialogInterface.OnClickListener, IServiceEvent {

	public boolean isLiveStart = false;

	public int m_pj_width = 1024;

	public int m_pj_height = 768;

	private int m_view = 0;

	private int m_selectView = 0;

	public String m_filePath = "";

	public String m_tmpFilePath = "";

	public ArrayList<String> m_filePathArray = null;

	public ArrayList<String> m_tmpFilePathArray = null;

	public int m_fileIndex;

	public int m_filePage = 0;

	String m_stMainDocPass = "";

	private PointerService m_clPointerService = null;

	private boolean m_bPointerMode = false;

	private PdfDocumentFileAnalyze m_clPdfDocFileAnalyze = null;

	private int m_imageSize;

	private Dialog m_dialog;

	private boolean m_pointerSending;

	View.OnTouchListener pointerTouchListener;

	private MultiTouchView m_BmpView;

	public int m_orientation;

	private TextView m_FileIndexTextView_Land;

	private ImageButton m_Prevbtn;

	private ImageButton m_Nextbtn;

	private ImageButton m_SlideshowBtn;

	private ImageButton m_NextTest;

	private ImageButton m_PrevTest;

	private ImageButton m_MarkerBtn;

	private ImageButton m_MultiBtn;

	private ImageButton m_CameraBtn;

	private ImageButton m_SettingBtn;

	private LinearLayout m_menuTopLayout;

	private TextView m_fileIndexTextView;

	private getImageTask m_getImageTask;

	private FileSearchTask m_FileSearchTask;

	private FolderSearchTask m_FolderSearchTask;

	private PJSearchFeature m_PJSearchFeature;

	boolean m_bStartUp;

	boolean m_FlagSlideShow;

	boolean m_isSlideshowStart;

	boolean m_isSlideshowLoop;

	int m_SlideshowInterval;

	Timer m_TimerSlideShow;

	class SlideShowTimerTask extends TimerTask {
		public void run() {
			// This run() executes on the Timer's own thread, so it does no view work and only
			// posts slideshow() to handler.
			handler.post(new Runnable() {
				public void run() {
					slideshow();
				}
			});
		}
	}

	public void createTopPage() {
		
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

		// The temporary path and list are copied, so later rescans of m_tmpFilePathArray do not
		// change the list being shown.
		m_filePath = new String(m_tmpFilePath);
		m_filePathArray = new ArrayList<String>(m_tmpFilePathArray);
		SetViewControllerVisibleForceInvisible();
		Rect viewRect = getMainLayoutSize();
		m_BmpView.onWindowSizeChanged(viewRect.width(), viewRect.height(), m_pj_width, m_pj_height);

		m_menuTopLayout.setVisibility(View.GONE);

		m_SlideshowBtn.setEnabled(true);
		
		m_BmpView.clearBitmap();

		m_PrevTest.setEnabled(true);
		m_NextTest.setEnabled(true);


		// With an empty list the index is hidden and all navigation is disabled, and the method
		// returns before any image is sent.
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
				// With several files, Prev is off at the first one and Next is off at the last
				// one.
				if (m_fileIndex == 0)
					m_Prevbtn.setEnabled(false);
				if (m_fileIndex == size-1)
					m_Nextbtn.setEnabled(false);
			}
		}

		setBitmapIndex();
		if(m_orientation==Configuration.ORIENTATION_LANDSCAPE){
			m_FileIndexTextView_Land.setVisibility(View.VISIBLE);
		}else{
			m_fileIndexTextView.setVisibility(View.VISIBLE);
		}
		ImageSendOperation_kai(m_filePath, false);
	}

	public void newPage(int newPage) {
		// Pages are 1-based. 0, negative values and values above the total are ignored.
		if (newPage <= 0 || newPage > getDocumentTotalPage()) {
			return;
		}

		m_filePage = newPage;
		// A running task is cancelled and this thread then blocks for 500 ms before the next task
		// starts.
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
		// The analyzer is kept only when it already holds m_filePath. Otherwise it is closed, and
		// the new task starts without it.
		if (m_clPdfDocFileAnalyze != null) {
			bSameFile = m_clPdfDocFileAnalyze.checkSameFile(m_filePath);
			if (bSameFile == false) {
				m_clPdfDocFileAnalyze.closeFile();
				m_clPdfDocFileAnalyze = null;
			}
		}

		m_getImageTask = new getImageTask(this, m_filePage, m_stMainDocPass, false);
		m_getImageTask.execute();
	}

	public void createTopDocumentPage() {

		if (m_filePathArray != null) {
			m_filePathArray.clear();
			m_filePathArray = null;
		}
		m_BmpView.clearBitmap();
		
		m_BmpView.setImageDrawable(null);
		m_BmpView.setOfficeMode(true);
		m_menuTopLayout.setVisibility(View.GONE);

		// In document mode the running task is cancelled without waiting, and the reference is
		// dropped.
		if (m_getImageTask != null) {
			if (m_getImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				m_getImageTask.cancel(true);
			}
			m_getImageTask = null;
		}

		boolean bSameFile = false;
		if (m_clPdfDocFileAnalyze != null) {
			bSameFile = m_clPdfDocFileAnalyze.checkSameFile(m_filePath);
			if (bSameFile == false) {
				// The password is saved before the analyzer is closed, so the new getImageTask can
				// reopen the document with it.
				m_stMainDocPass = m_clPdfDocFileAnalyze.m_passWord;
				m_clPdfDocFileAnalyze.closeFile();
				m_clPdfDocFileAnalyze = null;
			} else {
				// Even for the same file, any m_errorCode other than -1, or the out-of-memory
				// flag, discards the analyzer. The password is still kept.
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

		m_getImageTask = new getImageTask(this, m_filePage, m_stMainDocPass, true);
		m_getImageTask.execute();
		// Slideshow and the file index are unavailable while a document is shown.
		m_SlideshowBtn.setEnabled(false);
		
		m_fileIndexTextView.setVisibility(View.INVISIBLE);
		m_FileIndexTextView_Land.setVisibility(View.INVISIBLE);
	}
	
	public boolean isSlideShow() {
		return m_FlagSlideShow;
	}

	private void startSlideShow() {

		Log.e("### SlideShow", "startSlideShow()");

		int page = m_fileIndex;

		String topValue = ServiceController.getInstance().getMenuSsStartSc();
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
		// "5" gives 5000 ms, "10" gives 10000 ms, and any other value gives 30000 ms.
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

		SetViewControllerVisibleForceInvisible();
		m_MultiBtn.setEnabled(false);
		m_MarkerBtn.setEnabled(false);
		m_SettingBtn.setEnabled(false);
		m_CameraBtn.setEnabled(false);
		
		m_SlideshowBtn.setSelected(true);
		// Needs a non-empty m_filePathArray, because updateSlideShow() indexes into it directly.
		updateSlideShow(m_isSlideshowStart ? 0 : page);

		m_FlagSlideShow = true;
		setSlideShowTimer();

		new QuickToastTask(this.getApplicationContext(), R.string.Start_SlideShow, 800).execute("");
	}

	public void stopSlideShow() {
		Log.e("### SlideShow", "stopSlideShow()");
		// Does nothing when no slideshow runs, so the finish toast never appears twice.
		if (m_FlagSlideShow == false) { return; }

		m_FlagSlideShow = false;
		m_MultiBtn.setEnabled(true);
		m_MarkerBtn.setEnabled(true);
		m_SettingBtn.setEnabled(true);
		// The camera button comes back only if the device has a back or a front camera.
		if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
				this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			m_CameraBtn.setEnabled(true);
		} else {
			m_CameraBtn.setEnabled(false);
		}
		
		m_SlideshowBtn.setSelected(false);
		
		new QuickToastTask(this.getApplicationContext(), R.string.Finish_SlideShow, 800).execute("");

		// Cancelling here leaves no step pending after the stop.
		if (m_TimerSlideShow != null) {
			m_TimerSlideShow.cancel();
			m_TimerSlideShow = null;
		}
	}

	private void updateSlideShow(int page) {
		Log.e("### SlideShow", "updateSlideShow() page:" + page);

		m_fileIndex = page;
		// page must be in 0..size-1.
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

		// A step may already be queued on the handler when the slideshow stops. This check drops
		// it.
		if (isSlideShow() == false) {
			// slideshow is stop
			return;
		}

		index = index + 1;
		// Past the last file, the show wraps to 0 when looping and stops otherwise. With 3 files,
		// index 2 + 1 = 3 >= 3.
		if (index >= length) {
			if (m_isSlideshowLoop) {
				index = 0;
			} else {
				stopSlideShow();
				return;
			}
		}

		updateSlideShow(index);

		// Checked again after the page change because the slideshow may have been stopped
		// meanwhile. Re-arming here would start a new timer after stopSlideShow() had cleared it.
		if (isSlideShow() == false) {
			// slideshow is stop
			return;
		}

		setSlideShowTimer();
	}

	private void setSlideShowTimer() {
		// Only one pending step may exist, so any earlier timer is cancelled before a new one is
		// scheduled.
		if (m_TimerSlideShow != null) {
			m_TimerSlideShow.cancel();
			m_TimerSlideShow = null;
		}

		TimerTask task = new SlideShowTimerTask();

		// This is a daemon, one-shot timer. slideshow() re-arms it after each page, so every
		// interval counts from when the previous page was shown.
		m_TimerSlideShow = new Timer(true);
		m_TimerSlideShow.schedule(task, m_SlideshowInterval);
	}

	private String getFullPath(String bucket_id) {
		String Itemdata = null;
		ContentResolver cr = this.getApplicationContext().getContentResolver();
		Cursor cursor = cr.query(android.provider.MediaStore.Files.getContentUri("external"), null,
				"(" + android.provider.MediaStore.Files.FileColumns.BUCKET_ID + " = ?)",
				new String[] { String.valueOf(bucket_id) }, null);
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				Log.e("", "DB_Contents_BUCKET,===============" + cursor.getCount());
				if (cursor.getCount() > 0) {
					String fullPathName = cursor.getString(cursor
							.getColumnIndexOrThrow(android.provider.MediaStore.Files.FileColumns.DATA));
					// Cuts off the file name to return the folder, e.g. "/a/b/c.jpg" gives "/a/b".
					// Returns null when the cursor is null or has no rows.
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

	private String bucket_id;

	private void showPhotos(AsyncTask<Object, Object, Object> task) {

		if (m_tmpFilePathArray == null) {
			m_tmpFilePathArray = new ArrayList<String>();
		}
		m_tmpFilePathArray.clear();

		// The list is cleared first, so a null bucket_id leaves it empty rather than holding the
		// old folder.
		if (bucket_id == null) {
			return;
		}

		ContentResolver cr1 = this.getContentResolver();
		// SQLite LIKE ignores ASCII case by default, so ".JPG" also matches.
		Cursor cursor = cr1.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" },
				"(_data LIKE '%jpg' OR _data LIKE '%jpeg' OR _data LIKE '%png') AND (bucket_id = ?)",
				new String[] { bucket_id }, null);

		Log.e("",
				"DB_Contents_DATA,==================================================================================");
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				// Files that are missing or have zero size are skipped.
				for (int k = 0; k < cursor.getCount(); k++) {
					String path = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA));
					File file = new File(path);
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

		// This is plain string order over full paths, so "img10.jpg" sorts before "img2.jpg".
		Collections.sort(m_tmpFilePathArray);
	}

	public PJSearchFeature getPJSearchFeature() {
		return m_PJSearchFeature;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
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
				// Guards against building a second exit dialog while one is being created. The
				// flag is reset once it is shown.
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
									// The dialog is not cancelable, so Back is handled here. It
									// closes the dialog on key-up only, and both down and up are
									// consumed.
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

		return super.onKeyUp(keyCode, event);
	}

	public boolean onLongClick(View view) {
		if (view == m_MarkerBtn) {
			// With no file shown, the long click is consumed but does nothing.
			if (m_filePath == null || m_filePath.equals(""))
				return true;

			if (m_bPointerMode) {
				cancelPointerMode();
			} else {
				// Pointer mode is entered only while live and with m_imageSize == 2, and only when
				// a connected projector is found.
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
						
						// The sending flag is cleared before the service starts, so
						// cancelPointerMode() does not send a final pointer for an earlier
						// session.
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
		
		boolean isPointerCancel = false;
		
		if (m_bPointerMode) {
			isPointerCancel = true;
			
			m_bPointerMode = false;
			RelativeLayout viewerLayout = (RelativeLayout) findViewById(R.id.ViewerLayout);
			viewerLayout.setOnTouchListener(null);
			if (m_clPointerService != null) {
				// If a pointer was being sent, one last sendPointer(0, 0, 3) goes out and the
				// sending state is cleared. The 100 ms pause comes before finishPointerMode();
				// keep that order.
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
				m_clPointerService.finishPointerMode();
				m_clPointerService = null;
			}
			m_MarkerBtn.setImageResource(R.drawable.marker_btn);
			m_MarkerBtn.setSelected(false);
		}
		// True only when pointer mode was actually on.
		return isPointerCancel;
	}
}
