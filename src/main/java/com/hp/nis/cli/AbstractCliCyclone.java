/*
 * Logs in to a Cyclone-style CLI with a fixed set of prompts and commands. resetPatterns installs
 * the operator prompt patterns, the login commands enable, terminal length 0 and configure
 * terminal, and a logout command, and also loads the property file. loginAuthenticate connects and
 * tries the operator responses, then the manager ones. It then sends each login command and runs
 * authenticate again after it to answer whatever prompt follows. s_bIsOperator tells authenticate
 * which stage is running, and commit sends a save command.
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

public abstract class AbstractCliCyclone extends AbstractDeviceCliSession
{
    private static final String NAME = "Cyclone";
    /**
     * A relative path, joined to the working folder when resetPatterns runs.
     */
    private static final String CYCLONE_CLI_PROPERTYDB_NAME = "/config/devConfig/cycloneCliProps.pdt";

    protected static final String STR_NOPAGE = "\n terminal length 0";
    protected static final String STR_CONFIG = "\n configure terminal";
    protected static final String STR_ENABLE = "\n enable";
    /**
     * This flag belongs to one session. loginAuthenticate() sets it to false while the login
     * commands run and back to true when it ends, whether they succeed or fail.
     */
    protected boolean s_bIsOperator = true;

    public AbstractCliCyclone()
    {
    }

    public AbstractCliCyclone(DevID devid, TracerIF t, PropertyDB privateData)
    {
        super(devid, t, privateData);
        resetPatterns();
    }

    @Override
    public void init(DevID devId, TracerIF t) throws Exception
    {
        super.init(devId, t);
        resetPatterns();
    }

    /**
     * Pattern, response and command arrays are index-aligned. A ">" prompt is answered with
     * m_sentinal, the switch-number prompt with a carriage return, and the sentinal pattern with
     * nothing.
     */
    private void resetPatterns()
    {
        populateCliProps(JCoreFramework.getWorkingFolder() + CYCLONE_CLI_PROPERTYDB_NAME);           
        Pattern[] loginPattern = new Pattern[]
                {
                    Pattern.compile("(\\p{ASCII})*>"),
                    Pattern.compile("Enter switch number to connect to or <CR>:"),
                    Pattern.compile(m_sentinal),
                };

        String[] loginResponse = new String[]{
            m_sentinal,
            "\r",
            ""
        };

        String[] loginCmds = new String[]{STR_ENABLE, STR_NOPAGE, STR_CONFIG};
        String[] logoutCmds = new String[]{"logout\ry"};
        updatePatterns(loginPattern, loginResponse, null,
                loginCmds, logoutCmds);
        // Operator responses are active first. loginAuthenticate switches to the manager set by
        // calling resetMgrPatterns.
        m_loginResponse = m_oprLoginResponses;
        m_startOfPrompt = ">";
        m_filter = new Vt100Filter();
        setSentinalErase("");
    }

    @Override
    protected boolean authenticate() throws CfgMgrException
    {
        // Answers prompts until the sentinal pattern matches, an error response appears, or
        // m_cliTimeout milliseconds pass. m_startOfPrompt is cleared meanwhile and restored on
        // both return paths.
        boolean loggedIn = false;
        String savedStartOfPrompt = m_startOfPrompt;
        m_startOfPrompt = null;
        long start = System.currentTimeMillis();

        while(!loggedIn && System.currentTimeMillis() - start < m_cliTimeout)
        {
            String prompt = telnetRead(m_loginPattern);
            // A null read closes the session and raises code 46. loginAuthenticate turns this into
            // a DriverException with that code.
            if(prompt == null)
            {
                logout();
                throw new CfgMgrException("There is either a mismatch between PCM and device CLI patterns or insufficient CLI timeout is configured in PCM for the device.",
                        46);
            }
            trace(8, "DEBUG: (login) result of telnetRead: prompt={" + prompt + "}");

            // Error responses are checked before login patterns, and any match ends the attempt
            // with false.
            for(int i = 0; i < m_errorResponse.length; i++)
            {
                Matcher matcher = m_errorResponse[i].matcher(prompt);
                if(matcher.find())
                {
                    m_startOfPrompt = savedStartOfPrompt;
                    return loggedIn;
                }
            }

            for(int j = 0; j < m_loginPattern.length; j++)
            {
                Matcher matcher = m_loginPattern[j].matcher(prompt);
                if(matcher.find())
                {
                    trace(8, "DEBUG: (login) found login pattern; writing response={" +
                            m_loginResponse[j] + "}");
                    if(m_loginResponse[j].length() > 0)
                    {
                        // Operator responses are written without the sentinal
                        if(s_bIsOperator && (j == 0 || j == 1 || j == 2))
                        {
                            setAddSentinal(false);
                        }
                        telnetWrite(m_loginResponse[j]);
                        setAddSentinal(true);
                    }

                    // Only a pattern that begins with the sentinal ends the loop as logged in.
                    // Every other match leads to reading the next prompt.
                    if(m_loginPattern[j].pattern().startsWith(m_sentinal))
                    {
                        loggedIn = true;
                        m_loggedIn = true;
                    }

                    break;
                }
            }
        }  // while

        m_startOfPrompt = savedStartOfPrompt;

        return loggedIn;
    }

    /**
     * Attempt to login the device, authenticate, and if ok, execute login commands
     */
    public int loginAuthenticate() throws DriverException
    {
        int res = -1;
        try
        {
            res = super.login();
            if(res == 0)
            {
                if(!authenticate())
                {
                    // If the operator responses fail, the same connection is authenticated once
                    // more with the manager patterns before giving up with code 5.
                    resetMgrPatterns(); // Try MGR logins if OPR fails
                    if(!authenticate())
                    {
                        trace(8, "CmCliCyclone::login failed login; disconnecting now");
                        super.logout();
                        throw new DriverException(m_devid.getIpAddress() + ":" +
                                "Authentication failed.", 5);
                    }
                }

                trace(5, "Initial Authentication done");

                // Cleared so that login-command prompts are answered with the sentinal added. The
                // finally block sets it back on every exit.
                s_bIsOperator = false;
                resetMgrPatterns();

                for(int i = 0; i < m_loginCmds.length; i++)
                {
                    trace(8, "DEBUG: sending loginCmd={" + m_loginCmds[i] + "}");
                    // The first command, enable, is written without the sentinal when either
                    // manager credential is non-empty.
                    if((i == 0) && (getDevID().getMgrUsername().length() != 0 || getDevID().getMgrPassword().length() != 0))
                    {
                        trace(8, "DEBUG: Removing sentinal={" + m_loginCmds[i] + "}");
                        setAddSentinal(false);
                    }
                    telnetWrite(m_loginCmds[i] + "\r");
                    setAddSentinal(true);
                    // Each command must be followed by a successful authenticate. A failure at any
                    // command closes the session and throws code 5.
                    if(!authenticate())
                    {
                        trace(8, "CmCliCyclone::login failed login; disconnecting now");
                        super.logout();
                        throw new DriverException("IP Address: " + m_devid.getIpAddress() + ":" +
                                "Authentication failed.", 5);
                    }
                } // for

                trace(5, "Subsequent Authentication done");

                res = 0;
            }
        }
        catch(DriverException e)
        {
            try
            {
                super.logout();
            }
            catch(IOException ie)
            {
            }

            throw e;
        }
        catch(CfgMgrException e)
        {
            try
            {
                super.logout();
            }
            catch(IOException ie)
            {
            }

            stackTrace(5, "AbstractCliCyclone::login IOException", e);
            throw new DriverException(e.getMessage(), e.getExceptionCode());
        }
        catch(Exception e)
        {
            stackTrace(8, "CmCliCyclone::login IOException", e);
            try
            {
                super.logout();
            }
            catch(IOException ie)
            {
            }

            throw new DriverException(e.getMessage());
        }
        finally
        {
            // Restores the operator stage even when login throws, so the next call starts in
            // operator mode.
            s_bIsOperator = true;
        }
        return res;
    }

    /**
     * Sends a single save command and returns the device's reply.
     */
    @Override
    public String commit() throws CfgMgrException
    {
        // Framed by a leading newline like the login commands, which clears the sentinel typed
        // ahead of it.
        return sendCLICommand("\n save active");
    }

}
