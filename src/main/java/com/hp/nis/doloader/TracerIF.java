package com.hp.nis.doloader;

/**
 * Receives the trace messages of a session; the caller hands it in.
 */
public interface TracerIF {
	void trace(int severity, String content);

	void stackTrace(int severity, String msg, Throwable t);
}
