/*
 * Part of the device stand-in (see DeviceStandIn): the CLI of one telnet or SSH connection, as a
 * switch runs it. Every answer is computed from what is typed, and everything answered to one
 * piece of input goes out in one write.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DeviceCli {
    private enum State { ANY_KEY, USERNAME, PASSWORD, ENABLE_USERNAME, ENABLE_PASSWORD, COMMAND, MORE, LOGOUT_YN, SAVE_YN, SAVE_SAFELY_YN, SAVE_SAFELY_FILE, CLOSED }

    private static final char CTRL_Z = 26;

    private final DeviceStandIn m_device;
    private final OutputStream m_out;
    private final String m_promptPrefix;
    private final StringBuilder m_line = new StringBuilder();
    private final StringBuilder m_answer = new StringBuilder();
    private State m_state;
    private final State m_afterGreeting;
    private String m_user = "";
    private boolean m_manager;
    private boolean m_config;
    private boolean m_paging = true;
    private int m_pageLength = 24;
    private List<String> m_pendingLines = new ArrayList<String>();
    private boolean m_lastWasCR;
    private boolean m_discardRest;

    /**
     * @param authenticatedAsManager null when the CLI asks for the username and password itself
     *                               (telnet), else the level the SSH login gave
     */
    DeviceCli(DeviceStandIn device, OutputStream out, String promptPrefix, Boolean authenticatedAsManager) throws IOException {
        m_device = device;
        m_out = out;
        m_promptPrefix = promptPrefix;
        if (authenticatedAsManager != null) {
            m_manager = authenticatedAsManager;
            m_afterGreeting = State.COMMAND;
        } else {
            m_afterGreeting = State.USERNAME;
        }
        if (!m_device.m_banner.isEmpty()) {
            m_answer.append(m_device.m_banner).append("\r\n");
        }
        if (m_device.m_greet) {
            m_state = State.ANY_KEY;
            m_answer.append("Press any key to continue");
        } else {
            enter(m_afterGreeting);
        }
        flush();
    }

    boolean isClosed() {
        return m_state == State.CLOSED;
    }

    /** Processes one piece of input and writes the whole answer at once. */
    void input(byte[] buf, int n) throws IOException {
        m_discardRest = false;
        for (int i = 0; i < n && !m_discardRest && m_state != State.CLOSED; i++) {
            // Each byte becomes one character as it stands: unlike a server that follows the
            // telnet protocol (RFC 854), command sequences starting with byte 255 are not
            // interpreted, so those of their bytes at or above space end up in the line being
            // typed.
            char c = (char) (buf[i] & 0xff);
            boolean afterCR = m_lastWasCR;
            m_lastWasCR = c == '\r';
            if (c == 0 || (c == '\n' && afterCR)) {
                continue;
            }
            accept(c == '\n' ? '\r' : c);
        }
        flush();
    }

    private void flush() throws IOException {
        if (m_answer.length() > 0) {
            m_out.write(m_answer.toString().getBytes());
            m_out.flush();
            m_answer.setLength(0);
        }
    }

    private void accept(char c) throws IOException {
        switch (m_state) {
            case ANY_KEY:
                enter(m_afterGreeting);
                return;
            case USERNAME:
            case ENABLE_USERNAME:
                if (editLine(c, true)) {
                    m_user = m_line.toString();
                    enter(m_state == State.USERNAME ? State.PASSWORD : State.ENABLE_PASSWORD);
                }
                return;
            case PASSWORD:
                if (editLine(c, false)) {
                    checkLogin(m_line.toString());
                }
                return;
            case ENABLE_PASSWORD:
                if (editLine(c, false)) {
                    if (m_device.isManager(m_user, m_line.toString())) {
                        m_manager = true;
                        m_answer.append("\r\n");
                    } else {
                        m_answer.append("\r\nInvalid password\r\n");
                    }
                    enter(State.COMMAND);
                }
                return;
            case MORE:
                m_answer.append("\r              \r");
                page();
                return;
            case LOGOUT_YN:
            case SAVE_YN:
                answerYesNo(Character.toLowerCase(c));
                return;
            case SAVE_SAFELY_YN:
            case SAVE_SAFELY_FILE:
                if (editLine(c, true)) {
                    saveSafely(m_line.toString().trim());
                }
                return;
            case COMMAND:
                if (c == CTRL_Z) {
                    m_config = false;
                    m_line.setLength(0);
                    m_answer.append("\r\n");
                    enter(State.COMMAND);
                } else if (editLine(c, true)) {
                    execute(m_line.toString().trim());
                }
                return;
            default:
        }
    }

    /** Adds c to the line or erases one character; true when Enter ends the line. */
    private boolean editLine(char c, boolean echo) {
        if (c == '\r') {
            m_answer.append("\r\n");
            return true;
        }
        if (c == 8 || c == 127) {
            if (m_line.length() > 0) {
                m_line.setLength(m_line.length() - 1);
            }
        } else if (c >= ' ') {
            m_line.append(c);
            if (echo) {
                m_answer.append(c);
            }
        }
        return false;
    }

    /** Shows the prompt of the state; what else came with the input is dropped at a credential prompt. */
    private void enter(State state) {
        m_state = state;
        m_line.setLength(0);
        switch (state) {
            case USERNAME:
            case ENABLE_USERNAME:
                m_answer.append("Username: ");
                m_discardRest = true;
                break;
            case PASSWORD:
            case ENABLE_PASSWORD:
                m_answer.append("Password: ");
                m_discardRest = true;
                break;
            case COMMAND:
                m_answer.append(prompt());
                break;
            default:
        }
    }

    private String prompt() {
        String name = m_device.m_name;
        if (m_device.m_style == DeviceStandIn.Style.H3C) {
            return m_config ? "[" + name + "]" : "<" + name + ">";
        }
        return m_promptPrefix + name + (m_config ? "(config)#" : m_manager ? "#" : ">")
                + (m_device.m_style == DeviceStandIn.Style.PROCURVE ? " " : "");
    }

    private void checkLogin(String password) throws IOException {
        if (m_device.isManager(m_user, password)) {
            m_manager = true;
        } else if (!m_device.isOperator(m_user, password)) {
            m_answer.append("Invalid password\r\n");
            flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            enter(State.USERNAME);
            return;
        }
        enter(State.COMMAND);
    }

    private void execute(String cmd) throws IOException {
        m_device.m_commands.add(cmd);
        boolean h3c = m_device.m_style == DeviceStandIn.Style.H3C;
        if (cmd.isEmpty()) {
            enter(State.COMMAND);
        } else if (cmd.equals("enable") || cmd.equals("en")) {
            if (m_manager || !m_device.hasManagerCredentials()) {
                m_manager = true;
                enter(State.COMMAND);
            } else {
                enter(State.ENABLE_USERNAME);
            }
        } else if (cmd.equals("configure terminal") || cmd.equals("configure") || cmd.equals("system-view")) {
            m_config = true;
            enter(State.COMMAND);
        } else if (m_config && (cmd.equals("exit") || cmd.equals("end") || cmd.equals("quit"))) {
            m_config = false;
            enter(State.COMMAND);
        } else if (cmd.equals("quit") && h3c) {
            m_state = State.CLOSED;
        } else if (cmd.equals("logout") || cmd.equals("exit")) {
            m_answer.append("Do you want to log out [y/n]? ");
            m_state = State.LOGOUT_YN;
        } else if (cmd.equals("show running-config") || cmd.equals("display current-configuration")) {
            show(m_device.runningConfig());
        } else if (cmd.equals("show config") || cmd.equals("display saved-configuration")) {
            show(m_device.startupConfig());
        } else if (cmd.equals("show version") || cmd.equals("display version")) {
            // The version text is always these two fixed lines, with no model or software details,
            // unlike what a switch reports for this command.
            show(Arrays.asList("Hostname: " + m_device.m_name, "Software revision: device stand-in"));
        } else if (cmd.equals("write mem") || cmd.equals("write memory") || cmd.equals("save active")) {
            m_device.save();
            enter(State.COMMAND);
        } else if (cmd.equals("save safely")) {
            m_answer.append("The current configuration will be written to the device. Are you sure? [Y/N]:");
            m_state = State.SAVE_SAFELY_YN;
            m_line.setLength(0);
        } else if (cmd.equals("no page") || cmd.equals("skip-page-display") || cmd.equals("screen disable")) {
            m_paging = false;
            enter(State.COMMAND);
        } else if (cmd.equals("page") || cmd.equals("undo screen disable")) {
            m_paging = cmd.equals("page") ? !m_paging : true;
            enter(State.COMMAND);
        } else if (cmd.matches("terminal length \\d+")) {
            m_pageLength = Integer.parseInt(cmd.substring("terminal length ".length()));
            m_paging = m_pageLength > 0;
            enter(State.COMMAND);
        } else if (m_config) {
            m_device.addConfigLine(cmd);
            enter(State.COMMAND);
        } else {
            m_answer.append(h3c ? "% Unrecognized command found at '^' position.\r\n" : "Invalid input: " + cmd + "\r\n");
            enter(State.COMMAND);
        }
    }

    private void show(List<String> lines) {
        m_pendingLines = new ArrayList<String>(lines);
        page();
    }

    /** Prints the next screen of output, stopping at a More prompt while paging is on. */
    private void page() {
        int count = m_paging ? Math.min(m_pendingLines.size(), m_pageLength - 1) : m_pendingLines.size();
        for (String line : m_pendingLines.subList(0, count)) {
            m_answer.append(line).append("\r\n");
        }
        m_pendingLines = new ArrayList<String>(m_pendingLines.subList(count, m_pendingLines.size()));
        if (m_pendingLines.isEmpty()) {
            enter(State.COMMAND);
        } else {
            m_answer.append("---- More ----");
            m_state = State.MORE;
        }
    }

    private void answerYesNo(char c) {
        if (c != 'y' && c != 'n') {
            return;
        }
        m_answer.append(c).append("\r\n");
        if (m_state == State.LOGOUT_YN && c == 'n') {
            enter(State.COMMAND);
        } else if (m_state == State.LOGOUT_YN && !m_device.runningConfig().equals(m_device.startupConfig())) {
            m_answer.append("Do you want to save current configuration [y/n]? ");
            m_state = State.SAVE_YN;
        } else {
            if (m_state == State.SAVE_YN && c == 'y') {
                m_device.save();
            }
            m_state = State.CLOSED;
        }
    }

    private void saveSafely(String answer) {
        if (m_state == State.SAVE_SAFELY_YN) {
            if (answer.equalsIgnoreCase("y")) {
                m_answer.append("Please input the file name(*.cfg)[flash:/startup.cfg]\r\n"
                        + "(To leave the existing filename unchanged, press the enter key):");
                m_state = State.SAVE_SAFELY_FILE;
                m_line.setLength(0);
            } else {
                enter(State.COMMAND);
            }
        } else {
            m_device.save();
            m_answer.append("Validating file. Please wait...\r\nSaved the current configuration to mainboard device successfully.\r\n");
            enter(State.COMMAND);
        }
    }
}
