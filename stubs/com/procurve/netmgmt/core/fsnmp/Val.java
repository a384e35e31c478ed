/*
 * Stand-in for the ProCurve fsnmp API, which cannot be had here: a thin adapter that hands on to
 * SNMP4J, with only the members the sessions call.
 */
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.smi.Variable;

public class Val {
    private final Variable m_variable;

    Val(Variable variable) {
        m_variable = variable;
    }

    public String asString() {
        return m_variable.toString();
    }
}
