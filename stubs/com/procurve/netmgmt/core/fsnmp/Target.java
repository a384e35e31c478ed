/*
 * Stand-in for the ProCurve fsnmp API, which cannot be had here: a thin adapter that hands on to
 * SNMP4J, with only the members the sessions call.
 */
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.CommunityTarget;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * Holds one agent's address and credentials and builds SNMP4J objects from them: Snmp.get calls
 * addUser to register a v3 user with the USM, then sends to the target that toSnmp4jTarget builds
 * on UDP port 161. For v3, an empty auth password gives noAuthNoPriv and an empty priv password
 * gives authNoPriv. A hash other than SHA means MD5, and a cipher other than AES means DES.
 */
public class Target {
    private static final int SNMP_PORT = 161;

    private final int m_version;
    private final String m_ip;
    private String m_readCommunity;
    private String m_user;
    private String m_authPassword;
    private String m_privPassword;
    private String m_authHash;
    private String m_privType;
    private int m_retries = 1;
    private int m_timeout = 5000;

    /** An SNMP v1 (0) or v2c (1) target. */
    public Target(int version, String ip, String readCommunity, String writeCommunity) {
        m_version = version == 0 ? SnmpConstants.version1 : SnmpConstants.version2c;
        m_ip = ip;
        m_readCommunity = readCommunity;
    }

    /** An SNMP v3 target: authHash MD5 or SHA, privType DES or AES; empty passwords lower the level. */
    public Target(String ip, String user, String authPassword, String privPassword, String authHash, String privType) {
        m_version = SnmpConstants.version3;
        m_ip = ip;
        m_user = user;
        m_authPassword = authPassword;
        m_privPassword = privPassword;
        m_authHash = authHash;
        m_privType = privType;
    }

    public void setRetryTimeout(int retries, int timeoutMs) {
        m_retries = retries;
        m_timeout = timeoutMs;
    }

    boolean isV3() {
        return m_version == SnmpConstants.version3;
    }

    static SecurityProtocols securityProtocols() {
        SecurityProtocols protocols = SecurityProtocols.getInstance();
        protocols.addPredefinedProtocolSet(SecurityProtocols.SecurityProtocolSet.maxCompatibility);
        return protocols;
    }

    private int securityLevel() {
        if (isEmpty(m_authPassword)) {
            return SecurityLevel.NOAUTH_NOPRIV;
        }
        return isEmpty(m_privPassword) ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.AUTH_PRIV;
    }

    void addUser(USM usm) {
        if (!isV3()) {
            return;
        }
        int level = securityLevel();
        OID auth = level == SecurityLevel.NOAUTH_NOPRIV ? null
                : ("SHA".equalsIgnoreCase(m_authHash) ? AuthSHA.ID : AuthMD5.ID);
        OID priv = level != SecurityLevel.AUTH_PRIV ? null
                : ("AES".equalsIgnoreCase(m_privType) ? PrivAES128.ID : PrivDES.ID);
        usm.addUser(new OctetString(m_user), new UsmUser(new OctetString(m_user), auth,
                auth == null ? null : new OctetString(m_authPassword), priv,
                priv == null ? null : new OctetString(m_privPassword)));
    }

    org.snmp4j.Target<UdpAddress> toSnmp4jTarget() {
        UdpAddress address = new UdpAddress(m_ip + "/" + SNMP_PORT);
        org.snmp4j.Target<UdpAddress> target;
        if (isV3()) {
            UserTarget<UdpAddress> userTarget = new UserTarget<UdpAddress>();
            userTarget.setAddress(address);
            userTarget.setSecurityName(new OctetString(m_user));
            userTarget.setSecurityLevel(securityLevel());
            target = userTarget;
        } else {
            target = new CommunityTarget<UdpAddress>(address, new OctetString(m_readCommunity));
        }
        target.setVersion(m_version);
        target.setRetries(m_retries);
        target.setTimeout(m_timeout);
        return target;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
