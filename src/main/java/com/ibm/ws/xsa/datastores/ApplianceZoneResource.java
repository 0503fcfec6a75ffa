package com.ibm.ws.xsa.datastores;

import java.math.BigDecimal;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * Resources of a collection kept in the appliance zone: each is a map of fields at
 * /appliance/&lt;collection&gt;/&lt;resource&gt;.
 */
public class ApplianceZoneResource {

    /**
     * The field of the first resource of parentId whose fields equal every entry of vars, or null
     * when none does.
     */
    public static <T> T getResourceField(String parentId, Map<String, Object> vars, String field, Class<T> type) {
        for (String path : GlobalContext.zlist("/appliance/" + parentId, true)) {
            final Object resource = GlobalContext.zget(path);
            if (resource instanceof Map && matches((Map<?, ?>) resource, vars)) {
                return type.cast(((Map<?, ?>) resource).get(field));
            }
        }
        return null;
    }

    private static boolean matches(Map<?, ?> resource, Map<String, Object> vars) {
        for (Map.Entry<String, Object> var : vars.entrySet()) {
            final Object value = resource.get(var.getKey());
            final boolean equal = value instanceof Number && var.getValue() instanceof Number
                    ? new BigDecimal(value.toString()).compareTo(new BigDecimal(var.getValue().toString())) == 0
                    : value != null && value.equals(var.getValue());
            if (!equal) {
                return false;
            }
        }
        return true;
    }
}
