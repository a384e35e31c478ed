/*
 * Manages a CLI session for a switch family and uses SNMP to learn the device host name.
 * loginAuthenticate retries the base login, runs the initial login step, then sends each
 * configured login command and calls authenticate to confirm a device prompt. A CfgMgrException
 * with code 46 is retried after a pause, and other failures end as a DriverException. authenticate
 * builds prompt patterns from the SNMP sysName, escaped by forRegex, and loops over
 * initialAuthenticate, which reads the next prompt and checks for busy, RADIUS and error markers.
 * The m_count field carries the read retries from initialAuthenticate into authenticate's time
 * limit.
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

public abstract class AbstractCliAlphinity extends AbstractDeviceCliSession
{
	private static final String NAME = "Alphinity";

    /**
     * Built once when the class is initialized, so the working folder is read at that moment, not
     * on each resetPatterns call.
     */
    private static final String ALPHINITY_CLI_PROPERTYDB_NAME =
        JCoreFramework.getWorkingFolder() +
        "/config/devConfig/alphinityCliProps.pdt";

    protected static final String STR_NOPAGE = "no page";
    protected static final String STR_CONFIG = "configure terminal";
    protected static final String STR_ENABLE = "en";
    /**
     * sysName.0 from MIB-II; getDeviceHostName reads it to build the host-name prompt patterns.
     */
    protected static final String OID_SYSNAME = "1.3.6.1.2.1.1.5.0";

    /**
     * initialAuthenticate sets this to 1 plus the number of extra reads it needed, giving 1 to 3
     * on return. authenticate multiplies m_cliTimeout by it.
     */
    private int m_count = 1;

	protected Pattern m_enablePattern = Pattern.compile("en");

    public AbstractCliAlphinity()
    {
    }

    public AbstractCliAlphinity(DevID devid, TracerIF t, PropertyDB privateData)
    {
        super(devid, t, privateData);

        resetPatterns();
    }

    public void init(DevID devId, TracerIF t)
        throws Exception
    {
        super.init(devId, t);
        resetPatterns();
    }

    private void resetPatterns()
    {

        populateCliProps(ALPHINITY_CLI_PROPERTYDB_NAME);

		// Initialize patterns
        Pattern loginPattern[] =
        {
            Pattern.compile("Press any key to continue"),
            Pattern.compile("Enter switch number to connect to or <CR>:"),
            Pattern.compile(m_sentinal)
        };
		// Paired by position with loginPattern: "Press any key to continue" gets a newline, the
		// switch-number question a carriage return, and the sentinel an empty string. The sentinel
		// pattern is compiled from m_sentinal here, so the value m_sentinal holds at this call is
		// the one used.
		String loginResponse[] = { "\n","\r", ""};

        updatePatterns(loginPattern, loginResponse
                                           ,null, null, null);
        // Assigned after updatePatterns, so these operator responses are what authenticate writes,
        // whatever that call left in m_loginResponse.
        m_loginResponse  = m_oprLoginResponses;
        m_startOfPrompt = "\r";
        m_filter = new Vt100Filter();
    }

    /**
     * Each pass waits 5 seconds before calling super.login. nCount runs from 1 to CLI_RETRY + 1,
     * so at most CLI_RETRY + 1 passes are made. The break at the end follows any pass that throws
     * nothing, whatever res holds, so only a CfgMgrException with code 46 leads to another pass.
     */
    public int loginAuthenticate() throws DriverException
    {
        int nCount = 0;
        int res = -1;

        while (nCount <= CLI_RETRY)
        {
		  nCount++;
          try
          {
            try
            {
                Thread.sleep(5000);
            }
            catch ( Exception ex )
            {

            }

            // A non-zero res from either login step skips the login commands and is returned as it
            // is.
            res = super.login();

            if (res == 0)
            {
                res = initialLoginAuthenticate();
                if (res == 0)
                {
                    m_loggedIn = true;
                    for ( int i = 0; i < m_loginCmds.length; i++ )
                    {
                        trace(5,
                            "DEBUG: AbstractCliAlphinity: loginAuthenticate() sending loginCmd= for the device: " + m_devid.getIpAddress() + " {" + m_loginCmds[i] + "}");
                        m_enablePattern.matcher(m_loginCmds[i]);
                        // Each command is sent with a carriage return and then confirmed by
                        // authenticate; one failed confirmation logs out and throws
                        // DriverException code 5.
                        telnetWrite(m_loginCmds[i] + "\r");
                        setAddSentinal(true);
                        if (!authenticate())
                        {

                           super.logout();
                           throw new DriverException("IP Address: " + m_devid.getIpAddress() + ":" + "Authentication failed.", 5);
                        }
                    }
                    res = 0;
                }
            }
          }
          catch (DriverException e)
          {
            try
            {
              // An IOException from logout is swallowed so that the original exception is the one
              // reported.
              super.logout();
            }
            catch (IOException e1)
            {
            }
            throw (e);
          }
          catch (CfgMgrException e)
          {
            try
            {
                super.logout();
            }
            catch (IOException e1)
            {
            }
            stackTrace(5, "IP Address: " +
                m_devid.getIpAddress() + ":" +
                "AbstractCliAlphinity::login IOException and exception code is: " +
                e.getExceptionCode(), e);
			// Code 46, which initialAuthenticate throws when no prompt can be read, is retried
			// after another 5-second pause.
			if (e.getExceptionCode() == 46)
			{
			  try
			  {
				 Thread.sleep(5000);
			  }
			catch ( Exception ex )
            {

			}
// If CLI_RETRY were 2, passes 1 and 2 would continue, and on pass 3 nCount - 1 equals 2, so the
// failure is rethrown as a DriverException with code 46.
if ((nCount-1) >= CLI_RETRY)
			    throw new DriverException(e.getMessage(),e.getExceptionCode());
			    continue;
            }
			else
			{
				throw new DriverException(e.getMessage(),e.getExceptionCode());
			}
		  }
          catch (Exception e)
          {
              stackTrace(5, "IP Address: " +
                m_devid.getIpAddress() + ":" +
                  "AbstractCliAlphinity::login IOException", e);
            try
            {
                super.logout();
            }
            catch (IOException e1)
            {
            }

            // Any other exception becomes a DriverException that carries only its message, after
            // the session is logged out.
            throw new DriverException(e.getMessage());
          }
          break;
        }
        return res;

    }

	public String commit() throws CfgMgrException
	{
		return sendCLICommand("write mem");
	}

    /**
     * Because (\p{ASCII})* may match nothing, find succeeds whenever m_strPrompt contains a '>',
     * as in "switch>", but not for "switch#"; in that case setAddSentinal(false) is called.
     */
    public void verifySSHOperatorMode()
    {
        // operator mode prompt
        Pattern currentPattern = Pattern.compile("(\\p{ASCII})*>");
        Matcher matcher = currentPattern.matcher( m_strPrompt);
        if (matcher.find())
        {
            setAddSentinal(false);
        }

    }

	/**
	 * Saves the prompt start and builds host-name prompt patterns. It then reads through
	 * initialAuthenticate until m_strPrompt matches a device prompt, an error marker ends the loop
	 * or the time limit passes. Returns true only when a device prompt was matched.
	 */
	protected boolean authenticate() throws CfgMgrException
    {
        boolean loggedIn = false;
        String savedStartOfPrompt = m_startOfPrompt; // saved and restored after login
        m_startOfPrompt = null;

        initializeLoginPatternWithErrorResponses();

        long start = System.currentTimeMillis();

		String hostName = new String();
		try
        {
         // If the SNMP lookup fails, the error is only traced and login goes on with the initial
         // value of hostName.
         hostName = getDeviceHostName(m_devid);
        }
        catch (IOException ex)
        {
            trace(8,"AbstractCliAlphinit: exception hostname: "+ex.toString());
        }

        // Escaped so that regex characters in the name, such as dots, match literally inside the
        // patterns below.
        hostName = forRegex(hostName);

        // The last two entries accept '>' or '#' followed by the sentinel and do not depend on the
        // host name.
        Pattern[] devLoginPattern = {
          Pattern.compile(hostName+"#"),
          Pattern.compile(hostName+">"),
          Pattern.compile(hostName+"\\(config\\)#"),
          Pattern.compile(">" +  m_sentinal),
          Pattern.compile("#" + m_sentinal)
        };

        // The limit grows with m_count, which each initialAuthenticate call resets and raises; a
        // call that needed two extra reads makes the limit three times m_cliTimeout.
        while (!loggedIn && (System.currentTimeMillis() - start) < m_cliTimeout*m_count)
        {
            // initialAuthenticate returns false when an error marker is seen, which ends the loop
            // with loggedIn still false.
            if (!initialAuthenticate() )
                break;

            for ( int j = 0; j<  devLoginPattern.length ; j++ )
            {
                Matcher matcher = devLoginPattern[ j].matcher( m_strPrompt);
                if (matcher.find())
                {
                    loggedIn = true;
                    break;
                }
            }

            if (!loggedIn)
            {
                // Only the first matching login prompt is answered. An empty response writes
                // nothing, and the loop simply reads again.
                for ( int i = 0; i<  m_loginPattern.length ; i++ )
                {
                    Matcher matcher = m_loginPattern[ i].matcher( m_strPrompt);
                    if (matcher.find())
                    {
                        if ( m_loginResponse[ i].length() > 0 )
                        {
                            telnetWrite(m_loginResponse[ i]);
                        }
                        break;
                    }
                }
            }
        }
        m_startOfPrompt = savedStartOfPrompt;
        return loggedIn;
    }


	/**
	 * Reads sysName over SNMP, using the device's retry count and its timeout plus 5000. Any
	 * failure, including a non-OK response, reaches the outer catch and becomes IOException
	 * "Failed to get hostname", so the caller never sees resp.getErrString(). Setting snmp to null
	 * before that throw keeps the catch from destroying it a second time.
	 */
	public String getDeviceHostName(DevID devId) throws IOException
    {
        Snmp snmp = new Snmp();
	    String hostName = new String();
        try
        {
            Target ftarget = getTarget(devId);
			ftarget.setRetryTimeout(devId.getSnmpRetry(), devId.getSnmpTimeout() + 5000);
            Msg req = snmp.createMsg(ftarget);

            req.getPdu().addOid(OID_SYSNAME);
            Msg resp = snmp.get(ftarget,req);
            if(! resp.isOk())
            {
                if(null != snmp)
                {
                    snmp.destroy();
                    snmp = null;
                }
                throw new IOException(resp.getErrString());
            }

            hostName = resp.getPdu().getVal(0).asString();

            snmp.destroy();
        }catch(Exception ex)
            {
		if(snmp != null)
                snmp.destroy();
                throw new IOException("Failed to get hostname");
            }
            return hostName;
    }


    /**
     * Version 3 builds a target from the user name, the auth and privacy passwords, the auth hash
     * and the privacy type. Version 0 passes 0 with the read and write community names, and any
     * other value, for example 2, passes 1 with the same names.
     */
    public Target getTarget(DevID devId) throws Exception
    {
        Target ftarget = null;


        if (devId.getActiveSnmpVersion() == 3)
        {
            ftarget = new Target(
                devId.getIpAddress(),
                devId.getSnmpUsername(),
                devId.getSnmpAuthPassword(),
                devId.getSnmpPrivPassword(),
                devId.getSnmpAuthHash(),
                devId.getSnmpPrivType() );

        }else if (devId.getActiveSnmpVersion()==0)
            {
                ftarget = new Target(0, devId.getIpAddress(),
                    devId.getSnmpReadCommunityName(), devId.getSnmpWriteCommunityName());
            }else
        {
            ftarget = new Target(1, devId.getIpAddress(),
                devId.getSnmpReadCommunityName(), devId.getSnmpWriteCommunityName());
        }
        return ftarget;
    }


	protected boolean initialAuthenticate() throws CfgMgrException
    {
        boolean loggedIn = true;
        m_count = 1;

        // Resets m_count to 1 and reads the next prompt into m_strPrompt, matching against
        // m_loginPatternWithErrResponse.
        m_strPrompt = telnetRead(m_loginPatternWithErrResponse);
        // After a null read it waits one second and tries up to two more reads, counting them in
        // m_count. If all of them fail, the streams are dropped, the session is logged out and
        // code 46 is thrown.
        if (m_strPrompt == null)
        {
            //sleep for 1 sec
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ie)
            {
            }
            while (m_count <= 2 && m_strPrompt == null)
            {
                m_strPrompt = telnetRead(m_loginPatternWithErrResponse);
                m_count++;
            }
            if (m_strPrompt == null)
            {
                m_os = null;
                m_is = null;

                logout();
            throw new CfgMgrException("There is either a mismatch between PCM and device CLI patterns or insufficient CLI timeout is configured in PCM for the device.", 46);
            }
        }

        // Only the first entry of the max-session and RADIUS pattern arrays is checked. A busy
        // device logs out and throws code 44, while a RADIUS marker is only traced and login
        // continues.
        Matcher matcher =  m_maxSessionPattern[ 0].matcher( m_strPrompt);
        if (matcher.find())
        {
            logout();
            throw new CfgMgrException("IP Address: " + m_devid.getIpAddress() + ":" +"Device is busy, the maximum number of telnet Sessions are active", 44);
        }

        matcher =  m_radiusServerPattern[ 0].matcher( m_strPrompt);
        if (matcher.find())
        {
            trace(5, "IP Address: " + m_devid.getIpAddress() + ":" +"The RADIUS server which is used by device is not accessible. Please verify radius configuration on the device.");
        }

		// Check for other marker
        for ( int i = 0; i< m_errorResponse.length; ++i )
		{
			matcher =  m_errorResponse[ i].matcher( m_strPrompt);
            if (matcher.find())
			{
				loggedIn = false;
			}
		}

        return loggedIn;
    }

    /**
     * Puts a backslash before each of . \ ? * + & : { } [ ] ( ) ^ $, so "sw-1.lab(2)" becomes
     * "sw-1\.lab\(2\)". The replacement \\$0 writes a literal backslash followed by the whole
     * match. For null input the matcher call throws, the exception is printed and null is
     * returned.
     */
    public static String forRegex(String inp)
    {
	String regexCtrl = inp;
	try
	{
	    String escChars = "\\.\\\\\\?\\*\\+\\&\\:\\{\\}\\[\\]\\(\\)\\^\\$";
	    Pattern escaper = Pattern.compile("([" + escChars + "])");
	    regexCtrl = escaper.matcher(inp).replaceAll("\\\\$0");

	}
	catch(Exception e)
	{
	    System.out.println("forRegex:e:"+e);
	}
	return regexCtrl;
    }

}
