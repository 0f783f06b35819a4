package com.zennolor.avc.pj;

import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.zennolor.avc.pj.app.DebugInfo;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class WMService extends Service implements ISendPoolCompleteEventListener
{

private DatagramSocket udpSocket = null; //used to recieve from otherHostName
private boolean isInitCancel = false; //　通信キャンセル 初期状態　false
private int m_liveMode = -1; //　ライブモード

/**
 * Asks one projector for its status over UDP port 10000 and builds a new ProjectorStatus from its
 * reply. Returns null if the Wi-Fi setup fails, the search is skipped, or no valid reply arrives.
 */
private ProjectorStatus searchOnePjStatus(final ProjectorStatus pjStatus)
{
	Log.d("DEBUG_TEST",new DebugInfo()+"start");
	Log.d("DEBUG_TEST",new DebugInfo()+"show msg:"+new Gson().toJson(pjStatus));

	// Drops any socket left from an earlier search, so a fresh one from getUdpSocket is used.
	// Closing an already closed DatagramSocket has no effect.
	if( null != udpSocket){
		Log.d("DEBUG_TEST",new DebugInfo()+"one step");
		udpSocket.close();
		udpSocket = null;
	}

	//受信準備開始
	//wi-fiのロック開始
	WifiManager wifim = (WifiManager)
			getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	// The high-performance Wi-Fi lock is held for the whole search and released on both normal
	// exits.
	WifiManager.WifiLock wifimc = wifim.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LockTag");
	wifimc.acquire();

	byte[] bData = new byte[130];
	boolean search600 = true;

	boolean bRet = false;
	// Devices below Android Q use changeWifiSetting; Q and later use changeWifiSettingQ.
	if(Build.VERSION_CODES.Q > Build.VERSION.SDK_INT){
		Log.d("DEBUG_TEST",new DebugInfo()+"one step");
		//packet接受処理 init
		bRet = changeWifiSetting(pjStatus);
	}else{
		Log.d("DEBUG_TEST",new DebugInfo()+"one step");
		bRet = changeWifiSettingQ(pjStatus);
	}
	Log.d("DEBUG_TEST",new DebugInfo()+"show bRet:"+bRet);
	if(false == bRet){
		Log.d("DEBUG_TEST",new DebugInfo()+"one step");
		// Lock解除
		wifimc.release();
		return null;
	}
	//////////////見つかったもののみブロードキャストをするようにする
	int tmp_connectMode = pjStatus.getConnectMode();
	// Only connect mode 1 compares SSIDs. Every other mode always searches.
	if( 1 == tmp_connectMode ){
		Log.d("DEBUG_TEST",new DebugInfo()+"one step");
		search600 = true;

		String ssid = pjStatus.getSsidName();
		byte[] aOutBitCnt = new byte[5];
		byte[] aWifiMode = new byte[2];
		byte[] aMode = new byte[3];
		try{
			Log.d("DEBUG_TEST",new DebugInfo()+"one step");
			//探索済デバイスのssidをシンプルSSIDと比較する
			byte[] searchSsid = ssid.getBytes("UTF-8");
			// One byte longer than the UTF-8 SSID. Java zero-fills the array, so the SSID is
			// passed with a trailing zero byte.
			byte[] searchSsidNull = new byte[searchSsid.length + 1];

			for(int index=0; index<searchSsid.length; index++){
				searchSsidNull[index] = searchSsid[index];
			}
			Log.d("DEBUG_TEST",new DebugInfo()+"one step");
			int ret = checkSimpleSsid(searchSsidNull, aOutBitCnt, aWifiMode, aMode);
			if(1 == ret){
				Log.d("DEBUG_TEST",new DebugInfo()+"one step");
				WifiInfo info = wifim.getConnectionInfo();

				if((info != null)&&(info.getSSID() != null)){
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");
					// Android reports the SSID wrapped in double quotes, so quotes are stripped
					// from both sides. If checkSimpleSsid returns 1 and the phone is on another
					// network, the search is skipped.
					if( !ssid.replace("\"", "").equals( info.getSSID().replace("\"", "") ) ){
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						search600 = false;
					}
				}
			}
		}catch (Exception e) {
			Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
			e.printStackTrace();
			search600 = true;
		}
	}else{
		search600 = true;
	}

	Log.d("DEBUG_TEST",new DebugInfo()+"show search600:"+search600);

	ProjectorStatus procesectorStatus = null;
	if(true == search600){

		try{
			InetAddress remoteAddr = null;
			DatagramPacket drecvpacket = null;
			DatagramPacket dpacket = null;

			Log.d("DEBUG_TEST",new DebugInfo()+"one step");
			udpSocket = getUdpSocket();
			Log.d("DEBUG_TEST",new DebugInfo()+"show udpSocket port:"+udpSocket.getPort()+" getLocalPort:"+udpSocket.getLocalPort());
			byte[] rbuf = new byte[130];

			String stUniqueId = createUniqueId(false);

			//送信メッセージ
			String sdatamsg = "600TRANSPIC" + "0430" + stUniqueId;

			byte[] data = sdatamsg.getBytes();
			Log.d("DEBUG_TEST",new DebugInfo()+"show stUniqueId:"+stUniqueId);
			String sIp = pjStatus.getPjIpAddr();
			Log.d("DEBUG_TEST",new DebugInfo()+"show sIp:"+sIp);
			// An address containing "256" is completed from this device's own IPv4 address. The
			// loop retries up to 20 times at 500 ms, about 10 s.
			if( (null != sIp) && (-1 != sIp.indexOf("256")) ){
				Log.d("DEBUG_TEST",new DebugInfo()+"one step");
				int retryCount = 0;
				String sRPv4 = null;
				while( retryCount < 20 ){
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");
					sRPv4 = WMUtility.getIpAddr();
					if ((sRPv4 != null) && (!sRPv4.equals(""))) {
						Log.d("DEBUG_TEST",new DebugInfo()+"break IP取得");
						break; //IP取得
					}
					//IP未取得=>リトライ(500msx20回)
					Log.d("DEBUG_TEST",new DebugInfo()+"IP未取得→リトライ(500msx20回)");
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
						e.printStackTrace();
					}
					retryCount ++;
				}
				if ((sRPv4 != null) && (!sRPv4.equals(""))){
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");

					String[] tok1,tok2;
					remoteAddr = InetAddress.getByName(sRPv4);
					tok1 = remoteAddr.toString().split("\\/|\\.");
					tok2 = sIp.split("\\/|\\.");
					//プロジェクタ端末のIPアドレス
					sIp = tok2[0]+"."+tok2[1]+"."+tok1[3]+"."+tok2[3];

				}else{
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");
					// With no own address the packet is built but never sent, and null is
					// returned.
					search600 = false;
				}

			}

			//送信パケットを作成
			Log.d("DEBUG_TEST",new DebugInfo()+"show sIp:"+sIp);
			InetSocketAddress sock = new InetSocketAddress(sIp, 10000);
			dpacket = new DatagramPacket(data, data.length, sock);
			// Both buffers are 130 bytes, so the later arraycopy into bData always fits.
			drecvpacket = new DatagramPacket(rbuf, 130);
			if ( true == search600 ){
				try {
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");
					udpSocket.send(dpacket);
					Log.d("DEBUG_TEST",new DebugInfo()+"show udpSocket port:"+udpSocket.getPort()+" getLocalPort:"+udpSocket.getLocalPort());
				} catch (IOException e) {
					Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
					e.printStackTrace();
					//送信に失敗
				}

				//受信処理に入る前に処理開始時間を取得　リトライ時間基準
				long i64InitTime = System.currentTimeMillis();

				//受信処理開始
				int retryCount = 0;
				// Stops on cancel, on the first valid reply, or after 5 resends at 2 s intervals.
				// The timer is only checked when receive returns or throws.
				while (true) {
					Log.d("DEBUG_TEST",new DebugInfo()+"one step");
					try{
						//パケットを受信
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						// receive shrinks the packet length to the last datagram, so it is reset
						// before each call.
						drecvpacket.setLength(130);
						Log.d("DEBUG_TEST",new DebugInfo()+"show udpSocket port:"+udpSocket.getPort()+" getLocalPort:"+udpSocket.getLocalPort());
						udpSocket.receive(drecvpacket);
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						String ipAddr =
							drecvpacket.getAddress().getHostAddress();
						Log.d("DEBUG_TEST",new DebugInfo()+"ipAddr:"+ipAddr);
						//インタラプトが発生しているか判定
						if (true == isInitCancel) {
							Log.d("DEBUG_TEST",new DebugInfo()+"break");
							break;
						}
						//IPアドレスがフィルター条件と一致するかを判定
						if (ipAddr.isEmpty() || !ipAddr.equals(sIp)) {
							Log.d("DEBUG_TEST",new DebugInfo()+"continue");
							continue;
						}
						//応答ヘッダ判定
						byte[] recvData = drecvpacket.getData();
						// Bytes are ASCII codes: 54 is '6', 48 is '0', and 49–51 are '1'–'3'.
						if (!((54 == recvData[0] && 48 == recvData[1]
								&& (49 == recvData[2] || 50 == recvData[2]))
								|| 51 == recvData[2])) {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							// Rejected replies still count toward the 2 s resend timer.
							if (2000 <= (System.currentTimeMillis() - i64InitTime)) {
								Log.d("DEBUG_TEST",new DebugInfo()+"one step");
								if (5 <= retryCount) {
									Log.d("DEBUG_TEST",new DebugInfo()+"break");
									break;
								}
								Log.d("DEBUG_TEST",new DebugInfo()+"one step");
								udpSocket.send(dpacket);
								retryCount++;
								//初期時間を更新
								i64InitTime = System.currentTimeMillis();
							}
							if (true == isInitCancel) {
								Log.d("DEBUG_TEST",new DebugInfo()+"break");
								break;
							}
							// InterruptedException is not an IOException, so an interrupt here
							// ends the search through the outer catch.
							Thread.sleep(0);
							continue;
						}
						//受信データ解析
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						System.arraycopy(recvData, 0, bData, 0, recvData.length);
						WMUtility.getInstance();
						String tmp = WMUtility.GetPJName(bData);
						Log.d("DEBUG_TEST",new DebugInfo()+"show drecvpacket.getData():"+drecvpacket.getData());
						Log.d("DEBUG_TEST",new DebugInfo()+"show tmp:"+tmp);
						if (null == tmp || tmp.length() <= 0) {
							Thread.sleep(0);
							continue;
						}
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						String name = WMUtility.GetPJName(bData);
						Log.d("DEBUG_TEST",new DebugInfo()+"show name:"+name);
						String aliasName;
						// For names longer than 22 chars, the first 15 are the name and everything
						// from index 22 on is the alias.
						if (name.length() > 22) {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							String shortName = name.substring(0, 15);
							aliasName = name.substring(22);
							name = shortName;
						} else {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							name = name.substring(0, 21);
							aliasName = "";
						}
						Log.d("DEBUG_TEST",new DebugInfo()+"show name:"+name);
						byte[] pjPower = WMUtility.GetPJStatus(bData);
						boolean powered = false;
						// Power byte 49 ('1') means powered on.
						if (null != pjPower && 49 == pjPower[0]) {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							powered = true;
						}
						byte[] hostBytes = WMUtility.GetPJHostName(bData);
						String hostname;
						if (null != hostBytes) {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							// ISO-8859-1 maps each byte to exactly one char.
							hostname = new String(hostBytes, "ISO-8859-1");
						} else {
							hostname = "";
						}
						String appver = WMUtility.getAppliVesion(bData);
						if (null == appver) {
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							appver = "";
						}
						// A non-numeric mode throws NumberFormatException, which leaves the loop
						// through the outer catch and returns null.
						m_liveMode = Integer.parseInt(WMUtility.getMode(bData));
						String model = WMUtility.getModelName(bData);
						int conectMode = pjStatus.getConnectMode();
						String ssid = pjStatus.getSsidName();
						boolean signage = WMUtility.GetSignageSetting(bData);
						String category = WMUtility.GetCategory(bData);
						boolean browserRemocon = WMUtility.GetBrowserRemocon(bData);
						boolean conferenceMode = WMUtility.getConferenceMode(bData);
						boolean setPassword = WMUtility.getSetPassword(bData);
						//プロジェクタステータス生成
						procesectorStatus = new ProjectorStatus(name, aliasName, ipAddr, hostname, appver, powered, model, conectMode, ssid,
								signage, category, browserRemocon, pjStatus.getSimpleIp(), pjStatus.getLevel(), conferenceMode);
						procesectorStatus.setSetPassword(setPassword);
						Log.d("DEBUG_TEST",new DebugInfo()+"show pjstatus:"+new Gson().toJson(procesectorStatus));
						Log.d("DEBUG_TEST",new DebugInfo()+"break");
						break;
					}catch ( SocketTimeoutException te) {
						Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
						te.printStackTrace();
					}catch (IOException e) {
						Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
						e.printStackTrace();
						//受信に失敗
					}
					//ノーレスポンスの場合の処理
					long i64NowTime = System.currentTimeMillis();
					if (2000 <= (i64NowTime - i64InitTime)) {
						Log.d("DEBUG_TEST",new DebugInfo()+"one step");
						if (5 <= retryCount) {
							Log.d("DEBUG_TEST",new DebugInfo()+"break");
							break;
						}
						try{
							Log.d("DEBUG_TEST",new DebugInfo()+"one step");
							udpSocket.send(dpacket);
						}catch(IOException e){
							Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
							e.printStackTrace();
						}
						retryCount++;
						//初期時間を更新
						i64InitTime = System.currentTimeMillis();
					}
					//インタラプトが発生しているか判定
					if (true == isInitCancel) {
						Log.d("DEBUG_TEST",new DebugInfo()+"break");
						break;
					}
					Thread.sleep(0);
				}
			}
		}catch(Exception e){
			Log.d("DEBUG_TEST",new DebugInfo()+"Exception");
			e.printStackTrace();
		}finally{
			// The socket is closed on every path, but the field still holds it until the next
			// call.
			udpSocket.close();
			if (null == procesectorStatus) {
				Log.d("WMService","******************************[SEARCH_FAILD]");
			} else {
				Log.d("WMService","******************************[SEARCH_COMPLETE]");
			}
		}
	}
	// Lock解除
	wifimc.release();
	Log.d("DEBUG_TEST",new DebugInfo()+"show pjstatus:"+new Gson().toJson(procesectorStatus));
	Log.d("DEBUG_TEST",new DebugInfo()+"end");
	return procesectorStatus;
}

}
