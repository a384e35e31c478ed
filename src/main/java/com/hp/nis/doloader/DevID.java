/*
 * Holds what a session reads for one device: the address text, CLI timeout, telnet or SSH mode
 * with its port, SSH authentication type and stored host key, terminal size, operator and manager
 * credentials, a session limit and SNMP settings. Every field starts with a default, so a DevID
 * built from the address alone is complete, and callers change single values through plain
 * setters. The four credential setters store null as an empty string. getUsername and getPassword
 * depend on that when they test for an empty operator pair and choose the manager's values
 * instead.
 */
package com.hp.nis.doloader;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One device's settings: its address, credentials, CLI mode and SNMP settings. The defaults let a
 * new DevID log in over telnet.
 */
public class DevID {
	/**
	 * Kept exactly as given; it may be a host name or a literal address. It is only resolved in
	 * getAddress.
	 */
	private String m_ipAddress;
	private int m_cliTimeout = 10000;
	private boolean m_managementCliModeSSH = false;
	private int m_sshAuthType = 0;
	private int m_sshPort = 22;
	private String m_publicKey = null;
	private String m_terminalType = "vt100";
	private int m_terminalWidth = 80;
	private int m_terminalLength = 24;
	private String m_opUsername = "";
	private String m_opPassword = "";
	private String m_mgrUsername = "";
	private String m_mgrPassword = "";
	private int m_maxCliSessionsAllowed = -1;
	private int m_snmpRetry = 0;
	private int m_snmpTimeout = 2000;
	/**
	 * The default of 1 is v2c in the getter's table.
	 */
	private int m_activeSnmpVersion = 1;
	private String m_snmpReadCommunityName = "public";
	private String m_snmpWriteCommunityName = "private";
	private String m_snmpUsername = "";
	private String m_snmpAuthPassword = "";
	private String m_snmpPrivPassword = "";
	private String m_snmpAuthHash = "MD5";
	private String m_snmpPrivType = "DES";

	public DevID(String ipAddress) {
		m_ipAddress = ipAddress;
	}

	public String getIpAddress() {
		return m_ipAddress;
	}

	/**
	 * Resolves the stored text on every call, so a name is looked up again each time. A name that
	 * cannot be resolved throws UnknownHostException.
	 */
	public InetAddress getAddress() throws UnknownHostException {
		return InetAddress.getByName(m_ipAddress);
	}

	/**
	 * Only the address is shown; the credentials and community names held in the other fields are
	 * left out.
	 */
	public String toString() {
		return "DevID[" + m_ipAddress + "]";
	}

	/**
	 * The operator's username, or the manager's when both operator values are empty.
	 */
	public String getUsername() {
		// Example: operator values "" and "" with manager "manager" give "manager". Operator
		// "operator" with an empty operator password still gives "operator", because both operator
		// values must be empty for the switch.
		return useMgrCredentials() ? m_mgrUsername : m_opUsername;
	}

	/**
	 * The operator's password, or the manager's when both operator values are empty.
	 */
	public String getPassword() {
		// Uses the same test as getUsername, so name and password come from the same pair. An
		// operator user with no password gets an empty password, not the manager's.
		return useMgrCredentials() ? m_mgrPassword : m_opPassword;
	}

	/**
	 * Works because the fields start as "" and nonNull keeps the setters from storing null, so
	 * length() cannot meet null.
	 */
	private boolean useMgrCredentials() {
		return m_opUsername.length() == 0 && m_opPassword.length() == 0;
	}

	public int getCliTimeout() { return m_cliTimeout; }
	public void setCliTimeout(int cliTimeout) { m_cliTimeout = cliTimeout; }

	public boolean isManagementCliModeSSH() { return m_managementCliModeSSH; }
	public void setManagementCliModeSSH(boolean ssh) { m_managementCliModeSSH = ssh; }

	/** 1 is public-key authentication, anything else password authentication. */
	public int getSSHAuthType() { return m_sshAuthType; }
	public void setSSHAuthType(int sshAuthType) { m_sshAuthType = sshAuthType; }

	public int getSSHPort() { return m_sshPort; }
	public void setSSHPort(int sshPort) { m_sshPort = sshPort; }

	/** The stored host-key fingerprint of the device, null when none is stored. */
	public String getPublicKey() { return m_publicKey; }
	public void setPublicKey(String publicKey) { m_publicKey = publicKey; }

	public String getTerminalType() { return m_terminalType; }
	public void setTerminalType(String terminalType) { m_terminalType = terminalType; }

	public int getTerminalWidth() { return m_terminalWidth; }
	public void setTerminalWidth(int terminalWidth) { m_terminalWidth = terminalWidth; }

	public int getTerminalLength() { return m_terminalLength; }
	public void setTerminalLength(int terminalLength) { m_terminalLength = terminalLength; }

	public String getOpUsername() { return m_opUsername; }
	public void setOpUsername(String opUsername) { m_opUsername = nonNull(opUsername); }

	public String getOpPassword() { return m_opPassword; }
	public void setOpPassword(String opPassword) { m_opPassword = nonNull(opPassword); }

	public String getMgrUsername() { return m_mgrUsername; }
	public void setMgrUsername(String mgrUsername) { m_mgrUsername = nonNull(mgrUsername); }

	public String getMgrPassword() { return m_mgrPassword; }
	public void setMgrPassword(String mgrPassword) { m_mgrPassword = nonNull(mgrPassword); }

	/** -1 when not set, so the property files decide. */
	public int getMaxCliSessionsAllowed() { return m_maxCliSessionsAllowed; }
	public void setMaxCliSessionsAllowed(int max) { m_maxCliSessionsAllowed = max; }

	public int getSnmpRetry() { return m_snmpRetry; }
	public void setSnmpRetry(int snmpRetry) { m_snmpRetry = snmpRetry; }

	public int getSnmpTimeout() { return m_snmpTimeout; }
	public void setSnmpTimeout(int snmpTimeout) { m_snmpTimeout = snmpTimeout; }

	/** 0 is SNMP v1, 1 v2c and 3 v3. */
	public int getActiveSnmpVersion() { return m_activeSnmpVersion; }
	public void setActiveSnmpVersion(int version) { m_activeSnmpVersion = version; }

	public String getSnmpReadCommunityName() { return m_snmpReadCommunityName; }
	/**
	 * The SNMP setters store their argument unchanged, null included, unlike the credential
	 * setters.
	 */
	public void setSnmpReadCommunityName(String name) { m_snmpReadCommunityName = name; }

	public String getSnmpWriteCommunityName() { return m_snmpWriteCommunityName; }
	public void setSnmpWriteCommunityName(String name) { m_snmpWriteCommunityName = name; }

	public String getSnmpUsername() { return m_snmpUsername; }
	public void setSnmpUsername(String snmpUsername) { m_snmpUsername = snmpUsername; }

	public String getSnmpAuthPassword() { return m_snmpAuthPassword; }
	public void setSnmpAuthPassword(String password) { m_snmpAuthPassword = password; }

	public String getSnmpPrivPassword() { return m_snmpPrivPassword; }
	public void setSnmpPrivPassword(String password) { m_snmpPrivPassword = password; }

	/** MD5 or SHA. */
	public String getSnmpAuthHash() { return m_snmpAuthHash; }
	public void setSnmpAuthHash(String authHash) { m_snmpAuthHash = authHash; }

	/** DES or AES. */
	public String getSnmpPrivType() { return m_snmpPrivType; }
	public void setSnmpPrivType(String privType) { m_snmpPrivType = privType; }

	/**
	 * Used only by the four credential setters.
	 */
	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
