/*
 * Checks that FileUtils.writeStringToFile creates a missing parent folder and writes the text. It
 * also checks that CompressedJsonReader.readJsonMap drops null object fields and null array
 * entries but keeps empty strings.
 */
package net.vallara.ads.common.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void writeStringToFileMakesItsFolder() throws Exception {
        // Inside the fresh temp directory the settings folder does not exist yet, so the write
        // must create it.
        File file = new File(Files.createTempDirectory("files").toFile(), "settings/state.json");

        assertTrue(FileUtils.writeStringToFile(file, "{}"));
        assertEquals("{}", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void jsonMapSkipsNullValues() {
        // The reader is given uncompressed JSON bytes along with a new Inflater.
        Map<String, Object> map = CompressedJsonReader.readJsonMap(new ByteArrayInputStream(
                "{\"libCommons\":{\"IPLocaleManager\":{\"IPLocaleKey\":null,\"IPLocaleServerURL\":\"\",\"Hosts\":[null,\"a\"]}}}".getBytes()),
                new Inflater());

        Map<?, ?> ipLocaleManager = (Map<?, ?>) ((Map<?, ?>) map.get("libCommons")).get("IPLocaleManager");
        // A field whose value is null is left out of the map entirely, rather than stored with a
        // null value.
        assertFalse(ipLocaleManager.containsKey("IPLocaleKey"));
        assertEquals("", ipLocaleManager.get("IPLocaleServerURL"));
        // The null entry is removed from the list and "a" is kept.
        assertEquals(Arrays.asList("a"), ipLocaleManager.get("Hosts"));
    }
}
