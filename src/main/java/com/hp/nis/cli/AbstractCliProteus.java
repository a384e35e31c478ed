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
 * (not device specific) code.
 * 
 */
public abstract class AbstractCliProteus extends AbstractDeviceCliSession {
  private final static String NAME = "Proteus";

  private static final String PROTEUS_CLI_PROPERTYDB_NAME = "/config/devConfig/proteusCliProps.pdt";

  /**
   * Create an empty requester object
   */
  public AbstractCliProteus() {
  }

  /**
   * Creates CLI session to Proteus. Does not authenticate password
   * 
   * @param devid
   *          The device ID of the device we want to log into. This ID contains
   *          information about the address of the device to connect to.
   * @param t
   *          Tracer driver to output any errors encountered
   * @param privateData
   *          The propertydb containing the engine properties. This may be an
   *          empty propertydb.
   */
  public AbstractCliProteus(DevID devid, TracerIF t, PropertyDB privateData) {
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
   * Loads the CLI properties and sets the login patterns, prompt and filter.
   */
  private void resetPatterns() {
    
    populateCliProps(JCoreFramework.getWorkingFolder()+PROTEUS_CLI_PROPERTYDB_NAME);
    // The patterns pair by index with the responses: "Press any key" gets "\n" and the
    // switch-number prompt gets a bare "\r". The sentinel prompt gets nothing. The third pattern
    // is built from m_sentinal as it stands now, and it starts with m_sentinal, so matching it
    // counts as logged in.
    Pattern loginPattern[] = { Pattern.compile("Press any key to continue"),
        Pattern.compile("Enter switch number to connect to or <CR>:"),
        Pattern.compile(m_sentinal) };

    // An empty response means authenticate writes nothing for that pattern.
    String loginResponse[] = { "\n", "\r", "" };
    updatePatterns(loginPattern, loginResponse, null, null, null);

    m_loginResponse = m_oprLoginResponses;
    // The start of the prompt is a carriage return, which is passed to the filter on each read
    // after the first write.
    m_startOfPrompt = "\r";
    m_filter = new Vt100Filter();
  }

  /**
   * Login to the Proteus server and authenticate the password.
   * 
   * @return 0 on success, non-zero on error.
   * @exception DriverException
   *              Authentication failure or unexpected condition, normally a
   *              failure to connect on the network.
   */
  public int loginAuthenticate() throws DriverException {
    int res = -1;

    try {
      // A non-zero result from the base login is returned unchanged, and authentication is
      // skipped.
      res = super.login();
      if (res == 0) {
        // On failure, reset the manager patterns and try once more.
        if (!authenticate()) {
          // A second failure logs out and throws code 5. The DriverException handler then logs out
          // again and rethrows.
          resetMgrPatterns();
          if (!authenticate()) {
            trace(8,
                "AbstractCliProteus::login failed login; disconnecting now");
            super.logout();
            throw new DriverException("IP Address: " + m_devid.getIpAddress()
                + ":" + "Authentication failed.",
                5);
          }
        }
        // The session is marked logged in before the login commands run.
        m_loggedIn = true;

        resetMgrPatterns();
        // Each login command must bring back the sentinel prompt; the first failure logs out and
        // throws code 5.
        for (int i = 0; i < m_loginCmds.length; i++) {
          telnetWrite(m_loginCmds[i] + "\r");
          if (!authenticate()) {
            trace(8,
                "AbstractCliProteus::login failed login; disconnecting now");
            super.logout();
            throw new DriverException("IP Address: " + m_devid.getIpAddress()
                + ":" + "Authentication failed.",
                5);
          }
        }

        res = 0;
      }
    } catch (DriverException e) {
      // IOException from logout is ignored so the original exception still reaches the caller.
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
          "AbstractCliProteus::login IOException", e);
      // The CfgMgrException keeps its exception code when it is wrapped.
      throw new DriverException(e.getMessage(), e.getExceptionCode());
    } catch (Exception e) {
      stackTrace(8,
          "AbstractCliProteus::login IOException", e);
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
   *              error on server.
   */
  @Override
  public String commit() throws CfgMgrException {
    return sendCLICommand("write memory");
  }

}
