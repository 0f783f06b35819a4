/*
 * Carries one received line, CRLF removed, with the TcpClient that read it; passed to
 * onReceivedData.
 */
package com.zennolor.avc.pj;

import java.util.EventObject;

public class TcpReceivedEventArgs extends EventObject {
	private static final long serialVersionUID = 4671496079937162930L;

	private String value;
	private TcpClient _client;

	public TcpReceivedEventArgs(TcpClient obj, String val) {
		super(obj);
		_client = obj;
		this.value = val;
	}

	public TcpClient getClient() {
		return _client;
	}

	public String getValue() {
		return value;
	}
}
