package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.QuickToastTask;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.WMUtility;
import java.util.ArrayList;

/**
 * Remote Live activity
 */
public class WMLiveActivity extends Activity 
implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener, IServiceEvent
{
	public String m_tmpFilePath = "";
	String m_stThmDocPass = "";
	private PdfDocumentFileAnalyze	  m_clPdfDocFileAnalyze = null;
	private int m_errorCode;							//!< エラーコード
	private int m_iThumWidth, m_iThumHeight;			//!< サムネイルの幅、高さ
	/**
	 * Paging cursor shared by both search tasks. Each run starts at m_iLastCurrentIndex and
	 * records where it started in m_iFirstCurrentIndex.
	 */
	private int m_iFirstCurrentIndex = 0;
	private int m_iLastCurrentIndex = 0;
	private GridView m_ThumbnailView;
	private String m_passWord;
	private int MAX_ITEM_COUNT_PER_PAGE;
	private AbsListView.OnScrollListener m_ScrollListener;
	public ArrayList<String> m_tmpFilePathArray;
	private boolean isCancel = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread.
	 */
	public Handler handler = new Handler();
	
	/**
	 * Opens the PDF in m_tmpFilePath and adds page thumbnails to the grid, one grid page per run.
	 */
	class PageSearchTask extends AsyncTask<Object, Bitmap, Object> {
		private ProgressDialog m_diag;
		private float m_density = 0.0f;
		private boolean m_bCancelDialogEnable = true;
		private BitmapAdapter m_adapter;
		private boolean m_bOutOfMemoryError = false;
		private boolean m_bCancel = false;
		
	
		public boolean getCancelDialogEnable(){
			return m_bCancelDialogEnable;
		}
		
		public void setCancelDialogEnable(boolean bEnable){
			m_bCancelDialogEnable = bEnable;
		}
		
		public PageSearchTask(Context context){
			m_diag = new ProgressDialog(context);
			m_density = context.getResources().getDisplayMetrics().density;
			m_bCancelDialogEnable = true;	
			m_bOutOfMemoryError = false;
			m_bCancel = false;
			
			// The open analyzer is kept only while it still refers to m_tmpFilePath; otherwise it
			// is closed and replaced.
			if(m_clPdfDocFileAnalyze != null && !m_clPdfDocFileAnalyze.checkSameFile(m_tmpFilePath)){
				m_clPdfDocFileAnalyze.closeFile();
				m_clPdfDocFileAnalyze = null;
			}
			
			if(m_clPdfDocFileAnalyze == null){
				m_clPdfDocFileAnalyze = new PdfDocumentFileAnalyze(WMLiveActivity.this);				
			}
			
			// Detaches the previous adapter before the new task fills a fresh one.
			m_ThumbnailView.setAdapter(null);
		}	
	
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			try
			{
				// This runs on the UI thread, so the sleep blocks the UI for half a second before
				// the adapter is set.
				System.gc();
				Thread.sleep(500);
			}
			catch (Exception e)  
			{
			}

			m_adapter = new BitmapAdapter(getApplicationContext(), R.layout.thumdisp);	
			m_adapter.clear();
			m_ThumbnailView.setAdapter(m_adapter);
			
