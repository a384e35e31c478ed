package com.hp.nis.cli;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.Semaphore;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DeviceCliSessionMgr;
import com.hp.nis.doloader.DriverException;
import com.hp.nis.doloader.TracerIF;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class, extending AbstractCliSession, is used as the super class
 * for all Device Specific CLI Sessions
 */
public abstract class AbstractDeviceCliSession extends AbstractCliSession {
	private static final String GLOBAL_CLI_PROPERTY_DB_NAME	= "/config/devConfig/globalCliProps.pdt";

    /**
     * Held from a successful acquire in login until logout releases it; null once released.
     */
    protected Semaphore m_deviceSemapohore	= null;
	protected String [] m_oprLoginResponses	= null;
	protected String [] m_mgrLoginResponses	= null;
	private List m_cachedResults	= new Vector();
	private long m_recentSessionAccessTime = -1;
	static protected int CLI_RETRY = 1;
	static protected int MAX_CLI_RETRY = 10;
	
	/**
	 * Applies until populateSemaphoreCount reads the file or device value.
	 */
	protected int m_maxCliSessionsAllowed = 2;
	protected boolean m_loggedIn = false;
	/**
	 * Constructor
	 */
	public AbstractDeviceCliSession() {
		super();
	} // end constructor

	public AbstractDeviceCliSession(DevID devid, TracerIF t, PropertyDB privateData) {
		super(devid, t, privateData);
		// The global file loads first and privateData second. A login pattern defined in both
		// keeps the global response, while error responses and commands from both are merged with
		// duplicates removed.
		populateCliProps(JCoreFramework.getWorkingFolder() + GLOBAL_CLI_PROPERTY_DB_NAME);
		if (privateData != null) {
			populateCliSubProps(privateData);			
		}	
	} // end constructor

	

	/**
	 * Constructor
	 * @param devid the device with which to interact
	 * @param t the tracer object for error logging
	 * @param privateData property database
	 * @param telnetTimeout         the telnet read timeout in milliseconds
	 * @param cliTimeout            the cli read timeout in milliseconds
	 */
	public AbstractDeviceCliSession(DevID devid, TracerIF t, PropertyDB privateData, int telnetTimeout, int cliTimeout) {
		super(devid, t, privateData);
		m_telnetTimeout = telnetTimeout;
		m_cliTimeout = cliTimeout;
		//Load global CLI properties
		populateCliProps(JCoreFramework.getWorkingFolder() + GLOBAL_CLI_PROPERTY_DB_NAME);
		if (privateData != null) {
			populateCliSubProps(privateData);			
		}	
	} // end constructor

	/**
	 * This method is used to intitalize the object with values
	 * held in the database
	 * @param devId the device to interact to for all CLI communications
	 * @param t the tracer
	 * @throws Exception if an error happens
	 */
	public void init(DevID devId, TracerIF t) throws Exception {
		super.init(devId, t);
		// Only the global property file is reloaded here. Entries already present are kept, not
		// replaced.
		populateCliProps(JCoreFramework.getWorkingFolder() + GLOBAL_CLI_PROPERTY_DB_NAME);
	} // end init method

