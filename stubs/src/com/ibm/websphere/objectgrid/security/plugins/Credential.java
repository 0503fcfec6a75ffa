// Stand-in for the grid client API (not served by any registry): see README, "Stand-ins".
package com.ibm.websphere.objectgrid.security.plugins;

import java.io.Serializable;

public interface Credential extends Serializable {
}