			m_diag.setTitle(getString(R.string.pj_drawing));
			m_diag.setMessage(getString(R.string.pj_searching_Contants));
			m_diag.setCancelable(false);
			m_diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
				// 戻るボタンのキャンセル処理
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					// Every key-up is consumed, and only Back cancels. Key-down events pass
					// through.
					if (event.getAction() == KeyEvent.ACTION_UP){
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK: {
							// m_bCancel marks a cancel by the user, which selects dialog 11 in the
							// callbacks.
							m_bCancel = true;
							cancel(true);
							break;
						}
						}
						return true;
					} else {
						return false;
					}
				}
			});
			m_diag.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					cancel(true);		
				}
			});

			m_diag.setButton(getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					m_bCancel = true;
					cancel(true);
				}
			});
			
			m_diag.setIndeterminate(false);
			m_diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);//ダイアログの種類
			m_diag.show();
			
			m_errorCode = -1;
			
			handler.post(new Runnable() {
				public void run() {
					if(m_clPdfDocFileAnalyze != null)
					{
						m_clPdfDocFileAnalyze.setPassWord(m_stThmDocPass);
						m_clPdfDocFileAnalyze.openFile(m_tmpFilePath, null);
					}
				}
			});	
			
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			// Open runs on the UI thread via the posted runnable, so this polls every 50 ms until
			// m_openFlag is set. An error code other than -1 or an out-of-memory flag ends the
			// wait with cancel(true), so onCancelled runs instead of onPostExecute.
			while(!m_clPdfDocFileAnalyze.m_openFlag){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(isCancelled())
					return null;
				if( -1 != m_clPdfDocFileAnalyze.m_errorCode || m_clPdfDocFileAnalyze.m_bOutOfMemoryError ){
					m_errorCode = m_clPdfDocFileAnalyze.m_errorCode;
					m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
					// This cancel leaves m_bCancel false, so the empty-result dialog is 10 rather
					// than the user-cancel dialog 11.
					cancel(true);					
					return null;
				}
			}
			
			// Keeps the password the analyzer ended with for the next open.
			m_stThmDocPass = ""+ m_clPdfDocFileAnalyze.m_passWord;
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try{
				CreateList();
			}
			catch(Exception e){
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Bitmap... bitmap) {
			super.onProgressUpdate(bitmap);
			// publishProgressメソッドによってこのメソッド実行
			// Bitmapを表示
			m_adapter.add(bitmap[0]);

			// 画面更新を明示的に宣言 アダプタにデータ更新を宣言
			m_adapter.notifyDataSetChanged();
		}  
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(m_diag != null && m_diag.isShowing()){
				m_diag.dismiss();
			}
			
			// Only error code -1, or code 1 with the file open, counts as success here. Other
			// codes only dismiss the progress dialog.
			if( -1 == m_errorCode || (1 == m_errorCode && m_clPdfDocFileAnalyze.m_openFlag) ){
				//処理成功
				if(m_adapter == null || m_adapter.isEmpty()){
					if(m_bCancel)
						showDialog(11);
					else
						showDialog(10);
				}
				else{
					// Click and scroll listeners are attached only once a load finishes with
					// results.
					m_ThumbnailView.setOnItemClickListener(WMLiveActivity.this);
					m_ThumbnailView.setOnScrollListener(m_ScrollListener);

					if(true == m_bOutOfMemoryError){
						new QuickToastTask(getApplicationContext(), R.string.errorCode0_2, 3000).execute("");
					}	
				}
				return;
			}
		}
		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if(m_diag != null && m_diag.isShowing()){
				m_diag.dismiss();
			}
			
			// Dialog 10 or 11 is shown only when nothing was drawn and m_bCancelDialogEnable is
			// set. Otherwise the thumbnails drawn so far stay clickable and scrollable.
			if(m_adapter == null || m_adapter.isEmpty()){
				if(true == m_bCancelDialogEnable)
					if(m_bCancel)
						showDialog(11);
					else
						showDialog(10);
			}
			else{
				m_ThumbnailView.setOnItemClickListener(WMLiveActivity.this);
				m_ThumbnailView.setOnScrollListener(m_ScrollListener);
			}
		}
		
		//一時サムネイルを生成
		public Bitmap getTemporaryThumbnail() {
			Bitmap bitmap = Bitmap.createBitmap(
					m_iThumWidth, m_iThumHeight, Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(Color.DKGRAY);
					return bitmap;
		}
		
		/**
		 * Returns the thumbnail-to-client scale in percent, using the tighter axis and clamped to
		 * 1..50. A 120x90 cell on 400x300 gives 30. Any exception, such as a zero width, gives 30.
		 */
		private int getPercentRate(Rect rClientRect)
		{
			int    iPercentRate = 30;
			try
			{
				int    iX = rClientRect.width();
				int    iY = rClientRect.height();

				int    iX_PercentRate = 100 * m_iThumWidth  / iX;
				int	   iY_PercentRate = 100 * m_iThumHeight / iY;

				// 厳しい方に合わせる
				iPercentRate = ( iX_PercentRate < iY_PercentRate ) ? iX_PercentRate : iY_PercentRate;

				// 極端に小さい時は１％とする
				if( iPercentRate < 1 )
				{
					iPercentRate = 1;
				}
				// 極端に大きい時は５０％とする
				else if( iPercentRate > 50 )
				{
					iPercentRate = 50;
				}
			}
			catch( Exception e )
			{
				iPercentRate = 30;
			}

			return iPercentRate;
		}

		//サムネイル生成
		public void CreateList(){
			try {
				m_iFirstCurrentIndex = m_iLastCurrentIndex;
				for(int No=m_iLastCurrentIndex; No< m_clPdfDocFileAnalyze.getNumOfPage(); No++){	
					Bitmap bm = null;
					if(m_clPdfDocFileAnalyze.openPdfPage(No) == true && m_clPdfDocFileAnalyze.m_errorCode == -1){
						bm = m_clPdfDocFileAnalyze.getThumbnailPageData(No + 1);
					}
					// A dark grey placeholder keeps one grid slot per page, so grid positions stay
					// aligned with page numbers.
					if( bm == null ) {
						Log.e("### PageThumbnail", "get***Thumbnail()==NULL");
						bm = getTemporaryThumbnail();
					}

					// バイナリから矩形算出
					int iPageX = bm.getWidth();
					int iPageY = bm.getHeight();

					double dFitX = (double)iPageX * 1.0  / (double)m_iThumWidth;
					double dFitY = (double)iPageY * 1.0 / (double)m_iThumHeight;

					int iClientWidth  = 0;
					int iClientHeight = 0;
					// The larger of the two ratios is used so the page fits both sides. Example: a
					// 600x800 page in a 150x100 cell gives dFitX 4 and dFitY 8, so the Y axis is
					// used and the page is drawn at 75x100.
					if( dFitX > dFitY )
					{
						// X 基準

						iClientWidth  = (int)((double)iPageX / dFitX);
						iClientHeight = (int)((double)iPageY / dFitX);
					}
					else
					{
						// Y 基準

						iClientWidth  = (int)((double)iPageX / dFitY);
						iClientHeight = (int)((double)iPageY / dFitY);
					}

					// 縮小後が小さすぎる時はページ中央部分を切り出す
					int iStartX = 0;
					int iStartY = 0;
					// If either scaled side is not above density*10 px (20 px at density 2), only
					// the centre half of the page is drawn: it starts at one quarter and is half
					// as wide and high.
					if( !((int)(m_density * 10) < iClientWidth && (int)(m_density * 10) < iClientHeight) ){
						iStartX = iPageX / 4;
						iStartY = iPageY / 4;
						iPageX  = iPageX / 2;
						iPageY  = iPageY / 2;
					}

					//コピー先爆心地算出
					int iNewStartX = 0;
					int iNewStartY = 0;
					// Centres the page in the cell. In the example above, x = (150-75)/2 = 37 and
					// y = 0.
					iNewStartX = (m_iThumWidth  - iClientWidth) / 2;
					iNewStartY = (m_iThumHeight - iClientHeight) / 2;

					Rect rSrc  = new Rect( iStartX,    iStartY,    iStartX    + iPageX,    iStartY    + iPageY     );
					Rect rDest = new Rect( iNewStartX, iNewStartY, iNewStartX + iClientWidth, iNewStartY + iClientHeight );
					
					Bitmap bitmap = Bitmap.createBitmap(m_iThumWidth, m_iThumHeight, Bitmap.Config.RGB_565);
					bitmap.eraseColor(0xFF000000);
					Canvas canvas = new Canvas(bitmap);	
					canvas.drawBitmap(bm, rSrc, rDest, null);
					// The source is recycled once drawn; only the RGB_565 copy is published.
					bm.recycle();
					canvas.setBitmap(null);
					
					try
					{
						System.gc();
						Thread.sleep(200);
					}
					catch (InterruptedException e){
						e.printStackTrace();
					}
					
					publishProgress(bitmap);
					
					// CreateList resumes from this index on its next run.
					m_iLastCurrentIndex = No;

					try
					{
						System.gc();
						Thread.sleep(150);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					
					if(isCancelled()){
						Log.e("### page","CreateList() isCancelled() 2");	
						break;
					}
					
					// Stops after a grid page fills; the first item of a run never stops. With 12
					// per page starting at 0, it stops after No = 11. A zero
					// MAX_ITEM_COUNT_PER_PAGE throws ArithmeticException at the second item, which
					// the catch below absorbs.
					if(No!=m_iFirstCurrentIndex){
						//1ページ分の件数に到達
						if((No+1) % MAX_ITEM_COUNT_PER_PAGE == 0){
							break;
						}
					}
					
				}
				
			} catch (OutOfMemoryError e){
				m_bOutOfMemoryError = true;
				e.printStackTrace();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Grid adapter that shows each Bitmap in R.id.ImageViewGrid, reusing convertView when one is
	 * given.
	 */
	public class BitmapAdapter extends ArrayAdapter<Bitmap>{
		
		private int resourceId;  // リソースID
		
		public BitmapAdapter(Context context, int id){
			// 親クラスのコンストラクタを呼ぶ
			super(context,id); // 引数の意味：コンテキスト(記述対象のオブジェクト？),
			// リソースID(1つの項目のレイアウト)
			resourceId = id; // リソースIDを設定
		}
		
		// 各行ごとに、データを設定するviewを返すメソッド
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				LayoutInflater inflater =
						(LayoutInflater)getContext().getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(resourceId, null);
			}
			
			// viewオブジェクトのImageViewにBitmapを設定する
			((ImageView)(view.findViewById(R.id.ImageViewGrid)))
				.setImageBitmap(getItem(position));
			return view; // 画面の各行を与える。
		}
	}
	
	enum ScrollMode { 
		ModeDown, //!< 下へスクロール
		ModeUp,   //!< 上へスクロール
		ModeUnknown //!< 状態不明
		
	}
	
	/**
	 * 画像サムネイル検索タスク
	 */
	class PictureSearchTask extends AsyncTask<Object, Object, Object>{
		private WMThumbnailAdapter adapter;
		private ProgressDialog diag;
		/**
		 * True from the start of doInBackground until one of the completion callbacks runs.
		 */
		private boolean isAlive = false;

		public PictureSearchTask(Context context){
			diag = new ProgressDialog(context);
		}

		public boolean IsAlive()
		{
			return isAlive;
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			
			isAlive = true;

			try{
				// An empty list returns at once. onPostExecute then finds the adapter empty and
				// shows dialog 6.
				if(m_tmpFilePathArray.size() > 0){
					Log.d("FileList_Size", "FileList_Size, " + m_tmpFilePathArray.size());
					m_iFirstCurrentIndex = m_iLastCurrentIndex;
					boolean first = true;
					// The activity-wide isCancel also ends the loop, even before the task itself
					// reports cancellation.
					for(int no=m_iLastCurrentIndex; no< m_tmpFilePathArray.size() && !isCancel; no++){	//残りを表示する
						if (isCancelled()){
							Log.d("FileList_Size", "File_List_Size_Cancel, "+
								"CancelInDoInBackGround["+ m_tmpFilePathArray.get(no)+"]");
							return null;
						}
						m_iLastCurrentIndex = no;
						if (isCancelled()){
							Log.d("FileList_Size", "File_List_Size_Cancel, "+
								"CancelInDoInBackGround["+ m_tmpFilePathArray.get(no)+"]");
							return null;
						}

						WMThumbnailData data = new WMThumbnailData(getContentResolver(), no, m_tmpFilePathArray.get(no));

						//UIへの更新
						//１つづつ反映
						publishProgress(data, first);
						
						Log.d("FileList_Size", "FileList_Size, " + data.file);

						if(no!=m_iFirstCurrentIndex){
							//1ページ分の件数に到達
							if((no+1) % MAX_ITEM_COUNT_PER_PAGE == 0){
								break;
							}
						}
						first = false;
					}
					
				}else{
					//ファイルサイズが０
					Log.e("サムネイル", "ファイルサイズ0");
					return null;
				}
				
				
			}catch(Exception e){
				e.printStackTrace();
			}

			return null;
		}
		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The folder-search cancel flag is reset whether the task finishes or is cancelled.
			WMUtility.getInstance().setFolderSearchCancel(false);
			
			if(diag!=null&&diag.isShowing()){
				diag.dismiss();
			}
			
			Log.d("FileList_Size", "FileList_Size_Cancel, Cancel");
			isAlive = false;
			
			// Dialog 6 is shown when there were no files or no thumbnail was added. Otherwise the
			// partial grid is kept and made interactive.
			if(m_tmpFilePathArray.size()==0){
				Log.e("WMThumb", "KeyEvent, Cancell non");
				showDialog(6);
				isCancel = false;
			}else if(adapter.getCount() <= 0){
				Log.e("WMThumb", "KeyEvent, Cancell");
				showDialog(6);
				isCancel = false;
			}else{
				//正常終了時
				isCancel = false;
				m_ThumbnailView.setOnItemClickListener(WMLiveActivity.this);
				m_ThumbnailView.setOnScrollListener(m_ScrollListener);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			WMUtility.getInstance().setFolderSearchCancel(false);
			if(diag!=null&&diag.isShowing()){
				diag.dismiss();
			}
			
			Log.d("FileList_Size", "FileList_Size_Post, Post");
			isAlive = false;
			
			if(adapter.getCount() <= 0&&!isCancelled()){
				showDialog(6);
				isCancel = false;
			}else{
				//正常終了時
				isCancel = false;
				m_ThumbnailView.setOnItemClickListener(WMLiveActivity.this);
				m_ThumbnailView.setOnScrollListener(m_ScrollListener);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showPhotos(this);
			//更新
			m_ThumbnailView.setAdapter(null);
			
			adapter = new WMThumbnailAdapter(getApplicationContext(), R.layout.thumdisp);	
			adapter.clear();
			Log.d("Adapter_Size_Clear", "FileList_Size,"+adapter.getCount());
			try
			{
				System.gc();
				Thread.sleep(500);
			}
			catch (Exception e)  
			{
			}
			m_ThumbnailView.setAdapter(adapter);

			diag.setTitle(getString(R.string.pj_drawing));
			diag.setMessage(getString(R.string.pj_searching_Contants));
			diag.setCancelable(false);
			diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
				// 戻るボタンのキャンセル処理
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					if (event.getAction() == KeyEvent.ACTION_UP){
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK: {
							// Ignores a second Back once a cancel is under way. Both callbacks
							// reset isCancel to false when the task ends.
							if(isCancel){
								return false;
							} 					
							Log.i("KeyEvent", "KeyEvent, EventBack1");
							isCancel = true;

							cancel(true);
							break;
						}
						}
						return true;
					} else {
						return false;
					}
				}
			});
			diag.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					if(isCancel){
						return;
					}
					isCancel = true;
					cancel(true);		
				}
			});

			diag.setButton(getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isCancel = true;
					cancel(true);
				}
			});

			diag.setIndeterminate(true);
			diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);//ダイアログの種類
			diag.show();


		}
		@Override
		protected void onProgressUpdate(Object... values) {
			WMThumbnailData data = (WMThumbnailData)values[0];
			super.onProgressUpdate(values);
			// publishProgressメソッドによってこのメソッド実行
			// サムネイルを表示
			if(isCancelled()){
				Log.d("Adapter_Size", "FileList_Size_Cancel, CancelInProgressUpdate["+adapter.getCount()+"]");
				return;
			}
			
			try{
				adapter.add(data);
				Log.d("Adapter_Size", "FileList_Size, " + adapter.getCount());
			}catch(Exception e){
				Log.e("Progress Update", "ProgressUp, " + e.getMessage());
			}
		}

	}
	
}
