package com.hp.nis.doloader;

import com.hp.jcore.util.Semaphore;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Limits the number of CLI sessions logged in to one device address at once.
 */
public class DeviceCliSessionMgr {
	private static final Map<String, Semaphore> s_deviceSemaphores = new HashMap<String, Semaphore>();
	private static final Map<Object, Semaphore> s_sessionSemaphores = new WeakHashMap<Object, Semaphore>();
	private static TracerIF s_tracer = null;

	/**
	 * Returns the session's handle on the semaphore of the address, which is made with
	 * maxSessions slots when the address is first asked for.
	 */
	public static synchronized Semaphore getCliSemaphore(String ipAddress, Object session, int maxSessions, TracerIF t) {
		if (t != null) {
			s_tracer = t;
		}
		Semaphore device = s_deviceSemaphores.get(ipAddress);
		if (device == null) {
			device = new Semaphore(maxSessions);
			s_deviceSemaphores.put(ipAddress, device);
		}
		Semaphore handle = s_sessionSemaphores.get(session);
		if (handle == null || !handle.sharesSlotsWith(device)) {
			handle = device.share();
			s_sessionSemaphores.put(session, handle);
		}
		return handle;
	}

	/**
	 * Frees the slot the session holds; frees nothing when it holds none.
	 */
	public static void releaseCliSemaphore(String ipAddress, Object session, Semaphore semaphore) {
		if (semaphore.V()) {
			trace(8, "IP Address: " + ipAddress + " ,CLI session slot freed by " + session.getClass().getName());
		}
	}

	public static void trace(int severity, String content) {
		TracerIF t = s_tracer;
		if (t != null) {
			t.trace(severity, content);
		}
		else if (severity == 5) {
			System.out.println(content);
		}
	}
}
