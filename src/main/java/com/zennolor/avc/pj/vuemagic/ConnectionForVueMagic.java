/*
 * Runs one TCP session that streams JPEG frames to a remote display server and follows the
 * server's control messages. The constructor wraps the socket in TcpSocketOperation and starts
 * TransmissionCheckOperation. That thread does the handshake, learns the server resolution and
 * starts TransmissionSendOperation. It then loops reading messages that update the shared fields
 * m_iModeOfConnect, m_bSendOk, m_bPjDisplayMode and m_bConnectOverlapped. Callers queue bitmaps
 * through requestImageSend(Bitmap); the send thread fits each one into a black canvas sized from
 * the live type, compresses it and writes one framed packet through requestImageSend(Rect, byte[],
 * int). requestChangePosition starts a ChangeViewPositionOperation that pauses sending while it
 * exchanges layout messages, and shutdown is requestStop followed by destructor.
 */
package com.zennolor.avc.pj.vuemagic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.zennolor.avc.pj.WMService;
import com.zennolor.avc.pj.WMUtility;
import com.zennolor.avc.pj.app.VueMagic.VueMagicConstantValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * Built around an already connected socket; every network write from the worker threads goes
 * through the single TcpSocketOperation, whose synchronized send methods keep writes from
 * interleaving.
 */
public class ConnectionForVueMagic {
	private Socket m_clConnectionSocket = null;	//接続コネクションソケット
	/**
	 * Keeps the send thread's loop and the live receive loop running; requestStop, destructor and
	 * the send thread's destoractor clear it.
	 */
	private Boolean m_bConnect = false;	//SocketがOpenされているかのチェック
	private TransmissionCheckOperation m_clTransmission = null;	//送受信制御用スレッド情報
	private TcpSocketOperation m_clTcpClientOperation= null;	//ソケット操作情報
	private boolean m_bSendKeepAlive = false;
	/**
	 * Layout index from 1 to 7: type 1 uses the whole server size, types 2 and 3 use half the
	 * width, and types 4 to 7 use half of both sides, as computed by setLiveType and setImageSize.
	 */
	private int			m_iLiveType = 1;
	/**
	 * Bit flags read by the send thread (bit 1 lets frames go out) and by requestChangePosition
	 * (bits 1 and 2); the receive side stores 17 at live start and for a foreground status, 18
	 * after a background status, and 0 on disconnect.
	 */
	private int			m_iModeOfConnect = 0;	//接続モード
	private Rect		m_clPreRect = new Rect( 0, 0, 0, 0 );	//前回の画像サイズ大きさ比較用
	/**
	 * Size of the frame being sent; the send thread refreshes it with setImageSize before each
	 * frame and builds its canvas from it.
	 */
	private Rect		m_clNowRect = new Rect( 0, 0, 0, 0 );	//現在の画像サイズ
	/**
	 * Hold the base image size during the handshake and are then overwritten with the server size
	 * from its reply, so any size computed before that point is zero.
	 */
	private int				m_iWidth	= 0;		//画像幅
	private int				m_iHeight	= 0;		//画像高さ
	private TransmissionSendOperation		m_clImageSendThread	= null;	//画像送信用スレッド情報
	/**
	 * Copy of the rectangle given to the constructor; its width and height are the image size sent
	 * during the handshake.
	 */
	private Rect		m_clBaseImage = new Rect( 0, 0, 0, 0 );
	/**
	 * Cleared when a CHANGE_BACKGROUND byte arrives; while it is false, the handshake asks for the
	 * status a second time before it sends the window size.
	 */
	private boolean		m_bPjDisplayMode = true;	//PJの表示モード
	/**
	 * Set when a 0x70 message arrives; makes the handshake run an extra status and window size
	 * exchange before going live.
	 */
	private boolean		m_bConnectOverlapped = false;
	/**
	 * While true, the live receive loop stops reading and resets its timeout, and the send thread
	 * discards queued frames instead of sending them.
	 */
	private boolean	m_bViewPosition = false;	// Change position開始時にtrue、終了時にfalseになる
	/**
	 * Once true, sends and reads in TcpSocketOperation stop, sendImage ignores new bitmaps and
	 * every receive loop returns.
	 */
	private boolean		m_bConnectCancel = false;
	/**
	 * True only from live start until the receive thread ends; requestImageSend(Rect, byte[], int)
	 * drops frames while it is false.
	 */
	private boolean 	m_bSendOk = false;
	private WMService m_clWmService = null;
	/**
	 * Set by foreground status messages; the live loop then requeues the cached bitmap on each
	 * DISPLAY_UPDATE_MSG, up to three times.
	 */
	private boolean		m_bRepeatSend = false;
	/**
	 * Stops the receive thread from reporting its final error to m_clWmService after a stop the
	 * caller asked for.
	 */
	private boolean		m_bReqDisconnect = false;
	/**
	 * Held by the live receive loop around each read and by ChangeViewPositionOperation for its
	 * whole exchange, so the 0x65 reply that the exchange waits for is not consumed by the other
	 * reader.
	 */
	private final Object	m_clRecvLock = new Object();	//受信ストリーム読み出しの排他
	
	//コンストラクタ
	//コネクションソケット、ライブタイプ、ベースとなる画像、WMService情報
	ConnectionForVueMagic( Socket clSocket, int iType, Rect clRect, WMService clWmService )
	{
		m_iLiveType = iType;	//ライブタイプのセット
		m_bConnect = true;
		m_clConnectionSocket = clSocket;	//コネクションソケットセット
		//ソケット操作の生成
		m_clTcpClientOperation = new TcpSocketOperation( m_clConnectionSocket );

		//受信スレッドの生成とスレッドの起動
		m_clTransmission =new TransmissionCheckOperation( m_clTcpClientOperation );
		m_clTransmission.start();
		m_clBaseImage.set( clRect );	//ベース画像の横幅、縦幅コピー
		m_clWmService = clWmService;
		// m_iWidth and m_iHeight are still zero here, so the returned rectangle is empty and
		// discarded; the call only logs a type outside 1 to 7.
		setLiveType( m_iLiveType );	//送信する画像の縦横サイズを設定
	}
	
