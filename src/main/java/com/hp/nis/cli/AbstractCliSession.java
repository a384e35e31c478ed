package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a CLI object used to make the actual connection to the network device
 * and handles all the logic for logging in, logging out, getting and setting
 * variables. There are different CLIs for each of the families of devices
 * supported by the system.
 * 
 */
public abstract class AbstractCliSession extends Cli {
  /**
   * By default this text is appended to every command, and telnetRead stops when it comes back,
   * which marks the end of the output.
   */
  protected static final String STR_SENTINAL = "tiodtiod";
  /**
   * Eight backspaces, one for each character of "tiodtiod". After the first write they go before
   * each command to erase the sentinel sent with the previous one. If the sentinel's length
   * changes, this count must change with it.
   */
  protected static final String STR_SENTINAL_ERASE = "\b\b\b\b\b\b\b\b";

  protected static final String STR_CR = "\r";
  
  // Patterns used to distinguish between different errors and messages
  protected Pattern m_sentinalPattern[] = { Pattern.compile(STR_SENTINAL) };
  /**
   * This stays true until the first write succeeds. Until then no erase prefix is sent and
   * telnetRead passes no start-of-prompt.
   */
  protected boolean m_firstAccess = true;

  protected boolean m_echo = true;
  protected boolean m_addSentinal = true;
  protected boolean m_removeSentinal = true;

  protected String m_sentinal = STR_SENTINAL;
  protected String m_sentinalErase = STR_SENTINAL_ERASE;

  protected String m_loginCmds[];
  protected String m_logoutCmds[] = null;

  protected String m_loginResponse[];
  protected Pattern m_errorResponse[];
  protected Pattern m_loginPatternWithErrResponse[] = null;
  protected String m_startOfPrompt;
  protected Pattern m_loginPattern[];

  protected CliFilterIF m_filter;
  /**
   * Only element 0 is read.
   */
  protected Pattern m_maxSessionPattern[] = { Pattern
      .compile("[Ss]orry, the maximum number of telnet sessions are active") };
  protected Pattern m_radiusServerPattern[] = { Pattern
      .compile("Can't reach RADIUS server") };

  protected String m_strPrompt = null;

  public AbstractCliSession() {
    initCliErrorResponses();
  }

  /**
   * Create a requester object for the given device.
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
  public AbstractCliSession(DevID devid, TracerIF t, PropertyDB privateData) {
    super(devid, t, privateData);

    initCliErrorResponses();
  }

  protected void initCliErrorResponses() {
    // Any match of these in the login output fails the login. The index comments must stay in step
    // with initialAuthenticate, which reads pattern 5 separately from m_maxSessionPattern.
    Pattern errorResponse[] = {
        Pattern.compile("[Ee]rror"), // 0
        Pattern.compile("[Ii]ncorrect"), // 1
        Pattern.compile("The Configuration file is in use"), // 2
        Pattern.compile("Invalid password"), // 3
        Pattern.compile("[Ff]ailure"), // 4
        Pattern.compile("[Ss]orry, the maximum number of telnet sessions are active"), // 5
        Pattern.compile("Access denied") // 6
    };
    m_errorResponse = errorResponse;
  }

  protected void initializeLoginPatternWithErrorResponses() {
    m_loginPatternWithErrResponse = null;
    if (m_loginPattern != null && m_errorResponse != null) {
      int nSize = m_loginPattern.length;
      int nErrSize = m_errorResponse.length;
      // Login patterns come first and error patterns after, so one read stops at either a login
      // stage or an error text. The array is null if either input array is null.
      m_loginPatternWithErrResponse = new Pattern[nSize + nErrSize];
      for (int i = 0; i < nSize; i++) {
        m_loginPatternWithErrResponse[i] = m_loginPattern[i];
      }
      for (int j = 0; j < nErrSize; j++) {
        m_loginPatternWithErrResponse[nSize + j] = m_errorResponse[j];
      }
    }
  }

  /**
   * Reads the login output and checks it for no output, too many sessions,
   * an unreachable RADIUS server and error responses.
   * 
   * @return false if an error response was found
   * @exception CfgMgrException
   *              If there was no output or too many sessions are active.
   */
  protected boolean initialAuthenticate() throws CfgMgrException {
    // Set up m_strPrompt: the output from the login attempt
    boolean loggedIn = true;
    m_strPrompt = telnetRead(m_loginPatternWithErrResponse);
    // A null result means no pattern appeared within the timeout. The streams are dropped, the
    // session is logged out and code 46 is thrown.
    if (m_strPrompt == null) {
      m_os = null;
      m_is = null;
      logout(); // closing Telnet.
      throw new CfgMgrException(
          "There is either a mismatch between PCM and device CLI patterns or insufficient CLI timeout is configured in PCM for the device.",
          46);
    }// end if

    // Check the result for a max session error pattern:
    Matcher matcher = m_maxSessionPattern[0].matcher(m_strPrompt);
    // This is checked before the error patterns, since error pattern 5 matches the same text but
    // would only return false. Here it throws code 44 after logging out.
    if (matcher.find()) {
      logout();
      throw new CfgMgrException("IP Address: " + m_devid.getIpAddress() + ":"
          + "Device is busy, the maximum number of telnet Sessions are active",
          44);
    }
    // check wheter device is unable to reach Radius server or not
    matcher = m_radiusServerPattern[0].matcher(m_strPrompt);
    // An unreachable RADIUS server is only traced; it does not fail the login.
    if (matcher.find()) {
      trace(5, "IP Address: " + m_devid.getIpAddress() + ":"
          + "The RADIUS server which is used by device is not accessible. Please verify radius configuration on the device.");

    }

    // Check for any error conditions that might be reported.
    for (int i = 0; i < m_errorResponse.length; i++) {
      matcher = m_errorResponse[i].matcher(m_strPrompt);
      if (matcher.find()) {
        loggedIn = false;
      }
    }
    return loggedIn;
  }

