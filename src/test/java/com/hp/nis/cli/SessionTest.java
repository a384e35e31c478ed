/*
 * Exercises telnet sessions, mostly Proteus, against a default device started once for the class.
 * Tests that need another address, banner, style or session limit start their own device and stop
 * it in a finally block. The tests cover failed logins and the manager fallback, command helpers
 * and the command cache, and login commands and patterns read from a private property file. They
 * also cover the per-device session limit with its code 44, the code-44 maximum-sessions banner,
 * the Echelon commit sequence and the socket helpers.
 */
package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DriverException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.DeviceStandIn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Telnet sessions against one stand-in: failed logins, commands, the CLI properties, the session
 * limit and sockets.
 */
public class SessionTest {
    private static final String ADDRESS = "127.0.0.7";
    private static DeviceStandIn s_device;

    @BeforeClass
    public static void startDevice() throws Exception {
        s_device = Devices.start(ADDRESS);
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        s_device.stop();
    }

    /**
     * For "Proteus", Devices.create returns an anonymous AbstractCliProteus subclass, so the cast
     * holds.
     */
    private static AbstractCliProteus proteus(DevID devid) {
        return (AbstractCliProteus) Devices.create("Proteus", devid);
    }

    @Test
    public void wrongPasswordsEndInCode5AndCloseTheSession() throws Exception {
        DevID devid = Devices.devid(ADDRESS);
        devid.setOpPassword("wrong");
        devid.setMgrPassword("wrong");
        AbstractCliProteus session = proteus(devid);
        // A failed login must report code 5 and also close the connection, leaving m_is null.
        Devices.assertCode(5, session::loginAuthenticate);
        assertNull(session.m_is);
    }

    @Test
    public void wrongOperatorPasswordFallsBackToTheManager() throws Exception {
        // Only the operator password is wrong, so the manager pair is still correct and the login
        // must return 0.
        DevID devid = Devices.devid(ADDRESS);
        devid.setOpPassword("wrong");
        AbstractCliProteus session = proteus(devid);
        assertEquals(0, session.loginAuthenticate());
        session.logout();
    }

    @Test
    public void commandsReturnTheDeviceOutput() throws Exception {
        AbstractCliProteus session = proteus(Devices.devid(ADDRESS));
        assertEquals(0, session.loginAuthenticate());
        try {
            assertTrue(session.get("show version").contains("Software revision: device stand-in"));
            // getCliString returns the text between the start and end markers; the first two calls
            // show either end marker cuts at the same place.
            assertEquals("sw1", session.getCliString("show version", "Hostname: ", "\r\nSoftware"));
            assertEquals("sw1", session.getCliString("show version", "Hostname: ", "\r\n"));
            // When the end marker never occurs, the result runs on through the revision line.
            assertEquals("sw1\r\nSoftware revision: device stand-in", session.getCliString("show version", "Hostname: ", "absent"));
            // termPatternSet reads output until the given pattern matches, so the host name line
            // before "revision" is in the result.
            String upToRevision = session.termPatternSet("show version", new Pattern[]{Pattern.compile("revision")});
            assertTrue(upToRevision, upToRevision.contains("Hostname: sw1"));

            // Counts the earlier "show config" commands, so the cache check holds whatever other
            // tests sent to this shared device.
            int sent = Collections.frequency(s_device.getCommands(), "show config");
            String first = session.getCachedCommand("show config");
            assertTrue(first, first.contains("hostname sw1"));
            assertEquals(first, session.getCachedCommand("show config"));
            // The second getCachedCommand is answered from the cache: the device received exactly
            // one more "show config".
            assertEquals(sent + 1, Collections.frequency(s_device.getCommands(), "show config"));
        } finally {
            session.logout();
        }
        // After logout, asking for a command that was not cached must throw code 8.
        Devices.assertCode(8, () -> session.getCachedCommand("show version"));
    }