	//デストラクタ
	public void destructor(){
		int i=0;
		
		// The flags are cleared first so the send loop, the receive loops and any polling
		// recvMessage can leave. Each wait loop below then sleeps 500 ms per round while its
		// thread still reports m_bExit true and is alive, giving up after ten rounds, about five
		// seconds.
		m_bSendOk = false;
		//送信スレッド、受信スレッドの終了を待つ
		m_bConnect = false;
		m_bConnectCancel = true;
		for(i=0;i<10;i++){
			if(null != m_clImageSendThread){
				if(false== m_clImageSendThread.m_bExit){
					// m_bExit false means run has already finished, so no waiting is needed.
					break;
				}
				else{
					if(true == m_clImageSendThread.isAlive()){
						try {
							Thread.sleep( 500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if(null != m_clImageSendThread){
			m_clImageSendThread.destoractor();
		}
		m_clImageSendThread = null;

		for(i=0;i<10;i++){
			if(null != m_clTransmission){
				if(false  == m_clTransmission.m_bExit){
					break;
				}
				else{
					if(true == m_clTransmission.isAlive()){
						try {
							Thread.sleep( 500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		if(null != m_clTransmission){
			m_clTransmission.destructor();
		}
		m_clTransmission = null;
		if(null != m_clConnectionSocket ){
			// The socket is closed here only when it reports not connected; the receive thread's
			// finally block closes it through closeSocket in any case.
			if(false ==  m_clConnectionSocket.isConnected()){
				try {
					m_clConnectionSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		m_clConnectionSocket = null;
	}
	
	/**
	 * 接続モードを返す
	 * 
	 * @return 接続モード
	 */
	public int getConnectionMode(){ return m_iModeOfConnect; }
	
	/**
	 * Sends DISCONNECT_REQUEST, then blocks further frames and clears m_bConnect, which ends the
	 * send loop and the live receive loop. m_bReqDisconnect keeps the resulting error from
	 * reaching m_clWmService. Always returns false.
	 */
	public boolean requestStop(){
		m_bReqDisconnect = true;
		if(null != m_clTcpClientOperation){
			m_bSendOk = false;
			m_clTcpClientOperation.sendMessage( VueMagicConstantValue.DISCONNECT_REQUEST );
		}	
		m_bConnect = false;

		return false;
	}
	
	/**
	 * This method and requestCertification do nothing and return false.
	 */
	public boolean requestStart(){
		return false;
	}
	
	public boolean requestCertification(){
		return false;
	};
	
	/**
	 * Sets m_clNowRect from the server size in m_iWidth and m_iHeight; for example, 1920x1080 with
	 * type 4 gives 960x540, and with type 2 gives 960x1080. Types outside 1 to 7 leave m_clNowRect
	 * unchanged.
	 */
	public void setImageSize( int iType ){
		int iWidth = m_iWidth;
		int iHeight = m_iHeight;
		//画像サイズの設定
		if( iType == 1){	//1画面
			m_clNowRect.set( 0, 0, iWidth, iHeight );
		}
		else if( iType == 2){	//2画面左
			m_clNowRect.set( 0, 0, iWidth/2, iHeight );
		}
		else if( iType == 3){	//2画面右
			m_clNowRect.set( 0, 0, iWidth/2, iHeight );
		}
		else if( iType == 4){	//4画面-1
			m_clNowRect.set( 0, 0, iWidth/2, iHeight/2 );
		}
		else if( iType == 5){	//4画面-2
			m_clNowRect.set( 0, 0, iWidth/2, iHeight/2 );
		}
		else if( iType == 6){	//4画面-3
			m_clNowRect.set( 0, 0, iWidth/2, iHeight/2 );
		}
		else if( iType == 7){	//4画面-4
			m_clNowRect.set( 0, 0, iWidth/2, iHeight/2 );
		}
	}
	
	/**
	 * Returns a new rectangle for the type without changing any field. The 1280x800 default
	 * survives only for types outside 1 to 7, which are also logged. With a server size of
	 * 1280x800, type 3 gives 640x800.
	 */
	public Rect setLiveType( int iType ) 
	{
		Rect clRect = new Rect( 0, 0, 1280, 800 );

		//画像サイズの設定
		if( iType == 1){	//1画面
			clRect.set( 0, 0, m_iWidth, m_iHeight );
		}
		else if( iType == 2){	//2画面左
			clRect.set( 0, 0, m_iWidth/2, m_iHeight );
		}
		else if( iType == 3){	//2画面右
			clRect.set( 0, 0, m_iWidth/2, m_iHeight );
		}
		else if( iType == 4){	//4画面-1
			clRect.set( 0, 0, m_iWidth/2, m_iHeight/2 );
		}
		else if( iType == 5){	//4画面-2
			clRect.set( 0, 0, m_iWidth/2, m_iHeight/2 );
		}
		else if( iType == 6){	//4画面-3
			clRect.set( 0, 0, m_iWidth/2, m_iHeight/2 );
		}
		else if( iType == 7){	//4画面-4
			clRect.set( 0, 0, m_iWidth/2, m_iHeight/2 );
		}
		else
		{	// 想定外のタイプのときエラー出力
			Log.e("ConnectionForVueMagic", "setLiveType : " + iType );
		}
		
		return	clRect;
	}
	
	//黒色のBitmapを作成
	public Bitmap createBlackBitmap()
	{
		Bitmap clBitmap = null;

		try
		{
			// Returns null when allocation fails, including before the handshake has set m_iWidth
			// and m_iHeight, because createBitmap rejects a zero size with an exception that is
			// caught below.
			clBitmap = Bitmap.createBitmap( m_iWidth, m_iHeight, Bitmap.Config.RGB_565 );
		} 
		catch ( OutOfMemoryError e )
		{
			e.printStackTrace();
		} catch ( Exception e )
		{
			e.printStackTrace();
		}

		if( clBitmap != null ){
			clBitmap.eraseColor( Color.BLACK );
		}
		
		return clBitmap;
	}

	
	
	//画像送信要求
	public boolean requestImageSend( Bitmap clBmp )
	{
		// Frames are queued only after the handshake has created the send thread; bitmaps passed
		// in earlier are dropped. Always returns false.
		if(null != m_clImageSendThread){
			m_clImageSendThread.sendImage( clBmp );
		}
		
		return false;
	}
	
	//画像サイズ、画像データ、画像データの長さ
	public boolean requestImageSend( Rect clRect, byte[] m_JpegData, int iLength )
	{
		Log.d("requestImageSend", "Send Image " + iLength );
		
		// Frames are dropped until live start sets m_bSendOk.
		if( m_bSendOk == false )
			return false;
		
		int iDataSize = iLength;
		
		if(m_clTcpClientOperation != null)
		{
			// Locking the socket operation keeps the marker, header and data contiguous, because
			// its send methods synchronize on the same object, so no other thread can write
			// between them.
			byte[] buff = new byte[20];
			//フレーム開始
			synchronized( m_clTcpClientOperation )
			{
		    // Each frame starts with the four bytes 00 00 00 01.
		    buff[0] = 0x00;	buff[1] = 0x00;	buff[2] = 0x00;	buff[3] =  0x01;
			m_clTcpClientOperation.sendMessage( buff, 0, 4 );
			
			Arrays.fill(buff, (byte)0);
			// Left, top, width and height each go out as 16-bit big-endian values, so values above
			// 65535 lose their high bits.
			buff[0] = (byte) ( ( clRect.left & 0xff00 ) >> 8 );	buff[1] = (byte) ( ( clRect.left & 0xff ) );
			buff[2] = (byte) ( ( clRect.top & 0xff00 ) >> 8	);	buff[3] = (byte) ( ( clRect.top & 0xff ) );
			buff[4] = (byte) ( ( clRect.width() & 0xff00 ) >> 8 );	buff[5] = (byte) ( ( clRect.width() & 0xff ) );
			buff[6] = (byte) ( ( clRect.height() & 0xff00 ) >> 8 );	buff[7] = (byte) ( ( clRect.height() & 0xff ) );
			buff[8] = 0x00;	buff[9] = 0x00;	buff[10] = 0x00;	buff[11] = 0x20;
			//画像データヘッダ（データ長は7bitずつ格納）
			buff[12] = (byte)0x090; buff[13] = (byte)( ( iDataSize & 0x7f ) | 0x80 );	buff[14] = (byte)( ( iDataSize >> 7 & 0x7F ) | 0x80 ); buff[15] = (byte)( ( iDataSize >> 14 & 0x7F) );
			m_clTcpClientOperation.sendMessage( buff, 0, 16 );

			//画像データ
			m_clTcpClientOperation.sendMessage( m_JpegData, 0, iDataSize);
			}
		}

		// Always returns false, even after a write.
		return false;
	}

	
	
	//表示位置変更要求
	public boolean requestChangePosition( int iType)
	{
		// Proceeds when bit 2 of the mode is set, or when bit 1 is set and the type changes. With
		// mode 17 and type 1, asking for 4 proceeds, while asking for 1 does nothing. Mode 18
		// always proceeds.
		if(( 2 == ( m_iModeOfConnect & 2 ) )
				|| (  ( 1 == ( m_iModeOfConnect & 1 ))  && ( iType != m_iLiveType )  )) 
		{
			m_iLiveType = iType;
			// The returned rectangle is discarded; setImageSize then resizes m_clNowRect before
			// the position exchange runs on its own thread.
			setLiveType( m_iLiveType );
			setImageSize( m_iLiveType );
			new ChangeViewPositionOperation( iType ).start();
		}
		return false;
	}

	//表示位置変更中か
	public boolean checkRequestChangePosition()
	{
		return m_bViewPosition;
	}
	
	/**
	 * Socketの送受信操作
	 */
	private class TcpSocketOperation
	{
		    private Socket m_clSocket = null;	//Socket情報
		    private InputStream m_clInStream = null;	//Receive stream 
		    private OutputStream m_clOutStream = null;	//Send stream 
			private Semaphore semaphore = null;	//セマフォ情報
		    TcpSocketOperation(Socket Sock)
		    {
		    	super();
		    	m_clSocket  = Sock;
		        //Stream情報を初期化
		    	m_clInStream =null;
		        m_clOutStream=null;
		        try
		        {
		            // If either stream cannot be opened, it stays null; recvMessage then returns
		            // at once, and a send fails inside its broad catch.
		            m_clInStream = m_clSocket.getInputStream();
		            m_clOutStream = m_clSocket.getOutputStream();
		        }
		        catch ( IOException e )
		        {
		            e.printStackTrace();
		        }
		    	// A single permit, so only one write runs at a time, on top of the synchronized
		    	// send methods.
		    	semaphore = new Semaphore(1);
		    }
		    //Socketをクローズする 
		    public void closeSocket()
		    {
		        try
		        {
		        	if ( null != m_clInStream ) {
		        		m_clInStream.close();
					}
		        }
		        catch ( IOException e )
		        {
		            e.printStackTrace();
		        }
		        try
		        {
		        	if ( null != m_clOutStream ) {
		        		m_clOutStream.close();
					}
		        }
		        catch ( IOException e )
		        {
		            e.printStackTrace();
		        }
		        try
		        {
		        	if ( null != m_clSocket ) {
		        		m_clSocket.close();
					}
		        }
		        catch ( IOException e )
		        {
		            e.printStackTrace();
		        }


		    	// After closing, a send throws on the null semaphore; the broad catch in
		    	// sendMessage absorbs it, and the finally block skips the release.
		    	semaphore = null;
		    }
		   
	
			
			/**
			 * Errors are logged and swallowed, so callers cannot tell whether the bytes were
			 * written; once m_bConnectCancel is set, nothing is sent.
			 */
			public synchronized void sendMessage( byte [] msg, int iOff , int len  )
			{
				if( true == m_bConnectCancel ){
					return;
				}

					try {
						semaphore.acquire();
		                m_clOutStream.write(msg, iOff , len);
		                m_clOutStream.flush();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.e("TcpSocketOperation","InterruptedException sendMessage");
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("TcpSocketOperation","IOException sendMessage");
					} catch (Exception e) {
						Log.e("TcpSocketOperation","sendMessage");
						return;
					} finally{
						if(semaphore != null){
							semaphore.release();
						}
					}
			}

			//データを送る
			public synchronized void sendMessage( byte [] msg )
			{
				if( true == m_bConnectCancel ){
					return;
				}
					try {
						semaphore.acquire();
		    			Log.e("TcpSocketOperation","sendMessage write msg:"+msg.length);
		                m_clOutStream.write(msg);
		                m_clOutStream.flush();
					} catch (InterruptedException e) {
						e.printStackTrace();
		    			Log.e("TcpSocketOperation","InterruptedException");
					} catch (IOException e) {
						e.printStackTrace();
		    			Log.e("TcpSocketOperation","IOException");
	
					} catch (Exception e) {
		    			Log.e("TcpSocketOperation","sendMessage");
						return;
					} finally{
						if(semaphore != null){
							semaphore.release();
						}
					}
			}
		    
		  //データを受け取る　受け取ったsizeが必要なsizeを満たすまでブロック入る
		    public boolean recvMessage( byte [] msg, int iSize ) throws OwnExceptionForVueMagic
		    {
		        // Reads exactly iSize bytes into msg after zeroing all of it, polling available()
		        // and sleeping 100 ms whenever nothing is buffered instead of blocking in read.
		        // Returns true when every byte has arrived. A null stream, a null or unconnected
		        // socket, or an IOException ends the loop early; the size check then throws error
		        // 32769 unless the count already matched. A size of zero returns true at once, and
		        // a negative size also throws.
		        int     iReadSize = 0;
		        int        iReadCount = 0;
		        int i = 0;
		        boolean bRet = false;

				Arrays.fill(msg, (byte)0);

		        for ( ; ; )
		        {
		            try
		            {
		                if (iReadCount >= iSize )
		                {
		                    bRet = true;
		                    break;
		                }
		                if( null == m_clInStream ){
		                    bRet = true;
		                	break;
		                }
		                // Cancellation throws error 0, which the receive thread treats as no error
		                // and does not report.
		                if( true == m_bConnectCancel ){
		                	throw new OwnExceptionForVueMagic( 0, "NONE" );
		                }

		                if (  iSize > iReadCount ) 
		                {
		                	int iVaild = m_clInStream.available();
		                    if ( iVaild > 0 ){
		                        iReadSize = m_clInStream.read(msg, iReadCount, iSize - iReadCount);
		                    }
		                    else{
		                        iReadSize = -1;
		                    }

		                    if ( iReadSize > 0 )
		                    {
		                        iReadCount += iReadSize;
		                        // The idle counter restarts after each read, so the limit applies
		                        // to a stretch of silence, not to the whole message.
		                        i = 0;	//受信できたので待ち回数をリセット
		                        continue;
		                    }
		                    else if (iReadSize < 0)
		                    {
		                        if(null == m_clSocket){
		                        	bRet = true;
		                        	break;
		                        }
		                        if ( false == m_clSocket.isConnected())
		                        {
		                        	Log.d("TcpSocketOperation","no connect");
		                        	bRet = true;
		                             break;
		                        }

		                        i++;
		                        // More than 100 empty polls of 100 ms, roughly ten seconds with no
		                        // data, ends the wait and leads to the short-read exception.
		                        if ( i > 100)
		                        {
		                            break;
		                        }
		                        //ソケットにエラーはなく、受信バッファにデータが入っていないだけなので１００mSecスリープ
		                        try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
		                    }
		                }
		            }
		            catch (IOException ex3)
		            {
		                ex3.printStackTrace();
	        			Log.e("TcpSocketOperation","IOException");
		                bRet = true;
		                break;

		            }
		            catch (Exception ex2)
		            {
		                ex2.printStackTrace();
	        			Log.e("TcpSocketOperation","Exception");
		                bRet = true;
		            	break;
		            }
		        }

		        if ( iReadCount != iSize  )
		        {
		    		Log.e("TcpSocketOperation","Not Enough data : "+iSize+" != "+iReadCount );
		            throw new OwnExceptionForVueMagic( 32769, "CONNECTION" );
		        }
		        else
		        {
		            return bRet;
		        }
		    }
	}
	
	//送信画像のパッケージ
	class SendPackage 
	{
		private Bitmap m_clBitmap;	//ビットマップ情報
		private Rect m_clRect;	//画像情報
		private ByteArrayOutputStream m_clByteArrayOut;	//byte配列の読み出し情報
		private int m_iQual;	//JPGQUALITY値

		//コンストラクタ
		public SendPackage( Bitmap clBitmap )
		{
			m_clBitmap = null;
			m_clRect = null;
			m_clByteArrayOut = null;
			// JPEG quality used by both compression methods.
			m_iQual = 30;
			// Copies the bitmap so the queued frame no longer depends on the caller's bitmap; a
			// null bitmap throws here, which sendImage catches and logs.
			m_clBitmap = clBitmap.copy( clBitmap.getConfig(), true	);

		}

		public void destructor() 
		{            
			if( null != m_clBitmap ){
				if( false ==m_clBitmap.isRecycled() ){
					m_clBitmap.recycle();
				}
			}
			m_clBitmap = null;
			m_clRect = null;
			if( null != m_clByteArrayOut ){
				try {
					m_clByteArrayOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			m_clByteArrayOut = null;
		}

		
		/**
		 * Draws the stored bitmap onto the caller's canvas, which the send thread sizes to
		 * m_clNowRect. The bitmap is scaled to fit with its aspect ratio kept and centred on
		 * black. Returns false if drawing throws.
		 */
		public boolean createSendImageData( Canvas clBaseCanvas )
		{
			boolean bRet = false;
			
			try
			{
				clBaseCanvas.drawColor( Color.BLACK );
	
				//書き込む位置決め
				Rect clSrc = new Rect( 0, 0, m_clBitmap.getWidth(), m_clBitmap.getHeight() );
	
				// Casting to double before dividing keeps each ratio from truncating to zero in
				// integer division.
				double fZoom = 1.0;	//ズーム率
				
				
				//順番気を付けろ
				fZoom = fZoom * (double)m_clNowRect.width()/(double)clSrc.width();

				double fHeightZoom = 1.0;
				fHeightZoom = fHeightZoom * (double)m_clNowRect.height()/(double)clSrc.height();
				
				// The smaller ratio wins so that both sides fit; a 1280x720 bitmap in a 640x800
				// frame gives ratios 0.5 and 1.11, so it becomes 640x360.
				if( fZoom > fHeightZoom ){
					fZoom = fHeightZoom;
				}
			
				//目的ポジジョン
				Rect clPasingRect = new Rect( 0, 0, ( int )( clSrc.width() * fZoom), 
						( int )( clSrc.height() * fZoom )	);
		
				// Centring offsets: for that example, iX is 0 and iY is 400 - 180 = 220, giving
				// the rectangle from 0,220 to 640,580.
				int iX =(int) (m_clNowRect.width()/2 - clPasingRect.width()/2);
				int iY =(int) (m_clNowRect.height()/2 - clPasingRect.height()/2);
				clPasingRect.set(iX, iY, iX+clPasingRect.width(), iY+clPasingRect.height());		

				try
				{	
					clBaseCanvas.drawBitmap( m_clBitmap, clSrc, clPasingRect, null );
				}
				catch (Exception ex)
				{
					return bRet;
				}

				bRet = true;
			}
			catch (Exception ex)
			{
			}

			return bRet;
		}

		
		/**
		 * Returns null for a null bitmap; if compression throws, the stream may be empty, which
		 * the send thread checks with size() before sending.
		 */
		public ByteArrayOutputStream getSendImageData( Bitmap clSendImage )
		{
			
			ByteArrayOutputStream clOutput =null;

			if( clSendImage != null )
			{
				//JPG圧縮
				try
				{
					clOutput = new ByteArrayOutputStream();

					clSendImage.compress( Bitmap.CompressFormat.JPEG, m_iQual, clOutput );
				}
				catch ( Exception e )
				{
				}
			}
			
			return clOutput;
		}


		
		/**
		 * Scales the stored bitmap to exactly the given size, without keeping its aspect ratio,
		 * and keeps the JPEG stream in m_clByteArrayOut so destructor can close it; on failure it
		 * returns whatever that field already held.
		 */
		public ByteArrayOutputStream createJpeg( Rect clNowRect )
		{
			try
			{
				Bitmap clBitmap = Bitmap.createScaledBitmap(m_clBitmap,clNowRect.width(), clNowRect.height(), true);
				if(null != clBitmap){
					m_clByteArrayOut = new ByteArrayOutputStream();
					clBitmap.compress( Bitmap.CompressFormat.JPEG, m_iQual, m_clByteArrayOut );
				}
			}
			catch ( Exception e )
			{
			}
			return m_clByteArrayOut;
		}
	}

	
	//送信スレッドオペレーション
	class TransmissionSendOperation extends Thread
	{
		//送信リスト
		private ArrayList<SendPackage> m_clSendPackage = new ArrayList<SendPackage>();
		private Bitmap	m_clSendImageData = null;	//送信画像情報
		/**
		 * Copy of the newest bitmap given to sendImage, sent again by doSendCacheData.
		 */
		private Bitmap	m_clCacheBitmap = null;	//キャッシュ画像情報
		private Canvas 	m_clSendImageCanvas = null;	//送信キャンバス
		private Rect m_clPreRect = new Rect( 0, 0, 0, 0 );	//前回の画像サイズ大きさ比較用
		/**
		 * Guards m_clSendPackage between sendImage on caller threads and run on this thread.
		 */
		private Semaphore	m_clSemaphplist = null;
		/**
		 * True while run is looping; the outer destructor waits on it.
		 */
		public boolean		m_bExit = false;
		//コンストラクタ
		public TransmissionSendOperation()
		{
			m_clSendPackage.clear();
			m_clSemaphplist = new Semaphore(1);
		}
		
		//デストラクタ
		public void destoractor()
		{
			// Clearing m_bConnect stops the run loop at its next check; the outer destructor calls
			// this only after waiting for that loop.
			m_bConnect = false;
			try{
				if(null != m_clSemaphplist){
					m_clSemaphplist.release();
				}
				m_clSemaphplist = null;
				m_clSendPackage = null;
			    if( null != m_clSendImageCanvas )
			    {
				    m_clSendImageCanvas.setBitmap(null);
					m_clSendImageCanvas=null;
			    }
			    if(null != m_clSendImageData){
					if(false == m_clSendImageData.isRecycled()){
						m_clSendImageData.recycle();
					}
					m_clSendImageData=null;
			    }
				m_clPreRect=null;
			}
			catch(Exception e){

			}
		}

		//キャッシュ画像を送信リストに追加
		public void doSendCacheData()
		{
			// Requeues the last bitmap so the server gets a frame at once after live start, a
			// position change or a status change. Before any bitmap has arrived, the null cache
			// makes SendPackage throw, and sendImage catches and logs that.
			sendImage( m_clCacheBitmap );
		}

		//画像を送信リストに追加
		public void sendImage( Bitmap clBitmap )
		{
			if( true == m_bConnectCancel ){
				return;
			}

			try {
				m_clSemaphplist.acquire();
				// The queue holds at most two frames: the oldest is kept and the newer pending one
				// is replaced, so [A, B] plus C becomes [A, C].
				if(2<=m_clSendPackage.size()){
					m_clSendPackage.remove( 1 );
				}
				SendPackage clTmp = new SendPackage( clBitmap );	//送信画像情報取得
				m_clSendPackage.add( clTmp );
				// A separate copy is kept because packages leave the queue once they are sent.
				m_clCacheBitmap = clBitmap.copy( clBitmap.getConfig(), true	);

			}catch( Exception e ){
				Log.d( "sendImage", "exception : " + e.toString());
			}
			finally{
				if(null != m_clSemaphplist){
					m_clSemaphplist.release();
				}
			}
		}

		//背景作成
		public void createBaseImage()
		{
			// Replaces the canvas and its ARGB_8888 bitmap with new ones at the m_clNowRect size,
			// recycling the old bitmap first.
			if( m_clSendImageCanvas != null)
			{
				m_clSendImageCanvas.setBitmap(null);
				m_clSendImageCanvas=null;
			    if(null != m_clSendImageData){
					if(false == m_clSendImageData.isRecycled()){
						m_clSendImageData.recycle();
					}
			    }
			    m_clSendImageData=null;
			}

			m_clSendImageData = Bitmap.createBitmap( m_clNowRect.width(), 
					m_clNowRect.height(), Bitmap.Config.ARGB_8888	);
			m_clSendImageCanvas  = new Canvas( m_clSendImageData );
			m_clSendImageCanvas.drawColor( Color.BLACK	 );
		}

		//キャンバス処理、リサイズ処理、送信リスト処理
		public void run()
		{
			// Rounds start 100 ms apart and drop to 33 ms while frames are queued.
			int iNotifySlaptime = 100;
			m_bExit = true;
			while( true == m_bConnect && (true == m_clConnectionSocket.isConnected()))
			{
				if( true == m_bConnectCancel )
					break;
				
				{
					// Without bit 1, nothing is sent; removing the head once per round keeps only
					// the newest frame.
					if( 1 !=  (m_iModeOfConnect & 1 ) ){
						try {
							m_clSemaphplist.acquire();
							if(1<m_clSendPackage.size()){
								m_clSendPackage.remove( 0 );
							}
						} catch (Exception e) {
						}finally{
							if(null != m_clSemaphplist ){
								m_clSemaphplist.release();
							}
						}
					}
					else{

						SendPackage clSendPackage = null;

						if( 0 < m_clSendPackage.size() ){
							// During a position change, a frame is taken only when a second one is
							// waiting, and the check below skips sending it, so a single frame
							// stays queued until the change ends.
							if(( true != m_bViewPosition  ) || ( 1 < m_clSendPackage.size() ) ){
									//送信
									try {
										m_clSemaphplist.acquire();
										clSendPackage =m_clSendPackage.get( 0	);//送信する画像を取得
										m_clSendPackage.remove( 0	);	//送信リストから画像を削除
									}catch (Exception e) {
									}finally{
										if(null != m_clSemaphplist ){
											m_clSemaphplist.release();
										}
									}
									
								if(( true != m_bViewPosition  ) && ( null != clSendPackage)){
									// m_clNowRect is refreshed before each frame so that a new
									// live type takes effect; the canvas is rebuilt when
									// m_clNowRect differs from m_clPreRect.
									setImageSize( m_iLiveType );	//画像の縦横サイズを設定
									//大きさが変わった場合に基本となる画像の作り直し
									if(	m_clPreRect.equals( m_clNowRect ) == false ){
										createBaseImage();
									}
									//画像送信
									clSendPackage.createSendImageData( m_clSendImageCanvas );
									Log.d("TransmissionSendOperation", "Image Send");

									ByteArrayOutputStream m_clByteArrayOut = clSendPackage.getSendImageData( m_clSendImageData );
									// Frames go through the m_bSendOk check in requestImageSend,
									// so frames built before live start are compressed but never
									// written.
									if((null != m_clByteArrayOut) && (m_clByteArrayOut.size() > 0 )){
										//送信
										requestImageSend( 
												m_clNowRect, m_clByteArrayOut.toByteArray(), m_clByteArrayOut.size() );
										try {
											m_clByteArrayOut.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}

					try {
						m_clSemaphplist.acquire();
						if(m_clSendPackage.size()>0){
							iNotifySlaptime = 33;	//送信リストにデータがある場合は約30fps
						}
						else{
							iNotifySlaptime = 100;
						}
					} catch (Exception e) {
					}finally{
						if(null != m_clSemaphplist){
							m_clSemaphplist.release();
						}
					}

					try {
						Thread.sleep(iNotifySlaptime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			m_clSendPackage.clear();
			m_clSendPackage = null;
			m_bExit = false;
		}
		
	}
	
	class ChangeViewPositionOperation extends Thread
	{
		private int m_iPosition;
 
		ChangeViewPositionOperation( int iPosition )
		{
			m_iPosition = iPosition;
		}
		
		/**
		 * Raises m_bViewPosition first, so the live receive loop stops reading and the send thread
		 * holds frames. If anything throws, only that flag is cleared, and the mode keeps its
		 * earlier value.
		 */
		public void run()
		{
			//表示位置変更
			try
			{
				//表示位置変更中フラグ
				m_bViewPosition = true;
				
				// Taking the receive lock waits for the live loop's read in progress to finish, so
				// this thread alone reads the reply.
				synchronized( m_clRecvLock )
				{
				//Change_layoutを送信
				Log.e("ChgViewPositionOpt","PositionSendStart");

				byte[] buffer = new byte[40];
				Arrays.fill(buffer, (byte)0);
				buffer[0] = 0x6e;
				buffer[1] = 0x00;
				// The third byte gives the view count: 1 for type 1, 2 for types 2 and 3, and 4
				// for types 4 to 7.
				if( 1 == m_iLiveType ){
					buffer[2] = 0x01;
				} else if( ( 2 == m_iLiveType ) || ( 3 == m_iLiveType ) ){
					buffer[2] = 0x02;
				} else {
					buffer[2] = 0x04;
				}
				buffer[3] = 0x01;

				m_clTcpClientOperation.sendMessage(buffer, 0, 4);


				buffer[0] = 0x00;
				buffer[1] = 0x01;
				buffer[2] = (byte)m_iLiveType;	//View番号のセット
				buffer[3] = 0x00;
				// The string from WMUtility.getIpAddr is copied from offset 4, so the 36-byte
				// block holds up to 32 bytes of it; a longer string would throw and end the change
				// through the catch below.
				String clIpAddress = WMUtility.getIpAddr();
				byte[] clIpByte = clIpAddress.getBytes();
				System.arraycopy(clIpByte, 0, buffer, 4, clIpByte.length);

				m_clTcpClientOperation.sendMessage(buffer, 0, 36);

				//受信バッファ
				byte[] message = new byte[ 100 ];
				int count = 0;
				Log.e("ChgViewPositionOpt","PositionRecvStart");
				// Reads messages until one starts with 0x65, giving up after twelve attempts; each
				// read can itself wait about ten seconds in recvMessage.
				while( true ){
					if(null == m_clTransmission){
						break;
					}

					if ( m_clTransmission.checkMessage( message, 10 ) ){
						if (  ( 0x65 == message[0] ) ){
							break;
						}
					}
					else{
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}	
					}
					
					if( count > 10 ){
						break;
					}
					count ++;	
				}
				}
				try {
					// The pause flag stays raised for one more second after the exchange, so
					// sending resumes only after that.
					Thread.sleep( 1000 );
				} catch (Exception e) {
				}

				Log.d("ConnectionForVueMagic", "Set Position end");
			
				//送信スレッドに画像を送信させる
				m_bViewPosition = false;
				// Sets mode 17 (1 | 16) so the send thread sends again, then requeues the cached
				// bitmap.
				m_iModeOfConnect = 1;
				m_iModeOfConnect |= 16;
				
				//キャッシュ画像を送信リストに追加
				if( m_clImageSendThread != null ){
					m_clImageSendThread.doSendCacheData();
				}
			}
			catch ( OwnExceptionForVueMagic e )
			{
				//例外だった場合は移行しない
				m_bViewPosition = false;
			}
			catch ( Exception e )
			{
				//例外だった場合は移行しない
				m_bViewPosition = false;
			}
		}
	}

	//受信スレッドオペレーション
	class TransmissionCheckOperation extends Thread
	{
		private TcpSocketOperation m_clTcpClient = null;
		/**
		 * True while run executes; the outer destructor waits on it.
		 */
		public boolean m_bExit = false;
		private boolean	m_bCanncel  = false;

		//コンストラクタ （処理ファイル情報）
		TransmissionCheckOperation( TcpSocketOperation clTcpClient )
		{
			m_clTcpClient = clTcpClient;
		}

		//デストラクタ
		public void destructor()
		{
			m_clTcpClient = null;
		}

		/**
		 * 受信スレッドオペレーション
		 */
		public void run()
		{
			byte [] message = new byte [100];
			byte [] buff = new byte [40];
			String clDeviceName = null;	//デバイス情報

			OwnExceptionForVueMagic ex = null; 
			// The handshake below is a fixed sequence of writes and exact-size reads; recvMessage
			// throws on any short read, which ends the thread through the catch blocks.
			m_bExit = true;
			m_bSendOk = false;
			try
			{
				//まず認証
				m_clTcpClient.sendMessage( VueMagicConstantValue.SEND_IMAGE_PASSWORD );
				m_clTcpClient.recvMessage( message, 24 );
				// Byte 23 of the first reply gives the length of the next part.
				m_clTcpClient.recvMessage( message, message[23] );

				//認証後
				buff[0] = 0x00;
				m_clTcpClient.sendMessage( buff, 0, 1 );

				//プロトコル
				System.arraycopy( VueMagicConstantValue.SEND_IMAGE_PROTOCOL, 0, buff, 0, 11 );
				//Protocol Mode
				buff[11] =  10;
				
				// Eleven protocol bytes plus the mode byte 10 form this 12-byte message.
				m_clTcpClient.sendMessage( buff, 0, 12 );
				m_clTcpClient.recvMessage( message, 12 );

				buff[0] = 0x00;
				buff[1] = 0x01;
				m_clTcpClient.sendMessage( buff, 0, 2 );

				buff[0] = 0x0F;
				m_clTcpClient.sendMessage( buff, 0, 1 );

				//データ長を受信してから本体を受信
				m_clTcpClient.recvMessage( message, 2 );

				// A two-byte big-endian length is followed by that many bytes; the buffer holds
				// 100 bytes, so a larger value fails the read and ends in the short-read
				// exception.
				int listSize = ( ( message[0] & 0xff ) << 8 ) + ( message[1] & 0xff );
				m_clTcpClient.recvMessage( message, listSize );
				
				buff[0] = 0x01;
				m_clTcpClient.sendMessage( buff, 0, 1 );

				buff[0] = 0x01;
				m_clTcpClient.sendMessage( buff, 0, 1 );

				m_clTcpClient.recvMessage( message, 1 );
		
				buff[0] = 0x00;
				m_clTcpClient.sendMessage( buff, 0, 1 );

				m_clTcpClient.recvMessage( message, 8 );

				// The name is cut to 15 characters, and byte 27 of the zeroed 28-byte block
				// carries its length.
				clDeviceName = Build.DISPLAY;
				// m_iWidth and m_iHeight hold the base image size until the server reply below
				// replaces them.
				Arrays.fill(buff, (byte)0);
				//Window Size(Width)
				m_iWidth = m_clBaseImage.width();
				//Window Size(Height)
				m_iHeight = m_clBaseImage.height();
				setLiveType( m_iLiveType );
				//Size of image
				buff[0] = (byte) ( ( m_clBaseImage.width() & 0xff00 ) >> 8 );
				buff[1] = (byte) ( ( m_clBaseImage.width() & 0xff ) );
				buff[2] = (byte) ( ( m_clBaseImage.height() & 0xff00 ) >> 8 );
				buff[3] = (byte) ( ( m_clBaseImage.height() & 0xff ) );

				//Device Name length
				if( 15 < clDeviceName.length() ){
					buff[27] = 15;
					clDeviceName = clDeviceName.substring(0, 15);
				}
				else{
					buff[27] = (byte)clDeviceName.length();
				}
				m_clTcpClient.sendMessage( buff, 0, 28 );

				try {
					Thread.sleep(100);
				} catch (Exception e2) {
				}

				//送信スレッドの生成とスレッドの起動
				m_clImageSendThread = new TransmissionSendOperation();
				m_clImageSendThread.start();

				byte[] wname = clDeviceName.getBytes();
				m_clTcpClient.sendMessage( wname );
				m_clTcpClient.recvMessage( message, 10 );

				//Server  size
				m_iWidth =( ( message[0] & 0xff ) << 8 ) + ( message[1] & 0xff );
				m_iHeight=( ( message[2] & 0xff ) << 8 ) + ( message[3] & 0xff );
				Rect clResolution = setLiveType( m_iLiveType );
				
				buff[0] = (byte) ( ( clResolution.width() >> 8 ) & 0xff );
				buff[1] = (byte) ( ( clResolution.width() & 0xff ) );
				//Size of image
				buff[2] = (byte) ( ( clResolution.height() >> 8 ) & 0xff );
				buff[3] = (byte) ( ( clResolution.height() & 0xff ) );
				m_clTcpClient.sendMessage( buff, 0, 4 );

				// Reads one byte per round: 0 enters mode setting, 1 waits 100 ms, and anything
				// else is logged before the loop reads again.
				while( true )
				{					
					if( true == m_bConnectCancel ){
						// Returning here still runs the finally block, which closes the socket.
						return;
					}
					
					m_clTcpClient.recvMessage( message, 1 );
			
					if(0 == message[0])	//ModeSetting
					{
						while( true )
						{
							if( true == m_bConnectCancel ){
								return;
							}
						
							// Stays in pre-setting reads until a 0x0d message arrives, then asks
							// for the status.
							if( checkMessagePreSetting( message, 10 )){
								if( 0x0d ==  message[0]){
									try {
										Thread.sleep(100);
									} catch (Exception e1) {
									}
									
									//CHECK_PJ_STATUSを送信
									m_clTcpClient.sendMessage( VueMagicConstantValue.CHECK_PJ_STATUS );
									
									while( true )
									{
										if( true == m_bConnectCancel ){
											return;
										}
										
										if ( checkMessage( message, 10 ) )
										{
											// After the status update, the two buffer setting
											// commands go out, followed by the window size for the
											// live type.
											if ( -126 == message[0] ) //STATUS_UPDATE_MSG
											{
												Log.d("ConnectionForVueMagic", "STATUS_UPDATE_MSG");
												
												try {
													Thread.sleep(100);
												} catch (Exception e1) {
												}

												Log.d("ConnectionForVueMagic", "I2SBUFFER_SETTING_CMD  Send ");
												m_clTcpClient.sendMessage( VueMagicConstantValue.I2SBUFFER_SETTING_CMD );
												m_clTcpClient.sendMessage( VueMagicConstantValue.I2SBUFFER_SETTING_CMD2 );

												// In background display mode, the status is
												// requested once more before the window size.
												if( false == m_bPjDisplayMode ){
													
													m_clTcpClient.sendMessage( VueMagicConstantValue.CHECK_PJ_STATUS );

													while( true )	{
														
														if( true == m_bConnectCancel ){
															return;
														}
														
														if( true == checkMessage( message, 10 ) )
														{
															if ( -126 == message[0] ) //STATUS_UPDATE_MSG
															{
																Log.d("ConnectionForVueMagic", "STATUS_UPDATE_MSG");
																break;
															}

															try {
																Thread.sleep(100);
															} catch (Exception e1) {
															}
														}
													}
												}
												
												
												Arrays.fill(buff, (byte)0);
												// The window size message is 0x66, 0, then width and
												// height as 16-bit big-endian values from
												// setLiveType.
												buff[0] = 0x66;
												buff[1] = 0x0;
												Rect clRect = setLiveType( m_iLiveType );
												buff[2] = (byte) ( ( clRect.width() & 0xff00 ) >> 8 );
												buff[3] = (byte) ( ( clRect.width() & 0xff ) );
												buff[4] = (byte) ( ( clRect.height()& 0xff00 ) >> 8 );
												buff[5] = (byte) ( ( clRect.height() & 0xff ) );
												Log.d("WIN_SIZE_CHANGE", "TransmissionCheckOperation 1" );
												m_clTcpClient.sendMessage( buff, 0, 6 );
												
												int nRecv101Count = 0;
												
												while( true )
												{
													if( true == m_bConnectCancel ){
														return;
													}
													
													if ( checkMessage( message, 10 ) )
													{
														// Two 101 (0x65) replies are needed, and
														// checkMessage answers each one with MULTI_FIN.
														if ( 101 == message[0] ) //WIN_SIZE_CHANGE_RES
														{
															nRecv101Count++;
															if( nRecv101Count == 2 )
															{	
																// When a 0x70 message has been seen, another status
																// round and a second window size request run, and
																// the loop waits for two DISPLAY_UPDATE_MSG (3)
																// messages before going live.
																if( ( true == m_bConnectOverlapped ) ){
																	Log.d("ConnectOverlapped", "true");

																	Log.d("ConnectOverlapped", "CHECK_PJ_STATUS");
																	m_clTcpClient.sendMessage( VueMagicConstantValue.CHECK_PJ_STATUS );
																
																	while( true )
																	{
																		if( true == m_bConnectCancel ){
																			return;
																		}
																		
																		if ( checkMessage( message, 10 ) )
																		{
																			if ( -126 == message[0] ) //STATUS_UPDATE_MSG
																			{
																				Log.d("ConnectionForVueMagic", "STATUS_UPDATE_MSG");
																				Log.d("ConnectOverlapped", "setWindowSizeChangeReq");
																				setWindowSizeChangeReq();

																				int count = 0;
																				while( true )
																				{
																					if( true == m_bConnectCancel ){
																						return;
																					}
																					
																					if ( checkMessage( message, 10 ) )
																					{
																						if ( 3 ==  message[0] ) 
																						{
																							count++;
																							if( count == 2 ) {
																								break;
																							}
																						}
																						else{
																							try
																							{
																								Thread.sleep(33);
																							}
																							catch ( Exception e1 )
																							{
																							}
																						}
																					}
																				}
																				break;
																			}
																			
																			try
																			{
																				Thread.sleep(50);
																			}
																			catch ( Exception e1 )
																			{
																			}
																		}
																	}
																}
																
																Log.d("ConnectionForVueMagic", "LIVE START");
																// Live start: mode 17 lets the send thread send,
																// m_bSendOk lets frames reach the socket, and the
																// cached bitmap is requeued so the server shows a
																// frame before the caller supplies a new one.
																m_iModeOfConnect = 16;
																m_iModeOfConnect |= 1;
																m_bSendOk = true;
																try
																{
																	Thread.sleep( 100	);
																}
																catch ( Exception e1 )
																{
																}
																
																//送信可能にした時間を記録し、受信の遅延をチェックする
																long lCheckTime = System.currentTimeMillis();	//遅延時間チェックのため

																//キャッシュ画像を送信リストに追加
																m_clImageSendThread.doSendCacheData();

																int iCount = 0;
																while( true == m_bConnect && (true == m_clConnectionSocket.isConnected()) )
																{	
																	if( true == m_bConnectCancel ){
																		break;
																	}
																	
																	//表示位置変更中は受信タイムアウトを起こさない
																	if( true == m_bViewPosition ){
																		try
																		{
																			Thread.sleep( 300 );
																		}
																		catch ( Exception e1 )
																		{
																		}
																		
																		//時間を更新しておく
																		lCheckTime = System.currentTimeMillis();	//遅延時間チェックのため
																		// Restarting the timeout and skipping the read keep
																		// the pause from counting as silence and leave the
																		// stream to ChangeViewPositionOperation.
																		continue;
																	}

																	// The lock makes ChangeViewPositionOperation wait
																	// until this single read returns.
																	synchronized( m_clRecvLock )
																	{
																		checkMessage( message, 1 );
																	}
																	
																	// Every message refreshes the time, but a message
																	// other than a keep-alive that arrives more than 5
																	// seconds after the previous one ends the session
																	// with error 32770; longer silence ends in
																	// recvMessage's short-read exception after about ten
																	// seconds.
																	if ( -106 == message[0] ) //KEEP_ALIVE
																	{
																		lCheckTime = System.currentTimeMillis();	//遅延時間チェックのため
																	}
																	else
																	{
																		//前回の受信から5秒以上経過していれば切断扱い
																		if( System.currentTimeMillis() > ( lCheckTime + 5000 ) ){
																			throw new OwnExceptionForVueMagic( 32770, "DISCONNECTION" );
																		}
																		
																		lCheckTime = System.currentTimeMillis();	//遅延時間チェックのために、再度チェックタイム更新

																	}

																	try
																	{
																		Thread.sleep( 50	);
																	}
																	catch ( Exception e1 )
																	{
																	}

																	//繰り返す
																	if( ( true ==  m_bRepeatSend ) && ( 3 ==  message[0] ) ) 
																	{
																		//キャッシュ画像を送信リストに追加
																		m_clImageSendThread.doSendCacheData();
	
																		// The cache is requeued on DISPLAY_UPDATE_MSG while
																		// m_bRepeatSend is set, and the flag is cleared
																		// after three sends.
																		iCount++;	//送信回数カウント
																		if( iCount >= 3 ){
																			m_bRepeatSend = false;
																			iCount = 0;
																		}
																	}
																	
																	// Mode 0 also ends the live loop; leaving it returns
																	// from run rather than going back to the outer read
																	// loop.
																	if( m_iModeOfConnect == 0 )
																		break;
																}
															
																return;
															}
														}
														else
														{
															try
															{
																Thread.sleep( 50	);
															}
															catch ( Exception e1 )
															{
															}
														}
													}
												}
											}

											try {
												Thread.sleep( 100);
											} catch (Exception e1) {
											}
										}
									}
								}
							}//checkMessagePreSetting
							else{
								try {
									Thread.sleep( 100);
								} catch (Exception e1) {
								}
							}
						}//while(true)
					}//if(0==message[0])
					else  if(1==message[0]){
						try {
							Thread.sleep( 100);
						} catch (Exception e1) {
						}	
					}
					else { //その他
						Log.e("ConnectionForVueMagic","Resolution res error");
					}
				}
			}
			catch ( OwnExceptionForVueMagic e )
			{
				ex = e;
				// Error 0 comes from cancellation and is not reported.
				if ( ex.m_iErrNo == 0 )
				{
					ex = null;
				}
			}
			catch ( Exception e )
			{
				Log.e("ConnectionForVueMagic",e.toString());
				// Any other exception is reported as error 32770.
				ex = new OwnExceptionForVueMagic( 32770, "DISCONNECTION" );
			}
			finally
			{
				m_bSendOk = false;
				// A socket that reports not connected turns the outcome into 32770, even after a
				// normal return.
				if ( true != m_clConnectionSocket.isConnected()  ){

					ex = new OwnExceptionForVueMagic( 32770, "DISCONNECTION" );
				}

				// The socket is closed whatever the outcome, so any later send fails quietly.
				m_clTcpClient.closeSocket();
				m_bExit = false;
				if( null != ex ){
					// Errors reach m_clWmService only when the caller did not ask to stop; both
					// arguments carry the error number.
					if ( false == m_bReqDisconnect  )
					{
						m_clWmService.onErrorForVueMagic(ex.m_iErrNo, ex.m_iErrNo );
					}
				}	
			}
		}

		//ウィンドウサイズ変更リクエスト
		private void setWindowSizeChangeReq()
		{
			// Builds the same six-byte window size message that the handshake sends, from the
			// current live type; it is called after an overlapped status and after each
			// STATUS_UPDATE_MSG.
			byte[] buff = new byte[10];
			Log.d("setWindowSizeChangeReq","type : "+m_iLiveType);

			//送信
			Arrays.fill(buff, (byte)0);
			buff[0] = 0x66;
			buff[1] = 0x0;
			Rect clRect = setLiveType( m_iLiveType );
			buff[2] = (byte) ( ( clRect.width() & 0xff00 ) >> 8 );
			buff[3] = (byte) ( ( clRect.width() & 0xff ) );
			buff[4] = (byte) ( ( clRect.height()& 0xff00 ) >> 8 );
			buff[5] = (byte) ( ( clRect.height() & 0xff ) );

			Log.d("WIN_SIZE_CHANGE", "setWindowSizeChangeReq 1" );
			m_clTcpClient.sendMessage( buff, 0, 6 );
		}
		
		
		/**受信メッセージキーのチェック
		 * 
		 * @param message	メッセージバッファ
		 * @param iLength	未使用
		 * @return			既知のメッセージを受信できた場合はtrue、それ以外はfalse
		 * @throws OwnExceptionForVueMagic	例外発生時の返却内容
		 * 
		 */
		public boolean checkMessagePreSetting( byte[] message , int iLength ) throws OwnExceptionForVueMagic
		{
			// Reads one type byte into message[0] and consumes the fixed payload of each known
			// type so the stream stays aligned: 19 bytes after 0, 7 after 2, 9 after 3 or 0x0d,
			// and 3 after 0x70. Unknown bytes return false with no payload read, so the bytes that
			// follow are taken as new types.
			byte [] buff = new byte [1];
			boolean bRet = true;

			Arrays.fill(message, (byte)0);

			bRet = m_clTcpClient.recvMessage( buff, 1 );

			message[0] = buff[0];

			if ( true == bRet ){
				if ( -106 == buff[0] ) //KEEP_ALIVE
				{
					// Keep-alive bytes are echoed back.
					m_clTcpClient.sendMessage( buff , 0, 1 );
				    Log.d("ConnectionFroVueMagic", "KEEP_ALIVE");
				}
				else if ( 0 == buff[0] )
				{
					byte[] ave = new byte[20];
					m_clTcpClient.recvMessage( ave, 19 );
				}
				else if ( 2 == buff[0] )
				{
					byte[] ave = new byte[8];
					m_clTcpClient.recvMessage( ave, 7 );
				}
				else if ( 3 ==  buff[0] || 0x0d == buff[0]) // Update display
				{
					byte[] ave = new byte[10];
					m_clTcpClient.recvMessage( ave, 9 );
				}
				else if( -122 == buff[0] )  //CHANGE_BACKGROUND
				{
					m_bPjDisplayMode = false;
				}
				else if( 0x070 == buff[0] )
				{
					byte[] ack = new byte[3];
					m_clTcpClient.recvMessage( ack, 3 );
					byte[] statusRes = { -126 };
					// 0x70 is acknowledged with a single -126 byte and marks the connection as
					// overlapped.
					m_clTcpClient.sendMessage( statusRes );
					Log.d("checkMessagePreSetting","STATUS_PJ_RECV m_bConnectOverlapped=true" );
					
					m_bConnectOverlapped = true;
				}
				else{
					bRet = false;	//知らなかったものが来た場合
				}
			}
			return bRet;
		}
		

	    /**受信メッセージキーのチェック
		 * 
		 * @param message	メッセージバッファ
		 * @param iLength	未使用
		 * @return			既知のメッセージを受信できた場合はtrue、それ以外はfalse
		 * @throws OwnExceptionForVueMagic	例外発生時の返却内容
		 * 
		 */
		boolean checkMessage( byte[] message , int iLength ) throws OwnExceptionForVueMagic 
		{
			// Reads one type byte into message[0], consumes its payload, and may copy part of it
			// into message from index 1, so the buffer must hold at least ten bytes. Both
			// disconnect types set mode 0 and throw 32770.
			byte [] buff = new byte [1];
			boolean bRet = true;

			Arrays.fill(message, (byte) 0);
			bRet = m_clTcpClient.recvMessage( buff, 1 );
			message[0] = buff[0];
			if ( true == bRet ){
				if ( -106 == buff[0] ) //KEEP_ALIVE
				{
					m_clTcpClient.sendMessage( buff , 0, 1 );
				}
				else if ( 0x79 == buff[0] ) //DISCONNECT_RESPONSE
				{
					m_clTcpClient.recvMessage( buff, 1 );
					Log.d("ConnectionForVueMagic", "checkMessage DISCONNECT_RESPONSE : " + buff[0]);
					m_iModeOfConnect = 0;
					throw new OwnExceptionForVueMagic( 32770, "DISCONNECTION" );
				}
				else if ( 0x7a == buff[0] ) //DISCONNECT_SESSION
				{
					byte [] test = new byte [5];
					m_clTcpClient.recvMessage( test, 5 );
					// Bytes 1 to 4 give a 32-bit big-endian size that is drained in 1024-byte
					// pieces; a size of 2500 is read as 1024, 1024 and 452.
					int iSize = ( ( test[1] & 0xff ) << 24 ) + ( ( test[2] & 0xff ) << 16 ) + ( ( test[3] & 0xff ) << 8 ) + ( test[4] & 0xff );
					byte [] res = new byte [1024];
					int iRemain = iSize;
					while( iRemain > 0 )
					{
						int iChunk = Math.min( iRemain, res.length );
						m_clTcpClient.recvMessage( res, iChunk );
						iRemain -= iChunk;
					}
					
					Log.d("ConnectionFroVueMagic", "checkMessage DISCONNECT_SESSION : " + res.toString() );
					m_iModeOfConnect = 0;
					throw new OwnExceptionForVueMagic( 32770, "DISCONNECTION" );
				}
				else if( -122 == buff[0] ){
					m_bPjDisplayMode = false;
					m_iModeOfConnect = 18;
					Log.d("ConnectionFroVueMagic", "checkMessage CHANGE_BACKGROUND" );

				}
				else if( 0x70 == buff[0] )
				{
					byte[] ack = new byte[3];
					m_bConnectOverlapped = true;
					m_clTcpClient.recvMessage( ack, 3 );
					Log.d("checkMessage","STATUS_PJ_RECV m_bConnectOverlapped=true : " + ack[1] );
					// An ack[1] of 0 means background mode 18; any other value sets foreground
					// mode 17 and starts the three cached resends.
					if(0 == ack[1]){
						m_iModeOfConnect = 18;
						Log.d("ConnectionFroVueMagic", "checkMessage CHANGE_BACKGROUND" );
					}
					else{
						m_iModeOfConnect = 17;
						Log.d("ConnectionFroVueMagic", "checkMessage MODE_OF_CONNECT_FORGOUND" );
						m_bRepeatSend = true;
						m_clImageSendThread.doSendCacheData();

					}
					Log.d("ConnectionFroVueMagic", "checkMessage STATUS_PJ_RECV "  +m_iModeOfConnect );

					byte[] statusRes = { -126 };
					m_clTcpClient.sendMessage( statusRes );
				}
				else if ( 0x3 == buff[0] ) //DISPLAY_UPDATE_MSG
				{
					byte[] data = new byte[ 9 ];
					m_clTcpClient.recvMessage( data, 9 );
					  System.arraycopy( data, 0, message, 1, 9);

					Log.d("ConnectionFroVueMagic", "checkMessage DISPLAY_UPDATE_MSG : "
							+(( data[1]<< 8 ) | data[2] ) + " "
							+(( data[3]<< 8 ) | data[4] )+"  "
							+(( data[5]<< 8 ) | data[6] )+" "
							+(( data[7]<< 8 ) | data[8] ));

				}
				else if ( 0x0C == buff[0] ) //AUDIO_ENABLE_MSG
				{
					byte[] data = new byte[ 5 ];
					m_clTcpClient.recvMessage( data, 5 );
					System.arraycopy( data, 0, message, 1, 5);

					Log.d("ConnectionFroVueMagic", "checkMessage AUDIO_ENABLE_MSG");

				}
				else if ( -126 == buff[0] ) //STATUS_UPDATE_MSG
				{
					byte[] head = new byte[3];
					m_clTcpClient.recvMessage( head, 3 );
					  System.arraycopy( head, 0, message, 1, 3);

					// The entry count is a signed byte, so values above 127 read as negative and
					// skip the loop; each entry is 4, 16 and 16 bytes long.
					int listCount = head[2];
					byte[] info = new byte[ 36 ];
					byte[] name = new byte[ 36 ];
					byte[] stat = new byte[ 36 ];
					for ( int i = 0; i< listCount; i++ )
					{
						m_clTcpClient.recvMessage( info, 4 );
						m_clTcpClient.recvMessage( name, 16 );
						m_clTcpClient.recvMessage( stat, 16 );

						String ipAddress = WMUtility.getIpAddr();

						String str = "";
						// The name field is read up to its first zero byte and compared with the
						// local address; only a match changes the mode, with info[1] of 1 giving
						// 17 and any other value giving 18.
						for( int j = 0; j < 16 ; j++)
						{

							if(name[j] == 0){
								break;
							}
							str = str  + String.format("%c", name[j] );
						}

						//自端末の情報の場合のみモードを更新
						if( ipAddress.equals( str )!= false  ){
							
							Log.d("ConnectionFroVueMagic", "STATUS_UPDATE_MSG SameIP:" + info[1] );

							if( 0x01 == info[1] ){
								m_iModeOfConnect = 17;
								m_bRepeatSend = true;
								m_clImageSendThread.doSendCacheData();
							}
							else{

								m_iModeOfConnect = 18;
							}
						}

					}
					// A window size request follows every status update, whether or not an entry
					// matched.
					setWindowSizeChangeReq();
					Log.d("ConnectionFroVueMagic", "checkMessage STATUS_UPDATE_MSG : "+listCount );

				}
				else if( 0x65 == buff[0] ) //WIN_SIZE_CHANGE_RES
				{
					// The following byte is stored in message[1], and MULTI_FIN is sent in reply.
					m_clTcpClient.recvMessage( buff, 1 );
					message[1] = buff[0]; 
					m_clTcpClient.sendMessage( VueMagicConstantValue.MULTI_FIN );
					Log.d("ConnectionFroVueMagic", "checkMessage WIN_SIZE_CHANGE_RES MULTI_FIN");
				}
				else if( 0x6F == buff[0] )
				{
					Log.d("ConnectionFroVueMagic", "checkMessage WIN_SIZE_CHANGE_RES MULTI_FIN recv");
				}
				else{
					bRet = false;	//知らなかったものが来た場合
				}
			}
			
			return bRet;
		}
	};
};