	/**
	 * This method is used to log into the device's CLI
	 * @return the result of logging in
	 * @throws DriverException if an error occurs
	 */
	public int login() throws DriverException {
		int result = -1;
        // One semaphore per device IP limits concurrent CLI sessions to m_maxCliSessionsAllowed.
        // If none is returned, no login is attempted and -1 is returned.
        m_deviceSemapohore = DeviceCliSessionMgr.getCliSemaphore(m_devid.getIpAddress(), this, m_maxCliSessionsAllowed, m_t);
        if (m_deviceSemapohore != null) {
        	try {
        		// Waits up to m_cliTimeout for a free session slot. Any non-zero result means no
        		// slot was obtained. The registration is released once, before throwing code 44, so
        		// this session does not count against the device.
        		int semRes = m_deviceSemapohore.P(m_cliTimeout);
        		if (semRes != 0) {
        		    if(m_deviceSemapohore != null)
        		    {
        		        DeviceCliSessionMgr.releaseCliSemaphore(m_devid.getIpAddress(), this, m_deviceSemapohore);
        		        m_deviceSemapohore = null;
        		    } // end if
        			throw new DriverException("The maximum number of CLI sessions are active on device", 44);
        		}
                if(getDevID() != null && getDevID().getIpAddress() != null){
                    DeviceCliSessionMgr.trace(5," IP Address: "+ getDevID().getIpAddress()  + " ,Component Driver Class Name: " + this.getClass().getName() +
                        " ,Logging in to the device");
                }
        		result = super.login();
		    }// end try
		    catch (DriverException e) {
		        if(m_deviceSemapohore != null)
    		    {
    		        DeviceCliSessionMgr.releaseCliSemaphore(m_devid.getIpAddress(), this, m_deviceSemapohore);
    		        m_deviceSemapohore = null;
    		    } // end if
		        stackTrace(5,"AbstractDeviceCliSession::login exception", e);
		        throw e;
		    } // end catch
		    catch (CfgMgrException e) {
		        if(m_deviceSemapohore != null)
    		    {
    		        DeviceCliSessionMgr.releaseCliSemaphore(m_devid.getIpAddress(), this, m_deviceSemapohore);
    		        m_deviceSemapohore = null;
    		    } // end if
		        stackTrace(5,"AbstractDeviceCliSession::login exception", e);
		        // CfgMgrException keeps its own code. Any other exception becomes code 8.
		        throw new DriverException(e.getMessage(), e.getExceptionCode());
		    } // end catch
		    catch (Exception e) {
		        if(m_deviceSemapohore != null)
    		    {
    		        DeviceCliSessionMgr.releaseCliSemaphore(m_devid.getIpAddress(), this, m_deviceSemapohore);
    		        m_deviceSemapohore = null;
    		    } // end if
		        stackTrace(5, "AbstractDeviceCliSession::Exception caught while login", e);
		        throw new DriverException(e.getMessage(), 8);
		    } // end general exception catch
		} // end if
		return result;
	} // end login method

	protected void executeLogoutCommand() {
		try {
			// The sentinel is turned off while the logout prompts are read raw. Every exit path
			// turns it back on before the method returns.
			setAddSentinal(false);
			Pattern [] currentPattern = new Pattern[2];
			currentPattern[0] =  Pattern.compile("[a-zA-z_0-9 ]*Do you want to log out");
			// This pattern accepts any run of letters, digits, underscores and spaces, including
			// none. Output without the confirmation question still matches one of the two
			// patterns.
			currentPattern[1] =  Pattern.compile("[a-zA-z_0-9 ]*");
			telnetWrite("logout\r");
			String res = telnetRawRead(currentPattern);
			if(res == null) {
				setAddSentinal(true);
				return;
			}
			Matcher matcher = currentPattern[0].matcher(res);
			if (matcher.find()) {
				// Confirms the logout question when the device asks it.
				telnetWrite("y");
			}

			currentPattern = new Pattern[2];
			currentPattern[0] =  Pattern.compile("[a-zA-z_0-9 ]*Do you want to save current configuration");
			currentPattern[1] =  Pattern.compile("[a-zA-z_0-9 ]*");

			res = telnetRawRead(currentPattern);
			if(res == null) {
				setAddSentinal(true);
			}
			matcher = currentPattern[0].matcher(res);
			if (matcher.find()) {
				// Declines saving the configuration, so logging out leaves the device
				// configuration unsaved.
				telnetWrite("n");
			}
		}catch(Exception ex) {}
		setAddSentinal(true);
	}

	/**
	 * This method is used by all drivers for closing the cli connection
	 *
	 * @throws DriverException if an error occurs
	 */
	public int logout() throws DriverException {
		int result = -1;
		try { 
			//logout is not required if not logged in
			if (m_loggedIn && m_os != null && m_is != null) {
				executeLogoutCommand();
			}
			result = super.logout();
            if(getDevID() != null && getDevID().getIpAddress() != null){
                DeviceCliSessionMgr.trace(5,"IP Address: "+ getDevID().getIpAddress()  + " ,Component Driver Class Name: " + this.getClass().getName() +
                    " ,Logged out from the device");
            }
		} // end try
		catch (DriverException e) {
			stackTrace(5,"AbstractDeviceCliSession::logout IOException", e);
		    throw e;
		} // end catch
        catch (CfgMgrException e) {
            stackTrace(5,"AbstractDeviceCliSession::logout IOException", e);
            throw new DriverException(e.getMessage(), e.getExceptionCode());
        } // end catch
        catch (Exception e) {
            stackTrace(5,"AbstractDeviceCliSession::logout", e);
            throw new DriverException(e.getMessage(), 8);
        } // end general exception catch
        finally {
            // Runs on every path, including a thrown exception, and releases the slot taken in
            // login, once.
            if(m_deviceSemapohore != null)
		    {
		        DeviceCliSessionMgr.releaseCliSemaphore(m_devid.getIpAddress(), this, m_deviceSemapohore);
		        m_deviceSemapohore = null;
		    } // end if
        } // end finally block       
        return result;
	} // end logout method

	
	/**
	 * Replaces all five arrays outright, unlike updatePatterns, which merges. The OPR and MGR
	 * response arrays are not touched.
	 */
	public void resetPatterns(final Pattern [] loginPattern, final String [] loginResponses, final Pattern [] errorResponses, final String [] loginCommands, final String [] logoutCommands) {
		m_loginPattern  = loginPattern;
		m_loginResponse = loginResponses;
		m_errorResponse = errorResponses;
		m_loginCmds = loginCommands;
		m_logoutCmds = logoutCommands;		
	}
	
