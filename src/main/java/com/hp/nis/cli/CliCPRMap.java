package com.hp.nis.cli;

/**
 * This set of resource "keys" map to path components in CPR.
 */
public class CliCPRMap
{

  // These are CPR node names for those properties which aren't written
  // in pairs.
  public static final String ERROR_RESPONSE_PROP_NODE = "errorResponses";
  public static final String LOGIN_PATTERN_PROP_NODE = "loginPattern";
  public static final String LOGIN_RESPONSE_PROP_NODE = "loginResponse";
  public static final String LOGIN_COMMANDS_PROP_NODE = "loginCommands";
  public static final String LOGOUT_COMMANDS_PROP_NODE = "logoutCommands";

  // Node names of the two paired values.
  public static final String USER_NAMES_PROP_NODE = "usernamePattern";
  public static final String PASSWORDS_PROP_NODE = "passwordPattern";

  // These are a complete path (relative to the Device Characteristics node)
  // for the two paired values.
  public static final String LOGIN_PATTERN_USERNAME_SUB_PATH =
      LOGIN_PATTERN_PROP_NODE + "." + USER_NAMES_PROP_NODE;
  public static final String LOGIN_PATTERN_PASSWORD_SUB_PATH =
      LOGIN_PATTERN_PROP_NODE + "." + PASSWORDS_PROP_NODE;

  /** Contains the CPR maximum sessions allowed for this device */
  public static final String MAXIMUM_CLI_SESSIONS_ALLOWED_ON_THIS_DEVICE =
      "MaxCliSessionsAllowed";

  public static final String START_OF_PROMPT = "startOfPrompt";
}
