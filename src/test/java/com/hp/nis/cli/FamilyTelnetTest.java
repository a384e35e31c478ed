/*
 * Runs one test per family against the device style it needs. Most families use a default device
 * at one address, Omega uses an omega-style device and H3C an h3c-style one; all three are started
 * once for the class. Each run logs in, checks the version output and that the trailing prompt is
 * kept, and sets a contact line. It then commits and checks the device's startup configuration.
 * Finally it logs out, checks that the connection is closed, and checks which command the device
 * received at logout.
 */
package com.hp.nis.cli;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import standin.DeviceStandIn;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Every family over telnet: log in through the shipped property files, run a command, type a
 * configuration line, commit and log out.
 */
@RunWith(Parameterized.class)
public class FamilyTelnetTest {
    /**
     * Each address serves one device style, and each test finds its device by comparing m_address.
     */
    private static final String PROCURVE = "127.0.0.2", OMEGA = "127.0.0.3", H3C = "127.0.0.4";
    private static DeviceStandIn s_procurve, s_omega, s_h3c;

    /**
     * Puts the family name into each test's name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> families() {
        return Arrays.asList(new Object[][]{
                {"420", PROCURVE}, {"420a", PROCURVE}, {"520", PROCURVE}, {"530", PROCURVE},
                {"Alphinity", PROCURVE}, {"Colubris", PROCURVE}, {"Cyclone", PROCURVE}, {"Echelon", PROCURVE},
                {"H3C", H3C}, {"Omega", OMEGA}, {"Proteus", PROCURVE}, {"Tempest", PROCURVE},
                {"Voyager", PROCURVE}, {"WanRouter", PROCURVE}});
    }

    private final String m_family;
    private final String m_address;

    public FamilyTelnetTest(String family, String address) {
        m_family = family;
        m_address = address;
    }

    @BeforeClass
    public static void startDevices() throws Exception {
        s_procurve = Devices.start(PROCURVE);
        s_omega = Devices.start(OMEGA, "--style", "omega");
        s_h3c = Devices.start(H3C, "--style", "h3c");
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        s_procurve.stop();
        s_omega.stop();
        s_h3c.stop();
    }

    @Test
    public void logsInRunsCommitsAndLogsOut() throws Exception {
        DeviceStandIn device = m_address.equals(H3C) ? s_h3c : m_address.equals(OMEGA) ? s_omega : s_procurve;
        boolean h3c = m_family.equals("H3C");
        // Tempest and Cyclone frame their commands with a leading newline, as their login commands do.
        String frame = m_family.equals("Tempest") || m_family.equals("Cyclone") ? "\n " : "";
        // Contains the family name, so each run's line can be told apart in the startup
        // configuration.
        String line = "snmp-server contact " + m_family;
        AbstractDeviceCliSession session = Devices.create(m_family, Devices.devid(m_address));

        assertEquals(0, Devices.login(session));
        String output = session.sendCLICommand(frame + (h3c ? "display version" : "show version"));
        assertTrue(output, output.contains("Hostname: sw1"));
        // The trimmed output must end with the revision text the device prints last. A session
        // that drops the trailing prompt from its output fails here.
        assertTrue("the prompt is cut off: " + output, output.trim().endsWith("device stand-in"));

        // Framed families send the configuration line as a single command without any mode change.
        // The others enter configuration mode (system-view on H3C), type the line and leave again.
        if (!frame.isEmpty()) {
            session.sendCLICommand(frame + line);
        } else {
            session.sendCLICommand(h3c ? "system-view" : "configure terminal");
            session.sendCLICommand(line);
            session.sendCLICommand(h3c ? "quit" : "exit");
        }
        String commit = session.commit();
        // For 520, 530 and Colubris the line must not reach the startup configuration and commit
        // must return an empty string. For every other family the line must be there.
        boolean commits = !Arrays.asList("520", "530", "Colubris").contains(m_family);
        assertEquals(commits, device.startupConfig().contains(line));
        if (!commits) {
            assertEquals("", commit);
        }

        // Counts the commands received so far, so only commands sent during logout are searched
        // below.
        int before = device.getCommands().size();
        session.logout();
        // Reads m_is directly; logout must have set it to null.
        assertNull("connection closed", session.m_is);
        // quit for H3C, show config for Colubris, logout for unframed families. Tempest and
        // Cyclone get null and are not checked.
        String expected = h3c ? "quit" : m_family.equals("Colubris") ? "show config" : frame.isEmpty() ? "logout" : null;
        if (expected != null) {
            // Waits 200 ms so that commands the device records after logout returns are included.
            Thread.sleep(200);
            assertTrue(device.getCommands().toString(), device.getCommands().subList(before, device.getCommands().size()).contains(expected));
        }
    }
}
