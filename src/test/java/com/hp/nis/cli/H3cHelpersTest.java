/*
 * Runs against one h3c-style device started for the class. Wrong passwords in both pairs must fail
 * with code 5 and clear the input stream. A login with a changed SNMP read community must still
 * return 0. On a logged-in session the command helpers are checked against the device's version
 * output and a paged configuration holding thirty VLANs.
 */
package com.hp.nis.cli;

import com.hp.nis.doloader.DevID;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.DeviceStandIn;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * H3C: its login when the password is wrong or SNMP fails, and its command helpers on the device's
 * real output.
 */
public class H3cHelpersTest {
    private static final String ADDRESS = "127.0.0.12";
    private static DeviceStandIn s_device;

    @BeforeClass
    public static void startDevice() throws Exception {
        s_device = Devices.start(ADDRESS, "--style", "h3c");
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        s_device.stop();
    }

    @Test
    public void wrongPasswordsEndInCode5AndCloseTheSession() throws Exception {
        DevID devid = Devices.devid(ADDRESS);
        devid.setOpPassword("bad");
        devid.setMgrPassword("bad");
        AbstractCliH3C session = new AbstractCliH3C(devid, Devices.TRACER, null);
        // Operator and manager passwords are both wrong, so falling back to the manager cannot
        // rescue the login.
        Devices.assertCode(5, session::loginAuthenticate);
        assertNull(session.m_is);
    }

    @Test
    public void loginGoesOnWhenSnmpFails() throws Exception {
        DevID devid = Devices.devid(ADDRESS);
        // Puts back the DevID default CLI timeout in place of the 5000 set by Devices.devid.
        devid.setCliTimeout(new DevID(ADDRESS).getCliTimeout());
        // Only the read community differs from the default "public"; performLogin must still
        // return 0.
        devid.setSnmpReadCommunityName("c0mm");
        AbstractCliH3C session = new AbstractCliH3C(devid, Devices.TRACER, null);
        // Pairs performLogin with performLogout, where the other tests pair loginAuthenticate with
        // logout.
        assertEquals(0, session.performLogin());
        session.performLogout();
    }

    @Test
    public void helpersReturnWhatTheOutputHolds() throws Exception {
        AbstractCliH3C session = new AbstractCliH3C(Devices.devid(ADDRESS), Devices.TRACER, null);
        // loginAuthenticate leaves paging on, so the long output comes in pages
        assertEquals(0, session.loginAuthenticate());
        try {
            session.sendCLICommand("system-view");
            // Thirty VLANs make the configuration run over several pages, which
            // sendConservativeCommand must collect in full.
            for (int i = 1; i <= 30; i++) {
                session.sendCLICommand("vlan " + i);
            }
            session.sendCLICommand("quit");
            String all = session.sendConservativeCommand("display current-configuration");
            // The carriage return in "vlan 1\r" keeps vlan 10 to 19 from matching. The "<sw1>"
            // prompt shows the last page was read.
            assertTrue(all, all.contains("vlan 1\r") && all.contains("vlan 30") && all.contains("<sw1>"));

            String version = session.sendCLICommand("display version");
            // hasCommandError must be false for valid output and true for a display command the
            // device does not know.
            assertFalse(session.hasCommandError(version));
            assertTrue(session.hasCommandError(session.sendCLICommand("display nothing")));
            // With true every string must occur; with false one is enough. So {"absent",
            // "revision"} passes only with false.
            assertTrue(session.sendAndVerifyResponse("display version", new String[]{"Hostname: sw1", "revision"}, true));
            assertFalse(session.sendAndVerifyResponse("display version", new String[]{"Hostname: sw1", "absent"}, true));
            assertTrue(session.sendAndVerifyResponse("display version", new String[]{"absent", "revision"}, false));

            // The groups of the first match come back as a list, and null comes back when nothing
            // matches.
            assertEquals(Arrays.asList("sw1"), AbstractCliH3C.getFirstMatchingGroup(version, "Hostname: (\\S+)"));
            assertNull(AbstractCliH3C.getFirstMatchingGroup(version, "Uptime: (\\S+)"));
            List<List<String>> vlans = AbstractCliH3C.getAllMatchingGroups(all, "vlan (\\d+)");
            // One list per match, so the thirtieth entry holds "30".
            assertEquals(30, vlans.size());
            assertEquals("30", vlans.get(29).get(0));

            // The two-argument form is given a command that already ends in a carriage return.
            // Only the presence of the version output is checked.
            String raw = session.sendCLICommand("display version\r", true);
            assertTrue(raw, raw.contains("Hostname: sw1"));
        } finally {
            session.logout();
        }
    }
}
