package com.hp.nis.cli;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.LicenseManager;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshPublicKey;
import com.maverick.ssh.SshSession;
import com.maverick.ssh1.Ssh1Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.ssh.components.SshKeyPair;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for CLI sessions (telnet or SSH) with a network device.
 */
public abstract class Cli
{
  protected InputStream m_is = null;
  protected OutputStream m_os = null;
  protected PCMTelnetClient m_telnet = null;
  protected static final int TELNET_PORT = 23;

  protected SshConnector m_sshConnector = null;
  protected SshClient m_sshClient = null;
  protected SshSession m_sshSession = null;
  HostKeyVerification m_hkv = null;
  String m_sshVersion = null;

  protected DevID m_devid = null;
  protected TracerIF m_t = null;
  protected PropertyDB m_privateData;
  protected int m_cliTimeout = 10000;

  protected static final int SSH_PORT = 22;
  protected static final String SSH_VERSION_1 = "SSH1";
  protected static final String SSH_VERSION_2 = "SSH2";

  protected int m_telnetTimeout;

  public final int FAILED_COMMUNICATION = -2;
  public final int FAILED_LOGIN = -3;
  public final int FAILED_CONNECTION = -4;

  public final int TELNET_TIMEOUT_DEFAULT = 2000;
  public final int CLI_TIMEOUT_DEFAULT = 2000;

  // ------------------------------------------------------------------------
  /**
   * Constructor 1
   * 
   * @param devid
   *          DevID to store the device. The class variable m_devid will be
   *          initialized.
   * @param t
   *          TracerIF object reference for sending trace messages.
   * @param privateData
   *          reference to string properties from configuration file.
   */
  public Cli(DevID devid, TracerIF t, PropertyDB privateData) {
	m_t = t;
	m_privateData = privateData;
	LicenseManager.addLicense("");
	m_telnetTimeout = TELNET_TIMEOUT_DEFAULT;
	m_devid = devid;
    m_cliTimeout = devid.getCliTimeout();
  }

  public Cli() {
  }

  // ------------------------------------------------------------------------
  /**
   * Creates a Telnet/Ssh session with a network device.
   * 
   * @return 0 success, < 0 failure.
   * 
   * @throws CfgMgrException
   */
  public int login() throws CfgMgrException
  {
    int result = -1;
    if(m_devid.isManagementCliModeSSH()) {
      if(m_devid.getSSHAuthType() == 1) {
        result = sshPublicKeyLogin();
      }
      else {
        result = sshPasswordLogin();
      }
    }
    else {
      result = telnetLogin();
    }
    return result;
  }

  /**
   * Creates telnet session with the network device.
   * 
   * @return 0 success, < 0 failure.
   * 
   * @throws CfgMgrException
   */
  private int telnetLogin() throws CfgMgrException
  {
    m_telnet = new PCMTelnetClient();
    m_telnet.setDefaultTimeout(this.m_cliTimeout);

    try
    {
      m_telnet.connect(m_devid.getAddress().getHostAddress(), TELNET_PORT);
    }
    catch (IOException e)
    {
      trace(5, "CfgMgrCli: Login Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage()
          + "IP Addr: " + m_devid.toString());
      m_telnet = null;
      throw new CfgMgrException(e.getMessage(), 1);
    }
    catch(Exception e) {
      trace(5, "CfgMgrCli: Login Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage()
          + "IP Addr: " + m_devid.toString());
      m_telnet = null;
      throw new CfgMgrException(e.getMessage(), 1);
    }

    m_is = m_telnet.getInputStream();
    m_os = m_telnet.getOutputStream();

    return 0;
  }
  
  /**
   * Implements SSH host key verification.<br>
   * Public Key authentication: Verifies the host fingerprint with the saved fingerprint of the device.<br>
   * Password Authentication: Verifies the saved fingerprint when the device has one, else allows all host names.
   * 
   * @throws CfgMgrException
   */
  private void hostKeyVerification() throws CfgMgrException
  {
    m_hkv = new HostKeyVerification()
    {
      public boolean verifyHost(String hostname, SshPublicKey key) 
      {
        try
        {
          if(m_devid.getSSHAuthType() != 1 && m_devid.getPublicKey() == null) {
            // When password authentication is used and no fingerprint is saved the host key is not verified.
            return true;
          }
          String strFingerPrint = key.getFingerprint();
          String strPublicKeyFingerPrint = m_devid.getPublicKey();
          Pattern currentPattern[] = new Pattern[1];
          Matcher matcher = null;
          if(strPublicKeyFingerPrint == null) {
            return false;
          }
          currentPattern[0] = Pattern.compile(strFingerPrint);
          matcher = currentPattern[0].matcher(strPublicKeyFingerPrint);                  
          if(matcher.find() == false) {
            return false;
          }          
        }
        catch(SshException e)
        {
          trace(5, "Cli: HostKey Verification Failed: " + m_devid.toString()
              + " Exception: " + e.getMessage());
          stackTrace(5, "Cli:HostKey Verification Failed:", e);
          return false;
        }
        return true;
      }
    };
  }

