package com.zennolor.avc.pj;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.NetworkOnMainThreadException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.zennolor.avc.pj.app.DebugInfo;
import com.zennolor.avc.pj.vuemagic.VueMagicOperation;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class WMService extends Service implements ISendPoolCompleteEventListener {

	private ProjectorStatusListOperation m_clPjListOpt;

	private VueMagicOperation m_clVuMgicOpt;

	IWMServiceIF.Stub serviceIf;
	private TcpClient bitmapClient; // TCPClient
	private Cipher cipher;
	private TcpClient initClient; // TCPClient
	private TcpClient commandClient; // TCPClient
	private TcpStatusEventListener bitmapListetner; // TcpStatusEventListener
	private TcpStatusEventListener initListener; // TcpStatusEventListener
	private TcpStatusEventListener commandListener; // TcpStatusEventListener
	private DatagramSocket udpSocket = null;
	private int BITMAP_PORT = 12004;

	private List<ProjectorStatus> projectorStatusList = null; // リスト格納先
	private ProjectorStatus currentProjector; // 現在選択されているプロジェクタ
	private String currentPackage;
	private int backupNetID = -1; // 切断時に復元するWifi
	private Object cipherObject = new Object();

	private DatagramPacket m_BeaconSendPacket = null;
	private boolean m_bStopOperation = false;

	Bitmap m_CacheBitmap = null;
	Rect m_clRectCacheBitmap = null;

	private int m_pj_width = 1024; // プロジェクタの有効画面横幅
	private int m_pj_height = 768; // プロジェクタの有効画面縦幅
	private int m_iDeviceViewWidth = 0; // 一時的に保持するWIDTH
	private int m_iDeviceViewHeight = 0; // 一時的に保持するHEIGHT
	private int x_offset = 0; // 画像のX座標
	private int y_offset = 0; // 画像のY座標
	private int m_datasize = 0;

	private CopyOnWriteArrayList<SendPoolObject> sendPoolList = new CopyOnWriteArrayList<SendPoolObject>();
	private SendPoolThread poolTask = null;

	// 現在の状態
	private boolean m_isBitmapSocket = false;
	private boolean m_isBeacon = false;
	private boolean m_isLive = false;

	private Thread m_threadPc = null; // periodical communication

	private long[] m_timePs = { -1, -1, -1, -1, -1, -1 };
	private long[] m_fileFs = { 0, 0, 0, 0, 0, 0 };


	private long m_TotalFileNum;
	private boolean m_oneshot_flg;
	private String m_wide;

	private boolean m_isOnStopStatus;

	private boolean m_bReLiveStart; // 再ライブ開始
	private boolean m_bStyleChange;

	private Object drawObject;

	private int m_displayMode = 1;

	ContentObserver contentObserver;
	private WifiBroadcastReceiver m_receiver;

	private List<HashMap<String, String>> m_passwordList;

	public class ShutdownBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null
					&& action.equals("android.intent.action.ACTION_SHUTDOWN")) {
				// A shutdown ends a running live session and clears the current package.
				if (true == m_isLive) {
					FinishData(true);
				}
				currentPackage = "";
			}
		}
	}

	private ShutdownBroadcastReceiver m_shotdown;

	public void OperationThrowImageSeparate(
			boolean pjBroadCastFlagTemp, Boolean pjExpandFlag, 
			byte [] pSendBuff, int iDataWid, int iDataHei, int iStartY, 
			boolean lastsend) {
		
		Thread.yield();
		int dataByteNum = 0;
		int tcpDataSize = 0;
		int xOffset = 0;
		int headerSize;
		int headerLength;
		
		// The state checks, the socket open and the send run under drawObject, so callers send one
		// segment at a time.
		synchronized (drawObject) {
			// 解除指示されたら抜ける
			if (!m_isLive) {
				return;
			}

			if (m_isOnStopStatus) {
				return;
			}

			// If the connect fails or throws, m_isBitmapSocket stays false and the next call tries
			// again.
			try {
				// 「ソケットオープントリガイベント」
				if (m_isBitmapSocket == false) { // bitmap socket status false
					// bitmap socket connect
					if (bitmapClient.ConnectServer(
							currentProjector.getPjIpAddr(), BITMAP_PORT) == false) {
						return;
					}
					m_isBitmapSocket = true; // bitmap socket status true
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// pSendBuff is null
			if (pSendBuff == null) {
				// A null buffer sends black instead of image data, once the socket is open.
				sendPJBlackColor();	// ブラック送信
				return;
			}

			// send file data
			dataByteNum = pSendBuff.length;
			// Centers the image horizontally: a 1024-wide projector and an 800-wide image give
			// 112.
			xOffset = (m_pj_width - iDataWid) / 2;
			y_offset = iStartY;

			// Odd offsets are rounded down to even, so 1024 - 801 gives 111 and then 110. A
			// negative odd value has remainder -1 and stays as it is.
			if (xOffset % 2 == 1) {
				xOffset--;
			} 
			x_offset = xOffset;

			// the expanded header carries the projector size in 4 extra bytes
			if (true == pjExpandFlag.booleanValue()) {
				// The length field in bytes 6-7 is always 4 less than the header size.
				headerSize = 28;
				headerLength = 24;
			} else {
				headerSize = 24;
				headerLength = 20;
			}

			// DATA FOR TRANSFER DATA SIZE
			tcpDataSize = headerSize + dataByteNum;
			byte[] temp = new byte[tcpDataSize];

			m_datasize = dataByteNum;

			temp[0] = 4;
			temp[1] = 1;
			// Byte 2 is a flag byte: 0x80 marks the last segment and 0x08 is added in display mode
			// 1.
			if (lastsend) {
				if (m_displayMode == 1) {
					temp[2] = (byte) 0x88;
				} else {
					temp[2] = (byte) 0x80;
				}
			} else if (m_displayMode == 1) {
				temp[2] = 0x08;
			} else {
				temp[2] = 0x00;
			}
			temp[3] = 0;
			// The multi-byte fields below are big-endian. A 70000-byte payload (0x00011170) is
			// written as 00 01 11 70 in bytes 8-11.
			temp[4] = 3;
			temp[5] = 0;
			temp[6] = (byte) (headerLength >> 8 & 0xff);
			temp[7] = (byte) (headerLength & 0xff);
			temp[8] = (byte) (dataByteNum >> 24 & 0xff);
			temp[9] = (byte) (dataByteNum >> 16 & 0xff);
			temp[10] = (byte) (dataByteNum >> 8 & 0xff);
			temp[11] = (byte) (dataByteNum & 0xff);
			temp[12] = (byte) (iDataWid >> 8 & 0xff);
			temp[13] = (byte) (iDataWid & 0xff);
			temp[14] = (byte) (iDataHei >> 8 & 0xff);
			temp[15] = (byte) (iDataHei & 0xff);
			temp[16] = (byte) (x_offset >> 8 & 0xff);
			temp[17] = (byte) (x_offset & 0xff);
			temp[18] = (byte) (iStartY >> 8 & 0xff);
			temp[19] = (byte) (iStartY & 0xff);
			temp[20] = (byte) (m_pj_width >> 8 & 0xff);
			temp[21] = (byte) (m_pj_width & 0xff);
			temp[22] = (byte) (m_pj_height >> 8 & 0xff);
			temp[23] = (byte) (m_pj_height & 0xff);

			// Expanded mode overrides the normal layout. The offsets in bytes 16-19 are zeroed,
			// the image size moves to 20-23 and the projector size goes to 24-27. Flags 0x18/0x98
			// are used whatever the display mode.
			if (true == pjExpandFlag.booleanValue()) {
				if (lastsend) {
					temp[2] = (byte) 0x98;
				} else {
					temp[2] = 0x18;
				}
				temp[16] = 0;
				temp[17] = 0;
				temp[18] = 0;
				temp[19] = 0;
				temp[20] = temp[12];
				temp[21] = temp[13];
				temp[22] = temp[14];
				temp[23] = temp[15];
				temp[24] = (byte) (m_pj_width >> 8 & 0xff);
				temp[25] = (byte) (m_pj_width & 0xff);
				temp[26] = (byte) (m_pj_height >> 8 & 0xff);
				temp[27] = (byte) (m_pj_height & 0xff);
			}

			// jpeg data encryption
			if (dataByteNum != 0) {
				// Only whole 16-byte blocks go through the cipher. For a 1000-byte image, 992
				// bytes are encrypted and the last 8 are copied as they are.
				int encryptSize = dataByteNum / 16 * 16;
				// whole 16 byte blocks are encrypted
				if (encryptSize != 0) {
					byte[] encryptedData = null;
					// The cipher is shared, so doFinal calls are serialized on cipherObject.
					synchronized (cipherObject) {
						try {
							encryptedData = cipher.doFinal(pSendBuff, 0, encryptSize);
						} catch (IllegalBlockSizeException e) {
							e.printStackTrace();
						} catch (BadPaddingException e) {
							e.printStackTrace();
						}
						System.arraycopy(encryptedData, 0, temp, headerSize, encryptSize);
					}
				}

				// the remainder is sent as is
				int remainder = dataByteNum % 16;
				if (remainder != 0) {
					System.arraycopy(pSendBuff, encryptSize, temp, headerSize + encryptSize, remainder);
				}
			}

			try {
				Log.d("Send Data Size", "Data Size,Size=" + 
						tcpDataSize / 1024 + "KB");

				// m_datasize + headerSize equals tcpDataSize, so the whole buffer is sent.
				bitmapClient.sendImage(temp, m_datasize + headerSize, pjBroadCastFlagTemp);
			} catch (Exception e) {
				e.printStackTrace();  
			}
			System.gc();
		}
	}

	public int poolListAdd(SendPoolObject path) {
		int returnValue = -1;
		int listsize = sendPoolList.size();
		String lastfileTemp = "";

		// 13 means a stop is in progress, and nothing is queued.
		if (true == m_bStopOperation) {
			return 13;
		}

		// In VueMagic mode nothing is queued, but 0 is still returned.
		if (true == currentProjector.getVueMagicMode()) {
			returnValue = 0;
			return returnValue;
		}

		Log.d("SendFile_AddSize", "SendFile_AddSize, " + listsize);

		// iSendPoolList count setting
		if (sendPoolList.size() <= 1) {
			sendPoolList.add(path);

			lastfileTemp = "";
			Log.d("SendFile_Add", "SendFile_Add, " + path.m_path);
		} else {
			lastfileTemp = sendPoolList.get(sendPoolList.size() - 1).m_path;

			sendPoolList.set(sendPoolList.size() - 1, path);
			Log.d("SendFile_AddMax", "SendFile_AddMax, " + lastfileTemp + "->"
					+ path.m_path);
			returnValue = 12;
		}

		if (returnValue == -1) {
			returnValue = 0;
		}

		return returnValue;
	}

	public void poolListRemove(SendPoolObject path) {
		if (sendPoolList.size() > 0) {
			Log.d("WMService", "3:SendFile_Remove, " + path.m_path);
			sendPoolList.remove(path);
		}
	}

	/**
	 * Each completed send starts the pool thread again for the next queued entry.
	 */
	@Override
	public void onComplete() {
		CreatePoolTask();
	}

	/**
	 * A new SendPoolThread is started whenever entries remain. The previous reference is dropped
	 * without being stopped.
	 */
	private void CreatePoolTask() {
		if (0 < sendPoolList.size()) {
			if (poolTask == null) {
				poolTask = (SendPoolThread) new SendPoolThread(this);
				poolTask.start();
			} else {
				poolTask = null;
				poolTask = (SendPoolThread) new SendPoolThread(this);
				poolTask.start();
			}
		}
	}

	private void createCacheData(Bitmap bitmapData, int iOriWid, int iOriHei, 
			int iOriX, int iOriY, boolean bPicture) {
		int iBmpWidth;
		int iBmpHeight;
		int iSciX;
		int iSciY;
		int iDestH;
		int iDestW;
		float fScaleX;
		float fScaleY;
		float fScaleR;
		Canvas callPhotoImage;
		Rect clRectOri;

		if (bitmapData == null || (true == bitmapData.isRecycled())) {
			return;
		}

		if (m_CacheBitmap == null || (true == m_CacheBitmap.isRecycled())) {
			createCasheBitmap(this.m_pj_width, this.m_pj_height);
		}

		callPhotoImage = new Canvas(m_CacheBitmap);
		callPhotoImage.drawColor(Color.BLACK);
		clRectOri = new Rect(iOriX, iOriY, iOriX + iOriWid, iOriY + iOriHei);

		iBmpWidth = m_CacheBitmap.getWidth();
		iBmpHeight = m_CacheBitmap.getHeight();

		// Fits the source rectangle into the cache bitmap, keeping its aspect ratio and centering
		// it on black. For 1920x1080 into 1024x768, the scale is min(0.533, 0.711) = 0.533, giving
		// a 1024x576 destination at top 96.
		fScaleX = iBmpWidth / (float) iOriWid;
		fScaleY = iBmpHeight / (float) iOriHei;
		fScaleR = fScaleX < fScaleY ? fScaleX : fScaleY;

		iDestW = (int) (iOriWid * fScaleR);
		iDestH = (int) (iOriHei * fScaleR);

		iSciX = (iBmpWidth - iDestW) / 2;
		iSciY = (iBmpHeight - iDestH) / 2;

		m_clRectCacheBitmap.left = iSciX;
		m_clRectCacheBitmap.top = iSciY;
		m_clRectCacheBitmap.right = iSciX + iDestW;
		m_clRectCacheBitmap.bottom = iSciY + iDestH;
		callPhotoImage.drawBitmap(bitmapData, clRectOri, m_clRectCacheBitmap,
				new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

		// Detaches the canvas from the cache bitmap.
		callPhotoImage.setBitmap(null);
	}

	/**
	 * Ends the live session: notifies the projector, blacks out the screen and closes the connections.
	 */
	private void FinishData(boolean bLiveStop) {
		boolean bFin;
		boolean isrecce;

		Log.d("DEBUG_TEST", new DebugInfo() + "FinishData");
		
		bFin = true;
		// The beacon state is read before it is cleared, so the end beacon is sent only if a
		// beacon was running.
		isrecce = this.m_isBeacon;
		m_isBeacon = false;
	
		// vue magic mode
		if (currentProjector != null
				&& true == currentProjector.getVueMagicMode()) {
			
			// VueMagic disconnect command
			m_clVuMgicOpt.SendDisconnectOperation();
			
			currentPackage = "";
			currentProjector = null;
			// Communication control variable
			this.m_isLive = false;
			
			// Screen shot related stop
			setSendScreenShot(false, m_oneshot_flg);
			
			// Timer reset for check disconnection
			DisconnectAlarmSet();
			
			// call back
			liveStopCallback(m_bReLiveStart);
			return;
		}
		
		try {

			if (currentProjector != null && udpSocket != null && isrecce) {
				Log.d("WMService", "700 fin");
				createBeaconCommand(InetAddress.getByName(currentProjector
						.getPjIpAddr()), bFin);
				udpSocket.send(m_BeaconSendPacket);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NetworkOnMainThreadException e) {
			e.printStackTrace();
		}
		
		// Close UDP socket
		CloseUpdSock();

		// If the init connection is open
		if (initClient.isConnected()) {
			// Makes poolListAdd refuse new images while the session closes. Everything from here
			// on, including the stop callback, runs only while the init connection is open.
			m_bStopOperation = true;

			// wait for the sending list to empty
			for (int i = 0; i < 5; i++) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (sendPoolList.size() == 0) {
					break;
				}
			}

			try {
				// sending black
				if (bitmapClient.isConnected()) {
					sendPJBlackColor();
					Thread.sleep(1000);// ブラックアウトの間をあける
				}
			} catch (Exception e) {

				e.printStackTrace();

			}

			// QUIT meesage
			InitMsgSend("QUIT\r\n".getBytes(), true, false);

			// close the connection
			try {
				initClient.CloseServer(bLiveStop, true);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The Wi-Fi profile is kept when the live session restarts or the style changes.
			if (false == m_bReLiveStart && false == m_bStyleChange) {
				Log.d("DEBUG_TEST", new DebugInfo() + "DeleteProfile");

				DeleteProfile();
			}

			// call back
			liveStopCallback(m_bReLiveStart);
		}
	}

	private void DeleteProfile() {

		// Below API 29, projector profiles are removed from the saved networks. From API 29 on,
		// the process is unbound from the requested network instead.
		if (Build.VERSION.SDK_INT < 29) {
			try {
				WifiManager wm = (WifiManager) this.getApplicationContext()
						.getSystemService(WIFI_SERVICE);

				List<WifiConfiguration> networkingList = wm
						.getConfiguredNetworks();
				for (int i = 0; i < networkingList.size(); i++) {

					// Matches SSIDs of at least 29 characters that start with PD2 or Proj, either
					// directly or after the quote that saved SSIDs are wrapped in.
					if (networkingList.get(i).SSID.length() >= 29) {
						if ((((networkingList.get(i).SSID.subSequence(1, 4))
								.equals("PD2")) || ((networkingList
								.get(i).SSID.subSequence(0, 3))
								.equals("PD2")))) {
							wm.removeNetwork(networkingList.get(i).networkId);
							try {
								// Pauses 1 s after each removal.
								Thread.sleep(1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							if (((networkingList.get(i).SSID.subSequence(1, 5))
									.equals("Proj")) || ((networkingList
									.get(i).SSID.subSequence(0, 4))
									.equals("Proj"))) {
								wm.removeNetwork(networkingList.get(i).networkId);
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				// Reconnects to the network saved before the projector connection, then re-enables
				// the other networks without making any of them exclusive.
				if (backupNetID != -1) {
					wm.enableNetwork(backupNetID, true);
					for (WifiConfiguration wifi : wm.getConfiguredNetworks()) {
						wm.enableNetwork(wifi.networkId, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				if (null!= MainApplication.getInstance().mNetworkCallback && null!= MainApplication.getInstance().mNetworkCallback) {
					MainApplication.getInstance().setNetwork(null);
					connectivityManager.unregisterNetworkCallback(MainApplication.getInstance().mNetworkCallback);
					Log.d("DEBUG_TEST", new DebugInfo() + "unregisterNetworkCallback");
					// Passing null clears the process binding, so traffic uses the default network
					// again.
					connectivityManager.bindProcessToNetwork(null);
					Log.d("DEBUG_TEST", new DebugInfo() +"unbindProcessToNetwork");
				}
			}catch (IllegalArgumentException e) {
				Log.e("TAG", e.getMessage() + "");
			}
		}
	}

	private int getScreenRotation() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int orientation = 2;
		int rotation;
		try {
			// getRotation is looked up by reflection. If it is missing, the orientation chooses
			// between 0 (portrait) and 90, and any other failure gives 0.
			rotation = (Integer) display.getClass().getMethod("getRotation")
					.invoke(display);
		} catch (NoSuchMethodException e) {
			// no getRotation(): derive it from the orientation
			int displayOrientation = display.getOrientation();
			if (displayOrientation == 0) {
				displayOrientation = getResources().getConfiguration().orientation;
				if (displayOrientation == 0) {
					if (display.getWidth() == display.getHeight()) {
						orientation = 3;
					} else if (display.getWidth() < display.getHeight()) {
						orientation = 1;
					}
				} else {
					orientation = displayOrientation;
				}
			} else {
				orientation = displayOrientation;
			}
			return orientation == 1 ? 0 : 90;
		} catch (Exception e) {
			return 0;
		}
		// Rotation values 1, 2 and 3 map to 90, 180 and 270 degrees.
		switch (rotation) {
		case 1:
			return 90;
		case 2:
			return 180;
		case 3:
			return 270;
		default:
			return 0;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binds only for intents whose action is the interface's class name; any other intent gets
		// null.
		if (IWMServiceIF.class.getName().equals(intent.getAction())) {
			Log.d("WMService", "onBind:OK");
			return this.serviceIf;
		} else {
			Log.d("WMService", "onBind:NG");
			return null;
		}
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Manage profile name
		setPreferenceForIndexNum(0); 

		this.bitmapClient = new TcpClient(this.bitmapListetner, "Bitmap");//TCPClient
		this.initClient = new TcpClient(this.initListener, "Init");
		this.commandClient = new TcpClient(this.commandListener, "Command");
		m_clPjListOpt = new ProjectorStatusListOperation();
		m_clVuMgicOpt = new VueMagicOperation(this);
		projectorStatusList = readFile("PJLIST.dat");
		m_clPjListOpt.createList((ArrayList<ProjectorStatus>) projectorStatusList);

		// oneshot
		getMenuOneShot();
		// time out
		getMenuTimeOut();
		// screen saver start
		getMenuSsStart();
		// screen saver loop
		getMenuSsLoop();
		// screen saver interval
		getMenuSsInterval();
		// wide
		getMenuWide();

		// The menu values must be read first, because this call uses m_oneshot_flg and the cache
		// size below depends on m_wide.
		setSendScreenShot(false, m_oneshot_flg);

		m_shotdown = new ShutdownBroadcastReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(m_shotdown, iFilter);

		// Register events that capture the change of wifi signals
		m_receiver = new WifiBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(m_receiver, intentFilter);

		// Create a thread
		this.m_threadPc = createPeriodicalCommunicationThread();
		this.m_threadPc.start();	
		Log.d("DEBUG_TEST", new DebugInfo() +"initWiFiSetting");
		initWiFiSetting();	// Initialize saved WiFi settings
		// The XGA setting gives a 1024x768 cache bitmap; any other wide setting gives 1280x800.
		if (true == m_wide.equals(getText(R.string.wide_xga))) {
			m_iDeviceViewWidth = 1024;
			m_iDeviceViewHeight = 768;
		} else {
			m_iDeviceViewWidth = 1280;
			m_iDeviceViewHeight = 800;
		}
		createCasheBitmap(m_iDeviceViewWidth, m_iDeviceViewHeight);
		//wifi
		m_passwordList = new ArrayList<HashMap<String, String>>() ;
	}
	
	public void timelog(String tag, long x) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(x);
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH);
		int d = cal.get(Calendar.DATE);
		int ho = cal.get(Calendar.HOUR_OF_DAY);
		int mi = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		int ms = cal.get(Calendar.MILLISECOND);

		// Calendar months start at 0, hence the +1.
		Log.d("TIME:" + tag, y + "/" + (m + 1) + "/" + d + " " + ho + ":" + mi
				+ ":" + s + ":" + ms);

	}

	private void startContentObserver() {
		// Each slot holds -1 and 0 until its watched folder yields images.
		for (int i = 0; i < m_timePs.length; i++) {
			// default value is -1 ;if there is no files
			m_timePs[i] = -1;
		}
		for (int i = 0; i < m_fileFs.length; i++) {
			// default value is 0
			m_fileFs[i] = 0;
		}
		m_TotalFileNum = getTotalFileNum();
		setInfoMakerSave();
		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,contentObserver);
		// Index i also addresses the six-slot arrays, so observationPath must not have more than
		// six entries.
		for (int i = 0; i < observationPath.length; i++) {
			// get steady bucket id 
			String bkId = getBucketId(observationPath[i]);
			if (bkId == null || bkId.equals("")) {
				m_timePs[i] = -1;
				m_fileFs[i] = 0;
			} else {
				
				// Sorted newest first, so the first row holds the latest datetaken; the row count
				// is the folder's image total.
				Cursor cursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { "datetaken" },
						"(_data like '%png' or _data like '%jpg' or _data like '%jpeg') AND (bucket_id = ?)",
						new String[] { bkId }, "datetaken desc");

				if (cursor != null) {

					if (true == cursor.moveToFirst()) {
						long dt = cursor.getLong(0);
						if (m_timePs[i] < dt) {
							m_timePs[i] = dt;
						}
					}
					m_fileFs[i] = cursor.getCount();
					cursor.close();
				}
				timelog("", m_timePs[i]);
			}
		}
	}
	
	private void stopContentObserver() {
		getContentResolver().unregisterContentObserver(contentObserver);
	}
	
	public long getTotalFileNum() {
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.DATA },
				"_data like '%png' or _data like '%jpg' or _data like '%jpeg'",
				null, null);
		// Returns 0 when the query gives no cursor.
		long r = 0;
		if (cursor != null) {

			r = cursor.getCount();
			cursor.close();
		}
		return r;
	}
	
	public String getBucketId(String dir_path) {
		String path = searchFiles(dir_path, null);
		String bucketId = "";
		// No matching file means no bucket, and the caller treats "" as a folder with no images.
		if (path.equals("")) {
			return "";
		}

		// MediaStore only
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.BUCKET_ID }, "_data=?",
				new String[] { path }, null);

		if (cursor != null) {
			// On an empty result getString throws, the exception is caught, and "" is returned.
			cursor.moveToFirst();
			try {
				bucketId = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID));
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return bucketId;
	}
	
}
