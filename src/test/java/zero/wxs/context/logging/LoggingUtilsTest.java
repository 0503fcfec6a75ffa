/*
 * Checks how LoggingUtils.convertToRASLogging turns a map from logger names to java.util.logging
 * level names into a colon-separated trace specification.
 */
package zero.wxs.context.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

public class LoggingUtilsTest {

    /**
     * Pairs are read as name then level. The TreeMap sorts by name, so * comes before COM and COM
     * before zero. An odd count throws at pairs[i + 1].
     */
    private static Map<String, String> levels(String... pairs) {
        final Map<String, String> map = new TreeMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void convertsLevelsWithTheDefaultFirstUnlessItOnlyDisables() {
        assertEquals("*=event=enabled:COM=all=enabled:zero=severe",
                LoggingUtils.convertToRASLogging(levels("zero", "SEVERE", "*", "FINE", "COM", "ALL")));
        // When * is OFF its entry is left out and only the other loggers are written, unless * is
        // the only entry, as the next assertion shows.
        assertEquals("COM=debug=enabled", LoggingUtils.convertToRASLogging(levels("*", "OFF", "COM", "FINEST")));
        assertEquals("*=all=disabled", LoggingUtils.convertToRASLogging(levels("*", "OFF")));
        // a level outside the table is written as "null"
        assertEquals("*=null:COM=severe", LoggingUtils.convertToRASLogging(levels("*", "CONFIG", "COM", "SEVERE")));
    }
}