	/**
	 * This method is used to merge additional login patterns, responses,
	 * error patterns and commands into the current ones
	 *
	 * @param loginPatterns additional login patterns
	 * @param loginResponses addition login responses - maps to the patterns
	 * @param errorResponses the patterns that indicate an error has occurred
	 * @param loginCommands addtional login commands - issued in addition to the login
	 *                          to perform any device specific initialization
	 * @param logoutCommands addition logout commands - issued in addition to the logout
	 *                          to perform any device specific cleanup
	 */
	 
	public void updatePatterns(final Pattern [] loginPatterns, final String [] loginResponses, final Pattern [] errorResponses, final String [] loginCommands, final String [] logoutCommands) {
		// Merges only when both patterns and responses are given. A pair whose pattern string is
		// already in m_loginPattern is dropped, so existing responses win. The rest are appended
		// to the patterns and to both response lists. This keeps index i of m_loginPattern paired
		// with index i of each response array, as long as getHashKeys and getHashValues return the
		// map in matching order. Example: patterns [A,B] with responses [a,b], plus new pairs
		// {B:x, C:c}, gives patterns [A,B,C] and responses [a,b,c].
		if(loginPatterns != null && loginResponses != null) {
			// Populate HashTable with login pattern and response values 
			Hashtable loginPatRespMap = CliUtil.getKeyValuePair(loginPatterns, loginResponses);
			
			// Remove "Key" values from HashTable if already exist in the current MGR patterns
			Vector currLoginPatternsList = CliUtil.convertToVector(m_loginPattern);
			if (currLoginPatternsList != null){
				int nPatSize = currLoginPatternsList.size();
				for (int i = 0; i < nPatSize ; i ++) {
					String strKey = (String)currLoginPatternsList.get(i);
					strKey = strKey.trim();
					if(loginPatRespMap.containsKey(strKey)) {
						loginPatRespMap.remove(strKey);
					} // end if
				} // end for loop looking for key values
			} // end if 
			else {
				currLoginPatternsList = new Vector();
			} // end else
			
			//Merge the remaining "Key" values from HashTable to the current MGR patterns
			currLoginPatternsList.addAll(CliUtil.getHashKeys(loginPatRespMap));
			m_loginPattern =  CliUtil.convertToPatternArray(currLoginPatternsList);
			
			Vector mgrLoginRespList = CliUtil.convertToVector(m_mgrLoginResponses);
           
			mgrLoginRespList.addAll(CliUtil.getHashValues(loginPatRespMap));
			m_mgrLoginResponses = CliUtil.convertToStringArray(mgrLoginRespList);
			       
          	Vector oprLoginRespList = CliUtil.convertToVector(m_oprLoginResponses);
			oprLoginRespList.addAll(CliUtil.getHashValues(loginPatRespMap));
			m_oprLoginResponses = CliUtil.convertToStringArray(oprLoginRespList);
		  }// end if 
		// Each list given is merged into the current one with duplicates removed. A null argument
		// leaves its list unchanged.
		if(errorResponses != null) {
			m_errorResponse = CliUtil.mergeAndEliminateDuplication(m_errorResponse, errorResponses);
		} // end if
		if(loginCommands != null) {
			m_loginCmds = CliUtil.mergeAndEliminateDuplication(m_loginCmds, loginCommands);
		} // end if
		if(logoutCommands != null) {
			m_logoutCmds = CliUtil.mergeAndEliminateDuplication(m_logoutCmds, logoutCommands);
		} // end if
	}