  /**
   * Authenticate the password.
   * 
   * @return boolean
   * @exception CfgMgrException If error on server.
   */
  protected boolean authenticate() throws CfgMgrException {
    boolean loggedIn = false;
    // The start-of-prompt is cleared while authenticating so the filter gets null, then restored
    // before returning.
    String savedStartOfPrompt = m_startOfPrompt;
    m_startOfPrompt = null;
    initializeLoginPatternWithErrorResponses();
    long start = System.currentTimeMillis();
    // The loop runs until a sentinel-led login pattern matches or m_cliTimeout ms pass; a timeout
    // returns false. An error text found in the output ends the loop and returns false.
    while (!loggedIn && (System.currentTimeMillis() - start) < m_cliTimeout) {

      if (!initialAuthenticate()) {
        break;
      }

      // Determine what pattern the login stops at.
      for (int j = 0; j < m_loginPattern.length; j++) {
        Matcher matcher = m_loginPattern[j].matcher(m_strPrompt);
        if (matcher.find()) {
          if (m_loginResponse[j].length() > 0) {
            telnetWrite(m_loginResponse[j]);
          }
          // This compares pattern text, not a regex match: only patterns whose source begins with
          // the sentinel end the login.
          if (m_loginPattern[j].pattern().startsWith(m_sentinal)) {
            loggedIn = true;
          }
          break;
        }
      }
    }
    m_startOfPrompt = savedStartOfPrompt;

    return loggedIn;
  }

    public DevID getDevID()
    {
        return m_devid;
    }

  /**
   * Reinitializes the session.
   */
  @Override
  public void init(DevID devId, TracerIF t) throws Exception {
    super.init(devId, t);
  }

  // ------------------------------------------------------------
  // Abstract Interface Implementation
  // ------------------------------------------------------------
    public String sendCLICommand(String cliCmd) throws CfgMgrException
    {
        return get(cliCmd);
    }
    
  public abstract String commit() throws CfgMgrException;

  /**
   * Get the CLI output of a "show" Command.
   * 
   * @param newCliCmd
   *          String
   * @return String
   * @exception CfgMgrException
   *              If error on server.
   */
  public String get(String newCliCmd) throws CfgMgrException {
    return rawGet(newCliCmd); // returned the output
  }

  /**
   * This routine just does a telnet write to with a certain string.
   * 
   * @param cliCmd
   *          String
   * @exception CfgMgrException
   *              If there was an problem.
   */
  protected void telnetWrite(String cliCmd) throws CfgMgrException {
    // The erase prefix goes only on writes after the first.
    if (m_removeSentinal && (!m_firstAccess)) {
      cliCmd = getSentinalErase() + cliCmd;
    }
    if (m_addSentinal) {
      cliCmd += getSentinal();
    }

    byte buffer[] = cliCmd.getBytes();
    try {
      m_os.write(buffer, 0, buffer.length);
      m_os.flush();

    } catch (java.io.IOException e) {
      trace(5, "TelnetWrite Failed: " + m_devid.toString()
          + ": " + cliCmd);
      throw new CfgMgrException("IP Address: " + m_devid.getIpAddress() + ":"
          + e.getMessage(), 8);
    }
    // This is set only after the write and flush succeed.
    m_firstAccess = false;
  }

  /**
   * This routine just does a telnet write to with a certain string, without
   * sentinal handling.
   * 
   * @param cmd
   *          String
   * @exception IOException
   *              If there was an problem.
   */
  protected void telnetRawWrite(String cmd) throws IOException {
    byte buffer[] = cmd.getBytes();
    m_os.write(buffer, 0, buffer.length);
    m_os.flush();
  }

