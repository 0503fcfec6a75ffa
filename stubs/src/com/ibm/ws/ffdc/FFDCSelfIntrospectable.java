// Stand-in for the first-failure data capture interface (not served by any registry): see README, "Stand-ins".
package com.ibm.ws.ffdc;

/**
 * What an object shows of itself in a failure report.
 */
public interface FFDCSelfIntrospectable {

    String[] introspectSelf();
}
