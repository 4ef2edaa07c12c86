package com.pelsavio.tmmssuite.enterprise.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a policy file of "[Section]" headers followed by "key=value" lines. Blank lines and lines
 * starting with ";" or "#" are skipped; keys and values are trimmed. The whole stream is read in
 * the constructor, which throws IOException when the stream cannot be read.
 */
public class PolicyFileReader {
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    public PolicyFileReader(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        Map<String, String> current = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                current = sections.get(name);
                if (current == null) {
                    current = new HashMap<String, String>();
                    sections.put(name, current);
                }
            } else if (current != null && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /** The value of key in section, or null when either is absent. */
    public String getValue(String section, String key) {
        Map<String, String> values = sections.get(section);
        return values == null ? null : values.get(key);
    }
}
