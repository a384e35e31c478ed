/*
 * Stand-in for the ProCurve fsnmp API, which cannot be had here: a thin adapter that hands on to
 * SNMP4J, with only the members the sessions call.
 */
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class Pdu {
    private final PDU m_pdu;

    Pdu(PDU pdu) {
        m_pdu = pdu;
    }

    public void addOid(String oid) {
        m_pdu.add(new VariableBinding(new OID(oid)));
    }

    public Val getVal(int index) {
        return new Val(m_pdu.get(index).getVariable());
    }

    PDU toPDU() {
        return m_pdu;
    }
}
