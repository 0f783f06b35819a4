package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.QuickToastTask;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;

@SuppressWarnings("deprecation")
public class WMLiveActivity extends Activity
			implements
			AdapterView.OnItemClickListener,
			View.OnClickListener,
			View.OnLongClickListener,
			DialogInterface.OnClickListener,
			IServiceEvent
{
	private PJSearchFeature		m_PJSearchFeature;

	private MultiTouchView		m_BmpView;

	Runnable m_clCalcRun;

	public boolean m_bCallbackLock = false;

	public Handler handler = new Handler();

	public String m_filePath = "";

	public int m_fileTotalPage = 0;

	private PdfDocumentFileAnalyze m_clPdfDocFileAnalyze = null;

	ProgressDialog prgDiag = null;
	ProgressDialog m_prgDiagNoCancel = null;
	ProgressDialog m_NetwordChangeDialog = null;
	ProgressDialog m_NetwordChangeDialogNoCancel = null;

	private boolean m_bIsServiceOK;

	Handler m_handler;

	private int m_errorCode;
	

	/**
	 * Static so the static command task can read it; the value is shared by every instance of this
	 * activity.
	 */
	private static boolean	m_allDisplayMode	= false;

	@Override
	public void onConnectCheckStart( ProjectorStatus pjStatus )
	{
		// While locked, connect-check events are ignored entirely.
		if( m_bCallbackLock ) return;
		if( m_NetwordChangeDialog != null && m_NetwordChangeDialog.isShowing() )
		{
			dismissDialog( 14 );
		}

		if( m_NetwordChangeDialogNoCancel != null && m_NetwordChangeDialogNoCancel.isShowing() )
		{
			dismissDialog( 15 );
		}

		// Clears the pending different-projector connection before the command is sent; nothing is
		// sent when pjStatus is null.
		m_PJSearchFeature.clearDiffPjConnect();
		if( pjStatus != null )
		{
			ServiceController.getInstance().send607Command( pjStatus.getPjIpAddr() );
		}
	}

	@Override
	public void onPasswordComplete()
	{
	}

	@Override
	public void onSearchResult( ProjectorStatus pjStatus )
	{
	}

	@Override
	public void onSearchComplete()
	{
	}

	@Override
	public void onWebSettingStart( final ProjectorStatus pjStatus, final int kind )
	{
		// While locked, web-setting requests are ignored and no dialog is dismissed.
		if( m_bCallbackLock ) return;
		if( prgDiag != null && prgDiag.isShowing() )
		{
			dismissDialog( 1 );
		}
		if( m_prgDiagNoCancel != null && m_prgDiagNoCancel.isShowing() )
		{
			dismissDialog( 12 );
		}

		m_PJSearchFeature.clearDiffPjConnect();
		// Posted to the handler created with the activity, so getString and startActivity run on
		// that thread.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(pjStatus != null)
				{
					Uri uri;
					switch( kind )
					{
						// Kinds 1 to 3 each need the projector to report the matching feature.
						// Otherwise onError(0, 10) is raised and the projector list is not
						// refreshed.
						case 1:
							if(! pjStatus.getSignageSetting() )
							{
								onError( 0, 10 );
								return;
							}
							uri = Uri.parse("http://" + pjStatus.getPjIpAddr() + "/signage");
							break;
						case 2:
								if(! pjStatus.getBrowserRemocon() )
								{
									onError( 0, 10 );
									return;
								}
							uri = Uri.parse("http://" + pjStatus.getPjIpAddr() + getString( R.string.browser_remocon_url ));
							break;
						case 3:
							if(! pjStatus.getConferenceMode() )
							{
								onError( 0, 10 );
								return;
							}
							uri = Uri.parse("http://" + pjStatus.getPjIpAddr() + getString( R.string.browser_moderator_mode_url ));
							break;
						// Any other kind opens the projector's root page.
						default:
							uri = Uri.parse("http://" + pjStatus.getPjIpAddr());
							break;
					}
					m_PJSearchFeature.updateProjectorList( true );
					boolean pjPw = pjStatus.getSetPassword();
					// A projector with a password set takes the password path instead of opening
					// the browser.
					if( true == pjPw )
					{
						m_PJSearchFeature.connectPasswordError();
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
			}
			
		});
	};

	/**
	 * getImageTask Class
	 */
	class getImageTask extends AsyncTask<Object,Bitmap, Object>
	{
		private ProgressDialog	diag;

		private int		m_Page;
		private String	m_pass;
		private boolean	m_bFirstOpen;
		private boolean m_bOutOfMemoryError = false;
		
		public getImageTask( Context context, int page, String pass, boolean isFirstOpen )
		{
			diag		= new ProgressDialog( context );
			m_Page		= page;
			m_pass		= pass;
			m_bFirstOpen= isFirstOpen;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			
			if( m_clPdfDocFileAnalyze == null )
			{
				m_clPdfDocFileAnalyze = new PdfDocumentFileAnalyze( WMLiveActivity.this );
				// The open runs later on the handler's thread, after onPreExecute returns;
				// doInBackground waits for m_openFlag instead of assuming the file is already
				// open. The analyzer is created only once and reused for later pages.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Log.d( "DEBUG", "openFile()" );
						m_clPdfDocFileAnalyze.setPassWord( m_pass );
						m_clPdfDocFileAnalyze.openFile( m_filePath, null );
					}
				});
			}
			diag.setMessage( getString( R.string.documentLoading ) );
			diag.setCancelable( false );
			diag.setOnKeyListener( new DialogInterface.OnKeyListener()
					{
						@Override
						public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
						{
							if( event.getAction() == KeyEvent.ACTION_UP )
							{
								switch( keyCode )
								{
								case KeyEvent.KEYCODE_BACK:
									cancel( true );
									break;
								}
								return true;
							}
							return false;
						}
					} );
			diag.setOnCancelListener( new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel( DialogInterface dialog )
											{
												cancel( true );
											}
									});
			diag.setIndeterminate( false );
			diag.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			diag.show();
			m_errorCode = -1;
			m_bOutOfMemoryError = false;
			System.gc();
		}

		@Override
		protected Object doInBackground( Object... arg0 )
		{
			Bitmap						bmp		= null;
			boolean						tmpFlag = true;
			
			try
			{
				if( m_clPdfDocFileAnalyze != null )
				{
					//until open file
					while((! m_clPdfDocFileAnalyze.m_openFlag) )
					{
						Thread.sleep(50);
						if( isCancelled() )	break;
						if( -1 != m_clPdfDocFileAnalyze.m_errorCode || true == m_clPdfDocFileAnalyze.m_bOutOfMemoryError )
						{
							m_errorCode = m_clPdfDocFileAnalyze.m_errorCode;
							m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
							this.cancel( true );
							return null;
						}
					}
					//try file Open
					if( m_Page > 0 && m_clPdfDocFileAnalyze.getNumOfPage() >= m_Page )
					{
						tmpFlag = m_clPdfDocFileAnalyze.openPdfPage( m_Page-1 );
					}
					else
					{
						tmpFlag = false;
					}
					
					//create bitmap
					if( true == tmpFlag )
					{
						bmp = m_clPdfDocFileAnalyze.getPageImage();
					}
					else
					{
						bmp = null;
					}
					
					//check bitmap
					if( bmp == null )
					{
						m_errorCode = m_clPdfDocFileAnalyze.m_errorCode;
						m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
					}
				}
			}
			catch ( OutOfMemoryError e )
			{
				e.printStackTrace();
				bmp = null;
				m_bOutOfMemoryError = true;
			}
			catch ( InterruptedException e )
			{
				e.printStackTrace();
				bmp = null;
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				bmp = null;
			}
			catch ( Error e )
			{
				if( bmp == null )
				{
					m_errorCode = m_clPdfDocFileAnalyze.m_errorCode;
					m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
				}
			}
			// Published even when null, so the view receives a result on every path that reaches
			// here.
			publishProgress( bmp );
			return null;
		}

		@Override
		protected void onProgressUpdate( Bitmap... values )
		{
			super.onProgressUpdate( values );
			// A false return from setBaseBitmap is treated as running out of memory, so the toast
			// can still be shown afterwards.
			if( false == m_BmpView.setBaseBitmap(values[0], true) )
			{
				m_bOutOfMemoryError = true;
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			if( diag != null && diag.isShowing() ) diag.dismiss();
			Log.d("DEBUG", "m_errorCode:" + m_errorCode + " m_bOutOfMemoryError:" + m_bOutOfMemoryError);
			// The out-of-memory toast is shown only when there is no error code, or code 1 with
			// the file already open.
			if( m_errorCode == -1 || ( m_errorCode == 1 && m_clPdfDocFileAnalyze.m_openFlag ) )
			{
				m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
				if( true == m_bOutOfMemoryError )
				{

					new QuickToastTask( getApplicationContext(), R.string.errorCode0_3, 3000 ).execute( "" );
				}
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			if( diag != null && diag.isShowing() ) diag.dismiss();
			Log.d("DEBUG", "m_errorCode:" + m_errorCode + " m_bOutOfMemoryError:" + m_bOutOfMemoryError);
			if( m_errorCode == -1 || ( m_errorCode == 1 && m_clPdfDocFileAnalyze.m_openFlag ) )
			{
				m_bOutOfMemoryError |= m_clPdfDocFileAnalyze.m_bOutOfMemoryError;
				if( true == m_bOutOfMemoryError )
				{
					new QuickToastTask( getApplicationContext(), R.string.errorCode0_3, 3000 ).execute( "" );
				}
			}
			
			// The total page count is taken only once, the first time a page finishes loading.
			if( m_fileTotalPage == 0 )
			{
				m_fileTotalPage = m_clPdfDocFileAnalyze.getNumOfPage();
			}
			
			setBitmapIndex();
			setDocumentController();
			
		}
	}
	
	/**
	 * calcWindowSize
	 * windowサイズ更新
	 */
	public void calcWindowSize()
	{
		Log.d( "WMLiveActivity", "calcWindowSize()" );
		// Does nothing until the service is ready.
		if( !m_bIsServiceOK )
			return;

		// Removing before posting keeps at most one pending recalculation when calls come in quick
		// succession.
		m_handler.removeCallbacks( m_clCalcRun );
		m_handler.post( m_clCalcRun );
	}
	
	/**
	 * setWordBitmap
	 * @param bmp
	 */
	public void setWordBitmap( final Bitmap bmp )
	{
			try
			{
				// The bitmap is set on m_handler's thread rather than the caller's.
				m_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						m_BmpView.setBaseBitmap(bmp, false);
					}
				});
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
	}
	
	/**
	 * Inflates the VueMagic controller layout
	 */
	private void createVueMagicController()
	{
		getResources();
		ServiceController.getInstance().getConnectedProjector();
	
		
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(R.layout.vuemagic_controller, null);
	}
	
	/**
	 * getPjSearchFeatureForVueMagic
	 * @return
	 */
	public PJSearchFeature getPjSearchFeatureForVueMagic()
	{
		return m_PJSearchFeature;
	}

	private void serFitZoomWidth()
	{
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
	}

	@Override
	public void onVueMagicChangePjMode( int currentMode )
	{
	}

	@Override
	public void onVueMagicError( int type, int errCode )
	{
	}

	@Override
	public void onVueMagicLiveStart()
	{
	}

	@Override
	public void onVueMagicLiveStop()
	{
	}

	@Override
	public void onVueMagicPasswordRequired()
	{
	}
	
	public static class clEnlargeReduceCommand extends AsyncTask<Integer, Integer, Integer>
	{
		private int 	m_iRet	= 0;
		private Context m_clCtx = null;
		
		public clEnlargeReduceCommand( Context ctx )
		{
			this.m_clCtx = ctx;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			Log.d("WMLiveActivity", "ConfrenceMode 610 ");
			if( ServiceController.getInstance().getConnectedProjector() != null )
			{
				ServiceController.getInstance().send610Command();
				// Up to 10 checks. Integer.MAX_VALUE means still pending and waits 500 ms, so
				// pending alone gives up after about 5 s. Zero or a negative result stops early,
				// and any other value is checked again at once.
				for( int i=0; i<10; i++ )
				{
					m_iRet = ServiceController.getInstance().checkSend610Command();
					if( m_iRet == 0 )
					{
						break;
					}
					else if( Integer.MAX_VALUE == m_iRet )
					{
						try{
							java.lang.Thread.sleep( 500 );
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
					else if( m_iRet < 0 )
					{
						break;
					}
				}
			}
			return m_iRet;
		}
		
		protected void onPostExecute(Integer val)
		{
			// Only -2 and -3 show a message; -1, zero and other values stay silent.
			if( -1 != m_iRet )
			{
				if( -2 == m_iRet )
				{
					new QuickToastTask( this.m_clCtx, R.string.error_conferencemode_cannot_use, 3000 ).execute("");
				}
				else if( -3 == m_iRet )
				{
					new QuickToastTask( this.m_clCtx, R.string.error_conferencemode_connect_pj, 3000 ).execute("");
				}
			}
		}
	}
	
	private void dispose()
	{
		
	}

	/**
	 * clMisCommand
	 */
	public static class clMisCommand extends AsyncTask<Object,Object,Object>
	{
		int iType		= 0;
		private int selectMode	= -1;
		private int iNewPos		= -1;
		int iLivePrePos			= 0;
		String ipStr			= null;
		
		/**
		 * clMisCommand
		 * @param iPrePos
		 * @param commandNum
		 * @param selectStyle
		 * @param iSetPos
		 * @param tmpipStr
		 */
		public clMisCommand(int iPrePos, int commandNum, int selectStyle, int iSetPos, String tmpipStr )
		{
			iType		= commandNum;
			selectMode	= selectStyle;
			iNewPos		= iSetPos;
			iLivePrePos	= iPrePos;
			ipStr		= tmpipStr;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Object doInBackground(Object... arg0)
		{
			boolean result;
			try
			{
				// In all-display mode with this mode and style combination, type 11 is sent first.
				// Then up to five 500 ms waits allow for m_allDisplayMode to clear before the
				// requested change is sent.
				if( iType == 21 && true == m_allDisplayMode )
				{
					int pjMode = ServiceController.getInstance().getPjMode();
					if( ( pjMode == 3 && selectMode != 2 ) ||
							( pjMode == 4 && selectMode != 3 ) )
					{
						Log.d( "DEBUG", "ALL Display ENTER Command Wait Start" );
						ProjectorStatus pjStatus = ServiceController.getInstance().getConnectedProjector();
						ServiceController.getInstance().setStyleChange( iLivePrePos, 11, -1, -1, pjStatus.getPjIpAddr() );
						int i;
						for( i=0; i<5; i++ )
						{
							try{
								java.lang.Thread.sleep( 500 );
							}catch(InterruptedException e){
								e.printStackTrace();
							}
							if( this.isCancelled() )
							{
								break;
							}
							if( !m_allDisplayMode )
							{
								Log.d( "DEBUG", "ALL Display ENTER Command Wait End" );
								break;
							}
						}
						if( i > 5 ) return null;
					}
				}
				ServiceController.getInstance().setStyleChange( iLivePrePos, this.iType, selectMode, iNewPos, ipStr );
				result = false;
				// result starts false, so at least one 500 ms wait happens before the first status
				// read. The loop ends only on a true status or on cancellation.
				do
				{
					if( true == result ) break;
					try
					{
						java.lang.Thread.sleep( 500 );
					}
					catch( InterruptedException e )
					{
						e.printStackTrace();
					}
					result = ServiceController.getInstance().getStyleChangeStatus();
					if( this.isCancelled() ) break;
				}while( true );
			}
			catch( RemoteException e )
			{
				e.printStackTrace();
			}
			return null;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			try
			{
				// Cancelling the task also cancels the pending style change in the service.
				ServiceController.getInstance().cancelStyleChange();
			}
			catch( RemoteException e )
			{
				e.printStackTrace();
			}
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		protected void onPostExecute( Object result )
		{
			super.onPostExecute( result );
		}
		
		@Override
		protected void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
		}
	}

}
