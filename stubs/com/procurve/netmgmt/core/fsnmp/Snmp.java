/*
 * Stand-in for the ProCurve fsnmp API, which cannot be had here: a thin adapter that hands on to
 * SNMP4J, with only the members the sessions call.
 */
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;

public class Snmp {
    private final org.snmp4j.Snmp m_snmp;
    private final USM m_usm;

    public Snmp() throws IOException {
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        m_usm = new USM(Target.securityProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(m_usm));
        m_snmp = new org.snmp4j.Snmp(dispatcher, new DefaultUdpTransportMapping());
        m_snmp.listen();
    }

    /** A GET request for the target, with no OIDs yet. */
    public Msg createMsg(Target target) {
        PDU pdu = target.isV3() ? new ScopedPDU() : new PDU();
        pdu.setType(PDU.GET);
        return new Msg(pdu, null);
    }

    /** Sends the request to the target's address, UDP port 161, and waits for the answer. */
    public Msg get(Target target, Msg request) throws IOException {
        target.addUser(m_usm);
        ResponseEvent<?> event = m_snmp.send(request.getPdu().toPDU(), target.toSnmp4jTarget());
        PDU response = event.getResponse();
        if (response == null) {
            return new Msg(null, event.getError() != null ? event.getError().getMessage() : "Request timed out");
        }
        if (response.getType() != PDU.RESPONSE) {
            return new Msg(response, "Report received: " + response.getVariableBindings());
        }
        if (response.getErrorStatus() != PDU.noError) {
            return new Msg(response, response.getErrorStatusText());
        }
        return new Msg(response, null);
    }

    public void destroy() {
        try {
            m_snmp.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
