/*
 * Looks for projectors over UDP port 5600, either by sending to one given address or by
 * broadcasting on the local subnet. It then polls for replies until one is found, 2 seconds pass
 * or cancelSearch is called. Preparation creates a UDP socket for each search, and doSearch closes
 * it at the end. Each reply is checked against a magic number and turned into a ProjectorStatus
 * holding the sender's address, a name and two flag bits. With a given address the first valid
 * reply is returned; without one, every valid reply is added to the list passed to the
 * constructor.
 */
package com.zennolor.avc.pj.vuemagic;

import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.ProjectorStatusListOperation;
import com.zennolor.avc.pj.WMUtility;
import com.zennolor.avc.pj.app.VueMagic.VueMagicConstantValue;

import java.net.DatagramPacket;

public class SearchForVueMagic {
    private static final String TAG = "SearchForVueMagic";
    /**
     * Measured from the start of doSearch and checked only after a poll that yields no valid
     * reply.
     */
    private static final int PJ_SEARCH_TIMEOUT = 2000;
    /**
     * Passed with port 0 to receiveUdpSocket when the socket is opened.
     */
    private static final int RECV_TIMEOUT = 200;
    
    private String                      m_stUnicastAddress = null;
    private ProjectorStatusListOperation            m_clPjListOpt = null;
    private UdpSocketOperation                    m_clUdpSocket = null;
    /**
     * Reset by each doSearch and checked between polls, so a cancel takes effect after the current
     * receive returns.
     */
    private boolean                     m_bCanncel = false;
    
	SearchForVueMagic(ProjectorStatusListOperation clPjList) {
		initializeValue();
		m_clPjListOpt = clPjList;
	}
	
	/**
	 * Closes any open socket and drops the address and list references.
	 */
	public void destructor() {
		initializeValue();
	}
	
    private void initializeValue() {
        m_stUnicastAddress = null;
        m_clPjListOpt = null;
        if (null != m_clUdpSocket) {
        	m_clUdpSocket.CloseUpdSock();
        }
        m_clUdpSocket = null;
    }
	
	public ProjectorStatus doSearch(String stIpAddress) {
        ProjectorStatus clRet = null;
        long startTime = System.currentTimeMillis();;
        
        m_stUnicastAddress = stIpAddress;
        m_bCanncel = false;
        
        if (!Preparation()) {
        	return null;
        }
        
        sendSearchMsg();
        // In broadcast mode the loop ends only on timeout or cancel, so the returned value is that
        // of the last poll, normally null; the results are read from the list.
        while (!m_bCanncel) {
            clRet = checkSearchRevMsg();
            if (null == clRet) {
                if (PJ_SEARCH_TIMEOUT <= (System.currentTimeMillis() - startTime)) {
                	break;
                }
            } else {
            	if (null == stIpAddress) {

            		m_clPjListOpt.add(clRet);
            	} else {
            		break;
            	}
            }
        }
        if (null != m_clUdpSocket) {
        	m_clUdpSocket.CloseUpdSock();
        	m_clUdpSocket = null;
        }
		return clRet;
	}

	public void cancelSearch() {
		m_bCanncel = true;
	}
	
    private boolean Preparation() {
        boolean isFind = false;
        if (null != m_clUdpSocket) {
        	m_clUdpSocket.CloseUpdSock();
        }
        m_clUdpSocket = new UdpSocketOperation();
        // On failure no socket is left, and doSearch returns null without sending.
        isFind = m_clUdpSocket.receiveUdpSocket(0, RECV_TIMEOUT);
        if (!isFind) {
        	m_clUdpSocket.CloseUpdSock();
        	m_clUdpSocket = null;
        	return isFind;
        }
        if (null != m_stUnicastAddress) {
            m_clUdpSocket.setInetSocketAddress(m_stUnicastAddress, 5600);
            m_clUdpSocket.setBroadcast(false);
        } else {
            isFind = false;
            // The broadcast value is an "address:mask" pair, and only the address part becomes the
            // destination.
            String stIPAndMask = WMUtility.getIpAddr();
            String stSubNetMask = WMUtility.getBroadCastAddress(stIPAndMask);
            if (null == stSubNetMask) {
            	m_clUdpSocket.CloseUpdSock();
            	m_clUdpSocket = null;
                return isFind;
            }
            String[] arrstSubNet = stSubNetMask.split(":");
            if (2 != arrstSubNet.length) {
            	m_clUdpSocket.CloseUpdSock();
            	m_clUdpSocket = null;
                return isFind;
            }
            String stSubNetAddress = arrstSubNet[0];
            String stSubNetMaskValue = arrstSubNet[1];
            
            m_clUdpSocket.setInetSocketAddress(stSubNetAddress, 5600);
            m_clUdpSocket.setBroadcast(true);
        }
        isFind = true;
        return isFind;
    }
    
    private void sendSearchMsg() {
        if (null == m_stUnicastAddress) {
        	m_clUdpSocket.sendUdpPacketThread(VueMagicConstantValue.SEARCH_MSG_UNICAST);
        } else {
        	m_clUdpSocket.sendUdpPacketThread(VueMagicConstantValue.SEARCH_MSG_BROADCAST);
        }
    }

    private ProjectorStatus checkSearchRevMsg() {
        byte[] buffer = new byte[1024];
        DatagramPacket clRecvDataPacket = m_clUdpSocket.receiveUdpPacket(buffer);
        if (null == clRecvDataPacket) {
        	return null;
        }
        return AnalyzeVueMagic(clRecvDataPacket);
    }
    private ProjectorStatus AnalyzeVueMagic(DatagramPacket clData) {
        if (null == clData) {
            return null;
        }
        // A reply needs at least the 28-byte header, with magic bytes from offset 4 and a
        // big-endian name length in bytes 24 to 27.
        if (28 > clData.getLength()) {
            return null;
        }
        byte[] uReceiveData = clData.getData();
        for (int i = 0; i < VueMagicConstantValue.SEARCH_MAGIC_NUMBER.length; i++) {
        	if (uReceiveData[i + 4] != VueMagicConstantValue.SEARCH_MAGIC_NUMBER[i]) {
        		return null;
        	}
        }
        String stStatus = new String(uReceiveData);
        int iResultStringLen;
        // For length bytes 00 00 00 05, the name is the five characters at offsets 28 to 32.
        iResultStringLen  = (uReceiveData[24 ] & 0xff) << 24;
        iResultStringLen += (uReceiveData[25 ] & 0xff) << 16;
        iResultStringLen += (uReceiveData[26 ] & 0xff) << 8;
        iResultStringLen += (uReceiveData[27 ] & 0xff);
        String resultName = "";
        try {
        	// A byte that cannot be formatted, or an offset past the buffer, ends the loop through
        	// the empty catch and keeps the characters read so far.
        	for (int i = 0; i < iResultStringLen; i++) {
        		resultName += String.format("%c", uReceiveData[28 + i]);
        	}
        } catch (Exception e) {
        }

        String stPjIpAddr = clData.getAddress().getHostAddress();
        // Bit 0x40 of byte 44 sets the floating-machine flag and bit 0x80 sets the shortcut flag.
        boolean bFloatingMachineFunc = ((uReceiveData[44 ] & 0x40) == 0x40);
        boolean bIsNetShortcut = ((uReceiveData[44 ] & 0x80) == 0x80);
        return new ProjectorStatus(resultName, "", stPjIpAddr,"","", true, "", 0, true, bIsNetShortcut,bFloatingMachineFunc);
    }
}
