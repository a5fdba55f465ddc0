package com.bramerel.scanner.model;

/**
 * A plain mutable holder. start and end are not checked against each other.
 */
public class Span {
    public boolean enabled;
    public int end;
    public int start;

    public Span(int start, int end, boolean enabled) {
        this.start = start;
        this.end = end;
        this.enabled = enabled;
    }
}
