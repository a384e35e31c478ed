/*
 * Stand-in for JCore's property database parse error: a property file that cannot be parsed.
 */
package com.hp.jcore.util;

public class DBParseException extends Exception {
    public DBParseException(String message) {
        super(message);
    }
}
