/*
 * Runnable that can hold one typed result for a later read.
 */
package com.bramerel.scanner.ui;

public abstract class ResultTask<T> implements Runnable {
	private T result;

	public T getResult() {
		return result;
	}

	public void setResult(T t) {
		result = t;
	}
}
