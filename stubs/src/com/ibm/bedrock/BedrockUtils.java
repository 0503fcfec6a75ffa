// Stand-in for the appliance OS API (not served by any registry): see README, "Stand-ins".
package com.ibm.bedrock;

import java.io.File;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The program runs "on the appliance" only when the system property bedrock.config names a JSON
 * file describing the appliance's interfaces:
 * {"aggregateInterfaces": [{"name", "enabled", "ip": {"address": [...]}}],
 *  "ethernetInterfaces": [{"name", "enabled", "IPAddress", "IPv6Address", "userdata", ...}]}.
 */
public class BedrockUtils {

    public static boolean isBedrock() {
        final String file = System.getProperty("bedrock.config");
        return file != null && new File(file).isFile();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> readConfig() throws BedrockException {
        try {
            return new ObjectMapper().readValue(new File(System.getProperty("bedrock.config")), Map.class);
        } catch (Exception e) {
            throw new BedrockException("Cannot read the appliance description", e);
        }
    }
}
