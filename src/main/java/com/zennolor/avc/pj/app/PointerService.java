/*
 * Sends pointer positions and events as 8-byte UDP datagrams to port 12004 of a given host.
 * startPointerMode records the target address and opens the shared socket. Each sendPointer call
 * builds and sends one packet on an AsyncTask background thread, and finishPointerMode closes the
 * socket. The socket is used both by the caller and by those tasks, so creating and closing it are
 * synchronized on the service.
 */
package com.zennolor.avc.pj.app;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.zennolor.avc.pj.ServiceController;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class PointerService {

	private DatagramSocket m_udpSocket = null;

	private final int CURSOR_UDP_PORT = 12004;
	private final int VERSION_05 = 0x05;
	InetSocketAddress m_PostAddr;

	public PointerService() {
		m_udpSocket = null;
	}

	/**
	 * Lazily creates the socket and replaces it if it has been closed, so a send after
	 * finishPointerMode opens a new one; the 500 ms timeout affects only receives.
	 */
	private synchronized DatagramSocket createUdpSocket() throws SocketException {

		try {
			if (m_udpSocket == null) {
				m_udpSocket = new DatagramSocket();
				m_udpSocket.setSoTimeout(500);
			}
			if (m_udpSocket.isClosed()) {
				m_udpSocket = new DatagramSocket();
				m_udpSocket.setSoTimeout(500);
			}

		} catch (SocketException e) {
			throw e;
		}

		return m_udpSocket;
	}

	private synchronized void CloseUpdSock() {
		if (m_udpSocket != null) {
			if (m_udpSocket.isClosed() == false) {
				m_udpSocket.close();
			}
		}
		m_udpSocket = null;
	}

	public boolean startPointerMode(String IpAddr) {
		// Only place the target address is set, so sends depend on this having run first.
		m_PostAddr = new InetSocketAddress(IpAddr, CURSOR_UDP_PORT);
		try {
			createUdpSocket();
		} catch (SocketException e1) {
			return false;
		}

		return true;
	}

	public boolean finishPointerMode() {
		CloseUpdSock();
		return true;
	}

	public boolean sendPointer(int x, int y, int event) {

		// Returns true at once; the send happens later on a background thread and its failures are
		// only logged.
		new udpsendpoint(x, y, event).execute();

		return true;
	}

	/*
	 * 
	 * UDP Send task
	 */
	class udpsendpoint extends AsyncTask<Object, Object, Object> {
		int x, y, event;

		udpsendpoint(int x, int y, int event) {
			this.x = x;
			this.y = y;
			this.event = event;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			byte[] buf = new byte[8];

			buf[0] = VERSION_05;
			// Only events 1, 2 and 3 produce a packet; any other value returns without sending
			// anything.
			switch (event) {
			case 1:
				buf[1] = (byte) 0xA0;
				break;
			case 2:
				buf[1] = (byte) 0x20;
				break;
			case 3:
				buf[1] = (byte) 0x40;
				break;
			default:
				return null;
			}
			buf[2] = (byte) (0x00);
			buf[3] = (byte) (0x00);
			// Coordinates go out as big-endian 16-bit values: x = 300 gives bytes 0x01 and 0x2C,
			// and bits above the low 16 are dropped.
			buf[4] = (byte) ((x >> 8) & 0xFF);
			buf[5] = (byte) (x & 0xFF);
			buf[6] = (byte) ((y >> 8) & 0xFF);
			buf[7] = (byte) (y & 0xFF);

			try {
				DatagramSocket sock = createUdpSocket();
				DatagramPacket pck;
				pck = new DatagramPacket(buf, 8, m_PostAddr);

				sock.send(pck);
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			ServiceController sc = ServiceController.getInstance();
			try {
				sc.cancelStyleChange();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

	}

}
