package zero.wxs.context.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utilities for the WAS logging framework
 */
public class LoggingUtils {
    /**
     * Maps java.util.logging level names to RAS specification fragments; a level outside this
     * table looks up as null and is written as the text "null".
     */
    private static Map<String, String> jdkLogToRASMapping = new HashMap<String, String>();
    private static final String ALL_DISABLED = "all=disabled";

    static {
        jdkLogToRASMapping.put("ALL", "all=enabled");
        jdkLogToRASMapping.put("FINEST", "debug=enabled");
        jdkLogToRASMapping.put("FINER", "entryExit=enabled");
        jdkLogToRASMapping.put("FINE", "event=enabled");
        jdkLogToRASMapping.put("INFO", "info");
        jdkLogToRASMapping.put("SEVERE", "severe");
        jdkLogToRASMapping.put("WARNING", "warning");
        jdkLogToRASMapping.put("OFF", ALL_DISABLED);
    }

    /**
     * @param keymap a keymap where the key is a logger name and the key value is the logging framework level
     * @return a String that is the RAS logging specification
     */
    public static String convertToRASLogging(Map<String, String> keymap) {
        // A TreeMap sorts the logger names, so the entries after the default come out in
        // alphabetical order whatever the input map's order.
        Map<String, String> sortedMap = new TreeMap<String, String>();
        sortedMap.putAll(keymap);
        String defaultTraceLevel = null;

        //pop off the default if we have one
        if (sortedMap.containsKey("*")) {
            defaultTraceLevel = sortedMap.remove("*");
        }

        StringBuilder result = new StringBuilder();
        int i = 0;
        for (String key : sortedMap.keySet()) {
            String value = keymap.get(key);
            String rasLogLevel = jdkLogToRASMapping.get(value);
            if (i == 0) {
                result.append(key + "=" + rasLogLevel);
            } else {
                result.append(":" + key + "=" + rasLogLevel);
            }
            i++;
        }

        // the default goes first, and is left out when it only disables everything
        if (defaultTraceLevel != null) {
            String defaultRASValue = jdkLogToRASMapping.get(defaultTraceLevel);
            // With no other entries the default is written even when it is all=disabled.
            if (result.length() == 0) {
                result.append("*=" + defaultRASValue);
            } else if (!ALL_DISABLED.equals(defaultRASValue)) {
                // Inserted at the front so the default precedes specific loggers; e.g.
                // {"*":"FINE","COM":"ALL"} gives "*=event=enabled:COM=all=enabled".
                result.insert(0, "*=" + defaultRASValue + ":");
            }
        }
        return result.toString();
    }

    public static void main(String[] args) {
        Map<String, String> myMap = new HashMap<String, String>();
        myMap.put("*", "FINE");
        myMap.put("COM", "ALL");
        Map<String, String> sortedMap = new TreeMap<String, String>();
        sortedMap.putAll(myMap);
        String result = convertToRASLogging(sortedMap);
        System.out.println("result " + result);
    }

}
