// Stand-in for the appliance OS API (not served by any registry): see README, "Stand-ins".
package com.ibm.bedrock.appliance;

public class EthernetInterfaceStatus {

    private final String name;
    private final boolean enabled;

    EthernetInterfaceStatus(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
