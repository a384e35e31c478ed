/*
 * Stand-in for the ORO NetComponents telnet client, which is not served: commons-net's telnet
 * client does the same work. It reads straight from the socket, without a reader thread, so that
 * one read returns all the device has sent so far.
 */
package com.oroinc.net.telnet;

public class TelnetClient extends org.apache.commons.net.telnet.TelnetClient {
    public TelnetClient() {
        setReaderThread(false);
    }
}
