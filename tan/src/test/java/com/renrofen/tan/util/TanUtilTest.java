/*
 * Tests TanUtil's checks and encoders. Java identifiers and URI segments are validated and raise
 * ConventionViolationException when wrong. Bytes and UUIDs become compact strings of six bits per
 * character, and the firmware version logger has a fixed slf4j name.
 */
package com.renrofen.tan.util;

import static org.junit.Assert.*;

import com.renrofen.tan.error.ConventionViolationException;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.Test;

public class TanUtilTest {

    @Test
    public void identifiersAndUriSegmentsAreChecked() {
        TanUtil.checkJavaIdentifier("_ok$1");
        // Null, empty, a leading digit and a hyphen are each refused.
        for (String bad : new String[] { null, "", "1abc", "a-b" }) {
            try {
                TanUtil.checkJavaIdentifier(bad);
                fail("accepted " + bad);
            } catch (ConventionViolationException expected) {
            }
        }
        // Percent escapes are kept as given, while a slash or a raw space is refused.
        assertEquals("a%20b", TanUtil.checkUriSegment("a%20b").toString());
        for (String bad : new String[] { "a/b", "a b" }) {
            try {
                TanUtil.checkUriSegment(bad);
                fail("accepted " + bad);
            } catch (ConventionViolationException expected) {
            }
        }
    }

    @Test
    public void bytesAndUuidsBecomeCompactStrings() {
        // 0xFF gives 63 from its low six bits, shown as '_', then 3 from its two remaining bits.
        assertEquals("_3", TanUtil.compactBytesToString(ByteBuffer.wrap(new byte[] { (byte) 0xFF })));
        assertEquals("", TanUtil.compactBytesToString(ByteBuffer.allocate(0)));
        // 0x01 0x02: low six bits 1, then 0 | (2 << 2) = 8, then the last four bits 0
        assertEquals("180", TanUtil.compactBytesToString(ByteBuffer.wrap(new byte[] { 1, 2 })));
        assertEquals("0000000000000000000000", TanUtil.compactUuidToString(new UUID(0, 0)));
        // The low bit of the least significant half lands in the first character.
        assertEquals("1000000000000000000000", TanUtil.compactUuidToString(new UUID(0, 1)));
        assertEquals("_____________________3", TanUtil.compactUuidToString(new UUID(-1, -1)));
    }

    @Test
    public void firmwareVersionLoggerHasItsOwnName() {
        assertEquals("com.renrofen.tan.firmware-version", TanUtil.firmwareVersionLogger().logger().getName());
    }
}
