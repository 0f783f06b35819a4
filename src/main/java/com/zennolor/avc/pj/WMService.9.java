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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class WMService extends Service implements ISendPoolCompleteEventListener {

	private SecretKeySpec sksSpec;

	private DatagramSocket udpSocket = null;
	private int[] pkey = new int[4];

	// for common key
	private byte[] m_CommKey = new byte[16];

	private static String PASSWORD_CMD_HEADER;

	private boolean isInitCancel = false;

	private int m_iConnectionErrType = 0;

	private byte[] m_TmpCommKey;

	private ProjectorStatus currentProjector;
	private int connection_state;
	private String m_stUniqueAppId;
	private String m_stUniqueSettingId;
	private String m_stIpStringHex;
		
	private String createUniqueId(boolean bIpAddress)
	{
		if(true == bIpAddress)
		{
			try
			{
				InetAddress inetAddress = InetAddress.getByName(WMUtility.getIpAddr());
				
				String str = inetAddress.toString();
				String[] strArray = str.split("\\/|\\.");
				
				String unT1 = Integer.toHexString(Integer.parseInt(strArray[1]));
				String unT2 = Integer.toHexString(Integer.parseInt(strArray[2]));
				String unT3 = Integer.toHexString(Integer.parseInt(strArray[3]));
				String unT4 = Integer.toHexString(Integer.parseInt(strArray[4]));
				
				if(unT1.length() == 1){
					unT1 = "0" + unT1;
				}
				if(unT2.length() == 1){
					unT2 = "0" + unT2;
				}
				if(unT3.length() == 1){
					unT3 = "0" + unT3;
				}
				if(unT4.length() == 1){
					unT4 = "0" + unT4;
				}
				
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(m_stIpStringHex == null)
				{
					m_stIpStringHex = "00000000";
				}
			}
			
			return m_stIpStringHex;
		}
		else
		{
			if(m_stUniqueAppId == null)
			{
				Random r = new Random();
				int int_T1 = (int)r.nextInt(15);
				int int_T2 = (int)r.nextInt(255);
				int int_T3 = (int)r.nextInt(255);
				int int_T4 = (int)r.nextInt(255);
				
				String unT1 = Integer.toHexString(int_T1);
				String unT2 = Integer.toHexString(int_T2);
				String unT3 = Integer.toHexString(int_T3);
				String unT4 = Integer.toHexString(int_T4);
				
				unT1 = "F" + unT1;
				
				if(unT2.length() == 1){
					unT2 = "0" + unT2;
				}
				if(unT3.length() == 1){
					unT3 = "0" + unT3;
				}
				if(unT4.length() == 1){
					unT4 = "0" + unT4;
				}
				m_stUniqueAppId = unT1 + unT2 + unT3 + unT4;
			}
			
			return m_stUniqueAppId;
		}
	}
	
	private String setUniqueId(boolean bAddress)
	{
		m_stUniqueSettingId = createUniqueId(bAddress);

		return m_stUniqueSettingId;
	}
	
	private String getUniqueId()
	{
		if(m_stUniqueSettingId == null)
		{
			m_stUniqueSettingId = createUniqueId(false);
		}
		return m_stUniqueSettingId;
	}
	

	/**
	 * get common key
	 *
	 * @return			true: succeed to get common key, false: failed
	 */
	public boolean getCommonKey(ProjectorStatus singleProjector) {

		byte[] recvBuff = new byte[25];
		byte[] enkey;
		byte[] hostName;
		DatagramSocket udpSocket;
		InetSocketAddress isaRemote;
		DatagramPacket datagramPacket;

		try {
			udpSocket = getUdpSocket();
			String pjIpAddr = singleProjector.getPjIpAddr();
			isaRemote = new InetSocketAddress(pjIpAddr, 10000);
			datagramPacket = new DatagramPacket(recvBuff, recvBuff.length);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return false;
		}

		//Create send buffer
		String hostname = singleProjector.getHostName();
		hostName = hostname.getBytes();
		createTempKey(pkey, hostName , hostName.length);

		ByteBuffer buff = ByteBuffer.allocate(16);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 4; i++) {
			buff.putInt(pkey[i]);
		}
		
		byte[] ranKey = buff.array();

		try {
			enkey = encrypt(ranKey, ranKey);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return false;
		}

		// data setting
		byte[] sendBuff = new byte[25];
		byte[] headerBuffer = ("500" + singleProjector.getAppVersion() + "01").getBytes();
		System.arraycopy(headerBuffer, 0, sendBuff, 0, headerBuffer.length);
		System.arraycopy(enkey, 0, sendBuff, 9, enkey.length);
		DatagramPacket datagramPacket2;
		try {
			datagramPacket2 = new DatagramPacket(sendBuff,sendBuff.length
					, isaRemote);
			udpSocket.send(datagramPacket2);
			Log.d("WMService", "Key send ok ");
		} catch (SocketException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

		long timeStamp = System.currentTimeMillis();
		int retry_count = 0;
		while (true) {
			try {
				udpSocket.receive(datagramPacket);
				byte[] opCommKey = new byte[16];
				byte[] recData = datagramPacket.getData();

				if (recData[0] == 0x35 && recData[1] == 0x30
						&& recData[2] == 0x31) {

					System.arraycopy(recData, 9, opCommKey, 0, opCommKey.length);

					try {
						byte[] problem = decrypt(ranKey, opCommKey);

						for (int i = 0; i < 4; i++) {
							byte byteA, byteB;
							byteA = problem[i * 4 + 0];
							byteB = problem[i * 4 + 1];
							problem[i * 4 + 0] = problem[i * 4 + 3];
							problem[i * 4 + 1] = problem[i * 4 + 2];
							problem[i * 4 + 2] = byteB;
							problem[i * 4 + 3] = byteA;
						}

						for (int i = 0; i < 16; i++) {
							m_CommKey[i] = problem[i];
						}

					} catch (InvalidKeyException e) {
						e.printStackTrace();
						return false;
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
						return false;
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						return false;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return false;
					} catch (BadPaddingException e) {
						e.printStackTrace();
						return false;
					} catch (NoSuchPaddingException e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						Log.d("WMService", "getCommonKey 1  retry count over");
						return false;
					}
					udpSocket.send(datagramPacket2);
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}
			} catch (IOException e1) {
				Log.e("WMService", "IOException" + e1.toString());
				e1.printStackTrace();

				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						Log.d("WMService", "getCommonKey 2  retry count over");
						return false;
					}
					try {
						udpSocket.send(datagramPacket2);
					} catch (IOException e) {
						e.printStackTrace();
					}
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}
			}

			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get temporary common key
	 *
	 * @return			true: succeed to get  common key, false: failed
	 */
	public boolean getTmpCommonKey(ProjectorStatus singleProjector) {
		byte[] recvBuff = new byte[25];
		byte[] enkey;
		byte[] hostName;
		DatagramSocket udpSocket;
		InetSocketAddress isaRemote;
		DatagramPacket datagramPacket;

		try {
			udpSocket = getUdpSocket();
			String pjIpAddr = singleProjector.getPjIpAddr();
			isaRemote = new InetSocketAddress(pjIpAddr, 10000);
			datagramPacket = new DatagramPacket(recvBuff, recvBuff.length);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return false;
		}

		// Create send buffer
		String hostname = singleProjector.getHostName();
		hostName = hostname.getBytes();
		createTempKey(pkey, hostName , hostName.length);

		ByteBuffer buff = ByteBuffer.allocate(16);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 4; i++) {
			buff.putInt(pkey[i]);
		}
		
		byte[] ranKey = buff.array();

		try {
			enkey = encrypt(ranKey, ranKey);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return false;
		}

		//Data setting
		byte[] sendBuff = new byte[25];
		byte[] headerBuffer = ("500" + singleProjector.getAppVersion() + "01").getBytes();
		System.arraycopy(headerBuffer, 0, sendBuff, 0, headerBuffer.length);
		System.arraycopy(enkey, 0, sendBuff, 9, enkey.length);
		DatagramPacket datagramPacket2;
		try {
			datagramPacket2 = new DatagramPacket(sendBuff,sendBuff.length
					, isaRemote);
			udpSocket.send(datagramPacket2);

		} catch (SocketException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

		long timeStamp = System.currentTimeMillis();
		int retry_count = 0;
		while (true) {
			try {
				udpSocket.receive(datagramPacket);
				byte[] opCommKey = new byte[16];
				byte[] recData = datagramPacket.getData();

				if (recData[0] == 0x35 && recData[1] == 0x30
						&& recData[2] == 0x31) {

					System.arraycopy(recData, 9, opCommKey, 0, opCommKey.length);

					try {
						byte[] problem = decrypt(ranKey, opCommKey);

						for (int i = 0; i < 4; i++) {
							byte byteA, byteB;
							byteA = problem[i * 4 + 0];
							byteB = problem[i * 4 + 1];
							problem[i * 4 + 0] = problem[i * 4 + 3];
							problem[i * 4 + 1] = problem[i * 4 + 2];
							problem[i * 4 + 2] = byteB;
							problem[i * 4 + 3] = byteA;
						}

						for (int i = 0; i < 16; i++) {
							m_TmpCommKey[i] = problem[i];
						}

					} catch (InvalidKeyException e) {
						e.printStackTrace();
						return false;
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
						return false;
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						return false;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return false;
					} catch (BadPaddingException e) {
						e.printStackTrace();
						return false;
					} catch (NoSuchPaddingException e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						return false;
					}
					udpSocket.send(datagramPacket2);
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}

			} catch (IOException e1) {
				e1.printStackTrace();

				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						return false;
					}
					try {
						udpSocket.send(datagramPacket2);
					} catch (IOException e) {
						e.printStackTrace();
					}
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}
			}

			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private byte[] encryptDef(byte[] commKey, byte[] encrypt) throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, BadPaddingException, NoSuchPaddingException {

		sksSpec = new SecretKeySpec(commKey, "AES");

		Cipher cipher;

		cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
		return cipher.doFinal(encrypt, 0, encrypt.length);
	}

	private byte[] encrypt(byte[] commKey, byte[] encrypt) throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, BadPaddingException, NoSuchPaddingException {

		sksSpec = new SecretKeySpec(commKey, "AES");

		Cipher cipher;
		byte byteA, byteB;

		cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, sksSpec);

		for(int i = 0; i < 4; i++){
			byteA = encrypt[i*4+0];
			byteB = encrypt[i*4+1];

			encrypt[i*4+0] = encrypt[i*4+3];
			encrypt[i*4+1] = encrypt[i*4+2];
			encrypt[i*4+2] = byteB;
			encrypt[i*4+3] = byteA;
		}

		return cipher.doFinal(encrypt, 0, encrypt.length);
	}

	// uses the key spec set by the last encrypt call
	private byte[] decrypt(byte[] commKey, byte[] decrypted) throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, BadPaddingException, NoSuchPaddingException {
		Cipher cipher;
		cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, sksSpec);
		return cipher.doFinal(decrypted, 0, decrypted.length);
	}

	private boolean passwordSend(String password)
	{
		byte[] header;

		byte[] password_data = new byte[55];

		// Get AppVersion
		String relAppVersion = currentProjector.getAppVersion();

		// Create password Command
		String passwordBase = PASSWORD_CMD_HEADER + relAppVersion;

		header = passwordBase.getBytes();
		System.arraycopy(header, 0, password_data, 0, header.length);

		byte[] footer = new byte[16 * 2];
		int arryInitial_ch = 0x1D;
		for(int i = 0; i < (16*2); i++){
			footer[i] = (byte)arryInitial_ch;
		}

		byte[] passbuff = new byte[16];

		try{
			byte[] passtmp = password.getBytes();
			int copy_len = passtmp.length>16 ? 16 : passtmp.length;

			System.arraycopy(passtmp, 0, passbuff,0, copy_len);
			passbuff = encryptDef(m_CommKey, passbuff);

		}catch(InvalidKeyException e){
			e.printStackTrace();
		}catch(IllegalBlockSizeException e){
			e.printStackTrace();
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}catch (BadPaddingException e) {
			e.printStackTrace();
		}catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

		int arrSiz = password_data.length;
		System.arraycopy(footer, 0, password_data, 7 ,32);			// footer
		System.arraycopy(passbuff, 0, password_data, (arrSiz-passbuff.length),passbuff.length);	// passNam

		byte[] sendBuff = password_data;

		byte[] recvBuff = new byte[9];

		InetSocketAddress isaRemote;
		DatagramPacket sndDatagramPacket;
		DatagramPacket recDatagramPacket;
		try {
			udpSocket = getUdpSocket();
			String pjIpAddr = currentProjector.getPjIpAddr();
			isaRemote = new InetSocketAddress(pjIpAddr, 10000);
			sndDatagramPacket = new DatagramPacket(sendBuff, sendBuff.length, isaRemote);
			recDatagramPacket = new DatagramPacket(recvBuff, recvBuff.length);
		} catch (SocketException e2) {
			e2.printStackTrace();
			onError(0, 1);
			return false;
		}
		try {
			udpSocket.send(sndDatagramPacket);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		long timeStamp = System.currentTimeMillis();
		int retry_count = 0;
		boolean retryOverFlag = true;
		while (true) {
			try {
				if(isInitCancel == true){
					onError(0, 1);
					isInitCancel = false;
					return false;
				}
				recDatagramPacket.setLength(9);
				udpSocket.receive(recDatagramPacket);
				byte[] recData = recDatagramPacket.getData();
				if (recData[0] == 0x35 && recData[1] == 0x30
						&& recData[2] == 0x33) {

					// '0' means OK
					if (recData[8] != 0x30) {
						// NG
						Log.d("WMService", "******************************[PASSWORD_RET_NG]");
						retryOverFlag = true;
					}
					else {
						Log.d("WMService", "******************************[PASSWORD_RET_OK]");
						retryOverFlag = false;
					}
					break;
				}
				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						Log.d("WMService", "******************************[PASSWORD_TIMEOUT]");
						onError(m_iConnectionErrType, 4);
						return false;
					}
					udpSocket.send(sndDatagramPacket);
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}
			} catch (Exception e1) {
				if (System.currentTimeMillis() - timeStamp > 2000) {
					if (retry_count >= 5) {
						Log.d("WMService", "******************************[PASSWORD_TIMEOUT]");
						onError(m_iConnectionErrType, 4);
						return false;
					}
					try {
						udpSocket.send(sndDatagramPacket);
					} catch (IOException e) {
						e.printStackTrace();
					}
					retry_count++;
					timeStamp = System.currentTimeMillis();
				}
			}
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Case: NG
		if (retryOverFlag == true) {
			updatePasswordList(currentProjector.getPjName(), null);
			onError(m_iConnectionErrType, 4);
			return false;
		}
		// Go to "getCommonKey"
		boolean ret = getCommonKey(currentProjector);
		if (ret == false) {
			m_CommKey = null;
			Log.d("WMService", "******************************[COMMKEY_GET_ERR<PASS>]");
			onError(0, 1);
			return false;
		}
		// Case: OK
		updatePasswordList(currentProjector.getPjName(), password);
		connection_state = 2;
		return true;
	}

}
