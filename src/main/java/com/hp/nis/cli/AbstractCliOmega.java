package com.hp.nis.cli;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DriverException;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * This class contains the implementation of generic Device CLI methods. All
 * supported CLI drivers can extend this class instead of rewriting the common
 * code for each of the devices.
 * 
 */
public abstract class AbstractCliOmega extends AbstractDeviceCliSession {
    private final static String NAME = "Omega";
    private static final String OMEGA_CLI_PROPERTYDB_NAME = "/config/devConfig/omegaCliProps.pdt";
    protected static final String STR_ENABLE = "enable";
    protected static final String STR_CFG_TERM = "configure terminal";
    protected static final String STR_NO_PAGE = "skip-page-display";
    protected static final String STR_EXIT = "exit";

    /**
     * Create an empty class.
     */
    public AbstractCliOmega() {
    }

    /**
     * Creates CLI session to Omega. Does not authenticate.
     * 
     * @param devid
     *            The device ID of the device we want to log into. This ID
     *            contains information about the address of the device to
     *            connect to.
     * @param t
     *            Tracer driver to output any errors encountered
     * @param privateData
     *            The propertydb containing the engine properties. This may be
     *            an empty propertydb.
     */
    public AbstractCliOmega(DevID devid, TracerIF t, PropertyDB privateData) {
        super(devid, t, privateData);
        resetPatterns();
    }

    /**
     * Reinitializes the session and its patterns.
     */
    @Override
    public void init(DevID devId, TracerIF t) throws Exception {
        super.init(devId, t);
        resetPatterns();
    }

    /**
     * Loads the CLI properties and sets the login patterns, prompt and
     * sentinal handling for the telnet or SSH mode.
     */
    private void resetPatterns() {
        // The properties file under the working folder is read again on every reset, including
        // each init.
        populateCliProps(JCoreFramework.getWorkingFolder()
                + OMEGA_CLI_PROPERTYDB_NAME);

        String strTelnetPrompt = "telnet@";
        String strSshPrompt = "SSH@";
        String startOfPrompt = strTelnetPrompt;
        // Both prompt prefixes are always login patterns, whatever the mode. The responses pair
        // with them by index and are empty, so reaching either prompt sends nothing. Both arrays
        // must stay the same length.
        Pattern[] loginPattern = { Pattern.compile("telnet@"),
                Pattern.compile("SSH@") };

        String[] loginResponse = { "", "" };
        // The prompt starts with "SSH@" only in SSH management mode; otherwise it starts with
        // "telnet@".
        if (m_devid.isManagementCliModeSSH()) {
            startOfPrompt = strSshPrompt;
        }

        updatePatterns(loginPattern, loginResponse, null, null, null);

        m_startOfPrompt = startOfPrompt;
        m_filter = new CliFilter();
        m_loginResponse = m_oprLoginResponses;

        // The prompt itself serves as the sentinal.
        setSentinal(startOfPrompt);
        // No sentinel is appended to commands or erased before them. Each read ends on the
        // device's own prompt. Echo is off, so rawGet does not cut the command length from the
        // output.
        setSentinalErase("");
        setAddSentinal(false);
        setRemoveSentinal(false);
        setEcho(false);
    }

    /**
     * Login to the Omega and authenticate the password.
     * 
     * @return 0 on success, non-zero on error.
     * @exception DriverException
     *                Authentication failure or unexpected condition, normally
     *                a failure to connect on the network.
     */
    public int loginAuthenticate() throws DriverException {
        int res = -1;

        try {
            // A non-zero result from the base login or the initial authentication is returned
            // unchanged.
            res = super.login();
            if (res == 0) {
                res = initialLoginAuthenticate();
                if (res == 0) {
                    // The last login pattern becomes the full privileged prompt ending in '#', so
                    // each login command waits for that prompt. authenticate treats a match as
                    // logged in only because "telnet@.*#" and "SSH@.*#" start with the sentinel
                    // set in resetPatterns.
                    m_loginPattern[m_loginPattern.length - 1] = Pattern
                            .compile("telnet@.*#");
                    if (m_devid.isManagementCliModeSSH()) {
                        m_loginPattern[m_loginPattern.length - 1] = Pattern
                                .compile("SSH@.*#");
                    }
                    resetMgrPatterns();
                    // Every login command must bring back the prompt. The first one that does not
                    // logs out and throws code 5; the DriverException handler below then logs out
                    // again and rethrows.
                    for (int i = 0; i < m_loginCmds.length; i++) {
                        telnetWrite(m_loginCmds[i] + "\r");
                        if (!authenticate()) {
                            trace(
                                    8,
                                    "AbstractCliOmega::login failed login; disconnecting now");
                            super.logout();
                            throw new DriverException("IP Address: "
                                    + m_devid.getIpAddress() + ":"
                                    + "Authentication failed.",
                                    5);
                        }
                    }
                    // The last login pattern is restored once the login commands have all
                    // succeeded.
                    m_loginPattern[m_loginPattern.length - 1] = Pattern
                            .compile("telnet@");
                    if (m_devid.isManagementCliModeSSH()) {
                        m_loginPattern[m_loginPattern.length - 1] = Pattern
                                .compile("SSH@");
                    }
                    res = 0;
                    m_loggedIn = true;
                }
            }
        } catch (DriverException e) {
            // IOException from logout is ignored so the original exception still reaches the
            // caller.
            try {
                super.logout();
            } catch (IOException e2) {
            }
            throw e;

        } catch (CfgMgrException e) {
            // Cleanup when logon fail.
            try {
                super.logout();
            } catch (IOException e2) {
            }
            stackTrace(5,
                    "AbstractCliOmega::login CfgMgrException", e);
            // The CfgMgrException keeps its exception code when it is wrapped.
            throw new DriverException(e.getMessage(), e.getExceptionCode());
        } catch (Exception e) {
            stackTrace(8, "CfgMgrCliFoundry::login Exception", e);
            // Cleanup when logon fail.
            try {
                super.logout();
            } catch (IOException e2) {
            }
            throw new DriverException(e.getMessage());
        }

        return res;
    }

    /**
     * To persist the switch's running-config into startup-config.
     * 
     * @return the CLI output of the command
     * @exception CfgMgrException
     *                error on server.
     */
    @Override
    public String commit() throws CfgMgrException {
        return sendCLICommand("write mem");
    }

}
