package com.zennolor.avc.pj;
import android.app.Service;
import android.util.Log;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class WMService extends Service implements ISendPoolCompleteEventListener {

	private DatagramSocket udpSocket = null;

	private ProjectorStatus currentProjector;

	private String currentPackage;

	private static String PASSWORD_CMD_HEADER;

	private TcpStatusEventListener initListener;
	private TcpStatusEventListener bitmapListetner;
	private TcpClient initClient;
	private TcpClient bitmapClient;

	// 通信キー
	private byte[] m_CommKey = new byte[16];

	// 暗号化
	private Cipher cipher;
	private SecretKeySpec sksSpec;
	private Object cipherObject = new Object();

	private int connection_state;

	private DatagramPacket m_BeaconSendPacket = null;
	private DatagramPacket m_BeaconRecvPacket = null;

	private byte[] m_recvmsg = new byte[136];

	private int errorCnt = 0;

	private boolean isInitCancel = false;
	private int m_iConnectionErrType = 0;

	private boolean m_isBitmapSocket = false;
	private boolean m_isBeacon = false;
	private boolean m_isLive = false;

	private Thread m_thread1;
	private Thread m_thread2;

	private ProjectorStatus m_TmpCurrentProjector;
	private byte[] m_TmpCommKey;
	private int m_liveMode = -1;

	private int m_reconnect;
	private int m_OldPosition;
	private boolean m_bReLiveStart;

	private boolean passwordSendWifiOnly(String password, int errtype) {
		byte[] sendbyte = new byte[55];
		String appVersion = m_TmpCurrentProjector.getAppVersion();
		String initMsg = PASSWORD_CMD_HEADER + appVersion;
		System.arraycopy(initMsg.getBytes(), 0, sendbyte, 0, initMsg.getBytes().length);

		byte[] dummyBuf = new byte[32];
		for (int i = 0; i < dummyBuf.length; i++) {
			dummyBuf[i] = 0x1d;
		}

		byte[] passwordBuf = new byte[16];
		int len = 0;
		try {
			byte[] passwordZoneBuf = password.getBytes();
			len = passwordZoneBuf.length;
			System.arraycopy(passwordZoneBuf, 0, passwordBuf, 0, (len <= 16) ? len : 16);
			passwordBuf = encryptDef(m_TmpCommKey, passwordBuf);
		} catch (InvalidKeyException e1) {
			e1.printStackTrace();
		} catch (IllegalBlockSizeException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (BadPaddingException e1) {
			e1.printStackTrace();
		} catch (NoSuchPaddingException e1) {
			e1.printStackTrace();
		}
		int passwordZoneInd = 55 - passwordBuf.length;

		System.arraycopy(dummyBuf, 0, sendbyte, 7, 32);
		System.arraycopy(passwordBuf, 0, sendbyte, passwordZoneInd, passwordBuf.length);

		byte[] receiveByte = new byte[9];

		DatagramPacket passwordSendpacket = null;
		DatagramPacket passwordRcvpacket = null;
		try {
			udpSocket = getUdpSocket();
			InetSocketAddress remoteaddr = new InetSocketAddress(m_TmpCurrentProjector.getPjIpAddr(),
					10000);
			passwordSendpacket = new DatagramPacket(sendbyte, 55, remoteaddr);
			passwordRcvpacket = new DatagramPacket(receiveByte, 9);

		} catch (SocketException e) {
			e.printStackTrace();
			onError(errtype, 1);
			return false;
		}

		try {
			udpSocket.send(passwordSendpacket);

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// 受信タイムアウト参照用
		long rcvCurrentTime = System.currentTimeMillis();
		int sendRetryCnt = 0;
		boolean passwordOk = false;

		while (true) {
			try {
				if (isInitCancel) {
					onError(errtype, 1);
					isInitCancel = false;
					return false;
				}

				passwordRcvpacket.setLength(9);
				udpSocket.receive(passwordRcvpacket);

				byte[] tmp = passwordRcvpacket.getData();

				if ((tmp[0] == '5') && (tmp[1] == '0') && (tmp[2] == '3')) {
					if (tmp[8] != '0') {
						Log.d("WMService",
								"******************************[PASSWORD_RET_NG]");
						passwordOk = false;
						break;
					} else {
						Log.d("WMService",
								"******************************[PASSWORD_RET_OK]");
						passwordOk = true;
						break;
					}
				}
				// 2秒間受信できなかった場合
				if (System.currentTimeMillis() - rcvCurrentTime > 2000) {
					if (sendRetryCnt >= 5) {
						Log.d("WMService",
								"******************************[PASSWORD_TIMEOUT]");
						onError(m_iConnectionErrType, 4);

						return false;
					}
					udpSocket.send(passwordSendpacket);
					sendRetryCnt++;
					rcvCurrentTime = System.currentTimeMillis();
				}

			} catch (Exception e) {
				// 2秒間受信できなかった場合
				if (System.currentTimeMillis() - rcvCurrentTime > 2000) {
					if (sendRetryCnt >= 5) {
						Log.d("WMService",
								"******************************[PASSWORD_TIMEOUT]");
						onError(m_iConnectionErrType, 4);
						return false;
					}
					try {
						udpSocket.send(passwordSendpacket);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					sendRetryCnt++;
					rcvCurrentTime = System.currentTimeMillis();
				}
			}

			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// password rejected
		if (!passwordOk) {
			updatePasswordList(m_TmpCurrentProjector.getPjName(), null);
			onError(m_iConnectionErrType, 4);
			return false;
		}

		// load temporary comm key.
		if (getTmpCommonKey(m_TmpCurrentProjector) == false) {
			m_TmpCommKey = null;
			Log.d("WMService", "******************************[COMMKEY_GET_ERR<PASS>]");
			onError(errtype, 1);
			return false;
		}
		// save password
		updatePasswordList(m_TmpCurrentProjector.getPjName(), password);

		connection_state = 2;
		return true;
	}

	private Thread createNewInitThread() {
		return new Thread() {
			@Override
			public void run() {
				try
				{
					connection_state = 3;
					int statusPJ = CheckPJ();
					Log.d("WMService", "******************************[CheckPJ]");
					if ((1 == statusPJ) && (3 == m_liveMode)) {
						while (0 != m_reconnect) {
							m_reconnect--;
							int index = getPreferenceForIndexNum() + 1;
							if (index > 4) {
								index = 1;
							}
							setPreferenceForIndexNum(index);

							statusPJ = CheckPJ();
							if (1 == statusPJ) {
								Log.d("DEBUG", "connect index : " + index
										+ "  statusPJ : " + statusPJ);
								continue;
							} else {
								break;
							}
						}
					}

					if ((statusPJ == 2) || (statusPJ == 3)) {
						Log.d("WMService", "******************************[STATE_NotOK]");
						if (isInitCancel) {
							onError(0, 1);
							FinishData(false);
							connection_state = 0;
							isInitCancel = false;
							currentPackage = "";
							m_bReLiveStart = false;
							return;
						}

						long CurrentTime = System.currentTimeMillis();
						boolean finishFlg = true;
						boolean changedModeFlg = false;
						int checkFinishCount = 0;
						int finishingFailedCnt = 0;

						while (statusPJ != 0) {
							int wait_time = (statusPJ == 2) ? 3000 : 30000;

							if (statusPJ == 3) {
								if (!pjChangeStatus(currentProjector.getPjIpAddr(), statusPJ)) {
									statusPJ = -1;
									break;
								}
								finishFlg = false;
							} else if ((statusPJ == 2 && !finishFlg
									&& 10 <= finishingFailedCnt)
									|| (statusPJ == 2 && !changedModeFlg)) {
								if (!pjChangeStatus(currentProjector.getPjIpAddr(), statusPJ)) {
									statusPJ = -1;
									break;
								}
								finishingFailedCnt = 0;
								changedModeFlg = true;
							}

							if (isInitCancel) {
								isInitCancel = false;
								statusPJ = -1;
								break;
							}

							// 0.1秒おきにstateの確認を行う
							int time = 0;
							boolean canceled = false;
							while (true) {
								if (isInitCancel) {
									isInitCancel = false;
									statusPJ = -1;
									canceled = true;
									break;
								}
								Thread.sleep(100);
								time += 100;
								if (wait_time <= time) {
									break;
								}
							}
							if (canceled) {
								break;
							}

							statusPJ = CheckPJ();
							if (statusPJ == 0) {
								break;
							}
							if ((statusPJ == -1) || (statusPJ == 1) || (statusPJ == 4)) {
								statusPJ = -1;
								break;
							}

							// still starting after the mode change: give up after 10 checks
							if (changedModeFlg && finishFlg) {
								checkFinishCount += 1;
								if (10 <= checkFinishCount) {
									statusPJ = 5;
									break;
								}
							} else if (changedModeFlg && (finishFlg == false)) {
								finishingFailedCnt += 1;
							} else {
								finishingFailedCnt = 10;
							}

							if (System.currentTimeMillis() - CurrentTime > 180000) {
								statusPJ = -1;
								break;
							}
						}
					} else if (statusPJ == 1) {
						Log.d("WMService",
								"******************************[STATE_RUN_SINGLE]");
						if ((-1 != m_OldPosition)
								&& (3 == m_liveMode)) {
							setPreferenceForIndexNum(m_OldPosition);
							m_OldPosition = -1;

							onError(0, 12);
							isInitCancel = true;
							statusPJ = CheckPJ();
						} else {
							onError(0, 3);
						}

						if (statusPJ != 0) {
							FinishData(false);
							connection_state = 0;
							currentPackage = "";
							m_bReLiveStart = false;
							return; // 関数終了
						}

					} else if (statusPJ == 4) {
						Log.d("WMService",
								"******************************[NOW_REMOTE_CONTROL]");
						statusPJ = -1;
					} else if (statusPJ == 5) {
						Log.d("WMService",
								"******************************[NOT_APP_MODE]");
						onError(0, 5);
						FinishData(false);
						connection_state = 0;
						currentPackage = "";
						m_bReLiveStart = false;
						return; // 関数終了
					} else if (statusPJ == 7) {
						Log.d("WMService",
								"******************************[NOT_APP_MODE_AND_NOW_STANDBY]");
						onError(0, 11);
						FinishData(false);
						connection_state = 0;
						currentPackage = "";
						m_bReLiveStart = false;
						return; // 関数終了
					} else if (statusPJ == 6) {
						Log.d("WMService", "******************************[UNKNOWN]");
						statusPJ = -1;
					}

					if (statusPJ == -1) {
						Log.d("WMService", "******************************[STATE_NG]");
						onError(0, 1);
						FinishData(false);
						currentPackage = "";
						m_bReLiveStart = false;
						return; // 関数終了
					} else if (statusPJ == 5) {
						Log.d("WMService",
								"******************************[NOT_APP_MODE _NOT_WL_CHANNEL]");
						onError(0, 5);
						FinishData(false);
						connection_state = 0;
						currentPackage = "";
						m_bReLiveStart = false;

						return;
					} else {
						Log.d("WMService", "******************************[STATE_OK]");
						if (null != m_CommKey) {
							sksSpec = new SecretKeySpec(m_CommKey, "AES");
							try {
								cipher = Cipher.getInstance("AES/ECB/NoPadding");
								cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (NoSuchPaddingException e) {
								e.printStackTrace();
							} catch (InvalidKeyException e) {
								e.printStackTrace();
							}
						}
					}

					AnalyzeInitData();
				} catch (Exception e) {
					e.printStackTrace();
					m_bReLiveStart = false;
				}

			}
		};
	}

	private Thread createNewBeaconThread() {
		return new Thread() {
			@Override
			public void run() {

				while (m_isBeacon) {
					if (WMUtility.getIpAddr() != "") {
						if (ProcessBeacon()) {
							errorCnt = 0;
						} else {
							errorCnt++;
							if (errorCnt > 30) {
								if (m_isLive) {
									try {
										initClient.CloseServer(true, true);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									m_isLive = false;
								}
								CloseUpdSock();
								m_isBeacon = false;
								errorCnt = 0;
							}
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					} else {
						if (m_isLive) {
							try {
								initClient.CloseServer(true, true);
								CloseUpdSock();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							m_isLive = false;
						}
						m_isBeacon = false;
						errorCnt = 0;
						break;
					}
				}
			}
		};
	}

	private void InitProjector() {
		if (this.initClient.isConnected()) {
			this.FinishData(false);
		}
		m_isLive = false;

		if (null != m_thread2) {
			while (m_thread2.isAlive()) {
				try {
					m_thread2.interrupt();
					Thread.sleep(0);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		if (null != m_thread1) {
			while (m_thread1.isAlive()) {
				try {
					m_thread1.interrupt();
					Thread.sleep(0);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

		initClient = new TcpClient(initListener, "Init");

		if (m_isBitmapSocket) {
			try {
				bitmapClient.CloseServer(false, false);
				bitmapClient = new TcpClient(bitmapListetner, "Bitmap");

				m_isBitmapSocket = false;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		m_thread2 = null;

		// PJVersion
		if (5 >= pjVersionCall(currentProjector)) {
			setUniqueId(true);
		} else {
			setUniqueId(false);
		}

		// start the init thread
		m_thread2 = createNewInitThread();
		m_thread2.start();

		CloseUpdSock();
		try {
			InetAddress remoteIP = InetAddress.getByName(currentProjector.getPjIpAddr());

			udpSocket = getUdpSocket();

			createBeaconCommand(remoteIP, false);

			m_BeaconRecvPacket = new DatagramPacket(m_recvmsg, m_recvmsg.length);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_isBeacon = true;
		errorCnt = 0;

		m_thread1 = createNewBeaconThread();
		m_thread1.start();

	}

	private void createBeaconCommand(InetAddress ipaddr, boolean finFlg) {
		byte[] strNameByte = "                                ".getBytes();
		byte[] strBeacon = new byte[55];
		String registHead = "7000430";
		String registNo = getUniqueId();
		String resist = registHead + registNo;
		String strName = getPreferenceForUserName();

		String strFin = "0";
		String strShow;

		System.arraycopy(strName.getBytes(), 0, strNameByte, 0, strName.length());

		if (true == finFlg) {
			strFin = "1";
		}

		if (getPreferenceForShowUser()) {
			strShow = "1";
		} else {
			strShow = "0";
		}

		String strNotUsedByte = strFin + strShow + "000000";

		try {
			if (null != cipher) {
				synchronized (cipherObject) {
					strNameByte = cipher.doFinal(strNameByte);
				}
			}

			System.arraycopy(resist.getBytes(), 0, strBeacon, 0, resist.length());
			System.arraycopy(strNameByte, 0, strBeacon, resist.length(), strNameByte.length);
			System.arraycopy(strNotUsedByte.getBytes(), 0, strBeacon,
					resist.length() + strNameByte.length, strNotUsedByte.length());

			m_BeaconSendPacket = new DatagramPacket(strBeacon, 55, ipaddr,
					10000);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
