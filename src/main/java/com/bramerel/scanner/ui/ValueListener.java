/*
 * Single-method listener that receives one value of type T.
 */
package com.bramerel.scanner.ui;

public interface ValueListener<T> {
	void onValue(T t);
}
