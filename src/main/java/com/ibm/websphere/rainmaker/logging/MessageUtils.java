package com.ibm.websphere.rainmaker.logging;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

/**
 * The appliance's messages, by key, with their arguments filled in.
 */
public class MessageUtils {

    private static final ResourceBundle messages =
            ResourceBundle.getBundle("com.ibm.websphere.rainmaker.logging.messages");

    public static String message(String key, List<String> args) {
        return MessageFormat.format(messages.getString(key), args.toArray());
    }
}
