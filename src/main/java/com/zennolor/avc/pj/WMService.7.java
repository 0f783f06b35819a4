package com.zennolor.avc.pj;
import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.zennolor.avc.pj.app.DebugInfo;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class WMService extends Service  implements ISendPoolCompleteEventListener {

	private boolean isSsidConected = false;
	private int backupNetID = -1;
	private byte[] m_PassSeed = new byte[64];
	private byte[] m_SsidKey = new byte[128];
	private boolean isInitCancel = false;

	private boolean m_isLive = false;

	private boolean changeWifiSettingQ(ProjectorStatus pJStaus) {
		Log.d("DEBUG_TEST", new DebugInfo() +"start");
		WifiConfiguration config;
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		//////////////////////////////////////////////////////////

		if ( 1 == pJStaus.getConnectMode()) { // one step
			Log.d("DEBUG_TEST", new DebugInfo() +"one step");
			oneStep:
			try {
				Log.d("DEBUG_TEST", new DebugInfo() +"one step");
				boolean isNeedToConnect = true;

				config = new WifiConfiguration() ;
				List<ScanResult> scanResultList = null;

				boolean checkStatus = false;
				ScanResult select = null ;

				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
				}
				scanResultList = wifiManager.getScanResults();
				Iterator localIterator = scanResultList.iterator();
				while (localIterator.hasNext()) {
					ScanResult localScanResult = (ScanResult) localIterator.next();
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					if (!pJStaus.getSsidName().equals(localScanResult.SSID))
						continue;

					checkStatus = true;
					select = localScanResult;

					Log.d("DEBUG_TEST", new DebugInfo() + "show ssid:" + localScanResult.SSID + " ssidName:" + pJStaus.getSsidName());
					break;
				}

				// target SSID not found in the scan results
				if (false == checkStatus) {
					break oneStep;
				}

				Arrays.fill(m_PassSeed, (byte)0);
				Arrays.fill(m_SsidKey, (byte)0);

				if (pJStaus.getSsidName().subSequence(0, 4).equals("Proj")
						|| pJStaus.getSsidName().subSequence(1, 5).equals("Proj")) {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					createSimpleKey(m_PassSeed = pJStaus.getSsidName().getBytes("UTF-8"), m_SsidKey);
					config.preSharedKey = new String(m_SsidKey, "UTF-8").trim();
					Log.d("DEBUG_TEST", new DebugInfo() + "show config.preSharedKey length:" + config.preSharedKey.length());
				} else {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					createSsidKey(m_PassSeed = select.SSID.getBytes("UTF-8"), m_SsidKey);
					config.preSharedKey = new String(m_SsidKey, "UTF-8").substring(0, 63);
					Log.d("DEBUG_TEST", new DebugInfo() + "show config.preSharedKey length:" + config.preSharedKey.length());
				}

				config.SSID = select.SSID;
				config.hiddenSSID = false;
				config.status = WifiConfiguration.Status.ENABLED;
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				WifiInfo wifiManagerTmp = wifiManager.getConnectionInfo();

				String wifiInfoTmp = wifiManagerTmp.getBSSID();
				String wifiInfoMac = wifiManagerTmp.getMacAddress() ;

				Log.d("DEBUG_TEST", new DebugInfo() + "show config SSID:" + config.SSID);
				Log.d("DEBUG_TEST", new DebugInfo() + "show wifiInfo SSID:" + wifiManagerTmp.getSSID() + " wifiInfoTmp:" + wifiInfoTmp + " wifiInfoMac:" + wifiInfoMac);

				if (wifiManagerTmp.getSSID() == null) {
					isNeedToConnect = true;
					Log.d("DEBUG_TEST", new DebugInfo() + "one step");
				} else {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					if (wifiManagerTmp.getSSID().length() < 29) { // 29
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						backupNetID = wifiManagerTmp.getNetworkId();
						FinishData(false);
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
						}
						m_isLive = false;
						isNeedToConnect = true;
					} else if (wifiManagerTmp.getSSID().subSequence(0, 4).equals("Proj")) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						if (true == wifiManagerTmp.getSSID().equals(select.SSID)) {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							isNeedToConnect = false;
						} else {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							FinishData(false);
							try {
								Thread.sleep(500);
							} catch (Exception e) {
								Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
							}
							m_isLive = false;
							isNeedToConnect = true;
						}
					} else if (wifiManagerTmp.getSSID().subSequence(1, 5).equals("Proj")) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						if (wifiManagerTmp.getSSID().equals( '"' + select.SSID + '"')) {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							isNeedToConnect = false;
						} else {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							FinishData(false);
							m_isLive = false;
							isNeedToConnect = true;
						}
					} else if (wifiManagerTmp.getSSID().subSequence(1, 4).equals("PD2")) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						if (wifiManagerTmp.getSSID().equals( '"' + select.SSID + '"')) {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							isNeedToConnect = false;
						} else {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							FinishData(false);
							try {
								Thread.sleep(500);
							} catch (Exception e) {
								Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
							}
							m_isLive = false;
							isNeedToConnect = true;
						}
					} else if (wifiManagerTmp.getSSID().subSequence(0, 3).equals("PD2")) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						if (wifiManagerTmp.getSSID().equals(select.SSID)) {
							isNeedToConnect = false;
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						} else {
							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							FinishData(false);
							try {
								Thread.sleep(500);
							} catch (Exception ez) {
								Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
							}
							m_isLive = false;
							isNeedToConnect = true;
						}
					} else {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						backupNetID = wifiManagerTmp.getNetworkId();
						FinishData(false);
						try {
							Thread.sleep(500);
						} catch (Exception ez) {
							Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
						}
						m_isLive = false;
						isNeedToConnect = true;
					}
				}
				// already on the target SSID: still reconnect unless the link is fully up
				if(!isNeedToConnect) {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					if (wifiInfoTmp == null) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						isNeedToConnect = true;
					} else if (true == "00:00:00:00:00:00".equals(wifiInfoTmp)) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						isNeedToConnect = true;
					} else if (SupplicantState.COMPLETED != wifiManagerTmp.getSupplicantState()) {
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						Log.d("DEBUG_TEST", new DebugInfo() + "show wifiInfo.getSupplicantState():" + wifiManagerTmp.getSupplicantState());
						isNeedToConnect = true ;
					}
				}
				if (true == isInitCancel) {
					Log.d("DEBUG_TEST", new DebugInfo() + "return false");
					return false;
				}
				if (isNeedToConnect) {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
					MainApplication.connectCount += 1;
					Log.i("TAG_a", MainApplication.connectCount + "");
					Log.i("TAG_a", config.SSID + "");

					WifiNetworkSpecifier networkSpecifier = new WifiNetworkSpecifier.Builder().setSsid(config.SSID).setWpa2Passphrase(config.preSharedKey).build();
					NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED).setNetworkSpecifier(networkSpecifier).build();

					Intent localIntent = new Intent();
					localIntent.setAction(MainApplication.WIFI_CONNECT_START);
					sendBroadcast(localIntent);
					connectivityManager.requestNetwork(request, MainApplication.getInstance().mNetworkCallback);
					// wait until the network callback notifies the lock
					synchronized (MainApplication.getInstance().lock) {
						MainApplication.getInstance().lock.wait();
					}
				}
				Log.d("DEBUG_TEST", new DebugInfo() +"break");
			} catch (Exception localException) {
				Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
				System.err.println("エラー" + localException.getMessage());
			}
		} else { // Two step
			Log.d("DEBUG_TEST", new DebugInfo() +"one step");
			////////////////////////////////////
			WifiInfo tmpWI = wifiManager.getConnectionInfo();
			Log.d("DEBUG_TEST", new DebugInfo() + "show wifiInfo:" + new Gson().toJson(tmpWI));
			if (tmpWI.getSSID() != null) {
				if ( tmpWI.getSSID().length() >= 29 ) {
					Log.d("DEBUG_TEST", new DebugInfo() +"one step");
					if (tmpWI.getSSID().subSequence(1, 4).equals("PD2") ||
							tmpWI.getSSID().subSequence(0, 3).equals("PD2") ||
							tmpWI.getSSID().subSequence(1, 5).equals("Proj") ||
							tmpWI.getSSID().subSequence(0, 4).equals("Proj"))
					{
						Log.d("DEBUG_TEST", new DebugInfo() +"one step");
						// restore the network that was active before switching to the projector
						if ( -1 != backupNetID ) {

							Log.d("DEBUG_TEST", new DebugInfo() +"one step");
							FinishData(false);
							try {
								Thread.sleep(500);
							} catch (Exception ez) {
								Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
							}
							m_isLive = false;
							if ( true  == wifiManager.enableNetwork(backupNetID, true)) {
								Log.d("DEBUG_TEST", new DebugInfo() +"one step");
								isSsidConected = false;
								for (int i = 1; i < 30; i++) {
									Log.d("DEBUG_TEST", new DebugInfo() +"one step");
									if (true == isSsidConected) {
										Log.d("DEBUG_TEST", new DebugInfo() +"break");
										break;
									}
									if (i % 10 == 0) {
										Log.d("DEBUG_TEST", new DebugInfo() +"one step");
										wifiManager.reconnect();
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										Log.d("DEBUG_TEST", new DebugInfo() +"Exception");
										e.printStackTrace();
									}
								}
							}

							List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
							for (final WifiConfiguration config3 : configuredNetworks) {
								Log.d("DEBUG_TEST", new DebugInfo() +"one step:" + config3.networkId);
								wifiManager.enableNetwork(config3.networkId, false);
							}

						}
					}

				}
			}
			///////////////////////////////////////
		}
		Log.d("DEBUG_TEST", new DebugInfo() + "end:" + true);
		return true;
	}
}
