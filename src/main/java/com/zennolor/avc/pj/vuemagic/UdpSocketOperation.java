/*
 * Wraps one DatagramSocket for sending and receiving UDP packets, keeping the socket, a created
 * flag, the local port, the receive timeout and the destination address as shared state. A
 * receiveUdpSocket overload must run first: it binds the socket and sets the flag that
 * receiveUdpPacket and sendUdpPacket check. A destination from setPostAddr or setInetSocketAddress
 * is needed before sending. CloseUpdSock closes the socket and clears the flag and destination, so
 * a later use must open a socket and set the address again.
 */
package com.zennolor.avc.pj.vuemagic;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UdpSocketOperation {
    private UdpSocketOperation m_clThis = null;
    private boolean m_bCreateUdpSocket = false;
    private DatagramSocket m_clUdpSocket = null;
    /**
     * Destination of every sent packet; CloseUpdSock resets it to null.
     */
    private InetSocketAddress m_clPostAddr = null;
    /**
     * Local port to bind; a negative value binds to any free port instead.
     */
    private int m_iPostPort = 0;
    /**
     * Receive timeout in milliseconds, applied to each socket createUdpSocket makes.
     */
    private int m_iTimeOut = 500;

  public UdpSocketOperation(){
        m_bCreateUdpSocket = false;
    }
    /**
     * Returns true only when socket creation threw nothing; the timeout stays at its last value.
     */
    public boolean receiveUdpSocket(int iPort){
        try{
            // 接続するポートを設定
            m_iPostPort = iPort;
            // ソケット作成
            m_clUdpSocket = createUdpSocket(m_clUdpSocket);
            m_bCreateUdpSocket = true;
        }
        catch (SocketException clEx){
            m_bCreateUdpSocket = false;
        }
        catch (Exception clEx){
            m_bCreateUdpSocket = false;
        }
        return m_bCreateUdpSocket;
    }

    /**
     * If the current socket is still open, it is kept and only given the new timeout; otherwise a
     * fresh socket bound to iPort replaces it.
     */
    public boolean receiveUdpSocket(int iPort, int iTimeOut){
        try{
            // 接続するポートを設定
            m_iPostPort = iPort;
            m_iTimeOut = iTimeOut;
            // ソケット作成
            DatagramSocket clNewSock = createUdpSocket(m_clUdpSocket);
            if( null != clNewSock ){
                m_clUdpSocket = clNewSock;
            }
            else{
                m_clUdpSocket.setSoTimeout(m_iTimeOut);
            }
            m_bCreateUdpSocket = true;
        }
        catch (SocketException clEx){
            m_bCreateUdpSocket = false;
        }
        catch (Exception clEx){
            m_bCreateUdpSocket = false;
        }
        return m_bCreateUdpSocket;
    }

    /**
     * Returns a new socket only when the given one is null or closed; an open socket yields null
     * so the caller keeps it. For example, port -1 gives an unbound-port socket, while port 5000
     * binds local port 5000.
     */
    private DatagramSocket createUdpSocket(DatagramSocket clUdpSocket) throws SocketException {
        try {
            DatagramSocket clReturnSock = null;

            if( clUdpSocket == null ) {
                if( 0 > m_iPostPort ){
                    clReturnSock = new DatagramSocket();
                }
                else{
                    clReturnSock = new DatagramSocket(m_iPostPort);
                }
            }
            else {
                if (false == clUdpSocket.isClosed()) {
                    clReturnSock = null;
                } else {
                    if( 0 > m_iPostPort ){
                        clReturnSock = new DatagramSocket();
                    }
                    else{
                        clReturnSock = new DatagramSocket(m_iPostPort);
                    }
                }
            }

            // Timeout is set only on a socket made here; a reused socket is handled by the caller.
            if( null != clReturnSock ){
                clReturnSock.setSoTimeout(m_iTimeOut);
            }
            return clReturnSock;
        } catch (SocketException e) {
            throw e;
        }
    }


	/**
	 * Safe to call repeatedly: a null or already closed socket is skipped, and the fields are
	 * reset either way.
	 */
	public void CloseUpdSock(){
        if(m_clUdpSocket != null && false == m_clUdpSocket.isClosed()){
            m_clUdpSocket.close();
        }
        m_clUdpSocket = null;
        m_clPostAddr = null;
        m_bCreateUdpSocket = false;
    }
    /**
     * Blocks up to m_iTimeOut milliseconds; a timeout is an IOException here, so it returns null
     * just like a read error. The packet fills the caller's buffer, and its length gives the
     * received byte count.
     */
    public DatagramPacket receiveUdpPacket(byte[] receiveBuffer){
        DatagramPacket ret = null;
        if (m_bCreateUdpSocket == true && m_clUdpSocket != null) {
            // A null or empty buffer returns null without reading.
            if(null != receiveBuffer && 0 < receiveBuffer.length) {
                ret = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                try {
                    m_clUdpSocket.receive(ret);
                } catch (IOException e) {
                    ret = null;
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
    public void setPostAddr(InetSocketAddress clPostAddr){
        m_clPostAddr = clPostAddr;
    }
    /**
     * Sends on the calling thread and returns true whatever sendUdpPacket reports.
     */
    public boolean sendUdpPacketThread(final byte[] sendData){
        sendUdpPacket(sendData);

        Log.d("UdpSocketOpertion", "send fin");

        return true;
    }
    private boolean sendUdpPacket(byte[] sendData){
        // Fails fast when no socket was opened or there is no data.
        if (m_bCreateUdpSocket == false || sendData == null || m_clUdpSocket == null) {
            return false;
        }
        if (m_bCreateUdpSocket == true){
            try {
                DatagramPacket sendDatagramPacket = new DatagramPacket(sendData,sendData.length,m_clPostAddr);
                m_clUdpSocket.send(sendDatagramPacket);
            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return true;
    }
    /**
     * Any exception, including a missing socket, is logged and ignored.
     */
    public void setBroadcast(boolean bBroadcast){
        try {
            m_clUdpSocket.setBroadcast(bBroadcast);
        } catch (SocketException e) {
            e.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Reports false when the socket is missing or the query fails.
     */
    public boolean getBroadcast(){
        boolean ret = false;
        try {
            ret = m_clUdpSocket.getBroadcast();
        } catch (SocketException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns -1 when the socket is missing.
     */
    public int getLocalPort(){
        int iRet = -1;
        try{
            iRet = m_clUdpSocket.getLocalPort();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return iRet;
    }
    /**
     * InetSocketAddress resolves sIp as a host name, and a port outside 0 to 65535 throws
     * IllegalArgumentException.
     */
    public void setInetSocketAddress(String sIp,int iPort){
        m_clPostAddr = new InetSocketAddress(sIp,iPort);
    }
}
