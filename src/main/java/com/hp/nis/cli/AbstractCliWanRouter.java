/*
 * Opens a telnet CLI session to a router-like device, loading prompt settings from a property file
 * and setting its timeouts. authenticate answers prompts until the sentinel appears. When it hits
 * an error response, it keeps that prompt in m_prompt so reauthenticate can answer it again with
 * the manager responses. initialLoginAuthenticate runs a three-stage fallback: operator responses,
 * then manager responses from the saved prompt, then a full reconnect with manager responses.
 * loginAuthenticate runs this fallback and then sends each login command, waiting for the sentinel
 * after each one.
 */
package com.hp.nis.cli;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DriverException;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractCliWanRouter extends AbstractDeviceCliSession {
	
	private static final String NAME = "WanRouter";
	private static final String WAN_ROUTER_CLI_PROPERTYDB_NAME = "/config/devConfig/wanRouterCliProps.pdt";

	protected static final String STR_NOPAGE = "terminal length 480";
	protected static final String STR_CONFIG = "configure terminal";
	protected static final String STR_ENABLE = "enable";
	/**
	 * Holds the read that last matched an error pattern in authenticate, or null; reauthenticate
	 * continues from it.
	 */
	private String m_prompt = "";

	public AbstractCliWanRouter() {
		super();
	}

	public AbstractCliWanRouter(DevID devid, TracerIF t, PropertyDB privateData) {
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
		populateCliProps(JCoreFramework.getWorkingFolder() + WAN_ROUTER_CLI_PROPERTYDB_NAME);
		
		// telnet timeout comes from the device settings; CLI timeout is fixed at 10 seconds
		m_telnetTimeout = m_devid.getCliTimeout();
		m_cliTimeout = 10 * 1000;

		// Order matters because the first match wins: a ">" prompt, an "Invalid input" reply with
		// optional leading '#', and the sentinel.
		Pattern[] loginPattern = {
				Pattern.compile("(\\p{ASCII})*>"),
				Pattern.compile("(\\p{ASCII})*#*Invalid input ->"),
				Pattern.compile(m_sentinal)
				};
		// The ">" prompt is answered with "enable" and a carriage return. The other two entries
		// write nothing, so an "Invalid input" read just leads to another read.
		String[] loginResponse = {STR_ENABLE+"\r","",""};
		
		updatePatterns(loginPattern, loginResponse, null, null, null);
		// The operator table is used first; initialLoginAuthenticate switches to the manager table
		// when this fails.
		m_loginResponse = m_oprLoginResponses;
		m_startOfPrompt = "\r";
		m_filter = new Vt100Filter();
		
	}

	/**
	 * Log into the device, answering login prompts until the sentinel prompt appears.
	 * On an error response the prompt is kept for {@link #reauthenticate()}.
	 */
	@Override
	protected boolean authenticate() throws CfgMgrException {

		// Unlike the Tempest version, this method does not set m_loggedIn and never toggles the
		// sentinel; it does record the error prompt.
		boolean loggedIn = false;
		// Clearing first means reauthenticate cannot reuse a prompt left over from an earlier
		// call.
		m_prompt = null;
		String savedStartOfPrompt = m_startOfPrompt;
		m_startOfPrompt = null;
		long start = System.currentTimeMillis();
		while(!loggedIn && (System.currentTimeMillis() - start) < m_cliTimeout) {
		    String prompt = telnetRead(m_loginPattern);
		    if(prompt == null) {
		    	// no matching pattern was read before the CLI timeout
		    	logout();
		    	throw new CfgMgrException(
		    			"There is either a mismatch between PCM and device CLI patterns or insufficient CLI timeout is configured in PCM for the device.",
		    			46);
		    }

		    // look for error conditions
		    for(int i=0; i<m_errorResponse.length; i++) {
		    	Matcher matcher = m_errorResponse[i].matcher(prompt);
		    	if(matcher.find()) {
		    		m_prompt = prompt;
		    		m_startOfPrompt = savedStartOfPrompt;
		    		return loggedIn;
		    	}
		    }
		    
		    for(int j=0; j<m_loginPattern.length; j++) {
		    	Matcher matcher = m_loginPattern[j].matcher(prompt);
		    	if(matcher.find()) {
		    		if(m_loginResponse[j].length() > 0) {
		    			telnetWrite(m_loginResponse[j]);
		    		}
		    		// Login is complete only when the matched pattern's source text begins with
		    		// m_sentinal.
		    		if(m_loginPattern[j].pattern().startsWith(m_sentinal)) {
		    			loggedIn = true;
		    		}
		    		break;
		    	}
		    }
		}
		m_startOfPrompt = savedStartOfPrompt;
		return loggedIn;
	}
	
	/**
	 * Login to the device 
	 */
	public int loginAuthenticate() throws DriverException {
		int res = 1;
		try {
			// The initial value is always replaced; a non-zero result from super.login is returned
			// without authenticating.
			res = super.login();
			if(res==0) {
				res = initialLoginAuthenticate();
				if(res == 0) {
					// m_loggedIn is set before the login commands are sent, so it stays set if a
					// command then fails.
					m_loggedIn = true;
					for(int i=0; i<m_loginCmds.length; i++) {
						telnetWrite(m_loginCmds[i] + "\r");
						if(!authenticate()) {
							trace(8, "AbstractCliAlphinity::login failed login; disconnecting now");
							super.logout();
							throw new DriverException("IP Address: "
									+ m_devid.getIpAddress() + ":"
									+ "Authentication failed.",
									5);
						}

					}
					res = 0;
				}
			}
		} catch (DriverException e) {
			// A DriverException is rethrown after logout and a CfgMgrException keeps its code. Any
			// other exception keeps its message and is given a null second argument.
			try {	super.logout();						} catch(IOException ioe) {}
			throw e;  // e already masked
		} catch (CfgMgrException e) {
			try {	super.logout();						} catch(IOException ioe) {}
			// unmask the exception
			throw new DriverException(e.getMessage(), e.getExceptionCode());
		} catch (Exception e) {
			try {	super.logout();						} catch(IOException ioe) {}
			throw new DriverException(e.getMessage(), null);
		}
		return res;
	}
	
	@Override
	public String commit() throws CfgMgrException {
        return sendCLICommand("write memory");
        }
	
	@Override
	protected int initialLoginAuthenticate()
	throws CfgMgrException {
		// Example: if the operator attempt hits an error and reauthenticate then times out, the
		// session is dropped. After 5 seconds it reconnects with the manager responses, and a
		// second failure throws code 5 after another 5-second wait.
		int res = 0;
		if (!authenticate()) {
			// reauthenticate reads m_loginResponse, so switching tables here makes it answer the
			// saved prompt with the manager responses.
			m_loginResponse = m_mgrLoginResponses;
			if (!reauthenticate()) {
				logout();
				m_loginResponse = m_mgrLoginResponses;
				// An interrupted wait is ignored and the reconnect goes ahead.
				try { Thread.sleep(5000); } catch(Exception e) { }
				res = login();

				// A non-zero reconnect result is returned to loginAuthenticate without
				// authenticating.
				if(res==0) {
					if(!authenticate()) {
						trace(8, "AbstractCliAlphinity::login failed login; disconnecting now");
						logout();
						try { Thread.sleep(5000); } catch(Exception e) { }

						throw new CfgMgrException("IP Address: "
								+ m_devid.getIpAddress() + ":"
								+ "Authentication failed.",
								5);
					}
				}
			}
		}
		return res;
	}

	
	/**
	 * Continue the login from the prompt saved by {@link #authenticate()}. Without a saved prompt
	 * there is nothing to continue, and false is returned.
	 */
	protected boolean reauthenticate() throws CfgMgrException {
		// Each pass first answers the current prompt, then reads the next one. The first pass
		// answers the error prompt that authenticate saved.
		boolean loggedIn = false;
		String prompt = m_prompt;
		if (prompt == null) {
			return loggedIn;
		}
		
		String savedStartOfPrompt = m_startOfPrompt;
		m_startOfPrompt = null;
		long start = System.currentTimeMillis();
		while(!loggedIn && (System.currentTimeMillis() - start) < m_cliTimeout) {
		    // answer the current prompt
		    for(int j=0; j<m_loginPattern.length; j++) {
		    	Matcher matcher = m_loginPattern[j].matcher(prompt);
		    	if(matcher.find()) {
		    		if(m_loginResponse[j].length() > 0) {
		    			telnetWrite(m_loginResponse[j]);
		    		}
		    		if(m_loginPattern[j].pattern().startsWith(m_sentinal)) {
		    			loggedIn = true;
		    		}
		    		break;
		    	}
		    }
			// Once logged in or out of time, no new read is made and the loop ends with the prompt
			// left as is.
			if(!loggedIn && (System.currentTimeMillis() - start) < m_cliTimeout) {
				prompt = telnetRead(m_loginPattern);
			}
		    if(prompt == null) {
		    	// no matching pattern was read before the CLI timeout
		    	logout();
		    	throw new CfgMgrException(
		    			"There is either a mismatch between PCM and device CLI patterns or insufficient CLI timeout is configured in PCM for the device.",
		    			46);
		    }

		    // look for error conditions
		    for(int i=0; i<m_errorResponse.length; i++) {
		    	// Only fresh reads reach this check after the first answer; a match ends the
		    	// attempt with false.
		    	Matcher matcher = m_errorResponse[i].matcher(prompt);
		    	if(matcher.find()) {
		    		m_startOfPrompt = savedStartOfPrompt;
		    		return loggedIn;
		    	}
		    }		    
		}
		m_startOfPrompt = savedStartOfPrompt;
		return loggedIn;
	}
}
