/*
 * Callback pair: a start notice and delivery of one loaded value.
 */
package com.bramerel.scanner.ui;

public interface LoadCallback<T> {
	void onLoaded(T t);

	void onStart();
}
