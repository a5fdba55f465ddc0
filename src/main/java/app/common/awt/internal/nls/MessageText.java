package app.common.awt.internal.nls;

import java.util.ResourceBundle;

/**
 * Messages by key, from messages.properties beside this class.
 */
public final class MessageText {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("app.common.awt.internal.nls.messages");

    public static String lookup(String key) {
        return MESSAGES.getString(key);
    }
}
