/*
 * Tests SafeFileOperation.instance().doOperation, which opens a path in the given mode and passes
 * the channel to a consumer. Operations from two threads on one path never overlap inside the
 * consumer. A consumer's exception reaches the caller and the path stays usable. Mode "r" on a
 * missing path throws FileNotFoundException, while "rw" creates the file.
 */
package com.renrofen.tan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SafeFileOperationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Appends text at the end of the file in mode "rw", rethrowing channel exceptions wrapped in
     * RuntimeException.
     */
    private static void append(Path path, String text) throws Exception {
        SafeFileOperation.instance().doOperation(path, "rw", channel -> {
            try {
                channel.position(channel.size());
                channel.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void operationsOnOnePathRunOneAtATime() throws Exception {
        Path path = tmp.newFile("data").toPath();
        // inside counts threads currently in a consumer, and any count above one is recorded as an
        // overlap.
        AtomicInteger inside = new AtomicInteger(), overlaps = new AtomicInteger();
        Runnable writer = () -> {
            for (int i = 0; i < 20; ++i) {
                try {
                    SafeFileOperation.instance().doOperation(path, "rw", channel -> {
                        if (inside.incrementAndGet() > 1)
                            overlaps.incrementAndGet();
                        try {
                            channel.position(channel.size());
                            channel.write(ByteBuffer.wrap(new byte[] { 'x' }));
                            // The short sleep holds each operation open longer, so an overlap
                            // would be likely to show.
                            Thread.sleep(1);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        } finally {
                            inside.decrementAndGet();
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        Thread a = new Thread(writer), b = new Thread(writer);
        a.start();
        b.start();
        a.join(30000);
        b.join(30000);
        assertEquals(0, overlaps.get());
        // Two threads each write twenty single bytes, giving forty, so no write was lost.
        assertEquals(40, Files.size(path));
    }

    @Test(timeout = 10000)
    public void failuresReachTheCallerAndReleaseThePath() throws Exception {
        File file = tmp.newFile("text");
        try {
            SafeFileOperation.instance().doOperation(file.toPath(), "rw", channel -> {
                // doOperation passes the consumer's exception on with its own type.
                throw new IllegalStateException("consumer failed");
            });
            fail("failure not passed on");
        } catch (IllegalStateException expected) {
        }
        // This append finishes within the timeout only if the failed operation released the path.
        append(file.toPath(), "after");
        AtomicInteger size = new AtomicInteger();
        SafeFileOperation.instance().doOperation(file.toPath(), "r", channel -> {
            try {
                size.set((int) channel.size());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The file was empty, and "after" is five bytes in UTF-8.
        assertEquals(5, size.get());

        Path missing = tmp.getRoot().toPath().resolve("missing");
        try {
            SafeFileOperation.instance().doOperation(missing, "r", channel -> {});
            fail("opened a missing file");
        } catch (FileNotFoundException expected) {
        }
        // another thread, as the path's lock lets this one in again
        Thread other = new Thread(() -> {
            try {
                // Mode "rw" creates the missing file before writing to it.
                append(missing, "made");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        other.start();
        other.join();
        assertEquals("made", new String(Files.readAllBytes(missing), StandardCharsets.UTF_8));
    }
}
