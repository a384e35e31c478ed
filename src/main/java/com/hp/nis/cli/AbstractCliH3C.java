/*
 * Drives an interactive command-line session with a network switch over telnet or SSH, building on
 * the read and write primitives of AbstractDeviceCliSession. Login runs performLogin, then
 * loginAuthenticate, authenticate and initialAuthenticate. Each prompt read from the device is
 * matched against index-aligned pattern and response arrays and answered, until a prompt carrying
 * the hostname (read over SNMP sysName) or the sentinel appears. Paging is then switched off. The
 * read and write overrides turn library exceptions into null results or traces, so callers test
 * for null instead of catching. Other helpers page through more-prompts, save the configuration
 * while answering its confirmations, log out from either prompt level, and pull regex groups out
 * of command output. The add-sentinel flag is shared state that several methods turn off and then
 * restore.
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
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AbstractCliH3C extends AbstractDeviceCliSession
{
    private static final String NAME = "H3C";

    /**
     * Device-specific CLI properties file under the framework working folder; the no-argument
     * constructor loads it through resetPatterns.
     */
    private static final String H3C_CLI_PROPERTYDB_NAME = JCoreFramework.getWorkingFolder() + "/config/devConfig/h3cCliProps.pdt";

    protected static final String STR_ENABLE = "system-view";

    // SNMP OIDs for H3C
    protected static final String OID_SYSNAME = "1.3.6.1.2.1.1.5.0";
    /**
     * Runs of whitespace placed between words in error regexes, so "Unrecognized  command found"
     * with extra spaces or tabs still matches.
     */
    private static final String SP = "[\\s|\\t| ]*";
    private static final String NL = "[\\n|\\r| ]*";

    private static final String COMMIT_CMD = "save safely";    //Command for commiting the running config to the startup config

    protected static final String LOGOUT_CMD = "quit";

    /**
     * Ctrl-Z plus carriage return, sent by executeLogoutCommand to leave the bracketed prompt
     * level before quitting.
     */
    private static final String CTRL_Z_CMD = "\u001a\r";

    private static final String SPACE_CMD = "\u001a";

    /**
     * Hostname characters accepted in prompts when the real name is unknown: letters, digits,
     * hyphen, underscore and space.
     */
    private static final String GENERIC_HOSTNAME_PROMPT = "[0-9A-Za-z\\-_ ]+";

    /**
     * Matches prompts of the form <name>, which executeLogoutCommand treats as the level where
     * "quit" closes the session.
     */
    protected static final String GENERIC_OPERATOR_PROMPT = "<" + GENERIC_HOSTNAME_PROMPT + ">";

    protected static final String GENERIC_MANAGER_PROMPT = "\\[" + GENERIC_HOSTNAME_PROMPT + "\\]";

    /**
     * Hostname characters followed by ']' or '>', so one pattern ends a read at either prompt
     * level, e.g. "sw1]" or "sw1>".
     */
    protected static final String GENERIC_MANAGER_OR_OPERATOR_PROMPT = GENERIC_HOSTNAME_PROMPT + "[\\]|>]";


    /**
     * Regex for the '-More-' paging indicator shown by the H3C CLI.
     */
    protected static final String GENERIC_MORE_PROMPT = "\\-[ ]*[Mm][Oo][Rr][Ee][ ]*\\-";


    /**
     * Text that hasCommandError looks for in command output, with any capitalisation of each
     * word's first letter.
     */
    private static String REGEX_UNRECOGNIZED_CMD_ERROR = "[Uu]nrecognized" + SP + "[Cc]ommand" + SP + "[Ff]ound";

    protected static final String ENTER_CMD = "\\r";

    protected static final String DISABLE_CMD = "undo ";

    protected static final String QUIT_CMD = "quit";

    protected static final String NO_PAGE = "screen disable";

    /**
     * Time multiplier for authenticate's loop. initialAuthenticate resets it to 1 and raises it by
     * one for each extra read it needs, so a slow device gets a longer window.
     */
    private int m_count = 1;

    /**
     * Compiled from the "system-view" command text; kept per instance and applied to login
     * commands in loginAuthenticate.
     */
    protected Pattern m_enablePattern;

    /**
     * No-argument form: loads the properties file and installs a minimal operator login table
     * through resetPatterns, without the init call the other constructors make.
     */
    public AbstractCliH3C()
    {
        this.m_enablePattern = Pattern.compile(STR_ENABLE);
        resetPatterns();
    }

    /**
     * Delegates to the superclass, then installs the login tables through init. A failure in init
     * is printed to stderr and swallowed, so the object still exists with whatever patterns were
     * set before the failure.
     */
    public AbstractCliH3C(DevID devid, TracerIF t, PropertyDB privateData)
    {
        super(devid, t, privateData);

        this.m_enablePattern = Pattern.compile(STR_ENABLE);

        try
        {
            init(devid, t);
        } catch (Exception e)
        {
            System.err.println("ERROR: Failed to initialize AbstractCliH3c");
        }
    }

    public AbstractCliH3C(DevID devid, TracerIF t, PropertyDB privateData, int telnetTimeout, int cliTimeout)
    {
        super(devid, t, privateData, telnetTimeout, cliTimeout);

        this.m_enablePattern = Pattern.compile(STR_ENABLE);

        try
        {
            init(devid, t);
        } catch (Exception e)
        {
            System.err.println("ERROR: Failed to initialize AbstractCliH3c");
        }
    }

    /**
     * The superclass init must run first, because resetLoginPatterns reads m_devid and m_sentinal,
     * which it is expected to have set.
     */
    @Override
    public void init(DevID devId, TracerIF t) throws Exception
    {
        super.init(devId, t);
        resetLoginPatterns();
    }

    //added to avoid --MORE--
    protected String disablePageMode() throws CfgMgrException
    {
        // "screen disable" stops the device from pausing output at more-prompts, so later reads
        // are not cut off by paging.
        String response = sendCLICommand(NO_PAGE);
        System.out.println("disabled screen mode. Response is: " + response);
        return response;
    }

    /**
     * Returns -1 when any DriverException escapes login; otherwise it returns loginAuthenticate's
     * code. Paging is disabled only after a non-failed login, and a failure there is printed but
     * does not change the result.
     */
    protected int performLogin()
    {
        int result = -1;
        resetLoginResponses();

        try
        {
            result = loginAuthenticate();

            if (result != -1)
            {
                try
                {
                    disablePageMode();
                } catch (CfgMgrException cme)
                {
                    // ignore this error on H3C switches
                    cme.printStackTrace();
                }
            }
        } catch (DriverException dex)
        {
        }
        return result;
    }


    /**
     * Wraps super.logout, returning -1 instead of propagating a DriverException.
     */
    protected int performLogout()
    {
        int res = -1;
        try
        {
            res = super.logout();
        } catch (DriverException e)
        {
        }
        return res;
    }


    /**
     * Chooses the pattern table by transport. The SSH table matches bare prompts, while the telnet
     * table needs the STR_SENTINAL suffix after them. It also sets the carriage-return prompt
     * start and the VT100 filter used on reads.
     */
    private void resetLoginPatterns()
    {
        m_loginPattern = m_devid.isManagementCliModeSSH() ? getLoginPatternsForSSH() : getLoginPatterns();

        resetLoginResponses();
        m_startOfPrompt = "\r";
        m_filter = new Vt100Filter();
    }

    protected void resetLoginResponses()
    {
        m_loginResponse = getLoginResponses();
    }

    /**
     * Manager-level reset only rebuilds the response table, because the login patterns here serve
     * both levels.
     */
    @Override
    protected void resetMgrPatterns()
    {
        resetLoginResponses();
    }

    /**
     * Index-aligned with getLoginResponses: entry i of this array is answered with entry i of the
     * responses, so adding a pattern needs a matching response at the same index.
     */
    protected Pattern[] getLoginPatternsForSSH()
    {
        Pattern[] loginPattern = new Pattern[]{
                Pattern.compile("Press any key to continue"),
                Pattern.compile("[Uu]sername:"),
                Pattern.compile("[Ll]ogin [Nn]ame"),
                Pattern.compile("[Ll]ogin [Aa]s"),
                Pattern.compile("[Pp]assword:"),
                Pattern.compile("Enter switch number to connect to or <CR>:"),
                Pattern.compile(m_sentinal),
                Pattern.compile(GENERIC_MANAGER_PROMPT),
                Pattern.compile(GENERIC_OPERATOR_PROMPT)
        };

        return loginPattern;
    }

    /**
     * Same as the SSH table except the two prompt patterns need STR_SENTINAL directly after the
     * closing bracket or angle.
     */
    protected Pattern[] getLoginPatterns()
    {
        Pattern[] loginPattern = new Pattern[]{
                Pattern.compile("Press any key to continue"),
                Pattern.compile("[Uu]sername:"),
                Pattern.compile("[Ll]ogin [Nn]ame"),
                Pattern.compile("[Ll]ogin [Aa]s"),
                Pattern.compile("[Pp]assword:"),
                Pattern.compile("Enter switch number to connect to or <CR>:"),
                Pattern.compile(m_sentinal),
                Pattern.compile(GENERIC_MANAGER_PROMPT + STR_SENTINAL),
                Pattern.compile(GENERIC_OPERATOR_PROMPT + STR_SENTINAL)
        };

        return loginPattern;
    }

    /**
     * Nine responses for the nine patterns. Empty strings mark the sentinel and prompt entries,
     * and authenticate sends nothing for those. The username is sent for each of the three
     * login-name prompt spellings, and a bare carriage return picks the default at the
     * switch-number question.
     */
    protected String[] getLoginResponses()
    {
        String[] loginResponse = new String[]{
                "\n",
                getUserName() + "\r",// pcm username
                getUserName() + "\r",
                getUserName() + "\r",
                getPassword() + "\r",    // pcm password
                "\r",
                "",
                "",
                "",
        };
        return loginResponse;
    }

    /**
     * Return configured management username, falling back to the operator username.
     *
     * @return String containing management username
     */
    protected String getUserName()
    {
        // The manager username wins only when it is non-null and not blank; " " or "" falls back
        // to the operator username.
        return (m_devid.getMgrUsername() != null && m_devid.getMgrUsername().trim().length() != 0) ? m_devid.getMgrUsername() : m_devid.getOpUsername();
    }

    /**
     * Return configured management password, falling back to the operator password.
     *
     * @return String containing management password
     */
    protected String getPassword()
    {
        // Same fallback rule as getUserName, applied to the passwords.
        return (m_devid.getMgrPassword() != null && m_devid.getMgrPassword().trim().length() != 0) ? m_devid.getMgrPassword() : m_devid.getOpPassword();
    }

    /*
     * This method initialize REGEX related constants specific to the device
     */
    private void resetPatterns()
    {

        // Loads the device properties before building the operator tables below. updatePatterns
        // then receives two patterns with their responses, and the active responses are taken from
        // m_oprLoginResponses.
        populateCliProps(H3C_CLI_PROPERTYDB_NAME);

        Pattern[] loginPattern = new Pattern[]{
                Pattern.compile("Press any key to continue"),
                Pattern.compile(m_sentinal)
        };

        String[] loginResponse = new String[]{
                "\n",
                "",
        };

        updatePatterns(loginPattern, loginResponse, null, null, null);
        m_loginResponse = m_oprLoginResponses;
        m_startOfPrompt = "\r";
        m_filter = new Vt100Filter();

    }

    /**
     * Returns false for null output. Otherwise it returns true when the unrecognized-command text
     * occurs anywhere in the output, for example "% Unrecognized command found at '^' position."
     */
    protected boolean hasCommandError(String cmdOutput)
    {
        boolean hasError = false;

        if (cmdOutput == null)
        {
            return hasError;
        }

        Pattern pattern = Pattern.compile(REGEX_UNRECOGNIZED_CMD_ERROR);
        Matcher matcher = pattern.matcher(cmdOutput);
        hasError = matcher.find();

        return hasError;
    }

    /**
     * Log in to H3C Device.
     * This method identified by device type specific AAA in login mode.
     *
     * @return int value
     */


    protected int loginAuthenticate() throws DriverException
    {
        // Attempt counter. The loop runs while nCount <= CLI_RETRY before incrementing, so at most
        // CLI_RETRY + 1 attempts are made.
        int nCount = 0;
        int res = -1;

        while (nCount <= CLI_RETRY)
        {

            nCount++;

            try
            {
                //Wait 5 Seconds to let TELNET/SSH Start
                try
                {
                    // Each attempt, including the first, waits 5 seconds before logging in, to
                    // give the telnet or SSH session time to start.
                    Thread.sleep(5000);
                } catch (Exception ex)
                {
                }
                // A non-zero result from the base login or from initialLoginAuthenticate ends the
                // method immediately with that code and no retry.
                res = super.login();
                if (res != 0)
                {
                    return res;
                }
                res = initialLoginAuthenticate();

                if (res != 0)
                {
                    return res;
                }
                m_loggedIn = true;
                if (m_loginCmds != null)
                {
                    // Each configured login command is written with sentinel-adding on, then
                    // authenticate must see a logged-in prompt again. A failure logs out and
                    // raises DriverException code 5, which the catch below rethrows.
                    for (int i = 0; i < m_loginCmds.length; i++)
                    {
                        trace(5, "DEBUG: AbstractCliH3C: loginAuthenticate() sending loginCmd= for the device: " + m_devid.getIpAddress() + " {" + m_loginCmds[i] + "}");
                        m_enablePattern.matcher(m_loginCmds[i]);
                        telnetWrite(m_loginCmds[i] + "\r");
                        setAddSentinal(true);
                        if (!authenticate())
                        {
                            super.logout();
                            throw new DriverException("IP Address: " + m_devid.getIpAddress() + ":" + "Authentication failed.",
                                    5);
                        }
                    }

                    // now logged in set return value to SUCCESS
                    res = 0;
                }
                break;
            } catch (DriverException dex)
            {
                dex.printStackTrace();
                try
                {
                    super.logout();
                } catch (IOException e)
                {
                }
                throw dex;
            } catch (CfgMgrException e)
            {

                e.printStackTrace();
                // Handle telnetClose.io Exception
                try
                {
                    super.logout();
                } catch (IOException e2)
                {
                }
                stackTrace(5,
                        "IP Address: " + m_devid.getIpAddress() + ":" + "AbstractCliH3C::login IOException and exception code is: " + e.getExceptionCode(), e);


                // Code 46 is what initialAuthenticate raises when the device never sends a prompt,
                // and it is the only code retried. Example with CLI_RETRY = 2: a failure on the
                // third attempt has nCount - 1 = 2, which is not below 2, so it is converted and
                // thrown.
                if (e.getExceptionCode() == 46)
                {
                    try
                    {
                        Thread.sleep(5000);
                    } catch (Exception ex)
                    {
                    }
                    if ((nCount - 1) < CLI_RETRY)
                    {
                        continue;
                    } else
                    {
                        throw new DriverException(e.getMessage(), e.getExceptionCode());
                    }
                } else
                {
                    // Other codes, such as 44 for too many sessions, are converted to a
                    // DriverException that keeps the code, with no retry.
                    throw new DriverException(e.getMessage(), e.getExceptionCode());
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                stackTrace(5,
                        "IP Address: " + m_devid.getIpAddress() + ":" + "AbstractCliH3C::login IOException", e);

                try
                {
                    super.logout();
                } catch (IOException e2)
                {
                }
                throw new DriverException(e.getMessage());
            }
        }

        return res;
    }


    /**
     * Verify whether the ssh device is in operator mode (prompt ending in '>').
     * If it is, stop adding the sentinal to commands.
     */
    public void verifySSHOperatorMode()
    {
        // find() succeeds whenever the last read prompt contains a '>' at any position; when it
        // does, commands are no longer suffixed with the sentinel.
        Pattern currentPattern = Pattern.compile("(\\p{ASCII})*" + ">");
        Matcher matcher = currentPattern.matcher(m_strPrompt);
        if (matcher.find())
        {
            setAddSentinal(false);
        }
    }

    /**
     * Check end of switch prompt. This returns true
     * when prompt ends in '>' or '].'
     *
     * @return boolean value
     */

    @Override
    protected boolean authenticate() throws CfgMgrException
    {
        boolean loggedIn = false;
        // The prompt start is cleared while the loop reads login prompts and restored before
        // returning, so later command reads use the saved value.
        String savedStartOfPrompt = m_startOfPrompt;
        m_startOfPrompt = null;
        initializeLoginPatternWithErrorResponses();

        long start = System.currentTimeMillis();

        // Fall back to a generic hostname pattern when the SNMP lookup fails
        boolean isHostNameSuccess = true;
        // When the SNMP lookup fails, hostName falls back to the generic hostname character class
        // so any prompt still matches.
        String hostName = new String();

        try
        {
            hostName = getDeviceHostName(m_devid);
        } catch (IOException ex)
        {
            System.err.println("UNABLE TO GET HOSTNAME for device: " + m_devid.getIpAddress());
            System.out.println("Preparing dummy and generic hostname");
            trace(8, "AbstractCliH3C: exception hostname: " + ex.toString());
            isHostNameSuccess = false;
        }

        if (isHostNameSuccess)
        {
            // The sysName is escaped so characters such as '.' in "core.lab" match literally
            // inside the prompt patterns below.
            hostName = forRegex(hostName);

        } else
        {
            hostName = "[0-9A-Za-z_\\- ]+";
        }

        // Login is declared complete on "[host]" or "<host>", or when a '>' or ']' is followed by
        // the sentinel.
        Pattern[] devLoginPattern = new Pattern[]{
                Pattern.compile("\\[" + hostName + "\\]"),
                Pattern.compile("<" + hostName + ">"),
                Pattern.compile(">" + m_sentinal),
                Pattern.compile("\\]" + m_sentinal)
        };

        while (true)
        {
            // The time limit is m_cliTimeout times m_count; e.g. with a 10000 ms timeout and a
            // prompt that needed two retries, m_count is 3 and the window is 30000 ms.
            if ((loggedIn) || ((System.currentTimeMillis() - start) >= (m_cliTimeout * m_count)))
            {
                break;
            }

            // A false result means an error pattern such as "Access denied" appeared in the read,
            // which ends the loop with loggedIn still false.
            if (!initialAuthenticate())
            {
                break;
            }

            for (Pattern p : devLoginPattern)
            {
                Matcher matcher = p.matcher(m_strPrompt);

                if (matcher.find())
                {
                    System.out.println("AbstractCliH3C: authenticate: Prompt matches with '" + p.pattern() + "'. Declaring as logged in");
                    loggedIn = true;
                    break;
                }
            }

            if (!loggedIn)
            {
                // Only the first matching login pattern is answered on each pass, which keeps one
                // reply per prompt read.
                for (int j = 0; j < m_loginPattern.length; j++)
                {
                    Matcher matcher = m_loginPattern[j].matcher(m_strPrompt);

                    if (matcher.find())
                    {
                        if (m_loginResponse[j].length() > 0)
                        {
                            telnetWrite(m_loginResponse[j]);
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
     * Get device hostname via Snmp
     */
    public String getDeviceHostName(DevID devId) throws IOException
    {
        Snmp snmp = new Snmp();
        try
        {
            String hostName = new String();
            Target ftarget = getTarget(devId);

            // Adds 5000 ms to the configured SNMP timeout and keeps the configured retry count.
            ftarget.setRetryTimeout(devId.getSnmpRetry(), devId.getSnmpTimeout() + 5000);
            Msg req = snmp.createMsg(ftarget);

            req.getPdu().addOid(OID_SYSNAME);
            Msg resp = snmp.get(ftarget, req);

            // On a non-OK reply the Snmp object is destroyed and nulled first, so the catch below
            // does not destroy it a second time.
            if (!resp.isOk())
            {
                if (null != snmp)
                {
                    snmp.destroy();
                    snmp = null;
                }
                throw new IOException(resp.getErrString());
            }
            hostName = resp.getPdu().getVal(0).asString();

            snmp.destroy();
            return hostName;
        } catch (Exception ex)
        {
            // Every failure, including the non-OK reply above, surfaces as the same "Failed to get
            // hostname" IOException.
            if (snmp != null)
                snmp.destroy();
            throw new IOException("Failed to get hostname");
        }
    }

    /**
     * Version 3 builds a user-based target from the username, passwords, auth hash and privacy
     * type. Version 0 and every other value build a community-based target, passing 0 and 1
     * respectively as the first argument.
     */
    public Target getTarget(DevID devId) throws Exception
    {
        Target ftarget = null;

        if (devId.getActiveSnmpVersion() == 3)
        {
            ftarget = new Target(devId.getIpAddress(), devId.getSnmpUsername(), devId.getSnmpAuthPassword(), devId.getSnmpPrivPassword(), devId.getSnmpAuthHash(), devId.getSnmpPrivType());
        } else if (devId.getActiveSnmpVersion() == 0)
        {
            ftarget = new Target(0, devId.getIpAddress(), devId.getSnmpReadCommunityName(), devId.getSnmpWriteCommunityName());
        } else
        {
            ftarget = new Target(1, devId.getIpAddress(), devId.getSnmpReadCommunityName(), devId.getSnmpWriteCommunityName());
        }

        return ftarget;
    }

    @Override
    protected boolean initialAuthenticate() throws CfgMgrException
    {
        boolean loggedIn = true;
        // Reset on every call, so authenticate's time window reflects only the reads needed for
        // the latest prompt.
        m_count = 1;
        //Read switch prompt until it matches generic login pattern
        m_strPrompt = telnetRead(m_loginPatternWithErrResponse);
        //sometimes there is no response from the device, so in this case wait for second or two
        if (m_strPrompt == null)
        {
            try
            {
                Thread.sleep(1000);
            } catch (InterruptedException ie)
            {
            }
            // After the 1 second wait, at most two more reads are tried; m_count ends at 2 if the
            // first retry answers and at 3 if the second does.
            while ((m_count <= 2) && (m_strPrompt == null))
            {
                m_strPrompt = telnetRead(m_loginPatternWithErrResponse);
                m_count++;
            }

            // Still no response: drop the streams, log out and report the failure
            if (m_strPrompt == null)
            {
                // The stream fields are set to null before logout, and code 46 is thrown;
                // loginAuthenticate retries on that code.
                m_os = null;
                m_is = null;

                logout();
                throw new CfgMgrException("There is either a mismatch between PCM and device CLI patterns or insufficient CLI timeout is configured in PCM for the device.",
                        46);
            }
        }

        // A too-many-sessions message ends login with code 44, which loginAuthenticate does not
        // retry.
        Matcher matcher = m_maxSessionPattern[0].matcher(m_strPrompt);
        if (matcher.find())
        {
            logout();
            throw new CfgMgrException("IP Address: " + m_devid.getIpAddress() + ":" + "Device is busy, the maximum number of telnet Sessions are active", 44);
        }

        // An unreachable RADIUS server is only traced; it does not fail the login by itself.
        matcher = m_radiusServerPattern[0].matcher(m_strPrompt);
        if (matcher.find())
        {
            trace(5, "IP Address: " + m_devid.getIpAddress() + ":" + "The RADIUS server which is used by device is not accessible. Please verify radius configuration on the device.");
        }

        // Any matching error pattern makes the result false; the loop keeps scanning but the
        // result cannot return to true.
        for (int i = 0; i < m_errorResponse.length; i++)
        {
            matcher = m_errorResponse[i].matcher(m_strPrompt);
            if (matcher.find())
            {
                loggedIn = false;
            }
        }

        return loggedIn;

    }

    /**
     * Logs out of the H3C switch.
     */
    @Override
    protected void executeLogoutCommand()
    {
        String response = null;
        Pattern operatorPrompt = Pattern.compile(GENERIC_OPERATOR_PROMPT);
        Pattern[] genericPrompt = new Pattern[]{
                Pattern.compile(GENERIC_MANAGER_OR_OPERATOR_PROMPT)
        };

        // Sentinel-adding is turned off so the raw newline, Ctrl-Z and quit are sent exactly as
        // written; the previous value is restored at the end.
        boolean currentSentinalStatus = getAddSentinal();
        setAddSentinal(false);

        telnetWrite("\n");
        response = telnetRawRead(genericPrompt);
        System.out.println("AbstractCliH3C: executeLogoutCommand: Response to an enter is: " + response);
        if (response != null)
        {
            // From "<name>", "quit" is sent at once. From any other prompt, Ctrl-Z is sent first
            // and "quit" follows only if the reply shows "<name>". With no reply at all, nothing
            // more is sent.
            if (operatorPrompt.matcher(response).find())
            {
                telnetRawWrite(LOGOUT_CMD + "\n");
            } else
            {
                //Send CTRL_Z_CMD to come back to operator mode
                telnetRawWrite(CTRL_Z_CMD);
                response = telnetRawRead(genericPrompt);
                if (response != null && operatorPrompt.matcher(response).find())
                {
                    telnetRawWrite(LOGOUT_CMD + "\n");
                }
            }
        }

        setAddSentinal(currentSentinalStatus);
    }

    @Override
    protected void initCliErrorResponses()
    {
        // initialAuthenticate checks each read against all of these, so words like "Error" or
        // "Failed" anywhere in a login banner will also fail authentication.
        Pattern[] errorResponse = new Pattern[]{

                Pattern.compile("[Ee]rror"),
                Pattern.compile("[Ii]ncorrect"),
                Pattern.compile("[Ww]rong" + SP + "[Pp]assword"),
                Pattern.compile("[Ff]ailure"),
                Pattern.compile("[Ss]orry, the maximum number of telnet sessions are active"),
                Pattern.compile("Access denied"),
                Pattern.compile("[Ff]ailed")
        };

        m_errorResponse = errorResponse;
    }

    /**
     * With isVerifyAll false, the first matching pattern returns true. With it true, the first
     * missing pattern returns false and true needs every pattern to match. For example, patterns
     * {"ok","done"} on output "ok" give true and false respectively. An empty pattern array or a
     * send failure returns false.
     */
    protected boolean sendAndVerifyResponse(String cmdToSend, String[] patternsToVerify, boolean isVerifyAll)
    {
        boolean isVerified = false;
        try
        {
            String response = sendCLICommand(cmdToSend);
            for (String s : patternsToVerify)
            {
                Pattern pattern = Pattern.compile(s);
                Matcher matcher = pattern.matcher(response);
                boolean matches = matcher.find();
                if (matches)
                {
                    isVerified = true;
                    if (!isVerifyAll)
                    {
                        return isVerified;
                    }
                } else
                {
                    if (isVerifyAll)
                    {
                        isVerified = false;
                        return isVerified;
                    }
                }
            }
        } catch (CfgMgrException cme)
        {
            m_t.stackTrace(1, "Unable to send CLI command - " + cmdToSend, cme);
        }

        return isVerified;
    }

    /**
     * Reads until either a more-prompt or a command prompt appears. Each more-prompt is answered
     * with a newline and the next chunk is appended, so the result is the concatenated output of
     * all pages.
     */
    protected String sendConservativeCommand(String cliCmd)
    {
        StringBuffer completeResponse = new StringBuffer();
        boolean allMoresDone = false;


        Pattern morePattern = Pattern.compile(GENERIC_MORE_PROMPT);
        Pattern promptPattern = Pattern.compile(GENERIC_MANAGER_OR_OPERATOR_PROMPT);

        // Sentinel-adding is disabled so the device is not sent extra text while paging; the
        // finally block restores it even when a read or write fails.
        boolean currentSentinalValue = getAddSentinal();
        setAddSentinal(false);

        String response = null;
        try
        {
            telnetWrite(cliCmd + "\n");

            response = telnetRawRead(new Pattern[]{morePattern, promptPattern});

            completeResponse.append(response);

            while (!allMoresDone)
            {
                Matcher matcher = morePattern.matcher(response);

                if (matcher.find())
                {
                    telnetRawWrite("\n");
                    response = telnetRawRead(new Pattern[]{morePattern, promptPattern});
                    completeResponse.append(response);
                } else if (promptPattern.matcher(response).find())
                {
                    allMoresDone = true;
                } else
                {
                    // strange... since we have not matched the pattern...
                    System.out.println("STRANGE!! We found a pattern in: " + response);
                }
            }
        } catch (Exception e)
        {
            // Errors are printed and swallowed, so the caller gets whatever pages were collected
            // before the failure.
            e.printStackTrace();
        } finally
        {
            setAddSentinal(currentSentinalValue);
        }

        return completeResponse.toString();
    }

    /**
     * Sends the save command and answers each follow-up: "y" to a Y/N question, Enter to a
     * press-enter request. It stops at a command prompt or when a read returns null, and returns
     * the full transcript.
     */
    private String saveSafely()
    {
        StringBuffer buf = new StringBuffer();

        Pattern ynPattern = Pattern.compile("[Yy]/[Nn]");

        Pattern pressEnterPattern = Pattern.compile("press the enter key");

        Pattern promptStatus = Pattern.compile(GENERIC_MANAGER_OR_OPERATOR_PROMPT);

        Pattern[] possibleResponses = new Pattern[]{
                ynPattern,
                pressEnterPattern,
                promptStatus
        };

        boolean isPrompt = false;

        String response = null;
        // Eight backspaces clear any partly typed input on the line, so "save safely" is not
        // appended to leftover characters.
        telnetRawWrite("\b\b\b\b\b\b\b\b");  //Fix work around in this case when the user enters the command followed by ? mark
        telnetRawWrite(COMMIT_CMD + "\n");

        while (!isPrompt)
        {
            response = telnetRawRead(possibleResponses);

            if (response == null)
            {
                // no response from the device
                break;
            }

            buf.append(response);

            if (ynPattern.matcher(response).find())
            {
                telnetRawWrite("y\n");
            } else if (pressEnterPattern.matcher(response).find())
            {
                telnetRawWrite("\n");
            } else if (promptStatus.matcher(response).find())
            {
                isPrompt = true;
                break;
            } else
            {
                System.err.println("AbstractCliH3C: saveSafely: STRANGE!! THIS SHOULDNT HAVE MATCHED PATTERN");
                isPrompt = true; // simply breaking... could also break out in which case response will still contain the complete response.
            }
        }

        return buf.toString();
    }


    /**
     * With needPrompt true, the command is written with no added terminator and output is read up
     * to the sentinel patterns. Otherwise the single-argument sendCLICommand handles it.
     */
    protected String sendCLICommand(String cliCmd, boolean needPrompt) throws CfgMgrException
    {
        String response = null;
        if (needPrompt)
        {
            telnetWrite(cliCmd);
            response = telnetRawRead(m_sentinalPattern);
        } else
        {
            response = sendCLICommand(cliCmd);
        }
        return response;
    }

    /*
     * Redefines telnetRawRead to return null instead of throwing the exception.
     */
    @Override
    protected String telnetRawRead(Pattern[] termPattern)
    {
        String str = null;
        try
        {
            str = super.telnetRawRead(termPattern);
        } catch (CfgMgrException e)
        {
            str = null;
        }

        return str;
    }

    @Override
    protected String telnetRead(Pattern[] termPattern)
    {
        String str = null;
        try
        {
            str = super.telnetRead(termPattern);
        } catch (CfgMgrException e)
        {
            str = null;
        }

        return str;
    }

    /**
     * Writes the command, tracing the error instead of throwing it.
     */
    @Override
    protected void telnetWrite(String cliCmd)
    {
        try
        {
            super.telnetWrite(cliCmd);
        } catch (CfgMgrException e)
        {
            m_t.stackTrace(5, "error in performing RAW telnet write", e);
        }
    }


    @Override
    protected void telnetRawWrite(String cmd)
    {
        try
        {
            super.telnetRawWrite(cmd);
        } catch (Exception e)
        {
            m_t.stackTrace(5, "error in performing RAW telnet write", e);
        }
    }


    /**
     * Escapes regex special characters in the given string.
     *
     * @return escaped string
     */
    public static String forRegex(String inp)
    {
        String regexCtrl = inp;
        try
        {
            String escChars = "\\.\\\\\\?\\*\\+\\&\\:\\{\\}\\[\\]\\(\\)\\^\\$";
            Pattern escaper = Pattern.compile("([" + escChars + "])");
            regexCtrl = escaper.matcher(inp).replaceAll("\\\\$0");
        } catch (Exception e)
        {
            System.out.println("forRegex:e:" + e);
        }

        return regexCtrl;
    }

    /**
     * Delegates to saveSafely, which throws nothing, so the declared CfgMgrException never comes
     * from this override.
     */
    @Override
    public String commit() throws CfgMgrException
    {
        return saveSafely();
    }

    // Returns the groups of the first match, or null if there is none.
    protected static List<String> getFirstMatchingGroup(String cmdOutput, String regex)
    {
        List<List<String>> allMatchingGrps = getAllMatchingGroups(cmdOutput, regex, true);

        if (allMatchingGrps != null && allMatchingGrps.size() != 0)
        {
            return allMatchingGrps.get(0);
        }

        return null;
    }


    protected static List<List<String>> getAllMatchingGroups(String cmdOutput, String regex)
    {
        return getAllMatchingGroups(cmdOutput, regex, false);
    }

    // Return value is a List of lists. Outer List corresponds to each match
    // of the expression in cmdOutput. Each inner List will correspond
    // to all the matched groups that is returned by expression.
    // If expression specifies only 2 groups, then inner Lists will be of size2.
    // If there has been no match, the method will return an empty list
    protected static List<List<String>> getAllMatchingGroups(String cmdOutput, String regex, boolean returnFirst)
    {
        // Matches that define no capture groups are skipped. Groups that did not take part in a
        // match are added as null. For example, regex "(\w+)=(\d+)" on "a=1 b=2" gives [[a, 1],
        // [b, 2]], or [[a, 1]] when returnFirst is true.
        List<List<String>> allMatchingGroups = null;

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(cmdOutput);

        // Created before matching, so a regex with no match returns an empty list rather than
        // null.
        allMatchingGroups = new LinkedList<List<String>>();

        System.out.println("AbstractCliH3C: AbstractCliH3C: Try to match " + regex + " in " + cmdOutput);


        while (m.find())
        {
            System.out.println("Group count is: " + m.groupCount());

            if (m.groupCount() <= 0)
            {
                continue;
            }

            List<String> matchingGroups = new LinkedList<String>();
            // note: group index is from 1 and NOT from zero.
            for (int i = 1; i <= m.groupCount(); i++)
            {
                String grp = m.group(i);

                System.out.println(grp);

                matchingGroups.add(grp);
            }

            allMatchingGroups.add(matchingGroups);

            if (returnFirst)
            {
                // we return the first match.
                break;
            }
        }

        if (allMatchingGroups == null)
        {
            System.out.println(cmdOutput + " did not match " + regex);
        } else
        {
            // Logs each match's groups as "n] value", numbering matches from 1.
            System.out.println("AbstractCliH3C: getAllMatchingGroups: All matching groups has " + allMatchingGroups.size() + " values");

            System.out.println("AbstractCliH3C: getAllMatchingGroups: The values are: ");

            for (int i = 0; i < allMatchingGroups.size(); i++)
            {
                System.out.println("");
                List<String> groups = allMatchingGroups.get(i);

                for (int j = 0; j < groups.size(); j++)
                {
                    System.out.print((i + 1) + "] " + groups.get(j) + ", ");
                }
            }
            System.out.println("\n");
        }

        return allMatchingGroups;
    }
}