  /**
   * Do a "read" from a telnet connection until the "termPattern" - the
   * "no more output" pattern, signifying we are back at a normal prompt and
   * don't expect any more responses from the device unless another command is
   * sent.
   * 
   * @param termPattern
   *          Pattern
   * @return String
   * @exception CfgMgrException
   *              If an error occurs.
   */
  protected String telnetRead(Pattern termPattern[]) throws CfgMgrException {
    String sPrompt = null;
    // The first read passes no start-of-prompt to the filter.
    if (!m_firstAccess)
    {
      sPrompt = m_startOfPrompt;
    }
    return m_filter.filterStream(m_is, 10000, termPattern, sPrompt, m_cliTimeout);
  }

  /**
   * @param termPattern
   *          Pattern
   * @return String
   * @exception CfgMgrException
   *              If an error occurs.
   */
  protected String telnetRawRead(Pattern termPattern[]) throws CfgMgrException {
    return telnetRawRead(termPattern, m_cliTimeout);
  }

  /**
   * @param termPattern
   *          Pattern
   * @return String
   * @exception CfgMgrException
   *              If an error occurs.
   */
  protected String telnetRawRead(Pattern termPattern[], long timeout)
      throws CfgMgrException {
    // The timeout is cast to int before it reaches the filter.
    return m_filter.filterStream(m_is, 10000, termPattern, null, (int) timeout);
  }

  /**
   * Getting data for a "raw" get. aka "show" command.
   * 
   * @param cliCmd
   *          String
   * @return String
   * @exception CfgMgrException
   *              If Error.
   */
  protected String rawGet(String cliCmd) throws CfgMgrException {
    telnetWrite(cliCmd + STR_CR);
    String res = telnetRead(m_sentinalPattern);

    // This strips as many leading characters as the command has. For example, "show vlan" removes
    // 9, and only if the output is at least that long. The "\r" sent after the command is not
    // counted.
    if (m_echo && res != null) {
      if (res.length() >= cliCmd.length()) {
        // strip the echoed command
        res = res.substring(cliCmd.length());
      }
    }

    return res;
  }

  /**
   * Getting data for a "raw" get. aka "show" command.
   * 
   * @param cliCmd
   *          String
   * @return String
   * @exception CfgMgrException
   *              If Error.
   */
  protected String rawGet(String cliCmd, boolean addNewLine)
      throws CfgMgrException {
    // Without a newline the text goes as is, for input that needs no Enter.
    if (!addNewLine) {
      telnetWrite(cliCmd);
    } else {
      telnetWrite(cliCmd + STR_CR);
    }
    String res = telnetRead(m_sentinalPattern);
    if (m_echo && res != null) {
      if (res.length() >= cliCmd.length()) {
        // strip the echoed command
        res = res.substring(cliCmd.length());
      }
    }
    return res;
  }

  protected String rawSet(String cliCmd) throws CfgMgrException {
    return rawGet(cliCmd);
  }

  /**
   * Sends a CLI command and reads the output until one of the break
   * terminator patterns appears or the CLI timeout passes.
   * 
   * @param cliCmd
   *          String - CLI command sent
   * @param atBreakTerm
   *          Pattern[] - "break terminator array" patterns
   * @return String - containing CLI output
   * @exception CfgMgrException
   *              If an error occurs.
   */
  public String termPatternSet(String cliCmd, Pattern atBreakTerm[])
      throws CfgMgrException {
    return termPatternSet(cliCmd, atBreakTerm, m_cliTimeout);
  }

  /**
   * Sends a CLI command and reads the output until one of the break
   * terminator patterns appears or the given timeout passes.
   * 
   * @param cliCmd
   *          String - CLI command sent
   * @param atBreakTerm
   *          Pattern[] - "break terminator array" patterns
   * @param nActiveTmMillis
   *          long - timeout in ms.
   * @return String - containing CLI output
   * @exception CfgMgrException
   *              If an error occurs.
   */
  public String termPatternSet(String cliCmd, Pattern atBreakTerm[],
      long nActiveTmMillis) throws CfgMgrException {
    // (1) Send the command:
    telnetWrite(cliCmd + STR_CR);

    // (2) Looks for output until break terminator return or timeout:
    String res = telnetRawRead(atBreakTerm, nActiveTmMillis);

    // Chop off command
    if (m_echo && (res != null)) {
      if (res.length() >= cliCmd.length()) {
        res = res.substring(cliCmd.length());
      }
    }

    return res;
  }

