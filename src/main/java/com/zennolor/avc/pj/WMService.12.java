package com.zennolor.avc.pj;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class WMService extends Service implements ISendPoolCompleteEventListener {

	private int BITMAP_PORT = 12004; //画面ビットマップ通信ポート
	
	/**
	 * 暗号化オブジェクト(非公開)<br>
	 */
	private Cipher cipher;

	/**
	 * 排他ロック用のオブジェクト(非公開)<br>
	 */
	private Object cipherObject = new Object();

	/**
	 * 画像送信用TCPコネクションオブジェクト(非公開)<br>
	 */
	private TcpClient bitmapClient;

	/**
	 * イベント通信用TCPコネクションオブジェクト(非公開)<br>
	 */
	private TcpClient commandClient;
	
	/**
	 * 初期化用TCPコネクションオブジェクト(非公開)<br>
	 */
	private TcpClient initClient;
	
	/**
	 * 直前投影画面横幅(非公開)<br>
	 */
	private int m_preSendWidth = 0;

	/**
	 * 直前投影画面縦幅(非公開)<br>
	 */
	private int m_preSendHeight = 0;

	/**
	 * プロジェクター画面の横幅を保持しています。(非公開)<br>
	 */
	private int m_pj_width = 1024;
	
	/**
	 * プロジェクター画面の縦幅を保持しています。(非公開)<br>
	 */
	private int m_pj_height = 768;
	
	/**
	 * 投影画面のxオフセット(非公開)<br>
	 */
	private int x_offset = 0;

	/**
	 * 投影画面のyオフセット(非公開)<br>
	 */
	private int y_offset = 0;
	
	/**
	 * 投影ヘッダサイズ(非公開)<br>
	 */
	private int image_offset = 20;
	
	/**
	 * ファイルの高さ(非公開)<br>
	 */
	private int m_height=0;

	/**
	 * ファイルの幅(非公開)<br>
	 */
	private int m_width=0;

	/**
	 * ファイルのサイズ(非公開))<br>
	 */
	private int m_datasize=0;

	/**
	 * SFTPサイズ<br>
	 * (非公開)<br>
	 */
	private int sftpsize = 24;

	/**
	 * BMP送信用スレッド<br>
	 * (非公開)<br>
	 */
	private SendPoolThread poolTask = null;

	/**
	 * INIT送信応答文字列<br>
	 * (非公開)<br>
	 */
	private String strInit = "";

	/**
	 * INIT応答受信時フラグ
	 * (非公開)<br>
	 */
	private boolean initReceiveEnd = false;

	/**
	 * 画像送信用SOCKETオープンフラグ
	 * (非公開)<br>
	 */
	private boolean m_isBitmapSocket = false;

	/**
	 * 画面ライブ状態のフラグ
	 * (非公開)<br>
	 */
	private boolean m_isLive = false;

	/**
	 * 画面表示モード
	 * (非公開)<br>
	 */
	private int m_displayMode = 1;

	/**
	 * 送信待ちフラグ<br>
	 */
	private boolean m_waitSendFlag = false;
	
	String strCommand;
	boolean commandReceiveEnd; 
	

	/** 現在接続しているプロジェクター情報(非公開)<br>
	 * 
	 */
	private ProjectorStatus currentProjector;

	/**
	 * 画像送信処理の排他ロック用オブジェクト<br>
	 */
	private Object drawObject;

	/**
	 * キャプチャモードのフラグ<br>
	 */
	private boolean isCaptureMode;

	/**
	 * 停止状態のフラグ<br>
	 */
	private boolean m_isOnStopStatus;

	/**
	 * 黒画像の送信を登録します<br>
	 */
	private void OperationThrowImage2(){
		// With a null bitmap no cache data is built and no disconnect alarm is set.
		ThrowImage("",null,0,0,0,0,false);
	}

	/**
	 * ThrowImage の排他ロック用オブジェクト<br>
	 */
	Object m_clSyncThrowImage;
	
	/**
	 * Connects, sends PON for mode 3 or IIS:NWP for mode 2, then waits for commandReceiveEnd to be
	 * set outside this method. Other modes send nothing but still wait. Returns false if there is
	 * no client or the connection fails.
	 */
	private boolean pjChangeStatus(String pjName,int mode){
		boolean ret = true;
		try{
			if (commandClient == null) 
				return false;
			ret = commandClient.ConnectServer(pjName, 14000);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		if (ret==false) return false;
		
		if (commandClient != null){
			try {
				ret = true;
				commandReceiveEnd = false;
				strCommand = "";
				if(mode ==3 ){
					commandClient.sendMessage("PON\r\n".getBytes());
					Log.d(WMService.class.getSimpleName(), "******************************[POW]");
				}else if(mode==2){
					commandClient.sendMessage("IIS:NWP\r\n".getBytes());
					Log.d(WMService.class.getSimpleName(), "******************************[IIS:NWP]");
				}	
				// Polls every 10 ms for up to 3000 ms. A timeout counts as failure except in mode
				// 2.
				int count = 0;
				while(commandReceiveEnd == false){
					Thread.sleep(10);
					count += 10;
					if (count >= 3000){
						// 応答待ちタイムアウト(IIS:NWP送信時は成功扱い)
						if (mode != 2)
							ret = false;
						break;
					}
				}
				
				// The command connection is closed after every call, whether or not a reply
				// arrived.
				commandClient.CloseServer(false,false);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
		return false;
	}
	
	/**
	 * 該当しないコマンドコード対応メソッド
	 */
	public void NoopSend(final byte[] msg){
		try {
			// Connects and sends without waiting for any reply. Exceptions are only logged.
			if (true == initClient.ConnectServer(currentProjector.getPjIpAddr(), 12000)){
				initClient.sendMessageInit(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * コマンド送信メソッド
	 * @param msg 送信データ
	 * @param isWaitResponce true:応答を待つ
	 * @param close true:送信前にコネクションを閉じる
	 * @return true:成功 false:失敗
	 */
	private boolean InitMsgSend(byte[] msg,boolean isWaitResponce,boolean close){
		boolean ret = true;
		
		try {

			// The reply state is cleared before sending so that a reply to an earlier message is
			// not taken as this one's.
			strInit = "";
			initReceiveEnd = false;
			
			int count = 0;
			if (close)
				initClient.CloseServer(false, false);
			if (true == initClient.ConnectServer(currentProjector.getPjIpAddr(), 12000)) {		//ポート番号
				initClient.sendMessageInit( msg);
				if (isWaitResponce){
					while (initReceiveEnd == false) {
						try {
							Thread.sleep(100);
							count++;
							// 30 polls of 100 ms give about 3 seconds before the wait is reported
							// as failed. Without isWaitResponce, success means only that the
							// message was sent.
							if (count >= 30 ){
								ret = false;
								break;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				
			} else {
				return false;
			}
			

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return ret;
	}
	
	/** 黒画像をプロジェクターに送信します<br>
	 */
	private void sendPJBlackColor(){
		Bitmap bm = null;
		try {
			bm = Bitmap.createBitmap(m_pj_width, m_pj_height, Bitmap.Config.RGB_565);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		bm.eraseColor(0xFF000000);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);

		// データ作成
		int dataSize1 = byteArrayOutputStream.size();
		byte [] receiveByte1 = byteArrayOutputStream.toByteArray();
		
		m_width  = bm.getWidth();
		m_height = bm.getHeight();

		try {
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bm.isRecycled() == false){
			bm.recycle();
			bm = null;
			System.gc();
		}

		// These shared fields are reset here, so a later frame must recompute its own offsets.
		x_offset = 0;
		y_offset = 0;
		sftpsize = 24;
		image_offset =20;

		// Fixed 24-byte header followed by the payload. Multi-byte fields are big-endian, so a
		// width of 1024 is written as 0x04, 0x00. Sizes are written as 2 bytes and data_size as 4.
		byte[] sendByte = new byte[sftpsize + dataSize1];

		sendByte[0]  = (byte)0x04;//	ファイル送信プロトコルコード（SFTP ver4）
		sendByte[1]  = (byte)0x01;//	データ形式 JPEG
		if(m_displayMode==1)
			sendByte[2] = (byte)0x88;//	データ形式2 RLE_BMP/YUV/INC/BLK
		else
			sendByte[2] = (byte)0x80;//	データ形式2 RLE_BMP/YUV/INC/BLK
		sendByte[3] = 0;//	ファイル操作コード 常にRUNで送信

		sendByte[4] = 3;//	データ形式3 IMGFILE(JPG)/Multi
		sendByte[5] = (byte)0x00;//	予約

		// image_offset
		sendByte[6] = (byte)((image_offset >>  8) & 0xff);
		sendByte[7] = (byte)((image_offset   ) & 0xff);


		// data_size
		sendByte[8]  = (byte)((dataSize1 >> 24) & 0xff);
		sendByte[9]  = (byte)((dataSize1 >> 16) & 0xff);
		sendByte[10] = (byte)((dataSize1 >>  8) & 0xff);
		sendByte[11] = (byte)((dataSize1 ) & 0xff);

		// width 画像の幅
		sendByte[12] = (byte)((m_width>> 8) & 0xff);
		sendByte[13] = (byte)((m_width   ) & 0xff);

		// height 画像の高さ
		sendByte[14] = (byte)((m_height >> 8) & 0xff );
		sendByte[15] = (byte)((m_height    )  & 0xff );

		// PJWindowView座標(幅)
		sendByte[16] = (byte)((x_offset >> 8) & 0xff);
		sendByte[17] = (byte)((x_offset   ) & 0xff);

		// PJWindowView座標(高さ)
		sendByte[18] = (byte)((y_offset >> 8) & 0xff);
		sendByte[19] = (byte)((y_offset   ) & 0xff);
		
		//プロジェクター画面サイズ（幅）
		sendByte[20] = (byte)((m_pj_width >> 8) & 0xff);
		sendByte[21] = (byte)((m_pj_width   ) & 0xff);
		
		//プロジェクター画面サイズ（高さ）
		sendByte[22] = (byte)((m_pj_height >> 8) & 0xff);
		sendByte[23] = (byte)((m_pj_height   ) & 0xff);

		// データ部の暗号化(16バイト単位の部分のみ暗号化)
		if(dataSize1!=0){
			byte[] eByte = null;
			// Same split as the image path: for example 5000 bytes gives lg16 = 4992 encrypted and
			// 8 trailing bytes in clear. When the length is below 16, nothing is encrypted.
			int lg16 =(dataSize1/16)*16;
			if(lg16!=0){
				synchronized(cipherObject){
					try {
						eByte = cipher.doFinal(receiveByte1, 0, lg16);//0からlg16の範囲を暗号化する
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					}
					System.arraycopy(eByte, 0, sendByte, sftpsize, lg16);
				}

			}

			int modulo16 =dataSize1%16;//余り
			if(modulo16!=0){

					System.arraycopy(receiveByte1, lg16, sendByte, sftpsize+lg16, modulo16);

			}
		}

		try {
			bitmapClient.sendMessage(sendByte, sftpsize + dataSize1 , false);//▲bitmap通信線へ画像を送る
			Log.d("BitmapBlkSnd", "BitmapSend, sndPjBlk");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns true when building or encrypting the black frame fails, and false once a send has
	 * been attempted. Byte 2 and the send call differ from sendPJBlackColor.
	 */
	private boolean sendPJBlackColor2(){
		Bitmap bm = null;
		try {
			bm = Bitmap.createBitmap(m_pj_width, m_pj_height, Bitmap.Config.RGB_565);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

		bm.eraseColor(0xFF000000);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);

		// データ作成
		int dataSize1 = byteArrayOutputStream.size();
		byte [] receiveByte1 = byteArrayOutputStream.toByteArray();
		
		m_width  = bm.getWidth();
		m_height = bm.getHeight();

		try {
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
		if (bm.isRecycled() == false){
			bm.recycle();
			bm = null;
			System.gc();
		}

		x_offset = 0;
		y_offset = 0;
		sftpsize = 24;
		image_offset =20;

		byte[] sendByte = new byte[sftpsize + dataSize1];

		sendByte[0]  = (byte)0x04;//	ファイル送信プロトコルコード（SFTP ver4）
		sendByte[1]  = (byte)0x01;//	データ形式 JPEG
		if(m_displayMode==1)
			sendByte[2] = (byte)0x08;//	データ形式2 RLE_BMP/YUV/INC/BLK
		else
			sendByte[2] = 0;//	データ形式2 RLE_BMP/YUV/INC/BLK
		sendByte[3] = 0;//	ファイル操作コード 常にRUNで送信

		sendByte[4] = 3;//	データ形式3 IMGFILE(JPG)/Multi
		sendByte[5] = (byte)0x00;//	予約

		// image_offset
		sendByte[6] = (byte)((image_offset >>  8) & 0xff);
		sendByte[7] = (byte)((image_offset   ) & 0xff);


		// data_size
		sendByte[8]  = (byte)((dataSize1 >> 24) & 0xff);
		sendByte[9]  = (byte)((dataSize1 >> 16) & 0xff);
		sendByte[10] = (byte)((dataSize1 >>  8) & 0xff);
		sendByte[11] = (byte)((dataSize1 ) & 0xff);

		// width 画像の幅
		sendByte[12] = (byte)((m_width>> 8) & 0xff);
		sendByte[13] = (byte)((m_width   ) & 0xff);

		// height 画像の高さ
		sendByte[14] = (byte)((m_height >> 8) & 0xff );
		sendByte[15] = (byte)((m_height    )  & 0xff );

		// PJWindowView座標(幅)
		sendByte[16] = (byte)((x_offset >> 8) & 0xff);
		sendByte[17] = (byte)((x_offset   ) & 0xff);

		// PJWindowView座標(高さ)
		sendByte[18] = (byte)((y_offset >> 8) & 0xff);
		sendByte[19] = (byte)((y_offset   ) & 0xff);
		
		//プロジェクター画面サイズ（幅）
		sendByte[20] = (byte)((m_pj_width >> 8) & 0xff);
		sendByte[21] = (byte)((m_pj_width   ) & 0xff);
		
		//プロジェクター画面サイズ（高さ）
		sendByte[22] = (byte)((m_pj_height >> 8) & 0xff);
		sendByte[23] = (byte)((m_pj_height   ) & 0xff);

		// データ部の暗号化(16バイト単位の部分のみ暗号化)
		if(dataSize1!=0){
			byte[] eByte = null;
			int lg16 =(dataSize1/16)*16;
			if(lg16!=0){
				synchronized(cipherObject){
					try {
						eByte = cipher.doFinal(receiveByte1, 0, lg16);//0からlg16の範囲を暗号化する
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
						return true;
					} catch (BadPaddingException e) {
						e.printStackTrace();
						return true;
					}
					System.arraycopy(eByte, 0, sendByte, sftpsize, lg16);
				}

			}

			int modulo16 =dataSize1%16;//余り
			if(modulo16!=0){

					System.arraycopy(receiveByte1, lg16, sendByte, sftpsize+lg16, modulo16);

			}
		}

		try {
			bitmapClient.sendImage(sendByte, sftpsize + dataSize1 , false);//▲bitmap通信線へ画像を送る
			Log.d("BitmapBlkSnd", "BitmapSend, sndPjBlk2");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	
	private void OperationThrowImage(String BitmapPath,Bitmap captureBitmap,int cutSizeW,int CutSizeH,int imageCutXPosition,int imageCutYPosition,boolean call_capture,boolean autoSend){
			// The image is sent only when call_capture matches the current capture mode. The wait
			// flag is cleared either way.
			if(call_capture ==false){
				if(isCaptureMode ==false){
					this.OperationThrowImage( BitmapPath, captureBitmap, cutSizeW, CutSizeH, imageCutXPosition, imageCutYPosition,autoSend);
				}
			}
			else{
				if(isCaptureMode)
					this.OperationThrowImage( BitmapPath, captureBitmap, cutSizeW, CutSizeH, imageCutXPosition, imageCutYPosition,autoSend);	
				
			}
			m_waitSendFlag = false;
	}
	private void ThrowImage(String BitmapPath,Bitmap captureBitmap,int cutSizeW,int CutSizeH,int imageCutXPosition,int imageCutYPosition,boolean autoSend){
		// Nothing is queued or started while not live.
		if (m_isLive == false) {
			return;
		}

		synchronized (m_clSyncThrowImage) {
			
			if (captureBitmap != null) {
				createCacheData(captureBitmap, cutSizeW, CutSizeH, imageCutXPosition, imageCutYPosition, autoSend);
			}

			SendPoolObject sendPoolObject = new SendPoolObject(autoSend, false);
			int ret = poolListAdd(sendPoolObject);
			// A nonzero result means the object was not queued, so its bitmap is released here.
			if (ret != 0 && sendPoolObject.bitmap != null && sendPoolObject.bitmap.isRecycled() == false){
				sendPoolObject.bitmap.recycle();
				sendPoolObject.bitmap = null;
			}
		
			//前のスレッドが生きていないかどうか？
			if (poolTask == null) {
				// The send thread is created when none exists and replaced when the old one has
				// finished. The disconnect alarm is set only for a captured bitmap.
				poolTask = new SendPoolThread(this);// listner = this
				poolTask.start();
				
				if (captureBitmap != null) {
					DisconnectAlarmSet();
				}
				
			} else {
				if (poolTask.isAlive() == false) {
					poolTask = null;
					poolTask = new SendPoolThread(this);
					poolTask.start();

					if (captureBitmap != null) {
						DisconnectAlarmSet();
					}
					
				} else {
					if (captureBitmap != null) {
						DisconnectAlarmSet();
					}
				}
			}
		}

		
	}
	
	
	private void OperationThrowImage(String BitmapPath,Bitmap captureBitmap,int cutSizeW,int CutSizeH,int imageCutXPosition,int imageCutYPosition,boolean autoSend){
		this.ThrowImage( BitmapPath, captureBitmap, cutSizeW, CutSizeH, imageCutXPosition, imageCutYPosition,autoSend);
	}
	
	/**
	 * JPEGデータを送信プールに登録します<br>
	 * @return 9:ライブ状態でない 11:サイズ不一致または未登録 それ以外:poolListAddの戻り値
	 */
	private int OperationThrowImageForAIDL(byte[] jpegData ,int JPEGwidth ,int JPEGheight ,int orientation,int imageCutXPosition, int imageCutYPosition,int cutSizeW, int CutSizeH, boolean autoSend ,boolean pjExpandFlag){
		
		int ret;
		// m_isLiveフラグがONか確認
		if(m_isLive == false){
			//m_isLiveがオフ
			ret = 9;
			return ret;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the JPEG header is read, so outWidth and outHeight are known without decoding
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpegData , 0,  jpegData.length,options);
		ret = 11;
		// The declared size must equal the decoded size, otherwise 11 is returned and nothing is
		// queued.
		if((JPEGwidth != options.outWidth)||(JPEGheight != options.outHeight)){
			return ret;
		}
		SendPoolObject sendPoolObject = null;
		
		// For a size different from the projector's, autoSend uses the cut/orientation form.
		// Otherwise the image is accepted only if it fits within the projector, and a larger image
		// is logged and left unqueued with result 11.
		if ((m_pj_width != options.outWidth) || (m_pj_height != options.outHeight)){
		// 画像生成
	
			if (autoSend){
				sendPoolObject = new SendPoolObject("", null, cutSizeW, CutSizeH, imageCutXPosition, imageCutYPosition,  false, jpegData ,JPEGwidth, JPEGheight,orientation ,false );
			}else if (( m_pj_width >= options.outWidth) && ( m_pj_height >= options.outHeight)){
				sendPoolObject = new SendPoolObject(jpegData ,JPEGwidth, JPEGheight, false ,false );
			}else{
				Log.e("AIDL", "SIZE ERROR  PJ-SIZE width:" + m_pj_width + " height:" + m_pj_height + " JPG-SIZE width:" + options.outWidth + " height:" + options.outHeight);
			}
		}else{
			sendPoolObject = new SendPoolObject(jpegData ,JPEGwidth, JPEGheight, false ,false );
		}
		
		// An object flagged with errorFlag is not queued, and 11 is returned.
		if ((sendPoolObject != null) && (true != sendPoolObject.errorFlag)) {
			ret = poolListAdd(sendPoolObject);
			if (ret != 0 && sendPoolObject.bitmap != null && sendPoolObject.bitmap.isRecycled() == false){
				sendPoolObject.bitmap.recycle();
				sendPoolObject.bitmap = null;
			}
			
	
			//前のスレッドが生きていないかどうか？
			if (poolTask == null) {
				poolTask = new SendPoolThread(this);// listner = this
				poolTask.start();
			} else {
				if (poolTask.isAlive() == false) {
					poolTask = null;
					poolTask = new SendPoolThread(this);
					poolTask.start();
				}
			}
		}
		
		return ret;
	}

	/** 画面ビットマップをプロジェクターに送信します<br>
	 */
	public void OperationThrowImage(String filepath ,Bitmap cBitmap, boolean isSndBlck, boolean isThreadCall, boolean autoSend, Boolean pjExpandFlag, byte[] pjImgBuffer, int pjImgWidth, int pjImgHeight) {
		int receiveByteLength = 0;
		byte[] receiveByte = null;

		Thread.yield();
		// drawObject serialises whole frames, so header fields and the shared offsets are not
		// interleaved between senders.
		synchronized (drawObject) {
			
			if (m_isLive == false){
				
				return;
			}
			
			if (m_isOnStopStatus == true){
				
				return;
			}
					
			// コネクションの接続・切断制御
			try {
				// The bitmap socket is opened at most once. After a successful connect the flag
				// stays set and later calls reuse the connection.
				if (m_isBitmapSocket == false){
					if(bitmapClient.ConnectServer(currentProjector.getPjIpAddr(), BITMAP_PORT)){
						m_isBitmapSocket = true;
					} else {
											
						return;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// 画像データが無い場合は黒画像を送信
			if ((cBitmap == null) && (pjImgBuffer == null)){
				// With neither a bitmap nor a buffer, a black frame of the projector size is sent
				// instead.
				sendPJBlackColor();
				return;
			}

			if (pjImgBuffer == null){
				m_preSendWidth = cBitmap.getWidth();
				m_preSendHeight = cBitmap.getHeight();

				// データ作成
				int sendCount = 0;

				ByteArrayOutputStream byteArrayOutputStream = null;

				int quality = 60;
				if (filepath != null && filepath.toUpperCase().endsWith("PNG")){
					quality = 95;
				}

				// 500KB未満になるまで画質を下げて圧縮
				for (sendCount = 0; sendCount < 5; sendCount++){
					if (byteArrayOutputStream != null){
						try {
							byteArrayOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					byteArrayOutputStream = new ByteArrayOutputStream();
					cBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);

					if (512000 >  byteArrayOutputStream.size())
						break;

					quality = quality-10;
				}

				pjImgWidth  = cBitmap.getWidth();
				pjImgHeight = cBitmap.getHeight();

				// データ作成
				int dataSize1 = byteArrayOutputStream.size();
				byte [] sendByte1 = byteArrayOutputStream.toByteArray();
				receiveByte = sendByte1;
				receiveByteLength = dataSize1;
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				
				// 前回より小さい画像の場合は先に黒画像を送信
				if ((m_preSendWidth > pjImgWidth) || (m_preSendHeight > pjImgHeight)){
					// A black frame is sent first whenever the new image is narrower or shorter
					// than the previous one in either dimension.
					sendPJBlackColor2();
				}
				m_preSendWidth = pjImgWidth;
				m_preSendHeight = pjImgHeight;
				receiveByte = pjImgBuffer;
				receiveByteLength = pjImgBuffer.length;
			}

			// 投影画面の中央に配置
			x_offset = (m_pj_width - pjImgWidth) / 2;
			// Centres the image on the projector. A 1024x768 screen with an 800x600 image gives
			// offsets 112 and 84.
			y_offset = (m_pj_height - pjImgHeight) / 2;
			// Only a positive odd x offset is made even: 1024 - 801 gives 111, which becomes 110.
			// Java's % returns -1 for a negative odd value, so that case is left as is.
			if(x_offset%2==1)
				x_offset--;
			int headerSize;
			int headerOffset;
			// In the expanded header the image offset field is always 4 less than the header size.
			if (pjExpandFlag){
				headerSize = 28;
				headerOffset =24;
			}else{
				headerSize = 24;
				headerOffset =20;
			}

			byte[] sendByte = new byte[headerSize + receiveByteLength];
			m_datasize = receiveByteLength;

			sendByte[0]  = (byte)0x04;//	ファイル送信プロトコルコード（SFTP ver4）
			sendByte[1]  = (byte)0x01;//	データ形式 JPEG
			if(m_displayMode==1)
				sendByte[2] = (byte)0x88;//	データ形式2 RLE_BMP/YUV/INC/BLK
			else
				sendByte[2] = (byte)0x80;//	データ形式2 RLE_BMP/YUV/INC/BLK
			sendByte[3] = 0;//	ファイル操作コード 常にRUNで送信

			sendByte[4] = 3;//	データ形式3 IMGFILE(JPG)/Multi
			sendByte[5] = (byte)0x00;//	予約

			// image_offset
			sendByte[6] = (byte)((headerOffset >>  8) & 0xff);
			sendByte[7] = (byte)((headerOffset   ) & 0xff);


			// data_size
			sendByte[8]  = (byte)((receiveByteLength >> 24) & 0xff);
			sendByte[9]  = (byte)((receiveByteLength >> 16) & 0xff);
			sendByte[10] = (byte)((receiveByteLength >>  8) & 0xff);
			sendByte[11] = (byte)((receiveByteLength ) & 0xff);
			
			// width 画像の幅
			sendByte[12] = (byte)((pjImgWidth>> 8) & 0xff);
			sendByte[13] = (byte)((pjImgWidth   ) & 0xff);

			// height 画像の高さ
			sendByte[14] = (byte)((pjImgHeight >> 8) & 0xff );
			sendByte[15] = (byte)((pjImgHeight    )  & 0xff );

			// PJWindowView座標(幅)
			sendByte[16] = (byte)((x_offset >> 8) & 0xff);
			sendByte[17] = (byte)((x_offset   ) & 0xff);

			// PJWindowView座標(高さ)
			sendByte[18] = (byte)((y_offset >> 8) & 0xff);
			sendByte[19] = (byte)((y_offset   ) & 0xff);
			
			//プロジェクター画面サイズ（幅）
			sendByte[20] = (byte)((m_pj_width >> 8) & 0xff);
			sendByte[21] = (byte)((m_pj_width   ) & 0xff);
			
			//プロジェクター画面サイズ（高さ）
			sendByte[22] = (byte)((m_pj_height >> 8) & 0xff);
			sendByte[23] = (byte)((m_pj_height   ) & 0xff);
			
			// With the expand flag, bytes 16-19 are zeroed, bytes 20-23 carry the image size, and
			// the projector size moves to the extra bytes 24-27, overwriting the layout written
			// above.
			if (pjExpandFlag){
				sendByte[2] = (byte)0x98;//	データ形式2 RLE_BMP/YUV/INC/BLK
				
				sendByte[16] = (byte)0x00;
				sendByte[17] = (byte)0x00;

				// PJWindowView座標(高さ)
				sendByte[18] = (byte)0x00;
				sendByte[19] = (byte)0x00;

				sendByte[20] = (byte)((pjImgWidth >> 8) & 0xff);
				sendByte[21] = (byte)((pjImgWidth ) & 0xff);

				sendByte[22] = (byte)((pjImgHeight >> 8) & 0xff);
				sendByte[23] = (byte)((pjImgHeight ) & 0xff);
				
				sendByte[24] = (byte)((m_pj_width >> 8) & 0xff);
				sendByte[25] = (byte)((m_pj_width) & 0xff);
				
				sendByte[26] = (byte)((m_pj_height >> 8) & 0xff);
				sendByte[27] = (byte)((m_pj_height) & 0xff);
			}
			

			// データ部の暗号化(16バイト単位の部分のみ暗号化)
			if(receiveByteLength != 0){
				byte[] eByte = null;
				// Only the largest multiple of 16 bytes is passed to the cipher, and the remainder
				// is copied after it unencrypted. For 1000 bytes, lg16 = 992 and 8 bytes are sent
				// as is.
				int lg16 =(receiveByteLength/16)*16;
				if(lg16!=0){
					// The shared Cipher is used by both black-image senders and this method, so
					// each doFinal call runs under cipherObject.
					synchronized(cipherObject){
						try {
							eByte = cipher.doFinal(receiveByte, 0, lg16);//0からlg16の範囲を暗号化する
						} catch (IllegalBlockSizeException e) {
							e.printStackTrace();
						} catch (BadPaddingException e) {
							e.printStackTrace();
						}
						System.arraycopy(eByte, 0, sendByte, headerSize, lg16);
					}

				}
				int modulo16 =receiveByteLength%16;//余り
				if(modulo16!=0){
						System.arraycopy(receiveByte, lg16, sendByte, headerSize+lg16, modulo16);
				}
			}

			try {
				Log.d("Send Data Size","Data Size,Size="+(sendByte.length)/1024+"KB");
				bitmapClient.sendImage(sendByte, headerSize + m_datasize , autoSend);//▲bitmap通信線へ画像を送る
			} catch (Exception ex) {
				ex.printStackTrace();
			}				

		}

		receiveByte = null;
		System.gc();
	}
	
}
