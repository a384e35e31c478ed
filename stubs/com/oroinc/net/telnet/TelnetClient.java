/*
 * Stand-in for the ORO NetComponents telnet client, which is not served: commons-net's telnet
 * client does the same work.
 */
package com.oroinc.net.telnet;

public class TelnetClient extends org.apache.commons.net.telnet.TelnetClient {
}
