package com.hp.nis.doloader;

/**
 * A failure reported by a device driver; it keeps the code of the CfgMgrException it reports.
 */
public class DriverException extends CfgMgrException {
	public DriverException(String message) {
		super(message);
	}

	public DriverException(String message, int exceptionCode) {
		super(message, exceptionCode);
	}

	public DriverException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
