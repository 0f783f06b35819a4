package com.zennolor.avc.pj;

import android.app.Activity;
import android.app.Service;
import android.content.SharedPreferences;
import android.util.Log;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WMService extends Service implements ISendPoolCompleteEventListener {

	private static final byte[] PJ_SECOND_MSG;

	private DatagramSocket udpSocket = null;
	private TcpClient initClient;
	private int BITMAP_PORT = 12004;

	private DatagramPacket m_BeaconSendPacket = null;
	private DatagramPacket m_BeaconRecvPacket = null;

	/**
	 * Beacon replies are read into this 136-byte buffer. The highest offset read is 71.
	 */
	private byte[] m_recvmsg = new byte[136];

	private boolean m_bStopOperation = false;

	private int m_preSendWidth = 0;
	private int m_preSendHeight = 0;

	/**
	 * Defaults used until the projector reports its resolution.
	 */
	private int m_pj_width = 1024;
	private int m_pj_height = 768;
	private int m_iDeviceViewWidth = 0;
	private int m_iDeviceViewHeight = 0;
	private String strInit = "";
	private boolean m_isLive = false;

	private int m_liveMode = -1;
	private int m_SetLiveMode = -1;

	private int m_displayMode = 1;

	private int m_displayMode_701 = 0;
	private int m_displayMode_other701 = 0;

	private String preferenceName = "MultiMode";

	private int m_screenImageSize;

	private boolean m_oneshot_flg = false;

	private boolean m_pointerSending = false;

	private boolean m_noopSleepCancel = false;

	private int connection_state;

	private ProjectorStatus currentProjector;

	private boolean m_isOnStopStatus = false;



	public void AnalyzeInitData() {

		// バージョンコール
		int pjNo = pjVersionCall(currentProjector);

		// Version 7 models first negotiate the bitmap port over TCP. Version 5 uses the fixed port
		// 12004, and other versions keep the current value.
		if (pjNo >= 7) {
			byte[] msg = "TYPE TCP none none\r\n".getBytes();
			boolean ret = InitMsgSend(msg, true, false);

			try {
				if (!ret) {
					Log.d("WMService",  "******************************[INIT_ERR]");
					onError(0, 1);
					FinishData(false);
				} else {

					Log.d("WMService",  "******************************[INIT_OK]");

					// This check counts bytes only. It does not ensure there are three tokens.
					if (strInit.getBytes("ISO-8859-1").length < 7) {
						onError(0, 1);
						FinishData(false);
						m_bReLiveStart = false;
						return;
					}

					// The third token of the reply is the bitmap port
					BITMAP_PORT = Integer.parseInt(strInit.split(" |\r\n")[2]);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else if (pjNo == 5) {
			BITMAP_PORT = 12004;
		}

		try {
			boolean ret = InitMsgSend(PJ_SECOND_MSG, true, false);

			if (!ret) {
				Log.d("WMService", "******************************[INIT_ERR]");
				onError(0, 1);
				m_bReLiveStart = false;
				FinishData(false);
				return;
			} else {
				Log.d("WMService", "******************************[INIT_OK]");

				byte  arryConnectionDataToByte[] = strInit.getBytes("ISO-8859-1");
				if (arryConnectionDataToByte.length < 3) {
					onError(0, 1);
					FinishData(false);
					m_bReLiveStart = false;
					return;
				}
				// The second reply must start with the ISO-8859-1 characters "112" or "113". Any
				// other reply ends the session here without clearing m_bReLiveStart.
				if (arryConnectionDataToByte[0] != 49
						|| arryConnectionDataToByte[1] != 49
						|| (arryConnectionDataToByte[2] != 50 && arryConnectionDataToByte[2] != 51)) {
					onError(0, 1);
					FinishData(false);
					return;
				}

			}

			connection_state = 4;

			// The reply is split on single spaces only. Token 1 is the width and token 2 is the
			// height.
			String[] connectionDeviceData = strInit.split(" ");

			if (connectionDeviceData.length < 3) {

				onError(0, 1);
				FinishData(false);
				m_bReLiveStart = false;
				return;
			}

			try {
				m_pj_width = Integer.parseInt(connectionDeviceData[1]);
				m_pj_height = Integer.parseInt(connectionDeviceData[2]);

				Log.d("DEBUG", "m_pj_width:" + m_pj_width + " m_pj_height:" + m_pj_height);

				Log.d("DEBUG", "pre:" + m_liveMode +"    Next:" + m_liveMode +"      Set:" + m_SetLiveMode);

				// Modes 2, 3 and 4 work at half the reported resolution, e.g. 1024x768 becomes
				// 512x384.
				switch (m_SetLiveMode) {
				case 3:
				case 4:
				case 2:
					m_pj_width = m_pj_width / 2;
					m_pj_height = m_pj_height / 2;
					break;
				}

				Log.d("DEBUG", "m_pj_width:" + m_pj_width + " m_pj_height:" + m_pj_height);

			} catch (NumberFormatException ne) {
				onError(0, 1);
				FinishData(false);
				m_bReLiveStart = false;
				return;
			}

			m_isLive = true;

			setSendScreenShot(true, m_oneshot_flg);

			DisconnectAlarmSet();

			// 値の初期化
			m_preSendWidth = 0;
			m_preSendHeight = 0;

			int param = 0;

			if (1 == m_displayMode || (1 == m_displayMode_701) | (1 == m_displayMode_other701)) {
				param = 4;
			}

			// The image size code keeps bit 4 for "any display mode is 1" and puts the layout in
			// the low bits: 0 for a 160-wide image in mode 0, 1 for other widths in mode 0, 2 for
			// mode 1. For example, mode 1 at width 512 gives 4|2 = 6. A 160-wide image in mode 1
			// matches no branch, so the previous size is kept.
			if (160 == m_pj_width && 0 == m_displayMode) {
				m_screenImageSize = (param | 0);
			} else if (160 != m_pj_width && 0 == m_displayMode) {
				m_screenImageSize = (param | 1);
			} else if (160 != m_pj_width && 1 == m_displayMode) {
				m_screenImageSize = (param | 2);
			}

			// The relive flag is handed to the callback and then cleared, so the next start counts
			// as a fresh one.
			liveStartCallback(m_bReLiveStart);
			m_bReLiveStart = false;

			if (160 == m_pj_width && 0 == m_displayMode) {
				changeImageSizeCallback(m_screenImageSize);
			} else if (160 != m_pj_width && 0 == m_displayMode) {
				changeImageSizeCallback(m_screenImageSize);
			} else if (160 != m_pj_width && 1 == m_displayMode) {
				changeImageSizeCallback(m_screenImageSize);
			}

			//////////////////////////////////////
			// NOOPコマンド送信・待機ループ
			//////////////////////////////////////
			byte[] msg = "NOOP\r\n".getBytes();
			int flagCount = 0;
			boolean sendFlag = false;
			m_pointerSending = false;
			m_noopSleepCancel = false;
			// The loop only ends when m_isLive is cleared. Each pass sends NOOP and then naps in
			// 100 ms steps: 30 steps normally, or 1 step while mode 6 is sending pointers.
			while (m_isLive) {

				NoopSend(msg);

				int sleepPeriod = 3000;
				if ((m_liveMode == 6) && m_pointerSending) {
					sleepPeriod = 100;
				}

				// In the 100 ms cadence, the size check runs only on every 30th pass, roughly once
				// per 3 s. At the 3000 ms cadence it runs on every pass.
				if (sleepPeriod == 100) {
					if ((flagCount % 30) == 0) {
						sendFlag = true;
						flagCount = 0;
					} else {
						sendFlag = false;
					}
				} else {
					sendFlag = true;
					flagCount = 0;
				}

				if (sendFlag) {
					byte[] arryConnectionDataToByte = strInit.getBytes("ISO-8859-1");

					// Only a "113" reply carries a display mode as its fourth token. It is re-read
					// here and the width and height are always halved, whatever the live mode.
					if (arryConnectionDataToByte[0] == 49 && arryConnectionDataToByte[1] == 49 && arryConnectionDataToByte[2] == 51) {
						String[] connectionDeviceData3 = strInit.split(" ");
						int pjWith = Integer.parseInt(connectionDeviceData3[1]);
						int pjHeight = Integer.parseInt(connectionDeviceData3[2]);
						m_displayMode = Integer.parseInt(connectionDeviceData3[3]);

						int sizeParam = 0;
						if (1 == m_displayMode|| (1 == m_displayMode_701) | (1 == m_displayMode_other701)) {
							sizeParam = 4;
						}

						m_pj_width = pjWith / 2;
						m_pj_height = pjHeight / 2;

						if (160 == m_pj_width && 0 == m_displayMode) {
							m_screenImageSize = (sizeParam | 0);
							changeImageSizeCallback(m_screenImageSize);
						} else if (160 != m_pj_width && 0 == m_displayMode) {
							m_screenImageSize = (sizeParam | 1);
							changeImageSizeCallback(m_screenImageSize);
						} else if (160 != m_pj_width && 1 == m_displayMode) {
							m_screenImageSize = (sizeParam | 2);
							changeImageSizeCallback(m_screenImageSize);
						}

						// The bitmap wait signal is skipped while the service is in its stopped
						// state. The 100 ms pause comes before the signal.
						if (false == m_isOnStopStatus){
							try {
								Thread.sleep(100L);
							} catch (Exception e) {}
							ServiceController.getInstance().bmpWaitSend(false);
						}
					}
				}

				int i = 0;
				while (i < (sleepPeriod / 100)) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// The cancel flag cuts the current nap short and is consumed. The next NOOP
					// goes out at once.
					if (m_noopSleepCancel) {
						m_noopSleepCancel = false;
						break;
					}
					++i;
				}
				flagCount++;
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public boolean ProcessBeacon() {
		boolean ret = false;
		try {
			createBeaconCommand(InetAddress.getByName(currentProjector.getPjIpAddr()), false);
			udpSocket.send(m_BeaconSendPacket);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			m_BeaconRecvPacket.setData(m_recvmsg);
			udpSocket.receive(m_BeaconRecvPacket);

			byte[] recvByte = m_BeaconRecvPacket.getData();

			String attachmentID = WMUtility.getMessageID(recvByte);
			String appliVersion = WMUtility.getAppliVesion(recvByte);

			String strLiveMode;
			String strDisplayMode;
			// Field offsets in the beacon depend on the message ID and, for 701, on the
			// application version. Any other ID is rejected.
			if (attachmentID.equals("703")) {
				strLiveMode = new String(recvByte, 67, 1, "ISO-8859-1");
				strDisplayMode = new String(recvByte, 71, 1,"ISO-8859-1");
			} else if (attachmentID.equals("701")) {
				if (appliVersion.equals("0350")
						|| appliVersion.equals("0360")
						|| appliVersion.equals("0400")) {
					strLiveMode = new String(recvByte, 59, 1, "ISO-8859-1");
					strDisplayMode = new String(recvByte, 63, 1, "ISO-8859-1");
				} else {
					strLiveMode = new String(recvByte, 63, 1, "ISO-8859-1");
					strDisplayMode = new String(recvByte, 67, 1, "ISO-8859-1");
				}
			} else {
				return false;
			}

			// A non-digit mode character is swallowed by the empty catch below, so the method
			// returns false.
			int liveMode = Integer.parseInt(strLiveMode);
			int displayMode = Integer.parseInt(strDisplayMode);

			// The mode callback fires only when the value changes.
			if (m_liveMode != liveMode) {
				m_liveMode = liveMode;
				changeModeCallback(liveMode);
			}

			if (m_displayMode_701 != displayMode) {
				m_displayMode_701 = displayMode;

				int param = 0;
				if (1 == m_displayMode || (1 == displayMode) | (1 == m_displayMode_other701)) {
					param = 4;
				}

				if (160 == m_pj_width && 0 == m_displayMode) {
					m_screenImageSize = (param | 0);
					changeImageSizeCallback(m_screenImageSize);
				} else if (160 != m_pj_width && 0 == m_displayMode) {
					m_screenImageSize = (param | 1);
					changeImageSizeCallback(m_screenImageSize);
				} else if (160 != m_pj_width && 1 == m_displayMode) {
					m_screenImageSize = (param | 2);
					changeImageSizeCallback(m_screenImageSize);
				}
			}
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		return ret;
	}


	private int getPreferenceForIndexNum () {
	    SharedPreferences preference = getSharedPreferences(preferenceName, Activity.MODE_PRIVATE);
	    // Index 0 is returned when nothing has been saved.
	    int indexNum = preference.getInt("selectIndexNum", 0);

	     return indexNum;
	}

	private void setPreferenceForIndexNum (int rowid) {
		SharedPreferences preference = getSharedPreferences(preferenceName, Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = preference.edit();
	    editor.putInt("selectIndexNum", rowid);
	    // commit writes synchronously, so a following read sees the new index.
	    editor.commit();
	}

	//////////////////////////////////////////////////////////
    //ユーザ名の取得をする.
    private String getPreferenceForUserName()  {
    	SharedPreferences preference = getSharedPreferences(preferenceName, Activity.MODE_PRIVATE);
        // "no name" is returned when no user name is stored.
        String userName =preference.getString("userNameString", "no name");

        return userName;

    }

	//////////////////////////////////////////////////////////
    //ユーザ名のアイコン表示状態の取得をする.
	private boolean getPreferenceForShowUser() {
		SharedPreferences pref = getSharedPreferences(preferenceName, 0);
        // Defaults to showing the user name.
        Boolean chk = pref.getBoolean("showUserName",true);

        return chk;
	}


	// バージョンコール（プロジェクター）
	private int pjVersionCall(ProjectorStatus pJst) {
		// An absent or empty model name counts as version 5. Unknown models count as version 8.
		int ret = 5;

		String model = pJst.getPjModelName();
		if (model == null || model.equals("")) {
			return ret;
		}

		if(model.equals("LB10NT")) {
			ret = 2;
		} else if (model.equals("TH-L735NT")) {
			ret = 3;
		} else if (model.equals("LB20NT")) {
			ret = 4;
		} else if (model.equals("LB50NT")) {
			ret = 5;
		} else if (model.equals("F100NT")) {
			ret = 6;
		} else if (model.equals("LB51NT")
				|| model.equals("FW100NT") || model.equals("LB80NT")
				|| model.equals("LB90NT") || model.equals("LW80NT")
				|| model.equals("D6000") || model.equals("DZ6700")
				|| model.equals("DW6300") || model.equals("DZ6710")
				|| model.equals("F300NT") || model.equals("F400NT")
				|| model.equals("FW300NT") || model.equals("DZ570")) {
			ret = 7;
		}

		else if (model.equals("JW130") || model.equals("VZ570")
				|| model.equals("VW350")) {
			ret = 8;
		} else { // 不明（その他）の機種も8
			ret = 8;
		}
		return ret;
	}

	/**
	 * Returns 0 on an accepted INIT, and 1 to 7 for the "105" refusals. It returns -1 when sending
	 * fails or the reply is not recognised. Every branch sets m_SetLiveMode, and AnalyzeInitData
	 * later uses it to decide on halving.
	 */
	private int CheckPJ() {

		boolean ret;

		// バージョンコール
		int nVersion = pjVersionCall(currentProjector);

		String uid = getUniqueId();

		if (nVersion == -1) {
			Log.d("CheckPJ error", "Can't getmodel");
			return -1;
		}

		int selectIndexNum = getPreferenceForIndexNum();

		byte init[];

		// LIVEモードチェック
		if (m_liveMode == 3) {

			// In live mode 3, an index outside 1 to 4 is replaced by 1 and saved.
			if (selectIndexNum < 1 || selectIndexNum > 4) {
				init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
						+ " " + this.m_iDeviceViewHeight + " "
						+ 1 + " " + uid + "\r\n")
						.getBytes();
				setPreferenceForIndexNum(1);
			} else {
				if (0 == selectIndexNum) {
					init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
							+ " " + this.m_iDeviceViewHeight + " "
							+ 1 + " " + uid + "\r\n")
							.getBytes();
					setPreferenceForIndexNum(1);
				} else {
					init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
							+ " " + this.m_iDeviceViewHeight + " "
							+ selectIndexNum + " " + uid + "\r\n")
							.getBytes();
				}
			}

			m_SetLiveMode = 3;
			m_displayMode = 0;

		} else if (m_liveMode == 4) {
			// Live mode 4 always sends index 0 and leaves the saved index untouched.
			init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
					+ " " + this.m_iDeviceViewHeight + " " + 0 + " " + uid + "\r\n").getBytes();
			m_SetLiveMode = 4;
			m_displayMode = 0;
		} else if (m_liveMode == 2) {

			if (selectIndexNum < 0 || selectIndexNum > 4) {
				init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
						+ " " + this.m_iDeviceViewHeight + " "
						+ 1 + " " + uid + "\r\n")
						.getBytes();
				setPreferenceForIndexNum(1);
				m_displayMode = 0;
				m_liveMode = 2;
				m_SetLiveMode = 2;

			} else {
				if (0 != selectIndexNum) {
					init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
							+ " " + this.m_iDeviceViewHeight + " "
							+ selectIndexNum + " " + uid + "\r\n")
							.getBytes();
					m_displayMode = 0;
					m_liveMode = 2;
					m_SetLiveMode = 2;

				} else {
					// In mode 2 with index 0, a relive start switches to the RT form, which
					// carries no index, and sets live mode 1.
					if (m_bReLiveStart) {
						init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
								+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
								.getBytes();
						m_displayMode = 1;
						m_liveMode = 1;
						m_SetLiveMode = 1;
					} else {
						init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
								+ " " + this.m_iDeviceViewHeight + " "
								+ 1 + " " + uid + "\r\n")
								.getBytes();
						setPreferenceForIndexNum(1);
						m_displayMode = 0;
						m_liveMode = 2;
						m_SetLiveMode = 2;
					}
				}
			}
		} else if ((m_liveMode == 1)||(m_liveMode == 6)) {

			if (selectIndexNum < 0 || selectIndexNum > 4) {
				// For modes 1 and 6 the relive flag works the other way round: a relive start goes
				// to MRT with live mode 2, otherwise RT with live mode 1.
				if (m_bReLiveStart) {
					init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
							+ " " + this.m_iDeviceViewHeight + " "
							+ 1 + " " + uid + "\r\n")
							.getBytes();
					setPreferenceForIndexNum(1);
					m_displayMode = 0;
					m_liveMode = 2;
					m_SetLiveMode = 2;
				} else {
					init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
							+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
							.getBytes();
					m_displayMode = 1;
					m_liveMode = 1;
					m_SetLiveMode = 1;
				}
			} else {
				if (0 != selectIndexNum) {
					if (m_bReLiveStart) {
						init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
								+ " " + this.m_iDeviceViewHeight + " "
								+ selectIndexNum + " " + uid + "\r\n")
								.getBytes();
						m_displayMode = 0;
						m_liveMode = 2;
						m_SetLiveMode = 2;
					} else {
						init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
								+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
								.getBytes();
						m_displayMode = 1;
						m_liveMode = 1;
						m_SetLiveMode = 1;
					}
				} else {
					init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
							+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
							.getBytes();
					m_displayMode = 1;
					m_liveMode = 1;
					m_SetLiveMode = 1;
				}
			}
		} else {

			if (selectIndexNum < 0 || selectIndexNum > 4) {
				if (m_bReLiveStart) {
					init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
							+ " " + this.m_iDeviceViewHeight + " "
							+ 1 + " " + uid + "\r\n")
							.getBytes();
					setPreferenceForIndexNum(1);
					m_displayMode = 0;
					m_liveMode = 2;
					m_SetLiveMode = 2;
				} else {
					init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
							+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
							.getBytes();
					m_displayMode = 1;
					m_liveMode = 1;
					m_SetLiveMode = 1;

				}
			} else {
				if (0 != selectIndexNum) {
					if (m_bReLiveStart) {
						init = ("INIT " + nVersion + " MRT " + this.m_iDeviceViewWidth
								+ " " + this.m_iDeviceViewHeight + " "
								+ selectIndexNum + " " + uid + "\r\n")
								.getBytes();
						m_displayMode = 0;
						m_liveMode = 2;
						m_SetLiveMode = 2;

					} else {
						init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
								+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
								.getBytes();
						m_displayMode = 1;
						m_liveMode = 1;
						m_SetLiveMode = 1;
					}
				} else {
					init = ("INIT " + nVersion + " RT " + this.m_iDeviceViewWidth + " "
							+ this.m_iDeviceViewHeight + " " + uid + "\r\n")
							.getBytes();
					m_displayMode = 1;
					m_liveMode = 1;
					m_SetLiveMode = 1;
				}
			}
		}

		// Beacon-reported display modes from an earlier session are cleared before INIT, so they
		// cannot set bit 4 of the image size for this one.
		m_displayMode_701 = 0;
		m_displayMode_other701 = 0;

		// INITコマンド送信
		ret = InitMsgSend(init, true, true);

		if (!ret) {
			// ここにきた場合（INITエラー）はDisconnectionとする
			return -1;
		}

		// OKの取得
		if ((strInit.equals("102 OK 0")) || (strInit.equals("102 OK 1"))
				|| (strInit.equals("102 OK 2")) || (strInit.equals("102 OK 3"))
				|| (strInit.equals("102 OK 4")) || (strInit.equals("102 OK 5"))
				|| (strInit.equals("102 OK 6")) || (strInit.equals("102 OK 7"))
				|| (strInit.equals("102 OK 8")) || (strInit.equals("102 OK 9"))
				|| (strInit.equals("102 OK 10")) || (strInit.equals("102 OK 11"))
				|| (strInit.equals("102 OK 12")) || (strInit.equals("102 OK 13"))
				|| (strInit.equals("102 OK 14")) || (strInit.equals("102 OK 15"))
				|| (strInit.equals("102 OK 16"))) {
			// 送信インデックスの保存
			int sendValue = Integer.parseInt(strInit.split(" ")[2]);
			// The accepted reply's third token, 0 to 16, becomes the saved index for the next
			// INIT.
			setPreferenceForIndexNum(sendValue);

			// 再起動可にする
			m_bStopOperation = false;
			return 0;
		} else if ((strInit.equals("104 OK 0 TCP"))
				|| (strInit.equals("104 OK 1 TCP"))
				|| (strInit.equals("104 OK 2 TCP"))
				|| (strInit.equals("104 OK 3 TCP"))
				|| (strInit.equals("104 OK 4 TCP"))
				|| (strInit.equals("104 OK 5 TCP"))
				|| (strInit.equals("104 OK 6 TCP"))
				|| (strInit.equals("104 OK 7 TCP"))
				|| (strInit.equals("104 OK 8 TCP"))
				|| (strInit.equals("104 OK 9 TCP"))
				|| (strInit.equals("104 OK 10 TCP"))
				|| (strInit.equals("104 OK 11 TCP"))
				|| (strInit.equals("104 OK 12 TCP"))
				|| (strInit.equals("104 OK 13 TCP"))
				|| (strInit.equals("104 OK 14 TCP"))
				|| (strInit.equals("104 OK 15 TCP"))
				|| (strInit.equals("104 OK 16 TCP"))) {
			// 送信インデックスの保存
			int sendValue = Integer.parseInt(strInit.split(" ")[2]);
			setPreferenceForIndexNum(sendValue);

			// 再起動可にする
			m_bStopOperation = false;
			return 0;
		} else if (strInit.equals("105 Run single mode")) {
			// On each "105" refusal the INIT connection is closed before the code is returned.
			initClient.CloseServer(false, false);
			return 1;
		} else if (strInit.equals("105 Not WL channel")) {
			initClient.CloseServer(false, false);
			return 2;
		} else if (strInit.equals("105 Now Standby")) {
			initClient.CloseServer(false, false);
			return 3;
		} else if (strInit.equals("105 Now Remote Control")) {
			initClient.CloseServer(false, false);
			return 4;
		} else if (strInit.equals("105 Not App mode")) {
			initClient.CloseServer(false, false);
			return 5;
		} else if (strInit.equals("105 Unknown")) {
			initClient.CloseServer(false, false);
			return 6;
		} else if (strInit.equals("105 Now Standby & Not App mode")) {
			initClient.CloseServer(false, false);
			return 7;
		} else if (strInit.equals("105 Now Standby & Not WL channel")) { // Stand-by + not WL channel
			initClient.CloseServer(false, false);
			return 3;
		} else {
			return -1;
		}
	}

	private boolean m_bReLiveStart = false;

}
