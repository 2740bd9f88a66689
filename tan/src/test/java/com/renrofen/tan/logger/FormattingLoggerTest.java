/*
 * Tests FormattingLoggerImpl through a subclass that supplies its slf4j logger and collects what
 * reaches consumeLog. Messages are printf-formatted only for enabled levels, and a thrown error
 * passes through with the text. A format failure becomes a descriptive message instead of an
 * exception. FormattingLevel converts to and from a single letter in either case.
 */
package com.renrofen.tan.logger;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;

public class FormattingLoggerTest {

    /** A caller's logger: names its slf4j logger and records what passes the level check. */
    static class Recording extends FormattingLoggerImpl {
        /**
         * newLogger formats its name pattern with the arguments, giving "tan.test.formatting".
         */
        final Logger logger = newLogger("tan.test.%s", "formatting");
        final List<String> seen = new ArrayList<>();

        @Override
        public Logger logger() {
            return logger;
        }

        @Override
        public void consumeLog(FormattingLevel level, Throwable error, String message) {
            seen.add(level.toChar() + " " + message + (error == null ? "" : " !" + error.getMessage()));
        }
    }

    @Test
    public void levelsFormatWithPrintfAndSkipDisabledLevels() {
        Recording log = new Recording();
        assertEquals("tan.test.formatting", log.logger().getName());
        log.info("one %d", 1);
        log.warn("%s and %s", "a", "b");
        log.error(new Exception("boom"), "%s-%s-%s", 1, 2, 3);
        log.log(FormattingLevel.ERROR, "plain");
        // The test expects debug and trace to be disabled for this logger, so only four of the six
        // calls are recorded.
        log.debug("hidden %s", "x");
        log.trace("hidden");
        assertEquals(4, log.seen.size());
        assertEquals("I one 1", log.seen.get(0));
        assertEquals("W a and b", log.seen.get(1));
        assertEquals("E 1-2-3 !boom", log.seen.get(2));
        assertEquals("E plain", log.seen.get(3));
    }

    @Test
    public void badFormatsAreKeptWithTheirArguments() {
        Recording log = new Recording();
        log.info("%d apples", "many");
        log.warn("%s", new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException("no text");
            }
        });
        // A format mismatch yields text that names the exception type and repeats the format and
        // each argument, every argument followed by ", ".
        assertTrue(log.seen.get(0), log.seen.get(0).startsWith("I formatting-failure 'IllegalFormatConversionException"));
        assertTrue(log.seen.get(0), log.seen.get(0).contains("fmt '%d apples', args = 'many, '"));
        // When an argument's toString throws, the message becomes "-err-".
        assertEquals("W -err-", log.seen.get(1));
    }

    @Test
    public void levelsConvertToAndFromTheirLetter() {
        for (FormattingLevel level : FormattingLevel.values()) {
            assertSame(level, FormattingLevel.fromChar(level.toChar()));
            assertSame(level, FormattingLevel.fromChar(Character.toLowerCase(level.toChar())));
        }
        assertNull(FormattingLevel.fromChar('x'));
    }
}
