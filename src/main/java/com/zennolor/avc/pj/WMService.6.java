package com.zennolor.avc.pj;
import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.zennolor.avc.pj.app.DebugInfo;
import java.util.Arrays;
import java.util.List;

public class WMService extends Service implements ISendPoolCompleteEventListener{

	private boolean isSsidConected = false;
	private int backupNetID = -1;								// 最後接続のAPネットワークID(再接続用)

	private byte m_PassSeed[] = new byte[64];					// SSID文字列を保持(SSID鍵生成のseed値
	private byte m_SsidKey[] = new byte[128];					// SSID鍵(PreSharedKeyに設定する文字列
	private WifiBroadcastReceiver m_receiver=null;
	private boolean isInitCancel = false;
	private boolean m_isLive = false;


	private boolean changeWifiSetting(ProjectorStatus pJStaus) {		// AP有無確認と接続設定

		Log.d("DEBUG_TEST", new DebugInfo() + "start");
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if (pJStaus.getConnectMode() == 1) {
			Log.d("DEBUG_TEST", new DebugInfo() + "one step");
			do {try {
				Log.d("DEBUG_TEST", new DebugInfo() + "one step");
				WifiConfiguration config = new WifiConfiguration();
				// SSIDが重複しているアクセスポイントが存在する場合を考慮して最初に発見したものを使用
				List<ScanResult> scanList = null;
				if (ActivityCompat.checkSelfPermission(WMService.this, Manifest.permission.ACCESS_FINE_LOCATION)  != PackageManager.PERMISSION_GRANTED) {
					Log.d("DEBUG_TEST", new DebugInfo() + "one step");
				}
				scanList = (List<ScanResult>) wifiManager.getScanResults();
				for ( ScanResult result : scanList ) {
					Log.d("DEBUG_TEST", new DebugInfo() + "one step");
					if ( pJStaus.getSsidName().equals( result.SSID ) ) {
						Log.d("DEBUG_TEST",new DebugInfo() + "show ssid:"+result.SSID+" ssidName:"+pJStaus.getSsidName());
						// SSIDが Proj で始まる場合は簡易鍵、それ以外はSSID鍵を使用する
						Arrays.fill(m_PassSeed, (byte) 0);
						Arrays.fill(m_SsidKey, (byte) 0);
						if(pJStaus.getSsidName().subSequence(0, 4).equals("Proj")||pJStaus.getSsidName().subSequence(1, 5).equals("Proj")){
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");

							m_PassSeed = pJStaus.getSsidName().getBytes("UTF-8");
							createSimpleKey(m_PassSeed, m_SsidKey);
							// WPA/WPA2-PSKを使用する
							// WPA設定に必要な設定項目は以下の通り。
							config.preSharedKey = "\"" + new String(m_SsidKey,"UTF-8").trim() + "\"";
							Log.d("DEBUG_TEST",new DebugInfo() + "show config.preSharedKey:(hidden)");
						}else{
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							m_PassSeed = result.SSID.getBytes("UTF-8");
							createSsidKey(m_PassSeed, m_SsidKey);
							// WPA/WPA2-PSKを使用する
							// WPA設定に必要な設定項目は以下の通り。
							config.preSharedKey = "\"" + new String(m_SsidKey,"UTF-8").substring(0,63) + "\""; // 63文字に制限
							Log.d("DEBUG_TEST", new DebugInfo() + "show config.preSharedKey:(hidden)");
						}
						config.SSID = "\"" + result.SSID + "\"";
						config.hiddenSSID = false;
						config.status = WifiConfiguration.Status.ENABLED;
						// 鍵管理方式はWPA/WPA2-PSKを使用する
						config.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.WPA_PSK );
						// ペア鍵暗号方式はTKIPとCCMPの両方を使用する
						config.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.TKIP );
						config.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.CCMP );
						// グループ暗号方式はTKIPとCCMPを使用可能とする
						config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.TKIP );
						config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.CCMP );
						// プロトコルはRSNを使用する
						config.allowedProtocols.set( WifiConfiguration.Protocol.RSN );
						// 認証方式はOPEN
						config.allowedAuthAlgorithms.set( WifiConfiguration.AuthAlgorithm.OPEN );

						// 接続設定が無いか一致しない場合のみ、切断し再接続処理を行う
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						String wifiInfoTmp = wifiInfo.getBSSID();
						String wifiInfoMac = wifiInfo.getMacAddress();
						Log.d("DEBUG_TEST",new DebugInfo() + "show config SSID:"+config.SSID);
						Log.d("DEBUG_TEST",new DebugInfo() + "show wifiInfo SSID:"+wifiInfo.getSSID()+" wifiInfoTmp:"+wifiInfoTmp+" wifiInfoMac:"+wifiInfoMac);
						boolean do_reconect = false;
						if ( wifiInfo.getSSID() != null ) {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							if ( wifiInfo.getSSID().length() >= 29 ) {
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								if(wifiInfo.getSSID().subSequence(0, 4).equals("Proj")){
									Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									if ( wifiInfo.getSSID().equals( result.SSID ) == false ) {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");

										FinishData( false ); 	// 接続中データのクリア
										try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
										m_isLive = false;
										do_reconect = true;
									} else {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									}
								}else if(wifiInfo.getSSID().subSequence(1, 5).equals("Proj")){
									Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									if ( wifiInfo.getSSID().equals( "\""+result.SSID+"\"" ) == false ) {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
										FinishData( false ); 	// 接続中データのクリア
										m_isLive = false;
										do_reconect = true;
									} else {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									}
								}else if(wifiInfo.getSSID().subSequence(1, 4).equals("PD2") ){
									Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									if ( wifiInfo.getSSID().equals( "\""+result.SSID+"\"" ) == false ) {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
										FinishData( false ); 	// 接続中データのクリア
										try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
										m_isLive = false;
										do_reconect = true;
									} else {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									}
								}else if(wifiInfo.getSSID().subSequence(0, 3).equals("PD2")){
									Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									if ( wifiInfo.getSSID().equals( result.SSID ) == false ) {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
										FinishData( false ); 	// 接続中データのクリア
										try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
										m_isLive = false;
										do_reconect = true;
									} else {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									}
								}else {
									Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									backupNetID = wifiInfo.getNetworkId();
									FinishData( false );	// 接続中データのクリア
									try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
									m_isLive = false;
									do_reconect = true;
								}
							}else{
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								backupNetID = wifiInfo.getNetworkId();
								FinishData( false ); 	// 接続中データのクリア
								try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
								m_isLive = false;
								do_reconect = true;
							}
						} else {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							do_reconect = true;
						}
						if(do_reconect==false){
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							if(wifiInfoTmp == null){
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								do_reconect =true;
							}else if( true == "00:00:00:00:00:00".equals(wifiInfoTmp ) ){
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								do_reconect = true;
							}else if(SupplicantState.COMPLETED != wifiInfo.getSupplicantState()){
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								Log.d("DEBUG_TEST",new DebugInfo() + "show wifiInfo.getSupplicantState():"+wifiInfo.getSupplicantState());
								do_reconect =true;
							}
						}
						// 初期化キャンセル時は中断する
						if(true == isInitCancel){
							Log.d("DEBUG_TEST", new DebugInfo() + "return false");
							return false;
						}
						if( do_reconect==true ) {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							int netId = wifiManager.addNetwork(config);
							if (netId != -1) {
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								wifiManager.saveConfiguration();
								isSsidConected = false;
								wifiManager.updateNetwork(config);
								if ( wifiManager.enableNetwork(netId, true) ) {
									Log.d("DEBUG_TEST",new DebugInfo()+ "one step");
									// 接続完了(isSsidConected)を待つ
									for ( int i=1; i < 60; i++ ) {
										if(true == isInitCancel){
											Log.d("DEBUG_TEST",new DebugInfo() + "return false");
											return false;
										}

										if ( isSsidConected ) {
											Log.d("DEBUG_TEST",new DebugInfo() + "break");
											break;
										}
										if ( (i%10) == 0 ){
											Log.d("DEBUG_TEST", new DebugInfo() + "one step");
											wifiManager.reconnect();
											// 既に接続済みなら受信処理を直接呼んで接続を検知させる
											String cssid=wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
											if(true==result.SSID.equals(cssid)){
												Log.d("DEBUG_TEST", new DebugInfo() + "one step");
												m_receiver.onReceive(WMService.this, null);
											}
										}
										try {
											Thread.sleep(500);
										} catch (Exception e) {
											Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
											e.printStackTrace();
										}
									}
								}
							}
						}
						Log.d("DEBUG_TEST", new DebugInfo() + "break");
						break;	// 検出できたのでbreak
					} else {
						continue;
					}
				}
			} catch (Exception e) {
				Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
				System.err.println( "エラー" + e.getMessage());
			}
				break;
			}while(true);

		} else {
			Log.d("DEBUG_TEST", new DebugInfo() + "one step");
			// 接続モードが(AP)以外
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			Log.d("DEBUG_TEST",new DebugInfo() + "show wifiInfo:"+new Gson().toJson(wifiInfo));
			if ( wifiInfo.getSSID() != null ) {if ( wifiInfo.getSSID().length() >= 29 ) {Log.d("DEBUG_TEST", new DebugInfo() + "one step");

				if((wifiInfo.getSSID().subSequence(1, 4).equals("PD2") ||
						wifiInfo.getSSID().subSequence(0, 3).equals("PD2")||
						wifiInfo.getSSID().subSequence(1, 5).equals("Proj") ||
						wifiInfo.getSSID().subSequence(0, 4).equals("Proj"))==true){
					Log.d("DEBUG_TEST", new DebugInfo() + "one step");

					if ( backupNetID != -1) {Log.d("DEBUG_TEST", new DebugInfo() + "one step");
						FinishData( false );	// 接続中データのクリア
						try{ Thread.sleep(500); } catch (Exception e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");}
						m_isLive = false;

						if ( wifiManager.enableNetwork(backupNetID, true) ) {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							isSsidConected = false;
							for ( int i=1; i < 30; i++ ) {
								Log.d("DEBUG_TEST", new DebugInfo() + "one step");
								if ( isSsidConected ) {Log.d("DEBUG_TEST", new DebugInfo() + "break");break;}

								if ( (i%10) == 0 ) {Log.d("DEBUG_TEST", new DebugInfo() + "one step");wifiManager.reconnect();}

								try {Thread.sleep(1000);} catch (InterruptedException e) {Log.d("DEBUG_TEST", new DebugInfo() + "Exception");e.printStackTrace();}

							}
						}
						for( WifiConfiguration config2 : wifiManager.getConfiguredNetworks() ) {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step:"+config2.networkId);
							wifiManager.enableNetwork( config2.networkId, false );
						}
					}
				}
			}}
		}
		Log.d("DEBUG_TEST", new DebugInfo() + "end:true");
		return true;
	}
}
