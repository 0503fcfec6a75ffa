// Stand-in for the appliance OS API (not served by any registry): see README, "Stand-ins".
package com.ibm.bedrock.config;

public class SimpleValue {

    private final String value;

    SimpleValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
