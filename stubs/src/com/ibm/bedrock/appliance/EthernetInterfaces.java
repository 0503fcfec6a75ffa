// Stand-in for the appliance OS API (not served by any registry): see README, "Stand-ins".
package com.ibm.bedrock.appliance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.BedrockUtils;

/**
 * The interfaces that the appliance description (BedrockUtils) lists.
 */
public class EthernetInterfaces {

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(String key) throws BedrockException {
        final Object list = BedrockUtils.readConfig().get(key);
        return list == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) list;
    }

    public static EthernetInterfaceStatus[] getAggregateInterfaceStatuses() throws BedrockException {
        final List<EthernetInterfaceStatus> statuses = new ArrayList<EthernetInterfaceStatus>();
        for (Map<String, Object> nic : list("aggregateInterfaces")) {
            statuses.add(new EthernetInterfaceStatus((String) nic.get("name"),
                    Boolean.parseBoolean(String.valueOf(nic.get("enabled")))));
        }
        return statuses.toArray(new EthernetInterfaceStatus[0]);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String>[] getEthernetInterfaces() throws BedrockException {
        final List<Map<String, String>> interfaces = new ArrayList<Map<String, String>>();
        for (Map<String, Object> nic : list("ethernetInterfaces")) {
            final Map<String, String> fields = new HashMap<String, String>();
            for (Map.Entry<String, Object> e : nic.entrySet()) {
                fields.put(e.getKey(), String.valueOf(e.getValue()));
            }
            interfaces.add(fields);
        }
        return interfaces.toArray(new Map[0]);
    }
}