	/**
	 * This method is used for getting the cached result for the command sent 
	 * 
	 * @param newCliCmd the command to send 
	 * @return the result
	 * @throws DriverException if an error happens
	 */
    public String getCachedCommand(String newCliCmd) throws DriverException {
        // Looks up the cache by exact command string, with the first match winning. A result is
        // cached only after rawGet returns, so a failed rawGet adds no entry and the method
        // throws code 8.
        String result = null;
        try {
        	CliCommand cliCmd = null;       
        	ListIterator i = m_cachedResults.listIterator();
        	for(; i.hasNext(); ) {
        		cliCmd  = (CliCommand) i.next();
        		if(cliCmd.getCmd().equals(newCliCmd)) {
                    trace(5,
                        "get: Returning Cached result: " + m_devid.toString() + ": Cmd: " + newCliCmd + " Result: " + cliCmd.getResult());
                    return cliCmd.getResult();
        		} // end if
        	} // end for loop
            result = rawGet(newCliCmd);
            cliCmd = new CliCommand(newCliCmd, result);
            m_cachedResults.add(cliCmd);
        } // end try
        catch (Exception e) {
            stackTrace(5,"AbstractDeviceCliSession::getCachedCommand", e);
            throw new DriverException(e.getMessage(), 8);
        } // end exception block
        return result;
    } // end getCachedCommand method
	
	/**
	 * Stays -1 until the first command, read or write through this class. After that it holds the
	 * epoch milliseconds of the latest one.
	 */
	public long getRecentSessionAccessTime() {
		return m_recentSessionAccessTime;
	}
    
    /**
     * This method is used to send a command 
     * through the cli interface. This is an extension of 
     * the AbstractCliSession sendCLICommand method to record access time
     * @param cliCmd the command to send 
     * @return the result
     * @throws CfgMgrException if an error happens
     */
    public String sendCLICommand(String cliCmd) throws CfgMgrException {
    	updateRecentSessionAccessTime();
    	return super.sendCLICommand(cliCmd);
    } // end sendCLICommand method

    

    
    /**
	 * This method is used for getting the result for the command sent.
	 * This is an extension of the AbstractCliSession get method to record access time
	 * 
	 * @param newCliCmd the command to send 
	 * @return the result
	 * @throws CfgMgrException if an error happens
	 */
    
	public String get(String newCliCmd) throws CfgMgrException {
		updateRecentSessionAccessTime();
		return super.get(newCliCmd);
	}
    
    
    /**
     * This method is used to send a command 
     * through the cli interface and have the result returned when  the term pattern specified matches the result.
     * This is an extension of the AbstractCliSession termPatternSet method to record access time
     * @param cliCmd the command to send 
     * @param termPattern pattern used to find the termination point for an invocation
     * @return the result
     * @throws CfgMgrException if an error happens
     */    
	public String termPatternSet(String cliCmd, Pattern [] termPattern) throws CfgMgrException {
		updateRecentSessionAccessTime();
		return super.termPatternSet(cliCmd, termPattern);
	} // end termPatternSet method
	
	/**
	 * This method is used to send a command 
	 * through the cli interface and have the result returned when  the term pattern specified matches the result.
	 * This is an extension of the AbstractCliSession termPatternSet method to record access time
	 * @param cliCmd the command to send 
	 * @param termPattern pattern used to find the termination point for an invocation
	 * @param timeout     the time after which the CLI must terminate
	 * @return the result
	 * @throws CfgMgrException if an error happens
	 */	
	public String termPatternSet(String cliCmd, Pattern [] termPattern, long timeout) throws CfgMgrException {
		updateRecentSessionAccessTime();
		return super.termPatternSet(cliCmd, termPattern, timeout);
	} // end termPatternSet method


    /**
     * This method is used to read the cli properties file and
     * load up values for logging in and out of devices
     */
    protected void populateCliProps(String strFileName) {
    	// Parse, read and other errors are only logged. Values loaded before the failure stay in
    	// place.
    	try {
            File file = new File(strFileName);
            if(file != null) {
                PropertyDB pdb = new PropertyDB(file);
                populateCliSubProps(pdb);
            }
        } // end try block
        catch(DBParseException dbe) {
            stackTrace(5, "The format of " + strFileName + "is not valid",dbe);
        } // end catch block
        catch(IOException e) {
            stackTrace(5, strFileName + " read error", e);
        } // end catch block
    	catch (Exception e) {
    		stackTrace(5,"Exception caught while processing " + strFileName, e);
    	} // end catch    
    } // end populateCliProps method
    
