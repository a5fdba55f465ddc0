package app.common.util;

/**
 * Combines values in the order they are appended into one hash.
 */
public final class HashBuilder {

    private int hash = 17;

    public HashBuilder append(int value) {
        this.hash = this.hash * 37 + value;
        return this;
    }

    public int hashCode() {
        return this.hash;
    }
}
