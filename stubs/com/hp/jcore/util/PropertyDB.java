/*
 * Stand-in for JCore's property database: a java.util.Properties file whose dotted keys make the
 * levels (loginPattern.usernamePattern.1 = Username:).
 */
package com.hp.jcore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class PropertyDB {
    private final Properties m_values;

    public PropertyDB(File file) throws IOException, DBParseException {
        m_values = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            m_values.load(in);
        } catch (IllegalArgumentException e) {
            throw new DBParseException(file + ": " + e.getMessage());
        }
    }

    private PropertyDB(Properties values) {
        m_values = values;
    }

    /**
     * The values below the dotted key, with the key taken off their names; null when there are
     * none.
     */
    public PropertyDB getSubkeyDB(String dottedKey) {
        String prefix = dottedKey + ".";
        Properties sub = new Properties();
        for (String name : m_values.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                sub.setProperty(name.substring(prefix.length()), m_values.getProperty(name));
            }
        }
        return sub.isEmpty() ? null : new PropertyDB(sub);
    }

    /**
     * The names of the values at the dotted key (null: this level), not those below it.
     */
    public Vector getNames(String dottedKey) {
        PropertyDB level = dottedKey == null ? this : getSubkeyDB(dottedKey);
        Vector names = new Vector();
        if (level != null) {
            for (String name : level.m_values.stringPropertyNames()) {
                if (name.indexOf('.') < 0) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    public String getString(String dottedKey, String name) {
        return m_values.getProperty(dottedKey == null ? name : dottedKey + "." + name);
    }

    public String getString(String dottedKey, String name, String defaultValue) {
        String value = getString(dottedKey, name);
        return value == null ? defaultValue : value;
    }

    public int getInteger(String dottedKey, String name, int defaultValue) {
        String value = getString(dottedKey, name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
