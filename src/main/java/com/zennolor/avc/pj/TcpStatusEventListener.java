/*
 * Callbacks for a TcpClient's connection state, received text lines and finished byte sends.
 */
package com.zennolor.avc.pj;

import java.util.EventListener;

/**
 * TCPの接続状態イベント用リスナ
 *
 */
interface TcpStatusEventListener extends EventListener {
	public void onConnected(TcpClient sender);

	public void onDisconnected(TcpClient sender, boolean isError);

	public void onReceivedData(TcpReceivedEventArgs args);

	public void onSendComplete();
}
