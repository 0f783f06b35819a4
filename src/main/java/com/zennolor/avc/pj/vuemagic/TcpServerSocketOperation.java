/*
 * Wraps one ServerSocket and uses m_bConnect to track whether one was bound and not yet closed.
 * Every accessor first checks that flag and the socket's closed state, falling back to null, -1 or
 * doing nothing, so calls made before createSocket or after closeSocket do not throw.
 * createSocket() binds a free port, which getLocalPort reports.
 */
package com.zennolor.avc.pj.vuemagic;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;

public class TcpServerSocketOperation {
	private ServerSocket    m_clServerSocket;
	private boolean         m_bConnect = false;
	
	public TcpServerSocketOperation() {
		super();
		m_bConnect = false;
	}
	
	public boolean createSocket() {
		boolean bRet = false;
		
		try {
			m_clServerSocket = new ServerSocket(0);
		} catch (Exception e) {
			return bRet;
		}
		bRet = true;
		m_bConnect = true;
		return bRet;
	}

	public boolean createSocket(int iPort) {
		try {
			m_clServerSocket = new ServerSocket(iPort);
		} catch (Exception e) {
			return false;
		}
		m_bConnect = true;
		return true;
	}

	/**
	 * Returns true when nothing is open, and false only if close throws, in which case m_bConnect
	 * stays set.
	 */
	public boolean closeSocket() {
		if (!m_bConnect) {
			return true;
		}
		if (!m_clServerSocket.isClosed()) {
			try {
				m_clServerSocket.close();
			} catch (Exception e) {
				return false;
			}
		}
		m_bConnect = false;
		return true;
	}
	
	public ServerSocketChannel getChannel() {
		ServerSocketChannel serverChannel = null;
		if (!m_bConnect) {
			return serverChannel;
		}
		if (m_clServerSocket.isClosed()) {
			return serverChannel;
		}
		serverChannel = m_clServerSocket.getChannel();
		return serverChannel;
	}
	
	public void setTImeout(int iMsec) {
		if (!m_bConnect) {
			return;
		}
		if (m_clServerSocket.isClosed()) {
			return;
		}
		try {
			m_clServerSocket.setSoTimeout(iMsec);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks until a client connects or, after setTImeout, until the timeout passes; any
	 * IOException, including a timeout, yields null.
	 */
	public Socket getAcceptSocket() {
		Socket clSocket = null;
		
		if (!m_bConnect) {
			return clSocket;
		}
		if (m_clServerSocket.isClosed()) {
			return clSocket;
		}
		try {
			clSocket = m_clServerSocket.accept();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return clSocket;
	}

	public int getLocalPort() {
		int iPort = -1;
		
		if (!m_bConnect) {
			return iPort;
		}
		if (m_clServerSocket.isClosed()) {
			return iPort;
		}
		iPort = m_clServerSocket.getLocalPort();
		return iPort;
	}
}
