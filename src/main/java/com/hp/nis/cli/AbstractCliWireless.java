/*
 * Base class for device CLI sessions whose login tables come from each subclass. Subclasses supply
 * resetPatterns; the constructors and init here set up no patterns. loginAuthenticate connects
 * with super.login, runs authenticate once and sets m_loggedIn, then sends any login commands and
 * waits for the sentinel after each one. Any failure logs out and becomes a DriverException.
 * resetWirelessPatterns gives subclasses a one-entry table that waits only for the sentinel.
 */
package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DriverException;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;
import java.util.regex.Pattern;

public abstract class AbstractCliWireless extends AbstractDeviceCliSession {

	public AbstractCliWireless() {
		super();
	}

	public AbstractCliWireless(DevID devid, TracerIF t, PropertyDB privateData) {
		super(devid, t, privateData);
	}

	@Override
	public void init(DevID devId, TracerIF t) throws Exception {
		super.init(devId, t);
	}

	protected abstract void resetPatterns();
	
	/**
	 * Login to the device.
	 */
	public int loginAuthenticate() throws DriverException {
		print();
		// The initial value is always replaced; a non-zero result from super.login is returned
		// without authenticating.
		int res = -1;
		try {
			res = super.login();
			if(res==0) {
				if(!authenticate()) {
					trace(8, "AbstractCliWireless::login failed login; disconnecting now");
					super.logout();
					throw new DriverException("IP Address: "
							+ m_devid.getIpAddress() + ":"
							+ "Authentication failed.",
							5);
				}
				m_loggedIn = true;
				// A null command list means there are no follow-up commands, and the login ends
				// after the first authenticate.
				if (m_loginCmds != null) {
					for(int i=0; i<m_loginCmds.length; i++) {
						telnetWrite(m_loginCmds[i] + "\r");
						if(!authenticate()) {
							trace(8, "AbstractCliWireless::login failed, disconnecting now");
							super.logout();
							throw new DriverException("IP Address: "
									+ m_devid.getIpAddress() + ":"
									+ "Authentication failed",
									5);
						}
					}
				}
				res = 0;
			}
		} catch(DriverException e) {
			try {	super.logout();}
			catch(IOException ioe) {}
			throw e;  // e already masked
		} catch (CfgMgrException e) {
			try {	super.logout();	}
			catch(IOException ioe) {}
			// unmask the exception
			stackTrace(5, "AbstractCliWireless::login failed", e);
			// A CfgMgrException is converted after logout and keeps its exception code.
			throw new DriverException(e.getMessage(), e.getExceptionCode());
		} catch (Exception e) {
			
			try { 
				stackTrace(8, "AbstractCliWireless::login ", e);
				super.logout();
			} 
			catch (IOException e2) {}

			// The original message is dropped here: any other exception becomes a generic failure
			// with code 8 and the device IP address.
			throw new DriverException("IP Address: "
					+ m_devid.getIpAddress() + ":"
					+ "Login failed", 8);
		}
		return res;
	}
	protected void resetWirelessPatterns() {
		// The table holds only the sentinel with an empty answer, so no prompt is answered and
		// login depends on the sentinel showing up.
		Pattern[] loginPattern = {Pattern.compile(m_sentinal)};
		String[] loginResponse = {""};

		updatePatterns(loginPattern, loginResponse, null, null, null);
		
	    // Unlike the other sessions, this table uses the manager responses from the start.
	    m_loginResponse = m_mgrLoginResponses;
		
		m_filter = new CliFilter();
	}
}
