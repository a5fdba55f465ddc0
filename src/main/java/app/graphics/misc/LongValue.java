package app.graphics.misc;

/**
 * Holds one long, fixed at construction.
 */
public abstract class LongValue {

    protected final long value;

    protected LongValue(long value) {
        this.value = value;
    }
}