  /**
   * Creates a SSH session with the network device using SSH Password Authentication.
   * 
   * @return 0 success, < 0 failure.
   * 
   * @throws CfgMgrException
   */
  private int sshPasswordLogin() throws CfgMgrException
  {
    try
    {
      hostKeyVerification();
      m_sshConnector = SshConnector.getInstance();      
      m_sshConnector.getContext(1).setHostKeyVerification(m_hkv);
      m_sshConnector.getContext(2).setHostKeyVerification(m_hkv);

      ((Ssh2Context) m_sshConnector.getContext(2)).setPreferredPublicKey("ssh-rsa");

      int sshPort = m_devid.getSSHPort();
      if (sshPort <= 0)
      {
        sshPort = SSH_PORT;
      }
      
      String strUsername = "";
      String strPassword = "";
      if(m_devid.getOpUsername().length() == 0 && m_devid.getOpPassword().length() == 0) {
        strUsername = m_devid.getMgrUsername();
        strPassword = m_devid.getMgrPassword();
      }
      else {
        strUsername = m_devid.getOpUsername();
        strPassword = m_devid.getOpPassword();
      }
      m_sshClient = m_sshConnector.connect(new SocketTransport(m_devid.getAddress().
          				 getHostAddress(), sshPort), strUsername);
      if (m_sshClient instanceof Ssh1Client)
      {
        m_sshVersion = SSH_VERSION_1;
      }
      else
      {
        m_sshVersion = SSH_VERSION_2;
      }
      
      PasswordAuthentication pwd = new PasswordAuthentication();
      int res = -1; 
      if(m_sshClient.isAuthenticated()) {
        res = 1;
      }
      else {
        if(strPassword.length() != 0) {
          pwd.setPassword(strPassword);
        }
        else {
          pwd.setPassword("dummy");
        }      
        res = m_sshClient.authenticate(pwd);
      }
      if(res == 1) {
        m_sshSession = m_sshClient.openSessionChannel();
        if(m_sshSession.requestPseudoTerminal(m_devid.getTerminalType(), m_devid.
                getTerminalWidth(), m_devid.getTerminalLength(), 0, 0)) {
          m_sshSession.startShell();
          m_is = m_sshSession.getInputStream();
          m_os = m_sshSession.getOutputStream();      
        }
        else {
          throw new CfgMgrException("SSH Pseudo Terminal Request Failure", 26);
        }
      }
      else {
        throw new CfgMgrException("SSH Password Authentication Failure");
      }   

    }
    catch (SshException e)
    {
      trace(5, "CfgMgrCli: Login Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage());
      throw new CfgMgrException(e.getMessage(), 26);
    }
    catch (ChannelOpenException e)
    {
      trace(5, "CfgMgrCli: Login Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage());
      throw new CfgMgrException(e.getMessage(), 26);
    }
    catch (IOException e) {
      trace(5, "CfgMgrCli: Login Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage());
      throw new CfgMgrException(e.getMessage(), 26);
    }
    catch(Exception e) {
      trace(5, "CfgMgrCli: Login Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage());
      throw new CfgMgrException(e.getMessage(), 26);
    }
    return 0;
  }

  /**
   * Creates a SSH session with the network device using SSH Public Key Authentication.
   * 
   * @return 0 success, < 0 failure.
   * 
   * @throws CfgMgrException
   */
  private int sshPublicKeyLogin() throws CfgMgrException
  {
    try
    {
      m_sshConnector = SshConnector.getInstance();

      hostKeyVerification();
      m_sshConnector.getContext(1).setHostKeyVerification(m_hkv);
      m_sshConnector.getContext(2).setHostKeyVerification(m_hkv);
      int sshPort = m_devid.getSSHPort();
      if (sshPort <= 0)
      {
        sshPort = SSH_PORT;
      }
      ((Ssh2Context) m_sshConnector.getContext(2)).
          setPreferredPublicKey("ssh-rsa");
      m_sshClient = m_sshConnector.connect(new SocketTransport(m_devid.getAddress().
          getHostAddress(), sshPort), m_devid.getUsername());
      String strFilePath = JCoreFramework.getWorkingFolder() + "/config/procurveSSH2";
      if (m_sshClient instanceof Ssh1Client)
      {
        m_sshVersion = SSH_VERSION_1;
        strFilePath = JCoreFramework.getWorkingFolder() + "/config/procurveSSH1";
      }
      else
      {
        m_sshVersion = SSH_VERSION_2;
        strFilePath = JCoreFramework.getWorkingFolder() + "/config/procurveSSH2";
      }
      PublicKeyAuthentication pk = new PublicKeyAuthentication();
      SshPrivateKeyFile pkfile;
      try (FileInputStream keyFile = new FileInputStream(strFilePath)) {
        pkfile = SshPrivateKeyFileFactory.parse(keyFile);
      }
      SshKeyPair pair = pkfile.toKeyPair(null);

      pk.setPrivateKey(pair.getPrivateKey());
      pk.setPublicKey(pair.getPublicKey());
      int res = -1;
      if(m_sshClient.isAuthenticated()) {
        res = 1;
      }
      else {
        res = m_sshClient.authenticate(pk);
      }
      if(res == 1) {
        m_sshSession = m_sshClient.openSessionChannel();
        if(m_sshSession.requestPseudoTerminal(m_devid.getTerminalType(), m_devid.
                getTerminalWidth(), m_devid.getTerminalLength(), 0, 0)) {
          m_sshSession.startShell();
          m_is = m_sshSession.getInputStream();
          m_os = m_sshSession.getOutputStream();      
        }
        else {
          throw new CfgMgrException("SSH Pseudo Terminal Request Failure", 26);
        }
      }
      else {
        throw new CfgMgrException("SSH PublicKey Authentication Failure");
      }
    }
    catch (SshException e)
    {
      trace(5, "CfgMgrCli: Login Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage());
      throw new CfgMgrException(e.getMessage(), 26);
    }
    catch (InvalidPassphraseException e)
    {
      trace(5, "CfgMgrCli: Login Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage());
      throw new CfgMgrException(e.getMessage(), 26);
    }
    catch (ChannelOpenException e)
    {
      trace(5, "CfgMgrCli: Login Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage());
      throw new CfgMgrException(e.getMessage(), 26);
    }
    catch (IOException e) {
      trace(5, "CfgMgrCli: Login Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage());
      throw new CfgMgrException(e.getMessage(), 26);
    }
    return 0;
  }

  /**
   * Call this method for testing SSH Password Authentication.
   * During DO Creation check whether the username, Password, SSH Port,
   * Terminal Type, Terminal Width and Terminal Length information 
   * (device does accept Op/Mgr credentials))
   * 
   *  Error Code.
   * 
   * @throws CfgMgrException
   */
  public int sshPasswordLoginVerify() throws CfgMgrException
  {
    return sshPasswordLogin();
  }

  /**
   * Call this method for testing SSH Public Key Authentication.
   * During DO Creation check whether the
   * username, SSH Port, Terminal Type, Terminal Width and Terminal Length information
   * (device does accept Op/Mgr credentials))
   * 
   * Error Code.
   * 
   * @throws CfgMgrException
   */
  public int sshPublicKeyLoginVerify() throws CfgMgrException
  {
    return sshPublicKeyLogin();
  }

  /**
   * @return Supporting SSH versions SSH1 or SSH2
   */
  public String getSSHVersion()
  {
    return m_sshVersion;
  }

  /**
   * Ends telnet session to the network device.
   * 
   * @return 0 on success
   * 
   * @throws CfgMgrException
   */
  private int telnetLogout() throws CfgMgrException
  {
    return cliLogout();
  }

  /**
   * Ends ssh session.
   * 
   * @return 0 on success
   * 
   * @throws CfgMgrException
   */
  private int sshLogout() throws CfgMgrException
  {
    try
    {
      if(m_sshSession != null) {
        m_sshSession.close();
        m_sshSession = null;
      }
      m_is = null;
      m_os = null;
      if(m_sshClient != null) {
        m_sshClient.disconnect();
        m_sshClient = null;
      }
      m_sshConnector = null;
    }
    catch (Exception e)
    {
      trace(5, "CfgMgrCli: cliLogout Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage());
      throw new CfgMgrException(e.getMessage(), 27);
    }
    return 0;
  }

  /**
   * Ends ssh session.
   * 
   * @return 0 on success
   * 
   * @throws CfgMgrException
   */
  private int sshPasswordLogout() throws CfgMgrException
  {
    return sshLogout();
  }
  
  /**
   * Ends ssh session.
   * 
   * @return 0 on success
   * 
   * @throws CfgMgrException
   */
  private int sshPublicKeyLogout() throws CfgMgrException
  {
    return sshLogout();
  }
  
  /**
   * Sets TCP read timeout.
   * 
   * @param msec
   *          milliseconds
   */
  public void setSoTimeout(int msec)
  {
    try
    {
      if(m_telnet != null) {
        m_telnet.setSoTimeout(msec);
      }
    }
    catch (SocketException e)
    {
      stackTrace(5, "Cli:setSoTimeout:", e);
    }
  }
  
  /**
   * Gets TCP read timeout.
   * 
   * @return int timeout in milliseconds.
   */
  public int getSoTimeout()
  {
    int timeOut = 0;
    try
    {
      if(m_telnet != null) {
        timeOut = m_telnet.getSoTimeout();
      }    
    }
    catch (SocketException e)
    {
      stackTrace(5, "Cli:getSoTimeout:", e);
    }
    return timeOut;
  }
  
  /**
   * Gets the maximum session alive timeout.
   * 
   * @return the TCP read timeout for telnet sessions, 3 for SSH sessions.
   */
  public int getMaxSessionAliveTimeout()
  {
    int timeout = -1;
    if(!m_devid.isManagementCliModeSSH()) {
      timeout = getSoTimeout();
    }
    else {
      timeout = 3;
    }
    return timeout;
  }

  public void init(DevID devId, TracerIF t) throws Exception {
	m_t = t;
	LicenseManager.addLicense("");
	m_telnetTimeout = TELNET_TIMEOUT_DEFAULT;
	m_devid = devId;
	m_cliTimeout = m_devid.getCliTimeout();
  }

  // ------------------------------------------------------------------------
  /**
   * Ends telnet session to the network device.
   * 
   * @return 0 on success
   * 
   * @throws CfgMgrException
   */
  protected int cliLogout() throws CfgMgrException
  {
    try
    {
      if (m_telnet != null)
      {
        m_telnet.disconnect();
        m_telnet = null;
      }
      m_is = null;
      m_os = null;
    }
    catch (IOException e)
    {
      trace(5, "CfgMgrCli: cliLogout Failed: " + m_devid.toString()
          + " Exception: " + e.getMessage());
      throw new CfgMgrException(e.getMessage(), 2);
    }
    catch (NullPointerException e1)
    {
      trace(5, "CfgMgrCli: cliLogout Failed: " + m_devid.toString()
          + " Exception: " + e1.getMessage());
      throw new CfgMgrException(e1.getMessage(), 2);
    }
    return 0;
  }

  /**
   * Ends either telnet or ssh session to network device.
   * 
   * @return 0 on success
   * 
   * @throws CfgMgrException
   */
  public int logout() throws CfgMgrException
  {
    int result = -1;
    if(m_devid.isManagementCliModeSSH()) {
      if(m_devid.getSSHAuthType() == 1) {
        result = sshPublicKeyLogout();
      }
      else {
        result = sshPasswordLogout();
      }
    }
    else {
      result = telnetLogout();
    }
    return result;
  }

  // ------------------------------------------------------------------------
  /**
   * 
   * Trace message method
   * 
   * @param severity
   *          The severity of the trace message
   * @param content
   *          The trace message
   */
  protected void trace(int severity, String content)
  {
    if (m_t != null) {
      m_t.trace(severity, content);
    }
    else {
      if (severity == 5) {
				System.out.println(content);
			}
    }
  }

  // ------------------------------------------------------------------------
  /**
   * StackTrace method
   * 
   * @param severity
   *          The severity of the trace message
   * @param msg
   *          The message that prefixes the stacktrace.
   * @param t
   *          A Throwable object reference..
   */
  protected void stackTrace(int severity, String msg, Throwable t)
  {
    if (m_t != null) {
      m_t.stackTrace(severity, msg, t);
    }
  }

  // ------------------------------------------------------------------------
  /**
   * Return a TracerIF object reference.
   * 
   * @return TracerIF object reference.
   */
  protected TracerIF getTracer()
  {
    return m_t;
  }

}
