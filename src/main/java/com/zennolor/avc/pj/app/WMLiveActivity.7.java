package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.WMUtility;

public class WMLiveActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener,
								View.OnLongClickListener, DialogInterface.OnClickListener, IServiceEvent {

	private ListView m_ContentsList;
	private GridView m_ThumbnailView;

	private Button m_FileSelectBtn;
	private Button m_FolderSelectBtn;

	private PictureSearchTask m_PictureSearchTask;
	private PageSearchTask m_PageSearchTask;
	private FileSearchTask m_FileSearchTask;

	private clMisCommand m_clMisCmd;
	private clEnlargeReduceCommand m_clEnlargeReduceCmd;

	private String m_dirPath = "";

	public String m_filePath = "";
	public String m_tmpFilePath = "";
	public int m_filePage = 0;
	public int m_fileTotalPage = 0;


	String m_stThmDocPass = "";

	private String bucket_id;

	// 0: pictures, 1: documents
	private int m_select = 0;
	// 0: contents, 1: files, 2: pages, 3: thumbnails
	private int m_selectView = 0;
	private int m_iFirstCurrentIndex;

	boolean m_firstOpenFlg = false;

	public int m_fileIndex = 0;
	public int m_tmpFileIndex = 0;

	/**
	 * Keeps at most one enlarge/reduce task tracked, cancelling any unfinished one and always
	 * starting a new one.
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
			// The field is cleared before sleeping. The calling thread blocks 500 ms on every
			// restart, even when the old task had already finished.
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




	/**
	 * Same restart pattern as checkEnlargeReduceAsynctask, for the misc command task.
	 */
	private void checkAsynctask(int commandNum,int selectMode, int iNewPos, String ipStr) {
		// An iNewPos of -1 means use the stored index number as the slide number.
		int pSlideNum = iNewPos==-1?getPreferenceForIndexNum():iNewPos;
		if(m_clMisCmd == null) {
			// The first argument always comes from the stored index, even when iNewPos gives the
			// slide number.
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

			if(m_selectView == 0){

				if(m_ContentsList != null
						&& m_ContentsList.getAdapter() != null
						&& m_ContentsList.getAdapter().getItem(position) != null){

					String item = m_ContentsList.getAdapter().getItem(position).toString();

					if(item != null){

						// item format: path:name:bucketId
						String[] args = item.split(":");

						// Items need all three fields, and others are ignored. A path or name
						// containing ':' shifts the fields.
						if(args != null && args.length > 2){
							m_dirPath = args[0];
							m_FolderSelectBtn.setText(args[1]);

							Drawable drawable = getResources().getDrawable(R.drawable.ic_folder);

							if(drawable != null){
								drawable.setBounds(0, 0, 50, 50);
								m_FolderSelectBtn.setCompoundDrawables(drawable, null, null, null);
							}

							bucket_id = args[2];

							if(m_select == 0){
								changeSelectView(3);

								m_PictureSearchTask = new PictureSearchTask(this);
								// The task is created either way but runs only when the SD card is
								// writeable. Otherwise dialog 3 is shown.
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

					String item = m_ContentsList.getAdapter().getItem(position).toString();

					if(item != null){
						String[] args = item.split(":");

						// Needs at least path and name. Shorter items are ignored.
						if(args != null && args.length > 1){
							m_tmpFilePath = args[0];
							m_FileSelectBtn.setText(args[1]);

							Drawable drawable = null;
							// Only document mode sets an icon, so picture mode keeps the button's
							// current drawable.
							if(m_select == 1){
								drawable = getResources().getDrawable(R.drawable.ic_menu_file_pdf);
							}

							if(drawable != null){
								drawable.setBounds(0, 0, 50, 50);
								m_FileSelectBtn.setCompoundDrawables(drawable, null, null, null);
							}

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

								// Opening a file from the list starts at page 1. The total is
								// reset to 0 until known.
								m_filePage = 1;
								m_fileTotalPage = 0;

								// Set only when a different file is opened. It is never cleared
								// here.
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

					// Grid positions are zero-based and offset by the first shown index, while
					// pages are one-based: with m_iFirstCurrentIndex 10, position 2 opens page 13.
					m_filePage = position + m_iFirstCurrentIndex + 1;
					m_fileTotalPage = 0;

					if( !m_tmpFilePath.equals(m_filePath)){
						m_firstOpenFlg = true;
					}
					m_filePath = new String(m_tmpFilePath);
					createTopDocumentPage();
					changeMenuRight();
				} else if(m_selectView == 3){

					// In thumbnail view the adapter holds WMThumbnailData items, so this cast
					// relies on m_selectView being 3.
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

}
