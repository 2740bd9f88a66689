/*
 * Static helpers. They validate Java identifiers and URI segments, throwing
 * ConventionViolationException on failure, and encode bytes or UUIDs as compact text using a
 * 64-character URI-safe alphabet. A shared logger for firmware version messages is also provided.
 */
package com.renrofen.tan.util;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.fault.FaultInfo;
import com.renrofen.tan.logger.FormattingLogger;
import com.renrofen.tan.logger.FormattingLoggerImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import java8.util.J8Arrays;
import java8.util.stream.IntStream;
import java8.util.stream.IntStreams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TAN Utilities
 */
public class TanUtil {
    private static FormattingLogger FIRMWARE_VERSION_LOGGER = new FormattingLoggerImpl() {
        private final Logger logger = LoggerFactory.getLogger("com.renrofen.tan.firmware-version");

        @Override
        public Logger logger() {
            return logger;
        }
    };

    // compact string

    private static final String reference;

    static {
    	// The inclusive ranges give 10 + 26 + 26 + 1 + 1 = 64 characters, so every 6-bit value
    	// from 0 to 63 indexes exactly one character.
    	int[][] ranges= new int[][] { {'0', '9'}, {'A', 'Z'}, {'a', 'z'}, {'-', '-'}, {'_', '_'} };

    	StringBuffer buffer = new StringBuffer(256);
        // Ranges are concatenated in order, so index 0 is '0', 10 is 'A', 36 is 'a', 62 is '-' and
        // 63 is '_'.
        J8Arrays.stream(ranges)
             .map(range -> IntStreams.rangeClosed(range[0], range[1]))
             .reduce(IntStreams::concat).get()
             .forEach(ch -> buffer.append((char) ch));
        reference = buffer.toString();
    }


    /**
     * Checks if given string qualifies as a java-identifier.
     */
    public static void checkJavaIdentifier(String string) {

        if ((string == null) || (string.length() == 0)) {
            throw ConventionViolationException.from("invalid java-identifier")
                    .msg("string must not be null or empty")
                    .build();
        }

        // The first character must pass the start rule. The loop below checks every character, the
        // first included, against the part rule.
        if (Character.isJavaIdentifierStart(string.charAt(0)) != true) {
            throw ConventionViolationException.from("invalid java-identifier")
                    .msg("string = %s", string)
                    .build();
        }

        for (int i = 0, n = string.length(); i < n; i++) {
            if (Character.isJavaIdentifierPart(string.charAt(i)) != true) {
                throw ConventionViolationException.from("invalid java-identifier")
                        .msg("string = %s", string)
                        .build();
            }
        }
    }

    /**
     * Checks if given string qualifies as a uri-segment.
     */
    public static URI checkUriSegment(String string) {

        // A null string throws NullPointerException here. Only '/' is rejected explicitly, and
        // other bad characters are left to the URI parser.
        if (string.contains("/")) {
            throw ConventionViolationException.from("invalid uri-segment - contains delimiter '/'")
                    .msg("string = %s", string)
                    .build();
        }

        try {
            return new URI(string);
        }
        catch (URISyntaxException e) {
            throw ConventionViolationException.from("invalid uri-segment")
                    .cause(e)
                    .msg("string = %s", string)
                    .build();
        }
    }

    /**
     * Converts given byte-buffer to a string.
     *
     * This implementation uses a compact representation based on uri-safe characters.
     * 6 bits of data are stored in each character.
     */
    public static String compactBytesToString(ByteBuffer bbuf) {

        // 19 is only an initial capacity. A 16-byte UUID yields ceil(128 / 6) = 22 characters.
        StringBuffer sbuf = new StringBuffer(19);

        int len = 0;
        int val = 0;

        // Bits are consumed least significant first, and continuing while len > 0 flushes a final
        // group padded with zeros. Example for the single byte 0x41: val = 0x41, len = 8, emit
        // index 1 giving '1'; then val = 1, len = 2, emit '1'; len becomes -4 and the loop ends
        // with "11".
        while ((len > 0) || (bbuf.hasRemaining())) {

            while ((len < 6) && (bbuf.hasRemaining())) {
                // Masking with 0xFF stops negative bytes from sign-extending. A new byte is added
                // only when fewer than 6 bits are pending, so val never holds more than 13 bits.
                val = val | ((bbuf.get() & 0xFF) << len);
                len += 8;
            }
            sbuf.append(reference.charAt(val & 0x3F));
            len -= 6;
            val = val >>> 6;
        }

        return sbuf.toString();
    }

    /**
     * Converts given uuid to its compact string representation.
     */
    public static String compactUuidToString(UUID uuid) {

        // Writing the low half first in little-endian order lays the UUID out as one 128-bit
        // little-endian number, so the first character encodes its lowest 6 bits.
        ByteBuffer bbuf = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);

        bbuf.putLong(uuid.getLeastSignificantBits());
        bbuf.putLong(uuid.getMostSignificantBits());
        // Flip moves the position back to zero and limits reading to the 16 bytes written.
        bbuf.flip();

        return compactBytesToString(bbuf);
    }

    /**
     * Log used to log firmware version. Configure `com.renrofen.tan.firmware-version' so it does not
     * appear on log or configure the appender to appear in different place.
     * @return Logger.
     */
    public static FormattingLogger firmwareVersionLogger() {
        return FIRMWARE_VERSION_LOGGER;
    }
}
