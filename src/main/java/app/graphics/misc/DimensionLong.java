/*
 * Wraps a long width in LongValue; only app.graphics.misc code can construct it.
 */
package app.graphics.misc;

import app.common.awt.internal.nls.MessageText;

public class DimensionLong extends LongValue {

    private static final String MESSAGE = MessageText.lookup("awt.15E");

    DimensionLong(long width) {
        super(width);
    }
}
