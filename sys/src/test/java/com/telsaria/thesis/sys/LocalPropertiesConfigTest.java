/*
 * Checks that LocalPropertiesConfig writes a map to a properties file and reads it back as an
 * equal map, keeping comment lines, blank lines, values holding "=" and non-ASCII text. It also
 * checks that an application registered in ApplicationsRepository gets a filter that passes only
 * its listed property names.
 */
package com.telsaria.thesis.sys;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

class LocalPropertiesConfigTest {

    @TempDir
    File dir;

    @Test
    void writtenPropertiesReadBackInOrderWithTheSynchronizedFilter() throws Exception {
        File file = new File(dir, "local.app.properties");
        Map<String, Object> params = new LinkedHashMap<>();
        // A key that is itself a comment line maps to the same text and is written as that line
        // alone.
        params.put("# settings", "# settings");
        params.put("thesis.url", "http://localhost:8080/app");
        // A numbered key with an empty value stands for a blank line, as the expected text's empty
        // line shows.
        params.put("0", "");
        // Only the first "=" splits the key from the value, so the value keeps its own "=".
        params.put("thesis.title", "Docs=and tasks");

        new LocalPropertiesConfig(file.getPath()).write(params);
        assertEquals("# settings\nthesis.url=http://localhost:8080/app\n\nthesis.title=Docs=and tasks\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Registering with a list holding only thesis.url makes that the one name the filter
        // passes.
        ApplicationsRepository.register("app", file.getPath(), Arrays.asList("thesis.url"));
        LocalPropertiesConfig config = ApplicationsRepository.getApplication("app").getLocalConfig();
        Map read = config.read();
        assertEquals(params, read);

        Predicate<String> filter = config.getSynchronizedPropertiesFilter();
        assertTrue(filter.test("thesis.url"));
        assertFalse(filter.test("thesis.title"));
    }

    @Test
    void rewriteKeepsTheFileEncoding() throws Exception {
        File file = new File(dir, "utf8.properties");
        Files.write(file.toPath(), "# Настройки приложения\nthesis.title=Документы и задачи и поручения\n"
                .getBytes(StandardCharsets.UTF_8));
        LocalPropertiesConfig config = new LocalPropertiesConfig(file.getPath());
        Map<String, Object> read = config.read();
        assertEquals("Документы и задачи и поручения", read.get("thesis.title"));

        read.put("thesis.title", "Задачи и документы и поручения");
        config.write(read);
        assertEquals("# Настройки приложения\nthesis.title=Задачи и документы и поручения\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void rewriteKeepsAKeyHoldingItsValueAndANumberedKey() throws Exception {
        File file = new File(dir, "local.app.properties");
        // The first value itself reads like key=value, a real numbered key sits next to a blank
        // line, and a comment line is repeated. A read followed by a write must reproduce this
        // text byte for byte.
        String text = "# settings\ncuba.dbDir=db\n\n2=second\n# settings\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        LocalPropertiesConfig config = new LocalPropertiesConfig(file.getPath());

        config.write(config.read());
        assertEquals(text, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