    @Test
    public void anErrorInTheLoginOutputFailsTheLogin() throws Exception {
        String address = "127.0.0.13";
        // The banner holds an error line, so the Omega login must fail with code 5 even though the
        // credentials are right.
        DeviceStandIn device = Devices.start(address, "--style", "omega", "--banner", "Error: logins are not allowed now");
        try {
            AbstractCliOmega session = (AbstractCliOmega) Devices.create("Omega", Devices.devid(address));
            Devices.assertCode(5, session::loginAuthenticate);
            assertNull(session.m_is);
        } finally {
            device.stop();
        }
    }

    @Test
    public void colubrisLoginFailsWhenALoginCommandFails() throws Exception {
        // the device ends the session on this login command
        PropertyDB privateData = privateData("loginCommands.bye = logout\\ry\n");
        // The third constructor argument is the private PropertyDB, which adds the login command
        // named bye.
        AbstractCliColubris session = new AbstractCliColubris(Devices.devid(ADDRESS), Devices.TRACER, privateData) { };
        try {
            session.loginAuthenticate();
            fail("logged in");
        } catch (DriverException expected) {
        }
        // The failed login must still have closed the connection.
        assertNull(session.m_is);
    }

    @Test
    public void socketsAndTimeouts() throws Exception {
        AbstractCliProteus session = proteus(Devices.devid(ADDRESS));
        assertEquals(0, session.loginAuthenticate());
        try {
            // After login getSoTimeout reports the DevID's CLI timeout of 5000; setSoTimeout
            // changes what getMaxSessionAliveTimeout returns.
            assertEquals(5000, session.getSoTimeout());
            session.setSoTimeout(7000);
            assertEquals(7000, session.getMaxSessionAliveTimeout());
        } finally {
            session.logout();
        }
        // createSocket must connect to a listening loopback port even after logout.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = session.createSocket("127.0.0.1", server.getLocalPort())) {
            assertTrue(socket.isConnected());
        }
        int closedPort;
        // Opening and closing a server socket yields a port with no listener, so connecting to it
        // must throw IOException.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = server.getLocalPort();
        }
        try {
            session.createSocket("127.0.0.1", closedPort);
            fail("connected to a closed port");
        } catch (IOException expected) {
        }
        try {
            // createServerSocket must throw IOException, here for port 0.
            session.createServerSocket(0);
            fail("createServerSocket is not implemented");
        } catch (IOException expected) {
        }
    }

    private static PropertyDB privateData(String text) throws Exception {
        // The file is deleted when the JVM exits; PropertyDB loads its lines as properties.
        File privateFile = File.createTempFile("private", ".pdt");
        privateFile.deleteOnExit();
        try (FileWriter w = new FileWriter(privateFile)) {
            w.write(text);
        }
        return new PropertyDB(privateFile);
    }

    @Test
    public void loginPatternsStayPairedWithBothResponses() throws Exception {
        // Adds a second username pattern and an extra pattern and response pair. The backslashes
        // are unescaped twice, first by Java and then by the property syntax, so the pattern
        // becomes Extra\?.
        PropertyDB privateData = privateData("loginPattern.usernamePattern.2 = Login:\nloginPattern.extra = Extra\\\\?\nloginResponse.extra = x\n");
        AbstractCliProteus session = new AbstractCliProteus(Devices.devid(ADDRESS), Devices.TRACER, privateData) { };
        // The three arrays must be the same length, so that index i pairs one pattern with both of
        // its responses.
        int n = session.m_loginPattern.length;
        assertEquals(n, session.m_oprLoginResponses.length);
        assertEquals(n, session.m_mgrLoginResponses.length);
        int checked = 0;
        for (int i = 0; i < n; i++) {
            String pattern = session.m_loginPattern[i].pattern();
            String opr = session.m_oprLoginResponses[i], mgr = session.m_mgrLoginResponses[i];
            // Username prompts must get the username plus a carriage return, password prompts the
            // password. The extra response is used as written for both pairs, and the key prompt
            // gets a newline.
            if (pattern.equals("[Uu]sername:") || pattern.equals("Login:")) {
                assertEquals("operator\r", opr);
                assertEquals("manager\r", mgr);
                checked++;
            } else if (pattern.equals("[Pp]assword:")) {
                assertEquals("oppass\r", opr);
                assertEquals("mgrpass\r", mgr);
                checked++;
            } else if (pattern.equals("Extra\\?")) {
                assertEquals("x", opr);
                assertEquals("x", mgr);
                checked++;
            } else if (pattern.equals("Press any key to continue")) {
                assertEquals("\n", opr);
                checked++;
            }
        }
        // Five entries must be found: the default username prompt, the added Login:, the password
        // prompt, Extra\? and the key prompt.
        assertEquals(5, checked);
    }

    @Test
    public void aFailedLoginLeavesTheNextCycloneAndTempestLoginAsItWas() throws Exception {
        String address = "127.0.0.15";
        DeviceStandIn device = Devices.start(address);
        DevID wrongManager = Devices.devid(address);
        wrongManager.setMgrPassword("wrong");
        try {
            for (String family : new String[]{"Cyclone", "Tempest"}) {
                String typed = firstLineTyped(family, device, address);
                // Only the manager password is wrong, yet these families must fail the whole login
                // with code 5.
                Devices.assertCode(5, () -> Devices.login(Devices.create(family, wrongManager)));
                assertEquals(family, typed, firstLineTyped(family, device, address));
            }
        } finally {
            device.stop();
        }
    }

    /** Logs the family in and out; returns the first line the device got after the credentials. */
    private static String firstLineTyped(String family, DeviceStandIn device, String address) throws Exception {
        int before = device.getCommands().size();
        AbstractDeviceCliSession session = Devices.create(family, Devices.devid(address));
        assertEquals(0, Devices.login(session));
        session.logout();
        // The entry at index before is the first command after login; if the device got none, get
        // throws IndexOutOfBoundsException.
        return device.getCommands().get(before);
    }

    @Test
    public void colubrisInitTakesTheDevIdCredentials() throws Exception {
        // Built with the no-argument constructor; init then supplies the DevID and tracer, and the
        // login must work from those alone.
        AbstractCliColubris session = new AbstractCliColubris() { };
        session.init(Devices.devid(ADDRESS), Devices.TRACER);
        assertEquals(0, session.loginAuthenticate());
        session.logout();
    }

    @Test
    public void sessionLimitPerDevice() throws Exception {
        String address = "127.0.0.8";
        DeviceStandIn device = Devices.start(address);
        DevID devid = Devices.devid(address);
        // Lowers the CLI timeout to 2000 for the four sessions that share this DevID.
        devid.setCliTimeout(2000);
        // Four sessions against one address. c is refused with 44 while a and b are logged in, so
        // the limit in force here is two.
        AbstractCliProteus a = proteus(devid), b = proteus(devid), c = proteus(devid), d = proteus(devid);
        try {
            assertEquals(0, a.loginAuthenticate());
            assertEquals(0, b.loginAuthenticate());
            Devices.assertCode(44, c::loginAuthenticate);
            // Logging out twice frees only one slot. If it freed two, d would log in and the 44
            // check below would fail.
            a.logout();
            a.logout();
            assertEquals(0, c.loginAuthenticate());
            Devices.assertCode(44, d::loginAuthenticate);
        } finally {
            b.logout();
            c.logout();
            device.stop();
        }
    }

    @Test
    public void maximumSessionsBannerEndsInCode44() throws Exception {
        String address = "127.0.0.9";
        // With "--max-telnet" 0 the device refuses every telnet session, and the session must
        // report code 44 rather than 5.
        DeviceStandIn device = Devices.start(address, "--max-telnet", "0");
        try {
            Devices.assertCode(44, proteus(Devices.devid(address))::loginAuthenticate);
        } finally {
            device.stop();
        }
    }

    @Test
    public void echelonResendsEnterOnEmptyOutput() throws Exception {
        AbstractCliEchelon session = (AbstractCliEchelon) Devices.create("Echelon", Devices.devid(ADDRESS));
        assertEquals(0, session.loginAuthenticate());
        try {
            int before = s_device.getCommands().size();
            // An Echelon commit must send "write mem" and then an empty line.
            session.commit();
            assertEquals("write mem", s_device.getCommands().get(before));
            assertEquals("", s_device.getCommands().get(before + 1));
        } finally {
            session.logout();
        }
    }
}
