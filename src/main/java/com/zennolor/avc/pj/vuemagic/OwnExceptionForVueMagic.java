/*
 * Checked error carrying a numeric code and message; code 0 is treated as success.
 */
package com.zennolor.avc.pj.vuemagic;

public class OwnExceptionForVueMagic extends Exception {

	public int m_iErrNo = 0;

	public String m_stErrMsg = "NONE";

	public OwnExceptionForVueMagic(int errNo, String str) {
		super(str);
		m_iErrNo = errNo;
		m_stErrMsg = str;
	}
}