    /**
     * Loads the session count, error responses, login patterns and responses,
     * and login/logout commands from the given property database
     */
    protected void populateCliSubProps(PropertyDB pdb) {
        // Every load merges into the current arrays instead of replacing them. Calling this again
        // adds new entries but never removes old ones.
        if (pdb != null) {
	    	populateSemaphoreCount(pdb);
	    	populateErrorResponse(pdb);
	    	populateLoginPatternsAndResponses(pdb);
	    	populateLoginCommands(pdb);
	    	populateLogoutCommands(pdb);
        }
    }
    
    /**
     * This method is used for sending a command 
     * through the cli interface.
     * This is an extension of the AbstractCliSession telnetWrite method to record access time
     * @param cliCmd an command to send 
     * @throws CfgMgrException if an error happens
     */    
	protected void telnetWrite(String cliCmd) throws CfgMgrException {
		updateRecentSessionAccessTime();
		super.telnetWrite(cliCmd);
	} // end telnetWrite

	protected void telnetRawWrite(String cmd) throws IOException {
		updateRecentSessionAccessTime();
		super.telnetRawWrite(cmd);
	}
	
	protected String telnetRead (Pattern [] termPattern) throws CfgMgrException {
		updateRecentSessionAccessTime();
		return super.telnetRead(termPattern);
	} 	
	
	protected String telnetRawRead (Pattern [] termPattern) throws CfgMgrException {
		updateRecentSessionAccessTime();
		return super.telnetRawRead(termPattern);
	} 	
	
	protected String telnetRawRead (Pattern [] termPattern, long timeout) throws CfgMgrException {
		updateRecentSessionAccessTime();
		return super.telnetRawRead(termPattern, timeout);
	} 	
	
	protected String rawGet(String cliCmd) throws CfgMgrException {
		updateRecentSessionAccessTime();
		return super.rawGet(cliCmd);
	}

	protected String rawGet(String cliCmd, boolean addNewLine) throws CfgMgrException {
		updateRecentSessionAccessTime();
		return super.rawGet(cliCmd, addNewLine);
	}
	
	protected String  rawSet(String cliCmd) throws CfgMgrException {
		updateRecentSessionAccessTime();
		return super.rawSet(cliCmd);
	}

	protected String getCliString(String cmd,String startString,String endString) throws CfgMgrException {
		updateRecentSessionAccessTime();
		return super.getCliString(cmd,startString,endString);
	}
	/**
	 * This method is used to login to device and Verify Manager Username 
	 * and password
	 */
	protected int initialLoginAuthenticate() throws CfgMgrException {
		int res = 0;
		
        // If the current responses fail authentication, the session logs out, switches to the
        // manager responses and waits 5 seconds before one retry. A second failure logs out, waits
        // again and throws code 5. If the retried login returns non-zero, it is not authenticated
        // again and that result is returned.
        if (!authenticate()) {
            logout();
            // Change the login parameters to the MGR's Username and Password
            resetMgrPatterns();
            //Sleep for some time before trying to login again
            try{Thread.sleep(5000);}
            catch(Exception e){}
            res = login(); 
            if (res == 0) {
                if (!authenticate()) {
                    trace(8, "AbstractCliAlphinity::login failed login; disconnecting now");
                    logout();
            		//Sleep for some time before giving up
         			try{Thread.sleep(5000);}
            		catch(Exception e){}
                    throw new CfgMgrException("IP Address: " + m_devid.getIpAddress() + ":" + "Authentication failed.", 5);
                } // end if
            } // end if
        } // end if 
        // On every return the manager responses are left as the active login responses.
        resetMgrPatterns();		
		return res;
	}
	
	/**
	 * This method is used to load up the maximum number of CLI sessions from the database
	 * @param pdb the property database to read
	 */
	private void populateSemaphoreCount(PropertyDB pdb) {
	    try {
			// Defaults to 2 when the file has no entry. A device value other than -1 overrides the
			// file.
			m_maxCliSessionsAllowed = pdb.getInteger(null, CliCPRMap.MAXIMUM_CLI_SESSIONS_ALLOWED_ON_THIS_DEVICE, 2);
			int nMaxCliSessionsAllowed = m_devid.getMaxCliSessionsAllowed();
	        if(nMaxCliSessionsAllowed != -1) {
	            m_maxCliSessionsAllowed = nMaxCliSessionsAllowed;
	        } // end if            
	    } // end try
	    catch (Exception e) {
	        stackTrace(5, "Exception caught while reading maxCliSessionsAllowed count from pdb file " , e);
	    } // end catch
	}// end populateSemaphoreCount method
	
