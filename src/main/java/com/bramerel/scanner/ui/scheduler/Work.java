/*
 * Unit of work with no input and no result.
 */
package com.bramerel.scanner.ui.scheduler;

@FunctionalInterface
public interface Work {
    void execute();
}
