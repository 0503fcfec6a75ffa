// Stand-in for the appliance OS API (not served by any registry): see README, "Stand-ins".
package com.ibm.bedrock.config;

import java.util.Map;

public class StructValue {

    private final Map<String, Object> values;

    StructValue(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String key) {
        return ServiceUtils.wrap(values.get(key));
    }
}
