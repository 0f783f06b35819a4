/*
 * Opens a session with a projector using two threads that share this object's fields.
 * connectionVueMagic first restarts ConnectionServer, whose constructor binds a listening socket
 * on a free port and stores it in m_iServerPort. It then starts ConnectionRequest, which talks to
 * the projector on TCP port 5500, checks its status, starts the session, sends that port and logs
 * in with a natively hashed password. The projector is then expected to connect back, and
 * ConnectionServer keeps only sockets from the projector's address, wrapping each in a
 * ConnectionForVueMagic. Progress is read through getStatusConnectionForVueMagic and reported
 * through WMService callbacks.
 */
package com.zennolor.avc.pj.vuemagic;

import android.graphics.Rect;
import android.util.Log;

import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.WMService;
import com.zennolor.avc.pj.app.VueMagic.VueMagicConstantValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class ConnectionServerForVueMagic {
	private ConnectionForVueMagic m_clConnection = null;
	private ConnectionServer m_clServerThread = null;
	private ConnectionRequest m_clConnectionRequest = null;
	/**
	 * Written by ConnectionServer's constructor and read by ConnectionRequest; it is -1 until a
	 * server is built, or when the listening socket could not be created.
	 */
	private int m_iServerPort = -1;
	private WMService m_clWmService = null;
	/**
	 * Defaults to 1024x768; each connectionVueMagic call copies the caller's bounds in, and every
	 * accepted connection receives this object.
	 */
	private Rect m_clRect = new Rect(0, 0, 1024, 768);
	/**
	 * 0 before any request, 1 while a ConnectionRequest runs, then 2 on success or -1 on failure;
	 * a cancelled request leaves the value as it is.
	 */
	private int m_iCompleat = 0;
	
	/**
	 * Native routines from the library loaded below; the caller supplies a 16-byte buffer for
	 * hashed_password.
	 */
	public native void pwEncryptPasswd(byte[] user_id, byte challenge,
			byte[] hashed_password);
	public native void rijndaelEncrypt(int[] aKey, byte[] aText, int aTotalLen);
	
	static {
		System.loadLibrary("aesLibrary3");
	}

	ConnectionServerForVueMagic() {
	}

	/**
	 * Always returns true at once; the outcome arrives later through m_iCompleat and WMService.
	 * The server is restarted first so that the port sent by the request thread belongs to the new
	 * listening socket.
	 */
	public boolean connectionVueMagic(ProjectorStatus clPjStatus,
			String stPassWord, int iType, WMService clWmService, Rect clRect) {
		m_clWmService = clWmService;
		m_clRect.set(clRect);

		startUpServer();
		
        if (null != m_clConnectionRequest) {
            // Cancelling only clears the old request's flag; that thread may still finish its
            // exchange, but its finally block then leaves the status and callbacks alone.
            if (Thread.State.RUNNABLE == m_clConnectionRequest.getState()) {
                m_clConnectionRequest.setCancel();
            }
            m_clConnectionRequest = null;
        }

        m_clConnectionRequest = new ConnectionRequest(clPjStatus, stPassWord, iType);
        m_clConnectionRequest.start();
		
		
		return true;
	}

	public ConnectionForVueMagic getConnectionProjector() {
		return m_clConnection;
	}
	public int getStatusConnectionForVueMagic(){
		return m_iCompleat;
	}
	/**
	 * ConnectionServer's constructor runs on the calling thread, so the new port is stored before
	 * start returns. An old server is only told to stop looping, and it exits after its pending
	 * accept returns.
	 */
	private void startUpServer() {
		if (null != m_clServerThread) {
			if (Thread.State.RUNNABLE == m_clServerThread.getState()) {
				m_clServerThread.setCancelThread();
			}
			m_clServerThread = null;
		}
		if (null == m_clServerThread) {
			m_clServerThread = new ConnectionServer();
			m_clServerThread.start();
		}
	}

	private class ConnectionServer extends Thread {
		private TcpServerSocketOperation m_clServer = null;
		private volatile boolean m_bContinue = false;
		private Socket m_clSocket = null;
		private ProjectorStatus m_clPjStatus = null;
		private int m_iType = 1;

		ConnectionServer() {
			m_clServer = new TcpServerSocketOperation();
			m_clServer.createSocket();
			m_iServerPort = m_clServer.getLocalPort();
		}

		/**
		 * Until the request thread calls this, m_clPjStatus is null and every accepted socket is
		 * closed; passing null later restores that rejection.
		 */
		public void setConnectProjector(ProjectorStatus clPj, int iType) {
			m_clPjStatus = clPj;
			m_iType = iType;
		}

		public int getPort() {
			return m_iServerPort;
		}

		public void setCancelThread() {
			m_bContinue = false;
		}

		public void run() {
			String stHost = null;
			m_bContinue = true;

			while (true == m_bContinue) {
				m_clSocket = m_clServer.getAcceptSocket();
				if (null != m_clSocket) {
					stHost = m_clSocket.getInetAddress().getHostAddress();
					// The peer's address string must equal the projector's IP exactly; each match
					// replaces m_clConnection with a new ConnectionForVueMagic.
					if (null != m_clPjStatus
							&& 0 == m_clPjStatus.getPjIpAddr().compareTo(stHost)) {
						m_clConnection = new ConnectionForVueMagic(m_clSocket,
								m_iType, m_clRect, m_clWmService);
						m_clConnection.requestCertification();
					} else {
						try {
							m_clSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	}

	private class ConnectionRequest extends Thread {
		private ProjectorStatus m_clPjStatus = null;
		private volatile boolean m_bDoOpt = true;
		private Socket m_clSocket = null;
		private String m_stPassWord = null;
		private int m_iType = 1;
		private ConnectionTcpSocket m_clTcpClient = null;

		ConnectionRequest(ProjectorStatus clPj, String stPassWord,int iType) {
			m_clPjStatus = clPj;
			m_stPassWord = stPassWord;
			m_iType = iType;
		}

		public void setCancel() {
			m_bDoOpt = false;
		}

		public void run() {
			boolean bResult = false;
			// Sized for the largest single read of 36 bytes; recvMessage zero-fills the whole
			// buffer before every read.
			byte[] pjStatus = new byte[37];
			m_iCompleat = 1;
			

			try {
				m_clTcpClient = new ConnectionTcpSocket(
						m_clPjStatus.getPjIpAddr(),
						5500);
				if (false == m_clTcpClient.createSocket()) {
					Log.d("ConnectionRequest", "Error createSocket == NULL");
					throw new OwnExceptionForVueMagic(32769, "CONNECTION");
				}

				// A request cancelled while connecting ends here through the failure path, without
				// touching the server thread.
				if (false == m_bDoOpt) {
					throw new OwnExceptionForVueMagic(32769, "CONNECTION");
				}
				m_clServerThread.setConnectProjector(m_clPjStatus, m_iType);

				m_clTcpClient.sendMessage(VueMagicConstantValue.CHECK_PJ_STATUS);
				m_clTcpClient.recvMessage(pjStatus,
						4);
				// Byte 3 of the 4-byte status header counts the 36-byte records that follow, which
				// are read and dropped; for 0x02, two records (72 bytes) are consumed.
				int uICnt = pjStatus[3];
				for (int iCnt = 0; iCnt < uICnt; iCnt++) {
					m_clTcpClient.recvMessage(pjStatus,
							36);
				}
				int port = m_clServerThread.getPort();
				byte[] crMessage17 = VueMagicConstantValue.SESSION_START_FIRST;
				m_clTcpClient.sendMessage(crMessage17);
				m_clTcpClient.recvMessage(pjStatus,
						12);
				m_clTcpClient.recvMessage(pjStatus,
						1);
				


				// The first session-start exchange runs on its own connection; a fresh connection
				// repeats the status check before the second session-start.
				m_clTcpClient.closeSocket();
				m_clTcpClient = null;
				m_clTcpClient = new ConnectionTcpSocket(
						m_clPjStatus.getPjIpAddr(),
						5500);
				if (false == m_clTcpClient.createSocket()) {
					Log.d("ConnectionRequest", "Error createSocket == NULL");
					throw new OwnExceptionForVueMagic(32769, "CONNECTION");
				}

				m_clTcpClient.sendMessage(VueMagicConstantValue.CHECK_PJ_STATUS);
				m_clTcpClient.recvMessage(pjStatus,
						4);
				uICnt = pjStatus[3];
				for (int iCnt = 0; iCnt < uICnt; iCnt++) {
					m_clTcpClient.recvMessage(pjStatus,
							36);
				}
				byte[] crMessage = VueMagicConstantValue.SESSION_START_SECOND;
				// The type goes in byte 2 and the listening port, big-endian, in bytes 4 and 5;
				// port 50000 (0xC350) becomes 0xC3 and 0x50.
				crMessage[2]=(byte)m_iType;
				crMessage[4] = (byte) (port >> 8 & 0xFF);
				crMessage[5] = (byte) (port & 0xFF);
				m_clTcpClient.sendMessage(crMessage);
				m_clTcpClient.recvMessage(pjStatus,
						12);
				m_clTcpClient.recvMessage(pjStatus,
						1);
				// A 0 reply is followed by a 4-byte big-endian length that includes the status
				// byte. The remaining msgLen - 1 bytes are read in chunks of at most 1024 and
				// dropped, so msgLen 2049 gives two 1024-byte reads.
				if(pjStatus[0]==0){
					m_clTcpClient.recvMessage(pjStatus,
							4);
					int msgLen = ((pjStatus[0] & 0xFF) << 24) | ((pjStatus[1] & 0xFF) << 16) | ((pjStatus[2] & 0xFF) << 8) | (pjStatus[3] & 0xFF);
					int iRemain = msgLen - 1;
					if (iRemain < 0) {
						throw new OwnExceptionForVueMagic(32769, "CONNECTION");
					}
					byte[] AESHashData= new byte[Math.min(iRemain, 1024)];
					while (iRemain > 0) {
						int iChunk = Math.min(iRemain, AESHashData.length);
						m_clTcpClient.recvMessage(AESHashData, iChunk);
						iRemain -= iChunk;
					}
				}
				byte[] PrjPassword = m_stPassWord.getBytes();
				byte[] hashedPassWord = new byte[16];
				// The challenge is whatever pjStatus[0] holds now: the high byte of msgLen if the
				// block above ran, otherwise the 1-byte reply.
				pwEncryptPasswd(PrjPassword, pjStatus[0], hashedPassWord );
				byte[] loginList = new byte[36];
				// The login message is a 4-byte header, the 16-byte hash, then 16 zero bytes.
				System.arraycopy(VueMagicConstantValue.SESSIONN_SEND_PASSWORD, 0, loginList, 0, 4);
				System.arraycopy( hashedPassWord, 0 ,  loginList, 4, 16);
				// Up to 5 login attempts; reaching 5 means a password is required
				int idx;
				for (idx = 0; idx < 5; idx++) {
					m_clTcpClient.sendMessage(loginList);
					// Reply 0 ends the loop as a login and 1 resends the same message. Any other
					// value is followed by a 4-byte header whose byte 3 is the length of an error
					// text, which is logged.
					m_clTcpClient.recvMessage(pjStatus, 1);
					if (0 == pjStatus[0]){
						break;					
					} 	else if (1 == pjStatus[0]){
					} else{
						m_clTcpClient.recvMessage(pjStatus,
								4);
						if(pjStatus[3]!=0){
							int msgLen = pjStatus[3];
							if (msgLen < 0) {
								throw new OwnExceptionForVueMagic(32769, "CONNECTION");
							}
							byte[] errMessage = new byte[msgLen];
							m_clTcpClient.recvMessage(errMessage, msgLen);
							Log.e("ConnectionServerForVueMagic", ""+new String( errMessage, "UTF-8") );
						}
						// The loop's increment then makes idx 5, the same outcome as five replies
						// of 1.
						idx=4;
					}
				}
				// The server is told to reject callbacks before the service asks for a password;
				// bResult still becomes true, so the status ends at 2.
				if(5==idx && true == m_bDoOpt){
					m_clServerThread.setConnectProjector(null, m_iType);
					m_clWmService.passwordRequiredCallback();
				}

				bResult = true;
			} catch (OwnExceptionForVueMagic e) {
				// Only error number 0 counts as success; the throws in this file all use 32769, so
				// they end as failures.
				if (e.m_iErrNo == 0) {
					bResult = true;
				} else {
					bResult = false;
				}
			} catch (Exception e) {
				// Any other exception leaves bResult false and so ends as a failure.
				Log.d("ConnectionServerForVueMagic", "" + e.toString());
			} finally {
				if (null != m_clTcpClient) {
					m_clTcpClient.closeSocket();
					m_clTcpClient = null;
				}
			
				// Once cancelled, this request neither reports an error nor changes m_iCompleat.
				if (false == m_bDoOpt) {
					// A newer request owns the status and the callbacks.
				} else if(false==bResult){
					m_clWmService.onErrorForVueMagic(0,1);
					m_iCompleat =-1;
				}else{
					m_iCompleat =2;
				}
			}
		}
	}

	private class ConnectionTcpSocket {
		private InputStream m_clInStream = null;
		private OutputStream m_clOutStream = null;
		private Socket m_clSocket = null;
		private String m_stIpAddr = null;
		private int m_iPort = 0;

		ConnectionTcpSocket(String sIpAddr, int iPort) {
			m_stIpAddr = sIpAddr;
			m_iPort = iPort;
		}

		public boolean createSocket() {
			boolean bRet = false;

			try {
				m_clSocket = new Socket(m_stIpAddr, m_iPort);
				m_clInStream = m_clSocket.getInputStream();
				m_clOutStream = m_clSocket.getOutputStream();
				bRet = true;
			} catch (IOException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}

		public void closeSocket() {
			try {
				if (null != m_clInStream) {
					m_clInStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (null != m_clOutStream) {
					m_clOutStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (null != m_clSocket) {
					m_clSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Write errors are only printed, so the exchange goes on to the next read.
		 */
		public void sendMessage(byte[] msg) {
			try {
				m_clOutStream.write(msg);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads until exactly iLen bytes are in msg. A read of zero or -1 counts as a retry and is
		 * followed by a 33 ms pause, and any data resets the counter. The sixth retry in a row, an
		 * IOException or a socket that is not connected stops the loop, and any shortfall throws
		 * error 32769; at end of stream this means five pauses, then the throw.
		 */
		public void recvMessage(byte[] msg, int iLen)
				throws OwnExceptionForVueMagic {
			int iTime = 0;
			int iRead = 0;
			int iRetry = 0;

			Arrays.fill(msg, (byte) 0);

			while (iRead < iLen) {
				try {
					iTime = m_clInStream.read(msg, iRead, iLen - iRead);
					if (0 < iTime) {
						iRead += iTime;
						iRetry = 0;
						continue;
					} else {
						if (null != m_clSocket) {
							if (m_clSocket.isConnected()) {
								iRetry++;
								if (5 < iRetry) {
									break;
								}
								try {
									Thread.sleep(33);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								Log.d("TcpSocketOperation", "no connect");
								break;
							}
						} else {
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			if (iRead != iLen) {
				throw new OwnExceptionForVueMagic(32769, "CONNECTION");
			}
		}
	}
}
