// Stand-in for Getdown 1.6: only the members the Caldador Launcher calls.
package com.threerings.getdown.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads Getdown's "key = value" configuration files. */
public class ConfigUtil {

    /**
     * Reads one [key, value] pair per line. Text after '#' is a comment, blank lines are
     * skipped, and a line with no '=' is a key with an empty value. The platform qualifiers
     * that checkPlatform refers to are not used by the files read here.
     *
     * @param biasToKey split at the last '=' rather than the first.
     */
    public static List<String[]> parsePairs(Reader source, boolean checkPlatform, boolean biasToKey)
            throws IOException {
        // checkPlatform is never read here, so a line carrying a [platform] qualifier is kept as
        // written, unlike Getdown, which keeps only lines matching the running platform.
        List<String[]> pairs = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(source)) {
            String line;
            while ((line = in.readLine()) != null) {
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                int eq = biasToKey ? line.lastIndexOf('=') : line.indexOf('=');
                if (eq < 0) {
                    pairs.add(new String[] {line, ""});
                } else {
                    pairs.add(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
                }
            }
        }
        return pairs;
    }

    /** Maps each key to its value, or to all its values in file order when the key repeats. */
    public static Map<String, Object> parseConfig(File source, boolean checkPlatform) throws IOException {
        Map<String, Object> data = new HashMap<>();
        Reader in = new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8);
        for (String[] pair : parsePairs(in, checkPlatform, false)) {
            Object prior = data.get(pair[0]);
            if (prior == null) {
                data.put(pair[0], pair[1]);
            } else if (prior instanceof String) {
                data.put(pair[0], new String[] {(String) prior, pair[1]});
            } else {
                String[] values = (String[]) prior;
                values = Arrays.copyOf(values, values.length + 1);
                values[values.length - 1] = pair[1];
                data.put(pair[0], values);
            }
        }
        return data;
    }

    /** The values of a key, null when it is absent. */
    public static String[] getMultiValue(Map<String, Object> data, String name) {
        Object value = data.get(name);
        if (value instanceof String) {
            return new String[] {(String) value};
        }
        return (String[]) value;
    }
}
