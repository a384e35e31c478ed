/*
 * Opens a telnet CLI session to a device, loading prompt settings from a property file under the
 * working folder and then logging in by answering prompts until the sentinel appears.
 * resetPatterns builds the prompt and response tables; the 3-argument constructor, init and
 * loginAuthenticate all call it, so the tables are rebuilt before each login. loginAuthenticate
 * connects with super.login and tries authenticate with the operator responses, then again after
 * resetMgrPatterns. It then sends enable, no-paging and configure commands, waiting for the
 * sentinel after each one. s_bIsOperator, shared by both methods, decides whether authenticate
 * turns setAddSentinal off while it answers a prompt.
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

public abstract class AbstractCliTempest extends AbstractDeviceCliSession {
	private static final String NAME = "Tempest";
	private static final String TEMPEST_CLI_PROPERTYDB_NAME = "/config/devConfig/tempestCliProps.pdt";
	
	protected static final String STR_NOPAGE = "\n terminal length 0";
	protected static final String STR_CONFIG = "\n configure terminal";
	protected static final String STR_ENABLE = "\n enable";
	/**
	 * One flag for each Tempest session. It is cleared while login commands are sent and set back
	 * to true afterwards, whether they succeed or fail.
	 */
	protected boolean s_bIsOperator = true;
	

	public AbstractCliTempest() {
		super();
	}

	public AbstractCliTempest(DevID devid, TracerIF t, PropertyDB privateData) {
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
		populateCliProps(JCoreFramework.getWorkingFolder()	+ TEMPEST_CLI_PROPERTYDB_NAME);

		// Entries pair by index with loginResponse: a read containing ">" is answered with the
		// sentinel, the switch-number prompt with a carriage return, and the sentinel itself with
		// nothing, which ends authenticate.
		Pattern[] loginPattern = {Pattern.compile("(\\p{ASCII})*>"), 
			  Pattern.compile("Enter switch number to connect to or <CR>:"), 
			  Pattern.compile(m_sentinal) };
		String[] loginResponse = {m_sentinal,"\r",""};
		// The commands are handed to updatePatterns together with the single logout command.
		String[] loginCmds = {STR_ENABLE, STR_NOPAGE, STR_CONFIG};
		String[] logoutCmds = {"logout\ry"};
		
		updatePatterns(loginPattern, loginResponse, null, loginCmds, logoutCmds);
		// authenticate reads its answers through m_loginResponse, so the first login attempt uses
		// the operator table.
		m_loginResponse = m_oprLoginResponses;
		m_startOfPrompt = ">";
		m_filter = new Vt100Filter();
		
		setSentinalErase("");
	}

	/**
	 * Log into the device, answering login prompts until the sentinel prompt appears.
	 */
	@Override
	protected boolean authenticate() throws CfgMgrException {
		// m_startOfPrompt is cleared while prompts are read and put back before each return.
		boolean loggedIn = false;
		String savedStartOfPrompt = m_startOfPrompt;
		m_startOfPrompt = null;
		long start = System.currentTimeMillis();
		// The loop is bounded by m_cliTimeout milliseconds from entry. If that time runs out
		// before the sentinel matches, the method returns false.
		while(!loggedIn && (System.currentTimeMillis() - start) < m_cliTimeout) {	
		    String prompt = telnetRead(m_loginPattern);
		    // A null read logs out and fails with code 46.
		    if(prompt == null) {
		    	// no matching pattern was read before the CLI timeout
		    	logout();
		    	throw new CfgMgrException(
		    			"There is either a mismatch between PCM and device CLI patterns or insufficient CLI timeout is configured in PCM for the device.",
		    			46);
		    }
		    trace(8, "DEBUG: (login) result of telnetRead: prompt={" + prompt + "}");

		    // look for error conditions
		    for(int i=0; i<m_errorResponse.length; i++) {
		    	// Error patterns are checked before login patterns, so a read that matches both
		    	// counts as a failure. The method returns false at once, and loginAuthenticate
		    	// then retries with the manager responses.
		    	Matcher matcher = m_errorResponse[i].matcher(prompt);
		    	if(matcher.find()) {
		    		m_startOfPrompt = savedStartOfPrompt;
		    		return loggedIn;
		    	}
		    }
			
		    // The first matching pattern wins, and the break below means at most one response is
		    // written per read.
		    for(int j=0; j<m_loginPattern.length; j++) {
		    	Matcher matcher = m_loginPattern[j].matcher(prompt);
		    	if(matcher.find()) {
		    		trace(8, "DEBUG: (login) found login pattern; writing response={" + m_loginResponse[j] + "}");
		    		// An empty response, as for the sentinel entry, writes nothing.
		    		if(m_loginResponse[j].length() > 0) {
		    			// Indices 0 to 2 cover the whole table here, so while s_bIsOperator is
		    			// true every non-empty answer goes out with setAddSentinal off. It is
		    			// turned back on after the write.
		    			if (s_bIsOperator && (j == 0 || j == 1 || j == 2))
							setAddSentinal(false);
		    			telnetWrite(m_loginResponse[j]);
						setAddSentinal(true);
		    		} 
		    		// Login is complete only when the matched pattern's source text begins with
		    		// m_sentinal. Both the local result and m_loggedIn are set.
		    		if(m_loginPattern[j].pattern().startsWith(m_sentinal)) {
		    			loggedIn = true;
		    			m_loggedIn = true;
		    		}
		    		break;
		    	}
		    }		    
		}
		m_startOfPrompt = savedStartOfPrompt;

		return loggedIn;
	}
	
	/**
	 * Login to the device.
	 */
	public int loginAuthenticate() throws DriverException {
		
		// Rebuilding here sets m_loginResponse back to the operator responses before every login
		// attempt.
		resetPatterns();
		
		// A non-zero result from super.login is returned unchanged, with no authentication
		// attempted.
		int res = super.login();
		if(res==0) {
			try {
				// Two attempts are made, first with the operator responses and then after
				// resetMgrPatterns. Two failures log out and throw code 5.
				if(!authenticate()) {
					resetMgrPatterns();
					if(!authenticate()) {
						trace(8, "CmCliTempest::login failed login; disconnecting now");
						super.logout();
						throw new DriverException("authentication failed.", 5);
					}
				}
				
				trace(5, "Initial Authentication done");
				// Clearing the flag stops authenticate from turning setAddSentinal off while the
				// login commands below are answered.
				s_bIsOperator = false;
				m_loggedIn = true;
				resetMgrPatterns();
				
				for(int i=0; i<m_loginCmds.length; i++) {
					trace(8, "DEBUG: sending loginCmd={" + m_loginCmds[i] + "}");
					if (i == 0)
					{
						// Only for the first command, and only when a manager username or password
						// is set, the command is written without the sentinel. setAddSentinal is
						// turned back on right after the write.
						if ((getDevID().getMgrUsername().length() != 0) || (getDevID().getMgrPassword().length() != 0))
						{
							trace(8, "DEBUG: Removing sentinal={" + m_loginCmds[i] + "}");
							setAddSentinal(false);
						}
					}
					// Each command is followed by authenticate, which waits for the sentinel
					// again. A failure logs out and throws code 5.
					telnetWrite(m_loginCmds[i] + "\r");
					setAddSentinal(true);
					if(!authenticate()) {
						trace(8, "CmCliTempest::login failed login; disconnecting now");
						super.logout();
						throw new DriverException("authentication failed.", 5);
					}
				}
				trace(5, "Subsequent Authentication done");
				res = 0;
				
			} catch (DriverException e) {
				// Each failure logs out and ignores any IOException from that logout. A
				// DriverException is rethrown as is, a CfgMgrException becomes a DriverException
				// that keeps its code, and any other exception keeps only its message.
				try {	super.logout();					} catch(IOException ioe) {}
				throw e;
				
			}
			catch (CfgMgrException e) {
				try {	super.logout();					} catch(IOException ioe) {}
    			stackTrace(5, "CmCliTempest::login IOException", e);
				throw new DriverException(e.getMessage(), e.getExceptionCode());
			} catch(Exception e) {
				stackTrace(8, "CmCliTempest::login IOException", e);
				try {	super.logout();					} catch(IOException ioe) {}
				throw new DriverException(e.getMessage());
			} finally {
				s_bIsOperator = true;
			}
		}
		
		return res;
	}

	/**
	 * Saves the running configuration on the device, as its twin Cyclone does; the leading newline
	 * clears the sentinel typed ahead of it.
	 */
	@Override
	public String commit() throws CfgMgrException {
		return sendCLICommand("\n save active");
	}
}
