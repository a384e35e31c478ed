/*
 * Logs in to a device over its CLI and runs configured command lists on entry and exit. The
 * device's username and password answer the login prompts, and extra login and logout commands are
 * merged in from a property file under the working folder. loginAuthenticate reloads the prompt
 * patterns and that file, connects through the superclass and answers prompts, retrying when the
 * failure code is 46. It then sends the login commands. logout sends the logout commands and
 * always closes the superclass session afterwards. Log lines go to the Tracer given at
 * construction or init, or else to the inherited trace.
 */
package com.hp.nis.cli;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DriverException;
import com.hp.nis.doloader.TracerIF;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractCliColubris extends AbstractDeviceCliSession
{
    /**
     * Read from the DevID by every constructor that takes a device and by both init methods.
     * Written back as login prompt answers, each followed by a carriage return.
     */
    private String m_username;
    private String m_password;
    /**
     * Built once when the class loads, from the working folder the framework reports at that
     * moment.
     */
    private static final String COLUBRIS_CLI_PROPERTYDB_NAME =
        JCoreFramework.getWorkingFolder() + "/config/devConfig/colubrisCliProps.pdt";
	/**
	 * Set only by the constructor and init overload that take a Tracer. While it is null,
	 * writeToLog falls back to the inherited trace.
	 */
	private Tracer colubrisTracer = null;


    /**
     * Create the PropertyDB object for reading the file containing the
     * CLI parameters.
     */
    private void createPDBObject(String strFileName)
    {
        // Read and parse failures are logged and swallowed. The command arrays then keep whatever
        // they held, and login goes ahead without the file's entries.
        try
        {
            File file = new File(strFileName);
            if(file != null)
            {
                PropertyDB pdb = new PropertyDB(file);
                populateProps(pdb);
            }
        }
        catch(DBParseException dbe)
        {
            stackTrace(5, "The format of " + strFileName + "is not valid", dbe);
        }
        catch(IOException e)
        {
            stackTrace(5, strFileName + " read error", e);
        }
        catch(Exception e)
        {
            stackTrace(5, "Exception caught while processing " + strFileName, e);
        }
    }

	/**
	 * Logs the login commands and then the logout commands, skipping a list that is null.
	 */
	private void printAll(){
        writeToLog("AbstractCliColubris :: printAll() :: LOG IN COMMANDS IN Colubris PROPERTY FILE");
        if (m_loginCmds != null)
        {
			for (int i=0; i<m_loginCmds.length; i++)
			{
				writeToLog(m_loginCmds[i]);
			}			
		}
        writeToLog("AbstractCliColubris :: printAll() :: LOG OUT COMMANDS IN Colubris PROPERTY FILE");		
        if (m_logoutCmds != null)
        {
			for (int i=0; i<m_logoutCmds.length; i++)
			{
				writeToLog(m_logoutCmds[i]);
			}	
        }
	}



    /**
     * Populate the different login and logout commands from the
     * property file.
     * @param pdb - PropertyDB
     */
    private void populateProps(PropertyDB pdb)
    {
        // A null database adds nothing. Login commands are read before logout commands, each with
        // its own error handling, so a bad login node does not stop the logout node from loading.
        if(pdb != null)
        {
        	populateLoginCommands(pdb);
        	populateLogoutCommands(pdb);    		
        }
    }

    /**
     * Populate the login commands from the property file.
     * @param pdb - PropertyDB
     */   
    private void populateLoginCommands(PropertyDB pdb)  {
      		
        try {       		                 		            
            // The node's sub-values become the login command list for this file.
            PropertyDB loginCommandsPdb = pdb.getSubkeyDB(CliCPRMap.LOGIN_COMMANDS_PROP_NODE);
            Vector loginCommandsList = CliUtil.getSubValues(loginCommandsPdb); 
            // An empty list keeps the current array. Otherwise the entries are merged into it
            // rather than replacing it, because localResetPatterns reloads the file on every login
            // attempt and brings the same entries back each time.
            if (loginCommandsList.size() != 0)
            {	m_loginCmds = 
            		CliUtil.mergeAndEliminateDuplication(m_loginCmds, loginCommandsList);
            }           
        }
        catch(Exception e)
        {
            // Any failure, including an absent node, is logged and leaves m_loginCmds unchanged.
            stackTrace(5, "AbstractCliColubris :: populateLoginCommands() :: " +
                    "Exception caught while reading login commands from pdb file ", e);
        }        
    }
    
    /**
     * Populate the logout commands from the property file.
     * @param pdb - PropertyDB
     */   
    private void populateLogoutCommands(PropertyDB pdb)  {
      		
        try {       		                 		            
            // Mirrors populateLoginCommands for the logout node and m_logoutCmds.
            PropertyDB logoutCommandsPdb = pdb.getSubkeyDB(CliCPRMap.LOGOUT_COMMANDS_PROP_NODE);
            Vector logoutCommandsList = CliUtil.getSubValues(logoutCommandsPdb); 
            if (logoutCommandsList.size() != 0)
            {	m_logoutCmds = 
            		CliUtil.mergeAndEliminateDuplication(m_logoutCmds, logoutCommandsList);
            }           
        }
        catch(Exception e)
        {
            stackTrace(5, "AbstractCliColubris :: populateLogoutCommands() :: " +
                    "Exception caught while reading logout commands from pdb file ", e);
        }                
    }
    
    /**
     * Send login commands to device.
     * @throws Exception
     */
    private int executeLoginCommands() throws Exception
    {
    	// Stays -1 when no login commands are loaded, so loginAuthenticate returns -1 even after a
    	// successful login.
    	int result = -1;
    	int no_of_cmds_completed = 0;
    	try
    	{    		
		    writeToLog("AbstractCliColubris :: executeLoginCommands() :: in executeLoginCommands");
		    if(m_loginCmds != null)
		    {
		        // Commands are sent one at a time in array order, and each device reply is logged.
		        for(int i = 0 ; i < m_loginCmds.length ; i++)
		        {
		            // Sending the login commands to THE device
		            writeToLog("AbstractCliColubris :: executeLoginCommands() :: Sending cmd : "+m_loginCmds[i]);
		            // The counter is raised after the send, so it counts only commands that were
		            // sent. With 3 commands, a failure on the third gives 2 < 3 and is rethrown.
		            writeToLog("AbstractCliColubris :: executeLoginCommands() :: Device returned:"+
		                    sendCLICommand(m_loginCmds[i]));
		            no_of_cmds_completed++;
		        }
		        writeToLog("AbstractCliColubris :: executeLoginCommands() :: executed all login cmds successfuly. making result=0");
		        result = 0;
		    }
		}
		catch(Exception e)
		{
		    writeToLog("AbstractCliColubris :: executeLoginCommands() :: Exception in executeLoginCommands: "+e.toString());
		    e.printStackTrace();
		    // The exception is rethrown only while fewer commands have completed than are listed.
		    // Otherwise it is logged and the method still returns 0.
		    if (no_of_cmds_completed < m_loginCmds.length)
		    {
			    writeToLog("AbstractCliColubris :: executeLoginCommands() :: No. of cmds executed is less than the no. of cmds given.");
			    writeToLog("AbstractCliColubris :: executeLoginCommands() :: re-throwing exception :: "+e);
		        throw e;
		    }
		    writeToLog("AbstractCliColubris :: In exception: still executed all login cmds successfuly. making result=0");
		    result = 0;
		}
    	writeToLog("AbstractCliColubris :: executeLoginCommands() :: returning "+result);
		return result;
    }
    
    /**
     * Send logout commands to device.
     * @throws Exception
     */
    private int executeLogoutCommands() throws Exception
    {
    	// Same counting and rethrow rule as executeLoginCommands, applied to m_logoutCmds.
    	int result = -1;
    	int no_of_cmds_completed = 0;
    	try
    	{    		
		    writeToLog("AbstractCliColubris :: executeLogoutCommands() :: in executeLogoutCommands");
		    if(m_logoutCmds != null)
		    {
		        for(int i = 0 ; i < m_logoutCmds.length ; i++)
		        {
		            // Sending the logout commands to THE device
		            writeToLog("AbstractCliColubris :: executeLogoutCommands() :: Sending cmd : "+m_logoutCmds[i]);
		            writeToLog("AbstractCliColubris :: executeLogoutCommands() :: Device returned:"+
		                    sendCLICommand(m_logoutCmds[i]));
		            no_of_cmds_completed++;
		        }
		        result = 0;
		    }
		}
		catch(Exception e)
		{
		    writeToLog("AbstractCliColubris :: executeLogoutCommands() :: Exception: "+e.toString());
		    e.printStackTrace();
		    if (no_of_cmds_completed < m_logoutCmds.length)
		    {
			    writeToLog("AbstractCliColubris :: executeLogoutCommands() :: No. of cmds executed is less than the no. of cmds given.");
			    writeToLog("AbstractCliColubris :: executeLogoutCommands() :: re-throwing exception :: "+e);
		        throw e;
		    }
		    result = 0;
		}
		finally {
							    	    
			  // Runs on every path, including a rethrow, so the connection is closed whether or
			  // not the logout commands go through.
			  writeToLog("AbstractCliColubris :: executeLogoutCommands() :: FINALLY calling super.logout()");			
			  super.logout();
			  
		}
    	return result;
    }
    
    /*
     * Sends the logout commands and closes the session.
     */
    @Override
    public int logout() throws DriverException
    {
    	// Each catch below calls super.logout() before throwing, so the caller always receives a
    	// DriverException.
    	writeToLog("AbstractCliColubris :: logout() :: in logout method...");
		try
		{			
			return executeLogoutCommands();
			
		}
		catch (DriverException e)
		{
			stackTrace(5, "AbstractCliColubris :: logout() :: DriverException caught :", e);
			writeToLog("AbstractCliColubris :: logout() :: DriverException caught : "+ e.toString());			
			super.logout();
			throw e;
		}
		catch (CfgMgrException e)
		{
			stackTrace(5,"AbstractCliColubris :: logout() :: CfgMgrException",e);
			writeToLog("AbstractCliColubris :: logout() :: CfgMgrException : "+e.toString());		
			super.logout();
        	// The CfgMgrException's message and code are carried into the DriverException.
        	throw new DriverException(e.getMessage(),e.getExceptionCode());			
		}
	    catch(Exception e)
	    {
	        stackTrace(5,"AbstractCliColubris ::logout() :: Exception",e);
			writeToLog("AbstractCliColubris :: logout() :: Exception : "+e.toString());		
			super.logout();
        	// Any other failure is reported as a DriverException with code 8.
        	throw new DriverException(e.getMessage(),8);		        
	    }			
    }

	
    /**
     * Connects and authenticates, then sends the login commands. Any failure closes the session
     * and is thrown as a DriverException.
     */
    public int loginAuthenticate() throws DriverException
    {
        writeToLog("AbstractCliColubris :: loginAuthenticate() :: entering loginAuthenticate");

        int nCount = 0;
        int res = -1;
        // Allows up to CLI_RETRY + 1 attempts. Only a CfgMgrException with code 46 loops again.
        // Any other outcome leaves through the break or a throw. With CLI_RETRY = 2, attempts run
        // with nCount 1, 2 and 3, and a third code-46 failure gives nCount - 1 = 2 >= 2 and is
        // thrown.
        while(nCount <= CLI_RETRY)
        {
            nCount++;
            try
            {           
                // Patterns and property-file commands are rebuilt before each connection attempt,
                // so every retry starts from the same prompt set.
                localResetPatterns();
                res = super.login();
                // A non-zero result from super.login skips authentication. The loop then breaks
                // and that result is returned at the check below.
                if(res == 0) {
                    if(!localAuthenticate())
                    {
                        writeToLog("AbstractCliColubris :: loginAuthenticate() :: " +
                                "localAuthenticate method call returned false");
                        // Code 5 marks an authentication failure.
                        throw new DriverException("IP Address: " + m_devid.getIpAddress() + ":" +
                                "Authentication failed.", 5);
                    }
                    res = 0;
                }
            }
            catch(DriverException de)
            {
                writeToLog("AbstractCliColubris :: loginAuthenticate() :: DriverException caught");
                try{
                    writeToLog("AbstractCliColubris :: loginAuthenticate() :: calling super.logout()");
                    // The connection is closed before the exception is rethrown. An IOException
                    // from closing is ignored so that the original exception reaches the caller.
                    super.logout();
                }catch(IOException ie) {}
                throw de;
            }
            catch(CfgMgrException cme)
            {
                writeToLog("AbstractCliColubris :: loginAuthenticate() :: CfgMgrException caught");
                try{super.logout();}catch(IOException ie) {}
                writeToLog("AbstractCliColubris :: loginAuthenticate() :: IP Address: " + 
                        m_devid.getIpAddress() + " : " + "login IOException and exception code is: " + cme.getExceptionCode());
                // Code 46 means the login may be retried after a pause
                if(cme.getExceptionCode() == 46){
                    // Waits five seconds before the next attempt. An interrupt during the wait is
                    // ignored.
                    try{Thread.sleep(5000);}catch (Exception e){}
                    if(nCount - 1 >= CLI_RETRY)
                        throw new DriverException(cme.getMessage(), cme.getExceptionCode());
                    continue;
                }
                throw new DriverException(cme.getMessage(), cme.getExceptionCode());
            }
            catch(Exception e)
            {
                writeToLog("AbstractCliColubris ::loginAuthenticate() :: IP Address: " + 
                        m_devid.getIpAddress() + " : " + "login Exception:" + e.toString());
                e.printStackTrace();
                try{super.logout();}catch(IOException ie) {}
                // Unexpected exceptions are wrapped without an exception code.
                throw new DriverException(e.getMessage());
            }
            break;
        } // end while
        // Reached only after a pass that did not throw. A non-zero result from super.login is
        // returned here without sending any commands.
        if(res != 0) {
            return res;
        }

        // Send the login commands; on failure the session is logged out and the failure thrown.
    	try {
    		writeToLog("AbstractCliColubris :: loginAuthenticate() :: calling executeLoginCommands...");
		    // Returns 0 once all commands are sent, or -1 when no login commands are loaded.
		    res = executeLoginCommands();
    	}    		
		catch(Exception e)
		{
			writeToLog("AbstractCliColubris :: loginAuthenticate() :: Exception caught while calling executeLoginCommands()...");
			writeToLog("AbstractCliColubris :: loginAuthenticate() :: calling this.logout...");
			// logout() sends the logout commands and closes the session before the failure is
			// thrown.
			logout();
			// The failure is reported with code 8, the same code logout uses for unexpected
			// exceptions.
			throw new DriverException(e.getMessage(), 8);
		}
		writeToLog("AbstractCliColubris :: loginAuthenticate() :: returning res="+res);
		return res;
    }

    /**
     * Reloads the property file, then installs login patterns with responses at matching indices.
     * When pattern i matches, response i is written. Indices 3 and 4 have empty responses, so they
     * are matched without writing anything.
     */
    private void localResetPatterns()
    {

        createPDBObject(COLUBRIS_CLI_PROPERTYDB_NAME);           

        // m_sentinal is compiled as a regular expression, so any regex metacharacters in it act as
        // pattern syntax.
        Pattern[] loginPattern = new Pattern[]{Pattern.compile("[Uu]sername:"),
                Pattern.compile("[Ll]ogin [Nn]ame"),
                Pattern.compile("[Pp]assword:"),
                Pattern.compile("(\\p{ASCII})*>"),
                Pattern.compile(m_sentinal)};

        String[] loginResponse = new String[]{m_username + "\r",
                m_username + "\r",
                m_password + "\r",
                "", ""};

        m_loginPattern = loginPattern;	
        m_loginResponse = loginResponse;
        m_startOfPrompt = "\r";
        m_filter = new Vt100Filter();
      }

    /**
     * Reads prompts and answers each one until a terminal pattern is seen or m_cliTimeout
     * milliseconds pass. On timeout it returns false.
     */
    private boolean localAuthenticate() throws CfgMgrException{
        boolean loggedIn = false;
        String savedStartOfPrompt = m_startOfPrompt;
        // Cleared for the whole prompt exchange and restored just before returning.
        m_startOfPrompt = null;
        long start = System.currentTimeMillis();
        writeToLog("AbstractCliColubris :: localAuthenticate() :: inside localAuthenticate");

        while(!loggedIn && System.currentTimeMillis() - start < m_cliTimeout)
        {
            String prompt = telnetRead(m_loginPattern);
            // Patterns are tried in array order and the first match wins. A reply holding both
            // "Password:" and "host>" is therefore answered with the password and does not end the
            // login.
            for(int j = 0; j < m_loginPattern.length; j++) {

                Matcher matcher = m_loginPattern[j].matcher(prompt);
                if(matcher.find()) {
                    if(m_loginResponse[j].length() > 0) {
                        telnetWrite(m_loginResponse[j]);
                    }
                    // The "> " prompt (index 3) or the sentinal means we are logged in
                    if(!m_loginPattern[j].pattern().startsWith(m_sentinal) && j != 3) {  
                        // Any other matched pattern only leaves the for loop, so the while reads
                        // the next prompt.
                        break;
                    }
                    else {
                        loggedIn = true;
                        break; // get out. we are done
                    }
                }
            } // for
        } // while

        m_startOfPrompt = savedStartOfPrompt;

        return loggedIn;
    }

    public AbstractCliColubris(DevID devid, TracerIF t, PropertyDB privateData)
    {
        // Credentials are read after the superclass constructor has set m_devid, and before the
        // patterns are built, because the patterns use them.
        super(devid, t, privateData);
        m_username = m_devid.getUsername();
        m_password = m_devid.getPassword();
        localResetPatterns();
    }

    /**
     * Leaves the credentials and patterns unset. One of the init methods has to run before login.
     */
    public AbstractCliColubris()
    {
    	
    }
	
    public AbstractCliColubris(DevID devid, Tracer t, PropertyDB privateData)
    {
        // A null TracerIF goes to the superclass, and logging goes through the Tracer given here.
        super(devid, null, privateData);
        colubrisTracer = t;
        m_username = m_devid.getUsername();
        m_password = m_devid.getPassword();
        localResetPatterns();
    }
	
    /**
     * @param devId - DevID object
     * @param t - TracerIF
     */
    @Override
    public void init(DevID devId, TracerIF t) throws Exception 
	{
	    // super.init must run first so that m_devid holds the new device before its credentials
	    // are read.
	    super.init(devId,t);
	    m_username = m_devid.getUsername();
	    m_password = m_devid.getPassword();
	    localResetPatterns();
    }
	    	
	/**
	 * @param devId - DevID object
	 * @param t - Tracer
	 */
	public void init(DevID devId, Tracer t) throws Exception
	{
		// Same order as the TracerIF overload, but with a null TracerIF to the superclass and
		// logging through the given Tracer.
		super.init(devId, null);
		colubrisTracer = t;
		m_username = m_devid.getUsername();
		m_password = m_devid.getPassword();
		localResetPatterns();
	}
	
    @Override
    public String commit() throws CfgMgrException {
        // Sends nothing to the device and always reports an empty result.
        return "";
    }

    private void writeToLog(String s)
    {
    	// Every line is logged at level 5. A failing Tracer falls back to standard output, while a
    	// failing inherited trace drops the line.
    	if (colubrisTracer != null)
    	{
    		try
    		{
    			colubrisTracer.trace(5, s);    		
    		}
    		catch(Exception e)
    		{
    			System.out.println("UNABLE TO LOG:"+s);
    		}
    	}
    	else
    	{
    		try
    		{
    			trace(5, s);    			
    		}
    		catch (Exception e){}
    	}
    }
}
