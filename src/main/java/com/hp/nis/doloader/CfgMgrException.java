package com.hp.nis.doloader;

import java.io.IOException;

/**
 * A failure in a configuration session with a device, carrying a numeric code
 * (for example 5 authentication failed, 26 SSH login failed, 44 too many CLI sessions).
 */
public class CfgMgrException extends IOException {
	private int m_exceptionCode = 0;

	public CfgMgrException(String message) {
		super(message);
	}

	public CfgMgrException(String message, int exceptionCode) {
		super(message);
		m_exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return m_exceptionCode;
	}
}
