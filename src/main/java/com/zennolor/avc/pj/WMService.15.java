package com.zennolor.avc.pj;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WMService extends Service implements ISendPoolCompleteEventListener {

	static private String PJ_ENLARGE_REDUCE_MSG;
	static private final byte[] PJ_LED_LIGHT_MSG;
	private boolean						isSsidConected			= false;
	private boolean						isSsidScaned			= false;
	 
	Bitmap m_CacheBitmap    = 	null;
	Rect  m_clRectCacheBitmap	= 	null;
	private int m_pj_width = 1024;
	private int m_pj_height = 768;
	private boolean m_isLive	=   false;
	private String m_lastSSID = null;
	private Thread						m_threadPc = null;			// 定期通信用スレッド
	private long						m_searchPjCount;			// 定期通信用カウンタ
	private String m_stUniqueSettingId;
	private List<HashMap<String, String>>	m_passwordList;
	private ProjectorStatus currentProjector;
	private String currentPackage;
	
	private boolean						m_isOnStopStatus;
	private boolean						m_bReLiveStart;

	/**
	 * Result of the last enlarge/reduce request: 0, -1, -2 or -3 from the projector's reply,
	 * MAX_VALUE for pending or unrecognised, MIN_VALUE for a socket or I/O failure.
	 */
	private int							m_iEnlargeReduceStatus;
	/**
	 * Sends str_tcp over TCP port 14000 and keeps the socket open one second before closing.
	 * Returns 0 once written, or -1 if the connection or the write throws.
	 */
	int sendMisCommand(byte[] str_tcp,String ip_address){
		 
	     Socket socket = null;
	     OutputStream dos = null;
	 
		int i_ret=-1;
	     try{
		  socket = new Socket(ip_address,14000);    
	      dos = socket.getOutputStream();
	      dos.write(str_tcp);
		  dos.flush();
		  try{
		  	Thread.sleep(1000);
		  }
		  catch(InterruptedException e){
			  e.printStackTrace();
		  }
		  i_ret=0;
	      }catch(Exception e){
			 e.printStackTrace();
	      } finally {
			 if(dos !=null) {
					try {
						dos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
			 if(socket!=null) {
			    	try {
			    		socket.close();
			    	} catch (IOException e) {
						e.printStackTrace();
					}
			    }
		}
	return i_ret;
	}

	/**
	 * m_isOnStopStatus stays true from the stop until liveStart returns. The session is restarted
	 * as "name:ip", preferring the simple IP. currentProjector must be set.
	 */
	private void reLiveStart() {
		m_isOnStopStatus = true;
		m_bReLiveStart = true;
		ServiceController.getInstance().liveStop(WMService.this.getPackageName());
		try {
			Thread.sleep(1000);
		}
		catch( InterruptedException ie) {
			ie.printStackTrace();
		}
		String semiIp; 
		if( this.currentProjector.getSimpleIp() != null ) {
			semiIp = this.currentProjector.getSimpleIp(); 
		} else {
			semiIp = this.currentProjector.getPjIpAddr();
		}
		String semiName= this.currentProjector.getPjName() + ":" + semiIp;
		ServiceController.getInstance().liveStart(semiName, getApplication().getPackageName(), false );
		m_isOnStopStatus = false;
		
		try {
			Thread.sleep(1000);
		}
		catch( InterruptedException ie) {
			ie.printStackTrace();
		}
		
	}
	public class WifiBroadcastReceiver extends BroadcastReceiver{
		final WifiManager wifiManager;

		/**
		 * Uses the enclosing service's application context, so this must be constructed only after
		 * the service is created.
		 */
		public WifiBroadcastReceiver()
		{
			wifiManager = (WifiManager)getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				Log.i("WMService","NETWORK STATE CHANGE");
				NetworkInfo mInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if(mInfo.isConnected() == true){
					isSsidConected = true;
				}else if(mInfo.isConnected() == false){
					isSsidConected = false;
				}
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String stCurrentSSID = wifiInfo.getSSID();
				if( stCurrentSSID != null ) {
					// An IP address of 0 means no address has been assigned yet, so a connection
					// without one starts nothing.
					if(wifiInfo.getIpAddress() != 0) {
						m_searchPjCount = 0;
						try{
							Thread.sleep(0);
						}
						catch(InterruptedException e){
							e.printStackTrace();
						}
						if( null == m_threadPc ){
							m_threadPc = createPeriodicalCommunicationThread();
						}
						// A thread just created above is not yet alive, so this branch always
						// replaces it with a new one and starts that. A running thread is left
						// alone.
						if( false == m_threadPc.isAlive() ){
							m_threadPc = null;
							m_threadPc = createPeriodicalCommunicationThread();
							m_threadPc.start();
						}
						// On the first connection m_lastSSID is null, so the projector list file
						// is kept. It is deleted only when the SSID changes between two
						// connections.
						if(m_lastSSID != null)
						{
							if( false == m_lastSSID.equals(stCurrentSSID)) {
								//SSIDが異なる場合はプロジェクタ一覧ファイルを削除する
								File deleteFile = getFileStreamPath("PJLIST.dat");
								if(deleteFile != null){
									if(deleteFile.exists()) {
										deleteFile.delete();
									}
								}
							}
						}
						m_lastSSID = stCurrentSSID;
					}
				}
			}else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
				isSsidScaned = true;
			}
		}
	}

	
	/**
	 * Returns the password of the first entry whose "pjname" equals the projector name, or null if
	 * none matches or there is no list.
	 */
	protected String checkPasswordList( ProjectorStatus projector ) {
		String password = null;
		if(m_passwordList != null) {
			int size = m_passwordList.size();
			for (int i = 0; i < size; i++) {
				Map<String, String> list = m_passwordList.get(i);
				String tmpidKey = (String)list.get("pjname");
				String	pwKey =  list.get("password");
				if( tmpidKey.equals(projector.getPjName())) {
					return pwKey;
				}
			}
		}
		return password;
	}

	protected void initWiFiSetting() {
		WifiManager wm;
		try{
			wm = (WifiManager)getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
			List<  WifiConfiguration> wlist = wm.getConfiguredNetworks();
			for (int i = 0; i < wlist .size(); i++){
				// Saved SSIDs are usually quoted, so "PD2" is checked both at index 1 and at index
				// 0.
				if (wlist.get(i).SSID.length() >= 29){
					if (wlist.get(i).SSID.subSequence(1,4).equals("PD2") || wlist.get(i).SSID.subSequence(0,3).equals("PD2") ){
						wm.removeNetwork(wlist.get(i).networkId);
					}
				}
			}

			// The list is read again after the removals, and every remaining network is enabled
			// without disabling the others.
			List< WifiConfiguration > l = wm.getConfiguredNetworks();
			for(WifiConfiguration i : l) {
				wm.enableNetwork(i.networkId, false);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}


	protected boolean createCasheBitmap(int iWidth ,int iHeight ){

		// The old bitmap is released before allocating. After a false return the cache fields must
		// not be reused.
		if( null !=	m_CacheBitmap   &&  true != m_CacheBitmap.isRecycled())
		{
			m_CacheBitmap.recycle();
			m_CacheBitmap    = null;
			m_clRectCacheBitmap = null;
		}
		try{
			//描画用bitmapのインスタンス化
			m_CacheBitmap    =  Bitmap.createBitmap(iWidth,iHeight,Bitmap.Config.ARGB_8888 );
			//描画用 スクリーン全体サイズのRECTインスタンス
			m_clRectCacheBitmap	=	new Rect (0,0,iWidth,iHeight);
		}catch (OutOfMemoryError e){
			e.printStackTrace();
			return false;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Appends without checking for an existing entry. Use updatePasswordList to replace one.
	 */
	protected void addPassWordInfo(String projectorChannel,String pjPassword) {
		HashMap<String, String> addMap = (HashMap<String, String>) new HashMap();;
		addMap.put("pjname",projectorChannel);
		addMap.put("password",pjPassword);
		 
		m_passwordList.add(addMap);
	}
	
	/**
	 * Removes only the first entry for this name and appends the new one at the end. A null
	 * password just deletes the entry.
	 */
	protected void updatePasswordList( String projectorChannel,String pjPassword) {
		int size = m_passwordList.size();
		for( int i=0;i<size; i++ ) {
			Map<String,String> list = m_passwordList.get(i);
			String tmpKey = (String)list.get("pjname");
			if( tmpKey.equals(projectorChannel) ) {
				m_passwordList.remove(i);
				break;
			}
		}
		if( pjPassword != null ) {
			addPassWordInfo(projectorChannel, pjPassword);
		}
	}

	/**
	 * Fire-and-forget UDP datagram to port 10000. No reply is read. A null IP sends nothing.
	 */
	protected void sendLedLightingThread(final String projectorIP){
		if( null == projectorIP   ) return;
		Thread th = new Thread( new Runnable(){
			public void run(){
				DatagramSocket socket = null;
				try{
					socket = new DatagramSocket();
					InetSocketAddress iaddr = new InetSocketAddress( projectorIP, 10000 );
					DatagramPacket packet = new DatagramPacket( PJ_LED_LIGHT_MSG, PJ_LED_LIGHT_MSG.length, iaddr );
					socket.send( packet );
				} catch ( SocketException e ) {
					e.printStackTrace();
				} catch( IOException e ) {
					e.printStackTrace();
				} finally {
					if( socket != null ) { socket.close(); }
				}
			}
		} );
		th.start();
	}

	protected void sendEnlargeReduceThread(final String projectorIP){
		if( null == projectorIP  ) return;
		Thread th = new Thread( new Runnable(){
			public void run(){
				DatagramSocket socket = null;
				try{
					socket = new DatagramSocket();
					InetSocketAddress iaddr = new InetSocketAddress( projectorIP, 10000 );
					// The request is the fixed prefix followed by this device's unique setting id.
					byte[] msg = (PJ_ENLARGE_REDUCE_MSG+m_stUniqueSettingId).getBytes();
					// Replies longer than 24 bytes are cut to this buffer. The parser reads only
					// bytes 0 to 2, 15 and 16.
					byte[] dataBuf = new byte[24];
					DatagramPacket sendPacket = new DatagramPacket( msg, msg.length, iaddr );
					DatagramPacket revPacket  = new DatagramPacket(dataBuf,dataBuf.length); 
					socket.send( sendPacket );
					// Marked as unknown before the blocking receive, so a reader sees MAX_VALUE
					// until a reply is parsed. No timeout is set, so this thread waits until some
					// datagram arrives.
					m_iEnlargeReduceStatus = Integer.MAX_VALUE;
					socket.receive( revPacket );
					byte[] revByte = revPacket.getData();
					// reply starting with "611": when byte 15 is '0', byte 16 holds the result ('0' to '3')
					if(54==revByte[0] && 49==revByte[1] && 49==revByte[2]){
						if(48==revByte[15]){
							if(48==revByte[16]){
								m_iEnlargeReduceStatus = 0;
							} else if(49==revByte[16]){
								m_iEnlargeReduceStatus = -1;
							} else if(50==revByte[16]){
								m_iEnlargeReduceStatus = -2;
							} else if(51==revByte[16]){
								m_iEnlargeReduceStatus = -3;
							} else {
								m_iEnlargeReduceStatus = Integer.MAX_VALUE;
							} 
						} else {
							m_iEnlargeReduceStatus = Integer.MAX_VALUE;
						}	
					} else {
						m_iEnlargeReduceStatus = Integer.MAX_VALUE;
					}
				} catch ( SocketException e ) {
					m_iEnlargeReduceStatus = Integer.MIN_VALUE;
					e.printStackTrace();
				} catch( IOException e ) {
					m_iEnlargeReduceStatus = Integer.MIN_VALUE;
					e.printStackTrace();
				} finally {
					if( socket != null ) { socket.close(); }
				}
			}
		} );
		th.start();
	}
	
	class SendPoolObject {
		private Bitmap  bitmap			= null ;
		private byte[]	jpegData = null;;
		private int		jpegWidth = 0;;
		private int		jpegHeight = 0;
		private float	zoom_x;
		private float	zoom_y;
		private boolean	pjExpandFlag = false;
		private boolean	errorFlag = false;
		private SeparateJpeg[] m_SepaJpeg = null;
		private boolean operationType;
		private String m_path;
		public SendPoolObject(String inpath , 
							  Bitmap dstBmp,
							  int w ,
							  int h ,
							  int x,
							  int y,
							  boolean operation,
							  byte[] inData,
							  int inDataWidth ,
							  int inDataHeight,
							  int pjConnectStatus,
							  boolean pjExpandFlag)
		{
			ByteArrayOutputStream stream = null;
			System.gc();

			this.operationType = operation;
			this.pjExpandFlag  = pjExpandFlag;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds    = true;
			options.inDither              = false; 
			Bitmap bmp=null;
			
			// This first pass decodes bounds only. A size of 0 or less means the data could not be
			// read, so the object is flagged as an error and no pixels are decoded.
			BitmapFactory.decodeByteArray(inData, 0, inData.length, options);
			int bmpWidth                  = options.outWidth;  
			int bmpHeight                 = options.outHeight; 
			
			if( !(bmpWidth>0 && bmpHeight>0) ) {
				errorFlag = true;
				return;
			}
			// Integer division gives the sample size. For example, 2048x1536 gives max(2, 2) = 2,
			// and 800x600 gives 0, which is raised to 1 below.
			int ratio =Math.max(bmpWidth/m_pj_width,bmpHeight/m_pj_height);
	
			if( ratio == 0 ) {
				ratio =1;
			}
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inSampleSize = ratio;
			try {
				bmp = BitmapFactory.decodeByteArray(inData,0,inData.length, options);
			} catch (OutOfMemoryError e) {
				errorFlag = true;
				e.printStackTrace();
				bmp = null;

			} catch (Exception e) {
				errorFlag = true;
				e.printStackTrace();
				bmp = null;
			}

			if( bmp !=null ) { 
				bmpWidth = bmp.getWidth();
				bmpHeight =bmp.getHeight();
	
				Bitmap reSizeBitmap=null;
				
				// Any frame that is not exactly m_pj_width by m_pj_height is drawn, centred, onto
				// a black frame of that size. A frame that already matches is used as is.
				if( !(bmpWidth == m_pj_width && bmpHeight == m_pj_height) ) {
					try{
						reSizeBitmap = Bitmap.createBitmap(m_pj_width  , m_pj_height , Bitmap.Config.RGB_565);
						reSizeBitmap.eraseColor(Color.BLACK);
						Canvas  canvas = new Canvas(reSizeBitmap );
						Rect srcRect = new Rect(0,0,bmpWidth,bmpHeight);
						Rect dstRect = null;
	
						double ratioWidth = (double)m_pj_width/(double)bmpWidth;
						double ratioHeight = (double)m_pj_height/(double)bmpHeight;
						double ratio_newImg = Math.min(ratioWidth,ratioHeight);
						int left = (int)(( m_pj_width - (double)w *ratio_newImg ) / 2 );
						int top = (int)(( m_pj_height - (double)h * ratio_newImg ) / 2);
						int right = (int)(left + (double)w * ratio_newImg );
						int bottom = (int)(top+ (double)h * ratio_newImg );
	
						dstRect = new Rect( left , top , right , bottom );
	
						Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
	
						canvas.drawBitmap(bmp,srcRect,dstRect,paint);
						// Detaches the bitmap from the canvas once drawing is done.
						canvas.setBitmap(null);
						
					}catch (OutOfMemoryError e){
						onError( 1, 1 );
						errorFlag=true;
						e.printStackTrace();
						if( null != reSizeBitmap ) {
							reSizeBitmap.recycle();
							reSizeBitmap=null;
						}
					} catch (Exception e){
						errorFlag=true;
						e.printStackTrace();
						if( null != reSizeBitmap ) {
							reSizeBitmap.recycle();
							reSizeBitmap=null;
						}
					}
								 
								 
					// The decoded source is freed here, so the null check below skips it on this
					// path.
					bmp.recycle();
					bmp=null;
				}else{
					reSizeBitmap = bmp; 
				}

				if( reSizeBitmap !=null) {
					
					// Up to five tries at quality 75, 70, 65, 60 and 55. The first result of at
					// most 500*1024 bytes is kept.
					int retryCount=5;
					int j_comp_persent=75;

					for(int i=0; i<retryCount; i++)
					{
						try {
						if(stream != null) {
							stream.close();
							stream = null;
						}
						stream = new ByteArrayOutputStream();
						reSizeBitmap.compress(Bitmap.CompressFormat.JPEG,j_comp_persent,stream);
						int j_size3 = stream.size();
						if( 500*1024 < j_size3 )
						{
						    Log.d("DEBUG","SendPoolObject size Over" + j_size3);
							j_comp_persent-=5;
						}else{
							jpegData = stream.toByteArray();
							jpegWidth = reSizeBitmap.getWidth();
							jpegHeight = reSizeBitmap.getHeight();
							stream.close();
							break;
						}
						
						} catch(IOException e){
							errorFlag=true;
							e.printStackTrace();
							break;
						} catch (Exception e) {
							errorFlag=true;
							e.printStackTrace();
							break;
						}
					}
					 
				} else {
					errorFlag=true;
				}
				if( null !=bmp) 
				{
					bmp.recycle();
					bmp=null;
				}
				if( null!=reSizeBitmap)
				{
					reSizeBitmap.recycle();
					reSizeBitmap=null;
				}
			}
		}

	}
	public native int checkSimpleSsid(byte[] pw, byte[] salt, byte[] iter, byte[] simpleSsid); 
	public native void createSimpleKey(byte[] ssid, byte[] mac);
	public native void createSsidKey(byte[] ssid, byte[] mac);
    public native void createTempKey(int[] param, byte[] salt, int salt_len);

	public class ShutdownBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(Intent.ACTION_SHUTDOWN)) {
					if (m_isLive) {
						FinishData(true);
					}
					// Cleared to an empty string, not null.
					currentPackage = "";
				}
			}
		}
	}
}
