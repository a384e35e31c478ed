/*
 * Stand-in for the ProCurve fsnmp API, which cannot be had here: a thin adapter that hands on to
 * SNMP4J, with only the members the sessions call.
 */
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.PDU;

public class Msg {
    private final Pdu m_pdu;
    private final String m_errString;

    Msg(PDU pdu, String errString) {
        m_pdu = pdu == null ? null : new Pdu(pdu);
        m_errString = errString;
    }

    public Pdu getPdu() {
        return m_pdu;
    }

    public boolean isOk() {
        return m_errString == null;
    }

    public String getErrString() {
        return m_errString;
    }
}
