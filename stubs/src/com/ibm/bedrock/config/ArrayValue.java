// Stand-in for the appliance OS API (not served by any registry): see README, "Stand-ins".
package com.ibm.bedrock.config;

import java.util.List;

public class ArrayValue {

    private final List<Object> values;

    ArrayValue(List<Object> values) {
        this.values = values;
    }

    public Object get(int index) {
        return ServiceUtils.wrap(values.get(index));
    }
}
