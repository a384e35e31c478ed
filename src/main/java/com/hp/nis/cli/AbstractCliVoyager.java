/*
 * Opens a telnet CLI session to a device, loading prompt settings from a property file under the
 * working folder. The login table has two entries: a continue prompt answered with a fixed string,
 * and the sentinel, which ends the login. loginAuthenticate connects with super.login and runs the
 * inherited authenticate once, with no retry using other responses. It then writes each login
 * command and waits for the sentinel after each one. m_loggedIn is set only after every step
 * succeeds, and any failure logs out and becomes a DriverException.
 */
package com.hp.nis.cli;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DriverException;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;
import java.util.regex.Pattern;

public abstract class AbstractCliVoyager extends AbstractDeviceCliSession {
	
	private static final String NAME = "Voyager";
	private static final String VOYAGER_CLI_PROPERTYDB_NAME = "/config/devConfig/voyagerCliProps.pdt";
	
	protected static final String STR_NOPAGE = "page";
	
	public AbstractCliVoyager() {
		super();
	}

	public AbstractCliVoyager(DevID devid, TracerIF t, PropertyDB privateData) {
		super(devid, t, privateData);
		
		// set up CLI patterns/responses
		resetPatterns();
	}

	@Override
	public void init(DevID devId, TracerIF t) throws Exception {
		super.init(devId, t);
		
		// set up CLI patterns/responses
		resetPatterns();
	}

	private void resetPatterns() {	
		populateCliProps(JCoreFramework.getWorkingFolder()	+ VOYAGER_CLI_PROPERTYDB_NAME);

		Pattern[] loginPattern = {Pattern.compile("Press any key to continue"),
			  Pattern.compile(m_sentinal) };
		// Responses pair by index with the patterns; the empty response for the sentinel means
		// nothing is written.
		String[] loginResponse = {"\n54\r",""};

		updatePatterns(loginPattern, loginResponse, null, null, null);
		m_loginResponse = m_oprLoginResponses;
		m_startOfPrompt = "\n\r";
		m_filter = new Vt100Filter();
	}

	/**
	 * Login to the device.
	 */
	public int loginAuthenticate() throws DriverException {
		// The initial value is always replaced by super.login's result, and a non-zero result is
		// returned without authenticating.
		int res = -1;
		try {
			res = super.login();
			if(res==0) {
				if(!authenticate()) {
					m_t.trace(8, "AbstractCliVoyager::login login failed; disconnecting now");
					super.logout();
					throw new DriverException("IP Address: "
							+ m_devid.getIpAddress() + ":"
							+ "Authentication failed.",
							5);
				}
				// Each command is sent with a carriage return, and authenticate must see the
				// sentinel again before the next one is sent.
				for(int i=0; i<m_loginCmds.length; i++) {
					telnetWrite(m_loginCmds[i] + "\r");
					if(!authenticate()) {
						trace(8, "AbstractCliVoyager::login failed login; disconnecting now");
						super.logout();
						throw new DriverException("IP Address: "
								+ m_devid.getIpAddress() + ":"
								+ "Authentication failed.",
								5);
					}
				}
				res = 0;
				m_loggedIn = true;
			}
		} catch(DriverException e) {
			// A DriverException is rethrown after logout. A CfgMgrException keeps its code, and
			// any other exception keeps only its message.
			try {	super.logout();						} catch(IOException ioe) {}
			throw e;  // e already masked
		} catch (CfgMgrException e) {
			try {	super.logout();						} catch(IOException ioe) {}
			// unmask the exception
			stackTrace(5, "AbstractCliVoyager::login IOException", e);
			throw new DriverException(e.getMessage(), e.getExceptionCode());
		} catch (Exception e) {
			try {
				stackTrace(8, "AbstractCliVoyager::login ", e);
				super.logout();
			} catch (IOException e2) {}
			throw new DriverException(e.getMessage());
		}
		return res;
	}
	
	@Override
	public String commit() throws CfgMgrException {
		return sendCLICommand("write mem");
	}
}