	/**
	 * This method is used to load up the error responses
	 * @param pdb the property database to read
	 */
	private void populateErrorResponse(PropertyDB pdb) {
	    try {
	        PropertyDB errorRespPdb = pdb.getSubkeyDB(CliCPRMap.ERROR_RESPONSE_PROP_NODE);
	        Vector errorResponseList = CliUtil.getSubValues(errorRespPdb);
	        // An empty or absent errorResponses section leaves the current error patterns
	        // unchanged. The login and logout command loaders follow the same rule.
	        if(errorResponseList.size() != 0) {
		        m_errorResponse = CliUtil.mergeAndEliminateDuplication(m_errorResponse, errorResponseList);
	        } // end if            
	    } // end try
	    catch (Exception e) {
	        stackTrace(5, "Exception caught while reading error responses from pdb file " , e);
	    } // end catch
	} // end populateErrorResponse method
	
	
	/**
	 * This method is used to load up the MGR/OPR responses and username/password patterns
	 * @param pdb the property database to read*/
	private void populateLoginPatternsAndResponses(PropertyDB pdb) {
		try {
			//Default patterns and response for MGR
			Hashtable mgrMap = new Hashtable();

			//Default patterns and response for OPR
			Hashtable oprMap = new Hashtable();

			//Read username patterns
			PropertyDB userNamesLoginPatPdb = pdb.getSubkeyDB(CliCPRMap.LOGIN_PATTERN_USERNAME_SUB_PATH);
			Vector userNamePatList = CliUtil.getSubValues(userNamesLoginPatPdb);

			//Read password patterns
			PropertyDB passwordsLoginPatPdb = pdb.getSubkeyDB(CliCPRMap.LOGIN_PATTERN_PASSWORD_SUB_PATH);
			Vector passwordPatList = CliUtil.getSubValues(passwordsLoginPatPdb);

			//Pick the OPR credentials, or the MGR ones if no OPR credentials are set
			String strUsername,strPassword;
			// OPR credentials are used unless both the OPR username and password are empty. An OPR
			// username with an empty password still selects OPR. Only when both are empty do the
			// MGR credentials fill the operator responses.
			if (m_devid.getOpUsername().length() == 0 && m_devid.getOpPassword().length() == 0) {
				//use MGR credentials
				strUsername = m_devid.getMgrUsername();
				strPassword = m_devid.getMgrPassword();
			} // end if
			else {
				//use OPR credentials
				strUsername = m_devid.getOpUsername();
				strPassword = m_devid.getOpPassword();
			} // end else

			//Populate HashTable (oprMap/mgrMap) with username pattern and value
			int nSize = userNamePatList.size();
			for (int i = 0; i < nSize; i++) {
				String strUsernamePat = (String) userNamePatList.get(i);
				//Populate HashTable with MGR and OPR responses
				oprMap.put(strUsernamePat, strUsername + "\r");
				mgrMap.put(strUsernamePat, m_devid.getMgrUsername() + "\r");
			}// end outer for loop -populating username pattern
			
			//Populate HashTable (oprMap/mgrMap) with password pattern and value
			int nPwdSize = passwordPatList.size();
			for (int i = 0; i < nPwdSize; i++) {
				String strPasswordPat = (String) passwordPatList.get(i);
				//Populate HashTable with MGR and OPR responses
				oprMap.put(strPasswordPat, strPassword + "\r");
				mgrMap.put(strPasswordPat, m_devid.getMgrPassword() + "\r");				
			}// end outer for loop -populating password pattern		

		    //Extract list of login pattern-response mappings
			PropertyDB loginPatternPdb = pdb.getSubkeyDB(CliCPRMap.LOGIN_PATTERN_PROP_NODE);
			PropertyDB loginResponsePdb = pdb.getSubkeyDB(CliCPRMap.LOGIN_RESPONSE_PROP_NODE);
			Hashtable loginPatRespMap = CliUtil.getSubKeyValues(loginPatternPdb, loginResponsePdb);
			
			// Remove "Key" values from HashTable if already exist in the current patterns
			// This is to remove response duplication.
			Vector currLoginPatternsList = CliUtil.convertToVector(m_loginPattern);
			if (currLoginPatternsList != null){
				int nPatSize = currLoginPatternsList.size();
				for (int i = 0; i < nPatSize ; i ++) {
					String strKey = (String)currLoginPatternsList.get(i);
					
					// Remove from MGR, OPR Hashtables to take care of response duplication
					if(mgrMap.containsKey(strKey)) {
						mgrMap.remove(strKey);
					}
					if(oprMap.containsKey(strKey)) {
						oprMap.remove(strKey);
					}
					if(loginPatRespMap.containsKey(strKey)) {
						loginPatRespMap.remove(strKey);
					} // end if
				} // end for loop looking for key values
			} // end if 
			else {
				currLoginPatternsList = new Vector();
			} // end else
			// New patterns are appended as mgrMap keys, then loginPatRespMap keys. The responses
			// below are appended in that same order, so positions stay aligned with
			// m_loginPattern. oprMap holds the same keys as mgrMap, and its values must come back
			// in the same key order.
			currLoginPatternsList.addAll(CliUtil.getHashKeys(mgrMap));
			currLoginPatternsList.addAll(CliUtil.getHashKeys(loginPatRespMap));
			m_loginPattern =  CliUtil.convertToPatternArray(currLoginPatternsList);
			
			// Each response list starts from its own current list, as in updatePatterns, so it
			// stays paired by index with m_loginPattern through every load.
			Vector mgrLoginRespList = CliUtil.convertToVector(m_mgrLoginResponses);
			mgrLoginRespList.addAll(CliUtil.getHashValues(mgrMap));
			mgrLoginRespList.addAll(CliUtil.getHashValues(loginPatRespMap));
			m_mgrLoginResponses = CliUtil.convertToStringArray(mgrLoginRespList);
			Vector oprLoginRespList = CliUtil.convertToVector(m_oprLoginResponses);
			oprLoginRespList.addAll(CliUtil.getHashValues(oprMap));
			oprLoginRespList.addAll(CliUtil.getHashValues(loginPatRespMap));
			m_oprLoginResponses = CliUtil.convertToStringArray(oprLoginRespList);
		} // end try
		catch (Exception e) {
			stackTrace(5, "Exception caught while reading login patterns and responses from pdb file ",	e);
		} // end catch
	} // end populateLoginPatternsAndResponses method
	
	
	/**
	 * This method is used to load up the login commands 
	 * @param pdb the property database to read
	 */
	private void populateLoginCommands(PropertyDB pdb) {	    
		try {
			PropertyDB loginCommandsPdb = pdb.getSubkeyDB(CliCPRMap.LOGIN_COMMANDS_PROP_NODE);
			Vector loginCommandsList = CliUtil.getSubValues(loginCommandsPdb);
			if(loginCommandsList.size() != 0) {
				m_loginCmds = CliUtil.mergeAndEliminateDuplication(m_loginCmds, loginCommandsList);
			}
		} // end try
		catch (Exception e) {
			stackTrace(5, "Exception caught while reading login commands from pdb file " ,
					e);
		} // end catch   
	} // end populateLoginCommands method

