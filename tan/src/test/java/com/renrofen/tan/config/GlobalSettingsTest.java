/*
 * Checks GlobalSettings, which, as these tests show, reads globals.cfg, commons.cfg and custom.cfg
 * from the folder named by felix.fileinstall.dir, then system properties, and lets custom.cfg
 * override globals.cfg and system properties override custom.cfg. A corrupt or missing file is
 * restored from backup/, and changes are written to custom.cfg in the background. The singleton is
 * built once per JVM, so everything it reads is prepared in @BeforeClass, before any test asks for
 * the instance. The typed GlobalSetting classes convert, range-check and validate a single key and
 * keep their failure.
 */
package com.renrofen.tan.config;

import static org.junit.Assert.*;

import com.renrofen.tan.error.ConventionViolationException;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import java8.util.Optional;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GlobalSettings is built once per JVM, so this class fills its folder before the first use.
 */
public class GlobalSettingsTest {

    /**
     * The folder lives for the whole class and is deleted afterwards.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Path dir;

    private static void write(Path path, String text) throws Exception {
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    @BeforeClass
    public static void fillTheSettingsFolder() throws Exception {
        dir = tmp.getRoot().toPath();
        // globals.cfg is corrupt and commons.cfg is missing: both come back from backup/
        write(dir.resolve("globals.cfg"), "\0\0\0");
        write(dir.resolve("backup/globals.cfg"), "tan.g=globals\ntan.shared=globals\n");
        write(dir.resolve("backup/commons.cfg"), "tan.c=commons\ntan.shared2=commons\n");
        // Values for the typed tests: an upper-case boolean, an int with a trailing letter, 11
        // against the range 1 to 10, 3 against the allowed list 1 and 2, and an address with an
        // unclosed bracket.
        write(dir.resolve("custom.cfg"), "tan.shared=custom\ntan.sys=custom\n"
                + "tan.bool=TRUE\ntan.int=12a\ntan.range=11\ntan.specific=3\ntan.addr=[::1\n");
        // Overrides the tan.sys value in custom.cfg.
        System.setProperty("tan.sys", "system");
        // 10 is exactly the upper bound of the range used below, which shows the bound is
        // inclusive.
        System.setProperty("tan.edge", "10");
        System.setProperty("tan.loopback", "::1");
        // Points GlobalSettings at the temporary folder; it must be set before the first
        // getInstance.
        System.setProperty("felix.fileinstall.dir", dir.toString());
    }

    /**
     * custom.cfg is written in the background, so this polls every 20 ms, for up to ten seconds,
     * until the key's presence matches; a read failing mid-replacement counts as an empty file and
     * is retried.
     */
    private static Properties waitForCustom(String key, boolean present) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(dir.resolve("custom.cfg").toFile())) {
                props.load(in);
            } catch (Exception e) {
                // being replaced right now
            }
            if (props.containsKey(key) == present)
                return props;
            assertTrue("custom.cfg not written in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void settingsAreReadInOrderAndWrittenToCustom() throws Exception {
        GlobalSettings settings = GlobalSettings.getInstance();
        assertEquals("globals", settings.get("tan.g"));
        assertEquals("commons", settings.get("tan.c"));
        // The missing commons.cfg was recreated from its backup.
        assertTrue(Files.exists(dir.resolve("commons.cfg")));
        assertEquals("custom", settings.get("tan.shared"));
        assertEquals("system", settings.get("tan.sys"));
        assertNull(settings.get("tan.none"));
        // all() returns the merged view with the same precedence as get.
        assertEquals("commons", settings.all().get("tan.shared2"));
        assertEquals("system", settings.all().get("tan.sys"));
        assertEquals("custom", settings.all().get("tan.shared"));

        // put is visible at once in memory, and custom.cfg follows later.
        settings.put("tan.new", "written");
        assertEquals("written", settings.get("tan.new"));
        assertEquals("written", waitForCustom("tan.new", true).getProperty("tan.new"));
        Properties before = new Properties();
        // backup/custom.cfg holds the content from before the write, without the new key.
        try (FileInputStream in = new FileInputStream(dir.resolve("backup/custom.cfg").toFile())) {
            before.load(in);
        }
        assertEquals("custom", before.getProperty("tan.shared"));
        assertFalse(before.containsKey("tan.new"));

        // Putting null removes the key, both in memory and, later, from the file.
        settings.put("tan.new", null);
        assertNull(settings.get("tan.new"));
        waitForCustom("tan.new", false);
    }

    @Test
    public void typedSettingsConvertValidateAndKeepTheirError() {
        // "TRUE" reads as true even though the default is false.
        assertTrue(new GlobalSettingBoolean("tan.bool", Optional.of(false)).get());
        // A missing key falls back to the default.
        assertEquals(Integer.valueOf(5), new GlobalSettingInt("tan.missing", Optional.of(5)).get());
        assertEquals("custom", new GlobalSettingString("tan.shared", Optional.<String>empty()).get());
        assertEquals("::1", new GlobalSettingStringInetAddress("tan.loopback", Optional.<String>empty()).get());

        GlobalSettingString missing = new GlobalSettingString("tan.missing", Optional.<String>empty());
        assertFalse(missing.has());
        GlobalSettingInt notANumber = new GlobalSettingInt("tan.int", Optional.of(1));
        GlobalSettingIntRange outOfRange = new GlobalSettingIntRange("tan.range", 1, 10, Optional.of(1));
        GlobalSettingIntSpecific notListed = new GlobalSettingIntSpecific("tan.specific", Optional.of(1), Arrays.asList(1, 2));
        GlobalSettingStringInetAddress badAddress = new GlobalSettingStringInetAddress("tan.addr", Optional.<String>empty());
        for (GlobalSetting<?> setting : Arrays.asList(missing, notANumber, outOfRange, notListed, badAddress)) {
            // Each setting throws on both reads, so the failure is kept; has() then reports false
            // and toString includes "err=".
            for (int i = 0; i < 2; ++i) {
                try {
                    setting.get();
                    fail(setting + " passed");
                } catch (ConventionViolationException expected) {
                }
            }
            assertFalse(setting.has());
            assertTrue(setting.toString(), setting.toString().contains("err="));
        }

        assertEquals(Integer.valueOf(10), new GlobalSettingIntRange("tan.edge", 1, 10, Optional.of(1)).get());
        try {
            // A default outside the allowed list is refused in the constructor.
            new GlobalSettingIntSpecific("tan.specific", Optional.of(5), Arrays.asList(1, 2));
            fail("default outside the list");
        } catch (ConventionViolationException expected) {
        }
    }
}
