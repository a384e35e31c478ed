/*
 * Checks CliUtil.mergeAndEliminateDuplication on string arrays, a Vector and Pattern arrays. Order
 * is kept, duplicates from the second input are dropped, and a null side counts as empty.
 */
package com.hp.nis.cli;

import org.junit.Test;

import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The merging rules the property loads rest on.
 */
public class CliUtilTest {
    @Test
    public void mergesWithoutDuplicatesAndHandlesNullAndEmpty() {
        assertArrayEquals(new String[]{"a", "b", "c"},
                CliUtil.mergeAndEliminateDuplication(new String[]{"a", "b"}, new String[]{"b", "c"}));
        assertArrayEquals(new String[]{"x"}, CliUtil.mergeAndEliminateDuplication((String[]) null, new String[]{"x"}));
        assertArrayEquals(new String[]{"a"}, CliUtil.mergeAndEliminateDuplication(new String[]{"a"}, (Vector) null));
        // A null array merged with an empty Vector gives null, not an empty array.
        assertNull(CliUtil.mergeAndEliminateDuplication((String[]) null, new Vector()));

        // Two separately compiled "a" patterns merge into one, so duplicates are found by pattern
        // text rather than by identity. convertToVector then yields those texts.
        Pattern[] merged = CliUtil.mergeAndEliminateDuplication(new Pattern[]{Pattern.compile("a")},
                new Pattern[]{Pattern.compile("a"), Pattern.compile("b")});
        assertEquals(Arrays.asList("a", "b"), CliUtil.convertToVector(merged));
    }
}