	/**
	 * This method is used to load up the logout commands 
	 * @param pdb the property database to read
	 */
	private void populateLogoutCommands(PropertyDB pdb) {	    
		try {
			PropertyDB logoutCommandsPdb = pdb.getSubkeyDB(CliCPRMap.LOGOUT_COMMANDS_PROP_NODE);
			Vector logoutCommandsList = CliUtil.getSubValues(logoutCommandsPdb);
			if(logoutCommandsList.size() != 0) {
				m_logoutCmds = CliUtil.mergeAndEliminateDuplication(m_logoutCmds, logoutCommandsList);
			}			
		} // end try
		catch (Exception e) {
			stackTrace(5, "Exception caught while reading logout commands from pdb file " ,
					e);
		} // end catch  
	} // end populateLogoutCommands method

	/**
	 * This method is used to load up the start of prompt
	 * @param pdb the property database to read
	 */
	private void populateStartOfPrompt(PropertyDB pdb) {	    
		try {				
			m_startOfPrompt = pdb.getString(null, CliCPRMap.START_OF_PROMPT, "");
		} // end try
		catch (Exception e) {
			stackTrace(5, "Exception caught while reading start of prompt from pdb file " ,
					e);
		} // end catch  
	} // end populateStartOfPrompt method
	
	/**
	 * Set before delegating, so the time marks the start of the call even when the call throws.
	 */
	private void updateRecentSessionAccessTime() {
		m_recentSessionAccessTime = System.currentTimeMillis();
	}
	
