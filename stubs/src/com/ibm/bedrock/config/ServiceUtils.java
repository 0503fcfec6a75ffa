// Stand-in for the appliance OS API (not served by any registry): see README, "Stand-ins".
package com.ibm.bedrock.config;

import java.util.List;
import java.util.Map;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.BedrockUtils;

/**
 * Configuration objects of the appliance description, as StructValue, ArrayValue and SimpleValue.
 */
public class ServiceUtils {

    public static ServiceUtils createServiceUtils() {
        return new ServiceUtils();
    }

    /**
     * The aggregate interface of that name (type "aggregate-interface"), or null.
     */
    @SuppressWarnings("unchecked")
    public Object queryObject(String domain, String type, String name) throws BedrockException {
        final Object list = BedrockUtils.readConfig().get("aggregate-interface".equals(type) ? "aggregateInterfaces" : type);
        if (list instanceof List) {
            for (Object item : (List<Object>) list) {
                if (item instanceof Map && name.equals(((Map<String, Object>) item).get("name"))) {
                    return wrap(item);
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Object wrap(Object value) {
        if (value instanceof Map) {
            return new StructValue((Map<String, Object>) value);
        }
        if (value instanceof List) {
            return new ArrayValue((List<Object>) value);
        }
        return value == null ? null : new SimpleValue(String.valueOf(value));
    }
}