  // ------------------------------------------------------------
  // Methods to set behavior
  // ------------------------------------------------------------
  public void setEcho(boolean echo) {
    m_echo = echo;
  }

  public boolean getEcho() {
    return m_echo;
  }

  public void setAddSentinal(boolean addSentinal) {
    m_addSentinal = addSentinal;
  }

  public boolean getAddSentinal() {
    return m_addSentinal;
  }

  public void setRemoveSentinal(boolean removeSentinal) {
    m_removeSentinal = removeSentinal;
  }

  public boolean getRemoveSentinal() {
    return m_removeSentinal;
  }

  public void setSentinal(String sentinal) {
    m_sentinalPattern[0] = Pattern.compile(sentinal);
    m_sentinal = sentinal;
  }

  public String getSentinal() {
    return m_sentinal;
  }

  public void setSentinalErase(String sentinalErase) {
    m_sentinalErase = sentinalErase;
  }

  public String getSentinalErase() {
    return m_sentinalErase;
  }

  // ------------------------------------------------------------
  // Routines to manipulate CLI output strings
  // ------------------------------------------------------------

  private String trimTail(String str) {
    int i = str.length() - 1;
    // Trailing whitespace is cut back, for example "up  \r\n" becomes "up". Index 0 is never
    // examined, so the first character is always kept; an empty string is returned unchanged.
    while (i > 0) {
      if (Character.isWhitespace(str.charAt(i)) == false) {
        break;
      }
      i--;
    }
    if (i < (str.length() - 1)) {
      return str.substring(0, i + 1);
    } else {
      return str;
    }
  }

  // Returns the output of cmd between startString and endString, with
  // trailing whitespace removed.
  protected String getCliString(String cmd, String startString,
      String endString) throws CfgMgrException {
    String cliResult = null;
    int start = 0;
    int end = 0;

    cliResult = get(cmd);
    if (cliResult != null) {
      if (startString != null) {
        if (startString.length() > 0) {
          // start points just past the first startString. For example, with "Name: sw1" and "Name:
          // ", start is 6.
          start = startString.length() + cliResult.indexOf(startString);
        }
      }
      end = cliResult.length();
      if (endString != null) {
        if (endString.length() > 0) {
          // The result ends before the first endString after start, or at the end of the output
          // when there is none.
          end = cliResult.indexOf(endString, start);
          if (end < 0) {
            end = cliResult.length();
          }
        }
      }

      cliResult = cliResult.substring(start, end);
      cliResult = trimTail(cliResult);
    }

    return cliResult;
  }

  /**
   * Connects the socket to the host name and port.
   * 
   * @param hostName
   *          The host name.
   * @param port
   *          The port.
   * @exception UnknownHostException
   *              if the IP address of the hostname cannot be determined.
   * @exception IOException
   *              if some error occurs during socket creation.
   */
  public Socket createSocket(String hostName, int port)
      throws UnknownHostException, IOException {

    Socket socket = new Socket();
    SocketAddress sa = new InetSocketAddress(hostName, port);
    // Connecting waits at most m_cliTimeout ms.
    socket.connect(sa, m_cliTimeout);
    return socket;

  }

  /**
   * This method is not implemented.
   * 
   */
  public Socket createSocket(InetAddress host, int port) throws IOException {

    // Only createSocket(String, int) makes a socket; every other factory method throws.
    throw new IOException("createSocket(InetAddress,port) not implemented");
  }

  /**
   * This method is not implemented.
   */
  public Socket createSocket(String host, int port, InetAddress localHost,
      int localPort) throws UnknownHostException, IOException {

    throw new IOException(
        "createSocket(host,port,InetAddress,localPort) not implemented");
  }

  /**
   * This method is not implemented.
   * 
   * @param address
   *          The destination.
   * @param port
   *          The port number.
   * @param localAddr
   *          The local address.
   * @param localPort
   *          The local port number.
   * @exception IOException
   *              An IOException is thrown every time this method is called.
   */
  public Socket createSocket(InetAddress address, int port, InetAddress localAddr,
      int localPort) throws IOException {
    throw new IOException(
        "createSocket(address,port,localAddr,localPort) not implemented");
  }

  /**
   * This method is not implemented.
   */
  public ServerSocket createServerSocket(int port) throws IOException {
    throw new IOException("createServerSocket(port) not implemented");
  }

  /**
   * This method is not implemented.
   */
  public ServerSocket createServerSocket(int port, int backlog)
      throws IOException {
    throw new IOException("createServerSocket(port,backlog) not implemented");
  }

  /**
   * This method is not implemented.
   */
  public ServerSocket createServerSocket(int port, int backlog,
      InetAddress bindAddr) throws IOException {
    throw new IOException(
        "createServerSocket(port,backlog,bindAddr) not implemented");
  }

}