	/**
	 * Makes the manager responses the ones used by the next login.
	 */
	protected void resetMgrPatterns() {
		m_loginResponse = m_mgrLoginResponses;		
	}

	
	/**
	 * Holds a Cli command together with its result
	 */
	protected class CliCommand {
		protected CliCommand(String cmd, String res) {
			m_cmd = cmd;
			m_result = res;
		} // end constructor
		
		protected String getCmd(){
			return m_cmd;
		}
		
		protected String getResult(){
			return m_result;
		}
		
		protected String m_cmd = null;
		protected String m_result = null;	
	} // end class CliCommand		
	
	protected void print() {
			trace(5, "*** Login Pattern starts ***");
			System.out.println("*** Login Pattern starts ***");
        	if(m_loginPattern != null) {
        		for (int j = 0; j < m_loginPattern.length; j++) {
        			trace(5, 
        					"DEBUG: (login) m_loginPattern[" + j + "].pattern()={" + m_loginPattern[j].pattern() + "}");	
        			System.out.println("DEBUG: (login) m_loginPattern[" + j + "].pattern()={" + m_loginPattern[j].pattern() + "}");
        		}
        	}
        	trace(5, "*** Login Pattern ends *** \n");
        	System.out.println("*** Login Pattern ends *** \n");
			trace(5, "*** Login Operator Response starts ***");
			trace(5, "*** Login Operator Response starts ***");
        	if(m_oprLoginResponses != null) {
        		for (int j = 0; j < m_oprLoginResponses.length; j++) {
        			trace(5, 
        					"DEBUG: (login) m_oprLoginResponses[" + j + "].pattern()={" + m_oprLoginResponses[j] + "}");	
        			System.out.println("DEBUG: (login) m_oprLoginResponses[" + j + "].pattern()={" + m_oprLoginResponses[j] + "}");	        			
        		}
        	}
        	trace(5, "*** Login Operator Response ends ***\n");
        	System.out.println("*** Login Operator Response ends ***\n");
			trace(5, "*** Login Manager Response starts ***");
			System.out.println("*** Login Manager Response starts ***");
        	if(m_mgrLoginResponses != null) {
        		for (int j = 0; j < m_mgrLoginResponses.length; j++) {
        			trace(5, 
        					"DEBUG: (login) m_mgrLoginResponses[" + j + "].pattern()={" + m_mgrLoginResponses[j] + "}");	
        			System.out.println("DEBUG: (login) m_mgrLoginResponses[" + j + "].pattern()={" + m_mgrLoginResponses[j] + "}");	        			
        		}
        	}
        	trace(5, "*** Login Manager Response ends ***\n");
        	System.out.println("*** Login Manager Response ends ***\n");
			trace(5, "*** Login Response starts ***");
			System.out.println("*** Login Manager Response starts ***");
        	if(m_loginResponse != null) {
        		for (int j = 0; j < m_loginResponse.length; j++) {
        			trace(5, 
        					"DEBUG: (login) m_loginResponse[" + j + "].pattern()={" + m_loginResponse[j] + "}");	
        			System.out.println("DEBUG: (login) m_loginResponse[" + j + "].pattern()={" + m_loginResponse[j] + "}");	        			
        		}
        	}
        	trace(5, "*** Login Response ends ***\n");
        	System.out.println("*** Login Response ends ***\n");
			trace(5, "*** Login Commands starts ***");
			System.out.println("*** Login Commands starts ***");
        	if(m_loginCmds != null) {
        		for (int j = 0; j < m_loginCmds.length; j++) {
        			trace(5, 
        					"DEBUG: (login) m_loginCmds[" + j + "].pattern()={" + m_loginCmds[j] + "}");	
        			System.out.println("DEBUG: (login) m_loginCmds[" + j + "].pattern()={" + m_loginCmds[j] + "}");	        			
        		}
        	}
        	trace(5, "*** Login Commands ends ***\n");
        	System.out.println("*** Login Commands ends ***\n");
			trace(5, "*** Error Response starts ***");
			System.out.println("*** Error Response starts ***");
        	if(m_errorResponse != null) {
        		for (int j = 0; j < m_errorResponse.length; j++) {
        			trace(5, 
        					"DEBUG: (login) m_errorResponse[" + j + "].pattern()={" + m_errorResponse[j].pattern() + "}");	
        			System.out.println("DEBUG: (login) m_errorResponse[" + j + "].pattern()={" + m_errorResponse[j].pattern() + "}");	        			
        		}
        	}
        	trace(5, "*** Error Response ends ***\n");
	}
} // end class AbstractDeviceCliSession
