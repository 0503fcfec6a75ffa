// Stand-in for the appliance OS API (not served by any registry): see README, "Stand-ins".
package com.ibm.bedrock;

public class BedrockException extends Exception {

    private static final long serialVersionUID = 1L;

    public BedrockException(String message, Throwable cause) {
        super(message, cause);
    }
}
