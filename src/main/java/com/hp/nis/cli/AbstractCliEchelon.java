/*
 * Logs in to a switch over a CLI session and sends commands on it, on top of
 * AbstractDeviceCliSession. Construction or init reads the credentials and builds prompt patterns
 * that are paired by index with replies. loginAuthenticate then opens the connection, runs the
 * base handshake and sends each login command. After each command, authenticate walks the prompts
 * until a device-prompt pattern built from the SNMP sysName matches. initialAuthenticate does each
 * read and throws on silence or a busy device; m_count, shared by the two, widens authenticate's
 * time window when reads had to be repeated.
 */
package com.hp.nis.cli;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DriverException;
import com.hp.nis.doloader.TracerIF;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Snmp;
import com.procurve.netmgmt.core.fsnmp.Target;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractCliEchelon extends AbstractDeviceCliSession{


	/**
	 * Property table under the framework working folder that populateCliProps loads each time the
	 * patterns are rebuilt.
	 */
	private final static String ALPHINITY_CLI_PROPERTYDB_NAME =JCoreFramework.getWorkingFolder() + "/config/devConfig/alphinityCliProps.pdt";

	protected final static String STR_NOPAGE   = "no page";

	protected static final String STR_CONFIG = "configure terminal";

	protected static final String STR_ENABLE = "en";
	/**
	 * Timeout multiplier for authenticate; initialAuthenticate resets it to 1 and raises it to 2
	 * or 3 as it repeats reads that came back null.
	 */
	private int m_count=1;

	protected static final String 	OID_SYSNAME = "1.3.6.1.2.1.1.5.0";

	/**
	 * Uses find(), so it matches any login command containing "en", not only the exact word.
	 */
	protected  Pattern  m_enablePattern =  Pattern.compile(STR_ENABLE);

	private String m_username;

	private String m_password;

	public AbstractCliEchelon(){

	}

	/**
	 * The credentials must be read before resetPatterns, because the login replies embed them.
	 */
	public AbstractCliEchelon(DevID devid, TracerIF tracer, PropertyDB privateData) {
		super(devid, tracer, privateData);
		m_username = m_devid.getUsername();
		m_password = m_devid.getPassword();
		resetPatterns();
	}

	public void init(DevID devId, TracerIF tracer) throws Exception {
		super.init(devId, tracer);
		m_username = m_devid.getUsername();
		m_password = m_devid.getPassword();
		resetPatterns();
	}

	/**
	 * Each login pattern answers with the reply at the same index: "Press any key" gets a newline,
	 * the username and login-name prompts get the username, and the password prompt gets the
	 * password. The ">", "#" and sentinel prompts get empty replies, which authenticate skips.
	 */
	private void resetPatterns(){
		populateCliProps(ALPHINITY_CLI_PROPERTYDB_NAME);
		Pattern []	 loginPattern= { Pattern.compile("Press any key to continue"),
				Pattern.compile("[Uu]sername:"),  Pattern.compile("[Ll]ogin [Nn]ame"),Pattern.compile("[Pp]assword:"), 
				Pattern.compile("Enter switch number to connect to or <CR>:"), Pattern.compile("(\\p{ASCII})*>"), Pattern.compile("(\\p{ASCII})*#"), Pattern.compile(m_sentinal)};
		String [] loginResponse={  "\n", m_username+"\r",m_username+"\r",m_password +"\r","\r", "","","" };
		updatePatterns(loginPattern,loginResponse, null,null,null);
		m_loginResponse = m_oprLoginResponses;
		m_startOfPrompt="\r";
		m_filter = new Vt100Filter();  	
	}

	/**
	 * The loop allows CLI_RETRY+1 attempts, but the final break ends it after one pass. Only a
	 * CfgMgrException with code 46 (no prompt read) continues it. For example, with CLI_RETRY=2,
	 * attempts 1 and 2 retry on code 46, and attempt 3 throws because 2<2 fails.
	 */
	public int loginAuthenticate() throws DriverException {
		int nCount = 0;
		int res = -1;

		while (nCount <=CLI_RETRY){
			nCount++;
			try {
				try {
					Thread.sleep(5000);
				} catch (Exception ex) {
				}

				res = super.login();

				if (res == 0) {
					res = initialLoginAuthenticate();

					if (res == 0) {
						m_loggedIn = true;
						for (int i = 0; i < m_loginCmds.length; i++) {
							trace(5, "DEBUG: "+"AbstractCliEchelon"+": loginAuthenticate() " +
									"sending loginCmd= for the "+"device: "+
									m_devid.getIpAddress()+" {" +
									m_loginCmds[i]+"}");

							Matcher matcher =m_enablePattern.matcher(m_loginCmds[i]);
							// verifySSHOperatorMode only acts on SSH sessions whose last prompt
							// contained ">".
							if (matcher.find() && m_devid.isManagementCliModeSSH()){
								verifySSHOperatorMode();
						}

							telnetWrite(m_loginCmds[i] + "\r");
							setAddSentinal(true);

							// A failed authentication ends the session and surfaces as
							// DriverException code 5, which the DriverException handler rethrows
							// after a second logout attempt.
							if(!authenticate()){
								super.logout();
								throw new DriverException("IP Address: "
										+m_devid.getIpAddress()+":"+"Authentication failed.",
										5);
							}
						}
						res = 0;
						break;
					}
				}

			}catch (DriverException e) {
				try {
					super.logout();
				} catch (IOException ex) {
				}
				throw e;
			}catch (CfgMgrException e) {
				try {
					super.logout();
				} catch (IOException ex) {
				}
				stackTrace(5,"IP Address: "
						+m_devid.getIpAddress()+":"+"AbstractCliEchelon"+"::login "+"IOException and exception code is: "+e.getExceptionCode(), e);
				// Code 46 is thrown by initialAuthenticate when repeated reads return nothing;
				// every other code is converted straight to a DriverException.
				if(e.getExceptionCode()==46)
				{
					try {
						Thread.sleep(5000);
					} catch (Exception ex) {
					}
					if(nCount-1<CLI_RETRY)
						continue;
					else{
						throw new DriverException(e.getMessage(),e.getExceptionCode());
					}
				}
				throw  new DriverException(e.getMessage(),e.getExceptionCode());
			}catch(Exception e){
				stackTrace(5,"IP Address: "
						+m_devid.getIpAddress()+":"+"AbstractCliEchelon"+"::login "+"IOException", e);
				try {
					super.logout();
				} catch (IOException ex) {
				}	
				throw new DriverException(e.getMessage());				
			}
			break;

		}
		return res;


	}

	public String commit() throws CfgMgrException {
		// Goes through the overridden sendCLICommand, so an empty reply is followed by a bare
		// carriage return.
		return this.sendCLICommand("write mem");
	}

	/**
	 * OVERRIDDEN
	 */
	public String sendCLICommand(String cliCmd)throws CfgMgrException{
		// if the command produced no output, send a carriage return and use that output instead
		String s = super.sendCLICommand(cliCmd);
		if (s==null || s.trim().length()<=0)
		{
			s = super.sendCLICommand("\r");
		}

		trace(5, "DEBUG: "+"AbstractCliEchelon"+": sendCLICommand : "+s);

		return s;
	}

	public  void verifySSHOperatorMode() {

		Pattern 	currentPattern =  Pattern.compile("(\\p{ASCII})*>");
		Matcher matcher = currentPattern.matcher(m_strPrompt);
		if (matcher.find())	{
			setAddSentinal(false);
		}
	}

	/**
	 * m_startOfPrompt is cleared for the whole prompt walk and restored before returning. If the
	 * SNMP lookup fails, only a trace is written and the patterns are built from the empty host
	 * name.
	 */
	protected  boolean authenticate() throws CfgMgrException {



		boolean loggedIn=false;
		String savedStartOfPrompt =m_startOfPrompt;

		m_startOfPrompt = null;
		initializeLoginPatternWithErrorResponses();

		long start = System.currentTimeMillis();
		String hostName = new String();
		try{
			hostName = getDeviceHostName(m_devid);
		}catch ( IOException ex) {
			trace(8, "AbstractCliAlphinit: exception hostname: " + ex.toString());
		}
		hostName = forRegex(hostName);


		// The host name is escaped first, so dots or brackets in a sysName such as "sw1.lab" match
		// literally.
		Pattern[] devLoginPattern = { Pattern.compile(hostName+"#"), Pattern.compile(hostName+">"), Pattern.compile(hostName + "\\(config\\)#"), Pattern.compile(">"  + m_sentinal), Pattern.compile("#"  + m_sentinal) };

		// Each pass reads one prompt. If it is a device prompt, the walk ends. Otherwise the first
		// matching login pattern's reply is written, if it has one. The window is m_cliTimeout
		// times m_count, e.g. 30000 ms becomes 90000 ms after two repeated reads.
		while( ( !loggedIn ) && ((System.currentTimeMillis() - start) < ( m_cliTimeout * m_count)) )
		{

			if ( ! initialAuthenticate() ){

				break;
			}

			for( int i = 0; i < devLoginPattern.length; i++ )
			{
				Matcher matcher = devLoginPattern[i].matcher( m_strPrompt );

				if( matcher.find() )
				{
					loggedIn = true;
					break;
				}

			}
			if( !loggedIn  )
			{
				for( int j = 0; j < m_loginPattern.length; j++ )
				{
					Matcher matcher = m_loginPattern[j].matcher(m_strPrompt );

					if( matcher.find() )
					{
						if ( m_loginResponse[j].length() > 0 ){
							telnetWrite( m_loginResponse[j] );
						}

						break;
					}

				}
			}

		}

		trace(5, " DEBUG: " + "AbstractCliSession" + ".authenticate() while loop exit due to : loggedIn status : " + loggedIn   +" System.currentTimeMillis()-start) < ( m_cliTimeout ) "+ (System.currentTimeMillis()-start) + " & " + m_cliTimeout );

		m_startOfPrompt =savedStartOfPrompt;
		return loggedIn;

	}

	/*
	 * This method  returns hostname of the switch
	 */
	public String getDeviceHostName(DevID devId) throws IOException {

		Snmp snmp = new Snmp();
		try {
			String hostName = new String();
			Target ftarget = getTarget(devId);
			// The SNMP timeout gets an extra 5000 ms on top of the device setting.
			ftarget.setRetryTimeout(devId.getSnmpRetry(),devId.getSnmpTimeout() + 5000);

			Msg req = snmp.createMsg(ftarget);

			req.getPdu().addOid(OID_SYSNAME);
			Msg resp = snmp.get(ftarget, req);
			if (!resp.isOk()) {
				//Make sure the snmp object will be destroyed.
				if (null!=snmp) {
					snmp.destroy();
					snmp=null;
				}
				throw new IOException(resp.getErrString());
			}
			// Reads the first varbind, which holds the value of sysName.0 requested above.
			hostName = resp.getPdu().getVal(0).asString();
			snmp.destroy();

			return hostName;
		} catch (Exception ex) {
			if(snmp!=null)
				snmp.destroy();
			// Every failure, including an SNMP error response, reaches the caller only as "Failed
			// to get hostname".
			throw new IOException("Failed to get hostname");
		}
	}


	public Target getTarget(DevID devId) throws Exception {
		Target ftarget = null;
		// Version 3 builds a user-based target with auth and privacy settings; version 0 passes 0
		// with the community names, and any other version passes 1.
		if( devId.getActiveSnmpVersion() == 3 ) {
			ftarget =  new Target(
					devId.getIpAddress() ,
					devId.getSnmpUsername() ,
					devId.getSnmpAuthPassword() ,
					devId.getSnmpPrivPassword() ,
					devId.getSnmpAuthHash() ,
					devId.getSnmpPrivType()  );

		}else if ( devId.getActiveSnmpVersion() == 0){

			ftarget = new Target( 0,
					devId.getIpAddress() ,
					devId.getSnmpReadCommunityName() ,
					devId.getSnmpWriteCommunityName()  );
		}else {
			ftarget  = new Target( 1,
					devId.getIpAddress() ,
					devId.getSnmpReadCommunityName() ,
					devId.getSnmpWriteCommunityName()  );

		}
		return ftarget;
	}


	/**
	 * 
	 * initialAuthenticate()
	 * 
	 * @return 	true	;	login was successful
	 * @return	false	;	not successful
	 * @throws CfgMgrException 
	 * 
	 */
	protected boolean initialAuthenticate()throws CfgMgrException{

		boolean  loggedIn=true;
		
		m_count=1;

		// A null or blank prompt triggers a 2-second pause. The reread loop below only runs while
		// the prompt is null, so a blank, non-null prompt is used as it is.
		m_strPrompt=telnetRead(m_loginPatternWithErrResponse);		
		if(m_strPrompt == null || m_strPrompt.trim().length() <= 0 ){
			try{
				Thread.sleep(2000);
			}
			catch(InterruptedException ie)
			{
			}
			while(m_count<=2 && m_strPrompt ==null){
				m_strPrompt=telnetRead(m_loginPatternWithErrResponse);
				m_count++;
			}
			// Clearing the streams before logout leaves the session without a connection. Code 46
			// lets loginAuthenticate retry.
			if(m_strPrompt ==null){
				m_os = null;
				m_is = null;
				logout();
				throw new CfgMgrException("There is either a mismatch between PCM and device CLI patterns or insufficient CLI timeout is configured in PCM for the device." ,  46);
			}
		}	


		// A max-sessions prompt aborts with code 44, but a RADIUS warning is only traced.
		Matcher matcher = m_maxSessionPattern[0].matcher(m_strPrompt);

		if (matcher.find())	{
			logout();
			throw new CfgMgrException("IP Address: "
					+m_devid.getIpAddress()+":"+"Device is busy, the maximum number of telnet Sessions are active",
					44);
		}
		matcher = m_radiusServerPattern[0].matcher(m_strPrompt);

		if (matcher.find())	{
			trace(5,"IP Address: "
					+m_devid.getIpAddress()+":"+"The RADIUS server which is used by device is not accessible. Please verify radius configuration on the device.");
		}

		for(int i=0; i<m_errorResponse.length;i++)
		{
			matcher = m_errorResponse[i].matcher(m_strPrompt);

			// Any error-response match makes the result false, which stops authenticate's loop.
			if (matcher.find())
			{
				loggedIn =  false;
			}
		}
		return loggedIn;
	}

	public static String forRegex(String input){
		String regexCtrl = input;
		try{
			String escChars = "\\.\\\\\\?\\*\\+\\&\\:\\{\\}\\[\\]\\(\\)\\^\\$";
			Pattern escaper = Pattern.compile("([" + escChars + "])");
			// Each special character is prefixed with a backslash, so "a.b(1)" becomes
			// "a\.b\(1\)". If the substitution throws, the exception is printed and the input is
			// returned unchanged.
			regexCtrl = escaper.matcher(input).replaceAll("\\\\$0");
		}catch (Exception e){
			System.out.println("forRegex:e:" + e);
		}
		return regexCtrl;
	}

}
