/*
 * Loads a key=value text file into an insertion-ordered map and writes such a map back. Comment
 * and blank lines are kept as placeholder entries, so a read followed by a write keeps the file's
 * layout. Both directions detect the file's encoding from its current bytes with Tika's
 * CharsetDetector and fall back to Cp1251. The filter built from a property-name collection is
 * only stored here for callers, and neither read nor write consults it.
 */
package com.telsaria.thesis.sys;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;

public class LocalPropertiesConfig {

    /**
     * Fallback encoding, used when detection finds nothing, names an unsupported charset, or the
     * file can't be read.
     */
    protected static final String CP_1251 = "Cp1251";

    protected final Log log = LogFactory.getLog(getClass());

    protected String fileName;
    /**
     * Stays null until a non-empty collection is given; it tests membership in that collection.
     */
    protected Predicate<String> setSynchronizedPropertiesFilter;
    /**
     * Group 1 takes everything before the first '=' and group 2 the rest, untrimmed: "a = b=c"
     * yields key "a " and value " b=c".
     */
    protected Pattern propertiesPattern = Pattern.compile("([^=]*)=(.*)");

    public LocalPropertiesConfig(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * A missing file yields an empty map, and so does an I/O error, because the file is read whole
     * before any entry is added. A repeated key overwrites the earlier value but keeps its first
     * position.
     */
    public Map read() {
        Map<String, Object> res = new LinkedHashMap<>();
        int i = 0;

        try {
            File resFile = new File(fileName);
            if (!resFile.exists()) {
                return res;
            }

            CharsetDetector cd = new CharsetDetector();
            cd.setText(FileUtils.readFileToByteArray(resFile));
            String encoding = getCharsetSafe(cd.detect(), CP_1251);

            List<String> parameters = FileUtils.readLines(resFile, encoding);
            for (String parameter : parameters) {

                if (!"".equals(parameter.trim())) {
                    if('#' != parameter.trim().charAt(0)) {
                        // A non-comment line without '=' is stored with itself as both key and
                        // value, and write prints it back unchanged.
                        if (!parameter.contains("=")) {
                            res.put(parameter, parameter);
                        } else {

                            Matcher matcher = propertiesPattern.matcher(parameter);
                            if (matcher.find()) {
                                String propertyName = matcher.group(1);
                                String propertyValue = matcher.group(2);

                                res.put(propertyName, propertyValue);
                            } else {
                                res.put(parameter, parameter);
                            }
                        }
                    } else {
                        // duplicate comment lines get a numeric suffix so that none is lost
                        if (res.containsKey(parameter)) {
                            // Repeats get keys like "#x0", "#x1"; write sees the key is the comment
                            // plus a number and prints the value alone.
                            int parNum = 0;
                            while (res.containsKey(parameter + parNum)){
                                parNum++;
                            }
                            res.put(parameter + parNum, parameter);
                        } else {
                            res.put(parameter, parameter);
                        }
                    }

                } else {
                    // Blank lines get keys "0", "1", ... so each survives in order; write turns
                    // an all-digit key with an empty value back into an empty line.
                    res.put("" + i++, "");
                }
            }
        } catch (MalformedURLException e) {
            log.error("Bad path:" + e.getMessage());
        } catch (IOException e) {
            log.error("Can't read file");
        }

        return res;
    }

    //TODO нет лога
    public void write(Map<String, Object> params) throws IOException {

        File resFile = new File(fileName);

        StringBuilder data = new StringBuilder();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // A nested map is flattened one level: its entries become key=value lines followed by
            // a blank line, and the outer key itself is not written.
            if(value instanceof Map) { //TODO сделать рекурсию или что-то аналогичное
                Map<String, Object> secondMap = (Map<String, Object>) params.get(key);
                for (Map.Entry<String, Object> secondEntry : secondMap.entrySet()) {
                    data.append(secondEntry.getKey()).append("=").append(secondEntry.getValue()).append("\n");
                }
                data.append("\n");

                continue;
            }

            // Order of checks matters: only numbered comment repeats print the value alone, and
            // only an all-digit key with an empty value is written as an empty line.
            if(key.equals(value.toString())) {
                data.append(key).append("\n");
            } else if(value.toString().trim().startsWith("#") && key.matches(Pattern.quote(value.toString()) + "\\d+")) {
                data.append(value.toString()).append("\n");
            } else if(key.matches("[\\d]*") && "".equals(value.toString())) {
                data.append("\n");
            } else {
                data.append(key).append("=").append(value).append("\n");
            }
        }

        //TODO нет лога
        try {
            // Encoding is detected from the file before it is overwritten, so the rewrite keeps
            // the detected charset. If the file does not exist yet, reading it throws and the
            // catch writes in Cp1251.
            CharsetDetector cd = new CharsetDetector();
            cd.setText(FileUtils.readFileToByteArray(resFile));
            String encoding = getCharsetSafe(cd.detect(), CP_1251);

            FileUtils.writeStringToFile(resFile, data.toString(), encoding);
        } catch (Exception ignored) {
            FileUtils.writeStringToFile(resFile, data.toString(), CP_1251);
        }
    }

    public Predicate<String> getSynchronizedPropertiesFilter() {
        return setSynchronizedPropertiesFilter;
    }

    public void setSynchronizedPropertiesFilter(Collection<String> synchronizedProperties) {
        if (synchronizedProperties != null && synchronizedProperties.size() > 0) {
            // Null or empty input leaves any earlier filter in place. The method reference reads
            // the collection on each test, so later changes to that collection are seen.
            setSynchronizedPropertiesFilter = synchronizedProperties::contains;
        }
    }

    protected String getCharsetSafe(CharsetMatch charsetMatch, String defaultCharset) {
        if (charsetMatch == null) {
            return defaultCharset;
        }

        String name = charsetMatch.getName();
        try {
            // An illegal charset name makes isSupported throw, and the catch then falls back to
            // the default as well.
            if (!Charset.isSupported(name)) {
                return defaultCharset;
            }
            return name;
        } catch (Exception ignored) {
            return defaultCharset;
        }
    }
}
