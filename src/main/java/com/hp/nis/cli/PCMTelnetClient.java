package com.hp.nis.cli;

import com.oroinc.net.telnet.TelnetClient;

import java.net.SocketException;

/**
 * <p>PCMTelnetClient class</p>
 * PCMTelnetClient class extends TelnetClient to customize PCM spcific
 * requirements. It defined wrapper methods setSoTimeout() to set socket 
 * timeout values and getKeepAlive() to check if keep alive is enabled or not.
 */
 
public class PCMTelnetClient extends TelnetClient {
    /**
     * This method wraps the setSoTimeout method of the Socket
     * class to set the socket timeout value. setSoTimeout - 
     * Enable/disable SO_TIMEOUT with the specified timeout,
     * in milliseconds.  With this option set to a non-zero
     * timeout, a read() call on the InputStream associated with
     * this Socket will block for only this amount of time.  If
     * the timeout expires, a <B>java.io.InterruptedIOException</B>
     * is raised, though the Socket is still valid. The option
     * <B>must</B> be enabled prior to entering the blocking
     * operation to have effect.
     * A timeout of zero is interpreted as an infinite timeout.
     * @param timeout - the specified timeout, in milliseconds
     * @exception SocketException  if there is an error in
     * the underlying protocol, such as a TCP error.
     */
    public void setSoTimeout(int timeout) throws SocketException
    {   
        _socket_.setSoTimeout(timeout);     
    }

    /**
     * This method wraps the getKeepAlive method of the Socket
     * class to check if keep alive feature is enabled. getKeepAlive -
     * Tests if SO_KEEPALIVE is enabled.
     * @return a <b>boolean</b> indicating whether or not SO_KEEPALIVE is enabled.
     * @exception SocketException  if an error occurs.
     */
    public boolean getKeepAlive() throws SocketException
    {   
        return _socket_.getKeepAlive();     
    }
}
